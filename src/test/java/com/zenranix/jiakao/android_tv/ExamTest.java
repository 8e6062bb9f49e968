/*
 * Robolectric tests of the mock exam: starting it from a practice page of Main, answering one
 * question and submitting, the score and panel ExamResult shows, the exam_record row and its
 * upload to a ScoreServer, the ExamSummary grid and the answer review. Each test starts a
 * ScoreServer on a free port with a signing key and sends HTTP to it through the JVM proxy
 * properties, which stopServer clears. Because the exam stores and uploads its record on another
 * thread, waitForRecord polls the stats database until the row reaches the wanted sync state.
 */
package com.zenranix.jiakao.android_tv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.database.Cursor;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.GridView;
import android.widget.TextView;

import com.zenranix.jiakao.android_tv.data.Question;
import com.zenranix.jiakao.android_tv.data.QuestionDataList;
import com.zenranix.jiakao.android_tv.utils.ConnUtils;
import com.zenranix.jiakao.android_tv.utils.DBUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import scoreserver.ScoreServer;

import java.util.ArrayList;
import java.util.List;

public class ExamTest extends TvTestBase {

    /**
     * The current test's server; useScoreServer stops any earlier one first, so only one runs at a
     * time.
     */
    private ScoreServer server;

    /** The score hosts reach the stand-in server through the JVM's proxy setting. */
    private void useScoreServer(String signKey) throws Exception {
        if (server != null) {
            server.stop();
        }
        // Port 0 lets the server pick a free port, which the proxy port property must then name.
        server = new ScoreServer(0, signKey);
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(server.getPort()));
    }

    @Before
    public void startServer() throws Exception {
        // Uploads signed with this key are accepted; the refused-upload test switches to another
        // key to make the server turn them down.
        useScoreServer("SIGN_KEY_PLACEHOLDER");
    }

    @After
    public void stopServer() {
        server.stop();
        // Clearing the proxy keeps later tests from sending HTTP to a stopped server.
        System.clearProperty("http.proxyHost");
        System.clearProperty("http.proxyPort");
    }

    /** Waits for the record the exam saves on its own thread, and for its upload. */
    private static int[] waitForRecord(boolean synced) throws Exception {
        // At most 100 checks 100 ms apart, about ten seconds in all.
        for (int i = 0; i < 100; i++) {
            Cursor cursor = DBUtils.getStatDB().rawQuery("select _id, result, is_sync from exam_record", null);
            try {
                // Only the first row is looked at; a NULL is_sync means not yet synced, so the row
                // matches when that nullness differs from synced, and its _id and result are
                // returned.
                if (cursor.moveToNext() && (cursor.isNull(2) != synced)) {
                    return new int[] {cursor.getInt(0), cursor.getInt(1)};
                }
            } finally {
                cursor.close();
            }
            Thread.sleep(100);
        }
        throw new AssertionError("no " + (synced ? "synced" : "unsynced") + " exam record");
    }

    private static Practice startExam() throws Exception {
        return startExam(1);
    }

    private static Practice startExam(int page) throws Exception {
        // Opens Main on the given practice page, presses the exam entry, checks that the started
        // intent asks for exam mode and starts Practice from it.
        Main main = startMainOnPractice(page);
        enter(main, main.findViewById(R.id.exam));
        Intent intent = nextStarted(main);
        assertEquals(Practice.MODE_EXAM, intent.getIntExtra(Practice.INTENT_PRACTICE_MODE, 0));
        return start(intent);
    }

    /** Answers the shown question right and submits the exam with confirmation. */
    private static void answerOneAndSubmit(Practice practice) {
        answerOneAndSubmit(practice, 99);
    }

    private static void answerOneAndSubmit(Practice practice, int left) {
        Question first = focusedPanel(practice).getQuestion();
        // The answer is a bit mask whose option bits start four places up, so trailing zeros minus
        // 4 gives the radio slot, e.g. a mask of 0x20 has 5 trailing zeros and picks slot 1,
        // radio2.
        int slot = Integer.numberOfTrailingZeros(first.getAnswerIndex()) - 4;
        int[] radios = {R.id.radio1, R.id.radio2, R.id.radio3, R.id.radio4};
        enter(practice, focusedPanel(practice).findViewById(radios[slot]));
        // Choosing the right radio stores the same mask as the selected answer.
        assertEquals(first.getAnswerIndex(), first.getSelectedIndex());
        idleFor(1000);

        // In exam mode the bottom button submits; the confirmation names how many questions are
        // left, 99 of 100 by default, and OK finishes the exam.
        enter(practice, practice.findViewById(R.id.practice_bottom_detail));
        Dialog confirm = latestDialog();
        assertEquals("您当前还有" + left + "未做，确认交卷吗?", ((TextView) confirm.findViewById(R.id.dialog_content)).getText());
        enter(confirm, confirm.findViewById(R.id.dialog_ok_btn));
        assertTrue(practice.isFinishing());
    }

    @Test
    public void mockExamScoresStoresUploadsAndShowsTheSummary() throws Exception {
        Practice practice = startExam();
        assertEquals("交卷", ((Button) practice.findViewById(R.id.practice_bottom_detail)).getText());
        Thread.sleep(1500);
        idle();
        assertEquals("45:00", ((TextView) practice.findViewById(R.id.practice_bottom_question_text)).getText());

        answerOneAndSubmit(practice);
        Intent resultIntent = nextStarted(practice);
        // One right answer out of 100 scores 1 point and gets the fail panel.
        ExamResult result = start(resultIntent);
        assertEquals("1分", ((TextView) result.findViewById(R.id.exam_result_score)).getText());
        assertEquals(R.drawable.exam_result_fail,
                shadowOf(result.findViewById(R.id.exam_result_panel).getBackground()).getCreatedFromResId());

        // The stored row holds result 1 and is uploaded once, with score 1 and examtype 1 for this
        // page.
        int[] record = waitForRecord(true);
        assertEquals(1, record[1]);
        assertEquals(1, server.getScores().size());
        assertEquals("1", server.getScores().get(0).get("score"));
        assertEquals("1", server.getScores().get(0).get("examtype"));

        enter(result, result.findViewById(R.id.btn_view_record));
        ExamSummary summary = start(nextStarted(result));
        GridView grid = (GridView) summary.findViewById(R.id.exam_summary_grid);
        // One cell per question; the answered first cell is drawn with selector2 and the second,
        // unanswered one, with selector1.
        assertEquals(100, grid.getAdapter().getCount());
        assertEquals(R.drawable.exam_summary_textview_selector2,
                shadowOf(grid.getChildAt(0).getBackground()).getCreatedFromResId());
        assertEquals(R.drawable.exam_summary_textview_selector1,
                shadowOf(grid.getChildAt(1).getBackground()).getCreatedFromResId());

        grid.requestFocus();
        // RIGHT then ENTER on the grid opens the second question, index 1, in view-answer mode,
        // shown as 2/100 with exam index 2.
        press(summary, KeyEvent.KEYCODE_DPAD_RIGHT);
        press(summary, KeyEvent.KEYCODE_ENTER);
        Intent view = nextStarted(summary);
        assertEquals(Practice.MODE_VIEW_ANSWER, view.getIntExtra(Practice.INTENT_PRACTICE_MODE, 0));
        assertEquals(1, view.getIntExtra(Practice.INTENT_FROM_INDEX, -1));
        Practice answers = start(view);
        assertEquals("2/100", ((TextView) answers.findViewById(R.id.practice_bottom_question_text)).getText());
        assertEquals(2, focusedPanel(answers).getQuestion().getExamIndex());
    }

    @Test
    public void reviewHidesTheSubmitButtonOfAnUnsubmittedMultipleChoice() throws Exception {
        // The mask step below uses x & (x - 1), which clears the lowest set bit, e.g. 0x70 & 0x6F
        // = 0x60.
        Question multi = new Question(26);
        // Two of its three right options picked in the exam, and never submitted.
        multi.setSelectedIndex(multi.getAnswerIndex() & (multi.getAnswerIndex() - 1));
        List<Question> questions = new ArrayList<Question>();
        questions.add(multi);
        // The one-question list reaches Practice as a QuestionDataList extra in view-answer mode.
        Practice review = start(new Intent(startMain(), Practice.class)
                .putExtra(Practice.INTENT_PRACTICE_MODE, Practice.MODE_VIEW_ANSWER)
                .putExtra(Practice.INTENT_VIEW_ANSWER_DATA_LIST, new QuestionDataList(questions)));
        assertEquals(View.GONE, review.findViewById(R.id.question_finished_btn).getVisibility());
    }

    @Test
    public void refusedUploadLeavesTheRecordUnsyncedUntilItIsSentAgain() throws Exception {
        // Under a key the server does not accept, the record stays unsynced and no score arrives;
        // a direct retry under the same key fails too.
        useScoreServer("another key");
        answerOneAndSubmit(startExam());
        int id = waitForRecord(false)[0];
        assertTrue(server.getScores().isEmpty());
        assertFalse(ConnUtils.postExamRecord(id));

        // Back on the accepted key, postQuestionDataIfNeed resends the pending record, which
        // becomes synced and is scored once.
        useScoreServer("SIGN_KEY_PLACEHOLDER");
        ConnUtils.postQuestionDataIfNeed();
        assertEquals(id, waitForRecord(true)[0]);
        assertEquals(1, server.getScores().size());
        assertFalse("a synced record is not sent again", ConnUtils.postExamRecord(id));
    }

    @Test
    public void subjectFourCountsTwoPointsAQuestionAndNinetyPasses() throws Exception {
        // Page 4 holds 50 questions at 2 points each, so one right answer leaves 49, scores 2 and
        // uploads as examtype 3.
        Practice practice = startExam(4);
        answerOneAndSubmit(practice, 49);
        ExamResult result = start(nextStarted(practice));
        assertEquals("2分", ((TextView) result.findViewById(R.id.exam_result_score)).getText());
        waitForRecord(true);
        assertEquals("3", server.getScores().get(0).get("examtype"));
        assertEquals("2", server.getScores().get(0).get("score"));

        // ExamResult is started directly with a result of 90 to check that 90 already shows the
        // pass panel and that the used time is shown as given.
        Intent ninety = new Intent(result, ExamResult.class).putExtra(ExamResult.INTENT_EXAM_RESULT, 90)
                .putExtra(ExamResult.INTENT_EXAM_USED_TIME, "12:30");
        ExamResult pass = start(ninety);
        assertEquals(R.drawable.exam_result_pass,
                shadowOf(pass.findViewById(R.id.exam_result_panel).getBackground()).getCreatedFromResId());
        assertEquals("12:30", ((TextView) pass.findViewById(R.id.exam_result_time)).getText());
    }
}
