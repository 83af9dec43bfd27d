/*
 * Shows the signed-in user's classes as a paged pull-to-refresh list that can be narrowed by
 * campus, school year, term, specialty, weekday and keyword, and opens TeacherCheckinActivity for
 * a tapped class. Each filter choice, keyboard search or pull-down calls loadClassList(true),
 * which builds the request from the stored filter strings and replaces the list with page 1.
 * Pull-up calls loadClassList(false) to append the page held in mPageNumber. The five option lists
 * are requested once in onCreate by loadFiltersInfo and filled in place, each getting a leading
 * '全部' entry once filled. The popups opened in onClick receive whatever those lists hold at that
 * moment.
 */
package com.brarolix;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Rect;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.text.format.DateUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.exception.DbException;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.RequestParams;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;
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
import com.brarolix.fragment.DialogFilterFragment;
import com.brarolix.fragment.SpecialtyFilterFragment;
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
 * 教师点到班级列表
 *
 */
public class TeacherCheckinClassListActivity extends FragmentActivity implements AdapterView.OnItemClickListener, PullToRefreshBase.OnRefreshListener2<ListView>, View.OnClickListener, DialogFilterFragment.FilterSelectedListener, SpecialtyFilterFragment.SpecialtyListener {

    public static final String TAG = TeacherCheckinClassListActivity.class.getSimpleName();

    /**
     * Filter kinds: passed to DialogFilterFragment as 'filter_type', read back in
     * onFilterSelected, and used by loadFiltersInfo to pick the endpoint and parser.
     * FILTER_TYPE_SPECIALTY is used only on the loading path, since its popup reports through
     * onSpecialtySelected.
     */
    public static final int FILTER_TYPE_AREA = 0;
    public static final int FILTER_TYPE_YEAR = 1;
    public static final int FILTER_TYPE_TERM = 2;
    public static final int FILTER_TYPE_SPECIALTY = 3;
    public static final int FILTER_TYPE_TIME_SLOT = 4;

    /**
     * Loading dialog of the latest class-list request; set in that request's onStart and closed
     * through dismissDialog. It stays null until the first request starts.
     */
    private Dialog mProgressDialog;
    private PullToRefreshListView mPullRefreshListView;
    private ManageClassListAdapter mAdapter;
    private List<MyClass> mMyClassList;
    /**
     * Next page to request. A load that replaces the list (loadClassList(true)) asks for page 1
     * and resets this to 1 when its answer arrives; pull-up keeps it so the following page is
     * appended.
     */
    private int mPageNumber = 1;
    /**
     * Search text, updated only when the keyboard's search action fires; it is kept and sent with
     * every later page, pull or filter change.
     */
    private String mKeyWords = "";

    /**
     * Selected filter values, sent unchanged as query parameters by loadClassList. They start
     * empty, and the leading '全部' entries of the option lists are built with empty code fields.
     */
    private String mFilterArea = "";
    private String mFilterYear = "";
    private String mFilterTerm = "";
    private String mFilterSpecialty = "";
    private String mFilterTimeSlot = "";

    /**
     * Anchors for placing filter popups: the divider gives the popup's top edge, and each filter
     * cell gives its left edge.
     */
    private View mDividerView;
    private View mAreaView;
    private View mSchoolYearView;
    private View mTermView;
    private View mMajorView;
    private View mTimeSlotView;
    private TextView mAreaTv;
    private TextView mSchoolYearTv;
    private TextView mTermTv;
    private TextView mSpecialtyTv;
    private TextView mTimeSlotTv;

    /**
     * Created empty in onCreate and filled in place when each option request succeeds, so a popup
     * opened before then gets an empty list.
     */
    private ArrayList<Area> mAreaList; // 校区列表
    private ArrayList<SchoolYear> mYearList; // 学年列表
    private ArrayList<Term> mTermList; // 学期列表
    private ArrayList<Specialty> mSpecialtyList; // 专业列表
    private ArrayList<TimeSlot> mTimeSlotList; // 星期列表

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_checkin_class_list);

        // Created before the requests below start, because their callbacks call clear() and
        // addAll() on these same instances.
        mAreaList = new ArrayList<>();
        mYearList = new ArrayList<>();
        mTermList = new ArrayList<>();
        mSpecialtyList = new ArrayList<>();
        mTimeSlotList = new ArrayList<>();

        initTitle();
        initListView();
        // Initial load: mPageNumber is 1, so this asks for page 1 and appends to the empty list
        // without the clear branch; if 'content' comes back, the next pull-up asks for page 2.
        loadClassList(false);
        // The five option requests run alongside the list request and each other; each callback
        // fills only its own list, so their finishing order does not matter.
        loadFiltersInfo(FILTER_TYPE_AREA);
        loadFiltersInfo(FILTER_TYPE_YEAR);
        loadFiltersInfo(FILTER_TYPE_TERM);
        loadFiltersInfo(FILTER_TYPE_SPECIALTY);
        loadFiltersInfo(FILTER_TYPE_TIME_SLOT);
    }

    private void initTitle() {
        TextView titleTv = (TextView) findViewById(R.id.tv_title);
        titleTv.setText("点到班级列表");
        ImageView backIv = (ImageView) findViewById(R.id.iv_back);
        ImageView settingIv = (ImageView) findViewById(R.id.iv_setting);
        settingIv.setVisibility(View.VISIBLE);
        backIv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        settingIv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(TeacherCheckinClassListActivity.this, SettingActivity.class));
            }
        });
    }

    private void initListView() {
        mAreaTv = (TextView) findViewById(R.id.tv_area);
        mSchoolYearTv = (TextView) findViewById(R.id.tv_school_year);
        mTermTv = (TextView) findViewById(R.id.tv_term);
        mSpecialtyTv = (TextView) findViewById(R.id.tv_specialty);
        mTimeSlotTv = (TextView) findViewById(R.id.tv_time_slot);

        mAreaView = findViewById(R.id.layout_filter_area);
        mSchoolYearView = findViewById(R.id.layout_filter_school_year);
        mTermView = findViewById(R.id.layout_filter_term);
        mMajorView = findViewById(R.id.layout_filter_major);
        mTimeSlotView = findViewById(R.id.layout_filter_time_slot);
        mDividerView = findViewById(R.id.view_divider);
        mAreaView.setOnClickListener(this);
        mSchoolYearView.setOnClickListener(this);
        mTermView.setOnClickListener(this);
        mMajorView.setOnClickListener(this);
        mTimeSlotView.setOnClickListener(this);

        TextView emptyView = (TextView) findViewById(R.id.empty_view);
        mPullRefreshListView = (PullToRefreshListView) findViewById(R.id.pull_refresh_list);
        mPullRefreshListView.setEmptyView(emptyView);
        mPullRefreshListView.setOnRefreshListener(this);
        // BOTH enables pull-down, which replaces the list with page 1, and pull-up, which appends
        // the next page; the two are routed to onPullDownToRefresh and onPullUpToRefresh.
        mPullRefreshListView.setMode(PullToRefreshBase.Mode.BOTH);
        ListView actualListView = mPullRefreshListView.getRefreshableView();
        mMyClassList = new ArrayList<>();
        // loadClassList changes mMyClassList in place and then calls notifyDataSetChanged on this
        // adapter.
        mAdapter = new ManageClassListAdapter(this, mMyClassList);
        actualListView.setAdapter(mAdapter);
        actualListView.setOnItemClickListener(this);

        EditText searchEt = (EditText) findViewById(R.id.et_search);
        searchEt.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                boolean handled = false;
                // Only the keyboard search action runs a search; returning false for other actions
                // leaves them to default handling. The typed text becomes mKeyWords and the list
                // reloads from page 1.
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    Utils.hideSoftIfPossible(v);
                    mKeyWords = v.getText().toString();
                    loadClassList(true);
                    handled = true;
                }
                return handled;
            }
        });
    }

    @Override
    public void onClick(View v) {
        LogUtils.d(TAG, "onClick");
        int id = v.getId();
        switch (id) {
            case R.id.layout_filter_area:
                // The popup's y is the divider's y minus the status bar height, e.g. a divider at
                // 300 px with a 75 px bar gives y = 225; x is the left edge of the tapped cell.
                int[] location = new int[2];
                mDividerView.getLocationOnScreen(location);
                int y = location[1] - getStatusBarHeight();
                mAreaView.getLocationOnScreen(location);
                int x = location[0];
                LogUtils.d(TAG, "x=" + x + " y=" + y);
                // Each popup gets the current option list, its filter type and x/y; the choice
                // comes back through onFilterSelected.
                DialogFilterFragment<CategoryFilter> filterFragment = new DialogFilterFragment<>();
                Bundle b = new Bundle();
                b.putParcelableArrayList("filters", mAreaList);
                b.putInt("filter_type", FILTER_TYPE_AREA);
                b.putInt("x", x);
                b.putInt("y", y);
                filterFragment.setArguments(b);
                filterFragment.setFilterSelectedListener(this);
                filterFragment.show(getSupportFragmentManager(), "");
                break;
            case R.id.layout_filter_school_year:
                location = new int[2];
                mDividerView.getLocationInWindow(location);
                y = location[1] - getStatusBarHeight();
                mSchoolYearView.getLocationInWindow(location);
                x = location[0];
                filterFragment = new DialogFilterFragment<>();
                b = new Bundle();
                b.putParcelableArrayList("filters", mYearList);
                b.putInt("filter_type", FILTER_TYPE_YEAR);
                b.putInt("x", x);
                b.putInt("y", y);
                filterFragment.setArguments(b);
                filterFragment.setFilterSelectedListener(this);
                filterFragment.show(getSupportFragmentManager(), "");
                break;
            case R.id.layout_filter_term:
                location = new int[2];
                mDividerView.getLocationInWindow(location);
                y = location[1] - getStatusBarHeight();
                mTermView.getLocationInWindow(location);
                x = location[0];
                filterFragment = new DialogFilterFragment<>();
                b = new Bundle();
                b.putParcelableArrayList("filters", mTermList);
                b.putInt("filter_type", FILTER_TYPE_TERM);
                b.putInt("x", x);
                b.putInt("y", y);
                filterFragment.setArguments(b);
                filterFragment.setFilterSelectedListener(this);
                filterFragment.show(getSupportFragmentManager(), "");
                break;
            case R.id.layout_filter_major:
                location = new int[2];
                mDividerView.getLocationInWindow(location);
                y = location[1] - getStatusBarHeight();
                mMajorView.getLocationInWindow(location);
                x = location[0];
                // Specialty uses its own fragment: the list goes in as a Serializable under
                // 'data', no filter type is sent, and the choice returns through
                // onSpecialtySelected.
                SpecialtyFilterFragment specialtyFilterFragment = new SpecialtyFilterFragment();
                b = new Bundle();
                b.putSerializable("data", mSpecialtyList);
                b.putInt("x", x);
                b.putInt("y", y);
                specialtyFilterFragment.setArguments(b);
                specialtyFilterFragment.setFilterSelectedListener(this);
                specialtyFilterFragment.show(getSupportFragmentManager(), "");
                break;
            case R.id.layout_filter_time_slot:
                location = new int[2];
                mDividerView.getLocationInWindow(location);
                y = location[1] - getStatusBarHeight();
                mTimeSlotView.getLocationInWindow(location);
                x = location[0];
                filterFragment = new DialogFilterFragment<>();
                b = new Bundle();
                b.putParcelableArrayList("filters", mTimeSlotList);
                b.putInt("filter_type", FILTER_TYPE_TIME_SLOT);
                b.putInt("x", x);
                b.putInt("y", y);
                filterFragment.setArguments(b);
                filterFragment.setFilterSelectedListener(this);
                filterFragment.show(getSupportFragmentManager(), "");
                break;
        }
    }

    @Override
    public void onFilterSelected(IFilter filter, int filterType) {
        // Each branch casts to the entity type of the list sent for that filter type, stores its
        // code for the request and shows its name on the cell. A FILTER_TYPE_SPECIALTY value
        // matches no branch here and only reloads.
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

        // Any selection, even one equal to the current filter, reloads from page 1 and replaces
        // the list.
        loadClassList(true);
    }

    @Override
    public void onSpecialtySelected(Specialty filter) {
        // Specialty entries carry id and name fields instead of codes; the '全部' entry built in
        // fillFilters has an empty id.
        mFilterSpecialty = filter.id;
        mSpecialtyTv.setText(filter.name);
        loadClassList(true);
    }

    /**
     * 获取状态栏高度
     */
    private int getStatusBarHeight() {
        // The decor view's visible display frame starts below the status bar, so its top is
        // usually the bar's height in pixels, or 0 when no bar covers the window.
        Rect frame = new Rect();
        getWindow().getDecorView().getWindowVisibleDisplayFrame(frame);
        return frame.top;
    }

    @Override
    public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
        // Puts the current date and time, with abbreviated names, into the pull header's
        // last-updated text before reloading.
        String label = DateUtils.formatDateTime(this, System.currentTimeMillis(), DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
        refreshView.getLoadingLayoutProxy().setLastUpdatedLabel(label);
        loadClassList(true);
    }

    @Override
    public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
        String label = DateUtils.formatDateTime(this, System.currentTimeMillis(), DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
        refreshView.getLoadingLayoutProxy().setLastUpdatedLabel(label);
        // false keeps the rows and asks for mPageNumber, one past the last page that returned a
        // 'content' array.
        loadClassList(false);
    }

    private void dismissDialog() {
        // Checks null because no list request may have started yet, and isShowing so an already
        // closed dialog is left alone.
        if (mProgressDialog != null && mProgressDialog.isShowing()) {
            mProgressDialog.dismiss();
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Reading through the parent adapter instead of mMyClassList.get(position) keeps positions
        // right if the pull-to-refresh list view adds header rows.
        MyClass itemMyClass = (MyClass) parent.getItemAtPosition(position);
        Intent i = new Intent(this, TeacherCheckinActivity.class);
        // TeacherCheckinActivity receives the class id and name under 'class_id' and 'class_name'.
        i.putExtra("class_id", itemMyClass.id);
        i.putExtra("class_name", itemMyClass.name);
        startActivity(i);
    }

    private void loadClassList(final boolean clear) {
        XUser user = XUser.getCurrentUser();
        String url = Config.getBaseUrl() + "/teacher/bspClazzList.do";
        RequestParams params = new RequestParams();
        params.setHeader("Content-Type", "application/x-www-form-urlencoded; charset=utf-8");
        params.addQueryStringParameter("siteId", Organization.getSiteId(this));
        params.addQueryStringParameter("userId", Dean.getCurrentDean().id);
        // clear forces page 1 whatever mPageNumber holds. The reset of mPageNumber waits for a
        // successful answer, so a failed refresh leaves the pager where it was.
        params.addQueryStringParameter("pageNo", String.valueOf(clear ? 1 : mPageNumber));
        // userType is 1 for a teacher, 0 for a dean, and left out for any other user; userId comes
        // from Dean.getCurrentDean() in every case.
        if (user.isTeacher()) {
            params.addQueryStringParameter("userType", "1");
        } else if (user.isDean()) {
            params.addQueryStringParameter("userType", "0");
        }

        // Every filter is sent even when empty, and deptId is always an empty string.
        params.addQueryStringParameter("area", mFilterArea); // 校区
        params.addQueryStringParameter("year", mFilterYear); // 学年
        params.addQueryStringParameter("term", mFilterTerm); // 学期
        params.addQueryStringParameter("deptId", ""); // 系部
        params.addQueryStringParameter("weekDay", mFilterTimeSlot); // 上课时间
        params.addQueryStringParameter("spelId", mFilterSpecialty); // 专业
        params.addQueryStringParameter("keyWords", mKeyWords); // 关键字

        HttpUtils http = new HttpUtils();
        // Cache expiry 0 keeps xUtils from answering a repeated GET with the same URL from its
        // cache, so a refresh always reaches the server.
        http.configCurrentHttpCacheExpiry(0);
        http.send(HttpRequest.HttpMethod.GET, url, params, new RequestCallBack<String>() {
            @Override
            public void onStart() {
                LogUtils.d(TAG, "onStart");
                // Each request stores its own new dialog here, replacing the previous reference.
                mProgressDialog = Utils.createAndShowLoadingDialog(TeacherCheckinClassListActivity.this, true);
            }

            @Override
            public void onLoading(long total, long current, boolean isUploading) {}

            @Override
            public void onSuccess(ResponseInfo<String> responseInfo) {
                // The dialog and the refresh indicator are stopped before parsing, so they close
                // even when the body is not valid JSON.
                dismissDialog();
                mPullRefreshListView.onRefreshComplete();
                String result = responseInfo.result;
                LogUtils.d(TAG, "onSuccess result=" + result);
                try {
                    // The body is parsed before the list is touched; a JSONException skips the
                    // clear, so the old rows stay.
                    JSONObject jsonObject = new JSONObject(result);
                    // On a replacing load the counter drops to 1 and is raised to 2 below when
                    // 'content' is present; for example, a refresh and then one pull-up request
                    // pages 1 and 2 and leave mPageNumber at 3.
                    if (clear) {
                        mMyClassList.clear();
                        mPageNumber = 1;
                        mAdapter.notifyDataSetChanged();
                    }

                    JSONArray jsonArray = jsonObject.optJSONArray("content");
                    // A missing 'content' array adds nothing and leaves the counter, so the next
                    // pull-up asks for the same page again; after a clear it leaves the list
                    // empty.
                    if (jsonArray != null) {
                        Gson gson = new Gson();
                        Type type = new TypeToken<List<MyClass>>() {}.getType();
                        List<MyClass> tempList = gson.fromJson(jsonArray.toString(), type);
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
                dismissDialog();
                mPullRefreshListView.onRefreshComplete();
                LogUtils.d(TAG, "onFailure " + msg);
            }
        });
    }

    private void loadFiltersInfo(final int filterType) {
        // Starts at the campus URL, so an unknown filter type requests the campus list, and its
        // answer then matches no branch in fillFilters.
        String url = Config.getBaseUrl() + "/common/areaList.do";
        if (filterType == FILTER_TYPE_AREA) { // 校区列表
            url = Config.getBaseUrl() + "/common/areaList.do";
        } else if (filterType == FILTER_TYPE_TERM) { // 学期列表
            url = Config.getBaseUrl() + "/common/termList.do";
        } else if (filterType == FILTER_TYPE_SPECIALTY) { // 专业列表
            url = Config.getBaseUrl() + "/common/specialtyList.do";
        } else if (filterType == FILTER_TYPE_TIME_SLOT) { // 星期列表
            url = Config.getBaseUrl() + "/common/weekList.do";
        } else if (filterType == FILTER_TYPE_YEAR) { // 学年列表
            url = Config.getBaseUrl() + "/common/yearList.do";
        }
        RequestParams params = new RequestParams();
        // Only siteId is sent, so the option lists do not change with the chosen filters.
        params.addQueryStringParameter("siteId", Organization.getSiteId(this));
        HttpUtils http = new HttpUtils();
        http.configCurrentHttpCacheExpiry(0);
        http.send(HttpRequest.HttpMethod.GET, url, params, new RequestCallBack<String>() {
            @Override
            public void onStart() {
                LogUtils.d(TAG, "onStart");
            }

            @Override
            public void onLoading(long total, long current, boolean isUploading) {}

            @Override
            public void onSuccess(ResponseInfo<String> responseInfo) {
                String result = responseInfo.result;
                LogUtils.d(TAG, "onSuccess result=" + result);
                try {
                    // The weekday answer is a JSON object mapping each code to its display name;
                    // each key becomes one TimeSlot, in the order the key iterator returns them.
                    if (filterType == FILTER_TYPE_TIME_SLOT) {
                        JSONObject object = new JSONObject(result);
                        Iterator<String> keys = object.keys();
                        String key;
                        String value;
                        List<TimeSlot> tempList = new ArrayList<TimeSlot>();
                        while (keys.hasNext()) {
                            key = keys.next();
                            value = object.optString(key);
                            TimeSlot slot = new TimeSlot();
                            slot.code = key;
                            slot.name = value;
                            tempList.add(slot);
                        }
                        // The list is cleared and refilled even when the object is empty, which
                        // leaves only the '全部' entry, with an empty code, at index 0.
                        mTimeSlotList.clear();
                        TimeSlot timeSlot = new TimeSlot();
                        timeSlot.code = "";
                        timeSlot.name = "全部";
                        tempList.add(0, timeSlot);
                        mTimeSlotList.addAll(tempList);
                    } else if (filterType == FILTER_TYPE_YEAR) {
                        // The year answer is a JSON array of strings; each string is used both as
                        // the code and as the year shown.
                        JSONArray array = new JSONArray(result);
                        int size = array.length();
                        String value;
                        List<SchoolYear> tempList = new ArrayList<SchoolYear>();
                        for (int i = 0; i < size; i++) {
                            value = array.getString(i);
                            SchoolYear year = new SchoolYear();
                            year.code = value;
                            year.year = value;
                            tempList.add(year);
                        }
                        // Like the weekday list, this one is refilled with '全部' first even for an
                        // empty array.
                        mYearList.clear();
                        SchoolYear schoolYear = new SchoolYear();
                        schoolYear.code = "";
                        schoolYear.year = "全部";
                        tempList.add(0, schoolYear);
                        mYearList.addAll(tempList);
                    } else {
                        JSONArray jsonArray = new JSONArray(result);
                        // Area, term and specialty parsing is handed to FillTask (on the main
                        // thread); year and week lists are filled directly here on the callback.
                        new FillTask(filterType, jsonArray).execute();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(HttpException error, String msg) {
                // A failed option request leaves that list as it was, empty on the first load;
                // loadFiltersInfo is called only from onCreate, so it is not requested again.
                LogUtils.d(TAG, "onFailure " + msg);
            }
        });
    }

    /**
     * Turns one campus, term or specialty array into entities with Gson and replaces the matching
     * list, putting a '全部' entry first. A null or empty result leaves the previous list untouched,
     * unlike the year and weekday paths. Other filter types match no branch and change nothing.
     */
    private void fillFilters(int filterType, JSONArray jsonArray) throws DbException {
        Gson gson = new Gson();
        if (filterType == FILTER_TYPE_AREA) {
            Type type = new TypeToken<List<Area>>() {}.getType();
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
            Type type = new TypeToken<List<Term>>() {}.getType();
            List<Term> tempList = gson.fromJson(jsonArray.toString(), type);
            if (tempList != null && tempList.size() > 0) {
                mTermList.clear();
                Term term = new Term();
                term.resCode = "";
                term.resName = "全部";
                tempList.add(0, term);
                mTermList.addAll(tempList);
            }
        } else if (filterType == FILTER_TYPE_SPECIALTY) { // 专业
            Type type = new TypeToken<List<Specialty>>() {}.getType();
            List<Specialty> tempList = gson.fromJson(jsonArray.toString(), type);
            if (tempList != null && tempList.size() > 0) {
                mSpecialtyList.clear();
                // The list from Specialty.sort is what gets stored, and the '全部' entry is inserted
                // after sorting so it stays at index 0.
                List<Specialty> temp = Specialty.sort(tempList);
                Specialty specialty = new Specialty();
                specialty.id = "";
                specialty.name = "全部";
                temp.add(0, specialty);
                mSpecialtyList.addAll(temp);
            }
        }
    }

    /**
     * Carries one campus, term or specialty array to fillFilters. doInBackground does no work, so
     * the whole fill happens in onPostExecute, and a new task is created for each response because
     * an AsyncTask runs only once.
     */
    class FillTask extends AsyncTask<Void, Void, Void> {

        int filterType;
        JSONArray jsonArray;

        public FillTask(int _filterType, JSONArray _jsonArray) {
            filterType = _filterType;
            jsonArray = _jsonArray;
        }

        @Override
        protected Void doInBackground(Void... params) {
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            try {
                // A DbException from fillFilters is only printed.
                fillFilters(filterType, jsonArray);
            } catch (DbException e) {
                e.printStackTrace();
            }
        }
    }
}
