/*
 * Shows a paged list of classes for the current user and opens TeacherManageHomeworkActivity with
 * the tapped class. The list can be narrowed by area, term, specialty, weekday and a search
 * keyword. onCreate requests page 1 and starts four filter-list downloads. Each filter view opens
 * a dialog positioned just below the divider. The chosen item comes back through onFilterSelected
 * or onSpecialtySelected, which store its code and reload from page 1. Every loadClassList call
 * reads the shared keyword, filter codes and mPageNumber. Results are written into the list the
 * adapter was built on: pull-down replaces the rows and pull-up appends the next page.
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
import com.brarolix.adapter.TeacherCheckinClassAdapter;
import com.brarolix.entity.Area;
import com.brarolix.entity.CategoryFilter;
import com.brarolix.entity.Dean;
import com.brarolix.entity.IFilter;
import com.brarolix.entity.MyClass;
import com.brarolix.entity.Organization;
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
 * 选择班级页面（老师作业管理入口）
 */
public class TeacherHomeworkClassListActivityOld extends FragmentActivity implements AdapterView.OnItemClickListener, PullToRefreshBase.OnRefreshListener2<ListView>, View.OnClickListener, DialogFilterFragment.FilterSelectedListener,
        SpecialtyFilterFragment.SpecialtyListener {
    public static final String TAG = TeacherHomeworkClassListActivityOld.class.getSimpleName();
    /**
     * 传递个多个已选班级
     */
    public static final String SELECTED_CLASSES = "selected_classes";
    /**
     * These values are passed to DialogFilterFragment as "filter_type" and come back in
     * onFilterSelected, which uses them to choose the cast and the field to set.
     * FILTER_TYPE_SPECIALTY is used only by loadFiltersInfo and fillFilters, because the specialty
     * choice returns through onSpecialtySelected.
     */
    public static final int FILTER_TYPE_AREA = 0;// 校区
    public static final int FILTER_TYPE_TERM = 1;// 学期
    public static final int FILTER_TYPE_SPECIALTY = 2;// 专业
    public static final int FILTER_TYPE_TIME_SLOT = 3;// 上课时间（周）

    private TextView mTitleTv;
    private TextView mAreaTv;
    private TextView mTermTv;
    private TextView mSpecialtyTv;
    private TextView mTimeSlotTv;
    private View mAreaView;
    private View mTermView;
    private View mMajorView;
    private View mTimeSlotView;
    private View mDividerView;

    /**
     * Next page to request when loadClassList runs with clear false. It starts at 1 and rises by
     * one after each response that has a content array: 1 becomes 2 after the first page, so a
     * pull-up then asks for page 2.
     */
    private int mPageNumber = 1;
    private TeacherCheckinClassAdapter mAdapter;
    /**
     * The adapter is built on this same list object in initListView, so loadClassList clears and
     * appends to it in place and then calls notifyDataSetChanged.
     */
    private List<MyClass> mMyClassList;
    private PullToRefreshListView mPullRefreshListView;
    private Dialog mProgressDialog;
    /**
     * The keyword and the filter codes are sent unchanged on every class-list request, so they
     * stay in force across paging. The empty string is both their start value and the code of each
     * "全部" entry.
     */
    private String mKeyWords = "";
    private String mFilterArea = "";
    private String mFilterTerm = "";
    private String mFilterSpecialty = "";
    private String mFilterTimeSlot = "";
    /**
     * These lists are filled asynchronously after onCreate. Until a load finishes the matching
     * list is empty, and that empty list is what a filter dialog gets if it is opened early.
     */
    private ArrayList<Area> mAreaList;// 校区
    private ArrayList<Term> mTermList;// 学期
    private ArrayList<Specialty> mSpecialtyList;// 专业
    private ArrayList<TimeSlot> mTimeSlotList;// 上课时间

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_teacher_homework_class_list);
        // The four filter lists are created before the loads below, so the callbacks and onClick
        // always have a non-null list to fill or pass.
        mAreaList = new ArrayList<Area>();
        mTermList = new ArrayList<Term>();
        mSpecialtyList = new ArrayList<Specialty>();
        mTimeSlotList = new ArrayList<TimeSlot>();
        initTitle();
        initListView();

        // clear is false here, but mPageNumber is still 1, so the first request asks for page 1.
        // The four filter requests run independently and can finish in any order.
        loadClassList(false);
        loadFiltersInfo(FILTER_TYPE_AREA);
        loadFiltersInfo(FILTER_TYPE_TERM);
        loadFiltersInfo(FILTER_TYPE_SPECIALTY);
        loadFiltersInfo(FILTER_TYPE_TIME_SLOT);
    }

    /**
     * 标题栏
     */
    public void updateTitle() {

    }

    public void commit(View view) {

    }

    /**
     * 初始化标题栏
     */
    private void initTitle() {
        mTitleTv = (TextView) findViewById(R.id.tv_title);
        mTitleTv.setText("班级列表");
        ImageView backIv = (ImageView) findViewById(R.id.iv_back);
        ImageView settingIv = (ImageView) findViewById(R.id.iv_setting);

        settingIv.setVisibility(View.VISIBLE);
        backIv.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                finish();
            }
        });
        settingIv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(TeacherHomeworkClassListActivityOld.this, SettingActivity.class);
                startActivity(intent);
            }
        });
    }

    /**
     * 初始化列表
     */
    private void initListView() {
        mAreaTv = (TextView) findViewById(R.id.tv_area);
        mTermTv = (TextView) findViewById(R.id.tv_term);
        mSpecialtyTv = (TextView) findViewById(R.id.tv_specialty);
        mTimeSlotTv = (TextView) findViewById(R.id.tv_time_slot);
        mAreaView = findViewById(R.id.layout_filter_area);
        mTermView = findViewById(R.id.layout_filter_term);
        mMajorView = findViewById(R.id.layout_filter_major);
        mTimeSlotView = findViewById(R.id.layout_filter_time_slot);
        mDividerView = findViewById(R.id.view_divider);
        mAreaView.setOnClickListener(this);
        mTermView.setOnClickListener(this);
        mMajorView.setOnClickListener(this);
        mTimeSlotView.setOnClickListener(this);

        mPullRefreshListView = (PullToRefreshListView) findViewById(R.id.pull_refresh_list);
        mPullRefreshListView.setOnRefreshListener(this);
        // Mode BOTH enables both gestures: pull-down calls onPullDownToRefresh and pull-up calls
        // onPullUpToRefresh.
        mPullRefreshListView.setMode(PullToRefreshBase.Mode.BOTH);

        ListView actualListView = mPullRefreshListView.getRefreshableView();
        LogUtils.d(TAG, "actualListView.getDividerHeight()=" + actualListView.getDividerHeight());
        mMyClassList = new ArrayList<MyClass>();
        mAdapter = new TeacherCheckinClassAdapter(this, mMyClassList);
        actualListView.setAdapter(mAdapter);
        actualListView.setOnItemClickListener(this);

        EditText searchEt = (EditText) findViewById(R.id.et_search);
        // Only the IME search action is handled: it hides the keyboard, stores the text as
        // mKeyWords and reloads from page 1. Other actions return false so the default handling
        // still runs.
        searchEt.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                boolean handled = false;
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
        // Each case places its dialog by coordinates. y is the divider's top minus the status bar
        // height, so a divider at 300 px with a 75 px status bar gives y = 225. x is the left edge
        // of the tapped filter view. The one int array is reused, so y must be read before the
        // second lookup overwrites it.
        case R.id.layout_filter_area:
            int[] location_area = new int[2];
            mDividerView.getLocationOnScreen(location_area);
            int y = location_area[1] - getStatusBarHeight();
            mAreaView.getLocationOnScreen(location_area);
            int x = location_area[0];
            LogUtils.d(TAG, "x=" + x + " y=" + y);
            DialogFilterFragment<CategoryFilter> dialog_area = new DialogFilterFragment<CategoryFilter>();
            Bundle bundle = new Bundle();
            // The dialog gets the current area list and FILTER_TYPE_AREA, and it hands that type
            // back to onFilterSelected with the chosen item.
            bundle.putParcelableArrayList("filters", mAreaList);
            bundle.putInt("filter_type", FILTER_TYPE_AREA);
            bundle.putInt("x", x);
            bundle.putInt("y", y);
            dialog_area.setArguments(bundle);
            dialog_area.setFilterSelectedListener(this);
            dialog_area.show(getSupportFragmentManager(), "");
            break;
        case R.id.layout_filter_term:
            int[] location_term = new int[2];
            // Unlike the area case, this case and the ones after it use window coordinates rather
            // than screen coordinates.
            mDividerView.getLocationInWindow(location_term);
            int y_term = location_term[1] - getStatusBarHeight();

            mTermView.getLocationInWindow(location_term);
            int x_term = location_term[0];
            DialogFilterFragment<CategoryFilter> dialog_term = new DialogFilterFragment<CategoryFilter>();
            Bundle bundle_term = new Bundle();
            bundle_term.putParcelableArrayList("filters", mTermList);
            bundle_term.putInt("filter_type", FILTER_TYPE_TERM);
            bundle_term.putInt("x", x_term);
            bundle_term.putInt("y", y_term);
            dialog_term.setArguments(bundle_term);
            dialog_term.setFilterSelectedListener(this);
            dialog_term.show(getSupportFragmentManager(), "");
            break;
        case R.id.layout_filter_major:
            int[] location_major = new int[2];
            mDividerView.getLocationInWindow(location_major);
            // The x and y declared in the area case are reused here: Java scopes them to the whole
            // switch, and both are assigned before use.
            y = location_major[1] - getStatusBarHeight();
            mMajorView.getLocationInWindow(location_major);
            x = location_major[0];

            // Specialty uses its own fragment. Its list goes in as a Serializable under "data", no
            // filter type is passed, and the choice comes back through onSpecialtySelected.
            SpecialtyFilterFragment dialog_major = new SpecialtyFilterFragment();
            Bundle bundle_major = new Bundle();
            bundle_major.putSerializable("data", mSpecialtyList);
            bundle_major.putInt("x", x);
            bundle_major.putInt("y", y);
            dialog_major.setArguments(bundle_major);
            dialog_major.setFilterSelectedListener(this);
            dialog_major.show(getSupportFragmentManager(), "");
            break;
        case R.id.layout_filter_time_slot:
            int[] location_time_slot = new int[2];
            mDividerView.getLocationInWindow(location_time_slot);
            int y_time_slot = location_time_slot[1] - getStatusBarHeight();

            mTimeSlotView.getLocationInWindow(location_time_slot);
            int x_time_slot = location_time_slot[0];
            DialogFilterFragment<CategoryFilter> dialog_time_slot = new DialogFilterFragment<CategoryFilter>();
            Bundle bundle_time_slot = new Bundle();
            bundle_time_slot.putParcelableArrayList("filters", mTimeSlotList);
            bundle_time_slot.putInt("filter_type", FILTER_TYPE_TIME_SLOT);
            bundle_time_slot.putInt("x", x_time_slot);
            bundle_time_slot.putInt("y", y_time_slot);
            dialog_time_slot.setArguments(bundle_time_slot);
            dialog_time_slot.setFilterSelectedListener(this);
            dialog_time_slot.show(getSupportFragmentManager(), "");
            break;
        }
    }

    /**
     * 通用回调
     */
    @Override
    public void onFilterSelected(IFilter filter, int filterType) {
        // The filter is cast by filterType, so the type must match the class of the list that was
        // passed to the dialog. A specialty type sets nothing here, but any type still triggers a
        // reload from page 1 with the stored codes.
        if (filterType == FILTER_TYPE_AREA) {
            Area area = (Area) filter;
            mFilterArea = area.getCode();
            mAreaTv.setText(area.getName());
        } else if (filterType == FILTER_TYPE_TERM) {
            Term term = (Term) filter;
            mFilterTerm = term.getCode();
            mTermTv.setText(term.getName());
        } else if (filterType == FILTER_TYPE_TIME_SLOT) {
            TimeSlot timeSlot = (TimeSlot) filter;
            mFilterTimeSlot = timeSlot.getCode();
            mTimeSlotTv.setText(timeSlot.getName());
        }
        loadClassList(true);
    }

    /**
     * 专业回调
     */
    @Override
    public void onSpecialtySelected(Specialty filter) {
        // Specialty keeps its code in the public id field, so choosing its "全部" row sets the
        // filter back to empty.
        mFilterSpecialty = filter.id;
        mSpecialtyTv.setText(filter.name);
        loadClassList(true);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // getItemAtPosition on the parent is used rather than indexing mMyClassList by position,
        // so any header rows the pull-to-refresh list adds are accounted for.
        MyClass itemMyClass = (MyClass) parent.getItemAtPosition(position);
        Intent intent = new Intent(this, TeacherManageHomeworkActivity.class);
        intent.putExtra("my_class", itemMyClass);
        startActivity(intent);
    }

    /**
     * 加载班级列表
     */
    private void loadClassList(final boolean clear) {
        // Builds one GET for the class list. With clear true it always asks for page 1 and
        // replaces the rows on success; with clear false it asks for mPageNumber and appends.
        XUser user = XUser.getCurrentUser();
        String url = Config.getBaseUrl() + "/teacher/bspClazzList.do";
        RequestParams requestParams = new RequestParams();
        requestParams.addQueryStringParameter("siteId", Organization.getSiteId(this));
        // userId is taken from the current Dean, while userType comes from XUser: "1" for a
        // teacher, "0" for a dean, and the parameter is left out otherwise.
        requestParams.addQueryStringParameter("userId", Dean.getCurrentDean().id);
        requestParams.addQueryStringParameter("pageNo", String.valueOf(clear ? 1 : mPageNumber));
        if (user.isTeacher()) {
            requestParams.addQueryStringParameter("userType", "1");
        } else if (user.isDean()) {
            requestParams.addQueryStringParameter("userType", "0");
        }
        requestParams.addQueryStringParameter("area", mFilterArea);
        // year and deptId are always sent empty.
        requestParams.addQueryStringParameter("year", "");
        requestParams.addQueryStringParameter("term", mFilterTerm);
        requestParams.addQueryStringParameter("deptId", "");
        requestParams.addQueryStringParameter("weekDay", mFilterTimeSlot);
        requestParams.addQueryStringParameter("spelId", mFilterSpecialty);
        requestParams.addQueryStringParameter("keyWords", mKeyWords);

        HttpUtils http = new HttpUtils();
        // A cache expiry of zero keeps HttpUtils from answering a repeated request for the same
        // page from its cache.
        http.configCurrentHttpCacheExpiry(0);
        http.send(HttpRequest.HttpMethod.GET, url, requestParams, new RequestCallBack<String>() {

            @Override
            public void onStart() {
                LogUtils.d(TAG, "onStart");
                // Each request shows a new loading dialog and keeps it in mProgressDialog, which
                // dismissDialog closes when the request ends.
                mProgressDialog = Utils.createAndShowLoadingDialog(TeacherHomeworkClassListActivityOld.this, true);
            }

            @Override
            public void onLoading(long total, long current, boolean isUploading) {
            }

            @Override
            public void onSuccess(ResponseInfo<String> responseInfo) {
                dismissDialog();
                // onRefreshComplete is called on success and on failure alike, so the pull header
                // or footer stops its spinner.
                mPullRefreshListView.onRefreshComplete();
                String result = responseInfo.result;
                LogUtils.d(TAG, "onSuccess result=" + result);
                try {
                    JSONObject jsonObject = new JSONObject(result);
                    // Clearing waits until the response parses as a JSON object, so a failed or
                    // unparsable reload leaves the old rows on screen. mPageNumber is reset to 1
                    // and then raised below, giving 2 after a successful page 1.
                    if (clear) {
                        mMyClassList.clear();
                        mPageNumber = 1;
                        mAdapter.notifyDataSetChanged();
                    }
                    JSONArray jsonArray = jsonObject.optJSONArray("content");
                    // With no content array, no rows are added and mPageNumber does not advance,
                    // so the next pull-up asks for the same page again. After a clear, the list
                    // stays empty.
                    if (null != jsonArray) {
                        Gson gson = new Gson();
                        Type type = new TypeToken<List<MyClass>>() {
                        }.getType();
                        List<MyClass> tempList = gson.fromJson(jsonArray.toString(), type);
                        mMyClassList.addAll(tempList);
                        mAdapter.notifyDataSetChanged();
                        ++mPageNumber;
                    }
                } catch (JSONException e) {
                    // A response that is not a JSON object is only logged, and the list and page
                    // number stay as they were.
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(HttpException error, String msg) {
                // A failed request leaves the rows and mPageNumber unchanged.
                dismissDialog();
                mPullRefreshListView.onRefreshComplete();
                LogUtils.d(TAG, "onFailure " + msg);
            }
        });
    }

    /**
     * 加载筛选信息
     */
    private void loadFiltersInfo(final int filterType) {
        // The area URL is the default, so any filterType other than the four constants requests
        // the area list.
        String url = Config.getBaseUrl() + "/common/areaList.do";
        if (filterType == FILTER_TYPE_AREA) {
            url = Config.getBaseUrl() + "/common/areaList.do";// 校区
        } else if (filterType == FILTER_TYPE_TERM) {
            url = Config.getBaseUrl() + "/common/termList.do";// 学期
        } else if (filterType == FILTER_TYPE_SPECIALTY) {
            url = Config.getBaseUrl() + "/common/specialtyList.do";// 专业
        } else if (filterType == FILTER_TYPE_TIME_SLOT) {
            url = Config.getBaseUrl() + "/common/weekList.do";// 上课时间
        }
        RequestParams requestParams = new RequestParams();
        requestParams.addQueryStringParameter("siteId", Organization.getSiteId(this));

        HttpUtils http = new HttpUtils();
        http.configCurrentHttpCacheExpiry(0);
        http.send(HttpRequest.HttpMethod.GET, url, requestParams, new RequestCallBack<String>() {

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
                    // The time slot endpoint returns a JSON object rather than an array. Each key
                    // becomes a TimeSlot code and its string value the name, in the order keys()
                    // yields them.
                    if (filterType == FILTER_TYPE_TIME_SLOT) {
                        JSONObject object = new JSONObject(result);
                        Iterator<String> iterator = object.keys();
                        List<TimeSlot> tempList = new ArrayList<TimeSlot>();
                        while (iterator.hasNext()) {
                            String key = iterator.next();
                            String value = object.optString(key);
                            TimeSlot slot = new TimeSlot();
                            slot.code = key;
                            slot.name = value;
                            tempList.add(slot);
                        }
                        // The time slot list is replaced even when the object has no keys, leaving
                        // just the "全部" entry at index 0 with an empty code.
                        mTimeSlotList.clear();

                        TimeSlot timeSlot = new TimeSlot();
                        timeSlot.code = "";
                        timeSlot.name = "全部";
                        tempList.add(0, timeSlot);
                        mTimeSlotList.addAll(tempList);
                    } else {
                        JSONArray jsonArray = new JSONArray(result);
                        // Area, term and specialty lists are parsed and filled in FillTask's
                        // onPostExecute, not in this callback.
                        new FillTask(filterType, jsonArray).execute();
                    }

                } catch (JSONException e) {
                    // A response of the wrong JSON shape is only logged, and the filter list keeps
                    // its previous contents.
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(HttpException error, String msg) {
                // On failure the filter list stays as it was, which is empty if it was never
                // loaded.
                LogUtils.d(TAG, "onFailure " + msg);
            }
        });
    }

    /**
     * 填充筛选数据
     * 
     * @param jsonArray
     * @throws DbException
     */
    private void fillFilters(int filterType, JSONArray jsonArray) throws DbException {
        Gson gson = new Gson();
        // Each branch parses the array with Gson into its entity type. Only when the result holds
        // at least one item does it replace the list, with a "全部" entry (empty code) followed by
        // the parsed items. A null or empty result leaves the previous list.
        if (filterType == FILTER_TYPE_AREA) {
            Type type = new TypeToken<List<Area>>() {
            }.getType();
            List<Area> tempList = gson.fromJson(jsonArray.toString(), type);
            if (null != tempList && tempList.size() > 0) {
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
            if (null != tempList && tempList.size() > 0) {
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
            if (null != tempList && tempList.size() > 0) {
                mSpecialtyList.clear();
                // Sorting happens before the "全部" entry is inserted, so that entry stays first;
                // the list returned by Specialty.sort is what gets stored.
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
     * Runs fillFilters on the main thread in onPostExecute, as the dialogs read the same lists.
     * Nothing is refreshed when it finishes. The dialogs read the lists only when they are opened.
     */
    class FillTask extends AsyncTask<Void, Void, Void> {
        /**
         * Captured at construction so onPostExecute fills the right list when the task completes.
         */
        JSONArray jsonArray;
        int filterType;

        public FillTask(int filterType, JSONArray jsonArray) {
            this.filterType = filterType;
            this.jsonArray = jsonArray;
        }

        /**
         * No work is done here. The task only defers fillFilters until onPostExecute, which runs
         * after the network callback has returned.
         */
        protected Void doInBackground(Void... params) {
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            try {
                fillFilters(filterType, jsonArray);
            } catch (DbException e) {
                // A DbException from fillFilters is only printed, and the filter list is left as
                // it was.
                e.printStackTrace();
            }
        }
    }

    @Override
    public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
        // The last-updated label shows the current date and time in abbreviated form.
        String label = DateUtils.formatDateTime(this, System.currentTimeMillis(), DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
        // Update the LastUpdatedLabel
        refreshView.getLoadingLayoutProxy().setLastUpdatedLabel(label);
        // A pull-down restarts from page 1 and replaces the list, as every loadClassList(true)
        // call does.
        loadClassList(true);
    }

    @Override
    public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
        String label = DateUtils.formatDateTime(this, System.currentTimeMillis(), DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
        // Update the LastUpdatedLabel
        refreshView.getLoadingLayoutProxy().setLastUpdatedLabel(label);
        // Pull-up requests mPageNumber, the page after the last one that returned content, and
        // appends it to the rows.
        loadClassList(false);
    }

    /**
     * 获取状态栏高度
     * 
     * @return
     */
    private int getStatusBarHeight() {
        Rect frame = new Rect();
        // The top of the window's visible display frame is used as the status bar height. onClick
        // subtracts it so the dialog's y is measured below the status bar.
        getWindow().getDecorView().getWindowVisibleDisplayFrame(frame);
        return frame.top;
    }

    private void dismissDialog() {
        // The null and isShowing checks let this run whether or not a dialog exists or is still
        // open.
        if (null != mProgressDialog && mProgressDialog.isShowing()) {
            mProgressDialog.dismiss();
        }
    }

}
