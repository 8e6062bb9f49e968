/*
 * Carries a list of Question objects through a Parcel. It writes the count (-1 for a null list)
 * and then each question's fields back to back, and it reads them back by calling the
 * Question(Parcel) constructor count times.
 */
package com.zenranix.jiakao.android_tv.data;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

public class QuestionDataList implements Parcelable {

	/**
	 * Stored as given, so getQuestionList returns the caller's own list.
	 */
	List<Question> dataList;

	public QuestionDataList(Parcel in) {
		int count = in.readInt();
		// A count of -1 leaves the list null, while 0 gives an empty list.
		if (count > -1) {
			dataList = new ArrayList<Question>();
			for (int i = 0; i < count; ++i) {
				Question q = new Question(in);
				dataList.add(q);
			}
		}
	}

	public QuestionDataList(List<Question> questions) {
		this.dataList = questions;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		if (dataList == null) {
			dest.writeInt(-1);
		} else {
			dest.writeInt(dataList.size());
			for (Question q : dataList) {
				q.writeToParcel(dest, flags);
			}
		}
	}

	public static final Creator<QuestionDataList> CREATOR = new Creator<QuestionDataList>() {
		@Override
		public QuestionDataList createFromParcel(Parcel source) {
			return new QuestionDataList(source);
		}

		@Override
		public QuestionDataList[] newArray(int size) {
			return new QuestionDataList[size];
		}
	};

	public List<Question> getQuestionList() {
		return dataList;
	}

}
