/*
 * Shows the ClassCategory list from the "data" argument as a dialog and reports the tapped entry
 * to the host activity. onAttach takes the activity as listener if it implements CategoryListener,
 * onCreate reads the arguments, onViewCreated binds the list, and onResume sizes the window. A tap
 * calls the listener, if any, and then dismisses.
 */
package com.brarolix.fragment;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.brarolix.R;
import com.brarolix.entity.ClassCategory;

import java.util.List;

/**
 * 班级状态选择：a list of the categories passed as "data"; the tapped one goes to the host
 * activity's CategoryListener, then the dialog dismisses itself.
 */
public class DialogClassCategoryFragment extends DialogFragment implements AdapterView.OnItemClickListener {
    /**
     * Stays null when the host activity does not implement CategoryListener; taps then only close
     * the dialog.
     */
    private CategoryListener mCallback;
    private List<ClassCategory> mCategories;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        if (activity instanceof CategoryListener) {
            mCallback = (CategoryListener) activity;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Arguments must be set before the dialog is shown. A missing "data" key leaves
        // mCategories null, and the list then gets no adapter.
        mCategories = getArguments().getParcelableArrayList("data");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Requested here because the dialog's content view is not set yet, and the no-title
        // feature can only be requested before that happens.
        getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);
        return inflater.inflate(R.layout.fragment_dialog_class_category, container, false);
    }

    @Override
    public void onResume() {
        super.onResume();
        DisplayMetrics displayMetrics = getResources().getDisplayMetrics();
        Dialog dialog = getDialog();
        // Overrides the dialog's default width with two thirds of the screen, multiplying before
        // dividing in integer math. On a 1080-pixel-wide screen that is 1080 * 2 / 3 = 720 pixels;
        // the height wraps the content.
        dialog.getWindow().setLayout(displayMetrics.widthPixels * 2 / 3, ViewGroup.LayoutParams.WRAP_CONTENT);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        ListView listView = (ListView) view.findViewById(R.id.list_view);
        if (mCategories != null) {
            listView.setAdapter(new ArrayAdapter<ClassCategory>(getActivity(), R.layout.item_select_class_category,
                    R.id.tv_content, mCategories) {
                @Override
                public View getView(int position, View convertView, ViewGroup parent) {
                    // ArrayAdapter would fill tv_content with toString(); setting the name
                    // afterwards makes the row text independent of ClassCategory.toString().
                    View v = super.getView(position, convertView, parent);
                    ((TextView) v.findViewById(R.id.tv_content)).setText(getItem(position).name);
                    return v;
                }
            });
            listView.setOnItemClickListener(this);
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        if (mCallback != null) {
            // The adapter returns the same object that mCategories holds at that position.
            mCallback.onItemSelected((ClassCategory) parent.getItemAtPosition(position));
        }
        // Dismisses whether or not a listener was found.
        dismiss();
    }

    public interface CategoryListener {
        void onItemSelected(ClassCategory category);
    }
}
