/*
 * A phone-number sign-up screen that takes the user through an image captcha and an SMS code
 * before sending the registration request. Tapping the timer label fetches a captcha image;
 * confirming the typed captcha sends an SMS request, and success stores the returned smsId and
 * starts a 60-second countdown on the label. The register button is enabled only while all four
 * inputs are non-empty and the agreement box is checked. A click still has to pass
 * checkRegisterInput before doRegister sends the request; on success the screen posts the phone on
 * EventBus and closes. The country code, captcha machineId and smsId are fields shared across
 * these steps, so their order matters.
 */
package com.io.sdchain.ui.register;

import android.app.Activity;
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
import com.io.sdchain.common.Event;
import com.io.sdchain.common.ImageLoader;
import com.io.sdchain.base.BaseActivity;
import com.io.sdchain.net.api.AppRepository;
import com.io.sdchain.net.api.UserRepository;
import com.io.sdchain.net.callback.ApiError;
import com.io.sdchain.net.callback.BaseObserver;
import com.io.sdchain.net.callback.ResponseObserver;
import com.io.sdchain.net.model.CodeBean;
import com.io.sdchain.net.model.CountryBean;
import com.io.sdchain.net.model.ImageCodeBean;
import com.io.sdchain.ui.country.CountryActivity;
import com.io.sdchain.ui.webview.WebViewActivity;
import com.io.sdchain.utils.ClearButtonHelper;
import com.io.sdchain.utils.LanguageUtils;
import com.io.sdchain.widget.CustomCheckView;
import com.io.sdchain.widget.CustomEyesView;
import com.io.sdchain.widget.SimpleTextWatcher;
import com.xiey94.xydialog.dialog.ProgressDialog;
import com.xiey94.xydialog.dialog.XySevDialog;

import java.util.HashMap;
import java.util.concurrent.TimeUnit;

import org.greenrobot.eventbus.EventBus;

public class RegisterByPhoneActivity extends BaseActivity {
    ImageView ivBack;
    TextView tvTitle;
    EditText etPassword;
    EditText etPasswordConfirm;
    private CustomCheckView checkView;
    private Button btnRegister;
    TextView tvCountryCode;
    TextView tvTimer;
    EditText etPhone;
    EditText etCode;
    private View clearPhoneView;
    private View clearCodeView;
    private View clearPasswordView;
    private View clearPasswordConfirmView;
    /**
     * Sent without a plus sign as "area" in both the SMS and the registration request; only a
     * country picker result changes it.
     */
    private String countryCode = "86";
    /**
     * Taken from the latest captcha response and sent with the SMS request, so each captcha
     * refresh replaces it.
     */
    private String machineId;
    /**
     * Stays null until an SMS request succeeds, and checkRegisterInput refuses to register while
     * it is empty. Sending again replaces it.
     */
    private String smsId;
    private io.reactivex.disposables.Disposable countdownSubscription;
    /**
     * Built on first use and then reused, so its action listener is attached only once.
     */
    private XySevDialog imageCodeDialog;
    /**
     * Starts false, so the register button stays disabled until the check view reports a change.
     */
    private boolean agreed;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        setStatusBar();
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_register_by_phone);
        // Binds every view field; it must follow setContentView and come before bindListeners,
        // which uses those fields.
        bindViews();
        bindListeners();
        initData();
    }


    /**
     * Both password fields start with their text hidden.
     */
    void bindViews() {
        ivBack = findViewById(R.id.img_left);
        tvTitle = findViewById(R.id.tv_title);
        tvTitle.setText(R.string.register_title);
        etPassword = findViewById(R.id.et_psd);
        etPasswordConfirm = findViewById(R.id.et_psd_confirm);
        ((CustomEyesView) findViewById(R.id.eyes_pwd_view))
                .bindEditText(etPassword).setPasswordVisible(false);
        ((CustomEyesView) findViewById(R.id.eyes_pwd_view_confirm))
                .bindEditText(etPasswordConfirm).setPasswordVisible(false);

        tvCountryCode = findViewById(R.id.tv_country_code);
        tvTimer = findViewById(R.id.timerDown);
        etPhone = findViewById(R.id.et_phone);
        etCode = findViewById(R.id.et_code);
        checkView = findViewById(R.id.ccv_check);
        btnRegister = findViewById(R.id.btn_register);
        clearPhoneView = findViewById(R.id.lay_clos1);
        clearCodeView = findViewById(R.id.lay_clos2);
        clearPasswordView = findViewById(R.id.lay_clos3);
        clearPasswordConfirmView = findViewById(R.id.lay_clos4);
    }

    void initData() {
    }

    void bindListeners() {
        //返回
        ivBack.setOnClickListener(this::onBackClick);
        //使用邮箱注册
        findViewById(R.id.tv_register_by_email).setOnClickListener(this::onRegisterByEmailClick);
        //服务协议
        findViewById(R.id.tv_agreement).setOnClickListener(this::onAgreementClick);
        //选择国家地区
        findViewById(R.id.tv_country_code).setOnClickListener(this::onCountryClick);
        //获取验证码
        findViewById(R.id.timerDown).setOnClickListener(this::onTimerClick);
        //阅读同意协议选择框
        checkView.setOnCheckListener(this::setAgreed);

        // The four watchers below share one pattern: every edit recomputes the register button
        // state and shows the field's clear view only while the field has text. INVISIBLE keeps
        // the view's layout space, so the fields do not shift.
        etPhone.addTextChangedListener(new SimpleTextWatcher() {
            @Override
            public void onAfterTextChanged(Editable s) {
                btnRegister.setEnabled(isRegisterEnabled());
                if (s.length() > 0) {
                    clearPhoneView.setVisibility(View.VISIBLE);
                } else {
                    clearPhoneView.setVisibility(View.INVISIBLE);
                }
            }
        });
        etCode.addTextChangedListener(new SimpleTextWatcher() {
            @Override
            public void onAfterTextChanged(Editable s) {
                btnRegister.setEnabled(isRegisterEnabled());
                if (s.length() > 0) {
                    clearCodeView.setVisibility(View.VISIBLE);
                } else {
                    clearCodeView.setVisibility(View.INVISIBLE);
                }
            }
        });
        etPassword.addTextChangedListener(new SimpleTextWatcher() {
            @Override
            public void onAfterTextChanged(Editable s) {
                btnRegister.setEnabled(isRegisterEnabled());
                if (s.length() > 0) {
                    clearPasswordView.setVisibility(View.VISIBLE);
                } else {
                    clearPasswordView.setVisibility(View.INVISIBLE);
                }
            }
        });
        etPasswordConfirm.addTextChangedListener(new SimpleTextWatcher() {
            @Override
            public void onAfterTextChanged(Editable s) {
                btnRegister.setEnabled(isRegisterEnabled());
                if (s.length() > 0) {
                    clearPasswordConfirmView.setVisibility(View.VISIBLE);
                } else {
                    clearPasswordConfirmView.setVisibility(View.INVISIBLE);
                }
            }
        });
        btnRegister.setOnClickListener(this::onRegisterClick);
        clearPhoneView.setOnClickListener(this::clearPhone);
        clearCodeView.setOnClickListener(this::clearCode);
        clearPasswordView.setOnClickListener(this::clearPassword);
        clearPasswordConfirmView.setOnClickListener(this::clearPasswordConfirm);
        ClearButtonHelper.bindFocusVisibility(etPhone, clearPhoneView);
        ClearButtonHelper.bindFocusVisibility(etCode, clearCodeView);
        ClearButtonHelper.bindFocusVisibility(etPassword, clearPasswordView);
        ClearButtonHelper.bindFocusVisibility(etPasswordConfirm, clearPasswordConfirmView);
    }

    private void onBackClick(View view) {
        onBackPressed();
    }

    /**
     * Finishing removes this screen from the back stack, so going back from the email screen does
     * not return here.
     */
    private void onRegisterByEmailClick(View view) {
        startActivity(new Intent(this, RegisterByEmailActivity.class));
        finish();
    }

    private void onAgreementClick(View view) {
        String lang = LanguageUtils.getLanguage(this);
        String url;
        // Any language other than "en" or "zh_tw" gets the default agreement page, the same one as
        // "zh".
        if ("en".equals(lang)) {
            url = "https://static.app.example/appstatic/serviceAgreement_en.html";
        } else if ("zh_tw".equals(lang)) {
            url = "https://static.app.example/appstatic/serviceAgreement_tc.html";
        } else if ("zh".equals(lang)) {
            url = "https://static.app.example/appstatic/serviceAgreement.html";
        } else {
            url = "https://static.app.example/appstatic/serviceAgreement.html";
        }
        startActivity(new Intent(this, WebViewActivity.class)
                .putExtra("title", getString(R.string.common_agreement))
                .putExtra("url", url));
    }

    private void onCountryClick(View view) {
        // 1912 must match the request code checked in onActivityResult; change both together.
        startActivityForResult(new Intent(this, CountryActivity.class), 1912);
    }

    private void onTimerClick(View view) {
        requestSmsCode();
    }

    /**
     * Recomputes the button state here because checking the box can be the last condition to be
     * met.
     */
    private void setAgreed(boolean agreed) {
        this.agreed = agreed;
        btnRegister.setEnabled(isRegisterEnabled());
    }

    //注册
    private void onRegisterClick(View view) {
        if (checkRegisterInput()) {
            // The trimmed phone text is passed both as the user name and as the phone.
            doRegister(getTextTrimmed(etPhone), getTextTrimmed(etPassword), smsId, getTextTrimmed(etCode), getTextTrimmed(etPhone), countryCode);
        }
    }

    private void clearPhone(View view) {
        etPhone.setText("");
    }

    private void clearCode(View view) {
        etCode.setText("");
    }

    private void clearPassword(View view) {
        etPassword.setText("");
    }

    private void clearPasswordConfirm(View view) {
        etPasswordConfirm.setText("");
    }

    /**
     * Checks only non-empty fields and agreement. For example, passwords "abc"/"abc" with
     * agreement still enable the button, but the click is then rejected by checkRegisterInput
     * because the length is 3.
     */
    private boolean isRegisterEnabled() {
        if (isEditTextEmpty(etPhone)) return false;
        if (isEditTextEmpty(etCode)) return false;
        if (isEditTextEmpty(etPassword)) return false;
        if (isEditTextEmpty(etPasswordConfirm)) return false;
        if (!agreed) return false;
        return true;
    }

    /**
     * The smsId check comes first, so a user who never requested a code gets that message even if
     * the passwords are also wrong. Length is measured after trimming: "  abcde  " counts as 5 and
     * fails.
     */
    private boolean checkRegisterInput() {
        if (TextUtils.isEmpty(smsId)) {
            showToast(R.string.register_verification_code);
            return false;
        } else if (getTextTrimmed(etPassword).length() < 6) {
            showToast(R.string.register_phone_pwd_er);
            return false;
        } else if (!getTextTrimmed(etPassword).equals(getTextTrimmed(etPasswordConfirm))) {
            showToast(R.string.register_phone_pwd_not_same);
            return false;
        }
        return true;
    }

    //注册
    private void doRegister(String userName, String password, String smsId, String smsCode, String phone, String area) {
        // The progress dialog is created per request and dismissed in both the success and the
        // error callback.
        ProgressDialog.Builder builder = new ProgressDialog.Builder(this);
        builder.cancelTouchout(false);
        ProgressDialog dialog = builder.progress();
        dialog.show();
        HashMap<String, String> params = new HashMap<>();
        params.put("userName", userName);
        params.put("password", password);
        params.put("smsId", smsId);
        params.put("smsCode", smsCode);
        // In the only call shown, userName is the trimmed phone text, so the "phone" key carries
        // that same value.
        params.put("phone", userName);
        params.put("area", area);
        hideKeyboard();
        // putAll replaces entries whose keys already exist, so language parameters win on any
        // clash with the keys above.
        params.putAll(getLangParams());
        // The observer gets the activity's disposables collection, so this request is gathered
        // with the screen's other subscriptions.
        UserRepository.getInstance().register(params).subscribe(new BaseObserver<Object>(disposables) {
            @Override
            public void onSuccess(Object o) {
                dialog.dismiss();
                // The phone is read from the field again when the response arrives, so the event
                // carries the field's text at that moment.
                EventBus.getDefault().post(new Event(Event.EventType.REGISTBYPHONE, getTextTrimmed(etPhone)));
                finish();
            }

            @Override
            public void onApiError(ApiError e) {
                dialog.dismiss();
                showToast(e.getMessage());
            }
        });

    }

    //获取短信验证码(图片验证码)
    private void requestSmsCode() {
        // Sending the SMS waits for the image captcha to be solved; this only starts that step.
        String phone = etPhone.getText().toString().trim();
        // Passing true shows the progress dialog and the captcha dialog's input.
        fetchImageCode(true);
    }


    //图片验证码
    private void fetchImageCode(boolean needShow) {
        // needShow is false when the captcha dialog asks for a refresh, so no progress dialog is
        // shown over it. The dialog is still dismissed on completion.
        ProgressDialog.Builder builder = new ProgressDialog.Builder(this);
        builder.cancelTouchout(false);
        ProgressDialog dialog = builder.progress();
        if (needShow) {
            dialog.show();
        }
        // On success the response goes to showImageCodeDialog. On error only a toast appears, and
        // machineId keeps its previous value.
        AppRepository.getInstance().getImageCode(getLangParams()).subscribe(new ResponseObserver<ImageCodeBean>(disposables) {
            @Override
            public void onSuccess(ImageCodeBean bean, String s) {
                dialog.dismiss();
                showImageCodeDialog(bean, needShow);
            }

            @Override
            public void onApiError(ApiError e) {
                dialog.dismiss();
                showToast(e.getMessage());
            }
        });
    }

    //显示图片验证码
    private void showImageCodeDialog(ImageCodeBean bean, boolean needShow) {
        String imagestr = "";
        // With a null response the image string stays empty and machineId is left unchanged.
        if (isNotNull(bean)) {
            imagestr = bean.getImagestr();
            machineId = bean.getMachineId();
        }
        if (imageCodeDialog == null) {
            imageCodeDialog = new XySevDialog.Builder(this)
                    .title(getString(R.string.register_phone_input_pic_code))
                    .cancelTouchout(true)
                    .setActionListener(new XySevDialog.ActionListener() {
                        @Override
                        public void confirm(XySevDialog dialog, String code) {
                            // The typed captcha goes straight to sendSmsCode together with the
                            // machineId stored above.
                            dialog.dismiss();
                            sendSmsCode(code);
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
                            // Comes back into this method through fetchImageCode and reuses the
                            // same dialog instance.
                            fetchImageCode(false);
                        }
                    })
                    .createCodeDialog();
        }
        imageCodeDialog.showInput(needShow);
        imageCodeDialog.show();
        // The image is loaded after show, into the image view of the reused dialog.
        ImageLoader.loadBase64(imagestr, imageCodeDialog.getImageView());
    }

    //发送短信验证码
    private void sendSmsCode(String randomPic) {
        // The phone is read when the captcha is confirmed, not when the timer was tapped, so edits
        // made in between are used.
        String phone = etPhone.getText().toString().trim();
        ProgressDialog.Builder builder = new ProgressDialog.Builder(this);
        builder.cancelTouchout(false);
        ProgressDialog dialog = builder.progress();
        dialog.show();
        HashMap<String, String> params = new HashMap<>();
        params.put("phone", phone);
        params.put("mark", "0");
        params.put("randomPic", randomPic);
        params.put("area", countryCode);
        params.put("machineId", machineId);
        params.putAll(getLangParams());
        AppRepository.getInstance().getPhoneCode(params).subscribe(new ResponseObserver<CodeBean>(disposables) {
            @Override
            public void onSuccess(CodeBean bean, String s) {
                // Stored before the countdown starts. On error smsId is left as before and no
                // countdown runs, so the label stays tappable.
                smsId = bean.getSmsId();
                dialog.dismiss();
                startCountdown();
                showToast(getString(R.string.safe_center_has_send_to) + phone);
            }

            @Override
            public void onApiError(ApiError e) {
                dialog.dismiss();
                showToast(e.getMessage());
            }
        });

    }

    //选择国家地区
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled pick or one with no data leaves countryCode and the label unchanged.
        if (requestCode == 1912 && resultCode == Activity.RESULT_OK && data != null) {
            CountryBean countryBean = (CountryBean) data.getSerializableExtra("area");
            countryCode = countryBean.getAreaCode();
            // The field keeps the bare code; only the label gets a plus, e.g. "44" is shown as
            // "+44".
            tvCountryCode.setText("+" + countryCode);
        }
    }

    /**
     * 开启倒计时
     */
    public void startCountdown() {
        // interval first emits 0 after one second, and take(61) keeps 0 to 60. The map turns these
        // into 60 down to 0, so the label reads "60s" one second after sending and "0s" about 61
        // seconds later, after which completion resets it.
        countdownSubscription = io.reactivex.Observable.interval(1L, TimeUnit.SECONDS)
                .take(61L)
                .map((io.reactivex.functions.Function<Long, Long>) RegisterByPhoneActivity::toCountdownValue)
                .subscribeOn(io.reactivex.schedulers.Schedulers.io())
                .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                .subscribe(this::showCountdownTick, RegisterByPhoneActivity::ignoreError, this::onCountdownFinished);
        // Registering the subscription lets it be disposed with the activity's other
        // subscriptions.
        addDisposable(countdownSubscription);
    }

    private static Long toCountdownValue(Long aLong) {
        // Turns the tick index into seconds left: tick 0 gives 60 and tick 60 gives 0.
        return 60L - aLong;
    }

    private void showCountdownTick(Long aLong) {
        showCountdown(aLong);
    }

    /**
     * Errors from the countdown stream are dropped, so the label is not reset through this path.
     */
    private static void ignoreError(Throwable throwable) {
    }

    private void onCountdownFinished() {
        resetCountdown();
    }

    /**
     * 显示倒计时剩余时间
     *
     * @param second 秒数
     */
    public void showCountdown(long second) {
        // Disabling the label blocks a new captcha or SMS request while the countdown runs.
        tvTimer.setEnabled(false);
        tvTimer.setTextColor(Color.WHITE);
        tvTimer.setText(second + "s");
    }

    /**
     * 倒计时结束，还原原状
     */
    public void resetCountdown() {
        // Removes the finished subscription from the activity's collection before the label
        // becomes usable again.
        removeDisposable(countdownSubscription);
        tvTimer.setEnabled(true);
        tvTimer.setTextColor(Color.WHITE);
        tvTimer.setText(getString(R.string.common_code_get));
    }

    /**
     * 取消订阅
     */
    public void cancelCountdown() {
        // Handles both a countdown that never started (null) and one that already completed and
        // was disposed.
        if (null != countdownSubscription && !countdownSubscription.isDisposed()) {
            countdownSubscription.dispose();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Stops pending ticks so they do not update views of the destroyed screen.
        cancelCountdown();
    }
}
