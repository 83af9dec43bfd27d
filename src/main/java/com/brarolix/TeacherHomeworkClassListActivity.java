/*
 * Shows a paged, searchable list of classes for the current user and opens the homework screen for
 * the class that is tapped. onCreate builds the views, requests the first page, and starts one
 * request for each of the five filter option lists. Tapping a filter bar shows a dialog with that
 * option list; the picked code goes into one of the mFilter fields, and the list reloads from page
 * one. Every class-list request rebuilds its query from those mFilter fields, mKeyWords and
 * mPageNumber, so these fields are the state that search, filters and paging share. Pull-down
 * reloads page one, and pull-up appends the page held in mPageNumber.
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
import android.view.View.OnClickListener;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.TextView.OnEditorActionListener;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshBase.Mode;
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
 * Acts as the listener for the filter bars, list rows, pull-to-refresh and both filter dialogs, so
 * every callback ends up in the shared fields below.
 */
public class TeacherHomeworkClassListActivity extends FragmentActivity implements
		AdapterView.OnItemClickListener, PullToRefreshBase.OnRefreshListener2<ListView>,
		View.OnClickListener, DialogFilterFragment.FilterSelectedListener,
		SpecialtyFilterFragment.SpecialtyListener {
	
	//区域, 年份, 学期, 专业, 星期
	public static final int FILTER_TYPE_AREA = 0;
	/**
	 * These codes travel to the filter dialogs as "filter_type" and come back in onFilterSelected
	 * to pick the branch; they also select the URL in loadFiltersInfo.
	 */
	public static final int FILTER_TYPE_YEAR = 1;
	public static final int FILTER_TYPE_TERM = 2;
	public static final int FILTER_TYPE_SPECIALTY = 3;
	public static final int FILTER_TYPE_TIME_SLOT = 4;
	
	/**
	 * Uses the simple name of TeacherCheckinClassListActivity, so log lines from this screen carry
	 * that name.
	 */
	public static final String TAG = 
			TeacherCheckinClassListActivity.class.getSimpleName();
	private ManageClassListAdapter mAdapter;
	private Dialog mProgressDialog;
	private PullToRefreshListView mPullRefreshListView;
	/**
	 * The next page that a non-clearing load asks for. A successful response that has a "content"
	 * array increments it. A clearing load resets it to 1 before the increment, so after a refresh
	 * it is 2.
	 */
	private int mPageNumber = 1;
	/**
	 * The adapter holds this same list instance, so it is only cleared and refilled in place,
	 * never replaced.
	 */
	private List<MyClass> mMyClassList;
	/**
	 * Stays set after a search, so later pulls and filter changes keep filtering by the last
	 * submitted text.
	 */
	private String mKeyWords = "";
	private TextView mAreaTv;
	private TextView mSchoolYearTv;
	private TextView mTermTv;
	private TextView mSpecialtyTv;
	private TextView mTimeSlotTv;
	
	/**
	 * Filled asynchronously by loadFiltersInfo; until a response arrives, a filter dialog gets an
	 * empty list.
	 */
	private ArrayList<Area> mAreaList;
	private ArrayList<SchoolYear> mYearList;
	private ArrayList<Term> mTermList;
	private ArrayList<Specialty> mSpecialtyList;
	private ArrayList<TimeSlot> mTimeSlotList;
	
	private View mAreaView;
	private View mSchoolYearView;
	private View mTermView;
	private View mMajorView;
	private View mTimeSlotView;
	private View mDividerView;
	
	/**
	 * Each holds the selected code, sent as-is in the query; "" is the value of each "全部" entry
	 * and is also the starting value.
	 */
	private String mFilterArea = "";
	private String mFilterYear = "";
	private String mFilterTerm = "";
	private String mFilterSpecialty = "";
	private String mFilterTimeSlot = "";
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_checkin_class_list);
		
		mAreaList = new ArrayList<>();
		mYearList = new ArrayList<>();
		mTermList = new ArrayList<>();
		mSpecialtyList = new ArrayList<>();
		mTimeSlotList = new ArrayList<>();
		
		initTitle();
		initListView();
		// The list starts empty and mPageNumber starts at 1, so this non-clearing call still
		// fetches page 1.
		loadClassList(false);
		
		// These five requests run independently and may finish in any order; each fills only its
		// own list.
		loadFiltersInfo(FILTER_TYPE_AREA);
		loadFiltersInfo(FILTER_TYPE_YEAR);
		loadFiltersInfo(FILTER_TYPE_TERM);
		loadFiltersInfo(FILTER_TYPE_SPECIALTY);
		loadFiltersInfo(FILTER_TYPE_TIME_SLOT);
	}
	
	private void initTitle() {
		TextView tv = (TextView) findViewById(R.id.tv_title);
		tv.setText("班级列表");
		ImageView backIv = (ImageView) findViewById(R.id.iv_back);
		ImageView settingIv = (ImageView) findViewById(R.id.iv_setting);
		settingIv.setVisibility(View.VISIBLE);
		backIv.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		// The settings icon is hidden unless made visible above; this screen shows it and opens
		// SettingActivity.
		settingIv.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				startActivity(new Intent(TeacherHomeworkClassListActivity.this, SettingActivity.class));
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

		// BOTH enables pull-down (reload from page 1) and pull-up (load the next page).
		mPullRefreshListView.setMode(Mode.BOTH);

		ListView actualListView = mPullRefreshListView.getRefreshableView();

		mMyClassList = new ArrayList<>();
		mAdapter = new ManageClassListAdapter(this,mMyClassList);
		actualListView.setAdapter(mAdapter);
		actualListView.setOnItemClickListener(this);
		
		EditText searchEt = (EditText) findViewById(R.id.et_search);
		searchEt.setOnEditorActionListener(new OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId,
										  KeyEvent event) {
				boolean handled = false;
				// Only the search action is consumed; returning false for other actions leaves
				// them to default handling.
				if (actionId == EditorInfo.IME_ACTION_SEARCH) {
					Utils.hideSoftIfPossible(v);
					mKeyWords = v.getText().toString();
					// A new keyword restarts from page 1 so results for the old keyword are not
					// mixed in.
					loadClassList(true);
					handled = true;
				}
				return handled;
			}
		});
	}

	
	/**
	 * Each case places its dialog with x taken from the tapped bar's left edge and y from the
	 * divider's top minus the status bar height. It then passes the matching option list and
	 * registers this activity for the result.
	 */
	@Override
	public void onClick(View v) {
		LogUtils.d(TAG, "onClick");
		int id = v.getId();
		Bundle args;
		int dialogY, dialogX;
		int[] location = new int[2];
		switch (id) {
		case R.id.layout_filter_area:
			// This branch measures on screen while the others measure within the window; with a
			// full-screen window both give the same coordinates.
			mDividerView.getLocationOnScreen(location);
			dialogY = location[1] - getStatusBarHeight();
			
			mAreaView.getLocationOnScreen(location);
			dialogX = location[0];
			LogUtils.d(TAG, "x="+dialogX+" y="+dialogY);
			// The generic argument is not checked at runtime; the bundle carries Area objects
			// under "filters".
			DialogFilterFragment<CategoryFilter> areaFragment = new DialogFilterFragment<>();
			args = new Bundle();
			args.putParcelableArrayList("filters", mAreaList);
			args.putInt("filter_type", FILTER_TYPE_AREA);
			args.putInt("x", dialogX);
			args.putInt("y", dialogY);
			areaFragment.setArguments(args);
			areaFragment.setFilterSelectedListener(this);
			areaFragment.show(getSupportFragmentManager(), "");
			break;
		case R.id.layout_filter_school_year:
			mDividerView.getLocationInWindow(location);
			dialogY = location[1] - getStatusBarHeight();
			
			mSchoolYearView.getLocationInWindow(location);
			dialogX = location[0];
			DialogFilterFragment<CategoryFilter> yearFragment = new DialogFilterFragment<>();
			args = new Bundle();
			args.putParcelableArrayList("filters", mYearList);
			args.putInt("filter_type", FILTER_TYPE_YEAR);
			args.putInt("x", dialogX);
			args.putInt("y", dialogY);
			yearFragment.setArguments(args);
			yearFragment.setFilterSelectedListener(this);
			yearFragment.show(getSupportFragmentManager(), "");
			break;
		case R.id.layout_filter_term:
			mDividerView.getLocationInWindow(location);
			dialogY = location[1] - getStatusBarHeight();
			
			mTermView.getLocationInWindow(location);
			dialogX = location[0];
			DialogFilterFragment<CategoryFilter> termFragment = new DialogFilterFragment<>();
			args = new Bundle();
			args.putParcelableArrayList("filters", mTermList);
			args.putInt("filter_type", FILTER_TYPE_TERM);
			args.putInt("x", dialogX);
			args.putInt("y", dialogY);
			termFragment.setArguments(args);
			termFragment.setFilterSelectedListener(this);
			termFragment.show(getSupportFragmentManager(), "");
			break;
		// The specialty filter uses its own fragment, which takes the list as a Serializable under
		// "data". It reports back through onSpecialtySelected rather than onFilterSelected, and it
		// has no filter_type.
		case R.id.layout_filter_major:
			mDividerView.getLocationInWindow(location);
			dialogY = location[1] - getStatusBarHeight();
			
			mMajorView.getLocationInWindow(location);
			dialogX = location[0];
			SpecialtyFilterFragment specialtyFragment = new SpecialtyFilterFragment();
			args = new Bundle();
			args.putSerializable("data", mSpecialtyList);
			args.putInt("x", dialogX);
			args.putInt("y", dialogY);
			specialtyFragment.setArguments(args);
			specialtyFragment.setFilterSelectedListener(this);
			specialtyFragment.show(getSupportFragmentManager(), "");
			break;
		case R.id.layout_filter_time_slot:
			mDividerView.getLocationInWindow(location);
			dialogY = location[1] - getStatusBarHeight();
			
			mTimeSlotView.getLocationInWindow(location);
			dialogX = location[0];
			DialogFilterFragment<CategoryFilter> timeSlotFragment = new DialogFilterFragment<>();
			args = new Bundle();
			args.putParcelableArrayList("filters", mTimeSlotList);
			args.putInt("filter_type", FILTER_TYPE_TIME_SLOT);
			args.putInt("x", dialogX);
			args.putInt("y", dialogY);
			timeSlotFragment.setArguments(args);
			timeSlotFragment.setFilterSelectedListener(this);
			timeSlotFragment.show(getSupportFragmentManager(), "");
			break;
		}
	}
	
	
	/**
	 * Each cast relies on filterType matching the list that was sent to the dialog; a mismatch
	 * would throw ClassCastException. Specialty never arrives here, so no branch handles it.
	 */
	@Override
	public void onFilterSelected(IFilter filter, int filterType) {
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
		// Every selection, including picking the same value again, clears the list and reloads
		// page 1 with all current filters.
		loadClassList(true);
	}
	
	@Override
	public void onSpecialtySelected(Specialty filter) {
		// An empty id, as in the "全部" entry built in fillFilters, sends spelId with an empty
		// value.
		mFilterSpecialty = filter.id;
		mSpecialtyTv.setText(filter.name);
		loadClassList(true);
	}
	
	/**
	 * Returns the top edge of the window's visible display frame, which equals the status bar
	 * height when the window sits directly under the status bar. It is subtracted so the dialog's
	 * y starts below that bar.
	 */
	private int getStatusBarHeight() {
		Rect frame = new Rect();
		getWindow().getDecorView().getWindowVisibleDisplayFrame(frame);
		return frame.top;
	}
	
	@Override
	public void onPullDownToRefresh(
			PullToRefreshBase<ListView> refreshView) {
		String label = DateUtils.formatDateTime(
				this, System.currentTimeMillis(),
				DateUtils.FORMAT_SHOW_TIME
						| DateUtils.FORMAT_SHOW_DATE
						| DateUtils.FORMAT_ABBREV_ALL);

		// Update the LastUpdatedLabel
		refreshView.getLoadingLayoutProxy()
				.setLastUpdatedLabel(label);
		// A pull-down discards the current rows; clear=true also forces pageNo=1 in the request.
		loadClassList(true);

	}

	@Override
	public void onPullUpToRefresh(
			PullToRefreshBase<ListView> refreshView) {
		String label = DateUtils.formatDateTime(
				this, System.currentTimeMillis(),
				DateUtils.FORMAT_SHOW_TIME
						| DateUtils.FORMAT_SHOW_DATE
						| DateUtils.FORMAT_ABBREV_ALL);

		// Update the LastUpdatedLabel
		refreshView.getLoadingLayoutProxy()
				.setLastUpdatedLabel(label);
		// A pull-up appends; for example, after two loaded pages mPageNumber is 3, so pageNo=3 is
		// requested.
		loadClassList(false);
	}
	
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// Asking the parent rather than the adapter accounts for any header rows the
		// pull-to-refresh list adds before the data.
		MyClass itemMyClass = (MyClass) parent.getItemAtPosition(position);
		Intent intent = new Intent(this, TeacherManageHomeworkActivity.class);
		intent.putExtra("my_class", itemMyClass);
		startActivity(intent);
	}
	
	/**
	 * clear=true requests page 1 and replaces the rows once a response parses; clear=false
	 * requests mPageNumber and appends. The old rows are cleared only after a successful parse, so
	 * a failed or malformed response leaves them on screen.
	 */
	private void loadClassList(final boolean clear) {
		XUser user = XUser.getCurrentUser();
		String url = Config.getBaseUrl() + "/teacher/bspClazzList.do";
		RequestParams params = new RequestParams();
		params.setHeader("Content-Type",
				"application/x-www-form-urlencoded; charset=utf-8");
		params.addQueryStringParameter("siteId", Organization.getSiteId(this));
		params.addQueryStringParameter("userId", Dean.getCurrentDean().id);
		// For example, after a refresh mPageNumber may be 4 from earlier paging, but pageNo=1 is
		// sent because clear is true.
		params.addQueryStringParameter("pageNo", String.valueOf(clear ? 1 : mPageNumber));
		// A user who is neither teacher nor dean gets no userType parameter at all.
		if (user.isTeacher()) {
			params.addQueryStringParameter("userType", "1");
		} else if (user.isDean()) {
			params.addQueryStringParameter("userType", "0");
		}
		
		params.addQueryStringParameter("area", mFilterArea);
		params.addQueryStringParameter("year", mFilterYear);
		params.addQueryStringParameter("term", mFilterTerm);
		// deptId is always sent empty.
		params.addQueryStringParameter("deptId", "");
		params.addQueryStringParameter("weekDay", mFilterTimeSlot);
		
		params.addQueryStringParameter("spelId", mFilterSpecialty);
		
		params.addQueryStringParameter("keyWords", mKeyWords);
		
		HttpUtils http = new HttpUtils();
		// Expiry 0 keeps xUtils from answering repeated GETs with the same query from its response
		// cache, so a refresh always reaches the server.
		http.configCurrentHttpCacheExpiry(0);
		http.send(HttpRequest.HttpMethod.GET, url, params,
				new RequestCallBack<String>() {
					@Override
					public void onStart() {
						LogUtils.d(TAG, "onStart");
						// Passes true for the dialog's last flag on every class-list request; the
						// filter requests show no dialog.
						mProgressDialog = Utils.createAndShowLoadingDialog(
								TeacherHomeworkClassListActivity.this, true);
					}

					@Override
					public void onLoading(long total, long current,
							boolean isUploading) {

					}

					@Override
					public void onSuccess(ResponseInfo<String> responseInfo) {
						dismissDialog();
						// The refresh spinner and dialog are stopped before parsing, so they end
						// even if the JSON turns out to be invalid.
						mPullRefreshListView.onRefreshComplete();
						String result = responseInfo.result;
						LogUtils.d(TAG, "onSuccess result=" + result);

						try {
							JSONObject jsonObject = new JSONObject(result);

							// The clear happens only after the body parsed as a JSON object, so
							// the old rows survive a bad response.
							if (clear) {
								mMyClassList.clear();
								mPageNumber = 1;
								mAdapter.notifyDataSetChanged();
							}

							JSONArray jsonArray = jsonObject
									.optJSONArray("content");
							// Without a "content" array nothing is added and mPageNumber does not
							// advance, so the next pull-up asks for the same page again.
							if (jsonArray != null) {
								Gson gson = new Gson();
								Type type = new TypeToken<List<MyClass>>() {
								}.getType();
								List<MyClass> tempList = gson.fromJson(
										jsonArray.toString(), type);
								mMyClassList.addAll(tempList);
								mAdapter.notifyDataSetChanged();

								// The page number advances even when the array is empty, so
								// repeated pull-ups past the last page keep increasing it.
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
	
	/**
	 * Area, term, specialty and year return a JSON array; the week list returns a JSON object of
	 * code to name pairs. Each parsed list gets a leading "全部" entry with an empty code, so
	 * choosing it removes that filter.
	 */
	private void loadFiltersInfo(final int filterType) {
		// Area is the default URL; any other value of filterType not listed below also requests
		// the area list.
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
		params.addQueryStringParameter("siteId", Organization.getSiteId(this));
		HttpUtils http = new HttpUtils();
		http.configCurrentHttpCacheExpiry(0);
		http.send(HttpRequest.HttpMethod.GET, url, params,
				new RequestCallBack<String>() {
					@Override
					public void onStart() {
						LogUtils.d(TAG, "onStart");
					}

					@Override
					public void onLoading(long total, long current,
							boolean isUploading) {

					}

					@Override
					public void onSuccess(ResponseInfo<String> responseInfo) {
						String result = responseInfo.result;
						LogUtils.d(TAG, "onSuccess result=" + result);
						try {
							// Unlike fillFilters, this branch and the year branch clear the old
							// list even when the response is empty, leaving only the "全部" entry.
							if (filterType == FILTER_TYPE_TIME_SLOT) {
								JSONObject object = new JSONObject(result);
								Iterator<String> keys = object.keys();
								List<TimeSlot> temp = new ArrayList<>();
								while (keys.hasNext()) {
									String key = keys.next();
									// Each key becomes the code sent as weekDay, and its string
									// value becomes the label shown.
									String value = object.optString(key);
									TimeSlot slot = new TimeSlot();
									slot.code = key;
									slot.name = value;
									temp.add(slot);
								}
								mTimeSlotList.clear();
								TimeSlot timeSlot = new TimeSlot();
								timeSlot.code = "";
								timeSlot.name = "全部";
								temp.add(0, timeSlot);
								mTimeSlotList.addAll(temp);
							} else if(filterType == FILTER_TYPE_YEAR){
								JSONArray array = new JSONArray(result);
								int size = array.length();
								List<SchoolYear> temp = new ArrayList<>();
								for (int i = 0; i < size; i++) {
									// getString throws JSONException if an element is missing; the
									// catch below then leaves mYearList unchanged.
									String value = array.getString(i);
									SchoolYear year = new SchoolYear();
									// The year text serves as both the code sent and the displayed
									// value.
									year.code = value;
									year.year = value;
									temp.add(year);
								}
								mYearList.clear();
								SchoolYear schoolYear = new SchoolYear();
								schoolYear.code = "";
								schoolYear.year = "全部";
								temp.add(0, schoolYear);
								mYearList.addAll(temp);
							} else {
								JSONArray jsonArray = new JSONArray(result);
								// Area, term and specialty lists are filled by FillTask once it
								// is back on the main thread. Year and week are parsed directly
								// in the response callback.
								new FillTask(filterType, jsonArray).execute();
							}
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}

					@Override
					public void onFailure(HttpException error, String msg) {
						// Failures are only logged, so that filter keeps its previous list, which
						// is empty on first load.
						LogUtils.d(TAG, "onFailure " + msg);
					}

				});
	}
	
	/**
	 * Carries a filter type and its raw array to fillFilters, run on the main thread in
	 * onPostExecute, as the dialogs read the same lists. A DbException is only printed.
	 */
	class FillTask extends AsyncTask<Void, Void, Void> {

		/**
		 * Set once in the constructor and read only in onPostExecute.
		 */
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
				fillFilters(filterType, jsonArray);
			} catch (DbException e) {
				e.printStackTrace();
			}
		}
		
	}
	
	
	
	/**
	 * Parses the array with Gson into the type for filterType and, only when the result is
	 * non-empty, replaces the matching list with "全部" followed by the parsed items. A null or
	 * empty result leaves the previous list. The year and time slot types fall through with no
	 * effect, since loadFiltersInfo parses those itself.
	 */
	private void fillFilters(int filterType, JSONArray jsonArray)
			throws DbException {
		Gson gson = new Gson();
		if (filterType == FILTER_TYPE_AREA) {
			Type type = new TypeToken<List<Area>>() {}.getType();
			List<Area> tempList = gson.fromJson(jsonArray.toString(), type);
			if (tempList != null && tempList.size() > 0) {
				
				mAreaList.clear();
				Area area = new Area();
				area.resCode = "";
				area.resName = "全部";
				
				// The "全部" entry is inserted at index 0 so it is the first option the dialog
				// shows.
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
		} else if (filterType == FILTER_TYPE_SPECIALTY) {
			Type type = new TypeToken<List<Specialty>>() {}.getType();
			List<Specialty> tempList = gson.fromJson(jsonArray.toString(),
					type);
			if(tempList != null && tempList.size()>0){
				mSpecialtyList.clear();
				// The sorted result from Specialty.sort is used, and "全部" is added to it after
				// sorting so that it stays first.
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
	 * The null check covers a success or failure callback that runs before any dialog was created.
	 * The isShowing check avoids dismissing a dialog that is already closed.
	 */
	private void dismissDialog() {
		if (mProgressDialog != null && mProgressDialog.isShowing()) {
			mProgressDialog.dismiss();
		}
	}

}
