/*
 * Builds the settings screen: wires its rows to update checks, in-app web pages, cache clearing
 * and a switch that is saved straight to preferences. Three hidden gestures share one five-tap
 * detector: five taps within 1.5 seconds toggle the global server address, toggle a device-name
 * filter preference, or open the activation-code dialog. An AppUpdater is created with each view
 * and is driven both by the update row and by a download-complete receiver. That receiver is
 * registered in onStart and unregistered in onStop, so it only listens while the fragment is
 * visible.
 */
package com.cynerix.bmsmate.setting;

import android.app.AlertDialog;
import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.SystemClock;
import android.provider.Settings;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.SwitchCompat;
import androidx.fragment.app.Fragment;

import com.cynerix.bmsmate.R;
import com.cynerix.bmsmate.net.AppUpdater;
import com.cynerix.bmsmate.net.Constants;
import com.cynerix.bmsmate.utility.Base64Calc;
import com.cynerix.bmsmate.utility.PreferenceHelper;

import java.util.Arrays;
import java.util.HashSet;

public class SettingFragment extends Fragment implements View.OnClickListener, CompoundButton.OnCheckedChangeListener {

    /**
     * Window in milliseconds that all CLICK_COUNT taps of a hidden gesture must fall within.
     */
    private static final long TIME = 1500L;
    private static final int CLICK_COUNT = 5;
    /**
     * Created in onCreateView and then used by checkUpdate and by downloadReceiver, which only
     * runs after onStart and so after the view exists.
     */
    private AppUpdater appUpdater;

    /**
     * Hidden gesture on the filter label that flips Constants.IP between the server and local
     * addresses for the whole app.
     */
    private final View.OnClickListener changeIPListener = new View.OnClickListener() {
        final long[] mHints = new long[CLICK_COUNT];

        @Override
        public void onClick(View v) {
            // Sliding window of the last five tap times: shift everything left one slot, then
            // store the newest tap at the end.
            System.arraycopy(mHints, 1, mHints, 0, mHints.length - 1);
            mHints[mHints.length - 1] = SystemClock.uptimeMillis();
            // A zero in the oldest slot means fewer than five taps since the last reset. For
            // example, taps at t, t+300, t+600, t+900 and t+1200 ms fire, because 1200 ≤ 1500, but
            // if the first tap was at t-400 the span is 1600 and nothing happens.
            if (mHints[0] == 0 || (SystemClock.uptimeMillis() - mHints[0]) > TIME) {
                return;
            }
            final String prefIP = Constants.SERVER_IP;
            // Any value other than the server address, not only LOCAL_IP, switches back to the
            // server.
            if (Constants.IP.equals(prefIP)) {
                Constants.IP = Constants.LOCAL_IP;
                Toast.makeText(getContext(), R.string.ip_change_local, Toast.LENGTH_SHORT).show();
            } else {
                Constants.IP = prefIP;
                Toast.makeText(getContext(), R.string.ip_change_server, Toast.LENGTH_SHORT).show();
            }
            // Clearing the window means the next trigger needs five fresh taps, instead of firing
            // again on the sixth.
            Arrays.fill(mHints, 0);
        }
    };

    /**
     * Same five-tap detector, attached to the filter label, toggling KEY_DEVICE_NAME_FILTER. That
     * is a different preference from KEY_DEVICE_FILTER, which the visible switch controls.
     */
    private final View.OnClickListener filterViewListener = new View.OnClickListener() {
        final long[] mHints = new long[CLICK_COUNT];

        @Override
        public void onClick(View v) {
            System.arraycopy(mHints, 1, mHints, 0, mHints.length - 1);
            mHints[mHints.length - 1] = SystemClock.uptimeMillis();
            if (mHints[0] == 0 || (SystemClock.uptimeMillis() - mHints[0]) > TIME) {
                return;
            }
            // Stored as a Boolean with false as the default when unset, so the first trigger turns
            // the filter on; there is no toast for this toggle.
            Boolean on = (Boolean) PreferenceHelper.getValue(PreferenceHelper.KEY_DEVICE_NAME_FILTER, false);
            if (on) {
                PreferenceHelper.commitKeyValue(PreferenceHelper.KEY_DEVICE_NAME_FILTER, false);
            } else {
                PreferenceHelper.commitKeyValue(PreferenceHelper.KEY_DEVICE_NAME_FILTER, true);
            }
            Arrays.fill(mHints, 0);
        }
    };

    /**
     * Same five-tap detector on the version label; it opens the activation dialog instead of
     * changing any state.
     */
    private final View.OnClickListener activationListener = new View.OnClickListener() {
        final long[] mHints = new long[CLICK_COUNT];

        @Override
        public void onClick(View v) {
            System.arraycopy(mHints, 1, mHints, 0, mHints.length - 1);
            mHints[mHints.length - 1] = SystemClock.uptimeMillis();
            if (mHints[0] == 0 || (SystemClock.uptimeMillis() - mHints[0]) > TIME) {
                return;
            }
            showActivationInputDialog();
            Arrays.fill(mHints, 0);
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_setting, container, false);
        // Reading this app's own package info should not fail; if it does, the version label keeps
        // its layout text and gets no tap listener.
        try {
            PackageInfo packageInfo = requireContext().getPackageManager().getPackageInfo(requireContext().getPackageName(), 0);
            TextView version = view.findViewById(R.id.version);
            version.setText(getString(R.string.app_version) + packageInfo.versionName);
            version.setOnClickListener(activationListener);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        TextView filterTab = view.findViewById(R.id.filter_text);
        filterTab.setOnClickListener(filterViewListener);
        SwitchCompat filterSwitch = view.findViewById(R.id.filter);
        // The switch is seeded from the saved value before its listener is attached, so setting
        // the initial state does not write the preference back.
        Boolean showOnlyMew = (Boolean) PreferenceHelper.getValue(PreferenceHelper.KEY_DEVICE_FILTER, false);
        filterSwitch.setChecked(showOnlyMew);
        filterSwitch.setOnCheckedChangeListener(this);
        view.findViewById(R.id.app_check_update).setOnClickListener(this);
        view.findViewById(R.id.term_of_service).setOnClickListener(this);
        view.findViewById(R.id.privacy_policy).setOnClickListener(this);
        view.findViewById(R.id.clear_cache).setOnClickListener(this);
        view.findViewById(R.id.app_guide).setOnClickListener(this);
        // A new updater per view creation, tied to the hosting activity.
        appUpdater = new AppUpdater(requireActivity());
        return view;
    }

    @Override
    public void onStart() {
        super.onStart();
        // Every ACTION_DOWNLOAD_COMPLETE broadcast makes the updater re-check its download status;
        // this must stay paired with the unregister in onStop.
        requireActivity().registerReceiver(downloadReceiver,
                new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE));
    }

    @Override
    public void onStop() {
        // Unregistering before super.onStop mirrors onStart and keeps the receiver from outliving
        // the visible fragment.
        requireActivity().unregisterReceiver(downloadReceiver);
        super.onStop();
    }

    /**
     * Single click handler for every row registered with this, dispatched on view id.
     */
    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.app_check_update) {
            checkUpdate();
        } else if (id == R.id.app_guide) {
            showGuide();
        } else if (id == R.id.term_of_service) {
            showTerms();
        } else if (id == R.id.privacy_policy) {
            showPrivacy();
        } else if (id == R.id.version) {
            showActivationInputDialog();
        } else if (id == R.id.clear_cache) {
            clearCache();
        }
    }

    private void showBatterySN() {
        View dialog = View.inflate(requireContext(), R.layout.dialog_sn_list, null);
        TextView sn = dialog.findViewById(R.id.content);
        StringBuilder builder = new StringBuilder();
        HashSet<String> snSet = PreferenceHelper.getSNSet();
        if (snSet.size() > 0) {
            for (String item : snSet) {
                builder.append(Base64Calc.decode(item));
                builder.append("\n");
            }
            sn.setText(builder.toString());
        } else {
            sn.setText(R.string.no_battery_list);
        }
        new AlertDialog.Builder(getActivity())
                .setView(dialog)
                .setPositiveButton(android.R.string.ok, null)
                .setNegativeButton(android.R.string.copy, (dialogInterface, which) -> {
                    ClipboardManager clipboard = (ClipboardManager) requireActivity().getSystemService(Context.CLIPBOARD_SERVICE);
                    clipboard.setText(sn.getText());
                })
                .create().show();
    }

    /**
     * Receiver registered with the activity in onStart; it defers all handling to the updater.
     */
    private final BroadcastReceiver downloadReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            appUpdater.checkStatus();
        }
    };

    /**
     * The true flag is passed through to AppUpdater.update, whose meaning lives in that class.
     */
    private void checkUpdate() {
        appUpdater.update(true);
    }

    private void showGuide() {
        Intent guideIntent = new Intent(getActivity(), WebViewActivity.class);
        guideIntent.putExtra(WebViewActivity.TYPE, WebViewActivity.GUIDE);
        startActivity(guideIntent);
    }

    /**
     * The three page launchers differ only in the TYPE extra, which WebViewActivity turns into a
     * bundled asset page.
     */
    private void showTerms() {
        Intent termIntent = new Intent(getActivity(), WebViewActivity.class);
        termIntent.putExtra(WebViewActivity.TYPE, WebViewActivity.TERMS);
        startActivity(termIntent);
    }

    private void showPrivacy() {
        Intent privacyIntent = new Intent(getActivity(), WebViewActivity.class);
        privacyIntent.putExtra(WebViewActivity.TYPE, WebViewActivity.PRIVACY);
        startActivity(privacyIntent);
    }

    /**
     * Empties the store behind PreferenceHelper, including the filter flags and the saved
     * activation code, then confirms with a toast.
     */
    private void clearCache() {
        PreferenceHelper.clear();
        Toast.makeText(requireActivity(), R.string.clear_cache, Toast.LENGTH_SHORT).show();
    }

    /**
     * Only the filter switch uses this fragment as its checked-change listener, so every change is
     * saved under KEY_DEVICE_FILTER.
     */
    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        PreferenceHelper.commitKeyValue(PreferenceHelper.KEY_DEVICE_FILTER, isChecked);
    }

    /**
     * Shows the device's ANDROID_ID so it can be copied, and lets the user save an activation code
     * typed against it.
     */
    public void showActivationInputDialog() {
        final String phoneSN = Settings.Secure.getString(requireContext().getContentResolver(), Settings.Secure.ANDROID_ID);
        View pwdInputDialog = View.inflate(getContext(), R.layout.dialog_input_activation_pwd, null);
        TextView snText = pwdInputDialog.findViewById(R.id.phone_serial);
        // phone_sn_message is a format string whose placeholder receives the ANDROID_ID.
        snText.setText(String.format(getString(R.string.phone_sn_message), phoneSN));
        EditText pwdInputText = pwdInputDialog.findViewById(R.id.input_activation_pwd);
        new androidx.appcompat.app.AlertDialog.Builder(requireContext())
                .setView(pwdInputDialog)
                .setPositiveButton(R.string.save, (dialog, which) -> {
                    String inputPWD = pwdInputText.getText().toString();
                    // Saved under a literal key rather than a PreferenceHelper constant; commit
                    // writes synchronously, and an empty input is stored as an empty string.
                    PreferenceHelper.setEditor("extra_activation_code", inputPWD).commit();
                })
                .setNeutralButton(android.R.string.copy, (dialog, which) -> {
                    ClipboardManager clipboard = (ClipboardManager) requireContext().getSystemService(Context.CLIPBOARD_SERVICE);
                    if (null != clipboard) {
                        try {
                            clipboard.setPrimaryClip(clipboard.getPrimaryClip());
                            // The copy button places the ANDROID_ID on the clipboard as plain text
                            // with an empty label.
                            ClipData mClipData = ClipData.newPlainText("", phoneSN);
                            clipboard.setPrimaryClip(mClipData);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                })
                .create()
                .show();
    }
}
