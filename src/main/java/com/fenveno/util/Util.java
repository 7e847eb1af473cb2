/*
 * Static helpers for an Android app that shows its screens in a WebView. They wrap a WebView in a
 * layout with a tinted, translucent status bar, query network, package and notification state,
 * switch the resource locale, and log at a chosen level. Account switching ties several of them
 * together: it unbinds the push account, writes the new account's fields to the default
 * SharedPreferences, applies the account language through setAppLang, and binds the push account
 * to the new hrid. setAppLang restarts the task at the activity built from "Index". The language
 * stored under "language" is also what setAppLang(Context) re-applies on Android 7.0 and later.
 * Other helpers read flags from the appglobal table, clear cached tables, build thumbnail paths,
 * Base64-encode files and stamp text onto bitmaps.
 */
package com.fenveno.util;

import android.app.Activity;
import android.app.AppOpsManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.LinearLayout;

import com.alibaba.sdk.android.push.CommonCallback;
import com.alibaba.sdk.android.push.noonesdk.PushServiceFactory;
import com.fenveno.a313fm.R;
import com.fenveno.common.Constant;
import com.fenveno.entity.AppglobalEntityHelper;
import com.fenveno.entity.CheckUpdateTimeEntityHelper;
import com.fenveno.entity.Entity;
import com.fenveno.entity.EventReportEntityHelper;
import com.fenveno.entity.RcwodetailEntityHelper;
import com.fenveno.entity.RcwolistEntityHelper;
import com.fenveno.entity.RcwolocEntityHelper;
import com.fenveno.entity.RelaccountEntityHelper;
import com.fenveno.entity.TstampEntityHelper;
import com.fenveno.view.SystemBarTintManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.List;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 公共工具类
 */
public class Util {
    /**
     * 透明状态栏
     * @param activity
     * @param isTranslucent  true 透明  false  不透明
     */
    public static void setTranslucentStatus(Activity activity,boolean isTranslucent){
        Window window = activity.getWindow();
        WindowManager.LayoutParams winParams = window.getAttributes();
        final int bits = WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS;
        // Only the translucent-status bit is set or cleared, so other window flags are kept; the
        // change takes effect only once the attributes are written back.
        if (isTranslucent) {
            winParams.flags |= bits;
        } else {
            winParams.flags &= ~bits;
        }
        window.setAttributes(winParams);
    }
    //改变状态栏的颜色
    public static LinearLayout changcolor1(Activity activity,WebView webView){
        // The WebView becomes the only child of a new LinearLayout that fits system windows, so
        // its content is padded clear of the status bar made translucent below; the caller places
        // the returned layout in its view tree.
        LinearLayout content = new LinearLayout(activity);
        content.addView(webView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        content.setFitsSystemWindows(true);
        // Below KitKat the layout is returned with no tint and no translucent status.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            setTranslucentStatus(activity,true);
            SystemBarTintManager tintManager = new SystemBarTintManager(activity);
            tintManager.setStatusBarTintEnabled(true);
            tintManager.setNavigationBarTintEnabled(true);
            // Uses the head drawable as the status bar background, whereas changcolor takes a
            // colour resource from the caller.
            tintManager.setStatusBarTintDrawable(activity.getResources().getDrawable(R.drawable.head));
        }
        return content;
    }
    /**
     * Same wrapping as changcolor1, but the tint comes from color, which is passed through
     * unchanged to setStatusBarTintResource.
     */
    public static LinearLayout changcolor(Activity activity,WebView webView,int color){
        LinearLayout content = new LinearLayout(activity);
        content.addView(webView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        content.setFitsSystemWindows(true);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            //透明状态栏
            setTranslucentStatus(activity,true);
            //创建状态栏的管理实例
            SystemBarTintManager tintManager = new SystemBarTintManager(activity);
            //激活状态栏设置
            tintManager.setStatusBarTintEnabled(true);
            //激活导航栏设置
            tintManager.setNavigationBarTintEnabled(true);
            tintManager.setStatusBarTintResource(color);
        }
        return content;
    }

    //判断网络连接状态。
    public static boolean isNetworkAvailable(Context context) {
        // Returns true as soon as any network reported by getAllNetworkInfo is CONNECTED, whatever
        // its type; a missing service or a null array gives false.
        ConnectivityManager manager = (ConnectivityManager)
                context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (manager != null) {
            NetworkInfo[] infos = manager.getAllNetworkInfo();
            if (infos != null) {
                for (NetworkInfo networkInfo : infos) {
                    if (networkInfo.getState() == NetworkInfo.State.CONNECTED) {
                        return true;
                    }
                }
            }
        }

        return false;
    }
    //判断Wifi网络是否连接
    public static boolean isWifiConnected(Context context) {
        ConnectivityManager cm=(ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Looks only at the TYPE_WIFI entry, so a connected mobile network still gives false.
        return cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI).isConnected();
    }
    //获取当前版本
    public static String getVersionName(Context context)
    {
        // 1.获取包管理器
        PackageManager packageManager = context.getPackageManager();
        // 2.根据包名获取包信息
        try {
            // Flags 0 request no extra package data; only versionName is needed.
            PackageInfo packageInfo = packageManager.getPackageInfo(
                    context.getPackageName(), 0);
            // 3.返回指定的该信息
            return packageInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            // Callers get null when this app's own package cannot be looked up.
            return null;
        }

    }

    //获取当前版本号   versionCode 版本号，int
    public static int getVersionCode(Context context)
    {
        // 1.获取包管理器
        PackageManager packageManager = context.getPackageManager();
        // 2.根据包名获取包信息
        try {
            PackageInfo packageInfo = packageManager.getPackageInfo(
                    context.getPackageName(), 0);
            // 3.返回指定的该信息
            return packageInfo.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            // 0 is returned as the version code when the lookup fails.
            return 0;
        }

    }

    //获当前应用名称
    public static String getAppName(Context context)
    {
        //1.获取包管理器
        PackageManager packageManager = context.getPackageManager();
        // 2.根据包名获取包信息
        try {
            // The label resource id is resolved through the context's resources, so the name
            // follows the locale last applied by setAppLang or initAppLang.
            PackageInfo packageInfo = packageManager.getPackageInfo(
                    context.getPackageName(), 0);
            // 该资源文件的id
            int resId = packageInfo.applicationInfo.labelRes;
            // 3.返回指定的该信息
            return context.getResources().getString(resId);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            return null;
        }

    }

    /**
     * Reads the first row of the appglobal table and treats voice as on only when it equals "1";
     * the table must hold at least one row, or get(0) throws.
     */
    public static  Boolean isvoice(){
        List<Entity> entityList = AppglobalEntityHelper.inst().getEntitys("appglobal");
        Entity entity = entityList.get(0);
        if(entity.get("voice").equals("1"))return true;
        return false;
    }
    /**
     * Same rule as isvoice, for the shock column of the first appglobal row.
     */
    public static  Boolean isshock(){
        List<Entity> entityList = AppglobalEntityHelper.inst().getEntitys("appglobal");
        Entity entity = entityList.get(0);
        if(entity.get("shock").equals("1"))return true;
        return false;
    }
     /**
      * Maps the configuration locale to one of the codes ZH, EN or ZHT that switchLang accepts.
      * Matching uses equals, so en_US does not equal ENGLISH, which has no country, and falls back
      * to ZH.
      */
     public static String getsyslang(Context ctx){
         String syslang="ZH";
         Locale locale = ctx.getResources().getConfiguration().locale;
         if(locale.equals(Locale.SIMPLIFIED_CHINESE)){
            return "ZH";
         }
        if(locale.equals(Locale.ENGLISH)){
             return "EN";
        }
         if(locale.equals(Locale.TRADITIONAL_CHINESE)){
             return "ZHT";
         }
         return syslang;
     }


    /**
     * Inverse of getsyslang: an unknown code such as "FR" keeps the simplified Chinese default. A
     * null lang throws, because a String switch calls hashCode.
     */
    private static Locale switchLang(String lang){
        Locale locale = Locale.SIMPLIFIED_CHINESE;
        switch (lang){
            case "ZH":
                locale = Locale.SIMPLIFIED_CHINESE;
                break;
            case "EN":
                locale = Locale.ENGLISH;
                break;
            case "ZHT":
                locale = Locale.TRADITIONAL_CHINESE;
                break;
            default:
                break;
        }

        return locale;
    }
    /**
     * 切换语言，使其生效
     * @param context
     * @param lang  ZH EN ZHT
     */
    public static void setAppLang(Context context, String lang) throws ClassNotFoundException {
        // Updates the Resources configuration in place, then restarts the task so that every
        // screen is re-created with the new strings; ClassNotFoundException comes from resolving
        // the restart target.
        Resources resources = context.getResources();
        DisplayMetrics metrics = resources.getDisplayMetrics();
        Configuration config = resources.getConfiguration();
        config.setLocale(switchLang(lang));
        resources.updateConfiguration(config, metrics);
        // Runs after updateConfiguration, so the activities started here inflate with the new
        // locale.
        clearTaskNStartActivity(context,"Index");
    }
    /**
     * Applies the locale like setAppLang but starts no activity, so screens that already exist
     * keep their current text.
     */
    public static void initAppLang(Context context,String lang){
        Resources resources = context.getResources();
        DisplayMetrics metrics = resources.getDisplayMetrics();
        Configuration config = resources.getConfiguration();
        config.setLocale(switchLang(lang));
        resources.updateConfiguration(config,metrics);
    }
    /**
     * 切换语言，使其生效 7.0
     */
    public static void setAppLang(Context context){
        // On Android 7.0 (N) and later this re-applies the language saved under the "language"
        // preference, defaulting to ZH; on older versions it does nothing.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N){
            String language = PreferenceManager.getDefaultSharedPreferences(context).
                    getString("language","ZH");
            Resources resources = context.getResources();
            DisplayMetrics metrics = resources.getDisplayMetrics();
            Configuration config = resources.getConfiguration();
            config.setLocale(switchLang(language));
            resources.updateConfiguration(config,metrics);
        }
    }

     /**
     * 根据不同级别打印日志
      * @param type 日志类型  d 或 i 或 e 或 w 或 v
     * @param Tag 日志tag
     * @param info 内容
      * @param isDebug (可选参数 true false)
     */
    public static void Log(String type,String Tag, Object info,Object... isDebug){
        String tag=Tag;
        // A null or empty tag falls back to "upload".
        if(tag==null || tag.equals(""))tag="upload";
        // Concatenation turns a null info into "null" instead of throwing.
        String msg=""+info;
        // type must not be null; case is ignored, so "D" and "d" log the same way.
        String level=type.toLowerCase();
        boolean enabled=true;
        //控制开关
        if(isDebug.length==1){
            enabled=(Boolean)(isDebug[0]);
        }
    if(enabled){
        switch (level){
            case "d":
                Log.d(tag,msg);
                break;
            case "i":
                Log.i(tag,msg);
                break;
            case "e":
                Log.e(tag,msg);
                break;
            case "w":
                Log.w(tag,msg);
                break;
            case "v":
                Log.v(tag,msg);
                break;
            // Unrecognised levels are logged as info.
            default:
                Log.i(tag,msg);
        }
        }

    }

    public static boolean isNotificationEnabled(Context context) {
        String CHECK_OP_NO_THROW = "checkOpNoThrow";
        String OP_POST_NOTIFICATION = "OP_POST_NOTIFICATION";

        // The app's uid and package name identify whose notification op is checked.
        AppOpsManager mAppOps = (AppOpsManager) context.getSystemService(Context.APP_OPS_SERVICE);
        ApplicationInfo appInfo = context.getApplicationInfo();
        String pkg = context.getApplicationContext().getPackageName();
        int uid = appInfo.uid;

        Class appOpsClass = null;
        try {
            // checkOpNoThrow and the OP_POST_NOTIFICATION field are both looked up through
            // reflection on AppOpsManager.
            appOpsClass = Class.forName(AppOpsManager.class.getName());
            Method checkOpNoThrowMethod = appOpsClass.getMethod(CHECK_OP_NO_THROW, Integer.TYPE, Integer.TYPE,
                    String.class);
            Field opPostNotificationValue = appOpsClass.getDeclaredField(OP_POST_NOTIFICATION);

            // The field is static, so the argument passed to get is ignored.
            int value = (Integer)opPostNotificationValue.get(Integer.class);
            // True only when the mode equals MODE_ALLOWED; any other mode gives false.
            return ((Integer)checkOpNoThrowMethod.invoke(mAppOps,value, uid, pkg) == AppOpsManager.MODE_ALLOWED);

        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        } catch (NoSuchMethodException e) {
            e.printStackTrace();
        } catch (NoSuchFieldException e) {
            e.printStackTrace();
        } catch (InvocationTargetException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        }

        // Any reflection failure is printed and reported as disabled.
        return false;
    }

    /**
     * Opens the system app-details settings screen for this package; FLAG_ACTIVITY_NEW_TASK lets a
     * non-activity context start it.
     */
    public static void requestPermission(Context context) {
        Intent localIntent = new Intent();
        localIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        localIntent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        localIntent.setData(Uri.fromParts("package", context.getPackageName(), null));
        context.startActivity(localIntent);
    }
    public static void clearTaskNStartActivity(Context context,String targetActivity) throws ClassNotFoundException {
        // package_activity is a format string into which the target name, for example "Index", is
        // substituted to form a class name; Class.forName throws ClassNotFoundException if that
        // name does not resolve.
        String targetActClass=context.getString(R.string.package_activity,targetActivity);
        Intent intent = new Intent(context,Class.forName(targetActClass));
        // NEW_TASK with CLEAR_TASK drops every activity in the existing task, so Back cannot
        // return to screens shown earlier.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK|Intent.FLAG_ACTIVITY_CLEAR_TASK);
        context.startActivity(intent);
    }
    public static void clearTaskNStartActivityWithData(Context context,Intent intent){
        // Replaces any flags already on the intent with NEW_TASK|CLEAR_TASK; its component and
        // extras are left as given.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK|Intent.FLAG_ACTIVITY_CLEAR_TASK);
        context.startActivity(intent);
    }
    /**
     * Stores the account described by accountJson. hrid, penum, selfregister, ispemgr and language
     * are required, and getString throws JSONException if any is absent. The other fields fall
     * back to empty strings through optString, and displayName is read from the lowercase key
     * displayname.
     */
    public static void switchCurrentAccount(Context context, String accountJson) throws JSONException, ClassNotFoundException {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editors = preferences.edit();
        try {
            // The old push binding is dropped before the JSON is parsed, so it is gone even when
            // parsing then fails.
            cloudPushUnbindAccount();
            JSONObject jsonObject = new JSONObject(accountJson);
            editors.putString("hrid", jsonObject.getString("hrid"));
            editors.putString("penum", jsonObject.getString("penum"));
            editors.putString("selfregister", jsonObject.getString("selfregister"));
            editors.putString("ispemgr", jsonObject.getString("ispemgr"));
            editors.putString("language", jsonObject.getString("language"));
            editors.putString("peab", jsonObject.optString("peab"));
            editors.putString("roleaccount", jsonObject.optString("roleaccount"));
            editors.putString("phone",jsonObject.optString("phone"));
            editors.putString("displayName",jsonObject.optString("displayname"));
            editors.putString("peDesc",jsonObject.optString("peDesc"));
            editors.putBoolean("login", true);
            // The language is applied, which restarts the task, and the new hrid is bound before
            // commit; the stored values are written only after the try block completes.
            setAppLang(context, jsonObject.getString("language"));
            cloudPushBindAccount(jsonObject.getString("hrid"));
        } catch (JSONException e) {
            // When a required field is missing, the identity keys are blanked, login is set to
            // false, the edit is committed, and the exception is rethrown. Keys not listed here,
            // such as selfregister, keep any value already put in this edit, or their stored value
            // otherwise.
            editors.putString("hrid", "");
            editors.putString("penum", "");
            editors.putString("peab", "");
            editors.putString("roleaccount", "");
            editors.putString("phone", "");
            editors.putBoolean("login", false);
            editors.commit();
            throw e;
        }
        // Reached only when every required field parsed.
        editors.commit();
    }
    public static void switchCurrentAccount(Context context, String accountJson, String peJson) throws JSONException, ClassNotFoundException {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editors = preferences.edit();
        try {
            cloudPushUnbindAccount();
            JSONObject jsonObject = new JSONObject(accountJson);
            // peab, roleaccount and phone come from peJson instead, and displayName and peDesc are
            // cleared. A malformed peJson also takes the failure path below.
            JSONObject peInfo = new JSONObject(peJson);
            editors.putString("hrid", jsonObject.getString("hrid"));
            editors.putString("penum", jsonObject.getString("penum"));
            editors.putString("selfregister", jsonObject.getString("selfregister"));
            editors.putString("ispemgr", jsonObject.getString("ispemgr"));
            editors.putString("language", jsonObject.getString("language"));

            editors.putString("peab", peInfo.optString("peab"));
            editors.putString("roleaccount", peInfo.optString("roleaccount"));
            editors.putString("phone",peInfo.optString("phone"));
            editors.putString("displayName","");
            editors.putString("peDesc","");
            editors.putBoolean("login", true);
            setAppLang(context, jsonObject.getString("language"));
            cloudPushBindAccount(jsonObject.getString("hrid"));
        } catch (JSONException e) {
            editors.putString("hrid", "");
            editors.putString("penum", "");
            editors.putString("peab", "");
            editors.putString("roleaccount", "");
            editors.putString("phone","");
            editors.putBoolean("login", false);
            editors.commit();
            throw e;
        }
        editors.commit();
    }

    public static void cloudPushBindAccount(String account){
        // 绑定账号
        PushServiceFactory.getCloudPushService().bindAccount(account, new CommonCallback() {
            @Override
            public void onSuccess(String response) {
                Log.e("bindAccount","set bindAccount success");
            }
            @Override
            public void onFailed(String code, String errorMessage) {
                Log.e("bindAccount",code+"/"+errorMessage);
            }
        });
    }

    public static void cloudPushUnbindAccount(){
        //如果原来绑定了账号先解绑
        PushServiceFactory.getCloudPushService().unbindAccount( new CommonCallback() {
            @Override
            public void onSuccess(String response) {
                Log.e("unbindAccount","set unbindAccount success");
            }
            @Override
            public void onFailed(String code, String errorMessage) {
                Log.e("unbindAccount",code+"/"+errorMessage);
            }
        });
    }


    public static void deleteThumb(SharedPreferences.Editor editors,String penum){
        // Builds the path with getPeThumbPath and deletes the file only if it exists.
        String thumbPth = getPeThumbPath(penum);
        File file = new File(thumbPth);
        if(file.exists())
            file.delete();
    }
    public static void deleteThumb(Context ctx,String penum){
        // Takes an editor from the default preferences and delegates to the overload above.
        SharedPreferences.Editor editors = PreferenceManager.getDefaultSharedPreferences(ctx).edit();
        deleteThumb(editors,penum);
    }

    //清空本地缓存的数据表
    public static void clearLocalData(){
        // Empties each cached table through its own helper; appglobal is not cleared, so the voice
        // and shock settings survive.
        EventReportEntityHelper.inst().clearTable("eventreport");
        RcwolistEntityHelper.inst().clearTable("rcwolist");
        RcwolocEntityHelper.inst().clearTable("rcwoloc");
        RcwodetailEntityHelper.inst().clearTable("rcwodetail");
        TstampEntityHelper.inst().clearTable("tstamp");
        RelaccountEntityHelper.inst().clearTable("relaccount");
        CheckUpdateTimeEntityHelper.inst().clearTable("checkupdatetime");
    }

    public static String getPeThumbName(String penum){
        // For example, penum "A12" gives "A12_thumb.jpg".
        return penum+"_thumb.jpg";
    }

    public static String getPeThumbPath(String penum){
        // Joins THUMBPATH and the file name with a slash, giving THUMBPATH followed by
        // "/A12_thumb.jpg" for penum "A12".
        return Constant.THUMBPATH+"/"+getPeThumbName(penum);
    }

    public static boolean stringToBoolean(String booleanStr){
        // Only "1" maps to true; "true", "0" and "" all give false, and a null string throws.
        return booleanStr.equals("1");
    }

    public static String fileToBase64(File pic){
        String base64str="";
        InputStream inputStream = null;
        try {
            inputStream = new FileInputStream(pic);
            // The buffer is sized by available() and filled in a single read, and only the
            // byteCount bytes actually read are encoded. Base64.DEFAULT inserts line breaks. Any
            // I/O failure leaves the empty string as the result.
            byte[] bytes = new byte[inputStream.available()];
            int byteCount = inputStream.read(bytes);
            base64str = Base64.encodeToString(bytes,0,byteCount,Base64.DEFAULT);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }finally{
            if(null!=inputStream)
            try {
                inputStream.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return base64str;
    }

    public static Bitmap addWatermarking(Bitmap source, String text) {
        if (source == null) {
            return null;
        }

        // The result is a new ARGB_8888 bitmap of the same size, and the source bitmap itself is
        // never drawn on. A null source gives null.
        int sourceWidth = source.getWidth();
        int sourceHeight = source.getHeight();
        //创建一个新的和SRC长度宽度一样的位图
        Bitmap resultBitmap = Bitmap.createBitmap(sourceWidth, sourceHeight, Bitmap.Config.ARGB_8888);
        Canvas cv = new Canvas(resultBitmap);
        // 在 0，0坐标开始画入src
        cv.drawBitmap(source, 0, 0, null);
        // Bold typeface with a family name; the text is drawn in red at 100 px.
        Typeface typeface = Typeface.create("宋体", Typeface.BOLD);
        TextPaint textPaint = new TextPaint();
        textPaint.setColor(Color.RED);
        textPaint.setTypeface(typeface);
        textPaint.setTextSize(100);
        // Text wraps at sourceWidth and is centred on each line, so a 1080-wide image breaks lines
        // at 1080 px. Multiplier 1 and extra 0 keep normal line spacing, and drawing starts at y =
        // 0, so the text sits at the top.
        StaticLayout layout = new StaticLayout(text, textPaint, sourceWidth,
                Layout.Alignment.ALIGN_CENTER, 1, 0, true);
        layout.draw(cv);
        cv.save(Canvas.ALL_SAVE_FLAG);// 保存

        cv.restore();// 恢复

        return resultBitmap;
    }

    public static String booleanToString(boolean value){
        // Inverse of stringToBoolean: true becomes "1" and false becomes "0".
        return (value)? "1": "0";
    }
}
