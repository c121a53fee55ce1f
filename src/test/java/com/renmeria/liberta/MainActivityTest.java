/*
 * Robolectric tests that launch MainActivity through the package's launcher intent and check what
 * the dashboard shows and starts: clock and date, GPS speed, app buttons, the Bluetooth, Wi-Fi and
 * theme toggles, the location permission flow and the ways into settings. Each test writes the
 * preferences and device state it needs (installed apps, adapter state, permission rationale)
 * before launch(), because setup() takes the activity through resume at once. The static helpers
 * are shared with the other test classes in this package: installApp and prefs prepare state,
 * launch starts the activity, runFor lets background work reach the screen, and shown looks ids up
 * inside the ViewFlipper's displayed child rather than the whole window.
 */
package com.renmeria.liberta;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.location.Location;
import android.location.LocationManager;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.ViewFlipper;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.shadows.ShadowLocationManager;
import org.robolectric.shadows.ShadowPackageManager;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /** Starts the activity that the manifest's MAIN/LAUNCHER names, as a launcher does. */
    static ActivityController<MainActivity> launch() {
        Context context = RuntimeEnvironment.getApplication();
        // Resolves the MAIN/LAUNCHER entry of this package's manifest, the same intent a home
        // screen would use.
        Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        // Fails at once if the launcher entry names some other activity, so every test below
        // really starts from the launcher path.
        assertEquals(MainActivity.class.getName(), intent.getComponent().getClassName());
        // setup() runs create, start, postCreate and resume and makes the activity visible, so
        // anything done on resume has already happened when this returns.
        return Robolectric.buildActivity(MainActivity.class, intent).setup();
    }

    /** Puts a launchable app with the given package on the device. */
    static void installApp(String pack) {
        // The launchable component is named pack + ".Main", e.g. "org.example.maps.Main"; a test
        // that removes the app later must build the same name.
        ComponentName main = new ComponentName(pack, pack + ".Main");
        ShadowPackageManager packageManager = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
        packageManager.addActivityIfNotPresent(main);
        // Gives the package an icon, so an app button bound to it has a drawable to show.
        packageManager.setApplicationIcon(pack, new ColorDrawable(Color.BLUE));
        // Without this MAIN/LAUNCHER filter the activity exists but is not found by queries for
        // launcher activities, so the app would not count as launchable.
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(Intent.CATEGORY_LAUNCHER);
        packageManager.addIntentFilterForActivity(main, filter);
    }

    /** Lets the app's background threads run for a while and their UI posts land. */
    static void runFor(long millis) throws InterruptedException {
        // The do-while runs its body at least once, so runFor(0) still sleeps 50 ms and drains the
        // main looper once, which is enough for a pending recreate.
        long end = System.currentTimeMillis() + millis;
        do {
            // Real sleeping gives the app's background threads wall-clock time; the idle that
            // follows runs whatever they posted to the main looper, e.g. about 24 rounds for 1200
            // ms.
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        } while (System.currentTimeMillis() < end);
    }

    @Test
    public void dashboardShowsTickingClockDateAndSpeed() throws Exception {
        MainActivity activity = launch().get();
        TextView time = shown(activity, R.id.time);
        TextView date = shown(activity, R.id.date);
        // Waits past one second so the first clock tick has filled in time and date.
        runFor(1200);
        assertEquals(new SimpleDateFormat("dd MMM yyyy EEE").format(new Date()), date.getText().toString());
        assertTrue(time.getText().toString().matches("\\d\\d:\\d\\d"));
        // Blanking the time and waiting again proves the clock is rewritten while running, not
        // only set once at start.
        time.setText("");
        runFor(1200);
        assertEquals(new SimpleDateFormat("HH:mm").format(new Date()), time.getText().toString());
        // No location fix has arrived, so the speed still shows its starting "0.0".
        assertEquals("0.0", ((TextView) shown(activity, R.id.speed)).getText().toString());
        assertEquals(View.VISIBLE, shown(activity, R.id.timeBlock).getVisibility());
        assertTrue((activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
    }

    @Test
    public void showPreferencesHideTheirBlocks() {
        // All six show flags are set to false before launch; apply() makes them visible to the
        // activity's reads in the same process.
        prefs().edit().putBoolean("showTime", false).putBoolean("showSpeed", false).putBoolean("showWeather", false)
                .putBoolean("showBtSwitcher", false).putBoolean("showWifiSwitcher", false)
                .putBoolean("showThemeSwitcher", false).apply();
        MainActivity activity = launch().get();
        for (int id : new int[]{R.id.timeBlock, R.id.speedBlock, R.id.weatherBlock, R.id.bluetoothSwitcher,
                R.id.wifiSwitcher, R.id.themeSwitcher}) {
            // GONE rather than INVISIBLE, so hidden blocks give up their layout space.
            assertEquals(View.GONE, shown(activity, id).getVisibility());
        }
    }

    @Test
    public void firstRunOpensSettings() {
        // The preferences file is empty in this test, and that first launch is expected to start
        // SettingsActivity on its own.
        MainActivity activity = launch().get();
        assertEquals(SettingsActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void appButtonsFollowAppsSkippingUninstalledOnes() {
        installApp("org.example.music");
        installApp("org.example.maps");
        // Read as "|"-separated slots this holds an empty slot, music, an uninstalled package,
        // another empty slot and maps; empty and uninstalled entries are expected to be skipped,
        // so music fills app1 and maps app2.
        prefs().edit().putString("apps", "|org.example.music|org.example.gone||org.example.maps").apply();
        MainActivity activity = launch().get();
        assertEquals(View.VISIBLE, shown(activity, R.id.app1).getVisibility());
        assertEquals(View.VISIBLE, shown(activity, R.id.app2).getVisibility());
        // Unused buttons are INVISIBLE, not GONE, so they keep their place in the layout.
        assertEquals(View.INVISIBLE, shown(activity, R.id.app3).getVisibility());
        assertEquals(View.INVISIBLE, shown(activity, R.id.app6).getVisibility());
        assertNotNull(((ImageButton) shown(activity, R.id.app2).findViewById(R.id.appIcon)).getDrawable());
        // Drains every recorded start and checks none is SettingsActivity: with apps saved, the
        // launch is not treated as a first run; implicit intents have no component and map to
        // null.
        for (Intent opened; (opened = shadowOf(activity).getNextStartedActivity()) != null; ) {
            assertNotEquals(SettingsActivity.class.getName(), opened.getComponent() == null ? null : opened.getComponent().getClassName());
        }

        // Tapping app2's icon must launch maps in a new task and, with preventSleep unset, also
        // start WakeLockService.
        shown(activity, R.id.app2).findViewById(R.id.appIcon).performClick();
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals("org.example.maps", started.getComponent().getPackageName());
        assertTrue((started.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
        assertEquals(WakeLockService.class.getName(), shadowOf(activity).getNextStartedService().getComponent().getClassName());

        // preventSleep is changed after launch, so this checks that the click reads the preference
        // at click time: the app opens but no service starts.
        prefs().edit().putBoolean("preventSleep", false).apply();
        shown(activity, R.id.app1).findViewById(R.id.appIcon).performClick();
        assertEquals("org.example.music", shadowOf(activity).getNextStartedActivity().getComponent().getPackageName());
        assertNull(shadowOf(activity).getNextStartedService());

        // Removes maps' launcher activity while its button is still shown; the next tap must start
        // nothing.
        shadowOf(activity.getPackageManager()).removeActivity(new ComponentName("org.example.maps", "org.example.maps.Main"));
        shown(activity, R.id.app2).findViewById(R.id.appIcon).performClick();
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void resumeStopsWakeLockService() {
        MainActivity activity = launch().get();
        // setup() ends in resume, and the first stopped service is WakeLockService, so a wake lock
        // service started from an app button ends once the dashboard is back in front.
        assertEquals(WakeLockService.class.getName(), shadowOf(activity).getNextStoppedService().getComponent().getClassName());
    }

    @Test
    public void grantedLocationShowsGpsSpeedWhileResumed() {
        ActivityController<MainActivity> controller = launch();
        MainActivity activity = controller.get();
        // With no rationale needed, launch alone asks for ACCESS_FINE_LOCATION.
        assertArrayEquals(new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                shadowOf(activity).getLastRequestedPermission().requestedPermissions);
        // The shadow grant comes before the callback, so framework permission checks made while
        // handling the result pass, as if the user had accepted.
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        activity.onRequestPermissionsResult(MainActivity.MY_PERMISSIONS_REQUEST_LOCATION,
                new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, new int[]{PackageManager.PERMISSION_GRANTED});
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setSpeed(7.5f);
        ShadowLocationManager locationManager = shadowOf((LocationManager) activity.getSystemService(Context.LOCATION_SERVICE));
        // simulateLocation hands the fix to the registered listeners; the idle runs anything they
        // posted to the main looper.
        locationManager.simulateLocation(fix);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("7.5", ((TextView) shown(activity, R.id.speed)).getText().toString());

        // Pausing must unregister every location listener.
        controller.pause();
        assertTrue(locationManager.getLocationUpdateListeners().isEmpty());
        controller.resume();
        // The same Location object is reused with a new speed; seeing "9.0" proves resume
        // registered again and that whole numbers still show one decimal.
        fix.setSpeed(9f);
        locationManager.simulateLocation(fix);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("9.0", ((TextView) shown(activity, R.id.speed)).getText().toString());
    }

    @Test
    public void rationaleComesBeforeThePermissionRequest() {
        // When a rationale is due, launch is expected to show the explanation dialog instead of
        // asking.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .setShouldShowRequestPermissionRationale(Manifest.permission.ACCESS_FINE_LOCATION, true);
        MainActivity activity = launch().get();
        assertNull(shadowOf(activity).getLastRequestedPermission());
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertEquals(activity.getString(R.string.text_location_permission), shadowOf(dialog).getMessage().toString());
        // Only the positive button leads to the request, carrying MY_PERMISSIONS_REQUEST_LOCATION
        // as its request code.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(MainActivity.MY_PERMISSIONS_REQUEST_LOCATION, shadowOf(activity).getLastRequestedPermission().requestCode);
    }

    @Test
    public void bluetoothToggleSwitchesAdapterAndIcon() {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        MainActivity activity = launch().get();
        ImageView icon = shown(activity, R.id.bluetoothSwitcher);
        assertEquals(R.drawable.bluetooth_icon, iconOf(icon));
        // Each tap flips the adapter and swaps the icon to match: enabled shows bluetooth_icon,
        // disabled bluetooth_icon_disabled.
        icon.performClick();
        assertFalse(adapter.isEnabled());
        assertEquals(R.drawable.bluetooth_icon_disabled, iconOf(icon));
        icon.performClick();
        assertTrue(adapter.isEnabled());
        assertEquals(R.drawable.bluetooth_icon, iconOf(icon));
    }

    @Test
    public void radioIconsFollowTheNightTheme() {
        // With "night" stored the night theme is shown and its icons use the _night variants, with
        // the same enabled/disabled mapping as by day.
        prefs().edit().putBoolean("night", true).apply();
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
        WifiManager wifi = (WifiManager) RuntimeEnvironment.getApplication().getSystemService(Context.WIFI_SERVICE);
        wifi.setWifiEnabled(true);
        MainActivity activity = launch().get();
        ImageView bluetooth = shown(activity, R.id.bluetoothSwitcher);
        ImageView wifiIcon = shown(activity, R.id.wifiSwitcher);
        assertEquals(R.drawable.bluetooth_icon_night_disabled, iconOf(bluetooth));
        assertEquals(R.drawable.wifi_icon_night, iconOf(wifiIcon));
        bluetooth.performClick();
        assertEquals(R.drawable.bluetooth_icon_night, iconOf(bluetooth));
        wifiIcon.performClick();
        assertEquals(R.drawable.wifi_icon_night_disabled, iconOf(wifiIcon));
    }

    @Test
    public void deviceWithoutBluetoothHidesItsToggle() {
        // With no Bluetooth support on the device the toggle is removed from the layout.
        ShadowBluetoothAdapter.setIsBluetoothSupported(false);
        MainActivity activity = launch().get();
        assertEquals(View.GONE, shown(activity, R.id.bluetoothSwitcher).getVisibility());
    }

    @Test
    public void wifiToggleSwitchesWifiAndIcon() {
        WifiManager wifi = (WifiManager) RuntimeEnvironment.getApplication().getSystemService(Context.WIFI_SERVICE);
        // Wi-Fi follows the same pattern as Bluetooth: each tap flips the radio and the icon with
        // it.
        wifi.setWifiEnabled(true);
        MainActivity activity = launch().get();
        ImageView icon = shown(activity, R.id.wifiSwitcher);
        assertEquals(R.drawable.wifi_icon, iconOf(icon));
        icon.performClick();
        assertFalse(wifi.isWifiEnabled());
        assertEquals(R.drawable.wifi_icon_disabled, iconOf(icon));
        icon.performClick();
        assertTrue(wifi.isWifiEnabled());
        assertEquals(R.drawable.wifi_icon, iconOf(icon));
    }

    @Test
    public void themeToggleStoresOtherThemeAndRecreates() {
        ActivityController<MainActivity> controller = launch();
        ViewFlipper flipper = controller.get().findViewById(R.id.viewFlipper);
        // Without a stored "night" the flipper shows child 0, the day theme.
        assertEquals(0, flipper.getDisplayedChild());
        flipper.getCurrentView().findViewById(R.id.themeSwitcher).performClick();
        // The toggle recreates the activity through posted work; idling lets it run before the
        // checks.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(prefs().getBoolean("night", false));
        // Looked up again because the recreated activity has a new view hierarchy; the earlier
        // reference belongs to the replaced one.
        flipper = controller.get().findViewById(R.id.viewFlipper);
        assertEquals(1, flipper.getDisplayedChild());
    }

    @Test
    public void hiddenThemeToggleLetsDefaultThemeDecide() {
        // With the theme toggle hidden, defaultTheme "Night" picks child 1, and the activity also
        // stores night as true so later reads agree.
        prefs().edit().putBoolean("showThemeSwitcher", false).putString("defaultTheme", "Night").apply();
        MainActivity activity = launch().get();
        assertEquals(1, ((ViewFlipper) activity.findViewById(R.id.viewFlipper)).getDisplayedChild());
        assertTrue(prefs().getBoolean("night", false));
    }

    @Test
    public void menuAndButtonsOpenSettingsAndBackDoesNothing() {
        MainActivity activity = launch().get();
        // Discards the first-run SettingsActivity start, so the following reads see only what the
        // menu and buttons open.
        shadowOf(activity).getNextStartedActivity();
        shadowOf(activity).clickMenuItem(R.id.appSettings);
        assertEquals(SettingsActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        shadowOf(activity).clickMenuItem(R.id.androidSettings);
        assertEquals(Settings.ACTION_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());
        ArrayList<View> buttons = new ArrayList<>();
        View dashboard = ((ViewFlipper) activity.findViewById(R.id.viewFlipper)).getCurrentView();
        // findViewsWithText matches views whose text contains the string, in traversal order, so
        // buttons.get(0) is the first such view in the displayed theme.
        dashboard.findViewsWithText(buttons, activity.getString(R.string.settings), View.FIND_VIEWS_WITH_TEXT);
        buttons.get(0).performClick();
        assertEquals(SettingsActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        // findViewsWithText appends to the list, so it is emptied before the second search.
        buttons.clear();
        dashboard.findViewsWithText(buttons, activity.getString(R.string.android_settings), View.FIND_VIEWS_WITH_TEXT);
        buttons.get(0).performClick();
        assertEquals(Settings.ACTION_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());
        // Back is swallowed: the dashboard keeps running instead of finishing.
        activity.onBackPressed();
        assertFalse(activity.isFinishing());
    }

    static SharedPreferences prefs() {
        // The file named by Constants.PREFS; tests write it before launch and read it afterwards
        // to see what the activity stored.
        return RuntimeEnvironment.getApplication().getSharedPreferences(Constants.PREFS, Context.MODE_PRIVATE);
    }

    /** The view with this id in the theme the flipper shows. */
    static <T extends View> T shown(Activity activity, int id) {
        // Returns null if the displayed child has no view with this id; T is taken from the
        // caller's assignment, so a wrong type fails there with a ClassCastException.
        return ((ViewFlipper) activity.findViewById(R.id.viewFlipper)).getCurrentView().findViewById(id);
    }

    private static int iconOf(ImageView view) {
        // getCreatedFromResId gives the resource id the drawable was loaded from, so tests compare
        // R.drawable ids instead of drawable objects.
        return shadowOf(view.getDrawable()).getCreatedFromResId();
    }
}
