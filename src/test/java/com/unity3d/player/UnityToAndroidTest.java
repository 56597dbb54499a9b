/*
 * One test per bridge call checks the result, the started intent, the dialog, the page or the
 * broadcast that the call leaves behind. startGame clears the bridge's static singleton and web
 * view fields before each test; without this, getInstanse would return the bridge bound to an
 * earlier test's activity, and a page left open would block openUrlInAPP. Calls whose work runs on
 * the UI thread are followed by idle before anything is read. The nested factory shadow is active
 * only in the update test that names it in @Config, and restoreSdk puts back the SDK level that
 * one test lowers.
 */
package com.unity3d.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.provider.Settings;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.google.android.play.core.appupdate.AppUpdateManager;
import com.google.android.play.core.appupdate.AppUpdateManagerFactory;
import com.google.android.play.core.appupdate.testing.FakeAppUpdateManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Locale;

/**
 * Native graphics mode lets pictureGoesToTheGallery draw and compress its Bitmap with real
 * graphics code.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class UnityToAndroidTest {
    private Activity activity;
    private UnityToAndroid bridge;

    /** Stands in for the store in the update tests: create hands out the library's own fake. */
    @Implements(AppUpdateManagerFactory.class)
    public static class ShadowAppUpdateManagerFactory {
        /**
         * Static, so it keeps its value across tests; a test must set it before checkUpdate, or
         * create returns null.
         */
        static AppUpdateManager manager;

        @Implementation
        protected static AppUpdateManager create(Context context) {
            return manager;
        }
    }

    @Before
    public void startGame() {
        // The field names must match UnityToAndroid's private statics exactly, or the reflection
        // call fails when a field is renamed.
        ReflectionHelpers.setStaticField(UnityToAndroid.class, "instanse", null);
        ReflectionHelpers.setStaticField(UnityToAndroid.class, "webView", null);
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        // Set before the bridge is made, the way the engine does in the game.
        UnityPlayer.currentActivity = activity;
        bridge = UnityToAndroid.getInstanse(activity);
    }

    @After
    public void restoreSdk() {
        // SDK_INT is a static field that outlives the test that changes it, so without this reset
        // the tests after notificationSettingIntentDependsOnSdk would run at level 19.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 35);
    }

    @Test
    public void getInstanseKeepsTheFirstContext() {
        // The second context is ignored; the dialog still shows because the activity is kept,
        // whereas dialogNeedsAnActivity shows that an application context displays nothing.
        assertSame(bridge, UnityToAndroid.getInstanse(activity.getApplication()));
        bridge.popAlertDialog("kept");
        idle();
        assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
    }

    @Test
    public void notificationsFollowTheSystemSetting() {
        NotificationManager manager = activity.getSystemService(NotificationManager.class);
        assertTrue(bridge.areNotificationsEnabled());
        // Both the instance check and the static context check follow this one system switch.
        shadowOf(manager).setNotificationsEnabled(false);
        assertFalse(bridge.areNotificationsEnabled());
        assertFalse(UnityToAndroid.areNotificationsEnabledFromContext(activity.getApplication()));
    }

    @Test
    public void notificationSettingIntentDependsOnSdk() {
        bridge.toNotificationSetting();
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_APP_NOTIFICATION_SETTINGS, intent.getAction());
        assertEquals("doll.makeover.girl.games", intent.getStringExtra(Settings.EXTRA_APP_PACKAGE));

        // Only levels 35, 23 and 19 are tested: 23 expects the same action with "app_package" and
        // "app_uid" extras, and 19 expects the app details screen with a package: URI.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 23);
        bridge.toNotificationSetting();
        intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_APP_NOTIFICATION_SETTINGS, intent.getAction());
        assertEquals("doll.makeover.girl.games", intent.getStringExtra("app_package"));
        assertEquals(activity.getApplicationInfo().uid, intent.getIntExtra("app_uid", -1));

        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 19);
        bridge.toNotificationSetting();
        intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, intent.getAction());
        assertEquals("package:doll.makeover.girl.games", intent.getDataString());
    }

    @Test
    public void normalScreenIsAPhone() {
        assertFalse(bridge.isTablet());
    }

    @Test
    @Config(qualifiers = "large")
    public void largeScreenIsATablet() {
        assertTrue(bridge.isTablet());
    }

    @Test
    public void storePageOpensOnlyInTheGivenStoreApp() {
        // With activity checking on and no store registered yet, the first call must start nothing
        // and must not throw.
        shadowOf(activity.getApplication()).checkActivities(true);
        String uri = "market://details?id=doll.makeover.girl.games";
        bridge.openApplicationMarket(uri, "com.android.vending");
        assertNull(shadowOf(activity).getNextStartedActivity());

        // Only the package has to match the one passed to the bridge, because the intent is pinned
        // to that package; the class name is arbitrary.
        ComponentName store = new ComponentName("com.android.vending", "com.android.vending.Store");
        IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataScheme("market");
        shadowOf(activity.getPackageManager()).addActivityIfNotPresent(store);
        shadowOf(activity.getPackageManager()).addIntentFilterForActivity(store, filter);
        bridge.openApplicationMarket(uri, "com.android.vending");
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(uri, intent.getDataString());
        assertEquals("com.android.vending", intent.getPackage());
    }

    @Test
    public void installedAppsIncludeTheGame() {
        // Robolectric's package manager lists the app under test, so the game is the first entry.
        assertEquals("doll.makeover.girl.games", bridge.getAllApp().get(0).packageName);
    }

    @Test
    public void networkSettingsOpen() {
        bridge.goNetworkSetting();
        assertEquals(Settings.ACTION_WIRELESS_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());
    }

    @Test
    public void dialogButtonFollowsTheLocale() {
        bridge.popAlertDialog("Saved");
        idle();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Saved", shadowOf(dialog).getMessage().toString());
        assertEquals("OK", dialog.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
        // Clicking the positive button is expected to close the dialog.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertFalse(dialog.isShowing());

        Locale locale = Locale.getDefault();
        // The locale is restored in finally, so later tests keep the default even if the call
        // throws; the assert runs after that, so the button text is fixed when the dialog is
        // built.
        Locale.setDefault(Locale.SIMPLIFIED_CHINESE);
        try {
            bridge.popAlertDialog("已保存");
            idle();
        } finally {
            Locale.setDefault(locale);
        }
        assertEquals("确认", ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
    }

    @Test
    public void dialogNeedsAnActivity() {
        new UnityToAndroid(activity.getApplication()).popAlertDialog("nowhere");
        idle();
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void onePageAtATimeUntilClosed() throws InterruptedException {
        ViewGroup content = activity.findViewById(android.R.id.content);
        // Counts are taken relative to the children that the activity already has.
        int before = content.getChildCount();
        bridge.openUrlInAPP("https://example.com/a");
        idle();
        // A second open while a page is showing adds nothing, and the page keeps the first URL.
        bridge.openUrlInAPP("https://example.com/b");
        idle();
        assertEquals(before + 1, content.getChildCount());
        ViewGroup page = (ViewGroup) content.getChildAt(before);
        assertEquals("https://example.com/a", shadowOf((WebView) page.getChildAt(0)).getLastLoadedUrl());

        // The page's second child is the close control, and clicking it removes the whole layout.
        page.getChildAt(1).performClick();
        idle();
        assertEquals(before, content.getChildCount());
        bridge.openUrlInAPP("https://example.com/b");
        idle();
        assertEquals(before + 1, content.getChildCount());

        // Two calls from the game's thread before the UI thread runs either still open one page.
        UnityToAndroid.closeWebView();
        idle();
        // Both calls run before the main looper is idled, so both see no page open yet.
        Thread game = new Thread(() -> {
            bridge.openUrlInAPP("https://example.com/c");
            bridge.openUrlInAPP("https://example.com/d");
        });
        game.start();
        game.join();
        idle();
        assertEquals(before + 1, content.getChildCount());
    }

    @Test
    public void freeSpaceIsWholeMiBRoundedDown() {
        // 1000 blocks of 4096 bytes are 3.9 MiB.
        ShadowStatFs.registerStats(Environment.getDataDirectory(), 2000, 1000, 1000);
        assertEquals(3, bridge.GetFreeDiskSpace());
    }

    @Test
    @Config(shadows = ShadowAppUpdateManagerFactory.class,
            instrumentedPackages = "com.google.android.play.core.appupdate")
    public void updateIsNeededOnlyWhenAvailable() {
        FakeAppUpdateManager store = new FakeAppUpdateManager(activity);
        ShadowAppUpdateManagerFactory.manager = store;
        store.setUpdateAvailable(20250600);
        bridge.checkUpdate();
        // The update result arrives through a listener on the main looper, so needUpdate is only
        // set after idle.
        idle();
        assertTrue(bridge.needUpdate);

        // The same bridge is checked again, which shows that each check overwrites needUpdate
        // rather than only ever setting it.
        store.setUpdateNotAvailable();
        bridge.checkUpdate();
        idle();
        assertFalse(bridge.needUpdate);
    }

    @Test
    public void updateCheckWithoutAStoreSaysNo() {
        // Preset to true so the test proves that a check using the real factory, with no store
        // behind it, writes false.
        bridge.needUpdate = true;
        bridge.checkUpdate();
        idle();
        assertFalse(bridge.needUpdate);
    }

    @Test
    public void pictureGoesToTheGallery() throws Exception {
        File picture = new File(activity.getExternalFilesDir(Environment.DIRECTORY_DCIM), "doll.png");
        picture.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(picture)) {
            android.graphics.Bitmap.createBitmap(4, 4, android.graphics.Bitmap.Config.ARGB_8888)
                    .compress(android.graphics.Bitmap.CompressFormat.PNG, 100, out);
        }
        bridge.refreshDCIM(picture.getPath());
        // A path to a missing file still gets its own scan broadcast, which is checked as the
        // second broadcast below.
        bridge.refreshDCIM(new File(picture.getParent(), "missing.png").getPath());
        idle();

        // The first MediaStore insert is expected to carry the picture's file name as its display
        // name.
        assertEquals("doll.png", shadowOf(activity.getContentResolver()).getInsertStatements().get(0)
                .getContentValues().getAsString(MediaStore.MediaColumns.DISPLAY_NAME));
        Intent scan = shadowOf(activity.getApplication()).getBroadcastIntents().get(0);
        assertEquals(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, scan.getAction());
        assertEquals(Uri.fromFile(picture), scan.getData());
        assertEquals(Uri.fromFile(new File(picture.getParent(), "missing.png")),
                shadowOf(activity.getApplication()).getBroadcastIntents().get(1).getData());
    }

    /**
     * Same as GameStart's idle: runs all tasks now queued on the main looper.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }
}
