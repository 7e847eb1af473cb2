package com.fenveno.entity;

import com.fenveno.common.Constant;

public class RcwolocEntityHelper extends EntityHelper {
    public enum Status {
        New,
        Complete
    }

    /**
     * This field is static, so one value is shared by every instance. It is null until something
     * assigns it.
     */
    public static Status status;//定义数据状态

    private static RcwolocEntityHelper _helper = null;

    /**
     * The helper is made on the first call from the Constant.RCWOLOC paths and reused after that.
     */
    public static RcwolocEntityHelper inst() {
        if (_helper == null)
            _helper = new RcwolocEntityHelper(Constant.DBPATH + "/" + Constant.RCWOLOC_DB_NAME, Constant.CONFIGPATH + "/" + Constant.RCWOLOC_XML_NAME);
        return _helper;
    }

    public RcwolocEntityHelper(String connStr, String configPath) {
        super(connStr, configPath);
    }

    /**
     * With isReset true, a new helper replaces _helper and initEntityTable(version) runs.
     */
    public void inst(boolean isReset, int version) {
        if (isReset) {
            _helper = new RcwolocEntityHelper(Constant.DBPATH + "/" + Constant.RCWOLOC_DB_NAME, Constant.CONFIGPATH + "/" + Constant.RCWOLOC_XML_NAME);
            initEntityTable(version);
        }
    }

    public void close() {
        if (db != null)
            db.close();
    }

}
