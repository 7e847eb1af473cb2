/*
 * Builds JSON strings for the detail screens of an event report, a work-order location's check
 * items and that location's photos. Each method composes a quoted SQL-style selection from the
 * caller's keys and hands it to an entity helper. Every key passes through esc before it is
 * concatenated. The returned rows are copied field by field into a JSONObject or JSONArray.
 * getRcwodetail shapes items for display and fills an empty feedback from defvalue, while
 * getUploadRcwodetail returns only the stored sortid, feedback and locsortid of each item.
 */
package com.fenveno.json;

import com.fenveno.entity.Entity;
import com.fenveno.entity.EventReportEntityHelper;
import com.fenveno.entity.RcwodetailEntityHelper;
import com.fenveno.entity.RcwolocEntityHelper;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GetDetailJson {

    /**
     * Doubles every single quote so a key stays inside its quoted literal, e.g. O'Brien becomes
     * O''Brien. A null key is returned as null, and string concatenation then writes it as the
     * text null between the quotes.
     */
    private static String esc(String value) {
        return value == null ? null : value.replace("'", "''");
    }

    public static String getEventReportDetail(String ernum, String hrid, String penum) throws JSONException {
        String[] columns = {"hrid", "penum", "wonum", "description", "locdesc", "video", "audio"};
        String selection = "ernum = '" + esc(ernum) + "' and hrid = '" + esc(hrid) + "' and penum = '" + esc(penum) + "'";

        Entity entity = EventReportEntityHelper.inst().getEntity("eventreport", columns, selection);

        JSONObject jsonObject = new JSONObject();

        // The three keys must all match one row. The keys mostly keep their column names.
        jsonObject.put("hrid", entity.get("hrid"));
        jsonObject.put("penum", entity.get("penum"));
        jsonObject.put("wonum", entity.get("wonum"));
        jsonObject.put("description", entity.get("description"));
        jsonObject.put("locdesc", entity.get("locdesc"));
        // The video and audio columns are published under videoSrc and audioSrc, so a client
        // reading this detail must use those names rather than the column names.
        jsonObject.put("videoSrc", entity.get("video"));
        jsonObject.put("audioSrc", entity.get("audio"));

        return jsonObject.toString();
    }

    public static String getRcwodetail(String wonum, String location,String locsortid, String hrid, String penum) throws JSONException {
        JSONArray jsonArray = new JSONArray();
        // Casting sortid to int gives numeric order, so item 10 follows item 9 instead of
        // following item 1 as a text sort would.
        String selection = "wonum = '" + esc(wonum) + "' and location = '" + esc(location) + "' and locsortid = '" + esc(locsortid) + "' and hrid = '" + esc(hrid) + "' and penum = '" + esc(penum) + "'  order by cast(sortid as int) ASC";
        List<Entity> entityList = RcwodetailEntityHelper.inst().getEntitys("rcwodetail", selection);

        for (Entity entity : entityList) {
            JSONObject jsonObject = new JSONObject();

            jsonObject.put("sortid", entity.get("sortid"));
            jsonObject.put("description", entity.get("description"));
            // Boolean.parseBoolean is true only for "true" in any letter case; every other value,
            // including null, becomes false.
            jsonObject.put("needfeedback", Boolean.parseBoolean(entity.get("needfeedback")));
            jsonObject.put("locsortid", entity.get("locsortid"));

            String inputType = entity.get("inputtype");
            jsonObject.put("inputtype", inputType);
            // A null inputtype throws NullPointerException here. EITHEROR items carry exactly two
            // options, MULTISELECT items carry a valueList, and any other type gets no option
            // fields at all.
            if (inputType.equals("EITHEROR")) {
                jsonObject.put("option1", entity.get("option1"));
                jsonObject.put("option2", entity.get("option2"));
            } else if (inputType.equals("MULTISELECT")) {
                JSONArray valueList = new JSONArray();
                int i = 1;
                // Reads option1 through option9 and stops at the first empty one. For example,
                // option1 A, option2 B and option3 empty give valueList
                // [{name:A,value:A},{name:B,value:B}]. Each option serves as both label and value,
                // and a null option throws at equals.
                while (i < 10) {
                    String option = entity.get("option" + i);
                    if (option.equals("")) {
                        break;
                    }

                    JSONObject optionJson = new JSONObject();
                    optionJson.put("name", option);
                    optionJson.put("value", option);

                    valueList.put(optionJson);

                    i++;
                }

                jsonObject.put("valueList", valueList);
            }


            jsonObject.put("restriction", entity.get("restriction"));
            jsonObject.put("defvalue", entity.get("defvalue"));
            String feedback = entity.get("feedback");
            // An empty stored feedback is replaced by defvalue, so an unanswered item shows its
            // default as its current answer.
            if(feedback.equals("")){
                jsonObject.put("feedback", entity.get("defvalue"));
            }else{
                jsonObject.put("feedback", feedback);
            }
            jsonArray.put(jsonObject);
        }


        return jsonArray.toString();
    }

    public static String getRcwoLocImgs(String wonum, String location, String sortid,String hrid, String penum) {
        JSONArray jsonArray = new JSONArray();
        String[] columns = {"pic1url", "pic2url", "pic3url"};
        String selection = "wonum = '" + esc(wonum) + "' and location = '" + esc(location) + "' and sortid = '" + esc(sortid) + "' and hrid = '" + esc(hrid) + "' and penum = '" + esc(penum) + "'";

        Entity entity = RcwolocEntityHelper.inst().getEntity("rcwoloc", columns, selection);
        // The array always has three entries, in pic1, pic2, pic3 order, so clients can index
        // photos by position.
        jsonArray.put(entity.get("pic1url"));
        jsonArray.put(entity.get("pic2url"));
        jsonArray.put(entity.get("pic3url"));

        return jsonArray.toString();
    }

    public static String getUploadRcwodetail(String wonum, String location, String locsortid,String hrid, String penum) throws JSONException {
        JSONArray jsonArray = new JSONArray();
        String[] columns = {"sortid", "feedback", "locsortid"};
        String selection = "wonum = '" + esc(wonum) + "' and location = '" + esc(location) + "' and locsortid = '" + esc(locsortid) + "' and  hrid = '" + esc(hrid) + "' and penum = '" + esc(penum) + "'";

        // No ORDER BY is added here, so items come in the helper's order. feedback is sent as
        // stored, without the defvalue fallback that getRcwodetail applies.
        List<Entity> entityList = RcwodetailEntityHelper.inst().getEntities("rcwodetail", columns, selection);
        for (Entity entity : entityList) {
            JSONObject jsonObject = new JSONObject();

            jsonObject.put("sortid", entity.get("sortid"));
            jsonObject.put("feedback", entity.get("feedback"));
            jsonObject.put("locsortid", entity.get("locsortid"));

            jsonArray.put(jsonObject);
        }


        return jsonArray.toString();
    }
}
