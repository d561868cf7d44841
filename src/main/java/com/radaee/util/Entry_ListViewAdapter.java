package com.radaee.util;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.radaee.viewlib.R;

/**
 * Keeps its own reference to the array and reads rows from it rather than from the ArrayAdapter's
 * list.
 */
public class Entry_ListViewAdapter extends ArrayAdapter<ItemEntry> {
    private Context context;
    private int resource;
    private ItemEntry[] objects;

    /**
     * context must be an Activity, because getView casts it to get the inflater.
     */
    public Entry_ListViewAdapter(Context context, int resource, ItemEntry[] objects) {
        super(context, resource, objects);

        this.context = context;
        this.resource = resource;
        this.objects = objects;
    }

    /**
     * Every item needs a non-null amount. Calling toString on a null amount throws a
     * NullPointerException.
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Inflate a new cell layout
        View cell = ((Activity) this.context).getLayoutInflater().inflate(resource, parent, false);


        // Look up the cell textViews
        TextView cell_amount = cell.findViewById(R.id.cell_amount);
        TextView cell_text = cell.findViewById(R.id.cell_text);

        // We return a single cell, no recycling involved. So if the position is higher than our array length, we just dont do anything (to avoid crashes)
        if (position < objects.length) {
            // Get the indexed object from the data-array
            ItemEntry currentCell = objects[position];

            // Set up the current row in every given textView
            cell_amount.setText(currentCell.getAmount().toString());
            cell_text.setText(currentCell.getText());
        }
        return cell;
    }
}
