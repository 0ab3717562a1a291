package com.galrenex.ewelinkcamera;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.HashSet;
import java.util.Set;
import java.util.function.BooleanSupplier;

/**
 * Drives the app as a person does: starts the manifest's launcher, follows the activities that the
 * program starts (results go back to the caller), types into and taps views by their id names.
 */
public class AppDriver {
    private final Deque<ActivityController<? extends Activity>> stack = new ArrayDeque<>();
    private final Deque<Integer> requestCodes = new ArrayDeque<>();
    private final Deque<Intent> requestIntents = new ArrayDeque<>();
    private final Set<String> held = new HashSet<>();
    private final Deque<Intent> heldStarts = new ArrayDeque<>();

    public static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /**
     * Gives the active network the VALIDATED capability that a phone online has (Robolectric's
     * default network lacks it, and WorkManager's network constraint waits for it).
     */
    public static void validatedNetwork() {
        android.net.ConnectivityManager cm = app().getSystemService(android.net.ConnectivityManager.class);
        android.net.NetworkCapabilities caps = org.robolectric.shadows.ShadowNetworkCapabilities.newInstance();
        shadowOf(caps).addCapability(android.net.NetworkCapabilities.NET_CAPABILITY_INTERNET);
        shadowOf(caps).addCapability(android.net.NetworkCapabilities.NET_CAPABILITY_VALIDATED);
        shadowOf(cm).setNetworkCapabilities(cm.getActiveNetwork(), caps);
    }

    /** Starts the launcher activity that the manifest names, as the home screen does. */
    public AppDriver launch() {
        Intent intent = app().getPackageManager().getLaunchIntentForPackage(app().getPackageName());
        return start(intent, -1);
    }

    @SuppressWarnings("unchecked")
    public AppDriver start(Intent intent, int requestCode) {
        try {
            // As on a device, the started activity gets its own copy of the extras.
            android.os.Parcel parcel = android.os.Parcel.obtain();
            intent.writeToParcel(parcel, 0);
            parcel.setDataPosition(0);
            intent = Intent.CREATOR.createFromParcel(parcel);
            parcel.recycle();
            ComponentName component = intent.getComponent();
            Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(component.getClassName());
            requestCodes.push(requestCode);
            requestIntents.push(intent);
            ActivityController<? extends Activity> controller = Robolectric.buildActivity(cls, intent);
            stack.push(controller);
            controller.setup();
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
        return this;
    }

    /** Activities of these classes are not opened: their start stays queued for the test to read. */
    public AppDriver hold(Class<?>... classes) {
        for (Class<?> cls : classes) {
            held.add(cls.getName());
        }
        return this;
    }

    /** The oldest start of a held activity not read yet, or null. */
    public Intent nextHeld() {
        follow();
        return heldStarts.poll();
    }

    public boolean hasHeld() {
        follow();
        return !heldStarts.isEmpty();
    }

    public Activity current() {
        return stack.peek().get();
    }

    /** The controller of the current activity, to pause, resume or reconfigure it. */
    public ActivityController<? extends Activity> controller() {
        return stack.peek();
    }

    /**
     * Runs the main looper for up to the given time, following started and finished activities,
     * until the condition holds.
     */
    public boolean idleUntil(long millis, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + millis;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            follow();
            if (condition.getAsBoolean()) {
                return true;
            }
            if (System.currentTimeMillis() > end) {
                return false;
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return false;
            }
        }
    }

    public void idle() {
        idleUntil(0, () -> true);
    }

    /** Opens what the current activity started; closes finished activities and hands their results back. */
    public void follow() {
        boolean moved = true;
        while (moved && !stack.isEmpty()) {
            moved = false;
            ShadowActivity top = shadowOf(current());
            ShadowActivity.IntentForResult next = top.peekNextStartedActivityForResult();
            if (next != null && next.intent.getComponent() != null) {
                top.getNextStartedActivityForResult();
                if (held.contains(next.intent.getComponent().getClassName())) {
                    heldStarts.add(next.intent);
                } else {
                    start(next.intent, next.requestCode);
                }
                moved = true;
            } else if (current().isFinishing() && stack.size() > 1) {
                closeTop();
                moved = true;
            }
        }
    }

    private void closeTop() {
        ActivityController<? extends Activity> top = stack.pop();
        int requestCode = requestCodes.pop();
        Intent request = requestIntents.pop();
        ShadowActivity shadow = shadowOf(top.get());
        top.pause().stop().destroy();
        if (requestCode >= 0) {
            shadowOf(current()).receiveResult(request, shadow.getResultCode(), shadow.getResultIntent());
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    public <T extends View> T view(String idName) {
        Activity activity = current();
        int id = activity.getResources().getIdentifier(idName, "id", activity.getPackageName());
        android.app.Dialog dialog = org.robolectric.shadows.ShadowDialog.getLatestDialog();
        // A showing dialog is in front of the screen: its views come first.
        T view = dialog != null && dialog.isShowing() ? dialog.findViewById(id) : null;
        if (view == null) {
            view = activity.findViewById(id);
        }
        if (view == null) {
            throw new AssertionError("no view " + idName + " on " + activity.getClass().getSimpleName());
        }
        return view;
    }

    public AppDriver type(String idName, String text) {
        EditText edit = view(idName);
        edit.setText(text);
        return this;
    }

    public AppDriver tap(String idName) {
        view(idName).performClick();
        idle();
        return this;
    }

    /** The text of the content view of the dialog shown last. */
    public static String dialogText() {
        android.app.Dialog dialog = org.robolectric.shadows.ShadowDialog.getLatestDialog();
        if (dialog == null || !dialog.isShowing()) {
            return null;
        }
        int id = dialog.getContext().getResources().getIdentifier("content", "id", app().getPackageName());
        TextView content = dialog.findViewById(id);
        return content == null ? null : content.getText().toString();
    }

    public static void dialogDismiss() {
        android.app.Dialog dialog = org.robolectric.shadows.ShadowDialog.getLatestDialog();
        if (dialog != null) {
            dialog.dismiss();
        }
    }

    public String text(String idName) {
        return ((TextView) view(idName)).getText().toString();
    }

    /** The current window's views, one a line, with their id names and texts. */
    public String tree() {
        StringBuilder out = new StringBuilder(current().getClass().getName()).append('\n');
        dump(current().getWindow().getDecorView(), 0, out);
        android.app.Dialog dialog = org.robolectric.shadows.ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            out.append("dialog:\n");
            dump(dialog.getWindow().getDecorView(), 1, out);
        }
        return out.toString();
    }

    private static void dump(View view, int depth, StringBuilder out) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        String id = "";
        if (view.getId() != View.NO_ID) {
            try {
                id = " #" + view.getResources().getResourceEntryName(view.getId());
            } catch (RuntimeException ignored) {
                id = "";
            }
        }
        out.append("  ".repeat(depth)).append(view.getClass().getSimpleName()).append(id);
        if (view instanceof TextView) {
            TextView text = (TextView) view;
            out.append(" \"").append(text.getText()).append('"');
            if (text.getText().length() == 0 && text.getHint() != null) {
                out.append(" hint=\"").append(text.getHint()).append('"');
            }
        }
        out.append('\n');
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                dump(group.getChildAt(i), depth + 1, out);
            }
        }
    }
}
