/*
 * Polls a battery management system for summary, temperature and voltage data and shows the
 * results on one screen. While the fragment is resumed, a Timer sends a request code to a
 * main-thread Handler every 500 ms after a 1 s delay. The codes rotate through summary,
 * temperature and voltage, and each handler case writes one command through the shared view model.
 * Update codes from the view model reach the same Handler through `update()`, which re-reads the
 * stored lists and redraws the matching views. `onPause` detaches the observer, cancels the timer
 * and drops queued messages, so nothing is requested or redrawn while paused.
 */
package com.cynerix.bmsmate.summary;

import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProvider;

import com.cynerix.bmsmate.DataParser;
import com.cynerix.bmsmate.ImageTextView;
import com.cynerix.bmsmate.Protocol;
import com.cynerix.bmsmate.R;
import com.cynerix.bmsmate.RoundProgressBar;
import com.cynerix.bmsmate.ShareViewModel;
import com.cynerix.bmsmate.utility.LogUtils;
import com.cynerix.bmsmate.utility.StringUtils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.Observable;
import java.util.Observer;
import java.util.Timer;
import java.util.TimerTask;

public class SummaryFragment extends Fragment implements Observer {
    /**
     * Delay before the first request and interval between requests, in milliseconds. Each of the
     * three request types repeats every 3 × 500 = 1500 ms.
     */
    private static final int REQUEST_DELAY = 1000;
    private static final int REQUEST_PERIOD = 500;

    /**
     * Message codes the timer sends to ask for data. The `UPDATE_*` codes below are matched
     * against what `update()` receives.
     */
    private static final int REQUEST_SUMMARY_1 = 100;
    private static final int REQUEST_2 = 101;
    private static final int REQUEST_T1 = 102;
    private static final int REQUEST_V1 = 103;
    private static final int UPDATE_1 = 1;
    private static final int UPDATE_2 = 11;
    private static final int UPDATE_T1 = 2;
    private static final int UPDATE_V1 = 3;

    /**
     * Summary list read from the view model. The drawing code expects at least 20 entries.
     */
    private ArrayList<Long> mDataList;
    private ArrayList<Long> mDataList2;
    /**
     * Shared by the temperature and voltage cases. Each refreshes it before drawing, so neither
     * relies on the other's read.
     */
    private ArrayList<Integer> mDetailDataList;

    private TextView mBatteryTitle;
    private TextView mBatterySN;
    private RoundProgressBar mBatteryBar;
    private ImageTextView mCurrent;
    private ImageTextView mBatteryVolt;
    private ImageTextView mChargeVolt;
    private TextView mInnerCode;
    private TextView mRestartTime;
    private TextView mTotalCharge;
    private TextView mDischargeMosStatus, mChargeMosStatus, mCurrentLimitMosStatus, mHeatStatus, mFanStatus;
    private TextView mDischargeMosAlarm, mChargeMosAlarm, mShortCircuitAlarm, mHeatAlarm;
    private TextView mTemperatureAlarm, mCurrentAlarm, mClockAlarm, mSocAlarm;
    private int mLastLevel = 0;
    /**
     * Eight slots, matching the eight indexes each update loop walks.
     */
    private final ImageTextView[] mVoltageViews = new ImageTextView[8];
    private final ImageTextView[] mTemperatureViews = new ImageTextView[8];

    // 无用
    private TextView mBattery2Title;
    private View mBattery2;
    private SummaryAdapter mAdapter;
    private SummaryAdapter mAdapter2;

    private ShareViewModel mShareViewModel;
    private Timer mTimer;
    private TimerTask mTimerTask;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Scoped to the activity, so the view model and its observers outlive this fragment's
        // view.
        mShareViewModel = new ViewModelProvider(requireActivity()).get(ShareViewModel.class);
        View view = inflater.inflate(R.layout.fragment_summary, container, false);

        // Read early but only drawn when an `UPDATE_1` message arrives.
        mDataList = mShareViewModel.getSummaryData(0);

        mBatteryTitle = view.findViewById(R.id.battery1_title);
        mBatterySN = view.findViewById(R.id.battery_sn);
        mBatteryBar = view.findViewById(R.id.battery_bar);
        // A new ring starts empty, so the next level is drawn on it even if unchanged.
        mLastLevel = 0;
        mBatteryVolt = view.findViewById(R.id.battery_volt);
        mChargeVolt = view.findViewById(R.id.charge_volt);
        mCurrent = view.findViewById(R.id.battery_current);
        mTotalCharge = view.findViewById(R.id.total_charge);
        mInnerCode = view.findViewById(R.id.inner_code);
        mRestartTime = view.findViewById(R.id.restart_count);
        mDischargeMosStatus = view.findViewById(R.id.discharge_mos_status);
        mChargeMosStatus = view.findViewById(R.id.charge_mos_status);
        mCurrentLimitMosStatus = view.findViewById(R.id.current_limit_mos_status);
        mHeatStatus = view.findViewById(R.id.heat_status);
        mFanStatus = view.findViewById(R.id.fan_status);
        mDischargeMosAlarm = view.findViewById(R.id.discharge_mos_alarm);
        mChargeMosAlarm = view.findViewById(R.id.charge_mos_alarm);
        mShortCircuitAlarm = view.findViewById(R.id.short_alarm);
        mHeatAlarm = view.findViewById(R.id.heat_alarm);
        mTemperatureAlarm = view.findViewById(R.id.temperature_alarm);
        mCurrentAlarm = view.findViewById(R.id.current_alarm);
        mClockAlarm = view.findViewById(R.id.clock_alarm);
        mSocAlarm = view.findViewById(R.id.soc_alarm);
        mVoltageViews[0] = view.findViewById(R.id.voltage1);
        mVoltageViews[1] = view.findViewById(R.id.voltage2);
        mVoltageViews[2] = view.findViewById(R.id.voltage3);
        mVoltageViews[3] = view.findViewById(R.id.voltage4);
        mVoltageViews[4] = view.findViewById(R.id.voltage5);
        mVoltageViews[5] = view.findViewById(R.id.voltage6);
        mVoltageViews[6] = view.findViewById(R.id.voltage7);
        mVoltageViews[7] = view.findViewById(R.id.voltage8);
        mTemperatureViews[0] = view.findViewById(R.id.temperature1);
        mTemperatureViews[1] = view.findViewById(R.id.temperature2);
        mTemperatureViews[2] = view.findViewById(R.id.temperature3);
        mTemperatureViews[3] = view.findViewById(R.id.temperature4);
        mTemperatureViews[4] = view.findViewById(R.id.temperature5);
        mTemperatureViews[5] = view.findViewById(R.id.temperature6);
        mTemperatureViews[6] = view.findViewById(R.id.temperature7);
        mTemperatureViews[7] = view.findViewById(R.id.temperature8);

        return view;
    }

    private void startRequest() {
        // Stops any running timer first, so a repeated resume does not leave two timers polling.
        stopTimer();
        startTimer();
    }

    private void stopRequest() {
        stopTimer();
    }

    @Override
    public void onStop() {
        LogUtils.d("SummaryFragment onStop");
        super.onStop();
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onPause() {
        LogUtils.d("SummaryFragment onPause");
        // The observer is removed before the queue is cleared, so no new update is queued onto a
        // handler that is being emptied.
        mShareViewModel.deleteObserver(this);
        stopTimer();
        // A null token removes every pending request and update message, so none runs against the
        // views after the pause.
        mHandler.removeCallbacksAndMessages(null);
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        LogUtils.d("SummaryFragment onResume");
        mShareViewModel.addObserver(this);
        startRequest();
    }

    /**
     * The null checks only succeed after `stopTimer()` has cleared both fields. A cancelled Timer
     * cannot schedule again, and a TimerTask can be scheduled only once, so each start needs fresh
     * objects.
     */
    private void startTimer() {
        if (mTimer == null)
            mTimer = new Timer();
        
        if (mTimerTask == null) {
            mTimerTask = new TimerTask() {
                // Position in the request rotation, touched only on the timer thread: 0 → summary,
                // 1 → temperature, 2 → voltage, then back to 0.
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
                    // The timer thread only posts codes. The Handler runs the actual writes and
                    // view changes on the main looper.
                    mHandler.sendMessage(msg);
                }
            };
        }

        mTimer.schedule(mTimerTask, REQUEST_DELAY, REQUEST_PERIOD);
    }

    private void stopTimer() {
        if (mTimer != null) {
            mTimer.cancel();
            mTimer = null;
        }
        if (mTimerTask != null) {
            mTimerTask.cancel();
            mTimerTask = null;
        }
    }

    /**
     * Handles two kinds of codes. `REQUEST_*` codes send a command. `UPDATE_*` codes stamp the
     * title with the current local time and redraw from the view model's latest data.
     */
    final Handler mHandler = new Handler(Looper.getMainLooper()){
        @Override
        public void handleMessage(@NonNull Message msg) {
            super.handleMessage(msg);
            Date date = new Date();
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
            StringBuilder sb = new StringBuilder();
            switch (msg.what) {
                case UPDATE_1:
                    sb.append(getString(R.string.battery_data_caption)).append(sdf.format(date));
                    mBatteryTitle.setText(sb.toString());
                    mDataList = mShareViewModel.getSummaryData(0);
                    updateSummary(mDataList);
                    break;
                case UPDATE_T1:
                    sb.append(getString(R.string.battery_data_caption)).append(sdf.format(date));
                    mBatteryTitle.setText(sb.toString());
                    mDetailDataList = mShareViewModel.getDetailData(0);
                    updateTemperatures(mDetailDataList);
                    break;
                case UPDATE_V1:
                    sb.append(getString(R.string.battery_data_caption)).append(sdf.format(date));
                    mBatteryTitle.setText(sb.toString());
                    mDetailDataList = mShareViewModel.getDetailData(0);
                    updateVoltages(mDetailDataList);
                    break;
                case REQUEST_SUMMARY_1:
                    sendCommand();
                    break;
                case REQUEST_T1:
                    setRequestT1();
                    break;
                case REQUEST_V1:
                    setRequestV1();
                    break;
            }

        }
    };


    @Override
    public void update(Observable o, Object arg) {
        LogUtils.d("SummaryData update:" + arg);
        Message msg = new Message();
        // The argument must be an Integer. The cast unboxes it into the message code, and the
        // message is posted so drawing happens on the main thread even if the notification does
        // not.
        msg.what = (int) arg;
        mHandler.sendMessage(msg);
    }

    private void sendCommand() {
        Calendar calendar = Calendar.getInstance();
        // The 11-byte frame has two header bytes, a type byte and a length of 6, then six
        // date-time bytes, then a check byte. The year is stored minus 2000 (2024 → 24), and the
        // month is shifted to start at 1 because Calendar months start at 0.
        byte[] command = {(byte) 0xeb, (byte) 0x90, DataParser.DATA_TYPE_SUMMARY, 6,
                (byte) (calendar.get(Calendar.YEAR) - 2000), (byte) (calendar.get(Calendar.MONTH) + 1),
                (byte) (calendar.get(Calendar.DATE)), (byte) (calendar.get(Calendar.HOUR_OF_DAY)),
                (byte) (calendar.get(Calendar.MINUTE)), (byte) (calendar.get(Calendar.SECOND)), 0x00};
        // The check byte fills the last slot, computed by `CalcCheck` with the arguments 2 and 8,
        // after all other bytes are set.
        command[10] = DataParser.CalcCheck(command, 2, 8);
        mShareViewModel.writeCharacteristic(command);
    }
    private void sendCommand2() {
        Calendar calendar = Calendar.getInstance();
        // Same frame as `sendCommand()`, but the type byte is `DATA_TYPE_SUMMARY_2`.
        byte[] command = {(byte) 0xeb, (byte) 0x90, DataParser.DATA_TYPE_SUMMARY_2, 6,
                (byte) (calendar.get(Calendar.YEAR) - 2000), (byte) (calendar.get(Calendar.MONTH) + 1),
                (byte) (calendar.get(Calendar.DATE)), (byte) (calendar.get(Calendar.HOUR_OF_DAY)),
                (byte) (calendar.get(Calendar.MINUTE)), (byte) (calendar.get(Calendar.SECOND)), 0x00};
        command[10] = DataParser.CalcCheck(command, 2, 8);
        mShareViewModel.writeCharacteristic(command);
    }

    private void setRequestT1() {
        // Unlike the summary request, these build no frame here. They pass only the data type to
        // the view model.
        mShareViewModel.sendCommand((byte) DataParser.DATA_TYPE_TEMPERATURE);
    }
    private void setRequestV1() {
        mShareViewModel.sendCommand((byte) DataParser.DATA_TYPE_VOLTAGE);
    }


    @Override
    public void onDestroy() {
        LogUtils.d("onDestroy");
        // Resets the activity-scoped parser when this fragment is destroyed, not merely paused.
        mShareViewModel.resetDataParser();
        super.onDestroy();
    }

    /**
     * Reads fixed positions in the list: 0 charge level, 1 to 3 current and two voltages in
     * tenths, 4 to 8 on/off states, 9 to 16 alarms, 17 restart count, 18 total charge, 19 the
     * inner code.
     */
    private void updateSummary(ArrayList<Long> values) {
        // 记录电池SN
        if (!StringUtils.isEmpty(mShareViewModel.getCurrSN()))
            mBatterySN.setText(mShareViewModel.getCurrSN());

        // The raw value is scaled by 2/5 and rounded. For example, 250 gives 100 and 30 gives 12,
        // which is below 15 and so turns the ring red.
        int level = Math.round(values.get(0) * 2.0f / 5);
        if (level < 15) {
            mBatteryBar.setCircleProgressColor(Color.RED);   //小于15%绘制红色
        } else {
            mBatteryBar.setCircleProgressColor(Color.GREEN);
        }
        // The ring only moves when the level changes, from the previous level to the new one.
        // mLastLevel starts at 0 with each new view.
        if (mLastLevel != level) {
            mBatteryBar.setProgress(mLastLevel, level);
            mLastLevel = level;
        }

        // Float division keeps one decimal: a raw 123 reads "12.3A".
        mCurrent.setText(values.get(1) / 10f + "A");
        mBatteryVolt.setText(values.get(2) / 10f + "V");
        mChargeVolt.setText(values.get(3) / 10f + "V");

        mInnerCode.setText(requireContext().getString(R.string.inner_code) + "  " +
                values.get(19));
        mRestartTime.setText(requireContext().getString(R.string.restart_count) + "  " +
                values.get(17) +
                requireContext().getString(R.string.unit_sec));
        // Long by int division truncates: a raw 1234 shows "12kWh", and 99 shows "0kWh".
        mTotalCharge.setText(values.get(18) / 100 + "kWh");

        updateMOSStatus(mDischargeMosStatus, values.get(4));
        updateMOSStatus(mChargeMosStatus, values.get(5));
        updateMOSStatus(mCurrentLimitMosStatus, values.get(6));
        updateMOSStatus(mHeatStatus, values.get(7));
        updateMOSStatus(mFanStatus, values.get(8));

        updateAlarmStatus(mDischargeMosAlarm, values.get(9));
        updateAlarmStatus(mChargeMosAlarm, values.get(10));
        updateAlarmStatus(mShortCircuitAlarm, values.get(11));
        updateAlarmStatus(mHeatAlarm, values.get(12));
        updateAlarmStatus(mTemperatureAlarm, values.get(13));
        updateAlarmStatus(mCurrentAlarm, values.get(14));
        updateAlarmStatus(mClockAlarm, values.get(15));
        updateAlarmStatus(mSocAlarm, values.get(16));
    }

    private void updateMOSStatus(TextView view, Long mosStatus) {
        // The Long is unboxed. Only 1 gives the green color; any other value is gray.
        if (mosStatus == 1) {
            view.setTextColor(requireContext().getColor(R.color.forestgreen));
        } else {
            view.setTextColor(Color.GRAY);
        }
    }

    private void updateAlarmStatus(TextView view, Long alarmStatus) {
        // Only 1 marks an alarm in red; every other value is gray.
        if (alarmStatus == 1) {
            view.setTextColor(Color.RED);
        } else {
            view.setTextColor(Color.GRAY);
        }
    }

    private void updateVoltages(ArrayList<Integer> values) {
        for (int i = 0; i < 8; i++) {
            // Entries 0 to 7 are divided by 1000 with float division, so 3312 shows "3.312V".
            mVoltageViews[i].setText(values.get(i) / 1000f + "V");
        }
    }

    private void updateTemperatures(ArrayList<Integer> values) {
        // Detail entries 8 to 15 hold temperatures and map to views 0 to 7 by subtracting 8.
        for (int i = 8; i < 16; i++) {
            // Only at the two film-temperature positions does a reading of exactly -40 show "-".
            // Everywhere else, -40 prints as a number.
            if ((i == Protocol.DetailIndex.FILM_TEMPERATURE1.ordinal() ||
                    i == Protocol.DetailIndex.FILM_TEMPERATURE2.ordinal()) && values.get(i) == -40) {
                mTemperatureViews[i - 8].setText("-");
            } else {
                mTemperatureViews[i - 8].setText(String.valueOf(values.get(i)) + "℃");
            }
        }
    }
}
