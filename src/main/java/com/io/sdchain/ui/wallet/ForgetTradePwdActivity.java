/*
 * Resets a wallet's password from its secret. The user types or scans the secret and enters a new
 * password twice. The local page's checkAddress script derives an address from the secret, and
 * that address must equal the wallet's account. The secret is then AES-encrypted with a key from
 * the new password and sent to forgetWalletPassword. Control runs onConfirmClicked →
 * validateAndChangePassword → verifyAddressLater, which retries through the handler every second
 * until pageLoaded is set → verifyAddress → encryptAndSubmit → submitNewPassword. On success the
 * stored secret is updated when needed, a CHANGESECRET event is posted, and the screen finishes.
 */
package com.io.sdchain.ui.wallet;

import android.Manifest;
import android.content.pm.ApplicationInfo;
import android.net.http.SslError;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.webkit.SslErrorHandler;
import android.webkit.ValueCallback;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.io.sdchain.R;
import com.io.sdchain.base.BaseActivity;
import com.io.sdchain.common.Event;
import com.io.sdchain.net.api.WalletRepository;
import com.io.sdchain.net.callback.ApiError;
import com.io.sdchain.net.callback.ResponseObserver;
import com.io.sdchain.net.model.BalancesBean;
import com.io.sdchain.net.model.UserBean;
import com.io.sdchain.net.model.Wallet;
import com.io.sdchain.net.model.WalletBean;
import com.io.sdchain.net.widget.SslErrorDialog;
import com.io.sdchain.utils.AesUtils;
import com.io.sdchain.utils.ClearButtonHelper;
import com.io.sdchain.utils.CryptoUtil;
import com.io.sdchain.utils.LogUtils;
import com.io.sdchain.utils.PermissionRequest;
import com.io.sdchain.utils.ScanHelper;
import com.io.sdchain.utils.UserStore;
import com.io.sdchain.widget.CustomEyesView;
import com.xiey94.xydialog.dialog.ProgressTextDialog;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONObject;

import java.util.HashMap;
import java.util.List;

/**
 * change the wallet passwords
 */
public class ForgetTradePwdActivity extends BaseActivity {
    private UserStore userStore;
    private TextView titleView;
    private EditText secretEdit;
    private EditText newPasswordEdit;
    private EditText confirmPasswordEdit;
    private ImageView scanImage;
    private Button confirmButton;
    private WalletBean wallet;

    private UserBean user;
    private ProgressTextDialog progressDialog;
    private WebView webView;

    private View closeSecretView;
    private View closeNewView;
    private View closeConfirmView;

    /**
     * Enables confirm only when the secret and both passwords are non-empty after trimming and
     * both passwords have at least 6 characters. Example: secret "s", new "abcdef", confirm "abc"
     * stays disabled, because confirm is 3 long. Whether the passwords are equal is checked on
     * confirm.
     */
    private TextWatcher textWatcher = new TextWatcher() {

        @Override
        public void beforeTextChanged(CharSequence s, int start,
                                      int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before,
                                  int count) {

        }

        @Override
        public void afterTextChanged(Editable s) {
            synchronized (this) {
                String secret = secretEdit.getText().toString().trim();
                String newPwd = newPasswordEdit.getText().toString().trim();
                String confirmPwd = confirmPasswordEdit.getText().toString().trim();
                if (TextUtils.isEmpty(secret) || TextUtils.isEmpty(newPwd) || TextUtils.isEmpty(confirmPwd) || newPwd.length() < 6 || confirmPwd.length() < 6) {
                    confirmButton.setEnabled(false);
                } else {
                    confirmButton.setEnabled(true);
                }
            }
        }
    };


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        setStatusBar();
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_forget_trade_pwd);
        bindViews();
        initWebView();
        bindListeners();
        loadWallet();
    }


    void bindViews() {
        // This instance is reused in onSuccess to save the updated user.
        userStore = new UserStore(ForgetTradePwdActivity.this);
        titleView = findViewById(R.id.tv_title);
        titleView.setText(R.string.wallet_reset_pwd);
        webView = findViewById(R.id.webView);
        secretEdit = findViewById(R.id.ed_psd);
        // In this layout the confirm button is the view with id btn_login.
        confirmButton = findViewById(R.id.btn_login);
        newPasswordEdit = findViewById(R.id.ed_psd_1);
        confirmPasswordEdit = findViewById(R.id.ed_psd_2);
        scanImage = findViewById(R.id.img_scan);
        closeSecretView = findViewById(R.id.lay_clos1);
        closeNewView = findViewById(R.id.lay_clos2);
        closeConfirmView = findViewById(R.id.lay_clos3);
    }

    private void onBackClicked(View view) {
        onBackPressed();
    }

    private void bindListeners() {
        findViewById(R.id.img_left).setOnClickListener(this::onBackClicked);
        confirmButton.setOnClickListener(this::onConfirmClicked);
        secretEdit.addTextChangedListener(textWatcher);
        newPasswordEdit.addTextChangedListener(textWatcher);
        confirmPasswordEdit.addTextChangedListener(textWatcher);
        scanImage.setOnClickListener(this::onScanClicked);

        CustomEyesView eyesView1 = findViewById(R.id.eyes_view_1);
        eyesView1.bindEditText(newPasswordEdit).setPasswordVisible(false);

        CustomEyesView eyesView2 = findViewById(R.id.eyes_view_2);
        eyesView2.bindEditText(confirmPasswordEdit).setPasswordVisible(false);

        closeSecretView.setOnClickListener(this::clearSecret);
        closeNewView.setOnClickListener(this::clearNewPassword);
        closeConfirmView.setOnClickListener(this::clearConfirmPassword);

        ClearButtonHelper.bindClearButton(secretEdit, closeSecretView);
        ClearButtonHelper.bindClearButton(newPasswordEdit, closeNewView);
        ClearButtonHelper.bindClearButton(confirmPasswordEdit, closeConfirmView);

    }

    private void onConfirmClicked(View view) {
        validateAndChangePassword();
    }

    private void onScanClicked(View view) {
        requestCameraPermission();
    }


    private void clearSecret(View view) {
        secretEdit.setText("");
    }

    private void clearNewPassword(View view) {
        newPasswordEdit.setText("");
    }

    private void clearConfirmPassword(View view) {
        confirmPasswordEdit.setText("");
    }

    private void requestCameraPermission() {
        // The scanner starts only after the camera permission is granted; the rationale string is
        // used when the request is explained to the user.
        PermissionRequest permissionRequest = new PermissionRequest();
        permissionRequest.with(this)
                .permissions(new String[]{Manifest.permission.CAMERA})
                .rationale(getString(R.string.permission_name_camera))
                .onGranted(this::onCameraGranted)
                .request();
    }

    private void onCameraGranted(List<String> list) {
        // The scan result is delivered to onScanResult.
        ScanHelper.getInstance(this).startScan(this, this::onScanResult);
    }

    private void onScanResult(String value) {
        // the scanned value is the wallet secret, so it is not logged
        LogUtils.log("P2 Scan succeeded");
        // setText triggers the shared TextWatcher, so a scanned secret can enable confirm without
        // typing.
        secretEdit.setText(value);
    }

    private void loadWallet() {
        //receive  WalletBean
        wallet = getIntent().getParcelableExtra("bean");
        UserStore userStore = new UserStore(ForgetTradePwdActivity.this);
        user = (UserBean) userStore.get("userBean");
        if (wallet == null) {
            wallet = new WalletBean();
            wallet.setAccount(user.getAccount());
            wallet.setUserAccountId(user.getUserAccountId());
            wallet.setSecret(user.getSecret());
        }
    }

    /**
     * check the parameters of input
     */
    private void validateAndChangePassword() {
        hideKeyboard();
        String secret = secretEdit.getText().toString().trim();
        String newPwd = newPasswordEdit.getText().toString().trim();
        String confirm = confirmPasswordEdit.getText().toString().trim();
        // The secret itself is not checked here; checkAddress decides whether it fits the wallet.
        if (!newPwd.equals(confirm)) {
            showToast(R.string.wallet_safe_nosame);
            return;
        }
        // The pair is bundled into one object so it can ride as Message.obj through each delayed
        // retry.
        PasswordPair pair = new PasswordPair();
        pair.password = newPwd;
        pair.secret = secret;
        verifyAddressLater(pair);
    }

    /**
     * init the webView info
     */
    private void initWebView() {
        // JavaScript must be on for evaluateJavascript to run checkAddress.
        webView.getSettings().setJavaScriptEnabled(true);
        android.webkit.WebSettings webSettings = webView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        webSettings.setDomStorageEnabled(true);
        webSettings.setAllowFileAccess(true);
        webSettings.setAppCacheEnabled(true);

        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
            webSettings.setMixedContentMode(android.webkit.WebSettings.MIXED_CONTENT_ALWAYS_ALLOW);
        }
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.KITKAT) {
            // Remote debugging of the page is turned on only when the app is built debuggable.
            WebView.setWebContentsDebuggingEnabled((getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0);
        }


        webView.setWebViewClient(new WebViewClient() {

            @Override
            @SuppressWarnings("deprecation")
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Every navigation is loaded inside this WebView, and returning true marks the URL
                // as handled here.
                view.loadUrl(url);
                return true;
            }

            @Override
            public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {

                // The choice to proceed or cancel is left to SslErrorDialog, which receives the
                // error handler.
                new SslErrorDialog(webView, handler, error);

            }

            @Override
            public void onPageFinished(WebView view, String url) {
                // Any finished page load sets the flag that verifyAddressLater waits for.
                pageLoaded = true;
                super.onPageFinished(view, url);
            }

        });

        webView.loadUrl("file:////android_asset/index.html");
    }


    /**
     * Takes Object because the handler calls it back with msg.obj. The same PasswordPair is
     * re-posted every second until the page has loaded, and only then cast and verified.
     */
    private void verifyAddressLater(Object obj) {

        if (!pageLoaded) {
            handler.sendMessageDelayed(android.os.Message.obtain(handler, MSG_VERIFY_ADDRESS, obj), 1000);
            return;
        }
        verifyAddress((PasswordPair) obj);
    }

    /**
     * verify the wallet addresses
     *
     * @param pair
     */
    private void verifyAddress(PasswordPair pair) {
        // the secret is passed as a quoted string literal so it cannot alter the script
        webView.evaluateJavascript("javascript:checkAddress(" + JSONObject.quote(pair.secret) + ")", new ValueCallback<String>() {
            @Override
            public void onReceiveValue(String value) {
                parseResult(value);
            }

            // Three outcomes show the invalid-key toast: an empty or "null" result, a result that
            // parses to no wallet, and a derived address that differs from the wallet's account.
            // Example: wallet account A with a derived address B stops here. Only a match leads to
            // encryptAndSubmit. Exceptions are only printed, and no progress has been shown yet.
            public void parseResult(String value) {
                try {

                    if (TextUtils.isEmpty(value) || "null".equals(value)) {
                        runOnUiThread(this::onEmptyResult);
                        return;
                    }

                    Gson gson = new Gson();
                    Wallet derivedWallet = gson.fromJson(value, Wallet.class);
                    if (derivedWallet == null) {
                        runOnUiThread(this::onNullWallet);
                        return;
                    }
                    // The account compared here comes from the intent wallet, or from the stored
                    // user when no wallet was passed.
                    if (!wallet.getAccount().equals(derivedWallet.getWallet().getAddress())) {
                        showToast(R.string.wallet_safe_invalidkey);
                        return;
                    }
                    encryptAndSubmit(pair.secret, pair.password);
                } catch (Exception e) {
                    e.printStackTrace();
                }


                // the value holds the wallet secret, so only its arrival is logged
                LogUtils.log("value data received");
            }

            /**
             * return null handler
             */
            private void onEmptyResult() {
                showToast(getString(R.string.wallet_safe_invalidkey));
            }

            /**
             * no validate wallet handler
             */
            private void onNullWallet() {
                showToast(getString(R.string.wallet_safe_invalidkey));
            }
        });
    }

    private void encryptAndSubmit(String secret, String password) {
        try {
            showProgress(getString(R.string.common_being));
            // The string key becomes newWalletPassword, and the byte key AES-encrypts the
            // plaintext secret. On any exception the progress dialog is hidden and the invalid-key
            // toast is shown.
            String pwdKey = CryptoUtil.deriveKey(password);
            byte[] keyBytes = CryptoUtil.deriveKeyBytes(password);
            String cipherText = AesUtils.encrypt(keyBytes, secret);
            submitNewPassword(pwdKey, cipherText);
        } catch (Exception e) {
            e.printStackTrace();
            hideProgress();
            showToast(R.string.wallet_safe_invalidkey);
        }
    }

    private void submitNewPassword(String newPassword, final String secret) {
        showProgress(getString(R.string.common_submit));
        // id comes from the stored user and userAccountId from the wallet being reset. txBlob is
        // the digest of the digest of the new ciphertext.
        HashMap<String, String> params = new HashMap<>();
        params.put("id", user.getId());
        params.put("userAccountId", wallet.getUserAccountId());
        params.put("newWalletPassword", newPassword);
        params.put("secret", secret);
        params.put("txBlob", CryptoUtil.digest(CryptoUtil.digest(secret)));
        params.putAll(getLangParams());

        // The observer is given disposables, so the subscription is grouped with the activity's
        // other subscriptions.
        WalletRepository.getInstance().forgetWalletPassword(params).subscribe(new ResponseObserver<BalancesBean>(disposables) {
            @Override
            public void onApiError(ApiError error) {
                hideProgress();
                showToast(error.getMessage());
            }

            @Override
            public void onSuccess(BalancesBean walletChangePwdBean, String message) {
                showToast(R.string.common_change_success);

                // The stored user's secret is replaced only when the reset wallet is the user's
                // current account; the value stored is the new ciphertext.
                if (wallet.getAccount().equals(user.getAccount())) {
                    user.setSecret(secret);
                    userStore.put(user, "userBean");
                }
                hideProgress();
                // The event carries the new ciphertext as its payload.
                Event event = new Event(Event.EventType.CHANGESECRET, secret);
                EventBus.getDefault().post(event);
                finish();
            }
        });
    }


    /**
     * Holds the new password and the typed secret together between validation and encryption.
     */
    class PasswordPair {
        public String password;
        public String secret;
    }


    /**
     * These codes only need to be distinct within this handler; onDestroy removes each one.
     */
    private final int MSG_SHOW_PROGRESS_TEXT = 16;
    private final int MSG_HIDE_PROGRESS = 17;
    private final int MSG_VERIFY_ADDRESS = 18;

    private long lastTime = 0;
    /**
     * MSG_VERIFY_ADDRESS re-enters verifyAddressLater, so pageLoaded is checked again on every
     * retry.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(android.os.Message msg) {
            if (msg.what == MSG_SHOW_PROGRESS_TEXT) {
                showProgressDialog((String) msg.obj);
            } else if (msg.what == MSG_HIDE_PROGRESS) {
                dismissProgressDialog();
            } else if (msg.what == MSG_VERIFY_ADDRESS) {
                verifyAddressLater(msg.obj);
            }
        }
    };


    public void showProgress(String labels) {
        // Showing and hiding go through the queue, so they are processed in the order they were
        // posted.
        handler.obtainMessage(MSG_SHOW_PROGRESS_TEXT, labels).sendToTarget();
    }

    public void hideProgress() {
        handler.obtainMessage(MSG_HIDE_PROGRESS).sendToTarget();
    }

    private void showProgressDialog(String labels) {
        // The dialog is built once and then reused. The label is updated on every call, even while
        // the dialog is already showing.
        if (progressDialog == null) {
            ProgressTextDialog.Builder builder = new ProgressTextDialog.Builder(this);
            builder.cancelTouchout(false);
            progressDialog = builder.progress();
            progressDialog.setCanceledOnTouchOutside(false);
        }
        if (!progressDialog.isShowing()) {
            progressDialog.show();
        }
        progressDialog.setContext(labels);
    }

    private void dismissProgressDialog() {
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Dropping a pending MSG_VERIFY_ADDRESS stops verification from running after the screen
        // is gone.
        if (handler != null) {
            handler.removeMessages(MSG_SHOW_PROGRESS_TEXT);
            handler.removeMessages(MSG_HIDE_PROGRESS);
            handler.removeMessages(MSG_VERIFY_ADDRESS);
        }
    }

    /**
     * Set by onPageFinished and read by verifyAddressLater before any call into the page's script.
     */
    private boolean pageLoaded = false;
}
