/*
 * Gathers static helpers for the TV app: joining lists into strings, emptiness checks that accept
 * null, parsing, closing, dip-to-pixel lookup, URI signing, user id hashing and minute:second
 * formatting. The largest part builds an exam. generateExamQuestions reads the chance list from
 * DBUtils and, for each chance, draws Single, then TF, then Multi questions of that chapter and
 * section. Each candidate gets a random weight, which is lowered for questions already answered
 * unless pureRandom is set. After a descending sort the highest weights are kept, and each
 * question is numbered in one sequence starting at 1.
 */
package com.zenranix.jiakao.android_tv.utils;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;

import cn.callalin.android.common.config.CallalinConfig;
import cn.callalin.android.common.utils.MD5;

import com.zenranix.jiakao.android_tv.R;
import com.zenranix.jiakao.android_tv.data.MyApplication;
import com.zenranix.jiakao.android_tv.data.Question;
import com.zenranix.jiakao.android_tv.data.Setting;

import java.io.Closeable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Random;

public class MiscUtils {

    /**
     * Hashes the encoded path, the query after a "?" when there is one, and the secret appended
     * directly. For example "/a" with query "b=1" digests "/a?b=1" followed by the secret. A query
     * that is blank or only whitespace counts as absent.
     */
    public static String signUri(Uri uri, String secret) {
        if (uri == null) {
            return "";
        }
        String path = uri.getEncodedPath();
        String query = uri.getEncodedQuery();
        String encodedString = isNotEmpty(query) ? path + "?" + query + secret : path + secret;
        return MD5.digest(encodedString);
    }

    /**
     * Digests the IMEI and the product string resource joined by a dot, so the id is the same
     * across calls on one device and product.
     */
    public static String getUserId() {
        String imei = cn.callalin.android.common.utils.MiscUtils.getIMEI();
        String product = CallalinConfig.getContext().getString(R.string.product);
        return MD5.digest(imei + "." + product);
    }

    /**
     * Joins the items with "@" and deletes the trailing separator, so ["a","b"] gives "a@b". A
     * null or empty list gives "".
     */
    public static String stringListToString(List<String> list) {
        if (!isEmpty(list)) {
            StringBuilder builder = new StringBuilder();
            for (String item : list) {
                builder.append(item).append("@");
            }
            builder.deleteCharAt(builder.length() - 1);
            return builder.toString();
        }
        return "";
    }

    /**
     * Joins the values with "," in the same way, so [3,7] gives "3,7". A null or empty list gives
     * "".
     */
    public static String listToString(List<Integer> list) {
        if (!isEmpty(list)) {
            StringBuilder builder = new StringBuilder();
            for (Integer integer : list) {
                builder.append(integer).append(",");
            }
            builder.deleteCharAt(builder.length() - 1);
            return builder.toString();
        }
        return "";
    }

    /**
     * Draws count distinct positions without replacement by removing each pick from a working
     * copy, so the source is left unchanged. When count equals the size, the result is a shuffle
     * of the whole list.
     */
    public static <T> List<T> generateRandom(List<T> source, int count) {
        if (source.size() < count) {
            throw new IllegalArgumentException("the count must be less than the source size");
        }
        List<T> temp = copy(source);
        List<T> gen = new ArrayList<>();
        // The seed is the current time in milliseconds.
        Random random = new Random(System.currentTimeMillis());
        for (int i = 0; i < count; i++) {
            int index = random.nextInt(temp.size());
            gen.add(temp.get(index));
            temp.remove(index);
        }
        return gen;
    }

    public static <T> List<T> copy(List<T> list) {
        List<T> copy = new ArrayList<>();
        for (T t : list) {
            copy.add(t);
        }
        return copy;
    }

    /**
     * Opens the URL with an ACTION_VIEW intent. The context must be able to start an activity.
     */
    public static void goToSite(Context context, String url) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        context.startActivity(intent);
    }

    /**
     * Returns -1 for null or unparsable input, so -1 cannot be told apart from a real "-1".
     */
    public static int parseInt(String intString) {
        int result = -1;
        try {
            result = Integer.parseInt(intString);
        } catch (Exception exc) {
        }
        return result;
    }

    public static int parseInt(String intString, int defaultInt) {
        try {
            return Integer.parseInt(intString);
        } catch (Exception exc) {
            exc.printStackTrace();
        }
        return defaultInt;
    }

    /**
     * Ignores null and prints, rather than throws, any failure to close.
     */
    public static void close(Closeable closeable) {
        if (closeable != null) {
            try {
                closeable.close();
            } catch (Exception exc) {
                exc.printStackTrace();
            }
        }
    }

    /**
     * Looks up a dimension resource named "dimen_<dip>_dip", e.g. dimen_12_dip for 12. That
     * resource must exist: getIdentifier returns 0 when it does not, and the pixel lookup then
     * throws.
     */
    public static int getPxByDip(int dip) {
        if (dip <= 0) {
            return 0;
        }
        MyApplication app = MyApplication.getInstance();
        int dimenId = app.getResources().getIdentifier("dimen_" + dip + "_dip", "dimen",
                app.getPackageName());
        return app.getResources().getDimensionPixelSize(dimenId);
    }

    public static boolean isNotEmpty(String str) {
        return !isEmpty(str);
    }

    public static boolean isNotEmpty(Collection<?> collection) {
        return !isEmpty(collection);
    }

    public static boolean isNotEmpty(Map<?, ?> map) {
        return !isEmpty(map);
    }

    /**
     * Whitespace-only strings count as empty.
     */
    public static boolean isEmpty(String str) {
        return str == null || str.trim().length() == 0;
    }

    public static boolean isEmpty(Collection<?> collection) {
        return collection == null || collection.isEmpty();
    }

    public static boolean isEmpty(Map<?, ?> map) {
        return map == null || map.isEmpty();
    }

    /**
     * 生成该次考试的题目
     */
    public static List<Question> generateExamQuestions(boolean pureRandom) {
        return generateByChance(DBUtils.getExamChanceList(), pureRandom);
    }

    public static enum OptionType {
        TF, Single, Multi
    }

    /**
     * Exam indexes continue across chances, so two chances of 3 and 2 questions give indexes 1 to
     * 5. Every question starts with selectedIndex 0.
     */
    private static List<Question> generateByChance(List<ExamChance> list, boolean pureRandom) {
        List<Question> questionList = new ArrayList<>();
        List<ExamWeightData> examQuestionIds;
        int index = 1;
        for (ExamChance ec : list) {
            examQuestionIds = getSortedExamWeightDataListByChapter(ec, pureRandom);
            for (ExamWeightData examWeightData : examQuestionIds) {
                Question question = new Question(examWeightData.getQuestionId());
                question.setExamIndex(index++);
                question.setSelectedIndex(0);
                questionList.add(question);
            }
        }
        return questionList;
    }

    /**
     * Sorts in descending order of weight through compareTo. The weights stay small enough that
     * the subtraction does not overflow.
     */
    static class ExamWeightData implements Comparable<ExamWeightData> {

        private int questionId;
        //用来排序，weight越大，则越靠前
        private int weight;

        public ExamWeightData(int questionId, int weight) {
            this.questionId = questionId;
            this.weight = weight;
        }

        public int getQuestionId() {
            return questionId;
        }

        public void setQuestionId(int questionId) {
            this.questionId = questionId;
        }

        public int getWeight() {
            return weight;
        }

        public void setWeight(int weight) {
            this.weight = weight;
        }

        @Override
        public int compareTo(ExamWeightData another) {
            return another.weight - this.weight;
        }
    }

    /**
     * Appends the picks in a fixed order, Single then TF then Multi, which sets the order of
     * questions within each chance.
     */
    private static List<ExamWeightData> getSortedExamWeightDataListByChapter(ExamChance examChance, boolean pureRandom) {
        List<ExamWeightData> list = new LinkedList<>();
        list.addAll(getSortedExamWeightDataListByChapterAndType(examChance.chapter, examChance.section, pureRandom,
                OptionType.Single, examChance.singleCount));
        list.addAll(getSortedExamWeightDataListByChapterAndType(examChance.chapter, examChance.section, pureRandom, OptionType.TF,
                examChance.tfCount));
        list.addAll(getSortedExamWeightDataListByChapterAndType(examChance.chapter, examChance.section, pureRandom,
                OptionType.Multi, examChance.multiCount));
        return list;
    }

    /**
     * A count of zero or less returns an empty list without touching the database.
     */
    private static List<ExamWeightData> getSortedExamWeightDataListByChapterAndType(int chapterId, int section, boolean pureRandom,
                                                                                    OptionType optionType, int count) {
        if (count > 0) {
            List<Question> qList = DBUtils.getQuestionList(chapterId, section, optionType);
            List<ExamWeightData> list = new LinkedList<>();
            Random random = new Random();
            ExamWeightData examWeightData;
            for (Question q : qList) {
                // Each base weight falls in 10000 to 19999.
                examWeightData = new ExamWeightData(q.getQuestionId(), random.nextInt(10000) + 10000);
                list.add(examWeightData);
            }
            // When not purely random, a question found in question_remark gets the weight -100
            // times its right plus error count, plus a value from 0 to 9999. That is always below
            // every base weight, so unanswered questions sort first. Three attempts, for example,
            // give a weight from -300 to 9699, so questions tried less tend to come earlier.
            if (!pureRandom) {
                Cursor cursor = null;
                try {
                    int questionId;
                    StringBuilder sb = new StringBuilder();
                    sb.append("select question_id, right_count+error_count from question_remark where chapter=").append(
                            chapterId);
                    // The remarks query is narrowed to the numeric option type that matches the
                    // enum.
                    switch (optionType) {
                        case TF:
                            sb.append(" and option_type=").append(Question.OPTION_TYPE_TF);
                            break;
                        case Single:
                            sb.append(" and option_type=").append(Question.OPTION_TYPE_SINGLE);
                            break;
                        case Multi:
                            sb.append(" and option_type=").append(Question.OPTION_TYPE_MULTI);
                            break;
                    }
                    cursor = DBUtils.getStatDB().rawQuery(sb.toString(), null);
                    int theCount;
                    while (cursor.moveToNext()) {
                        questionId = cursor.getInt(0);
                        theCount = cursor.getInt(1);
                        // Matches each remark row to the candidate with the same id. Rows whose id
                        // is not among the candidates change nothing.
                        for (ExamWeightData ewd : list) {
                            if (ewd.getQuestionId() == questionId) {
                                ewd.setWeight(-100 * theCount + random.nextInt(10000));
                                break;
                            }
                        }
                    }
                } catch (Exception exc) {
                    exc.printStackTrace();
                } finally {
                    DBUtils.close(cursor);
                }
            }
            Collections.sort(list);

            List<ExamWeightData> temp = new ArrayList<>();
            // Too few candidates for the requested count throws. The message gives the chapter and
            // the configured city.
            if (list.size() < count) {
                throw new IllegalArgumentException("The chapterList.size can not be less than chance count," + "list.size=" + list.size() + "," + "count=" + count + "," + "chapter=" + chapterId + ",city=" + Setting.getInstance().getCity());
            }
            for (int i = 0; i < count; i++) {
                temp.add(list.get(i));
            }
            return temp;
        }
        return Collections.emptyList();
    }

    public static class ExamChance {
        public int chapter;
        public int section;
        public int tfCount;
        public int singleCount;
        public int multiCount;

        public ExamChance(int chapter, int section, int tfCount, int singleCount, int multiCount) {
            this.chapter = chapter;
            this.section = section;
            this.tfCount = tfCount;
            this.singleCount = singleCount;
            this.multiCount = multiCount;
        }
    }

    /**
     * Splits seconds into minutes and seconds and zero-pads each to at least two digits, so 125
     * gives "02:05". Minutes are not wrapped into hours, so 6000 gives "100:00".
     */
    public static CharSequence formatMinuteSecond(int time) {
        int min = time / 60;
        int sec = time - (min * 60);
        StringBuilder sb = new StringBuilder();
        if (min < 10) {
            sb.append("0");
        }
        sb.append(min).append(":");
        if (sec < 10) {
            sb.append("0");
        }
        sb.append(sec);
        return sb.toString();
    }
}
