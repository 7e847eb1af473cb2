/*
 * Builds the JSON that list and summary screens read from local tables. This covers unsynced event
 * reports, work orders and their locations, per-schedule and per-page counts, linked accounts, and
 * offline NFC and Bluetooth location lists. Each method assembles a selection string from escaped
 * caller keys and passes it, with a table name and usually a column list, to the matching entity
 * helper. The returned rows are copied into a JSONObject or JSONArray. Several methods split rows
 * into finishedList and unfinishedList by a status or done column. The counting methods turn the
 * helper's BigInteger totals into JSON numbers or ints.
 */
package com.fenveno.json;

import com.fenveno.entity.BleofflinelocEntityHelper;
import com.fenveno.entity.Entity;
import com.fenveno.entity.EventReportEntityHelper;
import com.fenveno.entity.NfcofflinelocEntityHelper;
import com.fenveno.entity.RcwodetailEntityHelper;
import com.fenveno.entity.RcwolistEntityHelper;
import com.fenveno.entity.RcwolocEntityHelper;
import com.fenveno.entity.RelaccountEntityHelper;
import com.fenveno.util.Util;

import java.math.BigInteger;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GetJson {

    /**
     * Doubles single quotes so each key stays inside its quoted literal; O'Brien becomes O''Brien,
     * and null stays null.
     */
    private static String esc(String value) {
        return value == null ? null : value.replace("'", "''");
    }

    public static String getNewEventReportJson(String hrid, String penum) throws JSONException {
        JSONArray jsonArray = new JSONArray();

        String[] columns = {"ernum", "hrid", "penum", "description", "priority", "createbyname", "createdate", "wonum", "locdesc", "video", "audio"};
        // Only locally created reports qualify: syncstatus UnSync and an ernum beginning with NEW.
        // ernum DESC lists the highest ernum first.
        String selection = "hrid = '" + esc(hrid) + "' and penum = '" + esc(penum) + "' and syncstatus = 'UnSync' and ernum like 'NEW%' ORDER BY ernum DESC";

        List<Entity> entityList = EventReportEntityHelper.inst().getEntities("eventreport", columns, selection);
        for (Entity entity : entityList) {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("ernum", entity.get("ernum"));
            jsonObject.put("hrid", entity.get("hrid"));
            jsonObject.put("penum", entity.get("penum"));
            jsonObject.put("description", entity.get("description"));
            jsonObject.put("createbyname", entity.get("createbyname"));
            jsonObject.put("createdate", entity.get("createdate"));
            jsonObject.put("priority", entity.get("priority"));
            jsonObject.put("wonum", entity.get("wonum"));
            jsonObject.put("locdesc", entity.get("locdesc"));
            jsonObject.put("video", entity.get("video"));
            jsonObject.put("audio", entity.get("audio"));

            jsonArray.put(jsonObject);
        }

        return jsonArray.toString();
    }

    public static String getAllNewEventReportWithWonum(String hrid, String penum, String wonum) throws JSONException {
        JSONArray jsonArray = new JSONArray();

        String[] columns = {"ernum", "hrid", "penum", "description", "priority", "createbyname", "createdate", "wonum", "locdesc", "video", "audio"};

        String selection = "";

        // An empty wonum selects every pending report that has some non-empty wonum; otherwise
        // only reports for that exact wonum are selected. A null wonum throws NullPointerException
        // at isEmpty.
        if (wonum.isEmpty()) {
            selection = "hrid = '" + esc(hrid) + "' and penum = '" + esc(penum) + "' and wonum != '' and syncstatus = 'UnSync' and ernum like 'NEW%' ORDER BY ernum DESC";
        } else {
            selection = "hrid = '" + esc(hrid) + "' and penum = '" + esc(penum) + "' and wonum = '" + esc(wonum) + "' and syncstatus = 'UnSync' and ernum like 'NEW%' ORDER BY ernum DESC";
        }

        List<Entity> entityList = EventReportEntityHelper.inst().getEntities("eventreport", columns, selection);
        for (Entity entity : entityList) {
            JSONObject jsonObject = new JSONObject();

            jsonObject.put("ernum", entity.get("ernum"));
            jsonObject.put("hrid", entity.get("hrid"));
            jsonObject.put("penum", entity.get("penum"));
            jsonObject.put("description", entity.get("description"));
            jsonObject.put("createbyname", entity.get("createbyname"));
            jsonObject.put("createdate", entity.get("createdate"));
            jsonObject.put("priority", entity.get("priority"));
            jsonObject.put("wonum", entity.get("wonum"));
            jsonObject.put("locdesc", entity.get("locdesc"));
            jsonObject.put("audio", entity.get("audio"));
            jsonObject.put("video", entity.get("video"));

            jsonArray.put(jsonObject);
        }

        return jsonArray.toString();
    }

    public static String getEventReportImgList(String ernum) throws JSONException {
        JSONObject jsonObject = new JSONObject();

        String[] columns = {"pic1", "pic2", "pic3"};
        String selection = "ernum = '" + esc(ernum) + "'";
        List<Entity> entityList = EventReportEntityHelper.inst().getEntities("eventreport", columns, selection);
        // Only the first matching row is used. When nothing matches, three empty strings keep the
        // same keys in the output, so the client never sees a missing field.
        if (entityList.size() > 0) {
            Entity entity = entityList.get(0);

            jsonObject.put("pic1", entity.get("pic1"));
            jsonObject.put("pic2", entity.get("pic2"));
            jsonObject.put("pic3", entity.get("pic3"));

        } else {
            jsonObject.put("pic1", "");
            jsonObject.put("pic2", "");
            jsonObject.put("pic3", "");
        }

        return jsonObject.toString();
    }

    public static String getAllRcwolist(String hrid, String penum) throws JSONException {
        JSONArray jsonArray = new JSONArray();

        // actionid1 and actionid2 are read but not copied as fields; they appear only inside
        // actionList.
        String[] columns = {"wonum", "scheddate", "description", "statusdesc", "schedule", "actionid1", "actionid2", "actionid", "type", "actexecutor", "reasoncancel", "reasonreturn", "actcompdate", "reasonnocomp", "autoscan", "ownerid"};
        String selection = "hrid = '" + esc(hrid) + "' and penum = '" + esc(penum) + "'";

        List<Entity> entityList = RcwolistEntityHelper.inst().getEntities("rcwolist", columns, selection);
        for (Entity entity : entityList) {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("wonum", entity.get("wonum"));
            jsonObject.put("scheddate", entity.get("scheddate"));
            jsonObject.put("description", entity.get("description"));
            jsonObject.put("statusdesc", entity.get("statusdesc"));
            jsonObject.put("schedule", entity.get("schedule"));
            jsonObject.put("actionid", entity.get("actionid"));
            jsonObject.put("type", entity.get("type"));
            jsonObject.put("reasonreturn", entity.get("reasonreturn"));
            jsonObject.put("actcompdate", entity.get("actcompdate"));
            jsonObject.put("actexecutor", entity.get("actexecutor"));
            jsonObject.put("reasoncancel", entity.get("reasoncancel"));
            jsonObject.put("reasonnocomp", entity.get("reasonnocomp"));
            jsonObject.put("ownerid", entity.get("ownerid"));
            jsonObject.put("autoscan", Util.stringToBoolean(entity.get("autoscan")));

            JSONArray actionList = new JSONArray();
            // Integer.parseInt throws NumberFormatException on an empty or non-numeric id, which
            // aborts the whole list. For example, ids "3" and "5" give actionList [3,5].
            actionList.put(Integer.parseInt(entity.get("actionid1")));
            actionList.put(Integer.parseInt(entity.get("actionid2")));
            jsonObject.put("actionList", actionList);


            jsonArray.put(jsonObject);
        }

        return jsonArray.toString();
    }

    /**
     * The selection is used exactly as given, without esc, so the caller builds and quotes it.
     * autoscan and ownerid are not selected, so these objects lack the keys that getAllRcwolist
     * adds.
     */
    public static String getRcwolist(String selection) throws JSONException {
        JSONArray jsonArray = new JSONArray();

        String[] columns = {"wonum", "scheddate", "description", "statusdesc", "schedule", "actionid1", "actionid2", "actionid", "type", "actexecutor", "reasoncancel", "reasonreturn", "actcompdate", "reasonnocomp"};
        List<Entity> entityList = RcwolistEntityHelper.inst().getEntities("rcwolist", columns, selection);
        for (Entity entity : entityList) {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("wonum", entity.get("wonum"));
            jsonObject.put("scheddate", entity.get("scheddate"));
            jsonObject.put("description", entity.get("description"));
            jsonObject.put("statusdesc", entity.get("statusdesc"));
            jsonObject.put("schedule", entity.get("schedule"));
            jsonObject.put("actionid", entity.get("actionid"));
            jsonObject.put("type", entity.get("type"));
            jsonObject.put("reasonreturn", entity.get("reasonreturn"));
            jsonObject.put("actcompdate", entity.get("actcompdate"));
            jsonObject.put("actexecutor", entity.get("actexecutor"));
            jsonObject.put("reasoncancel", entity.get("reasoncancel"));
            jsonObject.put("reasonnocomp", entity.get("reasonnocomp"));

            JSONArray actionList = new JSONArray();
            actionList.put(Integer.parseInt(entity.get("actionid1")));
            actionList.put(Integer.parseInt(entity.get("actionid2")));
            jsonObject.put("actionList", actionList);


            jsonArray.put(jsonObject);
        }

        return jsonArray.toString();
    }

    public static JSONObject getRcwoloc(String wonum, String hrid, String penum) throws JSONException {
        JSONObject object = new JSONObject();

        JSONArray unfinishedList = new JSONArray();
        JSONArray finishedList = new JSONArray();

        // A row whose status matches neither the Complete nor the New string form is placed in
        // neither list and disappears from the result.
        String finishstatus = RcwolocEntityHelper.Status.Complete.toString();
        String unfinishstatus = RcwolocEntityHelper.Status.New.toString();
        String[] columns = {"wonum", "rcwolocid", "sortid", "location", "locdesc", "uselabel", "labeltype", "bluetoothid", "patroldate", "description", "abnormal", "status", "actarrivaltime", "needphoto"};
        String selection = "wonum = '" + esc(wonum) + "' and hrid = '" + esc(hrid) + "' and penum = '" + esc(penum) + "' order by cast(sortid as int) ASC";

        // Each flag turns true as soon as any location has that label type and stays true for the
        // rest of the loop. This tells the caller which scanners the work order needs.
        boolean nfc = false;
        boolean bluetooth = false;

        List<Entity> entityList = RcwolocEntityHelper.inst().getEntities("rcwoloc", columns, selection);
        for (Entity entity : entityList) {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("wonum", entity.get("wonum"));
            jsonObject.put("rcwolocid", entity.get("rcwolocid"));
            jsonObject.put("sortid", entity.get("sortid"));
            jsonObject.put("location", entity.get("location"));
            jsonObject.put("locdesc", entity.get("locdesc"));
            jsonObject.put("uselabel", Boolean.parseBoolean(entity.get("uselabel")));

            String labeltype = entity.get("labeltype");
            jsonObject.put("labeltype", labeltype);
            // Label types are compared case-sensitively, and a null labeltype throws
            // NullPointerException.
            if (labeltype.equals("NFC")) {
                nfc = true;
            } else if (labeltype.equals("Bluetooth")) {
                bluetooth = true;
            }

            jsonObject.put("bluetoothid", entity.get("bluetoothid"));//BT
            jsonObject.put("patroldate", entity.get("patroldate"));
            jsonObject.put("actarrivaltime", entity.get("actarrivaltime"));
            jsonObject.put("description", entity.get("description"));
            jsonObject.put("abnormal", entity.get("abnormal"));
            jsonObject.put("status", entity.get("status"));
            jsonObject.put("needphoto", Util.stringToBoolean(entity.get("needphoto")));

            if (entity.get("status").equals(finishstatus)) {
                finishedList.put(jsonObject);
            } else if (entity.get("status").equals(unfinishstatus)) {
                unfinishedList.put(jsonObject);
            }

        }


        object.put("finishedList", finishedList);
        object.put("unfinishedList", unfinishedList);
        object.put("nfc", nfc);
        object.put("bluetooth", bluetooth);


        return object;
    }


    public static String getUploadRcwoloc(String wonum) throws JSONException {
        JSONArray jsonArray = new JSONArray();

        String[] columns = {"sortid", "location", "patroldate", "actarrivaltime", "description", "abnormal", "pic1url", "pic2url", "pic3url"};
        // Locations come in ascending numeric sortid order. The photo URL columns are renamed pic1
        // to pic3 in the output.
        String selection = "wonum = '" + esc(wonum) + "' order by cast(sortid as int)";

        List<Entity> entityList = RcwolocEntityHelper.inst().getEntities("rcwoloc", columns, selection);
        for (Entity entity : entityList) {
            JSONObject jsonObject = new JSONObject();

            jsonObject.put("sortid", entity.get("sortid"));
            jsonObject.put("location", entity.get("location"));
            jsonObject.put("patroldate", entity.get("patroldate"));
            jsonObject.put("actarrivaltime", entity.get("actarrivaltime"));
            jsonObject.put("description", entity.get("description"));
            jsonObject.put("abnormal", entity.get("abnormal"));
            jsonObject.put("pic1", entity.get("pic1url"));
            jsonObject.put("pic2", entity.get("pic2url"));
            jsonObject.put("pic3", entity.get("pic3url"));

            jsonArray.put(jsonObject);
        }

        return jsonArray.toString();
    }

    public static String getIndexPageData(String hrid, String penum) throws JSONException {
        JSONObject jsonObject = new JSONObject();

        String selection = "hrid = '" + esc(hrid) + "' and penum = '" + esc(penum) + "'";
        BigInteger taskTotal = RcwolistEntityHelper.inst().getTotal("rcwolist", selection);
        // Both counts share the account selection. The event report count adds the UnSync
        // condition, so it counts only reports still waiting to sync.
        BigInteger eventReportTotal = EventReportEntityHelper.inst().getTotal("eventreport", selection + " and syncstatus = 'UnSync'");

        jsonObject.put("taskTotal", taskTotal);
        jsonObject.put("eventReportTotal", eventReportTotal);

        return jsonObject.toString();
    }

    public static String getTaskTotal(String hrid, String penum) throws JSONException {
        JSONObject jsonObject = new JSONObject();

        String[] columns = {"schedule"};
        String selection = "hrid = '" + esc(hrid) + "' and penum = '" + esc(penum) + "'";
        // Each returned row contributes its schedule as the key and its total as the value. For
        // example, rows (Daily, 3) and (Weekly, 1) give {Daily:3, Weekly:1}, and a repeated
        // schedule overwrites the earlier key.
        List<Entity> entityList = RcwolistEntityHelper.inst().getTotalList("rcwolist", columns, selection, "schedule");
        for (Entity entity : entityList) {
            jsonObject.put(entity.get("schedule"), entity.get("total"));
        }

        return jsonObject.toString();
    }


    public static String getRelAccountList() throws JSONException {
        JSONArray jsonArray = new JSONArray();
        String[] columns = {"hrid", "penum", "roleaccount", "phone", "displayname", "selfregister", "ispemgr", "language", "peDesc"};
        // The bare lastLoginTime is the whole condition. The cast makes the ordering numeric, so
        // the largest login time comes first.
        String selection = "lastLoginTime order by cast(lastLoginTime as int) desc";
        List<Entity> entityList = RelaccountEntityHelper.inst().getEntities("relaccount", columns, selection);
        for (Entity entity : entityList) {
            JSONObject jsonObject = new JSONObject();
            // Output keys mirror the column names, so adding a name to columns also adds it to
            // every object.
            for (int i = 0; i < columns.length; i++) {
                jsonObject.put(columns[i], entity.get(columns[i]));
            }

            jsonArray.put(jsonObject);
        }

        return jsonArray.toString();
    }

    public static String getRecentAccount() throws JSONException {
        JSONObject jsonObject = new JSONObject();
        // Same query as getRelAccountList, but without peDesc.
        String[] columns = {"hrid", "penum", "roleaccount", "phone", "displayname", "selfregister", "ispemgr", "language"};
        String selection = "lastLoginTime order by cast(lastLoginTime as int) desc";
        List<Entity> entityList = RelaccountEntityHelper.inst().getEntities("relaccount", columns, selection);

        // The first row is the largest login time. With no accounts, the method returns an empty
        // string rather than JSON, so callers must check before parsing.
        if (entityList.size() > 0) {
            Entity entity = entityList.get(0);
            for (int i = 0; i < columns.length; i++) {
                jsonObject.put(columns[i], entity.get(columns[i]));
            }

            return jsonObject.toString();
        }

        return "";
    }

    public static int getRelAccountTotal() {
        BigInteger total = RelaccountEntityHelper.inst().getTotal("relaccount", "");

        // BigInteger.intValue keeps only the low 32 bits; this only matters for counts beyond int
        // range.
        return total.intValue();
    }

    public static Boolean isAccountExisting(String hrid) {
        String selection = "hrid = '" + esc(hrid) + "'";
        BigInteger total = RelaccountEntityHelper.inst().getTotal("relaccount", selection);

        // True when at least one account row has this hrid.
        return total.intValue() > 0;
    }

    public static String getNFCLocList(String penum) throws JSONException {
        JSONObject jsonObject = new JSONObject();

        String[] columns = {"locdesc", "location", "done"};
        String selection = "penum = '" + esc(penum) + "'";
        List<Entity> entityList = NfcofflinelocEntityHelper.inst().getEntities("nfcofflineloc", columns, selection);
        JSONArray finishedList = new JSONArray();
        JSONArray unfinishedList = new JSONArray();

        if (entityList.size() > 0) {
            for (Entity entity : entityList) {


                JSONObject locationJson = new JSONObject();
                locationJson.put("name", entity.get("locdesc"));
                locationJson.put("value", entity.get("location"));

                // Only done equal to "1" counts as finished; any other value, such as "0" or
                // empty, is unfinished, and a null done throws. Entries use the same name/value
                // shape as MULTISELECT options.
                if (entity.get("done").equals("1")) {
                    finishedList.put(locationJson);
                } else {
                    unfinishedList.put(locationJson);
                }

            }
        }

        jsonObject.put("finishedList", finishedList);
        jsonObject.put("unfinishedList", unfinishedList);

        return jsonObject.toString();
    }

    public static String getBLELocList(String penum) throws JSONException {
        JSONObject jsonObject = new JSONObject();

        String[] columns = {"locdesc", "location", "bleid", "newbleid",  "done"};
        String selection = "penum = '" + esc(penum) + "'";
        List<Entity> entityList = BleofflinelocEntityHelper.inst().getEntities("bleofflineloc", columns, selection);
        JSONArray finishedList = new JSONArray();
        JSONArray unfinishedList = new JSONArray();

        if (entityList.size() > 0) {
            for (Entity entity : entityList) {


                JSONObject locationJson = new JSONObject();
                // Unlike the NFC list, entries keep their column names and add bleid and newbleid,
                // with the same "1" rule for done.
                locationJson.put("locdesc", entity.get("locdesc"));
                locationJson.put("location", entity.get("location"));
                locationJson.put("bleid", entity.get("bleid"));
                locationJson.put("newbleid", entity.get("newbleid"));
                if (entity.get("done").equals("1")) {
                    finishedList.put(locationJson);
                } else {
                    unfinishedList.put(locationJson);
                }

            }
        }

        jsonObject.put("finishedList", finishedList);
        jsonObject.put("unfinishedList", unfinishedList);

        return jsonObject.toString();
    }


    public static int getRcwoItemTotal(String hrid, String penum, String wonum, String location) {
        // Counts detail items for one location of a work order across all its locsortid values.
        String selection = "hrid = '" + esc(hrid) + "' and penum = '" + esc(penum) + "' and wonum = '" + esc(wonum) + "' and location = '" + esc(location) + "'";
        return RcwodetailEntityHelper.inst().getTotal("rcwodetail", selection).intValue();
    }

    public static int getRcwoItemTotal(String hrid, String penum, String wonum, String location, String locsortid) {
        // Narrows the count to the items of a single locsortid.
        String selection = "hrid = '" + esc(hrid) + "' and penum = '" + esc(penum) + "' and wonum = '" + esc(wonum) + "' and location = '" + esc(location) + "' and locsortid = '" + esc(locsortid) + "'";
        return RcwodetailEntityHelper.inst().getTotal("rcwodetail", selection).intValue();
    }

    public static String getForwardAccountList(String currentHrid, String penum) throws JSONException {
        JSONArray jsonArray = new JSONArray();
        String[] columns = {"hrid", "penum", "roleaccount", "phone", "displayname", "selfregister", "ispemgr", "language", "peDesc"};
        // Lists the other accounts under the same penum, excluding currentHrid. The lastLoginTime
        // filter and ordering match getRelAccountList.
        String selection = "hrid != '" + esc(currentHrid) + "' and penum = '" + esc(penum) + "' and lastLoginTime order by cast(lastLoginTime as int) desc";
        List<Entity> entityList = RelaccountEntityHelper.inst().getEntities("relaccount", columns, selection);
        for (Entity entity : entityList) {
            JSONObject jsonObject = new JSONObject();
            for (int i = 0; i < columns.length; i++) {
                jsonObject.put(columns[i], entity.get(columns[i]));
            }

            jsonArray.put(jsonObject);
        }

        return jsonArray.toString();
    }

    public static int getRcwoLocTotal(String hrid, String penum, String wonum, String location) {
        // Counts only location rows whose status is the literal New for this work order and
        // location code.
        String selection = "hrid = '" + esc(hrid) + "' and penum = '" + esc(penum) + "' and wonum = '" + esc(wonum) + "' and location = '" + esc(location) + "' and status = 'New'";
        return RcwolocEntityHelper.inst().getTotal("rcwoloc", selection).intValue();
    }
}
