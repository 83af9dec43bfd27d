/*
 * Shows a pull-to-refresh, paged list of training classes from the server, narrowed by four
 * filters (area, term, specialty, time slot) and a keyword search. onViewCreated sends the first
 * class-list request and one options request per filter kind. Those responses fill four option
 * lists, each headed by a "全部" entry whose code is empty. Tapping a filter header opens a dialog
 * placed under the divider; its callback stores the chosen code, resets paging to 1 and reloads
 * with clearing. Every trigger shares mPageNumber, the filter codes and the keyword through
 * loadTrainClassList, and item taps open the detail activity.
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
import com.brarolix.ApplyClassDetailActivity;
import com.brarolix.R;
import com.brarolix.adapter.TrainClassListAdapter;
import com.brarolix.entity.Area;
import com.brarolix.entity.CategoryFilter;
import com.brarolix.entity.IFilter;
import com.brarolix.entity.MyClass;
import com.brarolix.entity.Organization;
import com.brarolix.entity.Specialty;
import com.brarolix.entity.Term;
import com.brarolix.entity.TimeSlot;
import com.brarolix.entity.XUser;
import com.brarolix.utils.Config;
import com.brarolix.utils.LogUtils;
import com.brarolix.utils.ToastHelper;
import com.brarolix.utils.Utils;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 申请培训班列表（筛选）
 */
public class ApplyClassListFragment extends Fragment implements AdapterView.OnItemClickListener, PullToRefreshBase.OnRefreshListener2<ListView>, View.OnClickListener, DialogFilterFragment.FilterSelectedListener, SpecialtyFilterFragment.SpecialtyListener {

    private static final String TAG = ApplyClassListFragment.class.getSimpleName();
    private PullToRefreshListView mPullRefreshListView;
    private Dialog mProgressDialog;
    private TrainClassListAdapter mAdapter;
    private List<MyClass> mMyClassList;
    /**
     * Page sent as "pageNo" on the next request. It starts at 1 and is reset to 1 before every
     * clearing reload. It is incremented only after a response that carries a "content" array. For
     * example, the first load requests page 1 and leaves this at 2, so a pull-up then requests
     * page 2 and appends it.
     */
    private int mPageNumber = 1;
    /**
     * Both flags are overwritten by every successful list response from its "params" object. The
     * combination isRandom && !isAfterRandom drives the adapter's showNetworkNumbers and the
     * "show" extra passed to the detail screen.
     */
    private boolean isRandom = false;
    private boolean isAfterRandom = false;
    /**
     * Kept in step with the search box on every edit, so any reload (filter change or pull) sends
     * the current text, not just a search-key press.
     */
    private String mKeyWords = "";

    /**
     * Query values for the four filters; an empty string sends no restriction. Picking a "全部"
     * entry puts the empty code back.
     */
    private String mFilterArea = "";
    private String mFilterTerm = "";
    private String mFilterTimeSlot = "";
    private String mFilterSpecialty = "";
    private ToastHelper mToastHelper;
    private TextView mAreaTv;
    private TextView mSpecialtyTv;
    private TextView mTimeSlotTv;
    private TextView mTermTv;
    private View mTimeSlotView;
    private View mMajorView;
    private View mAreaView;
    private View mTermView;
    private View mDividerView;
    /**
     * Option lists handed to the filter dialogs through Bundle arguments. They are filled by
     * loadFiltersInfo responses and by initData, and they are mutated in place rather than
     * reassigned.
     */
    private ArrayList<Area> mAreaList;
    private ArrayList<Term> mTermList;
    private ArrayList<Specialty> mSpecialtyList;
    private ArrayList<TimeSlot> mTimeSlotList;
    private DbUtils mDbUtils;

    /**
     * Filter kinds. They are passed to the dialog as "filter_type", returned in onFilterSelected,
     * and used to choose the endpoint and parsing in loadFiltersInfo and fillFilters.
     */
    public static final int FILTER_TYPE_AREA = 0;
    public static final int FILTER_TYPE_TERM = 1;
    public static final int FILTER_TYPE_SPECIALTY = 2;
    public static final int FILTER_TYPE_TIME_SLOT = 3;

    /**
     * The lists and helpers are created here, before the view exists, so they are ready when
     * onViewCreated starts the requests that fill them.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mAreaList = new ArrayList<Area>();
        mTermList = new ArrayList<Term>();
        mSpecialtyList = new ArrayList<Specialty>();
        mTimeSlotList = new ArrayList<TimeSlot>();
        mToastHelper = new ToastHelper(getActivity());
        mDbUtils = DbUtils.create(getActivity());
    }

    /**
     * Appends cached Area, Term and Specialty rows from the local database on a background thread;
     * time slots are not read here. Rows are added without clearing first. A DbException is
     * printed, and any tables read before the failing one stay appended.
     */
    private void initData() {

        new AsyncTask<String, String, String>() {
            @Override
            protected String doInBackground(String... params) {

                try {
                    List<Area> areaList = mDbUtils.findAll(Area.class);
                    // A null or empty query result leaves the list as it is.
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

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_apply_class_list, container, false);

        mAreaTv = (TextView) v.findViewById(R.id.tv_area);
        mTermTv = (TextView) v.findViewById(R.id.tv_term);
        mSpecialtyTv = (TextView) v.findViewById(R.id.tv_specialty);
        mTimeSlotTv = (TextView) v.findViewById(R.id.tv_time_slot);

        mAreaView = v.findViewById(R.id.layout_filter_area);
        mTermView = v.findViewById(R.id.layout_filter_term);
        mMajorView = v.findViewById(R.id.layout_filter_major);
        mTimeSlotView = v.findViewById(R.id.layout_filter_time_slot);
        mDividerView = v.findViewById(R.id.view_divider);

        mAreaView.setOnClickListener(this);
        mTermView.setOnClickListener(this);
        mMajorView.setOnClickListener(this);
        mTimeSlotView.setOnClickListener(this);

        EditText searchEt = (EditText) v.findViewById(R.id.et_search);
        // Only the IME search action is handled. It hides the keyboard, takes the text, resets to
        // page 1 and reloads with clearing, then returns true to consume the event. Other actions
        // return false and keep their default handling.
        searchEt.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                boolean done = false;
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    Utils.hideSoftIfPossible(v);
                    mKeyWords = v.getText().toString();
                    mPageNumber = 1;
                    loadTrainClassList(true);
                    done = true;
                }
                return done;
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
                mKeyWords = s.toString();
            }
        });

        // Must run before any request can complete, because the response callbacks use
        // mPullRefreshListView and mAdapter.
        initListView(v);

        return v;
    }

    /**
     * Each branch places its dialog below the filter bar. The y value is the divider's top minus
     * the status-bar height, and x is the tapped header's left edge. For example, with the divider
     * at 300 and a status bar of 50, the dialog y is 250.
     */
    @Override
    public void onClick(View v) {
        LogUtils.d(TAG, "onClick");
        int id = v.getId();
        switch (id) {

            case R.id.layout_filter_area:
                // One array is reused for both reads: first the divider's y, then the header's x.
                // The area branch reads screen coordinates, while the other branches read window
                // coordinates.
                int[] location = new int[2];
                mDividerView.getLocationOnScreen(location);
                int dialogY = location[1] - getStatusBarHeight();
                mAreaView.getLocationOnScreen(location);
                int dialogX = location[0];
                LogUtils.d(TAG, "x=" + dialogX + " y=" + dialogY);
                DialogFilterFragment<CategoryFilter> fragment = new DialogFilterFragment<CategoryFilter>();
                Bundle args = new Bundle();
                // The current list is passed as is. If the options request has not returned yet,
                // the dialog gets whatever the list holds at that moment.
                args.putParcelableArrayList("filters", mAreaList);
                args.putInt("filter_type", FILTER_TYPE_AREA);
                args.putInt("x", dialogX);
                args.putInt("y", dialogY);
                fragment.setArguments(args);
                fragment.setFilterSelectedListener(this);
                // All dialogs are shown on the child fragment manager with an empty tag.
                fragment.show(getChildFragmentManager(), "");
                break;
            case R.id.layout_filter_term:
                int[] termLoc = new int[2];
                mDividerView.getLocationInWindow(termLoc);
                int dialogTermY = termLoc[1] - getStatusBarHeight();
                mTermView.getLocationInWindow(termLoc);
                int dialogTermX = termLoc[0];
                DialogFilterFragment<CategoryFilter> fragmentTerm = new DialogFilterFragment<CategoryFilter>();
                Bundle argsTerm = new Bundle();
                argsTerm.putParcelableArrayList("filters", mTermList);
                argsTerm.putInt("filter_type", FILTER_TYPE_TERM);
                argsTerm.putInt("x", dialogTermX);
                argsTerm.putInt("y", dialogTermY);
                fragmentTerm.setArguments(argsTerm);
                fragmentTerm.setFilterSelectedListener(this);
                fragmentTerm.show(getChildFragmentManager(), "");
                break;

            case R.id.layout_filter_major:
                int[] majorLoc = new int[2];
                mDividerView.getLocationInWindow(majorLoc);
                int dialogMajorY = majorLoc[1] - getStatusBarHeight();
                mMajorView.getLocationInWindow(majorLoc);
                int dialogMajorX = majorLoc[0];
                SpecialtyFilterFragment fragmentMajor = new SpecialtyFilterFragment();
                Bundle argsMajor = new Bundle();
                // Specialty uses a different dialog. It receives the list as a Serializable under
                // "data" with no filter type, and it answers through onSpecialtySelected.
                argsMajor.putSerializable("data", mSpecialtyList);
                argsMajor.putInt("x", dialogMajorX);
                argsMajor.putInt("y", dialogMajorY);
                fragmentMajor.setArguments(argsMajor);
                fragmentMajor.setFilterSelectedListener(this);
                fragmentMajor.show(getChildFragmentManager(), "");
                break;

            case R.id.layout_filter_time_slot:
                int[] timeSlotLoc = new int[2];
                mDividerView.getLocationInWindow(timeSlotLoc);
                int dialogTimeSlotY = timeSlotLoc[1] - getStatusBarHeight();
                mTimeSlotView.getLocationInWindow(timeSlotLoc);
                int dialogTimeSlotX = timeSlotLoc[0];
                DialogFilterFragment<CategoryFilter> fragmentTimeSlot = new DialogFilterFragment<CategoryFilter>();
                Bundle argsTimeSlot = new Bundle();
                argsTimeSlot.putParcelableArrayList("filters", mTimeSlotList);
                argsTimeSlot.putInt("filter_type", FILTER_TYPE_TIME_SLOT);
                argsTimeSlot.putInt("x", dialogTimeSlotX);
                argsTimeSlot.putInt("y", dialogTimeSlotY);
                fragmentTimeSlot.setArguments(argsTimeSlot);
                fragmentTimeSlot.setFilterSelectedListener(this);
                fragmentTimeSlot.show(getChildFragmentManager(), "");

                break;
        }
    }

    /**
     * The filterType decides which cast applies. For area, term and time slot, the item's code
     * becomes the query value and its name becomes the header label. Every call then resets to
     * page 1 and reloads with clearing.
     */
    @Override
    public void onFilterSelected(IFilter filter, int filterType) {

        if (filterType == FILTER_TYPE_AREA) {
            Area area = (Area) filter;
            mFilterArea = area.getCode();
            mAreaTv.setText(area.getName());
        } else if (filterType == FILTER_TYPE_TERM) {
            Term term = (Term) filter;
            mFilterTerm = term.getCode();
            mTermTv.setText(term.getName());
        } else if (filterType == FILTER_TYPE_SPECIALTY) {
            Specialty specialty = (Specialty) filter;
        } else if (filterType == FILTER_TYPE_TIME_SLOT) {
            TimeSlot timeSlot = (TimeSlot) filter;
            mFilterTimeSlot = timeSlot.getCode();
            mTimeSlotTv.setText(timeSlot.getName());
        }
        mPageNumber = 1;
        loadTrainClassList(true);
    }

    /**
     * Specialty selections store the item's id rather than a code. The "全部" entry has id "", so
     * choosing it removes the restriction before the page-1 clearing reload.
     */
    @Override
    public void onSpecialtySelected(Specialty filter) {
        mFilterSpecialty = filter.id;
        mSpecialtyTv.setText(filter.name);
        mPageNumber = 1;
        loadTrainClassList(true);
    }

    /**
     * Returns the top of the decor view's visible display frame, which is the space the status bar
     * takes at the top of the window.
     */
    private int getStatusBarHeight() {
        Rect frame = new Rect();
        getActivity().getWindow().getDecorView().getWindowVisibleDisplayFrame(frame);
        return frame.top;
    }

    /**
     * The first page is loaded with clear=false because the list is still empty. The four options
     * requests run independently, so their responses can arrive in any order.
     */
    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        loadTrainClassList(false);
        loadFiltersInfo(FILTER_TYPE_AREA);
        loadFiltersInfo(FILTER_TYPE_TERM);
        loadFiltersInfo(FILTER_TYPE_SPECIALTY);
        loadFiltersInfo(FILTER_TYPE_TIME_SLOT);

    }


    /**
     * Mode.BOTH turns on pull-down (reload page 1) and pull-up (load the next page). The adapter
     * wraps mMyClassList, which is then only changed in place and followed by
     * notifyDataSetChanged.
     */
    private void initListView(View view) {
        TextView emptyView = (TextView) view.findViewById(R.id.empty_view);
        mPullRefreshListView = (PullToRefreshListView) view
                .findViewById(R.id.pull_refresh_list);
        //设置列表没有内容时显示的视图
        mPullRefreshListView.setEmptyView(emptyView);

        mPullRefreshListView.setOnRefreshListener(this);
        mPullRefreshListView.setMode(PullToRefreshBase.Mode.BOTH);

        ListView actualListView = mPullRefreshListView.getRefreshableView();

        LogUtils.d(TAG, "actualListView.getDividerHeight()=" + actualListView.getDividerHeight());

        mMyClassList = new ArrayList<MyClass>();
        mAdapter = new TrainClassListAdapter(getActivity(), mMyClassList);
        actualListView.setAdapter(mAdapter);
        actualListView.setOnItemClickListener(this);

    }

    /**
     * Stamps the refresh header with the current date and time, then restarts from page 1 and
     * replaces the rows when the response arrives.
     */
    @Override
    public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
        String label = DateUtils.formatDateTime(getActivity(),
                System.currentTimeMillis(),
                DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_SHOW_DATE
                        | DateUtils.FORMAT_ABBREV_ALL);

        refreshView.getLoadingLayoutProxy().setLastUpdatedLabel(label);
        mPageNumber = 1;
        loadTrainClassList(true);
    }

    /**
     * Leaves mPageNumber as it is, so the request fetches the page after the last one loaded and
     * appends it.
     */
    @Override
    public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
        String label = DateUtils.formatDateTime(getActivity(),
                System.currentTimeMillis(),
                DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_SHOW_DATE
                        | DateUtils.FORMAT_ABBREV_ALL);

        refreshView.getLoadingLayoutProxy().setLastUpdatedLabel(label);
        loadTrainClassList(false);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The item comes from the parent, so the MyClass matches the tapped row. The "show" extra
        // uses the random flags from the latest list response.
        MyClass itemMyClass = (MyClass) parent.getItemAtPosition(position);
        Intent intent = new Intent(getActivity(), ApplyClassDetailActivity.class);
        intent.putExtra("class_id", itemMyClass.id);
        intent.putExtra("class_name", itemMyClass.name);
        intent.putExtra("show", isRandom && !isAfterRandom);
        startActivity(intent);
    }


    /**
     * 加载培训班
     */
    private void loadTrainClassList(final boolean clear) {
        // Builds a GET request from the site id, the four filter codes, the page, the student id
        // and the keyword. When clear is true, the old rows are dropped only after a successful
        // response without "msg", so a failed reload keeps the current list.
        XUser user = XUser.getCurrentUser();
        String url = Config.getBaseUrl() + "/front/clazzList.do";

        RequestParams params = new RequestParams();
        params.addQueryStringParameter("siteId", Organization.getSiteId(getActivity()));
        params.addQueryStringParameter("area", mFilterArea);
        params.addQueryStringParameter("term", mFilterTerm);
        params.addQueryStringParameter("spelId", mFilterSpecialty);
        params.addQueryStringParameter("weekDay", mFilterTimeSlot);
        // The grade filter is always sent empty.
        params.addQueryStringParameter("grade", "");
        params.addQueryStringParameter("pageNo", String.valueOf(mPageNumber));
        params.addQueryStringParameter("studentId", user.id);
        params.addQueryStringParameter("keyWords", mKeyWords);

        LogUtils.d(TAG, "site id:" + Organization.getSiteId(getActivity()));
        LogUtils.d(TAG, "studentId:" + user.id);
        HttpUtils http = new HttpUtils();
        // A cache expiry of 0 makes xUtils treat cached GET responses as already stale, so every
        // call goes to the server.
        http.configCurrentHttpCacheExpiry(0);
        http.send(HttpRequest.HttpMethod.GET, url, params, new RequestCallBack<String>() {

            @Override
            public void onStart() {
                LogUtils.d(TAG, "onStart");
                // A loading dialog is created for each request and dismissed in onSuccess or
                // onFailure. The field holds only the most recent dialog.
                mProgressDialog = Utils.createAndShowLoadingDialog(getActivity(), true);
            }

            @Override
            public void onLoading(long total, long current, boolean isUploading) {
            }

            @Override
            public void onSuccess(ResponseInfo<String> responseInfo) {
                // The dialog and the refresh spinner are stopped before parsing, so a
                // JSONException below still leaves the UI idle.
                dismissDialog();
                mPullRefreshListView.onRefreshComplete();
                String result = responseInfo.result;
                LogUtils.d(TAG, "loadTrainClassList onSuccess result=" + result);
                try {
                    JSONObject jsonObject = new JSONObject(result);
                    // A "msg" key is treated as a server message. It is shown as a toast, and the
                    // list and page number are left unchanged.
                    if (jsonObject.has("msg")) {
                        mToastHelper.showToast(jsonObject.optString("msg"));
                    } else {
                        // Clearing waits until here, after a usable response has arrived.
                        if (clear) {
                            mMyClassList.clear();
                            mAdapter.notifyDataSetChanged();
                        }
                        JSONObject params = jsonObject.optJSONObject("params");
                        // A missing "params" object sets both random flags to false.
                        if (params == null) {
                            params = new JSONObject();
                        }
                        isRandom = params.optBoolean("isRandom", false);
                        isAfterRandom = params.optBoolean("isAfterRandom", false);
                        LogUtils.d(TAG, "loadTrainClassList onSuccess isRandom=" + isRandom);
                        LogUtils.d(TAG, "loadTrainClassList onSuccess isAfterRandom=" + isAfterRandom);

                        JSONArray jsonArray = jsonObject.optJSONArray("content");
                        if (jsonArray != null) {
                            Type type = new TypeToken<List<MyClass>>() {
                            }.getType();
                            Gson gson = new Gson();
                            List<MyClass> tempList = gson.fromJson(jsonArray.toString(), type);
                            // The display mode is set on the adapter before the new rows are
                            // appended, so old and new rows redraw with the same setting.
                            mAdapter.showNetworkNumbers(isRandom && !isAfterRandom);
                            mMyClassList.addAll(tempList);
                            mAdapter.notifyDataSetChanged();
                            // The page advances whenever "content" is present, even if it is
                            // empty. For example, a response with "content":[] on page 3 adds no
                            // rows but leaves the counter at 4.
                            mPageNumber++;
                        }
                    }
                } catch (JSONException e) {
                    // new JSONObject(result) is the only call here that can throw, and it runs
                    // before any clearing, so a body that is not JSON leaves the list unchanged.
                    e.printStackTrace();
                }

            }

            @Override
            public void onFailure(HttpException error, String msg) {
                // On a network failure the spinner stops, and the rows and page number stay as
                // they were, so the same page is requested again next time.
                dismissDialog();
                mPullRefreshListView.onRefreshComplete();
                LogUtils.d(TAG, "onFailure " + msg);
            }
        });
    }


    /**
     * Chooses the endpoint by filter kind, using the area list as the default, and sends only the
     * site id. Results go straight into the shared option lists.
     */
    private void loadFiltersInfo(final int filterType) {
        String url = Config.getBaseUrl() + "/common/areaList.do";
        if (filterType == FILTER_TYPE_AREA) {
            url = Config.getBaseUrl() + "/common/areaList.do";
        } else if (filterType == FILTER_TYPE_TERM) {
            url = Config.getBaseUrl() + "/common/termList.do";
        } else if (filterType == FILTER_TYPE_SPECIALTY) {
            url = Config.getBaseUrl() + "/common/specialtyList.do";
        } else if (filterType == FILTER_TYPE_TIME_SLOT) {
            url = Config.getBaseUrl() + "/common/weekList.do";
        }

        RequestParams params = new RequestParams();
        params.addQueryStringParameter("siteId", Organization.getSiteId(getActivity()));

        HttpUtils http = new HttpUtils();
        http.configCurrentHttpCacheExpiry(0);
        http.send(HttpRequest.HttpMethod.GET, url, params, new RequestCallBack<String>() {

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
                    // The time-slot endpoint returns one JSON object, not an array. Each key
                    // becomes a code and its string value becomes the name; for example, {"a":"b"}
                    // yields code "a" and name "b". The order follows the object's key iteration.
                    if (filterType == FILTER_TYPE_TIME_SLOT) {
                        JSONObject object = new JSONObject(result);
                        Iterator<String> keys = object.keys();
                        List<TimeSlot> tempList = new ArrayList<TimeSlot>();
                        while (keys.hasNext()) {
                            String key = keys.next();
                            String value = object.optString(key);
                            TimeSlot timeSlot = new TimeSlot();
                            timeSlot.code = key;
                            timeSlot.name = value;
                            tempList.add(timeSlot);
                        }
                        // The list is cleared only after the whole body has parsed, so a malformed
                        // response keeps the earlier options. An empty object still replaces them,
                        // leaving only "全部".
                        mTimeSlotList.clear();

                        TimeSlot timeSlot = new TimeSlot();
                        timeSlot.code = "";
                        timeSlot.name = "全部";
                        // A "全部" entry with an empty code is put first so the user can remove the
                        // time-slot restriction.
                        tempList.add(0, timeSlot);
                        mTimeSlotList.addAll(tempList);
                    } else {
                        // Area, term and specialty endpoints return a top-level array.
                        JSONArray jsonArray = new JSONArray(result);
                        fillFilters(filterType, jsonArray);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                } catch (DbException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(HttpException error, String msg) {
                // On failure the options stay as they were, whether empty or loaded from the
                // database.
                LogUtils.d(TAG, "onFailure " + msg);
            }
        });
    }

    /**
     * Each branch parses the array into its own entity type with Gson. The option list is replaced
     * only when the parsed list is non-empty, so an empty response keeps the previous options. A
     * "全部" entry with an empty code or id is inserted at index 0.
     */
    private void fillFilters(int filterType, JSONArray jsonArray) throws DbException {
        Gson gson = new Gson();
        if (filterType == FILTER_TYPE_AREA) {
            Type type = new TypeToken<List<Area>>() {
            }.getType();
            List<Area> tempList = gson.fromJson(jsonArray.toString(), type);
            if (tempList != null && tempList.size() > 0) {
                mAreaList.clear();
                Area area = new Area();
                area.resCode = "";
                area.resName = "全部";
                tempList.add(0, area);
                mAreaList.addAll(tempList);
            }
        } else if (filterType == FILTER_TYPE_TERM) {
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
        } else if (filterType == FILTER_TYPE_SPECIALTY) {
            Type type = new TypeToken<List<Specialty>>() {
            }.getType();
            List<Specialty> tempList = gson.fromJson(jsonArray.toString(), type);
            if (tempList != null && tempList.size() > 0) {
                mSpecialtyList.clear();
                // The sort runs before "全部" is inserted, so that entry stays first whatever order
                // Specialty.sort gives.
                List<Specialty> temp = Specialty.sort(tempList);
                Specialty specialty = new Specialty();
                specialty.id = "";
                specialty.name = "全部";
                temp.add(0, specialty);
                mSpecialtyList.addAll(temp);
            }
        } else if (filterType == FILTER_TYPE_TIME_SLOT) {
            Type type = new TypeToken<List<TimeSlot>>() {
            }.getType();
            List<TimeSlot> tempList = gson.fromJson(jsonArray.toString(), type);
            if (tempList != null && tempList.size() > 0) {
                mTimeSlotList.clear();
                TimeSlot timeSlot = new TimeSlot();
                timeSlot.code = "";
                timeSlot.name = "全部";
                tempList.add(0, timeSlot);
                mTimeSlotList.addAll(tempList);
            }
        }
    }

    /**
     * Checks for null, which covers the case where no request has shown a dialog yet, and checks
     * isShowing so an already dismissed dialog is not dismissed again.
     */
    private void dismissDialog() {
        if (mProgressDialog != null && mProgressDialog.isShowing()) {
            mProgressDialog.dismiss();
        }
    }
}
