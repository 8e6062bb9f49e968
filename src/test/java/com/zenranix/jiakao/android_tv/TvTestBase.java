package com.zenranix.jiakao.android_tv;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.os.MessageQueue;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewParent;
import android.view.ViewRootImpl;

import com.zenranix.jiakao.android_tv.data.Setting;
import com.zenranix.jiakao.android_tv.ui.QuestionPanel;
import com.zenranix.jiakao.android_tv.utils.DBUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowInstrumentation;

import java.lang.reflect.Field;
import java.time.Duration;

/**
 * A TV screen without touch mode, a fresh statistics database and settings for each test, and a
 * remote that presses keys.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w960dp-h540dp-land-xhdpi")
public abstract class TvTestBase {

    @Before
    public void leaveTouchMode() {
        ShadowInstrumentation.getInstrumentation().setInTouchMode(false);
    }

    /** The next test's application opens its own statistics database and settings. */
    @After
    public void resetApp() throws Exception {
        setStatic(DBUtils.class, "statDBOpenHelper");
        setStatic(Setting.class, "setting");
    }

    private static void setStatic(Class<?> type, String name) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, null);
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    static void idleFor(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** Presses and releases a key in the activity's window, as the remote does. */
    static void press(Activity activity, int keyCode) {
        press(activity.getWindow().getDecorView(), keyCode);
    }

    static void press(Dialog dialog, int keyCode) {
        press(dialog.getWindow().getDecorView(), keyCode);
    }

    private static void press(View decor, int keyCode) {
        ViewRootImpl root = decor.getViewRootImpl();
        if (!decor.hasWindowFocus()) {
            root.windowFocusChanged(true);
            idle();
        }
        root.dispatchInputEvent(new KeyEvent(KeyEvent.ACTION_DOWN, keyCode));
        idle();
        root.dispatchInputEvent(new KeyEvent(KeyEvent.ACTION_UP, keyCode));
        idle();
    }

    /** Focuses the view and presses ENTER on it. */
    static void enter(Activity activity, View view) {
        view.requestFocus();
        press(activity, KeyEvent.KEYCODE_ENTER);
    }

    static void enter(Dialog dialog, View view) {
        view.requestFocus();
        press(dialog, KeyEvent.KEYCODE_ENTER);
    }

    static View focused(Activity activity) {
        return activity.getWindow().getCurrentFocus();
    }

    /** The question panel holding the focus. */
    static QuestionPanel focusedPanel(Activity activity) {
        ViewParent parent = focused(activity).getParent();
        while (!(parent instanceof QuestionPanel)) {
            parent = parent.getParent();
        }
        return (QuestionPanel) parent;
    }

    static Dialog latestDialog() {
        return ShadowDialog.getLatestDialog();
    }

    static Intent nextStarted(Activity activity) {
        return shadowOf(activity).getNextStartedActivity();
    }

    /** Starts the activity the intent names, as the system would. */
    static <T extends Activity> T start(Intent intent) throws Exception {
        return TvTestBase.<T>launch(intent).get();
    }

    @SuppressWarnings("unchecked")
    static <T extends Activity> ActivityController<T> launch(Intent intent) throws Exception {
        Class<T> type = (Class<T>) Class.forName(intent.getComponent().getClassName());
        // As on a device, what the activity posts while starting runs once its window is attached.
        MessageQueue queue = Looper.getMainLooper().getQueue();
        int barrier = queue.postSyncBarrier();
        ActivityController<T> controller = Robolectric.buildActivity(type, intent).setup();
        queue.removeSyncBarrier(barrier);
        idle();
        return controller;
    }

    /** Main with the practice page of subject one (page 1) or four (page 4) shown. */
    static Main startMainOnPractice(int page) {
        Main main = startMain();
        for (int i = 0; i < page; i++) {
            press(main, KeyEvent.KEYCODE_DPAD_RIGHT);
        }
        return main;
    }

    static Main startMain() {
        try {
            return start(new Intent(RuntimeEnvironment.getApplication(), Main.class));
        } catch (Exception ex) {
            throw new IllegalStateException(ex);
        }
    }
}
