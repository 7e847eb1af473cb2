/*
 * Keeps one shared helper for the database named by Constant.RCWOLIST_DB_NAME. It also defines a
 * three-value Schedule enum that the shown code does not use.
 */
package com.fenveno.entity;

import com.fenveno.common.Constant;

//自定义数据库帮助类
public class RcwolistEntityHelper extends EntityHelper {

    private static RcwolistEntityHelper _helper = null;

    public static RcwolistEntityHelper inst() {
        if (_helper == null)
            _helper = new RcwolistEntityHelper(Constant.DBPATH + "/" + Constant.RCWOLIST_DB_NAME, Constant.CONFIGPATH + "/" + Constant.RCWOLIST_XML_NAME);
        return _helper;
    }

    public RcwolistEntityHelper(String connStr, String configPath) {
        super(connStr, configPath);
    }

    /**
     * Only when isReset is true: a new helper is put in _helper, then initEntityTable runs with
     * version.
     */
    public void inst(boolean isReset, int version) {
        if (isReset) {
            _helper = new RcwolistEntityHelper(Constant.DBPATH + "/" + Constant.RCWOLIST_DB_NAME, Constant.CONFIGPATH + "/" + Constant.RCWOLIST_XML_NAME);
            initEntityTable(version);
        }
    }

    public void close() {
        if (db != null)
            db.close();
    }

    public enum Schedule {
        Notstarted,
        Ongoing,
        Completed
    }

}
