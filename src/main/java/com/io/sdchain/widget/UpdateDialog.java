/*
 * Shows an app-update prompt, downloads the new APK in the background and hands the file to the
 * system package installer. One shared instance holds the dialog, its views, the chosen version,
 * the download flags and the current task. Calling show() again during a download only shows a
 * toast. Calling it with a new Context rebuilds the dialog. show() wires the buttons, and
 * startDownload() creates an ApkDownloadTask that picks apkPath and streams the file while
 * publishing a percentage. onPostExecute() then either restores the buttons for a retry or calls
 * installApk(). Forced updates hide the cancel button and swallow Back.
 */
package com.io.sdchain.widget;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import com.io.sdchain.R;
import com.io.sdchain.common.AppUtils;
import com.io.sdchain.net.model.VersionBean;
import com.io.sdchain.utils.AppCache;
import com.io.sdchain.utils.LogUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class UpdateDialog {
    /**
     * Created lazily by getInstance, so the dialog, views and flags below carry over from one show
     * call to the next.
     */
    private static UpdateDialog instance;
    private Context context;
    private AlertDialog dialog;
    private Window window;
    /**
     * Read by show to refuse reopening mid-download. It is set at the start of doInBackground and
     * cleared on failure, success or cancel.
     */
    private boolean downloading = false;
    private boolean downloaded = false;
    private TextView descView;
    private TextView titleView;
    private TextView progressText;
    private ProgressBar progressBar;
    private Button cancelButton;
    private Button downKnownButton;
    private Button hideDownButton;
    private Button installButton;
    private VersionBean versionBean;
    /**
     * Only assigned in the ApkDownloadTask constructor, so installApk needs a download to have
     * been started first.
     */
    private String apkPath;
    private ApkDownloadTask downloadTask;

    public UpdateDialog() {
        dialog=null;
    }


    public static UpdateDialog getInstance() {
        if (instance == null) {
            return instance = new UpdateDialog();
        }
        return instance;
    }

    /**
     * Reuses the existing dialog only when called again with the same Context. Any other Context
     * gets a fresh dialog whose views and listeners are rebuilt below.
     */
    public void show(Context context, final VersionBean versionBean) {
        this.versionBean = versionBean;
        if (downloading) {
            Toast.makeText(context, context.getString(R.string.new_down_ing_3), Toast.LENGTH_LONG).show();
            return;
        }
        if (dialog != null&&context== this.context) {
            dialog.show();
            return;
        }
        // On the first call this.context is still null, so this branch also builds the initial
        // dialog. Showing it first lets AlertDialog set up its own content, which
        // window.setContentView then replaces.
        if(context!= this.context){
            dialog= (new AlertDialog.Builder(context)).create();
            dialog.show();
            // A task left over from an earlier dialog is cancelled so it stops writing to the
            // shared apkPath and views.
            if(downloadTask!=null){
                downloadTask.cancel(true);
            }
        }
        this.context = context;

        dialog.setCanceledOnTouchOutside(false);
        // Clearing these flags lets the dialog window take focus and bring up the input method.
        dialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                | WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
        dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_MASK_STATE);

        window = dialog.getWindow();
        window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        View view = LayoutInflater.from(this.context).inflate(R.layout.dialog_update, null);
        titleView = view.findViewById(R.id.txt_title);
        descView = view.findViewById(R.id.txt_descrie);
        progressText = view.findViewById(R.id.txt_progress);
        progressBar = view.findViewById(R.id.progressBar);
        cancelButton = view.findViewById(R.id.btn_cancel);
        downKnownButton = view.findViewById(R.id.btn_downkown);
        hideDownButton = view.findViewById(R.id.btn_hitedown);
        installButton = view.findViewById(R.id.btn_install);
        descView.setText(versionBean.getDesc());
        window.setContentView(view);

        downKnownButton.setOnClickListener(v -> startDownload(versionBean, v));
        cancelButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                AppCache appCache = AppCache.getInstance();
                // The key joins the app's key prefix with the version code, so choosing cancel
                // marks only this version in AppCache.
                String key = AppUtils.getKeyPrefix(UpdateDialog.this.context) + versionBean.getVersionCode();
                if (key == null) key = versionBean.getVersionCode();
                appCache.put(key, true);

                // A cancelled AsyncTask skips onPostExecute, so downloading has to be reset here
                // instead.
                if (downloadTask != null) {
                    downloadTask.cancel(true);
                    downloading = false;
                }
                dialog.dismiss();
            }
        });
        hideDownButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        installButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                installApk();
            }
        });
        // A forced update leaves no cancel button and swallows Back. Returning true consumes only
        // KEYCODE_BACK, while other keys get default handling.
        if(versionBean.isForceUpdate()) {
            cancelButton.setVisibility(View.GONE);
            downKnownButton.setVisibility(View.VISIBLE);
            dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
                @Override
                public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                    if (keyCode == KeyEvent.KEYCODE_BACK) {
                        return true;
                    }
                    return false;
                }
            });
        } else {
            cancelButton.setVisibility(View.VISIBLE);
            downKnownButton.setVisibility(View.VISIBLE);
        }
    }
    // apk更新。可强制更新、可不更新
    private void startDownload(final VersionBean versionBean, View v) {
        // Disabled before the task starts so a second tap cannot launch a second download.
        downKnownButton.setEnabled(false);
        downloadTask = new ApkDownloadTask(context);
        // The URL arrives in doInBackground as sUrl[0].
        downloadTask.execute(versionBean.getUrl());
        downKnownButton.setVisibility(View.GONE);
        if (versionBean.isForceUpdate()) {
            cancelButton.setVisibility(View.GONE);
        } else {
            // For optional updates the hide button closes the dialog while the task keeps running.
            // Until it ends, show only toasts.
            hideDownButton.setVisibility(View.VISIBLE);
        }
    }
    private void installApk() {
        File file=new File(apkPath);
        // From Android N onward, a raw file URI cannot be handed to another app. The APK is
        // therefore exposed through the FileProvider at packageName + ".provider", and the
        // installer is granted temporary read access.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            String authority = context.getPackageName();
            Uri uri = FileProvider.getUriForFile(context, authority + ".provider", file);
            LogUtils.log("provider : " + authority);
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            intent.setDataAndType(uri, "application/vnd.android.package-archive");
            context.startActivity(intent);
        } else {
            // Older releases accept a plain file URI for the installer intent.
            Uri uri = Uri.fromFile(file);
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setDataAndType(uri, "application/vnd.android.package-archive");
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
        }
    }

    /**
     * Runs the HTTP download off the main thread. It returns "OK", a server error message, or null
     * on exception or cancel, and onPostExecute maps these to the dialog's states.
     */
    private class ApkDownloadTask extends AsyncTask<String, Integer, String> {

        private Context context;

        public ApkDownloadTask(Context context) {
            this.context = context;
            // The timestamped name gives every download its own file in the external cache
            // directory. The path is stored on the outer dialog for installApk.
            apkPath = UpdateDialog.this.context.getExternalCacheDir().getAbsoluteFile() + File.separator + System.currentTimeMillis() + ".apk";
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected String doInBackground(String... sUrl) {
            // Set only once the background work begins, not at execute time.
            downloading = true;
            InputStream input = null;
            OutputStream output = null;
            HttpURLConnection connection = null;
            try {
                URL url1 = new URL(sUrl[0]);
                Log.d("upgrade", "url1:"+url1+"////url:"+sUrl);
                connection = (HttpURLConnection) url1.openConnection();
                connection.connect();

                // expect HTTP 200 OK, so we don't mistakenly save error report
                // instead of the file
                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    return "Server returned HTTP " + connection.getResponseCode()
                            + " " + connection.getResponseMessage();
                }

                // this will be useful to display download percentage
                // might be -1: server did not report the length
                int fileLength = connection.getContentLength();

                // download the file
                input = connection.getInputStream();
                output = new FileOutputStream(apkPath);

                byte data[] = new byte[4096];
                long total = 0;
                int count;
                // Reads in 4096-byte chunks until read returns -1 at end of stream.
                while ((count = input.read(data)) != -1) {
                    // stop if the task was cancelled
                    if (isCancelled()) {
                        // Because the task is cancelled, onPostExecute is not called, so the
                        // failure toast does not appear.
                        input.close();
                        return null;
                    }
                    total += count;
                    // publishing the progress....
                    if (fileLength > 0) { // only if total length is known
                        // total is a long, so total * 100 cannot overflow. For example, 2,048,000
                        // of 8,192,000 bytes gives 204,800,000 / 8,192,000 = 25%. With an unknown
                        // length (-1) no progress is published.
                        publishProgress((int) (total * 100 / fileLength));
                    }
                    output.write(data, 0, count);
                }
                return "OK";
            } catch (Exception e) {
            } finally {
                // Runs on every exit path, including the early returns above, so the file and the
                // connection are released.
                try {
                    if (output != null)
                        output.close();
                    if (input != null)
                        input.close();
                } catch (IOException ignored) {
                }

                if (connection != null)
                    connection.disconnect();
            }
            // Reached only after an exception, and onPostExecute treats the null as a failed
            // download.
            return null;
        }

        @Override
        protected void onProgressUpdate(Integer... progress) {
            super.onProgressUpdate(progress);
            try {
                //默认进度条
                progressBar.setIndeterminate(false);
                // The max is fixed at 100 to match the percentage computed in doInBackground.
                progressBar.setMax(100);
                progressBar.setProgress(progress[0]);
                progressText.setText(progress[0] + "%");
                progressBar.setVisibility(View.VISIBLE);
            } catch (Exception e) {
            }
        }

        @Override
        protected void onPostExecute(String result) {
            // any result other than "OK" (null or a server error message) is a failed download
            if(result==null || !"OK".equals(result)){
                Toast.makeText(context, context.getString(R.string.common_inner_error), Toast.LENGTH_LONG).show();
                // On failure the buttons go back to the layout show set up. The download button
                // that startDownload disabled is enabled again, so the user can retry.
                if (versionBean.isForceUpdate()) {
                    cancelButton.setVisibility(View.GONE);
                    downKnownButton.setVisibility(View.VISIBLE);
                    cancelButton.setEnabled(true);
                    downKnownButton.setEnabled(true);
                    dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
                        @Override
                        public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                            if (keyCode == KeyEvent.KEYCODE_BACK) {
                                return true;
                            }
                            return false;
                        }
                    });
                } else {
                    cancelButton.setVisibility(View.VISIBLE);
                    downKnownButton.setVisibility(View.VISIBLE);
                    cancelButton.setEnabled(true);
                    downKnownButton.setEnabled(true);
                }
                downloading = false;
            }else if ("OK".equals(result)) {
                //download succeed, try to install it
                installApk();
                try {
                    // The install button stays visible so the installer can be opened again if the
                    // user leaves it.
                    installButton.setVisibility(View.VISIBLE);
                    downKnownButton.setVisibility(View.GONE);
                    // Re-enabled to undo startDownload, though the button stays hidden.
                    downKnownButton.setEnabled(true);
                    hideDownButton.setVisibility(View.GONE);
                    downloading = false;
                    downloaded = true;
                } catch (Exception e) {
                }
            }
        }
    }
}
