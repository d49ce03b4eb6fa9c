/*
 * Shows each keyword string as a one-line row, in the order of the list given, which is kept by
 * reference.
 */
package edu.berkeley.icsi.haystack.arrayadapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import edu.berkeley.icsi.haystack.R;

import java.util.ArrayList;

public class KeywordsListAdapter extends BaseAdapter{
    ArrayList<String> keywords = null;
    Context context = null;
    /**
     * Static, so each new adapter replaces the inflater that every instance uses.
     */
    private static LayoutInflater inflater = null;

    public KeywordsListAdapter(Context context, ArrayList<String> kywds) {
        keywords = kywds;
        this.context = context;

        inflater = (LayoutInflater) this.context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public int getCount() {
        return keywords.size();
    }

    @Override
    public String getItem(int position) {
        // Returns the keyword string itself rather than the position.
        return keywords.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    public class KeywordHolderView {
        TextView keywordView;
    }

    @Override
    public View getView(int position, View view, ViewGroup viewGroup) {
        KeywordHolderView holder = new KeywordHolderView();
        String keyword = keywords.get(position);

        // Inflating against the parent with attach set to false applies the parent's layout params
        // to the row without adding it. The list adds the returned row itself.
        View row = inflater.inflate(R.layout.list_item_custom_keyword, viewGroup, false);

        holder.keywordView = (TextView) row.findViewById(R.id.addKeyworkd);
        holder.keywordView.setText(keyword);
        return row;
    }
}
