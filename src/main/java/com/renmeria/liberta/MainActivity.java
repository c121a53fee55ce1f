/*
 * The home screen of a car-style launcher. A ViewFlipper holds a day layout as child 0 and a night
 * layout as child 1. Each onResume picks the child from the "night" or "defaultTheme" preference,
 * binds the view fields to that child and fills up to six app tiles from the pipe-separated "apps"
 * preference. It then starts a one-second clock loop and an hourly weather fetch, and onPause
 * shuts both down. GPS speed comes from a location listener that is registered once fine-location
 * permission is granted. Toggles switch Bluetooth, Wi-Fi and the theme; a theme change restarts
 * the activity so the fields are bound again to the other child.
 */
package com.renmeria.liberta;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.renmeria.liberta.weather.JSONWeatherParser;
import com.renmeria.liberta.weather.WeatherHttpClient;
import com.renmeria.liberta.weather.model.Weather;

import java.math.BigDecimal;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;

public class MainActivity extends Activity {

    /**
     * This request code is what onRequestPermissionsResult matches on; it only needs to differ
     * from this activity's other request codes.
     */
    public static final int MY_PERMISSIONS_REQUEST_LOCATION = 99;
    /**
     * The field is static, so it outlives a restart of the activity, for example after a theme
     * switch. The next onResume can then show the cached weather without waiting for a new fetch.
     */
    private static Weather lastWeather;
    private TextView time;
    private TextView date;
    private TextView speed;
    private ImageView weatherIcon;
    private TextView weatherTemp;
    private ImageView bluetoothIcon;
    private ImageView wifiIcon;
    private ImageView themeIcon;
    private ViewFlipper viewFlipper;
    private LocationManager locationManager;
    /**
     * The tiles are kept in the order app1 to app6, and the n-th app that resolves in the "apps"
     * preference goes to the n-th tile.
     */
    private List<DesktopButtonWidget> buttons;
    private SharedPreferences prefs;
    /**
     * Both executors are created anew in each onResume and shut down in onPause.
     */
    private ScheduledExecutorService scheduledExecutor;
    private ExecutorService executor;

    /**
     * The loop runs until its thread is interrupted, which is what shutdownNow on the executor
     * does. Exceptions other than interruption are swallowed, so one failed tick does not stop the
     * clock.
     */
    class TimeRunner implements Runnable {
        @Override
        public void run() {
            while (!Thread.currentThread().isInterrupted()) {
                try {
                    doWork();
                    Thread.sleep(1000);
                } catch (InterruptedException e) {
                    // Catching InterruptedException clears the interrupt flag. Setting it again is
                    // what lets the while condition see it and end the loop.
                    Thread.currentThread().interrupt();
                } catch (Exception e) {
                }
            }
        }
    }

    private LocationListener locationListener = new LocationListener() {
        public void onLocationChanged(Location location) {
            // Location.getSpeed is in metres per second and is shown here without conversion.
            speed.setText(String.valueOf(location.getSpeed()));
        }
        public void onStatusChanged(String provider, int status, Bundle extras) { }
        public void onProviderEnabled(String provider) { }
        public void onProviderDisabled(String provider) { }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.main);

        prefs = getSharedPreferences(Constants.PREFS, MODE_PRIVATE);
        viewFlipper = findViewById(R.id.viewFlipper);
        locationManager = (LocationManager) getApplicationContext().getSystemService(Context.LOCATION_SERVICE);
    }

    /**
     * Returns true only when the permission is already granted. Otherwise it asks for it, first
     * showing an explanation dialog if the system says one is needed, and returns false. The
     * user's answer arrives later in onRequestPermissionsResult.
     */
    public boolean checkLocationPermission() {
        if (ContextCompat.checkSelfPermission(MainActivity.this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {

            if (ActivityCompat.shouldShowRequestPermissionRationale(MainActivity.this, Manifest.permission.ACCESS_FINE_LOCATION)) {
                new AlertDialog.Builder(this)
                        .setTitle(R.string.title_location_permission)
                        .setMessage(R.string.text_location_permission)
                        .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                //Prompt the user once explanation has been shown
                                ActivityCompat.requestPermissions(MainActivity.this,
                                        new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                                        MY_PERMISSIONS_REQUEST_LOCATION);
                            }
                        })
                        .create()
                        .show();


            } else {
                ActivityCompat.requestPermissions(MainActivity.this,
                        new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                        MY_PERMISSIONS_REQUEST_LOCATION);
            }
            // This is false even if the user goes on to grant; the granted case is handled in
            // onRequestPermissionsResult.
            return false;
        } else {
            return true;
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           @NonNull String permissions[],
                                           @NonNull int[] grantResults) {
        switch (requestCode) {
            case MY_PERMISSIONS_REQUEST_LOCATION: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    // Permission granted: start GPS speed updates.
                    if (ContextCompat.checkSelfPermission(MainActivity.this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                        // A minimum time and distance of 0 ask for every GPS fix.
                        locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, locationListener);
                    }

                }
                break;
            }
        }
    }

    /**
     * The fields are looked up inside whichever flipper child is passed in, so they must be bound
     * again whenever the displayed child changes; onResume does this on every resume.
     */
    private void _initViews(View view) {
        time = view.findViewById(R.id.time);
        date = view.findViewById(R.id.date);
        speed = view.findViewById(R.id.speed);
        // The speed shows 0.0 until the first GPS fix arrives.
        speed.setText("0.0");
        weatherIcon = view.findViewById(R.id.weatherIcon);
        weatherTemp = view.findViewById(R.id.weatherTemp);
        bluetoothIcon = view.findViewById(R.id.bluetoothSwitcher);
        wifiIcon = view.findViewById(R.id.wifiSwitcher);
        themeIcon = view.findViewById(R.id.themeSwitcher);

        DesktopButtonWidget app1 = view.findViewById(R.id.app1);
        DesktopButtonWidget app2 = view.findViewById(R.id.app2);
        DesktopButtonWidget app3 = view.findViewById(R.id.app3);
        DesktopButtonWidget app4 = view.findViewById(R.id.app4);
        DesktopButtonWidget app5 = view.findViewById(R.id.app5);
        DesktopButtonWidget app6 = view.findViewById(R.id.app6);
        // The list is rebuilt on every call, so it always holds the tiles of the child that is
        // currently shown.
        buttons = new ArrayList<>();
        buttons.add(app1);
        buttons.add(app2);
        buttons.add(app3);
        buttons.add(app4);
        buttons.add(app5);
        buttons.add(app6);

        // The screen stays on for as long as this activity's window is showing.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        LinearLayout timeLayout = view.findViewById(R.id.timeBlock);
        // Each "show..." preference below defaults to true, so a block is hidden only if the
        // setting has been saved as false.
        if (!prefs.getBoolean("showTime", true)) {
            timeLayout.setVisibility(View.GONE);
        } else {
            timeLayout.setVisibility(View.VISIBLE);
        }

        LinearLayout speedLayout = view.findViewById(R.id.speedBlock);
        if (!prefs.getBoolean("showSpeed", true)) {
            speedLayout.setVisibility(View.GONE);
        } else {
            speedLayout.setVisibility(View.VISIBLE);
        }

        LinearLayout weatherLayout = view.findViewById(R.id.weatherBlock);
        if (!prefs.getBoolean("showWeather", true)) {
            weatherLayout.setVisibility(View.GONE);
        } else {
            weatherLayout.setVisibility(View.VISIBLE);
        }

        if (!prefs.getBoolean("showThemeSwitcher", true)) {
            themeIcon.setVisibility(View.GONE);
        } else {
            themeIcon.setVisibility(View.VISIBLE);
        }

        if (!prefs.getBoolean("showBtSwitcher", true)) {
            bluetoothIcon.setVisibility(View.GONE);
        } else {
            bluetoothIcon.setVisibility(View.VISIBLE);
        }

        if (!prefs.getBoolean("showWifiSwitcher", true)) {
            wifiIcon.setVisibility(View.GONE);
        } else {
            wifiIcon.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Sets the Bluetooth and Wi-Fi icons to match each radio's current state and the theme. It
     * needs _initViews to have run first, because it uses the icon fields that method binds.
     */
    private void _initButtons(boolean night) {
        /*
            bluetooth
         */
        BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        // With no Bluetooth adapter the icon is hidden, even when "showBtSwitcher" is on.
        if (bluetoothAdapter == null) {
            // Device does not support Bluetooth
            bluetoothIcon.setVisibility(View.GONE);
        } else {
            if (!bluetoothAdapter.isEnabled()) {
                if (night) {
                    bluetoothIcon.setImageResource(R.drawable.bluetooth_icon_night_disabled);
                } else {
                    bluetoothIcon.setImageResource(R.drawable.bluetooth_icon_disabled);
                }
            } else {
                if (night) {
                    bluetoothIcon.setImageResource(R.drawable.bluetooth_icon_night);
                } else {
                    bluetoothIcon.setImageResource(R.drawable.bluetooth_icon);
                }
            }
        }

        /*
            wifi
         */
        WifiManager wifiManager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        // A null WifiManager gets the disabled icon.
        if (wifiManager != null && wifiManager.isWifiEnabled()) {
            if (night) {
                wifiIcon.setImageResource(R.drawable.wifi_icon_night);
            } else {
                wifiIcon.setImageResource(R.drawable.wifi_icon);
            }
        } else {
            if (night) {
                wifiIcon.setImageResource(R.drawable.wifi_icon_night_disabled);
            } else {
                wifiIcon.setImageResource(R.drawable.wifi_icon_disabled);
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Already granted: GPS speed updates start here. A later grant is handled in
        // onRequestPermissionsResult.
        if (checkLocationPermission()) {
            locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, locationListener);
        }

        // The theme preference defaults to day.
        boolean isNight = prefs.getBoolean("night", false);
        boolean showThemeSwitcher = prefs.getBoolean("showThemeSwitcher", true);
        int displayedChild = viewFlipper.getDisplayedChild();
        if (showThemeSwitcher) {
            /*
                Restore theme if needed
             */
            if (isNight && displayedChild == 0) {
                viewFlipper.setDisplayedChild(1);
            } else if (!isNight && displayedChild == 1) {
                viewFlipper.setDisplayedChild(0);
            }
        } else {
            /*
                Apply default theme
             */
            String defTheme = prefs.getString("defaultTheme", getString(R.string.day));
            Editor editor = prefs.edit();
            if (defTheme.equals(getString(R.string.day))) {
                viewFlipper.setDisplayedChild(0);
                isNight = false;
            } else {
                viewFlipper.setDisplayedChild(1);
                isNight = true;
            }

            editor.putBoolean("night", isNight);
            editor.apply();
        }

        /*
            Init views
         */
        _initViews(viewFlipper.getCurrentView());

        // Shows the weather cached by an earlier instance straight away; the scheduled fetch
        // refreshes it later.
        if (lastWeather != null) {
            _updateWeatherData(lastWeather);
        }
        // Stops the service that a tile tap may have started, now that the launcher is in front
        // again.
        stopService(new Intent(getApplicationContext(), WakeLockService.class));

        /*
            Init buttons
         */
        String apps = prefs.getString("apps", "");
        // After settings is opened, execution carries on, and the rest of this method still runs.
        if (apps.equals("")) {
            settings(null);
        }

        // The pipe is escaped because split takes a regular expression; for example, "a.b|c.d"
        // becomes ["a.b", "c.d"].
        String[] appsList = apps.split("\\|");
        // All tiles are hidden first, so slots with no resolved app stay hidden.
        for (DesktopButtonWidget button : buttons) {
            button.setVisibility(View.INVISIBLE);
        }

        // i only advances when a package resolves, so a missing app leaves no gap: ["x",
        // "missing", "y"] fills tiles 0 and 1 with x and y.
        int i = 0;
        for (String app: appsList) {
            try {
                DesktopButtonWidget button = buttons.get(i);
                button.setPackName(app);
                ImageButton btn = button.findViewById(R.id.appIcon);
                Drawable icon = getPackageManager().getApplicationIcon(app);
                btn.setImageDrawable(icon);
                button.setVisibility(View.VISIBLE);
                i++;
            } catch (PackageManager.NameNotFoundException e) {}
        }

        // This is a single-thread executor. The Thread passed to it is used only as a Runnable, so
        // TimeRunner runs on the pool's one thread and holds it until shutdownNow interrupts it.
        executor = Executors.newSingleThreadExecutor();
        /*
            Start executor for time
         */
        if (prefs.getBoolean("showTime", true)) {
            executor.execute(new Thread(new TimeRunner()));
        }

        /*
            Request for weather data
         */
        scheduledExecutor = Executors.newSingleThreadScheduledExecutor();
        if (prefs.getBoolean("showWeather", true)) {
            // With an initial delay of 0, the first fetch runs at once and then every hour after
            // that.
            scheduledExecutor.scheduleAtFixedRate(weatherChecker, 0, 1, TimeUnit.HOURS);
        }
        // This runs last, after _initViews has bound the icons for the current child.
        _initButtons(isNight);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Stops the clock loop, the hourly weather fetch and the GPS updates. onResume creates
        // fresh executors and requests the updates again.
        executor.shutdownNow();
        scheduledExecutor.shutdownNow();
        locationManager.removeUpdates(locationListener);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // This repeats onPause; calling shutdownNow on an executor that is already shut down has
        // no further effect.
        executor.shutdownNow();
        scheduledExecutor.shutdownNow();
    }

    /**
     * The View argument is not used, so internal callers pass null.
     */
    public void settings(View w) {
        startActivity(new Intent(getApplicationContext(),SettingsActivity.class));
    }

    /**
     * Called every second from TimeRunner. The text views may only be changed on the UI thread, so
     * the work is posted there. The time uses 24-hour HH:mm, and the date is formatted with the
     * default locale.
     */
    public void doWork() {
        runOnUiThread(new Runnable() {
            public void run(){
                try{
                    DateFormat dftime = new SimpleDateFormat("HH:mm");
                    DateFormat dfdate = new SimpleDateFormat("dd MMM yyyy EEE");
                    Calendar c = Calendar.getInstance();
                    String formattedTime = dftime.format(c.getTime());
                    String formattedDate = dfdate.format(c.getTime());
                    time.setText(formattedTime);
                    date.setText(formattedDate);
                }catch (Exception e) {

                }
            }
        });
    }

    /**
     * Runs on a background executor, which keeps the network fetch and the JSON parsing off the UI
     * thread.
     */
    private Runnable weatherChecker = new Runnable() {
        @Override
        public void run() {
            // If no enabled provider has a last known fix, the request is made for latitude 0 and
            // longitude 0.
            double lat = 0.00;
            double lon = 0.00;
            Location loc = _getLastKnownLocation();
            if (loc != null) {
                lat = loc.getLatitude();
                lon = loc.getLongitude();
            }

            String data = (new WeatherHttpClient()).getWeatherData(lat, lon);
            try {
                Weather w = JSONWeatherParser.getWeather(data);
                // A second request downloads the icon named by the current condition's icon code.
                w.iconData = (new WeatherHttpClient()).getImage(w.currentCondition.getIcon());
                // The result is cached before the UI update is posted, so the next onResume can
                // reuse it.
                lastWeather = w;
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        _updateWeatherData(lastWeather);
                    }
                });
            } catch (JSONException | NullPointerException e) {
                Log.e("weather", e.getMessage());
            }
        }
    };

    /**
     * Must run on the UI thread; both callers ensure this.
     */
    private void _updateWeatherData(final Weather w) {
        // If there are no icon bytes, the icon already shown is left as it is.
        if(w.iconData != null && w.iconData.length > 0) {
            Bitmap img = BitmapFactory.decodeByteArray(w.iconData, 0, w.iconData.length);
            weatherIcon.setImageBitmap(img);
            weatherIcon.setVisibility(View.VISIBLE);
        }

        // Temperature arrives in Kelvin
        float temp = w.temperature.getTemp();
        // A temperature of 0 is taken as missing. Otherwise the Kelvin value is turned into
        // Celsius to one decimal place, rounding halves up; for example, 293.15f gives 19.99999…
        // and shows as 20.0° C.
        if (temp != 0) {
            String format = (new BigDecimal(temp - 273.15).setScale(1,BigDecimal.ROUND_HALF_UP).toPlainString());
            weatherTemp.setText(format + "\u00b0 C");
        }
        Log.i("weather", "Weather updated!");

    }

    /**
     * Returns the last known fix with the smallest accuracy radius across the enabled providers,
     * or null if none of them has a fix.
     */
    private Location _getLastKnownLocation() {
        List<String> providers = locationManager.getProviders(true);
        Location location = null;
        for (String provider : providers) {
            Location l = locationManager.getLastKnownLocation(provider);
            if (l == null) {
                continue;
            }
            if (location == null || l.getAccuracy() < location.getAccuracy()) {
                location = l;
            }
        }
        return location;
    }

    public void settingsApp(View w) {
        startActivity(new Intent(Settings.ACTION_SETTINGS));
    }

    /**
     * The icon is changed to the requested state straight away, without waiting for the adapter to
     * finish turning on or off.
     */
    public void bluetoothSwitcher(View w) {
        boolean night = prefs.getBoolean("night", false);
        BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        if (bluetoothAdapter.isEnabled()) {
            /*
                bluetooth disable
             */
            bluetoothAdapter.disable();
            if (night) {
                bluetoothIcon.setImageResource(R.drawable.bluetooth_icon_night_disabled);
            } else {
                bluetoothIcon.setImageResource(R.drawable.bluetooth_icon_disabled);
            }
        } else {
            /*
                bluetooth enable
             */
            bluetoothAdapter.enable();

            if (night) {
                bluetoothIcon.setImageResource(R.drawable.bluetooth_icon_night);
            } else {
                bluetoothIcon.setImageResource(R.drawable.bluetooth_icon);
            }
        }
    }

    public void wifiSwitcher(View w) {
        boolean night = prefs.getBoolean("night", false);
        WifiManager wifiManager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        // If there is no WifiManager, neither branch runs and the icon is left unchanged.
        if (wifiManager != null && wifiManager.isWifiEnabled()) {

            /*
                wifi disable
             */
            wifiManager.setWifiEnabled(false);
            if (night) {
                wifiIcon.setImageResource(R.drawable.wifi_icon_night_disabled);
            } else {
                wifiIcon.setImageResource(R.drawable.wifi_icon_disabled);
            }
        } else if (wifiManager != null) {

            /*
                wifi enable
             */
            wifiManager.setWifiEnabled(true);
            if (night) {
                wifiIcon.setImageResource(R.drawable.wifi_icon_night);
            } else {
                wifiIcon.setImageResource(R.drawable.wifi_icon);
            }
        }
    }

    /**
     * Refreshes only while the temperature still shows the unavailable text. The fetch runs on its
     * own executor, and the UI update it posts arrives after this method returns.
     */
    public void showWeather(View w) {
        if(weatherTemp.getText().toString().equals(getText(R.string.unavailable))) {
            // shutdown stops the executor taking new tasks but lets the submitted fetch run to
            // completion.
            ExecutorService executor = Executors.newSingleThreadExecutor();
            executor.submit(new Thread(weatherChecker));
            executor.shutdown();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.main, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        switch (item.getItemId()) {
            case R.id.appSettings:
                settings(null);
                break;
            case R.id.androidSettings:
                startActivity(new Intent(Settings.ACTION_SETTINGS));
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Stores the theme opposite to the child now shown, then restarts the activity. The new
     * instance's onResume reads "night" and shows the matching child. When "showThemeSwitcher" is
     * off, that onResume uses "defaultTheme" instead.
     */
    public void themeSwitcher(View w) {
        int viewIndex = viewFlipper.getDisplayedChild();
        Editor editor = prefs.edit();

        if (viewIndex == 0) {
            editor.putBoolean("night", true);
        }else if (viewIndex == 1) {
            editor.putBoolean("night", false);
        }
        editor.apply();
        _restartActivity();
    }

    /**
     * On API 11 and above the activity is recreated. On older versions it finishes and relaunches
     * with the same intent, with the transition animations suppressed.
     */
    private void _restartActivity() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            recreate();
        } else {
            Intent intent = getIntent();
            intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
            finish();
            overridePendingTransition(0, 0);
            startActivity(intent);
            overridePendingTransition(0, 0);
        }
    }

    /**
     * The Back key is ignored, so the user stays on this screen.
     */
    @Override
    public void onBackPressed() {

    }
}
