/*
 * Binds one file-browser row to a FilerArrayItem, reusing the recycled row or inflating the given
 * layout and finding its views by tag. An icon resource of 0 hides the icon. An empty comment or
 * info string hides that view. Each branch sets visibility both ways, because a recycled row keeps
 * whatever state the previous item left on it.
 */
package com.dalnonix.nicojplayer.util;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.List;

public class FilerArrayAdapter extends ArrayAdapter<FilerArrayItem>{
    private LayoutInflater inflater;

    private int textViewResourceId;
    private List<FilerArrayItem> items;

    public FilerArrayAdapter(Context context, int textViewResourceId, List<FilerArrayItem> items) {
        super(context, textViewResourceId, items);
        this.textViewResourceId = textViewResourceId;
        this.items = items;
        inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view;

        if(convertView != null){
            view = convertView;

        }else{
            // Inflated with a null parent; the list attaches the row itself.
            view = inflater.inflate(textViewResourceId, null);
        }

        FilerArrayItem item = items.get(position);


        ImageView icon = (ImageView) view.findViewWithTag("icon");
        // 0 is treated as "no icon"; any other value is used as a drawable resource id.
        if(item.getIconResource() == 0) {
            icon.setVisibility(View.GONE);
        }else{
            icon.setVisibility(View.VISIBLE);
            icon.setImageResource(item.getIconResource());
        }

        TextView text =(TextView)view.findViewWithTag("text");
        text.setText(item.getText());

        TextView comment =(TextView)view.findViewWithTag("comment");
        // TextUtils.isEmpty hides the view for both null and "", which is how ConfFileListDialog's
        // rows, built with "" for both fields, show only icon and name.
        if (TextUtils.isEmpty(item.getComment()) == true) {
            comment.setVisibility(View.GONE);
        } else {
            comment.setVisibility(View.VISIBLE);
            comment.setText(item.getComment());
        }

        TextView info =(TextView)view.findViewWithTag("info");
        if (TextUtils.isEmpty(item.getInfo()) == true) {
            info.setVisibility(View.GONE);
        } else {
            info.setVisibility(View.VISIBLE);
            info.setText(item.getInfo());
        }

        return view;
    }
}
