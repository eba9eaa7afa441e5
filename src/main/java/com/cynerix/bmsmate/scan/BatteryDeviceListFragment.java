/*
 * Lists nearby Bluetooth LE batteries and opens the data screen for the one the user taps.
 * onCreateView gets the adapter and scanner, builds the list and binds BluetoothLeService. onStart
 * begins a scan once the policy is agreed, the button toggles scanning, a 30 s timer stops it, and
 * onStop stops it and empties the list. Scan results pass the MEW and name filters on the UI
 * thread into two parallel lists: scannedDevices for skipping repeats and devices, which backs
 * deviceAdapter. Tapping an entry stops the scan, asks the bound service to connect and starts
 * DeviceDataActivity.
 */
package com.cynerix.bmsmate.scan;

import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.fragment.app.Fragment;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.cynerix.bmsmate.BluetoothLeService;
import com.cynerix.bmsmate.DeviceDataActivity;
import com.cynerix.bmsmate.R;
import com.cynerix.bmsmate.utility.LogUtils;
import com.cynerix.bmsmate.utility.PreferenceHelper;

import java.util.ArrayList;

public class BatteryDeviceListFragment extends Fragment {

    // 设备列表
    public final ArrayList<AvailDevice> devices = new ArrayList<>();
    /**
     * Parallel to devices and used to skip repeat results for the same device; startScan empties
     * both lists, while onStop empties only devices.
     */
    public final ArrayList<BluetoothDevice> scannedDevices = new ArrayList<>();
    public AvailDeviceAdapter deviceAdapter;

    // 扫描相关的组件
    public BluetoothAdapter bluetoothAdapter;
    public BluetoothLeScanner leScanner;
    public FloatingActionButton scanButton;
    public TextView statusText;
    public EditText nameFilterInput;

    // 服务相关的组件
    public BluetoothLeService bluetoothService;

    /**
     * Tied to the looper of the thread that creates the fragment, so the delayed scan start and
     * stopScan run on that thread.
     */
    public final Handler handler = new Handler(Looper.myLooper());

    public String nameFilter = "";

    /**
     * True only while a scan runs; it decides whether the button starts or stops a scan and which
     * icon it shows.
     */
    public Boolean scanning = false;
    public boolean autoConnect;
    /**
     * Read again from preferences in every onResume.
     */
    public boolean showOnlyMew;



    /**
     * 连接到指定的设备，并启动设备数据界面
     */
    public final void connectDevice(AvailDevice scannedDevice) {
        // Any running scan is stopped before connecting; when Bluetooth is off the stop is
        // skipped.
        if (bluetoothAdapter != null && bluetoothAdapter.isEnabled()) {
            if (leScanner != null) {
                leScanner.stopScan(scanCallback);
                scanning = false;
                scanButton.setImageResource(R.drawable.ic_play_arrow_black_24dp);
            }
        }

        // Relies on serviceConnection having already set bluetoothService.
        bluetoothService.connectDevice(scannedDevice.getDevice());  // 连接选中的设备

        String deviceName = scannedDevice.getName();
        String deviceMAC = scannedDevice.getMac();
        Intent intent = new Intent(requireContext(), DeviceDataActivity.class);
        // Only the device name is passed in the intent.
        intent.putExtra(DeviceDataActivity.EXTRA_DEVICE_NAME, deviceName);

        startActivity(intent);               // 启动电池设备数据界面
    }

    /**
     * 启动设备扫描
     */
    public final void startScan(boolean isAuth) {
        // With no adapter, or with Bluetooth off, it returns without any message.
        if (bluetoothAdapter == null || !bluetoothAdapter.isEnabled()) {
            return;
        }
        boolean grant = true;
        // From Android 12 on, scanning also needs BLUETOOTH_CONNECT and BLUETOOTH_SCAN.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            boolean bluetoothConnect = ActivityCompat.checkSelfPermission(requireContext(), android.Manifest.permission.BLUETOOTH_CONNECT) == PackageManager.PERMISSION_GRANTED;
            boolean bluetoothScan = ActivityCompat.checkSelfPermission(requireContext(), android.Manifest.permission.BLUETOOTH_SCAN) == PackageManager.PERMISSION_GRANTED;
            grant = bluetoothConnect && bluetoothScan;
        }
        // OPPO手机机器扫描蓝牙不需要定位权限，其他需要定位
        if (!Build.MANUFACTURER.toUpperCase().contains("OPPO")) {
            boolean fineLocation = ActivityCompat.checkSelfPermission(requireContext(), android.Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED;
            boolean coarseLocation = ActivityCompat.checkSelfPermission(requireContext(), android.Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED;
            // Both fine and coarse location must be granted, on top of any Bluetooth permissions.
            grant = grant && fineLocation && coarseLocation;
        }
        if (!grant) {
            // Only the button path passes true; onStart passes false, so an automatic scan never
            // opens the dialog.
            if (isAuth)
                showPermissionDialog();
            return;
        }

        // Stop scanning after 30 s, counted from the latest start.
        handler.removeCallbacks(stopScan);
        handler.postDelayed(stopScan, 30 * 1000);

        // The lists are cleared before the delayed start so that results from the new scan fill an
        // empty list.
        scannedDevices.clear();
        devices.clear();                // 清除设备
        deviceAdapter.notifyDataSetChanged();

        if (leScanner != null) {
            // 低延迟扫描模式
            ScanSettings scanSettings = new ScanSettings.Builder()
                    .setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY)
                    .build();

            // 1秒后开始扫描
            handler.postDelayed(() -> {
                // The scan starts 1 s after the 30 s timer was set, so it lasts about 29 s; a null
                // filter list reports every advertiser.
                leScanner.startScan(null, scanSettings, scanCallback);
                scanning = true;
                scanButton.setImageResource(R.drawable.ic_baseline_pause_24);
            }, 1 * 1000);
        }
    }

    public final ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder service) {
            // The cast works only with the in-process LocalBinder of BluetoothLeService.
            bluetoothService = ((BluetoothLeService.LocalBinder) service).getService();
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            bluetoothService = null;
        }
    };

    public final ScanCallback scanCallback = new ScanCallback() {
        @Override
        public void onScanResult(int callbackType, ScanResult result) {
            final BluetoothDevice device = result.getDevice();
            // Results can arrive after the fragment is detached, and requireActivity would then
            // throw.
            if (!isAdded()) {
                return;
            }
            // The lists and the adapter are changed only on the UI thread.
            requireActivity().runOnUiThread(() -> {
                // Devices without a name are never listed; contains relies on BluetoothDevice
                // equality, which compares addresses.
                if (!scannedDevices.contains(device) && device.getName() != null) {
                    // The MEW check is case-sensitive.
                    if (showOnlyMew && !device.getName().contains("MEW")) return;
                    // The typed filter is upper-cased but the device name is not: typing abc keeps
                    // a device named BAT-ABC1 and drops one named bat-abc1.
                    if (!device.getName().contains(nameFilter.toUpperCase())) return;
                    scannedDevices.add(device);
                    // RSSI is taken from the first result and is not updated later.
                    devices.add(new AvailDevice(device, result.getRssi()));
                    deviceAdapter.notifyDataSetChanged();
                }
            });
        }
    };

    /**
     * position indexes devices, the same list that deviceAdapter shows.
     */
    public final AdapterView.OnItemClickListener itemClickListener = (parent, view, position, id) -> connectDevice(devices.get(position));

    /**
     * One instance serves the timer, the button and removeCallbacks, which finds it by identity.
     */
    public final Runnable stopScan = () -> {
        if (leScanner != null) {
            leScanner.stopScan(scanCallback);
            scanning = false;
            scanButton.setImageResource(R.drawable.ic_play_arrow_black_24dp);
        }
    };

    public final View.OnClickListener scanButtonListener = view -> {
        // Only STATE_ON counts; while Bluetooth is turning on or off, the bt_not_on toast is
        // shown.
        if (bluetoothAdapter != null && bluetoothAdapter.getState() == BluetoothAdapter.STATE_ON) {
            if (!scanning) {
                startScan(true);
            } else {
                stopScan.run();
            }
        } else {
            Toast.makeText(getContext(), R.string.bt_not_on, Toast.LENGTH_SHORT).show();
        }
    };

    public final TextWatcher nameTextWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            // The new filter applies only to later results; devices already listed stay.
            nameFilter = nameFilterInput.getText().toString();
        }

        @Override
        public void afterTextChanged(Editable s) {
        }
    };

    public final DialogInterface.OnClickListener dialogListener = (dialog, which) -> {
        // Saved whichever button is pressed, so the dialog counts as shown even after cancel.
        PreferenceHelper.commitKeyValue(PreferenceHelper.KEY_LOCATION_PERMISSION_SHOWED, true);
        if (which == DialogInterface.BUTTON_POSITIVE) {
            // Location and Bluetooth permissions are asked for together under request code 1.
            ActivityCompat.requestPermissions(requireActivity(), new String[]{
                    android.Manifest.permission.ACCESS_FINE_LOCATION, android.Manifest.permission.ACCESS_COARSE_LOCATION,
                    android.Manifest.permission.BLUETOOTH_SCAN, android.Manifest.permission.BLUETOOTH_CONNECT}, 1);
        }
    };

    /**
     * 生命周期方法 初始化UI
     */

    @Override
    public final View onCreateView(LayoutInflater layoutinflater,
                           ViewGroup viewgroup, Bundle bundle) {

        bluetoothAdapter = ((BluetoothManager) requireActivity().getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
        BluetoothManager mBluetoothManager = (BluetoothManager) requireActivity().getSystemService(Context.BLUETOOTH_SERVICE);
        if (bluetoothAdapter != null) {
            // The scanner is fetched only here; every scan path checks it for null.
            leScanner = bluetoothAdapter.getBluetoothLeScanner();
        }

        View rootView = layoutinflater.inflate(R.layout.fragment_device_list, viewgroup, false);

        statusText = rootView.findViewById(R.id.text_status);
        // 设备列表
        ListView dataListView = rootView.findViewById(R.id.list_data);
        // 扫描按钮
        scanButton = rootView.findViewById(R.id.button_scan);

        // The adapter wraps the devices list itself, so each change to that list needs
        // notifyDataSetChanged.
        deviceAdapter = new AvailDeviceAdapter(getContext(), R.layout.single_line_scan, devices);
        dataListView.setOnItemClickListener(itemClickListener);
        dataListView.setAdapter(deviceAdapter);
        dataListView.setLongClickable(true);

        scanButton.setOnClickListener(scanButtonListener);

        // 启动蓝牙服务
        Context context = requireContext();
        Intent gattServiceIntent = new Intent(context, BluetoothLeService.class);
        // 绑定服务并设置状态监听
        requireContext().bindService(gattServiceIntent, serviceConnection, Context.BIND_AUTO_CREATE);

        TextView title = rootView.findViewById(R.id.title);
        nameFilterInput = rootView.findViewById(R.id.input_name_filter);
        nameFilterInput.addTextChangedListener(nameTextWatcher);

        // autoConnect is read here and reset in onStop.
        autoConnect = (boolean) PreferenceHelper.getValue("auto_connect_device", false);

        return rootView;
    }

    private void showPermissionDialog() {
        LogUtils.d("showPermissionDialog:");
        AlertDialog.Builder mAlertDialog = new AlertDialog.Builder(requireContext());
        mAlertDialog.setTitle(R.string.push_Attention)
                .setMessage(R.string.string_getPermission)
                .setCancelable(false)
                .setNegativeButton(R.string.button_cancel, dialogListener)
                .setPositiveButton(R.string.button_ok, dialogListener)
                .create()
                .show();
    }


    @Override
    public final void onDestroy() {
        // The service is closed before unbinding, while the reference is still set.
        if (bluetoothService != null) {
            bluetoothService.close();
        }
        requireActivity().unbindService(serviceConnection);
        super.onDestroy();
    }

    @Override
    public final void onPause() {
        super.onPause();
    }

    @Override
    public final void onResume() {
        super.onResume();
        // Read again on each resume so a changed setting applies to the next results.
        showOnlyMew = (boolean) PreferenceHelper.getValue(PreferenceHelper.KEY_DEVICE_FILTER, false);

    }

    @Override
    public final void onStart() {
        super.onStart();
        // The name filter box shows only when that setting is on.
        if ((boolean)PreferenceHelper.getValue(PreferenceHelper.KEY_DEVICE_NAME_FILTER, false))
            nameFilterInput.setVisibility(View.VISIBLE);
        else
            nameFilterInput.setVisibility(View.GONE);

        // Scanning starts by itself only after the policy is agreed, and with false, so no
        // permission dialog appears.
        if ((boolean)PreferenceHelper.getValue(PreferenceHelper.KEY_POLICY_AGREED, false)) {
            if (leScanner != null) {
                startScan(false);   // 启动扫描
            }
        }
    }

    @Override
    public final void onStop() {
        if (bluetoothAdapter != null && bluetoothAdapter.isEnabled()) {
            if (leScanner != null) {
                leScanner.stopScan(scanCallback);
                scanning = false;
                scanButton.setImageResource(R.drawable.ic_play_arrow_black_24dp);
            }
        }
        // Clearing here leaves scannedDevices filled until the next startScan.
        devices.clear();          // 清除扫描记录的设备
        deviceAdapter.notifyDataSetChanged();
        autoConnect = false;
        super.onStop();
    }


}
