/*
 * Drives the security center and login screens through whole flows against the test server and
 * checks both the screens and stored state. Local state is read from the BiologyInfo table (rows,
 * keyed by the cached user id), from the stored user (storedUser) and from the server's sent codes
 * (server.lastCode). Gesture drawing is simulated by draw, which sends touch events to the 3x3
 * pad. totp computes the authenticator code from the key the screen shows. Screen results are
 * passed back by hand with receiveResult, so each flow repeats the order the app itself would
 * follow.
 */
package com.io.sdchain.security;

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
import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;

import com.io.sdchain.R;
import com.io.sdchain.greendaos.BiologyInfoDao;
import com.io.sdchain.greendaos.DatabaseManager;
import com.io.sdchain.net.model.BiologyInfo;
import com.io.sdchain.testing.JobTest;
import com.io.sdchain.ui.login.FingerLoginActivity;
import com.io.sdchain.ui.login.GestureLoginActivity;
import com.io.sdchain.ui.login.LoginActivity;
import com.io.sdchain.ui.main.MainActivity;
import com.io.sdchain.ui.safecenter.BindEmailActivity;
import com.io.sdchain.ui.safecenter.BindPhoneActivity;
import com.io.sdchain.ui.safecenter.ChangeLoginPwdActivity;
import com.io.sdchain.ui.safecenter.DevicesActivity;
import com.io.sdchain.ui.safecenter.GestureSettingActivity;
import com.io.sdchain.ui.safecenter.GoogleVerifyActivity;
import com.io.sdchain.ui.safecenter.SafeCenterActivity;
import com.io.sdchain.ui.safecenter.SafeVerifyActivity;
import com.io.sdchain.ui.splash.SplashActivity;
import com.io.sdchain.utils.AppCache;
import com.xiey94.xydialog.dialog.XyDialog2;

import io.reactivex.plugins.RxJavaPlugins;
import io.reactivex.schedulers.Schedulers;
import io.reactivex.schedulers.TestScheduler;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.util.List;
import java.util.concurrent.TimeUnit;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowFingerprintManager;
import org.robolectric.shadows.ShadowLooper;

/**
 * Security center jobs (jobs 7, 8, 37 to 44): gesture and fingerprint login, login password,
 * Google authenticator, phone and email binding, login devices; driven from SafeCenterActivity
 * and the login screens against the replacement server.
 */
public class SecurityCenterTest extends JobTest {

    // ---- gesture login (jobs 42, 8)

    @Test
    public void gestureLoginIsSetUsedAtStartAndSwitchedOff() {
        logIn(newUser(email()), PASSWORD);
        SafeCenterActivity center = open(SafeCenterActivity.class);
        click(center, R.id.setting_gesture_login);
        // The gesture switch first asks for the login password in a sheet; the right one opens the
        // setting screen.
        answerSheet(PASSWORD);
        GestureSettingActivity setting = open(GestureSettingActivity.class, started(center, GestureSettingActivity.class));
        // A first drawing is not stored: the tip changes to err_2 and the pattern has to be drawn
        // again.
        draw(setting, 1, 2, 3, 6, 9);
        assertEquals(app.getString(R.string.gesture_login_err_2), text(setting, R.id.set_gesture_tip_tv));
        draw(setting, 1, 2, 3, 6, 9);
        // The same pattern drawn twice finishes the screen and stores one type "2" row.
        assertTrue(setting.isFinishing());
        assertEquals(1, rows("2").size());

        // While a gesture row exists, the splash screen routes to gesture login.
        Activity gestureLogin = open(GestureLoginActivity.class, started(open(SplashActivity.class), GestureLoginActivity.class));
        draw(gestureLogin, 1, 2, 3, 6, 9);
        started(gestureLogin, MainActivity.class);

        center = open(SafeCenterActivity.class);
        // The switch shows the on icon while the row exists.
        assertEquals(R.drawable.icon_choose_open, shadowOf(((ImageView) center.findViewById(R.id.img_set_gesture)).getDrawable()).getCreatedFromResId());
        click(center, R.id.setting_gesture_login);
        answerSheet(PASSWORD);
        // Switching off deletes the rows asynchronously, hence the await.
        await("gesture rows deleted", () -> rows("2").isEmpty());
        assertEquals(app.getString(R.string.success_off), lastToast());
        // With no row left, the splash screen goes back to password login.
        started(open(SplashActivity.class), LoginActivity.class);
    }

    @Test
    public void gestureChecksShortMismatchedAndWrongPatterns() {
        logIn(newUser(email()), PASSWORD);
        SafeCenterActivity center = open(SafeCenterActivity.class);
        click(center, R.id.setting_gesture_login);
        answerSheet("wrong-password");
        // The server's refusal appears as the sheet's hint, and nothing is started.
        await("password refused", () -> "Wrong login password".equals(sheet().getHint().getText().toString()));
        assertNull(next(center));
        answerSheet("12345");
        // A five-character password gets the jpsd1 hint with no wait, so this check happens on the
        // device before any request.
        assertEquals(app.getString(R.string.creditgrant_wallet_jpsd1), sheet().getHint().getText().toString());

        GestureSettingActivity setting = open(GestureSettingActivity.class);
        // Two circles are too few: the tip shows err_3.
        draw(setting, 1, 2);
        assertEquals(app.getString(R.string.gesture_login_err_3), text(setting, R.id.set_gesture_tip_tv));
        draw(setting, 1, 5, 9, 8);
        draw(setting, 7, 8, 9, 6);
        // Two different patterns in a row do not match, so the tip shows err_1 and no row is
        // stored.
        assertEquals(app.getString(R.string.gesture_login_err_1), text(setting, R.id.set_gesture_tip_tv));
        assertTrue(rows("2").isEmpty());
        draw(setting, 1, 5, 9, 8);
        draw(setting, 1, 5, 9, 8);
        assertEquals(1, rows("2").size());

        GestureLoginActivity login = open(GestureLoginActivity.class);
        // On the login screen a too-short pattern does not use up an attempt, since the countdown
        // that follows still starts at 3.
        draw(login, 1, 2);
        assertEquals(app.getString(R.string.gesture_login_err_3), text(login, R.id.error_tv));
        // Each wrong full pattern shows the attempts left, 3, 2 and then 1, and opens nothing.
        for (int left = 3; left >= 1; left--) {
            draw(login, 1, 2, 3, 6);
            assertEquals(app.getString(R.string.gesture_login_err_4, String.valueOf(left)), text(login, R.id.error_tv));
            assertNull(next(login));
        }
        // A fourth wrong pattern ends the tries: password login starts and the gesture rows are
        // removed.
        draw(login, 1, 2, 3, 6);
        started(login, LoginActivity.class);
        assertTrue(rows("2").isEmpty());
    }

    // ---- fingerprint login (jobs 43, 7)

    @Test
    public void fingerprintLoginIsSetUsedAtStartAndSwitchedOff() {
        ShadowFingerprintManager finger = fingerprintReader(true);
        logIn(newUser(email()), PASSWORD);
        SafeCenterActivity center = open(SafeCenterActivity.class);
        click(center, R.id.setting_fingerprint_login);
        // A successful scan turns the setting on; idling the main looper runs the callback that
        // stores one type "1" row and shows the toast.
        finger.authenticationSucceeds();
        ShadowLooper.idleMainLooper();
        assertEquals(app.getString(R.string.safe_deinf_set), lastToast());
        assertEquals(1, rows("1").size());

        // With a fingerprint row stored, the splash screen routes to fingerprint login.
        Activity fingerLogin = open(FingerLoginActivity.class, started(open(SplashActivity.class), FingerLoginActivity.class));
        finger.authenticationSucceeds();
        ShadowLooper.idleMainLooper();
        started(fingerLogin, MainActivity.class);

        center = open(SafeCenterActivity.class);
        click(center, R.id.setting_fingerprint_login);
        // Switching off also needs a scan: a failed one shows the XyDialog2 prompt with
        // safe_info_close and keeps the row.
        finger.authenticationFails();
        ShadowLooper.idleMainLooper();
        XyDialog2 prompt = (XyDialog2) ShadowDialog.getLatestDialog();
        assertEquals(app.getString(R.string.safe_info_close), text(prompt.getView(), R.id.message));
        assertEquals(1, rows("1").size());
        finger.authenticationSucceeds();
        ShadowLooper.idleMainLooper();
        assertTrue(rows("1").isEmpty());
        assertEquals(app.getString(R.string.success_off), lastToast());
    }

    @Test
    public void fingerprintFailuresFallBackToPasswordLogin() {
        ShadowFingerprintManager finger = fingerprintReader(true);
        logIn(newUser(email()), PASSWORD);
        click(open(SafeCenterActivity.class), R.id.setting_fingerprint_login);
        finger.authenticationSucceeds();
        ShadowLooper.idleMainLooper();

        FingerLoginActivity login = open(FingerLoginActivity.class);
        // The first two failures each toast login_fig_error and stay on the screen; tapping the
        // pad starts a new scan.
        for (int i = 0; i < 2; i++) {
            finger.authenticationFails();
            ShadowLooper.idleMainLooper();
            assertEquals(app.getString(R.string.login_fig_error), lastToast());
            assertNull(next(login));
            click(login, R.id.nine_grid_layout); // a new scan
        }
        // The third failure falls back to password login.
        finger.authenticationFails();
        ShadowLooper.idleMainLooper();
        started(login, LoginActivity.class);

        // Without an enrolled finger the switch is hidden and the start falls back to the password
        finger.setHasEnrolledFingerprints(false);
        assertEquals(View.GONE, open(SafeCenterActivity.class).findViewById(R.id.setting_fingerprint_login).getVisibility());
        started(open(SplashActivity.class), LoginActivity.class);
    }

    // ---- login password (job 37)

    @Test
    public void changedLoginPasswordReplacesTheOldOne() {
        String account = newUser(email());
        logIn(account, PASSWORD);
        SafeCenterActivity center = open(SafeCenterActivity.class);
        click(center, R.id.tv_change_login_pwd);
        ChangeLoginPwdActivity change = open(ChangeLoginPwdActivity.class, started(center, ChangeLoginPwdActivity.class));
        assertFalse(change.findViewById(R.id.changePayPwdBtn).isEnabled()); // until every field is filled
        type(change, R.id.loginPwd, PASSWORD);
        type(change, R.id.password1, "newpass456");
        type(change, R.id.password2, "newpass456");
        assertTrue(change.findViewById(R.id.changePayPwdBtn).isEnabled());
        click(change, R.id.changePayPwdBtn);
        // The screen finishes once the server has accepted the change.
        await("password changed", change::isFinishing);
        assertEquals(app.getString(R.string.modify_login_pwd_ok), lastToast());

        // typeLogin fills the login form without requiring success; the server's refusal toast
        // mentions the password and no screen starts.
        LoginActivity old = typeLogin(account, PASSWORD);
        await("old password refused", () -> lastToast() != null && lastToast().contains("password"));
        assertNull(next(old));
        logIn(account, "newpass456");
    }

    @Test
    public void loginPasswordChecksLengthMatchAndOldPassword() {
        String account = newUser(email());
        logIn(account, PASSWORD);
        ChangeLoginPwdActivity change = open(ChangeLoginPwdActivity.class);
        type(change, R.id.loginPwd, PASSWORD);
        type(change, R.id.password1, "newpass456");
        type(change, R.id.password2, "newpass457");
        click(change, R.id.changePayPwdBtn);
        // Mismatched new passwords are caught on the device, since the toast is checked without
        // waiting.
        assertEquals(app.getString(R.string.modify_login_pwd_err_1), lastToast());
        // One candidate is five characters inside padding spaces and the other is seventeen
        // letters; both get the same toast.
        for (String bad : new String[]{" abc12 ", "abcdefghijklmnopq"}) {
            type(change, R.id.password1, bad);
            type(change, R.id.password2, bad);
            click(change, R.id.changePayPwdBtn);
            assertEquals(app.getString(R.string.safe_center_input_new_password), lastToast());
        }
        type(change, R.id.loginPwd, "not-my-password");
        type(change, R.id.password1, "newpass456");
        type(change, R.id.password2, "newpass456");
        click(change, R.id.changePayPwdBtn);
        // The server checks the old password, and a refusal keeps the screen open and the old
        // password valid.
        await("old password refused", () -> "Wrong login password".equals(lastToast()));
        assertFalse(change.isFinishing());
        logIn(account, PASSWORD);
    }

    // ---- Google authenticator (jobs 38, 39)

    @Test
    public void googleAuthenticatorOnGuardsLoginAndGoesOff() throws Exception {
        String account = newUser(email());
        logIn(account, PASSWORD);
        SafeCenterActivity center = open(SafeCenterActivity.class);
        click(center, R.id.rl_google_verify);
        Intent toGoogle = started(center, GoogleVerifyActivity.class);
        GoogleVerifyActivity google = open(GoogleVerifyActivity.class, toGoogle);
        // The key is shown as an image and as text; the text is the base32 key that totp uses.
        await("key shown", () -> ((ImageView) google.findViewById(R.id.google_verify_code)).getDrawable() != null);
        String key = text(google, R.id.google_verify_num);
        click(google, R.id.bindGoogleVerify);
        Intent toVerify = started(google, SafeVerifyActivity.class);
        SafeVerifyActivity verify = open(SafeVerifyActivity.class, toVerify);
        // requestCode asks for the code sent to the account, and server.lastCode reads what the
        // server sent.
        requestCode(verify, R.id.timerDown, account);
        type(verify, R.id.code, server.lastCode(account));
        // In this screen the field with the phone id holds the authenticator code.
        type(verify, R.id.phone, totp(key));
        click(verify, R.id.phoneBindBtn);
        await("turned on", verify::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(verify).getResultCode());
        assertTrue(storedUser().isUserGauth());
        // Results are passed back by hand, in the app's own order: the OK from SafeVerify goes to
        // GoogleVerify, which finishes, then the OK from GoogleVerify goes to the center, which
        // updates its label.
        shadowOf(google).receiveResult(toVerify, Activity.RESULT_OK, null);
        assertTrue(google.isFinishing());
        shadowOf(center).receiveResult(toGoogle, Activity.RESULT_OK, null);
        assertEquals(app.getString(R.string.safe_center_google_verify_open), text(center, R.id.tv_google_verify));

        // Login now asks for the code; a wrong one is refused in the sheet
        LoginActivity login = typeLogin(account, PASSWORD);
        await("code asked", () -> sheet() != null);
        // Picks a six-digit code that differs from the current one: 111111 if the real code
        // happens to be 000000, otherwise 000000.
        answerSheet(totp(key).equals("000000") ? "111111" : "000000");
        await("wrong code refused", () -> !sheet().getHint().getText().toString().isEmpty());
        assertNull(next(login));
        answerSheet(totp(key));
        started(login, MainActivity.class);

        center = open(SafeCenterActivity.class);
        click(center, R.id.rl_google_verify);
        // Turning the authenticator off first asks for confirmation in a dialog.
        press(app.getString(R.string.safe_center_unbind_ok));
        verify = open(SafeVerifyActivity.class, started(center, SafeVerifyActivity.class));
        requestCode(verify, R.id.timerDown, account);
        type(verify, R.id.code, server.lastCode(account));
        type(verify, R.id.phone, totp(key));
        click(verify, R.id.phoneBindBtn);
        await("turned off", verify::isFinishing);
        assertEquals(app.getString(R.string.safe_center_unbind_close), lastToast());
        assertFalse(storedUser().isUserGauth());
        logIn(account, PASSWORD);
    }

    @Test
    public void googleAuthenticatorNeedsTheSentCodeAndTheRightTotp() throws Exception {
        String phone = phone();
        newUser(phone);
        logIn(phone, PASSWORD);
        GoogleVerifyActivity google = open(GoogleVerifyActivity.class);
        await("key shown", () -> !text(google, R.id.google_verify_num).isEmpty());
        String key = text(google, R.id.google_verify_num);
        SafeVerifyActivity verify = open(SafeVerifyActivity.class);
        // A code typed without one having been requested is refused on the device with
        // register_verification_code.
        type(verify, R.id.code, "123456");
        type(verify, R.id.phone, totp(key));
        click(verify, R.id.phoneBindBtn);
        assertEquals(app.getString(R.string.register_verification_code), lastToast());

        // A phone account gets the code by SMS; one countdown runs from the send (on a test clock,
        // with the code's answer read half a second after the captcha's)
        TestScheduler clock = new TestScheduler();
        // Computation timers run on the test clock and io work runs in place on the calling
        // thread, so the countdown only moves when the test advances the clock.
        RxJavaPlugins.setComputationSchedulerHandler(scheduler -> clock);
        RxJavaPlugins.setIoSchedulerHandler(scheduler -> Schedulers.trampoline());
        try {
            click(verify, R.id.timerDown);
            sheet().getEditText().setText(server.lastCode(""));
            // The captcha is answered in its sheet and confirmed with the button found by the
            // platform's OK text.
            find(sheet().getWindow().getDecorView(), app.getString(android.R.string.ok)).performClick();
            // Half a second on the test clock lets the code request go out after the captcha's
            // answer.
            clock.advanceTimeBy(500, TimeUnit.MILLISECONDS);
            await("code sent", () -> lastToast().endsWith(phone));
            // In all, 500 + 60400 + 300 = 61200 ms pass. Idling the main looper between steps lets
            // each posted tick update the button, which then reads 1s.
            clock.advanceTimeBy(60400, TimeUnit.MILLISECONDS);
            ShadowLooper.idleMainLooper();
            clock.advanceTimeBy(300, TimeUnit.MILLISECONDS); // 61 s after the captcha's answer
            ShadowLooper.idleMainLooper();
            assertEquals("1s", text(verify, R.id.timerDown));
        } finally {
            // reset runs in finally so later tests get the default schedulers back, even when an
            // assertion above fails.
            RxJavaPlugins.reset();
        }
        String code = server.lastCode(phone);
        type(verify, R.id.code, code.equals("000000") ? "111111" : "000000");
        click(verify, R.id.phoneBindBtn);
        await("wrong code refused", () -> "Wrong or expired verification code".equals(lastToast()));
        type(verify, R.id.code, code);
        // With the right sent code but a wrong authenticator code, the server names the
        // authenticator failure and nothing changes.
        type(verify, R.id.phone, totp(key).equals("000000") ? "111111" : "000000");
        click(verify, R.id.phoneBindBtn);
        await("wrong totp refused", () -> "Wrong Google authenticator code".equals(lastToast()));
        assertFalse(verify.isFinishing());
        assertFalse(storedUser().isUserGauth());
        logIn(phone, PASSWORD);
    }

    // ---- phone and email (jobs 40, 41)

    @Test
    public void phoneIsBoundToAnEmailAccount() {
        String account = newUser(email());
        String phone = phone();
        logIn(account, PASSWORD);
        SafeCenterActivity center = open(SafeCenterActivity.class);
        click(center, R.id.rl_email); // the account's own email is not changed here
        // Nothing is started, for either the email row or, in the next test, the phone row of a
        // phone account.
        assertNull(next(center));
        click(center, R.id.rl_phone);
        Intent toBind = started(center, BindPhoneActivity.class);
        BindPhoneActivity bind = open(BindPhoneActivity.class, toBind);
        // The bind button stays off until phone, code and password are all filled.
        assertFalse(bind.findViewById(R.id.phoneBindBtn).isEnabled());
        type(bind, R.id.phone, phone);
        requestCode(bind, R.id.timerDown, phone);
        type(bind, R.id.code, server.lastCode(phone));
        type(bind, R.id.et_login_password, PASSWORD);
        assertTrue(bind.findViewById(R.id.phoneBindBtn).isEnabled());
        click(bind, R.id.phoneBindBtn);
        await("bound", bind::isFinishing);
        assertEquals(app.getString(R.string.safe_center_bind_ok), lastToast());
        // The stored user takes the new number.
        assertEquals(phone, storedUser().getPhone());
        // The result is passed back by hand so the center refreshes its phone label.
        shadowOf(center).receiveResult(toBind, Activity.RESULT_OK, null);
        assertEquals(phone, text(center, R.id.tv_phone));
        logIn(phone, PASSWORD); // the server knows the new number
    }

    @Test
    public void emailIsBoundToAPhoneAccount() {
        String phone = newUser(phone());
        String email = email();
        logIn(phone, PASSWORD);
        SafeCenterActivity center = open(SafeCenterActivity.class);
        click(center, R.id.rl_phone);
        assertNull(next(center));
        click(center, R.id.rl_email);
        Intent toBind = started(center, BindEmailActivity.class);
        BindEmailActivity bind = open(BindEmailActivity.class, toBind);
        assertFalse(bind.findViewById(R.id.emailBindBtn).isEnabled());
        type(bind, R.id.email, email);
        requestCode(bind, R.id.timerDown, email);
        type(bind, R.id.code, server.lastCode(email));
        type(bind, R.id.et_login_password, PASSWORD);
        assertTrue(bind.findViewById(R.id.emailBindBtn).isEnabled());
        click(bind, R.id.emailBindBtn);
        await("bound", bind::isFinishing);
        assertEquals(app.getString(R.string.bind_email_bind_ok), lastToast());
        assertEquals(email, storedUser().getEmail());
        shadowOf(center).receiveResult(toBind, Activity.RESULT_OK, null);
        assertEquals(email, text(center, R.id.tv_email));
        logIn(email, PASSWORD);
    }

    @Test
    public void bindingChecksTheTargetCodeAndPassword() {
        String phone = newUser(phone());
        // With no user stored yet, sending still brings up the captcha
        BindPhoneActivity noUser = open(BindPhoneActivity.class);
        type(noUser, R.id.phone, phone);
        // Even with no user stored, the send button brings up the captcha sheet; dismissing it
        // lets the next check start from no open sheet.
        click(noUser, R.id.timerDown);
        await("captcha", () -> sheet() != null);
        sheet().dismiss();
        BindEmailActivity noUserEmail = open(BindEmailActivity.class);
        type(noUserEmail, R.id.email, email());
        click(noUserEmail, R.id.timerDown);
        await("captcha", () -> sheet() != null);
        sheet().dismiss();
        logIn(phone, PASSWORD);
        BindPhoneActivity bindPhone = open(BindPhoneActivity.class);
        // An empty phone field is refused with bind_phone_input_1.
        click(bindPhone, R.id.timerDown);
        assertEquals(app.getString(R.string.bind_phone_input_1), lastToast());
        type(bindPhone, R.id.phone, phone);
        // The account's own number is refused with bind_phone_err_1.
        click(bindPhone, R.id.timerDown);
        assertEquals(app.getString(R.string.bind_phone_err_1), lastToast());
        String other = phone();
        type(bindPhone, R.id.phone, other);
        type(bindPhone, R.id.code, "123456");
        type(bindPhone, R.id.et_login_password, PASSWORD);
        click(bindPhone, R.id.phoneBindBtn);
        // Binding before any code was requested is refused on the device with a fixed message,
        // checked without waiting.
        assertEquals("请获取验证码", lastToast());
        requestCode(bindPhone, R.id.timerDown, other);
        type(bindPhone, R.id.code, server.lastCode(other));
        type(bindPhone, R.id.et_login_password, "not-my-password");
        click(bindPhone, R.id.phoneBindBtn);
        await("wrong password refused", () -> "Wrong login password".equals(lastToast()));
        assertFalse(bindPhone.isFinishing());
        // The server refused the wrong password, so the stored number is still the old one.
        assertEquals(phone, storedUser().getPhone());

        BindEmailActivity bindEmail = open(BindEmailActivity.class);
        type(bindEmail, R.id.email, "not-an-email");
        click(bindEmail, R.id.timerDown);
        assertEquals(app.getString(R.string.bind_email_email_input), lastToast());
        // A malformed address is refused with bind_email_email_input before any captcha opens.
        assertNull(sheet()); // no captcha for a bad address
    }

    // ---- login devices (job 44)

    @Test
    public void devicesListsTheLoginsOfThisUser() throws Exception {
        String account = newUser(email());
        logIn(account, PASSWORD);
        // A second login made straight through the API, with other device fields, gives the user a
        // second device entry.
        ok(null, "api/basic/noauth/login", "userName", account, "password", PASSWORD,
                "diviceName", "OtherBrand", "divice", "Other phone", "diviceId", "OTHER-DEVICE");
        SafeCenterActivity center = open(SafeCenterActivity.class);
        click(center, R.id.rl_devices);
        DevicesActivity devices = open(DevicesActivity.class, started(center, DevicesActivity.class));
        RecyclerView list = devices.findViewById(R.id.recyclerView);
        await("devices listed", () -> list.getAdapter().getItemCount() == 2);
        View newest = item(list, 0);
        View mine = item(list, 1);
        // The newest login comes first and shows its brand followed by the model in brackets; only
        // this device's row shows the txt_benji marker.
        assertEquals("OtherBrand (Other phone)", text(newest, R.id.txt_name));
        assertEquals(View.INVISIBLE, newest.findViewById(R.id.txt_benji).getVisibility());
        assertEquals(View.VISIBLE, mine.findViewById(R.id.txt_benji).getVisibility());
    }

    // ---- helpers

    /** Draws a pattern on the screen's 3x3 pad, circle to circle (1 to 9, row by row). */
    private static void draw(Activity screen, int... circles) {
        View pad = screen.findViewById(R.id.nine_grid_layout);
        // Cell size is a third of the pad's smaller side. Circle n sits at ((n - 1) % 3 + 0.5, (n
        // - 1) / 3 + 0.5) cells, so circle 6 lands 2.5 cells across and 1.5 down.
        float cell = Math.min(pad.getWidth(), pad.getHeight()) / 3f;
        long time = SystemClock.uptimeMillis();
        // The loop runs one step past the last circle, sending DOWN on the first circle, MOVE on
        // each later one and UP on the last one again; for 1, 2 that is DOWN at 1, MOVE at 2 and
        // UP at 2.
        for (int i = 0; i <= circles.length; i++) {
            int circle = circles[Math.min(i, circles.length - 1)];
            int action = i == 0 ? MotionEvent.ACTION_DOWN : i == circles.length ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE;
            MotionEvent event = MotionEvent.obtain(time, time, action,
                    ((circle - 1) % 3 + 0.5f) * cell, ((circle - 1) / 3 + 0.5f) * cell, 0);
            pad.dispatchTouchEvent(event);
            event.recycle();
        }
        // Idling runs whatever the pad posted after the UP, such as the tip text or the next
        // screen.
        ShadowLooper.idleMainLooper();
    }

    /** The BiologyInfo rows of the logged-in user of a type ("1" fingerprint, "2" gesture). */
    private List<BiologyInfo> rows(String type) {
        // The Token column holds the id cached in AppCache for the logged-in user.
        return DatabaseManager.getInstance(app).getDaoSession().getBiologyInfoDao().queryBuilder()
                .where(BiologyInfoDao.Properties.Token.eq(AppCache.getInstance().getString("id", "")),
                        BiologyInfoDao.Properties.Type.eq(type)).list();
    }

    /** The authenticator app's code: RFC 6238 TOTP (HmacSHA1, 30 s, 6 digits) of a base32 key. */
    private static String totp(String base32) throws Exception {
        ByteArrayOutputStream key = new ByteArrayOutputStream();
        int buffer = 0;
        int bits = 0;
        // Padding is dropped and letters are upper-cased. Each character adds five bits, and
        // whenever eight or more bits are pending their top eight become a byte, so eight
        // characters give 40 bits, exactly five bytes. Bits shifted past the int's width are lost,
        // but only the lowest 12 or fewer pending bits are ever read.
        for (char c : base32.replace("=", "").toUpperCase().toCharArray()) {
            buffer = buffer << 5 | "ABCDEFGHIJKLMNOPQRSTUVWXYZ234567".indexOf(c);
            bits += 5;
            if (bits >= 8) {
                key.write(buffer >> (bits - 8) & 0xFF);
                bits -= 8;
            }
        }
        Mac mac = Mac.getInstance("HmacSHA1");
        mac.init(new SecretKeySpec(key.toByteArray(), "HmacSHA1"));
        // The moving factor is the number of 30-second steps since the epoch, as an 8-byte
        // big-endian value.
        byte[] hash = mac.doFinal(ByteBuffer.allocate(8).putLong(System.currentTimeMillis() / 30000).array());
        // The low four bits of the last byte pick an offset; the four bytes there are read
        // big-endian with the top bit cleared, and the remainder modulo 1000000 is zero-padded to
        // six digits, so 123 becomes 000123.
        int offset = hash[hash.length - 1] & 0xF;
        return String.format("%06d", (ByteBuffer.wrap(hash, offset, 4).getInt() & 0x7FFFFFFF) % 1000000);
    }
}
