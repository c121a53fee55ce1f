/*
 * Shows a settings screen where six spinners each pick an installed launchable app, one spinner
 * picks a default theme, and checkboxes toggle display and sleep options, all stored in one
 * SharedPreferences file. onCreate finds the views and registers the activity as their listener.
 * onResume rebuilds the app list, fills the spinners and restores every control from the stored
 * values. Each selection or checkbox change then writes straight back through the shared editor
 * with apply(). App choices are kept as one string of package names joined by "|" in spinner
 * order, so a spinner's place in that string is its slot.
 */
package com.renmeria.liberta;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

public class SettingsActivity extends Activity implements AdapterView.OnItemSelectedListener, CompoundButton.OnCheckedChangeListener {

    private Spinner spinner1, spinner2, spinner3, spinner4, spinner5, spinner6, defaultThemes;
    private CheckBox showTimeChBox, showSpeedChBox, showWeatherChBox,
            showBtSwitcherChBox, showWifiSwitcherChBox, showThemeSwitcherChBox,
            preventSleepChBox;
    /**
     * Holds spinner1 to spinner6 in slot order; onResume maps the i-th saved package to the i-th
     * entry and onItemSelected writes them back in the same order.
     */
    private List<Spinner> spinners;
    /**
     * Rebuilt on each onResume; index 0 is always the placeholder, so a saved package can only
     * match at index 1 or later.
     */
    private List<AppItem> apps;
    private SharedPreferences prefs;
    /**
     * One editor made in onCreate and shared by both listener methods; each change is applied at
     * once rather than batched.
     */
    private SharedPreferences.Editor editor;
    private LinearLayout defaultThemeBlock;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);

        /* Find and init checkboxes */
        showTimeChBox = findViewById(R.id.showTimeChBox);
        showTimeChBox.setOnCheckedChangeListener(this);
        showSpeedChBox = findViewById(R.id.showSpeedChBox);
        showSpeedChBox.setOnCheckedChangeListener(this);
        showWeatherChBox = findViewById(R.id.showWeatherChBox);
        showWeatherChBox.setOnCheckedChangeListener(this);
        showBtSwitcherChBox = findViewById(R.id.showBtSwitcherChBox);
        showBtSwitcherChBox.setOnCheckedChangeListener(this);
        showWifiSwitcherChBox = findViewById(R.id.showWifiSwitcherChBox);
        showWifiSwitcherChBox.setOnCheckedChangeListener(this);
        showThemeSwitcherChBox = findViewById(R.id.showThemeSwitcherChBox);
        showThemeSwitcherChBox.setOnCheckedChangeListener(this);
        preventSleepChBox = findViewById(R.id.preventSleepChBox);
        preventSleepChBox.setOnCheckedChangeListener(this);

        spinners = new ArrayList<Spinner>();

        /* Get SharedPreferences */
        prefs = getSharedPreferences(Constants.PREFS, MODE_PRIVATE);
        editor = prefs.edit();

        /* Find spinners and set onItemSelectedListener */
        spinner1 = findViewById(R.id.spinner1);
        spinner1.setOnItemSelectedListener(this);
        spinners.add(spinner1);

        spinner2 = findViewById(R.id.spinner2);
        spinner2.setOnItemSelectedListener(this);
        spinners.add(spinner2);

        spinner3 = findViewById(R.id.spinner3);
        spinner3.setOnItemSelectedListener(this);
        spinners.add(spinner3);

        spinner4 = findViewById(R.id.spinner4);
        spinner4.setOnItemSelectedListener(this);
        spinners.add(spinner4);

        spinner5 = findViewById(R.id.spinner5);
        spinner5.setOnItemSelectedListener(this);
        spinners.add(spinner5);

        spinner6 = findViewById(R.id.spinner6);
        spinner6.setOnItemSelectedListener(this);
        spinners.add(spinner6);

        defaultThemeBlock = findViewById(R.id.defaultThemeBlock);

        defaultThemes = findViewById(R.id.defaultTheme);
        defaultThemes.setOnItemSelectedListener(this);
    }

    /*
        When activity resume, check all launcher packages installed in the system and
        add they to spinners.
     */
    @Override
    protected void onResume() {
        super.onResume();

        // A MAIN intent with the LAUNCHER category matches the activities shown in a home-screen
        // app list, so queryIntentActivities returns one entry per launchable activity.
        final Intent intent = new Intent(Intent.ACTION_MAIN, null);
        intent.addCategory(Intent.CATEGORY_LAUNCHER);

        final PackageManager pm = getPackageManager();
        List<ResolveInfo> applist = pm.queryIntentActivities(intent, 0);
        apps = new ArrayList<AppItem>();

        // Placeholder row at position 0 with only a name set, so a spinner with nothing chosen
        // shows it.
        AppItem empty = new AppItem();
        empty.setAppName("Make your choice");
        apps.add(empty);

        for (ResolveInfo app : applist) {

            String packName = app.activityInfo.packageName;
            String appName = "";

            // Skips this app's own activities so it can never be picked for a slot.
            if(!getPackageName().equals(packName)) {
                AppItem appItem = new AppItem();

                appName = app.activityInfo.loadLabel(getPackageManager()).toString();

                appItem.setAppName(appName);
                appItem.setAppPack(packName);
                appItem.setIcon(app.loadIcon(getPackageManager()));

                apps.add(appItem);
            }
        }

        /* Set Adapter for the spinners */
        SpinnerAdapter spinnerAdapter = new SpinnerAdapter(getApplicationContext(), apps);
        // All six spinners share one adapter over the same list, and setting it resets each to
        // position 0.
        spinner1.setAdapter(spinnerAdapter);
        spinner2.setAdapter(spinnerAdapter);
        spinner3.setAdapter(spinnerAdapter);
        spinner4.setAdapter(spinnerAdapter);
        spinner5.setAdapter(spinnerAdapter);
        spinner6.setAdapter(spinnerAdapter);

        /* Get saved package names from SharedPreferences and set appropriate spinner selection */
        String[] packages = prefs.getString("apps", "").split("\\|");
        int i = 0;
        for(String pack : packages) {
            SpinnerAdapter adapter = (SpinnerAdapter) spinners.get(i).getAdapter();
            // Linear search by package name; if the app is no longer installed, no row matches and
            // the spinner stays on the placeholder.
            for(int j = 0; j < adapter.getCount(); j++) {
                if(pack.equals(adapter.getItem(j).getAppPack()))
                    spinners.get(i).setSelection(j);
            }
            i++;
        }

        /* Check current theme */
        String currentTheme = prefs.getString("defaultTheme", getString(R.string.day));
        // The day string, which is also the default when nothing is stored, selects position 0;
        // any other stored text selects position 1.
        if(currentTheme.equals(getString(R.string.day)))
            defaultThemes.setSelection(0);
        else
            defaultThemes.setSelection(1);

        /* Set checkboxes */
        showTimeChBox.setChecked(prefs.getBoolean("showTime", true));
        showSpeedChBox.setChecked(prefs.getBoolean("showSpeed", true));
        showWeatherChBox.setChecked(prefs.getBoolean("showWeather", true));
        showBtSwitcherChBox.setChecked(prefs.getBoolean("showBtSwitcher", true));
        showWifiSwitcherChBox.setChecked(prefs.getBoolean("showWifiSwitcher", true));

        /* If showThemeSwitcher true - hide default Theme layout */
        boolean showThemeSwitcher = prefs.getBoolean("showThemeSwitcher", true);
        defaultThemeBlock.setVisibility(showThemeSwitcher ? View.GONE : View.VISIBLE);

        showThemeSwitcherChBox.setChecked(showThemeSwitcher);
        preventSleepChBox.setChecked(prefs.getBoolean("preventSleep", true));
    }

    /**
     * Also fires for the selections made in onResume. For the theme spinner it stores the chosen
     * row's text; for any app spinner it rebuilds the whole "apps" string from all six spinners,
     * not just the one that changed.
     */
    @Override
    public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {

        if(adapterView.getId() == R.id.defaultTheme) {

            // Stores the visible text of the chosen row, which onResume later compares with the
            // day string.
            String theme = ((TextView) view).getText().toString();
            editor.putString("defaultTheme", theme);
            editor.apply();

        } else {

            String packageName = "";

            for(Spinner item : spinners) {
                // Reads the packName view of each spinner's shown row. Rows with empty text, such
                // as the placeholder's, keep their place as empty entries.
                TextView textView = item.findViewById(R.id.packName);
                String pack = textView.getText().toString();
                packageName += pack + "|";
            }

            // Drops the trailing separators. Rows "a", "", "b" and three placeholders give
            // "a||b||||", which becomes "a||b"; six placeholders give "".
            while (packageName.length() > 0 && packageName.charAt(packageName.length() - 1) == '|')
                packageName = packageName.substring(0, packageName.length() - 1);

            editor.putString("apps", packageName);
            editor.apply();
        }
    }

    @Override
    public void onNothingSelected(AdapterView<?> adapterView) {

    }

    /**
     * Maps each checkbox id to its own preference key, and every case ends at the single apply()
     * below.
     */
    @Override
    public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {

        switch (compoundButton.getId()) {

            case R.id.showTimeChBox:
                editor.putBoolean("showTime", isChecked);
                break;

            case R.id.showSpeedChBox:
                editor.putBoolean("showSpeed", isChecked);
                break;

            case R.id.showWeatherChBox:
                editor.putBoolean("showWeather", isChecked);
                break;

            case R.id.showBtSwitcherChBox:
                editor.putBoolean("showBtSwitcher", isChecked);
                break;

            case R.id.showWifiSwitcherChBox:
                editor.putBoolean("showWifiSwitcher", isChecked);
                break;

            case R.id.showThemeSwitcherChBox:
                editor.putBoolean("showThemeSwitcher", isChecked);
                // Updates the screen immediately so the picker's visibility matches the value just
                // stored, as onResume would on the next resume.
                defaultThemeBlock.setVisibility(isChecked ? View.GONE : View.VISIBLE);
                break;

            case R.id.preventSleepChBox:
                editor.putBoolean("preventSleep", isChecked);
                break;
        }

        editor.apply();
    }
}
