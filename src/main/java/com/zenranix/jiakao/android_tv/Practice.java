/*
 * Runs a paged question session for a TV remote, covering practice, favourites, error review,
 * answer review, a timed exam and tag-based drills, selected by the mode extra in the launching
 * intent. initData loads the question list and the starting index for that mode, and initUI builds
 * up to three recycled QuestionPanel pages in a ScrollLayout. preparePaging then fills those pages
 * around currentIndex. Swipes, remote keys on the bottom buttons and the panels' own callbacks all
 * move currentIndex by one and refill the pages. In exam mode a background timer posts countdown
 * updates to the main-thread handler and submits the exam when time runs out; other modes save the
 * reached index in onPause so the next launch can resume there.
 */
package com.zenranix.jiakao.android_tv;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.text.Html;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.callalin.android.common.ui.ScrollLayout;
import cn.callalin.android.common.utils.DataUtils;
import cn.callalin.android.common.utils.MiscUtils;

import com.zenranix.jiakao.android_tv.data.Question;
import com.zenranix.jiakao.android_tv.data.QuestionDataList;
import com.zenranix.jiakao.android_tv.data.Setting;
import com.zenranix.jiakao.android_tv.ui.MyDialog;
import com.zenranix.jiakao.android_tv.ui.QuestionPanel;
import com.zenranix.jiakao.android_tv.utils.ConnUtils;
import com.zenranix.jiakao.android_tv.utils.DBUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;

public class Practice extends Activity implements ScrollLayout.PagingListener,
		QuestionPanel.RadioSelectListener {
	/**
	 * Mode values read from the INTENT_PRACTICE_MODE extra; they decide how initData loads
	 * questions, which panel style is used and what onPause saves.
	 */
	public static final int MODE_PRACTICE_NORMAL = 1;
	public static final int MODE_PRACTICE_SEQUENCE = 2;
	public static final int MODE_PRACTICE_RANDOM = 3;
	public static final int MODE_MY_FAVOR = 4;
	public static final int MODE_MY_ERROR = 5;
	public static final int MODE_VIEW_ANSWER = 6;
	public static final int MODE_EXAM = 7;
	public static final int MODE_QIANG_HUA = 8;

	/**
	 * Name of the SharedPreferences file that stores the last index per city, chapter and section
	 * for the normal chapter practice mode.
	 */
	public static final String PAGE_INDEX_SHARE = "-pageIndex-";

	public static final String INTENT_SECTION = "__section__";
	public static final String INTENT_PRACTICE_MODE = "__pratice_mode__";
	public static final String INTENT_CHAPTER = "__chapter__";
	public static final String INTENT_FROM_INDEX = "__from_index__";
	public static final String INTENT_QUESTION_DATA = "question_data";
	public static final String INTENT_VIEW_ANSWER_DATA_LIST = "__view_answer_data_list__";
	public static final String INTENT_QIANGHUA_DATA_LIST = "__qiang_hua_data_list__";
	public static final String INTENT_TAG_ID = "__tag_id__";

	private ScrollLayout scrollLayout;

	private View submitView;
	private View nextQuestion;
	private View lastQuestion;
	private View deleteErrorView;

	private TextView descText;

	/**
	 * Questions of this session; currentIndex indexes into it, and in error mode entries are
	 * removed as they are deleted.
	 */
	private List<Question> dataList;

	private QuestionPanel currentQuestionPanel;

	/**
	 * The recycled panels, at most three, kept in the same order as the ScrollLayout's children,
	 * so index i here is screen i.
	 */
	private ArrayList<QuestionPanel> viewList;

	/**
	 * Number of panels created, min(3, question count); pageChanged compares it with the list size
	 * to decide how to refresh.
	 */
	private int pageCount;
	private int currentIndex;
	private int currentMode;

	/**
	 * True only in answer-review mode; passed to every displayQuestion call.
	 */
	private boolean viewAnswer;

	private Handler handler;

	/**
	 * Loop flag for the exam timer thread; clearing it stops both the ticking and the label
	 * updates.
	 */
	private boolean timerGo;
	private Thread timerThread;

	// for exam
	private long examStartRealTime = -1;
	/**
	 * Base of the exam clock on the elapsedRealtime scale, while examStartRealTime holds the
	 * wall-clock start; together they turn elapsed durations into wall-clock times for the saved
	 * record.
	 */
	private long examStartTime = -1;
	private long examEndTime = -1;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.practice);
		// Created on the main thread, so posts from the timer thread and from preparePaging run
		// where views may be touched.
		handler = new Handler();
		initData();
		initUI();
	}

	@Override
	protected void onResume() {
		super.onResume();
		if (currentQuestionPanel != null) {
			// Resumes any media the shown panel paused in onPause.
			currentQuestionPanel.resumeVideoIfNeed();
		}
	}

	@Override
	protected void onPause() {
		if (currentQuestionPanel != null) {
			currentQuestionPanel.saveVideoProgressIfNeed();
		}
		// Saves where the user stopped so that the next launch in the same mode can start there;
		// exam, favourite, error and review modes save no index here.
		Setting setting = Setting.getInstance();
		if (currentMode == MODE_PRACTICE_RANDOM) {
			setting.setLastRandomIndex(currentIndex);
		} else if (currentMode == MODE_PRACTICE_SEQUENCE) {
			setting.setLastSequenceIndex(currentIndex);
		} else if (currentMode == MODE_PRACTICE_NORMAL) {
			saveChapterIndex();
		} else if (currentMode == MODE_QIANG_HUA) {
			// -100 is the sentinel for a missing tag id; without an id nothing is stored for the
			// drill mode.
			int tagId = getIntent().getIntExtra(INTENT_TAG_ID, -100);
			if (tagId != -100) {
				HashMap<Integer, Integer> map = setting.getLastQiangHua();
				map.put(tagId, currentIndex);
				setting.setLastQiangHua(map);
				setting.save();
			}
		}
		// Called for every mode, after any mode-specific index has been set.
		setting.saveLastIndex();
		super.onPause();
	}

	@Override
	protected void onDestroy() {
		if (currentQuestionPanel != null) {
			currentQuestionPanel.releaseMediaPlayerIfNeed();
		}
		super.onDestroy();
	}

	@SuppressWarnings("unchecked")
	private void initData() {
		// Without a mode extra the session falls back to sequential practice over all questions.
		currentMode = getIntent().getIntExtra(INTENT_PRACTICE_MODE,
				MODE_PRACTICE_SEQUENCE);
		viewList = new ArrayList<QuestionPanel>();
		switch (currentMode) {
		case MODE_PRACTICE_NORMAL:
			int chapter = getIntent().getIntExtra(INTENT_CHAPTER, 1);
			int section = getIntent().getIntExtra(INTENT_SECTION, 0);
			dataList = DBUtils.getQuestionList(chapter, section);
			SharedPreferences pageIndexSP = getSharedPreferences(
					PAGE_INDEX_SHARE, 0);
			// Key has the form city:chapter:section, for example "<city>:3:1" for chapter 3
			// section 1, and must match the key built in saveChapterIndex, or the saved position
			// is never found.
			currentIndex = pageIndexSP.getInt(Setting.getInstance().getCity()
					+ ":" + chapter + ":" + section, 0);
			break;
		case MODE_PRACTICE_SEQUENCE:
			dataList = DBUtils.getAllQuestions();
			currentIndex = getIntent().getIntExtra(INTENT_FROM_INDEX, 0);
			break;
		case MODE_PRACTICE_RANDOM:
			dataList = new ArrayList<Question>();
			// -1 means no resume point was requested; a fresh shuffle is then made even if an
			// earlier order exists.
			int fromIndex = getIntent().getIntExtra(INTENT_FROM_INDEX, -1);
			Setting setting = Setting.getInstance();
			boolean fromHis = false;
			if (fromIndex != -1) {
				if (!MiscUtils.isEmpty(setting.getRandomQuestionIdList())) {
					fromHis = true;
				}
			}
			// Resuming rebuilds the earlier shuffled order from the stored ids, so the saved index
			// points at the same question as before.
			if (fromHis) {
				List<Integer> qidList = setting.getRandomQuestionIdList();
				for (int qid : qidList) {
					dataList.add(new Question(qid));
				}
				currentIndex = fromIndex;
			} else {
				// A new shuffle of all questions; its ids are stored and the last index is reset
				// to 0, so a later resume replays this order from the start.
				List<Question> allQuestions = DBUtils.getAllQuestions();
				dataList = com.zenranix.jiakao.android_tv.utils.MiscUtils.generateRandom(allQuestions,
						allQuestions.size());
				List<Integer> qidList = new LinkedList<Integer>();
				for (Question q : dataList) {
					qidList.add(q.getQuestionId());
				}
				setting.setRandomQuestionIdList(qidList);
				setting.setLastRandomIndex(0);
				setting.save();
			}
			break;
		case MODE_MY_FAVOR:
			dataList = DBUtils.getFavorQuestionList();
			break;
		case MODE_MY_ERROR:
			// Unlike the normal mode, the chapter defaults to 0 here.
			chapter = getIntent().getIntExtra(INTENT_CHAPTER, 0);
			dataList = DBUtils.getErrorQuestionList(chapter);
			break;
		case MODE_VIEW_ANSWER:
			viewAnswer = true;
			QuestionDataList questionDataList = (QuestionDataList) getIntent()
					.getParcelableExtra(INTENT_VIEW_ANSWER_DATA_LIST);
			dataList = questionDataList.getQuestionList();
			currentIndex = getIntent().getIntExtra(INTENT_FROM_INDEX, 0);
			break;
		case MODE_EXAM:
			dataList = com.zenranix.jiakao.android_tv.utils.MiscUtils.generateExamQuestions(true);
			break;
		case MODE_QIANG_HUA:
			questionDataList = (QuestionDataList) getIntent()
					.getParcelableExtra(INTENT_QIANGHUA_DATA_LIST);
			dataList = questionDataList.getQuestionList();
			currentIndex = getIntent().getIntExtra(INTENT_FROM_INDEX, 0);
			break;
		}
	}

	private void initUI() {
		LinearLayout main = (LinearLayout) findViewById(R.id.practice_main);
		scrollLayout = new ScrollLayout(this, true);
		scrollLayout.setPagingListener(this);
		// Only up to three panels are built whatever the list size; with 50 questions, 3 panels
		// are reused, and with 2 questions only 2 are.
		pageCount = Math.min(3, dataList.size());
		for (int i = 0; i < pageCount; i++) {
			QuestionPanel panel;
			int questionStyle;
			// Exam and answer-review modes get their own panel styles; every other mode uses the
			// practice style.
			if (currentMode == MODE_EXAM) {
				questionStyle = QuestionPanel.STYLE_EXAM;
			} else if (currentMode == MODE_VIEW_ANSWER) {
				questionStyle = QuestionPanel.STYLE_VIEW_EXAM_ANSWER;
			} else {
				questionStyle = QuestionPanel.STYLE_PRACTICE;
			}
			panel = new QuestionPanel(this, R.id.practice_bottom_detail,
					questionStyle);
			// Panels can ask for paging themselves, which goes through the same boundary checks as
			// the bottom buttons.
			panel.setOnPageChangeListener(new QuestionPanel.OnChangePageListener() {
				@Override
				public void onPreviousPage() {
					doPrevious();
				}

				@Override
				public void onNextPage() {
					doNext();
				}
			});
			panel.setRadioSelectListener(this);
			viewList.add(panel);
			scrollLayout.addView(panel, new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
			descText = (TextView) findViewById(R.id.practice_bottom_question_text);
		}
		main.addView(scrollLayout, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
				LinearLayout.LayoutParams.MATCH_PARENT));
		submitView = findViewById(R.id.practice_bottom_detail_panel);
		nextQuestion = findViewById(R.id.practice_bottom_next_panel);
		lastQuestion = findViewById(R.id.practice_bottom_last_panel);
		deleteErrorView = findViewById(R.id.practice_bottom_delete_panel);
		initBottomButton(submitView, R.id.practice_bottom_detail);
		initBottomButton(nextQuestion, R.id.practice_bottom_next_btn);
		initBottomButton(lastQuestion, R.id.practice_bottom_last_btn);
		initBottomButton(deleteErrorView, R.id.practice_bottom_delete_btn);
		initToolbar();
		// The timer starts before the first page is shown, so the exam clock begins when the
		// screen is built.
		initThreads();
		// Fills the panels and shows the page for the starting index once the handler runs.
		preparePaging();
	}

	private void initToolbar() {
		if (currentMode == MODE_MY_ERROR) {
			deleteErrorView.setVisibility(View.VISIBLE);
			// In error mode the delete button becomes visible and is linked to the right of the
			// next button for D-pad focus.
			findViewById(R.id.practice_bottom_next_btn).setNextFocusRightId(
					R.id.practice_bottom_delete_btn);
		} else if (currentMode == MODE_EXAM) {
			((Button) submitView.findViewById(R.id.practice_bottom_detail))
					.setText("交卷");
		}
	}

	private void initThreads() {
		if (currentMode == MODE_EXAM) {
			timerGo = true;
			// Ticks about once a second and hands each update to the main thread, since this
			// thread may not touch views.
			timerThread = new Thread() {
				@Override
				public void run() {
					// Set only on the first run, so the start time is taken once per exam.
					if (examStartTime == -1) {
						examStartTime = SystemClock.elapsedRealtime();
						examStartRealTime = System.currentTimeMillis();
					}
					while (timerGo) {
						try {
							MiscUtils.sleep(1000);
							if (timerGo) {
								updateTimerLabel();
							}
						} catch (Exception ex) {
							ex.printStackTrace();
						}
					}
				}
			};
			timerThread.start();
		}
	}

	private void updateTimerLabel() {
		handler.post(new Runnable() {
			@Override
			public void run() {
				// Whole seconds since the exam start. The limit is 45 minutes (2700 s) for subject
				// one and 30 minutes (1800 s) otherwise; at 2690 s used in subject one the label
				// shows 10 seconds left.
				int usedTime = (int) ((SystemClock.elapsedRealtime() - examStartTime) / 1000);
				if (Setting.getInstance().isSubjectOne()) {
					if (usedTime >= 45 * 60) {
						// Stops the loop and interrupts its sleep before submitting, so no further
						// ticks post another submission.
						timerGo = false;
						if (timerThread != null) {
							timerThread.interrupt();
							timerThread = null;
						}
						doSubmitExam();
					} else {
						int restTime = 45 * 60 - usedTime;
						descText.setText(com.zenranix.jiakao.android_tv.utils.MiscUtils
								.formatMinuteSecond(restTime));
					}
				} else {
					if (usedTime >= 30 * 60) {
						timerGo = false;
						if (timerThread != null) {
							timerThread.interrupt();
							timerThread = null;
						}
						doSubmitExam();
					} else {
						int restTime = 30 * 60 - usedTime;
						descText.setText(com.zenranix.jiakao.android_tv.utils.MiscUtils
								.formatMinuteSecond(restTime));
					}
				}
			}
		});
	}

	private void doConfirmSubmit() {
		// The confirmation names how many questions are still undone, using getDoneCount; once all
		// are done it asks only for confirmation.
		int doneCount = getDoneCount();
		String message;
		if (doneCount < dataList.size()) {
			message = "您当前还有" + (dataList.size() - doneCount) + "未做，确认交卷吗?";
		} else {
			message = "考题已做完，您确认交卷吗?";
		}
		showAlertDialog(message, new MyDialog.DialogOnKeyListener() {
			@Override
			public void onKeyConfirm(Dialog dialog) {
				doSubmitExam();
			}

			@Override
			public void onKeyCancel(Dialog dialog) {
				dialog.dismiss();
			}
		});
	}

	private void doSubmitExam() {
		// Stops the timer before scoring, whether the user submitted or time ran out.
		timerGo = false;
		examEndTime = SystemClock.elapsedRealtime();
		int count = 0;
		int errorCount = 0;
		for (Question q : dataList) {
			// Selected index 0 means unanswered; such questions add no points.
			if (q.getSelectedIndex() != 0) {
				if (q.getSelectedIndex() == q.getAnswerIndex()) {
					count++;
				} else {
					errorCount++;
				}
			}
		}
		int usedSecond = (int) ((examEndTime - examStartTime) / 1000);
		// Caps the reported time at the exam limit, because the final tick can land a little after
		// the limit.
		if (Setting.getInstance().isSubjectOne() && usedSecond > 45 * 60) {
			usedSecond = 45 * 60;
		} else if (!Setting.getInstance().isSubjectOne() && usedSecond > 30 * 60) {
			usedSecond = 30 * 60;
		}

		// only subject one counts one point per question
		if (!Setting.getInstance().isSubjectOne()) {
			// Example: 40 right answers outside subject one give a score of 80.
			count = count * 2;
		}

		QuestionDataList questionDataList = new QuestionDataList(dataList);
		Intent intent = new Intent(Practice.this, ExamResult.class);
		intent.putExtra(ExamResult.INTENT_EXAM_USED_TIME, com.zenranix.jiakao.android_tv.utils.MiscUtils.formatMinuteSecond(usedSecond));
		intent.putExtra(ExamResult.INTENT_EXAM_RESULT, count);
		intent.putExtra(ExamResult.INTENT_QUESTION_DATA_LIST, questionDataList);
		startActivity(intent);
		finish();
		// Runs after finish(); it works on its own thread over the same question objects. The end
		// time is the wall-clock start plus the elapsed exam duration.
		saveExamResult(dataList, examStartRealTime, examStartRealTime + examEndTime - examStartTime);
	}

	private void saveExamResult(final List<Question> list, final long startTime, final long endTime) {
		new Thread() {
			// Walks the questions once, filling parallel lists: all ids, the selected index per
			// question and its last answers, in list order, plus the right and wrong ids for
			// answered questions. It also bumps each answered question's right or error count in
			// the database.
			public void run() {
				List<Integer> rightIdList = new LinkedList<Integer>();
				List<Integer> errorIdList = new LinkedList<Integer>();
				List<Integer> allIdList = new LinkedList<Integer>();
				List<String> lastAnswerArray = new LinkedList<String>();
				List<Integer> answerIdList = new LinkedList<Integer>();
				int result = 0;
				for (Question q : list) {
					allIdList.add(q.getQuestionId());
					if (q.getSelectedIndex() != 0) {
						if (q.getSelectedIndex() == q.getAnswerIndex()) {
							rightIdList.add(q.getQuestionId());
							DBUtils.addRightCount(q.getQuestionId(),
									q.getChapter());
							result++;
						} else {
							q.setError(true);
							DBUtils.addErrorCount(q.getQuestionId(),
									q.getChapter());
							errorIdList.add(q.getQuestionId());
						}
					}
					answerIdList.add(q.getSelectedIndex());
					lastAnswerArray.add(q.getLastAnswers());
				}
				// Applies the same doubling as doSubmitExam, so the stored result matches the
				// shown score.
				if (!Setting.getInstance().isSubjectOne()) {
					result = result * 2;
				}
				String rightIds = com.zenranix.jiakao.android_tv.utils.MiscUtils.listToString(rightIdList);
				String errorIds = com.zenranix.jiakao.android_tv.utils.MiscUtils.listToString(errorIdList);
				String allIds = com.zenranix.jiakao.android_tv.utils.MiscUtils.listToString(allIdList);
				String answerIds = com.zenranix.jiakao.android_tv.utils.MiscUtils.listToString(answerIdList);
				String lastAnswerOrder = com.zenranix.jiakao.android_tv.utils.MiscUtils
						.stringListToString(lastAnswerArray);
				// The new record's id is then passed to ConnUtils.postExamRecord.
				int examId = DBUtils.insertExamRecord(startTime, endTime,
						errorIds, rightIds, allIds, answerIds, result,
						lastAnswerOrder);
				ConnUtils.postExamRecord(examId);
			};
		}.start();
	}

	private void initBottomButton(final View view, int buttonId) {
		final Button button = (Button) findViewById(buttonId);
		// A focused button gets the focus text colour and shows the underline inside its panel
		// view; losing focus reverts both.
		button.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if (hasFocus) {
					button.setTextColor(getResources().getColor(
							R.color.practice_bottom_text_focus));
					view.findViewById(R.id.practice_bottom_line).setVisibility(
							View.VISIBLE);
				} else {
					button.setTextColor(getResources().getColor(
							R.color.practice_bottom_text_none));
					view.findViewById(R.id.practice_bottom_line).setVisibility(
							View.INVISIBLE);
				}
			}
		});
		button.setOnKeyListener(new View.OnKeyListener() {
			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				boolean handled = false;
				// D-pad up is consumed on both key down and key up, but only key down moves focus
				// back to the current question panel.
				if (keyCode == KeyEvent.KEYCODE_DPAD_UP) {
					if (event.getAction() == KeyEvent.ACTION_DOWN) {
						currentQuestionPanel.onRefocusFromPracticeToolBar();
					}
					handled = true;
				} else if (keyCode == KeyEvent.KEYCODE_ENTER
						|| keyCode == KeyEvent.KEYCODE_DPAD_CENTER) {
					handled = true;
					// Acting only on key down keeps one press from firing twice, while key up is
					// still consumed.
					if (event.getAction() == KeyEvent.ACTION_DOWN) {
						switch (v.getId()) {
						case R.id.practice_bottom_detail:
							handelSubmitView();
							break;
						case R.id.practice_bottom_last_btn:
							doPrevious();
							break;
						case R.id.practice_bottom_next_btn:
							doNext();
							break;
						case R.id.practice_bottom_delete_btn:
							doDeleteError();
							break;
						}
					}
				}
				// Keys other than up, enter and centre return false and go to the default focus
				// handling.
				return handled;
			}
		});
	}

	/**
	 * In the exam the detail button acts as submit; in other modes it opens the explanation.
	 */
	private void handelSubmitView() {
		if (currentMode == MODE_EXAM) {
			doConfirmSubmit();
		} else {
			showExplainPanel();
		}
	}

	private void showExplainPanel() {
		final Dialog dialog = new Dialog(this, R.style.dialog);
		final View explainView = View.inflate(this, R.layout.explain_view, null);
		int star = DBUtils.getStarByQuestionId(currentQuestionPanel
				.getQuestion().getQuestionId());
		int[] starImageId = new int[] { R.id.explain_star_1,
				R.id.explain_star_2, R.id.explain_star_3, R.id.explain_star_4,
				R.id.explain_star_5 };
		// The first star images, as many as the question's rating, get one drawable and the rest
		// another; a rating of 3 marks images 1 to 3.
		for (int i = 0; i < 5; i++) {
			ImageView imageView = (ImageView) explainView
					.findViewById(starImageId[i]);
			if (i < star) {
				imageView.setImageResource(R.drawable.icon_difficulty_star_n);
			} else {
				imageView.setImageResource(R.drawable.icon_difficulty_star_s);
			}
		}
		DBUtils.StaticticsData data = DBUtils
				.getQuestionStatictics(currentQuestionPanel.getQuestion()
						.getQuestionId());
		TextView rightText = (TextView) explainView
				.findViewById(R.id.explain_right_count);
		TextView errorText = (TextView) explainView
				.findViewById(R.id.explain_error_count);
		TextView rightRate = (TextView) explainView
				.findViewById(R.id.explain_right_rate);
		TextView explainContentText = (TextView) explainView
				.findViewById(R.id.explain_content);
		rightText.setText(data.rightCount + "");
		errorText.setText(data.errorCount + "");
		// Integer percentage: 7 right and 3 wrong give 70%. With no attempts it shows "0" and
		// avoids dividing by zero.
		if (data.rightCount + data.errorCount > 0) {
			rightRate.setText(data.rightCount * 100
					/ (data.rightCount + data.errorCount) + "%");
		} else {
			rightRate.setText("0");
		}
		explainContentText.setText(Html.fromHtml(currentQuestionPanel
				.getQuestion().getExplain()));
		DisplayMetrics dm = DataUtils.getCurrentDisplayMetrics();
		// The dialog is sized to 80% of the screen in each direction.
		dialog.setContentView(explainView, new LinearLayout.LayoutParams(
				(int) (0.8 * dm.widthPixels), (int) (0.8 * dm.heightPixels)));
		dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface dialog) {
				ViewGroup vg = (ViewGroup) explainView.getParent();
				vg.removeAllViews();
			}
		});
		dialog.show();
		// When the explanation closes on the last question, the user is offered a jump back to the
		// first one.
		dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface dialog) {
				if (currentIndex == dataList.size() - 1) {
					showAlertDialog("当前已到最后一题，是否跳转至第一题？",
							new MyDialog.DialogOnKeyListener() {
								@Override
								public void onKeyConfirm(Dialog dialog) {
									currentIndex = 0;
									preparePaging();
									dialog.dismiss();
								}

								@Override
								public void onKeyCancel(Dialog dialog) {
									dialog.dismiss();
								}
							});
				}
			}
		});
	}

	private void showAlertDialog(String message, MyDialog.DialogOnKeyListener listener) {
		MyDialog dialog = new MyDialog(this, message, "确定", "取消");
		DisplayMetrics dm = DataUtils.getCurrentDisplayMetrics();
		// Alert dialogs take 60% of the screen width and 45% of its height.
		dialog.setDialogParams((int) (0.6 * dm.widthPixels),
				(int) (0.45 * dm.heightPixels));
		dialog.setListener(listener);
		dialog.show();
	}

	private void doDeleteError() {
		// Clamps the index into range before removing, so remove() gets a valid position.
		if (currentIndex < 0) {
			currentIndex = 0;
		}
		if (currentIndex > dataList.size() - 1) {
			currentIndex = dataList.size() - 1;
		}
		Question question = dataList.remove(currentIndex);
		// After removal the index points at the question that moved up into its place, or at the
		// new last one; with 5 questions at index 4, it becomes 3.
		if (currentIndex > dataList.size() - 1) {
			currentIndex = dataList.size() - 1;
		}
		question.setError(false);
		DBUtils.clearError(question.getQuestionId());
		// Deleting the last remaining question closes the screen instead of paging over an empty
		// list.
		if (MiscUtils.isEmpty(dataList)) {
			finish();
		} else {
			preparePaging();
		}
	}

	private void doPrevious() {
		// At the first question only a toast is shown; otherwise the layout scrolls one screen
		// back and pageChanged then updates the index.
		if (currentIndex == 0) {
			MiscUtils.showMessageToast(this, "已到第一题！");
		} else {
			scrollLayout.snapToScreen(scrollLayout.getCurScreen() - 1, 400);
		}
	}

	private void doNext() {
		// At the last question the exam asks to submit, and other modes offer to wrap to the first
		// question.
		if (currentIndex == dataList.size() - 1) {
			if (currentMode == MODE_EXAM) {
				doConfirmSubmit();
			} else {
				showAlertDialog("当前已到最后一题，是否跳转至第一题？",
						new MyDialog.DialogOnKeyListener() {
							@Override
							public void onKeyConfirm(Dialog dialog) {
								currentIndex = 0;
								preparePaging();
								dialog.dismiss();
							}

							@Override
							public void onKeyCancel(Dialog dialog) {
								dialog.dismiss();
							}
						});
			}
		} else {
			scrollLayout.snapToScreen(scrollLayout.getCurScreen() + 1, 400);
		}
	}

	private void preparePaging() {
		// Posted to the handler so the refill runs after the current event or scroll step has
		// finished.
		handler.post(new Runnable() {
			@Override
			public void run() {
				if (currentQuestionPanel != null) {
					// Stops media of the page being left before the panels get new content.
					currentQuestionPanel.releaseMediaPlayerIfNeed();
				}
				if (currentMode != MODE_EXAM) {
					// The exam keeps descText for the countdown, so the position counter is only
					// written in other modes.
					descText.setText((currentIndex + 1) + "/" + dataList.size());
				}
				int showScreenIndex;
				int size = Math.min(dataList.size(), viewList.size());
				// Drops panels when the list has become shorter than the panel count; with 3
				// panels and 2 questions left, one panel is removed from both the list and the
				// layout.
				while (size < viewList.size()) {
					View panel = scrollLayout.getChildAt(0);
					viewList.remove(panel);
					scrollLayout.removeView(panel);
				}
				// At the first question the panels show questions 0 to n-1 and screen 0 is shown.
				if (currentIndex <= 0) {
					for (int i = 0; i < viewList.size(); i++) {
						QuestionPanel panel = viewList.get(i);
						panel.displayQuestion(dataList.get(i), viewAnswer);
						panel.dismissVideoViewIfNeed();
					}
					showScreenIndex = 0;
				} else if (currentIndex == dataList.size() - 1) {
					int index = 1;
					for (int i = viewList.size() - 1; i >= 0; i--) {
						QuestionPanel panel = viewList.get(i);
						panel.displayQuestion(
								dataList.get(dataList.size() - (index++)),
								viewAnswer);
						panel.dismissVideoViewIfNeed();
					}
					showScreenIndex = viewList.size() - 1;
				} else {
					// In the middle the current question sits on the centre panel: with 3 panels
					// and index 7, the panels show 6, 7 and 8 and screen 1 is shown.
					int centerScreen = viewList.size() / 2;
					for (int i = 0; i < viewList.size(); i++) {
						QuestionPanel panel = viewList.get(i);
						panel.displayQuestion(
								dataList.get(currentIndex
										- (centerScreen - i)), viewAnswer);
						panel.dismissVideoViewIfNeed();
					}
					showScreenIndex = centerScreen;
				}
				// Jumps straight to the chosen screen, then makes its panel current, focuses it
				// and starts its media.
				scrollLayout.goToScreen(showScreenIndex);
				currentQuestionPanel = viewList.get(showScreenIndex);
				currentQuestionPanel.requestFocus();
				currentQuestionPanel.showMediaIfNeed();
			}
		});
	}

	private void saveChapterIndex() {
		// Rebuilds the key from the same extras and defaults as initData, so the value lands where
		// the next launch reads it.
		int chapter = getIntent().getIntExtra(INTENT_CHAPTER, 1);
		int section = getIntent().getIntExtra(INTENT_SECTION, 0);
		String currentCity = Setting.getInstance().getCity();
		SharedPreferences pageIndexSP = getSharedPreferences(PAGE_INDEX_SHARE,
				0);
		SharedPreferences.Editor edit = pageIndexSP.edit();
		String key = currentCity + ":" + chapter + ":" + section;
		edit.putInt(key, currentIndex);
		// commit() writes synchronously before onPause finishes.
		edit.commit();
	}

	/**
	 * A question counts as done when an option is selected and it is not a multiple choice, or when
	 * it reports itself finished.
	 */
	private int getDoneCount() {
		int doneCount = 0;
		for (Question q : dataList) {
			if (q.getSelectedIndex() != 0 && q.getOptionType() != Question.OPTION_TYPE_MULTI) {
				doneCount++;
			} else if (q.isFinished()) {
				doneCount++;
			}
		}
		return doneCount;
	}

	@Override
	public void onScrollStart() {

	}

	/**
	 * A swipe moves currentIndex by exactly one. When there are more questions than panels, the
	 * panels are refilled around the new index so paging can continue. When every question already
	 * has a panel, the shown panel is prepared after the snap (counter, focus, media), except in
	 * the exam.
	 */
	@Override
	public void pageChanged(int oldPage, int newPage) {
		// Any forward move counts as one step, whatever the page distance.
		if (newPage > oldPage) {
			currentIndex++;
		} else {
			currentIndex--;
		}
		if (dataList.size() > pageCount) {
			preparePaging();
		} else {
			if (currentMode != MODE_EXAM) {
				// Posting here delays the refill by one more handler turn, because preparePaging
				// posts its own work too.
				handler.post(new Runnable() {
					@Override
					public void run() {
						preparePaging();
					}
				});
			}
		}
	}

	@Override
	public void questionFinished() {
		switch (currentMode) {
		case MODE_PRACTICE_NORMAL:
		case MODE_PRACTICE_SEQUENCE:
		case MODE_PRACTICE_RANDOM:
		case MODE_MY_FAVOR:
		case MODE_MY_ERROR:
		case MODE_QIANG_HUA:
			// In practice-type modes the page advances only on a correct answer, half a second
			// later, so the result stays visible for a moment.
			if (currentQuestionPanel.getQuestion().getAnswerIndex() == currentQuestionPanel
					.getSelectedIndex()) {
				handler.postDelayed(new Runnable() {
					@Override
					public void run() {
						doNext();
					}
				}, 500);
			}
			break;
		case MODE_EXAM:
			// In the exam it advances after any finished answer; at the last question doNext asks
			// to submit instead.
			handler.postDelayed(new Runnable() {
				@Override
				public void run() {
					doNext();
				}
			}, 500);
			break;
		}
	}

	@Override
	public void showExplainView() {
		showExplainPanel();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// The error and drill modes return RESULT_OK to the activity that started them.
			if (currentMode == MODE_MY_ERROR || currentMode == MODE_QIANG_HUA) {
				setResult(RESULT_OK);
			} else if (currentMode == MODE_EXAM) {
				// In the exam, back opens the submit confirmation and is consumed, so the activity
				// stays open until the user confirms.
				doConfirmSubmit();
				return true;
			}
		}
		return super.onKeyDown(keyCode, event);
	}
}
