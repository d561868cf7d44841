package com.radaee.util;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.radaee.viewlib.R;

/**
 * Shows one search hit per row as page label plus the text before, inside and after the match.
 */
public class SearchResultListView_Adapter extends ArrayAdapter<SearchResultItem> {
    private Context context;
    private int resource;
    private SearchResultItem[] objects;

    /**
     * context must be an Activity, because getView casts it to get the inflater.
     */
    public SearchResultListView_Adapter(Context context, int resource, SearchResultItem[] objects) {
        super(context, resource, objects);

        this.context = context;
        this.resource = resource;
        this.objects = objects;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Inflate a new cell layout
        View cell = ((Activity) this.context).getLayoutInflater().inflate(resource, parent, false);

        // Look up the cell textViews
        TextView cell_page = cell.findViewById(R.id.cell_page);
        // The page label is the string resource followed directly by the page number, with no
        // space added. A null page throws when unboxed.
        TextView cell_textFramePre = cell.findViewById(R.id.cell_textFramePre);
        TextView cell_textMain = cell.findViewById(R.id.cell_textMain);
        TextView cell_textFramePost = cell.findViewById(R.id.cell_text_framePost);

        // We return a single cell, no recycling involved. So if the position is higher than our array length, we just dont do anything (to avoid crashes)
        if (position < objects.length) {
            // Get the indexed object from the data-array
            SearchResultItem currentCell = objects[position];

            // Set up the current row in every given textView
            cell_page.setText(context.getString(R.string.page) + currentCell.getPage());
            cell_textFramePre.setText(currentCell.getTextFramePre());
            cell_textMain.setText(currentCell.getTextMain());
            cell_textFramePost.setText(currentCell.getTextFramePost());
        }
        return cell;
    }
}
