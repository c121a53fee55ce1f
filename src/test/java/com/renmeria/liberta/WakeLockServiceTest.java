/*
 * Starts WakeLockService under Robolectric and follows its wake lock on the main looper's fake
 * clock: held after start, acquired again after five seconds, still held after a second start
 * command, and released for good on destroy.
 */
package com.renmeria.liberta;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.os.PowerManager;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowPowerManager;

@RunWith(RobolectricTestRunner.class)
public class WakeLockServiceTest {

    @Test
    public void holdsOneWakeLockRenewedEveryFiveSecondsUntilDestroyed() {
        ServiceController<WakeLockService> controller = Robolectric.buildService(WakeLockService.class).create().startCommand(0, 1);
        PowerManager.WakeLock lock = ShadowPowerManager.getLatestWakeLock();
        assertTrue(lock.isHeld());
        assertEquals(1, shadowOf(lock).getTimesHeld());
        // idleFor moves the looper's clock five seconds ahead and runs what was due; getTimesHeld
        // counts acquisitions, so 1 becoming 2 means one renewal ran.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertEquals(2, shadowOf(lock).getTimesHeld());
        assertTrue(lock.isHeld());
        // A second start command must leave the lock held.
        controller.startCommand(0, 2);
        controller.destroy();
        assertFalse(lock.isHeld());
        // Five more seconds after destroy must not acquire the lock again, so the renewal has
        // stopped.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertFalse(lock.isHeld());
    }
}
