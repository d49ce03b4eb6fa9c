/*
 * Backs an expandable list whose groups are the header strings and whose children are looked up in
 * a map keyed by each header. Both kinds of row are plain TextViews built by one helper; group
 * rows are indented further and drawn larger than child rows. Ids are positions and are reported
 * as unstable, and children cannot be selected unless a subclass says so.
 */
package edu.berkeley.icsi.haystack.arrayadapters;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.TextView;

import java.util.HashMap;
import java.util.List;

/**
 * Expandable list of text groups, each with its children (text here; a subclass may show its own).
 */
public class SingleGroupExpandableStringListAdapter extends BaseExpandableListAdapter {

    protected final Context context;
    protected final List<String> headers;
    private final HashMap<String, ? extends List<?>> children;

    public SingleGroupExpandableStringListAdapter(Context context, List<String> headers,
                                                  HashMap<String, ? extends List<?>> children) {
        this.context = context;
        this.headers = headers;
        this.children = children;
    }

    @Override
    public int getGroupCount() {
        return headers.size();
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        // A header with no entry in the map counts as zero children, so the list shows it as an
        // empty group instead of failing.
        List<?> list = children.get(headers.get(groupPosition));
        return list == null ? 0 : list.size();
    }

    @Override
    public Object getGroup(int groupPosition) {
        return headers.get(groupPosition);
    }

    @Override
    public Object getChild(int groupPosition, int childPosition) {
        // Unlike getChildrenCount, this looks the list up without a null check; it relies on the
        // list only asking for children below the count it was given, which is zero for a header
        // missing from the map.
        return children.get(headers.get(groupPosition)).get(childPosition);
    }

    @Override
    public long getGroupId(int groupPosition) {
        return groupPosition;
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        return childPosition;
    }

    @Override
    public boolean hasStableIds() {
        return false;
    }

    private View text(View convertView, String value, int leftPadding, float size) {
        // A recycled view is reused only when it is a TextView, so a subclass's different row
        // layout is never handed back here. Text, size and padding are set again on every call, so
        // no values from a previous row remain.
        TextView view = convertView instanceof TextView ? (TextView) convertView : new TextView(context);
        view.setText(value);
        view.setTextSize(size);
        view.setPadding(leftPadding, 12, 12, 12);
        return view;
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
        return text(convertView, headers.get(groupPosition), 96, 18);
    }

    @Override
    public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
        return text(convertView, (String) getChild(groupPosition, childPosition), 48, 15);
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        return false;
    }
}
