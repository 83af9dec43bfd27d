// The start command (test side, not a stand-in): starts the backend stand-in, then has Robolectric create the
// application and launch the manifest's launcher activity as a phone does when its icon is tapped, follows the
// screens it opens at once, prints the texts on screen and saves a screenshot.
// Run: mvn -B test -Dtest=Launch -Dsurefire.failIfNoSpecifiedTests=false
// Optional system properties: launch.org=<site uuid> (an organisation already picked, e.g. site-nj-1),
// launch.user=student|teacher|dean (logged in, needs launch.org), launch.tab=0..3 (the main screen's tab),
// location.province / location.city (the position the location stand-in reports on first run),
// launch.png=<file> (default <build dir>/launch.png).
package backend;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.brarolix.R;
import com.brarolix.TestSupport;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Launch {

    @Test
    public void launch() throws Exception {
        Backend b = TestSupport.reset();
        System.out.println("backend stand-in at " + b.url());
        Application app = RuntimeEnvironment.getApplication();
        String org = System.getProperty("launch.org", "");
        if (!org.isEmpty()) {
            TestSupport.pickOrg(app, org);
            String user = System.getProperty("launch.user", "");
            if (user.equals("student")) TestSupport.loginStudent();
            else if (user.equals("teacher")) TestSupport.loginTeacher();
            else if (user.equals("dean")) TestSupport.loginDean();
        }

        // The icon's intent: the manifest's MAIN/LAUNCHER activity.
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        System.out.println("launcher: " + intent.getComponent().getClassName());
        Activity shown = Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName())
                .asSubclass(Activity.class), intent).setup().get();
        // Follow a screen that finishes itself and opens another (first run: the organisation picker).
        while (shown.isFinishing()) {
            Intent next = shadowOf(shown).getNextStartedActivity();
            if (next == null) break;
            System.out.println("  -> " + next.getComponent().getClassName());
            shown = Robolectric.buildActivity(Class.forName(next.getComponent().getClassName())
                    .asSubclass(Activity.class), next).setup().get();
        }
        String tab = System.getProperty("launch.tab", "");
        int[] tabs = {R.id.tab_home, R.id.tab_event, R.id.tab_train_apply, R.id.tab_person_center};
        if (!tab.isEmpty() && shown.findViewById(tabs[Integer.parseInt(tab)]) != null) {
            shown.findViewById(tabs[Integer.parseInt(tab)]).performClick();
        }
        TestSupport.settle(1500); // the screen's requests answer, images load

        View root = shown.getWindow().getDecorView();
        System.out.println("=== " + shown.getClass().getName() + " ===");
        print(root);
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            System.out.println("=== dialog ===");
            print(dialog.getWindow().getDecorView());
        }

        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawColor(Color.WHITE);
        root.draw(canvas);
        if (dialog != null && dialog.isShowing()) { // a dialog's own window, drawn over the screen's centre
            View d = dialog.getWindow().getDecorView();
            canvas.drawColor(0x66000000);
            canvas.save();
            canvas.translate((root.getWidth() - d.getWidth()) / 2f, (root.getHeight() - d.getHeight()) / 2f);
            d.draw(canvas);
            canvas.restore();
        }
        File out = new File(System.getProperty("launch.png",
                new File(System.getProperty("launch.dir", "target"), "launch.png").getPath()));
        out.getAbsoluteFile().getParentFile().mkdirs();
        try (FileOutputStream os = new FileOutputStream(out)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, os);
        }
        System.out.println("screenshot: " + out.getAbsolutePath() + " (" + root.getWidth() + "x" + root.getHeight() + ")");
    }

    /** The texts of the views on screen, in layout order (hints of empty fields in brackets). */
    private static void print(View v) {
        if (v.getVisibility() != View.VISIBLE || !v.getGlobalVisibleRect(new android.graphics.Rect())) return;
        if (v instanceof TextView) {
            TextView t = (TextView) v;
            String s = t.getText().toString().trim();
            if (s.isEmpty() && t.getHint() != null) s = "[" + t.getHint() + "]";
            if (!s.isEmpty()) System.out.println("  " + s.replace('\n', ' '));
        }
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) print(g.getChildAt(i));
        }
    }
}
