/*
 * Acts as a per-class homework menu: it reads the class passed under "my_class", shows its name in
 * the title bar and passes that same class on to the history and add-homework screens. The back
 * icon finishes this screen and the settings icon opens SettingActivity.
 */
package com.brarolix;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.brarolix.entity.MyClass;

public class TeacherManageHomeworkActivity extends Activity {
    public static final String TAG = TeacherManageHomeworkActivity.class.getSimpleName();

    private MyClass mMyClass;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_teacher_manage_homework);

        // Must be set before initTitle, which reads mMyClass.name; a missing extra leaves it null
        // and that read throws.
        mMyClass = (MyClass) getIntent().getSerializableExtra("my_class");

        initTitle();
    }

    private void initTitle() {
        TextView titleTv = (TextView) findViewById(R.id.tv_title);
        titleTv.setText(mMyClass.name);

        ImageView backIv = (ImageView) findViewById(R.id.iv_back);
        ImageView settingIv = (ImageView) findViewById(R.id.iv_setting);
        settingIv.setVisibility(View.VISIBLE);
        backIv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                TeacherManageHomeworkActivity.this.finish();
            }
        });
        settingIv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                TeacherManageHomeworkActivity.this.startActivity(new Intent(TeacherManageHomeworkActivity.this, SettingActivity.class));
            }
        });
    }

    /**
     * The single View parameter matches the signature Android requires for handlers named in a
     * layout's onClick attribute; the class extra tells the next screen which class's homework to
     * show.
     */
    public void gotoHistoryHomework(View view) {
        Intent intent = new Intent(this, TeacherHistoryHomeworkActivity.class);
        intent.putExtra("my_class", mMyClass);
        startActivity(intent);
    }

    public void gotoAddHomework(View view) {
        Intent intent = new Intent(this, TeacherAddHomeworkActivity.class);
        intent.putExtra("my_class", mMyClass);
        startActivity(intent);
    }
}
