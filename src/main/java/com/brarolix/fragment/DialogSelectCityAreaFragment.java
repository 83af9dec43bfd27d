package com.brarolix.fragment;

import android.os.Bundle;

import com.brarolix.entity.City;

import java.util.List;

/**
 * Picks a city of the chosen province from arg "city_list"; the host gets it through CitySelectedListener.
 */
public class DialogSelectCityAreaFragment extends ListDialogFragment<City> {

    @Override
    protected List<City> readList(Bundle args) {
        return args.getParcelableArrayList("city_list");
    }

    @Override
    protected String nameOf(City item) {
        return item.name;
    }

    @Override
    protected void onPicked(City item) {
        if (getActivity() instanceof CitySelectedListener) {
            ((CitySelectedListener) getActivity()).onCitySelected(item);
        }
    }

    public interface CitySelectedListener {
        void onCitySelected(City city);
    }
}
