/*
 * Imports an existing wallet from a secret that the user types in or scans with the camera,
 * together with a password entered twice and a wallet name. A local page in a WebView derives the
 * wallet's address and secret through its JavaScript function. The password is then hashed, and
 * the derived secret is AES-encrypted with a key derived from that password, before both go to the
 * server's import call. The steps pass through a main-thread Handler: requestAddress waits for the
 * page, the script callback posts the parsed Wallet, encryptAndImport builds the request, and
 * success opens the backup screen. The secret and password are captured in fields by submitForm
 * and read after these asynchronous hops.
 */
package com.io.sdchain.ui.wallet;

import android.Manifest;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.net.Uri;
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
import android.widget.TextView;

import com.google.gson.Gson;
import com.io.sdchain.R;
import com.io.sdchain.base.BaseActivity;
import com.io.sdchain.common.Event;
import com.io.sdchain.net.api.WalletRepository;
import com.io.sdchain.net.callback.ApiError;
import com.io.sdchain.net.callback.ResponseObserver;
import com.io.sdchain.net.model.UserBean;
import com.io.sdchain.net.model.Wallet;
import com.io.sdchain.net.model.WalletUpdataBean;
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

public class ImportWalletActivity extends BaseActivity {

    private TextView titleView;
    private EditText secretEdit, passwordEdit, confirmEdit, walletNameEdit;
    private WebView webView;
    private Button loginButton;
    private View clearSecretView, clearPasswordView, clearConfirmView, clearWalletNameView;

    private UserBean user;
    private ProgressTextDialog progressDialog;

    /**
     * Set only in submitForm, so the later asynchronous steps use the values as they were when the
     * import was confirmed, not any later edits.
     */
    private String secret, password;

    /**
     * Shared by all four inputs, so it re-checks every field whenever any of them changes.
     */
    private TextWatcher inputWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

        }

        @Override
        public void afterTextChanged(Editable s) {
            String secretStr = secretEdit.getText().toString().trim();
            String passwordStr = passwordEdit.getText().toString().trim();
            String confirmStr = confirmEdit.getText().toString().trim();
            String walletName = walletNameEdit.getText().toString().trim();
            // Enables the button only when all four trimmed fields are non-empty and both password
            // fields have at least 6 characters. For example, "12345" in either field keeps it
            // disabled. Whether the two passwords match is checked later, in submitForm.
            if (TextUtils.isEmpty(walletName) || TextUtils.isEmpty(secretStr) || TextUtils.isEmpty(passwordStr) || TextUtils.isEmpty(confirmStr) || passwordStr.length() < 6 || confirmStr.length() < 6) {
                loginButton.setEnabled(false);
            } else {
                loginButton.setEnabled(true);
            }
        }
    };
    /**
     * Set by onPageFinished. requestAddress checks it before calling into the page's script.
     */
    private boolean pageLoaded = false;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        setStatusBar();
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_import_wallet);
        // bindViews must run first because setupWebView and bindListeners use the view fields it
        // assigns.
        bindViews();
        setupWebView();
        bindListeners();
        loadUser();
    }

    void bindViews() {
        titleView = findViewById(R.id.tv_title);
        titleView.setText(R.string.wallet_import_wallet_title);
        secretEdit = findViewById(R.id.ed_secret);
        webView = findViewById(R.id.webView);

        passwordEdit = findViewById(R.id.ed_psd1);
        confirmEdit = findViewById(R.id.ed_psd2);
        loginButton = findViewById(R.id.btn_login);
        walletNameEdit = findViewById(R.id.text_wallet_name);

        clearSecretView = findViewById(R.id.lay_clos1);
        clearPasswordView = findViewById(R.id.lay_clos2);
        clearConfirmView = findViewById(R.id.lay_clos3);
        clearWalletNameView = findViewById(R.id.lay_clos4);
    }
    private void onBackClick(View v) {
        onBackPressed();
    }

    void bindListeners() {
        findViewById(R.id.img_left).setOnClickListener(v -> onBackClick(v));
        secretEdit.addTextChangedListener(inputWatcher);
        passwordEdit.addTextChangedListener(inputWatcher);
        confirmEdit.addTextChangedListener(inputWatcher);
        walletNameEdit.addTextChangedListener(inputWatcher);

        clearSecretView.setOnClickListener(v -> clearSecret(v));
        clearPasswordView.setOnClickListener(v -> clearPassword(v));
        clearConfirmView.setOnClickListener(v -> clearConfirm(v));
        clearWalletNameView.setOnClickListener(v -> clearWalletName(v));
        ClearButtonHelper.bindClearButton(secretEdit, clearSecretView);
        ClearButtonHelper.bindClearButton(passwordEdit, clearPasswordView);
        ClearButtonHelper.bindClearButton(confirmEdit, clearConfirmView);
        ClearButtonHelper.bindClearButton(walletNameEdit, clearWalletNameView);

        loginButton.setOnClickListener(v -> onImportClick(v));
        findViewById(R.id.scan).setOnClickListener(v -> onScanClick(v));
        ((CustomEyesView) findViewById(R.id.eyes_view_1)).bindEditText(passwordEdit).setPasswordVisible(false);
        ((CustomEyesView) findViewById(R.id.eyes_view_2)).bindEditText(confirmEdit).setPasswordVisible(false);
    }

    private void clearSecret(View v) {
        secretEdit.setText("");
    }

    private void clearPassword(View v) {
        passwordEdit.setText("");
    }

    private void clearConfirm(View v) {
        confirmEdit.setText("");
    }

    private void clearWalletName(View v) {
        walletNameEdit.setText("");
    }

    private void onImportClick(View v) {
        String name = walletNameEdit.getText().toString().trim();
        // Measured after trimming, so an 11-character name shows the limit toast and nothing is
        // submitted.
        if (name.length() > 10) {
            showToast(R.string.asset_ten_max);
        } else {
            submitForm();
        }
    }

    private void onScanClick(View v) {
        // Scanning starts only from the granted callback, so the camera is never opened without
        // permission.
        new PermissionRequest().with(this).permissions(new String[]{Manifest.permission.CAMERA}).rationale(getString(R.string.wallet_import_wallet_title)).onGranted(it -> onPermissionGranted(it)).request();
    }

    private void onPermissionGranted(List list) {
        startScan();
    }

    private void loadUser() {
        // Reads the stored user only once. Later calls keep the instance that importWallet may
        // change and store again.
        if (user == null) {
            user = (UserBean) new UserStore(this).get("userBean");
        }
    }

    private void submitForm() {
        hideKeyboard();
        secret = secretEdit.getText().toString().trim();
        password = passwordEdit.getText().toString().trim();
        String confirm = confirmEdit.getText().toString().trim();
        // A mismatch stops here with a toast, before the page or the server is involved.
        if (!password.equals(confirm)) {
            showToast(getString(R.string.wallet_safe_nosame));
            return;
        }
        requestAddress();
    }

    private void setupWebView() {
        // JavaScript must be enabled because the address derivation runs as a script in the loaded
        // page.
        webView.getSettings().setJavaScriptEnabled(true);
        WebSettings settings = webView.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        settings.setAllowFileAccess(true);
        settings.setAppCacheEnabled(true);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            settings.setMixedContentMode(WebSettings.MIXED_CONTENT_ALWAYS_ALLOW);
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            // Remote debugging of web contents is turned on only when the app is built with the
            // debuggable flag.
            WebView.setWebContentsDebuggingEnabled((getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0);
        }
        webView.setWebViewClient(new WebViewClient() {
            @Override
            @SuppressWarnings("deprecation")
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Because true is always returned, the WebView never navigates on its own. Only
                // URLs accepted by isLocalAsset are loaded again, and all others are dropped.
                if (isLocalAsset(url)) {
                    view.loadUrl(url);
                }
                return true;
            }

            @Override
            public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
                // The SslErrorHandler is handed to SslErrorDialog, so whether the load goes on is
                // decided there.
                new SslErrorDialog(webView, handler, error);
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                pageLoaded = true;
                super.onPageFinished(view, url);
            }
        });
        // The local page provides the generateAddress() function used to derive the wallet
        webView.loadUrl("file:////android_asset/index.html");
    }

    private static boolean isLocalAsset(String url) {
        if (url == null) {
            return false;
        }
        Uri uri = Uri.parse(url);
        if (!"file".equalsIgnoreCase(uri.getScheme())) {
            return false;
        }
        String path = uri.getPath();
        if (path == null || path.contains("..")) {
            return false;
        }
        // Collapses any run of leading slashes down to one, so the four-slash asset URL still
        // matches the prefix check.
        while (path.startsWith("//")) {
            path = path.substring(1);
        }
        return path.startsWith("/android_asset/");
    }

    /**
     * Shows progress and, while the page is not yet loaded, posts msgGenerateAddress to run this
     * method again after 1000 ms. This repeats every second until pageLoaded is true. Repeated
     * calls only update the text of the dialog that is already showing.
     */
    private void requestAddress() {
        postShowProgress(getString(R.string.common_being));
        if (!pageLoaded) {
            // Retry once the page has finished loading
            handler.sendMessageDelayed(Message.obtain(handler, msgGenerateAddress), 1000);
            return;
        }
        generateAddress(secret);
    }

    private void generateAddress(String secret) {
        // The secret is passed as a quoted string literal so it cannot alter the script
        webView.evaluateJavascript("javascript:generateAddress(" + JSONObject.quote(secret) + ")", new ValueCallback() {
            @Override
            public void onReceiveValue(Object o) {
                // An empty result means the script produced no wallet for this secret, so it is
                // reported as an invalid key.
                String value = (String) o;
                try {
                    if (TextUtils.isEmpty(value)) {
                        postDismissProgress();
                        showToast(getString(R.string.wallet_safe_invalidkey));
                    } else {
                        // The wallet is handed to the Handler instead of being processed here, so
                        // encryptAndImport runs on the Handler's thread.
                        Wallet wallet = new Gson().fromJson(value, Wallet.class);
                        Message msg = new Message();
                        msg.what = msgWallet;
                        msg.obj = wallet;
                        handler.sendMessage(msg);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    postDismissProgress();
                }
            }
        });
    }

    /**
     * The server receives a hash of the password and the derived secret encrypted with a key
     * derived from the same password; the address is sent as it is. Any failure in hashing or
     * encryption ends with the invalid-key toast.
     */
    private void encryptAndImport(Wallet wallet) {
        try {
            postShowProgress(getString(R.string.common_being));
            String psd = CryptoUtil.hashPassword(password);
            String secret = AesUtils.encrypt(CryptoUtil.deriveKey(password), wallet.getWallet().getSecret());
            importWallet(psd, secret, wallet.getWallet().getAddress());
        } catch (Exception e) {
            e.printStackTrace();
            progressDialog.dismiss();
            postDismissProgress();
            showToast(getString(R.string.wallet_safe_invalidkey));
        }
    }

    private void importWallet(String password, String secret, String address) {
        String name = walletNameEdit.getText().toString().trim();
        postShowProgress(getString(R.string.common_submit));
        HashMap<String, String> params = new HashMap<>();
        params.put("walletName", name);
        params.put("walletPassword", password);
        params.put("account", address);
        params.put("secret", secret);
        // txBlob is a digest of a digest of the encrypted secret, computed from the same
        // ciphertext that is sent as "secret".
        params.put("txBlob", CryptoUtil.digest(CryptoUtil.digest(secret)));
        params.putAll(getLangParams());
        WalletRepository.getInstance().importWallet(params).subscribe(new ResponseObserver<WalletUpdataBean>(disposables) {
            @Override
            public void onApiError(ApiError apiError) {
                postDismissProgress();
                showToast(apiError.getMessage());
            }

            @Override
            public void onSuccess(WalletUpdataBean accountData, String msg) {
                postDismissProgress();
                // If the stored user has no account yet, the imported wallet becomes the user's
                // own and is saved under "userBean". Otherwise a CREATEWALLET event is posted on
                // EventBus instead.
                if (isStringEmpty(user.getAccount())) {
                    user.setWalletName(accountData.getWalletName());
                    user.setUserAccountId(accountData.getUserAccountId());
                    user.setSecret(accountData.getSecret());
                    user.setType(accountData.getType());
                    user.setAccount(accountData.getAccount());
                    new UserStore(ImportWalletActivity.this).put(user, "userBean");
                } else {
                    EventBus.getDefault().post(new Event(Event.EventType.CREATEWALLET, null));
                }
                // The backup screen receives the server's wallet data and the trimmed password.
                // finish() removes this screen from the back stack.
                startActivity(new Intent(ImportWalletActivity.this, BackupWalletActivity.class).putExtra("wallet", accountData).putExtra("psd", getTextTrimmed(passwordEdit)));
                finish();
            }
        });
    }

    private void startScan() {
        // Setting the scanned text on secretEdit also triggers inputWatcher, so the button state
        // is updated.
        ScanHelper.getInstance(this).startScan(this, result -> fillSecret(result));
    }

    private void fillSecret(String secret) {
        LogUtils.log("Scan succeeded");
        secretEdit.setText(secret);
    }

    /**
     * Message codes used by the Handler below to route progress and wallet steps back onto its
     * thread.
     */
    private final int msgShowProgress = 0x10;
    private final int msgDismissProgress = 0x11;
    private final int msgGenerateAddress = 0x12;
    private final int msgWallet = 0x13;

    /**
     * Created without a Looper argument, so it is bound to the thread that creates the activity,
     * and every posted step runs there.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == msgShowProgress) {
                showProgress((String) msg.obj);
            } else if (msg.what == msgDismissProgress) {
                hideProgress();
            } else if (msg.what == msgGenerateAddress) {
                requestAddress();
            } else if (msg.what == msgWallet) {
                encryptAndImport((Wallet) msg.obj);
            }
        }
    };

    /**
     * Can be called from any thread, because the dialog is only touched inside handleMessage.
     */
    public void postShowProgress(String message) {
        Message.obtain(handler, msgShowProgress, message).sendToTarget();
    }

    public void postDismissProgress() {
        Message.obtain(handler, msgDismissProgress).sendToTarget();
    }

    /**
     * Builds the dialog once, reuses it afterwards, and updates its text on every call.
     */
    private void showProgress(String message) {
        if (progressDialog == null) {
            ProgressTextDialog.Builder builder = new ProgressTextDialog.Builder(this);
            builder.cancelTouchout(false);
            progressDialog = builder.progress();
            progressDialog.setCanceledOnTouchOutside(false);
        }
        if (!progressDialog.isShowing()) {
            progressDialog.show();
        }
        progressDialog.setContext(message);
    }

    private void hideProgress() {
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Removes pending messages, so a delayed address retry or a queued wallet step does not
        // run after the activity is destroyed.
        if (handler != null) {
            handler.removeMessages(msgShowProgress);
            handler.removeMessages(msgDismissProgress);
            handler.removeMessages(msgGenerateAddress);
            handler.removeMessages(msgWallet);
        }
    }
}
