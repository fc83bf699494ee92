/*
 * Lets a signed-in user bind a new phone number with a calling code through three requests: a
 * captcha image, an SMS code, then the bind itself. areaCode starts at 86 and is replaced by the
 * stored user's code when one exists, or by the country picker's answer. It is sent with both the
 * SMS request and the bind request. machineId from the captcha response goes into the SMS request,
 * codeBean from the SMS response supplies smsId to the bind request, and the 60-second resend
 * countdown begins only after the SMS request succeeds. A successful bind writes the number into
 * the stored user and closes with RESULT_OK.
 */
package com.io.sdchain.ui.safecenter;

import io.reactivex.disposables.Disposable;
import io.reactivex.Observer;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextUtils;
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
import com.io.sdchain.net.model.CountryBean;
import com.io.sdchain.net.model.ImageCodeBean;
import com.io.sdchain.net.model.UserBean;
import com.io.sdchain.ui.country.CountryActivity;
import com.io.sdchain.utils.ClearButtonHelper;
import com.io.sdchain.utils.NullSafeMap;
import com.io.sdchain.utils.UserStore;
import com.io.sdchain.widget.CustomEyesView;
import com.io.sdchain.widget.SimpleTextWatcher;
import com.xiey94.xydialog.dialog.ProgressDialog;
import com.xiey94.xydialog.dialog.XySevDialog;

import java.util.concurrent.TimeUnit;

/**
 * Phone number binding pages
 */
public class BindPhoneActivity extends BaseActivity {

	private TextView currentPhoneView;
	public TextView countryView;
	public EditText phoneInput, codeInput, passwordInput;
	public TextView timerView;
	public Button bindButton;
	private RelativeLayout currentPhoneLayout;
	UserStore userStore;
	UserBean user;
	/**
	 * Result of the last successful SMS request, null until one succeeds. bindPhone makes no
	 * request without it or with an empty smsId.
	 */
	CodeBean codeBean;

	/**
	 * Built once on the first captcha response and reused by later refreshes.
	 */
	private XySevDialog imageCodeDialog;
	/**
	 * Countdown subscription, separate from disposables, and stopped through cancelCountdown.
	 */
	private Disposable disposable;
	/**
	 * Captcha id from the latest image, overwritten on each refresh and sent with the SMS request.
	 */
	private String machineId;
	/**
	 * Default calling code, shown as "+86" until initUserData or a country pick replaces it; sent
	 * as the area parameter.
	 */
	private String areaCode = "86";
	private View phoneClearLayout;
	private View codeClearLayout;
	private View passwordClearLayout;


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		setStatusBar();
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_bind_phone);
		// bindViews must run first. bindListeners and initUserData use the view
		// fields it fills.
		bindViews();
		bindListeners();
		initUserData();
	}


	/**
	 * Finds the views of the page
	 */
	void bindViews() {
		((TextView) findViewById(R.id.tv_title)).setText(R.string.safe_center_bind_phone);
		phoneInput = findViewById(R.id.phone);
		codeInput = findViewById(R.id.code);
		timerView = findViewById(R.id.timerDown);
		bindButton = findViewById(R.id.phoneBindBtn);
		countryView = findViewById(R.id.tv_country);
		passwordInput = findViewById(R.id.et_login_password);
		currentPhoneLayout = findViewById(R.id.rl_current_phone);
		currentPhoneView = findViewById(R.id.tv_current_phone);
		// Number input type; initUserData later adds the length and character limits.
		phoneInput.setInputType(InputType.TYPE_CLASS_NUMBER);

		CustomEyesView eyesView = findViewById(R.id.eyes_new_pwd_confirm);
		eyesView.bindEditText(passwordInput).setPasswordVisible(false);

		// 初始化清除按钮视图
		phoneClearLayout = findViewById(R.id.lay_clos1);
		codeClearLayout = findViewById(R.id.lay_clos2);
		passwordClearLayout = findViewById(R.id.lay_clos3);
	}

	/**
	 * Sets up the click and input listeners
	 */
	void bindListeners() {
		findViewById(R.id.img_left).setOnClickListener(view -> onBackClick(view));

		//设置控件监听器
		findViewById(R.id.timerDown).setOnClickListener(view -> onSendCodeClick(view));
		findViewById(R.id.phoneBindBtn).setOnClickListener(view -> onBindClick(view));
		findViewById(R.id.tv_country).setOnClickListener(view -> onCountryClick(view));

		phoneInput.addTextChangedListener(new SimpleTextWatcher() {
			@Override
			public void onAfterTextChanged(Editable s) {
				// Every watcher re-checks all three fields, so the button reflects the whole form,
				// not just the field that changed.
				bindButton.setEnabled(isFormValid());
				if (s.length() > 0) {
					// INVISIBLE hides the clear button
					// but keeps its space in the layout.
					phoneClearLayout.setVisibility(View.VISIBLE);
				} else {
					phoneClearLayout.setVisibility(View.INVISIBLE);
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

		phoneClearLayout.setOnClickListener(view -> clearPhone(view));
		codeClearLayout.setOnClickListener(view -> clearCode(view));
		passwordClearLayout.setOnClickListener(view -> clearPassword(view));

		ClearButtonHelper.bindClearButton(phoneInput, phoneClearLayout);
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
		// Legitimacy judgment mobile number
		if (TextUtils.isEmpty(getTextTrimmed(phoneInput))) {
			showToast(getString(R.string.bind_phone_input_1));
			return;
		}
		// Only emptiness is checked, not format. A number equal to the stored one is refused, and
		// the comparison ignores areaCode, so the same digits under another country are refused as
		// well.
		if (isNotNull(user) && getTextTrimmed(phoneInput).equals(user.getPhone())) {
			showToast(getString(R.string.bind_phone_err_1));
			return;
		}
		requestImageCode(true);
	}


	/**
	 * Callback of click binding button
	 *
	 * @param view
	 */
	private void onBindClick(View view) {
		bindPhone();
	}

	/**
	 * Click country callback
	 *
	 * @param v
	 */
	private void onCountryClick(View v) {
		Intent intent = new Intent(BindPhoneActivity.this, CountryActivity.class);
		// 547 is the request code onActivityResult checks to recognise the country picker's
		// answer.
		startActivityForResult(intent, 547);
	}

	/**
	 * Click Clear Mobile button
	 *
	 * @param v
	 */
	private void clearPhone(View v) {
		phoneInput.setText("");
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
		// Emptiness only. The presence of a sent code is checked in bindPhone.
		if (isEditTextEmpty(phoneInput)) {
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
	 * Initialize the user data
	 */
	private void initUserData() {
		userStore = new UserStore(BindPhoneActivity.this);
		user = (UserBean) userStore.get("userBean");
		if (isNotNull(user) && isStringNotEmpty(user.getPhone())) {
			currentPhoneView.setText(user.getPhone());
			currentPhoneLayout.setVisibility(View.VISIBLE);

		} else {
			currentPhoneLayout.setVisibility(View.GONE);
		}
		codeInput.setFilters(new InputFilter[]{new InputFilter.LengthFilter(6)});
		codeInput.setKeyListener(DigitsKeyListener.getInstance(getString(R.string.keyts00001)));
		// Limits the phone number to 11 characters, drawn from the same keyts00001 resource used
		// by the code field.
		phoneInput.setFilters(new InputFilter[]{new InputFilter.LengthFilter(11)});
		phoneInput.setKeyListener(DigitsKeyListener.getInstance(getString(R.string.keyts00001)));
		// A stored, non-empty area code overrides the default 86.
		if (isNotNull(user) && isStringNotEmpty(user.getAreaCode())) {
			areaCode = user.getAreaCode();
		}
		countryView.setText("+" + areaCode);
	}

	/**
	 * Request to bind phone
	 */
	public void bindPhone() {
		hideKeyboard();
		UserBean userBean = (UserBean) userStore.get("userBean");
		ProgressDialog.Builder builder = new ProgressDialog.Builder(this);
		builder.cancelTouchout(false);
		ProgressDialog progressDialog = builder.progress();
		NullSafeMap<String, String> params = new NullSafeMap<>();
		// Without a sent code or with an empty smsId, a toast is shown and no request is made; the
		// progress dialog built above is never shown on this path.
		if (codeBean == null || TextUtils.isEmpty(codeBean.getSmsId())) {
			showToast("请获取验证码");
			return;
		}
		params.put("smsId", codeBean.getSmsId());
		params.put("smsCode", getTextTrimmed(codeInput));
		params.put("password", getTextTrimmed(passwordInput));
		params.put("phone", getTextTrimmed(phoneInput));
		// The current areaCode goes with the number, so a country picked after the SMS was sent is
		// what gets bound.
		params.put("area", areaCode);
		params.putAll(getLangParams());
		progressDialog.show();
		AppRepository.getInstance().bindPhone(params)
			.subscribe(new BaseObserver<Object>(disposables) {
				@Override
				public void onNext(Object o) {
					progressDialog.dismiss();
					showToast(getString(R.string.safe_center_bind_ok));
					// Re-reads the stored user, sets the phone on it and writes it back under the
					// same key. The area code is not written to the record here.
					UserBean user = (UserBean) userStore.get("userBean");
					user.setPhone(getTextTrimmed(phoneInput));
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
	 * Request to send a short message
	 */
	void sendPhoneCode(String code) {
		ProgressDialog.Builder builder = new ProgressDialog.Builder(this);
		builder.cancelTouchout(false);
		ProgressDialog progressDialog = builder.progress();
		NullSafeMap<String, String> params = new NullSafeMap<>();
		params.put("phone", getTextTrimmed(phoneInput));
		params.put("mark", "2");
		params.put("randomPic", code);
		// Links the typed captcha (randomPic) to the image last fetched.
		params.put("machineId", machineId);
		params.put("area", areaCode);
		params.putAll(getLangParams());
		progressDialog.show();
		AppRepository.getInstance().getPhoneCode(params)
			.subscribe(new ResponseObserver<CodeBean>(disposables) {
				@Override
				public void onSuccess(CodeBean data, String msg) {
					progressDialog.dismiss();
					// The countdown starts only after the server accepted the request, so a failed
					// request leaves the send button usable.
					startCountdown();
					showToast(getString(R.string.safe_center_has_send_to) + getTextTrimmed(phoneInput));
					codeBean = data;
				}

				@Override
				public void onApiError(ApiError error) {
					progressDialog.dismiss();
					showToast(error.getMessage());
					// Re-enables and relabels the send button, then disposes any countdown
					// subscription still held.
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
					// Stays empty when the response has no data; machineId then keeps its earlier
					// value.
					String baseImageCode = "";
					if (isNotNull(data)) {
						baseImageCode = data.getImagestr();
						machineId = data.getMachineId();
					}
					if (imageCodeDialog == null) {
						imageCodeDialog = new XySevDialog.Builder(BindPhoneActivity.this).setActionListener(new XySevDialog.ActionListener() {
							@Override
							public void confirm(XySevDialog dialog, String content) {
								// Only the SMS request starts here; its success callback starts
								// the countdown.
								sendPhoneCode(content);
								dialog.dismiss();
							}

							@Override
							public void cancel(XySevDialog dialog) {
								dialog.dismiss();
							}

							@Override
							public void refresh(XySevDialog dialog) {
								// Refresh passes false, so no progress dialog is shown and the new
								// image is loaded into this same dialog.
								requestImageCode(false);
							}

							@Override
							public void empty(XySevDialog dialog) {
								dialog.dismiss();
								showToast(getString(R.string.bind_phone_code_sms_pic_input));
							}
						}).createCodeDialog();
					}
					imageCodeDialog.showInput(canShow);
					imageCodeDialog.show();
					// An empty string is passed when the response had no data.
					ImageLoader.loadBase64(baseImageCode, imageCodeDialog.getImageView());
				}

				@Override
				public void onApiError(ApiError error) {
					progressDialog.dismiss();
					showToast(getString(R.string.bind_phone_code_sms_pic_err_1));
				}
			});
	}

	/**
	 * Start count down
	 */
	public void startCountdown() {
		// 0 - 60
		io.reactivex.Observable.interval(1L, TimeUnit.SECONDS).take(61L).map((io.reactivex.functions.Function<Long, Long>) aLong -> 60 - aLong)
			.subscribeOn(io.reactivex.schedulers.Schedulers.io())
			.observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
			.subscribe(new Observer<Long>() {

				@Override
				public void onSubscribe(Disposable d) {
					disposable = d;
				}

				@Override
				public void onNext(Long aLong) {
					// Receives 60 down to 0, one value per second, on the main thread.
					showCountdown(aLong);
				}

				@Override
				public void onError(Throwable e) {
				}

				@Override
				public void onComplete() {
					// Runs after the 0s tick and gives the button back its label and enabled
					// state.
					resetCountdown();
				}
			});
	}

	/**
	 * Show the countdown
	 */
	public void showCountdown(long count) {
		// Disabled so another send cannot start while counting.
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
		// No effect when no countdown was started or it was already disposed.
		if (disposable != null && !disposable.isDisposed()) {
			disposable.dispose();
		}
	}

	/**
	 * Choose the nation's Callback result
	 *
	 * @param requestCode
	 * @param resultCode
	 * @param data
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Other request codes, or a cancelled pick, leave areaCode unchanged.
		if (requestCode == 547 && resultCode == RESULT_OK) {
			if (data != null) {
				// The picker returns a CountryBean under the "area" extra. Its code becomes
				// areaCode for later requests, and the whole bean is saved as "defaultCountry".
				CountryBean model = (CountryBean) data.getSerializableExtra("area");
				areaCode = model.getAreaCode();
				UserStore userStore = new UserStore(BindPhoneActivity.this);
				userStore.put(model, "defaultCountry");
				countryView.setText("+" + areaCode);
			}
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Ends the countdown so its main-thread ticks stop reaching timerView once the page is
		// gone.
		cancelCountdown();
	}
}
