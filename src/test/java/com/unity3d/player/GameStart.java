/*
 * Each bridge call is made once, in order, against one activity, and its result is printed with
 * print. After a call that may start another screen, showStarted takes the next started intent, so
 * every call's intent is read once and in turn. Work that the bridge posts to the UI thread, such
 * as dialogs, web pages, update results and broadcasts, is only visible after idle has drained the
 * main looper. Store resolution is switched on only around openApplicationMarket, and the activity
 * field is the state that all the steps share.
 */
package com.unity3d.player;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowStatFs;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The start: plays the Unity engine's part under Robolectric, which is the device here. It builds
 * the game's activity, sets UnityPlayer.currentActivity, gets the bridge and calls each job once as
 * a game script would, printing what each call returned and what the device showed. It asserts
 * nothing, so the plain test run leaves it out; README.md gives the command and its properties.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class GameStart {
    /**
     * Set at the start of run and read by showStarted, so showStarted must not be called before
     * run has built the activity.
     */
    private Activity activity;

    @Test
    public void run() throws Exception {
        // Sends android.util.Log output to the console, so the bridge's own log lines appear
        // between the printed results.
        ShadowLog.stream = System.out;
        // setup() takes the activity through create, start and resume and makes it visible, so its
        // content view exists when the web page is looked up later.
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        UnityPlayer.currentActivity = activity;
        // The activity is passed first here, and the test suite shows that the first context given
        // is the one kept.
        UnityToAndroid bridge = UnityToAndroid.getInstanse(activity);

        print("areNotificationsEnabled", bridge.areNotificationsEnabled());
        print("areNotificationsEnabledFromContext", UnityToAndroid.areNotificationsEnabledFromContext(activity));
        bridge.toNotificationSetting();
        // getNextStartedActivity removes the intent it returns, so this must follow each starting
        // call; if it were skipped, the next showStarted would report this call's intent instead
        // of its own.
        showStarted("toNotificationSetting");
        print("isTablet", bridge.isTablet());

        // The device has the store app; while the store is asked, an intent that no app takes fails.
        String storeUri = System.getProperty("store.uri", "market://details?id=doll.makeover.girl.games");
        // Both values can be overridden with -Dstore.uri and -Dstore.package; the store activity's
        // class name is made up and only has to exist in the shadow package manager.
        String storePackage = System.getProperty("store.package", "com.android.vending");
        ComponentName store = new ComponentName(storePackage, storePackage + ".StoreActivity");
        IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // Takes the scheme from the URI, so "market" for the default; the filter then matches
        // whichever URI is given.
        filter.addDataScheme(Uri.parse(storeUri).getScheme());
        shadowOf(activity.getPackageManager()).addActivityIfNotPresent(store);
        shadowOf(activity.getPackageManager()).addIntentFilterForActivity(store, filter);
        // While this is on, starting an intent that no registered activity takes fails instead of
        // being recorded, and it is turned off again below because the settings screens have no
        // activities registered.
        shadowOf(activity.getApplication()).checkActivities(true);
        bridge.openApplicationMarket(storeUri, storePackage);
        showStarted("openApplicationMarket");
        shadowOf(activity.getApplication()).checkActivities(false);

        StringBuilder apps = new StringBuilder();
        // Joins the package names of the listed apps, separated by spaces.
        for (PackageInfo info : bridge.getAllApp()) apps.append(info.packageName).append(' ');
        print("getAllApp", apps);
        bridge.goNetworkSetting();
        showStarted("goNetworkSetting");

        bridge.popAlertDialog(System.getProperty("message", "Saved to your gallery"));
        // The dialog only exists after the main looper runs the posted work, so reading it before
        // idle would find nothing.
        idle();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        print("popAlertDialog", "message \"" + shadowOf(dialog).getMessage() + "\", button \""
                + dialog.getButton(AlertDialog.BUTTON_POSITIVE).getText() + "\"");

        ViewGroup content = activity.findViewById(android.R.id.content);
        bridge.openUrlInAPP(System.getProperty("url", "https://example.com/"));
        idle();
        // The page layout is the last child added to the content view, and its first child is the
        // WebView.
        ViewGroup page = (ViewGroup) content.getChildAt(content.getChildCount() - 1);
        print("openUrlInAPP", "loaded " + shadowOf((WebView) page.getChildAt(0)).getLastLoadedUrl()
                + ", layout added with " + page.getChildCount() + " views");
        UnityToAndroid.closeWebView();
        idle();
        // A layout that has been removed from the screen has no parent, so this prints false once
        // closeWebView has taken effect.
        print("closeWebView", "layout still shown: " + (page.getParent() != null));

        // Robolectric keeps no disk figures: give the data folder this machine's real ones.
        File disk = new File("/");
        // Converts bytes into 4096-byte blocks, the unit ShadowStatFs counts in; for example,
        // 500,000,000,000 free bytes become 122,070,312 blocks.
        ShadowStatFs.registerStats(Environment.getDataDirectory(), (int) (disk.getTotalSpace() / 4096),
                (int) (disk.getFreeSpace() / 4096), (int) (disk.getUsableSpace() / 4096));
        print("GetFreeDiskSpace", bridge.GetFreeDiskSpace() + " MiB");

        bridge.checkUpdate();
        idle();
        // Nothing here replaces the update manager, so this prints what
        // updateCheckWithoutAStoreSaysNo in the test suite expects: false.
        print("checkUpdate, then needUpdate", bridge.needUpdate);

        // The game saves its picture into its own DCIM folder first.
        File picture = new File(activity.getExternalFilesDir(Environment.DIRECTORY_DCIM),
                System.getProperty("picture", "doll.png"));
        // mkdirs does nothing if the folder already exists.
        picture.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(picture)) {
            // Writes a real PNG, so the file exists when refreshDCIM is called.
            Bitmap.createBitmap(64, 64, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        bridge.refreshDCIM(picture.getPath());
        idle();
        // The first recorded broadcast is the media scan for the picture, carrying the file URI as
        // its data.
        Intent broadcast = shadowOf(activity.getApplication()).getBroadcastIntents().get(0);
        print("refreshDCIM(" + picture + ")", broadcast.getAction() + " " + broadcast.getData());
    }

    /**
     * Prints "nothing opened" when the call started no activity, for example when the store intent
     * could not be resolved.
     */
    private void showStarted(String call) {
        Intent intent = shadowOf(activity).getNextStartedActivity();
        print(call, intent == null ? "nothing opened" : "started " + intent.getAction() + " data "
                + intent.getData() + " package " + intent.getPackage() + " extras " + intent.getExtras());
    }

    /**
     * Runs every task that is queued on the main looper at this point, including tasks posted from
     * other threads.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Every line has the form "== call: result".
     */
    private static void print(String call, Object result) {
        System.out.println("== " + call + ": " + result);
    }
}
