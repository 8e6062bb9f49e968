/*
 * Provides file and asset helpers for the app's content lists, cache paths, and text and image
 * loading. Each list getter reads a text index from the assets, where each line is title-fileName,
 * and turns it into AdapterData items whose data map holds the asset path. Text reading goes
 * through readFileStream, which prefers an app file on external storage, then one in internal app
 * storage, and otherwise opens the given asset path. Errors are printed rather than thrown, so
 * callers get null, an empty list or partial content instead of an exception.
 */
package com.zenranix.jiakao.android_tv.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Environment;
import android.widget.Toast;

import cn.callalin.android.common.config.CallalinConfig;

import com.zenranix.jiakao.android_tv.data.MyApplication;
import com.zenranix.jiakao.android_tv.ui.MainListPanel;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class DataUtils {
    /**
     * Creates any missing parent directories, then overwrites the file; any write failure shows a
     * low-storage toast, whatever its actual cause.
     */
    public static void saveDataToFile(byte[] data, File file) {
        if (!file.getParentFile().exists()) {
            file.getParentFile().mkdirs();
        }
        FileOutputStream fos = null;
        try {
            fos = new FileOutputStream(file);
            fos.write(data);
            fos.flush();
        } catch (Exception e) {
            e.printStackTrace();
            Toast.makeText(CallalinConfig.getContext(), "存储空间不足，请释放内存重试！",
                    Toast.LENGTH_SHORT).show();
        } finally {
            MiscUtils.close(fos);
        }
    }

    public static boolean isExternalStorageMounted() {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * 获取缓存的媒体文件
     */
    public static File getCachedMediaFile(String fileName) {
        // Only builds the path, without creating anything: under Android/data/<package>/cache on
        // external storage, otherwise under the internal app cache path; for example, the name
        // "v1" gives .../cache/v1.temp.
        File file = null;
        if (isExternalStorageMounted()) {
            file = new File(Environment.getExternalStorageDirectory(), "/Android/data/" + MyApplication.getInstance().getPackageName() + "/cache/" + fileName + ".temp");
        } else {
            file = new File("/data/data/" + MyApplication.getInstance().getPackageName() + "/cache/" + fileName + ".temp");
        }
        return file;
    }

    public static List<MainListPanel.AdapterData> getBeforeExamList() {
        return getListFromAsset("data/baomingqianxiulian/baoming.txt", "data/baomingqianxiulian/", null);
    }

    public static List<MainListPanel.AdapterData> getSkillList() {
        return getListFromAsset("data/biguomiji/miji.txt", "data/biguomiji/", null);
    }

    public static List<MainListPanel.AdapterData> getSubjectTwoList() {
        return getListFromAsset("data/subject_2/subject_2.txt", "data/subject_2/", null);
    }

    public static List<MainListPanel.AdapterData> getSubjectThreeList() {
        return getListFromAsset("data/subject_3/subject_3.txt", "data/subject_3/", null);
    }

    public static List<MainListPanel.AdapterData> getStartOffList() {
        return getListFromAsset("data/start_off/start_off.txt", "data/start_off/", null);
    }

    public static List<MainListPanel.AdapterData> getLawList() {
        return getListFromAsset("data/falvfagui/falvfagui.txt", "data/falvfagui/", null);
    }

    public static List<MainListPanel.AdapterData> getDriveSkillList() {
        return getListFromAsset("data/shiyongjiqiao/shiyongjiqiao.txt", "data/shiyongjiqiao/", null);
    }

    /**
     * 从配置文件中获取数据，每行格式为 标题-文件名
     */
    private static List<MainListPanel.AdapterData> getListFromAsset(String fileName, String targetPathPkg, Drawable drawable) {
        // Passing null as the file name makes readContentByLine skip the external-file lookup and
        // read the asset index directly.
        List<MainListPanel.AdapterData> dataList = new ArrayList<MainListPanel.AdapterData>();
        List<String> list = DataUtils.readContentByLine(null, fileName);
        for (String item : list) {
            // Lines that do not split into exactly two parts are skipped, so a blank line, or a
            // title or name containing an extra '-', is dropped; for example, "Lights-light.html"
            // gives title "Lights" and path targetPathPkg + "light.html".
            String[] parts = item.split("-");
            if (parts.length == 2) {
                MainListPanel.AdapterData adapterData = new MainListPanel.AdapterData();
                // Every item in a list gets the same icon, which is null from each getter above.
                adapterData.icon = drawable;
                adapterData.title = parts[0];
                adapterData.data.put("path", targetPathPkg + parts[1]);

                dataList.add(adapterData);
            }
        }
        return dataList;
    }

    public static final List<String> readContentByLine(String fileName, String defaultPath) {
        // A null or empty read, from a missing file or an error, yields an immutable empty list.
        String content = readFile(fileName, defaultPath);
        if (!MiscUtils.isEmpty(content)) {
            return readContentByLine(content);
        } else {
            return Collections.emptyList();
        }
    }

    public static final List<String> readContentByLine(String content) {
        List<String> list = new ArrayList<String>();

        BufferedReader bufferedReader = null;
        try {
            // readLine splits on \n, \r or \r\n and drops the terminators, so a trailing newline
            // adds no empty entry.
            bufferedReader = new BufferedReader(new StringReader(content));
            String lineContent = null;
            while ((lineContent = bufferedReader.readLine()) != null) {
                list.add(lineContent);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            MiscUtils.close(bufferedReader);
        }
        return list;
    }

    /**
     * Returns the whole text decoded as UTF-8. If readFileStream returns null, readFromStream's
     * own catch makes the result an empty string rather than null.
     */
    public static String readFile(String fileName, String defaultAssetPath) {
        InputStream steam = null;
        try {
            steam = readFileStream(fileName, defaultAssetPath);
            return readFromStream(steam, "UTF-8");
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            MiscUtils.close(steam);
        }
        return null;
    }

    /**
     * Reads in 1024-char chunks until the end of the stream; on an error it returns what was read
     * so far. The stream is not closed here, so the caller must close it.
     */
    public static String readFromStream(InputStream input, String charset) {
        StringBuilder content = new StringBuilder();
        try {
            // 获得接受内容缓存区
            BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(
                    input, charset));
            char[] buffer = new char[1024];
            int length = 0;
            while ((length = bufferedReader.read(buffer)) != -1) {
                content.append(buffer, 0, length);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return content.toString();
    }

    /**
     * Decodes an image file at the full path given, extension included, into a drawable; a missing
     * file gives null.
     */
    public static Drawable readFromFile(String fileName) {
        InputStream steam = null;
        try {
            // fileName 含有文件后缀名
            steam = new FileInputStream(fileName);
            Bitmap bitmap = BitmapFactory.decodeStream(steam);
            return new BitmapDrawable(bitmap);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            MiscUtils.close(steam);
        }
        return null;
    }

    public static InputStream readFileStream(String fileName,
                                             String defaultAssetPath) {
        // An external copy overrides the bundled asset: a file found by checkExternDataFileExists
        // is opened instead of defaultAssetPath. Returns null if opening fails, and the caller
        // must close the stream.
        File file = checkExternDataFileExists(fileName);
        InputStream inputStream = null;
        try {
            if (file != null) {
                inputStream = new FileInputStream(file);
            } else {
                inputStream = MyApplication.getInstance().getAssets().open(defaultAssetPath);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return inputStream;
    }

    public static File checkExternDataFileExists(String fileName) {
        // A null or empty name skips both lookups, so readFileStream falls back to the asset.
        if (MiscUtils.isEmpty(fileName)) {
            return null;
        }
        File file = checkSDFile(fileName);
        if (file == null) {
            file = checkPhoneFile(fileName);
        }
        return file;
    }

    public static File checkSDFile(String fileName) {
        File file = null;
        if (isExternalStorageMounted()) {
            // Looks under Android/data/<package>/files on external storage and returns the file
            // only if it exists.
            file = new File(Environment.getExternalStorageDirectory(), "/Android/data/" + MyApplication.getInstance().getPackageName() + "/files/" + fileName);
            if (file != null && file.exists()) {
                return file;
            }
        }
        return null;
    }

    public static File checkPhoneFile(String fileName) {
        // Resolves the name inside the app's private internal files directory; the file is
        // returned only if it exists.
        File file = MyApplication.getInstance().getFileStreamPath(fileName);
        if (file != null && file.exists()) {
            return file;
        }
        return null;
    }
}
