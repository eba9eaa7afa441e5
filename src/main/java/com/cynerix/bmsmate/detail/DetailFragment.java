/*
 * Shows detail data for two batteries in two grids and keeps it current by polling the device.
 * While the fragment is resumed, a Timer fires every 500 ms and cycles through three requests: a
 * summary carrying the phone's clock, temperature 1 and voltage 1. Each request is posted to
 * mHandler, which sends the command through the shared ShareViewModel on the main thread. The view
 * model is observed as a java.util.Observable and reports new data with an integer code. update
 * forwards that code to the same handler, which restamps the matching title and refreshes that
 * grid's adapter.
 */
package com.cynerix.bmsmate.detail;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProvider;

import com.cynerix.bmsmate.DataParser;
import com.cynerix.bmsmate.R;
import com.cynerix.bmsmate.ShareViewModel;
import com.cynerix.bmsmate.utility.LogUtils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.Observable;
import java.util.Observer;
import java.util.Timer;
import java.util.TimerTask;

public class DetailFragment extends Fragment implements Observer {
    private ShareViewModel mShareViewModel;
    private DetailAdapter mAdapter, mAdapter2;
    /**
     * Lists for battery index 0 and index 1, taken from the view model and handed to the two grid
     * adapters.
     */
    private ArrayList<Integer> mDataList, mDataList2;
    private Timer mTimer;
    private SendTask mSendTask;
    private TextView mBatteryTitle, mBattery2Title;
    private View mBattery2;

    /**
     * Request codes share one handler switch with the UPDATE_ codes, so the two sets must not
     * overlap; SendTask only ever posts REQUEST_SUMMARY_1, REQUEST_T1 and REQUEST_V1.
     */
    private static final int REQUEST_T1 = 100, REQUEST_V1 = 101, REQUEST_T2 = 102, REQUEST_V2 = 103, REQUEST_SUMMARY_1 = 110;
    /**
     * Milliseconds: the first request goes 500 ms after start, then one every 500 ms, so each of
     * the three requests repeats every 1,500 ms.
     */
    private static final int REQUEST_DELAY = 500, REQUEST_PERIOD = 500;
    /**
     * Values that arrive as the observer argument; only these four change the screen, and the
     * handler ignores any other integer.
     */
    private static final int UPDATE_T1 = 2, UPDATE_V1 = 3, UPDATE_T2 = 12, UPDATE_V2 = 13;


    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container, Bundle savedInstanceState) {
        // get data
        mShareViewModel = new ViewModelProvider(requireActivity()).get(ShareViewModel.class);

        View view = inflater.inflate(R.layout.fragment_detail, container, false);
        GridView grid = view.findViewById(R.id.grid);
        mDataList = mShareViewModel.getDetailData(0);
        mAdapter = new DetailAdapter(getActivity(), R.layout.single_line_detail, mDataList);
        grid.setAdapter(mAdapter);

        GridView grid2 = view.findViewById(R.id.grid2);
        mDataList2 = mShareViewModel.getDetailData(1);
        mAdapter2 = new DetailAdapter(getActivity(), R.layout.single_line_detail, mDataList2);
        grid2.setAdapter(mAdapter2);

        mBatteryTitle = view.findViewById(R.id.battery1_title);
        mBattery2Title = view.findViewById(R.id.battery2_title);
        mBattery2 = view.findViewById(R.id.battery2);
        return view;
    }

    @Override
    public void onPause() {
        LogUtils.d("DetailFragment onPause");
        // The observer is removed first so no new update messages are queued while the fragment is
        // paused.
        mShareViewModel.deleteObserver(this);
        stopRequest();
        // Clears messages already posted by the timer or by update; because the timer is stopped
        // just before, nothing new is posted until onResume.
        mHandler.removeCallbacksAndMessages(null);
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        LogUtils.d("DetailFragment onResume");
        mShareViewModel.addObserver(this);
        startRequest();
    }

    private void startRequest() {
        // Cancels any running timer first so a repeated resume never leaves two timers polling.
        stopRequest();
        startTimer();
    }

    private void stopRequest() {
        stopTimer();
    }

    private void startTimer() {
        if (mTimer == null) {
            mTimer = new Timer();
        }
        if (mSendTask == null) {
            mSendTask = new SendTask();
        }
        // Timer.schedule rejects a task that was already scheduled or cancelled, which is why
        // stopTimer drops both references and fresh objects are created here.
        mTimer.schedule(mSendTask, REQUEST_DELAY, REQUEST_PERIOD);
    }

    private void stopTimer() {
        if (mTimer != null) {
            mTimer.cancel();
            mTimer = null;
        }
        if (mSendTask != null) {
            mSendTask.cancel();
            mSendTask = null;
        }
    }

    @Override
    public void update(Observable o, Object arg) {
        LogUtils.d("Detail Fragment update:" + arg);
        Message msg = new Message();
        // The argument must be an Integer; null or another type throws here, on the caller's
        // thread. Handling moves to the main-looper handler so views are only touched on the main
        // thread.
        msg.what = (int) arg;
        mHandler.sendMessage(msg);
    }

    class SendTask extends TimerTask {
        /**
         * Position in the request cycle 0 → 1 → 2 → 0; for example ticks at 500, 1000, 1500 and
         * 2000 ms send summary, T1, V1, summary.
         */
        int index = 0;

        @Override
        public void run() {
            Message msg = new Message();
            switch (index) {
                case 0:
                    msg.what = REQUEST_SUMMARY_1;
                    index++;
                    break;

                case 1:
                    msg.what = REQUEST_T1;
                    index++;
                    break;

                case 2:
                    msg.what = REQUEST_V1;
                    index = 0;
                    break;
            }
            mHandler.sendMessage(msg);
        }

    }

    /**
     * Bound to the main looper, so timer ticks and observer updates are both handled on the UI
     * thread in the order they were posted.
     */
    final Handler mHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            Date date = new Date();
            SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
            StringBuilder title = new StringBuilder();
            switch (msg.what) {
                case REQUEST_SUMMARY_1:
                    sendCommand();
                    break;
                case REQUEST_T1:
                    setRequestT1();
                    break;

                case REQUEST_T2:
                    setRequestT2();
                    break;

                case REQUEST_V1:
                    setRequestV1();
                    break;

                case REQUEST_V2:
                    setRequestV2();
                    break;

                case UPDATE_T1:
                case UPDATE_V1:
                    // The title becomes the caption followed by the time of handling, formatted as
                    // year-month-day hours:minutes:seconds in the default locale.
                    title.append(getString(R.string.battery_data_caption)).append(df.format(date));
                    mBatteryTitle.setText(title.toString());
                    mDataList = mShareViewModel.getDetailData(0);
                    mAdapter.notifyDataSetChanged();
                    break;

                case UPDATE_T2:
                case UPDATE_V2:
                    // The second battery's section is shown the first time its data arrives and is
                    // never hidden again here.
                    mBattery2.setVisibility(View.VISIBLE);
                    title.append(getString(R.string.battery_data_caption)).append(df.format(date));
                    mBattery2Title.setText(title.toString());
                    mDataList2 = mShareViewModel.getDetailData(1);
                    mAdapter2.notifyDataSetChanged();
                    break;
            }
        }
    };

    private void setRequestT1() {
        mShareViewModel.sendCommand((byte) DataParser.DATA_TYPE_TEMPERATURE);
    }

    private void setRequestV1() {
        mShareViewModel.sendCommand((byte) DataParser.DATA_TYPE_VOLTAGE);
    }

    private void setRequestT2() {
        mShareViewModel.sendCommand((byte) DataParser.DATA_TYPE_TEMPERATURE_2);
    }

    private void setRequestV2() {
        mShareViewModel.sendCommand((byte) DataParser.DATA_TYPE_VOLTAGE_2);
    }

    private void sendCommand() {
        // Frame layout: bytes 0–1 are the header, 2 the command type, 3 the count of the six clock
        // bytes at 4–9, and 10 the check value from DataParser.CalcCheck called with 2 and 8.
        byte[] cmd = new byte[11];
        cmd[0] = (byte) 0xeb;
        cmd[1] = (byte) 0x90;
        cmd[2] = DataParser.DATA_TYPE_SUMMARY;
        cmd[3] = 0x06;
        Calendar cal = Calendar.getInstance();
        // Clock fields use the default time zone; the year goes out as an offset from 2000 (2000 +
        // 7 becomes 7), and Calendar's zero-based month is shifted so January's 0 is sent as 1.
        cmd[4] = (byte) (cal.get(Calendar.YEAR) - 2000);
        cmd[5] = (byte) (cal.get(Calendar.MONTH) + 1);
        cmd[6] = (byte) (cal.get(Calendar.DAY_OF_MONTH));
        cmd[7] = (byte) (cal.get(Calendar.HOUR_OF_DAY));
        cmd[8] = (byte) (cal.get(Calendar.MINUTE));
        cmd[9] = (byte) (cal.get(Calendar.SECOND));

        cmd[10] = DataParser.CalcCheck(cmd, 2, 8);
        // Written directly as a characteristic, unlike the single-byte requests that go through
        // the view model's sendCommand.
        mShareViewModel.writeCharacteristic(cmd);
    }

}
