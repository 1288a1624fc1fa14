package com.quasarix.otoreport;

import android.app.Activity;
import android.widget.SimpleAdapter;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * The product list's adapter: one row per product with its code, description, price and status.
 */
public class ProductAdapter extends SimpleAdapter {

    /**
     * Keys are bound to views by position: "kodeproduk" fills R.id.kodeproduk, and so on. A row
     * without a key shows that view empty.
     */
    public ProductAdapter(Activity activity, ArrayList<HashMap<String, String>> products) {
        super(activity, products, R.layout.list_item_product,
                new String[]{"kodeproduk", "keterangan", "harga", "status"},
                new int[]{R.id.kodeproduk, R.id.keterangan, R.id.harga, R.id.status});
    }
}
