// The start: runs the app under Robolectric, its host, as a device would. It creates the application
// from the manifest, launches the manifest's LAUNCHER activity, follows the activities it starts (and
// goes back when one finishes),
// answers a permission request as a user tapping Allow, runs the main looper until the work has ended,
// writes the screen to target/screen.png and prints the texts on screen. With -Ddata=DIR the app's
// private data, its external storage and granted permissions outlast the run, as on a device.
//   mvn test -Dtest=Start [-Dstorage=DIR] [-Ddata=DIR] [-Dview=URI [-Dtype=MIME]] [-Dclick=idOrText|id=text|back,...] [-Dquiet=SECONDS] [-Dwait=SECONDS]
package host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.PopupMenu;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Deque;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h731dp-xhdpi", application = Start.Device.class)
public class Start {
    /**
     * The app's own application. With -Ddata=DIR, before it is created, it gets the private data an
     * earlier start left in DIR/app, and its external storage is DIR/sdcard, kept as a device keeps it.
     */
    public static class Device extends com.synerex.cyrenex.activity.MainApplication {
        @Override
        public void onCreate() {
            String data = System.getProperty("data", "");
            if (!data.isEmpty()) {
                File sdcard = new File(data, "sdcard").getAbsoluteFile();
                sdcard.mkdirs();
                ShadowEnvironment.setExternalStorageDirectory(sdcard.toPath());
                if (new File(data, "app").isDirectory()) {
                    Host.copyTree(new File(data, "app").toPath(), getDataDir().toPath());
                }
            }
            super.onCreate();
        }
    }

    private Application app;
    private Activity top;
    private final Deque<ActivityController<? extends Activity>> stack = new ArrayDeque<>();
    private ShadowActivity.PermissionsRequest answered;

    @Test
    public void start() throws Exception {
        app = RuntimeEnvironment.getApplication();
        String storage = System.getProperty("storage", "");
        Host.setUp(app, storage.isEmpty() ? null : new File(storage));
        String data = System.getProperty("data", "");
        File granted = new File(data, "granted-permissions");
        if (!data.isEmpty() && granted.isFile()) {
            shadowOf(app).grantPermissions(Files.readAllLines(granted.toPath()).toArray(new String[0]));
        }
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        String view = System.getProperty("view", "");
        if (!view.isEmpty()) { // a link sent by another app, resolved as the system resolves it
            launch = new Intent(Intent.ACTION_VIEW).setDataAndType(android.net.Uri.parse(view), System.getProperty("type"));
            android.content.pm.ResolveInfo to = app.getPackageManager().resolveActivity(launch, PackageManager.MATCH_DEFAULT_ONLY);
            if (to == null) {
                System.out.println("start: no activity of the app accepts " + view);
                return;
            }
            launch.setClassName(app, to.activityInfo.name);
        }
        open(launch);
        for (String step : System.getProperty("click", "").split(",")) {
            if (!step.trim().isEmpty()) {
                click(step.trim());
            }
        }
        show();
        if (!data.isEmpty()) {
            List<String> permissions = new ArrayList<>();
            for (String p : app.getPackageManager().getPackageInfo(app.getPackageName(),
                    PackageManager.GET_PERMISSIONS).requestedPermissions) {
                if (app.checkSelfPermission(p) == PackageManager.PERMISSION_GRANTED) permissions.add(p);
            }
            deleteTree(new File(data, "app"));
            Host.copyTree(app.getDataDir().toPath(), new File(data, "app").toPath());
            Files.write(granted.toPath(), permissions);
            System.out.println("start: saved the app's data to " + data);
        }
    }

    private static void deleteTree(File f) {
        File[] children = f.listFiles();
        if (children != null) {
            for (File c : children) deleteTree(c);
        }
        f.delete();
    }

    private void open(Intent intent) throws Exception {
        Class<? extends Activity> cls = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        if (!stack.isEmpty() && !top.isFinishing()) {
            stack.peek().pause().stop();
        }
        // setup() creates, starts and resumes the new activity after the old one was already
        // stopped, unlike Android, which stops the old activity only after the new one has
        // resumed.
        stack.push(Robolectric.buildActivity(cls, intent).setup());
        top = stack.peek().get();
        settle();
    }

    /** Runs the main looper until it is quiet, opening what was started and allowing what was asked. */
    private void settle() throws Exception {
        long quietMs = (long) (Double.parseDouble(System.getProperty("quiet", "3")) * 1000);
        long quietSince = System.currentTimeMillis();
        long end = quietSince + (long) (Double.parseDouble(System.getProperty("wait", "60")) * 1000);
        ShadowLooper main = shadowOf(Looper.getMainLooper());
        while (System.currentTimeMillis() - quietSince < quietMs && System.currentTimeMillis() < end) {
            boolean busy = false;
            if (!main.isIdle()) {
                main.idle();
                busy = true;
            } else if (main.getNextScheduledTaskTime().compareTo(Duration.ZERO) > 0
                    && main.getNextScheduledTaskTime().toMillis() - android.os.SystemClock.uptimeMillis() < 3000) {
                main.idleFor(Duration.ofMillis(50));
                busy = true;
            }
            ShadowActivity.PermissionsRequest asked = shadowOf(top).getLastRequestedPermission();
            if (asked != null && asked != answered) {
                answered = asked;
                // Every requested permission is granted at once, with no dialog, unlike a device,
                // where the system asks the user, who may deny it; answered keeps the same request
                // from being answered twice.
                shadowOf(app).grantPermissions(asked.requestedPermissions);
                int[] grants = new int[asked.requestedPermissions.length];
                Arrays.fill(grants, PackageManager.PERMISSION_GRANTED);
                top.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, grants);
                busy = true;
            }
            if (top.isFinishing() && !stack.isEmpty()) {
                // The finished activity is destroyed before the one below restarts and resumes,
                // unlike Android, which resumes the one below first and only then stops and
                // destroys the finished one.
                stack.pop().pause().stop().destroy();
                if (!stack.isEmpty()) {
                    top = stack.peek().restart().resume().get();
                    System.out.println("start: back to " + top.getClass().getSimpleName());
                }
                busy = true;
            }
            Intent next = shadowOf(app).getNextStartedActivity();
            if (next != null && next.getComponent() != null) {
                System.out.println("start: opened " + next.getComponent().getShortClassName());
                open(next);
                return;
            }
            if (busy || backgroundBusy()) {
                quietSince = System.currentTimeMillis();
            }
            Thread.sleep(50);
        }
    }

    /** Whether another thread is running the app's code (not idle, not waiting for a connection). */
    private static boolean backgroundBusy() {
        for (Map.Entry<Thread, StackTraceElement[]> e : Thread.getAllStackTraces().entrySet()) {
            boolean app = false;
            boolean process = false;
            boolean listening = false;
            for (StackTraceElement f : e.getValue()) {
                String c = f.getClassName();
                app |= c.startsWith("com.synerex.") || c.startsWith("com.bridalio.") || c.startsWith("host.Ffprobe")
                        || c.startsWith("host.MediaStore");
                process |= c.startsWith("java.lang.Process");
                listening |= f.getMethodName().startsWith("accept");
            }
            if (e.getKey() != Thread.currentThread() && app && !listening
                    && (process || e.getKey().getState() == Thread.State.RUNNABLE)) {
                return true;
            }
        }
        return false;
    }

    private void click(String name) throws Exception {
        System.out.println("start: click " + name);
        if (name.equals("back")) {
            // Calls onBackPressed on the top activity directly, unlike a device, where a showing
            // dialog or popup would take the back key first.
            top.onBackPressed();
            settle();
            return;
        }
        Dialog dialog = ShadowDialog.getLatestDialog();
        View root = dialog != null && dialog.isShowing() ? dialog.getWindow().getDecorView() : top.getWindow().getDecorView();
        if (name.contains("=")) { // id=text types the text into that field
            String[] field = name.split("=", 2);
            ((TextView) root.findViewById(app.getResources().getIdentifier(field[0], "id", app.getPackageName()))).setText(field[1]);
            return;
        }
        int id = app.getResources().getIdentifier(name, "id", app.getPackageName());
        View v = id != 0 ? root.findViewById(id) : find(root, name);
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        if (v == null && popup != null && popup.getMenu().findItem(id) != null) {
            shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().findItem(id));
            popup.dismiss();
            settle();
            return;
        }
        if (v == null && id != 0) {
            shadowOf(top).clickMenuItem(id);
            settle();
            return;
        }
        if (v == null) {
            throw new IllegalArgumentException("Nothing named " + name + " on screen");
        }
        View row = v;
        while (!row.isClickable() && row.getParent() instanceof View && !(row.getParent() instanceof AdapterView)) {
            row = (View) row.getParent();
        }
        if (!row.isClickable() && row.getParent() instanceof AdapterView) {
            AdapterView<?> list = (AdapterView<?>) row.getParent();
            int pos = list.getPositionForView(row);
            list.performItemClick(row, pos, list.getItemIdAtPosition(pos));
        } else {
            row.performClick();
        }
        settle();
    }

    /** The shown view with that text, a button before a title or label with the same text. */
    private static View find(View v, String text) {
        View button = find(v, text, true);
        return button != null ? button : find(v, text, false);
    }

    private static View find(View v, String text, boolean clickable) {
        if (v instanceof TextView && text.contentEquals(((TextView) v).getText()) && v.isShown()
                && (v.isClickable() || !clickable)) {
            return v;
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View found = find(((ViewGroup) v).getChildAt(i), text, clickable);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private void show() throws Exception {
        if (stack.isEmpty()) {
            System.out.println("screen: none (the app has closed)");
            System.out.println("toast: " + ShadowToast.getTextOfLatestToast());
            return;
        }
        System.out.println("screen: " + top.getClass().getSimpleName());
        View decor = top.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        decor.draw(canvas);
        print(decor);
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            View d = dialog.getWindow().getDecorView();
            System.out.println("dialog:");
            print(d);
            canvas.translate((bitmap.getWidth() - d.getWidth()) / 2f, (bitmap.getHeight() - d.getHeight()) / 2f);
            d.draw(canvas);
        }
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        if (popup != null && shadowOf(popup).isShowing()) {
            System.out.println("popup:");
            for (int i = 0; i < popup.getMenu().size(); i++) {
                System.out.println("  " + popup.getMenu().getItem(i).getTitle());
            }
        }
        if (ShadowToast.getTextOfLatestToast() != null) {
            System.out.println("toast: " + ShadowToast.getTextOfLatestToast());
        }
        new File("target").mkdirs();
        try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("start: wrote target/screen.png");
    }

    private static void print(View v) {
        if (!v.isShown()) {
            return;
        }
        if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
            System.out.println("  " + ((TextView) v).getText());
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                print(((ViewGroup) v).getChildAt(i));
            }
        }
    }
}
