/*
 * Drives the account screens end to end against the test server: each test opens real activities,
 * types and clicks through them, then checks the intents they started, the cached session
 * (AppCache, UserStore) and what the server now accepts. Tests share the app-wide cache and the
 * default Locale. restoreLocale therefore resets the locale after each test, and the update test
 * puts the release stub back in its finally block.
 */
package com.io.sdchain.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.database.Cursor;
import android.provider.OpenableColumns;
import android.view.KeyEvent;
import android.view.View;

import com.io.sdchain.R;
import com.io.sdchain.common.AppUtils;
import com.io.sdchain.greendaos.BiologyInfoDao;
import com.io.sdchain.greendaos.DatabaseManager;
import com.io.sdchain.net.model.BiologyInfo;
import com.io.sdchain.net.model.UserBean;
import com.io.sdchain.testing.JobTest;
import com.io.sdchain.ui.about.AboutUsActivity;
import com.io.sdchain.ui.country.CountryActivity;
import com.io.sdchain.ui.login.FingerLoginActivity;
import com.io.sdchain.ui.login.GestureLoginActivity;
import com.io.sdchain.ui.login.LoginActivity;
import com.io.sdchain.ui.main.MainActivity;
import com.io.sdchain.ui.register.RegisterByPhoneActivity;
import com.io.sdchain.ui.splash.SplashActivity;
import com.io.sdchain.ui.wallet.WalletLoginActivity;
import com.io.sdchain.ui.webview.WebViewActivity;
import com.io.sdchain.utils.AppCache;
import com.io.sdchain.utils.LanguageUtils;
import com.io.sdchain.utils.UserStore;

import java.util.Locale;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.After;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

/**
 * Account jobs 1 and 9 to 12 and 36: log in, switch the login method, sign out, session expiry,
 * the update dialog and the language switch.
 */
public class LoginJobsTest extends JobTest {

    /**
     * Read when the test instance is created, before the test body can change the default.
     */
    private final Locale locale = Locale.getDefault();

    /**
     * Runs after each test, pass or fail.
     */
    @After
    public void restoreLocale() {
        Locale.setDefault(locale); // the language switch sets the JVM's default
    }

    @Test
    public void logInStoresTheSessionAndOpensMain() {
        String phone = phone();
        String id = server.addUser(phone, PASSWORD);
        // The intent logIn hands back is the one that opens main; its haveWallet extra must be
        // true.
        Intent main = logIn(phone, PASSWORD);

        assertTrue(main.getBooleanExtra("haveWallet", false));
        // The cached token is accepted by the server, so login stored a live session, not just a
        // local flag.
        assertEquals("success", call(token(), "api/basic/common/login_history").get("code").getAsString());
        assertEquals(id, AppCache.getInstance().getString("id"));
        assertEquals(phone, storedUser().getPhone());
    }

    @Test
    public void loginNeedsBothFieldsTheRightPasswordAndAVerifiedWallet() {
        String email = newUser(email());
        LoginActivity login = open(LoginActivity.class, new Intent(app, LoginActivity.class).putExtra("isCheckLoad", true));
        type(login, R.id.ed_user, email);
        // With only the account typed, the button stays disabled; once the password is typed as
        // well, the click goes through.
        assertFalse(login.findViewById(R.id.btn_login).isEnabled());
        type(login, R.id.ed_psd, "wrong-password");
        click(login, R.id.btn_login);
        await("wrong password refused", () -> "Wrong account or password".equals(lastToast()));
        // A refused login starts no screen and stores no token (null, unlike the empty string that
        // sign-out leaves).
        assertNull(next(login));
        assertNull(AppCache.getInstance().getString("apptoken"));

        // A user whose default wallet still needs its password verified chooses a wallet first
        String legacy = email();
        String id = server.addUser(legacy, PASSWORD);
        call(null, "stub/legacy_wallet?userName=" + legacy + "&account=dKxfMDvtutMNqD5LBRzRFr9g9gbiC7U4Eo"
                + "&password=old&secret=s1&isDefault=1");
        // Instead of main, login hands off to wallet login, marked as coming from LoginActivity
        // and carrying the user's status "0", while id and token are already cached.
        Intent walletLogin = started(typeLogin(legacy, PASSWORD), WalletLoginActivity.class);
        assertEquals("LoginActivity", walletLogin.getStringExtra("from"));
        assertEquals("0", ((UserBean) walletLogin.getParcelableExtra("userBean")).getStatus());
        assertEquals(id, AppCache.getInstance().getString("id"));
        assertFalse(AppCache.getInstance().getString("apptoken").isEmpty());
    }

    @Test
    public void otherLoginMethodSheetSwitchesFingerGestureAndPassword() {
        fingerprintReader(true);
        // A cached token and id make the splash treat u1 as logged in. The two rows give u1 a type
        // "1" (fingerprint) record and a type "2" record.
        AppCache.getInstance().put("apptoken", "t");
        AppCache.getInstance().put("id", "u1");
        BiologyInfoDao rows = DatabaseManager.getInstance(app).getDaoSession().getBiologyInfoDao();
        rows.insert(new BiologyInfo(null, "1", "u1", null, "finger"));
        rows.insert(new BiologyInfo(null, "2", "u1", null, "pattern"));

        // With both rows present, the splash opens fingerprint login.
        FingerLoginActivity fingerLogin = open(FingerLoginActivity.class, started(open(SplashActivity.class), FingerLoginActivity.class));
        click(fingerLogin, R.id.set_gesture_agin_tv);
        Dialog sheet = ShadowDialog.getLatestDialog();
        // The sheet's first entry carries the other-method label. Choosing it starts gesture login
        // with isCheckLoad and finishes the finger screen.
        assertEquals(app.getString(R.string.login_other_ss), ((android.widget.TextView) sheet.findViewById(R.id.tv_choose1)).getText().toString());
        sheet.findViewById(R.id.tv_choose1).performClick();
        Intent toGesture = started(fingerLogin, GestureLoginActivity.class);
        assertTrue(toGesture.getBooleanExtra("isCheckLoad", false));
        assertTrue(fingerLogin.isFinishing());

        GestureLoginActivity gestureLogin = open(GestureLoginActivity.class, toGesture);
        click(gestureLogin, R.id.set_gesture_agin_tv);
        ShadowDialog.getLatestDialog().findViewById(R.id.tv_choose1).performClick();
        // From gesture login the same entry leads back to fingerprint login.
        started(gestureLogin, FingerLoginActivity.class);

        // Without a fingerprint record the sheet offers the password only
        rows.queryBuilder().where(BiologyInfoDao.Properties.Type.eq("1")).buildDelete().executeDeleteWithoutDetachingEntities();
        // Reopened after the delete, so the sheet is built from the rows that remain: it has no
        // first entry, and its second entry goes to password login with isCheckLoad.
        gestureLogin = open(GestureLoginActivity.class, toGesture);
        click(gestureLogin, R.id.set_gesture_agin_tv);
        sheet = ShadowDialog.getLatestDialog();
        assertNull(sheet.findViewById(R.id.tv_choose1));
        sheet.findViewById(R.id.tv_choose2).performClick();
        assertTrue(started(gestureLogin, LoginActivity.class).getBooleanExtra("isCheckLoad", false));
    }

    @Test
    public void signOutClearsTheTokenAndTheNextStartAsksForTheSameAccount() {
        String phone = newUser(phone());
        MainActivity main = open(MainActivity.class, logIn(phone, PASSWORD));
        String token = token();
        // Tab 3 holds the user name label and the sign-out row.
        main.bottomNavigationBar.selectTab(3);
        ShadowLooper.idleMainLooper();
        // The masked label shows the first three digits, stars, then the digits from index 8 on;
        // for example, 13712345678 shows 137***678.
        assertEquals("137***" + phone.substring(8), text(main, R.id.tv_user_name));
        click(main, R.id.layout_sinout);
        press(app.getString(R.string.mine_confirm));
        Intent toLogin = started(main, LoginActivity.class);
        // Exactly these two flags, so login starts a fresh task with nothing to go back to.
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK, toLogin.getFlags());

        // Sign-out leaves an empty token and removes the stored user. The server refuses the old
        // token, so the logout reached the server as well.
        assertEquals("", AppCache.getInstance().getString("apptoken"));
        assertNull(storedUser());
        assertEquals("fail_auth_check", call(token, "api/basic/common/login_history").get("code").getAsString());
        // A fresh start goes through the splash to login with the last account already filled in.
        LoginActivity login = open(LoginActivity.class, started(open(SplashActivity.class), LoginActivity.class));
        assertEquals(phone, text(login, R.id.ed_user));
    }

    @Test
    public void expiredSessionOpensLoginKeepingOnlyTheAccount() {
        String email = newUser(email());
        Intent toMain = logIn(email, PASSWORD);
        UserBean user = storedUser();
        // Gives the stored user a known account to check that it survives. The server logout then
        // invalidates the token without the app being told.
        user.setAccount("dKxfMDvtutMNqD5LBRzRFr9g9gbiC7U4Eo");
        new UserStore(app).put(user, "userBean");
        call(token(), "api/basic/user/logout"); // e.g. signed out elsewhere

        open(MainActivity.class, toMain);
        // A one-element array, because the lambda can only assign through an effectively final
        // reference.
        Intent[] toLogin = new Intent[1];
        // Login is opened by action string, not by class, so the manifest must map that action to
        // LoginActivity, which the next assertion checks.
        await("login opened", () -> (toLogin[0] = shadowOf(app).getNextStartedActivity()) != null
                && "com.io.sdchain.ui.login.LoginActivity.action".equals(toLogin[0].getAction()));
        assertEquals(LoginActivity.class.getName(),
                app.getPackageManager().resolveActivity(toLogin[0], 0).activityInfo.name);
        // Of the stored user, only the account survives; user name and token are cleared.
        UserBean kept = storedUser();
        assertEquals("dKxfMDvtutMNqD5LBRzRFr9g9gbiC7U4Eo", kept.getAccount());
        assertNull(kept.getUserName());
        assertNull(kept.getApptoken());
        shadowOf(app).clearNextStartedActivities(); // each refused call of the screen opens it
        // Logging in again goes straight to main.
        started(typeLogin(email, PASSWORD), MainActivity.class);
    }

    @Test
    public void newerVersionShowsTheUpdateDialogForcedOrIgnorable() {
        // Any file the server serves stands for the package
        call(null, "stub/release?versionCode=19&minVersionCode=19&desc=Must%20update", "url", server.url() + "static/currency/CNY.png");
        // From here on, the stub announces version 19 with minimum 19, an update that can't be
        // skipped. The finally block sets versionCode 18 and minimum 10 again, whatever the
        // outcome.
        try {
            open(LoginActivity.class);
            AlertDialog forced = awaitUpdateDialog();
            assertEquals("Must update", ((android.widget.TextView) forced.findViewById(R.id.txt_descrie)).getText().toString());
            // The forced dialog hides cancel, and a BACK press (down then up) leaves it showing.
            assertEquals(View.GONE, forced.findViewById(R.id.btn_cancel).getVisibility());
            forced.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
            forced.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
            assertTrue(forced.isShowing());
            // The update button downloads the package and hands the installer the file it wrote
            shadowOf(app).clearNextStartedActivities();
            forced.findViewById(R.id.btn_downkown).performClick();
            await("installer", () -> shadowOf(app).peekNextStartedActivity() != null);
            Intent install = shadowOf(app).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, install.getAction());
            // Queries the URI handed to the installer; a size above 0 shows that the download
            // wrote a non-empty file.
            try (Cursor apk = app.getContentResolver().query(install.getData(), null, null, null, null)) {
                apk.moveToFirst();
                assertTrue(apk.getLong(apk.getColumnIndex(OpenableColumns.SIZE)) > 0);
            }

            // MainActivity checks when a login opens it, and not otherwise
            open(MainActivity.class, new Intent(app, MainActivity.class).putExtra("haveWallet", true));
            // Opening main the way login does (haveWallet) shows a new update dialog. != compares
            // identity, so the forced dialog, still open, doesn't count.
            assertTrue(awaitUpdateDialog() != forced);
            // Dialogs shown before this point are left out of the check below: a plain open of
            // main must add none with a download button.
            int shown = ShadowDialog.getShownDialogs().size();
            open(MainActivity.class);
            ShadowLooper.idleMainLooper();
            for (Dialog dialog : ShadowDialog.getShownDialogs().subList(shown, ShadowDialog.getShownDialogs().size())) {
                assertNull(dialog.findViewById(R.id.btn_downkown));
            }

            // A minimum of 10 makes version 19 optional.
            call(null, "stub/release?versionCode=19&minVersionCode=10");
            AboutUsActivity about = open(AboutUsActivity.class);
            await("new version label", () -> about.findViewById(R.id.tv_version_new).getVisibility() == View.VISIBLE);
            click(about, R.id.rl_version);
            // Tapping the version row shows the optional dialog; cancel dismisses it and records
            // the skip in AppCache.
            AlertDialog optional = awaitUpdateDialog();
            assertTrue(optional != forced);
            optional.findViewById(R.id.btn_cancel).performClick();
            assertFalse(optional.isShowing());
            // the key LoginActivity, GestureLogin, FingerLogin and MainActivity (with "18") read
            assertEquals(Boolean.TRUE, AppCache.getInstance().get(AppUtils.getVersionCode(app) + "19"));
            assertEquals(Boolean.TRUE, AppCache.getInstance().get("18" + "19"));
        } finally {
            call(null, "stub/release?versionCode=18&minVersionCode=10&desc=Bug%20fixes%20and%20improvements.");
        }
    }

    @Test
    public void languageChoiceRestartsTheAppAndEveryReaderUnderstandsIt() {
        String phone = newUser(phone());
        MainActivity main = open(MainActivity.class, logIn(phone, PASSWORD));
        main.bottomNavigationBar.selectTab(3);
        ShadowLooper.idleMainLooper();
        click(main, R.id.layout_language);
        press("English"); // the current one: nothing to do
        assertNull(next(main));
        click(main, R.id.layout_language);
        // Choosing a different language restarts main as a new, cleared task and stores zh_tw.
        press("繁體中文");
        Intent restart = started(main, MainActivity.class);
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK, restart.getFlags());
        assertEquals("zh_tw", LanguageUtils.getLanguage(app));

        // After the restart, labels are in Traditional Chinese, the server's error text comes back
        // in Chinese, and the agreement link points to the _tc page.
        MainActivity again = open(MainActivity.class, restart);
        again.bottomNavigationBar.selectTab(3);
        ShadowLooper.idleMainLooper();
        assertEquals("退出登錄", text(again, R.id.txt_siginout));
        typeLogin(phone, "wrong-password");
        await("server answers in Chinese", () -> "账号或密码错误".equals(lastToast()));
        RegisterByPhoneActivity register = open(RegisterByPhoneActivity.class);
        click(register, R.id.tv_agreement);
        assertEquals("https://static.app.example/appstatic/serviceAgreement_tc.html",
                started(register, WebViewActivity.class).getStringExtra("url"));
        CountryActivity country = open(CountryActivity.class);
        RecyclerView list = country.findViewById(R.id.recyclerFriend);
        await("countries", () -> list.getChildCount() > 0);
        assertEquals("澳大利亞", text(list.getChildAt(0), R.id.tv_name)); // sorted by pinyin, Aodaliya first
    }

    /** The update dialog shown last, once it shows. */
    private static AlertDialog awaitUpdateDialog() {
        // Waits for the latest dialog to be a showing AlertDialog with the download button; the
        // button is what tells the update dialog apart from other dialogs.
        await("update dialog", () -> ShadowDialog.getLatestDialog() instanceof AlertDialog
                && ShadowDialog.getLatestDialog().isShowing()
                && ShadowDialog.getLatestDialog().findViewById(R.id.btn_downkown) != null);
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }
}
