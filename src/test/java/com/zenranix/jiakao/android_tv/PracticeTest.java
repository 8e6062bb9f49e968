/*
 * Robolectric tests for answering and paging inside Practice. Questions come either from Main's
 * chapter list or from practiceOn, which wraps the given ids in a QuestionDataList and starts
 * Practice in strengthen mode. Answers are given by focusing a radio inside the focused
 * QuestionPanel and pressing ENTER. The right slots are read from each question's answer bit mask
 * instead of being written into the test, so the tests follow the question data. Outcomes are
 * checked through DBUtils statistics, the explanation dialog, toasts and the progress text.
 */
package com.zenranix.jiakao.android_tv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.TextView;

import com.zenranix.jiakao.android_tv.data.Question;
import com.zenranix.jiakao.android_tv.data.QuestionDataList;
import com.zenranix.jiakao.android_tv.ui.QuestionPanel;
import com.zenranix.jiakao.android_tv.utils.DBUtils;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

public class PracticeTest extends TvTestBase {

    /**
     * Maps option slot 0 to 3, as returned by rightSlots, to the radio id in a question panel.
     */
    private static final int[] RADIOS = {R.id.radio1, R.id.radio2, R.id.radio3, R.id.radio4};

    /** Practice on the given questions, started as the strengthen list starts it. */
    private static Practice practiceOn(int... ids) throws Exception {
        // Questions are created from bare ids and passed in the given order, so progress "n/total"
        // follows the argument list.
        List<Question> questions = new ArrayList<Question>();
        for (int id : ids) {
            questions.add(new Question(id));
        }
        // Main is started first so the application, database and settings exist before Practice
        // opens, and so the intent has a context.
        Main main = startMainOnPractice(1);
        Intent intent = new Intent(main, Practice.class)
                .putExtra(Practice.INTENT_PRACTICE_MODE, Practice.MODE_QIANG_HUA)
                .putExtra(Practice.INTENT_QIANGHUA_DATA_LIST, new QuestionDataList(questions));
        // start goes through launch, so work Practice posts while starting has already run when
        // the activity is returned.
        return start(intent);
    }

    private static String progress(Practice practice) {
        return ((TextView) practice.findViewById(R.id.practice_bottom_question_text)).getText().toString();
    }

    /** The option slots holding right answers, in order. */
    private static List<Integer> rightSlots(Question question) {
        // Bits 4 to 7 of the answer index mark the right slots, with bit i+4 for slot i. For
        // example, a mask of 0x50 (bits 4 and 6) yields slots [0, 2]. The low four bits are not
        // read here.
        List<Integer> slots = new ArrayList<Integer>();
        for (int i = 0; i < 4; i++) {
            // Four slots are checked even on questions with fewer options, and an unset bit simply
            // adds nothing.
            if ((question.getAnswerIndex() & (1 << (i + 4))) != 0) {
                slots.add(i);
            }
        }
        return slots;
    }

    private static void choose(Practice practice, int slot) {
        // Several question panels can exist at once with the same radio ids, so the radio is
        // looked up inside the focused panel, not the whole activity.
        enter(practice, focusedPanel(practice).findViewById(RADIOS[slot]));
    }

    @Test
    public void rightSingleChoiceIsCountedAndMovesOn() throws Exception {
        Main main = startMainOnPractice(1);
        enter(main, main.findViewById(R.id.chapter_practice));
        press(latestDialog(), KeyEvent.KEYCODE_ENTER);
        // ENTER on the list's first row opens chapter 1, whose first question has id 1.
        Practice practice = start(nextStarted(main));
        Question question = focusedPanel(practice).getQuestion();
        assertEquals(1, question.getQuestionId());
        // Question 1 is answered with its first right slot, which counts one right answer and no
        // chapter error.
        int right = rightSlots(question).get(0);
        choose(practice, right);

        RadioButton radio = (RadioButton) focusedPanel(practice).findViewById(RADIOS[right]);
        assertTrue(radio.isChecked());
        assertEquals(1, DBUtils.getQuestionStatictics(1).rightCount);
        assertEquals(0, DBUtils.getChapterErrorCount(1));
        idleFor(1000);
        assertEquals("2/26", progress(practice));
        assertEquals(2, focusedPanel(practice).getQuestion().getQuestionId());
    }

    @Test
    public void wrongSingleChoiceIsCountedAndShowsTheExplanation() throws Exception {
        Practice practice = practiceOn(2, 3);
        Question question = focusedPanel(practice).getQuestion();
        // Takes the slot after the first right one, wrapping at 4; a right slot of 3 gives 0.
        int wrong = (rightSlots(question).get(0) + 1) % 4;
        choose(practice, wrong);

        // A wrong pick raises both the question's error count and its chapter's error count to 1.
        assertEquals(1, DBUtils.getQuestionStatictics(2).errorCount);
        assertEquals(1, DBUtils.getChapterErrorCount(1));
        Dialog explain = latestDialog();
        assertTrue(explain.isShowing());
        // Statistics in the explanation come from the single wrong attempt: 0 right, 1 error, so
        // the rate is "0%".
        assertEquals("0", ((TextView) explain.findViewById(R.id.explain_right_count)).getText());
        assertEquals("1", ((TextView) explain.findViewById(R.id.explain_error_count)).getText());
        assertEquals("0%", ((TextView) explain.findViewById(R.id.explain_right_rate)).getText());
        assertTrue(((TextView) explain.findViewById(R.id.explain_content)).getText().toString()
                .startsWith("本题考查“道路交通安全法律、法规和规章”"));
        // Difficulty 3 lights three stars.
        assertEquals(3, DBUtils.getStarByQuestionId(2));
        // Stars 3 and 4 use different drawables, which marks the boundary that a difficulty of 3
        // draws.
        assertEquals(R.drawable.icon_difficulty_star_n,
                shadowOf(((ImageView) explain.findViewById(R.id.explain_star_3)).getDrawable()).getCreatedFromResId());
        assertEquals(R.drawable.icon_difficulty_star_s,
                shadowOf(((ImageView) explain.findViewById(R.id.explain_star_4)).getDrawable()).getCreatedFromResId());
        // A wrong answer stays on screen.
        explain.dismiss();
        // Even after a second of idle time the page still reads "1/2", while the question is
        // marked finished.
        idleFor(1000);
        assertEquals("1/2", progress(practice));
        assertTrue(question.isFinished());
    }

    @Test
    public void multipleChoiceNeedsTwoPicksBeforeItIsGraded() throws Exception {
        // Question 26 has three right slots, so its panel shows a submit button instead of grading
        // on the first pick.
        Practice practice = practiceOn(26, 27);
        QuestionPanel panel = focusedPanel(practice);
        Question question = panel.getQuestion();
        List<Integer> right = rightSlots(question);
        assertEquals(3, right.size());
        View submit = panel.findViewById(R.id.question_finished_btn);
        assertEquals(View.VISIBLE, submit.getVisibility());

        // Submitting with one pick gives a toast and leaves the question ungraded.
        choose(practice, right.get(0));
        enter(practice, submit);
        assertEquals("请至少选择两个答案！", ShadowToast.getTextOfLatestToast());
        assertFalse(question.isFinished());

        // A second press on a picked option takes it back.
        choose(practice, right.get(1));
        // The second press on the same radio clears it, as the unchecked state below shows.
        choose(practice, right.get(1));
        assertFalse(((RadioButton) panel.findViewById(RADIOS[right.get(1)])).isChecked());
        choose(practice, right.get(1));
        choose(practice, right.get(2));
        enter(practice, submit);
        assertTrue(question.isFinished());
        // Once graded, the selected mask equals the answer mask, with the same bit layout that
        // rightSlots reads.
        assertEquals(question.getAnswerIndex(), question.getSelectedIndex());
        assertEquals(1, DBUtils.getQuestionStatictics(26).rightCount);
        idleFor(1000);
        assertEquals(27, focusedPanel(practice).getQuestion().getQuestionId());
    }

    @Test
    public void favouritesModeShowsTheFavouriteQuestions() throws Exception {
        Main main = startMainOnPractice(1);
        // The favourite is written straight into the statistics table for question 3 of chapter 1.
        // Main has already opened the database at this point, so favourites mode finds exactly one
        // question.
        DBUtils.getStatDB().execSQL("insert into question_remark (chapter,question_id,is_favor) values(1,3,1)");
        Practice practice = start(new Intent(main, Practice.class)
                .putExtra(Practice.INTENT_PRACTICE_MODE, Practice.MODE_MY_FAVOR));
        assertEquals("1/1", progress(practice));
        assertEquals(3, focusedPanel(practice).getQuestion().getQuestionId());
    }

    @Test
    public void pagingMovesBetweenQuestionsAndWrapsToTheFirst() throws Exception {
        // LEFT on the first question only shows a toast. Each RIGHT needs a second of idle time
        // before the next page is counted.
        Practice practice = practiceOn(1, 2, 3, 4);
        press(practice, KeyEvent.KEYCODE_DPAD_LEFT);
        assertEquals("已到第一题！", ShadowToast.getTextOfLatestToast());
        for (int i = 0; i < 3; i++) {
            press(practice, KeyEvent.KEYCODE_DPAD_RIGHT);
            idleFor(1000);
        }
        // After three steps forward the last of the four questions is shown.
        assertEquals("4/4", progress(practice));
        assertEquals(4, focusedPanel(practice).getQuestion().getQuestionId());
        press(practice, KeyEvent.KEYCODE_DPAD_LEFT);
        idleFor(1000);
        assertEquals(3, focusedPanel(practice).getQuestion().getQuestionId());
        press(practice, KeyEvent.KEYCODE_DPAD_RIGHT);
        idleFor(1000);

        // The next button on the last question asks whether to jump to the first instead of
        // stopping.
        enter(practice, practice.findViewById(R.id.practice_bottom_next_btn));
        Dialog wrap = latestDialog();
        assertEquals("当前已到最后一题，是否跳转至第一题？", ((TextView) wrap.findViewById(R.id.dialog_content)).getText());
        enter(wrap, wrap.findViewById(R.id.dialog_ok_btn));
        // OK moves to question 1 without any idle time, as the immediate "1/4" shows.
        assertEquals("1/4", progress(practice));
        assertEquals(1, focusedPanel(practice).getQuestion().getQuestionId());
    }

    @Test
    public void imageQuestionZoomsAndVideoQuestionOpensThePlayer() throws Exception {
        // Two questions: every question has a panel, so paging redraws no panels.
        Practice practice = practiceOn(27, 105);
        QuestionPanel panel = focusedPanel(practice);
        // On an image question, the first RIGHT moves focus onto the image instead of paging.
        // ENTER there opens a dialog with the image enlarged.
        assertEquals(Question.MEDIA_TYPE_IMAGE, panel.getQuestion().getMediaType());
        ImageView image = (ImageView) panel.findViewById(R.id.question_panel_image);
        assertEquals(View.VISIBLE, image.getVisibility());
        assertEquals("按ok键放大图片", ((TextView) panel.findViewById(R.id.image_tips)).getText());

        // Focus starts on the answer area, and RIGHT hands it to the image.
        press(practice, KeyEvent.KEYCODE_DPAD_RIGHT);
        assertTrue(image.isFocused());
        press(practice, KeyEvent.KEYCODE_ENTER);
        Dialog zoom = latestDialog();
        assertTrue(zoom.isShowing());
        assertNotNull(((ImageView) zoom.findViewById(R.id.dialog_image)).getDrawable());
        zoom.dismiss();

        // With the zoom closed and focus on the image, RIGHT pages to the video question.
        press(practice, KeyEvent.KEYCODE_DPAD_RIGHT);
        idleFor(1000);
        assertEquals("2/2", progress(practice));
        panel = focusedPanel(practice);
        assertEquals(Question.MEDIA_TYPE_VIDEO, panel.getQuestion().getMediaType());
        View video = panel.findViewById(R.id.question_panel_my_video);
        assertEquals(View.VISIBLE, video.getVisibility());
        press(practice, KeyEvent.KEYCODE_DPAD_RIGHT);
        assertTrue(video.isFocused());
        press(practice, KeyEvent.KEYCODE_ENTER);
        // ENTER on the focused video starts VideoActivity with the question's media file path. The
        // file must exist and be non-empty, and the player's VideoView is set to that path.
        Intent intent = nextStarted(practice);
        String path = intent.getStringExtra(VideoActivity.INTENT_PATH);
        assertEquals(panel.getQuestion().getMediaFilePath(), path);
        assertTrue(new java.io.File(path).length() > 0);
        VideoActivity player = start(intent);
        assertEquals(path, shadowOf((android.widget.VideoView) player.findViewById(R.id.video)).getVideoPath());
    }
}
