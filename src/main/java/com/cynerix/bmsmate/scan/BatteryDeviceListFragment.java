package com.cynerix.bmsmate.scan;

import base.DeviceItemClickListener;

import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.widget.w1_2;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.cynerix.bmsmate.BluetoothLeService;
import com.cynerix.bmsmate.DeviceDataActivity;
import com.cynerix.bmsmate.R;
import com.cynerix.bmsmate.net.ScanStarter;
import com.cynerix.bmsmate.net.ScanTimeoutTask;

import compat.PermissionCompat;

import java.util.ArrayList;

import callbacks.BluetoothServiceConnection;
import callbacks.ScanButtonClickListener;

import devicelist.DeviceListAdapter;
import devicelist.PermissionDialogListener;
import devicelist.ScanResultCallback;
import devicelist.ScannedDevice;

import util.AppLog;
import util.PrefsStore;

public class BatteryDeviceListFragment extends Fragment {

    // 设备列表
    public final ArrayList devices = new ArrayList();
    public final ArrayList scannedDevices = new ArrayList();
    public DeviceListAdapter deviceAdapter;

    // 扫描相关的组件
    public BluetoothAdapter bluetoothAdapter;
    public BluetoothLeScanner leScanner;
    public FloatingActionButton scanButton;
    public TextView statusText;
    public EditText nameFilterInput;

    // 服务相关的组件
    public BluetoothLeService bluetoothService;

    public final Handler handler = new Handler(Looper.myLooper());

    public String nameFilter = "";

    public Boolean scanning = false;
    public boolean autoConnect;
    public boolean showOnlyMew;



    /**
     * 连接到指定的设备，并启动设备数据界面
     */
    public final void connectDevice(ScannedDevice scannedDevice) {
        if (bluetoothAdapter != null && bluetoothAdapter.isEnabled()) {
            if (leScanner != null) {
                leScanner.stopScan(scanCallback);
                scanning = false;
                scanButton.setImageResource(R.drawable.ic_play_arrow_black_24dp);
            }
        }

        bluetoothService.connect(scannedDevice.getDevice());  // 连接选中的设备

        String deviceName = scannedDevice.getDisplayName();
        String deviceMAC = scannedDevice.getMac();
        Intent intent = new Intent(C(), DeviceDataActivity.class);
        intent.putExtra("EXTRA_DEVICE_NAME", deviceName);

        startActivity(intent);               // 启动电池设备数据界面
    }

    /**
     * 启动设备扫描
     */
    public final void startScan(boolean isAuth) {
        if (bluetoothAdapter == null || !bluetoothAdapter.isEnabled()) {
            return;
        }
        boolean grant = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            boolean bluetoothConnect = PermissionCompat.checkSelfPermission(C(), android.Manifest.permission.BLUETOOTH_CONNECT) == PackageManager.PERMISSION_GRANTED;
            boolean bluetoothScan = PermissionCompat.checkSelfPermission(C(), android.Manifest.permission.BLUETOOTH_SCAN) == PackageManager.PERMISSION_GRANTED;
            grant = bluetoothConnect && bluetoothScan;
        }
        // OPPO手机机器扫描蓝牙不需要定位权限，其他需要定位
        if (!Build.MANUFACTURER.toUpperCase().contains("OPPO")) {
            boolean fineLocation = PermissionCompat.checkSelfPermission(C(), android.Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED;
            boolean coarseLocation = PermissionCompat.checkSelfPermission(C(), android.Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED;
            grant = grant && fineLocation && coarseLocation;
        }
        if (!grant) {
            if (isAuth)
                showPermissionDialog();
            return;
        }

        // Stop scanning after 30 s.
        Runnable stopScan = new ScanTimeoutTask(5, this);
        handler.postDelayed(stopScan, 30 * 1000);

        scannedDevices.clear();
        devices.clear();                // 清除设备
        deviceAdapter.refresh();

        if (leScanner != null) {
            // 低延迟扫描模式
            ScanSettings scanSettings = new ScanSettings.Builder()
                    .setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY)
                    .build();

            // 1秒后开始扫描
            handler.postDelayed(new ScanStarter(this, scanSettings, 2), 1 * 1000);
        }
    }

    public final BluetoothServiceConnection serviceConnection = new BluetoothServiceConnection(1, this);

    public final ScanResultCallback scanCallback = new ScanResultCallback(this);

    public final DeviceItemClickListener itemClickListener = new DeviceItemClickListener(26,this);

    public final ScanButtonClickListener scanButtonListener = new ScanButtonClickListener(2,this);

    public final w1_2 nameTextWatcher = new w1_2(3, this);

    public final PermissionDialogListener dialogListener = new PermissionDialogListener(this, 0);

    /**
     * 生命周期方法 初始化UI
     */

    @Override
    public final View onCreateView(LayoutInflater layoutinflater,
                           ViewGroup viewgroup, Bundle bundle) {

        bluetoothAdapter = ((BluetoothManager) B().getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
        BluetoothManager mBluetoothManager = (BluetoothManager) B().getSystemService(Context.BLUETOOTH_SERVICE);
        if (bluetoothAdapter != null) {
            leScanner = bluetoothAdapter.getBluetoothLeScanner();
        }

        View rootView = layoutinflater.inflate(R.layout.fragment_device_list, viewgroup, false);

        statusText = rootView.findViewById(R.id.text_status);
        // 设备列表
        RecyclerView dataListView = rootView.findViewById(R.id.list_data);
        dataListView.setLayoutManager(new LinearLayoutManager(getContext()));
        // 扫描按钮
        scanButton = rootView.findViewById(R.id.button_scan);

        deviceAdapter = new DeviceListAdapter();
        deviceAdapter.items = devices;
        deviceAdapter.setOnItemClickListener(itemClickListener);
        dataListView.setAdapter(deviceAdapter);
        dataListView.setLongClickable(true);

        scanButton.setOnClickListener(scanButtonListener);

        // 启动蓝牙服务
        Context context = C();
        Intent gattServiceIntent = new Intent(context, BluetoothLeService.class);
        // 绑定服务并设置状态监听
        C().bindService(gattServiceIntent, serviceConnection, Context.BIND_AUTO_CREATE);

        TextView title = rootView.findViewById(R.id.title);
        nameFilterInput = rootView.findViewById(R.id.input_name_filter);
        nameFilterInput.addTextChangedListener(nameTextWatcher);

        autoConnect = (boolean) PrefsStore.get(false, "auto_connect_device");

        return rootView;
    }

    private void showPermissionDialog() {
        AppLog.log("showPermissionDialog:");
        AlertDialog.Builder mAlertDialog = new AlertDialog.Builder(C());
        mAlertDialog.setTitle(R.string.push_Attention)
                .setMessage(R.string.string_getPermission)
                .setCancelable(false)
                .setNegativeButton(R.string.button_cancel, dialogListener)
                .setPositiveButton(R.string.button_ok, dialogListener)
                .create()
                .show();
    }


    @Override
    public final void j() {
        if (bluetoothService != null) {
            BluetoothLeService.close();
        }
        B().unbindService(serviceConnection);
        H = true;
    }

    @Override
    public final void o() {
        H = true;
    }

    @Override
    public final void q() {
        H = true;
        showOnlyMew = (boolean) PrefsStore.get(false, "show_only_mew");

    }

    @Override
    public final void s() {
        H = true;
        if ((boolean)PrefsStore.get(false, "show_name_filter"))
            nameFilterInput.setVisibility(View.VISIBLE);
        else
            nameFilterInput.setVisibility(View.GONE);

        if ((boolean)PrefsStore.get(false, "policy_agreed")) {
            if (leScanner != null) {
                startScan(false);   // 启动扫描
            }
        }
    }

    @Override
    public final void t() {
        if (bluetoothAdapter != null && bluetoothAdapter.isEnabled()) {
            if (leScanner != null) {
                leScanner.stopScan(scanCallback);
                scanning = false;
                scanButton.setImageResource(R.drawable.ic_play_arrow_black_24dp);
            }
        }
        devices.clear();          // 清除扫描记录的设备
        deviceAdapter.refresh();
        autoConnect = false;
        H = true;
    }


}
