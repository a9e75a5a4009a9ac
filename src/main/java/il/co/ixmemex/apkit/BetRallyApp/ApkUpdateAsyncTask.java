/*
 * Downloads an APK from the URL given at construction into the app's files directory on a
 * background thread, then on the UI thread hands that file to the system installer. doInBackground
 * returns the saved path on success and null otherwise. onPostExecute installs only when it gets a
 * path, and then always reports a success flag to the OnApkTaskCompleted callback. Android N and
 * later get a FileProvider content URI with ACTION_INSTALL_PACKAGE; older versions get a
 * world-readable file URI with ACTION_VIEW.
 */
package il.co.ixmemex.apkit.BetRallyApp;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.support.v4.content.FileProvider;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;

public class ApkUpdateAsyncTask extends AsyncTask
{
    /**
     * Fixed name, so each download overwrites the file left by the previous one.
     */
    public static final String APP_APK_NAME = "unblocker.apk";

    private String mAppLocation;

    private String mFileLocation;

    private Context mContext;

    private OnApkTaskCompleted mTaskCompleted;

    public ApkUpdateAsyncTask(Context context, OnApkTaskCompleted taskCompleted,  String appLocation)
    {
        mTaskCompleted = taskCompleted;
        mAppLocation = appLocation;
        // Path is fixed at construction as filesDir plus "/unblocker.apk"; download and install
        // both use it.
        mFileLocation = context.getFilesDir() + "/" + APP_APK_NAME;
        mContext = context;

    }

    /**
     * Copies the URL's stream into mFileLocation in chunks of up to 1024 bytes. Returns true only
     * when the whole stream was written; malformed URL, IO and security errors are logged and give
     * false.
     */
    public boolean DownloadFiles() {
        try {
            URL url = new URL(mAppLocation);
            InputStream apkInputStream = url.openStream();
            DataInputStream dataInputStream = new DataInputStream(apkInputStream);
            byte[] buffer = new byte[1024];
            int length;
            File outFile = new File(mFileLocation);
            // Opening the stream truncates any existing file at this path before the new bytes are
            // written.
            FileOutputStream fos = new FileOutputStream(outFile);

            while ((length = dataInputStream.read(buffer)) > 0) {
                fos.write(buffer, 0, length);
            }
            fos.close();
            dataInputStream.close();
            return true;
        } catch (MalformedURLException mue) {
            LogUtil.writeExceptionLog("ApkUpdateAsyncTask- malformed url error", mue);
        } catch (IOException ioe) {
            LogUtil.writeExceptionLog("ApkUpdateAsyncTask - io error", ioe);
        } catch (SecurityException se) {
            LogUtil.writeExceptionLog("ApkUpdateAsyncTask - security error", se);
        }
        return false;
    }

    /**
     * True means the installer activity was started, not that installation finished; any
     * exception, such as the FileProvider rejecting the file, is logged and gives false.
     */
    public boolean installAPKFromFile(String path) {
        try
        {
            File apkFile = new File(path);

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
            {
                // The authority applicationId + ".provider" must match a FileProvider declared for
                // the app whose paths cover the files directory.
                Uri apkUri = FileProvider.getUriForFile(mContext, BuildConfig.APPLICATION_ID + ".provider", apkFile );

                Intent intent = new Intent(Intent.ACTION_INSTALL_PACKAGE);
                intent.setData(apkUri);
                // The grant lets the installer open the content URI, which it could not otherwise
                // read.
                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                mContext.startActivity(intent);
            }
            else
            {
                // The file sits in app-private storage, so it is made readable by all before being
                // passed as a plain file URI.
                apkFile.setReadable(true, false);
                Uri apkUri = Uri.fromFile(apkFile);
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setDataAndType(apkUri, "application/vnd.android.package-archive");
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                mContext.startActivity(intent);
            }

            return true;
        } catch (Exception e) {
            LogUtil.writeExceptionLog("downloadAPK", e);
        }

        return false;
    }

    @Override
    protected Object doInBackground(Object[] objects)
    {

        try{
            // A non-null return is the only success signal onPostExecute reads.
            if (DownloadFiles())
                return mFileLocation;
        }
        catch(Exception exc) {
            LogUtil.writeExceptionLog("DownloadFiles", exc);
        }
        return null;
    }

    @Override
    protected void onPostExecute(Object result) {
        boolean success = false;

        if (!PreferencesHelper.isEmptyString((String) result)) {
            //This is the result the file location
            try {
                // The field is passed rather than result, but on success the two hold the same
                // path.
                success = installAPKFromFile(mFileLocation );
            } catch (Exception e) {
                LogUtil.writeExceptionLog("ApkUpdateAsyncTask", e);
         }
        }

        // Called in every case; success stays false when the download failed or the install could
        // not be started.
        mTaskCompleted.onTaskCompleted(success);
    }
}
