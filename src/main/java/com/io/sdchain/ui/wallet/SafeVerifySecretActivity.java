/*
 * Lets the user re-enter a wallet's secret and set a new wallet password, checking the secret in a
 * local WebView page before sending anything to the server. The confirm button is enabled by
 * inputWatcher and starts submitSecret. That hands off to submitWhenReady, which re-posts itself
 * through the handler once a second until onPageFinished has set pageLoaded. verifyAddress then
 * runs checkAddress in the page and compares the wallet address it returns with the account of the
 * userBean from the intent. encryptAndSubmit and submitToServer follow, and onSubmitSuccess saves
 * the updated user and opens MainActivity. The loading dialog is only touched through handler
 * messages, which are handled on the thread that built the activity.
 */
package com.io.sdchain.ui.wallet;

import android.Manifest;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.webkit.SslErrorHandler;
import android.webkit.ValueCallback;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.io.sdchain.R;
import com.io.sdchain.base.BaseActivity;
import com.io.sdchain.net.api.WalletRepository;
import com.io.sdchain.net.callback.ApiError;
import com.io.sdchain.net.callback.ResponseObserver;
import com.io.sdchain.net.model.UserBean;
import com.io.sdchain.net.model.Wallet;
import com.io.sdchain.net.model.WalletUpdataBean;
import com.io.sdchain.net.widget.SslErrorDialog;
import com.io.sdchain.ui.main.MainActivity;
import com.io.sdchain.utils.AesUtils;
import com.io.sdchain.utils.AppCache;
import com.io.sdchain.utils.ClearButtonHelper;
import com.io.sdchain.utils.CryptoUtil;
import com.io.sdchain.utils.LogUtils;
import com.io.sdchain.utils.LollipopFixedWebView;
import com.io.sdchain.utils.PermissionRequest;
import com.io.sdchain.utils.ScanHelper;
import com.io.sdchain.utils.UserStore;
import com.io.sdchain.widget.CustomEyesView;
import com.xiey94.xydialog.dialog.ProgressTextDialog;

import org.json.JSONObject;

import java.util.HashMap;
import java.util.List;

/**
 * 安全验证密钥
 */

public class SafeVerifySecretActivity extends BaseActivity {
    TextView tvRight;
    private EditText walletNameInput;
    private EditText addressInput;
    private EditText secretInput;
    private EditText newPasswordInput;
    private EditText confirmPasswordInput;
    private Button confirmButton;

    /**
     * Hosts the local page whose checkAddress function turns a secret into wallet JSON.
     */
    private LollipopFixedWebView webView;
    // clear
    private View clearSecretView, clearNewPasswordView, clearConfirmPasswordView;

    private UserBean userBean;
    private ImageView scanIcon;

    /**
     * Taken from the "from" extra; when it is non-empty, onSubmitSuccess starts MainActivity in a
     * fresh task instead of using CLEAR_TOP.
     */
    private String fromSource;
    /**
     * Taken from the "setDeafault" extra; when true, submitToServer adds isDefault "0" to the
     * request.
     */
    private boolean isSetDefault = false;

    /**
     * 输入框监听，对内容合法性进行校验
     */
    private TextWatcher inputWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }

        // Re-reads all three fields whichever one changed, so the button state always reflects the
        // whole form. For example, secret "s", passwords "123456" and "12345" keeps it disabled
        // because the second is only 5 characters after trimming. Whether the two passwords match
        // is not checked here; submitSecret does that.
        @Override
        public void afterTextChanged(Editable editable) {
            String secretTemp = secretInput.getText().toString().trim();
            String newPasswordTemp = newPasswordInput.getText().toString().trim();
            String confirmPassTemp = confirmPasswordInput.getText().toString().trim();
            if (!TextUtils.isEmpty(secretTemp) && !TextUtils.isEmpty(newPasswordTemp) && !TextUtils.isEmpty(confirmPassTemp)
                    && newPasswordTemp.length() >= 6 && confirmPassTemp.length() >= 6) {
                confirmButton.setEnabled(true);
            } else {
                confirmButton.setEnabled(false);
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        beforeCreate();
        super.onCreate(savedInstanceState);
        // The layout must be set before bindViews binds views. Views must be bound
        // before bindListeners attaches listeners and before loadUserBean fills the address
        // fields.
        setContentView(R.layout.activity_safe_verify_secret);
        bindViews();
        bindListeners();

        // finish() inside loadUserBean does not end onCreate, so the WebView setup and the extras
        // below still run when the user is missing.
        loadUserBean();
        setupWebView();

        fromSource = getIntent().getStringExtra("from");
        isSetDefault = getIntent().getBooleanExtra("setDeafault", false);
    }

    private void onBackClick(View v) {
        finish();
    }

    /**
     * Binds every view field; bindListeners and loadUserBean both rely on these being non-null.
     */
    void bindViews() {
        findViewById(R.id.img_left).setOnClickListener(v -> onBackClick(v));
        ((TextView) findViewById(R.id.tv_title)).setText(R.string.wallet_safe_verify_title);
        tvRight = findViewById(R.id.tv_right);

        webView = findViewById(R.id.webView);

        walletNameInput = findViewById(R.id.ed_addres_name);
        addressInput = findViewById(R.id.ed_addres);
        secretInput = findViewById(R.id.ed_psd);
        confirmButton = findViewById(R.id.btn_login);
        newPasswordInput = findViewById(R.id.ed_psd_1);
        confirmPasswordInput = findViewById(R.id.ed_psd_2);
        scanIcon = findViewById(R.id.img_scan);

        // 清空按钮
        clearSecretView = findViewById(R.id.lay_clos1);
        clearNewPasswordView = findViewById(R.id.lay_clos2);
        clearConfirmPasswordView = findViewById(R.id.lay_clos3);

        // eyes
        CustomEyesView eyes1 = findViewById(R.id.eyes_view1);
        // Both password fields start masked, and each eye view toggles its own field.
        eyes1.bindEditText(newPasswordInput).setPasswordVisible(false);
        CustomEyesView eyes2 = findViewById(R.id.eyes_view2);
        eyes2.bindEditText(confirmPasswordInput).setPasswordVisible(false);

        clearSecretView.setOnClickListener(v -> clearSecret(v));
        clearNewPasswordView.setOnClickListener(v -> clearNewPassword(v));
        clearConfirmPasswordView.setOnClickListener(v -> clearConfirmPassword(v));

        ClearButtonHelper.bindClearButton(secretInput, clearSecretView);
        ClearButtonHelper.bindClearButton(newPasswordInput, clearNewPasswordView);
        ClearButtonHelper.bindClearButton(confirmPasswordInput, clearConfirmPasswordView);
    }

    private void clearSecret(View v) {
        secretInput.setText("");
    }

    private void clearNewPassword(View v) {
        newPasswordInput.setText("");
    }

    private void clearConfirmPassword(View v) {
        confirmPasswordInput.setText("");
    }

    private void onSubmitClick(View v) {
        submitSecret();
    }

    void bindListeners() {
        confirmButton.setOnClickListener(v -> onSubmitClick(v));
        // One watcher is shared by the three fields, so any edit re-evaluates the button.
        secretInput.addTextChangedListener(inputWatcher);
        newPasswordInput.addTextChangedListener(inputWatcher);
        confirmPasswordInput.addTextChangedListener(inputWatcher);

        scanIcon.setOnClickListener(v -> onScanClick(v));
    }

    private void onScanClick(View view) {
        requestCameraPermission();
    }

    /**
     * 请求摄像头权限
     */
    private void requestCameraPermission() {
        // Scanning starts only from the onGranted callback; no denial handler is registered here.
        new PermissionRequest().with(this)
                .permissions(new String[]{Manifest.permission.CAMERA})
                .rationale(getString(R.string.permission_name_camera))
                .onGranted(list -> onPermissionResult(list))
                .request();
    }

    private void onPermissionResult(List list) {
        ScanHelper.getInstance(this).startScan(this, result -> onScanResult(result));
    }

    private void onScanResult(String result) {
        LogUtils.log("P2 Scan succeeded：");
        // Scanned text replaces the secret field, which also fires inputWatcher.
        secretInput.setText(result);
    }

    void loadUserBean() {
        // The activity cannot work without this user: its account is compared in verifyAddress and
        // its userAccountId is posted, so a missing extra closes the screen.
        userBean = getIntent().getParcelableExtra("userBean");
        if (userBean != null) {
            addressInput.setText(userBean.getAccount());
            walletNameInput.setText(userBean.getWalletName());
        } else {
            finish();
        }
    }

    /**
     * Fields are trimmed before comparing, so "123456 " and "123456" match, while "123456" and
     * "1234567" show the mismatch toast and stop. The values are wrapped in PendingVerify so they
     * can ride in Message.obj through retries.
     */
    private void submitSecret() {
        hideKeyboard();
        String secret = secretInput.getText().toString().trim();
        String password = newPasswordInput.getText().toString().trim();
        String surePassword = confirmPasswordInput.getText().toString().trim();
        if (!password.equals(surePassword)) {
            showToast(R.string.wallet_safe_nosame);
            return;
        }
        PendingVerify pending = new PendingVerify();
        pending.password = password;
        pending.secret = secret;
        submitWhenReady(pending);
    }

    /******************************* webview ******************************/

    private void setupWebView() {
        WebView web = webView;
        web.getSettings().setJavaScriptEnabled(true);
        WebSettings webSettings = web.getSettings();
        webSettings.setJavaScriptEnabled(true);
        webSettings.setDomStorageEnabled(true);
        webSettings.setAllowFileAccess(true);
        webSettings.setAppCacheEnabled(true);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // On API 21 and above, HTTP content inside an HTTPS page is blocked.
            webSettings.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            // Remote WebView debugging follows the app's debuggable flag.
            WebView.setWebContentsDebuggingEnabled(
                    (getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0);
        }
        web.setWebViewClient(new WebViewClient() {
            @SuppressWarnings("deprecation")
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Navigations stay inside this WebView instead of opening another app.
                view.loadUrl(url);
                return true;
            }

            @Override
            public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
                // The decision to proceed or cancel is left to SslErrorDialog, which receives the
                // handler.
                new SslErrorDialog(webView, handler, error);
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                // Set on the first finished load and never reset; submitWhenReady polls it.
                pageLoaded = true;

                super.onPageFinished(view, url);
            }
        });

        // This asset page must define checkAddress before any verification can run.
        web.loadUrl("file:////android_asset/index.html");
    }

    private boolean pageLoaded = false;

    /**
     * Takes Object because it is re-entered with Message.obj from MSG_SUBMIT_RETRY. There is no
     * retry limit: if the page finishes 2.5 s after the tap, attempts happen at 0, 1, 2 and 3 s
     * and the fourth proceeds. The loading dialog appears only once the page is ready.
     */
    private void submitWhenReady(Object data) {
        if (!pageLoaded) {
            handler.sendMessageDelayed(Message.obtain(handler, MSG_SUBMIT_RETRY, data), 1000);
            return;
        }
        showLoading(getString(R.string.common_being));
        verifyAddress((PendingVerify) data);
    }

    private void verifyAddress(PendingVerify pending) {
        // the secret is passed as a quoted JS string literal
        webView.evaluateJavascript("javascript:checkAddress(" + JSONObject.quote(pending.secret) + ")",
                new ValueCallback<String>() {
                    @Override
                    public void onReceiveValue(String value) {
                        onAddressResult(value);
                    }

                    public void onAddressResult(String value) {
                        try {
                            // evaluateJavascript delivers the JS result JSON-encoded, so an
                            // undefined or null result arrives as the text "null" and counts as an
                            // invalid secret.
                            if (TextUtils.isEmpty(value) || "null".equals(value)) {
                                runOnUiThread(() -> toastInvalid());
                                hideLoading();
                                return;
                            }
                            Gson gson = new Gson();
                            Wallet wallet = gson.fromJson(value, Wallet.class);
                            if (wallet == null) {
                                runOnUiThread(()->toastInvalid());
                                hideLoading();
                                return;
                            }

                            // A secret that decodes to a valid wallet still fails here if its
                            // address differs from the account of the wallet being verified.
                            if (!userBean.getAccount().equals(wallet.getWallet().getAddress())) {
                                showToast(getString(R.string.wallet_safe_invalidkey));
                                hideLoading();
                                return;
                            }

                            // Passes the trimmed secret and password captured in submitSecret.
                            encryptAndSubmit(pending.secret, pending.password);
                        } catch (Exception e) {
                            hideLoading();
                            showToast(getString(R.string.wallet_safe_invalidkey));
                            e.printStackTrace();
                        }

                        LogUtils.log("value data : ");
                    }

                    private void toastInvalid(){
                        showToast(getString(R.string.wallet_safe_invalidkey));
                    }
                });
    }

    /**
     * The password is used twice: CryptoUtil.hashPassword makes the value sent as walletPassword,
     * and a separately derived key AES-encrypts the secret. Any exception from these steps or from
     * building the request shows a generic internal error instead of crashing.
     */
    private void encryptAndSubmit(String secret, String password) {
        String cipherText, hashPwd;
        try {
            hashPwd = CryptoUtil.hashPassword(password);
            byte[] passwordBytes = CryptoUtil.deriveKeyBytes(password);
            cipherText = AesUtils.encrypt(passwordBytes, secret);
            submitToServer(hashPwd, cipherText);
        } catch (Exception e) {
            e.printStackTrace();
            hideLoading();
            showToast(R.string.common_inner_error);
        }
    }

    private void submitToServer(String hashPwd, String cipherText) {
        // Reuses the dialog already shown by submitWhenReady and only changes its text.
        showLoading(getString(R.string.common_submit));
        HashMap<String, String> postMap = new HashMap<>();
        postMap.put("userAccountId", userBean.getUserAccountId());
        postMap.put("walletPassword", hashPwd);
        postMap.put("secret", cipherText);
        // txBlob is CryptoUtil.digest applied twice to the ciphertext.
        postMap.put("txBlob", CryptoUtil.digest(CryptoUtil.digest(cipherText)));
        postMap.putAll(this.getLangParams());
        if(isSetDefault) postMap.put("isDefault","0");
        // The observer is given the activity's disposables.
        WalletRepository.getInstance().updateWalletStatusWithSecret(postMap).subscribe(new ResponseObserver<WalletUpdataBean>(disposables) {
            @Override
            public void onApiError(ApiError error) {
                hideLoading();
                showToast(error.getMessage());
            }

            @Override
            public void onSuccess(WalletUpdataBean walletBean, String message) {
                onSubmitSuccess(walletBean);
            }
        });
    }

    private void onSubmitSuccess(WalletUpdataBean walletBean) {
        // The server's secret and password replace the local ones before the user is saved under
        // the "userBean" key, so later reads see the updated values.
        userBean.setSecret(walletBean.getSecret());
        userBean.setWalletPassword(walletBean.getWalletPassword());
        AppCache.getInstance().put("apptoken", userBean.getApptoken());
        new UserStore(this).put(userBean, "userBean");
        hideLoading();
        // Coming from another flow, MainActivity becomes the root of a new task with a fade.
        // Otherwise CLEAR_TOP brings back an existing MainActivity, closing the activities above
        // it.
        if (!TextUtils.isEmpty(fromSource)) {
            Intent intent = new Intent(this, MainActivity.class);
            intent.putExtra("haveWallet", true);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(intent);
            overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
        } else {
            Intent intent = new Intent(this, MainActivity.class);
            intent.putExtra("haveWallet", true);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
        }
    }

    //========================================loading======================================
    private static final int MSG_SHOW_LOADING = 0x10;
    private static final int MSG_HIDE_LOADING = 0x11;
    private static final int MSG_SUBMIT_RETRY = 0x12;
    private ProgressTextDialog loadingDialog;

    /**
     * Posting instead of touching the dialog directly lets this be called from network and WebView
     * callbacks.
     */
    public void showLoading(String message) {
        Message.obtain(handler, MSG_SHOW_LOADING, message).sendToTarget();
    }

    public void hideLoading() {
        Message.obtain(handler, MSG_HIDE_LOADING).sendToTarget();
    }

    /**
     * Builds the dialog once, shows it if hidden, then sets its text, so repeated calls update one
     * dialog instead of stacking new ones.
     */
    private void updateLoadingDialog(String message) {
        if (loadingDialog == null) {
            ProgressTextDialog.Builder builder = new ProgressTextDialog.Builder(this);
            builder.cancelTouchout(false);
            loadingDialog = builder.progress();
            loadingDialog.setCanceledOnTouchOutside(false);
        }
        if (!loadingDialog.isShowing()) {
            loadingDialog.show();
        }

        loadingDialog.setContext(message);
    }

    private void dismissLoadingDialog() {
        if (loadingDialog != null && loadingDialog.isShowing()) {
            loadingDialog.dismiss();
        }
    }

    /**
     * Created with no looper, so it binds to the thread that constructs the activity.
     * MSG_SUBMIT_RETRY loops back into submitWhenReady.
     */
    private Handler handler = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == MSG_SHOW_LOADING) {
                updateLoadingDialog((String) msg.obj);
            } else if (msg.what == MSG_HIDE_LOADING) {
                dismissLoadingDialog();
            } else if (msg.what == MSG_SUBMIT_RETRY) {
                submitWhenReady(msg.obj);
            }
        }
    };

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Drops queued messages so no retry or dialog update runs after the activity is gone.
        if (handler != null) {
            handler.removeMessages(MSG_SHOW_LOADING);
            handler.removeMessages(MSG_HIDE_LOADING);
            handler.removeMessages(MSG_SUBMIT_RETRY);
        }
        dismissLoadingDialog();
    }

    /**
     * Carries the secret and password from submitSecret through handler retries and the JavaScript
     * callback.
     */
    class PendingVerify {
        public String secret, password;
    }
}
