/*
 * Shows one homework item of a class to a teacher and lets them edit its title and text, attach or
 * remove photos, delete the homework, or open grading. onCreate reads the class and homework from
 * the launching Intent, then requests the homework detail and its attachment list from the server.
 * The grid's list mUriList holds both server attachment URLs and local compressed photo URIs.
 * mNewUriList marks the local ones and mFileMap maps each server URL to its file id, so deletion
 * and upload can tell them apart. Committing posts the edited text, then uploads the new photos
 * under the work id the server returns, then finishes with RESULT_OK.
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
import com.brarolix.entity.Dean;
import com.brarolix.entity.MyClass;
import com.brarolix.entity.Organization;
import com.brarolix.entity.THomework;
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
 * 作业详情
 */
public class TeacherHomeworkDetailActivity extends Activity implements AdapterView.OnItemClickListener, ImageAdapter.ImageDeleteListener {

    /**
     * Log tag used by every LogUtils call in this class.
     */
    public static final String TAG = TeacherHomeworkDetailActivity.class.getSimpleName();

    // 选择照片
    private static final int REQUEST_SELECT_PHOTO = 101;
    // 拍照
    private static final int REQUEST_TAKE_PIC = 103;

    /**
     * Positions in the photo-source dialog; they must match the order of mOperations because the
     * list position is switched on directly.
     */
    private static final int ITEM_TAKE_PHOTO = 0;
    private static final int ITEM_ALBUM = 1;
    private static final int ITEM_CANCEL = 2;

    private ToastHelper mToastHelper;

    /**
     * Backing list of the grid adapter, created once in initUI; every add or remove here must be
     * followed by notifyDataSetChanged for the grid to update.
     */
    private ArrayList<Uri> mUriList = new ArrayList<>();
    /**
     * Maps an attachment's server filePath string to its server file id; filled by loadAttachment
     * and read by onImageDelete to find the id to delete.
     */
    private HashMap<String, String> mFileMap = new HashMap<>();
    private ImageAdapter mAdapter;
    private GridView mGridView;

    private TextView mTitleTv;
    private TextView mCourseNameTv;
    private TextView mCourseTimesTv;
    private TextView mDateTv;
    private TextView mHomeworkTitleTv;
    private EditText mHomeworkTextContentEt;
    private TextView mCorrectNumberTv;

    /**
     * Both come from Intent extras and are dereferenced in onCreate, so the launching code must
     * always supply "homework" and "my_class".
     */
    private THomework mTHomework;
    private MyClass mMyClass;

    /**
     * When true, the screen opens straight in the add panel instead of the normal panel.
     */
    private boolean mIsEdit = false;

    /**
     * Four alternative action bars; edit, manage, modify and initUI switch between them by
     * changing visibility.
     */
    private View mNormalPanel;
    private View mEditPanel;
    private View mAddPanel;
    private View mCorrectPanel;

    /**
     * One wait dialog shared by the compress task and all requests; any of them may close it
     * through dismissDialog.
     */
    private WaitDialog mWaitDialog;

    private String[] mOperations = new String[]{"拍照", "相册", "取消"};

    /**
     * Extras are read before initUI because initUI branches on mIsEdit. The two loads then run at
     * the same time: only the detail request shows the wait dialog, but either response dismisses
     * it.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_teacher_homework_detail);
        Intent intent = getIntent();
        mMyClass = (MyClass) intent.getSerializableExtra("my_class");
        mTHomework = (THomework) intent.getSerializableExtra("homework");
        mIsEdit = intent.getBooleanExtra("is_edit", false);

        mToastHelper = new ToastHelper(this);
        mWaitDialog = new WaitDialog(this);

        initTitle();
        initUI();

        // 加载作业详情
        loadHomeworkDetail(mMyClass.id, mTHomework.id);

        // 加载附件
        loadAttachment(mTHomework.id);
    }

    /**
     * Wires the shared title bar: back closes this screen and the settings icon, made visible
     * here, opens SettingActivity.
     */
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
                startActivity(new Intent(TeacherHomeworkDetailActivity.this, SettingActivity.class));
            }
        });
    }

    /**
     * Binds the views and attaches the adapter to mUriList. In edit mode only the normal and edit
     * panels are hidden and the add panel shown, and the correct panel is left as the layout sets
     * it.
     */
    private void initUI() {
        mNormalPanel = findViewById(R.id.layout_normal);
        mEditPanel = findViewById(R.id.layout_edit);
        mAddPanel = findViewById(R.id.layout_add);
        mCorrectPanel = findViewById(R.id.layout_correct);
        mCourseNameTv = (TextView) findViewById(R.id.tv_course_name);
        mCourseTimesTv = (TextView) findViewById(R.id.tv_course_times);
        mDateTv = (TextView) findViewById(R.id.tv_date);
        mHomeworkTitleTv = (TextView) findViewById(R.id.tv_homework_title);
        mHomeworkTextContentEt = (EditText) findViewById(R.id.tv_homework_text_content);

        mCorrectNumberTv = (TextView) findViewById(R.id.tv_correct_number);

        mGridView = (GridView) findViewById(R.id.grid_view);
        mAdapter = new ImageAdapter(this, mUriList);
        mAdapter.setImageDeleteListener(this);
        mGridView.setAdapter(mAdapter);
        mGridView.setOnItemClickListener(this);

        if (mIsEdit) {
            mEditPanel.setVisibility(View.GONE);
            mAddPanel.setVisibility(View.VISIBLE);
            mNormalPanel.setVisibility(View.GONE);
        }
    }

    /**
     * Passes the whole list plus the tapped index, so the viewer can page through server URLs and
     * local files alike.
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        Intent intent = new Intent(this, ViewMultiPictureActivity.class);
        intent.putParcelableArrayListExtra("uris", mUriList);
        intent.putExtra("selected_index", position);
        startActivity(intent);
    }

    /**
     * Has the public (View) shape of an android:onClick handler. It unlocks the text field and
     * switches the adapter to delete mode, which routes delete taps back to onImageDelete.
     */
    public void edit(View view) {
        mNormalPanel.setVisibility(View.GONE);
        mEditPanel.setVisibility(View.VISIBLE);
        mHomeworkTextContentEt.setEnabled(true);
        mAdapter.showDelete(true);
        mAdapter.notifyDataSetChanged();
    }

    /**
     * Swaps the normal panel for the grading panel; nothing else changes.
     */
    public void manage(View view) {
        mNormalPanel.setVisibility(View.GONE);
        mCorrectPanel.setVisibility(View.VISIBLE);
    }

    /**
     * Asks for confirmation first; only the OK button calls deleteHomework, and cancel just closes
     * the dialog.
     */
    public void delete(View view) {

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage("删除当前作业？");
        builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                deleteHomework(mTHomework.id);
            }
        });
        builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        builder.create();
        builder.show();
    }

    /**
     * Moves from the edit panel to the add panel, where photos can be added and the edit
     * committed.
     */
    public void modify(View view) {
        mEditPanel.setVisibility(View.GONE);
        mAddPanel.setVisibility(View.VISIBLE);

    }

    /**
     * Builds a plain dialog and puts the custom list view into its window after show(), so the
     * view replaces the dialog's own content. The width is two thirds of the screen, for example
     * 1080 px gives 720 px. Picking a row starts the chosen source and closes the dialog.
     */
    public void add(View v) {

        View view = LayoutInflater.from(this).inflate(R.layout.mm_dialog_list, null, false);
        ListView listView = (ListView) view.findViewById(R.id.list_view);
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        final Dialog dialog = builder.create();
        dialog.show();
        Window window = dialog.getWindow();
        window.setContentView(view);
        WindowManager.LayoutParams attrs = window.getAttributes();
        attrs.width = getResources().getDisplayMetrics().widthPixels * 2 / 3;
        window.setAttributes(attrs);
        // The list position is passed straight to gotoSelectPhoto, so mOperations must stay in
        // the same order as ITEM_TAKE_PHOTO, ITEM_ALBUM and ITEM_CANCEL.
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
     * Starts the photo source for a dialog position; ITEM_CANCEL and unknown positions do nothing.
     */
    private void gotoSelectPhoto(int which) {
        switch (which) {
            case ITEM_TAKE_PHOTO:
                // The camera writes to the EXTRA_OUTPUT file rather than returning the image, so
                // its URI is kept in tempImageUri for onActivityResult to pick up.
                String path = Config.getTempImgPath(this);
                tempImageUri = Uri.fromFile(new File(path));
                Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                intent.putExtra(MediaStore.EXTRA_OUTPUT, tempImageUri);
                startActivityForResult(intent, REQUEST_TAKE_PIC);
                break;
            case ITEM_ALBUM:
                // The chooser returns the picked images as a "photo_uris" list that
                // onActivityResult reads.
                intent = new Intent(this, MultiPhotoChooserActivity.class);
                intent.putExtra("local_folder_name", "所有图片");
                startActivityForResult(intent, REQUEST_SELECT_PHOTO);
                break;
            case ITEM_CANCEL:
                break;
            default:
                break;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Both sources end in CompressTask; results other than RESULT_OK are ignored and no list
        // changes.
        switch (requestCode) {
            // 处理选择照片
            case REQUEST_SELECT_PHOTO: {
                if (resultCode == RESULT_OK) {
                    ArrayList<Uri> uris = data.getParcelableArrayListExtra("photo_uris");
                    new CompressTask(uris).execute();
                }

            }
            break;
            case REQUEST_TAKE_PIC: {
                if (resultCode == RESULT_OK) {
                    // A missing or empty saved camera URI means there is no file to read, so a
                    // toast is shown instead of starting compression.
                    if (tempImageUri == null || tempImageUri.equals(Uri.EMPTY)) {
                        mToastHelper.showToast("获取图片失败");
                    } else {
                        LogUtils.d(TAG, tempImageUri.toString());
                        List<Uri> uriList = new ArrayList<>();
                        uriList.add(tempImageUri);
                        new CompressTask(uriList).execute();
                    }
                }
            }
            break;
            default:
                break;
        }
    }

    /**
     * Set only by the camera branch of gotoSelectPhoto and read when REQUEST_TAKE_PIC returns.
     */
    private Uri tempImageUri = null;

    /**
     * The subset of mUriList that are local compressed copies added on this screen. addAttachment
     * uploads exactly these, and deleting one of them needs no server call.
     */
    private ArrayList<Uri> mNewUriList = new ArrayList<>();

    @Override
    public void onImageDelete(final Uri uri) {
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
                    mUriList.remove(uri);
                    mAdapter.notifyDataSetChanged();
                } else {
                    // Server URIs were built with Uri.parse(filePath), so toString gives back the
                    // same string that loadAttachment used as the map key.
                    String fileId = mFileMap.get(uri.toString());
                    deleteAttachment(fileId, uri);
                }
            }
        });

        builder.create();
        builder.show();
    }

    /**
     * 压缩并保存照片
     *
     * @param _uris
     * @return
     */
    private List<Uri> compressAndSave(List<Uri> _uris) {
        List<Uri> uris = new ArrayList<>();
        if (_uris == null || _uris.size() <= 0) {
            return uris;
        }
        List<File> files = new ArrayList<>();
        for (Uri uri : _uris) {
            File file = BitmapHelper.uri2File(this, uri);
            if (file != null && file.exists()) {
                String newFilePath = Config.getTempImgPath(this);
                try {
                    FileUtil.copyFile(file.getAbsolutePath(), newFilePath);
                    files.add(new File(newFilePath));
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        for (File file : files) {
            Bitmap bitmap = BitmapHelper.compressBitmapBySize(file.getAbsolutePath(), 480, 800);
            BitmapHelper.compressBitmapToFile(bitmap, file);
            uris.add(Uri.fromFile(file));
        }
        return uris;
    }

    /**
     * The title is checked before the content, so only the first empty field is reported. Both are
     * trimmed, so whitespace-only input counts as empty.
     */
    public void commit(View view) {
        String title = mHomeworkTitleTv.getText().toString().trim();
        String content = mHomeworkTextContentEt.getText().toString().trim();

        if (TextUtils.isEmpty(title)) {
            mToastHelper.showToast("请输入作业标题");
            return;
        } else if (TextUtils.isEmpty(content)) {
            mToastHelper.showToast("请输入作业内容");
            return;
        }
        editHomework(title, content);
    }

    /**
     * Hands the same homework and class objects to the student picker used for grading.
     */
    public void correctHomework(View view) {
        Intent intent = new Intent(this, TeacherHomeworkSelectStudentActivity.class);
        intent.putExtra("homework", mTHomework);
        intent.putExtra("my_class", mMyClass);
        startActivity(intent);
    }

    /**
     * Moves compression off the main thread. The wait dialog is shown in onPreExecute and closed
     * in onPostExecute, both on the main thread.
     */
    private class CompressTask extends AsyncTask<Void, Void, List<Uri>> {

        List<Uri> uris;

        public CompressTask(List<Uri> _uris) {
            this.uris = _uris;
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
            // The new URIs go into both lists, which makes them count as unsent uploads for
            // addAttachment and onImageDelete as well as showing them in the grid.
            mNewUriList.addAll(newUris);
            mUriList.addAll(newUris);
            mAdapter.notifyDataSetChanged();
        }
    }

    /**
     * 加载作业详情
     *
     * @param classId
     * @param workId
     */
    private void loadHomeworkDetail(String classId, String workId) {
        String url = Config.getBaseUrl() + "/teacher/techWorkGet.do";

        RequestParams params = new RequestParams();
        params.addQueryStringParameter("siteId", Organization.getSiteId(this));
        params.addQueryStringParameter("userId", Dean.getCurrentDean().id);
        params.addQueryStringParameter("classId", classId);
        params.addQueryStringParameter("workId", workId);

        HttpUtils http = new HttpUtils();
        http.configCurrentHttpCacheExpiry(0);
        http.send(HttpRequest.HttpMethod.GET, url, params, new RequestCallBack<String>() {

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
                LogUtils.d(TAG, "loadHomeworkDetail onSuccess result=" + result);
                try {
                    JSONObject jsonObject = new JSONObject(result);
                    fillUI(jsonObject);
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
     * 解析作业
     *
     * @param object
     * @throws JSONException
     */
    private void fillUI(JSONObject object) throws JSONException {
        mTitleTv.setText(object.getString("title"));
        mCourseNameTv.setText("课程：" + object.getString("className"));
        // Only the label is set; no session value is read from the response.
        mCourseTimesTv.setText("课次：");
        mDateTv.setText("日期：" + object.getString("createTime"));
        mHomeworkTitleTv.setText(object.getString("title"));
        mHomeworkTextContentEt.setText(object.getString("remark"));
        // 批改数量
        String doNumber = object.getString("doNum");
        String allNumber = object.getString("allNum");
        mCorrectNumberTv.setText(doNumber + "/" + allNumber);
    }

    /**
     * 加载附件
     *
     * @param workId
     */
    private void loadAttachment(String workId) {
        String url = Config.getBaseUrl() + "/common/pxFilesList.do";

        RequestParams params = new RequestParams();
        params.addQueryStringParameter("siteId", Organization.getSiteId(this));
        params.addQueryStringParameter("userId", Dean.getCurrentDean().id);
        params.addQueryStringParameter("fType", "WORK");
        params.addQueryStringParameter("bspId", workId);
        params.addQueryStringParameter("pageNo", "1");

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
                dismissDialog();
                String result = responseInfo.result;
                LogUtils.d(TAG, "loadAttachment onSuccess result=" + result);
                try {
                    JSONObject object = new JSONObject(result);
                    JSONArray jsonArray = object.optJSONArray("content");
                    // A missing or empty "content" array leaves the grid as it is. If two entries
                    // share a filePath, the map keeps the later id while the list shows both.
                    if (jsonArray != null && jsonArray.length() > 0) {
                        for (int i = 0; i < jsonArray.length(); i++) {
                            JSONObject fileObject = jsonArray.getJSONObject(i);
                            String fileId = fileObject.getString("id");
                            String url = fileObject.getString("filePath");
                            mFileMap.put(url, fileId);
                            mUriList.add(Uri.parse(url));
                            mAdapter.notifyDataSetChanged();
                        }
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
     * POSTs the delete. Success returns the deleted id as "homework_id" with RESULT_OK, so the
     * caller can drop it from its list, then closes this screen.
     */
    private void deleteHomework(final String workId) {
        String url = Config.getBaseUrl() + "/teacher/techWorkDelete.do";

        RequestParams params = new RequestParams();
        params.addBodyParameter("siteId", Organization.getSiteId(this));
        params.addBodyParameter("userId", Dean.getCurrentDean().id);
        params.addBodyParameter("workId", workId);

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
                LogUtils.d(TAG, "deleteHomework onSuccess result=" + result);
                try {
                    JSONObject object = new JSONObject(result);
                    // optBoolean yields false when "result" is missing, so an unexpected reply is
                    // treated as a failed delete.
                    boolean success = object.optBoolean("result");
                    if (success) {
                        mToastHelper.showToast("删除成功");
                        Intent intent = new Intent();
                        intent.putExtra("homework_id", workId);
                        setResult(RESULT_OK, intent);
                        finish();
                    } else {
                        mToastHelper.showToast("删除失败");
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
     * 编辑作业
     *
     * @param title
     * @param content
     */
    private void editHomework(String title, String content) {

        String url = Config.getBaseUrl() + "/teacher/techWorkHandle.do";

        RequestParams params = new RequestParams();
        params.setHeader("Content-Type", "application/x-www-form-urlencoded; charset=utf-8");
        params.addBodyParameter("siteId", Organization.getSiteId(this));
        params.addBodyParameter("userId", Dean.getCurrentDean().id);
        params.addBodyParameter("title", title);
        params.addBodyParameter("remark", content);
        params.addBodyParameter("classId", mMyClass.id);
        params.addBodyParameter("id", mTHomework.id);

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
                    String workId = jsonObject.getString("workId");
                    addAttachment(workId);
                } catch (JSONException e) {
                    e.printStackTrace();
                    mToastHelper.showToast("修改作业失败");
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
     * Sends a multipart POST that links every file in mNewUriList to the homework as WORK
     * attachments. All files share the part name "file". With no new photos, only the text parts
     * are sent. A true "result" ends the screen with RESULT_OK; anything else leaves it open with
     * a toast.
     */
    private void addAttachment(String homeworkId) {
        String url = Config.getBaseUrl() + "/common/pxFilesAdd.do";

        RequestParams params = new RequestParams();

        MultipartEntity entity = new MultipartEntity();
        try {
            entity.addPart("siteId", new StringBody(Organization.getSiteId(this)));
            entity.addPart("userId", new StringBody(Dean.getCurrentDean().id));
            entity.addPart("fType", new StringBody("WORK"));
            entity.addPart("bspId", new StringBody(homeworkId));
            // Each URI is resolved back to a file so the compressed copies written by
            // compressAndSave are uploaded, not the originals.
            for (int i = 0; i < mNewUriList.size(); i++) {
                File file = BitmapHelper.uri2File(this, mNewUriList.get(i));
                entity.addPart("file", new FileBody(file));
            }
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        params.setBodyEntity(entity);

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
                    boolean success = jsonObject.optBoolean("result");
                    if (success) {
                        setResult(RESULT_OK);
                        finish();
                    } else {
                        mToastHelper.showToast("修改作业失败");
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
     * 删除附件
     *
     * @param attachmentId
     * @param uri
     */
    private void deleteAttachment(String attachmentId, final Uri uri) {
        String url = Config.getBaseUrl() + "/common/pxFilesDelete.do";

        RequestParams params = new RequestParams();
        params.addBodyParameter("siteId", Organization.getSiteId(this));
        params.addBodyParameter("userId", Dean.getCurrentDean().id);
        params.addBodyParameter("fileId", attachmentId);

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
                    // A missing "result" counts as failure, so the image stays visible and a toast
                    // is shown.
                    boolean success = jsonObject.optBoolean("result", false);
                    if (success) {
                        mUriList.remove(uri);
                        mAdapter.notifyDataSetChanged();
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
     * Checked before closing so that overlapping callbacks, such as the two loads started in
     * onCreate, can each call it even when the dialog is already closed.
     */
    private void dismissDialog() {
        if (mWaitDialog != null && mWaitDialog.isShowing()) {
            mWaitDialog.dismiss();
        }
    }
}
