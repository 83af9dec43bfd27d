/*
 * A floating list of IFilter entries, placed at a given window position, for picking one filter
 * value. The opener passes the entries, a filter type and x/y in the arguments and sets a
 * FilterSelectedListener. onCreate reads the arguments, onViewCreated binds the list, and onResume
 * positions and sizes the window. A tap hands the entry and the stored type to the listener and
 * then dismisses.
 */
package com.brarolix.fragment;

import android.app.Dialog;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.brarolix.R;
import com.brarolix.entity.IFilter;

import java.util.List;

/**
 * A popup list of filter entries (args "filters", "filter_type", "x", "y"); the tapped entry goes to the
 * FilterSelectedListener with the filter type it was opened with.
 */
public class DialogFilterFragment<T extends IFilter> extends DialogFragment implements AdapterView.OnItemClickListener {
    /**
     * Set only through setFilterSelectedListener, not taken from the host activity; without it, a
     * tap just dismisses.
     */
    private FilterSelectedListener mCallback;
    private List<IFilter> mFilters;
    private int mFilterType;
    private int mLocationX;
    private int mLocationY;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        // A missing list leaves mFilters null, and the list then gets no adapter.
        mFilters = args.getParcelableArrayList(IFilter.FILTER);
        mFilterType = args.getInt(IFilter.FILTER_TYPE);
        // A missing "x" or "y" reads as 0, which puts the popup at the top-left corner.
        mLocationX = args.getInt("x");
        mLocationY = args.getInt("y");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);
        return inflater.inflate(R.layout.fragment_dialog_filter, container, false);
    }

    @Override
    public void onResume() {
        super.onResume();
        DisplayMetrics displayMetrics = getResources().getDisplayMetrics();
        Dialog dialog = getDialog();
        Window window = dialog.getWindow();
        // A transparent window background, so only the layout's own background shows.
        window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        WindowManager.LayoutParams params = window.getAttributes();
        params.x = mLocationX;
        params.y = mLocationY;
        // With START | TOP gravity, x and y are offsets from the top-left edge, which lets the
        // opener align the popup under a given point.
        params.gravity = Gravity.START | Gravity.TOP;
        // Half the screen width and 40 percent of its height, truncated to int: a 1080 x 1920
        // screen gives 540 x 768 pixels.
        window.setLayout((int) (displayMetrics.widthPixels * 0.5), (int) (displayMetrics.heightPixels * 0.4));
        // Applies the position and gravity written into params above to the window.
        window.setAttributes(params);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        ListView listView = (ListView) view.findViewById(R.id.list_view);
        if (mFilters != null) {
            listView.setAdapter(new ArrayAdapter<IFilter>(getActivity(), R.layout.item_dialog_filter, R.id.tv_content, mFilters) {
                @Override
                public View getView(int position, View convertView, ViewGroup parent) {
                    View v = super.getView(position, convertView, parent);
                    ((TextView) v.findViewById(R.id.tv_content)).setText(getItem(position).getName());
                    return v;
                }
            });
            listView.setOnItemClickListener(this);
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        if (mCallback != null) {
            // The type from the arguments is passed back so one listener can tell which filter
            // category the entry belongs to.
            mCallback.onFilterSelected((IFilter) parent.getItemAtPosition(position), mFilterType);
        }
        dismiss();
    }

    /**
     * Must be called by the opener, since the listener is not found in any other way.
     */
    public void setFilterSelectedListener(FilterSelectedListener listener) {
        mCallback = listener;
    }

    public interface FilterSelectedListener {
        void onFilterSelected(IFilter filter, int filterType);
    }
}
