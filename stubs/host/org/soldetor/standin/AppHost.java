/*
 * Keeps the app's activities in a list used as the back stack. Each Entry holds its Robolectric
 * controller, the caller that gets its result, and whether it is resumed or stopped. Every command
 * ends in settle(), which idles the main looper, opens what the instrumentation recorded as
 * started and removes finishing activities, repeating while anything changed. report() then prints
 * views, dialogs, new toasts, clipboard changes and noted events.
 */
package org.soldetor.standin;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;
import android.text.method.PasswordTransformationMethod;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowInstrumentation;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.util.ReflectionHelpers;

/**
 * The Android host for the start and the end-to-end tests, on Robolectric: it runs the app's
 * activities as one task the way the system would. An activity that an activity starts comes to
 * the front (with CLEAR_TOP, SINGLE_TOP and CLEAR_TASK honoured), only the bottom one is the
 * task's root, finish() returns to the one below and hands it the result, and an intent for
 * outside the app is reported, the document picker waiting for {@code pick}. {@link #run}
 * carries out one command of the start and returns the screen as text.
 */
public final class AppHost {
    private static final int TEXT_LIMIT = 400;

    private final Application app = RuntimeEnvironment.getApplication();
    private final List<Entry> stack = new ArrayList<>();
    private final StringBuilder events = new StringBuilder();
    private Entry pickerCaller;
    private int pickerRequestCode;
    private int toastsSeen;
    private String clipSeen = "";

    private static final class Entry {
        final ActivityController<? extends Activity> controller;
        final Activity activity;
        final Entry caller;
        final int requestCode;
        boolean resumed = true;
        boolean stopped;

        Entry(ActivityController<? extends Activity> controller, Entry caller, int requestCode) {
            this.controller = controller;
            this.activity = controller.get();
            this.caller = caller;
            this.requestCode = requestCode;
        }
    }

    /** The device the app runs on: online through Wi-Fi, as the loopback server stand-in needs. */
    public AppHost() {
        ConnectivityManager connectivity = app.getSystemService(ConnectivityManager.class);
        NetworkCapabilities capabilities = ShadowNetworkCapabilities.newInstance();
        shadowOf(capabilities).addTransportType(NetworkCapabilities.TRANSPORT_WIFI);
        shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);
        shadowOf(connectivity).setNetworkCapabilities(connectivity.getActiveNetwork(), capabilities);
    }

    /** The activity in front, or null once the task is empty. */
    public Activity top() {
        return stack.isEmpty() ? null : stack.get(stack.size() - 1).activity;
    }

    /**
     * The user opens the app from the launcher: what is open is closed, as after the app was
     * left, and the manifest's launcher activity starts as a new task.
     */
    public String launch() {
        while (!stack.isEmpty()) remove(stack.size() - 1);
        // Everything was destroyed just above, so the launcher activity always starts fresh here,
        // whereas Android brings a task that still exists forward with its activities as they
        // were.
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        if (intent == null) throw new IllegalStateException("the manifest names no launcher activity");
        open(intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK), -1, null);
        settle();
        return report();
    }

    /** Carries out one command line of the start and returns the screen after it. */
    public String run(String line) {
        String[] words = line.trim().split("\\s+", 2);
        String rest = words.length > 1 ? words[1].trim() : "";
        switch (words[0]) {
            case "launch":
                return launch();
            case "type": {
                String[] args = rest.split("\\s+", 2);
                View view = find(args[0]);
                if (view instanceof EditText) {
                    view.requestFocus();
                    ((EditText) view).setText(args.length > 1 ? args[1] : "");
                    ((EditText) view).setSelection(((EditText) view).length());
                } else if (view != null) {
                    note("not a text field: " + args[0]);
                }
                break;
            }
            case "click":
            case "longclick": {
                View view = find(rest);
                if (view != null) click(view, words[0].equals("longclick"));
                break;
            }
            case "key": {
                String[] args = rest.split("\\s+");
                int code = KeyEvent.keyCodeFromString(args[0].startsWith("KEYCODE_") ? args[0] : "KEYCODE_" + args[0]);
                if (code == KeyEvent.KEYCODE_UNKNOWN) {
                    note("unknown key: " + args[0]);
                } else {
                    key(code, args.length > 1 && args[1].equals("long"));
                }
                break;
            }
            case "back":
                key(KeyEvent.KEYCODE_BACK, false);
                break;
            case "wait":
                runFor(Long.parseLong(rest));
                break;
            case "pick":
                pick(new File(rest));
                break;
            case "shot":
                shot(new File(rest));
                break;
            default:
                note("unknown command: " + words[0]
                        + " (type, click, longclick, key, back, wait, pick, shot, launch, quit)");
        }
        settle();
        return report();
    }

    /** Runs the main looper, its clock following real time, until the condition holds or time is up. */
    public boolean waitFor(BooleanSupplier condition, long timeoutMs) {
        long end = System.currentTimeMillis() + timeoutMs;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() >= end) return false;
            runFor(20);
        }
        return true;
    }

    /** The main looper and its clock run while {@code ms} of real time pass. */
    public void runFor(long ms) {
        long start = System.currentTimeMillis();
        long advanced = 0;
        while (advanced < ms) {
            try {
                Thread.sleep(Math.min(10, ms - advanced));
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return;
            }
            long due = Math.min(ms, System.currentTimeMillis() - start);
            shadowOf(Looper.getMainLooper()).idleFor(due - advanced, TimeUnit.MILLISECONDS);
            advanced = due;
            settle();
        }
    }

    /** Closes every activity, top first. */
    public void close() {
        while (!stack.isEmpty()) remove(stack.size() - 1);
    }

    // ---- the task

    /** Runs what is due on the main looper, then brings up started activities and drops finished ones. */
    private void settle() {
        for (int round = 0; round < 50; round++) {
            shadowOf(Looper.getMainLooper()).idle();
            boolean changed = false;
            IntentForResult started;
            while ((started = ReflectionHelpers.callInstanceMethod(instrumentation(),
                    "getNextStartedActivityForResult")) != null) {
                open(started.intent, started.requestCode, stack.isEmpty() ? null : stack.get(stack.size() - 1));
                changed = true;
            }
            for (int i = stack.size() - 1; i >= 0; i--) {
                if (stack.get(i).activity.isFinishing()) {
                    remove(i);
                    changed = true;
                }
            }
            if (!changed) return;
        }
    }

    private static ShadowInstrumentation instrumentation() {
        return Shadow.extract(ShadowInstrumentation.getInstrumentation());
    }

    private void open(Intent intent, int requestCode, Entry caller) {
        ComponentName component = intent.getComponent();
        if (component == null) {
            ResolveInfo info = app.getPackageManager().resolveActivity(intent, 0);
            if (info != null && info.activityInfo != null) {
                component = new ComponentName(info.activityInfo.packageName, info.activityInfo.name);
            }
        }
        // An intent that does not resolve to this app's package starts nothing here and is only
        // noted; on a device it would open another app's activity.
        if (component == null || !component.getPackageName().equals(app.getPackageName())) {
            outside(intent, requestCode, caller);
            return;
        }
        Class<? extends Activity> type;
        try {
            type = Class.forName(component.getClassName(), true, app.getClassLoader()).asSubclass(Activity.class);
        } catch (ClassNotFoundException e) {
            note("no such activity: " + component.getClassName());
            return;
        }
        int flags = intent.getFlags();
        boolean singleTop = (flags & Intent.FLAG_ACTIVITY_SINGLE_TOP) != 0;
        if ((flags & Intent.FLAG_ACTIVITY_NEW_TASK) != 0 && (flags & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0) {
            while (!stack.isEmpty()) remove(stack.size() - 1);
        } else if ((flags & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0) {
            int found = -1;
            for (int i = 0; i < stack.size(); i++) {
                if (stack.get(i).activity.getClass() == type && !stack.get(i).activity.isFinishing()) found = i;
            }
            if (found >= 0) {
                while (stack.size() > found + 1) remove(stack.size() - 1);
                if (singleTop) {
                    newIntent(stack.get(found), intent);
                    return;
                }
                remove(found);
            }
        } else if (singleTop && top() != null && top().getClass() == type && !top().isFinishing()) {
            newIntent(stack.get(stack.size() - 1), intent);
            return;
        }
        Entry below = stack.isEmpty() ? null : stack.get(stack.size() - 1);
        if (below != null && below.resumed) {
            below.controller.pause();
            below.resumed = false;
        }
        Entry entry = new Entry(Robolectric.buildActivity(type, intent), caller, requestCode);
        shadowOf(entry.activity).setIsTaskRoot(below == null);
        stack.add(entry);
        entry.controller.create().start().postCreate(null).resume();
        showFocused(entry.activity);
        entry.controller.visible().topActivityResumed(true).windowFocusChanged(true);
        if (below != null && !below.stopped) {
            below.controller.windowFocusChanged(false).saveInstanceState(new Bundle()).stop();
            below.stopped = true;
        }
    }

    /**
     * Adds the window and gives it focus before the main looper runs again, as a device shows an
     * activity's first frame before a reply from the network arrives; Robolectric's visible() runs
     * the looper before focus is given.
     */
    private static void showFocused(Activity activity) {
        activity.getWindow().getAttributes().type = WindowManager.LayoutParams.TYPE_BASE_APPLICATION;
        ReflectionHelpers.setField(activity, "mDecor", activity.getWindow().getDecorView());
        ReflectionHelpers.callInstanceMethod(activity, "makeVisible");
        Object root = activity.getWindow().getDecorView().getParent();
        ReflectionHelpers.callInstanceMethod(root, "windowFocusChanged", ReflectionHelpers.ClassParameter.from(boolean.class, true));
        ReflectionHelpers.callInstanceMethod(root, "handleWindowFocusChanged");
    }

    private void newIntent(Entry entry, Intent intent) {
        if (entry.stopped) {
            entry.controller.restart();
            entry.stopped = false;
        }
        entry.controller.newIntent(intent);
        bringToFront(entry);
    }

    private void bringToFront(Entry entry) {
        if (entry.stopped) {
            entry.controller.restart();
            entry.stopped = false;
        }
        if (!entry.resumed) {
            entry.controller.resume().windowFocusChanged(true);
            entry.resumed = true;
        }
    }

    /** Takes an activity off the task: paused, its result handed back, the one below resumed, then destroyed. */
    private void remove(int index) {
        Entry entry = stack.remove(index);
        if (index == 0 && !stack.isEmpty()) shadowOf(stack.get(0).activity).setIsTaskRoot(true);
        if (entry.resumed) {
            entry.controller.pause();
            entry.resumed = false;
        }
        if (entry.requestCode >= 0 && stack.contains(entry.caller) && entry.activity.isFinishing()) {
            shadowOf(entry.caller.activity).callOnActivityResult(entry.requestCode,
                    shadowOf(entry.activity).getResultCode(), shadowOf(entry.activity).getResultIntent());
        }
        if (index == stack.size() && !stack.isEmpty()) bringToFront(stack.get(stack.size() - 1));
        if (!entry.stopped) {
            entry.controller.windowFocusChanged(false).stop();
            entry.stopped = true;
        }
        entry.controller.destroy();
        if (pickerCaller == entry) pickerCaller = null;
    }

    private void outside(Intent intent, int requestCode, Entry caller) {
        Intent inner = intent;
        if (Intent.ACTION_CHOOSER.equals(intent.getAction()) && intent.getParcelableExtra(Intent.EXTRA_INTENT) != null) {
            inner = intent.getParcelableExtra(Intent.EXTRA_INTENT);
        }
        note("intent " + describe(intent));
        String action = inner.getAction();
        if (requestCode >= 0 && caller != null
                && (Intent.ACTION_OPEN_DOCUMENT.equals(action) || Intent.ACTION_GET_CONTENT.equals(action))) {
            pickerCaller = caller;
            pickerRequestCode = requestCode;
            note("document picker waiting: pick <file>");
        }
    }

    private static String describe(Intent intent) {
        StringBuilder out = new StringBuilder(String.valueOf(intent.getAction()));
        if (intent.getData() != null) out.append(" data=").append(intent.getData());
        if (intent.getType() != null) out.append(" type=").append(intent.getType());
        Bundle extras = intent.getExtras();
        if (extras != null) {
            for (String key : extras.keySet()) {
                Object value = extras.get(key);
                if (value instanceof Intent) {
                    out.append(" ").append(key).append("=[").append(describe((Intent) value)).append("]");
                } else if (value instanceof CharSequence) {
                    out.append(" ").append(key).append("=").append(quote(value.toString()));
                }
            }
        }
        return out.toString();
    }

    // ---- input

    private void pick(File file) {
        if (pickerCaller == null || !stack.contains(pickerCaller)) {
            note("no document picker is waiting");
            return;
        }
        if (!file.isFile()) {
            note("no such file: " + file);
            return;
        }
        // The chosen file comes back as a file: URI whose stream is registered on the shadow
        // resolver, whereas Android's document picker returns a content: URI.
        Uri uri = Uri.fromFile(file.getAbsoluteFile());
        shadowOf(app.getContentResolver()).registerInputStreamSupplier(uri, () -> {
            try {
                return new FileInputStream(file);
            } catch (FileNotFoundException e) {
                throw new IllegalStateException(e);
            }
        });
        Entry caller = pickerCaller;
        pickerCaller = null;
        shadowOf(caller.activity).callOnActivityResult(pickerRequestCode, Activity.RESULT_OK,
                new Intent().setData(uri).addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION));
    }

    /** Clicks a view, or the nearest clickable view or list row that holds it. */
    private void click(View view, boolean longClick) {
        for (View v = view; v != null; v = v.getParent() instanceof View ? (View) v.getParent() : null) {
            if (!v.isEnabled()) {
                note("disabled: " + name(v));
                return;
            }
            if (longClick ? v.isLongClickable() : v.isClickable()) {
                if (longClick) v.performLongClick(); else v.performClick();
                return;
            }
            if (v.getParent() instanceof AdapterView) {
                AdapterView<?> list = (AdapterView<?>) v.getParent();
                int position = list.getPositionForView(v);
                long id = list.getItemIdAtPosition(position);
                if (!longClick) {
                    list.performItemClick(v, position, id);
                } else if (list.getOnItemLongClickListener() != null) {
                    list.getOnItemLongClickListener().onItemLongClick(list, v, position, id);
                }
                return;
            }
        }
        note("nothing to " + (longClick ? "long-click" : "click") + " at " + name(view));
    }

    /**
     * A key press to the dialog in front or the activity, as from a remote. A held key repeats
     * after the long-press timeout, as Android does; a direction key nobody takes moves the focus.
     */
    private void key(int code, boolean held) {
        long down = SystemClock.uptimeMillis();
        boolean handled = dispatch(new KeyEvent(down, down, KeyEvent.ACTION_DOWN, code, 0));
        if (held) {
            runFor(500);
            // A held key here repeats exactly ten times, 50 ms apart, and is then released; on a
            // device repeats go on until the key is let go.
            for (int repeat = 1; repeat <= 10; repeat++) {
                dispatch(new KeyEvent(down, SystemClock.uptimeMillis(), KeyEvent.ACTION_DOWN, code, repeat,
                        0, -1, 0, repeat == 1 ? KeyEvent.FLAG_LONG_PRESS : 0));
                runFor(50);
            }
        }
        handled |= dispatch(new KeyEvent(down, SystemClock.uptimeMillis(), KeyEvent.ACTION_UP, code, 0));
        // Focus moves at most once per press, after the key is released, whereas Android moves it
        // on each unhandled key down, repeats included.
        int direction = focusDirection(code);
        View root = keyWindow();
        if (!handled && direction != 0 && root != null) {
            View focused = root.findFocus();
            View next = focused == null ? null : focused.focusSearch(direction);
            if (focused == null) root.restoreDefaultFocus();
            else if (next != null) next.requestFocus(direction);
        }
    }

    private boolean dispatch(KeyEvent event) {
        Dialog dialog = frontDialog();
        if (dialog != null) return dialog.dispatchKeyEvent(event);
        Activity top = top();
        return top != null && top.dispatchKeyEvent(event);
    }

    private static int focusDirection(int code) {
        switch (code) {
            case KeyEvent.KEYCODE_DPAD_UP: return View.FOCUS_UP;
            case KeyEvent.KEYCODE_DPAD_DOWN: return View.FOCUS_DOWN;
            case KeyEvent.KEYCODE_DPAD_LEFT: return View.FOCUS_LEFT;
            case KeyEvent.KEYCODE_DPAD_RIGHT: return View.FOCUS_RIGHT;
            default: return 0;
        }
    }

    // ---- what is shown

    private List<Dialog> dialogs() {
        List<Dialog> shown = new ArrayList<>();
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            // A dialog shown again is listed again; its last showing counts.
            shown.remove(dialog);
            if (dialog.isShowing() && top() != null && activityOf(dialog.getContext()) == top()) shown.add(dialog);
        }
        return shown;
    }

    private Dialog frontDialog() {
        List<Dialog> shown = dialogs();
        return shown.isEmpty() ? null : shown.get(shown.size() - 1);
    }

    private static Activity activityOf(Context context) {
        while (context instanceof ContextWrapper && !(context instanceof Activity)) {
            context = ((ContextWrapper) context).getBaseContext();
        }
        return context instanceof Activity ? (Activity) context : null;
    }

    private View keyWindow() {
        Dialog dialog = frontDialog();
        if (dialog != null) return dialog.getWindow().getDecorView();
        return top() == null ? null : top().getWindow().getDecorView();
    }

    /** A view of the activity in front by id, also where it stands in one of its dialogs, shown or hidden. */
    public View findView(int id) {
        List<Dialog> made = ShadowDialog.getShownDialogs();
        for (int i = made.size() - 1; i >= 0 && top() != null; i--) {
            View view = activityOf(made.get(i).getContext()) == top() ? made.get(i).findViewById(id) : null;
            if (view != null) return view;
        }
        return top() == null ? null : top().findViewById(id);
    }

    /** The window that takes input: a showing dialog, as it is modal, else the activity. */
    private View inputRoot() {
        Dialog dialog = frontDialog();
        if (dialog != null) return dialog.getWindow().getDecorView();
        return top() == null ? null : top().findViewById(android.R.id.content);
    }

    /** A view by id name (the app's, then Android's), or by "visible text" or content description. */
    private View find(String target) {
        boolean quoted = target.length() > 1 && target.startsWith("\"") && target.endsWith("\"");
        String text = quoted ? target.substring(1, target.length() - 1) : target;
        View root = inputRoot();
        if (root != null && !quoted) {
            for (String pkg : new String[]{app.getPackageName(), "android"}) {
                int id = app.getResources().getIdentifier(text, "id", pkg);
                View view = id == 0 ? null : root.findViewById(id);
                if (view != null && view.isShown()) return view;
            }
        }
        for (boolean exact : new boolean[]{true, false}) {
            View view = root == null ? null : findText(root, text, exact);
            if (view != null) return view;
        }
        note("no view: " + target);
        return null;
    }

    private static View findText(View view, String text, boolean exact) {
        if (!view.isShown()) return null;
        String shown = shownText(view);
        if (shown != null && (exact ? shown.trim().equals(text)
                : shown.toLowerCase().contains(text.toLowerCase()))) {
            return view;
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                View found = findText(group.getChildAt(i), text, exact);
                if (found != null) return found;
            }
        }
        return null;
    }

    private static String shownText(View view) {
        if (view instanceof TextView) {
            CharSequence text = ((TextView) view).getText();
            return text == null || text.length() == 0 ? null : text.toString();
        }
        if (!(view instanceof ViewGroup) && view.getContentDescription() != null) {
            return view.getContentDescription().toString();
        }
        return null;
    }

    /** The screen: activity, views, dialogs, then what happened since the last report. */
    public String report() {
        StringBuilder out = new StringBuilder();
        Activity top = top();
        out.append("== ").append(top == null ? "(no activity: the app is closed)" : top.getClass().getSimpleName()).append('\n');
        if (top != null) {
            listViews(top.findViewById(android.R.id.content), "", out);
            for (Dialog dialog : dialogs()) {
                out.append("dialog ").append(simpleName(dialog.getClass())).append('\n');
                listViews(dialog.getWindow().getDecorView(), "  ", out);
            }
        }
        List<Toast> toasts = shadowOf(app).getShownToasts();
        for (; toastsSeen < toasts.size(); toastsSeen++) {
            String text = ReflectionHelpers.getField(Shadow.extract(toasts.get(toastsSeen)), "text");
            out.append("toast ").append(quote(String.valueOf(text))).append('\n');
        }
        ClipData clip = app.getSystemService(ClipboardManager.class).getPrimaryClip();
        String clipText = clip == null || clip.getItemCount() == 0
                ? "" : String.valueOf(clip.getItemAt(0).coerceToText(app));
        if (!clipText.equals(clipSeen)) {
            clipSeen = clipText;
            out.append("clipboard ").append(quote(clipText)).append('\n');
        }
        out.append(events);
        events.setLength(0);
        return out.toString();
    }

    private void listViews(View view, String indent, StringBuilder out) {
        if (view == null || !view.isShown()) return;
        String text = shownText(view);
        if (view instanceof TextView && ((TextView) view).getTransformationMethod() instanceof PasswordTransformationMethod
                && text != null) {
            text = "\u2022".repeat(text.length());
        }
        boolean hasId = view.getId() != View.NO_ID && idName(view) != null;
        if (hasId || text != null || view instanceof EditText) {
            out.append(indent).append(hasId ? idName(view) : "-").append(' ').append(simpleName(view.getClass()));
            if (text != null) out.append(' ').append(quote(text));
            if (view instanceof EditText && text == null && ((EditText) view).getHint() != null) {
                out.append(" hint=").append(quote(((EditText) view).getHint().toString()));
            }
            if (view instanceof CompoundButton) out.append(((CompoundButton) view).isChecked() ? " [x]" : " [ ]");
            if (view instanceof ProgressBar && !((ProgressBar) view).isIndeterminate()) {
                out.append(" [").append(((ProgressBar) view).getProgress()).append('/')
                        .append(((ProgressBar) view).getMax()).append(']');
            }
            if (!view.isEnabled()) out.append(" (disabled)");
            if (view.isFocused()) out.append(" (focused)");
            out.append('\n');
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) listViews(group.getChildAt(i), indent, out);
        }
    }

    private String idName(View view) {
        if (view.getId() >>> 24 == 0) return null;  // made in code, not a resource
        try {
            String pkg = view.getResources().getResourcePackageName(view.getId());
            String name = view.getResources().getResourceEntryName(view.getId());
            // Android's own ids are named only where they carry text, as a dialog's buttons do.
            return pkg.equals(app.getPackageName()) || shownText(view) != null ? name : null;
        } catch (RuntimeException notAResource) {
            return null;
        }
    }

    private String name(View view) {
        String id = view.getId() == View.NO_ID ? null : idName(view);
        return id != null ? id : simpleName(view.getClass());
    }

    private static String simpleName(Class<?> type) {
        while (type.getSimpleName().isEmpty()) type = type.getSuperclass();
        return type.getSimpleName();
    }

    /** Quoted on one line; long text keeps its start and its end. */
    private static String quote(String text) {
        String flat = text.replace("\\", "\\\\").replace("\n", "\\n").replace("\"", "\\\"");
        if (flat.length() > TEXT_LIMIT) {
            flat = flat.substring(0, 150) + " \u2026 " + flat.substring(flat.length() - (TEXT_LIMIT - 150));
        }
        return "\"" + flat + "\"";
    }

    private void note(String line) {
        events.append(line).append('\n');
    }

    // ---- picture

    /** A PNG of the window in front, dialogs drawn over it (needs Robolectric's native graphics). */
    private void shot(File file) {
        Activity top = top();
        if (top == null) {
            note("nothing to draw");
            return;
        }
        View decor = top.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, decor.getWidth()), Math.max(1, decor.getHeight()),
                Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        decor.draw(canvas);
        // Each dialog is drawn centred over a fixed dim, so its window's own gravity and dim
        // amount are ignored, unlike on a device.
        for (Dialog dialog : dialogs()) {
            View window = dialog.getWindow().getDecorView();
            canvas.drawColor(Color.argb(120, 0, 0, 0));
            canvas.save();
            canvas.translate((decor.getWidth() - window.getWidth()) / 2f, (decor.getHeight() - window.getHeight()) / 2f);
            window.draw(canvas);
            canvas.restore();
        }
        if (file.getAbsoluteFile().getParentFile() != null) file.getAbsoluteFile().getParentFile().mkdirs();
        try (OutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            note("shot " + file + " " + bitmap.getWidth() + "x" + bitmap.getHeight());
        } catch (IOException e) {
            note("shot failed: " + e.getMessage());
        }
    }
}
