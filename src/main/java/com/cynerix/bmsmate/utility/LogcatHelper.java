/*
 * Captures this process's logcat output into a daily file. The first getInstance call builds the
 * single instance, which chooses the log folder (external storage when mounted, otherwise the
 * internal files dir) and records the process id. start creates a LogDumper thread that opens
 * "log_" plus the yyyy-MM-dd date plus ".log" in that folder, runs the command and appends each
 * non-empty line containing the pid. stop clears the thread's running flag and drops the
 * reference, so the next start builds a new thread and a new file stream.
 */
package com.cynerix.bmsmate.utility;

import android.content.Context;
import android.os.Environment;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * 用于抓取Android设备中的日志
 */
public class LogcatHelper {
    /**
     * Created lazily by getInstance; the Context passed on any later call is ignored.
     */
    private static LogcatHelper INSTANCE = null;
    /**
     * Static, set by init during construction, and read when each LogDumper is built.
     */
    private static String PATH_LOGCAT;
    private LogDumper mLogDumper = null;
    private final int mPId;

    /**
     * 初始化目录
     */
    private void init(Context context) {

        //有SD卡的情况下，日志文件位于SD卡根目录下的interpreter文件夹下
        //没有SD卡的情况下，日志文件位于应用内部目录下的interpreter文件夹下
        if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
            PATH_LOGCAT = Environment.getExternalStorageDirectory().getAbsolutePath()
                    + File.separator
                    + "interpreter";
        } else {
            PATH_LOGCAT = context.getFilesDir().getAbsolutePath()
                    + File.separator
                    + "interpreter";
        }
        File file = new File(PATH_LOGCAT);
        if (!file.exists()) {
            LogUtils.d("create file folder:" + file.mkdirs());
        }
        // LogUtils.e logs even when debug logging is off, so the chosen folder is always reported.
        LogUtils.e(PATH_LOGCAT);
    }

    //获取当前日期
    public String getFileName() {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
        Date date = new Date(System.currentTimeMillis());
        return format.format(date);
    }

    /**
     * 单例模式，私有化构造函数
     */
    private LogcatHelper(Context context) {
        init(context);
        // The process id is the text used to filter logcat lines.
        mPId = android.os.Process.myPid();
    }

    //获取实例
    public static LogcatHelper getInstance(Context context) {
        if (INSTANCE == null) {
            INSTANCE = new LogcatHelper(context);
        }
        return INSTANCE;
    }

    //开始运行日志
    public void start() {
        // Thread.start throws IllegalThreadStateException on a thread already started, so start
        // must not be called twice without stop in between.
        if (mLogDumper == null) {
            mLogDumper = new LogDumper(String.valueOf(mPId), PATH_LOGCAT);
        }
        mLogDumper.start();
    }

    //停止运行日志
    public void stop() {
        if (mLogDumper != null) {
            // stopLogs only clears a flag; the thread exits once readLine next returns, that is,
            // after logcat emits another line or its stream ends.
            mLogDumper.stopLogs();
            mLogDumper = null;
        }
    }

    //该线程负责从终端不断获取可用日志并写入文件
    private class LogDumper extends Thread {
        private Process logcatProc;
        private BufferedReader mReader = null;
        /**
         * volatile so the run loop sees the write from stopLogs, which is made on another thread.
         */
        private volatile boolean mRunning = true;
        final String cmds;
        private final String mPID;
        private FileOutputStream out = null;

        public LogDumper(String pid, String dir) {
            mPID = pid;
            try {
                // FileOutputStream without the append flag truncates an existing file, so a second
                // start on the same day replaces that day's file; if opening fails, out stays null
                // and lines are dropped.
                out = new FileOutputStream(new File(dir, "log_" + getFileName() + ".log"));
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            }

            //核心命令
            cmds = "logcat  | grep \"(" + mPID + ")\"";
        }

        public void stopLogs() {
            mRunning = false;
        }

        @Override
        public void run() {
            try {
                logcatProc = Runtime.getRuntime().exec(cmds);
                mReader = new BufferedReader(new InputStreamReader(logcatProc.getInputStream()), 1024);
                String line;
                while (mRunning && (line = mReader.readLine()) != null) {
                    if (!mRunning) {
                        break;
                    }
                    if (line.length() == 0) {
                        continue;
                    }
                    // This contains check filters the output, keeping any line in which the pid
                    // digits appear anywhere.
                    if (out != null && line.contains(mPID)) {
                        out.write((line + "\n").getBytes());
                    }
                }
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                // Cleanup runs on normal exit, on stop and after an IOException: the process is
                // destroyed and the reader and file are closed.
                if (logcatProc != null) {
                    logcatProc.destroy();
                    logcatProc = null;
                }
                if (mReader != null) {
                    try {
                        mReader.close();
                        mReader = null;
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
                if (out != null) {
                    try {
                        out.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                    out = null;
                }
            }
        }

    }
}
