/*
 * Binds each scanned device to one list row: its MAC address, a display name, and its signal
 * strength shown as a number and as one of three icons. The name is the alias stored for that MAC,
 * or the device's own name when no alias is stored. Row views are reused through a holder kept in
 * each view's tag, so child views are looked up only when a row is first inflated.
 */
package com.cynerix.bmsmate.scan;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.cynerix.bmsmate.R;
import com.cynerix.bmsmate.utility.PreferenceHelper;

import java.util.List;

/**
 * 设备扫描显示
 */
public class AvailDeviceAdapter extends ArrayAdapter<AvailDevice> {
    /**
     * Layout for every row, taken from the constructor and inflated directly in getView.
     */
    private final int mLayoutId;

    public AvailDeviceAdapter(Context context, int resource, List<AvailDevice> objects) {
        super(context, resource, objects);
        mLayoutId = resource;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        if (convertView == null) {
            convertView = LayoutInflater.from(getContext()).inflate(mLayoutId, parent, false);
            holder = new ViewHolder();
            holder.name = convertView.findViewById(R.id.name);
            holder.mac = convertView.findViewById(R.id.mac);
            holder.rssiLabel = convertView.findViewById(R.id.rssi);
            holder.strength = convertView.findViewById(R.id.rssi_indicator);
            convertView.setTag(holder);
        } else {
            // Reused rows carry the holder set when they were inflated above, so the cast holds
            // for rows made by this adapter.
            holder = (ViewHolder) convertView.getTag();
        }
        AvailDevice device = getItem(position);

        String macAddress = device.getMac();
        holder.mac.setText(macAddress);
        // name处判断是否存在别名，没有则显示广播名字
        String alias = PreferenceHelper.getName(macAddress, "");
        // An alias saved as an empty string counts as no alias, so clearing an alias brings back
        // the broadcast name.
        if (TextUtils.isEmpty(alias)) {
            holder.name.setText(device.getName());
        } else {
            holder.name.setText(alias);
        }

        holder.rssiLabel.setText(String.valueOf(device.getRssi()));
        // 根据rssi 更新信号强度图标
        int rssi = device.getRssi();
        // Three bands: -60 gives the full icon, -70 and -84 give ic_rssi_2, and -85 or weaker
        // gives ic_rssi_1.
        if (rssi > -70) {
            holder.strength.setImageResource(R.drawable.ic_rssi);
        } else if (rssi > -85) {
            holder.strength.setImageResource(R.drawable.ic_rssi_2);
        } else {
            holder.strength.setImageResource(R.drawable.ic_rssi_1);
        }
        return convertView;
    }

    static class ViewHolder {
        TextView mac;
        TextView name;
        TextView rssiLabel;
        ImageView strength;
    }
}
