/*
 * Shows Bluetooth LE devices found by a scan. When one is tapped, it asks the bound
 * BluetoothLeService to connect to that device and then opens DeviceDataActivity with the row's
 * displayed name. A scan must pass several gates in startScanDevice: adapter enabled, policy
 * agreed, a one-time location explanation, and location or scan permission. bleStartScan then
 * clears the lists and starts a low-latency scan after 1 s, while a 30 s stop timer waits on the
 * same handler. Results are filtered and deduplicated on the UI thread into two parallel lists,
 * one of which backs AvailDeviceAdapter. The state-change receiver lives from onStart to onStop,
 * and the service binding lives from onCreateView to onDestroy.
 */
package com.cynerix.bmsmate.scan;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.provider.Settings;
import android.text.Editable;
import android.text.TextUtils;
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
import java.util.List;

public class SingleDeviceListFragment extends Fragment {

    /**
     * Request code sent with the permission request built in requestPermission.
     */
    private static final int REQUEST_PERMISSION = 1;
    /**
     * Milliseconds until the scan is stopped, counted from startScanDevice; since the actual start
     * waits 1000 ms, a scan runs for about 29 s.
     */
    private static final int SCAN_PERIOD = 30000;

    private AvailDeviceAdapter mAvailDeviceAdapter;

    /**
     * Backs the adapter, so a list view position indexes straight into it for clicks and long
     * presses.
     */
    private final List<AvailDevice> mAvailDeviceList=new ArrayList<>();
    /**
     * Kept in step with mAvailDeviceList, since both are added to and cleared together, and used
     * only to skip devices already listed. BluetoothDevice equality compares addresses, so each
     * address appears once per scan.
     */
    private final List<BluetoothDevice> mBtDeviceList = new ArrayList<>();
    /**
     * Carries both the delayed scan start and the scan timeout; bleStopScan removes every pending
     * callback on it, so anything else posted here would be dropped too.
     */
    Handler handler = new Handler(Looper.myLooper());
    private BluetoothLeScanner mBluetoothLeScanner;
    private BluetoothLeService mBluetoothLeService;
    private BluetoothAdapter mBluetoothAdapter;
    private BluetoothManager mBluetoothManager;
    private TextView mHintGuide;
    private FloatingActionButton mFloatingActionButton;
    private EditText mDeviceFilterEdit;
    private String mFilterString = "";
    /**
     * Loaded from KEY_DEVICE_FILTER in onResume; when true, only names containing "MEW" are
     * listed.
     */
    private boolean only_show_mew;
    /**
     * Set true only once the delayed start actually runs, and set false in bleStopScan; the
     * floating button chooses start or stop from it.
     */
    private Boolean isScanning = false;

    private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (BluetoothAdapter.ACTION_STATE_CHANGED.equals(intent.getAction())) {
                final int btState = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR);
                LogUtils.d("onReceive-----btState----" + intent.getAction());
                // getBluetoothLeScanner returns null while Bluetooth is off, so the scanner is
                // fetched again each time the adapter reports STATE_ON.
                if (BluetoothAdapter.STATE_ON == btState) {
                    mBluetoothLeScanner = mBluetoothAdapter.getBluetoothLeScanner();
                }
            }
        }
    };

    // Code to manage Service lifecycle.
    private final ServiceConnection mServiceConnection=new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName componentName, IBinder service) {
            LogUtils.d("onServiceConnected");
            // Stays null until the binding completes and again after a disconnect; the item click
            // handler connects through it.
            mBluetoothLeService = ((BluetoothLeService.LocalBinder) service).getService();
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            mBluetoothLeService = null;
        }
    };

    final private ScanCallback scanCallback = new ScanCallback() {
        @Override
        public void onScanResult(int callbackType, ScanResult result) {
            final BluetoothDevice bluetoothDevice = result.getDevice();
            // requireActivity throws when the fragment is detached, so results arriving after
            // detachment are dropped here.
            if (!isAdded()) {
                return;
            }
            // All changes to the two lists and the adapter notification run on the UI thread.
            requireActivity().runOnUiThread(() -> {
                // Devices without a name are ignored. A device rejected by the name checks below
                // is not recorded, so later results for it are checked again, for example after
                // the filter text changes.
                if (!mBtDeviceList.contains(bluetoothDevice) && bluetoothDevice.getName() != null) {
                    LogUtils.d("mAvailDeviceList add device:" + bluetoothDevice.getName() + " " + bluetoothDevice.getAddress());
                    if (only_show_mew && !bluetoothDevice.getName().contains("MEW")) return;
                    // The typed filter is upper-cased but the name is matched as is: typing "mew"
                    // matches "MEW-01" yet not "mew-01", and an empty filter matches every name.
                    if (!bluetoothDevice.getName().contains(mFilterString.toUpperCase())) return;
                    mBtDeviceList.add(bluetoothDevice);
                    mAvailDeviceList.add(new AvailDevice(bluetoothDevice, result.getRssi()));
                    mAvailDeviceAdapter.notifyDataSetChanged();
                }
            });
        }
    };

    // 长按设备弹出编辑别名窗口
    private final AdapterView.OnItemLongClickListener availLongListener = (parent, view, position, id) -> {
        // Long press opens a dialog to set an alias for the row's MAC, first toasting the item's
        // name when it has one.
        View v = View.inflate(requireContext(), R.layout.dialog_name, null);
        final EditText editText = v.findViewById(R.id.edit_name);
        String name = mAvailDeviceList.get(position).getName();
        if (!TextUtils.isEmpty(name)) {
            Toast.makeText(getContext(), name, Toast.LENGTH_SHORT).show();
        }

        new AlertDialog.Builder(getActivity())
                .setView(v)
                .setNegativeButton(android.R.string.cancel, null)
                .setPositiveButton(android.R.string.ok, (dialog, which) -> {
                    // The alias is stored under the MAC address. Saving empty text makes the
                    // adapter fall back to the broadcast name, and the refresh redraws the rows
                    // with the new label.
                    PreferenceHelper.commitName(mAvailDeviceList.get(position).getMac(), editText.getText().toString());
                    mAvailDeviceAdapter.notifyDataSetChanged();
                })
                .create()
                .show();

        // Returning true consumes the long press, so the short-press connect handler does not also
        // run.
        return true;
    };

    // 短按连接设备并打开数据页面
    private final AdapterView.OnItemClickListener availItemListener = (parent, view, position, id) -> {
        // Connecting requires fine location permission and an enabled location provider. Each
        // check shows its own dialog, and the tap is simply dropped when either fails.
        if (!checkLocationPermission()) {
            return;
        }
        if (!requireLocation()) {
            return;
        }
        // The scan is stopped first so it does not keep running while the data screen is open.
        stopScanDevice();
        BluetoothDevice device = mAvailDeviceList.get(position).getDevice();
        mBluetoothLeService.connectDevice(device);
        // The row's shown text is passed, so a saved alias reaches the data screen instead of the
        // broadcast name.
        String device_name = (String) ((TextView) view.findViewById(R.id.name)).getText();
        Intent intent = new Intent(requireContext(), DeviceDataActivity.class);
        intent.putExtra(DeviceDataActivity.EXTRA_DEVICE_NAME, device_name);
        startActivity(intent);
    };

    private final View.OnClickListener floatButtonListener = view -> {
       // Toggles on isScanning, but only while the adapter is on; otherwise a toast reports that
       // Bluetooth is off.
       if (mBluetoothAdapter != null && mBluetoothAdapter.getState() == BluetoothAdapter.STATE_ON) {
            if (!isScanning) startScanDevice(true);
            else stopScanDevice();
        } else Toast.makeText(getContext(), R.string.bt_not_on, Toast.LENGTH_SHORT).show();
    };

    /**
     * Only records the filter text; it applies to results that arrive afterwards and leaves rows
     * already listed untouched.
     */
    TextWatcher mFilterTextWatcher = new TextWatcher() {

        @Override
        public void onTextChanged(CharSequence text, int start, int before, int count) {
            LogUtils.d("onTextChanged--------------->");
            // The text is read from the edit field itself rather than from the callback argument.
            mFilterString = mDeviceFilterEdit.getText().toString();
            try {
                LogUtils.d(mFilterString);
            } catch (Exception ignored) {

            }
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void afterTextChanged(Editable s) {
            LogUtils.d("afterTextChanged--------------->");
        }
    };


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        BluetoothManager bluetoothManager =
                (BluetoothManager) requireActivity().getSystemService(Context.BLUETOOTH_SERVICE);
        mBluetoothAdapter = bluetoothManager.getAdapter();

        mBluetoothManager = (BluetoothManager)requireActivity().getSystemService(Context.BLUETOOTH_SERVICE);
        if (mBluetoothAdapter != null) {
            // With Bluetooth off this gives null, and the receiver fills the scanner in once the
            // adapter turns on.
            mBluetoothLeScanner = mBluetoothAdapter.getBluetoothLeScanner();
        }

        View view = inflater.inflate(R.layout.fragment_single_scan, container, false);
        ListView avail_list = view.findViewById(R.id.avail_list);
        mFloatingActionButton = view.findViewById(R.id.fab);

        // The adapter shares mAvailDeviceList, so changing that list and calling
        // notifyDataSetChanged is all a refresh needs.
        mAvailDeviceAdapter = new AvailDeviceAdapter(getContext(), R.layout.single_line_scan, mAvailDeviceList);
        avail_list.setAdapter(mAvailDeviceAdapter);

        avail_list.setOnItemClickListener(availItemListener);
        avail_list.setOnItemLongClickListener(availLongListener);

        mFloatingActionButton.setOnClickListener(floatButtonListener);

        Intent gattServiceIntent = new Intent(requireContext(), BluetoothLeService.class);
        // BIND_AUTO_CREATE creates the service if it is not running; the binding is released in
        // onDestroy.
        requireContext().bindService(gattServiceIntent, mServiceConnection, Context.BIND_AUTO_CREATE);

        mHintGuide = view.findViewById(R.id.hint_guide);
        mDeviceFilterEdit = view.findViewById(R.id.device_list_filter_edit);
        mDeviceFilterEdit.addTextChangedListener(mFilterTextWatcher);
        return view;
    }

    /**
     * Gates run in order, and any failure returns without scanning. showDialog is true from the
     * floating button and false from onStart, and it only controls the location-permission prompt
     * below.
     */
    private void startScanDevice(boolean showDialog) {
        LogUtils.d("startScanDevice: start");
        boolean policy_agreed = (Boolean) PreferenceHelper.getValue(PreferenceHelper.KEY_POLICY_AGREED, false);
        if (mBluetoothAdapter == null || !mBluetoothAdapter.isEnabled()) {
            return;
        }

        if (!policy_agreed) {
            return;
        }

        // 尚未显示过定位权限说明时先弹窗
        if (!(Boolean) PreferenceHelper.getValue(PreferenceHelper.KEY_LOCATION_PERMISSION_SHOWED, false)) {
            // On first use, the explanation or the permission request takes the place of the scan;
            // the next call, with the flag saved, can go on to scan.
            showPermissionDialog();
            return;
        }
        // 安卓12以下扫描需要精确定位权限
        if (ActivityCompat.checkSelfPermission(requireContext(), Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
                && Build.VERSION.SDK_INT < Build.VERSION_CODES.S) {
            // Fine location is only required below Android 12; from Android 12 on, bleStartScan
            // checks BLUETOOTH_SCAN instead.
            if (showDialog)
                new AlertDialog.Builder(getContext())
                        .setTitle(R.string.hint)
                        .setMessage(R.string.request_location)
                        .setCancelable(false).setNegativeButton(android.R.string.cancel, null)
                        .setPositiveButton(R.string.go, (dialog, which) -> {
                            goIntentSetting(requireActivity());
                            dialog.dismiss();
                        }).create().show();
            return;
        }
        LogUtils.d("startScanDevice: end");

        // The stop timer is posted before bleStartScan, so it is queued even when bleStartScan
        // returns early for a missing permission or scanner.
        handler.postDelayed(this::bleStopScan, SCAN_PERIOD);
        bleStartScan();
    }

    /**
     * With the adapter off nothing is stopped, and pending handler callbacks are left as they are.
     */
    private void stopScanDevice() {
        if (mBluetoothAdapter == null || !mBluetoothAdapter.isEnabled()) {
            return;
        }
        bleStopScan();
    }

    /**
     * Collects only the permissions not yet granted and requests them in one call; when none are
     * missing, no request is made.
     */
    public void requestPermission() {
        LogUtils.d("requestPermission: device list activity");
        List<String> permissionList = new ArrayList<>();
        if (ActivityCompat.checkSelfPermission(requireContext(), Manifest.permission.INTERNET) != PackageManager.PERMISSION_GRANTED) {
            permissionList.add(Manifest.permission.INTERNET);
        }
        if (ActivityCompat.checkSelfPermission(requireContext(), Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            permissionList.add(Manifest.permission.ACCESS_FINE_LOCATION);
        }
        if (ActivityCompat.checkSelfPermission(requireContext(), Manifest.permission.REQUEST_INSTALL_PACKAGES) != PackageManager.PERMISSION_GRANTED) {
            permissionList.add(Manifest.permission.REQUEST_INSTALL_PACKAGES);
        }
        if (ActivityCompat.checkSelfPermission(requireContext(), Manifest.permission.INSTALL_PACKAGES) != PackageManager.PERMISSION_GRANTED) {
            permissionList.add(Manifest.permission.INSTALL_PACKAGES);
        }
        // 安卓12以上需要相关权限
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            if (ActivityCompat.checkSelfPermission(requireContext(), Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED) {
                permissionList.add(Manifest.permission.BLUETOOTH_CONNECT);
            }
            if (ActivityCompat.checkSelfPermission(requireContext(), Manifest.permission.BLUETOOTH_SCAN) != PackageManager.PERMISSION_GRANTED) {
                permissionList.add(Manifest.permission.BLUETOOTH_SCAN);
            }
        } else {
            // Below Android 12, coarse location is added without checking whether it is already
            // granted.
            permissionList.add(Manifest.permission.ACCESS_COARSE_LOCATION);
        }

        int size = permissionList.size();
        if (size > 0) {
            ActivityCompat.requestPermissions(requireActivity(), permissionList.toArray(new String[size]), REQUEST_PERMISSION);
        }
    }

    /**
     * Shows the location explanation only when fine location is missing and the explanation has
     * never been shown. If fine location is already granted, the flag is set and the remaining
     * permissions are requested straight away.
     */
    private void showPermissionDialog() {
        boolean location_permission_showed = (Boolean) PreferenceHelper.getValue(PreferenceHelper.KEY_LOCATION_PERMISSION_SHOWED, false);
        if (ActivityCompat.checkSelfPermission(requireContext(), Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            if (!location_permission_showed) {
                new AlertDialog.Builder(requireContext())
                        .setTitle(R.string.hint).setMessage(R.string.request_location)
                        .setCancelable(false).setNegativeButton(android.R.string.cancel, mPermissionDialogListener)
                        .setPositiveButton(android.R.string.ok, mPermissionDialogListener).create().show();
            }
            return;
        }
        // 已有定位权限则无需弹窗
        PreferenceHelper.commitKeyValue(PreferenceHelper.KEY_LOCATION_PERMISSION_SHOWED, true);
        requestPermission();
    }

    /**
     * Both buttons save the shown flag, so the explanation appears at most once; only OK goes on
     * to request permissions.
     */
    private final DialogInterface.OnClickListener mPermissionDialogListener = (dialog, which) -> {
        switch (which) {
            case DialogInterface.BUTTON_POSITIVE:// 确定
                PreferenceHelper.commitKeyValue(PreferenceHelper.KEY_LOCATION_PERMISSION_SHOWED, true);
                requestPermission();
                break;
            case DialogInterface.BUTTON_NEGATIVE:// 取消
                PreferenceHelper.commitKeyValue(PreferenceHelper.KEY_LOCATION_PERMISSION_SHOWED, true);
                break;
        }
    };

    public void bleStartScan() {
        LogUtils.d("bleStartScan");
        // The lists are emptied before the permission and scanner checks, so the list clears even
        // when no scan starts.
        mBtDeviceList.clear();
        mAvailDeviceList.clear();
        mAvailDeviceAdapter.notifyDataSetChanged();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            //再次判断是否已经获取蓝牙权限
            if (ActivityCompat.checkSelfPermission(requireContext(), Manifest.permission.BLUETOOTH_SCAN) != PackageManager.PERMISSION_GRANTED) {
                //没有蓝牙扫描权限，引导到设置页
                new AlertDialog.Builder(getContext())
                        .setTitle(R.string.hint).setMessage(R.string.request_bt_permission)
                        .setCancelable(false).setNegativeButton(android.R.string.cancel, null)
                        .setPositiveButton(R.string.go, (dialog, which) -> {
                            goIntentSetting(requireActivity());
                            dialog.dismiss();
                        }).create().show();
                return;
            }
        }
        if (mBluetoothLeScanner == null) {
            return;
        }
        // A null filter list reports every advertiser and leaves all filtering to the callback;
        // low-latency mode scans most often, at the highest power cost.
        ScanSettings settings = new ScanSettings.Builder()
                .setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY)
                .build();
        // The start waits 1000 ms; until it runs, isScanning stays false and the button still
        // shows the search icon.
        handler.postDelayed(() -> {
            mBluetoothLeScanner.startScan(null, settings, scanCallback);
            isScanning = true;
            mFloatingActionButton.setImageResource(R.drawable.ic_baseline_pause_24);
        }, 1000L);
    }

    public void bleStopScan() {
        LogUtils.d("bleStopScan");
        // With no scanner there is nothing to stop, and the queued stop timer is left in place.
        if (mBluetoothLeScanner == null) {
            return;
        }
        // A start still waiting out its 1 s delay and the 30 s stop timer go with the scan.
        handler.removeCallbacksAndMessages(null);
        mBluetoothLeScanner.stopScan(scanCallback);
        // Resets the toggle and restores the search icon, so the next button press starts a new
        // scan.
        isScanning = false;
        mFloatingActionButton.setImageResource(R.drawable.ic_baseline_search_24);
    }

    @Override
    public void onResume() {
        super.onResume();
        LogUtils.d("onResume");
        // Reloaded on every resume, so a change made in settings applies to results that arrive
        // afterwards.
        only_show_mew = (Boolean) PreferenceHelper.getValue(PreferenceHelper.KEY_DEVICE_FILTER, false);
    }

    @Override
    public void onPause() {
        LogUtils.d("onPause");
        super.onPause();
    }
    /**
     * 检查定位服务是否开启
     */
    private boolean requireLocation() {
        LogUtils.d("requireLocation: ");
        return requireLocationProvider();
    }
    private boolean requireLocationProvider() {
        LocationManager locationManager = (LocationManager) requireActivity().getSystemService(Context.LOCATION_SERVICE);
        // Either the GPS or the network provider being enabled is enough; only when both are off
        // is the user offered the location settings screen.
        if (!locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER) &&
                !locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
            LogUtils.e("location not enabled  requireLocationProvider ----------------");
            new AlertDialog.Builder(getContext())
                    .setTitle(R.string.hint)
                    .setMessage(R.string.request_location)
                    .setCancelable(false)
                    .setNegativeButton(android.R.string.cancel, null)
                    .setPositiveButton(R.string.go, (dialog, which) -> {
                        dialog.dismiss();
                        LogUtils.e("location not enabled  dismiss ----------------");
                        startActivity(new Intent(
                                Settings.ACTION_LOCATION_SOURCE_SETTINGS));
                    }).create().show();
            return false;
        } else {
            return true;
        }
    }

    /**
     * When fine location is missing, returns false after offering the app settings screen, and the
     * caller then drops the tap.
     */
    public boolean checkLocationPermission() {
        if (ActivityCompat.checkSelfPermission(requireContext(), Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            new AlertDialog.Builder(getContext())
                    .setTitle(R.string.hint)
                    .setMessage(R.string.request_location_permission)
                    .setCancelable(false)
                    .setNegativeButton(android.R.string.cancel, null)
                    .setPositiveButton(R.string.go, (dialog, which) -> {
                        goIntentSetting(requireActivity());
                        dialog.dismiss();
                    }).create().show();
            return false;
        } else {
            return true;
        }
    }

    /**
     * Opens this app's details page in system settings, where permissions can be granted; if it
     * cannot be started, the exception is only printed.
     */
    private static void goIntentSetting(Activity activity) {
        Intent intent = new Intent();
        intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        intent.setData(Uri.fromParts("package", activity.getPackageName(), null));
        try {
            activity.startActivity(intent);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns false when there is no Bluetooth manager or adapter, or when enable() reports
     * failure. Returns true when Bluetooth is already on or BLUETOOTH_CONNECT is not granted; in
     * the latter case no attempt is made to turn it on.
     */
    public boolean Ble_init() {
        BluetoothManager bluetoothManager = (BluetoothManager)requireActivity().getSystemService(Context.BLUETOOTH_SERVICE);
        if (bluetoothManager == null) {
            return false;
        }
        BluetoothAdapter bluetoothAdapter = bluetoothManager.getAdapter();
        if (bluetoothAdapter == null) {
            return false;
        }
        if (ActivityCompat.checkSelfPermission(requireContext(), Manifest.permission.BLUETOOTH_CONNECT) == PackageManager.PERMISSION_GRANTED) {
            if (!bluetoothAdapter.isEnabled()) {
                return bluetoothAdapter.enable(); //使用此方法开启蓝牙
            }
        }
        return true;
    }

    @Override
    public void onStart() {
        LogUtils.d("onStart");
        super.onStart();
        // The name filter field's visibility follows its setting every time the fragment starts.
        boolean show_name_filter = (boolean) PreferenceHelper.getValue(PreferenceHelper.KEY_DEVICE_NAME_FILTER, false);
        if (show_name_filter) mDeviceFilterEdit.setVisibility(View.VISIBLE);
        else mDeviceFilterEdit.setVisibility(View.GONE);

        boolean policy_agreed = (Boolean) PreferenceHelper.getValue(PreferenceHelper.KEY_POLICY_AGREED, false);
        // A failed enable only shows a toast, and the rest of onStart still runs.
        if (!Ble_init()) {
            Toast.makeText(requireContext(), R.string.bt_open_fail, Toast.LENGTH_SHORT).show();
        }

        // Starts automatically only when a scanner exists and the policy is agreed. It passes
        // false, so no location-permission prompt appears on its own.
        if (mBluetoothLeScanner != null && policy_agreed) {
            startScanDevice(false);
        }

        IntentFilter filter = new IntentFilter();
        filter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
        // Registered on every start and matched by the unregister in onStop.
        requireActivity().registerReceiver(mReceiver, filter);
    }

    @Override
    public void onStop() {
        LogUtils.d("onStop");
        // The receiver is removed first, then any running scan is stopped.
        requireActivity().unregisterReceiver(mReceiver);
        stopScanDevice();
        super.onStop();
    }

    @Override
    public void onDestroy() {
        LogUtils.d("SingleDeviceListFragment destroy");
        // Any device connected through the service is disconnected before the binding made in
        // onCreateView is released.
        if (mBluetoothLeService != null) {
            mBluetoothLeService.disconnectDevice();
        }
        requireActivity().unbindService(mServiceConnection);
        super.onDestroy();
    }
}
