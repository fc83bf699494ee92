/*
 * Screen that turns two-step (gauth) verification on or off for the stored user. Tapping the timer
 * text loads an image captcha into a dialog. Confirming it requests an SMS code or, when the user
 * name matches AccountValidator.isEmail, an email code, sending the captcha answer and machineId.
 * Once both fields have text, the bind button calls the disable request if the user already has
 * gauth and the enable request otherwise, passing the smsId from the stored CodeBean. On success
 * it saves the updated user and finishes with RESULT_OK. A 60-second countdown on the timer text,
 * together with canSendCode, blocks repeat sends.
 */
package com.io.sdchain.ui.safecenter;

import io.reactivex.disposables.Disposable;
import io.reactivex.Observer;

import android.graphics.Color;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.method.DigitsKeyListener;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.io.sdchain.R;
import com.io.sdchain.base.BaseActivity;
import com.io.sdchain.common.ImageLoader;
import com.io.sdchain.net.api.AppRepository;
import com.io.sdchain.net.callback.ApiError;
import com.io.sdchain.net.callback.BaseObserver;
import com.io.sdchain.net.callback.ResponseObserver;
import com.io.sdchain.net.model.CodeBean;
import com.io.sdchain.net.model.ImageCodeBean;
import com.io.sdchain.net.model.UserBean;
import com.io.sdchain.utils.AccountValidator;
import com.io.sdchain.utils.ClearButtonHelper;
import com.io.sdchain.utils.HashUtil;
import com.io.sdchain.utils.NullSafeMap;
import com.io.sdchain.utils.UserStore;
import com.io.sdchain.widget.SimpleTextWatcher;
import com.xiey94.xydialog.dialog.ProgressDialog;
import com.xiey94.xydialog.dialog.XySevDialog;

import java.util.concurrent.TimeUnit;

public class SafeVerifyActivity extends BaseActivity {
	/**
	 * Bound to the view with id phone, but its text is sent as gauthCode in both bind and unbind
	 * requests.
	 */
	public EditText gauthCodeEdit;
	public EditText codeEdit;
	public TextView timerText;
	public Button bindButton;
	
	UserStore userStore;
	UserBean userBean;
	/**
	 * Set only after a successful SMS or email code request, and replaced by each later one.
	 * onBindClick refuses to submit while it is null.
	 */
	CodeBean codeBean;
	private View gauthCodeClearLayout;
	private View codeClearLayout;
	/**
	 * Taken from the most recent captcha response and sent with the code request next to the
	 * captcha answer.
	 */
	private String machineId;
	/**
	 * Built on the first captcha success and then reused, so a refresh loads the new image into
	 * the dialog already on screen.
	 */
	private XySevDialog captchaDialog;

	/**
	 * Subscription of the running countdown. Each startCountdown replaces it, and cancelCountdown
	 * disposes it.
	 */
	private Disposable countdownDisposable;
	/**
	 * Guards sendSmsCode. It is cleared after a send and set again only in resetCountdown, so
	 * one request runs per countdown or failure.
	 */
	private boolean canSendCode = true;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		setStatusBar();
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_safe_verify);
		// bindViews must run first, because bindListeners and initData dereference the fields it
		// assigns.
		bindViews();
		bindListeners();
		initData();
	}

	private void bindViews() {
		((TextView) findViewById(R.id.tv_title)).setText(R.string.safe_center_safe_verify);
		gauthCodeEdit = findViewById(R.id.phone);
		codeEdit = findViewById(R.id.code);
		timerText = findViewById(R.id.timerDown);
		bindButton = findViewById(R.id.phoneBindBtn);
		gauthCodeEdit.setInputType(InputType.TYPE_CLASS_NUMBER);
		
		codeClearLayout = findViewById(R.id.lay_clos1);
		gauthCodeClearLayout = findViewById(R.id.lay_clos2);
	}
	
	private void onBackClick(View view) {
		onBackPressed();
	}

	private void bindListeners() {
		findViewById(R.id.img_left).setOnClickListener(this::onBackClick);
		findViewById(R.id.timerDown).setOnClickListener(this::onSendCodeClick);
		findViewById(R.id.phoneBindBtn).setOnClickListener(this::onBindClick);
		
		gauthCodeEdit.addTextChangedListener(new SimpleTextWatcher() {
			@Override
			public void onAfterTextChanged(Editable s) {
				// Each edit re-checks both fields. The clear control shows only while this field
				// has text.
				bindButton.setEnabled(isInputValid());
				if (s.length() > 0) {
					gauthCodeClearLayout.setVisibility(View.VISIBLE);
				}else {
					gauthCodeClearLayout.setVisibility(View.INVISIBLE);
				}
			}
		});
		
		codeEdit.addTextChangedListener(new SimpleTextWatcher() {
			@Override
			public void onAfterTextChanged(Editable s) {
				bindButton.setEnabled(isInputValid());
				if(s.length() > 0) {
					codeClearLayout.setVisibility(View.VISIBLE);
				}else {
					codeClearLayout.setVisibility(View.INVISIBLE);
				}
			}
		});
		
		codeClearLayout.setOnClickListener(this::clearCodeInput);
		gauthCodeClearLayout.setOnClickListener(this::clearGauthCodeInput);
		ClearButtonHelper.bindFocusVisibility(gauthCodeEdit, gauthCodeClearLayout);
		ClearButtonHelper.bindFocusVisibility(codeEdit, codeClearLayout);
		
	}

	private void onSendCodeClick(View view) {
		// 获取验证码
		fetchCaptcha(true);
	}
	
	/**
	 * codeBean stays null until a code was actually sent, so without one the user is asked for the
	 * verification code.
	 */
	private void onBindClick(View view) {
		// 点击绑定
		if (isNotNull(userBean) && isNotNull(codeBean)) {
			// Users who already have it enabled are sent down the unbind path. The Google code field's
			// text goes out as gauthCode.
			if (userBean.isUserGauth()) {
				// 解绑
				unbindGauth(codeBean.getSmsId(), getTextTrimmed(codeEdit),getTextTrimmed(gauthCodeEdit));
			} else {
				// 绑定
				bindGauth(codeBean.getSmsId(), getTextTrimmed(codeEdit), getTextTrimmed(gauthCodeEdit));
			}
		} else {
			showToast(getString(R.string.register_verification_code));
		}
	}
	
	private void clearCodeInput(View view) {
		codeEdit.setText("");
	}
	
	private void clearGauthCodeInput(View view) {
		gauthCodeEdit.setText("");
	}

	/**
	 * 获取图形验证码
	 */
	private void fetchCaptcha(boolean needDialog) {
		// needDialog is true for a tap on the timer and false for a refresh from the captcha
		// dialog. Only the tap shows the progress spinner, and the value is also passed to
		// showInput.
		final ProgressDialog.Builder dialog = new ProgressDialog.Builder(this);
		dialog.cancelTouchout(false);
		final ProgressDialog progressDialog = dialog.progress();
		NullSafeMap<String, String> params = new NullSafeMap<>();
		params.putAll(getLangParams());
		if (needDialog) {
			progressDialog.show();
		}
		AppRepository.getInstance().getImageCode(params)
				.subscribe(new ResponseObserver<ImageCodeBean>(disposables) {
					@Override
					public void onSuccess(ImageCodeBean result, String message) {
						progressDialog.dismiss();
						String imageStr = "";
						// With a null result the image string stays empty and the previous
						// machineId is kept.
						if (isNotNull(result)) {
							imageStr = result.getImagestr();
							machineId = result.getMachineId();
						}
						
						if (captchaDialog == null) {
							captchaDialog = new XySevDialog.Builder(SafeVerifyActivity.this)
									.setActionListener(new XySevDialog.ActionListener() {
										@Override
										public void confirm(XySevDialog dialog, String code) {
											// 点击发送短信
											sendSmsCode(code);
											// 发送短信之后开始倒计时
											startCountdown();
											dialog.dismiss();
										}
										
										@Override
										public void cancel(XySevDialog dialog) {
											dialog.dismiss();
										}
										
										@Override
										public void empty(XySevDialog dialog) {
											dialog.dismiss();
											showToast(getString(R.string.bind_email_code_sms_pic_input));
										}
										
										@Override
										public void refresh(XySevDialog dialog) {
											// The dialog is already non-null, so the refresh only
											// reloads the image into it.
											fetchCaptcha(false);
										}
									})
									.createCodeDialog();
						}
						captchaDialog.showInput(needDialog);
						captchaDialog.show();
						// 展示图形验证码
						ImageLoader.loadBase64(imageStr, captchaDialog.getImageView());
					}
					
					@Override
					public void onApiError(ApiError error) {
						progressDialog.dismiss();
						showToast(getString(R.string.bind_email_code_sms_pic_err_1));
					}
				});
	}
	
	/**
	 * mark is "6" for a user without gauth (binding) and "7" for one with it (unbinding). With a
	 * null user or empty user name nothing is sent and canSendCode stays true.
	 */
	private void sendSmsCode(String randomPic) {
		if (canSendCode) {
			String mark = "6";
			if (isNotNull(userBean) && userBean.isUserGauth()) {
				mark = "7";
			}
			if (isNotNull(userBean) && isStringNotEmpty(userBean.getUserName())) {
				if(AccountValidator.isEmail(userBean.getUserName()))
				{
					//邮箱验证码
					sendEmailCode(userBean.getUserName(), mark, HashUtil.hash(mark), randomPic);
				}else {
					//手机号验证码
					sendPhoneCode(userBean.getPhone(), mark, HashUtil.hash(userBean.getPhone()), userBean.getAreaCode(), randomPic);
				}
				// Set when the request starts, not when it succeeds. A failure restores it through
				// resetCountdown.
				canSendCode = false;
			}
		}
	}
	
	/**
	 * Only emptiness is checked. Lengths are bounded by the filters set in initData.
	 */
	private boolean isInputValid() {
		if (isEditTextEmpty(codeEdit)) {
			return false;
		}
		if (isEditTextEmpty(gauthCodeEdit)) {
			return false;
		}
		return true;
	}

	private void initData() {
		userStore = new UserStore(this);
		// userBean is null when nothing was stored under "userBean"; the bind click then falls to
		// the toast branch.
		userBean = (UserBean) userStore.get("userBean");

		// Starts disabled because the watchers only run once text changes.
		bindButton.setEnabled(false);
		// The code field is capped at 6 characters and the Google code field at 11. Both accept only the
		// characters in that string resource.
		codeEdit.setFilters(new InputFilter[]{new InputFilter.LengthFilter(6)});
		codeEdit.setKeyListener(DigitsKeyListener.getInstance(getString(R.string.keyts00001)));
		gauthCodeEdit.setFilters(new InputFilter[]{new InputFilter.LengthFilter(11)});
		gauthCodeEdit.setKeyListener(DigitsKeyListener.getInstance(getString(R.string.keyts00001)));

	}
	
	/**
	 * On success a fresh 60-second countdown starts and the returned CodeBean is kept for the bind
	 * or unbind request. On failure the server message is shown, resetCountdown re-enables
	 * sending, and cancelCountdown stops the countdown begun at captcha confirm.
	 */
	void sendPhoneCode(String phone, String mark, String smsHash, String area, String randomPic) {
		final ProgressDialog.Builder dialog = new ProgressDialog.Builder(this);
		dialog.cancelTouchout(false);
		final ProgressDialog progressDialog = dialog.progress();
		NullSafeMap<String, String> params = new NullSafeMap<>();
		params.put("phone", phone);
		params.put("mark", mark);
		params.put("area", area);
		params.put("randomPic", randomPic);
		params.put("machineId", machineId);
		params.putAll(getLangParams());

		progressDialog.show();
		AppRepository.getInstance().getPhoneCode(params)
				.subscribe(new ResponseObserver<CodeBean>(disposables) {
					@Override
					public void onSuccess(CodeBean result, String message) {
						progressDialog.dismiss();
						startCountdown();
						showToast(getString(R.string.safe_center_has_send_to) + phone);
						codeBean = result;
					}

					@Override
					public void onApiError(ApiError error) {
						progressDialog.dismiss();
						showToast(error.getMessage());
						resetCountdown();
						cancelCountdown();
					}
				});
	}
	
	/**
	 * Same flow as sendPhoneCode, but sent with the email key and without an area.
	 */
	void sendEmailCode(String email,String mark, String smsHash, String randomPic) {
		final ProgressDialog.Builder dialog = new ProgressDialog.Builder(this);
		dialog.cancelTouchout(false);
		final ProgressDialog progressDialog = dialog.progress();
		NullSafeMap<String, String> params = new NullSafeMap<>();
		params.put("email", email);
		params.put("mark", mark);
		params.put("randomPic", randomPic);
		params.put("machineId", machineId);
		params.putAll(getLangParams());

		progressDialog.show();
		AppRepository.getInstance().getEmailCode(params)
				.subscribe(new ResponseObserver<CodeBean>(disposables) {
					@Override
					public void onSuccess(CodeBean result, String message) {
						progressDialog.dismiss();
						startCountdown();
						showToast(getString(R.string.safe_center_has_send_to) + email);
						codeBean = result;
					}

					@Override
					public void onApiError(ApiError error) {
						progressDialog.dismiss();
						showToast(error.getMessage());
						resetCountdown();
						cancelCountdown();
					}
				});
	}

	/**
	 * On success the stored user is saved with gauth true, so the next visit takes the unbind
	 * path. On failure only the message is shown and both fields keep their text for a retry.
	 */
	void bindGauth(String smsId, String smsCode, String gauthCode) {
		final ProgressDialog.Builder dialog = new ProgressDialog.Builder(this);
		dialog.cancelTouchout(false);
		final ProgressDialog progressDialog = dialog.progress();
		NullSafeMap<String, String> params = new NullSafeMap<>();
		params.put("smsId", smsId);
		params.put("smsCode", smsCode);
		params.put("gauthCode", gauthCode);
		params.putAll(getLangParams());

		hideKeyboard();
		progressDialog.show();
		AppRepository.getInstance().enableGoogleAuth(params)
				.subscribe(new BaseObserver<Object>(disposables) {
					@Override
					public void onNext(Object result) {
						progressDialog.dismiss();
						userBean.setUserGauth(true);
						userStore.put(userBean, "userBean");
						setResult(RESULT_OK);
						finish();
					}

					@Override
					public void onApiError(ApiError error) {
						progressDialog.dismiss();
						showToast(error.getMessage());
					}
				});
	}
	
	/**
	 * 解绑两步验证
	 */
	void unbindGauth(String smsId, String smsCode, String gauthCode) {
		final ProgressDialog.Builder dialog = new ProgressDialog.Builder(this);
		dialog.cancelTouchout(false);
		final ProgressDialog progressDialog = dialog.progress();
		NullSafeMap<String, String> params = new NullSafeMap<>();
		params.put("smsId", smsId);
		params.put("smsCode", smsCode);
		params.put("gauthCode", gauthCode);
		params.putAll(getLangParams());

		hideKeyboard();
		progressDialog.show();
		AppRepository.getInstance().disableGoogleAuth(params)
				.subscribe(new BaseObserver<Object>(disposables) {
					@Override
					public void onNext(Object result) {
						progressDialog.dismiss();
						showToast(R.string.safe_center_unbind_close);
						userBean.setUserGauth(false);
						userStore.put(userBean, "userBean");
						setResult(RESULT_OK);
						finish();
					}

					@Override
					public void onApiError(ApiError error) {
						progressDialog.dismiss();
						showToast(error.getMessage());
					}
				});
	}

	// 60s倒计时
	public void startCountdown() {
		// A countdown still running (the one started on confirming the captcha) is stopped first.
		cancelCountdown();
		// interval emits 0, 1, 2, … one second apart, starting after the first second. take(61)
		// keeps 0 to 60, and the map turns them into 60 down to 0. So the text reads 60s one
		// second after the start, 0s at 61 seconds, and then onComplete restores the button. Ticks
		// are produced on the io scheduler and delivered on the main thread so they can touch
		// views.
		io.reactivex.Observable
				.interval(1L, TimeUnit.SECONDS)
				.take(61L)
				.map((io.reactivex.functions.Function<Long, Long>) aLong ->
						60L - aLong)
				.subscribeOn(io.reactivex.schedulers.Schedulers.io())
				.observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
				.subscribe(new Observer() {
					@Override
					public void onSubscribe(Disposable d) {
						// Kept so cancelCountdown and onDestroy can stop the ticks.
						countdownDisposable = d;
					}

					@Override
					public void onNext(Object t) {
						onTick((Long) t);
					}

					public void onTick(Long aLong) {
						showCountdown(aLong);
					}

					@Override
					public void onError(Throwable e) {

					}

					@Override
					public void onComplete() {
						resetCountdown();
					}
				});
	}

	public void showCountdown(long seconds) {
		// Disabling the timer text keeps its click handler from fetching another captcha while the
		// count runs.
		timerText.setEnabled(false);
		timerText.setTextColor(getResources().getColor(R.color.theme_btn_unpressed));
		timerText.setText(seconds + "s");
	}


	public void resetCountdown() {
		timerText.setEnabled(true);
		timerText.setTextColor(Color.WHITE);
		timerText.setText(getString(R.string.common_code_get));
		// This is the only place that re-allows sendSmsCode. It runs when the count finishes or a
		// code request fails.
		canSendCode = true;
	}

	public void cancelCountdown() {
		// Does nothing when no countdown has started or it already ended. Disposing also skips
		// onComplete, so the timer text is not reset by this call.
		if (countdownDisposable != null && !countdownDisposable.isDisposed()) {
			countdownDisposable.dispose();
		}
	}


	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Stops further ticks so they no longer update views of a destroyed activity.
		cancelCountdown();
	}
}
