/*
 * Shows a paged list of classes fetched from the server, lets the user tick classes, and returns
 * the ticked ones to the caller. onCreate loads the first page of classes and sends five separate
 * requests that fill the option lists for area, school year, term, specialty and time slot.
 * Tapping a filter cell opens a dialog on the matching list, and its callback stores the chosen
 * code and reloads from page one. Keyword search and pull-down also reload from page one, while
 * pull-up appends the next page. mPageNumber, the filter codes and mKeyWords are the shared state
 * that every class-list request reads.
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
import android.widget.AdapterView.OnItemClickListener;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.TextView.OnEditorActionListener;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshBase.Mode;
import com.handmark.pulltorefresh.library.PullToRefreshBase.OnRefreshListener2;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.exception.DbException;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.RequestParams;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;
import com.brarolix.adapter.SelectClassListAdapter;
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
import com.brarolix.fragment.DialogFilterFragment.FilterSelectedListener;
import com.brarolix.fragment.SpecialtyFilterFragment;
import com.brarolix.utils.Config;
import com.brarolix.utils.LogUtils;
import com.brarolix.utils.Utils;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 选择班级
 *
 */
public class TeacherSelectClassActivity extends FragmentActivity implements OnItemClickListener,
		OnRefreshListener2<ListView>,FilterSelectedListener,SpecialtyFilterFragment.SpecialtyListener,OnClickListener {
	
	/**
	 * Key of the result extra; commit stores an ArrayList of the selected MyClass objects under
	 * it, with RESULT_OK.
	 */
	public static final String SELECTED_CLASSES="selected_classes";
	
	/**
	 * Filter type codes: loadFiltersInfo uses them to pick an endpoint, and the common dialog gets
	 * them as "filter_type" and passes them back to onFilterSelected. Specialty has its own
	 * fragment and callback, so FILTER_TYPE_SPECIALTY is used only when loading.
	 */
	public static final int FILTER_TYPE_AREA=0;
	public static final int FILTER_TYPE_YEAR=1;
	public static final int FILTER_TYPE_TERM=2;
	public static final int FILTER_TYPE_SPECIALTY=3;
	public static final int FILTER_TYPE_TIME_SLOT=4;

	public static final String TAG = TeacherSelectClassActivity.class
			.getSimpleName();
	private TextView mTitleTv;
	private View mAreaView;
	private View mSchoolYearView;
	private View mTermView;
	private View mMajorView;
	private View mDividerView;
	private View mTimeSlotView;
	
	/**
	 * Page to request on a pull-up. It goes back to 1 when a clearing load's answer arrives, and
	 * it goes up by one after each answer that has a "content" array. For example, the first load
	 * returns and it becomes 2; a pull-up asks for 2 and it becomes 3; a pull-down asks for 1,
	 * resets it to 1 and leaves it at 2.
	 */
	private int mPageNumber=1;
	private SelectClassListAdapter mAdapter;
	/**
	 * Same list object the adapter was built with, so the load callbacks change it in place and
	 * then call notifyDataSetChanged.
	 */
	private List<MyClass> mMyClassList;
	/**
	 * Set again in each class-list request's onStart, so it refers to the dialog of the most
	 * recently started request.
	 */
	private Dialog mProgressDialog;
	private PullToRefreshListView mPullRefreshListView;
	
	/**
	 * Sent as keyWords on every class-list load; it changes only when the search action fires.
	 */
	private String mKeyWords="";
	private TextView mAreaTv;
	private TextView mSchoolYearTv;
	private TextView mTermTv;
	private TextView mSpecialtyTv;
	private TextView mTimeSlotTv;
	/**
	 * Filter codes sent with every class-list load. An empty string is the code of each list's
	 * "全部" entry, so picking that entry removes the filter.
	 */
	private String mFilterArea="";
	private String mFilterYear="";
	private String mFilterTerm="";
	private String mFilterSpecialty="";
	private String mFilterTimeSlot="";
	
	/**
	 * Created once in onCreate and later cleared and refilled in place by the filter callbacks. A
	 * dialog opened before its request succeeds gets an empty list.
	 */
	private ArrayList<Area> mAreaList;
	private ArrayList<Specialty> mSpecialtyList;
	private ArrayList<Term> mTermList;
	private ArrayList<SchoolYear> mYearList;
	private ArrayList<TimeSlot> mTimeSlotList;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_teacher_select_class_list);
		
		// The lists must exist before loadFiltersInfo, since its callbacks clear and fill them.
		// initListView must run before loadClassList, whose callbacks use mPullRefreshListView and
		// mAdapter.
		mAreaList=new ArrayList<Area>();
		mYearList=new ArrayList<SchoolYear>();
		mTermList=new ArrayList<Term>();
		mSpecialtyList=new ArrayList<Specialty>();
		mTimeSlotList=new ArrayList<TimeSlot>();
		initTitle();
		initListView();
		loadClassList(false);
		// The five filter requests are independent, and the order in which their answers arrive is
		// not fixed.
		loadFiltersInfo(FILTER_TYPE_AREA);
		loadFiltersInfo(FILTER_TYPE_YEAR);
		loadFiltersInfo(FILTER_TYPE_TERM);
		loadFiltersInfo(FILTER_TYPE_SPECIALTY);
		loadFiltersInfo(FILTER_TYPE_TIME_SLOT);
	}

	private void initTitle() {
		mTitleTv = (TextView) findViewById(R.id.tv_title);
		// updateTitle replaces this text with the selected count after any change to the
		// selection.
		mTitleTv.setText("选择通知对象");
		ImageView backIv = (ImageView) this.findViewById(R.id.iv_back);
		ImageView settingIv = (ImageView) this.findViewById(R.id.iv_setting);
		settingIv.setVisibility(View.VISIBLE);
		backIv.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});

		settingIv.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent=new Intent(TeacherSelectClassActivity.this,SettingActivity.class);
				startActivity(intent);
			}
		});
	}
	
	private void initListView() {
		mAreaTv=(TextView) findViewById(R.id.tv_area);
		mSchoolYearTv=(TextView) findViewById(R.id.tv_school_year);
		mTermTv=(TextView) findViewById(R.id.tv_term);
		mSpecialtyTv=(TextView) findViewById(R.id.tv_specialty);
		mTimeSlotTv=(TextView) findViewById(R.id.tv_time_slot);
		
		mAreaView = findViewById(R.id.layout_filter_area);
		mSchoolYearView = findViewById(R.id.layout_filter_school_year);
		mTermView = findViewById(R.id.layout_filter_term);
		mMajorView = findViewById(R.id.layout_filter_major);
		mTimeSlotView = findViewById(R.id.layout_filter_time_slot);
		mDividerView=findViewById(R.id.view_divider);
		mAreaView.setOnClickListener(this);
		mSchoolYearView.setOnClickListener(this);
		mTermView.setOnClickListener(this);
		mMajorView.setOnClickListener(this);
		mTimeSlotView.setOnClickListener(this);

		mPullRefreshListView = (PullToRefreshListView) findViewById(R.id.pull_refresh_list);
		mPullRefreshListView.setOnRefreshListener(this);
		// BOTH turns on pull-down, which reloads page one, and pull-up, which loads the next page.
		mPullRefreshListView.setMode(Mode.BOTH);
		ListView actualListView = mPullRefreshListView.getRefreshableView();
		LogUtils.d(TAG, "actualListView.getDividerHeight()="+actualListView.getDividerHeight());
		mMyClassList = new ArrayList<MyClass>();
		// The adapter keeps the selection state; this activity only reads the count and the
		// selected set from it.
		mAdapter = new SelectClassListAdapter(this, mMyClassList);
		actualListView.setAdapter(mAdapter);
		actualListView.setOnItemClickListener(this);
		
		EditText searchEt=(EditText) findViewById(R.id.et_search);
		searchEt.setOnEditorActionListener(new OnEditorActionListener() {
			
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				boolean handled=false;
				// Only the search action is consumed. Other actions return false, so the system
				// still handles them.
				if(actionId==EditorInfo.IME_ACTION_SEARCH){
					Utils.hideSoftIfPossible(v);
					mKeyWords=v.getText().toString();
					// A new keyword starts again from page one with all current filters.
					loadClassList(true);
					handled=true;
				}
				return handled;
			}
		});
	}
	
	@Override
	public void onClick(View v) {
		LogUtils.d(TAG, "onClick");
	    // Each case places its dialog the same way: y is the divider's top minus the status bar
	    // height, and x is the left edge of the tapped cell. For example, a divider at 300 px with
	    // a 75 px status bar gives y = 225. The area case reads screen coordinates; the other
	    // cases read window coordinates.
	    switch (v.getId()) {
	    	case R.id.layout_filter_area:
	    		int[] location = new int[2];
	    		mDividerView.getLocationOnScreen(location);
	    		int y = location[1]-getStatusBarHeight();
	    		mAreaView.getLocationOnScreen(location);
	    		int x=location[0];
	    		LogUtils.d(TAG, "x="+x+" y="+y);
	    		DialogFilterFragment<CategoryFilter> dialogFragment = new DialogFilterFragment<CategoryFilter>();
	    		Bundle args=new Bundle();
	    		args.putParcelableArrayList("filters", mAreaList);
	    		args.putInt("filter_type", FILTER_TYPE_AREA);
	    		args.putInt("x", x);
	    		args.putInt("y", y);
	    		dialogFragment.setArguments(args);
	    		dialogFragment.setFilterSelectedListener(this);
	    		// The dialog reports the choice to onFilterSelected with the filter_type set
	    		// above.
	    		dialogFragment.show(getSupportFragmentManager(), "");
	    		break;
	    	case R.id.layout_filter_school_year:
	    		location = new int[2];
	    		mDividerView.getLocationInWindow(location);
	    		y = location[1]-getStatusBarHeight();
	    		mSchoolYearView.getLocationInWindow(location);
	    		x=location[0];
	    		DialogFilterFragment<CategoryFilter> yearDialog = new DialogFilterFragment<CategoryFilter>();
	    		args=new Bundle();
	    		args.putParcelableArrayList("filters", mYearList);
	    		args.putInt("filter_type", FILTER_TYPE_YEAR);
	    		args.putInt("x", x);
	    		args.putInt("y", y);
	    		yearDialog.setArguments(args);
	    		yearDialog.setFilterSelectedListener(this);
	    		yearDialog.show(getSupportFragmentManager(), "");
	    		break;
	    	case R.id.layout_filter_term:
	    		location = new int[2];
	    		mDividerView.getLocationInWindow(location);
	    		y = location[1]-getStatusBarHeight();
	    		mTermView.getLocationInWindow(location);
	    		x=location[0];
	    		DialogFilterFragment<CategoryFilter> termDialog = new DialogFilterFragment<CategoryFilter>();
	    		args=new Bundle();
	    		args.putParcelableArrayList("filters", mTermList);
	    		args.putInt("filter_type", FILTER_TYPE_TERM);
	    		args.putInt("x", x);
	    		args.putInt("y", y);
	    		termDialog.setArguments(args);
	    		termDialog.setFilterSelectedListener(this);
	    		termDialog.show(getSupportFragmentManager(), "");
	    		break;
	    	case R.id.layout_filter_major:
	    		location = new int[2];
	    		mDividerView.getLocationInWindow(location);
	    		y = location[1]-getStatusBarHeight();
	    		mMajorView.getLocationInWindow(location);
	    		x=location[0];
	    		// Specialty uses its own fragment: the list goes in as a Serializable under
	    		// "data", with no filter_type, and the choice comes back through
	    		// onSpecialtySelected.
	    		SpecialtyFilterFragment majorDialog = new SpecialtyFilterFragment();
	    		args=new Bundle();
	    		args.putSerializable("data", mSpecialtyList);
	    		args.putInt("x", x);
	    		args.putInt("y", y);
	    		majorDialog.setArguments(args);
	    		majorDialog.setFilterSelectedListener(this);
	    		majorDialog.show(getSupportFragmentManager(), "");
	    		break;
	    	case R.id.layout_filter_time_slot:
	    		location = new int[2];
	    		mDividerView.getLocationInWindow(location);
	    		y = location[1]-getStatusBarHeight();
	    		mTimeSlotView.getLocationInWindow(location);
	    		x=location[0];
	    		DialogFilterFragment<CategoryFilter> timeSlotDialog = new DialogFilterFragment<CategoryFilter>();
	    		args=new Bundle();
	    		args.putParcelableArrayList("filters", mTimeSlotList);
	    		args.putInt("filter_type", FILTER_TYPE_TIME_SLOT);
	    		args.putInt("x", x);
	    		args.putInt("y", y);
	    		timeSlotDialog.setArguments(args);
	    		timeSlotDialog.setFilterSelectedListener(this);
	    		timeSlotDialog.show(getSupportFragmentManager(), "");
	    		break;
	    }
	}

	@Override
	public void onFilterSelected(IFilter filter, int filterType) {
		// The cast depends on filterType, so each list must hold objects of the class named in its
		// branch. For any other type no filter changes, but the list still reloads.
		if (filterType==FILTER_TYPE_AREA){
			Area area=(Area) filter;
			mFilterArea=area.getCode();
			mAreaTv.setText(area.getName());
		}else if(filterType==FILTER_TYPE_YEAR){
			SchoolYear schoolYear=(SchoolYear) filter;
			mFilterYear=schoolYear.getCode();
			mSchoolYearTv.setText(schoolYear.getName());
		}else if(filterType==FILTER_TYPE_TERM){
			Term term=(Term) filter;
			mFilterTerm=term.getCode();
			mTermTv.setText(term.getName());
		}else if(filterType==FILTER_TYPE_TIME_SLOT){
			TimeSlot timeSlot=(TimeSlot) filter;
			mFilterTimeSlot=timeSlot.getCode();
			mTimeSlotTv.setText(timeSlot.getName());
		}
		// Reloads from page one using every stored filter, not just the one that changed.
		loadClassList(true);
	}

	@Override
	public void onSpecialtySelected(Specialty filter) {
		// Specialty keeps its id and name fields, not the code/name getters the other filters use.
		mFilterSpecialty=filter.id;
		mSpecialtyTv.setText(filter.name);
		loadClassList(true);
	}
	
	/**
	 * Takes the top of the window's visible display frame as the status bar height, to turn
	 * positions into dialog offsets.
	 */
	private int getStatusBarHeight() { 
	      Rect frame = new Rect();
	      getWindow().getDecorView().getWindowVisibleDisplayFrame(frame);
	      return frame.top;
	 }
	
	/**
	 * 下拉刷新
	 */
	@Override
	public void onPullDownToRefresh(
			PullToRefreshBase<ListView> refreshView) {
		// The last-updated label shows the abbreviated date and time of this pull.
		String label = DateUtils.formatDateTime(this,
				System.currentTimeMillis(),
				DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
		refreshView.getLoadingLayoutProxy().setLastUpdatedLabel(label);
		// Pull-down replaces the list with page one.
		loadClassList(true);
	}

	@Override
	public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
		String label = DateUtils.formatDateTime(this,
				System.currentTimeMillis(),
				DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
		refreshView.getLoadingLayoutProxy().setLastUpdatedLabel(label);
		// Pull-up requests mPageNumber and appends the result to the current list.
		loadClassList(false);
	}
	
	/**
	 * 更新标题
	 */
	public void updateTitle() {
		// The count comes from the adapter's selection, so the title matches whatever is ticked at
		// that moment.
		int count=mAdapter.getSelectedCount();
		mTitleTv.setText("已选"+count+"个对象");
	}
	
	public void selectAll(View view) {
		mAdapter.selectAll();
		updateTitle();
	}
	
	public void deselectAll(View view) {
		mAdapter.deselectAll();
		updateTitle();
	}

	/**
	 * 完成
	 * @param view
	 */
	public void commit(View view){
		Intent data=new Intent();
		// The set is copied into an ArrayList, which is Serializable, so that it can be carried as
		// an Intent extra.
		Set<MyClass> classes=mAdapter.getSelectedClass();
		data.putExtra(SELECTED_CLASSES, new ArrayList<MyClass>(classes));
		setResult(RESULT_OK, data);
		finish();
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// getItemAtPosition goes through the list view's own adapter, so a position counted with
		// any header views still maps to the right item.
		MyClass itemMyClass = (MyClass) parent.getItemAtPosition(position);
		mAdapter.toggleItemState(itemMyClass);
		updateTitle();
	}
	
	private void loadClassList(final boolean clear) {
		XUser user=XUser.getCurrentUser();
		String currentUrl = Config.getBaseUrl()
				+ "/teacher/bspClazzList.do";
		RequestParams params = new RequestParams();
		params.addQueryStringParameter("siteId", Organization.getSiteId(this));
		// userId is the current Dean's id, while userType below comes from XUser's role.
		params.addQueryStringParameter("userId", Dean.getCurrentDean().id);
		// A clear=true load asks for page 1, and mPageNumber goes back to 1 when its answer
		// arrives. A pull-up sends it as is, so the next page is appended.
		params.addQueryStringParameter("pageNo", String.valueOf(clear ? 1 : mPageNumber));
		// userType is "1" for a teacher and "0" for a dean. If the user is neither, the parameter
		// is left out.
		if(user.isTeacher()){
			params.addQueryStringParameter("userType", "1");
		}else if(user.isDean()){
			params.addQueryStringParameter("userType", "0");
		}
		params.addQueryStringParameter("area", mFilterArea);
		params.addQueryStringParameter("year", mFilterYear);  //年份
		params.addQueryStringParameter("term", mFilterTerm);
		// deptId is always sent empty.
		params.addQueryStringParameter("deptId", "");
		params.addQueryStringParameter("weekDay", mFilterTimeSlot);
		params.addQueryStringParameter("spelId", mFilterSpecialty);
		params.addQueryStringParameter("keyWords", mKeyWords);

		HttpUtils http = new HttpUtils();
		// A cache expiry of 0 keeps xUtils from serving a cached GET response, so each load
		// reaches the server.
		http.configCurrentHttpCacheExpiry(0);
		http.send(HttpRequest.HttpMethod.GET, currentUrl, params,
				new RequestCallBack<String>() {

					@Override
					public void onStart() {
						LogUtils.d(TAG, "onStart");
						// Each request shows its own loading dialog, which success and failure
						// both dismiss through dismissDialog.
						mProgressDialog=Utils.createAndShowLoadingDialog(TeacherSelectClassActivity.this, true);
					}

					@Override
					public void onLoading(long total, long current,
							boolean isUploading) {
					}

					@Override
					public void onSuccess(ResponseInfo<String> responseInfo) {
						dismissDialog();
						// Ends the pull indicator on every answer, including loads that no pull
						// started.
						mPullRefreshListView.onRefreshComplete();
						String result = responseInfo.result;
						LogUtils.d(TAG, "onSuccess result=" + result);
						JSONObject jsonObject;
						try {
							jsonObject = new JSONObject(result);

							// 清空列表
							if (clear) {
								mMyClassList.clear();
								mPageNumber = 1;
								mAdapter.notifyDataSetChanged();
							}

							JSONArray jsonArray = jsonObject
									.optJSONArray("content");
							// If "content" is missing, nothing is appended and the page number
							// does not advance. A clearing load still leaves the list empty in
							// that case.
							if (jsonArray != null) {
								Gson gson = new Gson();
								Type type = new TypeToken<List<MyClass>>() {
								}.getType();
								List<MyClass> tempList = gson.fromJson(
										jsonArray.toString(), type);
								mMyClassList.addAll(tempList);
								mAdapter.notifyDataSetChanged();
								// This also happens for an empty array, so an empty page still
								// moves the page number on.
								mPageNumber++;
							}
						} catch (JSONException e) {
							// If the answer is not a JSON object, the exception is printed and
							// both the list and the page number stay as they were.
							e.printStackTrace();
						}
					}

					@Override
					public void onFailure(HttpException error, String msg) {
						// On failure the list and mPageNumber stay untouched, so the next pull-up
						// asks for the same page again.
						dismissDialog();
						mPullRefreshListView.onRefreshComplete();
						LogUtils.d(TAG, "onFailure " + msg);
					}

				});
	}
	
	private void loadFiltersInfo(final int filterType){
		// Starts with the area endpoint; the branches below replace it for the other types, and an
		// unknown type keeps the area endpoint.
		String currentUrl = Config.getBaseUrl()
				+ "/common/areaList.do";
		if(filterType==FILTER_TYPE_AREA){
			currentUrl = Config.getBaseUrl()+ "/common/areaList.do";
		}else if(filterType==FILTER_TYPE_TERM){
			currentUrl = Config.getBaseUrl()+ "/common/termList.do";
		}else if(filterType==FILTER_TYPE_SPECIALTY){
			currentUrl = Config.getBaseUrl()+ "/common/specialtyList.do";
		}else if(filterType==FILTER_TYPE_TIME_SLOT){
			currentUrl = Config.getBaseUrl()+ "/common/weekList.do";
		}else if(filterType==FILTER_TYPE_YEAR){
			currentUrl = Config.getBaseUrl()+ "/common/yearList.do";
		}
		
		RequestParams params = new RequestParams();
		// Filter lists are scoped by siteId only, not by user.
		params.addQueryStringParameter("siteId", Organization.getSiteId(this));

		HttpUtils http = new HttpUtils();
		http.configCurrentHttpCacheExpiry(0);
		http.send(HttpRequest.HttpMethod.GET, currentUrl, params,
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
							// The time-slot answer is a JSON object: each key becomes a slot code
							// and its value the name, in the order the keys iterate.
							if(filterType==FILTER_TYPE_TIME_SLOT){
								//JSONObject
								JSONObject object=new JSONObject(result);
								Iterator<String> keys=object.keys();
								List<TimeSlot> tempList=new ArrayList<TimeSlot>();
								while (keys.hasNext()) {
									String key=keys.next();
									String value=object.optString(key);
									TimeSlot slot=new TimeSlot();
									slot.code=key;
									slot.name=value;
									tempList.add(slot);
								}
								
								// The list is replaced even when the object is empty, leaving only
								// "全部" with its empty code at index 0.
								mTimeSlotList.clear();
								TimeSlot timeSlot=new TimeSlot();
								timeSlot.code="";
								timeSlot.name="全部";
								tempList.add(0,timeSlot);
								mTimeSlotList.addAll(tempList);
							}else if(filterType==FILTER_TYPE_YEAR){
								// The year answer is an array of strings; each string serves as
								// both the code and the displayed year.
								JSONArray array=new JSONArray(result);
								int size=array.length();
								List<SchoolYear> tempList=new ArrayList<SchoolYear>();
								for (int i = 0; i < size; i++) {
									String value=array.getString(i);
									SchoolYear year=new SchoolYear();
									year.code=value;
									year.year=value;
									tempList.add(year);
								}
								
								mYearList.clear();
								SchoolYear schoolYear=new SchoolYear();
								schoolYear.code="";
								schoolYear.year="全部";
								tempList.add(0,schoolYear);
								mYearList.addAll(tempList);
							}else{
								// Area, term and specialty are parsed by fillFilters through
								// FillTask.
								JSONArray jsonArray = new JSONArray(result);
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
	 * 填充筛选条件列表
	 */
	private void fillFilters(int filterType,JSONArray jsonArray) throws DbException{
		Gson gson=new Gson();
		// Unlike time slot and year, a null or empty parse keeps the previous list. For example,
		// an answer of [] leaves mAreaList as it was.
		if(filterType==FILTER_TYPE_AREA){
			Type type= new TypeToken<List<Area>>() {}.getType();
			List<Area> tempList=gson.fromJson(jsonArray.toString(), type);
			if(tempList!=null&&tempList.size()>0){
				mAreaList.clear();
				Area area=new Area();
				area.resCode="";
				area.resName="全部";
				tempList.add(0,area);
				mAreaList.addAll(tempList);
			}
		}else if(filterType==FILTER_TYPE_TERM){
			Type type= new TypeToken<List<Term>>() {}.getType();
			List<Term> tempList=gson.fromJson(jsonArray.toString(), type);
			if(tempList!=null&&tempList.size()>0){
				mTermList.clear();
				Term term=new Term();
				term.resCode="";
				term.resName="全部";
				tempList.add(0,term);
				mTermList.addAll(tempList);
			}
		}else if(filterType==FILTER_TYPE_SPECIALTY){
			Type type= new TypeToken<List<Specialty>>() {}.getType();
			List<Specialty> tempList=gson.fromJson(jsonArray.toString(), type);
			if(tempList!=null&&tempList.size()>0){
				mSpecialtyList.clear();
				// The placeholder is added after sorting, so "全部" stays first whatever order
				// Specialty.sort produces.
				List<Specialty> temp=Specialty.sort(tempList);
				Specialty specialty=new Specialty();
				specialty.id="";
				specialty.name="全部";
				temp.add(0,specialty);
				mSpecialtyList.addAll(temp);
			}
		}
	}
	
	/**
	 * Runs fillFilters on the main thread (onPostExecute) for the area, term and specialty arrays,
	 * as the dialogs read the same lists.
	 */
	class FillTask extends AsyncTask<Void, Void, Void>{
		int filterType;
		JSONArray jsonArray;

		public FillTask(int _filterType,JSONArray jsonArray) {
			super();
			this.filterType = _filterType;
			this.jsonArray=jsonArray;
		}

		@Override
		protected Void doInBackground(Void... params) {
			// No work is done here; the task only puts the fillFilters call into a later
			// main-thread callback.
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			try { 
				fillFilters(filterType,jsonArray);
			} catch (DbException e) {
				// fillFilters declares DbException; it is printed, and the list keeps what it had
				// before.
				e.printStackTrace();
			}
		}
		
	}

	private void dismissDialog() {
		// Checks for null and for isShowing, so a callback that arrives before any dialog was
		// shown, or after it was closed, does nothing.
		if (mProgressDialog != null && mProgressDialog.isShowing()) {
			mProgressDialog.dismiss();
		}
	}
}
