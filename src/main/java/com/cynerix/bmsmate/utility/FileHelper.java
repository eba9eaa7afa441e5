/*
 * Builds storage paths under the app's external and internal files directories and appends lines
 * of text to files there. init must receive a Context before apkPath, hexPath, getMessagePath or
 * makeDir run, because they read the static context. The append methods create a missing file,
 * open it with RandomAccessFile in "rwd" mode, seek to its current length and write the text plus
 * CRLF, so each call adds one line. writeTxtToFile first creates the folder and file through
 * makeFilePath, while writeLogFile expects the folder to exist already.
 */
package com.cynerix.bmsmate.utility;

import android.content.Context;
import android.os.Environment;
import android.util.Log;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Objects;

public class FileHelper {
    /**
     * These fragments are appended to a base directory's string form, which has no trailing
     * separator, so each begins with a slash.
     */
    private static final String APK_PATH = "/cynerix/apk/";
    private static final String HEX_PATH = "/cynerix/hex/";
    public static final String MESSAGE_PATH = "/cynerix/bms_M/";
    public static final String DATA_FOLDER = "/cynerix/bms_D";
    /**
     * DATA_FOLDER and VALUE_FOLDER have no trailing slash, unlike MESSAGE_PATH, so a file name
     * joined to them needs its own separator.
     */
    public static final String VALUE_FOLDER = "/cynerix/bms_V";
    public static final String SUFFIX = ".txt";
    public static final String APK_NAME = "bms_mate.apk";
    /**
     * Created once in the static block; callers reach the instance methods writeLogFile,
     * writeTxtToFile and makeFilePath through getInstance.
     */
    static final FileHelper instance;

    /**
     * Null until init runs, so the path methods throw NullPointerException if called earlier.
     */
    static Context mContext;

    public static FileHelper getInstance() {
        return instance;
    }

    static {
        instance = new FileHelper();
    }

    public static void init(Context context) {
        Objects.requireNonNull(context, "context is null!");
        mContext = context;
    }

    public static void makeDir() {
        LogUtils.d("make dir");
        // Creates only the apk folder (external files dir) and the hex folder (internal files
        // dir); the message folder is not created here.
        makeRootDirectory(apkPath());
        makeRootDirectory(hexPath());
    }

    public static String apkPath() {
        return mContext.getExternalFilesDir(null) + APK_PATH;
    }

    public static String hexPath() {
        return mContext.getFilesDir() + HEX_PATH;
    }

    public static String getMessagePath() {
        return mContext.getExternalFilesDir(null) + MESSAGE_PATH;

    }

    //在文件末尾追加一行文本
    public void writeLogFile(String d, String folderPath, String filName) {
        // folderPath is joined directly and must end with a separator: folderPath "/x/bms_M/" and
        // filName "a" give "/x/bms_M/a.txt".
        String txtName = filName + SUFFIX;
        String mPath = folderPath + txtName;
        String content = d + "\r\n";
        try {
            File mFile = new File(mPath);
            //如果文件不存在则创建文件
            if (!mFile.exists()) {
                LogUtils.d("Create the file:" + mPath);
                // If the folder is missing, createNewFile throws IOException; the catch below only
                // logs it, and nothing is written.
                if (mFile.createNewFile()) {
                    LogUtils.d("Success");
                }
            }
            // "rwd" mode makes each write of file content reach storage synchronously before write
            // returns.
            try (RandomAccessFile mRandomFile = new RandomAccessFile(mFile, "rwd")) {
                //在文件末尾追加写入
                mRandomFile.seek(mFile.length());
                mRandomFile.write(content.getBytes());
            }
        } catch (Exception e) {
            LogUtils.e("Error on write File:" + e);
        }
    }

    /**
     * Unlike writeLogFile, fileName is used as given and no ".txt" suffix is added.
     */
    public void writeTxtToFile(String d, String filePath, String fileName) {
        // Creates the folder and an empty file first, so the exists check below normally finds the
        // file already there.
        makeFilePath(filePath, fileName);
        String mPath = filePath + fileName;
        String content = d + "\r\n";
        try {
            File mFile = new File(mPath);
            //如果路径不存在则创建路径
            if (!mFile.exists()) {
                LogUtils.d("Create the file:" + mPath);
                mFile.getParentFile().mkdirs();
                mFile.createNewFile();
                LogUtils.d("创建成功");
            }
            try (RandomAccessFile mRandomFile = new RandomAccessFile(mFile, "rwd")) {
                //在文件末尾追加写入
                mRandomFile.seek(mFile.length());
                mRandomFile.write(content.getBytes());
            }
        } catch (Exception e) {
            Log.e("TestFile", "Error on write File:" + e);
        }
    }

    /**
     * Returns the File whether or not creation succeeded; a failure is only printed.
     */
    public File makeFilePath(String filePath, String fileName) {
        File file = null;
        makeRootDirectory(filePath);
        try {
            file = new File(filePath + fileName);
            if (!file.exists()) {
                file.createNewFile();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return file;
    }

    /**
     * Returns true when something already exists at the path, otherwise the result of mkdirs, and
     * false if an exception occurs.
     */
    public static boolean makeRootDirectory(String filePath) {
        LogUtils.d("make dir:" + filePath);
        File file = null;
        try {
            file = new File(filePath);
            if (!file.exists()) {
                return file.mkdirs();
            }
        } catch (Exception e) {
            Log.i("error:", e + "");
            return false;
        }
        return true;
    }

    //创建日志的txt
    private void CreateLogFile(String filName) {
        Calendar calendar = Calendar.getInstance();
        String year = String.valueOf(calendar.get(Calendar.YEAR));
        // Calendar.MONTH counts from zero, hence the +1; month and day are not zero-padded, so
        // month 3, day 5 yields "-3-5".
        String month = String.valueOf(calendar.get(Calendar.MONTH) + 1);
        String day = String.valueOf(calendar.get(Calendar.DAY_OF_MONTH));
        String txtName = filName + year + "-" + month + "-" + day + SUFFIX;
        File mFile;
        // txtName is appended straight to the storage root path, so filName must start with a
        // separator for the file to land inside that root.
        String mPath = Environment.getExternalStorageDirectory() + txtName;
        LogUtils.i("Create folder mPath==> " + mPath);
        mFile = new File(mPath);
        if (!mFile.exists()) {
            boolean isSuccess = false;
            try {
                isSuccess = mFile.createNewFile();
            } catch (IOException e) {
                e.printStackTrace();
            }
            LogUtils.i("Create folder mkdir==> " + isSuccess);
        }
    }

    //删除以前的日志txt
    //待传入文件路径，参数为路径
    private static boolean DeleteOverdueLogFile(String txtPath) {
        // Keeps the last four ".txt" names in string order and deletes the rest; a path that is
        // not a directory returns true without deleting anything.
        File dirPath = new File(txtPath);
        if (dirPath.isDirectory()) {
            File[] files = dirPath.listFiles();
            ArrayList<String> listFiles = new ArrayList<>();
            //分类文件 对log进行筛选
            for (int i = 0; i < (files != null ? files.length : 0); i++) {
                String name = files[i].getName();
                // A single empty name stops the whole scan and returns false before anything is
                // deleted.
                if (name.length() < 1) {
                    return false;
                }
                if (name.endsWith(SUFFIX)) {
                    listFiles.add(name);
                }
            }
            //根据ascII码来进行排列
            Collections.sort(listFiles);
            //删除早日过期的日志文件
            for (int i = 0; i < listFiles.size() - 4; i++) {
                String txtName = listFiles.get(i);
                File file = new File(dirPath, txtName);
                file.delete();
            }

        }
        return true;
    }

}
