/*
 * A grade picker built on ListDialogFragment. It lists Grade entries from the "grades" argument by
 * their resName, titles the dialog from a string resource, and passes the tapped grade to a host
 * that implements GradeSelectedListener.
 */
package com.brarolix.fragment;

import android.os.Bundle;

import com.brarolix.R;
import com.brarolix.entity.Grade;

import java.util.List;

/**
 * Picks a grade from arg "grades" (the site grade list); the host gets it through GradeSelectedListener.
 */
public class DialogSelectGradeFragment extends ListDialogFragment<Grade> {

    @Override
    protected List<Grade> readList(Bundle args) {
        return args.getParcelableArrayList("grades");
    }

    /**
     * Replaces the base title, which would be the fragment's tag, with a fixed string resource.
     */
    @Override
    protected String title() {
        return getString(R.string.please_select_grade);
    }

    @Override
    protected String nameOf(Grade item) {
        return item.resName;
    }

    @Override
    protected void onPicked(Grade item) {
        // A host without the listener gets no callback; the base class still dismisses the dialog
        // after the tap.
        if (getActivity() instanceof GradeSelectedListener) {
            ((GradeSelectedListener) getActivity()).onGradeSelected(item);
        }
    }

    public interface GradeSelectedListener {
        void onGradeSelected(Grade grade);
    }
}
