/*
 * Builds the home screen: a swipeable banner strip at the top and a grid of feature icons below,
 * both refreshed from onResume. The icon list is rebuilt from the current login type on every
 * resume, then loadReminds fetches per-type counts and writes them into the same Icon objects so
 * the grid shows badges. getBannerList fetches banners for the site and refills mBannerList in
 * place, which TopAdapter reads directly. Taps go through onItemClick for icons and a per-page
 * listener for banners, and each opens another activity with an Intent.
 */
package com.brarolix.fragment;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.RequestParams;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.brarolix.ApplyClassDetailActivity;
import com.brarolix.ApplyClassListActivity;
import com.brarolix.CheckinActivity;
import com.brarolix.ContactActivity;
import com.brarolix.LoginActivity;
import com.brarolix.ManagementClassListActivity;
import com.brarolix.MyClassListActivity;
import com.brarolix.MyCommentListActivity;
import com.brarolix.MyHomeworkListActivity;
import com.brarolix.MyNotificationActivity;
import com.brarolix.MyTimetableActivity;
import com.brarolix.NotificationDetailActivity;
import com.brarolix.R;
import com.brarolix.TeacherCheckinClassListActivity;
import com.brarolix.TeacherCommentClassListActivity;
import com.brarolix.TeacherHomeworkClassListActivity;
import com.brarolix.TeacherNotificationActivity;
import com.brarolix.WebViewActivity;
import com.brarolix.chat.MessageActivity;
import com.brarolix.entity.Banner;
import com.brarolix.entity.Dean;
import com.brarolix.entity.Organization;
import com.brarolix.entity.StuRemind;
import com.brarolix.entity.XUser;
import com.brarolix.utils.Config;
import com.brarolix.utils.LogUtils;
import com.brarolix.view.BadgeView;
import com.brarolix.view.PageIndicator;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;

public class HomeFragment extends Fragment implements AdapterView.OnItemClickListener {

	private static final String TAG = HomeFragment.class.getSimpleName();

	/**
	 * Reads mBannerList at call time, so the pager only works once onCreate has created that list;
	 * the adapter is built at field initialisation, before onCreate runs.
	 */
	private TopAdapter mTopAdapter = new TopAdapter();

	private ImageLoader mImageLoader = ImageLoader.getInstance();
	private DisplayImageOptions mOptions;

	private List<Banner> mBannerList;

	/**
	 * The same list instance is handed to mAdapter in onCreate, so it is always refilled in place
	 * and never reassigned; a new list would leave the grid showing the old one.
	 */
	private List<Icon> mIcons;
	private ImageAdapter mAdapter;

	private ImageView mSettingIv;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// A resource id of 0 means no placeholder drawable while loading, for empty URIs or on
		// failure. RGB_565 stores 2 bytes per pixel instead of 4 for ARGB_8888, which halves
		// bitmap memory for the banners.
		mOptions = new DisplayImageOptions.Builder()
				.showImageOnLoading(0)
				.showImageForEmptyUri(0)
				.showImageOnFail(0)
				.cacheInMemory(true)
				.cacheOnDisk(true)
				.imageScaleType(ImageScaleType.EXACTLY)
				.considerExifParams(true)
				.bitmapConfig(Bitmap.Config.RGB_565)
				.build();

		mBannerList = new ArrayList<Banner>();
		mIcons = new ArrayList<Icon>();
		// getActivity() is already attached at onCreate, and the adapter reads the screen width
		// from resources in its constructor.
		mAdapter = new ImageAdapter(getActivity(), mIcons);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.fragment_home, container, false);

		GridView gridView = (GridView) v.findViewById(R.id.grid_view);

		initTopUI(v);

		gridView.setAdapter(mAdapter);
		gridView.setOnItemClickListener(this);

		return v;
	}

	@Override
	public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
	}

	@Override
	public void onResume() {
		super.onResume();
		// Rebuilding creates fresh Icon objects with remindNumber 0, so old badges are cleared
		// before loadReminds brings in new counts. The set of icons also follows any change in
		// login type since the last resume.
		mIcons.clear();
		mIcons.addAll(initIcons());
		mAdapter.notifyDataSetChanged();

		// Reminder counts exist only for student and teacher logins; other users see no badges.
		if (XUser.hasLogin()
				&& (XUser.loginType() == Config.LOGIN_TYPE_STUDENT || XUser.loginType() == Config.LOGIN_TYPE_TEACHER)) {
			loadReminds();
		}
		// Banners are fetched on every resume, whether or not anyone is logged in.
		getBannerList();
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

		// Resolves to ImageAdapter.getItem, so this is the Icon built by initIcons for that cell.
		Icon icon = (Icon) parent.getItemAtPosition(position);

		// When logged out, only the contact icon and the class-application icon open their own
		// screen. Any other tap opens LoginActivity preset to the student login type.
		if (!XUser.hasLogin()) {
			if (icon != null && icon.drawableId == R.drawable.icon_home_contact
					|| icon != null && icon.drawableId == R.drawable.icon_home_activity) {
				startActivity(icon.intent);
			} else {
				Intent intent = new Intent(getActivity(), LoginActivity.class);
				intent.putExtra("login_type", Config.LOGIN_TYPE_STUDENT);
				startActivity(intent);
			}

		} else {
			// Logged-in users go straight to the icon's screen; an icon without an intent does
			// nothing.
			if (icon != null && icon.intent != null) {
				startActivity(icon.intent);
			}
		}
	}

	private void initTopUI(View v) {

		FrameLayout layout = (FrameLayout) v.findViewById(R.id.layout_top);

		ViewPager topViewPager = new ViewPager(getActivity());

		// The banner keeps a 2:1 ratio from the screen width, e.g. 1080 px wide gives 1080 x 540.
		DisplayMetrics dm = getResources().getDisplayMetrics();
		int width = dm.widthPixels;
		int height = width / 2;
		FrameLayout.LayoutParams flp = new FrameLayout.LayoutParams(width, height);
		topViewPager.setLayoutParams(flp);
		// Index 0 puts the pager first in the FrameLayout, so it is drawn beneath the layout's own
		// children, such as the indicator.
		layout.addView(topViewPager, 0);
		topViewPager.setAdapter(mTopAdapter);

		PageIndicator indicator = (PageIndicator) v.findViewById(R.id.indicator);
		indicator.setViewPager(topViewPager);
	}

	/**
	 * Each page is a new ImageView that also serves as the page key, so isViewFromObject compares
	 * identity and destroyItem removes that same view.
	 */
	private class TopAdapter extends PagerAdapter {

		@Override
		public int getCount() {
			return mBannerList.size();
		}

		@Override
		public Object instantiateItem(final ViewGroup container, int position) {

			ImageView imageView = generateImageView();

			DisplayMetrics dm = getResources().getDisplayMetrics();
			int width = dm.widthPixels;
			int height = width / 2;

			LogUtils.d(TAG, "width=" + width + " height=" + height);

			// The position lies within 0 to getCount() - 1, so it always indexes mBannerList as it
			// stood at the last notifyDataSetChanged.
			Banner banner = mBannerList.get(position);

			mImageLoader.displayImage(banner.filepath, imageView, mOptions, null, null);

			ViewGroup.LayoutParams vlp = new ViewGroup.LayoutParams(width, height);
			container.addView(imageView, vlp);

			// The tag carries the banner bound to this view, so the click listener opens the
			// page's own banner and not one captured from another position.
			imageView.setTag(banner);

			imageView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Banner b = (Banner) v.getTag();
					String uri = b.goUrl;

					LogUtils.d(TAG, uri);

					if (!TextUtils.isEmpty(uri)) {

						LogUtils.d(TAG, "" + uri.startsWith("clazz://"));

						if (uri.startsWith("http://")) {
							Intent intent = new Intent(getActivity(), WebViewActivity.class);
							intent.putExtra("title", b.title);
							intent.putExtra("url", uri);
							startActivity(intent);
						} else if (uri.startsWith("notice://")) {
							Intent intent = new Intent(getActivity(), NotificationDetailActivity.class);
							intent.putExtra("notification_id", uri.replace("notice://", ""));
							startActivity(intent);
						} else if (uri.startsWith("clazz://")) {
							Intent intent = new Intent(getActivity(), ApplyClassDetailActivity.class);
							intent.putExtra("class_id", uri.replace("clazz://", ""));
							intent.putExtra("class_name", "");
							startActivity(intent);
						}

					}
				}
			});

			return imageView;
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			return view == object;
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			container.removeView((View)object);
		}
	}

	/**
	 * CENTER_CROP fills the 2:1 banner frame and trims whatever overflows instead of letterboxing.
	 */
	private ImageView generateImageView() {
		ImageView view = new ImageView(getActivity());
		view.setScaleType(ImageView.ScaleType.CENTER_CROP);

		return view;
	}

	/**
	 * Sends a GET request with the site id. A JSON array response replaces the banners and
	 * refreshes the pager. On a parse error or a network failure, the current banners stay as they
	 * are.
	 */
	private void getBannerList() {
		String url = Config.getBaseUrl() + "/front/bannerList.do";

		RequestParams params = new RequestParams();
		params.addQueryStringParameter("siteId", Organization.getSiteId(getActivity()));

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
					// Parsing into JSONArray first rejects anything that is not an array before
					// Gson maps each element to a Banner.
					JSONArray jsonArray = new JSONArray(result);
					Gson gson = new Gson();
					List<Banner> tempList = gson.fromJson(jsonArray.toString(), new TypeToken<List<Banner>>(){}.getType());

					// The list is cleared and refilled in place because TopAdapter holds no copy
					// and reads mBannerList directly.
					mBannerList.clear();
					mBannerList.addAll(tempList);
					mTopAdapter.notifyDataSetChanged();
				} catch (JSONException e) {
					e.printStackTrace();
				}

			}

			@Override
			public void onFailure(HttpException error, String msg) {

			}
		});

	}

	/**
	 * Builds the grid in display order for the current login type. A student gets 9 icons,
	 * starting with class application and including the schedule. Any other type except
	 * LOGIN_TYPE_DEAN gets 8 icons, without application. The dean type gets 7, also without the
	 * schedule. Where a role differs, the student branch opens the user's own list and the else
	 * branch opens a management screen.
	 */
	private List<Icon> initIcons() {
		List<Icon> icons = new ArrayList<Icon>();

		Icon icon = new Icon();

		Intent intent;

		if (XUser.loginType() == Config.LOGIN_TYPE_STUDENT) {
			intent = new Intent(getActivity(), ApplyClassListActivity.class);
			icon.textId = R.string.train_apply;
			icon.drawableId = R.drawable.icon_home_activity;
			icon.intent = intent;
			icons.add(icon);
		}

		icon = new Icon();
		if (XUser.loginType() == Config.LOGIN_TYPE_STUDENT) {
			intent = new Intent(getActivity(), MyClassListActivity.class);
			icon.textId = R.string.my_classes;
		} else {
			intent = new Intent(getActivity(), ManagementClassListActivity.class);
			icon.textId = R.string.train_manager;
		}
		icon.drawableId = R.drawable.icon_home_class;
		icon.intent = intent;
		icons.add(icon);

		icon = new Icon();
		// The remindType keys "notice", "work", "sign" and "comment" must equal the remindType
		// strings the server returns, or loadReminds attaches no count to them.
		icon.remindType = "notice";
		Intent notificationIntent;
		if (XUser.loginType() == Config.LOGIN_TYPE_STUDENT) {
			notificationIntent = new Intent(getActivity(), MyNotificationActivity.class);
			icon.textId = R.string.my_notifications;
		} else {
			notificationIntent = new Intent(getActivity(), TeacherNotificationActivity.class);
			icon.textId = R.string.notifications_management;
		}
		icon.drawableId = R.drawable.icon_home_notification;
		icon.intent = notificationIntent;
		icons.add(icon);

		// The schedule icon is left out only for the dean login type.
		if (XUser.loginType() != Config.LOGIN_TYPE_DEAN) {
			intent = new Intent(getActivity(), MyTimetableActivity.class);
			icon = new Icon();
			icon.drawableId = R.drawable.icon_home_schedule;
			icon.textId = R.string.my_schedule;
			icon.intent = intent;
			icons.add(icon);
		}

		icon = new Icon();
		icon.remindType = "work";
		icon.drawableId = R.drawable.icon_home_homework;
		Intent homeworkIntent;
		if (XUser.loginType() == Config.LOGIN_TYPE_STUDENT) {
			homeworkIntent = new Intent(getActivity(), MyHomeworkListActivity.class);
			icon.textId = R.string.my_homework;
		} else {
			homeworkIntent = new Intent(getActivity(), TeacherHomeworkClassListActivity.class);
			icon.textId = R.string.homework_management;
		}
		icon.intent = homeworkIntent;
		icons.add(icon);

		icon = new Icon();
		icon.remindType = "sign";
		if (XUser.loginType() == Config.LOGIN_TYPE_STUDENT) {
			intent = new Intent(getActivity(), CheckinActivity.class);
			icon.textId = R.string.my_check_in;
		} else {
			intent = new Intent(getActivity(), TeacherCheckinClassListActivity.class);
			icon.textId = R.string.check_in_management;
		}
		icon.drawableId = R.drawable.icon_home_check_in;
		icon.intent = intent;
		icons.add(icon);

		icon = new Icon();
		icon.remindType = "comment";
		Intent commentIntent;
		if (XUser.loginType() == Config.LOGIN_TYPE_STUDENT) {
			commentIntent = new Intent(getActivity(), MyCommentListActivity.class);
			icon.textId = R.string.teacher_comment;
		} else {
			commentIntent = new Intent(getActivity(), TeacherCommentClassListActivity.class);
			icon.textId = R.string.comment_management;
		}
		icon.drawableId = R.drawable.icon_home_evaluation;
		icon.intent = commentIntent;
		icons.add(icon);

		icon = new Icon();
		intent = new Intent(getActivity(), MessageActivity.class);
		icon.drawableId = R.drawable.icon_home_communication;
		icon.textId = R.string.class_communication;
		icon.intent = intent;
		icons.add(icon);

		intent = new Intent(getActivity(), ContactActivity.class);
		icon = new Icon();
		icon.drawableId = R.drawable.icon_home_contact;
		icon.textId = R.string.contact_us;
		icon.intent = intent;
		icons.add(icon);

		return icons;
	}

	/**
	 * Holds one grid cell: image and label resource ids, the screen to open, and the reminder key
	 * and count shown as a badge.
	 */
	class Icon {
		public int drawableId;
		public int textId;
		public String remindType;
		public int remindNumber;
		public Intent intent;
	}


	/**
	 * Binds Icon entries to item_home cells through a view holder and shares its list with the
	 * fragment.
	 */
	class ImageAdapter extends BaseAdapter {

		private Context mContext;
		private List<Icon> mIcons;
		private int mScreenWidth;
		private LayoutInflater mInflater;

		public ImageAdapter(Context context, List<Icon> icons) {
			mContext = context;
			mIcons = icons;

			mScreenWidth = getResources().getDisplayMetrics().widthPixels;

			mInflater = LayoutInflater.from(context);
		}

		@Override
		public int getCount() {
			return mIcons.size();
		}

		@Override
		public Object getItem(int position) {
			return mIcons.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			ViewHolder holder;
			// A new cell is inflated and given its badge only once; a recycled cell reuses the
			// holder stored in its tag.
			if (convertView == null) {

				holder = new ViewHolder();

				convertView = mInflater.inflate(R.layout.item_home, parent, false);
				holder.imageView = (ImageView) convertView.findViewById(R.id.image_view);
				holder.textView = (TextView) convertView.findViewById(R.id.tv_text);

				// 设置小红点
				holder.badgeView = new BadgeView(mContext);
				holder.badgeView.setBadgeGravity(Gravity.TOP | Gravity.RIGHT);
				holder.badgeView.setBadgeMargin(0, 0, 0, 0);
				holder.badgeView.setTargetView(holder.imageView);

				convertView.setTag(holder);

			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			Icon icon = mIcons.get(position);

			holder.imageView.setImageResource(icon.drawableId);
			holder.textView.setText(icon.textId);
			// The count is set on every bind so a recycled cell never shows the previous icon's
			// badge; a count of 0 comes from icons with no reminder.
			holder.badgeView.setBadgeCount(icon.remindNumber);
			return convertView;
		}

		class ViewHolder {
			public ImageView imageView;
			public TextView textView;
			public BadgeView badgeView;
		}
	}

	/**
	 * Students query remindList.do with studentId taken from XUser. Teachers query
	 * remindListForTeacher.do with teacherId taken from Dean.getCurrentDean(). Both send siteId.
	 */
	private void loadReminds() {
		String url = Config.getBaseUrl() + "/front/remindList.do";
		String userId = XUser.getCurrentUser().id;
		if (XUser.loginType() == Config.LOGIN_TYPE_STUDENT) {
			url = Config.getBaseUrl() + "/front/remindList.do";
			userId = XUser.getCurrentUser().id;
		} else if (XUser.loginType() == Config.LOGIN_TYPE_TEACHER) {
			url = Config.getBaseUrl() + "/front/remindListForTeacher.do";
			userId = Dean.getCurrentDean().id;
		}
		RequestParams params = new RequestParams();
		params.addQueryStringParameter("siteId", Organization.getSiteId(getActivity()));
		if (XUser.loginType() == Config.LOGIN_TYPE_STUDENT) {
			params.addQueryStringParameter("studentId", userId);
		} else if (XUser.loginType() == Config.LOGIN_TYPE_TEACHER) {
			params.addQueryStringParameter("teacherId", userId);
		}

		HttpUtils http = new HttpUtils();
		// A cache expiry of 0 sets the default HTTP cache lifetime to zero, so each resume asks
		// the server again and does not reuse an earlier count response.
		http.configDefaultHttpCacheExpiry(0);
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
					List<StuRemind> tempList = gson.fromJson(jsonArray.toString(), new TypeToken<List<StuRemind>>(){}.getType());

					// Maps each remindType to its count; if a type appears twice, the later entry
					// wins. For example, [{remindType:"work", remindNum:"3"}] gives {"work": 3}.
					Map<String, Integer> remindMap = new HashMap<>();

					if (tempList != null && tempList.size() > 0) {
						for (StuRemind remind : tempList) {
							remindMap.put(remind.remindType, Integer.parseInt(remind.remindNum));
						}
					}

					// Icons with no key, or with a key the server did not send, keep their current
					// count, which is 0 after the rebuild in onResume.
					for (Icon icon : mIcons) {
						if (!TextUtils.isEmpty(icon.remindType) && remindMap.containsKey(icon.remindType)) {
							icon.remindNumber = remindMap.get(icon.remindType);
						}
					}

					// The Icon objects were changed in place, so a notify is enough for the grid
					// to rebind and show the new badges.
					mAdapter.notifyDataSetChanged();

				} catch (JSONException e) {
					e.printStackTrace();
				}

			}

			@Override
			public void onFailure(HttpException error, String msg) {

			}
		});
	}

}
