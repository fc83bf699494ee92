/*
 * Asks the user what to do when a WebView reports an SSL error, building and showing the dialog
 * from the constructor alone.
 */
package com.io.sdchain.net.widget;

import android.content.DialogInterface;
import android.net.http.SslError;
import android.webkit.SslErrorHandler;
import android.webkit.WebView;

import androidx.appcompat.app.AlertDialog;

import com.io.sdchain.R;

public class SslErrorDialog {

    public SslErrorDialog(WebView view, final SslErrorHandler handler, SslError error) {
        AlertDialog.Builder builder = new AlertDialog.Builder(view.getContext());

        builder.setMessage(R.string.web_ssl_tips);
        // The positive button tells the handler to go on loading the page and the negative one
        // cancels the load, with the message taken from a fixed string resource.
        builder.setPositiveButton(R.string.web_ssl_ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                handler.proceed();
            }
        });
        builder.setNegativeButton(R.string.web_ssl_cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                handler.cancel();
            }
        });
        builder.create().show();
    }

}
