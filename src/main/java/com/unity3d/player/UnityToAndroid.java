/*
 * Exposes Android platform services as plain public methods: notification status and settings
 * screens, store and network settings intents, an alert dialog, an in-page web overlay, free disk
 * space, an in-app update availability check and adding an image to the gallery. Most methods act
 * through the Context given to the constructor, while the web overlay, its close and the update
 * check use UnityPlayer.currentActivity instead. The overlay is one static WebView: openUrlInAPP
 * builds it only while the field is null, and closeWebView tears it down and clears the field, so
 * a new page can open only after the previous one is closed. checkUpdate only starts an
 * asynchronous query, and needUpdate is written later by its listeners, so it must be read after
 * the query has finished. UI work is posted with runOnUiThread, so these methods may be called off
 * the main thread.
 */
package com.unity3d.player;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.res.Configuration;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;
import android.provider.Settings;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageButton;
import android.widget.RelativeLayout;

import androidx.core.app.NotificationManagerCompat;

import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.android.play.core.appupdate.AppUpdateInfo;
import com.google.android.play.core.appupdate.AppUpdateManager;
import com.google.android.play.core.appupdate.AppUpdateManagerFactory;
import com.google.android.play.core.install.model.UpdateAvailability;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.List;
import java.util.Locale;

public class UnityToAndroid {
    private static final String LOGTAG = "UnityU";
    /**
     * Set once by the constructor; the dialog and gallery methods act only when it is an Activity,
     * and the settings and store methods start activities without a new-task flag, so an Activity
     * context is expected.
     */
    private Context context;
    /**
     * Holds the dialog being shown so that its own button can dismiss it and clear the reference;
     * each popAlertDialog call overwrites it.
     */
    private AlertDialog popDialog;
    public UnityToAndroid(Context context){
        this.context=context;
    }

    private static UnityToAndroid instanse;
    /**
     * Lazily creates the shared instance on the first call; later calls return that same object
     * and ignore their context argument, so the first context given is the one kept.
     */
    public static UnityToAndroid getInstanse(Context context) {
        if (instanse == null) {
            instanse = new UnityToAndroid(context);
        }
        return instanse;
    }
    //判断通知权限是否打开
    public boolean areNotificationsEnabled(){
        // Uses the stored context; the static variant below does the same check with a context
        // passed per call, without needing an instance.
        NotificationManagerCompat manager = NotificationManagerCompat.from(context);
        boolean isOpened = manager.areNotificationsEnabled();
        Log.i(LOGTAG,"Notifications enabled :: "+isOpened);
        return isOpened;
    }
    //判断通知权限是否打开
    public static boolean areNotificationsEnabledFromContext(Context context){
        NotificationManagerCompat manager = NotificationManagerCompat.from(context);
        boolean isOpened = manager.areNotificationsEnabled();
        Log.i(LOGTAG,"From custom context notifications enabled :: "+isOpened);
        return isOpened;
    }

    //打开app通知权限页面
    public void toNotificationSetting() {

        Intent intent = new Intent();
        // Above API 25 the app notification settings screen reads the package from the
        // EXTRA_APP_PACKAGE key; API 21 to 25 read the older app_package and app_uid extras; below
        // 21 the general app details screen is opened through a package: URI.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.N_MR1) {
            intent.setAction("android.settings.APP_NOTIFICATION_SETTINGS");
            intent.putExtra("android.provider.extra.APP_PACKAGE", context.getApplicationInfo().packageName);
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP){
            intent.setAction("android.settings.APP_NOTIFICATION_SETTINGS");
            intent.putExtra("app_package",context.getApplicationInfo().packageName);
            intent.putExtra("app_uid",context.getApplicationInfo().uid);
        }else {
            intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.setData(Uri.parse("package:" + context.getApplicationInfo().packageName));
        }
        context.startActivity(intent);
    }
    //判断是否是pad
    public boolean isTablet() {
        // Keeps only the size bits of screenLayout; LARGE (3) and XLARGE (4) count as tablet,
        // while SMALL (1), NORMAL (2) and UNDEFINED (0) do not.
        return (context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_LARGE;
    }
    //跳转应用商店界面
    public void openApplicationMarket(String uri,String packageName) {
        try {
            Log.i(LOGTAG,"openApplicationMarket enabled :: ");
            Intent intent = new Intent(Intent.ACTION_VIEW);
            // setPackage limits the intent to that one app, and if that
            // app is missing the exception is swallowed and nothing opens.
            intent.setData(Uri.parse(uri));
            intent.setPackage(packageName);
            context.startActivity(intent);
        } catch (android.content.ActivityNotFoundException anfe) {
        }
    }

    public List<PackageInfo> getAllApp(){
        // Flag 0 requests basic package info only; on Android 11 and later the list holds only
        // packages visible to this app under the package visibility rules.
        return  context.getPackageManager().getInstalledPackages(0);
    }

    //打开网络设置
    public void goNetworkSetting() {
        Intent intent = new Intent(Settings.ACTION_WIRELESS_SETTINGS);
        context.startActivity(intent);
    }

    //弹窗
    public void popAlertDialog(String message) {
        // Does nothing when context is null or not an Activity, because the dialog needs an
        // Activity window and its UI thread.
        if (context != null)
        if(context instanceof Activity){
            Activity activity = (Activity) context;
            activity.runOnUiThread(() -> {
                popDialog = new AlertDialog.Builder(context)
                        .setMessage(message)
                        .setPositiveButton(Locale.getDefault().getLanguage().equals("zh")&&Locale.getDefault().getCountry().equals("CN")?"确认":"OK", (dialog, i) -> {
                            // setCancelable(false) below blocks the back key and outside taps, so
                            // this button is the only way to close the dialog.
                            if (popDialog != null) {
                                popDialog.dismiss();
                                popDialog = null;
                            }
                        })
                        .setCancelable(false)
                        .create();
                popDialog.show();
            });
        }
    }



    /**
     * Static and shared by every instance; non-null means an overlay is on screen, and
     * openUrlInAPP then refuses to open another one.
     */
    private static WebView webView;
    //游戏内打开指定链接
    public void openUrlInAPP(final String url) {
        try {
            Log.d(LOGTAG, "openURL: " + url);
            // While a page is open, the new URL is dropped rather than loaded into the existing
            // view.
            if (webView != null) {
                return;
            }
            // A null current Activity makes runOnUiThread throw, and the outer catch below only
            // logs it.
            final Activity activity = UnityPlayer.currentActivity;

            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Checked again here, where the field is set: two calls can both pass the
                    // check above before either runnable runs.
                    if (webView != null) {
                        return;
                    }
                    try {
                        // 创建一个 RelativeLayout 作为容器
                        RelativeLayout layout = new RelativeLayout(activity);
                        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
                                ViewGroup.LayoutParams.MATCH_PARENT,
                                ViewGroup.LayoutParams.MATCH_PARENT
                        );

                        // 创建 WebView
                        webView = new WebView(activity);
                        RelativeLayout.LayoutParams webViewParams = new RelativeLayout.LayoutParams(
                                ViewGroup.LayoutParams.MATCH_PARENT,
                                ViewGroup.LayoutParams.MATCH_PARENT
                        );

                        // 设置 WebView 属性
                        WebSettings webSettings = webView.getSettings();
                        // Scripts and DOM storage are enabled for pages that need them; overview
                        // mode with a wide viewport scales the page to the screen width; pinch
                        // zoom works, but the on-screen zoom buttons are hidden.
                        webSettings.setJavaScriptEnabled(true);
                        webSettings.setDomStorageEnabled(true);
                        webSettings.setLoadWithOverviewMode(true);
                        webSettings.setUseWideViewPort(true);
                        webSettings.setSupportZoom(true);
                        webSettings.setBuiltInZoomControls(true);
                        webSettings.setDisplayZoomControls(false);

                        // 设置 WebViewClient
                        webView.setWebViewClient(new WebViewClient() {
                            @Override
                            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                                // Every link is loaded in this same WebView instead of an external
                                // browser; returning true tells the WebView that this method
                                // handled the navigation.
                                view.loadUrl(url);
                                return true;
                            }
                        });

                        // 创建关闭按钮
                        ImageButton closeButton = new ImageButton(activity);
                        // 设置按钮背景为圆形
                        android.graphics.drawable.GradientDrawable buttonBackground = new android.graphics.drawable.GradientDrawable();
                        buttonBackground.setShape(android.graphics.drawable.GradientDrawable.OVAL);
                        // The colour is ARGB: alpha 0x80, about 50 percent, over black.
                        buttonBackground.setColor(Color.parseColor("#80000000")); // 半透明黑色
                        closeButton.setBackground(buttonBackground);
                        // 设置关闭图标
                        closeButton.setImageResource(android.R.drawable.ic_menu_close_clear_cancel);
                        closeButton.setColorFilter(Color.WHITE);

                        // 设置按钮大小和位置
                        RelativeLayout.LayoutParams buttonParams = new RelativeLayout.LayoutParams(
                                (int)(32 * activity.getResources().getDisplayMetrics().density),  // 32dp 转换为像素
                                (int)(32 * activity.getResources().getDisplayMetrics().density)   // 32dp 转换为像素
                        );
                        buttonParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
                        buttonParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                        // setMargins takes raw pixels, so these 16s are not scaled by density the
                        // way the button size is.
                        buttonParams.setMargins(0, 16, 16, 0);

                        // 设置按钮点击事件
                        closeButton.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                closeWebView();
                            }
                        });

                        // 将 WebView 和按钮添加到容器
                        layout.addView(webView, webViewParams);
                        layout.addView(closeButton, buttonParams);
                        // addContentView places the container over the current content instead of
                        // replacing it, so the game view stays underneath.
                        activity.addContentView(layout, layoutParams);

                        // 加载 URL
                        webView.loadUrl(url);
                    } catch (Exception e) {
                        // Errors are logged only and nothing is reported to the caller.
                        Log.e(LOGTAG, "Error creating WebView: " + e.getMessage());
                        e.printStackTrace();
                    }
                }
            });
        } catch (Exception e) {
            Log.e(LOGTAG, "Error in openURL: " + e.getMessage());
            e.printStackTrace();
        }
    }

    // 关闭 WebView 的方法
    public static void closeWebView() {
        if (webView != null) {
            final Activity activity = UnityPlayer.currentActivity;
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        ViewGroup parent = (ViewGroup)webView.getParent();
                        if (parent != null) {
                            // 获取 WebView 的父布局（RelativeLayout 容器）
                            ViewGroup containerLayout = (ViewGroup)parent.getParent();
                            if (containerLayout != null) {
                                containerLayout.removeView(parent);
                            }
                        }
                        // destroy() after removal frees the WebView's resources, and clearing the
                        // field lets openUrlInAPP open a page again.
                        webView.destroy();
                        webView = null;
                    } catch (Exception e) {
                        Log.e(LOGTAG, "Error closing WebView: " + e.getMessage());
                        e.printStackTrace();
                    }
                }
            });
        }
    }

    public long GetFreeDiskSpace()
    {
        try {
            // Available bytes on the data partition divided by 1048576 (1024 * 1024) gives whole
            // MiB, e.g. 5,368,709,120 bytes gives 5120.
            return new android.os.StatFs(android.os.Environment.getDataDirectory().getPath()) .getAvailableBytes() /1048576L;
        }catch (Throwable throwable){
            Log.i(LOGTAG,throwable.getLocalizedMessage());
            // Any failure reports 1024 MiB instead of throwing.
            return 1024;
        }
    }

    // 存储更新状态
    public boolean needUpdate = false;

    public void checkUpdate() {
        try {
            // Returns at once after attaching the listeners; needUpdate changes only when the task
            // completes.
            AppUpdateManager appUpdateManager = AppUpdateManagerFactory.create(UnityPlayer.currentActivity);
            Task<AppUpdateInfo> appUpdateInfoTask = appUpdateManager.getAppUpdateInfo();

            appUpdateInfoTask
                .addOnSuccessListener(new OnSuccessListener<AppUpdateInfo>() {
                    @Override
                    public void onSuccess(AppUpdateInfo appUpdateInfo) {
                        // Only UPDATE_AVAILABLE sets true; UNKNOWN or an update the developer has
                        // already started goes to the last branch and reads as false.
                        if (appUpdateInfo.updateAvailability() == UpdateAvailability.UPDATE_AVAILABLE) {
                            //需要更新
                            Log.d(LOGTAG, "Update available");
                            needUpdate = true;
                        }  else if (appUpdateInfo.updateAvailability() == UpdateAvailability.UPDATE_NOT_AVAILABLE) {
                            //无需更新
                            Log.d(LOGTAG, "No update available");
                            needUpdate = false;
                        } else {
                            Log.d(LOGTAG, "Update status: " + appUpdateInfo.updateAvailability());
                            needUpdate = false;
                        }
                    }
                })
                .addOnFailureListener(new OnFailureListener() {
                    @Override
                    public void onFailure(Exception e) {
                        Log.e(LOGTAG, "Check update failed: " + e.getMessage());
                        // A failed query also leaves false, so callers cannot tell a failure from
                        // there being no update.
                        needUpdate = false;
                    }
                });

        } catch (Exception e) {
            e.printStackTrace();
            Log.e(LOGTAG, "Check update error: " + e.getMessage());
            // Synchronous errors, such as creating the manager from a null Activity, also end as
            // false.
            needUpdate = false;
        }
    }

    public void refreshDCIM(String path){
        if (context != null)
            if(context instanceof Activity){
                // The media work is posted to the Activity's UI thread, like the dialog above.
                Activity activity = (Activity) context;
                activity.runOnUiThread(() -> {

            Intent intent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
            File file = new File(path);
                    try {
                        // Adds the image at that path to the shared image collection under the
                        // file name; a missing file is only logged, and the scan broadcast below
                        // is still sent.
                        MediaStore.Images.Media.insertImage(context.getContentResolver(), file.getAbsolutePath(), file.getName(), null);
                    } catch (FileNotFoundException e) {
                        e.printStackTrace();
                    }
            Uri contentUri = null;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                // The media scanner reads only file URIs; this broadcast is exempt from the check
                // on file URIs that API 24 brought, so it needs no FileProvider.
                contentUri = Uri.fromFile(file);
            } else {
                contentUri = Uri.parse("file://" + path);
            }
            if (contentUri != null) {
                intent.setData(contentUri);
                // The broadcast asks the media scanner to index the file, so gallery apps can list
                // it.
                context.sendBroadcast(intent);
            }
                });
            }
    }
}
