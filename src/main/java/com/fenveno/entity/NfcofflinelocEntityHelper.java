/*
 * Keeps one shared helper for the database named by Constant.NFC_OFFLINELOC_DB_NAME, built with
 * the config file named by Constant.NFC_OFFLINELOC_XML_NAME.
 */
package com.fenveno.entity;

import com.fenveno.common.Constant;

//自定义数据库帮助类
public class NfcofflinelocEntityHelper extends EntityHelper {

    private static NfcofflinelocEntityHelper _helper = null;

    public static NfcofflinelocEntityHelper inst() {
        if (_helper == null)
            _helper = new NfcofflinelocEntityHelper(Constant.DBPATH + "/" + Constant.NFC_OFFLINELOC_DB_NAME, Constant.CONFIGPATH + "/" + Constant.NFC_OFFLINELOC_XML_NAME);
        return _helper;
    }

    public NfcofflinelocEntityHelper(String connStr, String configPath) {
        super(connStr, configPath);
    }

    /**
     * When isReset is true, a new helper is stored in _helper and initEntityTable runs with the
     * given version. When it is false, this does nothing.
     */
    public void inst(boolean isReset, int version) {
        if (isReset) {
            _helper = new NfcofflinelocEntityHelper(Constant.DBPATH + "/" + Constant.NFC_OFFLINELOC_DB_NAME, Constant.CONFIGPATH + "/" + Constant.NFC_OFFLINELOC_XML_NAME);
            initEntityTable(version);
        }
    }

    public void close() {
        if (db != null)
            db.close();
    }

}
