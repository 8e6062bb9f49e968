/*
 * Robolectric tests that drive Main's practice page with remote keys and check the lists its
 * buttons open, the intents they start, and what Practice shows and stores. Each test starts Main
 * on a practice page, focuses a button and presses ENTER. It then reads either the newest dialog's
 * list adapter or the intent Main queued, and often launches Practice from that intent to read its
 * progress text. Resume tests take a Practice through pause, stop and destroy before starting it
 * again, so the values checked are the ones Practice saved while closing. TvTestBase clears the
 * statistics database and settings between tests, so counts start from zero.
 */
package com.zenranix.jiakao.android_tv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.KeyEvent;
import android.widget.ListView;
import android.widget.TextView;

import com.zenranix.jiakao.android_tv.data.QuestionDataList;
import com.zenranix.jiakao.android_tv.data.Setting;
import com.zenranix.jiakao.android_tv.ui.MainListPanel;
import com.zenranix.jiakao.android_tv.utils.DBUtils;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

public class PracticePanelTest extends TvTestBase {

    /**
     * Every list dialog in these tests keeps its rows in the view with this id.
     */
    private static ListView list(Dialog dialog) {
        return (ListView) dialog.findViewById(R.id.main_list_view);
    }

    private static String row(Dialog dialog, int index) {
        // Joins title and subtitle with one space, so the expected strings such as "交通信号 26题" are
        // a title, a space and a subtitle.
        MainListPanel.AdapterData data = (MainListPanel.AdapterData) list(dialog).getAdapter().getItem(index);
        return data.title + " " + data.subTitle;
    }

    private static String progress(Practice practice) {
        // Reads the "current/total" text under the question; one step into a 26-question chapter
        // reads "2/26".
        return ((TextView) practice.findViewById(R.id.practice_bottom_question_text)).getText().toString();
    }

    /** Presses ENTER on the next-question button and waits for the page to slide. */
    private static void nextQuestion(Practice practice) {
        enter(practice, practice.findViewById(R.id.practice_bottom_next_btn));
        // Advancing the main looper by 1000 ms runs the delayed work the button posted; a progress
        // read straight after the press could see the old question.
        idleFor(1000);
    }

    /** Moves down to the row and presses ENTER on it. */
    private static void pick(Dialog dialog, int index) {
        // Moves down from the row currently selected, not from row 0. This is why the strengthen
        // test presses UP and then calls pick(dialog, 0) to enter row 1.
        for (int i = 0; i < index; i++) {
            press(dialog, KeyEvent.KEYCODE_DPAD_DOWN);
        }
        press(dialog, KeyEvent.KEYCODE_ENTER);
    }

    @Test
    public void chapterPracticeListsChaptersAndResumesWhereItWasLeft() throws Exception {
        // Page 1 is subject one, whose lists hold 104 questions in all.
        Main main = startMainOnPractice(1);
        enter(main, main.findViewById(R.id.chapter_practice));
        Dialog dialog = latestDialog();
        assertEquals("章节练习", ((TextView) dialog.findViewById(R.id.list_title)).getText());
        assertEquals(4, list(dialog).getAdapter().getCount());
        assertEquals("交通信号 26题", row(dialog, 1));
        pick(dialog, 1);
        // getNextStartedActivity removes the intent from Main's queue, so each started intent can
        // be read only once.
        Intent intent = nextStarted(main);
        assertEquals(Practice.MODE_PRACTICE_NORMAL, intent.getIntExtra(Practice.INTENT_PRACTICE_MODE, 0));
        // Launched through a controller so the test can later take this instance through its
        // lifecycle by hand.
        ActivityController<Practice> first = launch(intent);
        assertEquals("1/26", progress(first.get()));
        nextQuestion(first.get());
        assertEquals("2/26", progress(first.get()));
        // Destroying the first instance makes Practice save its position; the fresh start from the
        // same intent below must reopen on question 2.
        first.pause().stop().destroy();

        assertEquals("2/26", progress(start(intent)));
    }

    @Test
    public void sequencePracticeResumesAtTheLastIndex() throws Exception {
        Main main = startMainOnPractice(4);
        enter(main, main.findViewById(R.id.sequence_practice));
        Intent intent = nextStarted(main);
        // The default of -1 tells a missing extra apart from a real index of 0.
        assertEquals(0, intent.getIntExtra(Practice.INTENT_FROM_INDEX, -1));
        ActivityController<Practice> practice = launch(intent);
        assertEquals("1/56", progress(practice.get()));
        nextQuestion(practice.get());
        practice.pause().stop().destroy();

        enter(main, main.findViewById(R.id.sequence_practice));
        intent = nextStarted(main);
        // Main builds the second intent from the index saved when the first Practice closed, so
        // one step forward gives index 1 and progress "2/56".
        assertEquals(1, intent.getIntExtra(Practice.INTENT_FROM_INDEX, -1));
        assertEquals("2/56", progress(start(intent)));
    }

    @Test
    public void randomPracticeAsksWhetherToResume() throws Exception {
        Main main = startMainOnPractice(1);
        enter(main, main.findViewById(R.id.random_practice));
        Intent intent = nextStarted(main);
        // A fresh random practice carries -1, checked against a default of 0 so the extra is known
        // to be present. Practice then starts at "1/104".
        assertEquals(-1, intent.getIntExtra(Practice.INTENT_FROM_INDEX, 0));
        ActivityController<Practice> practice = launch(intent);
        assertEquals("1/104", progress(practice.get()));
        nextQuestion(practice.get());
        practice.pause().stop().destroy();
        // Leaving after one step stores index 1 as the last random position.
        assertEquals(1, Setting.getInstance().getLastRandomIndex());

        enter(main, main.findViewById(R.id.random_practice));
        // With a stored index, Main asks first instead of starting Practice, so no intent is
        // queued yet.
        assertNull(nextStarted(main));
        Dialog ask = latestDialog();
        // OK resumes from the stored index: the intent carries 1 and the page opens at "2/104".
        enter(ask, ask.findViewById(R.id.dialog_ok_btn));
        intent = nextStarted(main);
        assertEquals(1, intent.getIntExtra(Practice.INTENT_FROM_INDEX, 0));
        assertEquals("2/104", progress(start(intent)));

        enter(main, main.findViewById(R.id.random_practice));
        ask = latestDialog();
        // Cancel starts over: the queued intent carries -1 again.
        enter(ask, ask.findViewById(R.id.dialog_cancel_btn));
        assertEquals(-1, nextStarted(main).getIntExtra(Practice.INTENT_FROM_INDEX, 0));
    }

    @Test
    public void strengthenPracticeListsUndoneQuestionsThenGroupsAndTags() throws Exception {
        Main main = startMainOnPractice(1);
        enter(main, main.findViewById(R.id.strengthen_practice));
        Dialog dialog = latestDialog();
        // In a fresh database every subject-one question is undone, so the first row counts all
        // 104.
        assertEquals("未做题 104题", row(dialog, 0));
        assertEquals("交通信号专项 6题", row(dialog, 1));
        assertEquals("易错题专项 11题", row(dialog, 2));

        // Entering the third group swaps the rows for its tags in the same dialog.
        pick(dialog, 2);
        assertEquals("法规易错题 5题", row(dialog, 0));
        assertEquals("判断易错题 6题", row(dialog, 1));
        // BACK inside a tag list returns to the groups without closing the dialog, and the entered
        // group (row 2) is selected again.
        press(dialog, KeyEvent.KEYCODE_BACK);
        assertTrue(dialog.isShowing());
        assertEquals("交通信号专项 6题", row(dialog, 1));
        assertEquals(2, list(dialog).getSelectedItemPosition());

        // UP moves the selection from row 2 to row 1, so pick(dialog, 0) enters the "交通信号专项"
        // group.
        press(dialog, KeyEvent.KEYCODE_DPAD_UP);
        pick(dialog, 0);
        assertEquals("禁令标志 6题", row(dialog, 0));
        // ENTER on a tag starts Practice in strengthen mode, with that tag's id (1 for "禁令标志") in
        // the intent.
        press(dialog, KeyEvent.KEYCODE_ENTER);
        Intent intent = nextStarted(main);
        assertEquals(Practice.MODE_QIANG_HUA, intent.getIntExtra(Practice.INTENT_PRACTICE_MODE, 0));
        assertEquals(1, intent.getIntExtra(Practice.INTENT_TAG_ID, 0));
        ActivityController<Practice> practice = launch(intent);
        assertEquals("1/6", progress(practice.get()));
        nextQuestion(practice.get());
        practice.pause().stop().destroy();
        // The last strengthen position is kept per tag id; after one step the entry for tag 1 is
        // 1.
        assertEquals(Integer.valueOf(1), Setting.getInstance().getLastQiangHua().get(1));

        // Back on the tag list, BACK returns to the groups and then closes the list.
        press(dialog, KeyEvent.KEYCODE_BACK);
        // The first BACK left the tag list; the second one closes the dialog.
        assertEquals("未做题 104题", row(dialog, 0));
        press(dialog, KeyEvent.KEYCODE_BACK);
        assertFalse(dialog.isShowing());

        // The undone row starts practice on the questions not yet answered.
        enter(main, main.findViewById(R.id.strengthen_practice));
        pick(latestDialog(), 0);
        // The undone row starts Practice for a result and passes the question list itself as a
        // parcel instead of an id.
        intent = shadowOf(main).getNextStartedActivityForResult().intent;
        QuestionDataList undone = intent.getParcelableExtra(Practice.INTENT_QIANGHUA_DATA_LIST);
        assertEquals(104, undone.getQuestionList().size());
    }

    @Test
    public void errorListCountsErrorsAndPracticeCanDeleteThem() throws Exception {
        Main main = startMainOnPractice(1);
        enter(main, main.findViewById(R.id.error_list));
        Dialog dialog = latestDialog();
        // With no errors recorded, ENTER only shows a toast and leaves the dialog open.
        assertEquals("所有错题 0题", row(dialog, 0));
        press(dialog, KeyEvent.KEYCODE_ENTER);
        assertEquals("当前错题为空！", ShadowToast.getTextOfLatestToast());
        assertTrue(dialog.isShowing());
        press(dialog, KeyEvent.KEYCODE_BACK);

        // Records errors for questions 30 and 31; as the asserts below show, both count under the
        // chapter in row 2, whose intent carries chapter 2.
        DBUtils.addErrorCount(30, 2);
        DBUtils.addErrorCount(31, 2);
        enter(main, main.findViewById(R.id.error_list));
        dialog = latestDialog();
        assertEquals("所有错题 2题", row(dialog, 0));
        assertEquals("交通信号 2题", row(dialog, 2));
        pick(dialog, 2);
        // Picking a chapter closes the list and starts Practice for a result, limited to that
        // chapter's error questions.
        assertFalse(dialog.isShowing());
        Intent intent = shadowOf(main).getNextStartedActivityForResult().intent;
        assertEquals(2, intent.getIntExtra(Practice.INTENT_CHAPTER, 0));
        Practice practice = start(intent);
        assertEquals("1/2", progress(practice));

        // Delete removes the shown question from the error set: progress goes from "1/2" to "1/1"
        // and chapter 2's error count goes from 2 to 1.
        enter(practice, practice.findViewById(R.id.practice_bottom_delete_btn));
        assertEquals("1/1", progress(practice));
        assertEquals(1, DBUtils.getChapterErrorCount(2));

        // BACK hands RESULT_OK back, and Main reopens the error list.
        press(practice, KeyEvent.KEYCODE_BACK);
        assertEquals(Activity.RESULT_OK, shadowOf(practice).getResultCode());
        // Robolectric does not deliver results between activities on its own, so the result is
        // handed to Main by hand. Idling then lets Main reopen the list with the new count.
        shadowOf(main).receiveResult(intent, Activity.RESULT_OK, null);
        idle();
        assertEquals("所有错题 1题", row(latestDialog(), 0));
    }

    @Test
    public void passTipsAndTrafficLawListsOpenTheirPages() {
        Main main = startMainOnPractice(1);
        enter(main, main.findViewById(R.id.guoguan_miji));
        pick(latestDialog(), 1);
        Intent intent = nextStarted(main);
        assertEquals("科目四答题技巧", intent.getStringExtra(TVWebView.INTENT_TITLE));
        assertEquals("file:///android_asset/data/biguomiji/kemu4.html", intent.getStringExtra(TVWebView.INTENT_URL));

        enter(main, main.findViewById(R.id.traffic_law));
        Dialog dialog = latestDialog();
        assertEquals(5, list(dialog).getAdapter().getCount());
        pick(dialog, 2);
        assertEquals("file:///android_asset/data/falvfagui/anquanfa.html",
                nextStarted(main).getStringExtra(TVWebView.INTENT_URL));
    }
}
