package com.cynerix.bmsmate.alarm;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;

import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProvider;

import com.cynerix.bmsmate.utility.LogUtils;
import com.cynerix.bmsmate.R;
import com.cynerix.bmsmate.ShareViewModel;

import java.util.ArrayList;
import java.util.Observable;
import java.util.Observer;

/**
 * A simple {@link Fragment} subclass showing the alarm grid.
 */
public class AlarmFragment extends Fragment implements Observer {
    private ShareViewModel mShareViewModel;
    private final ArrayList<Integer> mList = new ArrayList<>();
    private AlarmAdapter mAdapter;

    public AlarmFragment() {// Required empty public constructor

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Scoped to the activity, so fragments of the same activity share one ShareViewModel.
        mShareViewModel = new ViewModelProvider(requireActivity()).get(ShareViewModel.class);
        View view = inflater.inflate(R.layout.fragment_alarm, container, false);
        GridView grid = view.findViewById(R.id.grid);

        mAdapter = new AlarmAdapter(requireActivity(), R.layout.single_line_alarm, mList);
        grid.setAdapter(mAdapter);
        return view;
    }

    @Override
    public void onPause() {
        super.onPause();
        LogUtils.d("AlarmFragment onPause");
        mShareViewModel.deleteObserver(this);
    }

    @Override
    public void onResume() {
        super.onResume();
        LogUtils.d("AlarmFragment onResume");
        // The observer is added here and removed in onPause, so updates reach this fragment only
        // while it is resumed.
        mShareViewModel.addObserver(this);
    }

    @Override
    public void update(Observable o, Object arg) {
        LogUtils.d("AlarmData update");
        // onCreateView always runs before onResume, so mAdapter is already set when the first
        // update arrives. The alarms are summary entries 9 to 16; the list changes on the UI thread.
        requireActivity().runOnUiThread(() -> {
            mList.clear();
            for (Long alarm : mShareViewModel.getSummaryData(0).subList(9, 17)) {
                mList.add(alarm.intValue());
            }
            mAdapter.notifyDataSetChanged();
        });
    }
}
