/*
 * Binds one comment row of a list to a CommentViewArrayItem. It reuses the recycled row or
 * inflates the layout id given at construction, then finds the text, position, time and user-id
 * views by tag and fills them from the item at that position. An NG type of 0 keeps the item's own
 * text color; any other NG type turns the text red, and NG type 2 also turns the user id red. An
 * empty date or user id hides that view.
 */
package com.dalnonix.nicojplayer.util;

import android.content.Context;
import android.graphics.Color;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.dalnonix.nicojplayer.MessageChat;
import com.dalnonix.nicojplayer.R;

import java.util.List;

public class CommentViewArrayAdapter extends ArrayAdapter<CommentViewArrayItem>{
    private LayoutInflater inflater;
    
    private int textViewResourceId;
    private List<CommentViewArrayItem> items;

    public CommentViewArrayAdapter(Context context, int textViewResourceId, List<CommentViewArrayItem> items) {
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
            // Inflated without a parent, so the row is not attached here and the list view adds it
            // itself.
            view = inflater.inflate(textViewResourceId, null);
        }

        CommentViewArrayItem item = items.get(position);


        TextView message =(TextView)view.findViewWithTag("text");
        message.setText(item.getText());
        // Both branches set the color because a recycled row still carries the color of the
        // comment it showed before.
        if(item.getNgType() == 0){
            message.setTextColor(item.getColor());
        }else{
            message.setTextColor(Color.RED);
        }
        // The item's size is passed straight to setTextSize, so it is read in the default unit of
        // that call.
        message.setTextSize(item.getSize());

        TextView pos =(TextView)view.findViewWithTag("pos");
        // Any position other than ue or shita, including naka, hides the label.
        switch(item.getPos()){
            case MessageChat.POS_UE:
                pos.setVisibility(View.VISIBLE);
                pos.setText(getContext().getString(R.string.message_position_ue));
                break;
            case MessageChat.POS_SHITA:
                pos.setVisibility(View.VISIBLE);
                pos.setText(getContext().getString(R.string.message_position_shita));
                break;
            case MessageChat.POS_NAKA:
            default:
                pos.setVisibility(View.GONE);
                break;
        }

        TextView time =(TextView)view.findViewWithTag("time");
        // Visibility is set in both branches so a recycled row that had a time does not keep it
        // for a comment without one.
        if(TextUtils.isEmpty(item.getDate())){
            time.setVisibility(View.GONE);
        }else{
            time.setVisibility(View.VISIBLE);
            time.setText(item.getDate());
        }

        TextView user_id =(TextView)view.findViewWithTag("user_id");
        if(TextUtils.isEmpty(item.getUserId())){
            user_id.setVisibility(View.GONE);
        }else{
            user_id.setVisibility(View.VISIBLE);
            user_id.setText(item.getUserId());
            // Only NG type 2 marks the user id; NG type 1 reddens the message text but leaves the
            // id in the normal color.
            if(item.getNgType() == 2){
                user_id.setTextColor(Color.RED);
            }else{
                user_id.setTextColor(0xFFA0A0A0);
            }
        }

        return view;
    }
}
