/*
 * Fills each row of an alarm list from one Integer per position, reusing inflated rows through a
 * ViewHolder kept in the view's tag. The row's name comes from the Protocol name table offset by
 * FIRST_ALARM. Its state text and colour depend on whether the value equals 1.
 */
package com.cynerix.bmsmate.alarm;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.cynerix.bmsmate.Protocol;
import com.cynerix.bmsmate.R;

import java.util.ArrayList;

/**
 * Lists alarm states by position: names are the alarm entries of Protocol.SummaryNameArray, and
 * a value of 1 shows the alarm on (red), anything else off.
 */
public class AlarmAdapter extends ArrayAdapter<Integer> {
    /**
     * Position in SummaryNameArray of the first alarm (discharge MOS alarm).
     */
    private static final int FIRST_ALARM = 9;
    final private Context mContext;
    private final int mLayoutId;

    public AlarmAdapter(Context context, int resource, ArrayList<Integer> objects) {
        super(context, resource, objects);
        mContext = context;
        mLayoutId = resource;
    }

    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {
        ViewHolder vh;
        // A recycled row already carries its ViewHolder, so the view lookups run only once per
        // inflated row.
        if (view == null) {
            view = LayoutInflater.from(mContext).inflate(mLayoutId, viewGroup, false);
            vh = new ViewHolder();
            vh.name = view.findViewById(R.id.name);
            vh.data = view.findViewById(R.id.data);
            view.setTag(vh);
        } else {
            vh = (ViewHolder) view.getTag();
        }
        // Position 0 reads entry 9 and position 1 reads entry 10, so the list can hold at most the
        // table's length minus 9 entries.
        vh.name.setText(mContext.getString(Protocol.SummaryNameArray[FIRST_ALARM + i]));
        // Only exactly 1 counts as on; 0, 2 or any other value shows off in grey.
        if (getItem(i) == 1) {
            vh.data.setTextColor(Color.RED);
            vh.data.setText(R.string.unit_error_on);
        } else {
            vh.data.setTextColor(Color.GRAY);
            vh.data.setText(R.string.unit_error_off);
        }
        return view;
    }

    static class ViewHolder {
        TextView name;
        TextView data;
    }
}
