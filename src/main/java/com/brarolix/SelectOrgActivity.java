/*
 * Lets the user pick a province, then a city or area, then an organization, all loaded from a
 * remote service, and stores the chosen organization's API address as the app's base URL. onCreate
 * restores the last saved province and city names from preferences and requests the province list.
 * When the activity is launched with the first-selection flag, it also starts a one-shot location
 * lookup, and a confirmed result drives AutoSelectTask. Zone lists are kept in memory for the
 * picker dialogs and also written to the local database, so names can later be resolved to codes.
 * Background work reaches the views only through SafeHandler messages.
 */
package com.brarolix;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.baidu.location.BDLocation;
import com.baidu.location.BDLocationListener;
import com.baidu.location.LocationClient;
import com.baidu.location.LocationClientOption;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.lidroid.xutils.DbUtils;
import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.db.sqlite.Selector;
import com.lidroid.xutils.exception.DbException;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.RequestParams;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;
import com.brarolix.adapter.OrganizationAdapter;
import com.brarolix.entity.City;
import com.brarolix.entity.Organization;
import com.brarolix.entity.Province;
import com.brarolix.fragment.DialogSelectCityAreaFragment;
import com.brarolix.fragment.DialogSelectProvinceFragment;
import com.brarolix.utils.Config;
import com.brarolix.utils.LogUtils;
import com.brarolix.utils.SPUtil;
import com.brarolix.utils.ToastHelper;
import com.brarolix.utils.Utils;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * 选择所属管理约定地
 */
public class SelectOrgActivity extends FragmentActivity implements AdapterView.OnItemClickListener, DialogSelectProvinceFragment.ProvinceSelectedListener, DialogSelectCityAreaFragment.CitySelectedListener {
    /**
     * Provinces for the picker dialog. Only a top-level zone request fills this list, and an empty
     * response leaves it unchanged.
     */
    private ArrayList<Province> mProvinceList;
    /**
     * Cities or areas of the chosen province. Every non-top-level zone response replaces it, so an
     * empty response leaves it empty and the city picker refuses to open.
     */
    private ArrayList<City> mCityAreaList;
    /**
     * Backing list shared with mOrganizationAdapter. getOrgList changes it in place, so the
     * instance must not be reassigned after initUI.
     */
    private List<Organization> mOrganizationList;

    private ListView mListView;
    private TextView mProvinceTv;
    private TextView mCityAreaTv;

    /**
     * One slot for the loading dialog. Each request that shows a dialog overwrites it, and
     * dismissDialog closes whichever dialog was stored last.
     */
    private Dialog mProgressDialog;
    public final static String TAG = SelectOrgActivity.class.getSimpleName();
    private OrganizationAdapter mOrganizationAdapter;

    private DbUtils mDbUtils;
    /**
     * Read from the "first_selected" extra. When true, a location lookup starts, and choosing an
     * organization opens MainActivity instead of returning a result.
     */
    private boolean mFirstSelected = false;

    private ToastHelper mToastHelper;
    private LocationClient mLocationClient;
    private MyLocationListener mMyLocationListener;
    /**
     * Created while the activity is being constructed on the main thread, so messages posted from
     * AutoSelectTask's background thread are handled on the main thread.
     */
    private SafeHandler mHandler = new SafeHandler(this);

    /**
     * Message codes handled by SafeHandler. Each message carries its payload in msg.obj: a String,
     * a Province or a City.
     */
    private static final int SHOW_TOAST = 100;
    private static final int SELECT_PROVINCE = 101;
    private static final int SELECT_CITY = 102;

    /**
     * The order of steps matters. The lists must exist before initUI hands mOrganizationList to
     * the adapter, and initUI must find the views before initCacheData writes into them.
     */
    @Override

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_select_org);
        mProvinceList = new ArrayList<>();
        mCityAreaList = new ArrayList<>();
        mOrganizationList = new ArrayList<>();
        mToastHelper = new ToastHelper(this);
        mDbUtils = DbUtils.create(this);

        mFirstSelected = getIntent().getBooleanExtra("first_selected", false);

        initTitle();
        initUI();
        initCacheData();
        readData();
        if (mFirstSelected) {
            initLocation();
        }
    }

    private void initTitle() {
        TextView title = (TextView) findViewById(R.id.tv_title);
        title.setText(R.string.select_org);
        ImageView ivBack = (ImageView) findViewById(R.id.iv_back);
        ImageView ivSetting = (ImageView) findViewById(R.id.iv_setting);
        // Both header icons are hidden, so leaving the screen depends on the back key, which
        // onBackPressed handles.
        ivSetting.setVisibility(View.INVISIBLE);
        ivBack.setVisibility(View.INVISIBLE);
    }

    private void initUI() {
        mListView = (ListView) findViewById(R.id.list_view);
        mProvinceTv = (TextView) findViewById(R.id.tv_province);
        mCityAreaTv = (TextView) findViewById(R.id.tv_city_area);
        mOrganizationAdapter = new OrganizationAdapter(SelectOrgActivity.this, mOrganizationList);
        mListView.setAdapter(mOrganizationAdapter);
        mListView.setOnItemClickListener(this);
    }

    /**
     * A saved province name is looked up in the local database to get its code, and its cities are
     * then refetched silently. A saved city name is looked up the same way to reload its
     * organizations. If no matching row exists, for example before any zones have been stored,
     * only the label is restored and no request is made.
     */
    private void initCacheData() {
        String saveProvinceName = (String) SPUtil.getInfo(SelectOrgActivity.this, "prefs_location", "key_province_name", "");
        String saveCityName = (String) SPUtil.getInfo(SelectOrgActivity.this, "prefs_location", "key_city_name", "");
        if (!TextUtils.isEmpty(saveProvinceName)) {
            mProvinceTv.setText(saveProvinceName);
            try {
                Province province = mDbUtils.findFirst(Selector.from(Province.class).where("name", "=", saveProvinceName));
                if (province != null) {
                    fetchProvinceOrCity(province.code, false);
                }
            } catch (DbException e) {
                e.printStackTrace();
            }
        }
        if (!TextUtils.isEmpty(saveCityName)) {
            mCityAreaTv.setText(saveCityName);
            try {
                // The lookup matches on name alone, across every stored city, not only the cities
                // of the saved province.
                City cityArea = mDbUtils.findFirst(Selector.from(City.class).where("name", "=", saveCityName));
                if (cityArea != null) {
                    getOrgList(cityArea, false);
                }
            } catch (DbException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Opens the province picker with the current province list. If the top-level request has not
     * filled that list yet, the server error toast is shown instead. This overload takes a View
     * and is separate from selectProvince(Province), which SafeHandler uses.
     */
    public void selectProvince(View v) {
        if (mProvinceList != null && mProvinceList.size() > 0) {
            DialogSelectProvinceFragment dialogSelectProvinceFragment = new DialogSelectProvinceFragment();
            Bundle args = new Bundle();
            args.putParcelableArrayList("province_list", mProvinceList);
            dialogSelectProvinceFragment.setArguments(args);
            dialogSelectProvinceFragment.show(getSupportFragmentManager(), getString(R.string.please_select_province));
        } else {
            mToastHelper.showToast(R.string.server_error);
        }
    }

    /**
     * Needs both lists. Cities arrive only after a province code has been requested, so when
     * either list is empty the same "select a province first" hint is shown.
     */
    public void selectCityArea(View v) {
        if (mProvinceList != null && mProvinceList.size() > 0) {
            if (mCityAreaList != null && mCityAreaList.size() > 0) {
                DialogSelectCityAreaFragment dialogSelectCityFragment = new DialogSelectCityAreaFragment();
                Bundle args = new Bundle();
                args.putParcelableArrayList("city_list", mCityAreaList);
                dialogSelectCityFragment.setArguments(args);
                dialogSelectCityFragment.show(getSupportFragmentManager(), getString(R.string.please_select_city_area));
            } else {
                mToastHelper.showToast(R.string.hint_select_province_first);
            }
        } else {
            mToastHelper.showToast(R.string.hint_select_province_first);
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The organization's appApi becomes the base URL in two places: in preferences for later
        // launches and in Config for this session. Both writes happen before the database work, so
        // they remain even if that work throws.
        Organization organization = (Organization) parent.getItemAtPosition(position);
        SPUtil.saveInfo(SelectOrgActivity.this, "pref_url", "key_url", organization.appApi);
        Config.setBaseUrl(organization.appApi);
        try {
            // Clearing the table first means at most one organization is stored, namely the
            // current choice.
            mDbUtils.deleteAll(Organization.class);

            mDbUtils.saveOrUpdate(organization);
            if (mFirstSelected) {
                //首次选择则跳转到主界面
                Intent intent = new Intent(SelectOrgActivity.this, MainActivity.class);
                startActivity(intent);
                finish();
            } else {
                setResult(RESULT_OK);
                finish();
            }
        } catch (DbException e) {
            e.printStackTrace();
        }
    }

    /**
     * 获取所属机构列表
     *
     * @param city
     */
    private void getOrgList(City city, final boolean showDialog) {
        // Requests the organizations for the city's zone code. On success it refills the adapter's
        // list in place; a parse error or a network failure leaves the previous list showing and
        // only closes the dialog.
        LogUtils.d(TAG, "code=" + city.code);
        String url = "http://api.orgservice.example/app/common/sysOrgList.do";
        RequestParams params = new RequestParams();
        params.addQueryStringParameter("orgZone", city.code);
        HttpUtils http = new HttpUtils();
        http.send(HttpRequest.HttpMethod.GET, url, params, new RequestCallBack<String>() {
            @Override
            public void onStart() {
                // Silent loads (showDialog false) come from the cache restore at startup.
                // User-driven and auto-selected loads show a loading dialog.
                if (showDialog) {
                    mProgressDialog = Utils.createAndShowLoadingDialog(SelectOrgActivity.this, true);
                }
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
                    // Building the JSONArray first rejects a body that is not a JSON array. Gson
                    // then maps its text to Organization objects.
                    JSONArray jsonArray = new JSONArray(result);
                    Gson gson = new Gson();
                    List<Organization> tempList = gson.fromJson(jsonArray.toString(), new TypeToken<List<Organization>>() {
                    }.getType());
                    // The list is refilled in place rather than replaced, because the adapter
                    // holds this same instance.
                    mOrganizationList.clear();
                    mOrganizationAdapter.notifyDataSetChanged();
                    mOrganizationList.addAll(tempList);
                    mOrganizationAdapter.notifyDataSetChanged();
                } catch (JSONException e) {
                    e.printStackTrace();
                } finally {
                    // The finally block closes the dialog whether the response parsed or not.
                    dismissDialog();
                }
            }

            @Override
            public void onFailure(HttpException error, String msg) {
                dismissDialog();

            }
        });
    }


    private void readData() {
        //首次获取省份数据
        fetchProvinceOrCity("0", false);

        //获取保存的省市名称
        String saveProvinceName = (String) SPUtil.getInfo(SelectOrgActivity.this, "prefs_location", "key_province_name", "");
        String saveCityName = (String) SPUtil.getInfo(SelectOrgActivity.this, "prefs_location", "key_city_name", "");
        LogUtils.d(TAG, "province name: " + saveProvinceName);
        LogUtils.d(TAG, "city name: " + saveCityName);
    }

    /**
     * 加载省市区数据
     *
     * @param code 0：加载中国所有省份
     */
    private void fetchProvinceOrCity(String code, final boolean showDialog) {
        // One endpoint serves every level: parentCode "0" returns provinces, and any other code
        // returns that zone's children. For example, readData's fetchProvinceOrCity("0", false)
        // fills mProvinceList, while onProvinceSelected passes the province's code and so fills
        // mCityAreaList.
        String url = "http://api.orgservice.example/app/common/zoneList.do";
        RequestParams params = new RequestParams();
        params.addQueryStringParameter("parentCode", code);
        LogUtils.d(TAG, "fetchProvinceOrCity code=" + code);
        HttpUtils http = new HttpUtils();
        http.send(HttpRequest.HttpMethod.GET, url, params, new RequestCallBack<String>() {
            @Override
            public void onStart() {
                if (showDialog) {
                    mProgressDialog = Utils.createAndShowLoadingDialog(SelectOrgActivity.this, true);
                }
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
                    JSONArray jsonArray = new JSONArray(result);
                    // Which list to fill is decided by the requested code, not by the response.
                    // Only "0" is treated as provinces.
                    fillList(jsonArray, "0".equals(code));
                } catch (JSONException e) {
                    e.printStackTrace();
                } catch (DbException e) {
                    e.printStackTrace();
                } finally {
                    dismissDialog();
                }
            }

            @Override
            public void onFailure(HttpException error, String msg) {
                dismissDialog();
            }
        });

    }

    /**
     * 填充省市区列表或更新列表
     */
    private void fillList(JSONArray jsonArray, boolean isProvince) throws DbException {
        // Parses the array with Gson and stores every entry through saveOrUpdateAll, so later
        // lookups by name can find the code. AutoSelectTask also calls this from its background
        // thread.
        Gson gson = new Gson();
        if (isProvince) {
            List<Province> tempList = gson.fromJson(jsonArray.toString(), new TypeToken<List<Province>>() {
            }.getType());
            // Provinces are replaced only by a non-empty result, so an empty response keeps the
            // earlier list available to the picker.
            if (tempList != null && tempList.size() > 0) {
                mProvinceList.clear();
                mProvinceList.addAll(tempList);
            }
            mDbUtils.saveOrUpdateAll(tempList);
        } else {
            List<City> tempList = gson.fromJson(jsonArray.toString(), new TypeToken<List<City>>() {
            }.getType());
            // Cities are cleared every time, so a province with no children leaves the city picker
            // empty.
            mCityAreaList.clear();
            if (tempList != null) {
                mCityAreaList.addAll(tempList);
            }
            mDbUtils.saveOrUpdateAll(tempList);
        }
    }

    @Override
    public void onProvinceSelected(Province province) {
        // A manual province choice saves its name for the next launch, then loads its cities with
        // a dialog. The city label shown before is left unchanged.
        mProvinceTv.setText(province.name);
        SPUtil.saveInfo(SelectOrgActivity.this, "prefs_location", "key_province_name", province.name);
        fetchProvinceOrCity(province.code, true);
    }

    @Override
    public void onCitySelected(City city) {
        // A manual city choice saves its name for the next launch and loads its organizations with
        // a loading dialog.
        mCityAreaTv.setText(city.name);
        SPUtil.saveInfo(SelectOrgActivity.this, "prefs_location", "key_city_name", city.name);
        getOrgList(city, true);
    }

    /**
     * Does nothing when no dialog was ever created or the stored one is already closed, so every
     * callback can call it unconditionally.
     */
    private void dismissDialog() {
        if (mProgressDialog != null && mProgressDialog.isShowing()) {
            mProgressDialog.dismiss();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // mLocationClient is null unless initLocation ran, which happens only when the activity
        // was launched with the first-selection flag.
        if (mLocationClient != null) {
            mLocationClient.stop();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (mLocationClient != null) {
            // Detaches the listener so no location callback reaches this activity after it is
            // destroyed.
            mLocationClient.unRegisterLocationListener(mMyLocationListener);
        }
    }

    private void initLocation() {
        // Requests a high-accuracy fix in bd09ll coordinates with address details, which
        // onReceiveLocation needs for the province and city names, then starts the client. onPause
        // stops it again.
        mLocationClient = new LocationClient(getApplicationContext());     //声明LocationClient类
        mMyLocationListener = new MyLocationListener();

        mLocationClient.registerLocationListener(mMyLocationListener);    //注册监听函数
        LocationClientOption option = new LocationClientOption();
        option.setLocationMode(LocationClientOption.LocationMode.Hight_Accuracy);//可选，默认高精度，设置定位模式，高精度，低功耗，设备
        // 传感器
        option.setCoorType("bd09ll");//可选，默认gcj02，设置返回的定位结果坐标系
        option.setIsNeedAddress(true);//可选，设置是否需要地址信息，默认不需要
        option.setOpenGps(true);//可选，默认false,设置是否使用gps
        option.setLocationNotify(true);//可选，默认false，设置是否当GPS有效时按照1S/1次频率输出GPS结果
        option.setIgnoreKillProcess(true);//可选，默认false，定位SDK内部是一个SERVICE，并放到了独立进程，设置是否在stop的时候杀死这个进程，默认不杀死

        //可选，默认false，设置是否允许模拟定位
        option.setEnableSimulateGps(false);
        option.setIsNeedLocationDescribe(true);//可选，默认false，设置是否需要位置描述信息
        option.setIsNeedLocationPoiList(true);//可选，默认false，设置是否需要POI结果，可以在BDLocation.getPoiList()中获得
        mLocationClient.setLocOption(option);
        mLocationClient.start();

    }

    /**
     * Uses only the first fix it receives. It stops the client at once, turns a missing province
     * or city name into an empty string, and passes both names to onLocateEnd.
     */
    class MyLocationListener implements BDLocationListener {

        @Override
        public void onReceiveLocation(BDLocation bdLocation) {
            String currentProvinceName = bdLocation.getProvince();
            String currentCityName = bdLocation.getCity();
            LogUtils.d(TAG, "province name: " + currentProvinceName);
            LogUtils.d(TAG, "city name: " + currentCityName);
            if (currentProvinceName == null) {
                currentProvinceName = "";
            }
            if (currentCityName == null) {
                currentCityName = "";
            }
            // Stopping here makes the lookup one-shot, even though location notification is
            // enabled in the options.
            mLocationClient.stop();
            onLocateEnd(currentProvinceName, currentCityName);
        }

    }

    private void onLocateEnd(final String provinceName, final String cityName) {
        // Both names are required; if either is empty, the failure toast is shown. Otherwise the
        // user confirms the place in a dialog. OK starts AutoSelectTask with the two names, and
        // cancel closes the dialog and leaves selection to the user.
        if (!TextUtils.isEmpty(provinceName) && !TextUtils.isEmpty(cityName)) {
            //定位成功
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle("定位成功");
            builder.setMessage("当前位置：" + provinceName + cityName + "\r\n确定使用该位置吗？");
            builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });
            builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                    new AutoSelectTask(provinceName, cityName).execute();
                }
            });
            builder.create();
            builder.show();

        } else {
            //定位失败
            mToastHelper.showToast("定位失败");
        }
    }

    /**
     * Holds the activity through a WeakReference so queued messages do not keep it alive; a
     * message that arrives after the activity has been collected is dropped. The referent is cast
     * to SelectOrgActivity, so the handler must only be built with this class.
     */
    static class SafeHandler extends Handler {
        WeakReference<Activity> mActivityReference;

        SafeHandler(Activity activity) {
            mActivityReference = new WeakReference<Activity>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            final Activity activity = mActivityReference.get();
            if (activity != null) {
                // Each code is mapped to the matching package-private method, and unknown codes
                // are ignored.
                switch (msg.what) {
                    case SHOW_TOAST:
                        ((SelectOrgActivity) activity).showToast((String) msg.obj);
                        break;
                    case SELECT_PROVINCE:
                        ((SelectOrgActivity) activity).selectProvince((Province) msg.obj);
                        break;
                    case SELECT_CITY:
                        ((SelectOrgActivity) activity).selectCity((City) msg.obj);
                        break;
                }
            }
        }
    }

    /**
     * 自动选择省市
     */
    class AutoSelectTask extends AsyncTask<String, String, String> {
        /**
         * Resolves the located names to stored zones on a background thread, fetching
         * synchronously when needed, and posts each step's result to mHandler. Names must match
         * exactly, so a located name that differs from the server's zone name ends in the failure
         * toast. The execute() arguments are not used, and the result is always null.
         */
        String provinceName;
        String cityName;

        public AutoSelectTask(String _provinceName, String _cityName) {
            provinceName = _provinceName;
            cityName = _cityName;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // onPreExecute runs on the main thread, so the dialog shows before the background work
            // starts. onPostExecute closes it on every outcome.
            mProgressDialog = Utils.createAndShowLoadingDialog(SelectOrgActivity.this, true);
        }

        @Override
        protected void onPostExecute(String s) {
            super.onPostExecute(s);
            dismissDialog();
        }

        @Override
        protected String doInBackground(String... params) {
            try {
                // If an earlier top-level request already stored the province, no network call is
                // needed here.
                Province province = mDbUtils.findFirst(Selector.from(Province.class).where("name", "=", provinceName));
                String url = "http://api.orgservice.example/app/common/zoneList.do";
                if (province == null) {
                    RequestParams provinceParams = new RequestParams();
                    provinceParams.addQueryStringParameter("parentCode", "0");
                    HttpUtils http = new HttpUtils();
                    // A blocking request, made in doInBackground, which runs off the main thread.
                    String result = http.sendSync(HttpRequest.HttpMethod.GET, url, provinceParams).readString();
                    JSONArray jsonArray = new JSONArray(result);
                    fillList(jsonArray, true);
                    // The lookup is retried after the fresh list has been stored. If there is
                    // still no match, the name is unknown to the server.
                    province = mDbUtils.findFirst(Selector.from(Province.class).where("name", "=", provinceName));
                    if (province == null) {
                        //设置失败，请手动尝试
                        mHandler.obtainMessage(SHOW_TOAST, "设置失败，请手动尝试").sendToTarget();
                        return null;
                    }
                }
                // SELECT_PROVINCE only updates the label, through selectProvince(Province). It
                // neither saves the name nor starts the asynchronous city fetch; the cities are
                // fetched synchronously below.
                mHandler.obtainMessage(SELECT_PROVINCE, province).sendToTarget();

                RequestParams cityParams = new RequestParams();
                cityParams.addQueryStringParameter("parentCode", province.code);
                HttpUtils http = new HttpUtils();
                String result = http.sendSync(HttpRequest.HttpMethod.GET, url, cityParams).readString();
                JSONArray jsonArray = new JSONArray(result);
                // For any province code other than "0" this is false, so the response fills
                // mCityAreaList and the City table.
                fillList(jsonArray, "0".equals(province.code));

                // Matches by name across every stored city, including cities of other provinces
                // fetched earlier.
                City city = mDbUtils.findFirst(Selector.from(City.class).where("name", "=", cityName));
                if (city == null) {
                    //设置失败，请手动尝试
                    mHandler.obtainMessage(SHOW_TOAST, "设置失败，请手动尝试").sendToTarget();
                    return null;
                }
                // SELECT_CITY reaches selectCity, which shows the name and starts getOrgList with
                // a dialog. Unlike onCitySelected, this path does not save the name to
                // preferences.
                mHandler.obtainMessage(SELECT_CITY, city).sendToTarget();
            } catch (DbException e) {
                // Every failure path posts the same toast through the handler, because this method
                // runs off the main thread.
                e.printStackTrace();
                mHandler.obtainMessage(SHOW_TOAST, "设置失败，请手动尝试").sendToTarget();
            } catch (HttpException e) {
                e.printStackTrace();
                mHandler.obtainMessage(SHOW_TOAST, "设置失败，请手动尝试").sendToTarget();
            } catch (IOException e) {
                e.printStackTrace();
                mHandler.obtainMessage(SHOW_TOAST, "设置失败，请手动尝试").sendToTarget();
            } catch (JSONException e) {
                e.printStackTrace();
                mHandler.obtainMessage(SHOW_TOAST, "设置失败，请手动尝试").sendToTarget();
            }
            return null;
        }
    }

    void showToast(String toast) {
        // Entry point for SHOW_TOAST messages from SafeHandler.
        mToastHelper.showToast(toast);
    }

    void selectProvince(Province province) {
        // Updates only the label, for the auto-select path; the manual path goes through
        // onProvinceSelected.
        mProvinceTv.setText(province.name);
    }

    void selectCity(City city) {
        // Auto-select counterpart of onCitySelected, without saving the name.
        mCityAreaTv.setText(city.name);
        getOrgList(city, true);
    }

    @Override
    public void onBackPressed() {
        // Back always opens MainActivity and finishes, whether or not this is the first selection,
        // and sets no result.
        Intent intent = new Intent(SelectOrgActivity.this, MainActivity.class);
        startActivity(intent);
        finish();
    }
}
