/*
 * Shows a grid of numbered cells, one per question, for a question list taken from the launching
 * Intent or restored from saved state, and acts on a pick according to the mode. In exam mode, a
 * pick returns the chosen index to the caller as the activity result and closes this screen. In
 * answer-view mode, a pick opens Practice at that index with the same list. The adapter styles
 * each cell from the question's finished flag and, in answer-view mode, from whether the selected
 * index equals the answer index. Mode and list are saved in onSaveInstanceState so a recreated
 * activity renders the same grid.
 */
package com.zenranix.jiakao.android_tv;

import android.content.Context;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.TextView;

import cn.callalin.android.common.utils.DataUtils;
import cn.callalin.android.common.utils.MiscUtils;

import com.zenranix.jiakao.android_tv.data.Question;
import com.zenranix.jiakao.android_tv.data.QuestionDataList;

import java.util.List;

public class ExamSummary extends BaseActivity {

	/**
	 * Values held in currentMode; an Intent without INTENT_SUMMARY_MODE falls back to
	 * MODE_IN_EXAM.
	 */
	public static final int MODE_IN_EXAM = 2;
	public static final int MODE_VIEW_ANSWER = 1;

	/**
	 * Extra key under which the picked zero-based question index is returned in exam mode.
	 */
	public static final String RESULT_QUESTION_INDEX = "__question_index__";
	public static final String INTENT_SUMMARY_MODE = "__summary_mode__";
	public static final String INTENT_QUESTION_DATA_LIST = "__question_data_list__";
	private int currentMode;
	private List<Question> examList;

	@Override
	protected int getLayoutId() {
		return R.layout.exam_summary;
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// These keys must match the ones read back in onViewLoad; the list is wrapped in
		// QuestionDataList so it can go into the Bundle as a Parcelable.
		outState.putInt("currentMode", currentMode);
		outState.putParcelable("dataList", new QuestionDataList(examList));
	}

	@Override
	protected void onViewLoad(Bundle savedInstanceState, View view) {
		super.onViewLoad(savedInstanceState, view);

		// A fresh start reads mode and list from the Intent, a recreated one from the saved
		// Bundle; both paths need a QuestionDataList to be present, since getQuestionList is
		// called on it directly.
		if (savedInstanceState == null) {
			currentMode = getIntent().getIntExtra(INTENT_SUMMARY_MODE,
					MODE_IN_EXAM);
			QuestionDataList questionDataList = getIntent().getParcelableExtra(
					INTENT_QUESTION_DATA_LIST);
			examList = questionDataList.getQuestionList();
		} else {
			currentMode = savedInstanceState.getInt("currentMode",
					MODE_IN_EXAM);
			QuestionDataList questionDataList = savedInstanceState
					.getParcelable("dataList");
			examList = questionDataList.getQuestionList();
		}

		GridView gridView = (GridView) findViewById(R.id.exam_summary_grid);

		gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// getItem returns the position boxed as an Integer, so obj is the cell's
				// zero-based index; the instanceof test also rejects null.
				Object obj = parent.getItemAtPosition(position);
				if (obj != null && obj instanceof Integer) {
					doSelectItem((Integer) obj);
				}
			}
		});

		// Cell height is a tenth of the screen width minus 9 dp in pixels; on a 1920-pixel-wide
		// screen the first term is 192 px.
		int cellHeight = DataUtils.getCurrentDisplayMetrics().widthPixels / 10
				- MiscUtils.getPxByDip(9);
		MyGridViewAdapter adapter = new MyGridViewAdapter(this,
				examList.size(), cellHeight, currentMode, examList);
		gridView.setAdapter(adapter);
		dismissTitleBar();
	}

	private void doSelectItem(int index) {
		// Answer-view mode keeps this screen open and starts Practice on top, handing over the
		// index and the whole list.
		if (currentMode == MODE_VIEW_ANSWER) {
			Intent intent = new Intent(this, Practice.class);
			intent.putExtra(Practice.INTENT_FROM_INDEX, index);
			intent.putExtra(Practice.INTENT_PRACTICE_MODE, Practice.MODE_VIEW_ANSWER);
			intent.putExtra(Practice.INTENT_VIEW_ANSWER_DATA_LIST,
					new QuestionDataList(examList));
			startActivity(intent);
		} else {
			// Exam mode hands the index back to the activity that started this one for a result,
			// then finishes.
			Intent intent = new Intent();
			intent.putExtra(RESULT_QUESTION_INDEX, index);
			setResult(RESULT_OK, intent);
			finish();
		}
	}

	/**
	 * Grid adapter whose item for each position is the position itself; each cell's look comes
	 * only from the question at that position and the mode.
	 */
	private static class MyGridViewAdapter extends BaseAdapter {

		private Context context;
		private int count;
		private int cellHeight;
		private int mode;
		/**
		 * Text colours used only in answer-view mode, for unfinished, wrong and right cells.
		 */
		private ColorStateList normalColor, errorColor, rightColor;
		private List<Question> examList;

		public MyGridViewAdapter(Context ctx, int count, int cellHeight,
				int currentMode, List<Question> examList) {
			this.context = ctx;
			// count is the list size at construction; getView still checks position against the
			// list, so a cell past the end shows only its number.
			this.count = count;
			this.cellHeight = cellHeight;
			this.mode = currentMode;
			normalColor = ctx.getResources().getColorStateList(
					R.color.exam_summary_grid_text_color);
			errorColor = ctx.getResources().getColorStateList(
					R.color.exam_summary_grid_error_text_color);
			rightColor = ctx.getResources().getColorStateList(
					R.color.exam_summary_grid_right_text_color);
			this.examList = examList;
		}

		public int getCount() {
			return count;
		}

		public Object getItem(int position) {
			return position;
		}

		public long getItemId(int position) {
			return position;
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			// A recycled cell keeps the background and colour it had before, so the branches below
			// overwrite them for each bound question.
			TextView answerText = convertView != null ? (TextView) convertView
					: (TextView) View.inflate(context,
							R.layout.exam_summary_grid_item, null);

			answerText.setHeight(cellHeight);
			// Labels start at 1 while positions start at 0.
			answerText.setText(String.valueOf(position + 1));

			if (position < examList.size()) {
				Question q = examList.get(position);

				// In exam mode only progress is shown: unfinished questions get selector2,
				// finished ones selector1, and the text colour is not set.
				if (mode == MODE_IN_EXAM) {
					if (!q.isFinished()) {
						answerText.setBackgroundResource(R.drawable.exam_summary_textview_selector2);
					} else {
						answerText
								.setBackgroundResource(R.drawable.exam_summary_textview_selector1);
					}
				} else {
					if (!q.isFinished()) {
						answerText
								.setBackgroundResource(R.drawable.exam_summary_textview_selector1);
						answerText.setTextColor(normalColor);
					} else {
						// A finished question is right only when its selected index equals its
						// answer index; selected 2 with answer 2 gets the right style, selected 1
						// with answer 2 the wrong one. Here selector2 marks a right answer, while
						// in exam mode it marks an unfinished question.
						if (q.getSelectedIndex() == q.getAnswerIndex()) {
							answerText
									.setBackgroundResource(R.drawable.exam_summary_textview_selector2);
							answerText.setTextColor(rightColor);
						} else {
							answerText
									.setBackgroundResource(R.drawable.exam_summary_textview_wrong);
							answerText.setTextColor(errorColor);
						}
					}
				}
			}

			return answerText;
		}
	}

}
