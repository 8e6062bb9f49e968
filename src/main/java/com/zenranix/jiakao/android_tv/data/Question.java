/*
 * Holds one question's text, options, answer bitmask, explanation and media path, plus per-session
 * exam state. The content getters call checkInit, which on first use loads the row through
 * DBUtils.fillAllData. fillQuestion copies a cursor row into the object and decodes its
 * XOR-scrambled text blobs. It shuffles questions that have four filled options and records the
 * shuffle in lastAnswers, so a later fill reproduces the same order. Parcelable support writes
 * every field in a fixed order that the Parcel constructor reads back.
 */
package com.zenranix.jiakao.android_tv.data;

import android.database.Cursor;
import android.os.Parcel;
import android.os.Parcelable;

import com.zenranix.jiakao.android_tv.utils.DBUtils;
import com.zenranix.jiakao.android_tv.utils.DataUtils;
import com.zenranix.jiakao.android_tv.utils.MiscUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class Question implements Parcelable {

	public static final int MEDIA_TYPE_IMAGE = 1;
	public static final int MEDIA_TYPE_VIDEO = 2;

	public static final int OPTION_TYPE_TF = 0;
	public static final int OPTION_TYPE_SINGLE = 1;
	public static final int OPTION_TYPE_MULTI = 2;

	/**
	 * The only content field available without checkInit; every other content field is loaded
	 * lazily from this id.
	 */
	private final int questionId;

	private int chapter;
	private int section;
	private int optionType;
	private int mediaType;

	private String label;
	private String content;
	private String[] answers;
	private int answerIndex;
	private String explain;
	private String mediaFilePath;

	private boolean favor;
	private boolean error;

	/**
	 * Set by fillQuestion after consuming a cursor and by checkInit after fillAllData; volatile so
	 * a load done on one thread is seen by others.
	 */
	private volatile boolean initialized;

	// Shuffled option order (original index per slot), followed by the shuffled answer index.
	private int[] lastAnswers;
	/**
	 * examIndex, selectedIndex and finished are session state that is never loaded from the
	 * database, so their accessors skip checkInit.
	 */
	private int examIndex;
	private int selectedIndex;

	private boolean finished;

	@Override
	public int describeContents() {
		return 0;
	}

	/**
	 * The order here must match the Parcel constructor exactly. Arrays are written as a length
	 * followed by the elements, and null is written as a negative length (-1 or -2), which the
	 * reader turns back into null because it only allocates when the length is at least 0.
	 */
	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeInt(questionId);
		dest.writeInt(chapter);
		dest.writeInt(section);
		dest.writeInt(optionType);
		dest.writeInt(mediaType);
		dest.writeString(label);
		dest.writeString(content);
		if (answers != null) {
			dest.writeInt(answers.length);
			for (String answer : answers) {
				dest.writeString(answer);
			}
		} else {
			dest.writeInt(-1);
		}
		if (lastAnswers != null) {
			dest.writeInt(lastAnswers.length);
			for (int index : lastAnswers) {
				dest.writeInt(index);
			}
		} else {
			dest.writeInt(-2);
		}
		dest.writeInt(answerIndex);
		dest.writeString(mediaFilePath);
		dest.writeString(explain);
		dest.writeByte((byte) (favor ? 1 : 0));
		dest.writeByte((byte) (error ? 1 : 0));
		dest.writeInt(examIndex);
		dest.writeInt(selectedIndex);
		dest.writeByte((byte) (initialized ? 1 : 0));
		dest.writeByte((byte) (finished ? 1 : 0));
	}

	public static final Creator<Question> CREATOR = new Creator<Question>() {
		@Override
		public Question createFromParcel(Parcel source) {
			return new Question(source);
		}

		@Override
		public Question[] newArray(int size) {
			return new Question[size];
		}
	};

	/**
	 * QuestionDataList stores questions back to back in one parcel, so this must consume exactly
	 * what writeToParcel wrote.
	 */
	public Question(Parcel in) {
		questionId = in.readInt();
		chapter = in.readInt();
		section = in.readInt();
		optionType = in.readInt();
		mediaType = in.readInt();
		label = in.readString();
		content = in.readString();
		int length = in.readInt();
		if (length >= 0) {
			answers = new String[length];
			for (int i = 0; i < length; ++i) {
				answers[i] = in.readString();
			}
		}
		length = in.readInt();
		if (length >= 0) {
			lastAnswers = new int[length];
			for (int i = 0; i < length; ++i) {
				lastAnswers[i] = in.readInt();
			}
		}
		answerIndex = in.readInt();
		mediaFilePath = in.readString();
		explain = in.readString();
		favor = in.readByte() == 1;
		error = in.readByte() == 1;
		examIndex = in.readInt();
		selectedIndex = in.readInt();
		initialized = in.readByte() == 1;
		finished = in.readByte() == 1;
	}

	public Question(int questionId) {
		this.questionId = questionId;
	}

	/**
	 * Fills q from the cursor's current row; favor and error come from the caller, not the row.
	 */
	public static void fillQuestion(Question q, Cursor cursor, boolean favor,
			boolean error) {
		// A null cursor gives a placeholder with four empty options; answerIndex 16 is 1 << 4,
		// which marks the first option correct. initialized is left unchanged on this path.
		if (cursor == null) {
			q.content = "";
			q.chapter = 1;
			q.section = 1;
			q.optionType = OPTION_TYPE_SINGLE;
			q.mediaType = MEDIA_TYPE_IMAGE;
			q.label = "label";
			q.explain = "";
			q.favor = favor;
			q.error = error;
			q.answerIndex = 16;
			q.answers = new String[] { "", "", "", "" };
			return;
		}

		// Chapter and section are looked up by id through DBUtils rather than read from the
		// cursor.
		int chapter = DBUtils.getQuestionChapter(q.getQuestionId());
		int section = DBUtils.getQustionSection(q.getQuestionId());

		int optionType = cursor.getInt(cursor.getColumnIndex("option_type"));
		int mediaType = cursor.getInt(cursor.getColumnIndex("media_type"));
		String label = cursor.getString(cursor.getColumnIndex("label"));
		String content = decodeString(cursor.getBlob(cursor
				.getColumnIndex("question")));
		byte[] mediaContent = cursor.getBlob(cursor
				.getColumnIndex("media_content"));

		int answerIndex = cursor.getInt(cursor.getColumnIndex("answer"));

		String optionA = cursor.getString(cursor.getColumnIndex("option_a"));
		String optionB = cursor.getString(cursor.getColumnIndex("option_b"));
		String optionC = cursor.getString(cursor.getColumnIndex("option_c"));
		String optionD = cursor.getString(cursor.getColumnIndex("option_d"));

		String explain = decodeString(cursor.getBlob(cursor
				.getColumnIndex("explain")));

		// With options C and D both empty, the options keep their stored order and the stored
		// answer mask is used unchanged.
		if (MiscUtils.isEmpty(optionC) && MiscUtils.isEmpty(optionD)) {
			q.answerIndex = answerIndex;
			q.answers = new String[] { optionA, optionB, optionC, optionD };
		} else {
			// Restores an earlier shuffle: slot i receives original option lastAnswers[i], and the
			// mask comes from lastAnswers[4]. For example, [2,0,3,1,128] yields options C,A,D,B
			// with answer mask 128, so a reloaded question keeps the order the user saw.
			if (q.lastAnswers != null && q.lastAnswers.length > 0) {
				String[] answers = new String[] { optionA, optionB, optionC,
						optionD };
				String[] orderedAnswers = new String[4];
				for (int i = 0; i < q.lastAnswers.length - 1; ++i) {
					orderedAnswers[i] = answers[q.lastAnswers[i]];
				}
				q.answers = orderedAnswers;
				q.answerIndex = q.lastAnswers[4];
			} else if (MiscUtils.isNotEmpty(optionC)
					&& MiscUtils.isNotEmpty(optionD)) {
				List<String> answers = new ArrayList<String>(Arrays.asList(
						optionA, optionB, optionC, optionD));
				List<String> rightAnswers = new ArrayList<String>();

				// Five slots: the original index of each of the four shuffled options, then the
				// new answer mask.
				q.lastAnswers = new int[5];

				// Bit (i + 4) of answerIndex marks option i as correct.
				for (int i = 0; i < answers.size(); ++i) {
					if (((1 << (i + 4)) & answerIndex) != 0) {
						rightAnswers.add(answers.get(i));
					}
				}

				// The copy is taken before shuffling so each option's original position can still
				// be looked up afterwards.
				List<String> originAnswers = cn.callalin.android.common.utils.MiscUtils
						.copy(answers);

				Collections.shuffle(answers);

				String[] actualAnswers = new String[answers.size()];

				int actualAnswerIndex = 0;
				// Rebuilds the mask by option text. For example, a stored mask of 32 (bit 5) marks
				// option B; if B lands in slot 3 after the shuffle, the new mask is 1 << 7 = 128.
				for (int i = 0; i < actualAnswers.length; ++i) {
					String answer = answers.get(i);
					if (rightAnswers.contains(answer)) {
						actualAnswerIndex |= (1 << (i + 4));
					}
					actualAnswers[i] = answer;
				}

				q.answerIndex = actualAnswerIndex;
				q.answers = actualAnswers;

				// For each shuffled slot, finds the original index of the option with equal text;
				// the first match wins.
				for (int i = 0; i < 4; ++i) {
					for (int j = 0; j < 4; ++j) {
						if (actualAnswers[i].equals(originAnswers.get(j))) {
							q.lastAnswers[i] = j;
							break;
						}
					}
				}
				q.lastAnswers[4] = actualAnswerIndex;
			} else {
				q.answerIndex = answerIndex;
				q.answers = new String[] { optionA, optionB, optionC, optionD };
			}
		}

		q.chapter = chapter;
		q.section = section;
		q.optionType = optionType;
		q.mediaType = mediaType;
		q.label = label;

		q.content = content;
		q.explain = explain;
		q.favor = favor;
		q.error = error;

		// A non-empty media blob is written to a cache file derived from the label. Otherwise
		// mediaFilePath keeps its previous value.
		if (mediaContent != null && mediaContent.length > 0) {
			File mediaFile = DataUtils.getCachedMediaFile(label);
			DataUtils.saveDataToFile(mediaContent, mediaFile);
			q.mediaFilePath = mediaFile.getAbsolutePath();
		}

		// Marks the object as loaded so checkInit will not call fillAllData again.
		q.initialized = true;
	}

	/**
	 * Synchronized so that concurrent first calls load the data only once.
	 */
	private synchronized void checkInit() {
		if (!initialized) {
			initByQuestionId();
			initialized = true;
		}
	}

	private void initByQuestionId() {
		DBUtils.fillAllData(this);
	}

	// XORs the stored bytes in place with a repeating key and decodes them as UTF-8.
	public static String decodeString(byte[] data) {
		try {
			final String KEY = "_jiakaobaodian.com_";

			// Null or empty input returns null without touching any bytes.
			if (data == null || data.length == 0) {
				return null;
			}
			// The key repeats over the data via i % key.length. Because XOR is its own inverse, a
			// second call on the same array undoes the first.
			byte[] key = KEY.getBytes("utf8");
			for (int i = 0; i < data.length; ++i) {
				data[i] = (byte) (data[i] ^ key[i % key.length]);
			}
			return new String(data, "utf8");
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	@Override
	public String toString() {
		return label + "|" + content + "|" + Arrays.toString(answers)
				+ "|answerIndex=" + answerIndex;
	}

	public int getOptionType() {
		checkInit();
		return optionType;
	}

	public int getMediaType() {
		checkInit();
		return mediaType;
	}

	public boolean isFavor() {
		checkInit();
		return favor;
	}

	public void setFavor(boolean favor) {
		checkInit();
		this.favor = favor;
	}

	public boolean isError() {
		checkInit();
		return error;
	}

	public void setError(boolean error) {
		checkInit();
		this.error = error;
	}

	public int getQuestionId() {
		return questionId;
	}

	public int getChapter() {
		checkInit();
		return chapter;
	}

	public int getSection() {
		checkInit();
		return section;
	}

	public int getAnswerIndex() {
		checkInit();
		return answerIndex;
	}

	public String getExplain() {
		checkInit();
		return explain;
	}

	public String[] getAnswers() {
		checkInit();
		return answers;
	}

	public String getContent() {
		checkInit();
		return content;
	}

	public String getLabel() {
		checkInit();
		return label;
	}

	public String getMediaFilePath() {
		checkInit();
		return mediaFilePath;
	}

	public int getExamIndex() {
		return examIndex;
	}

	public void setExamIndex(int examIndex) {
		this.examIndex = examIndex;
	}

	public void setLastAnswers(int[] lastAnswers) {
		this.lastAnswers = lastAnswers;
	}

	public int getSelectedIndex() {
		return selectedIndex;
	}

	public void setSelectedIndex(int selectedIndex) {
		this.selectedIndex = selectedIndex;
	}

	/**
	 * Comma-joined form of the shuffle record, for example "2,0,3,1,128"; returns null when no
	 * shuffle has been recorded. setLastAnswers takes the int[] form instead.
	 */
	public String getLastAnswers() {
		if (lastAnswers != null) {
			StringBuilder builder = new StringBuilder();
			for (int i : lastAnswers) {
				builder.append(String.valueOf(i) + ",");
			}
			builder.deleteCharAt(builder.length() - 1);
			return builder.toString();
		}
		return null;
	}

	public boolean isFinished() {
		return finished;
	}

	public void setFinished(boolean finished) {
		this.finished = finished;
	}

	/**
	 * Plain holder for a chapter, a section and its text; it has no behaviour of its own.
	 */
	public static class SectionData {
		public int chapter;
		public int section;
		public String text;
	}

}
