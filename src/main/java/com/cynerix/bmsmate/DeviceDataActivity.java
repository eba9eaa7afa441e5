/*
 * Hosts the pages for a connected device and drives the reporting that starts once its Bluetooth
 * services are discovered. onStart registers a receiver for link-state actions and binds
 * BluetoothLeService, and onStop and onDestroy undo these steps. On ACTION_SERVICE_DISCOVERED the
 * receiver asks for the serial number and starts two timed loops. The diagnostic loop runs on a
 * private looper thread, drains ShareViewModel's diagnostic queue and posts each entry with
 * MessagePoster. The location check runs on the main thread and may post a fix with
 * LocationPoster; the bottom navigation and the view pager mirror each other by page index.
 */
package com.cynerix.bmsmate;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.view.MenuItem;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.ViewModelProvider;
import androidx.viewpager2.adapter.FragmentStateAdapter;
import androidx.viewpager2.widget.ViewPager2;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.cynerix.bmsmate.control.ControlFragment;
import com.cynerix.bmsmate.net.Constants;
import com.cynerix.bmsmate.net.LocationPoster;
import com.cynerix.bmsmate.net.MessagePoster;
import com.cynerix.bmsmate.summary.SummaryFragment;
import com.cynerix.bmsmate.update.UpdateFragment;
import com.cynerix.bmsmate.utility.LogUtils;
import com.cynerix.bmsmate.utility.PreferenceHelper;
import com.cynerix.bmsmate.utility.Utils;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Objects;

/**
 * Activity showing the data of a connected device in summary, control and update pages.
 */
public class DeviceDataActivity extends AppCompatActivity implements LocationListener {

    /**
     * Message codes: SEND_DIAGNOSTIC_MESSAGE goes to mHandler on looperThread, while
     * SEND_LOCATION_MESSAGE and REQUEST_VERSION go to mainHandler; onStop drops any pending ones.
     */
    private static final int SEND_DIAGNOSTIC_MESSAGE = 101;
    private static final int SEND_LOCATION_MESSAGE = 102;
    private static final int SEND_VERSION_MESSAGE = 11;
    private static final int REQUEST_VERSION = 103;
    /**
     * Intent extra holding the name shown in the toolbar; onCreate reads it, and a missing extra
     * leaves the label empty.
     */
    public static final String EXTRA_DEVICE_NAME = "EXTRA_DEVICE_NAME";
    private static final String GATT_UPDATE_PERMISSION = "com.cynerix.bmsmate.permission.GATT_UPDATE";
    /**
     * Last fix as "longitude,latitude" text, set in doReportLocation. It is static, so it outlives
     * this instance; onStop resets it to empty, which makes the next sendLocation look up a fix
     * whatever the check interval.
     */
    public static String mLocation = "";

    ShareViewModel mShareViewModel;
    private BluetoothLeService mBluetoothLeService;
    /**
     * Created once with the activity and handed to the adapter in this order, which fixes their
     * page indices as 0, 1 and 2.
     */
    private final SummaryFragment mSummaryFragment = new SummaryFragment();
    private final ControlFragment mControlFragment = new ControlFragment();
    private final UpdateFragment mUpdateFragment = new UpdateFragment();
    private BottomNavigationView mBottomNavigation;
    private ViewPager2 mViewPager;
    private TextView tvConnect;
    /**
     * Gate for the diagnostic loop; volatile because the receiver writes it on the main thread
     * while sendDiagnostic reads it on looperThread.
     */
    private volatile boolean mEnableDiagnostic = false;
    /**
     * Assigned inside looperThread's run, so it stays null until that thread has started and
     * prepared its looper.
     */
    private Handler mHandler;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_device_data);
        final String mDeviceName = getIntent().getStringExtra(EXTRA_DEVICE_NAME);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        Objects.requireNonNull(getSupportActionBar()).setDisplayHomeAsUpEnabled(true);
        mShareViewModel = new ViewModelProvider(this).get(ShareViewModel.class);
        TextView tv = toolbar.findViewById(R.id.tv_device);
        tv.setText(mDeviceName);
        tvConnect = toolbar.findViewById(R.id.tv_connect);

        mBottomNavigation = findViewById(R.id.nav_view);
        mBottomNavigation.setOnNavigationItemSelectedListener(mOnNavigationItemSelectedListener);

        mViewPager = findViewById(R.id.viewPager);
        ViewPagerAdapter adapter = new ViewPagerAdapter(getSupportFragmentManager(), getLifecycle());
        adapter.addFragment(mSummaryFragment);
        adapter.addFragment(mControlFragment);
        // Swiping is off, so pages change only through the bottom navigation.
        mViewPager.setUserInputEnabled(false);
        // Starts the thread that creates mHandler; the diagnostic messages later sent to mHandler
        // need this thread to be running.
        looperThread.start();

        adapter.addFragment(mUpdateFragment);
        mViewPager.setAdapter(adapter);
        // Keeps the bottom navigation selection in step when the page changes.
        mViewPager.registerOnPageChangeCallback(pageChangeCallback);
    }

    @Override
    protected void onStart() {
        super.onStart();
        LogUtils.d("Device Data Activity onStart");
        DataParser.initFrameControl();
        // Registered here and unregistered in onStop; the two calls must stay paired. Only senders
        // holding the app's signature permission (the service) reach it.
        registerReceiver(mBroadcastReceiver, makeGattUpdateIntentFilter(), GATT_UPDATE_PERMISSION, null);
        Intent gattServiceIntent = new Intent(this, BluetoothLeService.class);
        // BIND_AUTO_CREATE creates the service if needed; the binder arrives later in
        // mServiceConnection.onServiceConnected.
        bindService(gattServiceIntent, mServiceConnection, BIND_AUTO_CREATE);
    }

    @Override
    protected void onPause() {
        LogUtils.d("onPause: DeviceDataActivity");
        super.onPause();
    }

    @Override
    protected void onStop() {
        LogUtils.d("DeviceDataActivity onStop");
        // Pairs with the registerReceiver call in onStart.
        unregisterReceiver(mBroadcastReceiver);
        // Pending loop messages are dropped, so diagnostics and location checks stop while the
        // activity is stopped; a discovery broadcast after a restart schedules them again.
        mHandler.removeMessages(SEND_DIAGNOSTIC_MESSAGE);
        mainHandler.removeMessages(SEND_LOCATION_MESSAGE);
        mainHandler.removeMessages(REQUEST_VERSION);
        mainHandler.removeMessages(SEND_VERSION_MESSAGE);
        mLocation = "";
        super.onStop();
    }

    /**
     * Runs on the main thread. CONNECTING and CONNECTED both show the connecting text; the
     * connected text is set only once services are discovered, which is also when the first
     * command is sent.
     */
    private final BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            assert action != null;
            switch (action) {
                case BluetoothLeService.ACTION_STATE_CONNECTING:
                case BluetoothLeService.ACTION_STATE_CONNECTED:
                    LogUtils.d("ACTION_STATE_CONNECTED");
                    tvConnect.setText(R.string.state_connecting);
                    break;
                case BluetoothLeService.ACTION_STATE_DISCONNECTED:
                    tvConnect.setText(R.string.state_disconnected);
                    break;
                case BluetoothLeService.ACTION_SERVICE_DISCOVERED:
                    LogUtils.d("ACTION_SERVICE_DISCOVERED");
                    tvConnect.setText(R.string.state_connected);
                    // Requests the serial number first; sendDiagnostic and doReportLocation post
                    // nothing while getCurrSN is empty.
                    mShareViewModel.sendCommand((byte) DataParser.DATA_TYPE_SN);
                    mEnableDiagnostic = true;
                    ShareViewModel.setEnableRemote(true);
                    // The diagnostic loop starts after 500 ms on looperThread and the location
                    // check after 6000 ms on the main thread.
                    mHandler.sendEmptyMessageDelayed(SEND_DIAGNOSTIC_MESSAGE, 500);
                    mainHandler.sendEmptyMessageDelayed(SEND_LOCATION_MESSAGE, 6000);
                    break;
            }
        }
    };

    /**
     * Lists the four actions handled by mBroadcastReceiver; an action added to the switch has to
     * be added here as well, or it never arrives.
     */
    private IntentFilter makeGattUpdateIntentFilter() {
        final IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(BluetoothLeService.ACTION_STATE_CONNECTING);
        intentFilter.addAction(BluetoothLeService.ACTION_STATE_CONNECTED);
        intentFilter.addAction(BluetoothLeService.ACTION_STATE_DISCONNECTED);
        intentFilter.addAction(BluetoothLeService.ACTION_SERVICE_DISCOVERED);
        return intentFilter;
    }

    @Override
    protected void onDestroy() {
        LogUtils.d("on destroyed");
        // Disconnects the device before unbinding, so closing this screen ends the link.
        if (mBluetoothLeService != null) {
            mBluetoothLeService.disconnectDevice();
        }
        if (mServiceConnection != null) {
            unbindService(mServiceConnection);
        }
        // Quitting the looper stops further messages; interrupting the thread also ends a
        // sendDiagnostic blocked in take() with InterruptedException.
        mHandler.getLooper().quit();
        looperThread.interrupt();
        super.onDestroy();
    }

    // Code to manage Service lifecycle.
    private final ServiceConnection mServiceConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName componentName, IBinder service) {
            LogUtils.d("onServiceConnected");
            // The cast holds only for the in-process binder returned by BluetoothLeService.
            mBluetoothLeService = ((BluetoothLeService.LocalBinder) service).getService();
            // Covers a link that was already up when binding completed; the label and the
            // serial-number request repeat what the discovery branch of the receiver does.
            if (mShareViewModel.isConnect()) {
                tvConnect.setText(R.string.state_connected);
                mShareViewModel.sendCommand((byte) DataParser.DATA_TYPE_SN);
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            mBluetoothLeService = null;
        }
    };

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            LogUtils.d("home item clicked");
            // The up arrow goes through onBackPressed, so it also disconnects the device.
            onBackPressed();
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        // Disconnects after the default back handling, so returning to the list leaves no device
        // linked.
        super.onBackPressed();
        LogUtils.d("on onBackPressed");
        if (mBluetoothLeService != null) {
            mBluetoothLeService.disconnectDevice();
        }
        finish();
    }

    /**
     * Serves a fixed list of fragment instances by index. createFragment returns the stored
     * instance and getItemCount reads the list size, so the list has to be filled before
     * setAdapter.
     */
    static class ViewPagerAdapter extends FragmentStateAdapter {
        private final List<Fragment> mData = new ArrayList<>();

        public ViewPagerAdapter(@NonNull FragmentManager fragmentManager, Lifecycle lifecycle) {
            super(fragmentManager, lifecycle);
        }

        public void addFragment(Fragment fragment) {
            mData.add(fragment);
        }

        @NonNull
        @Override
        public Fragment createFragment(int position) {
            return mData.get(position);
        }

        @Override
        public int getItemCount() {
            return mData.size();
        }
    }

    /**
     * Maps each menu item to a page index without animation; the indices must match the order of
     * addFragment in onCreate. An unknown item returns false and leaves the selection unchanged.
     */
    private final BottomNavigationView.OnNavigationItemSelectedListener mOnNavigationItemSelectedListener = new BottomNavigationView.OnNavigationItemSelectedListener() {
        @Override
        public boolean onNavigationItemSelected(MenuItem item) {
            LogUtils.d("onNavigationItemSelected:" + mBottomNavigation.getSelectedItemId());
            switch (item.getItemId()) {
                case R.id.navigation_summary: {
                    mViewPager.setCurrentItem(0, false);
                    return true;
                }
                case R.id.navigation_control:
                    mViewPager.setCurrentItem(1, false);
                    return true;

                case R.id.navigation_update:
                    mViewPager.setCurrentItem(2, false);
                    return true;
            }
            return false;
        }
    };

    private final ViewPager2.OnPageChangeCallback pageChangeCallback = new ViewPager2.OnPageChangeCallback() {
        @Override
        public void onPageSelected(int position) {
            super.onPageSelected(position);
            // Picks the menu item at the same position, so menu order must match page order.
            // Setting the id runs the navigation listener again, which selects the same page.
            mBottomNavigation.setSelectedItemId(mBottomNavigation.getMenu().getItem(position).getItemId());
        }
    };

    /**
     * Runs on looperThread. With diagnostics on and a serial number known, it blocks in take()
     * until ShareViewModel queues a diagnostic string, then posts it on a new thread so the
     * network call does not hold the looper. It then queues itself again in 500 ms; with
     * diagnostics off nothing is queued, and the loop ends.
     */
    private void sendDiagnostic() {
        LogUtils.v("------------------ sendDiagnostic ------------------");
        LogUtils.v("sendDiagnostic: mShareViewModel.getSN():" + mShareViewModel.getCurrSN());
        if (mEnableDiagnostic) {
            try {
                if (!TextUtils.isEmpty(mShareViewModel.getCurrSN())) {
                    String diagnostic = mShareViewModel.getDiagnosticQueue().take();
                    Thread t = new Thread(new MessagePoster(DeviceDataActivity.this,
                            mShareViewModel.getCurrSN(), diagnostic));
                    t.start();
                }
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            // Drops a second loop started by another discovery, so one loop runs.
            mHandler.removeMessages(SEND_DIAGNOSTIC_MESSAGE);
            mHandler.sendEmptyMessageDelayed(SEND_DIAGNOSTIC_MESSAGE, 500);
        }
    }

    /**
     * Runs on the main thread. Looks up a fix when the check interval has passed or no fix is held
     * yet. It needs fine or coarse location permission and a network, and otherwise returns
     * without logging a reason for the permission case.
     */
    private void sendLocation() {
        LogUtils.d("------------------  sendLocation ------------------");
        if (intervalExpired(Constants.LOCATION_CHECK_INTERVAL) || TextUtils.isEmpty(mLocation)) {
            if (ActivityCompat.checkSelfPermission(DeviceDataActivity.this, android.Manifest.permission.ACCESS_FINE_LOCATION)
                    != PackageManager.PERMISSION_GRANTED &&
                    ActivityCompat.checkSelfPermission(DeviceDataActivity.this, android.Manifest.permission.ACCESS_COARSE_LOCATION)
                            != PackageManager.PERMISSION_GRANTED) {
                return;
            }
            if (!Utils.isNetworkAvailable(DeviceDataActivity.this)) {
                LogUtils.d("sendLocation: !isNetworkAvailable");
                return;
            }
            doReportLocation();
        } else {
            LogUtils.d("sendLocation: !interval expired");
        }
    }

    /**
     * Returns early if the passive, GPS and network providers are all off. Otherwise it walks the
     * enabled providers, registers this listener on each, and stops at the first one with a last
     * known fix. That fix becomes mLocation and is posted only with a serial number, and only when
     * the send interval has passed or the device moved past the distance gap.
     */
    private void doReportLocation() {
        LogUtils.d("doReportLocation: ");
        LocationManager locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        if(!locationManager.isProviderEnabled(LocationManager.PASSIVE_PROVIDER) &&
                !locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER) &&
                !locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)){
          return;
        }
        List<String> providerList = locationManager.getProviders(true);
        Location location = null;
        for (String provider : providerList) {
            LogUtils.d("provider:" + provider);
            // Asks for updates at most every 1000 ms and 100 m; the removeUpdates call below
            // cancels them before the method returns.
            locationManager.requestLocationUpdates(provider, 1000, 100, this);
            location = locationManager.getLastKnownLocation(provider);
            if (location == null) continue;
            mLocation = location.getLongitude() + "," + location.getLatitude();
            if (intervalExpired(Constants.LOCATION_SEND_INTERVAL) || distanceOutrange(location)) {
                String sn = mShareViewModel.getCurrSN();
                if (!TextUtils.isEmpty(sn)) {
                    Thread t = new Thread(new LocationPoster(DeviceDataActivity.this, sn, location));
                    t.start();
                }
            }
            LogUtils.d("Longitude, Latitude:" + location.getLongitude() + "," + location.getLatitude());
            // Only the first provider with a fix is used.
            break;
        }
        locationManager.removeUpdates(this);
    }

    /**
     * Compares now with the time saved under KEY_LAST_LOCATE_TIME, a key both sendLocation and
     * doReportLocation check with different intervals. With nothing saved, the default 1 makes
     * elapse nearly the whole epoch time in ms. Example: saved 1,000,000 and now 1,600,000 give an
     * elapse of 600,000, which expires an interval of 300,000 but not one of 900,000.
     */
    private boolean intervalExpired(int interval) {
        Calendar cal = Calendar.getInstance();
        long savedValid = (long) PreferenceHelper.getValue(PreferenceHelper.KEY_LAST_LOCATE_TIME, 1L);
        long now = cal.getTimeInMillis();
        long elapse = now - savedValid;
        LogUtils.d("intervalExpired: interval:" + interval + " elapse:" + elapse);
        return elapse > interval;
    }

    /**
     * Parses the saved "longitude,latitude" string split on LOCATION_FORMAT_DELIMITER and measures
     * the distance in meters with Location.distanceBetween, which takes latitude first. No saved
     * location counts as out of range. Example: saved 113.90,22.50 and new 113.91,22.50 lie about
     * 1028 m apart, so they count as out of range if the gap is smaller.
     */
    private boolean distanceOutrange(Location newLocation) {
        String savedLocation = PreferenceHelper.getString(PreferenceHelper.KEY_LAST_LOCATION, null);
        LogUtils.d("distanceOutrange savedLocation: " + savedLocation);
        LogUtils.d("distanceOutrange new location: " + newLocation.getLongitude() + "," + newLocation.getLatitude());
        if (TextUtils.isEmpty(savedLocation)) return true;
        String[] loc = savedLocation.split(Constants.LOCATION_FORMAT_DELIMITER);
        double saveLongitude = Double.parseDouble(loc[0]);
        double saveLatitude = Double.parseDouble(loc[1]);
        float[] results = new float[3];
        Location.distanceBetween(newLocation.getLatitude(), newLocation.getLongitude(),
                saveLatitude, saveLongitude, results);
        float distance = results[0];
        LogUtils.d("distance: " + distance);
        return distance > Constants.LOCATION_DISTANCE_GAP;
    }

    /**
     * Only logs; fixes are read with getLastKnownLocation instead.
     */
    @Override
    public void onLocationChanged(@NonNull Location location) {
        LogUtils.d("onLocationChanged: long: lat" + location.getLongitude() + "," + location.getLatitude());
    }

    /**
     * Background thread with its own looper; its run creates mHandler, which acts only on
     * SEND_DIAGNOSTIC_MESSAGE. Started in onCreate and stopped in onDestroy.
     */
    final Thread looperThread = new Thread(new Runnable() {
        @Override
        public void run() {
            Looper.prepare();
            mHandler = new Handler(Looper.myLooper()) {
                @Override
                public void handleMessage(Message msg) {
                    LogUtils.v("handleMessage");
                    if (msg.what == SEND_DIAGNOSTIC_MESSAGE) {
                        sendDiagnostic();
                    }
                }
            };
            Looper.loop();
        }
    });

    /**
     * Main-thread handler for the location check and the version request; REQUEST_VERSION sends
     * DATA_TYPE_VERSION through ShareViewModel.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(@NonNull android.os.Message msg) {
            super.handleMessage(msg);
            if (msg.what == SEND_LOCATION_MESSAGE) {
                sendLocation();
            } else if (msg.what == REQUEST_VERSION) {
                mShareViewModel.sendCommand((byte) DataParser.DATA_TYPE_VERSION);
            }
        }
    };

    /**
     * Switch for the diagnostic loop: false makes the next sendDiagnostic run queue nothing, which
     * ends the loop. Remote mode is set off on every call, whatever the argument.
     */
    public void enableDiagnostic(boolean enable) {
        mEnableDiagnostic = enable;
        ShareViewModel.setEnableRemote(false);
    }
}
