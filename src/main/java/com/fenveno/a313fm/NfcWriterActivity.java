/*
 * Lets a web page pick a location and writes it onto a tapped NFC tag; when no location is chosen
 * it only reads and shows what the tag holds. The page drives the activity through the
 * "nfcWriterApi" bridge: setLoc fills currLocation, and setisshow and setSearching set the flags
 * that back() checks. Tag intents arrive through foreground dispatch, which runs only between
 * onResume and onPause, and reach nfcIntentHandler through onNewIntent. The handler writes or
 * reads the tag, looks up an offline location row for the stored penum, marks it done, and sends
 * the text back to the page as javascript: URLs.
 */
package com.fenveno.a313fm;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.KeyEvent;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.widget.Toast;

import com.fenveno.common.Constant;
import com.fenveno.common.JsInterface;
import com.fenveno.common.NFCHelper;
import com.fenveno.entity.Entity;
import com.fenveno.entity.NfcofflinelocEntityHelper;
import com.fenveno.json.GetJson;
import com.fenveno.json.ParseJson;
import com.fenveno.util.NfcUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class NfcWriterActivity extends InitActivity {

    /**
     * Location chosen by the page through setLoc; while it is the empty string, a tapped tag is
     * only read, never written.
     */
    private String currLocation;
    private NfcUtils nfcUtils;
    /**
     * These two flags are set only by the page and decide what back() does, in this order: ishow
     * first, then isSearching, then closing.
     */
    private boolean ishow = false;
    private boolean isSearching = false;
    /**
     * Set for the length of one nfcIntentHandler call and reset in its finally block, so a failure
     * in the handler never leaves it stuck at true.
     */
    private boolean writting = false;
    /**
     * Read once in onCreate; an empty string if the preference was never stored, and then every
     * offline-location query matches penum = ''.
     */
    private String penum;
    private Ringtone ringtone;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        currLocation = "";
        //获取penum值 作为离线nfc打卡 地点唯一凭据
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
        penum = sp.getString("penum","");
        // Turns off the swipe-to-refresh gesture on this page.
        relayout.setEnabled(false);

        //初始化NFC
        nfcUtils = new NfcUtils(this,0);
        // Default notification sound, played once after each tag is handled without an exception.
        ringtone = RingtoneManager.getRingtone(this, RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION));
        // A second bridge under the name "android" whose goback() does nothing, so only the
        // nfcWriterApi bridge can close or step back from this page.
        thisWebView.addJavascriptInterface(new JsInterface(this,thisWebView,relayout){
            @Override
            public void goback() {
                //屏蔽父类的面包屑导航
            }
        },"android");
        thisWebView.addJavascriptInterface(new NfcWriterscriptinterface(this,thisWebView,relayout),"nfcWriterApi");
        // Both bridges are registered before loadUrl, because a WebView exposes added interfaces
        // only to pages loaded after the call.
        thisWebView.loadUrl(Constant.nfcWriterHtml);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // On a device without an adapter, dispatch is skipped and the page still opens; tags then
        // never reach onNewIntent.
        if(nfcUtils.mNfcAdapter != null)
            nfcUtils.mNfcAdapter.enableForegroundDispatch(this, nfcUtils.mPendingIntent, nfcUtils.mIntentFilter, nfcUtils.mTechList);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Foreground dispatch has to be turned off before the activity leaves the foreground; this
        // mirrors the enable in onResume.
        if(nfcUtils.mNfcAdapter != null)
            nfcUtils.mNfcAdapter.disableForegroundDispatch(this);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Foreground dispatch delivers each discovered tag here as a new intent rather than
        // starting a new activity.
        nfcIntentHandler(intent);
    }

    /**
     * activity monitor keyevent and take action
     * @param keyCode
     * @param event
     * @return
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:
                // Back never reaches super.onKeyDown, so the system's default back handling does
                // not run; back() alone decides.
                return back();
        }
        return super.onKeyDown(keyCode, event);
    }


    /**
     * Clears the page display, reads the tag, and then either writes currLocation to it (write
     * mode) or keeps its text (read mode). The resulting text is matched against the offline
     * location table and shown on the page. Any exception ends the call with no toast, no sound
     * and no further page update.
     */
    private void nfcIntentHandler(Intent intent) {
        try{
            if(!writting) {
                writting = true;
                //清空显示
                thisWebView.loadUrl("javascript:changeNfcContent('')");
                //判断nfctag上是否已有内容
                String nfcTagContent = NFCHelper.readNfcTag(intent);
                String uid = NFCHelper.getuid(intent);
                // The tag text starts with the UID when both are present; for example, the content
                // "04A1B2Room 3" with UID "04A1B2" becomes "Room 3", because the first
                // uid.length() characters are cut.
                if(nfcTagContent.contains(uid)){
                    nfcTagContent = nfcTagContent.substring(uid.length());
                }

                // Starts as the tag's own text; it is replaced by currLocation after a write, and
                // by the stored description when a database row matches.
                String locDesc = nfcTagContent;
                //判断当前locationid 是否为空 为空先设置 不空后写入
                if(currLocation.equals("")){
                    // In read mode a tag with no text gets a warning toast, but the lookup and
                    // display below still run with the empty string.
                    if(nfcTagContent.equals("")){
                        Toast.makeText(this, getString(R.string.blank_nfc), Toast.LENGTH_LONG).show();
                    }
                }else{
                    //写入NFC
                    NFCHelper.writeNFCToTag(currLocation, intent);
                    // Shown only if writeNFCToTag returns; if the write throws, control jumps to
                    // the catch block with no toast.
                    Toast.makeText(this, getString(R.string.success_write_nfc), Toast.LENGTH_LONG).show();
                    locDesc = currLocation;
                }
                // Single quotes in the location are doubled to keep the SQL literal intact, so
                // O'Hara is searched as 'O''Hara'.
                Entity locEntity = NfcofflinelocEntityHelper.inst().getEntity("nfcofflineloc", "penum = '" + penum + "' and location = '" + locDesc.replace("'", "''") + "'");
                if(locEntity != null){
                    //调用js 地点已打卡
                    thisWebView.loadUrl("javascript:finishedLoc("+jsString(locDesc)+")");
                    //更新数据库状态
                    ParseJson.doneNFCOfflineLoc(penum, locDesc);
                    locDesc = locEntity.get("locdesc");
                }
                //调用js 显示nfc地点名
                thisWebView.loadUrl("javascript:changeNfcContent("+jsString(locDesc)+")");
                ringtone.play();
            }
        }catch (Exception e){
            // Tag I/O and bridge errors are only logged; the finally block still clears writting.
            e.printStackTrace();
        }finally {
            writting = false;
        }
    }

    private static String jsString(String value) {
        return JSONObject.quote(value).replace("%", "\\u0025")
                .replace(String.valueOf((char) 0x2028), "\\u2028")
                .replace(String.valueOf((char) 0x2029), "\\u2029");
    }

    /**
     * Always returns false, even after handling; the caller in onKeyDown passes that value on.
     */
    public boolean back(){
        if(ishow){
            thisWebView.loadUrl("javascript:hideMulteseBox()");
        }else if(isSearching){
            thisWebView.loadUrl("javascript:setSearching()");
        }else{
            finish();
        }
        return false;
    }


    /**
     * Bridge exposed as "nfcWriterApi". Its methods run on the WebView's JavaScript thread, not
     * the UI thread, and they read and write the activity's fields directly.
     */
    private class NfcWriterscriptinterface extends JsInterface{

        private Context context;
        private WebView webView;
        private SwipeRefreshLayout refreshLayout;

        NfcWriterscriptinterface(Context context, WebView webView, SwipeRefreshLayout refreshLayout) {
            super(context, webView, refreshLayout);
            this.context = context;
            this.webView = webView;
            this.refreshLayout = refreshLayout;
        }

        @JavascriptInterface
        @Override
        public void goback(){
            // Posted to the UI thread, because back() calls WebView.loadUrl and finish, which must
            // not run on the bridge thread.
            webView.post(new Runnable() {
                @Override
                public void run() {
                    NfcWriterActivity.this.back();
                }
            });
        }

        @JavascriptInterface
        public void setLoc(String loc){
            // Passing an empty string puts the activity back into read mode.
            currLocation = loc;
        }

        @JavascriptInterface
        public String getLocList(String penum) throws JSONException {
            // Uses the penum passed in by the page, not the activity's stored field.
            return GetJson.getNFCLocList(penum);
        }

        @JavascriptInterface
        public void updateLocList(String penum, String locListJson) throws JSONException {
            ParseJson.updateNFCOfflineLoc(penum, locListJson);
        }

        @JavascriptInterface
        public void setisshow(boolean isshow){
            ishow = isshow;   //标识输入地址库窗口是否弹出
        }

        @JavascriptInterface
        public void setSearching(boolean isSearching){
            // Qualified because the parameter has the same name as the activity field.
            NfcWriterActivity.this.isSearching = isSearching;
        }

        @JavascriptInterface
        public void finishedLoc(String location){
            // Unlike getLocList and getLocTotal, this uses the activity's stored penum, not one
            // supplied by the page.
            ParseJson.doneNFCOfflineLoc(penum, location);
        }

        @JavascriptInterface
        public int getLocTotal(String penum){
            // Counts the rows for the page-supplied penum, with its quotes doubled; the count is
            // narrowed to an int for the bridge.
            return NfcofflinelocEntityHelper.inst().getTotal("nfcofflineloc", "penum = '" + penum.replace("'", "''") + "'").intValue();
        }

    }
}
