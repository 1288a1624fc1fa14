package com.quasarix.otoreport.library;

import android.content.Context;
import android.widget.ArrayAdapter;

/**
 * The operator spinner's adapter; each entry shows its name.
 */
public class OperatorSpinnerAdapter extends ArrayAdapter<SpinnerItem> {

    /**
     * The spinner shows each item's toString(), which is its name.
     */
    public OperatorSpinnerAdapter(Context context, int resource, SpinnerItem[] items) {
        super(context, resource, items);
    }

    /**
     * Same as getItem, named for the spinner's item type.
     */
    public SpinnerItem getSpinnerItem(int position) {
        return getItem(position);
    }
}
