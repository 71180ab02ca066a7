/*
 * Binds a list of notification models to list rows. Each row shows the payload's "alert" string as
 * its title, the creation time relative to now, an icon chosen by payload type, and grey text once
 * the notification is acted. The adapter holds the caller's list by reference, and
 * updateAdapterData swaps in a whole new list and asks the view to redraw.
 */
package com.Zallezo.Notifications;

import android.content.Context;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.Zallezo.R;

import java.util.List;

import org.json.JSONException;

public class ZPNotificationAdapter extends BaseAdapter {

    /**
     * Read directly on every count and getView call, so a change to the list object shows up on
     * the next redraw.
     */
    private List<ZPNotificationModel> mNotificationModels;
    private Context mContext;

    public ZPNotificationAdapter(Context context, List<ZPNotificationModel> notificationModels){
        mContext = context;
        mNotificationModels = notificationModels;
    }

    /**
     * Replaces the whole list, despite the parameter's name; nothing is appended.
     */
    public void updateAdapterData(List<ZPNotificationModel> modelsToAdd){
        mNotificationModels = modelsToAdd;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return mNotificationModels.size();
    }

    @Override
    public ZPNotificationModel getItem(int position) {
        return mNotificationModels.get(position);
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        NotificationHolder holder;
        // Inflates a row only when there is no recycled view, and caches its three child views in
        // the tag so recycled rows skip findViewById.
        if (convertView == null) {
            LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = inflater.inflate(R.layout.zp_notification_item, null);
            holder = new NotificationHolder();
            holder.title = (TextView) convertView.findViewById(R.id.title);
            holder.subTitle = (TextView) convertView.findViewById(R.id.sub_title);
            holder.image = (ImageView) convertView.findViewById(R.id.image);
            convertView.setTag(holder);
        }
        else {
            holder = (NotificationHolder)convertView.getTag();
        }

        try {
            // Relative to the current time; for example a createdAt five minutes ago shows as "5
            // minutes ago".
            holder.subTitle.setText(DateUtils.getRelativeTimeSpanString(mNotificationModels.get(position).getCreatedAt().getTime()));

            // The generic icon is set first so that a recycled row whose type is neither 1 nor 2
            // does not keep the previous row's icon.
            holder.image.setBackgroundResource(R.drawable.ic_notif_generic_orange);
            // Type 1: premium zallezo, type 2: zallezo request
            if (mNotificationModels.get(position).getNotificationPayload().getType() == 1){
                holder.image.setBackgroundResource(R.drawable.ic_notif_premiumzippr_orange);
            }
            else if (mNotificationModels.get(position).getNotificationPayload().getType() == 2){
                holder.image.setBackgroundResource(R.drawable.ic_notif_requestzippr_orange);
            }

            // Both branches set both colours, so a recycled row never keeps grey text from an
            // acted row.
            if (mNotificationModels.get(position).isActed()){
                holder.title.setTextColor(mContext.getResources().getColor(R.color.light_grey));
                holder.subTitle.setTextColor(mContext.getResources().getColor(R.color.light_grey));
            }
            else{
                holder.title.setTextColor(mContext.getResources().getColor(R.color.black));
                holder.subTitle.setTextColor(mContext.getResources().getColor(R.color.grey));
            }

            // The title is the payload's "alert" string. It is set last so a JSONException here
            // does not skip the time, icon and colour steps.
            holder.title.setText(mNotificationModels.get(position).getNotificationPayload().getPayload().getString("alert"));
        } catch (JSONException e) {
            // Clears the title so a recycled row does not show the previous notification's text.
            holder.title.setText("");
            e.printStackTrace();
        }

        return convertView;
    }
    
    private class NotificationHolder {
        TextView          title;
        TextView          subTitle;
        ImageView         image;
    }
}
