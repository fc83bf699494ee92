/*
 * Creates a wallet from a name and a password entered twice. A local page in a WebView generates
 * the key pair through its generateAddress script. The generated secret is encrypted with a key
 * derived from the password, and the result is posted to the wallet service. Control runs
 * onConfirmClicked → submitCreate → generateWallet → runGenerateAddressScript; the script callback
 * posts the parsed Wallet to the handler, which calls handleWallet → uploadWallet. The pageLoaded
 * flag, set when the page finishes loading, gates the script; until then generateWallet reposts
 * itself every second. On success the stored user is updated or a CREATEWALLET event is posted,
 * BackupWalletActivity opens and this screen finishes.
 */
package com.io.sdchain.ui.wallet;

import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.net.http.SslError;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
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
import com.io.sdchain.utils.UserStore;
import com.io.sdchain.widget.CustomEyesView;
import com.xiey94.xydialog.dialog.ProgressTextDialog;

import org.greenrobot.eventbus.EventBus;

import java.util.HashMap;

/**
 * create the wallet
 */
public class CreateWalletActivity extends BaseActivity {
    private TextView titleView;
    private WebView webView;
    private EditText walletNameEdit;
    private EditText passwordEdit;
    private EditText confirmEdit;
    private Button confirmButton;
    private View closeNameView;
    private View closePasswordView;
    private View closeConfirmView;
    private String walletName;
    private String password;
    private UserBean user;
    private ProgressTextDialog progressDialog;



    /**
     * Shared by all three fields, so any edit re-checks every field. Confirm is enabled only when
     * all three trimmed values are non-empty and both passwords have at least 6 characters.
     * Example: name "a", password "12345", confirm "123456" leaves it disabled, because the
     * password is 5 long. Whether the two passwords match is checked later, in submitCreate.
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
            String name = walletNameEdit.getText().toString().trim();
            String pwd = passwordEdit.getText().toString().trim();
            String confirm = confirmEdit.getText().toString().trim();
            if (TextUtils.isEmpty(name) || TextUtils.isEmpty(pwd) || TextUtils.isEmpty(confirm) || pwd.length() < 6 || confirm.length() < 6) {
                confirmButton.setEnabled(false);
            } else {
                confirmButton.setEnabled(true);
            }
        }
    };


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        setStatusBar();
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_create_wallet);
        // initViews must run first, since initWebView and bindListeners use the fields it fills.
        initViews();
        initWebView();
        bindListeners();
        // Fills user, which onSuccess in uploadWallet reads when the server replies.
        loadUser();
    }

    private void initViews() {
        titleView = findViewById(R.id.tv_title);
        titleView.setText(R.string.wallet_create_wallet_title);
        webView = findViewById(R.id.webView);
        walletNameEdit = findViewById(R.id.text_wallet_name);
        passwordEdit = findViewById(R.id.text_wallet_psd1);
        confirmEdit = findViewById(R.id.text_wallet_psd2);
        confirmButton = findViewById(R.id.btn_confirm);
        closeNameView = findViewById(R.id.lay_clos1);
        closePasswordView = findViewById(R.id.lay_clos2);
        closeConfirmView = findViewById(R.id.lay_clos3);
    }

    private void onBackClicked(View view) {
        onBackPressed();
    }

    private void bindListeners() {
        findViewById(R.id.img_left).setOnClickListener(this::onBackClicked);
        findViewById(R.id.btn_confirm).setOnClickListener(this::onNextClicked);

        // A view holds one click listener, and this call comes after the one above, so
        // confirm-button clicks reach onConfirmClicked.
        confirmButton.setOnClickListener(this::onConfirmClicked);

        walletNameEdit.addTextChangedListener(textWatcher);
        passwordEdit.addTextChangedListener(textWatcher);
        confirmEdit.addTextChangedListener(textWatcher);
        CustomEyesView eyesView1 = findViewById(R.id.eyes_view_1);
        // Both password fields start masked; the eyes views toggle their visibility.
        eyesView1.bindEditText(passwordEdit).setPasswordVisible(false);

        CustomEyesView eyesView2 = findViewById(R.id.eyes_view_2);
        eyesView2.bindEditText(confirmEdit).setPasswordVisible(false);

        closeNameView.setOnClickListener(this::clearWalletName);
        closePasswordView.setOnClickListener(this::clearPassword);
        closeConfirmView.setOnClickListener(this::clearConfirm);

        ClearButtonHelper.bindClearButton(walletNameEdit, closeNameView);
        ClearButtonHelper.bindClearButton(passwordEdit, closePasswordView);
        ClearButtonHelper.bindClearButton(confirmEdit, closeConfirmView);

    }


    /**
     * Applies the same name-length check as onConfirmClicked, then opens BackupWalletActivity with
     * no extras.
     */
    private void onNextClicked(View view) {
        String trim = walletNameEdit.getText().toString().trim();
        // The limit applies to the trimmed name: 10 characters pass, 11 show the toast and stop
        // here.
        if (trim.length() > 10) {
            showToast(R.string.asset_ten_max);
            return;
        }
        Intent intent = new Intent(this, BackupWalletActivity.class);
        startActivity(intent);
    }

    private void onConfirmClicked(View view) {

        String trim = walletNameEdit.getText().toString().trim();
        if (trim.length() > 10) {
            showToast(R.string.asset_ten_max);
            return;
        }
        submitCreate();
    }


    private void clearWalletName(View view) {
        walletNameEdit.setText("");
    }

    private void clearPassword(View view) {
        passwordEdit.setText("");
    }

    private void clearConfirm(View view) {
        confirmEdit.setText("");
    }

    /**
     * check the input
     */
    private void submitCreate() {
        hideKeyboard();
        // walletName and password are kept in fields because handleWallet and uploadWallet read
        // them after the asynchronous script call returns.
        walletName = walletNameEdit.getText().toString().trim();
        password = passwordEdit.getText().toString().trim();
        String confirm = confirmEdit.getText().toString().trim();
        // If the two passwords differ, the user gets a toast and no wallet is generated.
        if (!password.equals(confirm)) {
            showToast(getString(R.string.wallet_safe_nosame));
            return;
        }

        generateWallet();
    }

    void loadUser() {
        // Reads the stored user only once; later calls keep the instance already loaded.
        if (user == null) {
            //get login information
            UserStore userStore = new UserStore(CreateWalletActivity.this);
            user = (UserBean) userStore.get("userBean");
        }
    }

    /**
     * Set to true by onPageFinished; generateWallet waits on it before calling into the page's
     * script.
     */
    private boolean pageLoaded = false;

    /**
     * init the web view info
     */
    private void initWebView() {
        // JavaScript must be on for evaluateJavascript to run generateAddress.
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
                pageLoaded = true;
                super.onPageFinished(view, url);
            }

        });

        // The asset page is where the generateAddress function the script call relies on is
        // defined.
        webView.loadUrl("file:////android_asset/index.html");
    }


    /**
     * generate a new wallet
     */
    private void generateWallet() {
        // Progress is shown on each attempt, including every delayed retry; showProgressDialog
        // reuses the one dialog. Example: if the page finishes 2.5 s after the tap, attempts run
        // at about 0, 1, 2 and 3 s, and the fourth runs the script.
        showProgress(getString(R.string.common_being));
        if (!pageLoaded) {
            handler.sendMessageDelayed(
                    android.os.Message.obtain(handler, MSG_GENERATE_WALLET),
                    1000);
            return;
        }
        runGenerateAddressScript();
    }

    private void runGenerateAddressScript() {
        // The script result arrives as a JSON-encoded string, and Gson maps it onto Wallet. A
        // result of "null" parses to a null Wallet; handleWallet then throws inside its try and
        // shows the inner-error toast.
        webView.evaluateJavascript("javascript:generateAddress()", new ValueCallback<String>() {
            @Override
            public void onReceiveValue(String value) {
                parseWallet(value);
            }

            public void parseWallet(String value) {
                try {
                    Gson gson = new Gson();
                    Wallet wallet = gson.fromJson(value, Wallet.class);
                    // The Wallet is handed on through the handler, so handleWallet runs as a
                    // handler message after any progress messages already queued.
                    Message msg = new Message();
                    msg.what = MSG_HANDLE_WALLET;
                    msg.obj = wallet;
                    handler.sendMessage(msg);
                } catch (Exception e) {
                    e.printStackTrace();
                    // A parse failure only hides the progress dialog; no message is shown to the
                    // user.
                    hideProgress();
                }
                // the value holds the wallet secret, so only its arrival is logged
                LogUtils.log("value data received");
            }
        });
    }

    /**
     * handle the generate wallet
     *
     * @param wallet
     */
    private void handleWallet(Wallet wallet) {
        try {
            showProgress(getString(R.string.common_being));
            // Two values come from the password: a string key, sent as walletPassword, and raw
            // bytes, used as the AES key for the secret. Only the encrypted secret leaves this
            // method.
            String pwdKey = CryptoUtil.deriveKey(password);
            byte[] keyBytes = CryptoUtil.deriveKeyBytes(password);
            String secret = AesUtils.encrypt(keyBytes, wallet.getWallet().getSecret());
            uploadWallet(pwdKey, secret, wallet.getWallet().getAddress());
        } catch (Exception e) {
            e.printStackTrace();
            // Failures close the dialog at once and again through the queued hide message, then
            // report an internal error.
            progressDialog.dismiss();
            hideProgress();
            showToast(R.string.common_inner_error);
        }
    }

    /**
     * upload the encrypted wallet
     */
    private void uploadWallet(String walletPassword, String secret, String account) {
        showProgress(getString(R.string.common_submit));
        // The request carries the name, the derived password key, the address as account, and the
        // encrypted secret. txBlob is the digest of the digest of that ciphertext. The parameters
        // from getLangParams are merged in last.
        HashMap<String, String> params = new HashMap<>();
        params.put("walletName", walletName);
        params.put("walletPassword", walletPassword);
        params.put("account", account);
        params.put("secret", secret);
        params.put("txBlob", CryptoUtil.digest(CryptoUtil.digest(secret)));
        params.putAll(getLangParams());

        // The observer is given disposables, so the subscription is grouped with the activity's
        // other subscriptions.
        WalletRepository.getInstance().addWallet(params).subscribe(new ResponseObserver<WalletUpdataBean>(disposables) {
            @Override
            public void onApiError(ApiError error) {
                hideProgress();
                showToast(error.getMessage());
            }

            @Override
            public void onSuccess(final WalletUpdataBean response, String message) {
                hideProgress();
                // If the user has no account yet, the new wallet becomes the user's stored wallet.
                // Otherwise only a CREATEWALLET event is posted on the EventBus, and the stored
                // user is unchanged.
                if (isStringEmpty(user.getAccount())) {
                    user.setWalletName(response.getWalletName());
                    user.setUserAccountId(response.getUserAccountId());
                    user.setSecret(response.getSecret());
                    user.setType(response.getType());
                    user.setAccount(response.getAccount());
                    UserStore userStore = new UserStore(CreateWalletActivity.this);
                    userStore.put(user, "userBean");

                } else {
                    Event event = new Event(Event.EventType.CREATEWALLET, null);
                    EventBus.getDefault().post(event);
                }
                Intent intent = new Intent(CreateWalletActivity.this, BackupWalletActivity.class);
                intent.putExtra("wallet", response);
                // The backup screen receives the server's wallet and the trimmed password under
                // the "psd" key.
                intent.putExtra("psd", getTextTrimmed(passwordEdit));

                startActivity(intent);
                finish();
            }
        });
    }

    /**
     * These codes only need to be distinct within this handler; onDestroy removes each one.
     */
    private final int MSG_SHOW_PROGRESS_TEXT = 16;
    private final int MSG_HIDE_PROGRESS = 17;
    private final int MSG_GENERATE_WALLET = 18;
    private final int MSG_HANDLE_WALLET = 19;
    private long lastTime = 0;
    /**
     * The Handler is created with the activity, so its messages run on that thread's looper in the
     * order they were posted.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(android.os.Message msg) {
            if (msg.what == MSG_SHOW_PROGRESS_TEXT) {
                showProgressDialog((String) msg.obj);
            } else if (msg.what == MSG_HIDE_PROGRESS) {
                dismissProgressDialog();
            } else if (msg.what == MSG_GENERATE_WALLET) {
                generateWallet();
            } else if (msg.what == MSG_HANDLE_WALLET) {
                handleWallet((Wallet) msg.obj);
            }
        }
    };


    public void showProgress(String labels) {
        // Showing and hiding go through the queue, so a show posted before a hide is always
        // processed first.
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

        // Dropping pending messages stops a delayed MSG_GENERATE_WALLET or queued wallet handling
        // from running after the screen is gone.
        if (handler != null) {
            handler.removeMessages(MSG_SHOW_PROGRESS_TEXT);
            handler.removeMessages(MSG_HIDE_PROGRESS);
            handler.removeMessages(MSG_GENERATE_WALLET);
            handler.removeMessages(MSG_HANDLE_WALLET);
        }
    }
}
