/*
 * Shows one multiple-choice question for remote-control (D-pad) use: up to four option buttons, a
 * submit button for multi-select questions, and an optional image or looping video.
 * displayQuestion clears the previous state, fills the view from a Question, and then restores or
 * marks answers according to the style (practice, exam, or reviewing exam answers). Answers are
 * stored on the Question as a bitmask in which option i is bit i+4. The key handlers,
 * updateQuestionAnswer, getAnswerRadioButtonList and calculateQuestionResult all convert between
 * that mask and the checked state of the four buttons. In practice mode, results are also recorded
 * through DBUtils. The owner supplies the page and answer listeners, and must call displayQuestion
 * before key events or the video methods run, since they all read the stored question.
 */
package com.zenranix.jiakao.android_tv.ui;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.media.MediaPlayer;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.callalin.android.common.utils.DataUtils;
import cn.callalin.android.common.utils.LogUtils;
import cn.callalin.android.common.utils.MiscUtils;

import com.zenranix.jiakao.android_tv.R;
import com.zenranix.jiakao.android_tv.VideoActivity;
import com.zenranix.jiakao.android_tv.data.MyApplication;
import com.zenranix.jiakao.android_tv.data.Question;
import com.zenranix.jiakao.android_tv.utils.DBUtils;

import java.util.ArrayList;
import java.util.List;

public class QuestionPanel extends LinearLayout {

    /**
     * These are the display modes passed to the constructor. Practice scores each answer at once
     * and records it, exam only stores the choice, and view-exam-answer shows the marks of an
     * already answered question.
     */
    public static final int STYLE_PRACTICE = 1;
    public static final int STYLE_EXAM = 2;
    public static final int STYLE_VIEW_EXAM_ANSWER = 3;

    private TextView questionContent;              /*问题内容*/
    private RadioButton r1, r2, r3, r4;             /*四个选项*/
    private Button multiBtn;                          /*多选提交按钮*/
    private ImageView questionImage;                /*题目图片*/
    private MyVideoView videoView;                  /*视频浏览控件*/

    private LinearLayout videoPanel;

    private TextView imageTips;                       /*查看多媒体内容的提示信息*/

    /**
     * Holds one of the STYLE_ constants. It is fixed for the life of the panel and is read by
     * displayQuestion and by the option and submit-button key handlers.
     */
    private int style;

    /**
     * Set by displayQuestion. The key handlers, getSelectedIndex and the video methods dereference
     * it, so a question must be displayed before they are used.
     */
    private Question question; /*对应的问题*/

    private RadioSelectListener radioSelectListener;  /*回答问题结果监听器*/
    /**
     * May stay null; every call site checks it before turning a page.
     */
    private OnChangePageListener onPageChangeListener;

    // 练习模式的上一个View的ID
    private int practiceFirstViewId;

    /**
     * practiceFirstViewId is a view outside this panel. Focus moves to it when down is pressed
     * past the last option, the submit button, the image or the video. initUI runs here so that
     * all child views exist before displayQuestion is called.
     */
    public QuestionPanel(Context context, int practiceFirstViewId, int style) {
        super(context);
        this.practiceFirstViewId = practiceFirstViewId;
        this.style = style;
        initUI();
    }

    private void initUI() {
        View contentView = View.inflate(getContext(), R.layout.question_panel, null);
        // The layout is inflated without a parent and then added here, so that it fills the whole
        // panel.
        addView(contentView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

        questionContent = (TextView) contentView.findViewById(R.id.question_content);

        r1 = (RadioButton) contentView.findViewById(R.id.radio1);
        r2 = (RadioButton) contentView.findViewById(R.id.radio2);
        r3 = (RadioButton) contentView.findViewById(R.id.radio3);
        r4 = (RadioButton) contentView.findViewById(R.id.radio4);

        // Every option gets the same focus colouring and D-pad handling.
        initRadioButton(r1, 1);
        initRadioButton(r2, 2);
        initRadioButton(r3, 3);
        initRadioButton(r4, 4);

        multiBtn = (Button) contentView.findViewById(R.id.question_finished_btn);
        initMultiButton();

        questionImage = (ImageView) contentView.findViewById(R.id.question_panel_image);
        videoView = (MyVideoView) contentView.findViewById(R.id.question_panel_my_video);
        videoPanel = (LinearLayout) contentView.findViewById(R.id.question_panel_video);

        imageTips = (TextView) findViewById(R.id.image_tips);
    }

    /**
     * Installs the handlers shared by all four options. Left and right turn pages or move into the
     * media, and enter/center answers according to the style.
     */
    private void initRadioButton(final RadioButton button, final int index) {
        button.setOnFocusChangeListener(new OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    button.setTextColor(getResources().getColor(R.color.practice_answer_focus));
                } else {
                    button.setTextColor(getResources().getColor(R.color.practice_answer_none));
                }
            }
        });

        button.setOnKeyListener(new OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // Starts as consumed. Only keys other than left, right and enter/center fall
                // through to false, so up and down keep the framework focus search and the
                // next-focus ids set in displayQuestion.
                boolean result = true;

                if (keyCode == KeyEvent.KEYCODE_DPAD_RIGHT) {
                    // Both the down and up events of a handled key are consumed, but the action
                    // runs only on ACTION_DOWN, so a single press acts once.
                    if (event.getAction() == KeyEvent.ACTION_DOWN) {
                        // DPAD_RIGHT goes into the image or video first and only turns the page
                        // when there is no media.
                        if (question.getMediaType() == Question.MEDIA_TYPE_IMAGE) {
                            questionImage.requestFocus();
                        } else if (question.getMediaType() == Question.MEDIA_TYPE_VIDEO) {
                            videoView.requestFocus();
                        } else {
                            if (onPageChangeListener != null) {
                                onPageChangeListener.onNextPage();
                            }
                        }
                    }
                } else if (keyCode == KeyEvent.KEYCODE_DPAD_LEFT) {
                    if (event.getAction() == KeyEvent.ACTION_DOWN) {
                        if (onPageChangeListener != null)
                            onPageChangeListener.onPreviousPage();
                    }
                } else if (keyCode == KeyEvent.KEYCODE_ENTER || keyCode == KeyEvent.KEYCODE_DPAD_CENTER) {
                    if (event.getAction() == KeyEvent.ACTION_DOWN) {
                        // Practice ignores presses once the question is finished, so the scored
                        // marks stay as drawn. Exam accepts repeated presses, so the choice can be
                        // changed.
                        if (style == STYLE_PRACTICE) {
                            if (!question.isFinished()) {
                                // The button is checked before doActionPractice so that
                                // updateQuestionAnswer reads it. For multi-select, the action
                                // methods then uncheck it again if it was already in the stored
                                // mask.
                                button.setChecked(true);
                                doActionPractice(v);
                            }
                        } else if (style == STYLE_EXAM) {
                            button.setChecked(true);
                            doActionExam(v);
                        }

                    }
                } else {
                    result = false;
                }
                return result;
            }
        });
    }

    /**
     * The submit button is visible only for multi-select questions. It finishes the selection and,
     * once the question is finished, acts as a next-page key.
     */
    private void initMultiButton() {
        multiBtn.setOnFocusChangeListener(new OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    multiBtn.setTextColor(getResources().getColor(R.color.practice_answer_focus));
                    multiBtn.setBackgroundResource(R.drawable.question_btn_focused);
                } else {
                    multiBtn.setTextColor(getResources().getColor(R.color.practice_answer_none));
                    multiBtn.setBackgroundResource(R.drawable.question_btn_no_focus);
                }
            }
        });

        multiBtn.setOnKeyListener(new OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // Unlike the option handler, this one starts unconsumed, so up, down and other
                // keys get default handling.
                boolean result = false;
                if (keyCode == KeyEvent.KEYCODE_ENTER || keyCode == KeyEvent.KEYCODE_DPAD_CENTER) {
                    result = true;
                    if (event.getAction() == KeyEvent.ACTION_DOWN) {
                        // Before the question is finished, enter submits the selection. After
                        // that, the same key turns to the next page.
                        if (!question.isFinished()) {
                            // Passing true for exam style submits the selection without scoring
                            // it.
                            doQuestionFinished(style == STYLE_EXAM);
                        } else {
                            if (onPageChangeListener != null) {
                                onPageChangeListener.onNextPage();
                            }
                        }
                    }
                } else if (keyCode == KeyEvent.KEYCODE_DPAD_LEFT) {
                    result = true;
                    if (event.getAction() == KeyEvent.ACTION_DOWN) {
                        if (onPageChangeListener != null)
                            onPageChangeListener.onPreviousPage();
                    }
                } else if (keyCode == KeyEvent.KEYCODE_DPAD_RIGHT) {
                    result = true;
                    if (event.getAction() == KeyEvent.ACTION_DOWN) {
                        // On a video question right is consumed with no action, so focus stays on
                        // the button.
                        if (question.getMediaType() == Question.MEDIA_TYPE_IMAGE) {
                            questionImage.requestFocus();
                        } else if (question.getMediaType() == Question.MEDIA_TYPE_VIDEO) {
                            // 视频题：按右键不做处理
                        } else {
                            if (onPageChangeListener != null) {
                                onPageChangeListener.onNextPage();
                            }
                        }
                    }
                }

                return result;
            }
        });
    }

    /**
     * Maps a zero-based option index to its button. Any index outside 0..3 gives null, which the
     * callers in displayQuestion and the mark setters check for.
     */
    private RadioButton getRadioButtonByIndex(int index) {
        RadioButton r = null;
        switch (index) {
            case 0:
                r = r1;
                break;
            case 1:
                r = r2;
                break;
            case 2:
                r = r3;
                break;
            case 3:
                r = r4;
                break;

        }
        return r;
    }

    /**
     * @param showAnswer 是否显示答案
     */
    public void displayQuestion(final Question question, boolean showAnswer) {

        // Clears the checks, marks and visibility left by the previous question before storing the
        // new one. Everything below shows only what applies to this question.
        resetUIState();

        this.question = question;
        setAllRadioEnabled(true);

        // Exam and review modes prefix the question's position in the exam; practice uses the
        // question's own label instead.
        if (style == STYLE_EXAM || style == STYLE_VIEW_EXAM_ANSWER) {
            questionContent.setText(question.getExamIndex() + "." + question.getContent());
        } else {
            questionContent.setText(question.getLabel() + question.getContent());
        }

        // 给每个选项设置文本内容
        // 可见性由ui重置决定
        String[] answerTags = new String[]{"A、", "B、", "C、", "D、"};
        // Options are shown in order until the first empty answer, so a two-answer question shows
        // only A and B. Indexes past 3 get a null button and are skipped.
        for (int i = 0; i < question.getAnswers().length; ++i) {
            String answer = question.getAnswers()[i];
            if (MiscUtils.isEmpty(answer)) {
                break;
            }

            RadioButton r = getRadioButtonByIndex(i);
            if (r != null) {
                r.setText(answerTags[i] + answer);
                r.setVisibility(VISIBLE);
            }
        }

        // 根据选项类型显示和绑定第四个选项和多选按钮
        if (question.getOptionType() == Question.OPTION_TYPE_MULTI) {
            // Sets the down-key chain from the last visible option. For multi-select it is r4,
            // then submit, then the outside view; for single choice r4, then the outside view; for
            // true/false r2, then the outside view. r2 is pointed back at r3 because a previous
            // true/false question on this reused panel may have sent it outside.
            // onRefocusFromPracticeToolBar follows the reverse path.
            multiBtn.setVisibility(VISIBLE);
            r2.setNextFocusDownId(r3.getId());
            r4.setNextFocusDownId(R.id.question_finished_btn);
            multiBtn.setNextFocusDownId(practiceFirstViewId);
        } else if (question.getOptionType() == Question.OPTION_TYPE_SINGLE) {
            multiBtn.setVisibility(GONE);
            r2.setNextFocusDownId(r3.getId());
            r4.setNextFocusDownId(practiceFirstViewId);
        } else if (question.getOptionType() == Question.OPTION_TYPE_TF) {
            multiBtn.setVisibility(GONE);
            r2.setNextFocusDownId(practiceFirstViewId);
        }

        // 多媒体显示
        if (question.getMediaType() == Question.MEDIA_TYPE_IMAGE) { // 图片
            // Any failure here is caught and printed, for example a drawable that is not a
            // BitmapDrawable. The visibility calls come last, so after a failure the media area
            // stays hidden by resetUIState.
            try {
                @SuppressWarnings("deprecation")
                final BitmapDrawable drawable = (BitmapDrawable) MyApplication.getInstance().getDrawableOfQuestion(question);

                Bitmap bitmap = drawable.getBitmap();
                final int height = bitmap.getHeight();
                final int width = bitmap.getWidth();

                final ViewGroup.LayoutParams lp = questionImage.getLayoutParams();
                // The thumbnail is 110dp tall and its width keeps the bitmap's ratio. For example,
                // a 400x300 bitmap at a height of 165px gets 400/300*165 = 220px of width.
                lp.height = MiscUtils.getPxByDip(110);
                lp.width = (int) (1.0f * width / height * lp.height);
                questionImage.setLayoutParams(lp);

                RelativeLayout.LayoutParams videoLp = (RelativeLayout.LayoutParams) videoPanel.getLayoutParams();

                // A width and height within 100px of each other count as roughly square and get a
                // 120dp right margin; any other shape gets 20dp.
                if (Math.abs(height - width) < 100) {
                    videoLp.rightMargin = MiscUtils.getPxByDip(120);
                } else { // 横版图片
                    videoLp.rightMargin = MiscUtils.getPxByDip(20);
                }
                videoPanel.setLayoutParams(videoLp);
                questionImage.setImageDrawable(drawable);

                // Enter/center opens an enlarged copy of the image in a dialog. Up or left returns
                // to the first option, and right turns the page.
                questionImage.setOnKeyListener(new OnKeyListener() {
                    @Override
                    public boolean onKey(View v, int keyCode, KeyEvent event) {
                        boolean result = true;
                        if (keyCode == KeyEvent.KEYCODE_ENTER || keyCode == KeyEvent.KEYCODE_DPAD_CENTER) {
                            if (event.getAction() == KeyEvent.ACTION_DOWN) {
                                Dialog dialog = new Dialog(getContext(), R.style.dialog);
                                View contentView = View.inflate(getContext(), R.layout.image_dialog, null);
                                ImageView imageView = (ImageView) contentView.findViewById(R.id.dialog_image);

                                // This lp applies only to the dialog's image; it shadows the
                                // thumbnail's lp from the outer scope.
                                LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) imageView.getLayoutParams();
                                DisplayMetrics dm = DataUtils.getCurrentDisplayMetrics();

                                // A square-ish image takes 70% of the screen height, for example
                                // 1080*0.7 = 756px tall, with the width from the ratio. Any other
                                // image takes 70% of the screen width, for example 1920*0.7 =
                                // 1344px wide, with the height from the ratio.
                                if (Math.abs(height - width) < 100) { // 切图，高度宽度基本相等
                                    lp.height = (int) (dm.heightPixels * 0.7);
                                    lp.width = (int) (1.0f * width / height * lp.height);
                                } else { // 横版图片
                                    lp.width = (int) (dm.widthPixels * 0.7);
                                    lp.height = (int) (1.0f * height / width * lp.width);
                                }

                                imageView.setLayoutParams(lp);
                                imageView.setImageDrawable(drawable);
                                dialog.setContentView(contentView, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
                                dialog.show();
                            }
                        } else if (keyCode == KeyEvent.KEYCODE_DPAD_UP || keyCode == KeyEvent.KEYCODE_DPAD_LEFT) {
                            if (event.getAction() == KeyEvent.ACTION_DOWN) {
                                r1.requestFocus();
                            }
                        } else if (keyCode == KeyEvent.KEYCODE_DPAD_RIGHT) {
                            if (event.getAction() == KeyEvent.ACTION_DOWN) {
                                if (onPageChangeListener != null) {
                                    onPageChangeListener.onNextPage();
                                }
                            }
                        } else
                            result = false;
                        // Keys other than enter/center, up, left and right are left to default
                        // handling. This includes down, which follows the next-focus id set just
                        // below.
                        return result;
                    }
                });
                questionImage.setNextFocusDownId(practiceFirstViewId);

                // Focus is shown by a coloured background. On losing focus, the thumbnail size is
                // reapplied through the outer lp and the drawable is set again.
                questionImage.setOnFocusChangeListener(new OnFocusChangeListener() {
                    @Override
                    public void onFocusChange(View v, boolean hasFocus) {
                        if (hasFocus) {
                            questionImage.setBackgroundColor(0xff0769cb);
                        } else {
                            lp.height = MiscUtils.getPxByDip(110);
                            lp.width = (int) (1.0f * width / height * lp.height);
                            questionImage.setLayoutParams(lp);
                            questionImage.setImageDrawable(drawable);
                            questionImage.setBackgroundColor(Color.TRANSPARENT);
                        }
                    }
                });

                // The hint and the shared media container become visible only after every step
                // above has succeeded. The video box inside the container is hidden for image
                // questions.
                imageTips.setText("按ok键放大图片");
                imageTips.setVisibility(VISIBLE);
                videoPanel.setVisibility(VISIBLE);
                questionImage.setVisibility(VISIBLE);
                videoView.setVisibility(GONE);
                findViewById(R.id.question_panel_my_video_panel).setVisibility(GONE);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        } else if (question.getMediaType() == Question.MEDIA_TYPE_VIDEO) {
            // Video questions only set up views and listeners here. Playback starts when
            // showMediaIfNeed or resumeVideoIfNeed is called.
            questionImage.setVisibility(GONE);
            videoPanel.setVisibility(VISIBLE);
            videoView.setVisibility(VISIBLE);
            imageTips.setText("按ok键放大视频");
            imageTips.setVisibility(VISIBLE);
            findViewById(R.id.question_panel_my_video_panel).setVisibility(VISIBLE);
            videoView.setOnErrorListener(new MediaPlayer.OnErrorListener() {
                @Override
                public boolean onError(MediaPlayer mp, int whatError, int extra) {
                    showToast("视频加载失败！" + whatError + extra);
                    // Returning false leaves the error unhandled, so the view's default error
                    // handling still runs after the toast.
                    return false;
                }
            });

            videoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mp) {
                    // 播放完毕自动回放
                    Log.i("info", "onCompletion");

                    // The replay is posted on this view 1500 ms after the end, and showMediaIfNeed
                    // reloads the path and plays it from the start.
                    postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            showMediaIfNeed();
                        }
                    }, 1500);
                }
            });

            videoView.setOnFocusChangeListener(new OnFocusChangeListener() {

                @Override
                public void onFocusChange(View v, boolean hasFocus) {
                    if (hasFocus) {
                        // The container's background, not the video itself, shows the focus.
                        findViewById(R.id.question_panel_my_video_panel).setBackgroundColor(0xff0769cb);
                    } else {
                        findViewById(R.id.question_panel_my_video_panel).setBackgroundColor(Color.TRANSPARENT);
                    }
                }
            });

            videoView.setOnKeyListener(new OnKeyListener() {
                @Override
                public boolean onKey(View v, int keyCode, KeyEvent event) {
                    boolean result = true;
                    if (keyCode == KeyEvent.KEYCODE_ENTER || keyCode == KeyEvent.KEYCODE_DPAD_CENTER) {
                        if (event.getAction() == KeyEvent.ACTION_DOWN) {
                            // Enter/center opens the full-screen player with the file path and
                            // then stops playback in this panel. resumeVideoIfNeed can start it
                            // again later.
                            Intent intent = new Intent(getContext(), VideoActivity.class);
                            intent.putExtra(VideoActivity.INTENT_PATH, question.getMediaFilePath());
                            getContext().startActivity(intent);
                            releaseMediaPlayerIfNeed();
                        }
                    } else if (keyCode == KeyEvent.KEYCODE_DPAD_UP || keyCode == KeyEvent.KEYCODE_DPAD_LEFT) {
                        if (event.getAction() == KeyEvent.ACTION_DOWN) {
                            r1.requestFocus();
                        }
                    } else if (keyCode == KeyEvent.KEYCODE_DPAD_RIGHT) {
                        if (event.getAction() == KeyEvent.ACTION_DOWN) {
                            if (onPageChangeListener != null) {
                                onPageChangeListener.onNextPage();
                            }
                        }
                    } else
                        result = false;
                    return result;
                }
            });
            videoView.setNextFocusDownId(practiceFirstViewId);

        } else {
            // With no media, the container stays hidden.
            videoPanel.setVisibility(GONE);
        }

        // Cleared for review mode and for finished practice questions so that the submit button
        // stays hidden. Otherwise, a multi-select question shows it at the end.
        boolean needShowMultiBtn = true;

        // 根据模式类型和是否已经选择进行不同的UI处理
        if (style == STYLE_EXAM) {
            // Exam re-checks whatever was chosen earlier, so a question shown again keeps its
            // choice.
            List<RadioButton> list = getAnswerRadioButtonList(question.getSelectedIndex());
            checkRadios(list, true);
        } else if (style == STYLE_VIEW_EXAM_ANSWER) {

            // In review, no choice means the correct options are checked. A right answer gets the
            // right icon on its options, and a wrong one is drawn by calculateQuestionResult with
            // both right and error icons.
            setAllRadioEnabled(false);
            if (question.getSelectedIndex() == 0) {  // 用户没有选择答案
                List<RadioButton> list = getAnswerRadioButtonList(question.getAnswerIndex());
                checkRadios(list, true);
            } else {
                if (question.getSelectedIndex() == question.getAnswerIndex()) { // 回答正确
                    List<RadioButton> list = getAnswerRadioButtonList(question.getAnswerIndex());
                    for (RadioButton rb : list) {
                        setRadioButtonRight(rb);
                    }
                } else { // 回答错误
                    calculateQuestionResult();
                }
            }

            needShowMultiBtn = false;
            multiBtn.setVisibility(GONE);
        } else if (question.getSelectedIndex() == 0) { // 没选答案
            if (showAnswer) {
                List<RadioButton> list = getAnswerRadioButtonList(question.getAnswerIndex());
                checkRadios(list, true);
            }
        } else { //已经选择了答案（练习状态）
            // A finished practice question shows its right and wrong marks again and keeps the
            // submit button hidden.
            if (question.isFinished()) { /*已经完成了该题目*/
                calculateQuestionResult();
                setAllRadioEnabled(false);
                needShowMultiBtn = false;
            } else {  /*尚未完成该题目*/
                // An unfinished single or true/false choice is checked again. An unsubmitted
                // multi-select choice is discarded by setting the mask to 0, so that selection
                // starts over.
                if (question.getOptionType() != Question.OPTION_TYPE_MULTI) {
                    restoreRadioButtonState();
                    needShowMultiBtn = true;
                } else {
                    question.setSelectedIndex(0);
                }
            }
        }

        if (needShowMultiBtn && question.getOptionType() == Question.OPTION_TYPE_MULTI) {
            multiBtn.setVisibility(VISIBLE);
        }
    }

    /**
     * Returns every option to unchecked, plain icon and GONE, and hides the submit button and
     * media container. displayQuestion then shows again only what the new question uses.
     */
    private void resetUIState() {
        multiBtn.setVisibility(GONE);
        setAllRadioEnabled(true);
        r1.setChecked(false);
        r2.setChecked(false);
        r3.setChecked(false);
        r4.setChecked(false);

        videoPanel.setVisibility(GONE);
        questionContent.setText("");
        resetRadioButton(r1);
        resetRadioButton(r2);
        resetRadioButton(r3);
        resetRadioButton(r4);

        // 将四个选项的可见性重置
        if (r1.getVisibility() != GONE)
            r1.setVisibility(GONE);
        if (r2.getVisibility() != GONE)
            r2.setVisibility(GONE);
        if (r3.getVisibility() != GONE)
            r3.setVisibility(GONE);
        if (r4.getVisibility() != GONE)
            r4.setVisibility(GONE);
    }

    /**
     * Changes only the checked state; icons and the stored mask are not touched.
     */
    private void checkRadios(List<RadioButton> list, boolean flag) {
        for (RadioButton rb : list) {
            rb.setChecked(flag);
        }
    }

    /**
     * Checks each option whose bit is set in the stored mask. For example, 0x40 (64) has bit 6
     * set, which is i = 2, so r3 is checked.
     */
    private void restoreRadioButtonState() {
        int index = question.getSelectedIndex();
        for (int i = 0; i < 4; ++i) {
            if ((1 << (i + 4) & index) != 0) {
                RadioButton rb = getRadioButtonByIndex(i);
                rb.setChecked(true);
            }
        }
    }

    /**
     * 在练习模式中，当按下确定键后做出的操作
     */
    private void doActionPractice(View v) {
        // Multi-select toggles the option. The key handler has already checked the button, so it
        // is unchecked again if the stored mask held it: with mask 0x30 (A, B), pressing B leaves
        // 0x10. Scoring waits for the submit button.
        if (question.getOptionType() == Question.OPTION_TYPE_MULTI) { // 如果是多选题
            RadioButton rb = (RadioButton) v;
            List<RadioButton> list = getAnswerRadioButtonList(question.getSelectedIndex());
            if (list.contains(rb)) {
                rb.setChecked(false);
            } else {
                rb.setChecked(true);
            }
            // 如果用户没有按“提交”按钮，没必要立即计算结果
            updateQuestionAnswer();
        } else {
            // Single choice and true/false are scored on the first press. The method stores the
            // mask, clears old icons, draws the marks, notifies the listener, records the outcome
            // and then marks the question finished.
            updateQuestionAnswer();
            // 在用户判断完题目之前，要屏蔽掉x和√的显示
            resetRadioButton(r1);
            resetRadioButton(r2);
            resetRadioButton(r3);
            resetRadioButton(r4);

            boolean right = calculateQuestionResult();

            if (radioSelectListener != null) {
                radioSelectListener.questionFinished();
            }
            // A wrong answer flags the question, adds to its error count and asks for the
            // explanation. A right answer adds to the right count and clears the question's error
            // record.
            if (!right) {
                question.setError(true);
                DBUtils.addErrorCount(question.getQuestionId(), question.getChapter());
                if (radioSelectListener != null) {
                    radioSelectListener.showExplainView();
                }
            } else {
                // 答对了该题，更新错题记录
                DBUtils.addRightCount(question.getQuestionId(), question.getChapter());
                DBUtils.clearError(question.getQuestionId());
            }
            setAllRadioEnabled(false);
            question.setFinished(true);
        }
    }

    /**
     * Exam mode only records the choice; it never scores it or calls DBUtils.
     */
    private void doActionExam(View v) {
        RadioButton rb = (RadioButton) v;
        if (question.getOptionType() == Question.OPTION_TYPE_MULTI) { // 如果是多选题
            List<RadioButton> list = getAnswerRadioButtonList(question.getSelectedIndex());
            if (list.contains(rb)) {
                rb.setChecked(false);
            } else {
                rb.setChecked(true);
            }
            // 如果用户没有按“提交”按钮，没必要立即计算结果
            updateQuestionAnswer();
        } else {
            // Unchecks all four options before checking the pressed one, so a changed single
            // answer replaces the old one and the mask keeps one bit.
            r1.setChecked(false);
            r2.setChecked(false);
            r3.setChecked(false);
            r4.setChecked(false);
            rb.setChecked(true);

            updateQuestionAnswer();

            if (radioSelectListener != null) {
                radioSelectListener.questionFinished();
            }

            // The question is marked finished, yet the exam key handler does not check isFinished,
            // so the choice can still be changed.
            question.setFinished(true);
        }
        LogUtils.i("QuestionPanel", "question.label=" + question.getExamIndex() + ",selectedIndex=" + question.getSelectedIndex() + ",this=" + this);

    }

    /**
     * Fewer than two checked options shows a toast and leaves the question open. Practice then
     * scores and records the answer like a single choice, while exam only marks it finished. The
     * listener is notified in both cases.
     */
    private void doQuestionFinished(boolean exam) {
        List<RadioButton> radioList = getAnswerRadioButtonList(question.getSelectedIndex());
        if (radioList.size() < 2) {
            showToast("请至少选择两个答案！");
        } else {
            if (!exam) {
                boolean right = calculateQuestionResult();
                if (!right) {
                    question.setError(true);
                    DBUtils.addErrorCount(question.getQuestionId(), question.getChapter());
                    // 答错了该题，更新错题记录
                    if (radioSelectListener != null) {
                        radioSelectListener.showExplainView();
                    }
                } else {
                    // 答对了该题，更新错题记录
                    DBUtils.addRightCount(question.getQuestionId(), question.getChapter());
                    DBUtils.clearError(question.getQuestionId());
                }
            }
            question.setFinished(true);
            if (radioSelectListener != null) {
                radioSelectListener.questionFinished();
            }
        }

    }

    private void showToast(String msg) {
        Toast.makeText(getContext(), msg, Toast.LENGTH_SHORT).show();
    }

    /**
     * Converts a mask to the buttons whose bit i+4 is set, in order from A to D. For example, 0x90
     * (144) sets bits 4 and 7 and gives [r1, r4]. Bits outside 4..7 are ignored, and 0 gives an
     * empty list.
     */
    private List<RadioButton> getAnswerRadioButtonList(int answer) {
        List<RadioButton> list = new ArrayList<RadioButton>();
        for (int i = 0; i < 4; ++i) {
            if ((1 << (i + 4) & answer) != 0) {
                list.add(getRadioButtonByIndex(i));
            }
        }
        return list;
    }

    /**
     * Builds the mask from the current checked states and stores it on the question; it is the
     * inverse of getAnswerRadioButtonList. With A and C checked, the mask is 16 | 64 = 80.
     */
    private void updateQuestionAnswer() {
        int answer = 0;
        for (int i = 0; i < 4; ++i) {
            RadioButton r = getRadioButtonByIndex(i);
            if (r.isChecked()) {
                answer |= (1 << (i + 4));
            }
        }
        question.setSelectedIndex(answer);
    }

    /**
     * The tag records whether the button already shows the plain icon: true after a reset, false
     * after a right or error mark, and null before either. Only buttons with a null or false tag
     * are redrawn.
     */
    private void resetRadioButton(RadioButton r) {
        Object tag = r.getTag();
        boolean resetRight = tag == null ? true : (!(Boolean) tag);
        if (resetRight) {
            r.setCompoundDrawablesWithIntrinsicBounds(R.drawable.exercise_option, 0, 0, 0);
            r.setTextColor(getResources().getColorStateList(R.color.practice_answer_none));
            r.setTag(true);
        }
    }

    /**
     * The answer counts as right only when the stored mask equals the answer mask exactly, so a
     * partial multi-select is wrong. Each option in the union of both masks gets an icon: options
     * in the answer get the right icon whether chosen or not, chosen options outside the answer
     * get the error icon, and the rest are untouched. For example, with answer 0x30 (A, B) and
     * choice 0x50 (A, C), A and B are marked right, C is marked as an error, and the method
     * returns false.
     */
    private boolean calculateQuestionResult() {

        boolean right = (question.getSelectedIndex() == question.getAnswerIndex());

        // 计算结果
        int allIndex = question.getSelectedIndex() | question.getAnswerIndex();
        for (int i = 0; i < 4; ++i) {
            if ((allIndex & 1 << (i + 4)) != 0) {
                RadioButton rb = getRadioButtonByIndex(i);

                boolean isAnswer = (question.getAnswerIndex() & 1 << (i + 4)) != 0;
                boolean isCheck = (question.getSelectedIndex() & 1 << (i + 4)) != 0;

                if (isAnswer && isCheck) {
                    setRadioButtonRight(rb);
                } else if (isAnswer) {
                    setRadioButtonRight(rb);
                } else {
                    setRadioButtonError(rb);
                }
            }
        }

        return right;
    }

    /**
     * 将题目背景设置为高亮（表示正确答案）
     */
    private void setRadioButtonRight(RadioButton r) {
        // A false tag makes the next resetRadioButton restore the plain icon.
        if (r != null) {
            r.setTag(false);
            r.setCompoundDrawablesWithIntrinsicBounds(R.drawable.exercise_option_t, 0, 0, 0);
        }
    }

    /**
     * 将题目背景设置为灰色（表示错误答案）
     */
    private void setRadioButtonError(RadioButton r) {
        if (r != null) {
            r.setTag(false);
            r.setCompoundDrawablesWithIntrinsicBounds(R.drawable.exercise_option_f, 0, 0, 0);
        }
    }

    private void setAllRadioEnabled(boolean enabled) {
    }

    /**
     * For a video question, loads the path and plays from the start each time; for any other
     * question, only the video view is hidden. The completion listener uses this for the replay.
     */
    public void showMediaIfNeed() {
        if (question != null && question.getMediaType() == Question.MEDIA_TYPE_VIDEO) { /* video */
            videoView.setVisibility(VISIBLE);
            imageTips.setVisibility(View.VISIBLE);
            videoView.setVideoPath(question.getMediaFilePath());
            videoView.start();
        } else {
            videoView.setVisibility(GONE);
        }
    }

    /**
     * Playback position in milliseconds, taken by saveVideoProgressIfNeed; it is 0 until the first
     * save.
     */
    private int videoProgress;

    /**
     * 保存视频播放的进度
     */
    public void saveVideoProgressIfNeed() {
        if (question == null) {
            return;
        }

        if (question.getMediaType() == Question.MEDIA_TYPE_VIDEO) { /*video*/
            // Playback is paused first, then the position where it stopped is recorded.
            videoView.pause();
            videoProgress = videoView.getCurrentPosition();
        }
    }

    /**
     * 从过Activity回到当前视图要进行的处理
     */
    public void resumeVideoIfNeed() {
        // Setting the path reloads the video, so a saved position above 0 is sought to before
        // starting; otherwise playback begins at the start. A question must already be displayed.
        if (question.getMediaType() == Question.MEDIA_TYPE_VIDEO) {
            videoView.setVideoPath(question.getMediaFilePath());
            if (!videoView.isPlaying() && videoProgress > 0) {
                videoView.seekTo(videoProgress);
                videoView.start();
            } else {
                videoView.start();
            }
        }
    }

    /**
     * Hides the video and its hint only for video questions; other media is left as it is.
     */
    public void dismissVideoViewIfNeed() {
        if (question.getMediaType() == Question.MEDIA_TYPE_VIDEO && videoView != null) {
            imageTips.setVisibility(View.GONE);
            videoView.setVisibility(GONE);
        }
    }

    /**
     * 释放视频使用的资源
     */
    public void releaseMediaPlayerIfNeed() {
        // stopPlayback after pause releases the player. showMediaIfNeed or resumeVideoIfNeed sets
        // the path again before playing.
        if (question.getMediaType() == Question.MEDIA_TYPE_VIDEO && videoView != null) {
            videoView.pause();
            videoView.stopPlayback();
        }
    }

    public Question getQuestion() {
        return question;
    }

    /**
     * Returns the bitmask of the chosen options (bit i+4 for option i), or 0 when nothing is
     * chosen.
     */
    public int getSelectedIndex() {
        return question.getSelectedIndex();
    }

    /**
     * 当从练习按钮栏返回视图的时候，要实现聚焦的改变
     */
    public void onRefocusFromPracticeToolBar() {
        // Moves focus back to the last control in the down chain set by displayQuestion for this
        // option type.
        if (question.getOptionType() == Question.OPTION_TYPE_MULTI) {
            multiBtn.requestFocus();
        } else if (question.getOptionType() == Question.OPTION_TYPE_SINGLE) {
            r4.requestFocus();
        } else if (question.getOptionType() == Question.OPTION_TYPE_TF) {
            r2.requestFocus();
        }
    }

    public void setOnPageChangeListener(OnChangePageListener onPageChangeListener) {
        this.onPageChangeListener = onPageChangeListener;
    }

    public void setRadioSelectListener(RadioSelectListener listener) {
        this.radioSelectListener = listener;
    }

    /**
     * Any focus request into the panel, from any direction, lands on the first option, and the
     * method always reports success.
     */
    @Override
    public boolean requestFocus(int direction, Rect previouslyFocusedRect) {
        r1.requestFocus();
        return true;
    }

    /**
     * Called when user press ok button to select current
     * answer, this callback will be used to show current question
     * explanation.
     */
    public interface RadioSelectListener {

        /**
         * Called only in practice mode, when an answer is scored wrong.
         */
        void showExplainView();

        /**
         * Called after a single or true/false answer is chosen in practice or exam, and after a
         * multi-select submission passes the two-option check.
         */
        void questionFinished();
    }


    /**
     * Page turns requested by the left and right keys; the panel itself never changes the
     * displayed question.
     */
    public interface OnChangePageListener {

        void onNextPage();

        void onPreviousPage();
    }
}
