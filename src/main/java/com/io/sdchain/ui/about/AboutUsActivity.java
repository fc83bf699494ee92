/*
 * Shows the installed version name and asks the server whether a newer version exists, once
 * silently when the screen opens and again with feedback when the user taps the version row. The
 * answer only switches which of two hint views is visible, through updateVersionVisibility. A
 * manual check can also show a toast or the update dialog. The other rows open the service
 * agreement or the user manual in WebViewActivity, picked by the current app language, or open
 * FeedbackActivity.
 */
package com.io.sdchain.ui.about;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.io.sdchain.R;
import com.io.sdchain.base.BaseActivity;
import com.io.sdchain.common.AppUtils;
import com.io.sdchain.net.api.AppRepository;
import com.io.sdchain.net.callback.ApiError;
import com.io.sdchain.net.callback.BaseObserver;
import com.io.sdchain.net.model.VersionBean;
import com.io.sdchain.ui.webview.WebViewActivity;
import com.io.sdchain.utils.LanguageUtils;
import com.io.sdchain.widget.UpdateDialog;
import com.xiey94.xydialog.dialog.ProgressDialog;

import java.util.HashMap;

/**
 * 关于我们
 */
public class AboutUsActivity extends BaseActivity {

    //        我们最新版本
    TextView newVersionView;
    //    当前已经是最新版本
    TextView currentVersionView;
    /**
     * Filled once in initData with the package's versionName. The two hints above are toggled
     * together by updateVersionVisibility.
     */
    TextView versionNameView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        setStatusBar();
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_about_us);
        // bindViews must run before initData, because the version check started there writes to
        // the hint views through updateVersionVisibility.
        bindViews();
        bindListeners();
        initData();
    }

    private void bindViews() {
        final TextView titleView = findViewById(R.id.tv_title);
        titleView.setText(R.string.about_us);
        newVersionView = findViewById(R.id.tv_version_new);
        currentVersionView = findViewById(R.id.tv_version_current);
        versionNameView = findViewById(R.id.txt_version_namae);
    }

    private void onBackClick(View view) {
        onBackPressed();
    }

    private void bindListeners() {
        findViewById(R.id.img_left).setOnClickListener(v -> onBackClick(v));

        findViewById(R.id.rl_agreement).setOnClickListener(v -> onAgreementClick(v));
        findViewById(R.id.rl_user_manual).setOnClickListener(v -> onUserManualClick(v));
        findViewById(R.id.rl_version).setOnClickListener(v -> onVersionClick(v));
        findViewById(R.id.rl_yijian).setOnClickListener(v -> onFeedbackClick(v));
    }

    /**
     * "en" and any language not matched below both fall back to the English agreement page.
     * "zh_tw" and "zh" each get their own page. The page title and URL go to WebViewActivity as
     * the "title" and "url" extras.
     */
    private void onAgreementClick(View view) {
        String lang = LanguageUtils.getLanguage(this);
        String mobileUrl;
        if ("en".equals(lang)) {
            mobileUrl = "https://static.appsite.example/appstatic/serviceAgreement_en.html";
        } else if ("zh_tw".equals(lang)) {
            mobileUrl = "https://static.appsite.example/appstatic/serviceAgreement_tc.html";
        } else if ("zh".equals(lang)) {
            mobileUrl = "https://static.appsite.example/appstatic/serviceAgreement.html";
        } else {
            mobileUrl = "https://static.appsite.example/appstatic/serviceAgreement_en.html";
        }
        startActivity(new Intent(this, WebViewActivity.class).putExtra("title", getString(R.string.about_us_agreement)).putExtra("url", mobileUrl));
    }

    /**
     * Uses the same language choice as onAgreementClick, here for the user manual page.
     */
    private void onUserManualClick(View view) {
        String lang = LanguageUtils.getLanguage(this);
        String mobileFAQUrl;
        if ("en".equals(lang)) {
            mobileFAQUrl = "https://static.appsite.example/appstatic/FAQ_en.html";
        } else if ("zh_tw".equals(lang)) {
            mobileFAQUrl = "https://static.appsite.example/appstatic/FAQ_tw.html";
        } else if ("zh".equals(lang)) {
            mobileFAQUrl = "https://static.appsite.example/appstatic/FAQ_cn.html";
        } else {
            mobileFAQUrl = "https://static.appsite.example/appstatic/FAQ_en.html";
        }
        startActivity(new Intent(this, WebViewActivity.class).putExtra("title", getString(R.string.about_us_user_manual)).putExtra("url", mobileFAQUrl));
    }

    private void onVersionClick(View view) {
        // Manual check: passing true shows the progress dialog and gives visible feedback either
        // way, a toast when already current or the update dialog when an update is needed.
        checkVersion("2", String.valueOf(AppUtils.getVersionCode(this)), true);
    }

    private void onFeedbackClick(View view) {
        startActivity(new Intent(this, FeedbackActivity.class));
    }

    private void initData() {
        // The displayed name is the package's own, as is the versionCode the check below sends.
        try {
            versionNameView.setText(getPackageManager().getPackageInfo(getPackageName(), 0).versionName);
        } catch (PackageManager.NameNotFoundException e) {
            // not reached: the app's own package is always installed
        }

        // Automatic check on open: no progress dialog and no up-to-date toast, so only the hint
        // views change. An API error still shows its message as a toast.
        checkVersion("2", String.valueOf(AppUtils.getVersionCode(this)), false);
    }

    /**
     * 检查版本更新
     *
     * @param type
     * @param versionCode
     * @param isManualCheck   类型(点击查看)
     */
    private void checkVersion(String type, String versionCode, boolean isManualCheck) {
        // A new dialog is built on every call but shown only for manual checks. Both callbacks
        // dismiss it whether or not it was shown.
        ProgressDialog.Builder builder = new ProgressDialog.Builder(this);
        builder.cancelTouchout(false);
        ProgressDialog progressDialog = builder.progress();
        if (isManualCheck) {
            progressDialog.show();
        }
        HashMap<String, String> param = new HashMap<>();
        param.put("type", type);
        param.put("versionCode", versionCode);
        // The language parameters from getLangParams are merged into the same request map as type
        // and versionCode.
        param.putAll(getLangParams());
        AppRepository.getInstance().getVersion(param).subscribe(new BaseObserver<VersionBean>(disposables) {
            @Override
            public void onSuccess(VersionBean versionBean) {
                handleResult(versionBean);
            }

            public void handleResult(VersionBean versionBean) {
                progressDialog.dismiss();
                // A null response is treated like isNeedUpdate() == false, so the "current
                // version" hint shows.
                if (versionBean == null || !versionBean.isNeedUpdate()) {//最新版
                    updateVersionVisibility(false);
                    if (isManualCheck) {
                        showToastAtCenter(R.string.new_version_info);
                    }
                } else {
                    updateVersionVisibility(true);
                    if (isManualCheck) {
                        if (versionBean.isNeedUpdate()) {
                            //检测到版本，是否更新
                            UpdateDialog.getInstance().show(AboutUsActivity.this, versionBean);

                        } else {
                            showToastAtCenter(R.string.new_version_info);
                        }
                    }
                }
            }

            @Override
            public void onApiError(ApiError e) {
                progressDialog.dismiss();
                showToastAtCenter(e.getMessage());
            }
        });
    }

    /**
     * 更新右侧辅助提示文字
     *
     * @param show
     */
    private void updateVersionVisibility(boolean show) {
        // Exactly one hint is visible at a time: true shows the new-version hint and hides the
        // current one, false does the reverse.
        newVersionView.setVisibility(show ? View.VISIBLE : View.GONE);
        currentVersionView.setVisibility(show ? View.GONE : View.VISIBLE);
    }

}
