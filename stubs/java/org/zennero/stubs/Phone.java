/*
 * Stand-in for a phone's launcher and screen: it starts Main under Robolectric as the launcher
 * would, and then acts as the person holding the phone. It taps views and dialog items by their
 * text, types into fields by their hint ("" for a field without one), chooses in drop-down lists,
 * answers document pickers with files, confirms the device credential, answers permission
 * dialogs, presses Home and lets time pass on the phone's clock. Child activities that Main starts
 * (Observations) are started the way Android would, and their results are handed back; services
 * that the app starts are created, started and destroyed as Android would, and their
 * notifications' actions can be tapped. Run from the command line (see README), it reads one
 * command a line from its arguments and then standard input, prints the texts on the screen and
 * saves a PNG screenshot.
 */
package org.zennero.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import org.zennero.pilot.Main;

@RunWith(RobolectricTestRunner.class)
public class Phone {
    public ActivityController<Main> main;
    /** Activities above Main, newest last. */
    final List<ActivityController<? extends Activity>> children = new ArrayList<>();
    /** The app's running services by class name, and the last start's id. */
    final Map<String, ServiceController<? extends Service>> services = new HashMap<>();
    int startId;

    /** Starts Main as the launcher does and lets its first screen settle. */
    public Phone start() {
        return start(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER));
    }

    public Phone start(Intent intent) {
        // A new phone process holds no hub yet; Robolectric keeps statics between tests.
        try {
            java.lang.reflect.Field hub = Class.forName("org.zennero.pilot.PeerHub").getDeclaredField("instance");
            hub.setAccessible(true);
            hub.set(null, null);
        } catch (ReflectiveOperationException e) { throw new IllegalStateException(e); }
        main = Robolectric.buildActivity(Main.class, intent.setClassName("org.zennero.pilot", "org.zennero.pilot.Main")).setup();
        return idle(0);
    }

    public Activity top() {
        return topController().get();
    }

    ActivityController<? extends Activity> topController() {
        return children.isEmpty() ? main : children.get(children.size() - 1);
    }

    /** Lets time pass on the phone: background threads run in real time, the main looper follows. */
    public Phone idle(long millis) {
        long end = System.currentTimeMillis() + millis;
        do {
            ShadowLooper.idleMainLooper(20, TimeUnit.MILLISECONDS);
            follow();
            if (System.currentTimeMillis() < end) sleep(20);
        } while (System.currentTimeMillis() < end);
        return this;
    }

    /** Waits up to ten seconds until the screen shows the text. */
    public Phone await(String text) {
        for (int i = 0; i < 500 && !texts().contains(text); i++) idle(20);
        if (!texts().contains(text)) throw new AssertionError("\"" + text + "\" not shown in " + texts());
        return this;
    }

    static void sleep(long millis) {
        try { Thread.sleep(millis); } catch (InterruptedException e) { Thread.currentThread().interrupt(); }
    }

    /** Starts the activities that Main asked for, and hands finished ones' results back. */
    void follow() {
        Activity top = top();
        ShadowActivity.IntentForResult next = shadowOf(top).peekNextStartedActivityForResult();
        if (next != null && next.intent.getComponent() != null
                && "org.zennero.pilot".equals(next.intent.getComponent().getPackageName())) {
            shadowOf(top).getNextStartedActivityForResult();
            try {
                @SuppressWarnings("unchecked")
                Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(next.intent.getComponent().getClassName());
                main.pause().stop();
                children.add(Robolectric.buildActivity(type, next.intent).setup());
            } catch (ClassNotFoundException e) { throw new IllegalStateException(e); }
        }
        if (!children.isEmpty() && top().isFinishing()) {
            ActivityController<? extends Activity> child = children.remove(children.size() - 1);
            ShadowActivity shadow = shadowOf(child.get());
            child.pause().stop().destroy();
            main.start().resume();
            shadowOf(top()).receiveResult(new Intent().setClassName("org.zennero.pilot", child.get().getClass().getName()),
                    shadow.getResultCode(), shadow.getResultIntent());
        }
        services();
    }

    /** Creates and starts the services the app started, and destroys those stopped or done. */
    void services() {
        ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());
        for (Intent start; (start = app.getNextStartedService()) != null; ) {
            if (start.getComponent() == null || !"org.zennero.pilot".equals(start.getComponent().getPackageName())) continue;
            Intent intent = start;
            services.computeIfAbsent(intent.getComponent().getClassName(), name -> {
                try { return Robolectric.buildService(Class.forName(name).asSubclass(Service.class), intent).create(); }
                catch (ClassNotFoundException e) { throw new IllegalStateException(e); }
            }).withIntent(intent).startCommand(0, ++startId);
        }
        for (Intent stop; (stop = app.getNextStoppedService()) != null; ) {
            ServiceController<? extends Service> stopped = stop.getComponent() == null ? null : services.remove(stop.getComponent().getClassName());
            if (stopped != null) stopped.destroy();
        }
        services.values().removeIf(service -> {
            if (!shadowOf(service.get()).isStoppedBySelf()) return false;
            service.destroy();
            return true;
        });
    }

    static List<Notification> showing() {
        return shadowOf(RuntimeEnvironment.getApplication().getSystemService(NotificationManager.class)).getAllNotifications();
    }

    static Notification.Action[] actions(Notification n) {
        return n.actions == null ? new Notification.Action[0] : n.actions;
    }

    /** The notifications showing, each as "Notification: TITLE · TEXT" and then its action titles. */
    public List<String> notifications() {
        List<String> out = new ArrayList<>();
        for (Notification n : showing()) {
            out.add("Notification: " + n.extras.getCharSequence(Notification.EXTRA_TITLE) + " · " + n.extras.getCharSequence(Notification.EXTRA_TEXT));
            for (Notification.Action action : actions(n)) out.add(action.title.toString());
        }
        return out;
    }

    /** Taps the action of a showing notification whose title is given; false when there is none. */
    boolean tapNotification(String title) {
        for (Notification n : showing()) for (Notification.Action action : actions(n))
            if (title.contentEquals(action.title)) {
                try { action.actionIntent.send(); } catch (PendingIntent.CanceledException e) { throw new IllegalStateException(e); }
                return true;
            }
        return false;
    }

    Dialog dialog() {
        Dialog d = ShadowDialog.getLatestDialog();
        return d != null && d.isShowing() ? d : null;
    }

    /** Taps the view (or image button, by its description) or dialog item whose text is given, in the open dialog first. */
    public Phone tap(String text) {
        Dialog d = dialog();
        View found = d == null ? null : find(d.getWindow().getDecorView(), text, false);
        if (d != null && found == null && d instanceof AlertDialog alert) {
            ListView list = alert.getListView();
            for (int i = 0; list != null && i < list.getAdapter().getCount(); i++) {
                if (text.equals(String.valueOf(list.getAdapter().getItem(i)))) {
                    list.performItemClick(list.getAdapter().getView(i, null, list), i, list.getAdapter().getItemId(i));
                    return idle(0);
                }
            }
        }
        if (found == null) found = find(top().getWindow().getDecorView(), text, false);
        if (found == null && tapNotification(text)) return idle(0);
        if (found == null) throw new AssertionError("No \"" + text + "\" to tap in " + texts());
        if (!found.isEnabled()) throw new AssertionError("\"" + text + "\" is disabled");
        found.performClick();
        return idle(0);
    }

    /** Types into the field whose hint is given. */
    public Phone type(String hint, String text) {
        Dialog d = dialog();
        View found = d == null ? null : find(d.getWindow().getDecorView(), hint, true);
        if (found == null) found = find(top().getWindow().getDecorView(), hint, true);
        if (found == null) throw new AssertionError("No field \"" + hint + "\" in " + texts());
        ((EditText) found).setText(text);
        return idle(0);
    }

    /** Chooses the item in the drop-down list (Spinner) that now shows the text given. */
    public Phone choose(String shown, String item) {
        View found = find(top().getWindow().getDecorView(), shown, false);
        if (found == null || !(found.getParent() instanceof Spinner list)) throw new AssertionError("No list showing \"" + shown + "\" in " + texts());
        for (int i = 0; i < list.getCount(); i++) if (item.equals(String.valueOf(list.getItemAtPosition(i)))) { list.setSelection(i); return idle(0); }
        throw new AssertionError("No \"" + item + "\" in the list");
    }

    static View find(View v, String text, boolean hint) {
        // A dialog's list items are tapped through its adapter (see tap), not as plain views.
        if (v.getVisibility() != View.VISIBLE || v instanceof ListView) return null;
        if (v instanceof TextView t && (hint ? v instanceof EditText && text.contentEquals(t.getHint() == null ? "" : t.getHint())
                : text.contentEquals(t.getText())) || !hint && v.getContentDescription() != null
                && !(v instanceof TextView) && text.contentEquals(v.getContentDescription())) return v;
        if (v instanceof ViewGroup g) for (int i = 0; i < g.getChildCount(); i++) {
            View hit = find(g.getChildAt(i), text, hint);
            if (hit != null) return hit;
        }
        return null;
    }

    /** Everything readable on the screen, dialog last: texts, and fields as "hint: value". */
    public List<String> texts() {
        List<String> out = new ArrayList<>();
        collect(top().getWindow().getDecorView(), out);
        Dialog d = dialog();
        if (d != null) {
            collect(d.getWindow().getDecorView(), out);
            if (d instanceof AlertDialog alert && alert.getListView() != null)
                for (int i = 0; i < alert.getListView().getAdapter().getCount(); i++)
                    out.add(String.valueOf(alert.getListView().getAdapter().getItem(i)));
        }
        return out;
    }

    static void collect(View v, List<String> out) {
        if (v.getVisibility() != View.VISIBLE || v instanceof ListView) return;
        if (v instanceof EditText t) out.add((t.getHint() == null ? "" : t.getHint() + ": ") + t.getText());
        else if (v instanceof TextView t && t.getText().length() > 0) out.add(t.getText().toString());
        if (v instanceof ViewGroup g) for (int i = 0; i < g.getChildCount(); i++) collect(g.getChildAt(i), out);
    }

    /** Answers the document picker or other activity that the top screen is waiting on. */
    public Phone answer(int resultCode, Intent data) {
        Activity top = top();
        ShadowActivity.IntentForResult asked = shadowOf(top).getNextStartedActivityForResult();
        if (asked == null) throw new AssertionError("Nothing is waiting for a result");
        shadowOf(top).receiveResult(asked.intent, resultCode, data);
        return idle(0);
    }

    /** Picks a file in the document picker that the top screen opened. */
    public Phone pick(File file) {
        return answer(Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
    }

    /** Answers the permission dialog the top screen opened, as the system dialog does: grants or refuses, then hands the result back. */
    public Phone permit(boolean allow) {
        ShadowActivity.IntentForResult asked = shadowOf(top()).peekNextStartedActivityForResult();
        if (asked == null || !PackageManager.ACTION_REQUEST_PERMISSIONS.equals(asked.intent.getAction())) throw new AssertionError("No permission dialog is open");
        shadowOf(top()).getNextStartedActivityForResult();
        String[] names = asked.intent.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES);
        ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());
        if (allow) app.grantPermissions(names);
        else app.denyPermissions(names);
        int[] results = new int[names.length];
        Arrays.fill(results, allow ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED);
        shadowOf(top()).internalCallDispatchActivityResult("@android:requestPermissions:", asked.requestCode, Activity.RESULT_OK,
                new Intent().putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, names).putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, results));
        return idle(0);
    }

    /** The person presses Home, and later comes back to the app. */
    public Phone home() {
        topController().userLeaving().pause().stop();
        idle(0);
        topController().start().resume();
        return idle(0);
    }

    public Phone back() {
        if (dialog() != null) dialog().dismiss();
        else top().onBackPressed();
        return idle(0);
    }

    /** Opens a link with the app, as the browser would. */
    public Phone link(String url) {
        main.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
        return idle(0);
    }

    /** Draws the screen, and the open dialog over it, into a PNG file. */
    public Phone screenshot(File file) throws Exception {
        View root = top().getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        root.draw(canvas);
        Dialog d = dialog();
        if (d != null) {
            View over = d.getWindow().getDecorView();
            canvas.save();
            canvas.translate((root.getWidth() - over.getWidth()) / 2f, (root.getHeight() - over.getHeight()) / 2f);
            over.draw(canvas);
            canvas.restore();
        }
        file.getAbsoluteFile().getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) { bitmap.compress(Bitmap.CompressFormat.PNG, 100, out); }
        return this;
    }

    /** The text the app last handed to the system's share chooser, which the person sends on; null when none. */
    public String shared() {
        Intent sent = shadowOf(top()).getNextStartedActivity();
        Intent inner = sent == null || !Intent.ACTION_CHOOSER.equals(sent.getAction()) ? null : sent.getParcelableExtra(Intent.EXTRA_INTENT);
        return inner == null ? null : inner.getStringExtra(Intent.EXTRA_TEXT);
    }

    /** Runs one command line; see README for the commands. */
    public void command(String line) throws Exception {
        String[] words = line.trim().split(" ", 2);
        String rest = words.length > 1 ? words[1] : "";
        switch (words[0]) {
            case "tap" -> tap(rest);
            case "type" -> type(rest.substring(0, rest.indexOf('=')), rest.substring(rest.indexOf('=') + 1));
            case "choose" -> choose(rest.substring(0, rest.indexOf('=')), rest.substring(rest.indexOf('=') + 1));
            case "wait" -> idle((long) (Double.parseDouble(rest) * 1000));
            case "await" -> await(rest);
            case "pick" -> pick(new File(rest));
            case "cancel" -> answer(Activity.RESULT_CANCELED, null);
            case "confirm" -> answer(Activity.RESULT_OK, null);
            case "link" -> link(rest);
            case "allow" -> permit(true);
            case "deny" -> permit(false);
            case "home" -> home();
            case "back" -> back();
            case "shot" -> screenshot(new File(rest));
            case "show" -> {
                List<String> screen = texts();
                screen.addAll(notifications());
                String shared = shared();
                if (shared != null) screen.add("Shared: " + shared);
                System.out.println(String.join("\n", screen));
            }
            case "", "#", "input" -> { }
            default -> System.out.println("Unknown command: " + words[0]);
        }
        System.out.flush();
    }

    /** Runs a command; one that fails is reported on a line starting "! " and the phone goes on. */
    void attempt(String line) {
        try { command(line); } catch (Throwable problem) { System.out.println("! " + problem.getMessage()); }
    }

    @Test public void run() throws Exception {
        start();
        for (String line : System.getProperty("phone.script", "").split(";")) attempt(line);
        // "input" as the last command goes on with commands from standard input until "quit".
        if (System.getProperty("phone.script", "").trim().endsWith("input")) {
            BufferedReader input = new BufferedReader(new InputStreamReader(System.in));
            for (String line; (line = input.readLine()) != null && !line.equals("quit"); ) {
                attempt(line);
                System.out.println("--");
                System.out.flush();
            }
        }
        screenshot(new File(System.getProperty("phone.screenshot", "target/screen.png")));
        System.out.println(String.join("\n", texts()));
    }

    public static void main(String[] args) {
        System.setProperty("phone.script", String.join(" ", args));
        Result result = new JUnitCore().run(Phone.class);
        result.getFailures().forEach(f -> System.err.println(f.getTrace()));
        System.exit(result.wasSuccessful() ? 0 : 1);
    }
}
