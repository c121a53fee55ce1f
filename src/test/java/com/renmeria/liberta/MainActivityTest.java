package com.renmeria.liberta;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowPackageManager;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /** Starts the activity that the manifest's MAIN/LAUNCHER names, as a launcher does. */
    static ActivityController<MainActivity> launch() {
        Context context = RuntimeEnvironment.getApplication();
        Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        assertEquals(MainActivity.class.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(MainActivity.class, intent).setup();
    }

    /** Puts a launchable app with the given package on the device. */
    static void installApp(String pack) {
        ComponentName main = new ComponentName(pack, pack + ".Main");
        ShadowPackageManager packageManager = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
        packageManager.addActivityIfNotPresent(main);
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(Intent.CATEGORY_LAUNCHER);
        packageManager.addIntentFilterForActivity(main, filter);
    }

    /** Lets the app's background threads run for a while and their UI posts land. */
    static void runFor(long millis) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    @Test
    public void dashboardShowsTickingClockDateAndSpeed() throws Exception {
        MainActivity activity = launch().get();
        TextView time = activity.findViewById(R.id.time);
        TextView date = activity.findViewById(R.id.date);
        runFor(1200);
        assertEquals(new SimpleDateFormat("dd MMM yyyy EEE").format(new Date()), date.getText().toString());
        assertTrue(time.getText().toString().matches("\\d\\d:\\d\\d"));
        time.setText("");
        runFor(1200);
        assertEquals(new SimpleDateFormat("HH:mm").format(new Date()), time.getText().toString());
        assertEquals("0.0", ((TextView) activity.findViewById(R.id.speed)).getText().toString());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.timeBlock).getVisibility());
        assertTrue((activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
    }
}
