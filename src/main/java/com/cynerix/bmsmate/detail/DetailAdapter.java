/*
 * Fills one list row per position with a name, a value and its unit, inflating each row once and
 * reusing it through a ViewHolder in the view's tag. Position i indexes Protocol.DetailNameArray
 * and DetailUnitArray together, so the list and both tables must line up.
 */
package com.cynerix.bmsmate.detail;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.cynerix.bmsmate.Protocol;
import com.cynerix.bmsmate.R;

import java.util.ArrayList;

/**
 * Lists detail values by position. Position i picks the name and unit from
 * Protocol.DetailNameArray and DetailUnitArray: cell voltages arrive in mV and are shown in V,
 * temperatures in ℃.
 */
public class DetailAdapter extends ArrayAdapter<Integer> {
    final private Context mContext;
    private final int mLayoutId;

    public DetailAdapter(Context context, int resource, ArrayList<Integer> objects) {
        super(context, resource, objects);
        mContext = context;
        mLayoutId = resource;
    }

    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {
        ViewHolder vh;
        if (view == null) {
            view = LayoutInflater.from(mContext).inflate(mLayoutId, viewGroup, false);
            vh = new ViewHolder();
            vh.name = view.findViewById(R.id.name);
            vh.data = view.findViewById(R.id.data);
            view.setTag(vh);
        } else {
            vh = (ViewHolder) view.getTag();
        }
        vh.name.setText(mContext.getString(Protocol.DetailNameArray[i]));
        String unit = mContext.getString(Protocol.DetailUnitArray[i]);
        // The unit's resource id, not its text, decides the scaling, so only rows whose unit is
        // unit_volt are divided by 1000.
        if (Protocol.DetailUnitArray[i] == R.string.unit_volt) {
            // Millivolts, e.g. 3456 -> 3.456V.
            vh.data.setText(getItem(i) / 1000f + unit);
        } else {
            // Other units show the integer as it arrived, followed by the unit text.
            vh.data.setText(getItem(i) + unit);
        }
        return view;
    }

    static class ViewHolder {
        TextView name;
        TextView data;
    }
}
