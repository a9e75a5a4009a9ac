/*
 * Uncaught-exception handler that records a crash and then hands it on to the handler it replaced.
 * uncaughtException takes the plain path: it prints the stack trace, logs it with the context,
 * starts LoggerService when LogUtil.USE_SERVICE is set, and then delegates.
 * handleUncaughtExceptionWithAlert instead builds a text report of the trace, its direct cause and
 * device and firmware fields. It logs the report and shows a non-cancelable dialog on a new Looper
 * thread, offering to send it by e-mail; both buttons end the process. The static appContext holds
 * the context from the most recently built handler and is what the Report button starts the mail
 * activity from.
 */
package il.co.ixmemex.apkit.BetRallyApp;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Looper;

public class ExceptionHandler implements Thread.UncaughtExceptionHandler {

    private Context mContext = null;

    /**
     * Static, so each new handler replaces it for every instance.
     */
    private static Context appContext;

    /**
     * The handler that was in place before; both paths call it, so it must not be null.
     */
    Thread.UncaughtExceptionHandler mDefaultUEH = null;

    public ExceptionHandler(Context context,
                            Thread.UncaughtExceptionHandler defaultUEH) {
        this.mContext = context;
        appContext = context;
        mDefaultUEH = defaultUEH;
    }

    @Override
    public void uncaughtException(Thread thread, Throwable ex) {
        handleUncaughtException(thread, ex);
    }

    public void handleUncaughtException(Thread thread, Throwable ex) {
        ex.printStackTrace();
        // Without a context, only the stack trace print and the delegation below happen.
        if (mContext != null) {
            LogUtil.writeExceptionLogWithContext("Crash Report", mContext, ex);

            if (LogUtil.USE_SERVICE) {
                Intent intent = new Intent(mContext, LoggerService.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                mContext.startService(intent);
            }
        }

        // Runs after logging so the previous handler's normal crash handling still takes place.
        mDefaultUEH.uncaughtException(thread, ex);
    }

    /**
     * Each report section and each stack frame is followed by a dashed separator line.
     */
    public void handleUncaughtExceptionWithAlert(Thread thread, Throwable ex) {
        StackTraceElement[] stackTrace = ex.getStackTrace();

        StringBuffer errorReport = new StringBuffer(ex.toString());
        errorReport.append("-------------------------------\n\n");
        errorReport.append("--------- Stack trace ---------\n\n");

        for (int i = 0; i < stackTrace.length; i++) {
            errorReport.append("    ");
            errorReport.append(stackTrace[i].toString());
            errorReport.append("-------------------------------\n\n");
        }

        errorReport.append("-------------------------------\n\n");
        errorReport.append("--------- Cause ---------\n\n");

        // Only the direct cause is added; causes nested deeper than that are not included.
        Throwable cause = ex.getCause();

        if (cause != null) {
            errorReport.append(cause.toString());
            errorReport.append("-------------------------------\n\n");
            stackTrace = cause.getStackTrace();

            for (int i = 0; i < stackTrace.length; i++) {
                errorReport.append("    ");
                errorReport.append(stackTrace[i].toString());
                errorReport.append("-------------------------------\n\n");
            }
        }

        errorReport.append("-------------------------------\n\n");
        errorReport.append("--------- Device ---------\n\n");
        errorReport.append("Brand: ");
        errorReport.append(android.os.Build.BRAND);
        errorReport.append("-------------------------------\n\n");
        errorReport.append("Device: ");
        errorReport.append(android.os.Build.DEVICE);
        errorReport.append("-------------------------------\n\n");
        errorReport.append("Model: ");
        errorReport.append(android.os.Build.MODEL);
        errorReport.append("-------------------------------\n\n");
        errorReport.append("Id: ");
        errorReport.append(android.os.Build.ID);
        errorReport.append("-------------------------------\n\n");
        errorReport.append("Product: ");
        errorReport.append(android.os.Build.PRODUCT);
        errorReport.append("-------------------------------\n\n");
        errorReport.append("-------------------------------\n\n");
        errorReport.append("--------- Firmware ---------\n\n");
        errorReport.append("SDK: ");
        errorReport.append(android.os.Build.VERSION.SDK);
        errorReport.append("-------------------------------\n\n");
        errorReport.append("Release: ");
        errorReport.append(android.os.Build.VERSION.RELEASE);
        errorReport.append("-------------------------------\n\n");
        errorReport.append("Incremental: ");
        errorReport.append(android.os.Build.VERSION.INCREMENTAL);
        errorReport.append("-------------------------------\n\n");
        errorReport.append("-------------------------------\n\n");

        LogUtil.writeExceptionLog("Report ::" + errorReport.toString(), ex);
        // Only building the dialog builder and starting the thread run here; errors raised inside
        // the new thread do not reach this catch.
        try {
            sendErrorMail(errorReport);
        } catch (Throwable e) {
            mDefaultUEH.uncaughtException(thread, ex);
        }
    }

    public void sendErrorMail(
            final StringBuffer errorContent
    ) {
        final AlertDialog.Builder builder = new AlertDialog.Builder(mContext);

        // A dialog needs a thread with a Looper, so this thread prepares one first and then runs
        // Looper.loop to process the dialog's events.
        new Thread() {

            @Override
            public void run() {
                Looper.prepare();
                builder.setTitle("Sorry Dana...!");
                // Overwritten by the later setMessage, which adds a request to send the report.
                builder.setMessage(errorContent);

                builder.create();
                builder.setNegativeButton("Cancel",
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog,
                                                int which) {
                                // Ends the process without sending anything.
                                System.exit(0);
                            }
                        });

                builder.setPositiveButton("Report",
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog,
                                                int which) {

                                StringBuilder errorReport = new StringBuilder();
                                // The mail body starts with two blank lines, then the report and a
                                // closing blank line.
                                errorReport.append("").append('\n').append('\n');
                                errorReport.append(errorContent).append('\n');
                                errorReport.append('\n');

                                Intent sendIntent = new Intent(
                                        Intent.ACTION_SEND);

                                // This type makes the chooser offer mail apps; the recipient and
                                // subject are filled in as extras.
                                sendIntent.setType("message/rfc822");
                                sendIntent.putExtra(Intent.EXTRA_EMAIL,
                                        new String[]{"support@crash-reports.example"});
                                sendIntent.putExtra(Intent.EXTRA_TEXT,
                                        errorReport.toString());
                                sendIntent.putExtra(Intent.EXTRA_SUBJECT,
                                        "Android Wrapper Crash report");
                                sendIntent.setType("message/rfc822");
                                // Uses the static context rather than mContext, so it comes from
                                // the most recently constructed handler.
                                appContext.startActivity(sendIntent);

                                System.exit(0);

                            }
                        });
                builder.setMessage("Please send the report\n\n" + errorContent);
                // The dialog cannot be dismissed, so the user must pick one of the two buttons,
                // and both exit.
                builder.setCancelable(false);
                builder.show();
                Looper.loop();
            }

        }.start();

    }
}
