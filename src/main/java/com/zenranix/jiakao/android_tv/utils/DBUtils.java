/*
 * Manages two SQLite databases for a driving-test quiz: a question bank copied from an app asset
 * into the package's databases directory, and a statistics database built from SQL text that holds
 * per-question answer remarks and exam records. getQuestionDB opens the bank once per process and
 * recopies the asset when its t_version table reports a version below QUESTION_DB_VERSION or
 * opening fails; the statistics database is reached through a lazily built SQLiteOpenHelper. Most
 * bank queries are restricted to the chapters that t_exam_regular lists for car_type 'car' and the
 * subject chosen in Setting (kemu1 or kemu3), spliced into SQL as "in" lists. Answers update
 * counters in question_remark, inserting a row on a question's first answer, and most query
 * methods print exceptions and fall back to empty lists, zero or fixed defaults.
 */
package com.zenranix.jiakao.android_tv.utils;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import cn.callalin.android.common.utils.LogUtils;

import com.zenranix.jiakao.android_tv.data.ChapterData;
import com.zenranix.jiakao.android_tv.data.MyApplication;
import com.zenranix.jiakao.android_tv.data.QiangHuaNodeData;
import com.zenranix.jiakao.android_tv.data.Question;
import com.zenranix.jiakao.android_tv.data.Setting;
import com.zenranix.jiakao.android_tv.ui.MainListPanel;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class DBUtils {

    /**
     * Passed to the helper as the schema version; raising it makes onUpgrade run once on devices
     * that already have stat_db.db.
     */
    private static final int STAT_DB_VERSION = 1;
    /**
     * Minimum bank version accepted by getQuestionDB. A stored max(version) of 122 is below 123
     * and forces a recopy, while 123 or more keeps the existing file.
     */
    public static final int QUESTION_DB_VERSION = 123;
    private static final String STAT_DB_NAME = "stat_db.db";

    private static final String QUESTION_DB_NAME = "question.db";
    /**
     * One shared handle for the whole process, set by getQuestionDB and replaced only when the
     * file is recopied.
     */
    private static SQLiteDatabase questionDB;

    /**
     * Built on the first getStatDBOpenHelper call and reused by every statistics query after that.
     */
    private static StatDBOpenHelper statDBOpenHelper;

    /**
     * On first creation the schema comes from a text asset. An upgrade changes no tables and only
     * clears flags on questions that no longer exist in the bank.
     */
    private static class StatDBOpenHelper extends SQLiteOpenHelper {
        public StatDBOpenHelper(Context context) {
            super(context, STAT_DB_NAME, null, STAT_DB_VERSION);
        }

        /**
         * Prints and swallows any failure, so one bad update cannot stop the flag-clearing loops
         * below.
         */
        private void doExecuteSQL(SQLiteDatabase db, final String sql) {
            try {
                db.execSQL(sql);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }

        /**
         * 初始化收藏标志，题库中已不存在的题取消收藏
         *
         * @param db
         */
        private void initFavorQuestions(SQLiteDatabase db) {
            // Each favored id is checked with checkQuestionExists, which opens the bank and may
            // recopy it. Ids missing from the bank get is_favor reset to 0, and their rows and
            // counters are kept.
            final Cursor cursor = db.rawQuery("select question_id from question_remark where is_favor=1", null);
            while (cursor.moveToNext()) {
                final int questionId = cursor.getInt(0);
                if (!checkQuestionExists(questionId)) {
                    doExecuteSQL(db, new StringBuilder("update question_remark set is_favor=0 where question_id=")
                            .append(questionId).toString());
                }
            }
        }

        /**
         * Same pass as initFavorQuestions for is_error. Afterwards getErrorQuestionList no longer
         * returns questions that were removed from the bank.
         */
        private void initErrorQuestions(SQLiteDatabase db) {
            final Cursor cursor = db.rawQuery("select question_id from question_remark where is_error=1", null);
            while (cursor.moveToNext()) {
                final int questionId = cursor.getInt(0);
                if (!checkQuestionExists(questionId)) {
                    doExecuteSQL(db, new StringBuilder("update question_remark set is_error=0 where question_id=")
                            .append(questionId).toString());
                }
            }
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            // Each element of the returned list is executed as its own statement, in list order.
            List<String> list = DataUtils.readContentByLine(null, "data/db/stat_db.txt");
            // If any statement throws, setTransactionSuccessful is skipped and endTransaction
            // rolls back every statement already run. The exception then leaves onCreate.
            db.beginTransaction();
            try {
                for (String s : list) {
                    LogUtils.i("HadesLee", "execute:" + s);
                    db.execSQL(s);
                }
                db.setTransactionSuccessful();
            } finally {
                db.endTransaction();
            }
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            // Clears error flags and then favor flags. The two passes touch different columns, so
            // their order does not matter.
            initErrorQuestions(db);
            initFavorQuestions(db);
        }

    }

    /**
     * Filled by getQuestionStatictics. Both counts stay 0 when the question has no remark row or
     * has no recorded answers.
     */
    public static class StaticticsData {
        public int errorCount;
        public int rightCount;
    }

    /**
     * Accepts null so finally blocks can call it even when rawQuery threw before the cursor was
     * assigned.
     */
    public static void close(Cursor cursor) {
        if (cursor != null) {
            cursor.close();
        }
    }

    /**
     * getWritableDatabase creates stat_db.db on the first call and runs onCreate or onUpgrade as
     * needed.
     */
    public synchronized static SQLiteDatabase getStatDB() {
        return getStatDBOpenHelper().getWritableDatabase();
    }

    /**
     * Builds the helper with the application context, so it is not tied to any screen's lifetime.
     */
    private static StatDBOpenHelper getStatDBOpenHelper() {
        if (statDBOpenHelper == null) {
            statDBOpenHelper = new StatDBOpenHelper(MyApplication.getInstance());
        }
        return statDBOpenHelper;
    }

    /**
     * 获取题库DB
     */
    public synchronized static SQLiteDatabase getQuestionDB() {
        // The version check runs only when the handle is first opened. Later calls return the
        // cached handle unchanged.
        if (questionDB == null) {
            final File dbFile = getQuestionDBFile();
            // On the first run the file is absent, so the asset is copied into place before it is
            // opened.
            if (!dbFile.exists()) {
                copyAssetDBToFile(dbFile);
            }
            try {
                questionDB = SQLiteDatabase.openDatabase(dbFile.getPath(), null, SQLiteDatabase.OPEN_READWRITE);
                //每次检测数据库中的Version，看是否需要更新
                Cursor cursor = questionDB.rawQuery("select max(version) from t_version", null);
                // Recopies when the stored version is older. max() over an empty t_version still
                // returns one row whose null reads as 0 through getInt, which is below 123 and
                // also triggers a recopy.
                boolean mustCopy = false;
                if (cursor.moveToNext()) {
                    final int dbVersion = cursor.getInt(0);
                    if (dbVersion < QUESTION_DB_VERSION) {
                        LogUtils.w("HadesLee", "getQuestionDB,find the newer db,must copy....");
                        mustCopy = true;
                    }
                } else {
                    // With no row at all, the bank is treated as outdated.
                    mustCopy = true;
                }
                cursor.close();

                //确实需要Copy数据库
                if (mustCopy) {
                    // Closes the old handle before the asset overwrites the file, then reopens it
                    // so the cached handle reads the new copy.
                    questionDB.close();
                    copyAssetDBToFile(dbFile);
                    questionDB = SQLiteDatabase.openDatabase(dbFile.getPath(), null, SQLiteDatabase.OPEN_READWRITE);
                }
            } catch (Exception ex) {
                // A failure in the open or the version query, such as a missing t_version table,
                // leads to one recopy and reopen. An exception from this second open is not caught
                // and reaches the caller.
                ex.printStackTrace();
                if (questionDB != null) {
                    questionDB.close();
                }
                copyAssetDBToFile(dbFile);
                questionDB = SQLiteDatabase.openDatabase(dbFile.getPath(), null, SQLiteDatabase.OPEN_READWRITE);
            }
        }
        return questionDB;
    }

    /**
     * Fills the question from its t_question row and its favor and error flags in question_remark.
     * With no such row the question gets Question.fillQuestion's placeholders.
     */
    public static void fillAllData(Question question) {
        // Both flags stay false when the question has no remark row or the statistics query fails.
        boolean favor = false;
        boolean error = false;
        Cursor cursor = null;
        try {
            cursor = getStatDB().rawQuery("select is_favor,is_error from question_remark where question_id=?",
                    new String[]{String.valueOf(question.getQuestionId())});
            if (cursor.moveToNext()) {
                favor = cursor.getInt(0) == 1;
                error = cursor.getInt(1) == 1;
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            close(cursor);
        }
        // This block has no catch, so a bank query error reaches the caller after the cursor is
        // closed. Without a matching row, fillQuestion receives a null cursor.
        try {
            cursor = getQuestionDB().rawQuery("select * from t_question where question_id=?",
                    new String[]{String.valueOf(question.getQuestionId())});
            Question.fillQuestion(question, cursor.moveToNext() ? cursor : null, favor, error);
        } finally {
            close(cursor);
        }
    }

    /**
     * 题库中是否存在该题
     */
    public static boolean checkQuestionExists(int questionId) {
        Cursor cursor = null;
        try {
            // Also returns false when the query throws. During onUpgrade that false clears the
            // question's flags.
            cursor = getQuestionDB().rawQuery(new StringBuilder()
                    .append("select 1 from t_question where question_id=")
                    .append(questionId).toString(), null);
            return cursor.moveToNext();
        } catch (Exception ex) {
            ex.printStackTrace();
            return false;
        } finally {
            close(cursor);
        }
    }

    /**
     * 将assets下的的Db，copy到/data/data下
     */
    private static void copyAssetDBToFile(final File dbFile) {
        // Creates the databases directory before the first copy, so the output stream can create
        // the file.
        dbFile.getParentFile().mkdirs();
        InputStream inputStream = null;
        try {
            // The asset's bytes are written unchanged to dbFile. Failures are only printed, and
            // getQuestionDB then opens whatever file exists at that path.
            inputStream = MyApplication.getInstance().getAssets().open("data/db/question.mp3");
            FileOutputStream fos = new FileOutputStream(dbFile);
            cn.callalin.android.common.utils.DataUtils.copy(inputStream, fos);
            LogUtils.i("HadesLee", "copyFile to DB:" + dbFile);
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            MiscUtils.close(inputStream);
        }
    }

    private static File getQuestionDBFile() {
        // Fixed location under the package's data directory. getQuestionDB both checks this file
        // and overwrites it.
        return new File("/data/data/" + MyApplication.getInstance().getPackageName() + "/databases/" + QUESTION_DB_NAME);
    }

    //是否已有该题的答题记录
    private static boolean isExistsQuestionRemark(int questionId) {
        Cursor cursor = null;
        try {
            // A query error reports false, which makes addRightCount and addErrorCount insert a
            // new row instead of updating.
            cursor = getStatDBOpenHelper().getReadableDatabase().rawQuery(new StringBuilder()
                    .append("select 1 from question_remark where question_id=")
                    .append(questionId)
                    .toString(), null);
            return cursor.moveToNext();
        } catch (Exception ex) {
            ex.printStackTrace();
            return false;
        } finally {
            close(cursor);
        }
    }

    /**
     * Returns the subject's exam chapter ids wrapped in spaces and parentheses, ready to follow
     * "chapter_id in". For example, ids 1, 2 and 3 give " (1,2,3) ", and no ids give " () ".
     */
    private static String buildCurrentChapterListByChapterId() {
        List<Integer> chapterIdList = new ArrayList<Integer>();
        // 1.选择科目
        String course;
        // isSubjectOne selects kemu1. Any other setting selects kemu3.
        if (Setting.getInstance().isSubjectOne()) {
            course = "kemu1";
        } else {
            course = "kemu3";
        }
        Cursor cursor = null;
        try {
            cursor = getQuestionDB().rawQuery(new StringBuilder()
                    .append("select chapter_id from t_exam_regular where car_type is 'car' and course is '")
                    .append(course)
                    .append("'")
                    .toString(), null);

            while (cursor.moveToNext()) {
                chapterIdList.add(cursor.getInt(0));
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            close(cursor);
        }
        StringBuilder sql = new StringBuilder();
        sql.append(" (");
        for (int i = 0; i < chapterIdList.size(); i++) {
            if (i > 0) {
                sql.append(",");
            }
            sql.append(chapterIdList.get(i));
        }
        sql.append(") ");
        return sql.toString();
    }

    /**
     * Maps the subject's exam chapter ids to t_chapter.chapter numbers, because
     * question_remark.chapter holds those numbers. For example, _ids 11 and 12 whose chapter
     * values are 1 and 2 give " (1,2) ".
     */
    private static String buildCurrentChapterListByChapter() {
        List<Integer> chapterIdList = new ArrayList<Integer>();
        List<Integer> chapterList = new ArrayList<Integer>();
        String course;
        if (Setting.getInstance().isSubjectOne()) {
            course = "kemu1";
        } else {
            course = "kemu3";
        }
        Cursor cursor = null;
        try {
            cursor = getQuestionDB().rawQuery(new StringBuilder()
                    .append("select chapter_id from t_exam_regular where car_type is 'car' and course is '")
                    .append(course)
                    .append("'")
                    .toString(), null);

            while (cursor.moveToNext()) {
                chapterIdList.add(cursor.getInt(0));
            }

            // Closes the first cursor before the variable is reused, so the finally block only has
            // to close the second one.
            close(cursor);
            cursor = getQuestionDB().rawQuery(new StringBuilder()
                    .append("select chapter from t_chapter where _id in (")
                    .append(getSqlStringFromList(chapterIdList))
                    .append(")")
                    .toString(), null);
            while (cursor.moveToNext()) {
                chapterList.add(cursor.getInt(0));
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            close(cursor);
        }
        StringBuilder sql = new StringBuilder();
        sql.append(" (");
        for (int i = 0; i < chapterList.size(); i++) {
            if (i > 0) {
                sql.append(",");
            }
            sql.append(chapterList.get(i));
        }
        sql.append(") ");
        return sql.toString();
    }

    /**
     * Joins the values with commas and no parentheses, so [4, 7] gives "4,7". An empty list makes
     * deleteCharAt throw; inside buildCurrentChapterListByChapter that exception is caught and the
     * result is " () ".
     */
    private static String getSqlStringFromList(List<Integer> list) {
        StringBuilder builder = new StringBuilder();
        for (int i = 0; i < list.size(); i++) {
            builder.append(list.get(i)).append(",");
        }
        builder.deleteCharAt(builder.length() - 1);
        return builder.toString();
    }

    // 当前科目考试的章节列表
    private static String buildCurrentChapterList() {
        // The ids come from MyApplication's in-memory list rather than from a bank query.
        List<Integer> chapterList = MyApplication.getInstance().getCurrentChapterList();
        StringBuilder sql = new StringBuilder();
        sql.append(" (");
        for (int i = 0; i < chapterList.size(); i++) {
            if (i > 0) {
                sql.append(",");
            }
            sql.append(chapterList.get(i));
        }
        sql.append(") ");
        return sql.toString();
    }

    /**
     * 答对某一道题的次数加一
     *
     * @param questionId 某道题的ID
     */
    public static void addRightCount(int questionId, int chapter) {
        // Updates the remark row if one exists, otherwise inserts one. Either way, right_count and
        // sync_right_count each rise by one.
        if (isExistsQuestionRemark(questionId)) {
            // A right answer resets is_last_error but leaves is_error as it was. Only clearError
            // removes a question from the error list.
            getStatDBOpenHelper().getWritableDatabase().execSQL("update question_remark set right_count=right_count+1,is_last_error=0,sync_right_count=sync_right_count+1 where question_id=?", new Object[]{
                    questionId
            });
        } else {
            // The values follow the column list: the chapter number, the question id, is_error 0,
            // is_favor 0, right_count 1, error_count 0, is_last_error 0, sync_right_count 1 and
            // sync_error_count 0.
            getStatDBOpenHelper().getWritableDatabase().execSQL("insert into question_remark (chapter,question_id,is_error,is_favor,right_count,error_count,is_last_error,sync_right_count,sync_error_count) values(?,?,?,?,?,?,?,?,?) ", new Object[]{
                    chapter, questionId, 0, 0, 1, 0, 0, 1, 0
            });
        }

    }

    /**
     * 答错某一道题的次数加一
     *
     * @param questionId 某道题的ID
     * @param chapter    当前章节ID
     */
    public static void addErrorCount(int questionId, int chapter) {
        if (isExistsQuestionRemark(questionId)) {
            // A wrong answer sets both error flags and raises error_count and sync_error_count by
            // one. On first insert, both counts start at 1.
            getStatDBOpenHelper().getWritableDatabase().execSQL("update question_remark set error_count=error_count+1,is_error=1,is_last_error=1,sync_error_count=sync_error_count+1 where question_id=?", new Object[]{
                    questionId
            });
        } else {
            getStatDBOpenHelper().getWritableDatabase().execSQL("insert into question_remark (chapter,question_id,is_error,is_favor,right_count,error_count,is_last_error,sync_right_count,sync_error_count) values(?,?,?,?,?,?,?,?,?) ", new Object[]{
                    chapter, questionId, 1, 0, 0, 1, 1, 0, 1
            });
        }
    }

    /**
     * 清除某一道题的错误记录
     */
    public static void clearError(int questionId) {
        // When the question has no remark row, nothing is written and no row is created.
        if (isExistsQuestionRemark(questionId)) {
            getStatDBOpenHelper().getWritableDatabase().execSQL("update question_remark set is_error=0 where question_id=?", new Object[]{
                    questionId
            });
        }
    }

    public static List<ChapterData> getChapterList(int questionStyle) {
        ArrayList<ChapterData> dataList = new ArrayList<ChapterData>();
        Cursor cursor = null;
        try {
            String course;
            // Unlike the other lookups, the subject here comes from the argument:
            // QUESTION_STYLE_ONE selects kemu1 and any other value selects kemu3.
            if (questionStyle == Setting.QUESTION_STYLE_ONE) {
                course = "kemu1";
            } else {
                course = "kemu3";
            }
            // Gathers the subject's exam chapter ids into the "in(" list of the next query.
            cursor = getQuestionDB().rawQuery(new StringBuilder()
                    .append("select chapter_id from t_exam_regular where car_type is 'car' and course is '")
                    .append(course)
                    .append("'").toString(), null);
            StringBuilder sql = new StringBuilder();
            // Only top-level rows, where all four section flags are 0, become ChapterData entries.
            sql.append("select title,chapter from t_chapter where section1=0 and section2=0 and section3=0 and section4=0 and _id in(");
            while (cursor.moveToNext()) {
                int chapterId = cursor.getInt(0);
                sql.append(chapterId).append(",");
            }
            // Drops the trailing comma. With no chapter ids, the query built here fails, and the
            // exception is caught so the method returns an empty list.
            sql.deleteCharAt(sql.length() - 1).append(")");

            close(cursor);
            cursor = getQuestionDB().rawQuery(sql.toString(), null);
            while (cursor.moveToNext()) {
                ChapterData data = new ChapterData();
                data.setTitle(cursor.getString(0));
                data.setChapter(cursor.getInt(1));
                dataList.add(data);
            }
            // Adds to each ChapterData every t_chapter _id that shares its chapter number, section
            // rows included. For example, chapter 2 stored under _ids 20, 21 and 22 gets all
            // three.
            for (ChapterData data : dataList) {
                int chapter = data.getChapter();
                // Closes the previous cursor on each pass before the variable is reassigned.
                close(cursor);
                cursor = getQuestionDB().rawQuery(new StringBuilder()
                        .append("select _id from t_chapter where chapter=")
                        .append(chapter)
                        .toString(), null);
                while (cursor.moveToNext()) {
                    data.addId(cursor.getInt(0));
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            close(cursor);
        }
        return dataList;
    }

    public static List<MiscUtils.ExamChance> getExamChanceList() {
        Cursor cursor = null;
        try {
            ArrayList<MiscUtils.ExamChance> list = new ArrayList<MiscUtils.ExamChance>();
            String course;
            if (Setting.getInstance().isSubjectOne()) {
                course = "kemu1";
            } else {
                course = "kemu3";
            }
            cursor = getQuestionDB().rawQuery(new StringBuilder()
                    .append("select chapter_id,count1,count2,count3 from t_exam_regular where course is '")
                    .append(course)
                    .append("' and car_type is 'car'")
                    .toString(), null);
            while (cursor.moveToNext()) {
                int chapterId = cursor.getInt(0);
                int singleCount = cursor.getInt(1);
                int tfCount = cursor.getInt(2);
                int multiCount = cursor.getInt(3);
                // Column order is count1 single, count2 true/false, count3 multiple. The
                // constructor takes them in the order chapter id, 0, true/false, single, multiple.
                final MiscUtils.ExamChance data = new MiscUtils.ExamChance(chapterId, 0, tfCount, singleCount, multiCount);
                list.add(data);
            }
            return list;
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            close(cursor);
        }
        // Reached only after an exception, so callers get null rather than an empty list.
        return null;
    }

    /**
     * Returns the question's difficulty column, or 3 when the question is missing or the query
     * fails.
     */
    public static int getStarByQuestionId(int questionId) {
        Cursor cursor = null;
        try {
            cursor = getQuestionDB().rawQuery(new StringBuilder()
                    .append("select difficulty from t_question where question_id=")
                    .append(questionId)
                    .toString(), null);
            if (cursor.moveToNext()) {
                return cursor.getInt(0);
            } else {
                return 3;
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            close(cursor);
        }
        return 3;
    }

    public static int insertExamRecord(long beginTime, long endTime, String errorqIds, String rightqIds, String allIds, String answerIds, int result, String lastAnswerOrder) {
        ContentValues cv = new ContentValues();
        cv.put("begin_time", beginTime);
        cv.put("end_time", endTime);
        cv.put("errorq_ids", errorqIds);
        cv.put("rightq_ids", rightqIds);
        cv.put("all_ids", allIds);
        cv.put("answer_ids", answerIds);
        cv.put("result", result);
        cv.put("last_order", lastAnswerOrder);
        long rowId = getStatDBOpenHelper().getWritableDatabase().insert("exam_record", null, cv);
        // SQLiteDatabase.insert returns -1 on failure, so this returns -1. syncExamReocrd ignores
        // any id of 0 or below.
        return (int) rowId;
    }

    public static void syncExamReocrd(int recordId) {
        // Ids of 0 or below, including the -1 from a failed insert, are skipped.
        if (recordId > 0) {
            getStatDBOpenHelper().getWritableDatabase().execSQL("update exam_record set is_sync=1 where _id=" + recordId);
        }
    }

    public static List<Question> createQuestionListByExamId(int examRecordId) {
        List<Question> list = new ArrayList<Question>();
        Cursor cursor = null;
        try {
            cursor = getStatDB().rawQuery(new StringBuilder()
                    .append("select all_ids,answer_ids,last_order from exam_record where _id=")
                    .append(examRecordId).toString(), null);
            if (cursor.moveToNext()) {
                String allQuestionsIds = cursor.getString(0);
                String answers = cursor.getString(1);
                String orderString = cursor.getString(2);
                Log.i("info", new StringBuilder("last: ").append(orderString).append("--").append(orderString.length()).toString());
                Log.i("info", new StringBuilder("answers: ").append(answers).append("--").append(answers.length()).toString());

                // all_ids and answer_ids are parallel comma lists, and last_order holds one entry
                // per question separated by '@'. For example, "5,9", "2,0" and "3,1,2@null" give
                // question 5 with answer 2 and order [3,1,2], and question 9 unanswered with no
                // order.
                String[] questionIdArray = allQuestionsIds.split(",");
                String[] answerArray = answers.split(",");
                String[] orderArray = orderString.split("@");
                // When the id and answer counts differ, the record yields an empty list. A
                // last_order with too few entries throws inside the loop, and the questions built
                // so far are returned.
                if (questionIdArray.length == answerArray.length) {
                    for (int i = 0; i < questionIdArray.length; i++) {
                        int questionId = Integer.parseInt(questionIdArray[i]);
                        int selectedIndex = Integer.parseInt(answerArray[i]);
                        int[] lastAnswerOrder = null;
                        Question question = new Question(questionId);
                        question.setSelectedIndex(selectedIndex);
                        // Exam positions are 1-based.
                        question.setExamIndex(i + 1);
                        // A selectedIndex of 0 means the question was left unanswered, so it is
                        // not marked finished.
                        if (selectedIndex != 0) {
                            question.setFinished(true);
                        }
                        if (!"null".equals(orderArray[i])) {
                            String[] orderStringItemArray = orderArray[i].split(",");
                            // Only an entry with two or more values becomes an order array. A
                            // single value leaves lastAnswerOrder null.
                            if (orderStringItemArray != null && orderStringItemArray.length > 1) {
                                lastAnswerOrder = new int[orderStringItemArray.length];
                                for (int j = 0; j < orderStringItemArray.length; j++) {
                                    lastAnswerOrder[j] = Integer.parseInt(orderStringItemArray[j]);
                                }
                            }
                        }
                        question.setLastAnswers(lastAnswerOrder);
                        list.add(question);
                    }
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            close(cursor);
        }
        return list;
    }

    public static List<Question> getQuestionList(int chapter, int section) {
        StringBuilder sql = new StringBuilder();
        // Collects the t_chapter _ids of one chapter. A positive section adds a column test, so
        // chapter 2 with section 3 appends " and section3=1".
        sql.append("select _id from t_chapter where chapter=").append(chapter);
        if (section > 0) {
            sql.append(" and section" + section + "=1");
        }
        Cursor cursor = null;
        try {
            cursor = getQuestionDB().rawQuery(sql.toString(), null);
            List<Integer> idList = new ArrayList<Integer>();
            while (cursor.moveToNext()) {
                idList.add(cursor.getInt(0));
            }
            sql = new StringBuilder();
            sql.append("select question_id from t_question where chapter_id in (");
            for (int id : idList) {
                sql.append(id).append(",");
            }
            // With no matching _ids, the question query is malformed. getQuestionListBySQL catches
            // the failure and returns an empty list.
            sql.deleteCharAt(sql.length() - 1).append(")");
            sql.append(" order by question_id asc");
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            close(cursor);
        }
        // Runs after the first cursor has been closed in finally.
        return getQuestionListBySQL(sql.toString(), getQuestionDB());
    }

    public static List<Question> getQuestionList(final int chapterId, final int section, final MiscUtils.OptionType optionType) {
        StringBuilder sql = new StringBuilder();
        // Here chapterId is compared directly with t_question.chapter_id, and section is compared
        // with its own column, with no t_chapter lookup.
        sql.append("select question_id from t_question where chapter_id=").append(chapterId);
        if (section > 0) {
            sql.append(" and section=").append(section);
        }
        // Only TF, Single and Multi add an option_type filter. Any other constant leaves all
        // option types in the result.
        switch (optionType) {
            case TF:
                sql.append(" and option_type=").append(Question.OPTION_TYPE_TF);
                break;
            case Single:
                sql.append(" and option_type=").append(Question.OPTION_TYPE_SINGLE);
                break;
            case Multi:
                sql.append(" and option_type=").append(Question.OPTION_TYPE_MULTI);
                break;
        }
        sql.append(" order by question_id asc");
        return getQuestionListBySQL(sql.toString(), getQuestionDB());
    }

    /**
     * Reads only the first column and builds Question objects that hold just the id. fillAllData
     * loads the rest of each question later.
     */
    private static List<Question> getQuestionListBySQL(final String sql, final SQLiteDatabase db) {
        List<Question> list = new ArrayList<Question>();
        Cursor cursor = null;

        try {
            cursor = db.rawQuery(sql, null);
            while (cursor.moveToNext()) {
                final int questionId = cursor.getInt(0);
                final Question q = new Question(questionId);
                list.add(q);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            close(cursor);
        }

        return list;
    }

    //按强化节点列出各自的题目
    public static List<MainListPanel.AdapterData> getStrengthenQuestionsDetail(final ArrayList<QiangHuaNodeData> data) {
        ArrayList<MainListPanel.AdapterData> list = new ArrayList<MainListPanel.AdapterData>();
        // Nodes with no questions in the current subject's chapters are left out. The subtitle is
        // the question count followed by "题".
        for (QiangHuaNodeData qiangHuaNodeData : data) {
            MainListPanel.AdapterData adapterData = new MainListPanel.AdapterData();
            adapterData.title = qiangHuaNodeData.label;
            List<Integer> qustionList = getStrengthenQuestions(qiangHuaNodeData.tagId);
            if (qustionList.size() > 0) {
                adapterData.subTitle = new StringBuilder()
                        .append(qustionList.size())
                        .append("题")
                        .toString();
                // The question ids are stored under "ids", the same key getUndoneAdapterData uses.
                adapterData.data.put("ids", qustionList);
                list.add(adapterData);
            }
        }
        return list;
    }

    public static List<MainListPanel.AdapterData> getStrengthenQuestionsList(int subId) {
        // The stored blob is decoded by Question.decodeString into JSON. That JSON has a "nodes"
        // array of groups, and each group has a label and its own "nodes" array of leaves with a
        // label and an action.
        Cursor cursor = getQuestionDB().rawQuery(new StringBuilder()
                .append("select value from t_dictionary where _id = ")
                .append(subId).toString(), null);
        ArrayList<MainListPanel.AdapterData> list = new ArrayList<MainListPanel.AdapterData>();
        try {
            if (cursor.moveToNext()) {
                byte[] rawByteArray = cursor.getBlob(0);
                String str = Question.decodeString(rawByteArray);
                JSONObject json = new JSONObject(str);
                final JSONArray qianghuaData = json.optJSONArray("nodes");
                for (int i = 0; i < qianghuaData.length(); i++) {
                    JSONObject obj = qianghuaData.optJSONObject(i);
                    JSONArray objNodes = obj.optJSONArray("nodes");
                    ArrayList<QiangHuaNodeData> dataList = new ArrayList<QiangHuaNodeData>();
                    MainListPanel.AdapterData adapterData = new MainListPanel.AdapterData();
                    adapterData.title = obj.optString("label");
                    int count = 0;
                    for (int j = 0; j < objNodes.length(); j++) {
                        JSONObject sub = objNodes.optJSONObject(j);
                        QiangHuaNodeData data = new QiangHuaNodeData();
                        String tagInfo = sub.optString("action");
                        String label = sub.optString("label");
                        data.label = label;
                        // The tag id is the text after the first '=' in action. An action without
                        // '=' throws; the exception is caught, and only the groups added so far
                        // are kept.
                        final String tagItem = tagInfo.split("=")[1];
                        data.tagId = MiscUtils.parseInt(tagItem, 1);
                        List<Integer> qustionList = getStrengthenQuestions(data.tagId);
                        count += qustionList.size();
                        dataList.add(data);
                    }
                    // count adds up the leaf question counts, so a question under two tags is
                    // counted twice. Groups whose count is 0 are dropped.
                    if (count > 0) {
                        adapterData.subTitle = new StringBuilder()
                                .append(count)
                                .append("题")
                                .toString();
                        adapterData.data.put("data", dataList);
                        list.add(adapterData);
                    }
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            close(cursor);
        }
        // The undone entry is always placed first, even when the JSON part failed.
        list.add(0, getUndoneAdapterData());
        return list;
    }

    /**
     * Lists the ids of every question in the current subject's exam chapters, ordered by id.
     */
    private static List<Integer> getAllQuestionIds() {
        return getQuestionIdListBySQL(new StringBuilder()
                .append("select question_id from t_question where chapter_id in ")
                .append(buildCurrentChapterListByChapterId())
                .append(" order by question_id asc")
                .toString(), getQuestionDB());
    }

    /**
     * Always returns an entry, even when the count is 0.
     */
    public static MainListPanel.AdapterData getUndoneAdapterData() {
        List<Integer> undoneList = getUndoneQuestionIds();
        MainListPanel.AdapterData undoneData = new MainListPanel.AdapterData();
        undoneData.title = "未做题";
        undoneData.subTitle = new StringBuilder()
                .append(undoneList.size())
                .append("题")
                .toString();
        undoneData.data.put("ids", undoneList);
        return undoneData;
    }

    public static List<Integer> getUndoneQuestionIds() {
        // The list is built fresh by getQuestionIdListBySQL, so it can be changed here.
        List<Integer> allList = DBUtils.getAllQuestionIds();
        // A question counts as done once it has any right or wrong answer. The filter uses chapter
        // numbers, because question_remark stores those rather than t_chapter _ids.
        final String sql = new StringBuilder()
                .append("select question_id from question_remark where (error_count>0 or right_count>0) and chapter in")
                .append(buildCurrentChapterListByChapter())
                .toString();
        Cursor cursor = null;
        try {
            cursor = getStatDB().rawQuery(sql, null);
            while (cursor.moveToNext()) {
                Integer questionId = cursor.getInt(0);
                // Boxing to Integer makes remove(Object) delete by value. With an int, id 5 would
                // instead remove the element at position 5.
                allList.remove(questionId);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            close(cursor);
        }
        return allList;
    }

    /**
     * Same loop as getQuestionListBySQL, but it returns bare ids instead of Question objects.
     */
    private static List<Integer> getQuestionIdListBySQL(final String sql, final SQLiteDatabase db) {
        List<Integer> list = new ArrayList<Integer>();
        Cursor cursor = null;

        try {
            cursor = db.rawQuery(sql, null);
            while (cursor.moveToNext()) {
                list.add(cursor.getInt(0));
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            close(cursor);
        }

        return list;
    }

    private static ArrayList<Integer> getStrengthenQuestions(int tagId) {
        ArrayList<Integer> list = new ArrayList<Integer>();
        // Looks up the tag's questions in t_tag, limited to the current subject's exam chapters.
        Cursor cursor = getQuestionDB().rawQuery(new StringBuilder()
                .append("select question_id from t_tag where tag_id = ")
                .append(tagId)
                .append(" and chapter_id in ")
                .append(buildCurrentChapterListByChapterId())
                .append(" order by question_id asc")
                .toString(), null);
        try {
            while (cursor.moveToNext()) {
                final int questionId = cursor.getInt(0);
                list.add(questionId);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            close(cursor);
        }
        return list;
    }

    /**
     * Counts the bank questions in the given chapter ids. For example, [3, 4] produces "in (
     * 3,4)", because the trailing comma is deleted.
     */
    public static int getChapterQuestionCount(ArrayList<Integer> list) {
        StringBuilder sql = new StringBuilder();
        sql.append("select count(*) from t_question where chapter_id in ( ");
        for (int i : list) {
            sql.append(i).append(",");
        }
        sql.deleteCharAt(sql.length() - 1);
        sql.append(")");

        int result = 0;
        Cursor cursor = null;
        try {
            cursor = getQuestionDB().rawQuery(sql.toString(), null);
            if (cursor.moveToNext()) {
                result = cursor.getInt(0);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            close(cursor);
        }
        return result;
    }

    public static StaticticsData getQuestionStatictics(int questionId) {
        Cursor cursor = null;
        StaticticsData data = new StaticticsData();
        try {
            cursor = getStatDB().rawQuery(new StringBuilder()
                    .append("select right_count,error_count from question_remark where question_id=")
                    .append(questionId).toString(), null);
            if (cursor.moveToNext()) {
                int right = cursor.getInt(0);
                int error = cursor.getInt(1);
                int total = right + error;
                // Copies the counts only when at least one answer has been recorded. Otherwise
                // both fields stay 0.
                if (total > 0) {
                    data.errorCount = error;
                    data.rightCount = right;
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            close(cursor);
        }
        return data;
    }

    /**
     * Goes from the question's chapter_id to that t_chapter row's chapter number. Either lookup
     * missing, or any error, gives 1.
     */
    public static int getQuestionChapter(int questionId) {
        Cursor cursor = null;
        try {
            cursor = getQuestionDB().rawQuery(new StringBuilder()
                    .append("select chapter_id from t_question where question_id=")
                    .append(questionId).toString(), null);
            if (cursor.moveToNext()) {
                int chapterId = cursor.getInt(0);
                close(cursor);
                cursor = getQuestionDB().rawQuery(new StringBuilder()
                        .append("select chapter from t_chapter where _id=")
                        .append(chapterId).toString(), null);
                if (cursor.moveToNext()) {
                    return cursor.getInt(0);
                } else {
                    return 1;
                }
            } else {
                return 1;
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            close(cursor);
        }
        return 1;
    }

    public static int getQustionSection(int questionId) {
        Cursor cursor = null;
        try {
            cursor = getQuestionDB().rawQuery(new StringBuilder()
                    .append("select label from t_question where question_id=")
                    .append(questionId).toString(), null);
            if (cursor.moveToNext()) {
                String labelString = cursor.getString(0);
                // Takes the part of label after its first dot, so a label "2.3" yields section 3.
                // A label without a dot, or a null label, throws and falls through to 1.
                return MiscUtils.parseInt(labelString.split("\\.")[1], 1);
            } else {
                return 1;
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            close(cursor);
        }
        return 1;
    }

    /**
     * Orders the results by question id, then by chapter id when ids tie.
     */
    public static List<Question> getAllQuestions() {
        return getQuestionListBySQL(new StringBuilder("select question_id from t_question")
                .append(" where chapter_id in ")
                .append(buildCurrentChapterListByChapterId())
                .append(" order by question_id asc,chapter_id asc").toString(), getQuestionDB());
    }

    /**
     * A positive chapter selects one chapter number. Zero or below selects every chapter in
     * MyApplication's current list.
     */
    public static List<Question> getErrorQuestionList(int chapter) {
        StringBuilder sql = new StringBuilder();
        sql.append("select question_id from question_remark where is_error=1");
        if (chapter > 0) {
            sql.append(" and chapter=").append(chapter);
        } else {
            sql.append(" and chapter in " + buildCurrentChapterList());
        }
        sql.append(" order by question_id asc");
        return getQuestionListBySQL(sql.toString(), getStatDBOpenHelper().getReadableDatabase());
    }

    /**
     * Has no chapter or subject filter, so favors from both subjects are returned.
     */
    public static List<Question> getFavorQuestionList() {
        return getQuestionListBySQL("select question_id from question_remark where is_favor=1", getStatDBOpenHelper().getReadableDatabase());
    }

    /**
     * Counts the questions in one chapter number whose error flag is currently set. Returns 0 when
     * there are none or the query fails.
     */
    public static int getChapterErrorCount(int chapter) {
        Cursor cursor = null;
        try {
            cursor = getStatDBOpenHelper().getReadableDatabase().rawQuery(new StringBuilder()
                    .append("select count(*) from question_remark where is_error=1 and chapter=").append(chapter)
                    .toString(), null);
            if (cursor.moveToNext()) {
                return cursor.getInt(0);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            close(cursor);
        }
        return 0;
    }
}
