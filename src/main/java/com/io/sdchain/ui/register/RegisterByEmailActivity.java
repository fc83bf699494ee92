/*
 * Runs a sign-up screen where the user enters an email, a code mailed to that address, and a
 * password typed twice. Getting the code is a chain: tapping the timer checks the email, fetches
 * an image code and shows it in a reusable dialog, and the answer typed there is sent with the
 * stored machineId to request the email code. A successful send stores the returned smsId and
 * starts a 60-second countdown on the timer label. Text watchers and the agreement checkbox keep
 * the register button enabled only while all four fields hold text and the box is checked. On
 * click the inputs are validated, the register request carries email, password, smsId and code,
 * and success posts a sticky event with the email and closes the screen.
 */
package com.io.sdchain.ui.register;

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
import com.io.sdchain.common.Event;
import com.io.sdchain.common.ImageLoader;
import com.io.sdchain.net.api.AppRepository;
import com.io.sdchain.net.api.UserRepository;
import com.io.sdchain.net.callback.ApiError;
import com.io.sdchain.net.callback.BaseObserver;
import com.io.sdchain.net.callback.ResponseObserver;
import com.io.sdchain.net.model.CodeBean;
import com.io.sdchain.net.model.ImageCodeBean;
import com.io.sdchain.ui.webview.WebViewActivity;
import com.io.sdchain.utils.AccountValidator;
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

/**
 * 邮箱注册
 */
public class RegisterByEmailActivity extends BaseActivity {
	ImageView ivBack;
	TextView tvTitle;
	EditText etPassword;
	EditText etPasswordConfirm;
	TextView tvTimer;
	EditText etEmail;
	EditText etCode;
	private CustomCheckView checkView;
	private Button btnRegister;

	/**
	 * Mirrors the agreement checkbox; it is changed only through setAgreed, so the button state is
	 * recomputed at the same moment.
	 */
	private boolean agreed;

	private View clearEmailView;
	private View clearCodeView;
	private View clearPasswordView;
	private View clearPasswordConfirmView;

	/**
	 * Id returned by a successful email-code send; it stays null until then, which
	 * checkRegisterInput rejects, and a later send replaces it.
	 */
	private String smsId;

	/**
	 * Built on first use and then reused, so its action listener is attached only once.
	 */
	private XySevDialog imageCodeDialog;

	/**
	 * Set from each fetched image code and sent alongside the typed answer so the server can pair
	 * them; it keeps the previous value if a response has no data.
	 */
	private String machineId;
	/**
	 * Handle of the running countdown, disposed in onDestroy so ticks stop reaching the views
	 * after the screen is gone.
	 */
	private Disposable countdownDisposable;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		setStatusBar();
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_register_by_email);
		bindViews();
		bindListeners();
		initData();
	}

	void bindViews() {
		ivBack = findViewById(R.id.img_left);
		tvTitle = findViewById(R.id.tv_title);
		tvTitle.setText(R.string.register_title);
		etPassword = findViewById(R.id.et_psd);
		etPasswordConfirm = findViewById(R.id.et_psd_confirm);
		((CustomEyesView) findViewById(R.id.eyes_pwd_view)).bindEditText(etPassword).setPasswordVisible(false);
		((CustomEyesView) findViewById(R.id.eyes_pwd_view_confirm)).bindEditText(etPasswordConfirm).setPasswordVisible(false);
		tvTimer = findViewById(R.id.timerDown);
		etEmail = findViewById(R.id.et_email);
		etCode  = findViewById(R.id.et_code);

        checkView = findViewById(R.id.ccv_check);
		btnRegister = findViewById(R.id.btn_register);

		// Clear icons, one per field; the watchers below show each one only while its field has
		// text.
		clearEmailView = findViewById(R.id.lay_clos1);
		clearCodeView = findViewById(R.id.lay_clos2);
		clearPasswordView = findViewById(R.id.lay_clos3);
		clearPasswordConfirmView = findViewById(R.id.lay_clos4);
	}

	private void onBackClick(View view) {
		onBackPressed();
	}

	void bindListeners() {
		ivBack.setOnClickListener(this::onBackClick);

		findViewById(R.id.tv_register_by_phone).setOnClickListener(this::onRegisterByPhoneClick);
		findViewById(R.id.tv_agreement).setOnClickListener(this::onAgreementClick);
		findViewById(R.id.timerDown).setOnClickListener(this::onTimerClick);

		checkView.setOnCheckListener(this::setAgreed);

		// The four watchers all do the same two things: recompute whether register may be pressed,
		// and show the clear icon only for a non-empty field, using INVISIBLE so the icon keeps
		// its layout space.
		etEmail.addTextChangedListener(new SimpleTextWatcher() {
			@Override
			public void afterChanged(Editable s) {
				btnRegister.setEnabled(isRegisterEnabled());
				if (s.length() > 0) {
					clearEmailView.setVisibility(View.VISIBLE);
				} else {
					clearEmailView.setVisibility(View.INVISIBLE);
				}
			}
		});

		etCode.addTextChangedListener(new SimpleTextWatcher() {
			@Override
			public void afterChanged(Editable s) {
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
			public void afterChanged(Editable s) {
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
			public void afterChanged(Editable s) {
				btnRegister.setEnabled(isRegisterEnabled());
				if (s.length() > 0) {
					clearPasswordConfirmView.setVisibility(View.VISIBLE);
				} else {
					clearPasswordConfirmView.setVisibility(View.INVISIBLE);
				}
			}
		});

		btnRegister.setOnClickListener(this::onRegisterClick);
		// Clearing uses setText, which fires the field's watcher, so the button state and icon
		// update with no extra code.
		clearEmailView.setOnClickListener(this::clearEmail);
		clearCodeView.setOnClickListener(this::clearCode);
		clearPasswordView.setOnClickListener(this::clearPassword);
		clearPasswordConfirmView.setOnClickListener(this::clearPasswordConfirm);

		ClearButtonHelper.bindFocusVisibility(etEmail, clearEmailView);
		ClearButtonHelper.bindFocusVisibility(etCode, clearCodeView);
		ClearButtonHelper.bindFocusVisibility(etPassword, clearPasswordView);
		ClearButtonHelper.bindFocusVisibility(etPasswordConfirm, clearPasswordConfirmView);
	}

	void initData() {
	}

	private void onRegisterByPhoneClick(View view) {
		startActivity(new Intent(this, RegisterByPhoneActivity.class));
		// Finishing here replaces this screen with the phone sign-up screen instead of stacking
		// both.
		finish();
	}

	private void onAgreementClick(View view) {
	    String language = LanguageUtils.getLanguage(this);
	    String serviceAgreementUrl = "https://static.wallet-app.example/appstatic/serviceAgreement.html";
	    // Picks the agreement page for the app language; any language other than the three listed
	    // falls back to the same default page as "zh".
	    if ("en".equals(language)) {
	        serviceAgreementUrl = "https://static.wallet-app.example/appstatic/serviceAgreement_en.html";
        } else if ("zh_tw".equals(language)) {
	        serviceAgreementUrl = "https://static.wallet-app.example/appstatic/serviceAgreement_tc.html";
        } else if ("zh".equals(language)) {
	        serviceAgreementUrl = "https://static.wallet-app.example/appstatic/serviceAgreement.html";
        }

        startActivity(new Intent(this, WebViewActivity.class)
                .putExtra("title", getString(R.string.common_agreement))
                .putExtra("url", serviceAgreementUrl));
	}

	private void onTimerClick(View view) {
		requestEmailCode();
	}

	private void setAgreed(boolean agreed) {
		this.agreed = agreed;
		btnRegister.setEnabled(isRegisterEnabled());
	}

	private void onRegisterClick(View view) {
		if (checkRegisterInput()) {
			doRegister(getTextTrimmed(etEmail), getTextTrimmed(etPassword), smsId, getTextTrimmed(etCode), getTextTrimmed(etEmail));
		}
	}

	private void clearEmail(View v) {
		etEmail.setText("");
	}

	private void clearCode(View v) {
		etCode.setText("");
	}

	private void clearPassword(View v) {
		etPassword.setText("");
	}

	private void clearPasswordConfirm(View v) {
		etPasswordConfirm.setText("");
	}

	/**
	 * Checks only that each field is filled and the box is ticked; format, length and match are
	 * left to checkRegisterInput, so an enabled button can still end in a toast. Example: email
	 * "a", code "1", passwords "x" and "y" with the box checked enables the button, then the email
	 * check fails on click.
	 */
	private boolean isRegisterEnabled() {
		if (isEditTextEmpty(etEmail)) return false;

		if (isEditTextEmpty(etCode)) return false;

		if (isEditTextEmpty(etPassword)) return false;

		if (isEditTextEmpty(etPasswordConfirm)) return false;

		if (!agreed) return false;

		return true;
	}

	/**
	 * Checks run in a fixed order and the first failure shows its toast and stops, so only one
	 * message appears per click.
	 */
	private boolean checkRegisterInput() {
		if (!AccountValidator.isEmail(getTextTrimmed(etEmail))) {
			showToast(R.string.register_email_input);
			return false;
		}

		// An empty smsId means no code send has succeeded yet, even if the user typed something
		// into the code field.
		if (TextUtils.isEmpty(smsId)) {
			showToast(R.string.register_verification_code);
			return false;
		}

		// Length is counted after trimming: "  abc12 " has 5 characters and is rejected.
		if (getTextTrimmed(etPassword).length() < 6) {
			showToast(R.string.register_phone_pwd_er);
			return false;
		}

		// Both sides are trimmed, so trailing spaces on either do not cause a mismatch.
		if (!getTextTrimmed(etPassword).equals(getTextTrimmed(etPasswordConfirm))) {
			showToast(R.string.register_phone_pwd_not_same);
			return false;
		}

		return true;
	}

	private void doRegister(
            final String email, String password, String smsId, String smsCode, String inviteCode)
    {
		// The spinner cannot be dismissed by an outside touch; each of the two callbacks closes
		// it.
		ProgressDialog.Builder builder = new ProgressDialog.Builder(this);
		builder.cancelTouchout(false);
		final ProgressDialog progressDialog = builder.progress();
		progressDialog.show();
		hideKeyboard();

		// userName and email both carry the email; language params are added last, so a same-named
		// key from getLangParams would replace an earlier value.
		HashMap<String, String> params = new HashMap<>();
		params.put("userName", email);
		params.put("password", password);
		params.put("smsId", smsId);
		params.put("smsCode", smsCode);
		params.put("email", email);
		params.putAll(getLangParams());

		UserRepository.getInstance().register(params).subscribe(new BaseObserver<Object>(disposables) {
			@Override
			public void onSuccess(Object data) {
			    progressDialog.dismiss();
				// Sticky, so a subscriber that registers after this screen closes still receives
				// the email; the value is read from the field again, not from the email argument.
				EventBus.getDefault().postSticky(new Event(Event.EventType.REGISTBYPHONE, getTextTrimmed(etEmail)));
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
	 * Validates the address before any network call; an invalid email never reaches the image-code
	 * step.
	 */
	private void requestEmailCode() {
		String email = etEmail.getText().toString().trim();
		if (TextUtils.isEmpty(email) || !AccountValidator.isEmail(email)) {
			showToast(getString(R.string.register_email_input));
			return;
		}

        fetchImageCode(true);
    }

	/**
	 * showLoading is true when the timer starts the flow and false when the dialog asks for a new
	 * image; the same flag is passed on as showInput.
	 */
	private void fetchImageCode(boolean showLoading) {
		ProgressDialog.Builder builder = new ProgressDialog.Builder(this);
		builder.cancelTouchout(false);
		final ProgressDialog progressDialog = builder.progress();

		// The spinner is always built but shown only when requested; dismissing the unshown one in
		// the callbacks is harmless.
		if (showLoading) progressDialog.show();

		AppRepository.getInstance().getImageCode(getLangParams()).subscribe(new ResponseObserver<ImageCodeBean>(disposables) {
			@Override
			public void onSuccess(ImageCodeBean data, String msg) {
				progressDialog.dismiss();
				showImageCodeDialog(data, showLoading);
			}

			@Override
			public void onApiError(ApiError error) {
				progressDialog.dismiss();
				showToast(error.getMessage());
			}
		});
	}

	private void showImageCodeDialog(ImageCodeBean data, boolean showInput) {
        String image = "";
        // With no data the image stays empty and machineId keeps its earlier value.
        if (isNotNull(data)) {
            image = data.getImagestr();
            machineId = data.getMachineId();
        }

		if (imageCodeDialog == null) {
			XySevDialog.Builder builder = new XySevDialog.Builder(this);
			imageCodeDialog = builder.title(getString(R.string.register_phone_input_pic_code))
					.cancelTouchout(false)
					.setActionListener(new XySevDialog.ActionListener() {
						@Override
						public void confirm(XySevDialog dialog, String content) {
							// Dismisses first, then sends the typed text as the image-code answer
							// for the email request.
							dialog.dismiss();
							sendEmailCode(content);
						}

						@Override
						public void cancel(XySevDialog dialog) {
							dialog.dismiss();
						}

						@Override
						public void empty(XySevDialog dialog) {
							// The dialog closes on empty input, so the user must tap the timer
							// again to get a new image.
							dialog.dismiss();
							showToast(getString(R.string.register_phone_code_input));
						}

						@Override
						public void refresh(XySevDialog dialog) {
							// Fetches a new image without a spinner; the dialog is then shown
							// again with the new picture and a fresh machineId.
							fetchImageCode(false);
						}
					}).createCodeDialog();
		}

		imageCodeDialog.showInput(showInput);
		imageCodeDialog.show();

		// The image is loaded after show so it lands in the dialog's view even when the dialog was
		// just created.
		ImageLoader.loadBase64(image, imageCodeDialog.getImageView());
	}

	private void sendEmailCode(String randomPic) {
		// The email is read again at send time, so an edit made while the dialog was open is what
		// gets sent.
		final String email = etEmail.getText().toString().trim();

		ProgressDialog.Builder builder = new ProgressDialog.Builder(this);
		builder.cancelTouchout(false);
		final ProgressDialog progressDialog = builder.progress();
		progressDialog.show();

		HashMap<String, String> params = new HashMap<>();
		params.put("email", email);
		// Fixed value sent with every email-code request from this screen.
		params.put("mark", "0");
		params.put("randomPic", randomPic);
		params.put("machineId", machineId);
		params.putAll(getLangParams());

		AppRepository.getInstance().getEmailCode(params).subscribe(new ResponseObserver<CodeBean>(disposables) {
			@Override
			public void onSuccess(CodeBean data, String msg) {
				// smsId is stored before the countdown starts, so a register press right after the
				// toast already has it.
				smsId = data.getSmsId();
				progressDialog.dismiss();
				startCountdown();
				showToast(getString(R.string.safe_center_has_send_to) + email);
			}

			@Override
			public void onApiError(ApiError error) {
				progressDialog.dismiss();
				showToast(error.getMessage());
			}
		});
	}

	/**
	 * interval emits 0, 1, 2, ... with the first value after one second; take(61) keeps 0 through
	 * 60, the map turns these into 60 down to 0, and completion resets the label, so the timer
	 * stays disabled for about 61 seconds.
	 */
	public void startCountdown() {
		// one tick per second, counting 60 down to 0
		countdownDisposable = io.reactivex.Observable.interval(1L, TimeUnit.SECONDS)
				.take(61L)
				.map((io.reactivex.functions.Function<Long, Long>) RegisterByEmailActivity::toCountdownValue)
				.subscribeOn(io.reactivex.schedulers.Schedulers.io())
				.observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
				.subscribe(this::showCountdownTick, RegisterByEmailActivity::ignoreError, this::onCountdownFinished);
		addDisposable(countdownDisposable);
	}

	private static Long toCountdownValue(Long t) {
		// Equals 60 - t: t = 0 shows 60s, t = 60 shows 0s.
		return 59 - t + 1;
	}

	private void showCountdownTick(Long countDown) {
		showCountdown(countDown);
	}

	/**
	 * Countdown errors are dropped without touching the label.
	 */
	private static void ignoreError(Throwable err) {
	}

	private void onCountdownFinished() {
		resetCountdown();
	}

	public void showCountdown(long countDown) {
		// Disabling the label blocks new image-code and email-code requests while the countdown
		// runs.
		tvTimer.setEnabled(false);
		tvTimer.setTextColor(Color.WHITE);
		tvTimer.setText(countDown + "s");
	}

	public void resetCountdown() {
		// Runs when the countdown completes; it drops the finished handle and makes the label
		// tappable again with its default text.
		removeDisposable(countdownDisposable);
		tvTimer.setEnabled(true);
		tvTimer.setTextColor(Color.WHITE);
		tvTimer.setText(getString(R.string.common_code_get));
	}

	public void cancelCountdown() {
		// Guards the case where no code was ever sent and the case where the countdown already
		// finished or was disposed.
		if (countdownDisposable == null) return;
		if (countdownDisposable.isDisposed()) return;
		countdownDisposable.dispose();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		cancelCountdown();
	}
}
