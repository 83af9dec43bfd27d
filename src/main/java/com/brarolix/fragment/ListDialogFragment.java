package com.brarolix.fragment;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.brarolix.R;

import java.util.List;

/**
 * A dialog that lists the entries its subclass reads from the arguments, titled with {@link #title()};
 * the tapped entry goes to the subclass, which hands it to the host activity.
 */
public abstract class ListDialogFragment<T> extends DialogFragment implements AdapterView.OnItemClickListener {

    protected List<T> mList;

    /** The entries, from the arguments. */
    protected abstract List<T> readList(Bundle args);

    /** The text a row shows for an entry. */
    protected abstract String nameOf(T item);

    /** Hands the tapped entry to the host activity. */
    protected abstract void onPicked(T item);

    /** The dialog's title: the tag it is shown with, unless the subclass names its own. */
    protected String title() {
        return getTag();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mList = readList(getArguments());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);
        return inflater.inflate(R.layout.fragment_dialog_select_grade, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        ((TextView) view.findViewById(R.id.tv_title)).setText(title());
        ListView listView = (ListView) view.findViewById(R.id.list_view);
        if (mList != null) {
            listView.setAdapter(new ArrayAdapter<T>(getActivity(), R.layout.item_select_grade_list, R.id.tv_text_view, mList) {
                @Override
                public View getView(int position, View convertView, ViewGroup parent) {
                    View v = super.getView(position, convertView, parent);
                    ((TextView) v.findViewById(R.id.tv_text_view)).setText(nameOf(getItem(position)));
                    return v;
                }
            });
            listView.setOnItemClickListener(this);
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        onPicked(mList.get(position));
        dismiss();
    }
}
