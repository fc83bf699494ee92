/*
 * Checks a wallet's password with the server and then stores the wallet's secret again,
 * re-encrypted with a key derived from that password. The screen is opened with a UserBean, shows
 * its address and name, and on submit sends the entered password to checkWalletPassword. The
 * encrypted secret returned by the server is decrypted with the entered password, re-encrypted,
 * and sent with a password hash to updateWalletStatus. On success the user record is updated and
 * stored, and MainActivity is opened. One ProgressDialog created per submit is passed along this
 * chain and dismissed on the error and success paths shown.
 */
package com.io.sdchain.ui.wallet;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Parcelable;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.io.sdchain.R;
import com.io.sdchain.base.BaseActivity;
import com.io.sdchain.net.api.WalletRepository;
import com.io.sdchain.net.callback.ApiError;
import com.io.sdchain.net.callback.ResponseObserver;
import com.io.sdchain.net.model.UserBean;
import com.io.sdchain.net.model.WalletUpdataBean;
import com.io.sdchain.ui.main.MainActivity;
import com.io.sdchain.utils.AesUtils;
import com.io.sdchain.utils.AppCache;
import com.io.sdchain.utils.ClearButtonHelper;
import com.io.sdchain.utils.CryptoUtil;
import com.io.sdchain.utils.UserStore;
import com.io.sdchain.widget.CustomEyesView;
import com.xiey94.xydialog.dialog.ProgressDialog;
import com.xiey94.xydialog.dialog.ProgressTextDialog;

import java.util.HashMap;

public class SafeVerifyPasswordActivity extends BaseActivity {

    private TextView rightTitleView;
    private EditText nameEdit, addressEdit, passwordEdit;
    private View clearView;
    private Button loginButton;

    private UserBean user;
    private ProgressTextDialog progressDialog;
    /**
     * Chooses how MainActivity is launched in finishUpdate. A null or empty value takes the
     * CLEAR_TOP path.
     */
    private String from;
    /**
     * Read from and forwarded under the extra key "setDeafault". When true, the update request
     * marks the wallet with isDefault "0".
     */
    private boolean setDefault = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        setStatusBar();
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_safe_verify_password);
        bindViews();
        bindListeners();
        loadIntentData();
    }

    void bindViews() {
        nameEdit = findViewById(R.id.ed_addres_name);
        addressEdit = findViewById(R.id.ed_addres);
        passwordEdit = findViewById(R.id.ed_psd);
        loginButton = findViewById(R.id.btn_login);
        clearView = findViewById(R.id.lay_clos1);

        findViewById(R.id.img_left).setOnClickListener(v -> onBackClick(v));
        ((TextView) findViewById(R.id.tv_title)).setText(R.string.wallet_safe_verify_title);
        rightTitleView = findViewById(R.id.tv_right);
        rightTitleView.setVisibility(View.VISIBLE);
        rightTitleView.setText(R.string.wallet_safe_secret_verify);

        clearView.setOnClickListener(v -> clearPassword(v));
        ClearButtonHelper.bindFocusVisibility(passwordEdit, clearView);

        passwordEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Any non-empty password enables submit; no minimum length is checked on this
                // screen.
                if (s.length() > 0) {
                    loginButton.setEnabled(true);
                    clearView.setVisibility(View.VISIBLE);
                } else {
                    loginButton.setEnabled(false);
                    clearView.setVisibility(View.INVISIBLE);
                }
            }
        });

        ((CustomEyesView) findViewById(R.id.eyes_view)).bindEditText(passwordEdit).setPasswordVisible(false);

    }

    private void onBackClick(View v) {
        finish();
    }

    private void clearPassword(View v) {
        passwordEdit.setText("");
    }

    void bindListeners() {
        loginButton.setOnClickListener(v -> onSubmitClick(v));
        // Runs before loadIntentData, which then replaces from with the intent's value. That value
        // may be null, which finishUpdate's TextUtils.isEmpty check treats like empty.
        if (from == null || TextUtils.isEmpty(from)) from = "";
        rightTitleView.setOnClickListener(v -> onSecretVerifyClick(v));
    }

    private void onSubmitClick(View v) {
        verifyPassword();
    }

    private void onSecretVerifyClick(View v) {
        // Forwards the same extras this screen reads, under the same keys, so the secret-based
        // check continues with the same user and options.
        startActivity(new Intent(this, SafeVerifySecretActivity.class).putExtra("setDeafault", setDefault).putExtra("from", from).putExtra("userBean", (Parcelable) user));
    }

    void loadIntentData() {
        user = getIntent().getParcelableExtra("userBean");
        from = getIntent().getStringExtra("from");
        setDefault = getIntent().getBooleanExtra("setDeafault", false);
        // Without a user the screen closes, because both requests need its userAccountId.
        if (user != null) {
            addressEdit.setText(user.getAccount());
            nameEdit.setText(user.getWalletName());
        } else {
            finish();
        }
    }

    private void verifyPassword() {
        hideKeyboard();
        String password = passwordEdit.getText().toString().trim();
        HashMap<String, String> data = new HashMap<>();
        data.put("userAccountId", user.getUserAccountId());
        data.put("walletPassword", password);
        data.putAll(getLangParams());

        // A fresh dialog is created on each submit and passed through the callbacks instead of
        // being kept in a field.
        ProgressDialog.Builder builder = new ProgressDialog.Builder(this);
        builder.cancelTouchout(false);
        ProgressDialog dialog = builder.progress();
        dialog.show();
        WalletRepository.getInstance().checkWalletPassword(data).subscribe(new ResponseObserver<HashMap<String, String>>(disposables) {
            @Override
            public void onApiError(ApiError apiError) {
                if (dialog != null && dialog.isShowing()) {
                    dialog.dismiss();
                }
                showToast(apiError.getMessage());
            }

            @Override
            public void onSuccess(HashMap<String, String> result, String msg) {
                // The server returns the stored secret in encrypted form; decryptAndUpdate turns
                // it into a new ciphertext.
                String secret = result.get("secret");
                decryptAndUpdate(secret, password, dialog);
            }

            // When the response requires a new login, the screen shows the server's text and
            // closes.
            @Override
            public void navigateToLogin(String desc) {
                dialog.dismiss();
                showToast(desc);
                finish();
            }
        });
    }

    // Decrypts the stored secret with the entered password and re-encrypts it for the update request
    private void decryptAndUpdate(String rawData, String old, ProgressDialog dialog) {
        try {
            // Decryption is keyed with the entered password itself, while the new ciphertext uses
            // CryptoUtil.deriveKey of that password. This is the same form ImportWalletActivity
            // uses when it creates a wallet.
            String text = AesUtils.decrypt(old, rawData);
            String password = CryptoUtil.hashPassword(old);
            String secret = AesUtils.encrypt(CryptoUtil.deriveKey(old), text);
            updatePassword(password, secret, old, dialog);
        } catch (Exception e) {
            e.printStackTrace();
            if (dialog != null && dialog.isShowing()) {
                dialog.dismiss();
            }
            showToast(R.string.common_inner_error);
        }
    }

    private void updatePassword(String password, String secret, String oldPassword, ProgressDialog dialog) {
        HashMap<String, String> data = new HashMap<>();
        data.put("userAccountId", user.getUserAccountId());
        data.put("walletPassword", password);
        data.put("secret", secret);
        data.put("oldWalletPassword", oldPassword);
        // Same double digest of the new ciphertext that the import request sends as txBlob.
        data.put("txBlob", CryptoUtil.digest(CryptoUtil.digest(secret)));
        data.putAll(getLangParams());
        // isDefault is added only when setDefault is true; otherwise the key is left out of the
        // request.
        if(this.setDefault){
            data.put("isDefault", "0");
        }
        WalletRepository.getInstance().updateWalletStatus(data).subscribe(new ResponseObserver<WalletUpdataBean>(disposables) {
            @Override
            public void onApiError(ApiError apiError) {
                if (dialog != null && dialog.isShowing()) {
                    dialog.dismiss();
                }
                showToast(apiError.getMessage());
            }

            @Override
            public void onSuccess(WalletUpdataBean result, String msg) {
                finishUpdate(result, dialog);
            }
        });
    }

    private void finishUpdate(WalletUpdataBean walletUpdataBean, ProgressDialog dialog) {
        // The secret and password hash come from the server's response. The updated user is then
        // saved under "userBean" and its token is cached under "apptoken".
        user.setSecret(walletUpdataBean.getSecret());
        user.setWalletPassword(walletUpdataBean.getWalletPassword());
        AppCache.getInstance().put("apptoken", user.getApptoken());
        new UserStore(this).put(user, "userBean");
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
        // When opened with a from value, MainActivity starts as a new task that clears the back
        // stack, with a fade. Otherwise CLEAR_TOP returns to an existing MainActivity and removes
        // the screens above it.
        if (!TextUtils.isEmpty(from)) {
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

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    private void retryDelayed(Object msg) {
        if (!pageLoaded) {
            handler.sendMessageDelayed(Message.obtain(handler, msgRetry, msg), 1000);
            return;
        }
    }

    private final int msgShowProgress = 0x10;
    private final int msgDismissProgress = 0x11;
    private final int msgRetry = 0x12;

    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == msgShowProgress) {
                showProgress((String) msg.obj);
            } else if (msg.what == msgDismissProgress) {
                hideProgress();
            } else if (msg.what == msgRetry) {
                retryDelayed(msg.obj);
            }
        }
    };
    private boolean pageLoaded = false;

    private long lastTime = 0;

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
}
