/*
 * Helpers for the study tests: they start the app through its welcome screen, turn each started
 * intent into a built activity by hand, and drive lists, swipes, dialogs and cards. The static
 * `groups` controller ties them together: startGroups sets it, and open, back, openGroup and
 * leaveCards use it as the caller. Main-looper time moves only when idle or idleFor runs, so every
 * action that posts work is followed by one of them. Lists are measured and laid out before they
 * are read so that their row views exist.
 */
package com.obreno.study;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ViewAnimator;

import com.obreno.TestEnv;
import com.obreno.activity.R;
import com.obreno.database.DictionaryStore;
import com.obreno.dictionary.WordItem;
import com.obreno.ui.activity.CardActivity;
import com.obreno.ui.activity.GroupsActivity;
import com.obreno.ui.activity.WelcomeActivity;
import com.obreno.ui.widget.CardLayout;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowStatFs;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

/** Follows the app's own routing to the study screens and works them (the host's part, not a test). */
final class Study {

    /**
     * Shared by all helpers. startGroups (or a test's restart) must set it before openGroup,
     * tapRow on it, or leaveCards is used.
     */
    static ActivityController<GroupsActivity> groups;

    static void idle() {
        // A zero duration runs only the main-looper tasks that are already due.
        idleFor(0);
    }

    static void idleFor(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    static String str(int id, Object... args) {
        // Formats the string with the given arguments, as the row and grade texts need.
        return RuntimeEnvironment.getApplication().getString(id, args);
    }

    /**
     * The app's first start: logo, login screen while the default dictionary is imported, then
     * "continue without registration" (or saved credentials) opens the groups screen.
     */
    static ActivityController<GroupsActivity> startGroups() throws Exception {
        // the device plays any clip for a minute and has room for downloads
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
        // Registers free space for the data directory so that downloads are not refused for lack
        // of room.
        ShadowStatFs.registerStats(Environment.getDataDirectory(), 100000, 50000, 50000);
        WelcomeActivity welcome = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
        TestEnv.awaitTasks();
        // Advances the main looper by 3100 ms so that tasks posted with delays up to that time
        // run.
        idleFor(3100);
        TestEnv.waitFor(() -> DictionaryStore.getInstance().countDictionaryWords("default_dictionary") == 9);
        // If the welcome screen has already started an activity (saved credentials), the continue
        // click is skipped.
        if (shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() == null) {
            welcome.findViewById(R.id.continue_without_reg).performClick();
        }
        groups = Robolectric.buildActivity(GroupsActivity.class, nextIntent(GroupsActivity.class)).setup();
        idle();
        // The loop body is empty on purpose: it discards any further started intents so that later
        // nextIntent calls see only new ones.
        while (shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity() != null) {
            // the first start opens the store over the groups screen: not followed here
        }
        return groups;
    }

    static CardActivity openCards(String dictionary, String group) throws Exception {
        startGroups();
        tapRow(groups.get(), dictionary);
        return openGroup(group).get();
    }

    static ActivityController<CardActivity> openGroup(String group) {
        tapRow(groups.get(), group);
        // Tapping a group starts the card screen. open() pauses the groups screen and builds the
        // cards from that intent.
        return open(groups, CardActivity.class);
    }

    static void leaveCards(CardActivity card) {
        card.onBackPressed();
        // Back finishes the card screen, then its result goes to the groups screen, which resumes.
        back(groups, card);
    }

    static Intent nextIntent(Class<? extends Activity> type) {
        idle();
        // getNextStartedActivity consumes the intent, so each started activity can be taken once.
        // The assertions fail if nothing was started or the wrong class was.
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertNotNull("no activity started", intent);
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return intent;
    }

    /** The activity the caller started last, which must be of the given class; the caller pauses. */
    static <T extends Activity> ActivityController<T> open(ActivityController<?> caller, Class<T> type) {
        Intent intent = nextIntent(type);
        // The caller is paused before the child is built.
        caller.pause();
        return Robolectric.buildActivity(type, intent).setup();
    }

    /** Hands the finished child's result to the caller, which comes back to the front. */
    static void back(ActivityController<?> caller, Activity child) {
        // Passes the child's own intent, result code and result intent, as the caller would
        // receive them on return.
        shadowOf(caller.get()).receiveResult(child.getIntent(), shadowOf(child).getResultCode(),
                shadowOf(child).getResultIntent());
        caller.resume();
        idle();
    }

    static ListView list(Activity activity, int id) {
        ListView list = (ListView) activity.findViewById(id);
        // A fixed 800 by 4000 px size makes the list create child views for the rows that fit in
        // that height.
        list.measure(View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 800, 4000);
        return list;
    }

    /** "name: counts" of each row of the groups list. */
    static List<String> rows(Activity activity) {
        ListView list = list(activity, R.id.list);
        List<String> rows = new ArrayList<String>();
        // Only laid-out children are read, so rows beyond the 4000 px height would not appear.
        for (int i = 0; i < list.getChildCount(); i++) {
            rows.add(text(list.getChildAt(i), R.id.groups_row_name) + ": " + text(list.getChildAt(i), R.id.groups_row_counts));
        }
        return rows;
    }

    static View row(Activity activity, String name) {
        List<String> rows = rows(activity);
        for (int i = 0; i < rows.size(); i++) {
            // Matching on the name plus ": " keeps "Alpha" from matching a row such as "Alphabet".
            if (rows.get(i).startsWith(name + ": ")) {
                return list(activity, R.id.list).getChildAt(i);
            }
        }
        throw new AssertionError("no row " + name);
    }

    static void tapRow(Activity activity, String name) {
        ListView list = list(activity, R.id.list);
        // Turns the row's view into its adapter position, which is passed as both the position and
        // the id.
        int position = list.getPositionForView(row(activity, name));
        list.performItemClick(list.getChildAt(position), position, position);
        idle();
    }

    /** Swipes the row's front to the left, which opens the row on its actions. */
    static View swipeRow(Activity activity, String name) {
        View row = row(activity, name);
        // Drags across the row's vertical middle, from x 600 to x 100.
        float y = row.getTop() + row.getHeight() / 2f;
        drag(activity.findViewById(R.id.list), 600, y, 100, y);
        // The row is fetched again because the swipe may have changed the list's views.
        return row(activity, name);
    }

    static void drag(View view, float x0, float y0, float x1, float y1) {
        long t = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x0, y0, 0));
        // Four moves, 10 ms apart; from 600 to 100 they pass x = 475, 350, 225 and 100. The up
        // event comes at 50 ms, then 450 ms of looper time lets animations finish.
        for (int i = 1; i <= 4; i++) {
            view.dispatchTouchEvent(MotionEvent.obtain(t, t + 10 * i, MotionEvent.ACTION_MOVE,
                    x0 + (x1 - x0) * i / 4, y0 + (y1 - y0) * i / 4, 0));
        }
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x1, y1, 0));
        idleFor(450);
    }

    static void longPress(View view) {
        long t = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 200, 300, 0));
        // Holding for 1000 ms of looper time between down and up makes this a long press.
        idleFor(1000);
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 1000, MotionEvent.ACTION_UP, 200, 300, 0));
    }

    static void swipeCard(CardActivity activity, float dx, float dy) {
        // Drags from (240, 400) by the offset; swipeCard(-300, 0) ends at x = -60.
        drag(activity.findViewById(R.id.card), 240, 400, 240 + dx, 400 + dy);
    }

    /** The text on the face of the card that is shown (the card draws it into a bitmap). */
    static String face(CardActivity activity) throws Exception {
        CardLayout card = (CardLayout) activity.findViewById(R.id.card);
        // The card draws its text into a bitmap, so the current pair is read from its private
        // field by reflection.
        String[] pair = (String[]) field(card, "currentWordPair");
        boolean upper = ((ViewAnimator) activity.findViewById(R.id.view_animator)).getCurrentView() == card.getUpperCardView();
        // The index is 1 when the upper view's visibility matches the reversed flag and 0
        // otherwise. For example, upper shown and not reversed gives index 0; upper shown and
        // reversed gives 1.
        return pair[upper == (Boolean) field(card, "reversed") ? 1 : 0];
    }

    static Object field(Object target, String name) throws Exception {
        // getDeclaredField looks only at the object's own class, so a field declared in a
        // superclass throws NoSuchFieldException.
        Field field = target.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field.get(target);
    }

    static WordItem group(String dictionary, String name) {
        // Returns the first child group whose name matches exactly.
        for (WordItem group : DictionaryStore.getInstance().getChildGroupsById(dictionary)) {
            if (group.word.equals(name)) {
                return group;
            }
        }
        throw new AssertionError("no group " + name);
    }

    /** A dictionary (no parent) or group, created as the app's forms create them. */
    static WordItem add(String name, String parent, String owner) {
        WordItem item = new WordItem();
        item.word = name;
        // A null parent makes the item a dictionary; otherwise it is a group of that parent.
        item.rObjId = parent;
        item.ownerLogin = owner;
        DictionaryStore.getInstance().addGroup(item);
        return item;
    }

    /** The id of the word (or translation) found first by the search. */
    static String id(String word) {
        // Takes the first search hit and throws IndexOutOfBoundsException if nothing is found.
        return DictionaryStore.getInstance().searchWords(word).get(0).id;
    }

    static AlertDialog dialog() {
        // The latest dialog, cast to AlertDialog so that its buttons and message can be read.
        return (AlertDialog) ShadowAlertDialog.getLatestDialog();
    }

    static String message() {
        return shadowOf(dialog()).getMessage().toString();
    }

    static void answer(int which) {
        dialog().getButton(which).performClick();
        // Idling lets whatever the button posted run before the next check.
        idle();
    }

    static void yes() {
        answer(DialogInterface.BUTTON_POSITIVE);
    }

    static void click(Activity activity, int id) {
        activity.findViewById(id).performClick();
        // Idling after the click lets posted work, such as started intents or dialogs, take
        // effect.
        idle();
    }

    static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }
}
