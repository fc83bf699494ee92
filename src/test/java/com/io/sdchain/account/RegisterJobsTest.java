/*
 * Drives the register, country-picker, web-page and forgotten-password screens through their own
 * activities and checks what each one shows, toasts or starts next against the stub server. Each
 * test opens its activities itself. Results that an activity stack would deliver are handed back
 * with receiveResult, using the intent the calling screen started. Verification codes are read
 * back from the stub server, so each code step comes after requestCode or answerCaptcha has asked
 * for one. Sticky events are cleared after every test so one test's registration cannot reach
 * another test's login screens.
 */
package com.io.sdchain.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebSettings;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.io.sdchain.R;
import com.io.sdchain.net.model.UserBean;
import com.io.sdchain.testing.JobTest;
import com.io.sdchain.ui.about.AboutUsActivity;
import com.io.sdchain.ui.country.CountryActivity;
import com.io.sdchain.ui.forgetpwd.ForgetLoginPasswordActivity;
import com.io.sdchain.ui.login.LoginActivity;
import com.io.sdchain.ui.main.MainActivity;
import com.io.sdchain.ui.register.RegisterByEmailActivity;
import com.io.sdchain.ui.register.RegisterByPhoneActivity;
import com.io.sdchain.ui.webview.WebViewActivity;

import org.greenrobot.eventbus.EventBus;
import org.junit.After;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

/**
 * Account jobs 2 to 6: register by email and by phone (with the country picker), read the service
 * agreement and the user manual, and reset a forgotten login password.
 */
public class RegisterJobsTest extends JobTest {

    /**
     * A login screen made after registration still receives the new email, which points to a
     * sticky EventBus event; removing every sticky event after each test keeps that account out of
     * later tests.
     */
    @After
    public void dropRegisteredAccountEvent() {
        EventBus.getDefault().removeAllStickyEvents();
    }

    @Test
    public void registerByEmailThenLogIn() {
        LoginActivity login = open(LoginActivity.class);
        click(login, R.id.tv_regist);
        // The register screen is built from the very intent the login screen started, so any
        // extras the login screen put in it arrive as they would on a device.
        RegisterByEmailActivity register = open(RegisterByEmailActivity.class, started(login, RegisterByEmailActivity.class));
        String email = email();
        type(register, R.id.et_email, email);
        // The code exists on the stub server only once the screen has asked for it, so this call
        // must come before server.lastCode.
        requestCode(register, R.id.timerDown, email);
        type(register, R.id.et_code, server.lastCode(email));
        type(register, R.id.et_psd, PASSWORD);
        type(register, R.id.et_psd_confirm, PASSWORD);
        click(register, R.id.ccv_check);
        click(register, R.id.btn_register);
        // Registration answers asynchronously; the register screen finishing is the signal that
        // the server replied, so the checks below wait for it instead of running right after the
        // click.
        await("registered", register::isFinishing);

        // The login screen that started registration now holds the new email, although no activity
        // result was handed back to it.
        assertEquals(email, text(login, R.id.ed_user));
        assertEquals(email, text(open(LoginActivity.class), R.id.ed_user)); // also a login screen made later
        type(login, R.id.ed_psd, PASSWORD);
        click(login, R.id.btn_login);
        started(login, MainActivity.class);
        assertEquals(email, storedUser().getEmail());
    }

    @Test
    public void registerByPhoneWithAreaFromCountryPicker() {
        RegisterByEmailActivity byEmail = open(RegisterByEmailActivity.class);
        click(byEmail, R.id.tv_register_by_phone);
        RegisterByPhoneActivity register = open(RegisterByPhoneActivity.class, started(byEmail, RegisterByPhoneActivity.class));
        // Moving to phone registration finishes the email screen, so going back does not return to
        // it.
        assertTrue(byEmail.isFinishing());
        click(register, R.id.tv_country_code);
        Intent toCountry = started(register, CountryActivity.class);
        CountryActivity country = open(CountryActivity.class, toCountry);
        RecyclerView list = country.findViewById(R.id.recyclerFriend);
        // The picker fills its adapter asynchronously; the stub's list holds 16 countries.
        await("countries", () -> list.getAdapter().getItemCount() == 16);

        // The index bar shows the touched letter and brings its first country to the top
        View bar = country.findViewById(R.id.words);
        // The bar is treated as 27 equal slots, A to Z then #; "H" is slot index 7, so its middle
        // lies at 7.5/27 of the bar's height, and half the width keeps the touch inside the bar.
        MotionEvent touch = MotionEvent.obtain(0, SystemClock.uptimeMillis(), MotionEvent.ACTION_DOWN,
                bar.getWidth() / 2f, bar.getHeight() * 7.5f / 27, 0); // "H", the 8th of A-Z and #
        bar.dispatchTouchEvent(touch);
        // Checked before the looper runs: the hint hides on a real 500 ms timer
        assertEquals("H", text(country, R.id.tv));
        assertEquals(View.VISIBLE, country.findViewById(R.id.tv).getVisibility());
        // The scroll to the touched section is posted to the main looper, so the looper is idled
        // before the first visible row is read.
        ShadowLooper.idleMainLooper();
        assertEquals("Hong Kong", text(list.getChildAt(0), R.id.tv_name));
        // Hong Kong, the first "H" country, sits at adapter position 5, so five countries sort
        // before it in the full list.
        assertEquals(5, ((LinearLayoutManager) list.getLayoutManager()).findFirstVisibleItemPosition());

        // The filtered list is posted too, so the looper is idled before the rows are counted.
        type(country, R.id.friendAccount, "Ma");
        ShadowLooper.idleMainLooper();
        assertEquals(2, list.getAdapter().getItemCount()); // Macao, Malaysia
        type(country, R.id.friendAccount, "Hong");
        ShadowLooper.idleMainLooper();
        // Clicking a row sets the picker's result and finishes it; the result intent is then
        // passed to the register screen by hand.
        list.getChildAt(0).findViewById(R.id.item_layout).performClick();
        assertTrue(country.isFinishing());
        shadowOf(register).receiveResult(toCountry, Activity.RESULT_OK, shadowOf(country).getResultIntent());
        // The chosen area shows with a plus sign here, while the stored user's area code below has
        // the bare digits.
        assertEquals("+852", text(register, R.id.tv_country_code));

        String phone = phone();
        type(register, R.id.et_phone, phone);
        requestCode(register, R.id.timerDown, phone);
        type(register, R.id.et_code, server.lastCode(phone));
        type(register, R.id.et_psd, PASSWORD);
        type(register, R.id.et_psd_confirm, PASSWORD);
        click(register, R.id.ccv_check);
        click(register, R.id.btn_register);
        await("registered", register::isFinishing);

        // Logging in with the new phone stores its user, which is then read back to check the
        // phone and its area.
        logIn(phone, PASSWORD);
        UserBean user = storedUser();
        assertEquals(phone, user.getPhone());
        assertEquals("852", user.getAreaCode());
    }

    @Test
    public void registerChecksFieldsAndCodeBeforeCreatingTheAccount() {
        RegisterByEmailActivity register = open(RegisterByEmailActivity.class);
        type(register, R.id.et_email, "not-an-email");
        // An email in the wrong format is refused on the screen itself: a toast and no dialog, so
        // no captcha is shown and no code is requested.
        click(register, R.id.timerDown);
        assertEquals(app.getString(R.string.register_email_input), lastToast());
        assertNull(ShadowDialog.getLatestDialog());

        type(register, R.id.et_code, "123456");
        type(register, R.id.et_psd, "12345");
        type(register, R.id.et_psd_confirm, "12345");
        // With every field filled, the register button stays disabled until the agreement box is
        // checked.
        assertFalse(register.findViewById(R.id.btn_register).isEnabled());
        click(register, R.id.ccv_check);
        assertTrue(register.findViewById(R.id.btn_register).isEnabled());
        click(register, R.id.btn_register);
        // The email is checked first on register as well, ahead of the code and the passwords.
        assertEquals(app.getString(R.string.register_email_input), lastToast());

        String email = email();
        type(register, R.id.et_email, email);
        click(register, R.id.btn_register);
        // With a valid email but no code requested, the code toast appears even though the code
        // field already holds "123456".
        assertEquals(app.getString(R.string.register_verification_code), lastToast());
        requestCode(register, R.id.timerDown, email);
        click(register, R.id.btn_register);
        // Once a code has been requested, the five-character password "12345" is refused on the
        // screen before any call to the server.
        assertEquals(app.getString(R.string.register_phone_pwd_er), lastToast());
        type(register, R.id.et_psd, PASSWORD);
        type(register, R.id.et_psd_confirm, PASSWORD + "x");
        click(register, R.id.btn_register);
        assertEquals(app.getString(R.string.register_phone_pwd_not_same), lastToast());
        type(register, R.id.et_psd_confirm, PASSWORD);
        String code = server.lastCode(email);
        // The typed code always differs from the real one: "111111" if the real code is "000000",
        // otherwise "000000".
        type(register, R.id.et_code, code.equals("000000") ? "111111" : "000000");
        click(register, R.id.btn_register);
        // This refusal comes from the server, so the test waits for its literal text instead of
        // using a string resource.
        await("wrong code refused", () -> "Wrong or expired verification code".equals(lastToast()));
        // A refused code leaves the screen open so the user can correct it.
        assertFalse(register.isFinishing());

        // A phone that has an account gets no code
        String phone = newUser(phone());
        RegisterByPhoneActivity byPhone = open(RegisterByPhoneActivity.class);
        type(byPhone, R.id.et_phone, phone);
        answerCaptcha(byPhone, R.id.timerDown);
        await("registered phone refused", () -> "This account is already registered".equals(lastToast()));
        assertNull(server.lastCode(phone));
    }

    @Test
    public void agreementAndUserManualOpenInTheWebView() {
        RegisterByEmailActivity register = open(RegisterByEmailActivity.class);
        click(register, R.id.tv_agreement);
        WebViewActivity page = open(WebViewActivity.class, started(register, WebViewActivity.class));
        // The agreement opens in the shared web view with the agreement title and the page address
        // expected for this locale.
        assertEquals("https://static.wallet-app.example/appstatic/serviceAgreement_en.html", shadowOf(page.webView).getLastLoadedUrl());
        assertEquals(app.getString(R.string.common_agreement), text(page, R.id.tv_title));
        // Mixed content is never allowed, so a secure page cannot pull in plain-HTTP resources.
        assertEquals(WebSettings.MIXED_CONTENT_NEVER_ALLOW, page.webView.getSettings().getMixedContentMode());

        AboutUsActivity about = open(AboutUsActivity.class);
        click(about, R.id.rl_user_manual);
        // The same web view screen serves the user manual, started from the about screen with its
        // own title.
        page = open(WebViewActivity.class, started(about, WebViewActivity.class));
        assertEquals("https://static.appsite.example/appstatic/FAQ_en.html", shadowOf(page.webView).getLastLoadedUrl());
        assertEquals(app.getString(R.string.about_us_user_manual), text(page, R.id.tv_title));
    }

    @Test
    public void forgottenPasswordIsResetWithAnEmailCode() {
        String email = newUser(email());
        LoginActivity login = open(LoginActivity.class, new Intent(app, LoginActivity.class).putExtra("isCheckLoad", true));
        click(login, R.id.tv_forget);
        // The intent is kept so that the reset screen's result can be delivered back to this very
        // login screen.
        Intent toForget = started(login, ForgetLoginPasswordActivity.class);
        ForgetLoginPasswordActivity forget = open(ForgetLoginPasswordActivity.class, toForget);
        type(forget, R.id.et_account, email);
        requestCode(forget, R.id.timerDown, email);
        type(forget, R.id.et_code, server.lastCode(email));
        type(forget, R.id.et_password, "renewed456");
        type(forget, R.id.et_password_confirm, "renewed456");
        click(forget, R.id.btn_confirm);
        await("reset", forget::isFinishing);
        // The success toast is read after the screen has finished.
        assertEquals(app.getString(R.string.forget_ok_seeting), lastToast());

        // The reset screen's own result code and intent are handed back, and the login screen
        // fills its user field with the reset account.
        shadowOf(login).receiveResult(toForget, shadowOf(forget).getResultCode(), shadowOf(forget).getResultIntent());
        assertEquals(email, text(login, R.id.ed_user));
        type(login, R.id.ed_psd, PASSWORD);
        click(login, R.id.btn_login);
        // The old password is refused by the server after the reset; next(login) being null shows
        // that no main screen was started.
        await("old password refused", () -> "Wrong account or password".equals(lastToast()));
        assertNull(next(login));
        type(login, R.id.ed_psd, "renewed456");
        click(login, R.id.btn_login);
        started(login, MainActivity.class);
    }

    @Test
    public void resetSendsPhoneCodesAndChecksItsFields() {
        ForgetLoginPasswordActivity forget = open(ForgetLoginPasswordActivity.class);
        // With an empty account field, requesting a code is refused locally and no captcha dialog
        // opens.
        click(forget, R.id.timerDown);
        assertEquals(app.getString(R.string.forget_check_account), lastToast());
        assertNull(ShadowDialog.getLatestDialog());

        // A freshly made phone number belongs to no account, so after the captcha the server
        // refuses the request.
        type(forget, R.id.et_account, phone()); // no account has it
        answerCaptcha(forget, R.id.timerDown);
        await("unknown account refused", () -> "This account is not registered".equals(lastToast()));

        String phone = newUser(phone());
        type(forget, R.id.et_account, phone);
        type(forget, R.id.et_code, "123456");
        type(forget, R.id.et_password, "renewed456");
        type(forget, R.id.et_password_confirm, "renewed4567");
        click(forget, R.id.btn_confirm);
        // The code is checked before the passwords: they differ here, but the code toast comes
        // first because no code was requested yet.
        assertEquals(app.getString(R.string.register_verification_code), lastToast());
        requestCode(forget, R.id.timerDown, phone); // by SMS, as the account is no email
        // Only the first entry in the stub's code list for this number is checked, and its kind
        // shows a phone code was sent.
        assertEquals("sms", call(null, "stub/codes?to=" + phone).getAsJsonArray("data").get(0).getAsJsonObject().get("kind").getAsString());
        click(forget, R.id.btn_confirm);
        // With a code requested, the next refusal is the password mismatch.
        assertEquals(app.getString(R.string.register_phone_pwd_not_same), lastToast());
        type(forget, R.id.et_password_confirm, "renewed456");
        type(forget, R.id.et_code, server.lastCode(phone));
        click(forget, R.id.btn_confirm);
        await("reset", forget::isFinishing);
        // Logging in with the new password shows the reset took effect.
        logIn(phone, "renewed456");
    }
}
