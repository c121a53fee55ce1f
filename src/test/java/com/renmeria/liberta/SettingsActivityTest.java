/*
 * Robolectric tests that open SettingsActivity, change its app spinners, check boxes and
 * default-theme spinner, then read the stored values through MainActivityTest.prefs() and open the
 * screen again to see them restored. Apps installed with MainActivityTest.installApp appear as
 * spinner choices after a placeholder entry.
 */
package com.renmeria.liberta;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.widget.CheckBox;
import android.widget.Spinner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest {

    private static SettingsActivity open() {
        SettingsActivity activity = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        // Spinner selection callbacks are posted rather than run at once; idling lets the initial
        // ones finish before the test reads or changes anything.
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    private static AppItem item(Spinner spinner, int position) {
        return (AppItem) spinner.getItemAtPosition(position);
    }

    @Test
    public void chosenAppsAreSavedJoinedAndRestored() {
        MainActivityTest.installApp("org.example.maps");
        MainActivityTest.installApp("org.example.music");
        SettingsActivity activity = open();
        Spinner spinner2 = activity.findViewById(R.id.spinner2);
        // One placeholder plus the two installed apps; the apps appear in the order they were
        // installed here.
        assertEquals(3, spinner2.getCount());
        assertEquals("Make your choice", item(spinner2, 0).getAppName());
        assertEquals("org.example.maps", item(spinner2, 1).getAppPack());
        assertEquals("org.example.music", item(spinner2, 2).getAppPack());

        spinner2.setSelection(2);
        // Each selection is followed by an idle so its listener has saved before the next spinner
        // changes.
        shadowOf(Looper.getMainLooper()).idle();
        ((Spinner) activity.findViewById(R.id.spinner5)).setSelection(1);
        shadowOf(Looper.getMainLooper()).idle();
        // spinner1's empty choice comes first, then music from spinner2, two empty slots, then
        // maps from spinner5, joined by "|".
        assertEquals("|org.example.music|||org.example.maps", MainActivityTest.prefs().getString("apps", null));

        // Reopening must select each saved package again and leave the stored string exactly as it
        // was.
        activity = open();
        assertEquals(0, ((Spinner) activity.findViewById(R.id.spinner1)).getSelectedItemPosition());
        assertEquals(2, ((Spinner) activity.findViewById(R.id.spinner2)).getSelectedItemPosition());
        assertEquals(1, ((Spinner) activity.findViewById(R.id.spinner5)).getSelectedItemPosition());
        assertEquals("|org.example.music|||org.example.maps", MainActivityTest.prefs().getString("apps", null));
    }

    @Test
    public void checkboxesAndDefaultThemeAreSaved() {
        SettingsActivity activity = open();
        View defaultThemeBlock = activity.findViewById(R.id.defaultThemeBlock);
        // The default-theme block stays hidden while the theme toggle is shown.
        assertEquals(View.GONE, defaultThemeBlock.getVisibility());
        String[] keys = {"showTime", "showSpeed", "showWeather", "showBtSwitcher", "showWifiSwitcher",
                "showThemeSwitcher", "preventSleep"};
        int[] boxes = {R.id.showTimeChBox, R.id.showSpeedChBox, R.id.showWeatherChBox, R.id.showBtSwitcherChBox,
                R.id.showWifiSwitcherChBox, R.id.showThemeSwitcherChBox, R.id.preventSleepChBox};
        for (int i = 0; i < boxes.length; i++) {
            ((CheckBox) activity.findViewById(boxes[i])).performClick();
            assertFalse(keys[i], MainActivityTest.prefs().getBoolean(keys[i], true));
        }
        // Visible once the loop has unchecked the theme toggle box.
        assertEquals(View.VISIBLE, defaultThemeBlock.getVisibility());

        Spinner defaultTheme = activity.findViewById(R.id.defaultTheme);
        // Position 0 is "Day"; choosing position 1 stores "Night".
        assertEquals("Day", defaultTheme.getItemAtPosition(0));
        defaultTheme.setSelection(1);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Night", MainActivityTest.prefs().getString("defaultTheme", null));

        // A fresh open must restore the spinner position, the checkbox state and the block's
        // visibility from preferences.
        activity = open();
        assertEquals(1, ((Spinner) activity.findViewById(R.id.defaultTheme)).getSelectedItemPosition());
        assertFalse(((CheckBox) activity.findViewById(R.id.showWeatherChBox)).isChecked());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.defaultThemeBlock).getVisibility());
    }
}
