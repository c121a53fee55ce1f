/*
 * Keeps the screen on while the service is started, using a full wake lock that turns the screen
 * on when taken and is taken again every five seconds by a handler loop. onStartCommand sets up
 * the lock and the loop once. onDestroy stops the loop first and then releases the lock.
 */
package com.renmeria.liberta;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.PowerManager;

public class WakeLockService extends Service {

    /**
     * Stays null until the first start, which is how a repeated start is recognised.
     */
    private PowerManager.WakeLock wl;
    private Handler handler;

    /*
        Releases and re-acquires the wake lock every 5 seconds.
     */
    private Runnable keepAwake = new Runnable() {
        @Override
        public void run() {
            // Wake locks count acquires by default, so releasing first keeps the count at one and
            // the single release in onDestroy frees it.
            if(wl.isHeld())
                wl.release();

            wl.acquire();
            // Reschedules itself; only removeCallbacks ends the loop.
            handler.postDelayed(keepAwake, 5000);
        }
    };

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        // A repeated start keeps the running wake lock and loop.
        if (wl != null) {
            return super.onStartCommand(intent, flags, startId);
        }

        handler = new Handler();
        PowerManager pm = (PowerManager) getSystemService(POWER_SERVICE);
        wl = pm.newWakeLock(PowerManager.FULL_WAKE_LOCK
                |PowerManager.ACQUIRE_CAUSES_WAKEUP
                |PowerManager.ON_AFTER_RELEASE, "LibertaLauncher");
        keepAwake.run();

        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Removing the callback first stops a pending run from taking the lock again after
        // release.
        handler.removeCallbacks(keepAwake);
        wl.release();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
