package com.welvofen.privirel;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.SearchManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.database.Cursor;
import android.media.tv.TvContract;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Looper;
import android.view.Gravity;
import android.view.KeyCharacterMap;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.WindowManagerGlobal;
import android.widget.TextView;

import androidx.test.platform.app.InstrumentationRegistry;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowSystemClock;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CompletableFuture;

import stubhost.HostJobs;
import stubhost.HostMedia;
import stubhost.HostProviders;
import stubhost.RemoteConfigCloud;
import stubserver.StubServers;

/**
 * The start: plays the host's part and no more. It starts the manifest's LEANBACK_LAUNCHER activity on a
 * TV-sized screen, starts the activities the app asks for, sends the keys of -Dstart.keys (D-pad names such
 * as DOWN, CENTER, BACK, or text:abc to type; job:ID runs the app's scheduled job ID as the system would; view:URI opens a
 * link as the system does, pick:abc the first of the app's search suggestions for abc), and after the launch and after each key writes
 * target/start/screen-N.png and prints the focused view and the texts on screen. Before the app starts, it
 * starts the stand-in server of stubs/server and points the app at it (system property privirel.server), and
 * installs the media decoders and content providers a device has (stubs/host). -Dstart.remoteConfig=key=value,...
 * gives the values Firebase's remote config would serve, before the first screen opens.
 * Not a test: surefire's plain run skips it; run it with -Dtest=AppStart.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w960dp-h540dp-land-television-mdpi")
public class AppStart {
    private final Deque<ActivityController<? extends Activity>> stack = new ArrayDeque<>();
    private final Set<ConnectivityManager.NetworkCallback> networkCallbacks = new HashSet<>();
    private int shot;

    /** Runs before the app's Application is created, so the app builds its clients against the stand-in server. */
    @BeforeClass
    public static void server() {
        System.out.println("start: stand-in server at " + StubServers.start() + ", its log in target/stub-server.log");
    }

    @Test
    public void start() throws Exception {
        InstrumentationRegistry.getInstrumentation().setInTouchMode(false);
        HostMedia.install();
        HostProviders.install();
        // A device has been up a while when the app starts (Robolectric's clock starts at boot).
        ShadowSystemClock.advanceBy(Duration.ofHours(1));
        Application app = RuntimeEnvironment.getApplication();
        // What Firebase's remote config would serve (its fetch fails here): -Dstart.remoteConfig=key=value,...
        RemoteConfigCloud.set(System.getProperty("start.remoteConfig", ""));
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LEANBACK_LAUNCHER)
                .setPackage(app.getPackageName());
        List<ResolveInfo> found = app.getPackageManager().queryIntentActivities(launch, 0);
        if (found.isEmpty()) {
            fail("start: the manifest names no LEANBACK_LAUNCHER activity yet, so there is nothing to start");
        }
        launch.setClassName(app, found.get(0).activityInfo.name);
        open(launch);
        settle();
        report("launch");
        String keys = System.getProperty("start.keys", "");
        for (String key : keys.split(",")) {
            if (key.isBlank()) continue;
            if (key.trim().startsWith("job:")) {
                job(Integer.parseInt(key.trim().substring(4)));
                continue;
            }
            if (key.trim().startsWith("view:")) {
                view(key.trim().substring(5));
            } else if (key.trim().startsWith("pick:")) {
                view(pick(key.trim().substring(5)));
            } else {
                press(key.trim());
            }
            settle();
            report(key.trim());
        }
    }

    @SuppressWarnings("unchecked")
    private void open(Intent intent) throws ClassNotFoundException {
        ComponentName component = intent.getComponent();
        if (component == null) {
            ResolveInfo info = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(intent, 0);
            if (info == null) {
                System.out.println("start: no activity handles " + intent);
                return;
            }
            component = new ComponentName(info.activityInfo.packageName, info.activityInfo.name);
            intent.setComponent(component);
        }
        if (!stack.isEmpty()) stack.peek().pause().stop();
        if ((intent.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0) {
            while (!stack.isEmpty()) stack.pop().destroy();
        }
        Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(component.getClassName());
        stack.push(Robolectric.buildActivity(cls, intent).setup());
        View decor = top().getWindow().getDecorView();
        decor.getViewRootImpl().windowFocusChanged(true);
        if (decor.findFocus() == null) decor.requestFocus();
    }

    /** The system's job scheduler runs the app's scheduled job now; then what the TV home screen shows of the app. */
    private void job(int id) throws Exception {
        List<Context> contexts = new ArrayList<>();
        for (ActivityController<? extends Activity> activity : stack) contexts.add(activity.get());
        contexts.add(RuntimeEnvironment.getApplication());
        System.out.println("== job " + id + " ran, asked to be rescheduled: " + HostJobs.run(id, contexts.toArray(new Context[0])));
        for (Uri table : new Uri[]{TvContract.Channels.CONTENT_URI, TvContract.PreviewPrograms.CONTENT_URI}) {
            try (Cursor rows = RuntimeEnvironment.getApplication().getContentResolver().query(table, null, null, null, null)) {
                while (rows.moveToNext()) {
                    List<String> row = new ArrayList<>();
                    for (String column : new String[]{"_id", "display_name", "title", "channel_id", "intent_uri"}) {
                        int i = rows.getColumnIndex(column);
                        if (i >= 0) row.add(column + "=" + rows.getString(i));
                    }
                    System.out.println("   home screen " + table.getLastPathSegment() + ": " + row);
                }
            }
        }
    }

    /** As the system does when a link is opened (a picked search suggestion): a VIEW intent of it, in a new task. */
    private void view(String uri) throws ClassNotFoundException {
        System.out.println("start: the system opens " + uri);
        open(new Intent(Intent.ACTION_VIEW, Uri.parse(uri)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
    }

    /** The system's search asks the app's suggestions for the text (res/xml/searchable.xml); the first row is picked. */
    private String pick(String text) throws Exception {
        Uri uri = Uri.parse("content://com.welvofen.privirel.tv/search/" + SearchManager.SUGGEST_URI_PATH_QUERY);
        CompletableFuture<String> link = CompletableFuture.supplyAsync(() -> {
            try (Cursor rows = RuntimeEnvironment.getApplication().getContentResolver().query(uri, null, " ?", new String[]{text}, null)) {
                String first = null;
                while (rows.moveToNext()) {
                    String data = rows.getString(rows.getColumnIndex(SearchManager.SUGGEST_COLUMN_INTENT_DATA));
                    System.out.println("   suggestion: " + rows.getString(rows.getColumnIndex(SearchManager.SUGGEST_COLUMN_TEXT_1)) + " " + data);
                    if (first == null) first = data;
                }
                return first;
            }
        });
        while (!link.isDone()) shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        return link.get();
    }

    private Activity top() {
        return stack.peek().get();
    }

    /** Runs the main looper while time passes, and starts or closes activities as the app asks. */
    private void settle() throws Exception {
        long ms = Long.getLong("start.settleMs", 3000);
        for (long t = 0; t < ms; t += 50) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(10);
            network();
            // The host keeps the started activities newest first; they open in the order started.
            Deque<Intent> started = new ArrayDeque<>();
            for (Intent next; (next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null; ) {
                started.push(next);
            }
            for (Intent next : started) open(next);
            // Activities under the top that finish (finishAffinity) go away.
            for (Iterator<ActivityController<? extends Activity>> it = stack.iterator(); it.hasNext(); ) {
                ActivityController<? extends Activity> below = it.next();
                if (below != stack.peek() && below.get().isFinishing()) {
                    below.destroy();
                    it.remove();
                }
            }
            while (stack.size() > 1 && top().isFinishing()) {
                stack.pop().pause().stop().destroy();
                stack.peek().restart().resume();
                top().getWindow().getDecorView().getViewRootImpl().windowFocusChanged(true);
            }
            if (stack.size() == 1 && top().isFinishing()) {
                System.out.println("start: the last activity finished");
                return;
            }
        }
    }

    /** As a device does, reports the active network to each network callback the app registers. */
    private void network() {
        ConnectivityManager manager = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class);
        for (ConnectivityManager.NetworkCallback callback : shadowOf(manager).getNetworkCallbacks()) {
            if (networkCallbacks.add(callback)) callback.onAvailable(manager.getActiveNetwork());
        }
    }

    private void press(String key) {
        View root = windows().get(windows().size() - 1);
        if (key.startsWith("text:")) {
            KeyEvent[] events = KeyCharacterMap.load(KeyCharacterMap.VIRTUAL_KEYBOARD)
                    .getEvents(key.substring(5).toCharArray());
            for (KeyEvent event : events) root.dispatchKeyEvent(event);
            return;
        }
        int code = KeyEvent.keyCodeFromString("KEYCODE_DPAD_" + key);
        if (code == KeyEvent.KEYCODE_UNKNOWN) code = KeyEvent.keyCodeFromString("KEYCODE_" + key);
        if (code == KeyEvent.KEYCODE_UNKNOWN) {
            System.out.println("start: unknown key " + key);
            return;
        }
        boolean handled = root.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, code));
        int direction = direction(code);
        View focused = root.findFocus();
        if (!handled && direction != 0 && focused != null) {
            // What the system's view root does with an unhandled D-pad key.
            View next = focused.focusSearch(direction);
            if (next != null) next.requestFocus(direction);
        } else if (!handled && direction != 0) {
            // With nothing focused, the view root gives the window's default focus.
            root.restoreDefaultFocus();
        }
        root.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, code));
    }

    private static int direction(int code) {
        switch (code) {
            case KeyEvent.KEYCODE_DPAD_UP: return View.FOCUS_UP;
            case KeyEvent.KEYCODE_DPAD_DOWN: return View.FOCUS_DOWN;
            case KeyEvent.KEYCODE_DPAD_LEFT: return View.FOCUS_LEFT;
            case KeyEvent.KEYCODE_DPAD_RIGHT: return View.FOCUS_RIGHT;
            default: return 0;
        }
    }

    private static List<View> windows() {
        List<View> views = new ArrayList<>();
        for (View view : WindowManagerGlobal.getInstance().getWindowViews()) {
            if (view.isAttachedToWindow() && view.getVisibility() == View.VISIBLE) views.add(view);
        }
        // As the window manager does: an activity's own window stays under the other windows of its token (such as a
        // dialog shown as the activity started, before its window was added).
        List<View> ordered = new ArrayList<>();
        for (View view : views) {
            int at = ordered.size();
            WindowManager.LayoutParams params = (WindowManager.LayoutParams) view.getLayoutParams();
            if (params.type == WindowManager.LayoutParams.TYPE_BASE_APPLICATION && params.token != null) {
                for (int i = ordered.size() - 1; i >= 0; i--) {
                    if (((WindowManager.LayoutParams) ordered.get(i).getLayoutParams()).token == params.token) at = i;
                }
            }
            ordered.add(at, view);
        }
        return ordered;
    }

    private void report(String after) throws Exception {
        Bitmap bitmap = Bitmap.createBitmap(960, 540, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawColor(Color.BLACK);
        List<String> texts = new ArrayList<>();
        View focused = null;
        for (View window : windows()) {
            int[] at = new int[2];
            window.getLocationOnScreen(at);
            if (window.getLayoutParams() instanceof WindowManager.LayoutParams) {
                // What the window manager does: place a smaller window by its gravity, dim behind it.
                WindowManager.LayoutParams params = (WindowManager.LayoutParams) window.getLayoutParams();
                if (params.gravity != 0) {
                    Rect place = new Rect();
                    Gravity.apply(params.gravity, window.getWidth(), window.getHeight(),
                            new Rect(0, 0, 960, 540), params.x, params.y, place);
                    at[0] = place.left;
                    at[1] = place.top;
                }
                if ((params.flags & WindowManager.LayoutParams.FLAG_DIM_BEHIND) != 0) {
                    canvas.drawColor(Color.argb((int) (params.dimAmount * 255), 0, 0, 0));
                }
            }
            canvas.save();
            canvas.translate(at[0], at[1]);
            window.draw(canvas);
            canvas.restore();
            collectTexts(window, texts);
            if (window.findFocus() != null) focused = window.findFocus();
        }
        File dir = new File("target/start");
        dir.mkdirs();
        File file = new File(dir, "screen-" + shot++ + ".png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("== after " + after + ": " + top().getClass().getSimpleName() + ", " + file);
        System.out.println("   focused: " + describe(focused));
        System.out.println("   texts: " + texts);
    }

    private static void collectTexts(View view, List<String> texts) {
        if (!view.isShown()) return;
        if (view instanceof TextView) {
            CharSequence text = ((TextView) view).getText();
            if (text != null && text.length() > 0) texts.add(text.toString().replace('\n', ' '));
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) collectTexts(group.getChildAt(i), texts);
        }
    }

    private static String describe(View view) {
        if (view == null) return "none";
        String id = "";
        try {
            if (view.getId() != View.NO_ID) id = view.getResources().getResourceEntryName(view.getId());
        } catch (android.content.res.Resources.NotFoundException e) {
            id = String.valueOf(view.getId());
        }
        String text = view instanceof TextView ? " \"" + ((TextView) view).getText() + "\"" : "";
        return view.getClass().getSimpleName() + (id.isEmpty() ? "" : " #" + id) + text;
    }
}
