/*
 * Adapts a list of String arrays, each holding type, title and subtitle in that order, into list
 * rows. Type "0" uses the storeitem layout, with separate title and subtitle views. Type "1" uses
 * storeitem_expanded, with one combined view. getItemViewType gives each layout its own view type,
 * so recycled views reach getView with the layout and holder that match the row.
 */
package com.garnenia.sbot;

import android.content.Context;
import android.database.Cursor;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.List;

public class LBXArrayAdapter extends ArrayAdapter<String[]>  {
    public static final String TYPE_EXPANDED_YES = "1";
    public static final String TYPE_EXPANDED_NO = "0";

    private LayoutInflater mInflater;
    private List<String[]> mList;

    public LBXArrayAdapter(Context context, List<String[]> list) {
        super(context, R.id.title, list);
        mInflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // This is the same list the base adapter counts, so positions in getView match the rows.
        mList = list;
    }

    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        return null;
    }

    public void bindView(View view, Context context, Cursor cursor) { }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
    	
    	// Each item needs at least three elements and a non-null type.
    	String[] storeItem = mList.get(position);
    	String type = storeItem[0];
    	String title = storeItem[1];
    	String subtitle = storeItem[2];
    	
    	if (type.equals(TYPE_EXPANDED_NO)) {
            ViewHolderUnexpanded holderUnexpanded;
            // The holder is stored as the view's tag, so findViewById runs only when a row is
            // inflated. Reusing a view depends on getItemViewType giving each layout its own type.
            if (convertView == null) {
                convertView = mInflater.inflate(R.layout.storeitem, parent, false);
                holderUnexpanded = new ViewHolderUnexpanded();
                holderUnexpanded.titleView = (TextView) convertView.findViewById(R.id.title);
                holderUnexpanded.subtitleView = (TextView) convertView.findViewById(R.id.subtitle);
                convertView.setTag(holderUnexpanded);
            } else {
                holderUnexpanded = (ViewHolderUnexpanded) convertView.getTag();
            }
            // Null text is set to "" so a recycled view doesn't keep the previous row's text.
            if (title != null) {
                holderUnexpanded.titleView.setText(title);
            } else {
                holderUnexpanded.titleView.setText("");
            }
            if (subtitle != null) {
                holderUnexpanded.subtitleView.setText(subtitle);
            } else {
                holderUnexpanded.subtitleView.setText("");
            }
        }
        else if (type.equals(TYPE_EXPANDED_YES)) {
            ViewHolderExpanded holderExpanded;
            if (convertView == null) {
                convertView = mInflater.inflate(R.layout.storeitem_expanded, parent, false);
                holderExpanded = new ViewHolderExpanded();
                holderExpanded.titleSubtitleView = (TextView) convertView.findViewById(R.id.title_subtitle);
                convertView.setTag(holderExpanded);
            } else {
                holderExpanded = (ViewHolderExpanded) convertView.getTag();
            }
            // For example, title "Act" with subtitle "s. 2" shows "Act : s. 2"; an empty subtitle
            // shows just the title.
            if (subtitle == null || subtitle.length() == 0) {
                holderExpanded.titleSubtitleView.setText(title);
            } else {
                holderExpanded.titleSubtitleView.setText(title + " : " + subtitle);
            }
        }
        
        return (convertView);
    }

    @Override
    public int getViewTypeCount() {
        // One view type for each layout used by getView.
        return 2;
    }
    
    @Override
    public int getItemViewType(int position) {
    	// Get the item type
    	String[] storeItem = mList.get(position);
    	String type = storeItem[0];
    	
    	// Anything other than "0" counts as type 1, the expanded layout.
    	if (type.equals(TYPE_EXPANDED_NO)) {
    		return 0;
    	}
    	else {
    		return 1;
    	}
	}
    
    /**
     * Common base type for the two holders stored as view tags.
     */
    static class ViewHolder {}
    static class ViewHolderUnexpanded extends ViewHolder {
        TextView titleView;
        TextView subtitleView;
    }
    
    static class ViewHolderExpanded extends ViewHolder {
        TextView titleSubtitleView;
    }
}
