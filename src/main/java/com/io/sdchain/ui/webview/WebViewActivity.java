/*
 * Shows either a web page or a news article in a WebView with a title bar, a progress bar and an
 * error panel. The intent extras decide the content: a non-empty "url_id" fetches the article
 * through AppRepository and renders it as generated HTML, otherwise "url" is loaded directly. The
 * chrome and view clients share the loadError flag. Error callbacks and error-looking titles set
 * it, onPageFinished reads it to swap the error and normal layouts, and back navigation and retry
 * clear it before loading again.
 */
package com.io.sdchain.ui.webview;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.io.sdchain.R;
import com.io.sdchain.base.BaseActivity;
import com.io.sdchain.net.api.AppRepository;
import com.io.sdchain.net.callback.ApiError;
import com.io.sdchain.net.callback.BaseObserver;
import com.io.sdchain.net.widget.SslErrorDialog;
import com.io.sdchain.net.model.InfoBean;
import com.io.sdchain.utils.LollipopFixedWebView;
import com.io.sdchain.utils.DateUtils;
import com.xiey94.xydialog.dialog.ProgressDialog;

import java.util.HashMap;
import java.util.Map;

public final class WebViewActivity extends BaseActivity {
    /**
     * These start as empty strings but are replaced by the intent extras, which are null when
     * absent.
     */
    private String title = "";
    private String url = "";
    private String urlId = "";

    /**
     * Set by the error callbacks during a load and checked when the page finishes. It must be
     * cleared before each new navigation, or the error panel would show again.
     */
    private boolean loadError = false;
    public TextView titleView;
    public LollipopFixedWebView webView;
    public RelativeLayout errorLayout;
    public LinearLayout normalLayout;
    public ProgressBar progressBar;

    @Override
    protected void beforeCreate() {
        setStatusBar();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Requested before setContentView, since window features must be set before content is
        // added.
        supportRequestWindowFeature(Window.FEATURE_ACTION_MODE_OVERLAY);
        setContentView(R.layout.activity_website);
        initWebView();
        bindListeners();
    }

    private void initWebView() {
        titleView = findViewById(R.id.tv_title);
        webView = findViewById(R.id.webView);
        errorLayout = findViewById(R.id.error);
        normalLayout = findViewById(R.id.normal);
        progressBar = findViewById(R.id.progressBar1);

        Intent intent = getIntent();
        title = intent.getStringExtra("title");
        url = intent.getStringExtra("url");
        urlId = intent.getStringExtra("url_id");

        titleView.setText(title);

        WebSettings webSettings = webView.getSettings();
        webSettings.setDefaultTextEncodingName("UTF-8");
        // LOAD_NO_CACHE makes every load ignore the cache and fetch from the network, retries
        // included.
        webSettings.setCacheMode(WebSettings.LOAD_NO_CACHE);

        // An article id takes precedence over the url; both come from the extras read above.
        if (!TextUtils.isEmpty(urlId)) {
            loadNewsById(urlId);
        }else {
            webView.loadUrl(url);
        }

        webSettings.setLoadWithOverviewMode(true);
        webSettings.setDisplayZoomControls(false);
        webSettings.setJavaScriptEnabled(true);
        webSettings.setAllowFileAccess(true);
        webSettings.setBuiltInZoomControls(false);
        webSettings.setSupportZoom(false);


        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
            // On API 21 and above, HTTP subresources inside an HTTPS page are blocked.
            webSettings.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
        }

        webView.setWebChromeClient(new WebChromeClient() {
            public void onProgressChanged(WebView view, int newProgress) {
                super.onProgressChanged(view, newProgress);
                // Progress 100 marks a finished load and hides the bar; any lower value shows the
                // bar at that percentage.
                if (newProgress == 100) {
                    progressBar.setVisibility(View.GONE);
                } else {
                    progressBar.setVisibility(View.VISIBLE);
                    progressBar.setProgress(newProgress);
                }
            }

            public void onReceivedTitle(WebView view, String pageTitle) {
                super.onReceivedTitle(view, pageTitle);
                // For articles the title bar keeps the title from the intent extra instead of the
                // page's own title.
                if (TextUtils.isEmpty(urlId)) {
                    titleView.setText(pageTitle);
                }
                // Only below API 23, a title containing "404", "500" or "Error" marks the load as
                // failed; for example "404 Not Found" sets loadError.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M &&
                        (pageTitle.contains("404") || pageTitle.contains("500") || pageTitle.contains("Error"))) {
                    loadError = true;
                }
            }

        });
        webView.setWebViewClient(new WebViewClient() {
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
            }

            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);

                // Runs for every finished load, failed ones included, so this is where the flag
                // becomes the visible state.
                if (loadError) {
                    errorLayout.setVisibility(View.VISIBLE);
                    normalLayout.setVisibility(View.GONE);
                } else {
                    errorLayout.setVisibility(View.GONE);
                    normalLayout.setVisibility(View.VISIBLE);
                }
            }

            // Loading the link in this same WebView and returning true keeps navigation inside
            // this activity instead of handing it to another app.
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                webView.loadUrl(url);
                return true;
            }

            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                super.onReceivedError(view, errorCode, description, failingUrl);
                // Only host lookup, timeout and connection failures set the flag; other error
                // codes leave the page shown as normal.
                switch (errorCode) {
                    case ERROR_HOST_LOOKUP:
                    case ERROR_TIMEOUT:
                    case ERROR_CONNECT:
                        loadError = true;
                        break;
                }

            }

            public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
                // The handler is passed to SslErrorDialog, so how the load continues is decided
                // there.
                new SslErrorDialog(view, handler, error);
            }
        });

    }

    private void bindListeners() {
        // The img_left view follows the same history rule as the hardware back key in onKeyDown.
        findViewById(R.id.img_left).setOnClickListener(this::onBackClick);
        errorLayout.setOnClickListener(this::onRetryClick);

    }

    private void onBackClick(View view) {
        // Steps back through WebView history first and closes the activity only when there is
        // none.
        if (webView.canGoBack()) {
            loadError = false;
            webView.goBack();
        } else {
            finish();
        }
    }

    private void onRetryClick(View view) {
        // Clears the flag first so the retried load can finish in the normal layout; it reloads
        // the url extra.
        loadError = false;
        webView.loadUrl(url);
    }

    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Consumes the back key while history exists; otherwise the default handling applies.
        if (keyCode == KeyEvent.KEYCODE_BACK && webView.canGoBack()) {
            loadError = false;
            webView.goBack();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * 根据资讯id加载资讯信息
     *
     * @param id 资讯id
     */
    private void loadNewsById(String id) {
        // The progress dialog covers the fetch and is dismissed on both the success path
        // (showInfo) and the API-error path.
        ProgressDialog.Builder builder = new ProgressDialog.Builder(this);
        builder.cancelTouchout(false);
        ProgressDialog progressDialog = builder.progress();
        progressDialog.show();
        HashMap<String, String> params = new HashMap<>();
        params.put("newsId", id);
        // Language parameters from the base activity are merged in after newsId.
        params.putAll(getLangParams());
        AppRepository.getInstance().getNewsDetail(params).subscribe(new BaseObserver<InfoBean>(disposables) {
            @Override
            public void onNext(InfoBean infoBean) {
                showInfo(infoBean);
            }

            @Override
            public void onApiError(ApiError error) {
                progressDialog.dismiss();
                showToast(error.getMessage());
            }

            public void showInfo(InfoBean info) {
                progressDialog.dismiss();
                String html = buildHtml(info.getContent(), info.getTitle(), DateUtils.formatTime(info.getCreated_time()));
                // With a null base URL the generated HTML is loaded as data, so relative links in
                // the content have no page address to resolve against.
                webView.loadDataWithBaseURL(null, html, "text/html", "utf-8", null);
            }
        });
    }


    private String buildHtml(String content, String title, String time) {
        // Builds the page by plain concatenation: a head with viewport and image-width rules, then
        // the title and time spans, then a body holding the content.
        String html = "<html><head><meta name=\"viewport\" content=\"width=device-width, initial-scale=1.0, user-scalable=no\"> <style>img{max-width:100% !important; width:auto; height:auto;}</style></head>";
        String title_tag = "<span style='color:#1B3591;font-size:18px'>" + title + "</span><br><br>";
        String time_tag = "<span style='color:#738699;font-size:12px'>" + time + "</span>";
        String content_tag = "<body style:'height:auto;max-width: 100%; width:auto;'>" + content + "</body></html>";
        return html + title_tag + time_tag + content_tag;
    }

}
