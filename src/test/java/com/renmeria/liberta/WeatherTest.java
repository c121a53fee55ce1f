/*
 * Checks the dashboard's weather display against a weather server launched as a separate Java
 * process on the port taken from the weather.server system property. Each test first clears
 * MainActivity's static lastWeather by reflection and then starts the server, so no reading is
 * carried over from an earlier test. Location fixes go through the shadowed LocationManager, and
 * waiting is done by repeatedly advancing the activity until the temperature text changes.
 */
package com.renmeria.liberta;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.renmeria.liberta.weather.model.Weather;

import java.io.File;
import java.lang.reflect.Field;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URI;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/**
 * The dashboard's weather against the weather stand-in, stubs/WeatherServer.java, at the
 * weather.server setting.
 */
@RunWith(RobolectricTestRunner.class)
public class WeatherTest {

    private static final int PORT = URI.create(System.getProperty("weather.server")).getPort();
    private Process server;

    /**
     * Runs the JDK's own java launcher on the server source file, then polls the port up to 200
     * times at 100 ms (about 20 seconds) and returns on the first successful connection; if none
     * succeeds, it returns without an error.
     */
    private void startServer() throws Exception {
        String java = System.getProperty("java.home") + File.separator + "bin" + File.separator + "java";
        server = new ProcessBuilder(java, "stubs/WeatherServer.java", String.valueOf(PORT)).inheritIO().start();
        for (int i = 0; i < 200; i++) {
            try (Socket socket = new Socket("localhost", PORT)) {
                return;
            } catch (Exception notYet) {
                Thread.sleep(100);
            }
        }
    }

    @Before
    public void setUp() throws Exception {
        // The field is static, so it is set on null; without clearing it, a temperature left by an
        // earlier test could be shown before any fetch.
        setLastWeather(null);
        startServer();
    }

    @After
    public void tearDown() throws Exception {
        server.destroy();
        // Waiting for the process to exit frees the port before the next test starts a new server
        // on it.
        server.waitFor();
    }

    private static void setLastWeather(Weather weather) throws Exception {
        Field field = MainActivity.class.getDeclaredField("lastWeather");
        field.setAccessible(true);
        field.set(null, weather);
    }

    private static void setFix(double latitude) {
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(latitude);
        // Only the latitude varies between fixes, so a test can move the location by changing one
        // number.
        fix.setLongitude(7.69);
        LocationManager locationManager = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        shadowOf(locationManager).setLastKnownLocation(LocationManager.GPS_PROVIDER, fix);
    }

    private static String temperature(MainActivity activity) {
        return ((TextView) MainActivityTest.shown(activity, R.id.weatherTemp)).getText().toString();
    }

    /** Waits for the background fetch to show a temperature other than the given text. */
    private static String awaitTemperatureOtherThan(MainActivity activity, String old) throws Exception {
        // Up to 100 rounds of 100 ms each; the last text is returned whether or not it changed, so
        // callers make their own assertions.
        for (int i = 0; i < 100 && temperature(activity).equals(old); i++) {
            MainActivityTest.runFor(100);
        }
        return temperature(activity);
    }

    @Test
    public void weatherForTheFixIsShownAndKeptAcrossThemeSwitch() throws Exception {
        setFix(45.07);
        ActivityController<MainActivity> controller = MainActivityTest.launch();
        String unavailable = controller.get().getString(R.string.unavailable);
        String shown = awaitTemperatureOtherThan(controller.get(), unavailable);
        // Accepts one decimal and an optional minus sign, for example "-3.2° C".
        assertTrue(shown, shown.matches("-?\\d+\\.\\d\u00b0 C"));
        assertNotNull(((ImageView) MainActivityTest.shown(controller.get(), R.id.weatherIcon)).getDrawable());

        MainActivityTest.shown(controller.get(), R.id.themeSwitcher).performClick();
        MainActivityTest.runFor(0);
        assertEquals(1, ((ViewFlipper) controller.get().findViewById(R.id.viewFlipper)).getDisplayedChild());
        assertEquals(shown, temperature(controller.get()));

        setFix(75);
        // A fresh launch at latitude 75 must replace the reading kept from latitude 45.07 with a
        // new one.
        assertNotEquals(shown, awaitTemperatureOtherThan(MainActivityTest.launch().get(), shown));
    }

    @Test
    public void withoutDataTheTextStaysAndATapFetchesAgain() throws Exception {
        // Stops the server early so the first fetch fails; the @After call then stops the server
        // restarted at the end of this test.
        tearDown();
        MainActivity activity = MainActivityTest.launch().get();
        String unavailable = activity.getString(R.string.unavailable);
        MainActivityTest.runFor(1500);
        assertEquals(unavailable, temperature(activity));

        // A service that does not answer for two seconds must not hold up the tap.
        ServerSocket silent = new ServerSocket(PORT);
        // The socket accepts connections but never replies, and it is closed after two seconds so
        // the port is free again for startServer.
        Executors.newSingleThreadScheduledExecutor().schedule(() -> { silent.close(); return null; }, 2, TimeUnit.SECONDS);
        long tapped = System.nanoTime();
        MainActivityTest.shown(activity, R.id.weatherBlock).performClick();
        // The click must return within one second even though the fetch hangs for two.
        assertTrue(System.nanoTime() - tapped < TimeUnit.SECONDS.toNanos(1));
        MainActivityTest.runFor(2500);
        assertEquals(unavailable, temperature(activity));

        startServer();
        MainActivityTest.shown(activity, R.id.weatherBlock).performClick();
        assertTrue(awaitTemperatureOtherThan(activity, unavailable).endsWith("\u00b0 C"));
    }

    @Test
    public void kelvinShowsAsCelsiusWithOneDecimalAndZeroKeepsTheText() throws Exception {
        // Turning off showWeather keeps launch from fetching, so only the injected reading is
        // shown.
        MainActivityTest.prefs().edit().putBoolean("showWeather", false).apply();
        Weather weather = new Weather();
        weather.temperature.setTemp(300);
        setLastWeather(weather);
        // 300 K minus 273.15 is 26.85, which rounds to 26.9.
        assertEquals("26.9\u00b0 C", temperature(MainActivityTest.launch().get()));

        weather.temperature.setTemp(0);
        MainActivity activity = MainActivityTest.launch().get();
        assertEquals(activity.getString(R.string.unavailable), temperature(activity));
    }
}
