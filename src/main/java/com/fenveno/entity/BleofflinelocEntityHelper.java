/*
 * Keeps one shared helper for the database named by Constant.BLE_OFFLINELOC_DB_NAME. It is created
 * on the first inst() call and reused after that.
 */
package com.fenveno.entity;

import com.fenveno.common.Constant;

//自定义数据库帮助类
public class BleofflinelocEntityHelper extends EntityHelper {

    private static BleofflinelocEntityHelper _helper = null;

    public static BleofflinelocEntityHelper inst() {
        if (_helper == null)
            _helper = new BleofflinelocEntityHelper(Constant.DBPATH + "/" + Constant.BLE_OFFLINELOC_DB_NAME, Constant.CONFIGPATH + "/" + Constant.BLE_OFFLINELOC_XML_NAME);
        return _helper;
    }

    BleofflinelocEntityHelper(String connStr, String configPath) {
        super(connStr, configPath);
    }

    /**
     * Only acts when isReset is true: it stores a new helper in _helper, then runs initEntityTable
     * with the given version.
     */
    public void inst(boolean isReset, int version) {
        if (isReset) {
            _helper = new BleofflinelocEntityHelper(Constant.DBPATH + "/" + Constant.BLE_OFFLINELOC_DB_NAME, Constant.CONFIGPATH + "/" + Constant.BLE_OFFLINELOC_XML_NAME);
            initEntityTable(version);
        }
    }

    public void close() {
        if (db != null)
            db.close();
    }

}
