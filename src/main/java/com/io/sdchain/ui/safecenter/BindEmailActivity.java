/*
 * Lets a signed-in user bind a new email address through three requests: a captcha image is
 * fetched, the typed captcha and the email ask the server to mail a code, and then the code,
 * password and email are posted to bind the address. State passes between these steps through
 * fields. machineId comes from the captcha response and goes into the code request. codeBean comes
 * from the code response and supplies smsId to the bind request. disposable holds the 60-second
 * resend countdown. On success the stored user record gets the new email and the page closes with
 * RESULT_OK.
 */
package com.io.sdchain.ui.safecenter;

import io.reactivex.disposables.Disposable;
import io.reactivex.Observer;

import android.graphics.Color;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.text.method.DigitsKeyListener;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;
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
import com.io.sdchain.utils.NullSafeMap;
import com.io.sdchain.utils.UserStore;
import com.io.sdchain.widget.CustomEyesView;
import com.io.sdchain.widget.SimpleTextWatcher;
import com.xiey94.xydialog.dialog.ProgressDialog;
import com.xiey94.xydialog.dialog.XySevDialog;

import java.util.concurrent.TimeUnit;

/**
 * The email bind page
 */
public class BindEmailActivity extends BaseActivity {

	public TextView oldEmailView;
	public EditText emailInput, codeInput;
	public TextView timerView;
	public Button bindButton;
	RelativeLayout currentEmailLayout;
	/**
	 * Store read under the "userBean" key. user is the copy loaded at start, used to show the
	 * current email and to refuse sending a code to that same address.
	 */
	UserStore userStore;
	UserBean user;
	/**
	 * Result of the last successful code request. It stays null until a code has been sent, and
	 * bindEmail makes no request while it is null. A later success replaces it, so the newest
	 * smsId is the one bound.
	 */
	CodeBean codeBean;

	/**
	 * Built on the first captcha response and reused afterwards, so a refresh reloads the image
	 * into the same dialog instead of creating another.
	 */
	private XySevDialog imageCodeDialog;
	/**
	 * Countdown subscription, kept apart from disposables, so it ends either by running out or
	 * through cancelCountdown.
	 */
	private Disposable disposable;
	/**
	 * Id returned with each captcha image. Every refresh overwrites it, and the code request sends
	 * it so the typed captcha is matched with the image it was read from.
	 */
	private String machineId;

	private EditText passwordInput;
	private View emailClearLayout;
	private View codeClearLayout;
	private View passwordClearLayout;


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		setStatusBar();
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_bind_email);
		bindViews();
		// bindViews must run first. bindListeners and loadUserInfo use the view
		// fields it fills, and those fields are null until it runs.
		bindListeners();
		loadUserInfo();
	}


	/**
	 * Finds the views of the page
	 */
	void bindViews() {
		((TextView) findViewById(R.id.tv_title)).setText(R.string.safe_center_bind_email);
		emailInput = findViewById(R.id.email);
		codeInput = findViewById(R.id.code);
		timerView = findViewById(R.id.timerDown);
		bindButton = findViewById(R.id.emailBindBtn);
		oldEmailView = findViewById(R.id.oldEmail);
		currentEmailLayout = findViewById(R.id.rl_current_email);
		passwordInput = findViewById(R.id.et_login_password);
		CustomEyesView eyesView = findViewById(R.id.eyes_new_pwd_confirm);
		eyesView.bindEditText(passwordInput).setPasswordVisible(false);

		// 初始化清除按钮视图
		emailClearLayout = findViewById(R.id.lay_clos1);
		codeClearLayout = findViewById(R.id.lay_clos2);
		passwordClearLayout = findViewById(R.id.lay_clos3);
	}

	/**
	 * Sets up the click and input listeners
	 */
	void bindListeners() {
		findViewById(R.id.img_left).setOnClickListener(view -> onBackClick(view));

		findViewById(R.id.timerDown).setOnClickListener(view -> onSendCodeClick(view));
		findViewById(R.id.emailBindBtn).setOnClickListener(view -> onBindClick(view));

		emailInput.addTextChangedListener(new SimpleTextWatcher() {
			@Override
			public void onAfterTextChanged(Editable s) {
				// Each of the three watchers re-checks every field, so the bind button is enabled
				// only while email, code and password are all non-empty, whichever field changed
				// last.
				bindButton.setEnabled(isFormValid());
				if (s.length() > 0) {
					// INVISIBLE hides the clear button
					// but keeps its space in the layout, unlike GONE.
					emailClearLayout.setVisibility(View.VISIBLE);
				} else {
					emailClearLayout.setVisibility(View.INVISIBLE);
				}
			}
		});

		codeInput.addTextChangedListener(new SimpleTextWatcher() {
			@Override
			public void onAfterTextChanged(Editable s) {
				bindButton.setEnabled(isFormValid());
				if (s.length() > 0) {
					codeClearLayout.setVisibility(View.VISIBLE);
				} else {
					codeClearLayout.setVisibility(View.INVISIBLE);
				}
			}

		});

		passwordInput.addTextChangedListener(new SimpleTextWatcher() {
			@Override
			public void onAfterTextChanged(Editable s) {
				bindButton.setEnabled(isFormValid());
				if (s.length() > 0) {
					passwordClearLayout.setVisibility(View.VISIBLE);
				} else {
					passwordClearLayout.setVisibility(View.INVISIBLE);
				}
			}
		});

		emailClearLayout.setOnClickListener(view -> clearEmail(view));
		codeClearLayout.setOnClickListener(view -> clearCode(view));
		passwordClearLayout.setOnClickListener(view -> clearPassword(view));

		ClearButtonHelper.bindClearButton(emailInput, emailClearLayout);
		ClearButtonHelper.bindClearButton(codeInput, codeClearLayout);
		ClearButtonHelper.bindClearButton(passwordInput, passwordClearLayout);
	}


	private void onBackClick(View view) {
		onBackPressed();
	}

	/**
	 * Click the Send button to respond to the event
	 *
	 * @param view
	 */
	private void onSendCodeClick(View view) {
		// Legitimacy judgment email
		if (!AccountValidator.isEmail(getTextTrimmed(emailInput))) {
			showToast(getString(R.string.bind_email_email_input));
			return;
		}
		// An address equal to the one already bound gets the same toast as an invalid one. When no
		// user is stored, this check is skipped.
		if (isNotNull(user) && getTextTrimmed(emailInput).equals(user.getEmail())) {
			showToast(getString(R.string.bind_email_email_input));
			return;
		}
		// true shows the progress dialog while loading; the captcha dialog's refresh action passes
		// false instead.
		requestImageCode(true);
	}


	/**
	 * Callback of click binding button
	 *
	 * @param view
	 */
	private void onBindClick(View view) {
		bindEmail();
	}

	/**
	 * Click Clear Email button
	 *
	 * @param v
	 */
	private void clearEmail(View v) {
		emailInput.setText("");
	}

	/**
	 * Clear the verification code by clicking the Clear button
	 *
	 * @param v
	 */
	private void clearCode(View v) {
		codeInput.setText("");
	}

	/**
	 * Clear the password by clicking the Clear button
	 *
	 * @param v
	 */
	private void clearPassword(View v) {
		passwordInput.setText("");
	}

	/**
	 * The parameter passed is legal or not
	 */
	private boolean isFormValid() {
		// Only emptiness is checked here. Whether a code was actually sent is checked later in
		// bindEmail.
		if (isEditTextEmpty(emailInput)) {
			return false;
		}

		if (isEditTextEmpty(codeInput)) {
			return false;
		}

		if (isEditTextEmpty(passwordInput)) {
			return false;
		}

		return true;
	}

	/**
	 * Load user information
	 */
	void loadUserInfo() {
		userStore = new UserStore(BindEmailActivity.this);
		user = (UserBean) userStore.get("userBean");
		if (isNotNull(user) && isStringNotEmpty(user.getEmail())) {
			oldEmailView.setText(user.getEmail());
			currentEmailLayout.setVisibility(View.VISIBLE);
		} else {
			currentEmailLayout.setVisibility(View.GONE);
		}
		// Caps the code at 6 characters and accepts only characters listed in the keyts00001
		// resource.
		codeInput.setFilters(new InputFilter[]{new InputFilter.LengthFilter(6)});
		codeInput.setKeyListener(DigitsKeyListener.getInstance(getString(R.string.keyts00001)));
	}

	/**
	 * Request to bind your email
	 */
	void bindEmail() {
		hideKeyboard();
		// Covers a filled form where no code was ever sent successfully: a toast is shown and no
		// request is made.
		if (codeBean == null) {
			showToast("请获取验证码");
			return;
		}
		ProgressDialog.Builder builder = new ProgressDialog.Builder(this);
		builder.cancelTouchout(false);
		ProgressDialog progressDialog = builder.progress();
		NullSafeMap<String, String> params = new NullSafeMap<>();
		params.put("smsId", codeBean.getSmsId());
		params.put("smsCode", getTextTrimmed(codeInput));
		params.put("password", getTextTrimmed(passwordInput));
		params.put("email", getTextTrimmed(emailInput));
		params.putAll(getLangParams());
		progressDialog.show();
		AppRepository.getInstance().bindEmail(params)
			.subscribe(new BaseObserver<Object>(disposables) {
				@Override
				public void onNext(Object o) {
					progressDialog.dismiss();
					showToast(getString(R.string.bind_email_bind_ok));
					// Re-reads the stored user rather than using the field, sets the new email and
					// writes it back under the same key, so later reads of userBean see the
					// change.
					UserBean user = (UserBean) userStore.get("userBean");
					user.setEmail(getTextTrimmed(emailInput));
					userStore.put(user, "userBean");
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
	 * Request sending the email verification code
	 */
	void sendEmailCode(String code) {
		ProgressDialog.Builder builder = new ProgressDialog.Builder(this);
		builder.cancelTouchout(false);
		ProgressDialog progressDialog = builder.progress();
		NullSafeMap<String, String> params = new NullSafeMap<>();
		params.put("email", getTextTrimmed(emailInput));
		params.put("mark", "2");
		params.put("randomPic", code);
		// Pairs the typed captcha (randomPic) with the image most recently fetched.
		params.put("machineId", machineId);
		params.putAll(getLangParams());
		progressDialog.show();
		AppRepository.getInstance().getEmailCode(params)
			.subscribe(new ResponseObserver<CodeBean>(disposables) {
				@Override
				public void onSuccess(CodeBean data, String msg) {
					progressDialog.dismiss();
					showToast(getString(R.string.safe_center_has_send_to) + getTextTrimmed(emailInput));
					// Stored only on success; this is what later lets bindEmail proceed.
					codeBean = data;
				}

				@Override
				public void onApiError(ApiError error) {
					progressDialog.dismiss();
					showToast(error.getMessage());
					// Undoes the countdown started when the captcha was confirmed: the send button
					// is re-enabled and relabelled, then the ticking subscription is disposed so
					// it cannot overwrite the label.
					resetCountdown();
					cancelCountdown();
				}
			});
	}

	/**
	 * Gets the picture validation code
	 */
	void requestImageCode(boolean canShow) {
		ProgressDialog.Builder builder = new ProgressDialog.Builder(this);
		builder.cancelTouchout(false);
		ProgressDialog progressDialog = builder.progress();
		NullSafeMap<String, String> params = new NullSafeMap<>();
		params.putAll(getLangParams());
		if (canShow) {
			progressDialog.show();
		}
		AppRepository.getInstance().getImageCode(params)
			.subscribe(new ResponseObserver<ImageCodeBean>(disposables) {
				@Override
				public void onSuccess(ImageCodeBean data, String msg) {
					progressDialog.dismiss();
					// Stays empty when the response has no data, and machineId then keeps its
					// previous value.
					String baseImageCode = "";
					if (isNotNull(data)) {
						baseImageCode = data.getImagestr();
						machineId = data.getMachineId();
					}
					if (imageCodeDialog == null) {
						imageCodeDialog = new XySevDialog.Builder(BindEmailActivity.this).setActionListener(new XySevDialog.ActionListener() {
							@Override
							public void confirm(XySevDialog dialog, String content) {
								// The code request and the countdown start together, so counting
								// begins before the server answers; a failure resets it inside
								// sendEmailCode.
								sendEmailCode(content);
								startCountdown();
								dialog.dismiss();
							}

							@Override
							public void cancel(XySevDialog dialog) {
								dialog.dismiss();
							}

							@Override
							public void refresh(XySevDialog dialog) {
								// Reloads the image without a progress dialog; the success path
								// puts it into this same dialog.
								requestImageCode(false);
							}

							@Override
							public void empty(XySevDialog dialog) {
								dialog.dismiss();
								showToast(getString(R.string.bind_email_code_sms_pic_input));
							}
						}).createCodeDialog();
					}
					imageCodeDialog.showInput(canShow);
					imageCodeDialog.show();
					// The image goes into the dialog's own image view after show(); an empty
					// string is passed when the response had no data.
					ImageLoader.loadBase64(baseImageCode, imageCodeDialog.getImageView());
				}

				@Override
				public void onApiError(ApiError error) {
					progressDialog.dismiss();
					showToast(getString(R.string.bind_email_code_sms_pic_err_1));
				}
			});
	}

	/**
	 * Start count down
	 */
	public void startCountdown() {
		// interval emits 0, 1, 2 … once a second, and take(61) keeps 0..60. 60 - n turns these
		// into 60, 59 … 0, so the label reads 60s one second after the start and 0s at 61 seconds,
		// then onComplete restores the button. Ticks are observed on the main thread because they
		// update a view.
		io.reactivex.Observable.interval(1L, TimeUnit.SECONDS).take(61L).map((io.reactivex.functions.Function<Long, Long>) aLong -> 60 - aLong)
			.subscribeOn(io.reactivex.schedulers.Schedulers.io())
			.observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
			.subscribe(new Observer<Long>() {

				@Override
				public void onSubscribe(Disposable d) {
					// Saved so cancelCountdown can stop this run; a later startCountdown
					// overwrites it.
					disposable = d;
				}

				@Override
				public void onNext(Long aLong) {
					showCountdown(aLong);
				}

				@Override
				public void onError(Throwable e) {
				}

				@Override
				public void onComplete() {
					// Runs after the 0s tick and gives the button back its normal label and
					// enabled state.
					resetCountdown();
				}
			});
	}

	/**
	 * Show the countdown
	 */
	public void showCountdown(long count) {
		// Disabling the button blocks another send while the count runs.
		timerView.setEnabled(false);
		// Both the counting and reset states use the same
		// color.
		timerView.setTextColor(Color.WHITE);
		timerView.setText(count + "s");
	}

	/**
	 * Reset the countdown
	 */
	public void resetCountdown() {
		timerView.setEnabled(true);
		timerView.setTextColor(Color.WHITE);
		timerView.setText(getString(R.string.common_code_get));
	}

	/**
	 * Stop the countdown
	 */
	public void cancelCountdown() {
		// Does nothing when no countdown was started or it was already disposed.
		if (disposable != null && !disposable.isDisposed()) {
			disposable.dispose();
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Stops the countdown so its main-thread ticks no longer reach timerView after the page is
		// destroyed.
		cancelCountdown();
	}


}
