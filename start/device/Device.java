// The device's part for the start command and the tests, not part of the app: it launches the app's activities
// under Robolectric as the system would (the activity stack, launch flags, the end of the app's process), installs
// the providers the manifest or the phone has and an e-mail app, runs the school's backend stand-in, acts as the user:
// taps, long presses, swipes, typing, Back, the drawer, permission prompts, the image picker, fingerprint and face
// prompts, push messages and notifications. After each step it can list the texts on the screen and the intents
// the app sent to other apps.
package device;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.hardware.fingerprint.FingerprintManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.WindowManagerGlobal;
import android.webkit.WebView;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.drawerlayout.widget.DrawerLayout;
import androidx.recyclerview.widget.RecyclerView;

import com.google.firebase.messaging.RemoteMessage;
import com.obsanix.squared.connected.FirebaseMessagingIDService;
import com.obsanix.squared.connected.MainActivity;
import com.squareup.picasso.PicassoProvider;

import java.io.File;
import java.io.FileOutputStream;
import java.security.Permission;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowBiometricPrompt;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowFingerprintManager;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowToast;

import stubs.CalendarProvider;
import stubs.SchoolBackend;

public class Device {

    /** Thrown by System.exit from the app's code (on a device that ends the app's process); also stands for Process.killProcess. */
    public static class ProcessEnded extends SecurityException {
        ProcessEnded(int status) {
            super("the app's process ended (exit " + status + ")");
        }
    }

    public final Application app = RuntimeEnvironment.getApplication();
    public final CalendarProvider calendar;
    /** Intents the app sent to other apps (browser, dialler, e-mail, share, store, picker), oldest first. */
    public final List<Intent> sentIntents = new ArrayList<>();
    private final List<ActivityController<? extends Activity>> stack = new ArrayList<>();
    private final List<Notification> shownNotifications = new ArrayList<>();
    private CharSequence lastToast;
    private SecurityManager previousSecurityManager;

    /** A new phone with the app installed and the school's server as the seed has it. */
    public Device() {
        try {
            SchoolBackend.start();
        } catch (Exception e) {
            throw new IllegalStateException("backend stand-in", e);
        }
        SchoolBackend.reset();
        Robolectric.setupContentProvider(PicassoProvider.class, app.getPackageName() + ".com.squareup.picasso");
        calendar = Robolectric.setupContentProvider(CalendarProvider.class, "com.android.calendar");
        // the phone's e-mail app, which answers mailto links (the app sends one only when an app resolves it)
        ComponentName mail = new ComponentName("com.android.email", "com.android.email.Compose");
        IntentFilter mailto = new IntentFilter(Intent.ACTION_SENDTO);
        mailto.addCategory(Intent.CATEGORY_DEFAULT);
        mailto.addDataScheme("mailto");
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(mail);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(mail, mailto);
        installExitGuard();
        // frames come with the clock, as on a phone (else the banner's marquee runs whole at once and time leaps)
        ShadowChoreographer.setPaused(true);
    }

    /** The app's System.exit ends its process, not this JVM. */
    @SuppressWarnings("removal")
    private void installExitGuard() {
        previousSecurityManager = System.getSecurityManager();
        System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkPermission(Permission perm) {
            }

            @Override
            public void checkPermission(Permission perm, Object context) {
            }

            @Override
            public void checkExit(int status) {
                for (StackTraceElement frame : Thread.currentThread().getStackTrace()) {
                    if (frame.getClassName().startsWith("com.obsanix.")) throw new ProcessEnded(status);
                }
            }
        });
    }

    /** Ends the app and puts the JVM's exit back as it was. */
    @SuppressWarnings("removal")
    public void shutDown() {
        while (!stack.isEmpty()) finishTop();
        System.setSecurityManager(previousSecurityManager);
    }

    // ---- the phone's features

    public void enrollFingerprint() {
        ShadowFingerprintManager fingerprints = Shadow.extract(app.getSystemService(FingerprintManager.class));
        fingerprints.setIsHardwareDetected(true);
        fingerprints.setDefaultFingerprints(1);
    }

    public void enableFaceUnlock() {
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_FACE, true);
    }

    public void setOnline(boolean online) {
        android.net.ConnectivityManager cm = (android.net.ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(online ? org.robolectric.shadows.ShadowNetworkInfo.newInstance(
                android.net.NetworkInfo.DetailedState.CONNECTED, android.net.ConnectivityManager.TYPE_WIFI, 0, true,
                android.net.NetworkInfo.State.CONNECTED) : null);
    }

    // ---- activities

    /** Taps the app's icon: MainActivity from the launcher. */
    public Device launch() {
        startActivity(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setComponent(new ComponentName(app, MainActivity.class)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        settle();
        return this;
    }

    /** The app's process ends (its activities go, its files stay) and the app is started again. */
    public Device relaunch() {
        while (!stack.isEmpty()) finishTop();
        return launch();
    }

    public Activity activity() {
        return stack.isEmpty() ? null : stack.get(stack.size() - 1).get();
    }

    @SuppressWarnings("unchecked")
    private void startActivity(Intent intent) {
        ComponentName component = intent.getComponent();
        if ("android.content.pm.action.REQUEST_PERMISSIONS".equals(intent.getAction())) {
            System.out.println("   -> the system asks for " + String.join(", ", intent.getStringArrayExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES")));
            return;
        }
        if (component == null || !component.getPackageName().equals(app.getPackageName())) {
            sentIntents.add(intent);
            System.out.println("   -> intent to another app: " + describe(intent));
            return;
        }
        Class<? extends Activity> type;
        try {
            type = (Class<? extends Activity>) Class.forName(component.getClassName());
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
        int flags = intent.getFlags();
        int existing = -1;
        for (int i = 0; i < stack.size(); i++) if (stack.get(i).get().getClass() == type) existing = i;
        if (existing >= 0 && (flags & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0) {
            boolean covered = existing < stack.size() - 1;
            while (stack.size() > existing + 1) finishTop();
            if ((flags & Intent.FLAG_ACTIVITY_SINGLE_TOP) != 0) {
                deliverNewIntent(stack.get(existing), intent, covered);
                return;
            }
            finishTop();
        } else if (existing >= 0 && existing == stack.size() - 1 && (flags & Intent.FLAG_ACTIVITY_SINGLE_TOP) != 0) {
            deliverNewIntent(stack.get(existing), intent, false);
            return;
        }
        ActivityController<? extends Activity> below = stack.isEmpty() ? null : stack.get(stack.size() - 1);
        if (below != null) below.pause();
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(type, intent);
        stack.add(controller);
        controller.setup();
        if (below != null) below.stop();
    }

    /** As on a phone: the new intent comes while the activity is paused (stopped, when it was covered), then it resumes. */
    private static void deliverNewIntent(ActivityController<? extends Activity> controller, Intent intent, boolean covered) {
        if (covered) controller.newIntent(intent).restart().start().resume();
        else controller.pause().newIntent(intent).resume();
    }

    private void finishTop() {
        ActivityController<? extends Activity> top = stack.remove(stack.size() - 1);
        if (!top.get().isDestroyed()) top.pause().stop().destroy();
    }

    /**
     * Runs the app's posted work, then what it asked of the system: activities started and
     * finished, the end of its process.
     */
    public void settle() {
        int quiet = 0;
        for (int round = 0; round < 50 && quiet < 2; round++) {
            try {
                idle();
            } catch (ProcessEnded ended) {
                processEnded(ended);
                continue;
            } catch (RuntimeException e) {
                if (!(e.getCause() instanceof ProcessEnded)) throw e;
                processEnded((ProcessEnded) e.getCause());
                continue;
            }
            if (ShadowProcess.wasKilled(android.os.Process.myPid())) {
                ShadowProcess.clearKilledProcesses();
                processEnded(new ProcessEnded(0));
                continue;
            }
            Intent next = shadowOf(app).getNextStartedActivity();
            if (next != null) {
                startActivity(next);
                continue;
            }
            if (finishBelowTop()) continue;
            ActivityController<? extends Activity> top = stack.isEmpty() ? null : stack.get(stack.size() - 1);
            if (top != null && top.get().isFinishing()) {
                stack.remove(stack.size() - 1);
                top.pause();
                if (!stack.isEmpty()) stack.get(stack.size() - 1).restart().start().resume();
                top.stop().destroy();
                continue;
            }
            quiet++;
        }
        noteToastsAndNotifications();
    }

    /** An activity under the top one that finished itself goes without showing again. */
    private boolean finishBelowTop() {
        for (int i = 0; i < stack.size() - 1; i++) {
            if (stack.get(i).get().isFinishing()) {
                ActivityController<? extends Activity> gone = stack.remove(i);
                if (!gone.get().isDestroyed()) gone.destroy();
                return true;
            }
        }
        return false;
    }

    private void processEnded(ProcessEnded ended) {
        System.out.println("   -> " + ended.getMessage() + "; the system starts the intent it sent before");
        while (!stack.isEmpty()) finishTop();
    }

    /**
     * 300 ms pass on the main thread, one frame at a time. Robolectric draws no frames, so the
     * scrolling that a frame's drawing moves on (the drawer sliding) is moved on here.
     */
    private void idle() {
        for (int frame = 0; frame < 20; frame++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(15));
            for (View root : windows()) computeScroll(root);
        }
    }

    private static void computeScroll(View v) {
        if (v instanceof DrawerLayout) v.computeScroll();
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) computeScroll(((ViewGroup) v).getChildAt(i));
        }
    }

    /** Real time passes (background work such as network calls and image loading can finish). */
    public void waitFor(long millis) {
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            settle();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return;
            }
        }
    }

    // ---- finding views

    /** The windows on the screen, bottom first: the top activity's, then its dialogs. */
    private List<View> windows() {
        List<View> all = WindowManagerGlobal.getInstance().getWindowViews();
        Activity top = activity();
        if (top == null) return all;
        List<View> shown = new ArrayList<>();
        View decor = top.getWindow().getDecorView();
        if (all.contains(decor)) shown.add(decor);
        for (View window : all) {
            Context owner = window.getContext();
            while (owner instanceof ContextWrapper && !(owner instanceof Activity)) owner = ((ContextWrapper) owner).getBaseContext();
            if (window != decor && owner == top) shown.add(window);
        }
        return shown;
    }

    /**
     * Top window first: the view whose id name is key, else whose text is key exactly, in any case, whose
     * description is key, or whose text holds key.
     */
    public View find(String key) {
        View view = findOrNull(key);
        if (view == null) view = scrollTo(key);
        if (view == null) throw new IllegalArgumentException("no view on the screen with id or text '" + key + "'\n" + String.join("\n", screen()));
        return view;
    }

    public View findOrNull(String key) {
        List<View> windows = windows();
        // views the user can act on (clickable, or list rows) before plain labels such as the title
        for (boolean actionable : new boolean[]{true, false}) {
            for (int pass = 0; pass < 5; pass++) {
                for (int i = windows.size() - 1; i >= 0; i--) {
                    View hit = find(windows.get(i), key, pass, actionable);
                    if (hit != null) return hit;
                }
            }
        }
        return null;
    }

    /** A view with a click listener, in one, or a list row. */
    private static boolean actionable(View v) {
        if (v.hasOnClickListeners() || (v.getParent() instanceof View && ((View) v.getParent()).hasOnClickListeners())) return true;
        for (View at = v; at != null; at = at.getParent() instanceof View ? (View) at.getParent() : null) {
            if (at.getParent() instanceof AdapterView || at.getParent() instanceof RecyclerView) return true;
        }
        return false;
    }

    /** Scrolls the lists on the screen, row by row (scroll views by half a screen), until the view shows. */
    private View scrollTo(String key) {
        List<View> lists = new ArrayList<>();
        for (View root : windows()) collectLists(root, lists);
        for (View list : lists) {
            if (list instanceof ScrollView) {
                for (int y = 0; y < ((ScrollView) list).getChildAt(0).getHeight(); y += list.getHeight() / 2) {
                    list.scrollTo(0, y);
                    idle();
                    View hit = findOrNull(key);
                    if (hit != null) return hit;
                }
                continue;
            }
            int count = list instanceof AdapterView ? ((AdapterView<?>) list).getCount()
                    : ((RecyclerView) list).getAdapter() == null ? 0 : ((RecyclerView) list).getAdapter().getItemCount();
            for (int i = 0; i < count; i++) {
                if (list instanceof AdapterView) ((AdapterView<?>) list).setSelection(i);
                else ((RecyclerView) list).scrollToPosition(i);
                idle();
                View hit = findOrNull(key);
                if (hit != null) return hit;
            }
        }
        return null;
    }

    private static void collectLists(View v, List<View> out) {
        if (!v.isShown()) return;
        if (v instanceof AbsListView || v instanceof RecyclerView || v instanceof ScrollView) out.add(v);
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) collectLists(((ViewGroup) v).getChildAt(i), out);
        }
    }

    /**
     * Children first, the top one first: the view that matches key in this pass; with actionableOnly,
     * only one the user can act on.
     */
    private static View find(View v, String key, int pass, boolean actionableOnly) {
        if (!v.isShown()) return null;
        Rect visible = new Rect();
        // a view half under another part of the screen (a list row at the bottom edge) is not the one to touch
        if (!v.getGlobalVisibleRect(visible) || !visible.contains((visible.left + visible.right) / 2, visible.top + v.getHeight() / 2)) {
            if (!(v instanceof ViewGroup)) return null;
        }
        if (v instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) v;
            for (int i = group.getChildCount() - 1; i >= 0; i--) {
                View hit = find(group.getChildAt(i), key, pass, actionableOnly);
                if (hit != null) return hit;
            }
        }
        return matches(v, key, pass) && (!actionableOnly || actionable(v)) ? v : null;
    }

    private static boolean matches(View v, String key, int pass) {
        if (pass == 0) return v.getId() > 0 && key.equals(idName(v));
        if (pass == 3) return v.getContentDescription() != null && key.equalsIgnoreCase(v.getContentDescription().toString());
        if (!(v instanceof TextView)) return false;
        String text = ((TextView) v).getText().toString();
        return pass == 1 ? text.equals(key) : pass == 2 ? text.equalsIgnoreCase(key) : text.toLowerCase().contains(key.toLowerCase());
    }

    static String idName(View v) {
        try {
            return v.getResources().getResourceEntryName(v.getId());
        } catch (Exception e) {
            return null;
        }
    }

    // ---- the user's actions

    public Device tap(String key) {
        return tap(find(key));
    }

    /** A tap on this view, such as a button in one row of a list. */
    public Device tap(View v) {
        float[] at = centre(v);
        long down = SystemClock.uptimeMillis();
        touch(v, MotionEvent.ACTION_DOWN, down, down, at[0], at[1]);
        touch(v, MotionEvent.ACTION_UP, down, down + 50, at[0], at[1]);
        settle();
        return this;
    }

    public Device longPress(String key) {
        View v = find(key);
        float[] at = centre(v);
        long down = SystemClock.uptimeMillis();
        touch(v, MotionEvent.ACTION_DOWN, down, down, at[0], at[1]);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ViewConfiguration.getLongPressTimeout() + 200));
        touch(v, MotionEvent.ACTION_UP, down, SystemClock.uptimeMillis(), at[0], at[1]);
        settle();
        return this;
    }

    /** A quick horizontal swipe across the view (a list row, or a list), to the left or the right. */
    public Device swipe(String key, boolean toLeft) {
        View v = find(key);
        float[] at = centre(v);
        float width = v.getRootView().getWidth();
        float from = toLeft ? width * 0.85f : width * 0.15f;
        float to = toLeft ? width * 0.1f : width * 0.9f;
        long down = SystemClock.uptimeMillis();
        touch(v, MotionEvent.ACTION_DOWN, down, down, from, at[1]);
        for (int i = 1; i <= 10; i++) {
            touch(v, MotionEvent.ACTION_MOVE, down, down + i * 10, from + (to - from) * i / 10f, at[1]);
        }
        touch(v, MotionEvent.ACTION_UP, down, down + 110, to, at[1]);
        settle();
        return this;
    }

    public Device type(String key, String text) {
        View v = find(key);
        if (!(v instanceof EditText)) throw new IllegalArgumentException(key + " is not a text field: " + v);
        v.requestFocus();
        ((EditText) v).setText(text);
        ((EditText) v).setSelection(((EditText) v).length());
        settle();
        return this;
    }

    public Device back() {
        List<View> windows = windows();
        View top = windows.get(windows.size() - 1);
        top.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        top.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        settle();
        return this;
    }

    /** The drawer's button in the action bar. */
    public Device openDrawer() {
        shadowOf(activity()).clickMenuItem(android.R.id.home);
        settle();
        return this;
    }

    /** A menu item of the action bar, by its id name. */
    public Device menu(String idName) {
        int id = app.getResources().getIdentifier(idName, "id", app.getPackageName());
        shadowOf(activity()).clickMenuItem(id);
        settle();
        return this;
    }

    /** Answers the permission prompt the app showed last. */
    public Device answerPermissions(boolean grant) {
        ShadowActivity.PermissionsRequest request = shadowOf(activity()).getLastRequestedPermission();
        if (request == null) throw new IllegalStateException("no permission was asked for");
        int[] results = new int[request.requestedPermissions.length];
        for (int i = 0; i < results.length; i++) {
            results[i] = grant ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED;
        }
        if (grant) shadowOf(app).grantPermissions(request.requestedPermissions);
        else shadowOf(app).denyPermissions(request.requestedPermissions);
        // through the activity's dispatch, as the system answers, so the activity's request is no longer open
        Intent answer = new Intent().putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, request.requestedPermissions)
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, results);
        shadowOf(activity()).internalCallDispatchActivityResult("@android:requestPermissions:", request.requestCode, Activity.RESULT_OK, answer);
        settle();
        return this;
    }

    /** Answers the image picker the app opened last with a picture, as the gallery does (its URI). */
    public Device pickImage(File picture) {
        ShadowActivity.IntentForResult request = shadowOf(activity()).getNextStartedActivityForResult();
        if (request == null) throw new IllegalStateException("no picker is open");
        shadowOf(activity()).receiveResult(request.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picture)));
        settle();
        return this;
    }

    public Device fingerprint(boolean recognised) {
        ShadowFingerprintManager fingerprints = Shadow.extract(app.getSystemService(FingerprintManager.class));
        if (recognised) fingerprints.authenticationSucceeds();
        else fingerprints.authenticationFails();
        settle();
        return this;
    }

    public Device face(boolean recognised) {
        if (recognised) ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully();
        else ShadowBiometricPrompt.failCurrentSessionOnce();
        settle();
        return this;
    }

    /** A push message reaches the app's messaging service, as the device hands it over. */
    public Device push(String title, String body) {
        Bundle data = new Bundle();
        data.putString("gcm.n.e", "1");
        data.putString("gcm.n.title", title);
        data.putString("gcm.n.body", body);
        data.putString("gcm.notification.title", title);
        data.putString("gcm.notification.body", body);
        data.putString("google.message_id", "m" + SystemClock.uptimeMillis());
        FirebaseMessagingIDService service = Robolectric.buildService(FirebaseMessagingIDService.class).create().get();
        service.onMessageReceived(new RemoteMessage(data));
        settle();
        return this;
    }

    /** The push service is given a new token. */
    public Device newToken(String token) {
        Robolectric.buildService(FirebaseMessagingIDService.class).create().get().onNewToken(token);
        settle();
        return this;
    }

    /** Taps the newest notification: its intent is sent. */
    public Device tapNotification() {
        Notification latest = shownNotifications.get(shownNotifications.size() - 1);
        startActivity(shadowOf(latest.contentIntent).getSavedIntent());
        settle();
        return this;
    }

    private static float[] centre(View v) {
        int[] location = new int[2];
        v.getLocationInWindow(location);
        return new float[]{location[0] + v.getWidth() / 2f, location[1] + v.getHeight() / 2f};
    }

    private static void touch(View v, int action, long down, long time, float x, float y) {
        MotionEvent event = MotionEvent.obtain(down, time, action, x, y, 0);
        v.getRootView().dispatchTouchEvent(event);
        event.recycle();
    }

    // ---- what the screen shows

    private void noteToastsAndNotifications() {
        CharSequence toast = ShadowToast.getTextOfLatestToast();
        if (toast != null && toast != lastToast) {
            lastToast = toast;
            System.out.println("   -> toast: " + toast);
        }
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        for (Notification n : shadowOf(nm).getAllNotifications()) {
            if (!shownNotifications.contains(n)) {
                shownNotifications.add(n);
                System.out.println("   -> notification: " + n.extras.getCharSequence(Notification.EXTRA_TITLE)
                        + " / " + n.extras.getCharSequence(Notification.EXTRA_TEXT));
            }
        }
    }

    public List<Notification> notifications() {
        return shownNotifications;
    }

    public CharSequence lastToast() {
        return lastToast;
    }

    /** The texts of every window, bottom window first, as "[window] text #id" lines. */
    public List<String> screen() {
        List<String> lines = new ArrayList<>();
        List<View> windows = windows();
        for (View root : windows) {
            ViewGroup.LayoutParams lp = root.getLayoutParams();
            String title = lp instanceof WindowManager.LayoutParams
                    && ((WindowManager.LayoutParams) lp).type == WindowManager.LayoutParams.TYPE_BASE_APPLICATION
                    ? "activity " + ((WindowManager.LayoutParams) lp).getTitle() : "dialog";
            lines.add("-- " + title);
            texts(root, lines);
        }
        return lines;
    }

    /** All texts now on the screen in one string, for a quick contains check. */
    public String text() {
        return String.join("\n", screen());
    }

    private static void texts(View v, List<String> out) {
        if (v instanceof WebView && v.isShown()) {
            org.robolectric.shadows.ShadowWebView web = Shadow.extract(v);
            String shown = web.getLastLoadedUrl();
            if (web.getLastLoadDataWithBaseURL() != null) shown = "html: " + web.getLastLoadDataWithBaseURL().data;
            out.add("   [web] " + shown);
        }
        if (!v.isShown() || !v.getGlobalVisibleRect(new Rect())) return;
        String id = v.getId() > 0 ? idName(v) : null;
        if (v instanceof TextView) {
            TextView tv = (TextView) v;
            String t = tv.getText().toString();
            if (t.isEmpty() && tv.getHint() != null) t = "(hint) " + tv.getHint();
            if (!t.isEmpty()) {
                out.add("   " + (v instanceof EditText ? "[edit] " : v.isClickable() ? "[tap] " : "") + t.replace("\n", "\\n")
                        + (id != null ? "  #" + id : ""));
            }
        }
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) texts(g.getChildAt(i), out);
        }
    }

    private static String describe(Intent intent) {
        if (Intent.ACTION_CHOOSER.equals(intent.getAction())) {
            Intent inner = intent.getParcelableExtra(Intent.EXTRA_INTENT);
            return "chooser \"" + intent.getCharSequenceExtra(Intent.EXTRA_TITLE) + "\" for " + (inner == null ? "?" : describe(inner));
        }
        StringBuilder s = new StringBuilder(String.valueOf(intent.getAction()));
        if (intent.getData() != null) s.append(' ').append(intent.getData());
        if (intent.getType() != null) s.append(" type ").append(intent.getType());
        if (intent.getExtras() != null) {
            for (String key : intent.getExtras().keySet()) {
                // arrays (EXTRA_EMAIL) with their values
                String value = Arrays.deepToString(new Object[]{intent.getExtras().get(key)});
                s.append(' ').append(key).append('=').append(value, 1, value.length() - 1);
            }
        }
        return s.toString();
    }

    /** Draws every window into one screen-sized PNG. */
    public void shot(String file) throws Exception {
        List<View> windows = windows();
        View base = activity().getWindow().getDecorView();
        Bitmap bmp = Bitmap.createBitmap(base.getWidth(), base.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bmp);
        int[] location = new int[2];
        for (View root : windows) {
            ViewGroup.LayoutParams lp = root.getLayoutParams();
            if (lp instanceof WindowManager.LayoutParams
                    && (((WindowManager.LayoutParams) lp).flags & WindowManager.LayoutParams.FLAG_DIM_BEHIND) != 0) {
                canvas.drawColor(Color.argb(Math.round(255 * ((WindowManager.LayoutParams) lp).dimAmount), 0, 0, 0));
            }
            root.getLocationOnScreen(location);
            // Robolectric leaves dialogs at 0,0: place them by their gravity as the window manager would
            if (lp instanceof WindowManager.LayoutParams && location[0] == 0 && location[1] == 0
                    && (root.getWidth() < bmp.getWidth() || root.getHeight() < bmp.getHeight())) {
                WindowManager.LayoutParams wlp = (WindowManager.LayoutParams) lp;
                Rect r = new Rect();
                Gravity.apply(wlp.gravity == 0 ? Gravity.CENTER : wlp.gravity, root.getWidth(), root.getHeight(),
                        new Rect(0, 0, bmp.getWidth(), bmp.getHeight()), wlp.x, wlp.y, r);
                location[0] = r.left;
                location[1] = r.top;
            }
            canvas.save();
            canvas.translate(location[0], location[1]);
            root.draw(canvas);
            canvas.restore();
        }
        try (FileOutputStream out = new FileOutputStream(file)) {
            bmp.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
