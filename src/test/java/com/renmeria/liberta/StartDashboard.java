/*
 * Drives one launch and prints what it shows instead of asserting: device state first, then the
 * launch, the grant only if the activity asked, three samples of the dashboard a second apart, the
 * app buttons on screen, and whatever screen the launch opened on top. It reuses
 * MainActivityTest's helpers, so it sees the same preferences file and shadow services as the
 * tests, and it passes as long as no call throws.
 */
package com.renmeria.liberta;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The start (README): runs the app on its host, Robolectric, as a launcher starts it, and prints
 * what the dashboard shows. It plays only the host's part: two apps on the device, a GPS fix at
 * -Dlat/-Dlon (default 45.07, 7.69) at 12.5 m/s, and the user granting the location permission.
 */
@RunWith(RobolectricTestRunner.class)
public class StartDashboard {

    @Test
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        MainActivityTest.installApp("org.example.music");
        MainActivityTest.installApp("org.example.maps");
        // lat and lon come from system properties; parseDouble throws if either is not a number.
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(Double.parseDouble(System.getProperty("lat", "45.07")));
        fix.setLongitude(Double.parseDouble(System.getProperty("lon", "7.69")));
        fix.setSpeed(12.5f);
        fix.setAccuracy(5);
        LocationManager locationManager = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        // Stored as the last known GPS location before launch, so a read made while the activity
        // starts already finds it.
        shadowOf(locationManager).setLastKnownLocation(LocationManager.GPS_PROVIDER, fix);

        MainActivity activity = MainActivityTest.launch().get();
        Activity next = showNextActivity(app);
        // A request exists only if the activity asked directly; when it showed a rationale dialog
        // instead, the grant below is skipped.
        if (shadowOf(activity).getLastRequestedPermission() != null) {
            System.out.println("Asked for " + Manifest.permission.ACCESS_FINE_LOCATION + ": granted");
            shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
            activity.onRequestPermissionsResult(MainActivity.MY_PERMISSIONS_REQUEST_LOCATION,
                    new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                    new int[]{PackageManager.PERMISSION_GRANTED});
            // After the grant, pushes the same fix to the listeners so the speed of 12.5 can
            // appear.
            shadowOf(locationManager).simulateLocation(fix);
        }
        for (int second = 0; second < 3; second++) {
            // A second of real time between prints lets clock ticks and any weather fetch reach
            // the screen.
            MainActivityTest.runFor(1000);
            System.out.println("Dashboard: " + text(activity, R.id.time) + "  " + text(activity, R.id.date)
                    + "  speed " + text(activity, R.id.speed) + "  weather " + text(activity, R.id.weatherTemp));
        }
        int[] buttons = {R.id.app1, R.id.app2, R.id.app3, R.id.app4, R.id.app5, R.id.app6};
        StringBuilder shown = new StringBuilder();
        for (int i = 0; i < buttons.length; i++) {
            // isShown is false when the button or any parent is not VISIBLE, so invisible app
            // slots are left out.
            if (activity.findViewById(buttons[i]).isShown()) shown.append(" app").append(i + 1);
        }
        // Prints " none" when no button is visible.
        System.out.println("App buttons shown:" + (shown.length() == 0 ? " none" : shown));
        if (next != null) {
            System.out.println("On top: " + next.getClass().getSimpleName());
            Spinner spinner = next.findViewById(R.id.spinner1);
            // spinner is null when the screen on top has no spinner1, and the loop then prints
            // nothing.
            for (int i = 0; spinner != null && i < spinner.getCount(); i++) {
                AppItem item = (AppItem) spinner.getItemAtPosition(i);
                System.out.println("  choice: " + item.getAppName() + (item.getAppPack() == null ? "" : " (" + item.getAppPack() + ")"));
            }
        }
    }

    private static Activity showNextActivity(Application app) throws ClassNotFoundException {
        // Robolectric only records started activities without running them, so the next one is
        // built here.
        Intent intent = shadowOf(app).getNextStartedActivity();
        // Returns null when nothing was started or the intent is implicit, such as
        // Settings.ACTION_SETTINGS, which has no component.
        if (intent == null || intent.getComponent() == null) return null;
        // asSubclass throws ClassCastException if the named class is not an Activity.
        Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }
}
