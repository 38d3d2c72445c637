/*
 * Binds each Mobile of the list to a row view, reusing the view the list hands back when there is
 * one.
 */
package com.example.lichunyu.wifi_aide;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.lixiangdong.wifimanagement.R;

import java.util.List;

/**
 * Shows each device of the list as one row of mobile_item: maker, IP and MAC.
 */
public class MobileAdapter extends ArrayAdapter<Mobile> {
    /**
     * The row layout given to the constructor, inflated for each new row.
     */
    private int resourceId;

    public MobileAdapter(Context context, int resource, List<Mobile> objects) {
        super(context, resource, objects);
        resourceId = resource;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        Mobile mobile = getItem(position);
        // Inflating with attachToRoot false leaves adding the row to the list itself; a recycled
        // row gets all three texts overwritten.
        View view = convertView != null ? convertView
                : LayoutInflater.from(getContext()).inflate(resourceId, parent, false);
        ((TextView) view.findViewById(R.id.mobile_type)).setText(mobile.getType());
        ((TextView) view.findViewById(R.id.mobile_ip)).setText(mobile.getIp());
        ((TextView) view.findViewById(R.id.mobile_mac)).setText(mobile.getMac());
        return view;
    }
}
