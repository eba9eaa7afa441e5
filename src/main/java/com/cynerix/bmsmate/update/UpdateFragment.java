/*
 * Shows the battery's version and runs a firmware update. On resume it listens to the shared
 * ShareViewModel and asks the battery for its version. The model's notifications, which may arrive
 * on any thread, are passed as messages to a main-thread handler, which fills in the version text
 * or shows the update result. The update button checks the server on a worker thread, downloads a
 * patch through HexUpdater and queues it for sending. Listening stops on pause, and any pending
 * messages are dropped then.
 */
package com.cynerix.bmsmate.update;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProvider;

import com.cynerix.bmsmate.DataParser;
import com.cynerix.bmsmate.R;
import com.cynerix.bmsmate.ShareViewModel;
import com.cynerix.bmsmate.net.HexRequest;
import com.cynerix.bmsmate.net.HexUpdater;
import com.cynerix.bmsmate.utility.FileHelper;
import com.cynerix.bmsmate.utility.LogUtils;
import com.cynerix.bmsmate.utility.StringUtils;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Observable;
import java.util.Observer;

/**
 * Firmware update page: shows the battery's version, asks the server for a patch matching it and
 * sends a verified patch to the battery, one queued frame at a time.
 */
public class UpdateFragment extends Fragment implements Observer {
    /**
     * Largest piece of the patch written at once.
     */
    private static final int CHUNK_SIZE = 20;
    private ShareViewModel mShareViewModel;
    private TextView tvVersion;

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mShareViewModel = new ViewModelProvider(requireActivity()).get(ShareViewModel.class);
        View view = inflater.inflate(R.layout.fragment_update, container, false);
        tvVersion = view.findViewById(R.id.tv_version);
        view.findViewById(R.id.btn_update).setOnClickListener(v -> checkPatch());
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        mShareViewModel.addObserver(this);
        // The reply arrives later as a DATA_TYPE_VERSION notification, which mHandler handles.
        mShareViewModel.sendCommand((byte) DataParser.DATA_TYPE_VERSION);
    }

    @Override
    public void onPause() {
        mShareViewModel.deleteObserver(this);
        // Drops notifications still queued, so none of them touches the views after the page is
        // paused.
        mHandler.removeCallbacksAndMessages(null);
        super.onPause();
    }

    @Override
    public void update(Observable o, Object arg) {
        // arg carries the data type that changed; anything other than an Integer makes the cast
        // throw.
        Message msg = new Message();
        msg.what = (int) arg;
        mHandler.sendMessage(msg);
    }

    final Handler mHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(@NonNull Message msg) {
            // A message can still arrive after the fragment is detached, and the views and
            // getString need it attached.
            if (!isAdded()) return;
            if (msg.what == DataParser.DATA_TYPE_VERSION) {
                String[] version = mShareViewModel.getVersion();
                // version[0] and version[1] fill the two slots of the version_str format;
                // checkPatch sends version[1] as the software version.
                tvVersion.setText(String.format(getString(R.string.version_str), version[0], version[1]));
            } else if (msg.what == DataParser.DATA_TYPE_UPDATE_FIRMWARE) {
                showResult(mShareViewModel.getRecFirmBlock());
            }
        }
    };

    private void checkPatch() {
        final String sn = mShareViewModel.getCurrSN();
        // Both values come from the battery's earlier version reply; until that reply arrives, the
        // update is refused with a toast.
        final String version = mShareViewModel.getVersion()[1];
        if (StringUtils.isEmpty(sn) || StringUtils.isEmpty(version)) {
            Toast.makeText(getContext(), R.string.no_version_read, Toast.LENGTH_SHORT).show();
            return;
        }
        mShareViewModel.showLoadingDialog(requireContext());
        final Activity activity = requireActivity();
        // The server check and the download block, so they run off the main thread; the loading
        // dialog is hidden on the UI thread whatever the outcome.
        new Thread(() -> {
            HexUpdater updater = new HexUpdater(activity);
            updater.checkUpdate(new HexRequest(sn, version));
            if (updater.isFileDownloadOk()) {
                // The patch is queued only when the download reports success, and it is read from
                // patch.bin in the hex folder.
                sendPatch(FileHelper.hexPath() + "patch.bin");
            }
            activity.runOnUiThread(mShareViewModel::hideLoadingDialog);
        }).start();
    }

    /**
     * Start frame EB 90 15 04 with the patch length (4 bytes, little-endian) and its check, then
     * the patch itself in pieces of at most CHUNK_SIZE bytes.
     */
    private void sendPatch(String path) {
        byte[] patch;
        try {
            patch = Files.readAllBytes(Paths.get(path));
        } catch (IOException e) {
            LogUtils.e(e.toString());
            return;
        }
        byte[] start = {(byte) 0xeb, (byte) 0x90, (byte) DataParser.DATA_TYPE_UPDATE_FIRMWARE, 4,
                (byte) patch.length, (byte) (patch.length >> 8), (byte) (patch.length >> 16),
                (byte) (patch.length >> 24), 0};
        // The last byte holds DataParser.CalcCheck over the frame, called with arguments 2 and 6.
        // For a 45-byte patch the frame is EB 90, then the type, 04, 2D 00 00 00, then the check.
        start[8] = DataParser.CalcCheck(start, 2, 6);
        mShareViewModel.enqueueMessage(start);
        // The patch follows in order, each piece queued as its own message: 45 bytes go out as 20,
        // 20 and 5.
        for (int i = 0; i < patch.length; i += CHUNK_SIZE) {
            mShareViewModel.enqueueMessage(Arrays.copyOfRange(patch, i, Math.min(i + CHUNK_SIZE, patch.length)));
        }
    }

    /**
     * The battery's answer EB 90 15 01 <1 ok, 0 failed> <check> heads the firmware block.
     */
    private void showResult(ArrayList<Byte> block) {
        // Blocks that are too short or carry another type are ignored, so no toast appears for
        // them.
        if (block.size() < 5 || block.get(2) != DataParser.DATA_TYPE_UPDATE_FIRMWARE) {
            return;
        }
        // A byte 4 of 1 means success; any other value reports failure.
        Toast.makeText(getContext(), block.get(4) == 1 ? R.string.update_success : R.string.update_fail,
                Toast.LENGTH_SHORT).show();
    }
}
