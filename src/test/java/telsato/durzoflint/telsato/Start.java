/*
 * Drives the app by hand. screens is a stack of ActivityControllers that plays the back stack, and
 * intents holds, level for level, the intent that started each screen for a result. Each round,
 * show() settles the top screen and prints it, and command() turns one input line into a tap,
 * typed text, a back press or a new item screen. Results travel down the stack through
 * receiveResult, in the way the system delivers them.
 */
package telsato.durzoflint.telsato;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.LinkedList;
import java.util.List;

import javax.net.ssl.HttpsURLConnection;

import shop.ShopServer;

/**
 * The README's start command runs this (it is no test): the app under Robolectric from My Account,
 * printing each screen and taking commands from standard input.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

    static final String HELP = "commands: tap TEXT | type HINT: VALUE | back | item ID CHOICE (opens an item's options, CHOICE e.g. Buy Now or Add To Cart) | quit";

    final Deque<ActivityController<? extends Activity>> screens = new ArrayDeque<>();
    /**
     * A LinkedList, since ArrayDeque rejects null elements; open and show push and pop it together
     * with screens, one entry per screen.
     */
    final Deque<Intent> intents = new LinkedList<>(); // null: opened by this driver
    /**
     * Toasts printed so far, so each toast is printed once.
     */
    int toasts = 0;

    @Test
    public void run() throws Exception {
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        HttpsURLConnection.setDefaultSSLSocketFactory(ShopServer.context().getSocketFactory());
        // false: closing My Account delivers no result to anything.
        open(new Intent(RuntimeEnvironment.getApplication(), MyAccountActivity.class), false);
        System.out.println(HELP);
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        String line;
        // show() runs first each round. The loop ends when no screen is left, input ends, or the
        // line is quit.
        while (show() && (line = in.readLine()) != null && !line.trim().equals("quit")) {
            try {
                command(line.trim());
            } catch (RuntimeException e) {
                // A command that matches nothing or hits the wrong view type prints its exception,
                // and the session goes on.
                System.out.println("! " + e);
            }
        }
    }

    void command(String line) throws Exception {
        Activity top = screens.peek().get();
        // Everything after the first space: "tap Add To Cart" gives "Add To Cart".
        String arg = line.contains(" ") ? line.substring(line.indexOf(' ') + 1) : "";
        if (line.startsWith("tap ")) {
            View view = find(top.getWindow().getDecorView(), arg, false);
            RecyclerView list = null;
            // Each RecyclerView ancestor overwrites list, so the outermost one wins.
            for (View v = view; v.getParent() instanceof View; v = (View) v.getParent())
                if (v.getParent() instanceof RecyclerView) list = (RecyclerView) v.getParent();
            if (list == null) {
                while (!view.isClickable() && view.getParent() instanceof View) view = (View) view.getParent();
                view.performClick();
            } else {
                // List rows go through tap so the app's touch listener sees a real gesture;
                // performClick would not reach it.
                tap(list, list.findContainingItemView(view));
            }
        } else if (line.startsWith("type ") && arg.contains(":")) {
            ((EditText) find(top.getWindow().getDecorView(), arg.substring(0, arg.indexOf(':')).trim(), true))
                    .setText(arg.substring(arg.indexOf(':') + 1).trim());
        } else if (line.equals("back")) {
            top.onBackPressed();
        } else if (line.startsWith("item ")) {
            // "item 2 Add To Cart" splits into id 2 and choice "Add To Cart". With no choice,
            // words[1] throws and run prints the error.
            String[] words = arg.split(" ", 2);
            for (String data : Files.readAllLines(Paths.get("stubs/shop/shop.txt"))) {
                // Item line fields map in order to id, name (also used as product), price,
                // material cost, design cost and image URL. Every matching line opens a screen.
                String[] f = data.split("\\|");
                if (f[0].equals("item") && f[1].equals(words[0]))
                    open(new Intent(top, MaterialActivity.class).putExtra("id", f[1]).putExtra("name", f[2])
                            .putExtra("product", f[2]).putExtra("price", f[3]).putExtra("material", f[4])
                            .putExtra("design", f[5]).putExtra("thumbnailURL", f[6]).putExtra("choice", words[1]), false);
            }
        } else {
            System.out.println(HELP);
        }
    }

    /** Follows what the screen on top started or finished; prints the screen; false when none is left. */
    boolean show() {
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (toasts < ShadowToast.shownToastCount()) {
                toasts = ShadowToast.shownToastCount();
                System.out.println("Toast: " + ShadowToast.getTextOfLatestToast());
            }
            if (screens.isEmpty()) return false;
            Activity top = screens.peek().get();
            // Taking the started intent removes it from the queue, so each start is followed once.
            ShadowActivity.IntentForResult started = shadowOf(top).getNextStartedActivityForResult();
            if (started != null) {
                open(started.intent, true);
            } else if (top.isFinishing()) {
                // The finished screen goes through the rest of its lifecycle before the one below
                // it comes back.
                screens.pop().pause().stop().destroy();
                Intent request = intents.pop();
                if (screens.isEmpty()) return false;
                // Only a screen the app started for a result gets one, matched by its original
                // request intent.
                if (request != null) shadowOf(screens.peek().get()).receiveResult(request, shadowOf(top).getResultCode(), shadowOf(top).getResultIntent());
                screens.peek().resume();
            } else {
                break;
            }
        }
        Activity top = screens.peek().get();
        System.out.println("==== " + top.getTitle() + " (" + top.getClass().getSimpleName() + ")");
        print(top.findViewById(android.R.id.content));
        System.out.print("> ");
        System.out.flush();
        return true;
    }

    /** Shows the activity that the intent names; a result goes back only when the app started it. */
    void open(Intent intent, boolean started) {
        // The current top is paused before the new screen is created over it.
        if (!screens.isEmpty()) screens.peek().pause();
        try {
            screens.push(Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent).setup());
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
        intents.push(started ? intent : null);
    }

    /** A finger's tap on a list row, which the app's touch listener reads; a second apart, as a user's taps are. */
    static void tap(RecyclerView list, View row) {
        // Waiting a second moves the clock on, so this tap is not read as the second half of a
        // double tap with the one before.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // The row's centre in the list's coordinates, which is what findChildViewUnder expects.
        float x = row.getLeft() + row.getWidth() / 2f, y = row.getTop() + row.getHeight() / 2f;
        long now = SystemClock.uptimeMillis();
        list.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        // Up comes 50 ms after down, well before a long press, so the gesture reads as a single
        // tap.
        list.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
    }

    /**
     * Collects shown TextViews depth-first in child order, descending only into shown ViewGroups.
     */
    static List<TextView> shown(View view, List<TextView> views) {
        if (view instanceof TextView && view.isShown())
            views.add((TextView) view);
        else if (view instanceof ViewGroup && view.isShown())
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) shown(((ViewGroup) view).getChildAt(i), views);
        return views;
    }

    static void print(View root) {
        for (TextView view : shown(root, new ArrayList<>())) {
            // CompoundButton is tested before Button because a checkbox is also a Button. Plain
            // text that is empty is skipped.
            if (view instanceof EditText)
                System.out.println("  [" + view.getHint() + ": " + view.getText() + "]");
            else if (view instanceof CompoundButton)
                System.out.println("  (" + (((CompoundButton) view).isChecked() ? "x" : " ") + ") " + view.getText());
            else if (view instanceof Button)
                System.out.println("  [ " + view.getText() + " ]");
            else if (view.length() > 0)
                System.out.println("  " + view.getText());
        }
    }

    /** The first shown view whose text (for a field, its hint) is the words, in any case, else the first that contains them. */
    static View find(View root, String words, boolean field) {
        TextView containing = null;
        for (TextView view : shown(root, new ArrayList<>())) {
            CharSequence text = field ? view.getHint() : view.getText();
            // Fields match only EditTexts, by hint; other text views match only by their text.
            // Views with neither are skipped.
            if ((view instanceof EditText) != field || text == null) continue;
            if (text.toString().trim().equalsIgnoreCase(words)) return view;
            // Only the first partial match is kept, and a later exact match still wins: "tap next"
            // picks "Next" even when "Next Step" comes first.
            if (containing == null && text.toString().toLowerCase().contains(words.toLowerCase())) containing = view;
        }
        if (containing == null) throw new IllegalArgumentException("nothing shown reads " + words);
        return containing;
    }
}
