/*
 * Resets the login password using a verification code sent to a phone number or an email address.
 * The send button checks that an account is entered, fetches an image captcha and shows it in a
 * dialog. Confirming the dialog sends the captcha answer and the captcha's machine id to the phone
 * or email endpoint, picked by AccountValidator.isEmail. A successful send stores smsId and starts
 * a 60-second countdown on the send button. The watchers enable confirm only when all four fields
 * are non-empty. On tap, confirm checks that a code was sent and that the passwords agree, then
 * submits the reset, returns the account to the caller and finishes.
 */
package com.io.sdchain.ui.forgetpwd;

import io.reactivex.disposables.Disposable;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.io.sdchain.R;
import com.io.sdchain.base.BaseActivity;
import com.io.sdchain.common.ImageLoader;
import com.io.sdchain.net.api.AppRepository;
import com.io.sdchain.net.api.UserRepository;
import com.io.sdchain.net.callback.ApiError;
import com.io.sdchain.net.callback.BaseObserver;
import com.io.sdchain.net.callback.ResponseObserver;
import com.io.sdchain.net.model.CodeBean;
import com.io.sdchain.net.model.ImageCodeBean;
import com.io.sdchain.utils.AccountValidator;
import com.io.sdchain.utils.ClearButtonHelper;
import com.io.sdchain.utils.LogUtils;
import com.io.sdchain.widget.CustomEyesView;
import com.io.sdchain.widget.SimpleTextWatcher;
import com.xiey94.xydialog.dialog.ProgressDialog;
import com.xiey94.xydialog.dialog.XySevDialog;

import java.util.HashMap;
import java.util.concurrent.TimeUnit;

/**
 * 忘记登录密码
 */
public class ForgetLoginPasswordActivity extends BaseActivity {

    ImageView imgLeft;
    TextView tvTitle;
    private EditText account;
    private EditText code;
    private EditText pwd;
    private EditText cpwd;
    /**
     * The captcha dialog, built on first use and reused for refreshes and later sends.
     */
    private XySevDialog codeDialog;
    /**
     * Id of the last successfully sent code. It is empty until a send succeeds, is required by
     * validateInputs, and is sent with the reset.
     */
    private String smsId;
    /**
     * Machine id from the latest captcha fetch, sent together with the typed captcha answer.
     */
    private String mMachineId;
    private Button btnConfirm;
    private TextView timerDown;
    /**
     * Subscription of the running countdown, kept so cancelCountdown can stop it.
     */
    private Disposable disposable;
    private View mCloseAccount;
    private View mCloseCode;
    private View mClosePwd;
    private View mCloseCpwd;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        setStatusBar();
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_forget_login_password);
        bindViews();
        // Views are looked up first because bindListeners dereferences them. Swapping these two
        // calls would throw on the first listener.
        bindListeners();
        initData();
    }


    void bindViews() {
        imgLeft = findViewById(R.id.img_left);
        tvTitle = findViewById(R.id.tv_title);
        tvTitle.setText(R.string.forget_title);
        account = findViewById(R.id.et_account);
        code = findViewById(R.id.et_code);
        pwd = findViewById(R.id.et_password);
        cpwd = findViewById(R.id.et_password_confirm);
        timerDown = findViewById(R.id.timerDown);
        btnConfirm = findViewById(R.id.btn_confirm);
        mCloseAccount = findViewById(R.id.lay_clos1);
        mCloseCode = findViewById(R.id.lay_clos2);
        mClosePwd = findViewById(R.id.lay_clos3);
        mCloseCpwd = findViewById(R.id.lay_clos4);
        // 显示隐藏密码
        ((CustomEyesView) findViewById(R.id.eyes_pwd_view)).bindEditText(pwd).setPasswordVisible(false);
        ((CustomEyesView) findViewById(R.id.eyes_pwd_view_confirm)).bindEditText(cpwd).setPasswordVisible(false);
    }

    private void clearAccount(View view) {
        account.setText("");
    }


    void bindListeners() {
        mCloseAccount.setOnClickListener(view -> clearAccount(view));
        mCloseCode.setOnClickListener(view -> clearCode(view));
        mClosePwd.setOnClickListener(view -> clearPassword(view));
        mCloseCpwd.setOnClickListener(view -> clearConfirmPassword(view));
        imgLeft.setOnClickListener(view -> onBackClick(view));
        // 監聽輸入框
        account.addTextChangedListener(new SimpleTextWatcher() {
            @Override
            public void onAfterTextChanged(Editable s) {
                // 驗證輸入
                btnConfirm.setEnabled(isFormFilled());
                // 顯示與隱藏右側image
                if (s.length() > 0) {
                    mCloseAccount.setVisibility(View.VISIBLE);
                } else {
                    mCloseAccount.setVisibility(View.INVISIBLE);
                }

            }
        });
        // All four watchers follow one pattern. They recheck every field through isFormFilled, so
        // any edit can enable or disable confirm, and they show the field's clear button only
        // while it holds text.
        code.addTextChangedListener(new SimpleTextWatcher() {
            @Override
            public void onAfterTextChanged(Editable s) {
                // 驗證輸入
                btnConfirm.setEnabled(isFormFilled());
                // 顯示與隱藏右側image
                if (s.length() > 0) {
                    mCloseCode.setVisibility(View.VISIBLE);
                } else {
                    mCloseCode.setVisibility(View.INVISIBLE);
                }
            }
        });
        pwd.addTextChangedListener(new SimpleTextWatcher() {
            @Override
            public void onAfterTextChanged(Editable s) {
                // 驗證輸入
                btnConfirm.setEnabled(isFormFilled());
                // 顯示與隱藏右側image
                if (s.length() > 0) {
                    mClosePwd.setVisibility(View.VISIBLE);
                } else {
                    mClosePwd.setVisibility(View.INVISIBLE);
                }
            }
        });
        cpwd.addTextChangedListener(new SimpleTextWatcher() {
            @Override
            public void onAfterTextChanged(Editable s) {
                // 驗證輸入
                btnConfirm.setEnabled(isFormFilled());
                // 顯示與隱藏右側image
                if (s.length() > 0) {
                    mCloseCpwd.setVisibility(View.VISIBLE);
                } else {
                    mCloseCpwd.setVisibility(View.INVISIBLE);
                }
            }
        });

        ClearButtonHelper.bindFocusVisibility(account, mCloseAccount);
        ClearButtonHelper.bindFocusVisibility(code, mCloseCode);
        ClearButtonHelper.bindFocusVisibility(pwd, mClosePwd);
        ClearButtonHelper.bindFocusVisibility(cpwd, mCloseCpwd);

        btnConfirm.setOnClickListener(view -> onConfirmClick(view));//重置密码
        timerDown.setOnClickListener(view -> onSendCodeClick(view)); //获取验证码

    }

    private void clearCode(View view) {
        code.setText("");
    }

    private void clearPassword(View view) {
        pwd.setText("");
    }

    private void clearConfirmPassword(View view) {
        cpwd.setText("");
    }

    private void onBackClick(View view) {
        onBackPressed();
    }

    private void onConfirmClick(View view) {
        if (validateInputs()) {
            submitReset();
        }
    }

    private void onSendCodeClick(View view) {
        checkAccountAndSend();
    }

    /**
     * Returns true only when none of the four fields is empty according to isEditTextEmpty. Length
     * and matching rules are left to validateInputs at tap time.
     */
    private boolean isFormFilled() {
        if (isEditTextEmpty(account)) {
            return false;
        }
        if (isEditTextEmpty(code)) {
            return false;
        }
        if (isEditTextEmpty(pwd)) {
            return false;
        }
        if (isEditTextEmpty(cpwd)) {
            return false;
        }
        return true;
    }


    private boolean validateInputs() {
        // An empty smsId means no code has been sent successfully yet, so the reset is refused
        // before any password checks.
        if (TextUtils.isEmpty(smsId)) {
            showToast(R.string.register_verification_code);
            return false;
        }
        String pwd1 = getTextTrimmed(pwd);
        String confirmPwd = getTextTrimmed(cpwd);
        // Passwords are compared after trimming. For example, "12345" fails at 5 characters, and
        // "123456" against "123457" fails the equality check.
        if (pwd1.length() < 6) {
            showToast(R.string.register_phone_pwd_er);
            return false;
        }
        if (!pwd1.equals(confirmPwd)) {
            showToast(R.string.register_phone_pwd_not_same);
            return false;
        }
        return true;
    }

    private void checkAccountAndSend() {
        // Only emptiness of the trimmed account is checked here. The phone or email choice happens
        // later, when the captcha dialog is confirmed.
        String value = account.getText().toString().trim();
        if (TextUtils.isEmpty(value)) {
            showToast(getString(R.string.forget_check_account));
            return;
        }
        fetchCaptcha(true);
    }

    /**
     * When show is false, as on a dialog refresh, the progress dialog is built but never
     * displayed, yet dismiss is still called on it. The same flag is passed on to
     * showCaptchaDialog.
     */
    private void fetchCaptcha(boolean show) {
        ProgressDialog.Builder builder = new ProgressDialog.Builder(this);
        builder.cancelTouchout(false);
        ProgressDialog progressDialog = builder.progress();
        if (show) {
            progressDialog.show();
        }
        AppRepository.getInstance()
                .getImageCode(getLangParams())
                .subscribe(new ResponseObserver<ImageCodeBean>(disposables) {
                    @Override
                    public void onSuccess(ImageCodeBean bean, String msg) {
                        progressDialog.dismiss();
                        showCaptchaDialog(bean, show);
                    }

                    @Override
                    public void onApiError(ApiError ex) {
                        progressDialog.dismiss();
                        showToast(ex.getMessage());
                    }
                });
    }

    private void showCaptchaDialog(ImageCodeBean bean, boolean showInput) {
        String imagestr = "";
        // A null bean leaves the image string empty and keeps the previous machine id.
        if (isNotNull(bean)) {
            imagestr = bean.getImagestr();
            mMachineId = bean.getMachineId();
        }
        // The dialog and its listener are built only once. Later calls reuse the dialog and load
        // the new image into it.
        if (codeDialog == null) {
            XySevDialog.Builder builder = new XySevDialog.Builder(this)
                    .title(getString(R.string.register_phone_input_pic_code))
                    .cancelTouchout(false)
                    .setActionListener(new XySevDialog.ActionListener() {
                        @Override
                        public void confirm(XySevDialog dialog, String value) {
                            LogUtils.log("code---" + value);
                            dialog.dismiss();
                            // 檢測帳號是否為空
                            if (isStringEmpty(getTextTrimmed(account))) {
                                showToast(R.string.forget_check_account);
                                return;
                            }
                            // 根據帳號來判斷是否為Email 還是電話
                            if (AccountValidator.isEmail(getTextTrimmed(account))) {
                                sendEmailCode(value);
                            } else {
                                sendPhoneCode(value);
                            }
                        }

                        @Override
                        public void cancel(XySevDialog dialog) {
                            dialog.dismiss();
                        }

                        @Override
                        public void empty(XySevDialog dialog) {
                            dialog.dismiss();
                            showToast(getString(R.string.register_phone_input_pic_code));
                        }

                        @Override
                        public void refresh(XySevDialog dialog) {
                            // Refresh fetches a new captcha without a progress dialog. The reused
                            // dialog then gets false passed to showInput.
                            fetchCaptcha(false);
                        }
                    });
            codeDialog = builder.createCodeDialog();
        }
        // showInput receives true for a request from the send button and false for a refresh.
        codeDialog.showInput(showInput);
        codeDialog.show();
        ImageLoader.loadBase64(imagestr, codeDialog.getImageView());
    }

    private void sendPhoneCode(String value) {

        String strAccount = account.getText().toString().trim();
        ProgressDialog.Builder builder = new ProgressDialog.Builder(this);
        builder.cancelTouchout(false);
        ProgressDialog progressDialog = builder.progress();
        progressDialog.show();
        HashMap<String, String> params = new HashMap<>();
        // The request carries the account as phone, mark "1", the captcha answer and its machine
        // id, plus the language parameters.
        params.put("phone", strAccount);
        params.put("mark", "1");
        params.put("randomPic", value);
        params.put("machineId", mMachineId);
        params.putAll(getLangParams());

        AppRepository.getInstance()
                .getPhoneCode(params)
                .subscribe(new ResponseObserver<CodeBean>(disposables) {
                    @Override
                    public void onSuccess(CodeBean bean, String msg) {
                        // smsId is stored before the countdown starts. Having it is what lets
                        // validateInputs accept the form.
                        smsId = bean.getSmsId();
                        progressDialog.dismiss();
                        startCountdown();
                        showToast(getString(R.string.safe_center_has_send_to) + strAccount);
                    }

                    @Override
                    public void onApiError(ApiError ex) {
                        progressDialog.dismiss();
                        showToast(ex.getMessage());
                    }
                });
    }


    private void sendEmailCode(String value) {

        String strAccount = account.getText().toString().trim();
        ProgressDialog.Builder builder = new ProgressDialog.Builder(this);
        builder.cancelTouchout(false);
        ProgressDialog progressDialog = builder.progress();
        progressDialog.show();
        HashMap<String, String> params = new HashMap<>();
        // Same as sendPhoneCode, but with the "email" key and the getEmailCode endpoint.
        params.put("email", strAccount);
        params.put("mark", "1");
        params.put("randomPic", value);
        params.put("machineId", mMachineId);

        params.putAll(getLangParams());
        // 发送邮箱验证码
        AppRepository.getInstance().getEmailCode(params)
                .subscribe(new ResponseObserver<CodeBean>(disposables) {
                    @Override
                    public void onSuccess(CodeBean bean, String msg) {
                        smsId = bean.getSmsId();
                        progressDialog.dismiss();
                        startCountdown();
                        showToast(getString(R.string.safe_center_has_send_to) + strAccount);
                    }

                    @Override
                    public void onApiError(ApiError ex) {
                        progressDialog.dismiss();
                        showToast(ex.getMessage());
                    }
                });

    }

    private void submitReset() {
        hideKeyboard();
        // Values are read trimmed, so the password sent is the same trimmed string that
        // validateInputs checked.
        String strAccount = account.getText().toString().trim();
        String codeStr = code.getText().toString().trim();
        String pwdStr = pwd.getText().toString().trim();
        ProgressDialog.Builder builder = new ProgressDialog.Builder(this);
        builder.cancelTouchout(false);
        ProgressDialog progressDialog = builder.progress();
        progressDialog.show();
        HashMap<String, String> param = new HashMap<String, String>();
        param.put("userName", strAccount);
        param.put("password", pwdStr);
        // smsId ties the typed code to the send request that produced it.
        param.put("smsId", smsId);
        param.put("smsCode", codeStr);
        param.putAll(getLangParams());
        // 忘記密碼
        UserRepository.getInstance().forgetPassword(param)
                .subscribe(new BaseObserver<CodeBean>(disposables) {
                    @Override
                    public void onNext(CodeBean bean) {
                        onResetSuccess(bean);
                    }

                    public void onResetSuccess(CodeBean bean) {
                        progressDialog.dismiss();
                        showToast(getString(R.string.forget_ok_seeting));
                        // Returns the trimmed account under the "account" extra to the starting
                        // activity with RESULT_OK.
                        setResult(RESULT_OK,
                                new Intent().putExtra("account", getTextTrimmed(account)));
                        finish();
                    }

                    /**
                     * api错误
                     * @param ex
                     */
                    @Override
                    public void onApiError(ApiError ex) {
                        progressDialog.dismiss();
                        showToast(ex.getMessage());
                    }
                });


    }

    //--------------------------------- 发送验证码后倒计时60s ------------------------------
    public void startCountdown() {
        // interval emits 0, 1, 2, … once per second, the first one second after subscribing.
        // take(61) keeps 0..60 and map turns these into 60..0. So the button shows "60s" after one
        // second and "0s" after 61 seconds, then the stream completes.
        disposable = io.reactivex.Observable.interval(1L, TimeUnit.SECONDS) //0、1、2、3、4、5、6...每1秒发送事件
                .take(61L) //61个0、1、2、3、4、5、6、7...
                .map((io.reactivex.functions.Function<Long, Long>) timeCount -> 60L - timeCount)
                .subscribeOn(io.reactivex.schedulers.Schedulers.io())
                .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                .subscribe(
                        l -> onCountdownTick(l),//处理结果
                        throwable -> ignoreError(throwable),//抛出异常
                        () -> onCountdownComplete() //完成
                );
        // The subscription is also passed to addDisposable, alongside the disposable field.
        addDisposable(disposable);
    }

    private void onCountdownTick(Long l) {
        updateCountdown(l);

    }

    private void onCountdownComplete() {
        resetCountdownButton();
    }

    public void updateCountdown(long s) {
        // The button stays disabled while counting, so another code cannot be requested until the
        // countdown completes.
        timerDown.setEnabled(false);
        timerDown.setTextColor(Color.WHITE);
        timerDown.setText(s + "s");
    }

    public void resetCountdownButton() {
        // This runs on completion, when the subscription has already finished, so the dispose
        // guard does nothing then.
        cancelCountdown();
        timerDown.setEnabled(true);
        timerDown.setTextColor(Color.WHITE);
        timerDown.setText(getString(R.string.common_code_get));
    }

    public void cancelCountdown() {
        // The null and isDisposed checks let this run before any countdown has started and again
        // after one has ended.
        if (disposable != null && !disposable.isDisposed()) {
            disposable.dispose();
        }
    }

    private static void ignoreError(Throwable throwable) {
        // countdown errors are ignored
    }


    void initData() {
    }


}
