/*
 * Keeps one shared helper for the database named by Constant.EVENTREPORT_DB_NAME. It is created on
 * the first inst() call and reused after that.
 */
package com.fenveno.entity;

import com.fenveno.common.Constant;

public class EventReportEntityHelper extends EntityHelper {
    private static EventReportEntityHelper _helper = null;

    public static EventReportEntityHelper inst() {
        if (_helper == null)
            _helper = new EventReportEntityHelper(Constant.DBPATH + "/" + Constant.EVENTREPORT_DB_NAME, Constant.CONFIGPATH + "/" + Constant.EVENTREPORT_XML_NAME);
        return _helper;
    }

    public EventReportEntityHelper(String connStr, String configPath) {
        super(connStr, configPath);
    }

    /**
     * Only isReset true does anything: a new helper goes into _helper and initEntityTable runs
     * with version.
     */
    public void inst(boolean isReset, int version) {
        if (isReset) {
            _helper = new EventReportEntityHelper(Constant.DBPATH + "/" + Constant.EVENTREPORT_DB_NAME, Constant.CONFIGPATH + "/" + Constant.EVENTREPORT_XML_NAME);
            initEntityTable(version);
        }
    }

    /**
     * Closes the inherited db if it is set. _helper still refers to this instance afterwards.
     */
    public void close() {
        if (db != null)
            db.close();
    }

}
