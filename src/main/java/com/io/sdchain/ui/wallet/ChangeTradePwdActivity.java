/*
 * Changes the password that protects a wallet's secret. Three fields take the current, new and
 * confirmed password, and a TextWatcher enables the save button once they pass length checks.
 * Saving decrypts the stored secret with a key derived from the old password, encrypts it again
 * with a key from the new one, and sends both password hashes and the new ciphertext to
 * WalletRepository.updateWalletPassword. On success the local user record takes the new secret
 * when this is the user's current wallet, a CHANGESECRET event carries it to subscribers, and the
 * screen closes.
 */
package com.io.sdchain.ui.wallet;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.io.sdchain.R;
import com.io.sdchain.base.BaseActivity;
import com.io.sdchain.common.Event;
import com.io.sdchain.net.api.WalletRepository;
import com.io.sdchain.net.callback.ApiError;
import com.io.sdchain.net.callback.BaseObserver;
import com.io.sdchain.net.model.BalancesBean;
import com.io.sdchain.net.model.UserBean;
import com.io.sdchain.net.model.WalletBean;
import com.io.sdchain.utils.AesUtils;
import com.io.sdchain.utils.ClearButtonHelper;
import com.io.sdchain.utils.CryptoUtil;
import com.io.sdchain.utils.UserStore;
import com.io.sdchain.widget.CustomEyesView;
import com.xiey94.xydialog.dialog.ProgressDialog;

import org.greenrobot.eventbus.EventBus;

import java.security.SecureRandom;
import java.util.HashMap;

public class ChangeTradePwdActivity extends BaseActivity {
    public TextView titleText; // 标题文本
    public EditText walletPwdInput; // 原密码编辑框
    public EditText newPwdInput; // 新密码编辑框
    public EditText confirmPwdInput; // 确认密码编辑框
    public Button saveButton; // 保存按钮

    private WalletBean walletBean; // 钱包信息
    private UserBean userBean; // 用户信息
    private UserStore prefStore; // 本地存储

    private View clearLayout1, clearLayout2, clearLayout3; // 清除按钮布局

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        setStatusBar();
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_change_trade_pwd);
        bindViews();
        bindListeners();
        initData();
    }

    private void bindViews() {
        prefStore = new UserStore(this);
        titleText = findViewById(R.id.tv_title);
        titleText.setText(R.string.wallet_change_pwd);

        walletPwdInput = findViewById(R.id.walletPwd);
        newPwdInput = findViewById(R.id.password1);
        confirmPwdInput = findViewById(R.id.password2);
        saveButton = findViewById(R.id.btn_save);

        // One watcher serves all three fields, so an edit in any of them re-checks the whole form.
        walletPwdInput.addTextChangedListener(textWatcher);
        newPwdInput.addTextChangedListener(textWatcher);
        confirmPwdInput.addTextChangedListener(textWatcher);

        clearLayout1 = findViewById(R.id.lay_clos1);
        clearLayout2 = findViewById(R.id.lay_clos2);
        clearLayout3 = findViewById(R.id.lay_clos3);
    }

    private TextWatcher textWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }

        @Override
        public void afterTextChanged(Editable s) {
            saveButton.setEnabled(isInputValid());
        }
    };

    /**
     * Save stays disabled until the current password is not blank and the new and confirm fields
     * each hold at least 6 characters after trimming; "abcde" keeps it off, "abcdef" turns it on.
     * Whether the two match is checked only in changePassword.
     */
    private boolean isInputValid() {
        String walletPwd = walletPwdInput.getText().toString().trim();
        String newPwd = newPwdInput.getText().toString().trim();
        String confirmPwd = confirmPwdInput.getText().toString().trim();
        synchronized (this) {
            return !TextUtils.isEmpty(walletPwd)
                    && newPwd.length() > 5
                    && confirmPwd.length() > 5;
        }
    }

    private void onBackClick(View v) {
        onBackPressed();
    }

    void bindListeners() {
        findViewById(R.id.img_left).setOnClickListener(this::onBackClick);
        saveButton.setOnClickListener(this::onSaveClick);

        // 设置眼睛按钮用于切换输入框文本的显示与隐藏
        ((CustomEyesView) findViewById(R.id.eyes_view_1)).bindEditText(walletPwdInput).setPasswordVisible(false);
        ((CustomEyesView) findViewById(R.id.eyes_view_2)).bindEditText(newPwdInput).setPasswordVisible(false);
        ((CustomEyesView) findViewById(R.id.eyes_view_3)).bindEditText(confirmPwdInput).setPasswordVisible(false);

        clearLayout1.setOnClickListener(this::clearWalletPwd);
        clearLayout2.setOnClickListener(this::clearNewPwd);
        clearLayout3.setOnClickListener(this::clearConfirmPwd);

        ClearButtonHelper.bindClearButton(walletPwdInput, clearLayout1);
        ClearButtonHelper.bindClearButton(newPwdInput, clearLayout2);
        ClearButtonHelper.bindClearButton(confirmPwdInput, clearLayout3);
    }

    private void onSaveClick(View view) {
       changePassword();
    }

    private void clearWalletPwd(View v) {
        walletPwdInput.setText("");
    }

    private void clearNewPwd(View v) {
        newPwdInput.setText("");
    }

    private void clearConfirmPwd(View v) {
        confirmPwdInput.setText("");
    }

    void initData() {
        // The wallet, with its encrypted secret and userAccountId, comes from the "bean"
        // parcelable extra.
        walletBean = getIntent().getParcelableExtra("bean");
        // This local store only serves the read below; handleSuccess writes through the prefStore
        // field set in bindViews.
        UserStore prefStore = new UserStore(this);
        userBean = (UserBean) prefStore.get("userBean");
    }

    private String generateRandomPassword() {
        String password = "";
        String chars = "1234567890qwerrtyuiopasdfghjklzxcvbnmABCFD1234";
        for (int i = 0; i < 30; i++) {
            int index = new SecureRandom().nextInt(chars.length() -1);
            password += chars.charAt(index);
        }
        return password;
    }

    private void changePassword() {
        hideKeyboard();

        // Text is read untrimmed here while isInputValid trims, so a new password "abcdef " passes
        // the check as 6 characters and is used with its trailing space as 7.
        String oldPwd = walletPwdInput.getText().toString();
        String newPwd = newPwdInput.getText().toString();

        // Validate confirm password
        if (!newPwd.equals(confirmPwdInput.getText().toString())) {
            showToast(getString(R.string.wallet_safe_nosame));
            return;
        }
        // Decrypt secret and re-encrypt
        String finalSecret;
        // Any exception from deriving keys, decrypting or encrypting shows the inner-error toast
        // and returns, so no request is sent and nothing is stored.
        try {
            String encryptedSecret = walletBean.getSecret();
            String decryptedSecret = AesUtils.decrypt(CryptoUtil.deriveKey(oldPwd), encryptedSecret);
            finalSecret = AesUtils.encrypt(CryptoUtil.deriveKey(newPwd), decryptedSecret);
        } catch (Exception e) {
            e.printStackTrace();
            showToast(R.string.common_inner_error);
            return;
        }
        // Reloads the user if initData left userBean null, since the request needs its id.
        if (userBean == null) {
            userBean = (UserBean) new UserStore(this).get("userBean");
        }
        // Loading dialog
        ProgressDialog.Builder builder = new ProgressDialog.Builder(this);
        builder.cancelTouchout(false);
        ProgressDialog progressDialog = builder.progress();

        // The request carries the passwords only as CryptoUtil.hashPassword results; secret is the
        // ciphertext under the new key, txBlob is CryptoUtil.digest applied twice to that
        // ciphertext, and the language parameters are added last.
        HashMap<String, String> params = new HashMap<>();
        params.put("id", userBean.getId());
        params.put("userAccountId", walletBean.getUserAccountId());
        params.put("walletPassword", CryptoUtil.hashPassword(oldPwd));
        params.put("newWalletPassword", CryptoUtil.hashPassword(newPwd));
        params.put("secret", finalSecret);
        params.put("txBlob", CryptoUtil.digest(CryptoUtil.digest(finalSecret)));
        params.putAll(getLangParams());

        // The dialog opens right before subscribing, and both overridden callbacks dismiss it.
        progressDialog.show();
        String secretToSave = finalSecret;
        WalletRepository.getInstance().updateWalletPassword(params)
                .subscribe(new BaseObserver<BalancesBean>(disposables) {
                    @Override
                    public void onSuccess(BalancesBean o) {
                        handleSuccess(o);
                    }

                    private void handleSuccess(BalancesBean data) {
                        progressDialog.dismiss();
                        showToast(R.string.common_change_success);
                        // Only when this wallet is the stored user's current account is the new
                        // secret written to UserStore; for other wallets the local user record is
                        // left as it was.
                        if (walletBean.getAccount().equals(userBean.getAccount())) {
                            userBean.setSecret(secretToSave);
                            prefStore.put(userBean, "userBean");
                        }
                        EventBus.getDefault().post(new Event(Event.EventType.CHANGESECRET, secretToSave));
                        finish();
                    }

                    @Override
                    public void onApiError(ApiError error) {
                        // On failure the screen stays open with the fields still filled, so the
                        // user can retry.
                        progressDialog.dismiss();
                        showToast(error.getMessage());
                    }
                });
    }

}
