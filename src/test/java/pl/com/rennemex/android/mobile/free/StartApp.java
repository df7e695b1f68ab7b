/*
 * Boots whichever activity the package manager resolves for the launcher intent, lets queued
 * main-looper work settle, then prints the visible text of the content view and of two known
 * dialog fragments if they are showing. Finally it waits for background tasks and closes the
 * shared database and page server, so later tests do not inherit them.
 */
package pl.com.rennemex.android.mobile.free;

import android.app.Activity;
import android.app.DialogFragment;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Starts the app the way this host runs it: the activity that the manifest's MAIN/LAUNCHER intent
 * names, inside Robolectric, then prints what the dashboard shows. Run it with
 * mvn -B -q test -Dtest=StartApp
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() throws Exception {
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(RuntimeEnvironment.getApplication().getPackageName());
        ResolveInfo info = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(launcher, 0);
        @SuppressWarnings("unchecked") Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(info.activityInfo.name);
        // setClassName makes the intent explicit, so the activity receives the same intent the
        // launcher would send, and setup() takes it through create, start and resume.
        Activity app = Robolectric.buildActivity(type, launcher.setClassName(info.activityInfo.packageName, info.activityInfo.name)).setup().get();
        // Runs the main looper eight times with 25 ms pauses, so results posted back by background
        // tasks are on screen before printing.
        Wait.idle();
        System.out.println("== " + app.getTitle() + " (" + info.activityInfo.name + ")");
        print(app.getWindow().getDecorView().findViewById(android.R.id.content), "");
        for (String tag : new String[]{"DM", "DialogFragmentInfo"}) {
            // The cast assumes any fragment under these tags is a DialogFragment; a tag not yet
            // added gives null and is skipped.
            DialogFragment d = (DialogFragment) app.getFragmentManager().findFragmentByTag(tag);
            if (d != null && d.getDialog() != null && d.getDialog().isShowing()) {
                System.out.println("== dialog " + tag + ":");
                print(d.getDialog().getWindow().getDecorView(), "");
            }
        }
        // Only MainActivity holds a server thread to close; any other launcher activity passes
        // null, and then only the database is closed.
        Wait.cleanUp(app instanceof MainActivity ? (MainActivity) app : null);
    }

    private static void print(View v, String indent) {
        // A hidden view ends the walk for its whole subtree, including any visible children.
        if (v.getVisibility() != View.VISIBLE)
            return;
        // Views with empty text print nothing, and each nesting level adds two spaces of indent.
        if (v instanceof TextView && ((TextView) v).getText().length() > 0)
            System.out.println(indent + "[" + v.getClass().getSimpleName() + "] " + ((TextView) v).getText());
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
                print(((ViewGroup) v).getChildAt(i), indent + "  ");
    }
}
