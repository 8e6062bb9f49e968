/*
 * Application subclass that acts as a shared data holder, reachable through getInstance once
 * onCreate has run. At startup it sets up library config and an image cache, then fills the
 * chapter lists and strengthen-question lists for both question styles on a background thread.
 * Getters that need those lists block on a lock until that thread signals it is done, then pick
 * the list that matches the current Setting. Drawables from assets or question media files are
 * decoded without density scaling and cached through weak references, so the cache never keeps an
 * image alive by itself.
 */
package com.zenranix.jiakao.android_tv.data;

import android.app.Application;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.DisplayMetrics;

import cn.callalin.android.common.activity.utils.ActivityUtils;
import cn.callalin.android.common.config.CallalinConfig;
import cn.callalin.android.common.utils.DataUtils;
import cn.callalin.android.common.utils.MiscUtils;

import com.zenranix.jiakao.android_tv.ui.MainListPanel;
import com.zenranix.jiakao.android_tv.utils.ConnUtils;
import com.zenranix.jiakao.android_tv.utils.DBUtils;

import java.io.FileInputStream;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MyApplication extends Application {

    /**
     * Static singleton set in onCreate; getInstance returns null before that.
     */
    private static MyApplication ME = null;
    private List<MainListPanel.AdapterData> chapterList_1;
    private List<MainListPanel.AdapterData> qiangHuaList_1;
    private List<MainListPanel.AdapterData> chapterList_4;
    private List<MainListPanel.AdapterData> qiangHuaList_4;
    /**
     * Volatile so that waiting threads see the background loader's true without holding the lock.
     */
    private volatile boolean dataInit;
    /**
     * Keyed by asset or file path; the values are weak references, so entries can be cleared by
     * garbage collection at any time.
     */
    private Map<String, WeakReference<Drawable>> imageCaches;
    private final Object lock = new Object();

    public MyApplication() {
    }

    public static MyApplication getInstance() {
        return ME;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        ME = this;
        ME.initIfNeed();
    }

    private synchronized void initIfNeed() {
        imageCaches = new HashMap<String, WeakReference<Drawable>>(); //缓存
        CallalinConfig.setApplication(this);
        getConfiguration();
        ActivityUtils.loadFormInjectJs(); //加载FormInjectJS文件
        // Starts the background load before the upload call, so the question lists fill in
        // parallel with the rest of startup.
        initQuestionData();
        ConnUtils.postQuestionDataIfNeed(); //上传未同步的考试记录
    }

    private void initQuestionData() {
        new Thread() {
            public void run() {
                try {
                    Setting setting = Setting.getInstance();
                    // Cleared again at the start of the thread so getters wait for this load.
                    dataInit = false;
                    initChapterSectionList(Setting.QUESTION_STYLE_ONE);
                    initChapterSectionList(Setting.QUESTION_STYLE_TOW);
                    int oldStyle = setting.getQuestionStyle();
                    // The strengthen-list queries depend on the global question style, so it is
                    // switched to each style in turn and then set back to the user's style.
                    setting.setQuestionStyle(Setting.QUESTION_STYLE_ONE);
                    qiangHuaList_1 = DBUtils.getStrengthenQuestionsList(1);
                    setting.setQuestionStyle(Setting.QUESTION_STYLE_TOW);
                    qiangHuaList_4 = DBUtils.getStrengthenQuestionsList(2);
                    setting.setQuestionStyle(oldStyle);
                } finally {
                    // Set in finally so waiting getters are released even if loading throws; in
                    // that case some lists may still be null.
                    dataInit = true;
                    synchronized (lock) {
                        lock.notifyAll();
                    }
                }
            }
        }.start();
    }

    public void getConfiguration() {
        return;
    }

    /**
     * QUESTION_STYLE_ONE fills chapterList_1; any other value fills chapterList_4.
     */
    public void initChapterSectionList(int questionStyle) {
        // The list for the given style is replaced with a new empty one before filling, so a
        // repeat call rebuilds it instead of appending.
        if (questionStyle == Setting.QUESTION_STYLE_ONE) {
            chapterList_1 = new ArrayList<MainListPanel.AdapterData>();
        } else {
            chapterList_4 = new ArrayList<MainListPanel.AdapterData>();
        }
        List<ChapterData> list = DBUtils.getChapterList(questionStyle); //查询列表
        for (ChapterData chapterData : list) {
            MainListPanel.AdapterData data = new MainListPanel.AdapterData();
            data.title = chapterData.getTitle();
            // The subtitle is the question count with a "题" suffix, for example 25 questions give
            // "25题".
            data.subTitle = DBUtils.getChapterQuestionCount(chapterData.getIdList()) + "题"; //题目数量
            // The chapter is kept in the item's data map under "chapter" so a click handler can
            // find which chapter was chosen.
            data.data.put("chapter", chapterData.getChapter());
            if (questionStyle == Setting.QUESTION_STYLE_ONE) {
                chapterList_1.add(data);
            } else {
                chapterList_4.add(data);
            }
        }
    }

    private void checkQuestionData() {
        // Fast path: once loading is done, the lock is never taken.
        if (!dataInit) {
            synchronized (lock) {
                try {
                    // 在锁内重新检查,避免错过notifyAll
                    while (!dataInit) {
                        lock.wait();
                    }
                } catch (InterruptedException e) {
                    // If the thread is interrupted, the caller continues without waiting, and the
                    // lists may not be ready.
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * 获取题库数据
     */
    public List<MainListPanel.AdapterData> getChapterAdapterDataList() {
        checkQuestionData();
        // The current style is read after waiting, so the list returned matches the style at that
        // moment.
        int questionStyle = Setting.getInstance().getQuestionStyle();
        // Any style other than QUESTION_STYLE_ONE returns the second list.
        return questionStyle == Setting.QUESTION_STYLE_ONE ? chapterList_1 : chapterList_4;
    }

    /**
     * 获取强化助手数据
     */
    public List<MainListPanel.AdapterData> getQiangHuaList() {
        checkQuestionData();
        // Chooses by isSubjectOne, not by getQuestionStyle as the chapter getter does.
        boolean kemu_one = Setting.getInstance().isSubjectOne();
        return kemu_one ? qiangHuaList_1 : qiangHuaList_4;
    }

    /**
     * 从Asset路径读取图片[默认都从asset读],并设置到缓存中
     */
    public Drawable getDrawableOfAssetPath(String path) {
        return loadAssertsAndCacheIfNeed(path, imageCaches); //从asset路径中读取东西
    }

    /**
     * 读取问题里面的图片
     */
    public Drawable getDrawableOfQuestion(Question q) {
        // Questions with no media path return null without touching the cache.
        String drawablePath = q.getMediaFilePath();
        if (MiscUtils.isEmpty(drawablePath)) {
            return null;
        }
        return loadFileAndCacheIfNeed(drawablePath, imageCaches);
    }

    /**
     * 从流中读取图片
     */
    public Bitmap readBitmapFromStream(InputStream inputStream) {
        try {
            BitmapFactory.Options opt = new BitmapFactory.Options();
            // Setting the source, target and screen densities to the same value turns off the
            // decoder's density scaling, so the bitmap keeps its pixel size.
            opt.inDensity = DisplayMetrics.DENSITY_DEFAULT;
            opt.inTargetDensity = DisplayMetrics.DENSITY_DEFAULT;
            opt.inScreenDensity = DisplayMetrics.DENSITY_DEFAULT;
            return BitmapFactory.decodeStream(inputStream, null, opt);
        } catch (Throwable e) {
            e.printStackTrace();
            System.gc();
            return null;
        }
    }

    /**
     * Cache hits return at once; on a miss the asset is decoded and cached, and any exception
     * leaves the result null and adds nothing to the cache.
     */
    private Drawable loadAssertsAndCacheIfNeed(String drawablePath, Map<String, WeakReference<Drawable>> cache) {
        Drawable drawable = getCachedDrawable(cache, drawablePath);
        if (drawable == null) {
            InputStream inputStream = null;
            try {
                inputStream = getAssets().open(drawablePath);
                Bitmap tempBitmap = readBitmapFromStream(inputStream);
                drawable = new BitmapDrawable(tempBitmap);

                // Stored as a weak reference, so the drawable stays cached only while something
                // else still holds it.
                cache.put(drawablePath, new WeakReference<Drawable>(drawable));
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                // In finally so the stream is handed to DataUtils.close on success and on failure,
                // including when open failed and it is still null.
                DataUtils.close(inputStream);
            }
        }
        return drawable;
    }

    /**
     * 加载文件,如果发生异常,返回null即可
     */
    private Drawable loadFileAndCacheIfNeed(String filePath, Map<String, WeakReference<Drawable>> cache) {
        // Same flow as the asset loader, but it reads from a file system path.
        Drawable drawable = getCachedDrawable(cache, filePath);
        if (drawable == null) {
            InputStream inputStream = null;
            try {
                inputStream = new FileInputStream(filePath);
                Bitmap tempBitmap = readBitmapFromStream(inputStream);
                drawable = new BitmapDrawable(tempBitmap);

                cache.put(filePath, new WeakReference<Drawable>(drawable));
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                DataUtils.close(inputStream);
            }
        }
        return drawable;
    }

    private Drawable getCachedDrawable(Map<String, WeakReference<Drawable>> cache, String drawablePath) {
        WeakReference<Drawable> reference = cache.get(drawablePath);
        if (reference != null) {
            Drawable cacheDrawable = reference.get();
            if (cacheDrawable != null) {
                return cacheDrawable;
            }
            // A reference whose drawable was collected is removed here, so later lookups miss
            // right away and the loader decodes again.
            cache.remove(drawablePath);
        }
        return null;
    }

    /**
     * Waits for the background load like the other getters, although its numbers come from fixed
     * lists.
     */
    public List<Integer> getCurrentChapterList() {
        checkQuestionData();
        int questionStyle = Setting.getInstance().getQuestionStyle();
        // A new list each call, so callers may modify it; QUESTION_STYLE_TOW gives chapters 7
        // to 13, any other style 1 to 4.
        List<Integer> currentChapterlist = new ArrayList<Integer>();
        List<Integer> temp_list;
        switch (questionStyle) {
            case Setting.QUESTION_STYLE_TOW:
                temp_list = Arrays.asList(7, 8, 9, 10, 11, 12, 13);
                break;
            default:
                temp_list = Arrays.asList(1, 2, 3, 4);
                break;
        }
        currentChapterlist.addAll(temp_list);
        return currentChapterlist;
    }
}
