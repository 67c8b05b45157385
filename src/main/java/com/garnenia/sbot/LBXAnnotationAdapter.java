/*
 * Binds cursor rows with "title", "author" and "content" columns into annotation_item rows. Each
 * bound row shows "author: title" and the content text underneath.
 */
package com.garnenia.sbot;

import android.content.Context;
import android.database.Cursor;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.cursoradapter.widget.CursorAdapter;

public class LBXAnnotationAdapter extends CursorAdapter{

    protected static final String TAG = "LBXCaselawAdapter";


    private LayoutInflater mInflater;
    private int titleIndex;
    private int authorIndex;
    private int contentIndex;


    /**
     * Column indexes are looked up once here, so the cursor must be non-null and must have all
     * three columns, or getColumnIndexOrThrow throws.
     */
    public LBXAnnotationAdapter(Context context, Cursor cursor) {
        super(context, cursor, 0);
        mInflater = (LayoutInflater)context.getSystemService(
                Context.LAYOUT_INFLATER_SERVICE);
        titleIndex = cursor.getColumnIndexOrThrow("title");
        authorIndex = cursor.getColumnIndexOrThrow("author");
        contentIndex = cursor.getColumnIndexOrThrow("content");


    }

    @Override
    public void bindView(View view, Context context, Cursor cursor) {

        String authorName = cursor.getString(authorIndex);
        String title = cursor.getString(titleIndex);
        // For example, author "Smith" with title "Note" shows "Smith: Note". A null title, or the
        // literal text "null", shows just the author.
        StringBuilder titleBuilder = new StringBuilder(authorName);
        if(title != null && !title.equals("null"))
            titleBuilder.append(": ").append(title);
        ((TextView)view.findViewById(R.id.title)).setText(titleBuilder.toString());


        String content = cursor.getString(contentIndex);
        TextView contentView = ((TextView)view.findViewById(R.id.content));
        // The content is set to "" when it is missing, so a recycled row doesn't keep the previous
        // row's text.
        if(content != null && !content.equals("null"))
            contentView.setText(cursor.getString(contentIndex));
        else
            contentView.setText("");




    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        // The parent is passed only for layout params; the CursorAdapter attaches the view itself.
        return mInflater.inflate(R.layout.annotation_item, parent, false);
    }

}
