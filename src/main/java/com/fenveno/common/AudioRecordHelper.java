/*
 * Drives press-and-hold voice recording from a button and plays recordings back, reporting both to
 * a WebView page through JavaScript calls. init must run first: it takes the shared
 * AudioRecordManager, caps recordings at 60 seconds and wires up the button's touch listener and
 * the recorder's listener. A press creates a fresh output file and starts recording, dragging away
 * marks the take for cancelling, and lifting stops it. The recorder's listener drives a
 * full-screen popup and, once the file exists, hides mRoot and passes the path to the page's
 * setAudioSrc. Playback goes through the shared AudioPlayManager, whose start, stop and completion
 * events are posted back to the page.
 */
package com.fenveno.common;

import android.content.Context;
import android.net.Uri;
import android.os.Environment;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.fenveno.a313fm.R;
import com.fenveno.util.audioRecord.AudioPlayManager;
import com.fenveno.util.audioRecord.AudioRecordManager;
import com.fenveno.util.audioRecord.IAudioPlayListener;
import com.fenveno.util.audioRecord.IAudioRecordListener;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class AudioRecordHelper {

    private Context context;
    /**
     * Set by init; both listeners use it, so init must run before any press.
     */
    AudioRecordManager recordManager;
    private int intentCode;
    private WebView iWebView;
    /**
     * Path of the newest output file, handed to the recorder on each press; null after a creation
     * failure.
     */
    private String mCurrentPath;
    /**
     * Built once by getPlayListener and reused for every playback.
     */
    IAudioPlayListener playListener;
    AudioPlayManager player;
    public AudioRecordHelper(Context context, int code){
        this.context = context;
        this.intentCode = code;
    }
    public void init(final Button button, final LinearLayout mRoot, WebView webView){

        recordManager = AudioRecordManager.getInstance(context);
        // 设置最长录制时间
        recordManager.setMaxVoiceDuration(60);
        this.iWebView = webView;
        initListener(button,mRoot);
    }

    private void initListener(Button button, final LinearLayout mRoot) {
        // 设置按钮长按事件监听
        button.setOnTouchListener(new View.OnTouchListener() {
            // Returning false leaves the event to the button, which as a clickable view takes the
            // press, so the later MOVE and UP events still reach this listener.
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        // 开始录音
                        setOutputMediaFile();
                        // The file is created first so that the recorder is pointed at this take's
                        // own path.
                        recordManager.setAudioSavePath(mCurrentPath);
                        recordManager.startRecord();
                        break;
                    case MotionEvent.ACTION_MOVE:
                        // Checked on every move, so sliding back inside the button resumes a take
                        // that was marked for cancelling.
                        if (isCancelled(v, event)) {
                            // 记录取消录音
                            recordManager.willCancelRecord();
                        } else {
                            // 继续录音
                            recordManager.continueRecord();
                        }
                        break;
                    case MotionEvent.ACTION_UP:
                        // 停止录音
                        recordManager.stopRecord();
                        recordManager.destroyRecord();
                        break;
                }
                return false;
            }
        });
        recordManager.setAudioRecordListener(new IAudioRecordListener() {

            /**
             * view
             */
            ImageView mStateIV;
            TextView mStateTV;
            TextView mTimerTV;
            // Set by initTipView and nulled by destroyTipView; the set methods check it first, so
            // they do nothing while no popup is showing.
            PopupWindow mRecordWindow;

            /**
             * 录音准备完毕
             */
            @Override
            public void onStartRecord() {
            }

            /**
             * 震动幅度 设置录音界面 音量图片的显示
             *
             * @param level 音量等级
             */
            @Override
            public void onAudioDBChanged(int level) {
                // Every five levels selects the next image: levels 0 to 4 show ic_volume_1, 10 to
                // 14 show ic_volume_3, and 35 or more fall to ic_volume_8. Integer division
                // truncates toward zero, so -1 still maps to case 0 while -5 lands in default.
                switch ((level / 5)) {
                    case 0:
                        mStateIV.setImageResource(R.mipmap.ic_volume_1);
                        break;
                    case 1:
                        mStateIV.setImageResource(R.mipmap.ic_volume_2);
                        break;
                    case 2:
                        mStateIV.setImageResource(R.mipmap.ic_volume_3);
                        break;
                    case 3:
                        mStateIV.setImageResource(R.mipmap.ic_volume_4);
                        break;
                    case 4:
                        mStateIV.setImageResource(R.mipmap.ic_volume_5);
                        break;
                    case 5:
                        mStateIV.setImageResource(R.mipmap.ic_volume_6);
                        break;
                    case 6:
                        mStateIV.setImageResource(R.mipmap.ic_volume_7);
                        break;
                    default:
                        mStateIV.setImageResource(R.mipmap.ic_volume_8);
                        break;
                }
            }

            /**
             * 初始化 录音显示界面
             */
            @Override
            public void initTipView() {
                View view = View.inflate(context, R.layout.popup_audio_wi_vo, null);
                mStateIV =  view.findViewById(R.id.rc_audio_state_image);
                mStateTV = view.findViewById(R.id.rc_audio_state_text);
                mTimerTV = view.findViewById(R.id.rc_audio_timer);
                // The popup fills the screen and is shown centered over mRoot.
                mRecordWindow = new PopupWindow(view, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
                mRecordWindow.showAtLocation(mRoot, Gravity.CENTER, 0, 0);
                mRecordWindow.setFocusable(true);
                mRecordWindow.setOutsideTouchable(false);
                mRecordWindow.setTouchable(false);
            }

            @Override
            public void setTimeoutTipView(int counter) {
                // Shows the recording label and puts counter into the timer view as plain text.
                if (mRecordWindow != null) {
                    mStateTV.setVisibility(View.VISIBLE);
                    mStateTV.setText(R.string.voice_rec);
                    mStateTV.setBackgroundResource(R.drawable.bg_voice_popup);
                    mTimerTV.setText(String.valueOf(counter));
                    mTimerTV.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void setRecordingTipView() {
                if (mRecordWindow != null) {
                    mStateIV.setVisibility(View.VISIBLE);
                    mStateIV.setImageResource(R.mipmap.ic_volume_1);
                    mStateTV.setVisibility(View.VISIBLE);
                    mStateTV.setText(R.string.voice_rec);
                    mStateTV.setBackgroundResource(R.drawable.bg_voice_popup);
                    mTimerTV.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void setAudioShortTipView() {
                if (mRecordWindow != null) {
                    mStateIV.setImageResource(R.mipmap.ic_volume_wraning);
                    mStateTV.setText(R.string.voice_short);
                }
            }

            @Override
            public void setCancelTipView() {
                if (mRecordWindow != null) {
                    mTimerTV.setVisibility(View.GONE);
                    mStateIV.setVisibility(View.VISIBLE);
                    mStateIV.setImageResource(R.mipmap.ic_volume_cancel);
                    mStateTV.setVisibility(View.VISIBLE);
                    mStateTV.setText(R.string.voice_cancel);
                    mStateTV.setBackgroundResource(R.drawable.corner_voice_style);
                }
            }

            @Override
            public void destroyTipView() {
                // Dropping the view references after dismissing lets the null checks in the other
                // tip methods skip updates until initTipView runs again.
                if (mRecordWindow != null) {
                    mRecordWindow.dismiss();
                    mRecordWindow = null;
                    mStateIV = null;
                    mStateTV = null;
                    mTimerTV = null;
                }
            }

            @Override
            public void onFinish(Uri audioPath, int duration) {
                // The page is told only when the recorded file exists; the path is placed inside
                // single quotes in the setAudioSrc call.
                String path = audioPath.getPath();
                File f = new File(path);
                if(f.exists()){
                    mRoot.setVisibility(View.GONE);
                    iWebView.loadUrl("javascript: setAudioSrc('"+audioPath.getPath()+"')");
                }
            }
        });
    }

    private boolean isCancelled(View view, MotionEvent event) {
        int[] location = new int[2];
        view.getLocationOnScreen(location);
        // A move counts as cancelling when the finger leaves the button's horizontal span or rises
        // more than 40 px above its top: with the top at y 1000, a raw y of 950 is below 960 and
        // cancels, while 970 does not. Moving below the button never cancels.
        return event.getRawX() < location[0] || event.getRawX() > location[0] + view.getWidth()
                || event.getRawY() < location[1] - 40;
    }
    /** Create a temp file for the recording and remember its path */
    private void setOutputMediaFile(){

        String state = Environment.getExternalStorageState();
        // Without mounted external storage the method returns after a toast and leaves
        // mCurrentPath as it was.
        if (!Environment.MEDIA_MOUNTED.equals(state)) {
            Toast.makeText(context, context.getString(R.string.please_check_sdcard), Toast.LENGTH_SHORT).show();
            return;
        }
        File mediaStorageDir = new File(Environment.getExternalStoragePublicDirectory(
                Environment.DIRECTORY_DCIM), "MyCameraApp");

        // Create the storage directory if it does not exist
        if (!mediaStorageDir.exists()){
            mediaStorageDir.mkdirs();
        }

        // Create a media file name
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
        File storageDir = new File(Constant.AUDIOPATH);
        storageDir.mkdirs();
        try {
            // createTempFile inserts a generated number between the timestamped prefix and the
            // .mp3 suffix, so two presses within the same second still get different files.
            File mediaFile = File.createTempFile(
                    "AUD_" + timeStamp,  /* prefix, 前缀 */
                    ".mp3",         /* suffix，后缀 */
                    storageDir      /* directory，文件夹 */
            );
            mCurrentPath = mediaFile.getAbsolutePath();
        } catch (IOException e) {
            e.printStackTrace();
            // No path, so the recording does not start instead of overwriting the last file.
            mCurrentPath = null;
        }

    }

    /**
     * Returns the most recent output path, or null after a failed file creation.
     */
    public String getAudioPath(){
        return mCurrentPath;
    }

    public void playAudio(String path) {
        // The player is fetched from its shared instance on first playback.
        if(player==null){
            player = AudioPlayManager.getInstance();
        }
        player.startPlay(context,
                Uri.parse(path),
                getPlayListener());
    }
    private IAudioPlayListener getPlayListener(){
        if(playListener == null){
            playListener = new IAudioPlayListener(){
                @Override
                public void onStart(Uri uri){
                    // Player events may arrive off the UI thread, so each page call is posted to
                    // the WebView's thread.
                    iWebView.post(new Runnable(){
                        @Override
                        public void run(){
                            iWebView.loadUrl("javascript:startPlayAudio()");
                        }
                    });
                }
                @Override
                public void onStop(Uri uri){
                    iWebView.post(new Runnable(){
                        @Override
                        public void run(){
                            iWebView.loadUrl("javascript:stopPlayAudio()");
                        }
                    });
                }
                @Override
                public void onComplete(Uri uri){
                    iWebView.post(new Runnable(){
                        @Override
                        public void run(){
                            iWebView.loadUrl("javascript:completePlayAudio()");
                        }
                    });
                }
            };
        }
        return playListener;
    }
    /**
     * Call only after playAudio, which creates the player.
     */
    public void stopPlay(){
        player.stopPlay();
    }
}
