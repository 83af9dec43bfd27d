/*
 * Shows the signed-in user's profile page and sends each tap to another screen according to the
 * login role. onCreateView inflates one layout holding student, teacher and dean sections and
 * shows only the one that matches XUser.loginType(). It then wires the tappable rows of all three
 * sections to this fragment's onClick and fills the name and subtitle through updateInfo. onClick
 * maps each view id either to the activity it opens or to logout. When the profile editor returns
 * RESULT_OK, onActivityResult calls updateInfo again so the header shows the edited data.
 */
package com.brarolix.fragment;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.brarolix.CheckinActivity;
import com.brarolix.EditProfileActivity;
import com.brarolix.MainActivity;
import com.brarolix.ModifyPasswordActivity;
import com.brarolix.MyClassListActivity;
import com.brarolix.MyHomeworkListActivity;
import com.brarolix.MyNotificationActivity;
import com.brarolix.MyTimetableActivity;
import com.brarolix.R;
import com.brarolix.TeacherCheckinClassListActivity;
import com.brarolix.TeacherCommentClassListActivity;
import com.brarolix.TeacherHomeworkClassListActivity;
import com.brarolix.TeacherNotificationActivity;
import com.brarolix.entity.Dean;
import com.brarolix.entity.XUser;
import com.brarolix.utils.Config;

public class MineFragment extends Fragment implements View.OnClickListener {
    private static final String TAG = MineFragment.class.getSimpleName();
    /**
     * Request code for the profile editor; onActivityResult matches it to know the header must be
     * refreshed.
     */
    private static final int REQUEST_EDIT = 100;

    /**
     * Header text views shared by every role; assigned in onCreateView and written only by
     * updateInfo.
     */
    private TextView mUserNameTv;
    private TextView mCourseTv;

    /**
     * The framework needs this empty public no-argument constructor to re-create the fragment on
     * its own, for example after a configuration change.
     */
    public MineFragment() {

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_mine, container, false);
        View stuLayout = v.findViewById(R.id.layout_student_info);
        View teacherLayout = v.findViewById(R.id.layout_teacher_info);
        View deanLayout = v.findViewById(R.id.layout_dean_info);

        // login type: 0 student, 1 dean, otherwise teacher
        if (XUser.loginType() == Config.LOGIN_TYPE_STUDENT) {
            stuLayout.setVisibility(View.VISIBLE);
            teacherLayout.setVisibility(View.GONE);
            deanLayout.setVisibility(View.GONE);
        } else if (XUser.loginType() == Config.LOGIN_TYPE_DEAN) {
            stuLayout.setVisibility(View.GONE);
            teacherLayout.setVisibility(View.GONE);
            deanLayout.setVisibility(View.VISIBLE);
        } else {
            stuLayout.setVisibility(View.GONE);
            teacherLayout.setVisibility(View.VISIBLE);
            deanLayout.setVisibility(View.GONE);
        }
        // Rows in all three sections get this listener, hidden ones included; a GONE view cannot
        // be tapped, so only the visible section's rows reach onClick. Several of these ids share
        // one case there.
        v.findViewById(R.id.tv_user_info).setOnClickListener(this);
        v.findViewById(R.id.tv_my_classes).setOnClickListener(this);
        v.findViewById(R.id.tv_my_course).setOnClickListener(this);
        v.findViewById(R.id.tv_my_homework).setOnClickListener(this);
        v.findViewById(R.id.tv_my_notification).setOnClickListener(this);
        v.findViewById(R.id.tv_my_check_in).setOnClickListener(this);
        v.findViewById(R.id.btn_exit).setOnClickListener(this);
        v.findViewById(R.id.tv_modify_password_t).setOnClickListener(this);
        v.findViewById(R.id.tv_my_course_t).setOnClickListener(this);
        v.findViewById(R.id.tv_notifications_management_t).setOnClickListener(this);
        v.findViewById(R.id.tv_check_in_management_t).setOnClickListener(this);
        v.findViewById(R.id.tv_homework_management_t).setOnClickListener(this);
        v.findViewById(R.id.tv_comment_management_t).setOnClickListener(this);
        v.findViewById(R.id.btn_exit_t).setOnClickListener(this);

        v.findViewById(R.id.tv_notifications_management_d).setOnClickListener(this);
        v.findViewById(R.id.tv_check_in_management_d).setOnClickListener(this);
        v.findViewById(R.id.tv_homework_management_d).setOnClickListener(this);
        v.findViewById(R.id.tv_comment_management_d).setOnClickListener(this);
        v.findViewById(R.id.btn_exit_d).setOnClickListener(this);
        mUserNameTv = (TextView) v.findViewById(R.id.tv_user_name);
        mCourseTv = (TextView) v.findViewById(R.id.tv_courses);

        // Called last because it writes to mUserNameTv and mCourseTv, which stay null until the
        // two lines above assign them.
        updateInfo();
        return v;
    }

    /**
     * Fills the header using the same three-way role test as onCreateView. A student gets the name
     * and gradeName from XUser.getCurrentUser(). A dean and any other login type both read the
     * name from Dean.getCurrentDean() and differ only in the fixed subtitle label. The
     * current-user object that the branch reads must exist, or the field access throws.
     */
    private void updateInfo() {
        if (XUser.loginType() == Config.LOGIN_TYPE_STUDENT) {
            XUser user = XUser.getCurrentUser();
            mUserNameTv.setText(user.name);
            mCourseTv.setText(user.gradeName);
        } else if (XUser.loginType() == Config.LOGIN_TYPE_DEAN) {
            Dean dean = Dean.getCurrentDean();
            mUserNameTv.setText(dean.name);
            mCourseTv.setText("教务老师");
        } else {
            Dean dean = Dean.getCurrentDean();
            mUserNameTv.setText(dean.name);
            mCourseTv.setText("上课老师");
        }
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }

    @Override
    public void onClick(View v) {
        Intent intent;
        switch (v.getId()) {
            case R.id.tv_user_info:
                // Launched through the fragment's own startActivityForResult, so the result comes
                // back to this fragment's onActivityResult under REQUEST_EDIT.
                intent = new Intent(getActivity(), EditProfileActivity.class);
                startActivityForResult(intent, REQUEST_EDIT);
                break;
            case R.id.tv_my_classes:
                intent = new Intent(getActivity(), MyClassListActivity.class);
                getActivity().startActivity(intent);
                break;
            case R.id.tv_my_course:
            case R.id.tv_my_course_t:
                intent = new Intent(getActivity(), MyTimetableActivity.class);
                // Started through the host activity, so its result for request code 1000 goes to
                // the activity's onActivityResult and does not reach this fragment's.
                getActivity().startActivityForResult(intent, 1000);
                break;
            case R.id.tv_my_homework:
                intent = new Intent(getActivity(), MyHomeworkListActivity.class);
                startActivity(intent);
                break;
            case R.id.tv_my_notification:
                intent = new Intent(getActivity(), MyNotificationActivity.class);
                startActivity(intent);
                break;
            case R.id.tv_my_check_in:
                intent = new Intent(getActivity(), CheckinActivity.class);
                startActivity(intent);
                break;
            case R.id.btn_exit:
            case R.id.btn_exit_t:
            case R.id.btn_exit_d:
                // All three logout buttons clear the stored user before leaving. The cast on the
                // next line requires the host to be MainActivity, otherwise it throws
                // ClassCastException.
                XUser.clear();
                ((MainActivity) getActivity()).gotoLogin();
                break;
            case R.id.tv_notifications_management_t:
            case R.id.tv_notifications_management_d:
                intent = new Intent(getActivity(), TeacherNotificationActivity.class);
                startActivity(intent);
                break;
            case R.id.tv_check_in_management_t:
            case R.id.tv_check_in_management_d:
                intent = new Intent(getActivity(), TeacherCheckinClassListActivity.class);
                startActivity(intent);
                break;
            case R.id.tv_homework_management_t:
            case R.id.tv_homework_management_d:
                intent = new Intent(getActivity(), TeacherHomeworkClassListActivity.class);
                startActivity(intent);
                break;
            case R.id.tv_comment_management_t:
            case R.id.tv_comment_management_d:
                intent = new Intent(getActivity(), TeacherCommentClassListActivity.class);
                startActivity(intent);
                break;
            case R.id.tv_modify_password_t:
                intent = new Intent(getActivity(), ModifyPasswordActivity.class);
                startActivity(intent);
                break;
            default:
                break;
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Cancelled or failed results are dropped, so the header is refreshed only when the editor
        // reports RESULT_OK for REQUEST_EDIT.
        if (resultCode != Activity.RESULT_OK) return;

        if (requestCode == REQUEST_EDIT) {
            updateInfo();
        }
    }
}
