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

import java.util.ArrayList;

/**
 * Picks one number (year, month or day) from arg "data"; the host gets it with arg "type"
 * (0 year, 1 month, 2 day) through SelectedListener.
 */
public class DialogSelectDateFragment extends DialogFragment implements AdapterView.OnItemClickListener {

    private ArrayList<Integer> mList;
    private int mType;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        mList = args.getIntegerArrayList("data");
        mType = args.getInt("type");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);
        return inflater.inflate(R.layout.fragment_dialog_select_grade, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The tag the host shows this dialog with is its title.
        ((TextView) view.findViewById(R.id.tv_title)).setText(getTag());
        ListView listView = (ListView) view.findViewById(R.id.list_view);
        if (mList != null) {
            listView.setAdapter(new ArrayAdapter<Integer>(getActivity(), R.layout.item_select_grade_list, R.id.tv_text_view, mList) {
                @Override
                public View getView(int position, View convertView, ViewGroup parent) {
                    View v = super.getView(position, convertView, parent);
                    ((TextView) v.findViewById(R.id.tv_text_view)).setText(String.valueOf(getItem(position)));
                    return v;
                }
            });
            listView.setOnItemClickListener(this);
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The host activity implements the listener.
        if (getActivity() instanceof SelectedListener) {
            ((SelectedListener) getActivity()).onSelected(mList.get(position), mType);
        }
        dismiss();
    }

    public interface SelectedListener {
        void onSelected(int data, int type);
    }
}
