/*
 * Shows one homework assignment, passed in as JSON, and lets the student write a reply, attach
 * pictures and hand it in. onCreate parses the "homework" extra, and fillUI fills two sections.
 * The assignment's files go into mUriList, the reply's existing server files go into mReUriList,
 * and mFileMap maps each existing reply file URL to its server id. Pictures from the camera or the
 * chooser pass through CompressTask, which copies and compresses them off the main thread and
 * appends them to both mNewUriList and mReUriList. Handing in is two POSTs in sequence: the reply
 * text first, then, only if that succeeds, a multipart upload of mNewUriList.
 */
package com.brarolix;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.RequestParams;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;
import com.lidroid.xutils.http.client.multipart.MultipartEntity;
import com.lidroid.xutils.http.client.multipart.content.FileBody;
import com.lidroid.xutils.http.client.multipart.content.StringBody;
import com.brarolix.adapter.ImageAdapter;
import com.brarolix.entity.Organization;
import com.brarolix.entity.XUser;
import com.brarolix.utils.BitmapHelper;
import com.brarolix.utils.Config;
import com.brarolix.utils.FileUtil;
import com.brarolix.utils.LogUtils;
import com.brarolix.utils.ToastHelper;
import com.brarolix.widget.WaitDialog;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Serves as the click listener for both picture grids and as the delete listener for the reply
 * grid's adapter. onItemClick tells the grids apart by view id.
 */
public class DoHomeworkActivity extends Activity implements
        AdapterView.OnItemClickListener, ImageAdapter.ImageDeleteListener {

    public static final String TAG = DoHomeworkActivity.class.getSimpleName();

    /**
     * Request codes that onActivityResult switches on to tell a chooser result from a camera
     * result.
     */
    private static final int REQUEST_SELECT_PHOTO = 101;
    private static final int REQUEST_TAKE_PIC = 103;


    /**
     * Positions of the entries in mOperations. gotoSelectPhoto compares the clicked list position
     * against these.
     */
    private static final int ITEM_TAKE_PHOTO = 0;
    private static final int ITEM_ALBUM = 1;
    private static final int ITEM_CANCEL = 2;

    /**
     * Keyed by the raw "filePath" text from the reply JSON, with the file id as value.
     * onImageDelete looks entries up with uri.toString(), so a match depends on
     * Uri.parse(url).toString() giving back the same text.
     */
    private HashMap<String, String> mFileMap = new HashMap<>();

    private WaitDialog mWaitDialog;
    private ToastHelper mToastHelper;

    private TextView mTitleTv;
    private TextView mCourseNameTv;
    private TextView mCourseTimesTv;
    private TextView mStatusTv;
    private TextView mHomeworkTitleTv;
    private TextView mReleaseTimeTv;
    private TextView mHomeworkSwitchTv;
    private LinearLayout mHomeworkContentLayout;
    private TextView mHomeworkTextContentTv;
    private GridView mGridView;
    private ImageAdapter mAdapter;

    private TextView mReHomeworkTitleTv;
    private TextView mReHomeworkSwitchTv;
    private LinearLayout mReHomeworkContentLayout;
    private EditText mReHomeworkContentEt;
    private GridView mReGridView;
    private ImageAdapter mReAdapter;

    /**
     * Everything the reply grid shows: server files loaded by fillUI plus the local pictures added
     * in this session. mUriList holds only the assignment's own files and has no delete button.
     */
    private ArrayList<Uri> mReUriList = new ArrayList<>();
    private ArrayList<Uri> mUriList = new ArrayList<>();

    /**
     * Kept so that handInHomework can later read "id" and "reWorkId" from it.
     */
    private JSONObject mHomeworkObject;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_do_homework);
        initTitle();
        initUI();

        String homeworkString = getIntent().getStringExtra("homework");
        // On a JSONException the activity is finished, but onCreate still runs on and creates the
        // toast helper and wait dialog. Fields set by fillUI before the failing key stay filled.
        try {
            mHomeworkObject = new JSONObject(homeworkString);
            fillUI(mHomeworkObject);
        } catch (JSONException e) {
            e.printStackTrace();
            finish();
        }

        mToastHelper = new ToastHelper(this);
        mWaitDialog = new WaitDialog(this);
    }

    private void initTitle() {
        mTitleTv = (TextView) findViewById(R.id.tv_title);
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
                startActivity(new Intent(DoHomeworkActivity.this, SettingActivity.class));
            }
        });
    }

    /**
     * Binds the views and sets up both grids. Each adapter is built on one of the lists, so adding
     * to a list and calling notifyDataSetChanged is enough to show new items. Only the reply
     * adapter shows delete buttons and reports deletions back to this activity.
     */
    private void initUI() {

        mCourseNameTv = (TextView) findViewById(R.id.tv_course_name);
        mCourseTimesTv = (TextView) findViewById(R.id.tv_course_times);
        mStatusTv = (TextView) findViewById(R.id.tv_status);

        mHomeworkTitleTv = (TextView) findViewById(R.id.tv_homework_title);
        mReleaseTimeTv = (TextView) findViewById(R.id.tv_release_time);
        mHomeworkSwitchTv = (TextView) findViewById(R.id.tv_homework_switch);
        mHomeworkTextContentTv = (TextView) findViewById(R.id.tv_homework_text_content);
        mHomeworkContentLayout = (LinearLayout) findViewById(R.id.layout_homework_content);
        mGridView = (GridView) findViewById(R.id.grid_view);

        mAdapter = new ImageAdapter(this, mUriList);
        mGridView.setAdapter(mAdapter);
        mGridView.setOnItemClickListener(this);

        mReHomeworkTitleTv = (TextView) findViewById(R.id.tv_re_homework_title);
        mReHomeworkSwitchTv = (TextView) findViewById(R.id.tv_re_homework_switch);
        mReHomeworkContentLayout = (LinearLayout) findViewById(R.id.layout_re_homework_content);
        mReHomeworkContentEt = (EditText) findViewById(R.id.et_re_homework_content);

        // Starts with the assignment section collapsed and the reply section expanded. The label
        // and arrow are set to match, so the first toggle in each switch method flips the state
        // correctly.
        mHomeworkContentLayout.setVisibility(View.GONE);
        mHomeworkSwitchTv.setText(R.string.expand);
        mHomeworkSwitchTv.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.icon_arrow_down, 0);
        mReHomeworkSwitchTv.setText(R.string.collapse);
        mReHomeworkSwitchTv.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.icon_arrow_up, 0);

        mReGridView = (GridView) findViewById(R.id.re_grid_view);
        mReAdapter = new ImageAdapter(this, mReUriList);
        mReAdapter.showDelete(true);
        mReAdapter.setImageDeleteListener(this);
        mReGridView.setAdapter(mReAdapter);
        mReGridView.setOnItemClickListener(this);
    }

    /**
     * Keys read with getString are required: if one is missing it throws, and onCreate then
     * finishes the activity. Keys read with optString or optJSONArray may be absent and give "" or
     * null. The course-times label is always set with an empty value.
     */
    private void fillUI(JSONObject object) throws JSONException {
        mCourseNameTv.setText("课程：" + object.getString("className"));
        mCourseTimesTv.setText("课次：" + "");
        mStatusTv.setText("状态："+ object.getString("statusName"));

        String homeworkTitle = object.getString("title");
        mHomeworkTitleTv.setText(homeworkTitle);
        // The homework title is used both as the section heading and as the screen title.
        mTitleTv.setText(object.getString("title"));
        mReleaseTimeTv.setText("发布时间：" + object.getString("workTime"));
        mHomeworkTextContentTv.setText(object.optString("workRemark"));

        mReHomeworkTitleTv.setText("Re：" + homeworkTitle);
        // Prefills the reply text from the "reWrokRemark" key and moves the cursor to the end, so
        // typing continues after any saved text.
        mReHomeworkContentEt.setText(object.optString("reWrokRemark"));
        mReHomeworkContentEt.setSelection(mReHomeworkContentEt.length());


        // Entries in the assignment's file list whose path is empty are skipped. With no array, or
        // an empty one, the grid stays empty and is not refreshed.
        JSONArray homeworkArray = object.optJSONArray("workfiles");
        if (homeworkArray != null && homeworkArray.length() > 0) {
            for (int i = 0; i < homeworkArray.length(); i++) {
                JSONObject jsonObject = homeworkArray.getJSONObject(i);
                String url = jsonObject.optString("filePath");
                if (!TextUtils.isEmpty(url)) {
                    mUriList.add(Uri.parse(url));
                }
            }
            mAdapter.notifyDataSetChanged();
        }


        JSONArray reHomeworkArray = object.optJSONArray("reWorkfiles");
        if (reHomeworkArray != null && reHomeworkArray.length() > 0) {
            for (int i = 0; i < reHomeworkArray.length(); i++) {
                JSONObject jsonObject = reHomeworkArray.getJSONObject(i);
                String url = jsonObject.optString("filePath");
                // getString makes "id" required for every reply file. A missing id stops fillUI
                // partway through. The map entry is written before the empty-path check, so even
                // an empty path gets an entry.
                String fileId = jsonObject.getString("id");
                mFileMap.put(url, fileId);
                if (!TextUtils.isEmpty(url)) {
                    mReUriList.add(Uri.parse(url));
                }
            }
            mReAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        Intent intent = new Intent(this, ViewMultiPictureActivity.class);
        int gridViewId = parent.getId();
        if (gridViewId == R.id.grid_view) {
            intent.putParcelableArrayListExtra("uris", mUriList);
        } else if (gridViewId == R.id.re_grid_view) {
            intent.putParcelableArrayListExtra("uris", mReUriList);
        }
        intent.putExtra("selected_index", position);
        startActivity(intent);
    }

    public void switchHomework(View view) {
        // Here expand is true when the section is currently visible, so a true value collapses it.
        // Visible becomes GONE, with the "expand" label and a down arrow; hidden becomes VISIBLE,
        // with "collapse" and an up arrow.
        boolean expand = (mHomeworkContentLayout.getVisibility() == View.VISIBLE);
        mHomeworkContentLayout.setVisibility(expand ? View.GONE : View.VISIBLE);
        int drawableId = expand ? R.drawable.icon_arrow_down : R.drawable.icon_arrow_up;
        mHomeworkSwitchTv.setText(expand ? R.string.expand : R.string.collapse);
        mHomeworkSwitchTv.setCompoundDrawablesWithIntrinsicBounds(0, 0, drawableId, 0);
    }

    public void switchReHomework(View view) {
        // Same toggle as switchHomework, applied to the reply section, which starts expanded.
        boolean expand = (mReHomeworkContentLayout.getVisibility() == View.VISIBLE);
        mReHomeworkContentLayout.setVisibility(expand ? View.GONE : View.VISIBLE);
        int drawableId = expand ? R.drawable.icon_arrow_down : R.drawable.icon_arrow_up;
        mReHomeworkSwitchTv.setText(expand ? R.string.expand : R.string.collapse);
        mReHomeworkSwitchTv.setCompoundDrawablesWithIntrinsicBounds(0, 0, drawableId, 0);
    }


    /**
     * The public View overload only opens the picture-source dialog. The private String overload
     * of the same name does the upload after handing in.
     */
    public void addAttachment(View view) {
        add(view);
    }

    private String[] mOperations = {"拍照", "相册", "取消"};

    public void add(View v) {
        // Builds a small list dialog by hand. The dialog is shown before its window content is
        // replaced, so the custom list view is in place once the AlertDialog has set up its own
        // layout.
        View view = LayoutInflater.from(this).inflate(R.layout.mm_dialog_list, null, false);
        ListView listView = (ListView) view.findViewById(R.id.list_view);
        final AlertDialog.Builder builder = new AlertDialog.Builder(this);
        final Dialog dialog = builder.create();
        dialog.show();
        Window window = dialog.getWindow();
        window.setContentView(view);
        WindowManager.LayoutParams attrs = window.getAttributes();
        // The dialog is two thirds of the screen width; for example, 1080 px wide gives 720 px.
        attrs.width = getResources().getDisplayMetrics().widthPixels * 2 / 3;
        window.setAttributes(attrs);

        // Item order must match ITEM_TAKE_PHOTO, ITEM_ALBUM and ITEM_CANCEL (0, 1, 2). Cancel hits
        // no case in gotoSelectPhoto and only closes the dialog.
        listView.setAdapter(new ArrayAdapter<String>(this, R.layout.mm_dialog_list_item, R.id.text_view, mOperations));
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                gotoSelectPhoto(position);
                dialog.dismiss();
            }
        });
    }


    /**
     * Holds the file URI the camera was told to write to. It is set in gotoSelectPhoto and read
     * back in onActivityResult, because the camera result is checked against this URI rather than
     * anything in the returned Intent.
     */
    private Uri tempImageUri = null;

    private void gotoSelectPhoto(int which) {
        switch (which) {
            // The camera writes the full picture to tempImageUri through EXTRA_OUTPUT, so
            // onActivityResult reads that file instead of the returned data.
            case ITEM_TAKE_PHOTO:
                String path = Config.getTempImgPath(this);
                tempImageUri = Uri.fromFile(new File(path));
                Intent intentCamera = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                intentCamera.putExtra(MediaStore.EXTRA_OUTPUT, tempImageUri);
                startActivityForResult(intentCamera, REQUEST_TAKE_PIC);
                break;
            case ITEM_ALBUM:
                // The chooser is expected to return its picks as a Uri list under "photo_uris".
                Intent intent = new Intent(this, MultiPhotoChooserActivity.class);
                intent.putExtra("local_folder_name", "所有图片");
                startActivityForResult(intent, REQUEST_SELECT_PHOTO);
                break;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case REQUEST_SELECT_PHOTO:
                if (resultCode == RESULT_OK) {
                    ArrayList<Uri> uris = data.getParcelableArrayListExtra("photo_uris");
                    CompressTask task = new CompressTask(uris);
                    task.execute((Void) null);
                }
                break;
            case REQUEST_TAKE_PIC:
                if (resultCode == RESULT_OK) {
                    // Guards against a missing camera target URI before compressing; in that case
                    // only a toast is shown.
                    if (tempImageUri == null || tempImageUri.equals(Uri.EMPTY)) {
                        mToastHelper.showToast("获取图片失败");
                    } else {
                        LogUtils.d(TAG, tempImageUri.toString());
                        List<Uri> uris = new ArrayList<>();
                        uris.add(tempImageUri);
                        CompressTask task = new CompressTask(uris);
                        task.execute((Void) null);
                    }
                }
                break;
        }
    }

    /**
     * Pictures added in this session that are not on the server yet; always a subset of
     * mReUriList. addAttachment(String) uploads exactly these, and onImageDelete uses membership
     * here to choose a local removal or a server delete.
     */
    private ArrayList<Uri> mNewUriList = new ArrayList<>();

    /**
     * Shows the wait dialog, runs compressAndSave in doInBackground so file work stays off the
     * main thread, then in onPostExecute dismisses the dialog and appends the results. New
     * pictures therefore always land at the end of the reply grid.
     */
    private class CompressTask extends AsyncTask<Void, Void, List<Uri>> {

        List<Uri> uris;

        public CompressTask(List<Uri> uriList) {
            this.uris = uriList;
        }

        @Override
        protected void onPreExecute() {
            mWaitDialog.show();
        }

        @Override
        protected List<Uri> doInBackground(Void... params) {
            return compressAndSave(uris);
        }

        @Override
        protected void onPostExecute(List<Uri> newUris) {
            mWaitDialog.dismiss();
            // The same URIs go into both lists, so a later remove(uri) in onImageDelete finds the
            // same object in each.
            mNewUriList.addAll(newUris);
            mReUriList.addAll(newUris);
            mReAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onImageDelete(Uri uri) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("提醒");
        builder.setMessage("确定要删除附件吗？");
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
                if (mNewUriList.contains(uri)) {
                    mNewUriList.remove(uri);
                    mReUriList.remove(uri);
                    mReAdapter.notifyDataSetChanged();
                } else {
                    // The key is the URI's text form, matching how fillUI filled the map from the
                    // JSON "filePath".
                    String fileId = mFileMap.get(uri.toString());
                    deleteAttachment(fileId, uri);
                }
            }
        });
        builder.create();
        builder.show();
    }

    /**
     * Works in two passes. First, each source that resolves to an existing file is copied to a
     * fresh temp path, so the originals are never overwritten. Then each copy is scaled to the
     * configured size bounds and written back over itself. Sources that do not resolve, or whose
     * copy fails, are dropped: three URIs with one unreadable give two results. Null or empty
     * input gives an empty list.
     */
    private List<Uri> compressAndSave(List<Uri> sourceUris) {

        List<Uri> uris = new ArrayList<>();

        if (sourceUris != null && sourceUris.size() > 0) {
            List<File> files = new ArrayList<>();
            for (Uri uri : sourceUris) {
                File file = BitmapHelper.uri2File(DoHomeworkActivity.this, uri);
                if (file != null && file.exists()) {
                    String newFilePath = Config.getTempImgPath(DoHomeworkActivity.this);
                    try {
                        FileUtil.copyFile(file.getAbsolutePath(), newFilePath);
                        files.add(new File(newFilePath));
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }

            for (File file : files) {
                Bitmap bitmap = BitmapHelper.compressBitmapBySize(file.getAbsolutePath(), Config.BITMAP_COMPRESS_WIDTH, Config.BITMAP_COMPRESS_HEIGHT);
                BitmapHelper.compressBitmapToFile(bitmap, file);
                uris.add(Uri.fromFile(file));
            }
        }

        return uris;
    }

    public void saveAsDraft(View view) {
    }

    public void handInHomework(View view) {
        // optString gives "" for a missing key. A missing homework id stops the hand-in, but an
        // empty reWorkId is sent as is.
        String homeworkId = mHomeworkObject.optString("id");
        String reHomeworkId = mHomeworkObject.optString("reWorkId");
        if (TextUtils.isEmpty(homeworkId)) {
            mToastHelper.showToast("出错了，请重试");
            return;
        }
        // The reply text is trimmed, so whitespace alone counts as empty and is rejected with a
        // toast.
        String content = mReHomeworkContentEt.getText().toString().trim();
        if (TextUtils.isEmpty(content)) {
            mToastHelper.showToast("请输入作业内容");
            return;
        }
        handInHomework(homeworkId, reHomeworkId, content);
    }


    private void handInHomework(final String homeworkId, String reWorkId, String content) {
        // Sends the reply text as a form POST. Only a response with a true "result" goes on to the
        // attachment upload; a response without "result" shows its "msg", or a default failure
        // message.
        String url = Config.getBaseUrl() + "/student/stuReWorkHandle.do";

        RequestParams params = new RequestParams();
        params.setHeader("Content-Type", "application/x-www-form-urlencoded; charset=utf-8");
        params.addBodyParameter("siteId", Organization.getSiteId(this));
        params.addBodyParameter("studentId", XUser.getCurrentUser().id);
        params.addBodyParameter("workId", homeworkId);
        params.addBodyParameter("reWorkId", reWorkId);
        params.addBodyParameter("remark", content);

        HttpUtils http = new HttpUtils();
        http.send(HttpRequest.HttpMethod.POST, url, params, new RequestCallBack<String>() {
            @Override
            public void onStart() {
                LogUtils.d(TAG, "onStart");
                mWaitDialog.show();
            }

            @Override
            public void onLoading(long total, long current, boolean isUploading) {
            }

            @Override
            public void onSuccess(ResponseInfo<String> responseInfo) {
                // The wait dialog is closed here and shown again by the upload request's onStart,
                // so the two requests each bracket their own wait.
                dismissDialog();
                String result = responseInfo.result;
                LogUtils.d(TAG, "onSuccess result=" + result);
                try {
                    JSONObject jsonObject = new JSONObject(result);
                    if (jsonObject.has("result")) {
                        // getBoolean throws when "result" is not a boolean or a boolean string;
                        // the catch below only logs it.
                        boolean success = jsonObject.getBoolean("result");
                        if (success) {
                            // Text part accepted, now upload the newly added pictures
                            addAttachment(homeworkId);
                        }
                    } else {
                        String msg = jsonObject.optString("msg");
                        if (TextUtils.isEmpty(msg)) {
                            msg = "作业上交失败！";
                        }
                        mToastHelper.showToast(msg);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(HttpException error, String msg) {
                dismissDialog();
                LogUtils.d(TAG, "onFailure " + msg);
            }
        });
    }


    /**
     * Uploads the session's new pictures as one multipart POST. Four text parts identify the site,
     * the user, the file type and the homework, and then one "file" part is added per picture
     * under the same part name. With no new pictures the request still goes out with only the text
     * parts. On success the activity returns RESULT_OK and finishes.
     */
    private void addAttachment(final String homeworkId) {
        String url = Config.getBaseUrl() + "/common/pxFilesAdd.do";

        RequestParams params = new RequestParams();
        MultipartEntity entity = new MultipartEntity();
        try {
            entity.addPart("siteId", new StringBody(Organization.getSiteId(this)));
            entity.addPart("userId", new StringBody(XUser.getCurrentUser().id));
            entity.addPart("fType", new StringBody("REWORK"));
            entity.addPart("bspId", new StringBody(homeworkId));

            for (int i = 0; i < mNewUriList.size(); i++) {
                File file = BitmapHelper.uri2File(DoHomeworkActivity.this, mNewUriList.get(i));
                entity.addPart("file", new FileBody(file));
            }
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        params.setBodyEntity(entity);

        HttpUtils http = new HttpUtils();
        // Sets the response cache expiry of this HttpUtils instance to zero for the upload.
        http.configCurrentHttpCacheExpiry(0);
        http.send(HttpRequest.HttpMethod.POST, url, params, new RequestCallBack<String>() {
            @Override
            public void onStart() {
                LogUtils.d(TAG, "onStart");
                mWaitDialog.show();
            }

            @Override
            public void onLoading(long total, long current, boolean isUploading) {
            }

            @Override
            public void onSuccess(ResponseInfo<String> responseInfo) {
                dismissDialog();
                String result = responseInfo.result;
                LogUtils.d(TAG, "onSuccess result=" + result);
                try {
                    JSONObject jsonObject = new JSONObject(result);
                    // optBoolean defaults to false, so a reply without "result" counts as a failed
                    // hand-in.
                    boolean success = jsonObject.optBoolean("result");
                    if (success) {
                        mToastHelper.showToast("作业已上交！");
                        setResult(RESULT_OK);
                        finish();
                    } else {
                        mToastHelper.showToast("作业上交失败！");
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(HttpException error, String msg) {
                dismissDialog();
                LogUtils.d(TAG, "onFailure " + msg);
            }
        });
    }

    /**
     * Asks the server to delete one stored reply file by its id. Only a true "result" removes the
     * picture from the reply grid; a false result shows a toast, and a transport failure is only
     * logged, so the picture stays.
     */
    private void deleteAttachment(String attachmentId, final Uri uri) {
        String url = Config.getBaseUrl() + "/common/pxFilesDelete.do";

        RequestParams params = new RequestParams();
        params.addBodyParameter("siteId", Organization.getSiteId(this));
        params.addBodyParameter("userId", XUser.getCurrentUser().id);
        params.addBodyParameter("fileId", attachmentId);

        LogUtils.d(TAG, "url=" + url);
        LogUtils.d(TAG, "siteId=" + Organization.getSiteId(this));
        LogUtils.d(TAG, "userId=" + XUser.getCurrentUser().id);
        LogUtils.d(TAG, "fileId=" + attachmentId);


        HttpUtils http = new HttpUtils();
        http.configCurrentHttpCacheExpiry(0);
        http.send(HttpRequest.HttpMethod.POST, url, params, new RequestCallBack<String>() {
            @Override
            public void onStart() {
                LogUtils.d(TAG, "onStart");
                mWaitDialog.show();
            }

            @Override
            public void onLoading(long total, long current, boolean isUploading) {
            }

            @Override
            public void onSuccess(ResponseInfo<String> responseInfo) {
                dismissDialog();
                String result = responseInfo.result;
                LogUtils.d(TAG, "onSuccess result=" + result);
                try {
                    JSONObject jsonObject = new JSONObject(result);
                    // A missing "result" is read as false and treated as a failed delete.
                    boolean success = jsonObject.optBoolean("result", false);
                    if (success) {
                        mReUriList.remove(uri);
                        mReAdapter.notifyDataSetChanged();
                    } else {
                        mToastHelper.showToast("附件删除失败");
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(HttpException error, String msg) {
                dismissDialog();
                LogUtils.d(TAG, "onFailure " + msg);
            }
        });
    }


    /**
     * Called from every network callback. It closes the wait dialog only when it exists and is
     * showing, so a second call is harmless.
     */
    private void dismissDialog() {
        if (mWaitDialog != null && mWaitDialog.isShowing()) {
            mWaitDialog.dismiss();
        }
    }
}
