/*
 * Lets a teacher write a homework for the class passed in the launching intent, attach photos from
 * the camera or a multi-photo picker, and submit it. Picked or captured images go through
 * CompressTask, which copies and shrinks them off the main thread and then appends them to
 * mUriList, the list the grid adapter is built on. Submitting first posts the title and content.
 * The workId in the reply is then used to upload all attachments in one multipart request, a step
 * skipped when there are none. Both paths end in gotoDetail, which opens the detail screen and
 * closes this one.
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
import com.brarolix.utils.DateUtil;
import com.brarolix.utils.FileUtil;
import com.brarolix.utils.LogUtils;
import com.brarolix.utils.ToastHelper;
import com.brarolix.utils.Utils;
import com.brarolix.widget.WaitDialog;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class TeacherAddHomeworkActivity extends Activity implements ImageAdapter.ImageDeleteListener {

    /**
     * Positions of the rows in the attachment chooser list; gotoSelectPhoto compares the tapped
     * row index against these.
     */
    private static final int ITEM_TAKE_PHOTO = 0;
    private static final int ITEM_ALBUM = 1;
    private static final int ITEM_CANCEL = 2;
    public static final String TAG = TeacherAddHomeworkActivity.class.getSimpleName();
    /**
     * Request codes that let onActivityResult tell a picker result from a camera result.
     */
    private static final int REQUEST_SELECT_PHOTO = 101;
    private static final int REQUEST_TAKE_PIC = 103;
    private TextView mTitleTv;
    private TextView mCourseNameTv;
    private TextView mCourseTimesTv;
    private TextView mDateTv;
    private MyClass mMyClass;
    private ToastHelper mToastHelper;
    private EditText mHomeworkTitleEt;
    private EditText mHomeworkContentEt;
    /**
     * Order must match ITEM_TAKE_PHOTO, ITEM_ALBUM and ITEM_CANCEL, because the clicked list
     * position is passed straight to gotoSelectPhoto.
     */
    private String[] mOperations = new String[]{"拍照", "相册", "取消"};
    /**
     * Local URIs of the compressed copies waiting to be uploaded. CompressTask adds entries,
     * onImageDelete removes them, and addAttachment uploads every one.
     */
    private ArrayList<Uri> mUriList;
    /**
     * Loading dialog of whichever network request is running; both requests store theirs here so
     * dismissDialog can close it.
     */
    private Dialog mProgressDialog;
    /**
     * Where the camera is told to write its photo; kept in a field because the photo is only read
     * back later, in onActivityResult.
     */
    private Uri tempImageUri = null;
    private String mHomeworkString;
    private WaitDialog mWaitDialog;
    private ImageAdapter mAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_teacher_add_homework);
        // The list must exist before initUI hands it to the adapter.
        mUriList = new ArrayList<Uri>();
        // initUI reads name and times from this object, and the requests read its id, all without
        // a null check, so the "my_class" extra is required.
        mMyClass = (MyClass) getIntent().getSerializableExtra("my_class");
        mToastHelper = new ToastHelper(this);
        mWaitDialog = new WaitDialog(this);
        // initTitle must run first, because it assigns mTitleTv and initUI sets text on it.
        initTitle();
        initUI();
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
                startActivity(new Intent(TeacherAddHomeworkActivity.this, SettingActivity.class));
            }
        });
    }

    private void initUI() {
        mCourseNameTv = (TextView) findViewById(R.id.tv_course_name);
        mCourseTimesTv = (TextView) findViewById(R.id.tv_course_times);
        mDateTv = (TextView) findViewById(R.id.tv_date);


        mTitleTv.setText("新作业");
        mCourseNameTv.setText("课程：" + mMyClass.name);
        mCourseTimesTv.setText("课次：" + mMyClass.times);
        mDateTv.setText("日期：" + DateUtil.getFormattedNowDate("yyyy.MM.dd"));

        mHomeworkTitleEt = (EditText) findViewById(R.id.et_homework_title);
        mHomeworkContentEt = (EditText) findViewById(R.id.et_homework_content);


        GridView gridView = (GridView) findViewById(R.id.grid_view);
        mAdapter = new ImageAdapter(this, mUriList);
        mAdapter.showDelete(true);
        mAdapter.setImageDeleteListener(this);
        gridView.setAdapter(mAdapter);
    }

    /**
     * Shows a small chooser dialog listing the three operations. The tapped row's position goes
     * straight to gotoSelectPhoto, then the dialog closes.
     */
    public void addAttachment(View v) {
        View view = LayoutInflater.from(this).inflate(R.layout.mm_dialog_list, null, false);
        ListView listView = (ListView) view.findViewById(R.id.list_view);

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        final Dialog dialog = builder.create();
        // The window's content and size are set after show(), so the custom list view replaces the
        // content the dialog installs when it is shown.
        dialog.show();
        Window window = dialog.getWindow();
        window.setContentView(view);

        WindowManager.LayoutParams params = window.getAttributes();
        // Integer maths to two thirds of the screen width: on a 1080-pixel-wide screen, 1080 * 2 /
        // 3 = 720 pixels.
        params.width = getResources().getDisplayMetrics().widthPixels * 2 / 3;
        window.setAttributes(params);

        listView.setAdapter(new ArrayAdapter(this, R.layout.mm_dialog_list_item, R.id.text_view, mOperations));
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                gotoSelectPhoto(position);
                dialog.dismiss();
            }
        });
    }

    private void gotoSelectPhoto(int which) {
        switch (which) {
            case ITEM_TAKE_PHOTO:
                // The full-size photo is written to a file at the temp image path rather than
                // returned in the result intent, so its URI is kept in tempImageUri for
                // onActivityResult.
                String tmpImagePath = Config.getTempImgPath(this);
                tempImageUri = Uri.fromFile(new File(tmpImagePath));
                Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                intent.putExtra(MediaStore.EXTRA_OUTPUT, tempImageUri);
                startActivityForResult(intent, REQUEST_TAKE_PIC);
                break;
            case ITEM_ALBUM:
                intent = new Intent(this, MultiPhotoChooserActivity.class);
                // The picker opens on the folder named by this string, and its selection comes
                // back in the "photo_uris" extra.
                intent.putExtra("local_folder_name", "所有图片");
                startActivityForResult(intent, REQUEST_SELECT_PHOTO);
                break;
            // Nothing to do here; the caller dismisses the dialog after this returns.
            case ITEM_CANCEL:
                break;
            default:
                break;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Results other than RESULT_OK, such as a cancelled camera or picker, are ignored for both
        // requests.
        switch (requestCode) {
            case REQUEST_SELECT_PHOTO:
                // 多张
                if (resultCode == RESULT_OK) {
                    ArrayList<Uri> uris = data.getParcelableArrayListExtra("photo_uris");
                    new CompressTask(uris).execute();
                }
                break;
            case REQUEST_TAKE_PIC:
                // 单张
                if (resultCode == RESULT_OK) {
                    // Reports a failure when the camera result arrives but no output URI was
                    // recorded in this activity instance.
                    if (tempImageUri == null || tempImageUri.equals(Uri.EMPTY)) {
                        mToastHelper.showToast("获取图片失败");
                    } else {
                        LogUtils.d(TAG, tempImageUri.toString());
                        List<Uri> uris = new ArrayList<Uri>();
                        uris.add(tempImageUri);
                        new CompressTask(uris).execute();
                    }
                }

                break;
            default:
                break;
        }
    }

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
                // remove(Object) drops only the first entry equal to the URI, so a duplicated
                // attachment loses one copy per confirmation.
                mUriList.remove(uri);
                mAdapter.notifyDataSetChanged();
            }
        });
        builder.create();
        builder.show();
    }

    /**
     * Runs on CompressTask's background thread. Each input that resolves to an existing file is
     * first copied to a new temp path, so compression never touches the original. Each copy is
     * then scaled against 480 by 800 and written back over itself. Inputs that don't resolve, or
     * whose copy throws IOException, are dropped, so three inputs with one unreadable yield two
     * URIs. Null or empty input returns an empty list, never null.
     */
    private List<Uri> compressAndSave(List<Uri> _uris) {
        List<Uri> uris = new ArrayList<>();
        if (_uris != null && _uris.size() > 0) {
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
        }
        return uris;
    }

    /**
     * Checks in order. An empty title is reported before the content is looked at, and the request
     * only goes out when both are non-empty after trimming: a title of "  " trims to empty and
     * shows the title prompt.
     */
    public void addHomework(View view) {
        String title = mHomeworkTitleEt.getText().toString().trim();
        String content = mHomeworkContentEt.getText().toString().trim();
        if (TextUtils.isEmpty(title)) {
            mToastHelper.showToast("请输入作业标题");
        } else if (TextUtils.isEmpty(content)) {
            mToastHelper.showToast("请输入作业内容");
        } else {
            addHomework(title, content);
        }
    }


    public void gotoClassNotification(View view) {
        Intent intent = new Intent(this, MyNotificationActivity.class);
        startActivity(intent);
    }

    public void gotoTeacherComment(View view) {
        Intent intent = new Intent(this, MyCommentListActivity.class);
        startActivity(intent);
    }


    /**
     * Creates the homework on the server. The THomework built alongside carries the same title,
     * remark and classId, so once the reply supplies its id it can be passed on without fetching
     * it back. With no attachments the detail screen opens at once; otherwise addAttachment runs
     * next.
     */
    private void addHomework(String title, String content) {
        String url = Config.getBaseUrl() + "/teacher/techWorkHandle.do";
        RequestParams params = new RequestParams();

        params.setHeader("Content-Type", "application/x-www-form-urlencoded; charset=utf-8");

        params.addBodyParameter("siteId", Organization.getSiteId(this));
        params.addBodyParameter("userId", Dean.getCurrentDean().id);

        params.addBodyParameter("title", title);
        params.addBodyParameter("remark", content);
        params.addBodyParameter("classId", mMyClass.id);
        params.addBodyParameter("id", "");

        final THomework homework = new THomework();
        homework.title = title;
        homework.remark = content;
        homework.classId = mMyClass.id;

        HttpUtils http = new HttpUtils();
        // An expiry of zero stops a cached reply from being reused for this POST.
        http.configCurrentHttpCacheExpiry(0);
        http.send(HttpRequest.HttpMethod.POST,
                url,
                params,
                new RequestCallBack<String>() {

                    @Override
                    public void onStart() {
                        LogUtils.d(TAG, "onStart");
                        // Stored in the shared field so that onSuccess and onFailure can close it
                        // through dismissDialog.
                        mProgressDialog = Utils.createAndShowLoadingDialog(TeacherAddHomeworkActivity.this, true);
                    }

                    @Override
                    public void onLoading(long total, long current, boolean isUploading) {
                    }

                    @Override
                    public void onSuccess(ResponseInfo<String> responseInfo) {
                        // Dismissed before parsing, so the dialog also closes when the reply turns
                        // out to be malformed.
                        dismissDialog();
                        String result = responseInfo.result;
                        LogUtils.d(TAG, "onSuccess result=" + result);
                        try {
                            JSONObject jsonObject = new JSONObject(result);
                            // getString throws if "workId" is absent. The catch then leaves the
                            // user on this screen with a failure message.
                            String workId = jsonObject.getString("workId");
                            homework.id = workId;
                            // An empty list means there is no upload step, so the homework goes
                            // straight to the detail screen.
                            if (mUriList.size() <= 0) {
                                gotoDetail(homework);
                            } else {
                                addAttachment(homework);
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                            mToastHelper.showToast("布置作业失败");
                        }

                    }

                    @Override
                    public void onFailure(HttpException error, String msg) {
                        dismissDialog();
                        LogUtils.d(TAG, "onFailure " + msg);
                        mToastHelper.showToast("布置作业失败");
                    }
                });
    }

    /**
     * Uploads every entry of mUriList in one multipart POST, tagged with the new homework id as
     * bspId and the type "WORK", with each file under the same part name "file". The detail screen
     * opens only when the reply's "result" is true. optBoolean gives false when the key is
     * missing, which shows the failure toast.
     */
    private void addAttachment(final THomework homework) {
        String url = Config.getBaseUrl() + "/common/pxFilesAdd.do";
        RequestParams params = new RequestParams();

        MultipartEntity entity = new MultipartEntity();
        try {
            entity.addPart("siteId", new StringBody(Organization.getSiteId(this)));
            entity.addPart("userId", new StringBody(Dean.getCurrentDean().id));
            entity.addPart("fType", new StringBody("WORK"));
            entity.addPart("bspId", new StringBody(homework.id));
            for (int i = 0; i < mUriList.size(); i++) {
                // These URIs point at the compressed temp copies made by compressAndSave, not at
                // the user's originals.
                File file = BitmapHelper.uri2File(this, mUriList.get(i));
                entity.addPart("file", new FileBody(file));
            }
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        params.setBodyEntity(entity);

        HttpUtils http = new HttpUtils();
        http.configCurrentHttpCacheExpiry(0);
        http.send(HttpRequest.HttpMethod.POST,
                url,
                params,
                new RequestCallBack<String>() {

                    @Override
                    public void onStart() {
                        LogUtils.d(TAG, "onStart");
                        mProgressDialog = Utils.createAndShowLoadingDialog(TeacherAddHomeworkActivity.this, true);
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
                                gotoDetail(homework);
                            } else {
                                mToastHelper.showToast("布置作业失败");
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                            mToastHelper.showToast("布置作业失败");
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
     * Passes both the class and the homework to the detail screen, then finishes so that Back does
     * not return to the filled-in form.
     */
    private void gotoDetail(THomework homework) {
        Intent intent = new Intent(this, TeacherHomeworkDetailActivity.class);
        intent.putExtra("my_class", mMyClass);
        intent.putExtra("homework", homework);
        startActivity(intent);
        finish();
    }

    /**
     * Shows the wait dialog on the main thread, compresses off it, then appends the results to
     * mUriList and refreshes the grid back on the main thread. Results are appended rather than
     * replacing the list, so several picks build up one attachment list.
     */
    private class CompressTask extends AsyncTask<Void, Void, List<Uri>> {
        List<Uri> uris;

        public CompressTask(List<Uri> _uris) {
            uris = _uris;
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
            mUriList.addAll(newUris);
            mAdapter.notifyDataSetChanged();
        }
    }

    /**
     * The null and isShowing checks make this a no-op when no request has shown a dialog yet or
     * the dialog is already closed.
     */
    private void dismissDialog() {
        if (mProgressDialog != null && mProgressDialog.isShowing()) {
            mProgressDialog.dismiss();
        }
    }

}
