/*
 * Compresses a picked image with Luban and hands the result to a WebView page, showing a loading
 * dialog while it runs. The constructor builds the Runnables and one Luban builder, and lubanRun
 * feeds a file path into that builder and launches it. Luban's callbacks post the Runnables to a
 * Handler to show, close or fail the dialog. On success the compressed file is watermarked, turned
 * into a data URI and passed to the page's getImg function.
 */
package com.fenveno.common;

import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.text.TextUtils;
import android.webkit.WebView;

import com.fenveno.a313fm.R;
import com.xiasuhuei321.loadingdialog.view.LoadingDialog;

import java.io.File;

import top.zibin.luban.CompressionPredicate;
import top.zibin.luban.Luban;
import top.zibin.luban.OnCompressListener;

public class CompressImgInit {

    private Context context;
    /**
     * Created with no Looper argument, so it binds to the thread that constructs this object. That
     * thread needs a Looper, and all dialog work runs on it.
     */
    private Handler loadingHandler = new Handler();
    private Runnable showdialog;
    private Runnable hidedialog;
    private Runnable failedialog;

    /**
     * Created anew on every onStart; close and loadFailed act on the most recent one.
     */
    private LoadingDialog progressDialog;
    private Luban.Builder lubanBuilder;

    public CompressImgInit(Context context, WebView webView){
        this.context = context;
        runnableInit();
        lubanInit(webView);
    }

    private void lubanInit(final WebView webView) {
        lubanBuilder = Luban.with(context)
                .filter(new CompressionPredicate() {
                    @Override
                    public boolean apply(String path) {
                        // Only non-empty paths pass the filter for compression.
                        return !TextUtils.isEmpty(path);
                    }
                })
                .ignoreBy(100)
                .setCompressListener(new OnCompressListener() { //设置回调
                    @Override
                    public void onStart() {
                        // 压缩开始前调用，可以在方法内启动 loading UI
                        loadingHandler.post(showdialog);
                    }

                    @Override
                    public void onSuccess(File file) {
                        // 压缩成功后调用，返回压缩后的图片文件
                        String imgBase64 = Bitmap2Base64.getBase64(file,context);
                        webView.loadUrl("javascript:getImg('" + imgBase64 + "')");
                        // The dialog is closed only after the page has been handed the image.
                        loadingHandler.post(hidedialog);
                    }

                    @Override
                    public void onError(Throwable e) {
                        // 当压缩过程出现问题时调用
                        loadingHandler.post(failedialog);
                    }
                });
    }

    private void runnableInit(){
        showdialog = new Runnable() {
            @Override
            public void run() {
                loadingDialog();
            }
        };
        hidedialog = new Runnable() {
            @Override
            public void run() {
                hideLoadingDialog();
            }
        };
        failedialog = new Runnable() {
            @Override
            public void run() {
                failedLoadingDialog();
            }
        };
    }

    private void loadingDialog() {
        progressDialog = new LoadingDialog(context);
        progressDialog.setLoadingText(context.getString(R.string.compressing_img))
                .setFailedText(context.getString(R.string.compression_failed))
                .setLoadSpeed(LoadingDialog.Speed.SPEED_TWO)
                .setDrawColor(Color.parseColor(context.getString(R.color.theme_orange)))
                .closeSuccessAnim()
                .closeFailedAnim()
                .show();
    }

    private void hideLoadingDialog()
    {
        progressDialog.close();
    }

    private void failedLoadingDialog(){
        progressDialog.loadFailed();
    }

    /**
     * Needs a readable image path; the dialog updates and the page call follow asynchronously
     * through the listener set in lubanInit.
     */
    public void lubanRun(String path){
        lubanBuilder
                .load(new File(path))                     //传人要压缩的图片
                .launch();                                    //启动压缩
    }
}
