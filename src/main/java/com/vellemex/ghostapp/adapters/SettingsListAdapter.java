package com.vellemex.ghostapp.adapters;

import android.content.Context;
import android.widget.ArrayAdapter;

import com.vellemex.ghostapp.R;

/**
 * The rows of a settings menu: one title each.
 */
public class SettingsListAdapter extends ArrayAdapter<String> {
    public SettingsListAdapter(Context context, String[] items) {
        super(context, R.layout.simple_list_item_1, items);
    }
}
