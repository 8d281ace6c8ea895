/*
 * Backs a spinner with rows that show a name beside a colored icon. Closed and drop-down rows
 * share one builder. That builder inflates a row layout, or reuses a recycled row whose cached
 * child views sit in its tag. It then fills the row from the option at that position.
 */
package com.peltatix.android.proxycloud.customviews;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.peltatix.android.proxycloud.R;

import java.util.ArrayList;

public class IconSpinnerAdapter extends ArrayAdapter<SpinnerOption> {

    private final ArrayList<SpinnerOption> items;

    private final LayoutInflater inflater;

    public IconSpinnerAdapter(Context context, int textViewResourceId, ArrayList<SpinnerOption> objects) {
        super(context, textViewResourceId, objects);
        // The context must be an Activity; any other Context makes this cast throw
        // ClassCastException.
        inflater = ((Activity) context).getLayoutInflater();
        // Rows are read from this same list object that was also given to the superclass.
        items = objects;
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        // Drop-down rows reuse the closed-spinner layout, so both look alike.
        return createViewFromResource(position, convertView, parent);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        return createViewFromResource(position, convertView, parent);
    }

    private View createViewFromResource(int position, View convertView, ViewGroup parent) {

        View row;

        ViewHolder holder;

        SpinnerOption option = items.get(position);

        // New rows store their child views in the tag so that recycled rows skip findViewById.
        if(convertView == null) {
            holder = new ViewHolder();
            row = inflater.inflate(R.layout.list_item_spinner_row, parent, false);
            holder.nameView = row.findViewById(R.id.option_name);
            holder.thumbView = row.findViewById(R.id.img_thumb);
            row.setTag(holder);
        } else {
            holder = (ViewHolder)convertView.getTag();
            row = convertView;
        }
        holder.nameView.setText(option.getName());
        holder.thumbView.setImageResource(option.getImageResId());
        // Color.parseColor throws IllegalArgumentException on a string it cannot parse, so every
        // option needs a valid color.
        holder.thumbView.setBackgroundColor(Color.parseColor(option.getColorHex()));
        return row;
    }

    /**
     * Holds a row's child views so each recycled row only has to be refilled.
     */
    static class ViewHolder {
        TextView nameView;
        ImageView thumbView;
    }
}
