/*
 * Shows a paged, filterable list of classes fetched from the server and opens
 * TeacherCommentListActivity for the class that is tapped. onCreate requests the first page and,
 * at the same time, five filter option lists (area, school year, term, specialty, time slot), each
 * stored in its own list with a "全部" entry put first. Tapping a filter cell opens a dialog placed
 * below the filter bar; the choice comes back through onFilterSelected or onSpecialtySelected,
 * which store the chosen code and reload from page one. Pull-down and search also reload from page
 * one, while pull-up appends the page held in mPageNumber; every class-list request reads the same
 * filter and keyword fields.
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
import com.lidroid.xutils.DbUtils;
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
 * 老师评论班级列表
 */
public class TeacherCommentClassListActivity extends FragmentActivity
		implements AdapterView.OnItemClickListener,PullToRefreshBase.OnRefreshListener2<ListView>
		,View.OnClickListener,DialogFilterFragment.FilterSelectedListener,SpecialtyFilterFragment.SpecialtyListener
{
	/**
	 * Log tag for every LogUtils call in this activity.
	 */
	public static final String TAG = TeacherCommentClassListActivity.class.getSimpleName();
	
	private PullToRefreshListView mPullRefreshListView;
	private ManageClassListAdapter mAdapter;
	/**
	 * Backing list of mAdapter; it is cleared and appended in place, with notifyDataSetChanged
	 * after each change, so it must not be swapped for a new list object.
	 */
	private List<MyClass> mMyClassList;
	/**
	 * Next page to request when appending. It starts at 1 and goes up by one after each reply that
	 * holds a content array, so after the first load it is 2.
	 */
	private int mPageNumber = 1;
	/**
	 * Loading dialog of the latest class-list request; filter-option requests show no dialog.
	 */
	private Dialog mProgressDialog;
	
	/**
	 * Text from the search box, sent as keyWords with every class-list request, pull-up pages
	 * included.
	 */
	private String mKeyWords = "";	// 关键字
	private TextView mSchoolYearTv;
	private TextView mTermTv;
	private TextView mSpecialtyTv;
	private TextView mAreaTv;
	private TextView mTimeSlotTv;
	private View mAreaView;
	private View mSchoolYearView;
	private View mTermView;
	private View mMajorView;
	private View mTimeSlotView;
	private View mDividerView;
	/**
	 * Codes of the chosen filters, sent as query parameters on every class-list request. Each
	 * starts empty and goes back to empty when the first "全部" entry, whose code is empty, is
	 * chosen.
	 */
	private String mFilterArea = "";
	private String mFilterYear = "";
	private String mFilterTerm = "";
	private String mFilterSpecialty = "";
	private String mFilterTimeSlot = "";
	
	private DbUtils mDbUtils;
	/**
	 * Option lists handed to the filter dialogs; loadFiltersInfo fills them once the server
	 * replies.
	 */
	private ArrayList<Area> mAreaList;
	private ArrayList<SchoolYear> mYearList;
	private ArrayList<Term> mTermList;
	private ArrayList<Specialty> mSpecialtyList;
	private ArrayList<TimeSlot> mTimeSlotList;
	
	/**
	 * Filter type codes: they choose the URL and the parsing in loadFiltersInfo and fillFilters,
	 * go to DialogFilterFragment as "filter_type", and come back in onFilterSelected to pick which
	 * field to set.
	 */
	public static final int FILTER_TYPE_AREA = 0x00;
	public static final int FILTER_TYPE_YEAR = 0x01;
	public static final int FILTER_TYPE_TERM = 0x02;
	public static final int FILTER_TYPE_SPECIALTY = 0x03;
	public static final int FILTER_TYPE_TIME_SLOT = 0x04;
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_teacher_comment_class_list);
		
		// The option lists are created before any request starts, because the request callbacks
		// clear and fill them in place.
		mAreaList = new ArrayList<Area>();
		mYearList = new ArrayList<SchoolYear>();
		mTermList = new ArrayList<Term>();
		mSpecialtyList = new ArrayList<Specialty>();
		mTimeSlotList = new ArrayList<TimeSlot>();
		
		mDbUtils = DbUtils.create(this);
		
		initTitle();
		initListView();
		
		// All six requests run at once and their replies may arrive in any order. This first class
		// request has empty filters and keywords and sends pageNo 1, since mPageNumber starts at
		// 1.
		loadClassList(false);
		loadFiltersInfo(FILTER_TYPE_AREA);
		loadFiltersInfo(FILTER_TYPE_YEAR);
		loadFiltersInfo(FILTER_TYPE_TERM);
		loadFiltersInfo(FILTER_TYPE_SPECIALTY);
		loadFiltersInfo(FILTER_TYPE_TIME_SLOT);
	}

	private void initTitle()
	{
		TextView titleTv = (TextView) this.findViewById(R.id.tv_title);
		titleTv.setText("评论班级列表");
		ImageView backIv = (ImageView) this.findViewById(R.id.iv_back);
		ImageView settingIv = (ImageView) this.findViewById(R.id.iv_setting);
		settingIv.setVisibility(View.VISIBLE);
		backIv.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				finish();
			}
		});
		// The settings icon is made visible above and opens SettingActivity; the back icon just
		// closes this screen.
		settingIv.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				TeacherCommentClassListActivity.this.startActivity(new Intent(TeacherCommentClassListActivity.this, SettingActivity.class));
			}
		});
	}

	private void initListView()
	{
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
		
		// All five filter cells share this activity's onClick, which tells them apart by view id.
		mAreaView.setOnClickListener(this);
		mSchoolYearView.setOnClickListener(this);
		mTermView.setOnClickListener(this);
		mMajorView.setOnClickListener(this);
		mTimeSlotView.setOnClickListener(this);
		
		TextView emptyView = (TextView) findViewById(R.id.empty_view);
		mPullRefreshListView = (PullToRefreshListView) findViewById(R.id.pull_refresh_list);
		mPullRefreshListView.setEmptyView(emptyView);
		mPullRefreshListView.setOnRefreshListener(this);
		// BOTH turns on pull-down, which reloads from page one, and pull-up, which appends the
		// next page.
		mPullRefreshListView.setMode(PullToRefreshBase.Mode.BOTH);
		
		ListView actualListView = mPullRefreshListView.getRefreshableView();
		mMyClassList = new ArrayList<MyClass>();
		mAdapter = new ManageClassListAdapter(this, mMyClassList);
		actualListView.setAdapter(mAdapter);
		actualListView.setOnItemClickListener(this);
		
		EditText searchEt = (EditText) findViewById(R.id.et_search);
		searchEt.setOnEditorActionListener(new TextView.OnEditorActionListener()
		{
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event)
			{
				boolean handled = false;
			    // Only the keyboard's search action is handled; other actions return false, so
			    // their default handling still runs.
			    if (actionId == EditorInfo.IME_ACTION_SEARCH)
			    {
			        Utils.hideSoftIfPossible(v);
			        // The keyword is kept so that later pull-up pages use the same search; an
			        // empty box stores an empty keyword. The reload then starts again at page one.
			        mKeyWords = v.getText().toString();
			        loadClassList(true);
			        handled = true;
			    }
			    return handled;
			}
		});		
	}

	@Override
	public void onClick(View v)
	{
		LogUtils.d(TAG, "onClick");
		switch (v.getId())
		{
			// Each dialog is placed just below the filter bar: y is the divider's top minus the
			// status bar height, x is the tapped cell's left edge. For example, a divider at 300
			// px with a 50 px status bar gives y = 250. This case reads screen coordinates, the
			// other cases read window coordinates.
			case R.id.layout_filter_area:
				int[] orgLocation = new int[2];
				mDividerView.getLocationOnScreen(orgLocation);
				int y = orgLocation[1] - getStatusBarHeight();
				mAreaView.getLocationOnScreen(orgLocation);
				int x = orgLocation[0];
				LogUtils.d(TAG, "x=" + x + " y=" + y);
				DialogFilterFragment<CategoryFilter> areaDialogFragment = new DialogFilterFragment<CategoryFilter>();
				Bundle arguments = new Bundle();
				arguments.putParcelableArrayList("filters", mAreaList);
				arguments.putInt("filter_type", FILTER_TYPE_AREA);
				arguments.putInt("x", x);
				arguments.putInt("y", y);
				areaDialogFragment.setArguments(arguments);
				areaDialogFragment.setFilterSelectedListener(this);
				areaDialogFragment.show(getSupportFragmentManager(), "");
				break;
			case R.id.layout_filter_school_year:
				orgLocation = new int[2];
				mDividerView.getLocationInWindow(orgLocation);
				y = orgLocation[1] - getStatusBarHeight();
				mSchoolYearView.getLocationInWindow(orgLocation);
				x = orgLocation[0];
				DialogFilterFragment<CategoryFilter> yearDialogFragment = new DialogFilterFragment<CategoryFilter>();
				arguments = new Bundle();
				arguments.putParcelableArrayList("filters", mYearList);
				arguments.putInt("filter_type", FILTER_TYPE_YEAR);
				arguments.putInt("x", x);
				arguments.putInt("y", y);
				yearDialogFragment.setArguments(arguments);
				yearDialogFragment.setFilterSelectedListener(this);
				yearDialogFragment.show(getSupportFragmentManager(), "");
				break;
			case R.id.layout_filter_term:
				orgLocation = new int[2];
				mDividerView.getLocationInWindow(orgLocation);
				y = orgLocation[1] - getStatusBarHeight();
				mTermView.getLocationInWindow(orgLocation);
				x = orgLocation[0];
				DialogFilterFragment<CategoryFilter> termDialogFragment = new DialogFilterFragment<CategoryFilter>();
				arguments = new Bundle();
				arguments.putParcelableArrayList("filters", mTermList);
				arguments.putInt("filter_type", FILTER_TYPE_TERM);
				arguments.putInt("x", x);
				arguments.putInt("y", y);
				termDialogFragment.setArguments(arguments);
				termDialogFragment.setFilterSelectedListener(this);
				termDialogFragment.show(getSupportFragmentManager(), "");
				break;
			// Specialty uses its own fragment, gets the list as a Serializable under "data" with
			// no filter type, and answers through onSpecialtySelected rather than
			// onFilterSelected.
			case R.id.layout_filter_major:
				orgLocation = new int[2];
				mDividerView.getLocationInWindow(orgLocation);
				y = orgLocation[1] - getStatusBarHeight();
				mMajorView.getLocationInWindow(orgLocation);
				x = orgLocation[0];
				SpecialtyFilterFragment specialtyDialogFragment = new SpecialtyFilterFragment();
				arguments = new Bundle();
				arguments.putSerializable("data", mSpecialtyList);
				arguments.putInt("x", x);
				arguments.putInt("y", y);
				specialtyDialogFragment.setArguments(arguments);
				specialtyDialogFragment.setFilterSelectedListener(this);
				specialtyDialogFragment.show(getSupportFragmentManager(), "");
				break;
			case R.id.layout_filter_time_slot:
				orgLocation = new int[2];
				mDividerView.getLocationInWindow(orgLocation);
				y = orgLocation[1] - getStatusBarHeight();
				mTimeSlotView.getLocationInWindow(orgLocation);
				x = orgLocation[0];
				DialogFilterFragment<CategoryFilter> timeSlotDialogFragment = new DialogFilterFragment<CategoryFilter>();
				arguments = new Bundle();
				arguments.putParcelableArrayList("filters", mTimeSlotList);
				arguments.putInt("filter_type", FILTER_TYPE_TIME_SLOT);
				arguments.putInt("x", x);
				arguments.putInt("y", y);
				timeSlotDialogFragment.setArguments(arguments);
				timeSlotDialogFragment.setFilterSelectedListener(this);
				timeSlotDialogFragment.show(getSupportFragmentManager(), "");
				break;
		}
	}

	@Override
	public void onFilterSelected(IFilter filter, int filterType)
	{
		// The filter type is the one put into the dialog's arguments in onClick, and it decides
		// which class the filter is cast to. Specialty choices arrive through onSpecialtySelected,
		// so no branch here handles them.
		if (filterType == FILTER_TYPE_AREA)
		{
			Area area = (Area) filter;
			mFilterArea = area.getCode();
			mAreaTv.setText(area.getName());
		}
		else if (filterType == FILTER_TYPE_YEAR)
		{
			SchoolYear year = (SchoolYear) filter;
			mFilterYear = year.getCode();
			mSchoolYearTv.setText(year.getName());
		}
		else if (filterType == FILTER_TYPE_TERM)
		{
			Term term = (Term) filter;
			mFilterTerm = term.getCode();
			mTermTv.setText(term.getName());
		}
		else if (filterType == FILTER_TYPE_TIME_SLOT)
		{
			TimeSlot slot = (TimeSlot) filter;
			mFilterTimeSlot = slot.getCode();
			mTimeSlotTv.setText(slot.getName());
		}
		// Every choice reloads from page one with all filters as they now stand.
		loadClassList(true);
	}

	@Override
	public void onSpecialtySelected(Specialty filter)
	{
		// The specialty's id is sent later as spelId; like the other filters, the choice restarts
		// the list at page one.
		mFilterSpecialty = filter.id;
		mSpecialtyTv.setText(filter.name);
		loadClassList(true);
	}

	/**
	 * 获取 状态栏高度
	 * 
	 * @return 状态栏高度
	 */
	private int getStatusBarHeight()
	{
		// The top of the visible display frame is the first pixel below the status bar, so it
		// serves as the status bar height; the window must already be laid out, which holds once a
		// filter cell can be tapped.
		Rect frame = new Rect();
		this.getWindow().getDecorView().getWindowVisibleDisplayFrame(frame);
		return frame.top;
	}
	
	@Override
	public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView)
	{
		// The current time, as an abbreviated date and time, becomes the pull header's
		// last-updated label.
		String label = DateUtils.formatDateTime(this, System.currentTimeMillis(),
	            DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_SHOW_DATE
	                    | DateUtils.FORMAT_ABBREV_ALL);
        refreshView.getLoadingLayoutProxy().setLastUpdatedLabel(label);
        loadClassList(true);
	}

	@Override
	public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView)
	{
		String label = DateUtils.formatDateTime(this, System.currentTimeMillis(),
	            DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_SHOW_DATE
	                    | DateUtils.FORMAT_ABBREV_ALL);
        refreshView.getLoadingLayoutProxy().setLastUpdatedLabel(label);
        // Appends page mPageNumber to the list without clearing it.
        loadClassList(false);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id)
	{
		// getItemAtPosition on the parent maps the position through the adapter view, which counts
		// any header rows the refreshable list adds, rather than indexing mMyClassList directly.
		MyClass itemMyClass = (MyClass) parent.getItemAtPosition(position);
		Intent intent = new Intent(this, TeacherCommentListActivity.class);
		intent.putExtra("class_id", itemMyClass.id);
		intent.putExtra("class_name", itemMyClass.name);
		startActivity(intent);
	}
	
	private void loadClassList(final boolean clear)
	{
		XUser user = XUser.getCurrentUser();
		String url = Config.getBaseUrl() + "/teacher/bspClazzList.do";
		RequestParams params = new RequestParams();
		params.setHeader("Content-Type", "application/x-www-form-urlencoded; charset=utf-8");
		params.addQueryStringParameter("siteId", Organization.getSiteId(this));
		// userId comes from Dean.getCurrentDean() for teachers and deans alike.
		params.addQueryStringParameter("userId", Dean.getCurrentDean().id);
		// With clear, page 1 is asked for, but mPageNumber is reset only once the reply parses.
		// After a cleared load that holds a content array it is 2, so the next pull-up asks for
		// page 2.
		params.addQueryStringParameter("pageNo", String.valueOf(clear ? 1 : mPageNumber));
		// A user who is neither teacher nor dean sends no userType.
		if (user.isTeacher())
		{
			params.addQueryStringParameter("userType", "1");	// 老师用户
		}
		else if (user.isDean())
		{
			params.addQueryStringParameter("userType", "0");	// 教导处用户
		}
		params.addQueryStringParameter("area", mFilterArea);
		params.addQueryStringParameter("year", mFilterYear);
		params.addQueryStringParameter("term", mFilterTerm);
		params.addQueryStringParameter("deptId", "");
		params.addQueryStringParameter("weekDay", mFilterTimeSlot);
		params.addQueryStringParameter("spelId", mFilterSpecialty);
		params.addQueryStringParameter("keyWords", mKeyWords);
		HttpUtils http = new HttpUtils();
		// A cache expiry of zero keeps xUtils from answering a repeated GET from its cache, so a
		// refresh with unchanged parameters still reaches the server.
		http.configCurrentHttpCacheExpiry(0);
		http.send(HttpRequest.HttpMethod.GET, url, params, new RequestCallBack<String>()
		{
			@Override
			public void onStart()
			{
				LogUtils.d(TAG, "onStart");
				// Each request opens a new dialog and overwrites mProgressDialog, which
				// dismissDialog later closes.
				mProgressDialog = Utils.createAndShowLoadingDialog(TeacherCommentClassListActivity.this, true);
			}
			
			@Override
			public void onLoading(long total, long current, boolean isUploading)
			{
			}
			
			@Override
			public void onSuccess(ResponseInfo<String> responseInfo)
			{
				dismissDialog();
				// The pull indicator is ended on success and on failure alike, so the list can be
				// pulled again.
				mPullRefreshListView.onRefreshComplete();
				String result = responseInfo.result;
				LogUtils.d(TAG, "onSuccess result=" + result);
				
				try
				{
					JSONObject jsonObject = new JSONObject(result);
					
					// Old rows are removed only after the reply has parsed as JSON. A failed or
					// unparseable request therefore leaves the previous list and its page number.
					if (clear)
					{
						mMyClassList.clear();
						mPageNumber = 1;
						mAdapter.notifyDataSetChanged();
					}
					
					// With no content array, a cleared request leaves the list empty, nothing is
					// added, and mPageNumber stays as it is.
					JSONArray jsonArray = jsonObject.optJSONArray("content");
					if (jsonArray != null)
					{
						Gson gson = new Gson();
						Type type = new TypeToken<List<MyClass>>()
						{
						}.getType();
						List<MyClass> tempList = gson.fromJson(jsonArray.toString(), type);
						mMyClassList.addAll(tempList);
						mAdapter.notifyDataSetChanged();
						
						// The page advances whenever a content array was present, even an empty
						// one.
						mPageNumber++;
					}
				}
				catch (JSONException e)
				{
					// A reply that is not a JSON object leaves the list and page number as they
					// were; the error is only printed.
					e.printStackTrace();
				}
			}
			
			@Override
			public void onFailure(HttpException error, String msg)
			{
				// A failed request changes neither the list nor the page number.
				dismissDialog();
				mPullRefreshListView.onRefreshComplete();
				LogUtils.d(TAG, "onFailure " + msg);
			}
		});
	}
	
	private void loadFiltersInfo(final int filterType)
	{
		// The area URL is the default, so a filter type that matches no branch also asks for
		// areaList.
		String url = Config.getBaseUrl() + "/common/areaList.do";
		if (filterType == FILTER_TYPE_AREA)
		{
			 url = Config.getBaseUrl() + "/common/areaList.do";
		}
		else if (filterType == FILTER_TYPE_TERM)
		{
			url = Config.getBaseUrl() + "/common/termList.do";
		}
		else if (filterType == FILTER_TYPE_SPECIALTY)
		{
			url = Config.getBaseUrl() + "/common/specialtyList.do";
		}
		else if (filterType == FILTER_TYPE_TIME_SLOT)
		{
			url = Config.getBaseUrl() + "/common/weekList.do";
		}
		else if (filterType == FILTER_TYPE_YEAR)
		{
			url = Config.getBaseUrl() + "/common/yearList.do";
		}
		RequestParams params = new RequestParams();
		// Filter requests send only siteId and show no loading dialog.
		params.addQueryStringParameter("siteId", Organization.getSiteId(this));
		HttpUtils http = new HttpUtils();
		http.configCurrentHttpCacheExpiry(0);
		http.send(HttpRequest.HttpMethod.GET, url, params, new RequestCallBack<String>()
		{
			@Override
			public void onStart()
			{
				LogUtils.d(TAG, "onStart");
			}
			
			@Override
			public void onLoading(long total, long current, boolean isUploading)
			{
			}
			
			@Override
			public void onSuccess(ResponseInfo<String> responseInfo)
			{
				String result = responseInfo.result;
				LogUtils.d(TAG, "onSuccess result=" + result);
				
				try
				{
					// The time slot reply is a JSON object: each key becomes a code and its value
					// the name, in the order object.keys() returns them.
					if (filterType == FILTER_TYPE_TIME_SLOT)
					{
						JSONObject object = new JSONObject(result);
						Iterator<String> keys = object.keys();
						List<TimeSlot> tempList = new ArrayList<TimeSlot>();
						while (keys.hasNext())
						{
							String key = keys.next();
							String value = object.optString(key);
							TimeSlot slot = new TimeSlot();
							slot.code = key;
							slot.name = value;
							tempList.add(slot);
						}
						// The time slot and year lists are replaced even when the reply has no
						// entries, leaving just "全部", whereas fillFilters keeps the old list in
						// that case.
						mTimeSlotList.clear();
						TimeSlot timeSlot = new TimeSlot();
						timeSlot.code = "";
						timeSlot.name = "全部";
						tempList.add(0, timeSlot);
						mTimeSlotList.addAll(tempList);
					}
					else if (filterType == FILTER_TYPE_YEAR)
					{
						// The year reply is a JSON array of strings, and each string serves as
						// both code and year.
						JSONArray array = new JSONArray(result);
						int size = array.length();
						List<SchoolYear> tempList = new ArrayList<SchoolYear>();
						for (int i = 0; i < size; i++)
						{
							String value = array.getString(i);
							SchoolYear year = new SchoolYear();
							year.code = value;
							year.year = value;
							tempList.add(year);
						}
						mYearList.clear();
						SchoolYear schoolYear = new SchoolYear();
						schoolYear.code = "";
						schoolYear.year = "全部";
						tempList.add(0, schoolYear);
						mYearList.addAll(tempList);
					}
					else
					{
						JSONArray jsonArray = new JSONArray(result);
						// Area, term and specialty replies are converted through fillFilters in
						// FillTask's onPostExecute, not in this callback.
						new FillTask(filterType, jsonArray).execute();
					}
				}
				catch (JSONException e)
				{
					e.printStackTrace();
				}
			}
			
			@Override
			public void onFailure(HttpException error, String msg)
			{
				LogUtils.d(TAG, "onFailure " + msg);
			}
		});
	}
	
	/**
	 * Turns an area, term or specialty array into entities with Gson and replaces the matching
	 * list only when at least one item was parsed, so an empty reply keeps the previous options;
	 * any other type is ignored.
	 */
	private void fillFilters(int filterType, JSONArray jsonArray) throws DbException
	{
		Gson gson = new Gson();
		if (filterType == FILTER_TYPE_AREA)
		{
			Type type = new TypeToken<List<Area>>()
			{
			}.getType();
			List<Area> tempList = gson.fromJson(jsonArray.toString(), type);
			if (tempList != null && tempList.size() > 0)
			{
				mAreaList.clear();
				Area area = new Area();
				area.resCode = "";
				area.resName = "全部";
				tempList.add(0, area);
				mAreaList.addAll(tempList);
			}
		}
		else if (filterType == FILTER_TYPE_TERM)
		{
			Type type = new TypeToken<List<Term>>()
			{
			}.getType();
			List<Term> tempList = gson.fromJson(jsonArray.toString(), type);
			if (tempList != null && tempList.size() > 0)
			{
				mTermList.clear();
				Term term = new Term();
				term.resCode = "";
				term.resName = "全部";
				tempList.add(0, term);
				mTermList.addAll(tempList);
			}
		}
		else if (filterType == FILTER_TYPE_SPECIALTY)
		{
			Type type = new TypeToken<List<Specialty>>()
			{
			}.getType();
			List<Specialty> tempList = gson.fromJson(jsonArray.toString(), type);
			if (tempList != null && tempList.size() > 0)
			{
				mSpecialtyList.clear();
				// The order from Specialty.sort is applied before "全部" is put in, so that entry
				// stays first.
				List<Specialty> temp = Specialty.sort(tempList);
				Specialty specialty = new Specialty();
				specialty.id = "";
				specialty.name = "全部";
				temp.add(0, specialty);
				mSpecialtyList.addAll(temp);
			}
		}
	}
	
	private void dismissDialog()
	{
		// mProgressDialog is null until the first class-list request starts; the isShowing check
		// skips a dialog that is already closed.
		if (mProgressDialog != null)
		{
			if (mProgressDialog.isShowing())
			{
				mProgressDialog.dismiss();
			}
		}
	}
	
	/**
	 * Carries a filter type and its parsed array to onPostExecute, which hands them to
	 * fillFilters.
	 */
	class FillTask extends AsyncTask<Void, Void, Void>
	{
		int filterType;
		JSONArray jsonArray;
		
		public FillTask(int _filterType, JSONArray _jsonArray)
		{
			this.filterType = _filterType;
			this.jsonArray = _jsonArray;
		}

		@Override
		protected Void doInBackground(Void... params)
		{
			return null;
		}

		@Override
		protected void onPostExecute(Void result)
		{
			try
			{
				// This runs on the main thread, which the dialogs read the lists on. A
				// DbException is only printed.
				fillFilters(filterType, jsonArray);
			}
			catch (DbException e)
			{
				e.printStackTrace();
			}
		}
	}
}
