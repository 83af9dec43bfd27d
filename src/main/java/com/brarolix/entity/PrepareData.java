/*
 * Downloads zone data in two stages and saves it with DbUtils. updateIfPossible fetches the list
 * for parentCode "0" as Province objects, saves them, then calls updateCityIfPossible. That method
 * reloads every stored province and starts a chain of City requests. Each request's onSuccess
 * saves its cities and only then sends the next request, so exactly one request is in flight at a
 * time. mCount and mProvinces are shared between these callbacks and hold the chain's position.
 */
package com.brarolix.entity;

import android.content.Context;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.lidroid.xutils.DbUtils;
import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.exception.DbException;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.RequestParams;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;
import com.brarolix.utils.LogUtils;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

public class PrepareData {
	public static final String TAG = PrepareData.class.getSimpleName();
	private int mCount = 0;
	/**
	 * Snapshot of the stored provinces that the chained callbacks walk through by index.
	 */
	private List<Province> mProvinces;
	private Context mContext;
	private DbUtils mDbUtils;

	public PrepareData(Context context) {
		mContext = context;
		mDbUtils = DbUtils.create(mContext);
		mDbUtils.configDebug(true);
	}

	public void updateIfPossible() {
		String url = "http://api.zone-service.example/app/common/zoneList.do";

		RequestParams params = new RequestParams();
		params.addQueryStringParameter("parentCode", "0");

		HttpUtils http = new HttpUtils();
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

					// The body is parsed as a JSONArray first, so a response that is not an array
					// throws JSONException and nothing is saved; the array is then turned back
					// into text for Gson.
					JSONArray jsonArray = new JSONArray(result);
					Gson gson = new Gson();

					List<Province> tempList = gson.fromJson(jsonArray.toString(),
							new TypeToken<List<Province>>() {
							}.getType());

					// Saving has to finish before updateCityIfPossible runs, because that method
					// reads provinces back from the database rather than using tempList.
					mDbUtils.saveOrUpdateAll(tempList);
					updateCityIfPossible();

				} catch (JSONException | DbException e) {
					e.printStackTrace();

				}
			}

			@Override
			public void onFailure(HttpException error, String msg) {
			}
		});
	}

	/**
	 * mCount is the index of the next province; each call starts the chain at the first one.
	 */
	public void updateCityIfPossible() {
		mCount = 0;
		try {
			mProvinces = mDbUtils.findAll(Province.class);

		} catch (DbException e) {
			// On a database error mProvinces keeps whatever it held before, which is null on the
			// first run, and the check below then sends no request.
			e.printStackTrace();

		}

		if (mProvinces != null && mProvinces.size() > 0) {
			// With 3 stored provinces, this sends index 0 and sets mCount to 1; the next successes
			// send indexes 1 and 2, and after the third mCount equals 3 and the chain ends.
			Province province = mProvinces.get(mCount);
			mCount++;

			update(province.code);
		}
	}

	private void update(String parentCode) {
		String url = "http://api.zone-service.example/app/common/zoneList.do";

		RequestParams params = new RequestParams();
		params.addQueryStringParameter("parentCode", parentCode);

		HttpUtils http = new HttpUtils();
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

					JSONArray jsonArray = new JSONArray(result);
					Gson gson = new Gson();

					List<City> tempList = gson.fromJson(jsonArray.toString(),
							new TypeToken<List<City>>() {
							}.getType());

					mDbUtils.saveOrUpdateAll(tempList);

					// The next province is requested only after this one's cities are saved; a
					// parse or save error throws past this block, and no further request is sent.
					if (mCount < mProvinces.size()) {
						Province province = mProvinces.get(mCount);
						mCount++;

						update(province.code);
					}

				} catch (JSONException | DbException e) {
					e.printStackTrace();

				}
			}

			@Override
			public void onFailure(HttpException error, String msg) {
			}
		});
	}
}
