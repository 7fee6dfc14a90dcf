// Stands in for the com.bob.libs helper library, written from the app's callers.
package com.bob.libs.utils;

import android.content.Context;
import android.os.Environment;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

/**
 * Writes this app process's log, as logcat gives it, into <name>.log in the folder XinDe/saveLog/
 * on external storage (or under /data/data/<package>/ without it, as the app's cache folders).
 * One log runs per process: starting one stops the one before. Errors are logged, never thrown.
 */
public class WriteLog {
    private static final String TAG = "WriteLog";
    private static final String LOG_FOLDER = "XinDe/saveLog/";
    private static final String HCI_LOG = "btsnoop_hci.log";

    private static Process sProcess;

    private final Context mContext;
    private String mName = "log";

    public WriteLog(Context context) {
        mContext = context;
    }

    public void setName(String name) {
        mName = name;
    }

    private File getLogFolder() {
        File base = SystemUtil.isExistSD() ? Environment.getExternalStorageDirectory()
                : new File("/data/data/" + mContext.getPackageName());
        return new File(base, LOG_FOLDER);
    }

    /**
     * Runs "logcat -v time --pid=<this process>" with its output appended to <name>.log. The file
     * exists when this returns.
     */
    public void startLog() {
        stopLog();
        File folder = getLogFolder();
        folder.mkdirs();
        File file = new File(folder, mName + ".log");
        try {
            file.createNewFile();
            ProcessBuilder builder = new ProcessBuilder("logcat", "-v", "time",
                    "--pid=" + android.os.Process.myPid());
            builder.redirectErrorStream(true);
            builder.redirectOutput(ProcessBuilder.Redirect.appendTo(file));
            synchronized (WriteLog.class) {
                sProcess = builder.start();
            }
        } catch (IOException e) {
            LoggerUtils.e(TAG, "startLog failed: " + e);
        }
    }

    public void stopLog() {
        synchronized (WriteLog.class) {
            if (sProcess != null) {
                sProcess.destroy();
                sProcess = null;
            }
        }
    }

    /**
     * Copies <external storage>/btsnoop_hci.log, when there is one, to <name>_btsnoop_hci.log
     * beside the log.
     */
    public void saveHciLog() {
        File source = new File(Environment.getExternalStorageDirectory(), HCI_LOG);
        if (!source.isFile()) {
            LoggerUtils.i(TAG, "no HCI log at " + source);
            return;
        }
        File folder = getLogFolder();
        folder.mkdirs();
        File target = new File(folder, mName + "_" + HCI_LOG);
        try {
            Files.copy(source.toPath(), target.toPath(), StandardCopyOption.REPLACE_EXISTING);
        } catch (IOException e) {
            LoggerUtils.e(TAG, "saveHciLog failed: " + e);
        }
    }
}
