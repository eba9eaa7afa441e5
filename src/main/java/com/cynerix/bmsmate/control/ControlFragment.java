/*
 * Drives the device control screen: buttons send force-start, force-shut, version, record and
 * serial-number requests to the connected battery through the shared ShareViewModel, and a dialog
 * runs battery activation. The fragment observes the view model; update turns each notification
 * code into a Message on the main-thread handler, which refreshes text views or shows toasts.
 * Activation first asks a server through ActivationCheckPoster, whose reply comes back through
 * handlerCheckResult. Only on an accepted reply is the activation frame written to the device, and
 * the device's answer later triggers ActivationRecordPoster. The observer is attached in onResume
 * and detached in onPause.
 */
package com.cynerix.bmsmate.control;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.provider.Settings;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProvider;

import com.cynerix.bmsmate.DataParser;
import com.cynerix.bmsmate.DeviceDataActivity;
import com.cynerix.bmsmate.R;
import com.cynerix.bmsmate.ShareViewModel;
import com.cynerix.bmsmate.net.ActivationCheckPoster;
import com.cynerix.bmsmate.net.ActivationRecordPoster;
import com.cynerix.bmsmate.net.NetCallback;
import com.cynerix.bmsmate.utility.LogUtils;
import com.cynerix.bmsmate.utility.PreferenceHelper;

import java.nio.charset.StandardCharsets;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeFormatterBuilder;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Locale;
import java.util.Observable;
import java.util.Observer;

/**
 * Acts as click listener for the screen's buttons, observer of the view model and callback target
 * for the server check.
 */
public class ControlFragment extends Fragment implements View.OnClickListener, Observer, NetCallback {
    /**
     * Outcomes the server may report; handlerCheckResult looks for these names as substrings of
     * the raw reply text.
     */
    public enum CheckResult {
        FAIL,
        SUCCESS,
        SPECIAL_SUCCESS,
        EXCEED_COUNT,
        OUT_REGION,
        OTHER
    }

    /**
     * Each code serves both as the command byte sent through sendCommand and as the what value the
     * handler switches on; the REQUEST codes are only posted locally to trigger the matching send.
     */
    private final static int MESSAGE_REQUEST_RECORD = 0x6a;
    private final static int MESSAGE_REQUEST_RECORD_2 = 0x74;
    private final static int MESSAGE_DATA_VERSION = 5;
    private final static int MESSAGE_DATA_RECORD = 6;
    private final static int MESSAGE_DATA_RECORD_2 = 16;

    private static final int MESSAGE_DATA_SN = 7;
    private static final int MESSAGE_DATA_SN_2 = 0x11;
    private static final int MESSAGE_REQUEST_SN = 0x6b;
    private static final int MESSAGE_REQUEST_SN_2 = 0x75;

    /**
     * Notification codes for a control reply; update decides whether it is a success or a failure.
     */
    private final static int MESSAGE_CONTROL = 20;
    private final static int MESSAGE_CONTROL_2 = 30;

    private static final int MESSAGE_ACTIVATION_CHECK_DONE = 1000;
    private static final int MESSAGE_OPERATION_DONE = 0x57;
    private static final int MESSAGE_DATA_ACTIVATION = 8;
    /**
     * The 15-byte start and shut frames are built as 6 header bytes, 8 zero password bytes and a
     * final checksum byte. The static arrays keep the last frame sent, so update can recognise an
     * echoed reply.
     */
    private static final byte[] START_COMMAND = new byte[] {(byte) 0xEB, (byte) 0x90, (byte) 0x14, (byte) 0x0A, (byte) 0xCC, (byte) 0x33};
    private static final byte[] mStartMessage = new byte[15];
    private static final byte[] SHUT_COMMAND = new byte[] {(byte) 0xEB, (byte) 0x90, (byte) 0x14, (byte) 0x0A, (byte) 0xAA, (byte) 0x55};
    private static final byte[] mShutMessage = new byte[15];

    private static final int SEQUENCE_REQUEST_DELAY = 50;
    private ShareViewModel mShareViewModel;
    private EditText snInput;
    private TextView tvRecord, tvSN, tvVersion,tvFM;

    /**
     * Failure text indexed by the status byte of a control reply; any index outside 0..3 falls
     * back to command_fail_15.
     */
    final int[] failReason = new int[]{R.string.command_fail_0, R.string.command_fail_1, R.string.command_fail_2, R.string.command_fail_3};
    /**
     * Filled from the dialog and later read by sendActivateCommand and both posters, so it must
     * hold exactly six characters before they run.
     */
    private String mActivationCode="";

    /**
     * Decides whether the server check can be skipped and the activation frame sent at once.
     */
    public boolean checkPasswordPassed() {
        String storedPwd = PreferenceHelper.getString("extra_activation_code", "");
        LogUtils.d("storedPwd set:" + !storedPwd.isEmpty() + "mBatSN:" + mBatSN);
        // With no stored code the method returns false, so the server check always runs.
        if (storedPwd.isEmpty()) {
            return false;
        }
        String calcPwd = "calcPwd";
        LogUtils.d("calcPwd" + "   " + calcPwd);
        return calcPwd.equals(storedPwd);
    }

    private byte[] calcUnlockPassword(byte[] SNBytes) {
        byte[] password = new byte[8];
        Calendar nowTime = Calendar.getInstance();
        byte nowHour = (byte) (nowTime.get(Calendar.YEAR) - 2000);
        byte nowMinute = (byte) (nowTime.get(Calendar.MONTH) + 1);
        byte nowSecond = (byte) nowTime.get(Calendar.DAY_OF_MONTH);
        byte checkOneByte = (byte) ~nowHour;
        checkOneByte ^= nowMinute;
        checkOneByte ^= nowSecond;
        System.arraycopy(SNBytes, 0, password, 0, 8);
        for (int i = 0; i < 8; i++) {
            password[i] ^= checkOneByte;
            password[i] &= 0x0F;
            password[i] += 0x41;
        }
        return password;
    }

    /**
     * Binds buttons to this fragment, shows the current serial and reads ANDROID_ID as the phone
     * identifier that both server posters send.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mShareViewModel = new ViewModelProvider(requireActivity()).get(ShareViewModel.class);
        View view = inflater.inflate(R.layout.fragment_control, container, false);
        view.findViewById(R.id.btn_force_start).setOnClickListener(this);
        view.findViewById(R.id.btn_force_shut).setOnClickListener(this);
        view.findViewById(R.id.btn_version).setOnClickListener(this);
        view.findViewById(R.id.btn_record).setOnClickListener(this);

        snInput = view.findViewById(R.id.input_sn);

        tvRecord = view.findViewById(R.id.tv_record);
        tvVersion = view.findViewById(R.id.tv_version);
        view.findViewById(R.id.get_sn).setOnClickListener(this);
        tvSN = view.findViewById(R.id.tv_sn);
        tvSN.setText(mShareViewModel.getCurrSN());
        TextView activate_button = view.findViewById(R.id.activate_button);
        activate_button.setVisibility(View.VISIBLE);
        activate_button.setOnClickListener(activateBatteryListener);

        mPhoneSN = Settings.Secure.getString(requireContext().getContentResolver(), Settings.Secure.ANDROID_ID);

        return view;
    }

    @Override
    public void onPause() {
        super.onPause();
        LogUtils.d("ControlFragment onPause");
        mShareViewModel.deleteObserver(this);
        handler.removeCallbacksAndMessages(null);
    }

    @Override
    public void onResume() {
        super.onResume();
        LogUtils.d("ControlFragment onResume");
        if (!TextUtils.isEmpty(mShareViewModel.getCurrSN()))
            setSNText();
        mShareViewModel.addObserver(this);
    }

    /**
     * Runs the server check on a new thread; the poster receives this fragment as callback and
     * reports through handlerCheckResult.
     */
    public void sendCheckMessage() {
        LogUtils.d("sendCheckMessage" + "---------------" + Thread.currentThread());
        new Thread(new ActivationCheckPoster(getActivity(), mBatSN, mPhoneSN,
                DeviceDataActivity.mLocation, mActivationCode, this)).start();
    }

    /**
     * Reports a successful activation to the server on a new thread; no reply is handled here.
     */
    public void sendRecordMessage() {
        LogUtils.d("sendRecordMessage" + "---------------" + Thread.currentThread());
        new Thread(new ActivationRecordPoster(getActivity(), mBatSN, mPhoneSN,
                DeviceDataActivity.mLocation, mActivationCode)).start();
    }

    /**
     * Battery serial used for activation, set only in setSNText; it stays empty until a serial has
     * been read.
     */
    private String mBatSN = "";
    private String mPhoneSN = "";
    /**
     * Activation entry point, which refuses to open the dialog until location, phone identifier
     * and battery serial are all known.
     */
    private final View.OnClickListener activateBatteryListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (TextUtils.isEmpty(DeviceDataActivity.mLocation)) {
                Toast.makeText(getContext(), getString(R.string.no_location_message), Toast.LENGTH_SHORT).show();
                return;
            }
            if (TextUtils.isEmpty(mPhoneSN)) {
                Toast.makeText(getContext(), getString(R.string.no_phone_sn), Toast.LENGTH_SHORT).show();
                return;
            }
            if (TextUtils.isEmpty(mBatSN)) {
                Toast.makeText(getContext(), getString(R.string.no_bat_sn), Toast.LENGTH_SHORT).show();
                return;
            }

            // The dialog is not cancelable by touching outside, so it closes only through its
            // buttons.
            View showView = View.inflate(getContext(), R.layout.dialog_activate_battery, null);
            TextView dialogMessage = showView.findViewById(R.id.dialog_message);
            final EditText editCode = showView.findViewById(R.id.input_activation_code);
            dialogMessage.setText(getString(R.string.battery_sn) + mBatSN);
            final AlertDialog alertDialog = new AlertDialog.Builder(getContext())
                    .setView(showView).setTitle(R.string.activate_battery)
                    .setCancelable(false)//点击空白处是否消失
                    .setNegativeButton(android.R.string.cancel, null)
                    .setPositiveButton(android.R.string.ok, null).create();
            alertDialog.show();
            // The positive button is fetched after show(), because AlertDialog creates its buttons
            // then. Replacing its listener keeps the dialog open while the code is invalid.
            Button positiveBtn = alertDialog.getButton(DialogInterface.BUTTON_POSITIVE);
            positiveBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    mActivationCode = editCode.getText().toString();
                    // Exactly six characters are required because sendActivateCommand copies six
                    // bytes from the code.
                    if (mActivationCode.length() != 6) {
                        editCode.setError(getString(R.string.input_correct_code));
                        return;
                    } else {
                        // A stored code that matches skips the server and writes the frame
                        // directly; otherwise the server decides.
                        if (!checkPasswordPassed()) {
                            sendCheckMessage();
                        } else {
                            sendActivateCommand();
                        }
                    }
                    alertDialog.dismiss();
                }
            });
        }
    };

    /**
     * Called by ActivationCheckPoster from its worker thread, so every toast is posted to the UI
     * thread. Any reply matching none of the listed names shows the generic error.
     */
    @Override
    public void handlerCheckResult(String result) {
        LogUtils.d("handlerCheckResult:" + Thread.currentThread() + " result:  " + result);
        if (result.contains(CheckResult.SUCCESS.name()) || result.contains(CheckResult.SPECIAL_SUCCESS.name())) {
            //激活成功
            sendActivateCommand();
        } else if (result.contains(CheckResult.OUT_REGION.name())) {
            //超出区域
            requireActivity().runOnUiThread(() -> Toast.makeText(getContext(), R.string.out_of_range, Toast.LENGTH_SHORT).show());
        } else if (result.contains(CheckResult.EXCEED_COUNT.name())) {
            //激活数量，超出范围
            requireActivity().runOnUiThread(() -> Toast.makeText(getContext(), R.string.exceed_count, Toast.LENGTH_SHORT).show());
        } else {
            requireActivity().runOnUiThread(() -> Toast.makeText(getContext(), R.string.other_error, Toast.LENGTH_SHORT).show());
        }
    }

    /**
     * Builds an 11-byte frame: four header bytes, the six code bytes, then a checksum in the last
     * byte.
     */
    private void sendActivateCommand() {
        LogUtils.d("sendActivateCommand");
        byte[] command = new byte[11];
        command[0] = (byte) 0xEB;
        command[1] = (byte) 0x90;
        command[2] = (byte) 0x8;
        command[3] = (byte) 0x6;
        // For a six-character ASCII code this yields exactly six bytes; only the first six bytes
        // are copied.
        byte[] activate = mActivationCode.getBytes(StandardCharsets.UTF_8);
        //激活码
        command[4] = activate[0];
        command[5] = activate[1];
        command[6] = activate[2];
        command[7] = activate[3];
        command[8] = activate[4];
        command[9] = activate[5];
        // The checksum byte is cleared first so the frame holds no stale value at that position
        // during the checksum step.
        command[10] = (byte) 0x00;
        command[10] = DataParser.CalcCheck(command, 2, 8);
        mShareViewModel.writeCharacteristic(command);
    }

    /**
     * Runs when the device answers the activation frame. A stored reply starting with "1" counts
     * as success and triggers the record post; anything else shows the failure toast.
     */
    void handleActivationCommand() {
        String mActivateBuf = mShareViewModel.getActivationCode();
        LogUtils.d("handleActivationCommand:" + mActivateBuf);
        if (mActivateBuf.startsWith("1")) {
            Toast.makeText(getContext(), R.string.activation_success, Toast.LENGTH_SHORT).show();
            sendRecordMessage();
        } else {
            Toast.makeText(getContext(), R.string.activation_fail, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Rebuilds the shared start frame in place each time. Because update compares replies against
     * this array, a reply equal to it is shown as success.
     */
    private void forceStartDevice() {
        byte[] unlockPwd = new byte[8];
        Arrays.fill(unlockPwd, (byte) 0x00);
        System.arraycopy(START_COMMAND, 0, mStartMessage, 0, START_COMMAND.length);
        System.arraycopy(unlockPwd, 0, mStartMessage, START_COMMAND.length, unlockPwd.length);
        // DataParser.CalcCheck computes the checksum over part of the frame, and the result goes
        // into byte 14.
        byte checksum = DataParser.CalcCheck(mStartMessage, 2, 0xC);
        mStartMessage[mStartMessage.length - 1] = checksum;
        LogUtils.printTagHexArray("forceStart Message", mStartMessage);
        mShareViewModel.writeCharacteristic(mStartMessage);
        showToast(getString(R.string.command_send));
    }

    /**
     * Same layout as the start frame but with SHUT_COMMAND as header; the result stays in
     * mShutMessage for comparison in update.
     */
    private void forceShutDevice() {
        byte[] unlockPwd = new byte[8];
        Arrays.fill(unlockPwd, (byte) 0x00);
        System.arraycopy(SHUT_COMMAND, 0, mShutMessage, 0, SHUT_COMMAND.length);
        System.arraycopy(unlockPwd, 0, mShutMessage, SHUT_COMMAND.length, unlockPwd.length);
        byte checksum = DataParser.CalcCheck(mShutMessage, 2, 0xC);
        mShutMessage[mShutMessage.length - 1] = checksum;
        LogUtils.printTagHexArray("forceShut Message", mShutMessage);
        mShareViewModel.writeCharacteristic(mShutMessage);
        showToast(getString(R.string.command_send));
    }

    /**
     * Goes through the handler so the send happens on the main looper; MESSAGE_REQUEST_RECORD
     * leads to getRecordByIndex(1).
     */
    private void getRecord() {
        handler.sendEmptyMessage(MESSAGE_REQUEST_RECORD);
    }

    /**
     * Index 1 sends command 6 and index 2 sends command 16; any other index sends nothing.
     */
    private void getRecordByIndex(int number) {
        if (number == 1) {
            mShareViewModel.sendCommand((byte) MESSAGE_DATA_RECORD);
        } else if (number == 2) {
            mShareViewModel.sendCommand((byte) MESSAGE_DATA_RECORD_2);
        }
    }

    /**
     * Turns the view model's record table into date lines. Each row holds groups of five ints
     * (year after 2000, month, day, hour, minute), up to three groups for each of two rows, as
     * dataString is sized.
     */
    private void setRecordText() {
        StringBuilder showBuilder = new StringBuilder("");
        int[][] record = mShareViewModel.getRecord();
        String[][] dataString = new String[2][3];
        // Lenient yy-M-d H:m parsing with the two-digit year read as 20yy; for example
        // {23,5,7,9,3} formats to "23-05-07 09:03" and re-parses to 2023-05-07 09:03.
        DateTimeFormatter formatterFromT = new DateTimeFormatterBuilder()
                .appendPattern("yy-M-d H:m")
                .parseLenient()
                .toFormatter();
        for (int i = 0; i < record.length; i++) {
            for (int j = 0; j < record[0].length; j += 5) {
                // A year below 20 is replaced by -1, which formats as "-1" and makes the later
                // parse fail, so that slot counts as unset. This also changes the view model's
                // array in place.
                if (record[i][j] < 20) record[i][j] = -1;
                dataString[i][j / 5] = String.format(Locale.US, "%02d-%02d-%02d %02d:%02d",
                        record[i][j], record[i][j + 1], record[i][j + 2], record[i][j + 3], record[i][j + 4]);
            }
        }
        // Each parsed date is reformatted as yyyy-MM-dd HH:mm and placed into the record_str entry
        // for its column.
        DateTimeFormatter formatterStr = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm");
        String[] recordArray = getResources().getStringArray(R.array.record_str);
        for (int i = 0; i < record.length; i++) {
            for (int j = 0; j < 3; j++) {
                try {
                    dataString[i][j] = LocalDateTime.parse(dataString[i][j], formatterFromT).format(formatterStr);
                    showBuilder.append(String.format(recordArray[j], dataString[i][j]));
                } catch (Exception e) {
                    LogUtils.e(e.toString());
                    // Only the very first slot shows a "not set" line when it fails; failed later
                    // slots are left out of the text.
                    if (i + j == 0) {
                        dataString[i][j] = getString(R.string.not_set);
                        showBuilder.append(String.format(recordArray[j], dataString[i][j]));
                    }
                }
            }
        }
        tvRecord.setText(showBuilder.toString());
    }

    /**
     * Sends command 5; the version text is filled when notification 5 comes back through update.
     */
    private void getVersion() {
        mShareViewModel.sendCommand((byte) MESSAGE_DATA_VERSION);
    }

    /**
     * Shows the first two entries of the version array in the version_str template.
     */
    private void setVersionText() {
        String[] version = mShareViewModel.getVersion();
        String showString = String.format(getString(R.string.version_str), version[0], version[1]);
        tvVersion.setText(showString);
    }

    /**
     * Routes the five button ids to their actions; unknown ids are ignored.
     */
    @Override
    public void onClick(View v) {
        LogUtils.d("onClick");
        switch (v.getId()) {
            case R.id.btn_force_shut:
                forceShutDevice();
                break;
            case R.id.btn_force_start:
                forceStartDevice();
                break;
            case R.id.btn_record:
                getRecord();
                break;
            case R.id.btn_version:
                getVersion();
                break;
            case R.id.get_sn:
                getSN();
                break;
            default:
                break;
        }
    }

    /**
     * The label shows SN[0], while mBatSN is taken from getCurrSN, so activation uses the latter
     * value.
     */
    private void setSNText() {
        String[] SN = mShareViewModel.getSN();
        mBatSN = mShareViewModel.getCurrSN();
        String snString = getString(R.string.battery_sn) + SN[0];
        tvSN.setText(snString);
    }

    /**
     * Starts the serial request through the handler; MESSAGE_REQUEST_SN leads to getSNByIndex(1).
     */
    private void getSN() {
        handler.sendEmptyMessage(MESSAGE_REQUEST_SN);
    }

    /**
     * Index 1 sends command 7 and index 2 sends command 0x11; any other index sends nothing.
     */
    private void getSNByIndex(int number) {
        if (number == 1) {
            mShareViewModel.sendCommand((byte) MESSAGE_DATA_SN);
        } else if (number == 2) {
            mShareViewModel.sendCommand((byte) MESSAGE_DATA_SN_2);
        }
    }

    /**
     * Called by the view model with an Integer code; the cast throws if arg is anything else. All
     * UI work is passed to the handler.
     */
    @Override
    public void update(Observable o, Object arg) {
        LogUtils.d("control fragment update:" + arg);
        Message message = new Message();
        message.what = (int) arg;
        // A control reply equal to the last start or shut frame is turned into
        // MESSAGE_OPERATION_DONE. Otherwise its byte 4 becomes arg1, the failure index.
        if (MESSAGE_CONTROL == message.what || MESSAGE_CONTROL_2 == message.what) {
            byte[] controlMessage = mShareViewModel.getControlMessage();
            if (!Arrays.equals(mShutMessage, controlMessage) &&
                    !Arrays.equals(mStartMessage, controlMessage)) {
                // The byte is signed, so values 0x80 and above become negative and fall back to
                // the generic failure text.
                message.arg1 = controlMessage[4];
            } else {
                message.what = MESSAGE_OPERATION_DONE;
            }
        }
        handler.sendMessage(message);
    }

    /**
     * Runs on the main looper, so views and toasts are touched on the UI thread whatever thread
     * posted the message.
     */
    @SuppressLint("HandlerLeak")
    final Handler handler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(@NonNull Message msg) {
            super.handleMessage(msg);
            // Messages that arrive after the fragment is detached are dropped, because getString
            // and getContext need an attached host.
            if (!isAdded()) return;
            switch (msg.what) {
                case MESSAGE_DATA_VERSION:
                    setVersionText();
                    break;
                case MESSAGE_DATA_RECORD:
                case MESSAGE_DATA_RECORD_2:
                    setRecordText();
                    break;
                case MESSAGE_DATA_ACTIVATION:
                    handleActivationCommand();
                    break;
                case MESSAGE_DATA_SN:
                case MESSAGE_DATA_SN_2:
                    setSNText();
                    break;
                case MESSAGE_REQUEST_RECORD:
                    getRecordByIndex(1);
                    break;
                case MESSAGE_REQUEST_RECORD_2:
                    getRecordByIndex(2);
                    break;
                case MESSAGE_REQUEST_SN:
                    getSNByIndex(1);
                    break;
                case MESSAGE_REQUEST_SN_2:
                    getSNByIndex(2);
                    break;
                case MESSAGE_CONTROL:
                case MESSAGE_CONTROL_2:
                    String failString;
                    // The range check guards failReason; for example arg1 = 2 shows
                    // command_fail_2, while arg1 = 7 shows command_fail_15.
                    if (msg.arg1 >= 0 && msg.arg1 < failReason.length) {
                        failString = getString(failReason[msg.arg1]);
                    } else
                        failString = getString(R.string.command_fail_15);
                    showToast(String.format(getString(R.string.command_fail), failString));
                    break;
                case MESSAGE_OPERATION_DONE:
                    showToast(getString(R.string.command_ok));
                    break;
            }
        }
    };

    /**
     * Shows a short toast centred on screen, used for command sent, success and failure messages.
     */
    private void showToast(String toastString) {
        Toast toastCustom = Toast.makeText(getContext(), toastString, Toast.LENGTH_SHORT);
        toastCustom.setGravity(Gravity.CENTER_VERTICAL | Gravity.CENTER_HORIZONTAL, 0, 0);
        toastCustom.show();
    }
}
