/*
 * Keeps one shared helper for the database named by Constant.RCWODETAIL_DB_NAME. It is made on the
 * first inst() call and returned on every later call.
 */
package com.fenveno.entity;

import com.fenveno.common.Constant;

//自定义数据库帮助类
public class RcwodetailEntityHelper extends EntityHelper {

    private static RcwodetailEntityHelper _helper = null;

    public static RcwodetailEntityHelper inst() {
        if (_helper == null)
            _helper = new RcwodetailEntityHelper(Constant.DBPATH + "/" + Constant.RCWODETAIL_DB_NAME, Constant.CONFIGPATH + "/" + Constant.RCWODETAIL_XML_NAME);
        return _helper;
    }

    public RcwodetailEntityHelper(String connStr, String configPath) {
        super(connStr, configPath);
    }

    /**
     * With isReset true, a new helper replaces _helper and then initEntityTable(version) runs.
     * With false, nothing happens.
     */
    public void inst(boolean isReset, int version) {
        if (isReset) {
            _helper = new RcwodetailEntityHelper(Constant.DBPATH + "/" + Constant.RCWODETAIL_DB_NAME, Constant.CONFIGPATH + "/" + Constant.RCWODETAIL_XML_NAME);
            initEntityTable(version);
        }
    }

    public void close() {
        if (db != null)
            db.close();
    }

}
