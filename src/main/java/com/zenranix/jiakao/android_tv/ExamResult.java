/*
 * Shows an exam's score and elapsed time from intent extras and lets the user open the answer
 * review. The question list comes from a parcelable extra. If that is absent, the list is rebuilt
 * from the database by exam id when the record button is pressed. A non-empty list is handed to
 * ExamSummary in answer-view mode, and this screen closes.
 */
package com.zenranix.jiakao.android_tv;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import cn.callalin.android.common.utils.MiscUtils;

import com.zenranix.jiakao.android_tv.data.Question;
import com.zenranix.jiakao.android_tv.data.QuestionDataList;
import com.zenranix.jiakao.android_tv.utils.DBUtils;

import java.util.List;

public class ExamResult extends Activity {
	public static final String INTENT_EXAM_USED_TIME = "examUseTime";

	public static final String INTENT_EXAM_RESULT = "examResult";

	public static final String INTENT_QUESTION_DATA_LIST = "examDataList";

	public static final String INTENT_EXAM_ID = "examRecordId";

	private String examUseTime;

	private int examScore;

	private List<Question> dataList;

	private View examResultPanel;

	private TextView scoreTextView;

	private TextView useTimeTextView;

	private Button viewRecordBtn;

	private int examId;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.exam_result);
		initData();
		initUI();
	}

	private void initData() {
		Intent intent = getIntent();
		examUseTime = intent.getStringExtra(INTENT_EXAM_USED_TIME);
		// A missing score defaults to 0 and a missing exam id to -1; the -1 blocks the database
		// fallback, which needs an id above 0.
		examScore = intent.getIntExtra(INTENT_EXAM_RESULT, 0);
		QuestionDataList questionDataList = intent.getParcelableExtra(INTENT_QUESTION_DATA_LIST);
		if (questionDataList != null) {
			this.dataList = questionDataList.getQuestionList();
		}
		this.examId = intent.getIntExtra(INTENT_EXAM_ID, -1);
	}

	private void initUI() {
		examResultPanel = findViewById(R.id.exam_result_panel);
		scoreTextView = (TextView) findViewById(R.id.exam_result_score);
		useTimeTextView = (TextView) findViewById(R.id.exam_result_time);
		viewRecordBtn = (Button) findViewById(R.id.btn_view_record);
		// Scores of 90 or more get the pass background; for example, 89 shows the fail one.
		if (examScore >= 90) {
			examResultPanel.setBackgroundResource(R.drawable.exam_result_pass);
		} else {
			examResultPanel.setBackgroundResource(R.drawable.exam_result_fail);
		}
		scoreTextView.setText(examScore + "分");
		useTimeTextView.setText(examUseTime);
		viewRecordBtn.setOnKeyListener(new View.OnKeyListener() {
			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				boolean handled = false;
				// Enter and D-pad center are consumed on both down and up, but only the down event
				// acts, so one press opens the summary once.
				if (keyCode == KeyEvent.KEYCODE_ENTER || keyCode == KeyEvent.KEYCODE_DPAD_CENTER) {
					if (event.getAction() == KeyEvent.ACTION_DOWN) {
						buildDataListIfNeed();
						// If no list could be built, the button does nothing beyond the toast, and
						// this screen stays open.
						if (MiscUtils.isNotEmpty(dataList)) {
							Intent intent = new Intent(ExamResult.this, ExamSummary.class);
							intent.putExtra(ExamSummary.INTENT_SUMMARY_MODE, ExamSummary.MODE_VIEW_ANSWER);
							intent.putExtra(ExamSummary.INTENT_QUESTION_DATA_LIST, new QuestionDataList(dataList));
							startActivity(intent);
							finish();
						}
					}
					handled = true;
				}
				return handled;
			}
		});

	}

	/**
	 * Synchronized, and skips the lookup once dataList is set, so a non-null result, even an empty
	 * one, is never queried again.
	 */
	synchronized private void buildDataListIfNeed() {
		if (dataList == null && examId > 0) {
			dataList = DBUtils.createQuestionListByExamId(examId);
			if (MiscUtils.isEmpty(dataList)) {
				Toast.makeText(ExamResult.this, "从试卷还原题目的时候，发现数据不一致！", Toast.LENGTH_SHORT).show();
			}
		}
	}

}
