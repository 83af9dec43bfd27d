/*
 * Shows a paged, pull-to-refresh list of classes fetched from the server, narrowed by a search
 * keyword and five filters: area, school year, term, specialty and time slot. onViewCreated starts
 * one request for the first page and one request per filter type. The filter replies fill five
 * lists that the fragment keeps and hands to popup dialogs when a filter row is tapped. A popup
 * choice, a search action or a pull-down stores the new criteria, resets the page to 1 and reloads
 * with clearing, while a pull-up asks for the next page and appends it. Tapping a row opens the
 * class detail screen with that class's id and name.
 */
package com.brarolix.fragment;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Rect;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.TextWatcher;
import android.text.format.DateUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.lidroid.xutils.DbUtils;
import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.exception.DbException;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.RequestParams;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;
import com.brarolix.ManagementClassDetailActivity;
import com.brarolix.R;
import com.brarolix.adapter.ManageClassListAdapter;
import com.brarolix.entity.Area;
import com.brarolix.entity.CategoryFilter;
import com.brarolix.entity.Dean;
import com.brarolix.entity.IFilter;
import com.brarolix.entity.MyClass;
import com.brarolix.entity.Organization;
import com.brarolix.entity.SchoolYear;
import com.brarolix.entity.Specialty;
import com.brarolix.entity.Term;
import com.brarolix.entity.TimeSlot;
import com.brarolix.entity.XUser;
import com.brarolix.utils.Config;
import com.brarolix.utils.LogUtils;
import com.brarolix.utils.Utils;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The fragment is its own listener for list row taps, pull-down and pull-up, filter row clicks and
 * both kinds of popup result, so every user action comes back into one of the methods below.
 */
public class ManagementClassListFragment extends Fragment implements AdapterView.OnItemClickListener, PullToRefreshBase.OnRefreshListener2<ListView> ,View.OnClickListener, DialogFilterFragment.FilterSelectedListener,
SpecialtyFilterFragment.SpecialtyListener{
    private static final String TAG = ManagementClassListFragment.class.getSimpleName();

    /**
     * The values are passed to DialogFilterFragment as "filter_type", come back in
     * onFilterSelected, and pick the URL in loadFiltersInfo.
     */
    public static final int FILTER_TYPE_AREA = 0;
    public static final int FILTER_TYPE_YEAR = 1;
    public static final int FILTER_TYPE_TERM = 2;
    /**
     * Used only to pick the specialty list URL when loading. A specialty choice arrives through
     * onSpecialtySelected, not through onFilterSelected with this value.
     */
    public static final int FILTER_TYPE_SPECIALTY = 3;
    public static final int FILTER_TYPE_TIME_SLOT = 4;


    private PullToRefreshListView mPullRefreshListView;

    private ManageClassListAdapter mAdapter;
    private List<MyClass> mMyClassList;


    /**
     * Next page to request. It starts at 1 and goes up by one after each successful list reply
     * that has a content array. Every new search, filter choice or pull-down sets it back to 1.
     */
    private int mPageNumber = 1;
    /**
     * Search text and filter values sent on every list request. An empty string goes out as an
     * empty parameter; that is both the starting state and what each prepended 全部 entry selects.
     */
    private String mKeyWords = "";
    private String mFilterArea = "";
    private String mFilterYear = "";
    private String mFilterTerm = "";
    /**
     * Holds a Specialty id set by onSpecialtySelected, and is sent as spelId.
     */
    private String mFilterSpecialty = "";
    private String mFilterTimeSlot = "";


    /**
     * Loading dialog created in onStart of each list request and closed through dismissDialog.
     */
    private Dialog mProgressDialog;

    private View mAreaView;
    private TextView mAreaTv;
    private View mSchoolYearView;
    private TextView mSchoolYearTv;
    private View mTermView;
    private TextView mTermTv;
    private TextView mSpecialtyTv;
    private View mMajorView;
    private TextView mTimeSlotTv;
    private View mTimeSlotView;
    /**
     * Divider under the filter row; its vertical position decides where every filter popup opens.
     */
    private View mDividerView;
    private DbUtils mDbUtils;

    /**
     * Choice lists for the filter popups. They are created once in onCreate and afterwards only
     * changed in place with clear and addAll, so each popup is handed the list object that the
     * latest filter reply filled.
     */
    private ArrayList<Area> mAreaList;
    private ArrayList<SchoolYear> mYearList;
    private ArrayList<Term> mTermList;
    private ArrayList<Specialty> mSpecialtyList;
    private ArrayList<TimeSlot> mTimeSlotList;



    public ManagementClassListFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The lists exist before onCreateView and onViewCreated run, so the filter replies and the
        // click handlers always find a non-null list.
        mAreaList = new ArrayList<>();
        mYearList = new ArrayList<>();
        mTermList = new ArrayList<>();
        mSpecialtyList = new ArrayList<>();
        mTimeSlotList = new ArrayList<>();
        mDbUtils = DbUtils.create(getActivity());
    }


    private void initData() {
        new AsyncTask<String, String, String>() {

            @Override
            protected String doInBackground(String... params) {
                //init data
                mDbUtils = DbUtils.create(getActivity());
                try {
                    List<Area> areaList = mDbUtils.findAll(Area.class);
                    if (areaList != null && areaList.size() > 0) {
                        mAreaList.addAll(areaList);
                    }
                    List<Term> termList = mDbUtils.findAll(Term.class);
                    if (termList != null && termList.size() > 0) {
                        mTermList.addAll(termList);
                    }
                    List<Specialty> specialtyList = mDbUtils.findAll(Specialty.class);
                    if (specialtyList != null && specialtyList.size() > 0) {
                        mSpecialtyList.addAll(specialtyList);
                    }

                } catch (DbException e) {
                    e.printStackTrace();
                }

                return null;
            }
        }.execute();
    }

    /**
     * Inflates the layout, wires the five filter rows and the search box, and sets up the list
     * before onViewCreated starts any request.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View v = inflater.inflate(R.layout.fragment_management_class_list, container, false);

        // filter related ui
        mAreaTv = (TextView) v.findViewById(R.id.tv_area);
        mSchoolYearTv = (TextView) v.findViewById(R.id.tv_school_year);
        mTermTv = (TextView) v.findViewById(R.id.tv_term);
        mSpecialtyTv = (TextView) v.findViewById(R.id.tv_specialty);
        mTimeSlotTv = (TextView) v.findViewById(R.id.tv_time_slot);

        mAreaView = v.findViewById(R.id.layout_filter_area);
        mSchoolYearView = v.findViewById(R.id.layout_filter_school_year);
        mTermView = v.findViewById(R.id.layout_filter_term);
        mMajorView = v.findViewById(R.id.layout_filter_major);
        mTimeSlotView = v.findViewById(R.id.layout_filter_time_slot);

        mDividerView = v.findViewById(R.id.view_divider);

        // add click listener for filter
        mAreaView.setOnClickListener(this);
        mSchoolYearView.setOnClickListener(this);
        mTermView.setOnClickListener(this);
        mMajorView.setOnClickListener(this);
        mTimeSlotView.setOnClickListener(this);

        EditText searchEt = (EditText) v.findViewById(R.id.et_search);
        // Pressing the keyboard search action is the only way typing triggers a reload. It hides
        // the keyboard, takes the current text, restarts at page 1 and clears the old rows when
        // the reply arrives. Other editor actions return false, so their default handling still
        // runs.
        searchEt.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                boolean handled = false;
                if(actionId == EditorInfo.IME_ACTION_SEARCH) {
                    Utils.hideSoftIfPossible(v);
                    mKeyWords = v.getText().toString();
                    mPageNumber = 1;
                    loadTrainClassList(true);
                    handled = true;
                }
                return handled;
            }
        });
        searchEt.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Keeps mKeyWords in step with every edit without reloading. As a result a
                // pull-down, a pull-up or a filter choice uses whatever text is typed, even if
                // search was never pressed.
                mKeyWords = s.toString();
            }
        });

        // The adapter and its backing list must exist before onViewCreated runs, because the first
        // request appends into mMyClassList.
        initListView(v);
        return v;
    }

    @Override
    public void onClick(View v) {
        LogUtils.d(TAG, "onClick");

        // Each case places its popup the same way. The popup's y is the divider's top minus the
        // status bar height, and its x is the left edge of the tapped row. For example, a divider
        // at y 300 with a 75 pixel status bar gives a popup y of 225.
        switch (v.getId()) {
            case R.id.layout_filter_area:
                int[] location = new int[2];
                mDividerView.getLocationOnScreen(location);
                // 分割线 y轴 位置
                int dialogY = location[1] - getStatusBarHeight();

                mAreaView.getLocationOnScreen(location);
                // 内容起始位置
                int dialogX = location[0];

                LogUtils.d(TAG, "x=" + dialogX + " y=" + dialogY);

                // Generic single-choice popup. The filter_type value it is given comes back in
                // onFilterSelected and decides which field and label get updated.
                DialogFilterFragment<CategoryFilter> fragment = new DialogFilterFragment<>();
                Bundle args = new Bundle();
                args.putParcelableArrayList("filters", mAreaList);
                args.putInt("filter_type", FILTER_TYPE_AREA);
                args.putInt("x", dialogX);
                args.putInt("y", dialogY);
                fragment.setArguments(args);
                fragment.setFilterSelectedListener(this);
                fragment.show(getChildFragmentManager(), "");
                break;
            case R.id.layout_filter_school_year:
                location = new int[2];
                mDividerView.getLocationInWindow(location);
                // 分割线 y轴 位置
                dialogY = location[1] - getStatusBarHeight();

                mSchoolYearView.getLocationInWindow(location);
                // 内容起始位置
                dialogX = location[0];

                fragment = new DialogFilterFragment<>();
                args = new Bundle();
                args.putParcelableArrayList("filters", mYearList);
                args.putInt("filter_type", FILTER_TYPE_YEAR);
                args.putInt("x", dialogX);
                args.putInt("y", dialogY);
                fragment.setArguments(args);
                fragment.setFilterSelectedListener(this);
                fragment.show(getChildFragmentManager(), "");
                break;
            case R.id.layout_filter_term:
                location = new int[2];
                mDividerView.getLocationInWindow(location);
                // 分割线 y轴 位置
                dialogY = location[1] - getStatusBarHeight();

                mTermView.getLocationInWindow(location);
                // 内容起始位置
                dialogX = location[0];

                fragment = new DialogFilterFragment<>();
                args = new Bundle();
                args.putParcelableArrayList("filters", mTermList);
                args.putInt("filter_type", FILTER_TYPE_TERM);
                args.putInt("x", dialogX);
                args.putInt("y", dialogY);
                fragment.setArguments(args);
                fragment.setFilterSelectedListener(this);
                fragment.show(getChildFragmentManager(), "");
                break;

            case R.id.layout_filter_major:
                location = new int[2];
                mDividerView.getLocationInWindow(location);
                // 分割线 y轴 位置
                dialogY = location[1] - getStatusBarHeight();

                mMajorView.getLocationInWindow(location);
                // 内容起始位置
                dialogX = location[0];

                // Specialty uses its own popup. That popup gets the list as a Serializable under
                // data, with no filter type, and its choice arrives in onSpecialtySelected.
                SpecialtyFilterFragment specialtyFragment = new SpecialtyFilterFragment();
                args = new Bundle();
                args.putSerializable("data", mSpecialtyList);
                args.putInt("x", dialogX);
                args.putInt("y", dialogY);
                specialtyFragment.setArguments(args);
                specialtyFragment.setFilterSelectedListener(this);
                specialtyFragment.show(getChildFragmentManager(), "");
                break;
            case R.id.layout_filter_time_slot:
                location = new int[2];
                mDividerView.getLocationInWindow(location);
                // 分割线 y轴 位置
                dialogY = location[1] - getStatusBarHeight();

                mTimeSlotView.getLocationInWindow(location);
                // 内容起始位置
                dialogX = location[0];

                fragment = new DialogFilterFragment<>();
                args = new Bundle();
                args.putParcelableArrayList("filters", mTimeSlotList);
                args.putInt("filter_type", FILTER_TYPE_TIME_SLOT);
                args.putInt("x", dialogX);
                args.putInt("y", dialogY);
                fragment.setArguments(args);
                fragment.setFilterSelectedListener(this);
                fragment.show(getChildFragmentManager(), "");
                break;
        }
    }

    @Override
    public void onFilterSelected(IFilter filter, int filterType) {
        // Stores the chosen code for the next request and shows the chosen name on the filter row.
        // A type not matched here, specialty included, changes no field but still triggers the
        // reload below.
        if (filterType == FILTER_TYPE_AREA) {
            Area area = (Area) filter;
            mFilterArea = area.getCode();
            mAreaTv.setText(area.getName());
        } else if (filterType == FILTER_TYPE_YEAR) {
            SchoolYear schoolYear = (SchoolYear) filter;
            mFilterYear = schoolYear.getCode();
            mSchoolYearTv.setText(schoolYear.getName());
        } else if (filterType == FILTER_TYPE_TERM) {
            Term term = (Term) filter;
            mFilterTerm = term.getCode();
            mTermTv.setText(term.getName());
        } else if (filterType == FILTER_TYPE_TIME_SLOT) {
            TimeSlot timeSlot = (TimeSlot) filter;
            mFilterTimeSlot = timeSlot.getCode();
            mTimeSlotTv.setText(timeSlot.getName());
        }
        // A new filter starts the result set over: page 1 with clear set, so the old rows are
        // dropped when the response comes in.
        mPageNumber = 1;
        loadTrainClassList(true);
    }

    @Override
    public void onSpecialtySelected(Specialty filter) {
        // Specialty is matched by id instead of a code, and the reload follows the same page-1,
        // clearing path as the other filters.
        mFilterSpecialty = filter.id;
        mSpecialtyTv.setText(filter.name);
        mPageNumber = 1;
        loadTrainClassList(true);
    }

    /**
     * Returns the top of the window's visible display frame, which sits just below the status bar;
     * onClick subtracts it from the divider position.
     */
    private int getStatusBarHeight() {
        Rect frame = new Rect();
        getActivity().getWindow().getDecorView().getWindowVisibleDisplayFrame(frame);
        return frame.top;
    }



    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // The first page loads with clear false because the list was just created empty. The five
        // filter requests run independently of it and of each other, so a popup opened before its
        // reply arrives shows a list that is still empty.
        loadTrainClassList(false);
        loadFiltersInfo(FILTER_TYPE_AREA);
        loadFiltersInfo(FILTER_TYPE_YEAR);
        loadFiltersInfo(FILTER_TYPE_TERM);
        loadFiltersInfo(FILTER_TYPE_SPECIALTY);
        loadFiltersInfo(FILTER_TYPE_TIME_SLOT);
    }

    private void initListView(View view) {
        TextView emptyView = (TextView) view.findViewById(R.id.empty_view);

        mPullRefreshListView = (PullToRefreshListView) view.findViewById(R.id.pull_refresh_list);
        // The empty view shows while the adapter has no rows, for example before the first reply
        // or after a clearing reload that returned nothing.
        mPullRefreshListView.setEmptyView(emptyView);

        // Set a listener to be invoked when the list should be refreshed.
        mPullRefreshListView.setOnRefreshListener(this);

        // BOTH enables pull-down, which reloads from page 1, and pull-up, which loads the next
        // page.
        mPullRefreshListView.setMode(PullToRefreshBase.Mode.BOTH);

        ListView actualListView = mPullRefreshListView.getRefreshableView();
        mMyClassList = new ArrayList<>();
        // The adapter is given mMyClassList. Every load changes that list and then calls
        // notifyDataSetChanged so the rows update.
        mAdapter = new ManageClassListAdapter(getActivity(), mMyClassList);
        actualListView.setAdapter(mAdapter);
        actualListView.setOnItemClickListener(this);
    }

    @Override
    public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
        // Shows the current date and time as the last-updated label, then reloads page 1 and
        // replaces the rows.
        String label = DateUtils.formatDateTime(getActivity(), System.currentTimeMillis(),
                DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
        refreshView.getLoadingLayoutProxy().setLastUpdatedLabel(label);
        mPageNumber = 1;
        loadTrainClassList(true);
    }

    @Override
    public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
        // Requests mPageNumber without clearing, so the new page is appended. If the previous list
        // request failed, the page number was never advanced and the same page is asked for again.
        String label = DateUtils.formatDateTime(getActivity(), System.currentTimeMillis(),
                DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
        refreshView.getLoadingLayoutProxy().setLastUpdatedLabel(label);
        loadTrainClassList(false);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Rows are MyClass items. The detail screen receives the class id and name as extras.
        MyClass itemMyClass = (MyClass) parent.getItemAtPosition(position);

        Intent intent = new Intent(getActivity(), ManagementClassDetailActivity.class);
        intent.putExtra("class_id", itemMyClass.id);
        intent.putExtra("class_name", itemMyClass.name);
        startActivity(intent);
    }

    /**
     * Fetches page mPageNumber of the class list with the current criteria. When clear is true the
     * old rows are dropped as the reply arrives, so callers that change the criteria set the page
     * to 1 and pass true. Pull-up passes false to append.
     */
    private void loadTrainClassList(final boolean clear) {
        XUser user = XUser.getCurrentUser();
        String url = Config.getBaseUrl() + "/teacher/bspClazzList.do";

        RequestParams params = new RequestParams();
        params.setHeader("Content-Type", "application/x-www-form-urlencoded; charset=utf-8");
        params.addQueryStringParameter("siteId", Organization.getSiteId(getActivity()));
        params.addQueryStringParameter("userId", Dean.getCurrentDean().id);
        params.addQueryStringParameter("pageNo", String.valueOf(mPageNumber));
        params.addQueryStringParameter("area", mFilterArea);
        params.addQueryStringParameter("year", mFilterYear);
        params.addQueryStringParameter("term", mFilterTerm);
        // deptId is always sent empty.
        params.addQueryStringParameter("deptId", "");
        params.addQueryStringParameter("weekDay", mFilterTimeSlot);
        params.addQueryStringParameter("spelId", mFilterSpecialty);
        params.addQueryStringParameter("keyWords", mKeyWords);

        // userType is 1 for a teacher and 0 for a dean. A user who is neither gets no userType
        // parameter at all.
        if (user.isTeacher()) {
            params.addQueryStringParameter("userType", "1");
        } else if (user.isDean()) {
            params.addQueryStringParameter("userType", "0");
        }
        LogUtils.d(TAG, "area " + mFilterArea);
        LogUtils.d(TAG, "term " + mFilterTerm);
        LogUtils.d(TAG, "spelId " + mFilterSpecialty);
        LogUtils.d(TAG, "weekDay " + mFilterTimeSlot);
        LogUtils.d(TAG, "keyWords " + mKeyWords);
        HttpUtils http = new HttpUtils();
        // A cache expiry of zero keeps xUtils from answering a repeated GET from its cache, so a
        // reload with identical parameters still reaches the server.
        http.configCurrentHttpCacheExpiry(0);
        http.send(HttpRequest.HttpMethod.GET,
                url,
                params,
                new RequestCallBack<String>() {

                    @Override
                    public void onStart() {
                        LogUtils.d(TAG, "onStart");
                        // A fresh dialog is created on each request start, and the field keeps
                        // only the latest one.
                        mProgressDialog = Utils.createAndShowLoadingDialog(getActivity(), true);
                    }

                    @Override
                    public void onLoading(long total, long current, boolean isUploading) {
                    }

                    @Override
                    public void onSuccess(ResponseInfo<String> responseInfo) {
                        // The loading dialog and the pull-to-refresh spinner are both ended before
                        // parsing, so they close even when the body is not valid JSON.
                        dismissDialog();
                        mPullRefreshListView.onRefreshComplete();
                        String result = responseInfo.result;
                        LogUtils.d(TAG, "onSuccess result=" + result);
                        try {
                            JSONObject jsonObject = new JSONObject(result);

                            // Clearing happens only after the body parsed as a JSON object, so an
                            // unparseable reply leaves the old rows in place. A reply with no
                            // content array still clears them but leaves the page number
                            // unchanged.
                            if (clear) {
                                mMyClassList.clear();
                                mAdapter.notifyDataSetChanged();
                            }

                            JSONArray jsonArray = jsonObject.optJSONArray("content");
                            if (jsonArray != null && jsonArray.length() >= 0) {
                                Gson gson = new Gson();
                                // Each page's items are appended and the page advances. After page
                                // 1 loads, mPageNumber is 2; a pull-up then requests page 2 and
                                // leaves the value at 3.
                                List<MyClass> tempList = gson.fromJson(jsonArray.toString(), new TypeToken<List<MyClass>>() {
                                }.getType());
                                mMyClassList.addAll(tempList);
                                mAdapter.notifyDataSetChanged();
                                mPageNumber++;
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }

                    @Override
                    public void onFailure(HttpException error, String msg) {
                        // On failure the spinner and dialog close, and both the rows and the page
                        // number stay as they were.
                        dismissDialog();
                        mPullRefreshListView.onRefreshComplete();
                        LogUtils.d(TAG, "onFailure " + msg);
                    }
                });
    }

    /**
     * Fetches the choices for one filter type for the current site and replaces the matching list.
     * Time slot and year replies are turned into entries right here, while area, term and
     * specialty replies go through FillTask and fillFilters.
     */
    private void loadFiltersInfo(final int filterType) {
        // The area URL is the starting value, so a type not matched below also requests areas.
        String url = Config.getBaseUrl() + "/common/areaList.do";
        if (filterType == FILTER_TYPE_AREA) {
            url = Config.getBaseUrl() + "/common/areaList.do";
        } else if (filterType == FILTER_TYPE_TERM) {
            url = Config.getBaseUrl() + "/common/termList.do";
        } else if (filterType == FILTER_TYPE_SPECIALTY) {
            url = Config.getBaseUrl() + "/common/specialtyList.do";
        } else if (filterType == FILTER_TYPE_TIME_SLOT) {
            url = Config.getBaseUrl() + "/common/weekList.do";
        } else if (filterType == FILTER_TYPE_YEAR) {
            url = Config.getBaseUrl() + "/common/yearList.do";
        }

        RequestParams params = new RequestParams();
        // Filter lists are requested with the site id as the only parameter.
        params.addQueryStringParameter("siteId", Organization.getSiteId(getActivity()));

        HttpUtils http = new HttpUtils();
        http.configCurrentHttpCacheExpiry(0);
        http.send(HttpRequest.HttpMethod.GET,
                url,
                params,
                new RequestCallBack<String>() {

                    @Override
                    public void onStart() {
                        LogUtils.d(TAG, "onStart");
                    }

                    @Override
                    public void onLoading(long total, long current, boolean isUploading) {
                    }

                    @Override
                    public void onSuccess(ResponseInfo<String> responseInfo) {
                        String result = responseInfo.result;
                        LogUtils.d(TAG, "onSuccess result=" + result);
                        try {
                            // Time slots arrive as a JSON object. Each key becomes a TimeSlot code
                            // and its string value becomes the name.
                            if(filterType == FILTER_TYPE_TIME_SLOT) {
                                JSONObject object = new JSONObject(result);
                                Iterator<String> keys = object.keys();
                                List<TimeSlot> tempList = new ArrayList<TimeSlot>();
                                while(keys.hasNext()) {
                                    String key = keys.next();
                                    String value = object.optString(key);
                                    TimeSlot slot = new TimeSlot();
                                    slot.code = key;
                                    slot.name =value;
                                    tempList.add(slot);
                                }
                                // The old list is cleared only after the whole object was read, so
                                // a malformed reply keeps the previous choices. The 全部 entry with
                                // an empty code is placed first.
                                mTimeSlotList.clear();
                                TimeSlot timeSlot = new TimeSlot();
                                timeSlot.code = "";
                                timeSlot.name = "全部";
                                tempList.add(0, timeSlot);
                                mTimeSlotList.addAll(tempList);
                            } else if(filterType == FILTER_TYPE_YEAR) {
                                // Years arrive as a plain array of strings. Each string serves
                                // both as the code sent to the server and as the year that is
                                // shown.
                                JSONArray array = new JSONArray(result);
                                int size = array.length();
                                List<SchoolYear> tempList = new ArrayList<SchoolYear>();
                                for (int i = 0; i < size; i ++) {
                                    String value =array.getString(i);
                                    SchoolYear year = new SchoolYear();
                                    year.code = value;
                                    year.year = value;
                                    tempList.add(year);
                                }
                                // As with time slots, the list is replaced only after parsing
                                // succeeded, with an empty-code 全部 entry at index 0.
                                mYearList.clear();
                                SchoolYear schoolYear = new SchoolYear();
                                schoolYear.code = "";
                                schoolYear.year ="全部";
                                tempList.add(0, schoolYear);
                                mYearList.addAll(tempList);
                            } else {
                                // Area, term and specialty are parsed with Gson through a task
                                // that fills the lists on the main thread.
                                JSONArray jsonArray = new JSONArray(result);
                                // If the body is not a JSON array, the exception is printed and
                                // the earlier list is kept.
                                new FillTask(filterType, jsonArray).execute();
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }

                    @Override
                    public void onFailure(HttpException error, String msg) {
                        LogUtils.d(TAG, "onFailure " + msg);
                    }
                });
    }

    /**
     * Runs on the main thread from FillTask and changes the filter lists in place. A null or empty
     * response keeps the earlier list, unlike the time slot and year branches.
     */
    private void fillFilters(int filterType, JSONArray jsonArray) throws DbException{
        Gson gson = new Gson();
        if(filterType == FILTER_TYPE_AREA) {
            Type type = new TypeToken<List<Area>>() {
            }.getType();
            List<Area> tempList = gson.fromJson(jsonArray.toString(), type);
            if (tempList != null && tempList.size() > 0) {
                mAreaList.clear();
                // The prepended entry has an empty resCode and the name 全部, so it heads the popup
                // and selects an empty area value; term follows the same pattern.
                Area area = new Area();
                area.resCode = "";
                area.resName = "全部";
                tempList.add(0, area);

                mAreaList.addAll(tempList);
            }
        } else if(filterType == FILTER_TYPE_TERM) {
            Type type = new TypeToken<List<Term>>() {
            }.getType();
            List<Term> tempList = gson.fromJson(jsonArray.toString(), type);
            if (tempList != null && tempList.size() > 0) {
                mTermList.clear();
                Term term = new Term();
                term.resCode = "";
                term.resName = "全部";
                tempList.add(0, term);

                mTermList.addAll(tempList);
            }
        } else if(filterType == FILTER_TYPE_SPECIALTY) {
            Type type = new TypeToken<List<Specialty>>() {
            }.getType();
            List<Specialty> tempList = gson.fromJson(jsonArray.toString(), type);
            if (tempList != null && tempList.size() > 0) {
                mSpecialtyList.clear();
                // Specialties are sorted with Specialty.sort before the 全部 entry is inserted, so
                // that entry stays first whatever the sort order.
                tempList = Specialty.sort(tempList);
                Specialty specialty = new Specialty();
                specialty.id = "";
                specialty.name = "全部";
                tempList.add(0, specialty);

                mSpecialtyList.addAll(tempList);
            }
        }
    }

    private void dismissDialog() {
        // Both onSuccess and onFailure call this, so it allows for a dialog that was never created
        // or is already closed.
        if (mProgressDialog != null && mProgressDialog.isShowing())
            mProgressDialog.dismiss();
    }

    /**
     * Parses area, term and specialty with Gson after the callback and fills the lists on the main
     * thread. A DbException is printed and the lists are left as they were.
     */
    class FillTask extends AsyncTask<Void, Void, Void> {
        /**
         * Captured at construction so onPostExecute knows which list to fill and from which reply.
         */
        int filterType;
        JSONArray jsonArray;

        public FillTask(int _filterType, JSONArray _jsonArray) {
            this.filterType = _filterType;
            this.jsonArray = _jsonArray;
        }
        @Override
        protected Void doInBackground(Void... params) {
            // Nothing is done off the main thread; the task only defers the fill to onPostExecute.
            return null;
        }

        // The dialogs read the filter lists on the main thread, so they are changed there too.
        @Override
        protected void onPostExecute(Void result) {
            try {
                fillFilters(filterType, jsonArray);
            } catch (DbException e) {
                e.printStackTrace();
            }
        }
    }
}
