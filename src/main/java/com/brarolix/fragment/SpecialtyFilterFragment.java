/*
 * Pops up a borderless dialog anchored at a screen point, lists specialties as expandable groups
 * with child entries, and reports the one the user taps. The caller must pass arguments: a
 * serializable List<Specialty> under DATA plus integer "x" and "y" offsets, which onCreate reads
 * and onResume applies to the window. onViewCreated binds the list to FilterAdapter. The click
 * callbacks hand the chosen Specialty to the SpecialtyListener and then dismiss the dialog. The
 * listener comes from the host activity in onAttach or from setFilterSelectedListener.
 */
package com.brarolix.fragment;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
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
import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.TextView;

import com.brarolix.R;
import com.brarolix.entity.Specialty;

import java.util.List;

public class SpecialtyFilterFragment extends DialogFragment
        implements AdapterView.OnItemClickListener,
        ExpandableListView.OnChildClickListener,
        ExpandableListView.OnGroupClickListener {
    /**
     * Argument key for the list of specialties shown as groups.
     */
    public static final String DATA = "data";
    private static final String TAG = SpecialtyFilterFragment.class.getSimpleName();
    /**
     * Receives the selection; if it stays null, a tap only dismisses the dialog.
     */
    private SpecialtyListener mCallback;
    private List<Specialty> mFilters;
    private FilterAdapter mAdapter;
    private int mFilterType = 0;
    /**
     * Window offsets in pixels, read from arguments "x" and "y"; a missing key yields 0.
     */
    private int mLocationX;
    private int mLocationY;

    public SpecialtyFilterFragment() {

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Arguments are mandatory: without them the fragment throws here rather than run with no
        // list or position.
        Bundle args = getArguments();
        if (args == null)
            throw new NullPointerException("args was null");

        // getSerializable returns null when DATA is absent, and then onViewCreated binds no
        // adapter, leaving the dialog empty.
        mFilters = (List<Specialty>) args.getSerializable(DATA);
        mFilterType = args.getInt("filter_type");
        mLocationX = args.getInt("x");
        mLocationY = args.getInt("y");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Drops the dialog title; requestWindowFeature must run before the dialog's content is
        // set, so it is done here ahead of inflation.
        getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);
        return inflater.inflate(R.layout.fragment_dialog_specialty_filter, container, false);
    }

    @Override
    public void onResume() {
        super.onResume();
        DisplayMetrics displayMetrics = getResources().getDisplayMetrics();
        Dialog dialog = getDialog();
        Window window = dialog.getWindow();
        // Replaces the default dialog background with a transparent one.
        window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        WindowManager.LayoutParams params = window.getAttributes();
        params.x = mLocationX;
        params.y = mLocationY;
        // With START|TOP gravity, x and y count from the top-left corner of the screen rather than
        // as offsets from the centre.
        params.gravity = Gravity.START | Gravity.TOP;
        // The size is a fraction of the screen: on a 1080 x 1920 display the dialog becomes 540 x
        // 768 pixels. It is applied in onResume, once the dialog window exists, and reapplied each
        // time the fragment resumes.
        window.setLayout((int) (displayMetrics.widthPixels * 0.5), (int) (displayMetrics.heightPixels * 0.4));
        window.setAttributes(params);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        ExpandableListView listView = (ExpandableListView) view.findViewById(R.id.list_view);
        // The default group indicator is removed because getGroupView draws its own right or down
        // arrow.
        listView.setGroupIndicator(null);
        // With no list, neither an adapter nor click listeners are attached and mAdapter stays
        // null; onChildClick relies on mAdapter, but no child rows exist in that case.
        if (mFilters != null) {
            mAdapter = new FilterAdapter(getActivity(), mFilters);
            listView.setAdapter(mAdapter);
            listView.setOnItemClickListener(this);
            listView.setOnChildClickListener(this);
            listView.setOnGroupClickListener(this);
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Only a host that implements SpecialtyListener is taken, and such a host replaces any
        // listener given earlier through setFilterSelectedListener.
        if (activity instanceof SpecialtyListener) {
            mCallback = (SpecialtyListener) activity;
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Casts the item the list reports at that flat position to Specialty, reports it, then
        // closes the dialog.
        Specialty filter = (Specialty) parent.getItemAtPosition(position);
        if (mCallback != null) {
            mCallback.onSpecialtySelected(filter);
        }
        dismiss();
    }

    @Override
    public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {
        Specialty specialty = (Specialty) mAdapter.getChild(groupPosition, childPosition);
        if (mCallback != null) {
            mCallback.onSpecialtySelected(specialty);
        }
        dismiss();
        // Returning true marks the child click as handled.
        return true;
    }

    @Override
    public boolean onGroupClick(ExpandableListView parent, View v, int groupPosition, long id) {
        // Group 0 is treated as the choice for all specialties: a new Specialty with an empty id
        // and a fixed name is reported instead of the group's own entry. Returning true keeps that
        // group from expanding. Other groups return false, so the list expands or collapses them
        // as usual.
        if (groupPosition == 0) {//全部
            Specialty specialty = new Specialty();
            specialty.id = "";
            specialty.name = "全部";
            if (mCallback != null) {
                mCallback.onSpecialtySelected(specialty);
            }
            dismiss();
            return true;
        }
        return false;
    }

    public void setFilterSelectedListener(SpecialtyListener listener) {
        mCallback = listener;
    }

    public interface SpecialtyListener {
        public void onSpecialtySelected(Specialty specialty);
    }

    class FilterAdapter extends BaseExpandableListAdapter {
        private List<Specialty> mFilters;
        private LayoutInflater mInflater;

        public FilterAdapter(Context context, List<Specialty> filters) {
            mInflater = LayoutInflater.from(context);
            this.mFilters = filters;
        }

        @Override
        public int getGroupCount() {
            return mFilters.size();
        }

        @Override
        public int getChildrenCount(int groupPosition) {
            Specialty specialty = mFilters.get(groupPosition);
            // A group with a null child list counts as having no children, so getChild is never
            // asked for its rows.
            return specialty.child == null ? 0 : specialty.child.size();
        }

        @Override
        public Object getGroup(int groupPosition) {
            return mFilters.get(groupPosition);
        }

        @Override
        public Object getChild(int groupPosition, int childPosition) {
            Specialty specialty = mFilters.get(groupPosition);
            return specialty.child == null ? null : specialty.child.get(childPosition);
        }

        @Override
        public long getGroupId(int groupPosition) {
            return groupPosition;
        }

        @Override
        public long getChildId(int groupPosition, int childPosition) {
            // The id is the product of the two positions, so ids repeat: (2, 3) and (3, 2) both
            // give 6, and every child of group 0 gets 0. hasStableIds returns false below.
            return groupPosition * childPosition;
        }

        @Override
        public boolean hasStableIds() {
            return false;
        }

        @Override
        public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
            ViewHolder holder;
            if (convertView == null) {
                holder = new ViewHolder();
                convertView = mInflater.inflate(R.layout.item_dialog_specialty_filter, parent, false);
                holder.textView = (TextView) convertView.findViewById(R.id.tv_text_view);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            // The arrow is set on every bind because a recycled row may carry the other state:
            // right when collapsed, down when expanded.
            if (!isExpanded) {
                holder.textView.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.arrow_right, 0);
            } else {
                holder.textView.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.arrow_down, 0);
            }
            Specialty filter = mFilters.get(groupPosition);
            holder.textView.setText(filter.name);
            return convertView;
        }

        @Override
        public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
            ViewHolder holder;
            if (convertView == null) {
                holder = new ViewHolder();
                convertView = mInflater.inflate(R.layout.item_dialog_child_filter, parent, false);
                holder.textView = (TextView) convertView.findViewById(R.id.tv_content);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            // getChild returns null only for a group without a child list, which getChildrenCount
            // reports as 0, so no row is requested there.
            Specialty filter = (Specialty) getChild(groupPosition, childPosition);
            holder.textView.setText(filter.name);
            return convertView;
        }

        @Override
        public boolean isChildSelectable(int groupPosition, int childPosition) {
            // Returning true marks child rows as enabled, which ExpandableListView needs before it
            // passes their taps to onChildClick.
            return true;
        }

        /**
         * Kept in the row's tag so a recycled row reuses its TextView without another
         * findViewById.
         */
        class ViewHolder {
            public TextView textView;
        }
    }
}
