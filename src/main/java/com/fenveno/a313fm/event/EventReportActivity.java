/*
 * Hosts an event-report form page in a WebView built in code and bridges it to native photo, audio
 * and video capture, storage and navigation. onCreate builds the layout through init, attaches the
 * "eventReportApi" bridge and loads the page, then creates the recording helpers and the overlaid
 * audio controls. addPic and videoRecord request native capture, and audioRecord reveals the
 * recording controls; onActivityResult hands each captured path back by calling page functions.
 * save and update persist the form through ParseJson and return it to the caller as a "pageData"
 * result extra. Back presses and the page's goback share handleGoBack, which closes overlays
 * before finishing.
 */
package com.fenveno.a313fm.event;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.res.Configuration;
import android.graphics.Color;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.JavascriptInterface;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.fenveno.a313fm.IWebView;
import com.fenveno.a313fm.R;
import com.fenveno.common.AudioRecordHelper;
import com.fenveno.common.CompressImgInit;
import com.fenveno.common.Constant;
import com.fenveno.common.JsInterface;
import com.fenveno.common.TakePhoto;
import com.fenveno.common.VideoRecordHelper;
import com.fenveno.entity.Entity;
import com.fenveno.json.GetJson;
import com.fenveno.json.ParseJson;
import com.fenveno.util.Util;
import com.fenveno.view.Progress;
import com.fenveno.view.SystemBarTintManager;
import com.xiasuhuei321.loadingdialog.view.LoadingDialog;
import com.yanzhenjie.permission.Action;
import com.yanzhenjie.permission.AndPermission;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class EventReportActivity extends Activity {
    /**
     * Top-level FrameLayout set as content view; it holds the refresh layout, later the inflated
     * audio controls on top, and during full-screen video the custom view.
     */
    protected FrameLayout rootLayout;
    /**
     * Loading dialog shown from init until onPageFinished and again for each asset navigation;
     * dismissed in onDestroy.
     */
    protected Dialog dialog;
    protected IWebView thisWebView;
    protected SwipeRefreshLayout relayout;

    /**
     * These request codes tell the three capture flows apart in onActivityResult; the audio and
     * video codes are handed to their helpers at creation.
     */
    private final int TAKE_PHOTO_REQ_CODE = 1;
    private final int AUDIO_RECORD_REQ_CODE = 2;
    private final int VIDEO_RECORD_REQ_CODE = 3;
    private TakePhoto takePhoto = new TakePhoto(this);
    /**
     * The image-viewer flag. The page sets it and back handling clears it.
     */
    private boolean ishow = false;
    /**
     * Set by the page through setPlayingAudio; while true, back stops playback instead of
     * finishing.
     */
    private boolean isPlayingAudio = false;

    /**
     * Stays null until the first download calls loadingDialog, hence the null check in onDestroy.
     */
    private LoadingDialog loadingView;

    /**
     * Shows the WebView's full-screen element in place of the page: the web view is hidden and the
     * screen forced to landscape, then restored to portrait on hide.
     */
    private class InsideWebChromeClient extends WebChromeClient {
        private View mCustomView;
        private CustomViewCallback mCustomViewCallback;

        @Override
        public void onShowCustomView(View view, CustomViewCallback callback) {
            super.onShowCustomView(view, callback);
            // Only one custom view is kept at a time; a second request is dismissed at once
            // through its own callback, leaving the first one shown.
            if (mCustomView != null) {
                callback.onCustomViewHidden();
                return;
            }
            mCustomView = view;
            rootLayout.addView(mCustomView);
            mCustomViewCallback = callback;
            thisWebView.setVisibility(View.GONE);
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        }

        @Override
        public void onHideCustomView() {
            // Visibility is restored before the null check, so the page reappears even when no
            // custom view was showing.
            thisWebView.setVisibility(View.VISIBLE);
            if (mCustomView == null)
                return;
            mCustomView.setVisibility(View.GONE);
            rootLayout.removeView(mCustomView);
            // The callback is told the view is gone, and the field is cleared so the next
            // onShowCustomView is accepted.
            mCustomViewCallback.onCustomViewHidden();
            mCustomView = null;
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            super.onHideCustomView();
        }
    }

    private AudioRecordHelper audioRecordHelper;
    private VideoRecordHelper videoRecordHelper;


    /**
     * Overlay holding the record button; hidden until audioRecord's permission is granted, and a
     * tap on it hides it again.
     */
    private LinearLayout audioRecordBtnParent;
    private Button audioRecordBtn;

    public boolean isPlayingAudio() {
        return isPlayingAudio;
    }

    public void setPlayingAudio(boolean playingAudio) {
        isPlayingAudio = playingAudio;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // init must run first: it creates thisWebView and relayout, which the bridge below needs.
        init();
        Intent intent = getIntent();
        Object scriptInterface = new EventReportscriptinterface(this, this.thisWebView, this.relayout, intent);
        this.thisWebView.addJavascriptInterface(scriptInterface, "eventReportApi");
        this.thisWebView.loadUrl(Constant.eventReportHtml);

        videoRecordHelper = new VideoRecordHelper(this, VIDEO_RECORD_REQ_CODE);
        // audioRecordHelper must exist before initAudioRecordLayout, which hands it the inflated
        // button, its overlay and the WebView.
        audioRecordHelper = new AudioRecordHelper(this, AUDIO_RECORD_REQ_CODE);
        initAudioRecordLayout();
        compressImgInit = new CompressImgInit(this, this.thisWebView);
    }

    private CompressImgInit compressImgInit;

    @Override

    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Cancelled or failed captures are dropped here, so the page is never called with a path.
        if (resultCode != RESULT_OK) {
            return;
        }
        switch (requestCode) {
            case TAKE_PHOTO_REQ_CODE:
                // The photo path set up by takePhoto when addPic opened the camera is passed to
                // compressImgInit, which was given the WebView at creation.
                String filePath = this.takePhoto.getPhotoPath();
                compressImgInit.lubanRun(filePath);
                break;
            case AUDIO_RECORD_REQ_CODE:
                String audioPath = audioRecordHelper.getAudioPath();
                // The path is placed inside single quotes in a call to the page's setAudioSrc; a
                // path /x/a1 becomes javascript: setAudioSrc('/x/a1').
                thisWebView.loadUrl("javascript: setAudioSrc('" + audioPath + "')");
                break;
            case VIDEO_RECORD_REQ_CODE:
                String videoPath = videoRecordHelper.getVideoPath();
                thisWebView.loadUrl("javascript: setVideoSrc('" + videoPath + "')");
                break;
        }
    }

    @Override
    public void onBackPressed() {
        // Back goes through the same three-way check as the page's goback.
        handleGoBack();
    }

    @Override
    protected void onDestroy() {
        dialog.dismiss();
        if (loadingView != null) {
            loadingView.close();
        }
        thisWebView.destroy();
        super.onDestroy();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        //app横屏或竖屏隐藏黑色标题栏
        switch (newConfig.orientation) {
            // Any other orientation value leaves the window flags unchanged.
            case Configuration.ORIENTATION_LANDSCAPE:
                getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
                getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
                break;
            case Configuration.ORIENTATION_PORTRAIT:
                getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);//显示
                getWindow().addFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
                break;

        }
    }

    /**
     * Bridge exposed as "eventReportApi"; it keeps its own context, launching Intent and WebView,
     * plus the default SharedPreferences that hold the display name and the "ernum" counter.
     */
    private class EventReportscriptinterface extends JsInterface {

        private SharedPreferences sp;
        private Context context;
        private Intent intent;
        private WebView webView;

        EventReportscriptinterface(Context context, WebView webView, SwipeRefreshLayout relayout, Intent intent) {
            super(context, webView, relayout);
            this.context = context;
            this.intent = intent;
            this.webView = webView;
            this.sp = PreferenceManager.getDefaultSharedPreferences(context);
        }

        @JavascriptInterface
        public String getPageData() {
            // Returns the launcher's "pageData" extra, or null when the Intent has none.
            return intent.getStringExtra("pageData");
        }

        @Override
        @JavascriptInterface
        public void goback() {
            // Bridge calls run off the UI thread, and back handling may touch the WebView.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    EventReportActivity.this.handleGoBack();
                }
            });
        }

        @JavascriptInterface
        public void addPic() {
            // context is this activity, cast to Activity; the result returns to onActivityResult
            // under TAKE_PHOTO_REQ_CODE.
            EventReportActivity.this.takePhoto.camera((Activity) context, EventReportActivity.this.TAKE_PHOTO_REQ_CODE);
        }

        @JavascriptInterface
        public void save(String formData) throws JSONException {
            // saved stays false both when ParseJson reports false and when it throws
            // JSONException, so both cases end in the failure toast.
            boolean saved = false;
            try {
                if (ParseJson.saveNewEventReport(formData)) {
                    SharedPreferences.Editor editor = sp.edit();
                    // ernum counts stored reports, starting from 0. With ernum 4, a save stores 5,
                    // and getNewErnum then returns "NEW5".
                    int ernum = sp.getInt("ernum", 0);
                    ernum += 1;
                    editor.putInt("ernum", ernum);
                    editor.commit();
                    saved = true;
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
            // A report that was not stored is not returned: the form stays open as typed.
            if (!saved) {
                showToast(context.getString(R.string.er_save_failed));
                return;
            }
            Intent intent = new Intent();
            // formData is parsed again here; malformed JSON throws JSONException out of save after
            // the counter has been bumped, and no result is set.
            JSONObject formDataObj = new JSONObject(formData);
            // The result carries empty pic1 to pic3 and sync set to UnSync; the other form fields
            // are passed on as the page sent them.
            formDataObj.put("pic1", "");
            formDataObj.put("pic2", "");
            formDataObj.put("pic3", "");
            formDataObj.put("sync", Entity.Sync.UnSync.toString());
            intent.putExtra("pageData", formDataObj.toString());
            EventReportActivity.this.setResult(RESULT_OK, intent);
            // goback posts handleGoBack to the UI thread, so the activity finishes only when no
            // image viewer or audio playback is active.
            goback();

        }
        @JavascriptInterface
        public void update(String formData, String index) throws JSONException {
            // Unlike save, no success check or counter change happens here.
            ParseJson.updateEventReport(formData);
            Intent intent = new Intent();
            JSONObject formDataObj = new JSONObject(formData);
            formDataObj.put("pic1", "");
            formDataObj.put("pic2", "");
            formDataObj.put("pic3", "");
            intent.putExtra("pageData", formDataObj.toString());
            // index goes back unchanged as a string extra beside the form; sync is left as the
            // page sent it.
            intent.putExtra("index", index);
            EventReportActivity.this.setResult(RESULT_OK, intent);
            goback();
        }
        @JavascriptInterface
        public void cancel() {
            Intent intent = new Intent();
            // An empty Intent with RESULT_CANCELED, so the caller receives no pageData.
            EventReportActivity.this.setResult(RESULT_CANCELED, intent);
            goback();
        }


        @JavascriptInterface
        public String getDisplayName() {
            // Empty string when no display name has been stored.
            return sp.getString("displayName", "");
        }

        @JavascriptInterface
        public String getNewErnum() {
            // Reads without incrementing, so repeated calls before a save return the same id; with
            // no counter stored yet it returns "NEW0".
            int ernum = sp.getInt("ernum", 0);
            return "NEW" + ernum;
        }
        @JavascriptInterface
        public String getImg(String ernum) throws JSONException {
            return GetJson.getEventReportImgList(ernum);
        }
        @JavascriptInterface
        public void setishow(){
            // Only sets the flag; handleGoBack clears it and calls the page's closeimage.
            ishow = true;
        }

        @JavascriptInterface
        public void audioRecord() throws IOException { //音频录音
            // Requests RECORD_AUDIO through AndPermission. On grant, the controls overlay is shown
            // via webView.post so the view change runs on the UI thread; on denial the page is
            // left unchanged.
            AndPermission.with(context)
                    .permission(Manifest.permission.RECORD_AUDIO)
                    .onGranted(new Action<List<String>>() {
                        @Override
                        public void onAction(List<String> permissions) {
                            EventReportscriptinterface.this.webView.post(new Runnable() {
                                @Override
                                public void run() {
                                    audioRecordBtnParent.setVisibility(View.VISIBLE);
                                }
                            });
                        }
                    })
                    .onDenied(new Action<List<String>>() {
                        @Override
                        public void onAction(List<String> permissions) {
                            // 这里是权限申请失败。
                        }
                    }).start();

        }

        @JavascriptInterface
        public void videoRecord() throws IOException { //视频录制
            // The recording comes back under VIDEO_RECORD_REQ_CODE, and onActivityResult passes
            // its path to the page's setVideoSrc.
            videoRecordHelper.recordVideo(EventReportActivity.this);
        }

        @JavascriptInterface
        public void playVideo(String videoSrc, String ernum, int index) { //播放视频
            String videoPath = videoSrc;
            // An empty ernum means videoSrc is already a playable path. Otherwise it is a URL
            // downloaded synchronously on the bridge thread, so this call waits for the file;
            // ernum "12" with index 0 is stored as VID12-0.mp4.
            if (!ernum.equals("")) {
                videoPath = downloadFile(videoSrc, ernum, index);
                // downloadFile returns an empty path on any failure, and playback is skipped.
                if (videoPath.equals("")) {
                    return;
                }
            }
            videoRecordHelper.playVideo(videoPath);
        }
        @JavascriptInterface
        public void playAudio(String audioSrc) {
            audioRecordHelper.playAudio(audioSrc);
        }
        @JavascriptInterface
        public void stopPlayAudio() {
            audioRecordHelper.stopPlay();
        }

        @JavascriptInterface
        public void setPlayingAudio(boolean isPlayingAudio) {
            // The page reports its own playback state here; handleGoBack reads it.
            EventReportActivity.this.setPlayingAudio(isPlayingAudio);
        }
    }

    /**
     * Order matters: an open image viewer is closed first, then playback is stopped, and only when
     * neither is active does the activity finish. isPlayingAudio is not cleared in this method.
     */
    public void handleGoBack() {
        if (ishow) {
            ishow = false;
            thisWebView.loadUrl("javascript:closeimage()");
        } else if (isPlayingAudio) {
            audioRecordHelper.stopPlay();
        } else {
            finish();
        }
    }

    public void changeStatusBarColor() {
        // Before KitKat the status bar is left as it is.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            Util.setTranslucentStatus(this, true);
            SystemBarTintManager tintManager = new SystemBarTintManager(this);
            tintManager.setStatusBarTintEnabled(true);
            tintManager.setNavigationBarTintEnabled(true);
            tintManager.setStatusBarTintResource(R.color.theme_orange);
        }
    }

    private void init() {
        // 初始化page
        thisWebView = new IWebView(this);
        // Shown before any page starts loading; onPageFinished dismisses it.
        dialog = Progress.createLoadingDialog(this, "", "big");
        dialog.show();
        thisWebView.setWebViewClient(new WebViewClient() {

            // 页面内跳转URL拦截
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                // Newer WebViews call this variant; it forwards the URL string so both variants
                // share one rule.
                return shouldOverrideUrlLoading(view, request.getUrl().toString());
            }

            @Override
            // 兼容低版本的URL拦截
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Only the app's own pages are loaded, where the bridges are attached; the loading
                // dialog shows until that page has finished.
                if (url.startsWith("file:///android_asset/")) {
                    dialog.show();
                    view.loadUrl(url);
                }
                // Returns true in every case, so the WebView never navigates by itself and
                // non-asset URLs are dropped.
                return true;
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                EventReportActivity.this.dialog.dismiss();
                super.onPageFinished(view, url);
            }

            @Override
            public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
                // 证书错误时停止加载
                handler.cancel();
            }
        });
        // Remote WebView debugging is enabled only in debuggable builds on KitKat or later.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT
                && 0 != (getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE)) {
            WebView.setWebContentsDebuggingEnabled(true);
        }
        //实例化FrameLayout
        rootLayout = new FrameLayout(this);
        rootLayout.setFitsSystemWindows(true);
        //这个是为了下拉刷新布局来实现手机屏幕刷新
        relayout = new SwipeRefreshLayout(this);
        // The same params object is used for both addView calls, making each layer fill its
        // parent.
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT
        );
        rootLayout.addView(relayout, params);
        //把Web控件放入到下拉刷新布局中
        relayout.addView(thisWebView, params);
        relayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // A pull calls the page's pullToRefresh function on the UI thread.
                EventReportActivity.this.thisWebView.post(new Runnable() {
                    @Override
                    public void run() {
                        thisWebView.loadUrl("javascript:pullToRefresh()");
                    }
                });
            }
        });
        relayout.setOnChildScrollUpCallback(new SwipeRefreshLayout.OnChildScrollUpCallback() {
            // 页面滚动到顶部时才允许下拉刷新
            @Override
            public boolean canChildScrollUp(SwipeRefreshLayout parent, View child) {
                return EventReportActivity.this.thisWebView.getScrollY() > 0;
            }
        });
        relayout.setColorSchemeResources(R.color.theme_orange);
        changeStatusBarColor();
        setContentView(rootLayout);
        //javascript和安卓的交互
        //第一个参数是上下文，第二个参数是要注入的WebView，第三个参数是下拉刷新的View（这是安卓原生图标）
        Object scriptInterface = new JsInterface(this, this.thisWebView, this.relayout){
            @Override
            public void goback() {

            }
        };
        //android在这边是接口名字，在JavaScript中用这个名字去调用android的方法。
        this.thisWebView.addJavascriptInterface(scriptInterface, "android");
    }

    public void initAudioRecordLayout() {
        // The layout is inflated straight into rootLayout and stacks above the refresh layout; the
        // ids below are then found through the activity.
        getLayoutInflater().inflate(R.layout.event_report_layout, rootLayout);
        audioRecordBtnParent = (LinearLayout) findViewById(R.id.audio_record_controller_parent);
        audioRecordBtn = (Button) findViewById(R.id.btnVoice);

        audioRecordBtnParent.setOnClickListener(new View.OnClickListener() {

            @Override

            public void onClick(View v) {
                audioRecordBtnParent.setVisibility(View.GONE);
            }
        });

        audioRecordHelper.init(audioRecordBtn, audioRecordBtnParent, thisWebView);
    }

    /**
     * Runs network and disk I/O on the calling thread and posts dialog updates to the UI thread
     * through thisWebView.post. Returns the stored absolute path, or an empty string when the path
     * would leave the Movies directory, the server gives no length, or any step throws.
     */
    public String downloadFile(final String url, final String ernum, int idx) {//第一个参数是视频文件路径，第二个表示事件id，第三个表示下标
        // 设置本地文件储存路径
        File videoDir = EventReportActivity.this.getExternalFilesDir(Environment.DIRECTORY_MOVIES);
        // For example, ernum "12" and idx 3 give <Movies dir>/VID12-3.mp4.
        File storeFile = new File(videoDir + "/VID" + ernum + "-" + idx + ".mp4");
        // ernum comes from the page; a name that resolves outside the directory, such as
        // "/../../x", is rejected before any network access.
        if (!isInsideDir(new File(String.valueOf(videoDir)), storeFile)) {
            return "";
        }
        InputStream input = null;
        FileOutputStream output = null;
        try { // 下载文件
            final String storeFilePath = storeFile.getAbsolutePath();
            thisWebView.post(new Runnable() {
                @Override
                public void run() {
                    loadingDialog();
                }
            });

            // 从指定的网络路径获取输入流
            URL sourceUrl = new URL(url);
            URLConnection conn = sourceUrl.openConnection();
            conn.connect();

            input = conn.getInputStream();
            int fileSize = conn.getContentLength();
            // getContentLength gives -1 when the length is unknown; that and a zero length go to
            // the catch, which deletes any file at storeFile, even a complete earlier download.
            if (fileSize <= 0) throw new RuntimeException("无法获知文件大小 ");
            if (input == null) throw new RuntimeException("stream is null");

            if (storeFile.exists()) { //文件已存在
                // 如果文件大小相等，直接使用已下载的文件
                if (storeFile.length() == fileSize) {
                    input.close();
                    thisWebView.post(new Runnable() {
                        @Override
                        public void run() {
                            hideLoadingDialog();
                        }
                    });
                    return storeFilePath;
                } else {
                    // 清空没下载完的文件
                    FileWriter fw = new FileWriter(storeFile);
                    fw.write("");    // 清空文本文件内容
                    fw.flush();
                    fw.close();
                }
            } else { // 文件不存在，新建一个
                storeFile.createNewFile();
            }
            // A FileOutputStream opened without append truncates as well, so the file is always
            // written from byte 0.
            output = new FileOutputStream(storeFilePath);
            // Copies in 1024-byte chunks until read returns -1.
            byte[] buffer = new byte[1024];
            int len = 0;
            while ((len = input.read(buffer)) != -1) {
                output.write(buffer, 0, len);    // 存储文件到本地
            }
            output.close();
            input.close();
            thisWebView.post(new Runnable() {
                @Override
                public void run() {
                    successLoadingDialog();
                }
            });
            return storeFilePath;
        } catch (Exception e) {
            try { // the streams are released before the partial file is removed
                if (input != null) input.close();
                if (output != null) output.close();
            } catch (IOException ignored) {
            }
            thisWebView.post(new Runnable() {
                @Override
                public void run() {
                    failedLoadingDialog();
                }
            });
            if (storeFile.exists()) {
                storeFile.delete();    // 下载失败后，删除这个文件
            }
            return "";
        }
    }

    /**
     * Compares canonical paths, which resolve ".." and symlinks. Appending the separator to
     * dirPath stops a sibling such as /a/Movies2 from matching /a/Movies, and an IOException while
     * resolving counts as outside.
     */
    private static boolean isInsideDir(File dir, File file) {
        try {
            String dirPath = dir.getCanonicalPath();
            String filePath = file.getCanonicalPath();
            return filePath.startsWith(dirPath.endsWith(File.separator) ? dirPath : dirPath + File.separator);
        } catch (IOException e) {
            return false;
        }
    }

    public void loadingDialog() {
        // Each call builds a new dialog and replaces loadingView; the success, failure and hide
        // calls act on the latest one.
        loadingView = new LoadingDialog(this);
        loadingView
                .setLoadingText(getString(R.string.downloading))
                .setSuccessText(getString(R.string.download_success))//显示加载成功时的文字
                .setFailedText(getString(R.string.download_failed))

                .setLoadSpeed(LoadingDialog.Speed.SPEED_TWO)
                .setDrawColor(Color.parseColor(getString(R.color.theme_orange)))
                .closeSuccessAnim()
                .closeFailedAnim()
                .setInterceptBack(false) //设置点击返回键时Dialog是否消失
                .show();
    }

    public void successLoadingDialog() {
        loadingView.loadSuccess();
    }
    public void failedLoadingDialog() {
        loadingView.loadFailed();
    }
    public void hideLoadingDialog() {
        loadingView.close();
    }
}
