/*
 * Keeps one shared helper for the database named by Constant.TSTAMP_DB_NAME. It is created on the
 * first inst() call and reused after that.
 */
package com.fenveno.entity;

import com.fenveno.common.Constant;

//自定义数据库帮助类
public class TstampEntityHelper extends EntityHelper {

    private static TstampEntityHelper _helper = null;

    public static TstampEntityHelper inst() {
        if (_helper == null)
            _helper = new TstampEntityHelper(Constant.DBPATH + "/" + Constant.TSTAMP_DB_NAME, Constant.CONFIGPATH + "/" + Constant.TSTAMP_XML_NAME);
        return _helper;
    }

    public TstampEntityHelper(String connStr, String configPath) {
        super(connStr, configPath);
    }

    /**
     * When isReset is true, a new helper replaces _helper and initEntityTable runs with the given
     * version.
     */
    public void inst(boolean isReset, int version) {
        if (isReset) {
            _helper = new TstampEntityHelper(Constant.DBPATH + "/" + Constant.TSTAMP_DB_NAME, Constant.CONFIGPATH + "/" + Constant.TSTAMP_XML_NAME);
            initEntityTable(version);
        }
    }

    public void close() {
        if (db != null)
            db.close();
    }

}
