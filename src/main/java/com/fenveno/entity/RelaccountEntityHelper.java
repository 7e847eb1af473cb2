package com.fenveno.entity;

import com.fenveno.common.Constant;

public class RelaccountEntityHelper extends EntityHelper {
    public enum Status {
        New,
        Complete
    }

    /**
     * This field is static, so every instance and caller sees the same value. It stays null until
     * it is assigned.
     */
    public static Status status;//定义数据状态

    private static RelaccountEntityHelper _helper = null;

    /**
     * The helper is built on the first call from the Constant.RELACCOUNT database and config
     * paths, and the same object is returned afterwards.
     */
    public static RelaccountEntityHelper inst() {
        if (_helper == null)
            _helper = new RelaccountEntityHelper(Constant.DBPATH + "/" + Constant.RELACCOUNT_DB_NAME, Constant.CONFIGPATH + "/" + Constant.RELACCOUNT_XML_NAME);
        return _helper;
    }

    public RelaccountEntityHelper(String connStr, String configPath) {
        super(connStr, configPath);
    }

    /**
     * Only isReset true acts: a new helper goes into _helper and initEntityTable runs with
     * version.
     */
    public void inst(boolean isReset, int version) {
        if (isReset) {
            _helper = new RelaccountEntityHelper(Constant.DBPATH + "/" + Constant.RELACCOUNT_DB_NAME, Constant.CONFIGPATH + "/" + Constant.RELACCOUNT_XML_NAME);
            initEntityTable(version);
        }
    }

    public void close() {
        if (db != null)
            db.close();
    }

}
