/*
 * Static debug-logging helper for the SDK: the l overloads turn format strings, messages and
 * throwables into text, and all of them end in l(String), whose body emits nothing. sendLogFiles
 * lets a user tick files from the directory of the static file field in a dialog and passes the
 * chosen ones to _sendLogFiles. That method shares them as content URIs through a FileProvider and
 * a chooser. sendLogFiles needs file to be set and returns at once while it is null.
 */
package com.bradania.android.sdk.Public;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.widget.Toast;

import androidx.collection.ArraySet;
import androidx.core.content.FileProvider;

import java.io.File;
import java.io.FileWriter;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Set;

public final class EDebug {

    /** Tag used for logging */
    public static final String VISIBLE_LOG_TAG = "BRADANIA_SDK_LOG";
    private static final String TAG = "MAIN_LOG";
    /**
     * Opened lazily in append mode on the first write, then kept open for later writes.
     */
    private static FileWriter fileWriter;
    private static File file;

    private static final int chunkSize = 2048;

    /**
     * Opens a dialog to choose log files and send them
     *
     * @param activity application activity to send email
     */
    public static void sendLogFiles(final Activity activity) {
        try {

            if (file == null) {
                String message = "@ file == null Init writable EDebug before using!";
                l(message);
                return;
            }

            AlertDialog.Builder builder = new AlertDialog.Builder(activity);
            builder.setTitle("Choose files");

            // File.listFiles returns null when the parent is not a readable directory. The loop
            // then throws a NullPointerException, which the outer catch logs. The list includes
            // the current log file itself.
            final File[] files = file.getParentFile().listFiles();
            List<String> names = new ArrayList<>();
            for (File file : files) {
                names.add(file.getName());
            }

            // Holds the dialog positions of checked items; passing null as the checked array
            // starts every item unchecked.
            final Set<Integer> selected = new ArraySet<>();
            builder.setMultiChoiceItems(names.toArray(new String[0]), null, new DialogInterface.OnMultiChoiceClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which, boolean isChecked) {
                    if (isChecked) {
                        selected.add(which);
                    } else {
                        selected.remove(which);
                    }
                }
            });

            builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    java.util.List<File> fileList = new ArrayList<File>();
                    for (Integer index : selected) {
                        // Positions index straight into files, because names was built from that
                        // array in the same order.
                        fileList.add(files[index]);
                    }
                    _sendLogFiles(activity, fileList);
                }
            });
            builder.setNegativeButton("Cancel", null);
            builder.create().show();
        } catch (Exception e) {
            l(e);
        }
    }

    /**
     * Does nothing.
     */
    public static void setSDKUserID(final String sdkUserId) {
    }

    private static void _sendLogFiles(final Activity activity, List<File> files) {
        try {
            ArrayList<Uri> uriList = new ArrayList<Uri>();
            // With nothing ticked, the user sees a toast instead of an empty share intent.
            if (files == null || files.isEmpty()) {
                activity.runOnUiThread(new Runnable() {
                    public void run() {
                        Toast.makeText(activity, "No selected log files", Toast.LENGTH_LONG).show();
                    }
                });
                return;
            }
            for (File file : files) {
                // Directories and vanished entries are skipped. getUriForFile throws
                // IllegalArgumentException unless the authority matches a manifest FileProvider
                // whose paths cover the file, and the catch below logs that exception.
                if (!file.isFile()) continue;
                final Uri uri = FileProvider.getUriForFile(activity, "com.bradania.android.sdk.logs.provider", file);
                uriList.add(uri);
            }
            Intent intent = new Intent(Intent.ACTION_SEND_MULTIPLE);
            intent.setType("vnd.android.cursor.dir/email");
            intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uriList);
            intent.putExtra(Intent.EXTRA_SUBJECT, "SDK logs");
            activity.startActivity(Intent.createChooser(intent, "SDK Logs"));
        } catch (Exception e) {
            l(e);
        }
    }

    public static synchronized void l(String format, Object... args) {
        // Formatting with Locale.US happens only when arguments are passed, so a message without
        // arguments keeps a literal %. With arguments, l("rate %d%%", 5) yields "rate 5%".
        String fmt = args != null && args.length > 0 ? String.format(Locale.US, format, args) : format;
        l(fmt);
    }

    public static synchronized void l(Throwable t, String fmt, Object... args) {
        if (t != null) {
            // The stack trace is logged as its own message before the text.
            l(getStackTraceString(t));
        }
        l(fmt, args);
    }

    public static synchronized void l(Throwable t, String msg) {
        if (t != null) {
            l(getStackTraceString(t));
        }
        l(msg);
    }

    public static synchronized void l(Throwable e) {
        l(getStackTraceString(e));
    }

    /**
     * Every other overload funnels into this method, and for any input, null, empty or not, it
     * returns without writing anything.
     */
    public static synchronized void l(String msg) {
        // Log output is disabled
        if (msg != null && !msg.isEmpty()) {
            return;
        }
    }

    private static synchronized void writeToLogFile(String msg) {
        if (file == null) {
            return;
        }

        String procInfo = "pid:" + android.os.Process.myPid() + " tid:" + android.os.Process.myTid();
        msg = procInfo + " | " + msg;

        String sdf = "dd/MM/yyyy HH:mm:ss.SSS";
        String date = new SimpleDateFormat(sdf, Locale.US).format(new Date());

        try {
            msg = date + ":[4.2.226]:" + msg + "\n";
            if (!file.exists()) file.createNewFile();
            if (fileWriter == null) {
                fileWriter = new FileWriter(file, true);
            }
            fileWriter.write(msg);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static String getStackTraceString(Throwable t) {
        // Prints the full trace, including causes, into an in-memory buffer. t must not be null,
        // so l(Throwable) called with null throws.
        StringWriter sw = new StringWriter(256);
        PrintWriter pw = new PrintWriter(sw, false);
        t.printStackTrace(pw);
        pw.flush();
        return sw.toString();
    }

    /**
     * Empty body, so callers such as the geofence receiver get no effect from it.
     */
    public static void initWritableLogs(Context context) {
    }

    public interface OLog {
        void l(String msg);
    }

    public static OLog outLog;

}
