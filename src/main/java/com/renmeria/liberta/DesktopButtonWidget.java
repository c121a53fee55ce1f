/*
 * A launcher tile that inflates one image button into itself and, when tapped, starts the app
 * whose package name was given through setPackName. It also starts WakeLockService when the
 * "preventSleep" preference is on, which it is by default. The owning screen sets the package name
 * and the icon; this class only handles the tap.
 */
package com.renmeria.liberta;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageButton;
import android.widget.RelativeLayout;

public class DesktopButtonWidget extends RelativeLayout implements View.OnClickListener
{
    private String packName;

    public DesktopButtonWidget(Context context, AttributeSet attrs) {
        super(context, attrs);
        LayoutInflater layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // With attachToRoot set to true, the layout's children are added to this widget, and the
        // returned view is this widget itself.
        RelativeLayout buttonWidget = (RelativeLayout) layoutInflater.inflate(R.layout.button_widget, this, true);
        ImageButton btn = buttonWidget.findViewById(R.id.appIcon);
        // The alpha runs from 0 to 255, so 60 leaves the button background about 24% opaque.
        btn.getBackground().setAlpha(60);
        btn.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        SharedPreferences prefs = getContext().getSharedPreferences(Constants.PREFS, Context.MODE_PRIVATE);
        Intent launchIntent = getContext().getPackageManager().getLaunchIntentForPackage(packName);
        // Null when the app was uninstalled or has no launchable activity.
        if (launchIntent == null) {
            return;
        }
        // This starts the target app in a task of its own rather than inside the launcher's task.
        launchIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        getContext().startActivity(launchIntent);

        // If the key has never been saved, the service is started.
        if (prefs.getBoolean("preventSleep", true)) {
            getContext().startService(new Intent(getContext(), WakeLockService.class));
        }
    }

    public void setPackName(String name) {
        this.packName = name;
    }
}
