/*
 * Turns a list of AppItem entries into spinner rows that show an app name, a package name and an
 * optional icon. The list is held by reference, so the spinner shows whatever the caller's list
 * contains. getView reuses recycled rows and finds their child views through a ViewHolder kept in
 * the row's tag.
 */
package com.renmeria.liberta;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.List;

public class SpinnerAdapter extends BaseAdapter {

    private final List<AppItem> appList;
    private final LayoutInflater inflater;

    public SpinnerAdapter(Context context, List<AppItem> appList) {
        this.appList = appList;
        this.inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public int getCount() {
        return appList.size();
    }

    @Override
    public AppItem getItem(int i) {
        return appList.get(i);
    }

    @Override
    public long getItemId(int position) {
        // Every row reports id 0.
        return 0;
    }

    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {

        ViewHolder holder;
        View rowView = view;

        // A recycled row already carries its ViewHolder in its tag, so the three findViewById
        // lookups run only when a row is first inflated.
        if(rowView == null) {
            holder = new ViewHolder();
            rowView = inflater.inflate(R.layout.spinner_row, viewGroup, false);
            holder.appName = rowView.findViewById(R.id.appName);
            holder.appPackage = rowView.findViewById(R.id.packName);
            holder.icon = rowView.findViewById(R.id.appIcon);
            rowView.setTag(holder);
        } else {
            holder = (ViewHolder) rowView.getTag();
        }

        AppItem appItem = appList.get(i);

        holder.appName.setText(appItem.getAppName());
        // The package goes into the packName view as text, which SettingsActivity reads back when
        // saving selections.
        holder.appPackage.setText(appItem.getAppPack());

        Drawable icon = appItem.getIcon();

        // Rows are reused, so visibility is reset on both branches; otherwise a row with no icon
        // could keep a previous row's image.
        if(icon != null) {
            holder.icon.setImageDrawable(icon);
            holder.icon.setVisibility(View.VISIBLE);
        } else {
            holder.icon.setVisibility(View.GONE);
        }

        return rowView;
    }

    /**
     * Caches the three child views of one inflated row.
     */
    public static class ViewHolder {

        TextView appName;
        TextView appPackage;
        ImageView icon;

    }
}
