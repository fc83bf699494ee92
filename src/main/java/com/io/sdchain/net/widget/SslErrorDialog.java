package com.io.sdchain.net.widget;

import android.content.DialogInterface;
import android.net.http.SslError;
import android.webkit.SslErrorHandler;
import android.webkit.WebView;

import androidx.appcompat.app.c_2;

import com.io.sdchain.R;

public class SslErrorDialog {

    /**
     * Constructing this shows the dialog at once. The page load stays paused until a button calls
     * proceed() or cancel() on handler.
     */
    public SslErrorDialog(WebView view, final SslErrorHandler handler, SslError error) {
        c_2.a_2 builder = new c_2.a_2(view.getContext());

        builder.a(R.string.web_ssl_tips);
        builder.a(R.string.web_ssl_ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                handler.proceed();
            }
        });
        builder.b(R.string.web_ssl_cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                handler.cancel();
            }
        });
        builder.b().show();
    }

}
