/*
 * Binds rows showing an icon drawable, a label and a package name from IconArrayItems in the fixed
 * icon_view layout. The adapter's own item count comes from the addAll copy made in the
 * constructor, while getView reads from the list field. The passed list therefore must not change
 * size afterwards, or count and data drift apart.
 */
package com.dalnonix.nicojplayer.util;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.dalnonix.nicojplayer.R;

import java.util.List;

public class IconArrayAdapter extends ArrayAdapter<IconArrayItem>{
    private LayoutInflater inflater;

    private List<IconArrayItem> items;

    public IconArrayAdapter(Context context, List<IconArrayItem> items) {
        super(context, R.layout.icon_view);
        inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.items = items;
        // Fills the adapter's internal storage so getCount matches the list; without it the list
        // would show no rows.
        this.addAll(items);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view;
        if (convertView != null) {
            view = convertView;
        } else {
            // Passing parent with false applies the parent's layout params without attaching the
            // row.
            view = inflater.inflate(R.layout.icon_view, parent, false);
        }

        IconArrayItem item = items.get(position);


        ImageView icon = (ImageView) view.findViewWithTag("icon");
        icon.setImageDrawable(item.getIconResource());

        TextView text =(TextView)view.findViewWithTag("text");
        text.setText(item.getText());

        TextView pname =(TextView)view.findViewWithTag("pname");
        pname.setText(item.getPackageName());

        return view;
    }
}
