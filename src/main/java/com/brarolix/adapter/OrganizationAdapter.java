/*
 * Shows a list of Organization items as single-line rows of their names. getItem returns the typed
 * Organization, so a click handler can take the picked entry straight from the adapter.
 */
package com.brarolix.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.brarolix.R;
import com.brarolix.entity.Organization;

import java.util.List;

/**
 * Binds the organisations of the chosen city to item_text_view rows (the organisation's name).
 */
public class OrganizationAdapter extends BaseAdapter {

    private LayoutInflater mLayoutInflater;

    private List<Organization> mList;

    public OrganizationAdapter(Context context, List<Organization> list) {
        mList = list;
        mLayoutInflater = LayoutInflater.from(context);
    }

    @Override
    public int getCount() {
        return mList.size();
    }

    @Override
    public Organization getItem(int position) {
        return mList.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Inflates only when no row is recycled. The name is set on every bind, so a reused row
        // never keeps an old name.
        if (convertView == null) {
            convertView = mLayoutInflater.inflate(R.layout.item_text_view, parent, false);
        }
        ((TextView) convertView.findViewById(R.id.tv_text_view)).setText(mList.get(position).name);
        return convertView;
    }
}
