/*
 * Runs as a started service. Each start reads every line of the crash report file. If there is at
 * least one line, it starts an ACTION_SEND mail with the lines as the body, deletes the file and
 * stores the send time through PreferencesHelper. It then stops itself, so a later start with no
 * new reports mails nothing.
 */
package il.co.ixmemex.apkit.BetRallyApp;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/**
 * Started by ExceptionHandler after a crash: hands the stored log lines on by mail, then stops.
 */
public class LoggerService extends Service implements ILogFormatStrategy {

    @Override
    public IBinder onBind(Intent intent) {
        // Returning null means clients cannot bind; the service is only ever started.
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        File logFile = new File(getFilesDir(), LogUtil.LOG_FILE_NAME);
        List<String> logs = new ArrayList<String>();
        try {
            if (logFile.exists()) {
                BufferedReader reader = new BufferedReader(new FileReader(logFile));
                try {
                    String line;
                    while ((line = reader.readLine()) != null) {
                        logs.add(line);
                    }
                } finally {
                    reader.close();
                }
            }
        } catch (IOException e) {
            // A read error is logged, and any lines read before it are still mailed below.
            LogUtil.writeExceptionLog("LoggerService could not read the logs", e);
        }

        if (!logs.isEmpty()) {
            Intent sendIntent = new Intent(Intent.ACTION_SEND);
            sendIntent.setType("message/rfc822");
            sendIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{"support@crash-reports.example"});
            sendIntent.putExtra(Intent.EXTRA_SUBJECT, "Android Wrapper Crash report");
            sendIntent.putExtra(Intent.EXTRA_TEXT, formattedString(logs));
            // Needed to start an activity from a service context, which has no task of its own.
            sendIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(sendIntent);

            // Deleted once the mail is handed off, so the same reports are not sent again on the
            // next start.
            logFile.delete();
            SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            PreferencesHelper.setLastLogTime(this, formatter.format(Calendar.getInstance().getTime()));
        }

        // stopSelf(startId) stops only if no newer start has arrived. START_NOT_STICKY keeps the
        // system from restarting the service after it is killed.
        stopSelf(startId);
        return START_NOT_STICKY;
    }

    @Override
    public String formattedString(List<String> logs) {
        StringBuilder builder = new StringBuilder();
        for (String line : logs) {
            builder.append(line).append('\n');
        }
        return builder.toString();
    }
}
