// The app's start on this machine: the backend stand-in, then the app under Robolectric, the
// Android host here, opened from the manifest's launcher activity on a phone set up by Device. It
// prints what each screen and dialog shows, and reads what a person does from standard input, one
// command a line:
//   click <id or text>    type <id> <text>    slide <id>    menu <id>    wait <seconds>
//   push <channel> <message> (the backend sends a channel message)    quit
// start.sh runs it.
package me.automove.partner.standin;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.time.Duration;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSeekBar;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class Launcher {

    private final Application app = RuntimeEnvironment.getApplication();
    private final Deque<ActivityController<? extends Activity>> screens = new ArrayDeque<>();
    private String lastToast = null;

    private Backend backend;

    @Test
    public void run() throws Exception {
        backend = Backend.start();
        System.out.println("(backend stand-in on port 443; partner account " + Backend.PARTNER_EMAIL + " / " + Backend.PASSWORD + ")");
        Device.setUp();
        open(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
        show();

        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        String line;
        while (!screens.isEmpty() && (line = in.readLine()) != null) {
            String[] words = line.trim().split("\\s+", 3);
            if (words[0].equals("quit")) {
                break;
            }
            System.out.println("> " + line.trim());
            try {
                act(words);
            } catch (RuntimeException e) {
                System.out.println("! " + e.getMessage());
            }
            settle(1);
            show();
        }
    }

    private void act(String[] words) {
        switch (words[0]) {
            case "click":
                // performClick runs the listener even on a disabled view, which a touch on a phone
                // would not.
                find(words[1]).performClick();
                break;
            case "type":
                ((EditText) find(words[1])).setText(words.length > 2 ? words[2] : "");
                break;
            case "slide":
                // Jumps straight to the maximum between the start and stop touch callbacks.
                // onProgressChanged therefore sees fromUser false and no values in between, where
                // a real drag reports true for each step.
                SeekBar bar = (SeekBar) find(words[1]);
                SeekBar.OnSeekBarChangeListener listener = ((ShadowSeekBar) shadowOf(bar)).getOnSeekBarChangeListener();
                listener.onStartTrackingTouch(bar);
                bar.setProgress(bar.getMax());
                listener.onStopTrackingTouch(bar);
                break;
            case "menu":
                Activity activity = screens.peek().get();
                shadowOf(activity).clickMenuItem(activity.getResources().getIdentifier(words[1], "id", app.getPackageName()));
                break;
            case "push":
                backend.push(words[1], words[2]);
                break;
            case "wait":
                settle(Integer.parseInt(words[1]));
                break;
            default:
                throw new IllegalArgumentException("unknown command " + words[0]);
        }
    }

    // Lets real and screen time pass together, so background calls and delayed work both finish.
    private void settle(int seconds) {
        for (int i = 0; i < seconds * 10; i++) {
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
                return;
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            follow();
        }
    }

    // Opens the activities the app started and closes the ones it finished.
    private void follow() {
        Intent next;
        while ((next = shadowOf(app).getNextStartedActivity()) != null) {
            // Intents without a component are only printed, not resolved; on a phone Android would
            // pick a matching activity, even one of this app.
            if (next.getComponent() == null) {
                System.out.println("(opens another app: " + next.getAction() + " " + next.getData() + ")");
            } else {
                if (!screens.isEmpty()) {
                    screens.peek().pause().stop();
                }
                open(next);
            }
        }
        while (!screens.isEmpty() && screens.peek().get().isFinishing()) {
            screens.pop().pause().stop().destroy();
            if (!screens.isEmpty()) {
                screens.peek().restart().start().resume();
            }
        }
    }

    @SuppressWarnings("unchecked")
    private void open(Intent intent) {
        try {
            Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
            screens.push(Robolectric.buildActivity(type, intent).setup());
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    private View root() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            return dialog.getWindow().getDecorView();
        }
        return screens.peek().get().getWindow().getDecorView();
    }

    private View find(String name) {
        View view = find(root(), name);
        if (view == null) {
            throw new IllegalArgumentException("nothing called " + name + " on the screen");
        }
        return view;
    }

    private View find(View view, String name) {
        if (name.equals(idName(view)) || (view instanceof TextView && name.equalsIgnoreCase(((TextView) view).getText().toString()))) {
            return view;
        }
        for (View child : children(view)) {
            View found = find(child, name);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    // The children shown; of a pager's pages, the current one (pages lie side by side).
    private List<View> children(View view) {
        List<View> shown = new ArrayList<>();
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View child = ((ViewGroup) view).getChildAt(i);
                if (child.isShown() && (!(view instanceof ViewPager)
                        || child.getLeft() == ((ViewPager) view).getCurrentItem() * view.getWidth())) {
                    shown.add(child);
                }
            }
        }
        return shown;
    }

    private void show() {
        if (screens.isEmpty()) {
            System.out.println("== the app closed ==");
            return;
        }
        String toast = ShadowToast.getTextOfLatestToast();
        if (toast != null && !toast.equals(lastToast)) {
            System.out.println("(toast) " + toast);
        }
        lastToast = toast;
        Dialog dialog = ShadowDialog.getLatestDialog();
        boolean inDialog = dialog != null && dialog.isShowing();
        System.out.println("== " + screens.peek().get().getClass().getSimpleName() + (inDialog ? ", dialog" : "") + " ==");
        print(root());
    }

    private void print(View view) {
        String id = idName(view);
        if (view instanceof TextView) {
            TextView text = (TextView) view;
            String shown = text.getText().length() > 0 || !(view instanceof EditText) ? text.getText().toString()
                    : "(" + text.getHint() + ")";
            String state = view instanceof CompoundButton ? (((CompoundButton) view).isChecked() ? " [on]" : " [off]") : "";
            if (!shown.isEmpty() || id != null) {
                System.out.println("  " + (id == null ? "" : id + ": ") + shown.replace("\n", " / ") + state);
            }
        } else if (view instanceof SeekBar) {
            System.out.println("  " + id + ": slider at " + ((SeekBar) view).getProgress());
        } else if (view.isClickable() && id != null) {
            System.out.println("  " + id + ": (button)");
        }
        for (View child : children(view)) {
            print(child);
        }
    }

    private String idName(View view) {
        try {
            return view.getId() == View.NO_ID ? null : view.getResources().getResourceEntryName(view.getId());
        } catch (RuntimeException e) {
            return null;
        }
    }
}
