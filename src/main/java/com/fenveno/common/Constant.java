/*
 * Collects fixed names and locations. An app folder on external storage holds subfolders for the
 * update package, config, databases, logs, pictures, thumbnails, audio and video. The class also
 * holds asset URLs for the bundled HTML pages and paired database and XML file names.
 */
package com.fenveno.common;

import android.os.Environment;

public class Constant {

    /**
     * Holds the text VERSIONCODE itself, so it serves as a key name rather than a version number.
     */
    public static final String VERSIONCODE = "VERSIONCODE";
    /**
     * Evaluated once when the class loads, from the external storage directory at that moment;
     * every storage path below is built on it.
     */
    public static final String ROOTPATH = Environment.getExternalStorageDirectory().getPath()+ "/a313fm";

    private static final String APKPATH = ROOTPATH + "/apk";
    /**
     * A single fixed file name inside the apk folder under the root.
     */
    public static final String APKFILEPATH = APKPATH + "/newversion.apk";

    public static final String CONFIGPATH = ROOTPATH + "/config";

    public static final String DBPATH = ROOTPATH + "/db";
    /**
     * Bare file names without a folder part; DBPATH holds the directory separately.
     */
    public static final String APPGLOBAL_DB_NAME = "appglobal.db";
    public static final String RCWODETAIL_DB_NAME = "rcwodetail.db";
    public static final String RCWOLIST_DB_NAME = "rcwolist.db";
    public static final String TSTAMP_DB_NAME = "tstamp.db";
    public static final String BLE_OFFLINELOC_DB_NAME = "bleofflineloc.db";
    public static final String NFC_OFFLINELOC_DB_NAME = "nfcofflineloc.db";
    public static final String CHECKUPDATETIME_DB_NAME = "checkupdatetime.db";
    public static final String EVENTREPORT_DB_NAME = "eventreport.db";
    public static final String RELACCOUNT_DB_NAME = "relaccount.db";
    public static final String RCWOLOC_DB_NAME="rcwoloc.db";

    /**
     * Slog writes one file per day into this folder.
     */
    public static final String LOGPATH = ROOTPATH + "/log";

    public static final String IMAGEPATH = ROOTPATH + "/picture";

    /**
     * The leading dot keeps the folder hidden from listings that skip dot-named entries.
     */
    public static final String THUMBPATH = ROOTPATH + "/.thumb";
    public static final String thumbName = "thumb.jpg";
    public static final String thumb = "file:///"+THUMBPATH+"/"+thumbName;

    public static final String AUDIOPATH = ROOTPATH + "/audio";
    public static final String VIDEOPATH = ROOTPATH + "/video";

    /**
     * Points into the APK's assets through the android_asset URL scheme, so these pages load from
     * the installed package rather than from storage.
     */
    private static final String htmlPath = "file:///android_asset/pages";
    public static final String indexHtml = htmlPath + "/index/index.html";
    public static final String taskBoxHtml = htmlPath + "/taskBox/taskBox.html";
    public static final String bleBindHtml = htmlPath + "/bleBind/bleBind.html";
    public static final String nfcWriterHtml = htmlPath + "/nfcWriter/nfcWriter.html";
    public static final String settingHtml = htmlPath + "/setting/setting.html";
    public static final String loginHtml = htmlPath + "/login/login.html";
    public static final String forgetPwHtml = htmlPath + "/forgetPw/forgetPw.html";
    public static final String queryHtml = htmlPath + "/query/query.html";
    public static final String accountListHtml = htmlPath + "/account/accountList.html";
    public static final String editAccountHtml = htmlPath + "/account/editAccount/editAccount.html";
    public static final String functionalHtml = htmlPath + "/setting/functional/functional.html";
    public static final String rcwoHtml = htmlPath + "/rcwo/rcwo.html";
    public static final String rcwoItemHtml = htmlPath + "/rcwo/rcwoItem/rcwoItem.html";
    public static final String rcwoDetailHtml = htmlPath + "/rcwo/rcwoDetail/rcwoDetail.html";
    public static final String eventReportHtml = htmlPath + "/event/eventReport/eventReport.html";
    public static final String rctaskHtml = htmlPath + "/rctask/rctask.html";
    public static final String rctaskItemHtml = htmlPath + "/rctask/rctaskItem/rctaskItem.html";
    public static final String rctaskDetailHtml = htmlPath + "/rctask/rctaskDetail/rctaskDetail.html";
    public static final String eventListHtml = htmlPath + "/event/eventlist.html";
    public static final String notifyListHtml = htmlPath + "/notify/notifyList.html";
    public static final String rcwohistoryHtml = htmlPath + "/rcwo/rcwohistory/rcwohistory.html";
    public static final String createNotificationHtml = htmlPath + "/notify/createNotification/createNotification.html";
    public static final String relAccountHtml = htmlPath + "/setting/relAccount/relAccount.html";
    public static final String statisticHtml = htmlPath + "/statistic/statistic.html";
    public static final String statisticDetailHtml = htmlPath + "/statistic/statisticDetail/statisticDetail.html";

    /**
     * Each name matches a database name above with an .xml ending, e.g. eventreport.db and
     * eventreport.xml.
     */
    public static final String EVENTREPORT_XML_NAME = "eventreport.xml";
    public static final String BLE_OFFLINELOC_XML_NAME = "bleofflineloc.xml";
    public static final String NFC_OFFLINELOC_XML_NAME = "nfcofflineloc.xml";
    public static final String CHECKUPDATETIME_XML_NAME = "checkupdatetime.xml";
    public static final String RCWOLIST_XML_NAME = "rcwolist.xml";
    public static final String TSTAMP_XML_NAME = "tstamp.xml";
    public static final String RCWODETAIL_XML_NAME = "rcwodetail.xml";
    public static final String APPGLOBAL_XML_NAME = "appglobal.xml";
    public static final String RELACCOUNT_XML_NAME = "relaccount.xml";
    public static final String RCWOLOC_XML_NAME = "rcwoloc.xml";
}
