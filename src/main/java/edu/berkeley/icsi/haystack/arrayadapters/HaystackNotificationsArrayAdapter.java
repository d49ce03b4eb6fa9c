/*
 * Shows each HaystackNotification as a row with its app name and explanation text, in the order of
 * the list passed in, which is kept by reference rather than copied.
 */
package edu.berkeley.icsi.haystack.arrayadapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import edu.berkeley.icsi.haystack.R;
import edu.berkeley.icsi.haystack.activities.notifications.HaystackNotification;

import java.util.ArrayList;

public class HaystackNotificationsArrayAdapter extends BaseAdapter{
    ArrayList<HaystackNotification> notifications = null;
    Context context = null;
    /**
     * Static, so constructing any instance replaces the inflater that every instance uses.
     */
    private static LayoutInflater inflater = null;

    public HaystackNotificationsArrayAdapter(Context context, ArrayList<HaystackNotification> notifications) {
        this.notifications = notifications;
        this.context = context;

        inflater = (LayoutInflater) this.context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public int getCount() {
        return notifications.size();
    }

    @Override
    public Object getItem(int position) {
        // Returns the index, not the notification; use notifications.get for the entry.
        return position;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    public class NotificationHolderView {
        TextView appNameView;
        TextView explanationView;
    }

    @Override
    public View getView(int position, View view, ViewGroup viewGroup) {
        NotificationHolderView holder = new NotificationHolderView();
        HaystackNotification notification = notifications.get(position);

        // A new row is inflated on every call, with no parent and without reusing the passed-in
        // view. The holder only groups the two TextViews while they are filled.
        View row = inflater.inflate(R.layout.list_item_hsnotification, null);

        holder.appNameView = (TextView) row.findViewById(R.id.notificationApp);
        holder.appNameView.setText(notification.appName);
        holder.explanationView = (TextView) row.findViewById(R.id.notificationDescription);
        holder.explanationView.setText(notification.explanation);
        return row;
    }
}
