/*
 * Maps JSON text received by the app onto local database rows through the entity helper
 * singletons, for event reports, routine work orders (rcwolist, rcwoloc, rcwodetail), linked
 * accounts, update-check timestamps and NFC and BLE offline locations. New records are built with
 * newEntity, filled field by field from JSON lookups, and written with saveEntity or, for arrays,
 * collected into a list and written in one saveAll call. Updates and deletes build SQL-style set
 * and where fragments by hand, and values taken from callers or from JSON pass through esc so that
 * quotes inside them stay inside the literal. Boolean results start true and turn false when a
 * helper call returns false, while malformed or incomplete JSON surfaces as JSONException.
 */
package com.fenveno.json;

import com.fenveno.common.Bitmap2Base64;
import com.fenveno.entity.BleofflinelocEntityHelper;
import com.fenveno.entity.CheckUpdateTimeEntityHelper;
import com.fenveno.entity.Entity;
import com.fenveno.entity.EventReportEntityHelper;
import com.fenveno.entity.NfcofflinelocEntityHelper;
import com.fenveno.entity.RcwodetailEntityHelper;
import com.fenveno.entity.RcwolistEntityHelper;
import com.fenveno.entity.RcwolocEntityHelper;
import com.fenveno.entity.RelaccountEntityHelper;
import com.fenveno.util.Util;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds only static methods and no fields; each call fetches the helper it needs through inst().
 */
public class ParseJson {

    // 保存一个新的事件上报
    public static Boolean saveNewEventReport(String jsStr) throws JSONException {
        // Stays true unless saveEntity reports failure; a parse error throws instead of returning
        // false.
        Boolean isSuccess = true;
        JSONObject jo = new JSONObject(jsStr);
        EventReportEntityHelper erHelp = EventReportEntityHelper.inst();
        Entity e = erHelp.newEntity("eventreport", true);
        // optString returns an empty string for a missing key, so absent fields are stored as ""
        // rather than failing.
        e.put("ernum", jo.optString("ernum"));
        e.put("wonum", jo.optString("wonum"));
        e.put("hrid", jo.optString("hrid"));
        e.put("penum", jo.optString("penum"));
        e.put("description", jo.optString("description"));
        e.put("locdesc", jo.optString("locdesc"));
        e.put("createdate", jo.optString("createdate"));
        e.put("createbyname", jo.optString("createbyname"));
        e.put("priority", jo.optString("priority"));
        e.put("pic1", jo.optString("pic1"));
        e.put("pic2", jo.optString("pic2"));
        e.put("pic3", jo.optString("pic3"));
        e.put("video", jo.optString("video"));
        e.put("audio", jo.optString("audio"));

        if (!erHelp.saveEntity(e)) {
            isSuccess = false;
        }

        return isSuccess;
    }

    // 更新已有的事件上报
    public static void updateEventReport(String jsStr) throws JSONException {
        JSONObject jo = new JSONObject(jsStr);
        EventReportEntityHelper erHelp = EventReportEntityHelper.inst();
        // The stored report is located by ernum alone, and only the descriptive and media fields
        // below are overwritten, so ernum, wonum, hrid, createdate and the other identity fields
        // keep their stored values.
        String where = "ernum = '" + esc(jo.optString("ernum")) + "'";
        Entity e = erHelp.getEntity("eventreport", where);

        e.put("description", jo.optString("description"));
        e.put("locdesc", jo.optString("locdesc"));
        e.put("priority", jo.optString("priority"));
        e.put("pic1", jo.optString("pic1"));
        e.put("pic2", jo.optString("pic2"));
        e.put("pic3", jo.optString("pic3"));
        e.put("video", jo.optString("video"));
        e.put("audio", jo.optString("audio"));
        erHelp.updateEntity(e);
    }

    /**
     * Marks the local report found by guid as synced and records the ernum assigned to it, both in
     * one update.
     */
    public static Boolean syncEventReport(String jsStr) throws JSONException {
        Boolean isSuccess = true;
        JSONObject jo = new JSONObject(jsStr);
        EventReportEntityHelper erHelp = EventReportEntityHelper.inst();
        String where = "guid = '" + esc(jo.optString("guid")) + "'";
        // Example: guid "g1" and ernum "ER7" give the set clause ernum = 'ER7', sync = followed by
        // the Sync value, applied where guid = 'g1'.
        if (!erHelp.updateEntities("eventreport", "ernum = '" + esc(jo.optString("ernum")) + "', sync = " + Entity.Sync.Sync.toString(), where)){
            isSuccess = false;
        }
        return isSuccess;
    }

    /**
     * Each array element must be a JSON string that itself holds an object, because it is cast to
     * String and reparsed by syncEventReport; a nested object would fail the cast. Every element
     * is tried even after a failure, and the result is false if any one failed.
     */
    public static Boolean syncEventReports(String jsStr) throws JSONException {
        Boolean isSuccess = true;
        JSONArray ja = new JSONArray(jsStr);
        int size = ja.length();
        for (int i = 0; i < size; i++) {
            if (!syncEventReport((String) ja.get(i)))
                isSuccess = false;
        }
        return isSuccess;
    }

    /*****************************************************************************************************
     * RCWO
     *****************************************************************************************************/
    public static Boolean saveNewRcwos(String jsStr, String hrid, String penum) throws JSONException {
        Boolean isSuccess = true;
        JSONArray ja = new JSONArray(jsStr);
        int size = ja.length();

        List<Entity> entities = new ArrayList<>();
        for (int i = 0; i < size; i++) {
            JSONObject jo = (JSONObject) ja.get(i);
            Entity e = RcwolistEntityHelper.inst().newEntity("rcwolist", true);
            e.put("hrid", hrid);
            e.put("penum", penum);
            e.put("wonum", jo.optString("wonum"));
            e.put("scheddate", jo.optString("scheddate"));
            e.put("description", jo.optString("description"));
            e.put("status", jo.optString("status"));
            e.put("statusdesc", jo.optString("statusdesc"));
            e.put("actionid1", jo.optString("actionid1"));
            e.put("actionid2", jo.optString("actionid2"));
            // actionid starts empty on every new row; updateRcwoSchedule fills it in later.
            e.put("actionid", "");
            // optBoolean yields false for a missing key, and Util.booleanToString turns the flag
            // into its stored text form.
            e.put("needroute", Util.booleanToString(jo.optBoolean("needroute")));
            e.put("calsigntime", Util.booleanToString(jo.optBoolean("calsigntime")));
            e.put("actexecutor", jo.optString("actexecutor"));
            e.put("autoscan", Util.booleanToString(jo.optBoolean("autoscan")));
            e.put("needphoto", Util.booleanToString(jo.optBoolean("needphoto")));
            e.put("ownerid", jo.optString("ownerid"));

            // roleid decides the row type. EXECUTOR gives "1" and keeps only reasonreturn;
            // REVIEWER gives "2" and keeps actcompdate, reasoncancel and reasonnocomp. Any other
            // roleid leaves type and these four fields unset.
            String roleid = jo.optString("roleid");
            if (roleid.equals("EXECUTOR")) {
                e.put("type", "1");
                e.put("actcompdate", "");
                e.put("reasoncancel", "");
                e.put("reasonreturn", jo.optString("reasonreturn"));
                e.put("reasonnocomp", "");
            } else if (roleid.equals("REVIEWER")) {
                e.put("type", "2");
                e.put("actcompdate", jo.optString("actcompdate"));
                e.put("reasoncancel", jo.optString("reasoncancel"));
                e.put("reasonreturn", "");
                e.put("reasonnocomp", jo.optString("reasonnocomp"));
            }
            // Every new row starts as Notstarted, whatever status the server sent.
            e.put("schedule", RcwolistEntityHelper.Schedule.Notstarted.toString());

            entities.add(e);
        }
        // All rows go in one saveAll call, so the result reflects the whole batch rather than
        // single rows; an empty array still calls saveAll with an empty list.
        if (RcwolistEntityHelper.inst().saveAll(entities) != true)
            isSuccess = false;

        return isSuccess;
    }


    /**
     * Records the action taken on a work order for this user and returns the schedule and
     * completion date for the caller to use.
     */
    public static JSONObject updateRcwoSchedule(String wonum, String type, String actionid, String remarks,
                                                String actexecutor, String reasonnocomp, String hrid, String penum) throws JSONException {

        String schedule = RcwolistEntityHelper.Schedule.Completed.toString();
        String actcompdate = "";
        String setBody = "";
        // schedule is always Completed. actcompdate is stamped only for an executor (type "1")
        // with actionid "4". In every other case the returned actcompdate is "".
        if (type.equals("1")) {//执行
            if (actionid.equals("4")) {// 记录完成时间
                // Example: an executor choosing action "4" gets the current time formatted as
                // yyyy-MM-dd HH:mm:ss text, which is written to the row and also returned.
                Date d = new Date();
                SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                String dataStr = sdf.format(d);
                actcompdate = dataStr;
                // For an executor, remarks are stored in reasoncancel.
                setBody = "schedule = '" + esc(schedule) + "', actionid = '" + esc(actionid) + "', reasoncancel = '" + esc(remarks) + "', actcompdate = '" + esc(dataStr) + "', actexecutor = '" + esc(actexecutor) + "', reasonnocomp = '" + esc(reasonnocomp) + "'";
            } else
                setBody = "schedule = '" + esc(schedule) + "', actionid = '" + esc(actionid) + "', reasoncancel = '" + esc(remarks) + "', actexecutor = '" + esc(actexecutor) + "', reasonnocomp = '" + esc(reasonnocomp) + "'";
        } else if (type.equals("2")) {//审核
            // For a reviewer, remarks are stored as reasonreturn rather than reasoncancel.
            setBody = "schedule = '" + esc(schedule) + "', actionid = '" + esc(actionid) + "', reasonreturn = '" + esc(remarks) + "'";
        }

        // The update matches wonum, hrid and penum together, so the same work order held under
        // another account is left untouched.
        RcwolistEntityHelper.inst().updateEntities("rcwolist", setBody,
                "wonum = '" + esc(wonum) + "' and " + "hrid = '" + esc(hrid) + "' and penum = '" + esc(penum) + "'");
        JSONObject jo = new JSONObject();
        jo.put("schedule", schedule);
        jo.put("actcompdate", actcompdate);
        return jo;
    }

    /**
     * Removes the list row, then the locations, then the detail items. Because && short-circuits,
     * a false from an earlier step skips the later deletes and returns false.
     */
    public static Boolean deleteRcwo(String wonum, String hrid, String penum) {
        if (deleteRcwolistItem(wonum, hrid, penum) && deleteRcloc(wonum, hrid, penum) && deleteRcdetail(wonum, hrid, penum))
            return true;
        return false;
    }

    /**
     * Elements must be plain JSON strings holding work order numbers; each one is deleted for the
     * given hrid and penum.
     */
    public static void deleteRcwos(String jsStr, String hrid, String penum) throws JSONException {
        JSONArray ja = new JSONArray(jsStr);
        int size = ja.length();
        for (int i = 0; i < size; i++) {
            deleteRcwo((String) ja.get(i), hrid, penum);
        }
    }

    /**
     * The list table goes through deleteTable, while the location and detail tables use
     * deleteEntities; all three use the same three-key where clause.
     */
    private static Boolean deleteRcwolistItem(String wonum, String hrid, String penum) {
        return RcwolistEntityHelper.inst().deleteTable("rcwolist", "wonum = '" + esc(wonum) + "' and " + "hrid = '" + esc(hrid) + "' and penum = '" + esc(penum) + "'");
    }

    private static Boolean deleteRcloc(String wonum, String hrid, String penum) {
        return RcwolocEntityHelper.inst().deleteEntities("rcwoloc", "wonum = '" + esc(wonum) + "' and " + "hrid = '" + esc(hrid) + "' and penum = '" + esc(penum) + "'");
    }

    private static Boolean deleteRcdetail(String wonum, String hrid, String penum) {
        return RcwodetailEntityHelper.inst().deleteEntities("rcwodetail", "wonum = '" + esc(wonum) + "' and " + "hrid = '" + esc(hrid) + "' and penum = '" + esc(penum) + "'");
    }

    // 将值作为 SQL 字符串字面量内容，单引号加倍
    private static String esc(Object value) {
        // String.valueOf turns null into the text "null" and any other object into its toString.
        // Example: O'Neil becomes O''Neil, so 'O''Neil' reads back as a single literal.
        return String.valueOf(value).replace("'", "''");
    }

    /**
     * Writes feedback answers for one location's check items. Each element needs feedback and
     * sortid, because get and getString throw JSONException when a key is absent. Rows are matched
     * by wonum, location, locsortid and the item's sortid.
     */
    public static Boolean saveRcwoDetail(String jsStr, String wonum, String location, String locsortid) throws JSONException {
        Boolean isSuccess = true;
        JSONArray ja = new JSONArray(jsStr);
        int size = ja.length();

        for (int i = 0; i < size; i++) {
            JSONObject jo = (JSONObject) ja.get(i);
            // jo.get returns the raw value, so a number or boolean feedback is stored as its text
            // form through esc. A failed update clears the flag, but the loop goes on.
            if (!RcwodetailEntityHelper.inst().updateEntities("rcwodetail", "feedback = '" + esc(jo.get("feedback")) + "'",
                    "wonum = '" + esc(wonum) + "' and location = '" + esc(location) + "' and locsortid = '" + esc(locsortid) + "' and sortid = '" + esc(jo.getString("sortid")) + "'"))
                isSuccess = false;
        }
        return isSuccess;
    }

    /**
     * Builds location rows for downloaded work orders; the parent rcwolist row is read for each
     * element to learn its type.
     */
    public static Boolean saveNewRcwoloc(String jsStr, String hrid, String penum) throws JSONException {
        Boolean isSuccess = true;
        JSONArray ja = new JSONArray(jsStr);
        int size = ja.length();
        List<Entity> entities = new ArrayList<>();
        for (int i = 0; i < size; i++) {
            JSONObject jo = (JSONObject) ja.get(i);
            Entity e = RcwolocEntityHelper.inst().newEntity("rcwoloc", true);
            String wonum = jo.optString("wonum");
            String[] fields = {"status", "type"};
            // This lookup matches wonum only, not hrid or penum, and reads just the status and
            // type columns.
            Entity parent = RcwolistEntityHelper.inst().getEntity("rcwolist", fields, "wonum='" + esc(wonum) + "'");
            e.put("hrid", hrid);
            e.put("penum", penum);
            e.put("wonum", jo.optString("wonum"));
            e.put("rcwolocid", jo.optString("rcwolocid"));
            e.put("sortid", jo.optString("sortid"));
            e.put("location", jo.optString("location"));
            e.put("locdesc", jo.optString("locdesc"));
            e.put("uselabel", jo.optString("uselabel"));
            e.put("labeltype", jo.optString("labeltype"));
            e.put("bluetoothid", jo.optString("bluetoothid"));
            e.put("patroldate", jo.optString("patroldate"));
            e.put("description", jo.optString("description"));
            e.put("actarrivaltime", jo.optString("actarrivaltime"));
            e.put("needphoto", Util.booleanToString(jo.optBoolean("needphoto")));

            // An empty or missing abnormal value is stored as "0".
            String abnormal = jo.optString("abnormal");
            if (abnormal.equals("")) abnormal = "0";
            e.put("abnormal", abnormal);

            String path1 = jo.optString("pic1");
            String path2 = jo.optString("pic2");
            String path3 = jo.optString("pic3");
            // 执行人的图片路径转换为 Base64
            boolean isExecutor = parent.get("type").equals("1");
            // For executor orders, non-empty picture values are treated as file paths and replaced
            // by the Base64 text from Bitmap2Base64; for other orders they are stored as given.
            if (!path1.isEmpty() && isExecutor) path1 = Bitmap2Base64.getBase64(path1);
            if (!path2.isEmpty() && isExecutor) path2 = Bitmap2Base64.getBase64(path2);
            if (!path3.isEmpty() && isExecutor) path3 = Bitmap2Base64.getBase64(path3);
            e.put("pic1url", path1);
            e.put("pic2url", path2);
            e.put("pic3url", path3);

            // A row that already has a patroldate counts as patrolled and becomes Complete;
            // otherwise it is New.
            if (jo.optString("patroldate").isEmpty()) {
                e.put("status", RcwolocEntityHelper.Status.New.toString());
            } else {
                e.put("status", RcwolocEntityHelper.Status.Complete.toString());
            }

            entities.add(e);
        }
        if (RcwolocEntityHelper.inst().saveAll(entities) != true)
            isSuccess = false;

        return isSuccess;
    }

    /**
     * Saves one patrolled location. The stored row is found by wonum, location and sortid from the
     * JSON plus the caller's hrid and penum; wonum, location, sortid and pic are required keys.
     */
    public static Boolean saveRcwoloc(String jsStr, String hrid, String penum) throws JSONException {
        Boolean isSuccess = true;
        JSONObject jo = new JSONObject(jsStr);
        Entity e = RcwolocEntityHelper.inst().getEntity("rcwoloc", "wonum = '" + esc(jo.get("wonum")) + "' and location = '" + esc(jo.get("location")) + "' and sortid = '" + esc(jo.get("sortid")) + "' and hrid = '" + esc(hrid) + "' and penum = '" + esc(penum) + "'");
        // When pic is false, all three picture URLs are cleared rather than left as stored.
        if (jo.getBoolean("pic")) {
            e.put("pic1url", jo.optString("pic1url"));
            e.put("pic2url", jo.optString("pic2url"));
            e.put("pic3url", jo.optString("pic3url"));
        } else {
            e.put("pic1url", "");
            e.put("pic2url", "");
            e.put("pic3url", "");
        }
        String patroldate = jo.optString("patroldate");
        // An empty patroldate keeps the stored date instead of blanking it.
        if (!patroldate.equals("")) {
            e.put("patroldate", jo.optString("patroldate"));
        }
        e.put("description", jo.optString("description"));
        e.put("abnormal", jo.optString("abnormal"));
        // Saving always marks the location Complete, whatever the abnormal value.
        e.put("status", RcwolocEntityHelper.Status.Complete.toString());
        if (!RcwolocEntityHelper.inst().updateEntity(e))
            isSuccess = false;
        return isSuccess;
    }

    /**
     * Builds check-item rows; each array element becomes one item tied to its work order and
     * location.
     */
    public static Boolean saveNewRcwoDetail(String jsStr, String hrid, String penum) throws JSONException {
        Boolean isSuccess = true;
        JSONArray ja = new JSONArray(jsStr);
        int size = ja.length();
        List<Entity> entities = new ArrayList<>();
        for (int i = 0; i < size; i++) {
            JSONObject jo = (JSONObject) ja.get(i);
            Entity e = RcwodetailEntityHelper.inst().newEntity("rcwodetail", true);
            e.put("hrid", hrid);
            e.put("penum", penum);
            e.put("wonum", jo.optString("wonum"));
            e.put("location", jo.optString("location"));
            e.put("locsortid", jo.optString("locsortid"));
            e.put("rcwolistid", jo.optString("rcwolistid"));
            e.put("sortid", jo.optString("sortid"));
            e.put("description", jo.optString("description"));
            e.put("needfeedback", jo.optString("needfeedback"));
            // The option columns option1 through option9 (k runs from 1 to 9) are copied for every
            // input type except INPUTDATA; for INPUTDATA all nine are blanked.
            if (!jo.optString("inputtype").equals("INPUTDATA")) {
                for (int k = 1; k < 10; k++) {
                    e.put("option" + k, jo.optString("option" + k));
                }
            } else {
                for (int k = 1; k < 10; k++) {
                    e.put("option" + k, "");
                }
            }
            e.put("inputtype", jo.optString("inputtype"));
            e.put("restriction", jo.optString("restriction"));
            e.put("defvalue", jo.optString("defvalue"));

            // An empty feedback falls back to defvalue. Example: feedback "" with defvalue "OK"
            // stores "OK".
            if (jo.optString("feedback").equals("")) {
                e.put("feedback", jo.optString("defvalue"));
            } else {
                e.put("feedback", jo.optString("feedback"));
            }

            entities.add(e);
        }
        if (RcwodetailEntityHelper.inst().saveAll(entities) != true)
            isSuccess = false;

        return isSuccess;
    }

    /*****************************************************************************************************
     * Files handle the interface of account
     ****************************************************************************************************/
    public static Boolean addRelAccount(JSONObject loginInfo, JSONObject subAccount) throws JSONException {
        Boolean isSuccess = true;
        RelaccountEntityHelper he = RelaccountEntityHelper.inst();
        Entity en = he.newEntity("relaccount", true);
        // getString throws JSONException when any of these six keys is missing, and nothing is
        // saved in that case.
        en.put("hrid", loginInfo.getString("hrid"));
        en.put("penum", loginInfo.getString("penum"));
        en.put("displayname", loginInfo.getString("displayname"));
        en.put("selfregister", loginInfo.getString("selfregister"));
        en.put("ispemgr", loginInfo.getString("ispemgr"));
        en.put("language", loginInfo.getString("language"));
        en.put("roleaccount", subAccount.optString("roleaccount"));     //可能不存在
        en.put("phone", subAccount.optString("phone"));      //可能不存在
        // lastLoginTime is milliseconds since the epoch, stored as text; updateLastLoginTime
        // refreshes it.
        en.put("lastLoginTime", String.valueOf(new Date().getTime()));
        if (!he.saveEntity(en))
            isSuccess = false;
        return isSuccess;
    }

    public static Boolean addRelAccount(JSONObject account) throws JSONException {
        Boolean isSuccess = true;
        RelaccountEntityHelper he = RelaccountEntityHelper.inst();
        Entity en = he.newEntity("relaccount", true);
        en.put("hrid", account.getString("hrid"));
        en.put("penum", account.getString("penum"));
        en.put("displayname", account.getString("displayname"));
        en.put("selfregister", account.getString("selfregister"));
        en.put("ispemgr", account.getString("ispemgr"));
        en.put("language", account.getString("language"));
        // Same as the two-argument form, but roleaccount and phone are read from account.
        en.put("roleaccount", account.optString("roleaccount"));     //可能不存在
        en.put("phone", account.optString("phone"));      //可能不存在
        en.put("lastLoginTime", String.valueOf(new Date().getTime()));

        if (!he.saveEntity(en))
            isSuccess = false;

        return isSuccess;
    }

    /**
     * Only hrid and penum are read from the JSON, and both are required. The timestamp contains
     * digits only, so it is inserted without esc.
     */
    public static Boolean updateLastLoginTime(String accountJson) throws JSONException {
        JSONObject account = new JSONObject(accountJson);
        RelaccountEntityHelper he = RelaccountEntityHelper.inst();
        return he.updateEntities("relaccount", "lastLoginTime = '" + String.valueOf(new Date().getTime()) + "'",
                "hrid = '" + esc(account.getString("hrid")) + "' and penum = '" + esc(account.getString("penum")) + "'");
    }

    /**
     * Deletes the rows for one hrid and penum pair through deleteTable with a where clause,
     * whereas delAllRelAccount calls clearTable with none.
     */
    public static Boolean delRelAccount(String hrid, String penum) {
        RelaccountEntityHelper he = RelaccountEntityHelper.inst();
        return he.deleteTable("relaccount", "hrid = '" + esc(hrid) + "' and penum = '" + esc(penum) + "'");
    }

    public static Boolean delAllRelAccount() {
        RelaccountEntityHelper he = RelaccountEntityHelper.inst();
        return he.clearTable("relaccount");
    }

    /*****************************************************************************************************
     * 公共接口
     ****************************************************************************************************/
    public static Boolean addCheckUpdateTime(String hrid, String penum) {
        CheckUpdateTimeEntityHelper he = CheckUpdateTimeEntityHelper.inst();
        Entity en = he.newEntity("checkupdatetime", true);
        en.put("hrid", hrid);
        en.put("penum", penum);
        en.put("timestamp", "0");
        return he.saveEntity(en);
    }

    /**
     * Rebuilds the NFC offline location list for penum from a JSON array of objects carrying
     * location and description, keeping the done flag of locations already finished.
     */
    public static void updateNFCOfflineLoc(String penum, String jsStr) throws JSONException {
        JSONArray ja = new JSONArray(jsStr);
        List<Entity> pendingRows = new ArrayList<>();
        String doneColumn = "done";
        NfcofflinelocEntityHelper he = NfcofflinelocEntityHelper.inst();
        // When stored rows exist, each incoming location is looked up before anything is deleted,
        // because the delete below removes the flags this step reads.
        if (he.getTotal("nfcofflineloc", "penum = '" + esc(penum) + "'").intValue() > 0) {
            // 保留已完成的位置，其余重新写入
            List<Entity> doneRows = new ArrayList<>();
            String[] field = {"locdesc", "location", doneColumn};
            int size = ja.length();
            for (int i = 0; i < size; i++) {
                JSONObject js = ja.getJSONObject(i);
                // Matching is by penum and location; a location with no stored row (storedLoc
                // null) starts as pending.
                Entity storedLoc = he.getEntity("nfcofflineloc", field, "penum = '" + esc(penum) + "' and location = '" + esc(js.optString("location")) + "'");
                Entity en = he.newEntity("nfcofflineloc", true);
                en.put("penum", penum);
                en.put("location", js.optString("location"));
                en.put("locdesc", js.optString("description"));
                // Only the text "1" counts as done. It is the value written by doneNFCOfflineLoc.
                if (storedLoc != null && storedLoc.get(doneColumn).equals("1")) {
                    en.put(doneColumn, "1");
                    doneRows.add(en);
                } else {
                    en.put(doneColumn, "0");
                    pendingRows.add(en);
                }
            }
            // Example: stored A done, B pending and C done, with A, B and D incoming. After the
            // rebuild A is saved as done, B and D as pending, and C is gone, because only incoming
            // locations are written back.
            he.deleteEntities("nfcofflineloc", "penum = '" + esc(penum) + "'");
            if (doneRows.size() > 0)
                he.saveAll(doneRows);
        } else {
            // With no stored rows, every incoming location is saved as pending.
            int size = ja.length();
            for (int i = 0; i < size; i++) {
                JSONObject js = ja.getJSONObject(i);
                Entity en = he.newEntity("nfcofflineloc", true);
                en.put("penum", penum);
                en.put("location", js.optString("location"));
                en.put("locdesc", js.optString("description"));
                en.put(doneColumn, "0");
                pendingRows.add(en);
            }
        }
        // Pending rows are saved last, after the done rows written in the first branch.
        if (pendingRows.size() > 0)
            he.saveAll(pendingRows);

    }


    /**
     * Only rows matching both penum and location are flagged.
     */
    public static void doneNFCOfflineLoc(String penum, String location) {
        String doneColumn = "done";
        NfcofflinelocEntityHelper he = NfcofflinelocEntityHelper.inst();
        // Sets the flag that updateNFCOfflineLoc checks to keep a location across a rebuild.
        he.updateEntities("nfcofflineloc", doneColumn + " = '1'", "penum = '" + esc(penum) + "' and location = '" + esc(location) + "'");
    }

    /**
     * Rebuilds BLE offline locations from objects carrying location, description and bluetoothid,
     * with bluetoothid stored as bleid.
     */
    public static void updateBLEOfflineLoc(String penum, String jsStr) throws JSONException {
        JSONArray ja = new JSONArray(jsStr);
        List<Entity> pendingRows = new ArrayList<>();
        String doneColumn = "done";
        BleofflinelocEntityHelper he = BleofflinelocEntityHelper.inst();
        // Same rebuild as updateNFCOfflineLoc. A location already done also keeps its stored
        // newbleid.
        if (he.getTotal("bleofflineloc", "penum = '" + esc(penum) + "'").intValue() > 0) {
            // 保留已完成的位置及其新蓝牙 id，其余重新写入
            List<Entity> doneRows = new ArrayList<>();
            String[] field = {"locdesc", "location", "bleid", "newbleid", doneColumn};
            int size = ja.length();
            for (int i = 0; i < size; i++) {
                JSONObject js = ja.getJSONObject(i);
                // bleid is always refreshed from the incoming bluetoothid, while newbleid for a
                // done location is copied from the stored row.
                Entity storedLoc = he.getEntity("bleofflineloc", field, "penum = '" + esc(penum) + "' and location = '" + esc(js.optString("location")) + "'");
                Entity en = he.newEntity("bleofflineloc", true);
                en.put("penum", penum);
                en.put("location", js.optString("location"));
                en.put("locdesc", js.optString("description"));
                en.put("bleid", js.optString("bluetoothid"));
                if (storedLoc != null && storedLoc.get(doneColumn).equals("1")) {
                    en.put(doneColumn, "1");
                    en.put("newbleid", storedLoc.get("newbleid"));
                    doneRows.add(en);
                } else {
                    en.put(doneColumn, "0");
                    pendingRows.add(en);
                }
            }
            // The stored rows, including newbleid, are gone after this delete. The values must
            // already be copied into doneRows.
            he.deleteEntities("bleofflineloc", "penum = '" + esc(penum) + "'");
            if (doneRows.size() > 0)
                he.saveAll(doneRows);
        } else {
            // On first load, newbleid starts empty and every location is pending.
            int size = ja.length();
            for (int i = 0; i < size; i++) {
                JSONObject js = ja.getJSONObject(i);
                Entity en = he.newEntity("bleofflineloc", true);
                en.put("penum", penum);
                en.put("location", js.optString("location"));
                en.put("locdesc", js.optString("description"));
                en.put("bleid", js.optString("bluetoothid"));
                en.put("newbleid", "");
                en.put(doneColumn, "0");
                pendingRows.add(en);
            }
        }
        // Pending rows are written last, as in the NFC rebuild.
        if (pendingRows.size() > 0)
            he.saveAll(pendingRows);
    }
}
