/*
 * A province picker built on ListDialogFragment. It lists Province entries from the
 * "province_list" argument by name, keeps the base title (the tag it is shown with), and passes
 * the tapped province to a host that implements ProvinceSelectedListener.
 */
package com.brarolix.fragment;

import android.os.Bundle;

import com.brarolix.entity.Province;

import java.util.List;

/**
 * Picks a province from arg "province_list"; the host gets it through ProvinceSelectedListener.
 */
public class DialogSelectProvinceFragment extends ListDialogFragment<Province> {

    @Override
    protected List<Province> readList(Bundle args) {
        return args.getParcelableArrayList("province_list");
    }

    @Override
    protected String nameOf(Province item) {
        return item.name;
    }

    @Override
    protected void onPicked(Province item) {
        // The host is checked on each tap; one without the listener gets nothing, and the base
        // class dismisses the dialog either way.
        if (getActivity() instanceof ProvinceSelectedListener) {
            ((ProvinceSelectedListener) getActivity()).onProvinceSelected(item);
        }
    }

    public interface ProvinceSelectedListener {
        void onProvinceSelected(Province province);
    }
}
