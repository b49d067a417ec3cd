/*
 * Adapts a list of TimeZoneObject entries for an adapter view, showing each entry's value and GMT
 * text in a row built from timezone_layout.
 */
package com.obnebex.novoUtils;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.obnebex.novods.R;

import java.util.ArrayList;

public class TimeZoneAdapter extends BaseAdapter {

    private LayoutInflater mInflater;
    private final ArrayList<TimeZoneObject> m_timezone_list;

    public TimeZoneAdapter(Context context, ArrayList<TimeZoneObject> timeZoneList) {
        mInflater =  (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        // Keeps the caller's list itself, so later changes to it appear once the adapter view is
        // refreshed.
        m_timezone_list = timeZoneList;
    }
    @Override
    public int getCount() {
        return m_timezone_list.size();
    }

    @Override
    public Object getItem(int i) {
        return m_timezone_list.get(i);
    }

    @Override
    public long getItemId(int i) {
        // The row id is simply the position.
        return i;
    }

    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {
        // Inflates a new row on every call and ignores the recycled view passed in; an entry's id
        // field is not shown.
        View v = mInflater.inflate(R.layout.timezone_layout, null);
        TextView t1 = v.findViewById(R.id.timezone_id);
        TextView t2 = v.findViewById(R.id.timezone_gmt);

        t1.setText(m_timezone_list.get(i).value);
        t2.setText(m_timezone_list.get(i).GMT);

        return v;
    }
}
