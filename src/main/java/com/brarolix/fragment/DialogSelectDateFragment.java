package com.brarolix.fragment;

import android.os.Bundle;

import java.util.List;

/**
 * Picks one number (year, month or day) from arg "data"; the host gets it with arg "type"
 * (0 year, 1 month, 2 day) through SelectedListener.
 */
public class DialogSelectDateFragment extends ListDialogFragment<Integer> {

    @Override
    protected List<Integer> readList(Bundle args) {
        return args.getIntegerArrayList("data");
    }

    @Override
    protected String nameOf(Integer item) {
        return String.valueOf(item);
    }

    @Override
    protected void onPicked(Integer item) {
        if (getActivity() instanceof SelectedListener) {
            ((SelectedListener) getActivity()).onSelected(item, getArguments().getInt("type"));
        }
    }

    public interface SelectedListener {
        void onSelected(int data, int type);
    }
}
