/*
 * Fills a list of label-and-value rows from a list of raw summary numbers. Position i selects the
 * label from Protocol.SummaryNameArray and a unit from Protocol.SummaryUnitArray. The unit decides
 * how the raw value is scaled, worded and coloured, so the data list must be aligned with those
 * arrays by position.
 */
package com.cynerix.bmsmate.summary;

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

public class SummaryAdapter extends ArrayAdapter<Long> {
    final private Context mContext;
    private final int mLayoutId;
    private final ArrayList<Long> mData;

    public SummaryAdapter(Context context, int resource, ArrayList<Long> objects) {
        // The items are not handed to ArrayAdapter; the overrides below read mData, which is the
        // caller's list itself, so changes to that list show up on the next refresh.
        super(context, resource);
        mContext = context;
        mLayoutId = resource;
        mData = objects;
    }

    @Override
    public int getCount() {
        return mData.size();
    }

    @Override
    public Long getItem(int i) {
        return mData.get(i);
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {
        ViewHolder vh;
        // Rows are inflated once and then reused, and the holder caches the two text views so
        // findViewById runs only on inflation.
        if (view == null) {
            view = LayoutInflater.from(mContext).inflate(mLayoutId, viewGroup, false);
            vh = new ViewHolder();
            vh.name = view.findViewById(R.id.name);
            vh.data = view.findViewById(R.id.data);
            view.setTag(vh);
        } else {
            //noinspection ConstantConditions
            vh = (ViewHolder) view.getTag(); // tag is always set when the view is inflated
        }
        // Both Protocol arrays are indexed by row position, so they must be at least as long as
        // mData.
        vh.name.setText(mContext.getString(Protocol.SummaryNameArray[i]));
        SetDataText(vh.data, i, getItem(i));
        return view;
    }

    private static final int[] mos = {R.string.unit_off, R.string.unit_on};

    private static final int[] error = {R.string.unit_error_off, R.string.unit_error_on};

    /**
     * Converts one raw value into text and colour according to the unit at position i. Unknown
     * units leave text null.
     */
    public void SetDataText(TextView view, int i, long data) {
        String text = null;
        // A recycled row may still carry a warning colour; each value starts from the plain one.
        view.setTextColor(mContext.getColor(R.color.grid_text));
        if (Protocol.SummaryUnitArray[i] == R.string.unit_percent) {
            // Raw values at or below 37 (14.8 %) are shown in the warning colour.
            if (data <= 37) {
                view.setTextColor(mContext.getColor(R.color.peru));
            } else {
                view.setTextColor(mContext.getColor(R.color.grid_text));
            }
            // Scaled by 2/5 as a float: a raw value of 250 shows as 100.0 followed by the percent
            // unit, and 37 shows as 14.8.
            text = data * 2f / 5f + mContext.getString(Protocol.SummaryUnitArray[i]);
        } else if (Protocol.SummaryUnitArray[i] == R.string.unit_origin) {
            text = String.valueOf(data);
        } else if (Protocol.SummaryUnitArray[i] == R.string.unit_volt) {
            // Tenths: a raw 523 shows as 52.3 volts; amperes below use the same scaling.
            text = data / 10f + mContext.getString(Protocol.SummaryUnitArray[i]);
        } else if (Protocol.SummaryUnitArray[i] == R.string.unit_ampere) {
            text = data / 10f + mContext.getString(Protocol.SummaryUnitArray[i]);
        } else if (Protocol.SummaryUnitArray[i] == R.string.unit_on_off) {
            if (data == 1) {
                view.setTextColor(Color.rgb(0, 255, 0));
            } else {
                view.setTextColor(mContext.getColor(R.color.grid_text));
            }
            // Raw value must be 0 or 1, the only two indexes into mos; 1 also turns the text
            // green.
            text = mContext.getString(mos[(int) data]);
        } else if (Protocol.SummaryUnitArray[i] == R.string.unit_error_on_off) {
            // Only the error state recolours, to red; a 0 keeps the plain colour set at the top.
            if (data == 1) {
                view.setTextColor(Color.rgb(255, 0, 0));
            }
            text = mContext.getString(error[(int) data]);
        } else if (Protocol.SummaryUnitArray[i] == R.string.unit_sec) {
            text = data + mContext.getString(Protocol.SummaryUnitArray[i]);
        } else if (Protocol.SummaryUnitArray[i] == R.string.unit_kwh) {
            // Hundredths as a double: a raw 1234 shows as 12.34 kWh.
            text = data / 100.0 + mContext.getString(Protocol.SummaryUnitArray[i]);
        }
        view.setText(text);
    }

    static class ViewHolder {
        TextView name;
        TextView data;
    }
}
