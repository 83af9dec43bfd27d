/*
 * Shows and edits the signed-in student's profile. onCreate first fills the form from the locally
 * stored XUser, then starts three GET requests: the site setting that decides whether an ID number
 * is required, the grade list offered by the grade dialog, and the server's copy of the profile,
 * which overwrites the form when it arrives. Dialog callbacks and the responses share
 * mCurrentDate, mSelectedGrade, mGrades and mIsCardNeeded, and modify reads all four when it
 * validates and POSTs the form. A reply whose msg contains 成功 updates and saves the stored user,
 * then finishes with RESULT_OK.
 */
package com.brarolix;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.RequestParams;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;
import com.brarolix.entity.Grade;
import com.brarolix.entity.Organization;
import com.brarolix.entity.XUser;
import com.brarolix.fragment.DialogSelectDateFragment;
import com.brarolix.fragment.DialogSelectGradeFragment;
import com.brarolix.utils.Config;
import com.brarolix.utils.LogUtils;
import com.brarolix.utils.ToastHelper;
import com.brarolix.utils.Utils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class EditProfileActivity extends FragmentActivity implements DialogSelectGradeFragment.GradeSelectedListener
        , DialogSelectDateFragment.SelectedListener {

    public static final String TAG = EditProfileActivity.class.getSimpleName();
    /**
     * Shared by parsing and formatting so a stored birthday such as "2005-03-09" survives a round
     * trip unchanged.
     */
    private static final String DATE_FORMAT = "yyyy-MM-dd";

    private EditText mUserNameEt;
    private EditText mParentPhoneNumberEt;
    private EditText mIdentityEt;
    private Button mSelectGradeBtn;
    private RadioGroup mSexRg;
    private Button mBirthdayBtn;
    private ToastHelper mToastHelper;
    private TextView mDateTv;
    private Dialog mProgressDialog;
    /**
     * Birthday chosen in the picker or parsed from a stored string. It stays null when there is
     * none, and modify then sends an empty birthday.
     */
    private Date mCurrentDate;
    /**
     * Grade sent by modify and saved on success. onCreate, loadUserInfo and onGradeSelected each
     * replace it, and the last to run wins.
     */
    private Grade mSelectedGrade;
    /**
     * Starts empty, so the grade dialog gets an empty list rather than null if it opens before
     * loadGrades has filled it. It is refilled in place, never reassigned.
     */
    private ArrayList<Grade> mGrades = new ArrayList<>();
    private View mIdentityLayout;
    /**
     * Stays false until the setting request succeeds, so until then modify accepts an empty ID
     * number.
     */
    private boolean mIsCardNeeded;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_edit_profile);

        mToastHelper = new ToastHelper(this);

        initTitle();

        mUserNameEt = (EditText) findViewById(R.id.et_user_name);
        mParentPhoneNumberEt = (EditText) findViewById(R.id.et_parent_phone_number);
        mIdentityEt = (EditText) findViewById(R.id.et_identity);
        mSelectGradeBtn = (Button) findViewById(R.id.btn_grade);
        mSexRg = (RadioGroup) findViewById(R.id.rg_sex);
        mIdentityLayout = findViewById(R.id.layout_identity);
        mDateTv = (TextView) findViewById(R.id.tv_date);

        // The cached profile fills the form at once. loadUserInfo later replaces these values with
        // the server's copy.
        XUser user = XUser.getCurrentUser();
        mUserNameEt.setText(user.name);
        mParentPhoneNumberEt.setText(user.cellPhone);
        // The ID field is editable only while no ID number is on record. A stored one is shown but
        // locked.
        mIdentityEt.setEnabled(TextUtils.isEmpty(user.cardNo));
        mIdentityEt.setText(user.cardNo);
        String sex = user.gender;
        // Only "1" selects female. Any other value, including null or "0", selects male.
        if ("1".equals(sex)) {
            mSexRg.check(R.id.rb_female);
        } else {
            mSexRg.check(R.id.rb_male);
        }

        // A Grade built from the cached code and name, so the button has text and modify has a
        // grade to send before the grade list has loaded.
        mSelectedGrade = new Grade();
        mSelectedGrade.resCode = user.grade;
        mSelectedGrade.resName = user.gradeName;
        mSelectGradeBtn.setText(mSelectedGrade.resName);

        String birthday = user.birthdayStr;
        if (!TextUtils.isEmpty(birthday)) {
            SimpleDateFormat sdf = new SimpleDateFormat(DATE_FORMAT, Locale.CHINESE);
            try {
                // If parsing fails, mCurrentDate stays null, but the raw string is still shown
                // below.
                mCurrentDate = sdf.parse(birthday);
            } catch (ParseException e) {
                e.printStackTrace();
            }
            mDateTv.setText(birthday);
        }

        // The three requests are independent and may finish in any order. Fields they touch may
        // change while the user is already editing.
        loadOrgSetting();

        loadGrades();

        loadUserInfo();
    }

    private void initTitle() {
        ((TextView) findViewById(R.id.tv_title)).setText(R.string.personal_info);
        ImageView backIv = ((ImageView) findViewById(R.id.iv_back));
        (findViewById(R.id.iv_setting)).setVisibility(View.INVISIBLE);
        backIv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    public void selectYear(View view) {
        ArrayList<Integer> data = new ArrayList<>();
        // Builds 50 consecutive years, 1979 through 2028.
        for (int i = 0; i < 50; i++) {
            data.add(1979 + i);
        }
        DialogSelectDateFragment fragment = new DialogSelectDateFragment();
        Bundle args = new Bundle();
        args.putIntegerArrayList("data", data);
        // The type code tells the shared fragment which list it is showing: 0 for year, 1 for
        // month, 2 for day.
        args.putInt("type", 0);
        fragment.setArguments(args);
        fragment.show(getSupportFragmentManager(), getString(R.string.select_year));
    }

    public void selectMonth(View view) {
        ArrayList<Integer> data = new ArrayList<>();
        for (int i = 0; i < 12; i++) {
            data.add(i + 1);
        }
        DialogSelectDateFragment fragment = new DialogSelectDateFragment();
        Bundle args = new Bundle();
        args.putIntegerArrayList("data", data);
        args.putInt("type", 1);
        fragment.setArguments(args);
        fragment.show(getSupportFragmentManager(), getString(R.string.select_month));
    }

    public void selectDay(View view) {
        ArrayList<Integer> data = new ArrayList<>();
        for (int i = 0; i < 31; i++) {
            data.add(i + 1);
        }
        DialogSelectDateFragment fragment = new DialogSelectDateFragment();
        Bundle args = new Bundle();
        args.putIntegerArrayList("data", data);
        args.putInt("type", 2);
        fragment.setArguments(args);
        fragment.show(getSupportFragmentManager(), getString(R.string.select_day));
    }

    public void selectDate(View view) {
        // The picker opens on the current birthday, or on today's date when none is set.
        final Calendar c = Calendar.getInstance();
        if (mCurrentDate != null) {
            c.setTime(mCurrentDate);
        }
        final SimpleDateFormat sdf = new SimpleDateFormat(DATE_FORMAT, Locale.CHINESE);
        Dialog dialog = new DatePickerDialog(this, new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePicker dp, int year, int month, int dayOfMonth) {
                // DatePickerDialog reports a 0-based month, the same as Calendar, so it can be
                // passed straight through. For example, picking May 9 2010 gives month 4 and is
                // shown as "2010-05-09".
                c.set(year, month, dayOfMonth);
                mCurrentDate = c.getTime();
                mDateTv.setText(sdf.format(mCurrentDate));
            }
        }, c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH));
        dialog.show();
    }

    @Override
    public void onSelected(int data, int type) {

    }

    /**
     * Passes whatever mGrades holds at the moment the dialog opens. The choice comes back through
     * onGradeSelected.
     */
    public void selectGrade(View view) {
        DialogSelectGradeFragment dialogFragment = new DialogSelectGradeFragment();
        Bundle args = new Bundle();
        args.putParcelableArrayList("grades", mGrades);
        dialogFragment.setArguments(args);
        dialogFragment.show(getSupportFragmentManager(), "select grade");
    }

    public void selectBirthday(View view) {
        Calendar calendar = Calendar.getInstance(Locale.CHINA);
        Date date = new Date();
        calendar.setTime(date);
        int year = calendar.get(Calendar.YEAR);
        int month = calendar.get(Calendar.MONTH);
        int day = calendar.get(Calendar.DAY_OF_MONTH);
        DatePickerDialog datePickerDialog = new DatePickerDialog(this,
                new DatePickerDialog.OnDateSetListener() {
                    @Override
                    public void onDateSet(DatePicker view, final int year, final int monthOfYear,
                                          final int dayOfMonth) {
                        EditProfileActivity.this.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                mBirthdayBtn.setText(year + "-" + monthOfYear + "-" + dayOfMonth);
                            }
                        });
                    }
                }, year, month, day);
        datePickerDialog.show();
    }

    /**
     * Reads the form, checks name, phone and then ID in that order, and stops at the first empty
     * one with a toast. Only after that does it POST the whole profile.
     */
    public void modify(View view) {
        final String realName = mUserNameEt.getText().toString();
        final String parentPhoneNumber = mParentPhoneNumberEt.getText().toString();
        final String identity = mIdentityEt.getText().toString();

        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd", Locale.CHINESE);
        // No birthday chosen yet: send it empty
        final String birthday = mCurrentDate == null ? "" : sdf.format(mCurrentDate);
        // Starts at 0 (male) so that a group with nothing checked still sends a value.
        int sex = 0;
        int sexId = mSexRg.getCheckedRadioButtonId();
        if (sexId == R.id.rb_male) {
            sex = 0;
        } else if (sexId == R.id.rb_female) {
            sex = 1;
        }
        if (TextUtils.isEmpty(realName)) {
            mToastHelper.showToast("请输入用户名");
            return;
        }

        if (TextUtils.isEmpty(parentPhoneNumber)) {
            mToastHelper.showToast("请输入电话");
            return;
        }
        // The ID number is required only when the site setting asked for it. Otherwise an empty
        // value is sent as cardNo.
        if (mIsCardNeeded && TextUtils.isEmpty(identity)) {
            mToastHelper.showToast("请输入证件");
            return;
        }

        String url = Config.getBaseUrl() + "/student/editprofile.do";
        RequestParams params = new RequestParams();
        params.setHeader("Content-Type", "application/x-www-form-urlencoded; charset=utf-8");
        params.addBodyParameter("siteId", Organization.getSiteId(this));
        params.addBodyParameter("id", XUser.getCurrentUser().id);
        params.addBodyParameter("name", realName);
        params.addBodyParameter("cellPhone", parentPhoneNumber);
        params.addBodyParameter("cardNo", identity);
        if (mSelectedGrade != null) {
            params.addBodyParameter("grade", mSelectedGrade.resCode);
        }
        // Gender is sent with the same codes loadUserInfo reads back: "0" for male, "1" for
        // female.
        params.addBodyParameter("gender", String.valueOf(sex));
        params.addBodyParameter("birthday", birthday);
        // An effectively final copy, because the anonymous callback cannot capture the reassigned
        // local sex.
        final int finalSex = sex;
        HttpUtils http = new HttpUtils();
        http.send(HttpRequest.HttpMethod.POST, url, params,
                new RequestCallBack<String>() {
                    @Override
                    public void onStart() {
                        LogUtils.d(TAG, "onStart");
                        // Kept in a field so that both onSuccess and onFailure can close it
                        // through dismissDialog.
                        mProgressDialog = Utils.createAndShowLoadingDialog(EditProfileActivity.this, true);
                    }

                    @Override
                    public void onLoading(long total, long current, boolean isUploading) {

                    }

                    @Override
                    public void onSuccess(ResponseInfo<String> responseInfo) {
                        String result = responseInfo.result;
                        LogUtils.d(TAG, "onSuccess result=" + result);
                        // Closed before parsing, so the loading dialog goes away even when the
                        // body is not valid JSON.
                        dismissDialog();
                        try {
                            JSONObject jsonObject = new JSONObject(result);
                            String msg = jsonObject.optString("msg");
                            // Success is judged only by the msg text containing 成功. Any other or
                            // missing msg is shown as a toast, or the fixed failure text when msg
                            // is empty.
                            if (!TextUtils.isEmpty(msg) && msg.contains("成功")) {
                                // Mirrors the submitted values into the cached user, so later
                                // screens and the next onCreate see the edit without another
                                // fetch.
                                XUser user = XUser.getCurrentUser();
                                user.name = realName;
                                user.cellPhone = parentPhoneNumber;
                                user.cardNo = identity;
                                user.gender = String.valueOf(finalSex);
                                user.birthdayStr = birthday;

                                user.grade = mSelectedGrade.resCode;
                                user.gradeName = mSelectedGrade.resName;
                                XUser.saveUser(user);
                                XUser.saveLoginType(Config.LOGIN_TYPE_STUDENT);
                                mToastHelper.showToast("修改成功");
                                // Tells the calling activity that the profile changed before this
                                // screen closes.
                                setResult(RESULT_OK);
                                finish();
                            } else {
                                mToastHelper.showToast(TextUtils.isEmpty(msg) ? "修改失败" : msg);
                            }
                        } catch (JSONException e) {
                            // A malformed body only logs a stack trace. The dialog is already
                            // closed and no toast is shown.
                            e.printStackTrace();
                        }
                    }

                    @Override
                    public void onFailure(HttpException error, String msg) {
                        // Network failures close the dialog and show a generic error. The form
                        // keeps the user's input so they can retry.
                        dismissDialog();
                        LogUtils.d(TAG, "onFailure " + msg);
                        mToastHelper.showToast(R.string.rc_network_error);
                    }
                }
        );
    }

    /**
     * Asks the site's settings whether an ID number is mandatory and changes the ID field's hint
     * to say so.
     */
    private void loadOrgSetting() {
        String url = Config.getBaseUrl() + "/common/setting.do";
        RequestParams params = new RequestParams();
        params.addQueryStringParameter("siteId", Organization.getSiteId(this));
        HttpUtils http = new HttpUtils();
        http.send(HttpRequest.HttpMethod.GET, url, params,
                new RequestCallBack<String>() {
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
                            JSONObject jsonObject = new JSONObject(result);
                            // A missing key counts as not required. Any previous value is
                            // overwritten on each successful response.
                            mIsCardNeeded = jsonObject.optBoolean("idCardNeeds", false);
                            if (mIsCardNeeded) {
                                mIdentityEt.setHint("请输入身份证号(必填)");
                            } else {
                                mIdentityEt.setHint("请输入身份证号(选填)");
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }

                    // On failure mIsCardNeeded keeps its false default, so the ID number stays
                    // optional.
                    @Override
                    public void onFailure(HttpException error, String msg) {
                    }
                }
        );
    }

    /**
     * Fetches the site's grade list that selectGrade hands to the dialog.
     */
    private void loadGrades() {
        String url = Config.getBaseUrl() + "/common/gradeList.do";
        RequestParams params = new RequestParams();
        params.addQueryStringParameter("siteId", Organization.getSiteId(this));
        HttpUtils http = new HttpUtils();
        http.send(HttpRequest.HttpMethod.GET, url, params,
                new RequestCallBack<String>() {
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
                            // Parsing into JSONArray first makes a non-array body throw
                            // JSONException, which leaves the previous mGrades untouched. Gson
                            // then maps each element to a Grade.
                            JSONArray jsonArray = new JSONArray(result);
                            Gson gson = new Gson();
                            List<Grade> tempList = gson.fromJson(jsonArray.toString(), new TypeToken<List<Grade>>() {
                            }.getType());
                            // Cleared and refilled in place rather than replaced, so the field
                            // keeps pointing at the same list object.
                            mGrades.clear();
                            mGrades.addAll(tempList);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }

                    @Override
                    public void onFailure(HttpException error, String msg) {
                    }
                }
        );
    }

    /**
     * Fetches the server's copy of the profile and overwrites the form with it. It only updates
     * the screen and does not save to XUser.
     */
    private void loadUserInfo() {
        String url = Config.getBaseUrl() + "/student/studentView.do";
        RequestParams params = new RequestParams();
        params.addQueryStringParameter("siteId", Organization.getSiteId(this));
        params.addQueryStringParameter("studentId", XUser.getCurrentUser().id);
        HttpUtils http = new HttpUtils();
        http.send(HttpRequest.HttpMethod.GET, url, params,
                new RequestCallBack<String>() {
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
                            JSONObject jsonObject = new JSONObject(result);

                            // getString throws when a key is missing. The form is only written
                            // after all seven fields are read, so a missing key leaves it as it
                            // was.
                            String name = jsonObject.getString("name");
                            String cellPhone = jsonObject.getString("cellPhone");
                            // A user without one gets a JSON null, shown as empty.
                            String cardNo = JSONObject.NULL.equals(jsonObject.get("cardNo")) ? ""
                                    : jsonObject.getString("cardNo");
                            String gender = jsonObject.getString("gender");
                            // Like cardNo, a JSON null birthday becomes an empty string. The date
                            // shown earlier is then kept rather than cleared.
                            String birthdayStr = JSONObject.NULL.equals(jsonObject.get("birthdayStr")) ? ""
                                    : jsonObject.getString("birthdayStr");
                            String grade = jsonObject.getString("grade");
                            String gradeName = jsonObject.getString("gradeName");

                            mUserNameEt.setText(name);
                            mParentPhoneNumberEt.setText(cellPhone);
                            // Same rule as in onCreate: the field is locked once the server
                            // reports an ID number.
                            mIdentityEt.setEnabled(TextUtils.isEmpty(cardNo));
                            mIdentityEt.setText(cardNo);
                            if ("1".equals(gender)) {
                                mSexRg.check(R.id.rb_female);
                            } else {
                                mSexRg.check(R.id.rb_male);
                            }

                            // A fresh Grade replaces the one from onCreate, or one the user
                            // already chose in the dialog if this response arrives later.
                            mSelectedGrade = new Grade();
                            mSelectedGrade.resCode = grade;
                            mSelectedGrade.resName = gradeName;
                            mSelectGradeBtn.setText(mSelectedGrade.resName);

                            if (!TextUtils.isEmpty(birthdayStr)) {
                                SimpleDateFormat sdf = new SimpleDateFormat(DATE_FORMAT, Locale.CHINESE);
                                try {
                                    mCurrentDate = sdf.parse(birthdayStr);
                                } catch (ParseException e) {
                                    e.printStackTrace();
                                }
                                mDateTv.setText(birthdayStr);
                            }

                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }

                    @Override
                    public void onFailure(HttpException error, String msg) {
                    }
                }
        );
    }

    /**
     * Called by the grade dialog. The choice is only kept on screen until modify sends it.
     */
    @Override
    public void onGradeSelected(Grade grade) {
        mSelectedGrade = grade;
        mSelectGradeBtn.setText(grade.resName);
    }

    private void dismissDialog() {
        // Guards against a dialog that was never created because onStart has not run, and against
        // one that is already closed.
        if (mProgressDialog != null && mProgressDialog.isShowing()) {
            mProgressDialog.dismiss();
        }
    }
}
