/*
 * Downloads an APK from a URL given in the launching intent's extras, shows progress, checks the
 * file's CRC and hands it to the system package installer. onCreate reads the extras, applies the
 * requested locale and starts ProgressThread, which streams the file to targetFile() and posts
 * progress messages to handler. handler updates the bar and calls install() when the completion
 * message arrives. install() checks the CRC and the unknown-sources setting, then launches the
 * installer intent. cancel() sets flags on both the activity and the thread, and errors reach the
 * UI as a message with arg1 = -1 after lastError has been set.
 */
package com.ixdavel.tt;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.core.content.FileProvider;

import com.ixdavel.tt.trans.Common;
import com.ixdavel.tt.trans.Transaction;

import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.Authenticator;
import java.net.MalformedURLException;
import java.net.PasswordAuthentication;
import java.net.URL;
import java.net.URLConnection;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Locale;

import javax.net.ssl.SSLHandshakeException;

public class Downloader extends Activity {

    /**
     * Runs on the thread that created the activity and takes the worker's messages: arg1 is the
     * bytes read so far, arg2 is the total size, and what == 1 marks a finished download.
     */
    final Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {

            int read = msg.arg1;
            int size = msg.arg2;
            // A negative byte count is the error signal; the worker stores lastError before
            // sending, so the dialog shows that text.
            if (read < 0) {
                MessageBox(lastError);
                return;
            }
            // Integer division truncates, so 1500 bytes is shown as 1 KB.
            int readKb = read / 1024;
            int sizeKb = size / 1024;
            // size is -1 when the server sends no content length, so the unknown-size format shows
            // only the read count.
            if (size >= 0) {
                // Example: 512000 of 1024000 bytes gives 0.5 * 100 = 50 percent. With read and
                // size both 0 the division yields NaN, which the int cast turns into 0.
                progressBar.setProgress((int) (((double) read / (double) size) * 100));
                stcProgress.setText(String.format(Common.locale,
                        getString(R.string.IDS_DOWNLOAD_PROGRESS_FORMAT), String.valueOf(readKb), String.valueOf(sizeKb)));
            } else {
                stcProgress.setText(String.format(Common.locale,
                        getString(R.string.IDS_DOWNLOAD_PROGRESS_U_FORMAT), String.valueOf(readKb)));
            }

            // The completion message carries arg2 equal to arg1, so the bar reaches 100 before
            // install() runs.
            if (msg.what == 1)
                install();
        }
    };
    public TextView stcProgress;
    public ProgressBar progressBar;
    public Button btnCancel;
    public Button btnInstall;
    public String url;
    /**
     * Expected CRC of the downloaded file, taken from the extras; it defaults to 0 when the key is
     * absent. install() compares it with the computed value.
     */
    public int crc;
    public String proxy_user;
    public String proxy_pass;
    public String lastError;
    public String currentDir;
    public String filename;
    public String path;
    public int languageID;
    /**
     * Set by cancel(); MessageBox checks it so that no dialog appears after the user has
     * cancelled.
     */
    public volatile boolean cancelled;
    ProgressThread progressThread;

    @Override
    public void onCreate(Bundle savedInstanceState) {

        // Defaults used when the intent has no extras; an extras bundle replaces url, crc, the
        // credentials, filename and languageID below.
        url = "";
        crc = 0;
        proxy_user = "";
        proxy_pass = "";
        lastError = "";
        currentDir = System.getProperty("user.dir");
        // If the process working directory is the root, the external storage directory is used
        // instead.
        if (currentDir.equals("/"))
            currentDir = Environment.getExternalStorageDirectory().getAbsolutePath();
        filename = "nttx.apk";
        languageID = 0x0409;
        cancelled = false;
        Bundle bundle = getIntent().getExtras();
        if (bundle != null) {
            url = bundle.getString("url");
            crc = bundle.getInt("crc", 0);
            proxy_user = bundle.getString("user");
            proxy_pass = bundle.getString("pass");
            filename = bundle.getString("filename");
            languageID = bundle.getInt("languageID");
        }
        path = currentDir + File.separator + filename;

        // The locale must be applied before super.onCreate and setContentView so that the layout
        // and the title string below resolve in the chosen language.
        setLanguage();
        super.onCreate(savedInstanceState);
        setContentView(R.layout.downloader);

        setTitle(getString(R.string.IDS_UPDATE_PROCESSING));
        stcProgress = findViewById(R.id.stcProgeress);
        progressBar = findViewById(R.id.progressBar);
        btnCancel = findViewById(R.id.btnCancel);
        btnInstall = findViewById(R.id.btnInstall);

        btnCancel.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                cancel();
            }
        });

        // install() checks and launches the file already on disk; the cancel() that follows flags
        // the worker and finishes the activity.
        btnInstall.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                install();
                cancel();
            }
        });

        progressBar.setProgress(0);
        // The download starts as soon as the activity is created, with no user action needed.
        progressThread = new ProgressThread(this);
        progressThread.start();
    }

    /**
     * Maps languageID to a Locale, stores it in Common.locale (used by the progress formatting in
     * handler) and updates the resource configuration; any unlisted ID falls back to English.
     */
    public void setLanguage() {
        Resources getRes = getResources();
        DisplayMetrics dm = getRes.getDisplayMetrics();
        Configuration config = getRes.getConfiguration();

        switch (languageID) {
            case 0x0409:
                config.locale = new Locale("en");
                break;
            case 0x0404:
                config.locale = new Locale("zh", "TW");
                break;
            case 0x0804:
                config.locale = new Locale("zh", "CN");
                break;
            case 0x040C:
                config.locale = new Locale("fr");
                break;
            case 0x0411:
                config.locale = new Locale("ja");
                break;
            case 0x0416:
                config.locale = new Locale("pt");
                break;
            case 0x0419:
                config.locale = new Locale("ru");
                break;
            case 0x041F:
                config.locale = new Locale("tr");
                break;
            case 0x0C0A:
                config.locale = new Locale("es");
                break;
            case 0x042A:
                config.locale = new Locale("vi");
                break;
            // Persian is chosen only on API 17 and later, the same level at which the layout
            // direction is set below; older devices get English.
            case 0x0429:
                if (android.os.Build.VERSION.SDK_INT >= 17)
                    config.locale = new Locale("fa");
                else
                    config.locale = new Locale("en");
                break;
            default:
                config.locale = new Locale("en");
                break;
        }

        Common.locale = config.locale;

        // On API 17 and later the layout direction follows the locale, so a right-to-left language
        // mirrors the layout.
        if (android.os.Build.VERSION.SDK_INT >= 17)
            config.setLayoutDirection(Common.locale);

        getRes.updateConfiguration(config, dm);

    }

    /**
     * Shows the message with a single OK button, and dismissing it finishes the activity; nothing
     * is shown once cancelled is set.
     */
    public void MessageBox(String message) {
        if (cancelled)
            return;
        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        builder.setMessage(message).setNegativeButton(getString(R.string.IDS_OK), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.dismiss();
                finish();
            }
        });

        AlertDialog alert = builder.create();
        alert.show();
    }

    /**
     * Resolves the download location: the app's private files directory on Android 10 and later,
     * otherwise currentDir. Both ProgressThread and install() call it, so they resolve the same
     * file.
     */
    private File targetFile() throws IOException {
        File base = Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q ? getFilesDir() : new File(currentDir);
        File file = new File(base, filename);
        String basePath = base.getCanonicalPath();
        // Appending the separator makes the prefix test match whole directory names, so a base of
        // /a/files does not accept /a/filesX/nttx.apk.
        if (!basePath.endsWith(File.separator))
            basePath = basePath + File.separator;
        // A filename whose canonical path falls outside the base, such as "../x.apk", is refused
        // with FileNotFoundException, which callers report as file not found.
        if (!file.getCanonicalPath().startsWith(basePath))
            throw new FileNotFoundException(filename);
        return file;
    }

    public void install() {

        btnInstall.setEnabled(true);
        File file;
        try {
            file = targetFile();
        } catch (IOException e) {
            MessageBox(getString(R.string.IDS_INSTALL_FILE_NOT_FOUND));
            return;
        }

        if (!file.exists()) {
            MessageBox(getString(R.string.IDS_INSTALL_FILE_NOT_FOUND));
            return;
        }
        try {
            FileInputStream fileInputStream = new FileInputStream(file);
            DataInputStream in = new DataInputStream(fileInputStream);


            // The whole file is read into one buffer sized to the file length, and the CRC is then
            // computed over that buffer.
            ByteBuffer bytes = ByteBuffer.allocate((int) file.length());
            bytes.order(ByteOrder.nativeOrder());
            in.read(bytes.array());
            in.close();
            fileInputStream.close();

            // The CRC table in Transaction is initialized once and guarded by its flag.
            if (!Transaction.g_bCrc32_loadStatesd) {
                Transaction.initCRC32();
            }
            int currentCRC = Transaction.calcCRC(bytes);
            // With no crc extra the expected value is 0, so the check fails unless the file's own
            // CRC is 0.
            if (crc != currentCRC) {
                MessageBox(getString(R.string.IDS_CRC_ERROR));
                return;
            }
        } catch (FileNotFoundException e) {
            MessageBox(getString(R.string.IDS_INSTALL_FILE_NOT_FOUND));
            return;
        } catch (IOException e) {
            MessageBox(getString(R.string.IDS_INSTALL_FILE_NOT_FOUND));
            return;
        }

        // When unknown-source installs are off, the user is sent to the application settings and
        // install() returns. The downloaded file stays on disk, and the Install button, enabled
        // above, can retry.
        if (Settings.Secure.getInt(getContentResolver(),
                Settings.Secure.INSTALL_NON_MARKET_APPS, 0) == 0) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setMessage(getString(R.string.IDS_DIDABLE_TO_INSTALL)).setPositiveButton(getString(R.string.IDS_OK), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    dialog.dismiss();
                    Intent intent = new Intent();
                    intent.setAction(android.provider.Settings.ACTION_APPLICATION_SETTINGS);
                    startActivity(intent);
                }
            });

            AlertDialog alert = builder.create();
            alert.show();
            return;
        }

        try {
            // Before Android 7 a plain file URI is used; from Android 7 on, a content URI comes
            // from the FileProvider whose authority is the application ID plus ".provider", and
            // FLAG_GRANT_READ_URI_PERMISSION below lets the installer read it.
            Uri uri = Uri.fromFile(file);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                uri = FileProvider.getUriForFile(this, BuildConfig.APPLICATION_ID + ".provider", file);
            }

            Intent execute = new Intent(Intent.ACTION_VIEW, uri);
            execute.putExtra(Intent.EXTRA_NOT_UNKNOWN_SOURCE, true);
            execute.setDataAndType(uri, "application/vnd.android.package-archive");
            execute.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            execute.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

            startActivity(execute);
            // The activity closes once the installer has been launched; any exception is shown in
            // a dialog instead.
            finish();
        } catch (ActivityNotFoundException anfe) {
            MessageBox(anfe.toString());
        } catch (Exception e) {
            MessageBox(e.toString());
        }

    }

    /**
     * Sets the activity flag, which silences later dialogs, and the worker's own flag, then
     * finishes the activity. The worker stops after the chunk it is handling and sends no
     * completion message.
     */
    public void cancel() {
        cancelled = true;
        progressThread.setCancelled();
        finish();
    }

    /**
     * Worker thread that performs the download. kernel is the owning activity and supplies the
     * URL, the credentials, the target file and the handler. Its cancelled flag is separate from
     * the activity's flag.
     */
    private class ProgressThread extends Thread {
        int size;
        int read;
        Downloader kernel;
        boolean cancelled;

        ProgressThread(Downloader kernel) {
            this.kernel = kernel;
            cancelled = false;
        }

        public void run() {
            // Authenticator.setDefault applies to the whole process. This one answers any
            // authentication request during the download with proxy_user and proxy_pass, and it is
            // reset to null on both exits below.
            Authenticator.setDefault(new Authenticator() {

                @Override
                protected PasswordAuthentication getPasswordAuthentication() {
                    return new PasswordAuthentication(kernel.proxy_user,
                            kernel.proxy_pass.toCharArray());
                }
            });

            File file;
            try {
                file = kernel.targetFile();
            } catch (IOException e) {
                Message msg = kernel.handler.obtainMessage();
                msg.arg1 = -1;
                msg.arg2 = -1;
                // lastError here is the outer activity's field, the same one handler reads when it
                // shows the error.
                lastError = getString(R.string.IDS_FILE_NOT_FOUND) + e.getMessage();
                kernel.handler.sendMessage(msg);
                Authenticator.setDefault(null);
                return;
            }

            // Any file left by an earlier attempt is removed, so the download starts from an empty
            // file.
            if (file.exists()) {
                try {
                    file.delete();
                } catch (Exception ex) {
                }
            }

            FileOutputStream fos = null;
            InputStream in = null;
            try {
                URL url = new URL(kernel.url);
                URLConnection connection = url.openConnection();
                in = connection.getInputStream();
                // getContentLength returns -1 when the length is unknown, and the value is passed
                // unchanged to handler's unknown-size display.
                size = connection.getContentLength();
                fos = new FileOutputStream(file);
                BufferedOutputStream bout = new BufferedOutputStream(fos, 1024);
                read = 0;
                // Reads in 1 KB chunks and posts a progress message for each one, so a 1 MB
                // download sends about 1024 messages.
                byte[] buffer = new byte[1024];
                while (true) {
                    int iread = in.read(buffer);
                    if (iread == -1) {
                        break;
                    }
                    read += iread;
                    bout.write(buffer, 0, iread);
                    Message msg = kernel.handler.obtainMessage();
                    msg.arg1 = read;
                    msg.arg2 = size;
                    kernel.handler.sendMessage(msg);
                    // Cancellation is checked only after a chunk has been written, so the loop may
                    // read one more chunk after cancel().
                    if (cancelled)
                        break;
                }
                bout.close();
                in.close();
                if (!cancelled) {
                    Message msg = kernel.handler.obtainMessage();
                    msg.arg1 = read;
                    // arg2 is set to read so that handler shows 100 percent even when size was -1
                    // or differed from the bytes received.
                    msg.arg2 = read;
                    msg.what = 1;
                    kernel.handler.sendMessage(msg);
                }
            } catch (MalformedURLException e) {
                Message msg = kernel.handler.obtainMessage();
                msg.arg1 = -1;
                msg.arg2 = -1;
                lastError = e.toString();
                kernel.handler.sendMessage(msg);
            } catch (SSLHandshakeException e) {
                Message msg = kernel.handler.obtainMessage();
                msg.arg1 = -1;
                msg.arg2 = -1;
                lastError = getString(R.string.IDS_SSL_ERROR) + e.getMessage();
                kernel.handler.sendMessage(msg);
            } catch (IOException e) {
                Message msg = kernel.handler.obtainMessage();
                msg.arg1 = -1;
                msg.arg2 = -1;
                // The class comparison is exact, so subclasses of FileNotFoundException get the
                // generic toString text.
                if (e.getClass() == FileNotFoundException.class)
                    lastError = getString(R.string.IDS_FILE_NOT_FOUND) + e.getMessage();
                else
                    lastError = e.toString();
                kernel.handler.sendMessage(msg);
            } catch (Exception e) {
                Message msg = kernel.handler.obtainMessage();
                msg.arg1 = -1;
                msg.arg2 = -1;
                lastError = e.toString();
                kernel.handler.sendMessage(msg);
            } finally {
                // Closes the raw streams that an exception left open when it ended the loop early;
                // errors on close are ignored.
                if (in != null) {
                    try {
                        in.close();
                    } catch (IOException e) {
                    }
                }
                if (fos != null) {
                    try {
                        fos.close();
                    } catch (IOException e) {
                    }
                }
            }

            // Clears the default authenticator so the proxy credentials do not answer later
            // connections in the process.
            Authenticator.setDefault(null);

        }

        /**
         * Called from the UI thread by cancel(); run() checks the flag after each chunk.
         */
        public void setCancelled() {
            cancelled = true;
        }
    }
}
