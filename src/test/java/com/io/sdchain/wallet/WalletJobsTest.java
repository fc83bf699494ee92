/*
 * Drives the wallet screens end to end under Robolectric. Each test sets up a user, either through
 * the app or with direct server calls, and opens each screen from the intent the previous one
 * started. It fills and submits forms and answers the signing page where a form waits on it. It
 * then checks screen texts, the stored user, saved image files and what the server lists. Two
 * fields carry state between a test's steps: the phone of the user created first and the wallets
 * added for it, so newUser, or a builder that calls it, must run before logIn, serverLogin or any
 * wallets index. The helpers at the end reach screens as a user would (by tab, list row, dialog
 * entry or scanned code) and idle the main looper where the app works asynchronously.
 */
package com.io.sdchain.wallet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Environment;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import cn.bertsir.zbar.QRUtils;

import com.ashokvarma.bottomnavigation.BottomNavigationBar;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.io.sdchain.R;
import com.io.sdchain.net.model.UserBean;
import com.io.sdchain.testing.JobTest;
import com.io.sdchain.testing.SigningPage;
import com.io.sdchain.ui.main.MainActivity;
import com.io.sdchain.ui.payment.PaymentActivity;
import com.io.sdchain.ui.wallet.BackupWalletActivity;
import com.io.sdchain.ui.wallet.ChangeTradePwdActivity;
import com.io.sdchain.ui.wallet.CreateWalletActivity;
import com.io.sdchain.ui.wallet.ForgetTradePwdActivity;
import com.io.sdchain.ui.wallet.ImportWalletActivity;
import com.io.sdchain.ui.wallet.SafeVerifyPasswordActivity;
import com.io.sdchain.ui.wallet.SafeVerifySecretActivity;
import com.io.sdchain.ui.wallet.WalletActivity;
import com.io.sdchain.ui.wallet.WalletManagerActivity;
import com.io.sdchain.ui.wallet.WalletSecretActivity;
import com.io.sdchain.utils.AesUtils;
import com.io.sdchain.utils.CryptoUtil;
import com.io.sdchain.utils.UserStore;
import com.xiey94.xydialog.dialog.XySevDialog;

import java.io.File;
import java.math.BigDecimal;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

/**
 * Wallet jobs 13-26 of jobs.md driven through the app's screens against the replacement server,
 * with the signing page doing the WebView's part, and the checks and error paths they rest on.
 * Every secret the app stores must decrypt with the wallet password (as payment and trade do), and
 * the server must take the password hash the app sends later.
 */
public class WalletJobsTest extends JobTest {

    /**
     * Phone of the user the current test registered; newUser sets it, and logIn and serverLogin
     * read it.
     */
    private String phone;
    /** The user's wallets added for the test: {address, secret, userAccountId}. */
    private String[][] wallets;

    // ---------------------------------------------------------------- jobs

    @Test
    public void createAndBackUpAWallet() {
        newUser();
        MainActivity main = open(logIn());
        // Add wallet offers a choice; the create entry makes the main screen start the create
        // form, and a matching password pair there lets submitWalletForm run the signing page and
        // return the backup screen's intent.
        click(main, R.id.ll_add_wallet);
        press(app.getString(R.string.widgets_create_wallet));
        BackupWalletActivity backup = open(submitWalletForm(open(awaitNext(main)), "first", "wallet1", "wallet1"));

        String address = text(backup, R.id.tv_address);
        String secret = text(backup, R.id.tv_secret);
        assertEquals("first", text(backup, R.id.tv_wallet_name));
        // The signing page derives the address from the shown secret; evaluate yields a JSON
        // value, so the expected address is wrapped in quotes.
        assertEquals("\"" + address + "\"", SigningPage.get().evaluate("checkAddress('" + secret + "').wallet.address"));
        assertNotNull(((ImageView) backup.findViewById(R.id.img_secret)).getDrawable());
        UserBean user = storedUser();
        assertEquals(address, user.getAccount());
        assertEquals(secret, decrypt("wallet1", user.getSecret()));
        // The first wallet a new user creates becomes the server default, shown by isdefault "1".
        assertEquals("1", serverWallet(address).get("isdefault").getAsString());
        assertTrue(serverTakesPassword(user.getUserAccountId(), "wallet1"));

        click(backup, R.id.img_secret_copy);
        assertEquals(secret, clipboard(backup));
        // The permission is granted before the click, so the app sees it when it saves the image.
        shadowOf(app).grantPermissions("android.permission.WRITE_EXTERNAL_STORAGE");
        click(backup, R.id.btn_backup);
        // The backup image path nests the user name, then the address; saved adds the .png
        // extension.
        assertTrue(saved("SDChain/" + user.getUserName() + "/Account-" + address + "/AccountAll-" + address));

        // Back is sent as a key event; the backup screen then starts the main screen, which shows
        // the new wallet as the one in use.
        backup.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        MainActivity asset = open(awaitNext(backup));
        assertEquals(address, text(asset, R.id.tv_wallet_address));
        assertEquals("first", text(asset, R.id.tv_wallet_name));

        // Unfunded it cannot pay; once the asset tab has seen it funded, it pays in the same session
        String to = newKey()[0];
        // The receiver starts at 30, so a payment of 1 must leave it at exactly 31.
        server.fund(to, "SDA", "30");
        // One payment screen is used for both attempts, so the second attempt shows that the app
        // picks up the new balance within the same session.
        PaymentActivity pay = openSigning(PaymentActivity.class, new Intent(app, PaymentActivity.class).putExtra("currency", "SDA"));
        fillPayment(pay, to, "1");
        // With the sender unfunded, the app shows only the err6 toast and raises no password
        // sheet.
        await("refusal", () -> ShadowToast.showedToast(app.getString(R.string.paymoney_err6)));
        assertNull(sheet());
        server.fund(address, "SDA", "100");
        ((SwipeRefreshLayout.OnRefreshListener) asset.getSupportFragmentManager().findFragmentById(R.id.layFrame)).onRefresh();
        await("stored balances", () -> new UserStore(app).get(user.getUserAccountId()) != null);
        fillPayment(pay, to, "1");
        // The password sheet is answered with the wallet password, then page lets the signing page
        // run its sign call.
        answerSheet("wallet1");
        page(pay, "sign");
        // compareTo is used instead of equals so that a scale difference such as 31.0 still
        // matches: 30 funded plus 1 paid gives 31.
        await("payment", () -> new BigDecimal(server.balance(to, "SDA")).compareTo(new BigDecimal("31")) == 0);
    }

    @Test
    public void importAWalletByScanningItsSecret() {
        newUser();
        MainActivity main = open(logIn());
        String[] key = newKey();
        click(main, R.id.ll_add_wallet);
        press(app.getString(R.string.widgets_import_wallet));
        // The user leaves the form while its secret is being checked: that wallet is not imported
        ActivityController<ImportWalletActivity> left = Robolectric.buildActivity(ImportWalletActivity.class, awaitNext(main)).setup();
        pageFinished(left.get().findViewById(R.id.webView));
        type(left.get(), R.id.ed_secret, newKey()[1]);
        type(left.get(), R.id.text_wallet_name, "left");
        type(left.get(), R.id.ed_psd1, "wallet2");
        type(left.get(), R.id.ed_psd2, "wallet2");
        click(left.get(), R.id.btn_login);
        // The signing page answers the check, and the activity is destroyed before the main looper
        // runs whatever that answer queued.
        SigningPage.answer(left.get().findViewById(R.id.webView));
        left.pause().stop().destroy();
        ShadowLooper.idleMainLooper();
        click(main, R.id.ll_add_wallet);
        press(app.getString(R.string.widgets_import_wallet));
        ImportWalletActivity form = open(awaitNext(main));
        // The secret arrives by scan rather than typing, and the field must then hold it exactly.
        scan(form, R.id.scan, key[1]);
        assertEquals(key[1], text(form, R.id.ed_secret));
        BackupWalletActivity backup = open(submitWalletForm(form, "imported", "wallet2", "wallet2"));

        assertEquals(key[0], text(backup, R.id.tv_address));
        assertEquals(key[1], text(backup, R.id.tv_secret));
        assertEquals(key[0], storedUser().getAccount());
        assertEquals(key[1], decrypt("wallet2", storedUser().getSecret()));
        assertEquals("imported", serverWallet(key[0]).get("name").getAsString());
        // Only the scanned wallet reaches the server (one entry in the list), and the abandoned
        // form started no screen.
        assertEquals(1, ok(token(), "api/finance/wallet/list").getAsJsonArray().size());
        assertNull(next(left.get()));
        assertTrue(serverTakesPassword(storedUser().getUserAccountId(), "wallet2"));
    }

    @Test
    public void chooseAWalletRightAfterLogin() {
        // The user has a legacy default and a verified spare; the spare at wallets[1] is picked,
        // and it needs no verification.
        Activity choice = legacyUserLogsIn();
        tapRow(choice, wallets[1][0]);
        // The list marks the legacy wallet by its name followed by the wall_login_wyz string.
        assertNotNull(find(choice.findViewById(R.id.recycler), "legacy" + app.getString(R.string.wall_login_wyz)));

        MainActivity main = open(awaitNext(choice));
        assertEquals(wallets[1][0], text(main, R.id.tv_wallet_address));
        assertEquals("spare", text(main, R.id.tv_wallet_name));
        // The stored secret for the spare decrypts with spare1, the password it was added with.
        assertEquals(wallets[1][1], decrypt("spare1", storedUser().getSecret()));
        assertEquals("1", serverWallet(wallets[1][0]).get("isdefault").getAsString());
    }

    @Test
    public void verifyALegacyWalletByItsPassword() {
        // The verify screen fills in the legacy wallet's address; typing the old password old123
        // then verifies it.
        SafeVerifyPasswordActivity verify = legacyWalletToVerify();
        assertEquals(wallets[0][0], text(verify, R.id.ed_addres));
        type(verify, R.id.ed_psd, "old123");
        click(verify, R.id.btn_login);

        MainActivity main = open(awaitNext(verify));
        assertEquals(wallets[0][0], text(main, R.id.tv_wallet_address));
        assertEquals(wallets[0][1], decrypt("old123", storedUser().getSecret()));
        JsonObject onServer = serverWallet(wallets[0][0]);
        // Verification moves the server status from 0 to 1 and makes this wallet the default.
        assertEquals("1", onServer.get("status").getAsString());
        assertEquals("1", onServer.get("isdefault").getAsString());
        assertTrue(serverTakesPassword(wallets[0][2], "old123"));
    }

    @Test
    public void verifyALegacyWalletByItsSecretWithANewPassword() {
        SafeVerifyPasswordActivity verify = legacyWalletToVerify();
        // tv_right switches to verification by secret, which also sets a new password.
        click(verify, R.id.tv_right);
        SafeVerifySecretActivity bySecret = open(awaitNext(verify));
        scan(bySecret, R.id.img_scan, wallets[0][1]);
        type(bySecret, R.id.ed_psd_1, "fresh1");
        type(bySecret, R.id.ed_psd_2, "fresh1");
        click(bySecret, R.id.btn_login);
        // The scanned secret is checked against the wallet's address on the signing page before
        // anything is stored.
        page(bySecret, "checkAddress");

        MainActivity main = open(awaitNext(bySecret));
        assertEquals(wallets[0][0], text(main, R.id.tv_wallet_address));
        // The stored secret is now under fresh1 instead of the legacy password.
        assertEquals(wallets[0][1], decrypt("fresh1", storedUser().getSecret()));
        assertEquals("1", serverWallet(wallets[0][0]).get("status").getAsString());
        assertTrue(serverTakesPassword(wallets[0][2], "fresh1"));
    }

    @Test
    public void switchTheDefaultWallet() {
        MainActivity main = open(newUserWithWallets("one", "wallet1", "two", "wallet2"));
        assertEquals(wallets[0][0], text(main, R.id.tv_wallet_address));
        // img_right opens the wallet list while wallets[0] is the default.
        click(main, R.id.img_right);
        Activity list = open(awaitNext(main));
        tapRow(list, wallets[0][0]);
        // Tapping the wallet already in use starts no screen; only the other row leads back to the
        // main screen.
        assertNull(next(list));
        tapRow(list, wallets[1][0]);

        MainActivity again = open(awaitNext(list));
        assertEquals(wallets[1][0], text(again, R.id.tv_wallet_address));
        assertEquals("two", text(again, R.id.tv_wallet_name));
        assertEquals(wallets[1][1], decrypt("wallet2", storedUser().getSecret()));
        assertEquals("1", serverWallet(wallets[1][0]).get("isdefault").getAsString());
    }

    @Test
    public void manageTheWalletListOpenOneAndAddOne() {
        MainActivity main = open(newUserWithWallets("one", "wallet1"));
        // The manager's add row offers create and import; a create form started from the manager
        // adds a second wallet.
        WalletManagerActivity manager = openManager(main);
        tapAddRow(manager);
        press(app.getString(R.string.widgets_create_wallet));
        BackupWalletActivity backup = open(submitWalletForm(open(awaitNext(manager)), "two", "wallet2", "wallet2"));
        String second = text(backup, R.id.tv_address);

        // The manager now lists the new wallet, and its row opens that wallet's page.
        tapRow(manager, second);
        WalletActivity wallet = open(awaitNext(manager));
        assertEquals("two", text(wallet, R.id.et_wallet_name));
        assertEquals(second, text(wallet, R.id.tv_address));
        // The default wallet stays the one in use
        assertEquals("0", serverWallet(second).get("isdefault").getAsString());
        assertEquals(wallets[0][0], storedUser().getAccount());
        // Back from the backup screen lands on the main screen, which still shows the first
        // wallet.
        backup.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertEquals(wallets[0][0], text(open(awaitNext(backup)), R.id.tv_wallet_address));
    }

    @Test
    public void renameAWallet() {
        // The wallet is funded before the main screen opens, and the test waits for stored
        // balances before going to the wallet page.
        Intent afterLogin = newUserWithWallets("one", "wallet1");
        server.fund(wallets[0][0], "SDA", "30");
        MainActivity main = open(afterLogin);
        await("balances", () -> new UserStore(app).get(wallets[0][2]) != null);
        WalletActivity wallet = openWallet(main, wallets[0][0]);
        click(wallet, R.id.rl_wallet_name);
        // The intent is kept so the rename screen's result can be matched back to it.
        Intent toName = next(wallet);
        Activity name = open(toName);
        assertEquals("one", text(name, R.id.et_wallet_name));
        type(name, R.id.et_wallet_name, "renamed");
        click(name, R.id.btn_save);
        await("the rename", name::isFinishing);
        // receiveResult hands the rename screen's result code and intent to the wallet page, as a
        // return from that screen would.
        shadowOf(wallet).receiveResult(toName, shadowOf(name).getResultCode(), shadowOf(name).getResultIntent());

        assertEquals("renamed", text(wallet, R.id.et_wallet_name));
        assertEquals("renamed", serverWallet(wallets[0][0]).get("name").getAsString());
        assertEquals("renamed", storedUser().getWalletName());
        // The main screen, still open underneath, shows the new name as well.
        assertEquals("renamed", text(main, R.id.tv_wallet_name));
    }

    @Test
    public void showCopyAndSaveTheAddressThenTheSecret() {
        MainActivity main = open(newUserWithWallets("one", "wallet1"));
        String address = wallets[0][0];
        // ll_address opens the receive screen, which shows the address and its QR image.
        click(main, R.id.ll_address);
        Activity receive = open(awaitNext(main));
        assertEquals(address, text(receive, R.id.tv_address));
        assertNotNull(((ImageView) receive.findViewById(R.id.img_address)).getDrawable());
        click(receive, R.id.btn_copy);
        assertEquals(address, clipboard(receive));
        shadowOf(app).grantPermissions("android.permission.WRITE_EXTERNAL_STORAGE");
        click(receive, R.id.btn_save);
        // Unlike the backup image, the receive image path starts with the address rather than the
        // user name.
        assertTrue(saved("SDChain/" + address + "/Account-" + address + "/MyAccount-" + address));

        // tv_right asks for the wallet password on a sheet before the secret screen opens.
        click(receive, R.id.tv_right);
        answerSheet("wallet1");
        WalletSecretActivity secret = open(awaitNext(receive));
        assertEquals(wallets[0][1], text(secret, R.id.tv_secret));
        assertNotNull(((ImageView) secret.findViewById(R.id.img_secret)).getDrawable());
        click(secret, R.id.btn_copy);
        assertEquals(wallets[0][1], clipboard(secret));
        // btn_save and tv_right each save one image of the secret.
        click(secret, R.id.btn_save);
        click(secret, R.id.tv_right);
        // Both images of the secret are saved beside the address image, the secret in no file name
        String[] names = new File(Environment.getExternalStorageDirectory(), "SDChain/" + address + "/Account-" + address).list();
        // Three files are expected: the address image from the receive screen plus the two secret
        // images.
        assertEquals(3, names.length);
        assertFalse(String.join(" ", names).contains(wallets[0][1]));
    }

    @Test
    public void changeTheWalletPasswordTwice() {
        WalletActivity wallet = openWallet(open(newUserWithWallets("one", "wallet1")), wallets[0][0]);
        // The second change decrypts the secret the wallet page got from the first one
        for (String[] change : new String[][]{{"wallet1", "newer1"}, {"newer1", "newest"}}) {
            // changePassword runs once, when the method reference is built; await then polls
            // isFinishing on the form it returned.
            await("the change", changePassword(wallet, change[0], change[1], change[1])::isFinishing);
            assertEquals(app.getString(R.string.common_change_success), lastToast());
            assertEquals(wallets[0][1], decrypt(change[1], storedUser().getSecret()));
            assertTrue(serverTakesPassword(wallets[0][2], change[1]));
            // After each change, the previous password no longer gets the secret from the server.
            assertFalse(serverTakesPassword(wallets[0][2], change[0]));
        }
        // Opening the secret with the latest password still shows the original secret, so both
        // re-encryptions kept it.
        click(wallet, R.id.rl_secret);
        answerSheet("newest");
        assertEquals(wallets[0][1], text(open(awaitNext(wallet)), R.id.tv_secret));
    }

    @Test
    public void resetAForgottenWalletPasswordWithTheSecret() {
        WalletActivity wallet = openWallet(open(newUserWithWallets("one", "wallet1")), wallets[0][0]);
        // rl_forget_pwd opens the reset form, which takes the secret by scan and a new password
        // pair.
        click(wallet, R.id.rl_forget_pwd);
        ForgetTradePwdActivity form = open(awaitNext(wallet));
        scan(form, R.id.img_scan, wallets[0][1]);
        type(form, R.id.ed_psd_1, "reset1");
        type(form, R.id.ed_psd_2, "reset1");
        click(form, R.id.btn_login);
        // The scanned secret must match the wallet's address on the signing page before the reset
        // is applied.
        page(form, "checkAddress");
        await("the reset", form::isFinishing);

        assertEquals(app.getString(R.string.common_change_success), lastToast());
        assertEquals(wallets[0][1], decrypt("reset1", storedUser().getSecret()));
        assertTrue(serverTakesPassword(wallets[0][2], "reset1"));
        // The wallet page got the new secret: a change from it decrypts with the reset password
        await("the change", changePassword(wallet, "reset1", "after1", "after1")::isFinishing);
        assertTrue(serverTakesPassword(wallets[0][2], "after1"));
    }

    @Test
    public void deleteAWalletButNotTheDefaultOne() {
        MainActivity main = open(newUserWithWallets("one", "wallet1", "two", "wallet2"));
        WalletActivity first = openWallet(main, wallets[0][0]);
        click(first, R.id.img_right);
        // Deleting wallets[0], the default, is refused by a toast before any password is asked.
        press(app.getString(R.string.wallet_confirm));
        assertEquals(app.getString(R.string.wallet_wallet_cannot_delete_wallet), lastToast());

        WalletActivity second = openWallet(main, wallets[1][0]);
        click(second, R.id.img_right);
        press(app.getString(R.string.wallet_confirm));
        // The other wallet's deletion asks for its password and then closes its page.
        answerSheet("wallet2");
        await("the deletion", second::isFinishing);
        // serverWallet gives null once the list no longer holds that address.
        assertNull(serverWallet(wallets[1][0]));
        assertNotNull(serverWallet(wallets[0][0]));
    }

    // ---------------------------------------------------------------- checks and error paths

    @Test
    public void aWrongWalletPasswordChangesNothing() {
        // wallets[1] is not the default, so its delete reaches the password sheet rather than the
        // default-wallet refusal.
        WalletActivity wallet = openWallet(open(newUserWithWallets("one", "wallet1", "two", "wallet2")), wallets[1][0]);
        click(wallet, R.id.rl_secret);
        // A wrong password leaves a hint on the sheet and starts no screen; the same path then
        // succeeds with wallet2.
        XySevDialog sheet = answerSheet("wrong1");
        await("the refusal", () -> sheet.getHint().length() > 0);
        assertNull(next(wallet));
        answerSheet("wallet2");
        assertEquals(wallets[1][1], text(open(awaitNext(wallet)), R.id.tv_secret));

        click(wallet, R.id.img_right);
        press(app.getString(R.string.wallet_confirm));
        // A wrong password on the delete sheet keeps the page open and the wallet listed.
        XySevDialog delete = answerSheet("wrong1");
        await("the refusal", () -> delete.getHint().length() > 0);
        assertFalse(wallet.isFinishing());
        assertNotNull(serverWallet(wallets[1][0]));

        // A wrong old password leaves the change form open and keeps the server on wallet2.
        ChangeTradePwdActivity change = changePassword(wallet, "wrong1", "newer1", "newer1");
        assertFalse(change.isFinishing());
        assertTrue(serverTakesPassword(wallets[1][2], "wallet2"));
    }

    @Test
    public void verifyingALegacyWalletNeedsItsPasswordOrItsOwnSecret() {
        SafeVerifyPasswordActivity verify = legacyWalletToVerify();
        // A wrong legacy password brings a toast and starts no screen.
        type(verify, R.id.ed_psd, "wrong1");
        click(verify, R.id.btn_login);
        await("the refusal", () -> lastToast() != null);
        assertNull(next(verify));

        click(verify, R.id.tv_right);
        SafeVerifySecretActivity bySecret = open(awaitNext(verify));
        // The legacy wallet's own secret, paired with passwords that differ, is refused before the
        // page runs.
        type(bySecret, R.id.ed_psd, wallets[0][1]);
        type(bySecret, R.id.ed_psd_1, "fresh1");
        type(bySecret, R.id.ed_psd_2, "fresh2");
        click(bySecret, R.id.btn_login);
        assertEquals(app.getString(R.string.wallet_safe_nosame), lastToast());
        // The spare's secret with a matching pair gets past the form, but the page's address check
        // fails because that secret belongs to another wallet.
        type(bySecret, R.id.ed_psd, wallets[1][1]);
        type(bySecret, R.id.ed_psd_2, "fresh1");
        click(bySecret, R.id.btn_login);
        page(bySecret, "checkAddress");
        awaitToast(app.getString(R.string.wallet_safe_invalidkey));
        assertNull(next(bySecret));
        // The legacy wallet stays unverified, with status 0.
        assertEquals("0", serverWallet(wallets[0][0]).get("status").getAsString());
    }

    @Test
    public void formsRefuseMismatchedPasswordsInvalidSecretsAndLongNames() {
        MainActivity main = open(newUserWithWallets("one", "wallet1"));
        // The forms are opened directly; main is kept for reaching the wallet page later.
        CreateWalletActivity createForm = openForm(CreateWalletActivity.class);
        submitWalletForm(createForm, "new", "wallet2", "wallet3");
        assertEquals(app.getString(R.string.wallet_safe_nosame), lastToast());
        // A name over 10 characters is refused with the forms' own message, not cut short
        submitWalletForm(createForm, "Orchard-Wallet-X", "wallet2", "wallet3");
        assertEquals(app.getString(R.string.asset_ten_max), lastToast());

        ImportWalletActivity importForm = openForm(ImportWalletActivity.class);
        type(importForm, R.id.ed_secret, newKey()[1]);
        submitWalletForm(importForm, "Orchard-Wallet-X", "wallet2", "wallet3");
        assertEquals(app.getString(R.string.asset_ten_max), lastToast());
        submitWalletForm(importForm, "new", "wallet2", "wallet3");
        assertEquals(app.getString(R.string.wallet_safe_nosame), lastToast());
        // With the confirm now matching wallet2 and the name left as new, the bad secret passes
        // the form checks and fails at the page's generateAddress.
        type(importForm, R.id.ed_secret, "sNotASecret");
        type(importForm, R.id.ed_psd2, "wallet2");
        click(importForm, R.id.btn_login);
        page(importForm, "generateAddress");
        awaitToast(app.getString(R.string.wallet_safe_invalidkey));
        assertNull(next(importForm));

        WalletActivity wallet = openWallet(main, wallets[0][0]);
        click(wallet, R.id.rl_wallet_name);
        Activity name = open(next(wallet));
        // A name that is too long keeps the rename screen open with the ten-character toast.
        type(name, R.id.et_wallet_name, "Orchard-Wallet-X");
        click(name, R.id.btn_save);
        assertEquals(app.getString(R.string.asset_ten_max), lastToast());
        assertFalse(name.isFinishing());
        changePassword(wallet, "wallet1", "newer1", "newer2");
        assertEquals(app.getString(R.string.wallet_safe_nosame), lastToast());
        click(wallet, R.id.rl_forget_pwd);
        ForgetTradePwdActivity forget = open(awaitNext(wallet));
        // This new secret belongs to no wallet of the user: first a mismatched pair is refused,
        // then a matching pair fails the page's address check.
        type(forget, R.id.ed_psd, newKey()[1]);
        type(forget, R.id.ed_psd_1, "reset1");
        type(forget, R.id.ed_psd_2, "reset2");
        click(forget, R.id.btn_login);
        assertEquals(app.getString(R.string.wallet_safe_nosame), lastToast());
        type(forget, R.id.ed_psd_2, "reset1");
        click(forget, R.id.btn_login);
        page(forget, "checkAddress");
        assertEquals(app.getString(R.string.wallet_safe_invalidkey), lastToast());

        // Nothing reached the server: the user still has one wallet, still under wallet1.
        assertEquals(1, ok(token(), "api/finance/wallet/list").getAsJsonArray().size());
        assertTrue(serverTakesPassword(wallets[0][2], "wallet1"));
    }

    @Test
    public void theManagerOffersToAddUpToSixWallets() {
        // Five wallets share the password wallet1, and a sixth is imported through the manager.
        MainActivity main = open(newUserWithWallets("w1", "wallet1", "w2", "wallet1", "w3", "wallet1",
                "w4", "wallet1", "w5", "wallet1"));
        WalletManagerActivity manager = openManager(main);
        tapAddRow(manager);
        press(app.getString(R.string.widgets_import_wallet));
        ImportWalletActivity form = open(awaitNext(manager));
        String[] sixth = newKey();
        type(form, R.id.ed_secret, sixth[1]);
        submitWalletForm(form, "w6", "wallet1", "wallet1");

        // Once six are listed, the add row is gone and the adapter counts exactly six items.
        await("the sixth wallet listed", () -> listed(manager, sixth[0]) != null);
        assertNull(listed(manager, null));
        assertEquals(6, ((RecyclerView) manager.findViewById(R.id.recycler)).getAdapter().getItemCount());
    }

    // ---------------------------------------------------------------- users and wallets

    private void newUser() {
        // newUser(phone()) returns the phone it registered, and that phone is kept for logIn and
        // serverLogin.
        phone = newUser(phone());
    }

    /** Logs the user in through LoginActivity; returns the screen it leads to. */
    private Intent logIn() {
        return awaitNext(typeLogin(phone, PASSWORD));
    }

    /**
     * Logs in by a direct server call, without the screens, and returns the apptoken that later
     * API calls use.
     */
    private String serverLogin() {
        return ok(null, "api/basic/noauth/login", "userName", phone, "password", PASSWORD)
                .getAsJsonObject().get("apptoken").getAsString();
    }

    /** A new user with wallets (name, password, ...) added on the server logs in. */
    private Intent newUserWithWallets(String... namesAndPasswords) {
        newUser();
        String token = serverLogin();
        // Each wallet takes two arguments: (one, wallet1, two, wallet2) gives 2 entries, with i =
        // 0 filling wallets[0] and i = 2 filling wallets[1].
        wallets = new String[namesAndPasswords.length / 2][];
        for (int i = 0; i < namesAndPasswords.length; i += 2) {
            wallets[i / 2] = serverWallet(token, namesAndPasswords[i], namesAndPasswords[i + 1]);
        }
        // The wallets exist before the app logs in, so the app finds them in the server's list.
        return logIn();
    }

    /**
     * A user whose default wallet is a legacy one (status "0", secret under the raw password
     * "old123") and who has a verified one ("spare1") logs in and gets the wallet choice.
     */
    private Activity legacyUserLogsIn() {
        newUser();
        // The spare goes through the regular add call, with its secret under the derived key.
        String[] spare = serverWallet(serverLogin(), "spare", "spare1");
        String[] legacy = newKey();
        // The legacy wallet goes through a stub endpoint, with its secret encrypted under the raw
        // password bytes instead of deriveKeyBytes.
        JsonObject added = ok(null, "stub/legacy_wallet", "userName", phone, "account", legacy[0], "password", "old123",
                "secret", AesUtils.encrypt("old123".getBytes(), legacy[1]), "walletName", "legacy", "isDefault", "1")
                .getAsJsonObject();
        // Legacy comes first, so wallets[0] is the legacy wallet and wallets[1] is the spare's
        // triple.
        wallets = new String[][]{{legacy[0], legacy[1], added.get("userAccountId").getAsString()}, spare};
        return open(logIn());
    }

    /** The legacy wallet chosen after login leads to its verification. */
    private SafeVerifyPasswordActivity legacyWalletToVerify() {
        Activity choice = legacyUserLogsIn();
        // Tapping the legacy row starts its password verification screen.
        tapRow(choice, wallets[0][0]);
        return open(awaitNext(choice));
    }

    /** A wallet added on the server as CreateWalletActivity adds it: {address, secret, userAccountId}. */
    private static String[] serverWallet(String token, String name, String password) {
        // The address and secret come from newKey; the password is sent as deriveKey, the secret
        // is encrypted under deriveKeyBytes, and the server's userAccountId completes the triple.
        String[] key = newKey();
        JsonObject data = ok(token, "api/finance/wallet/add", "walletName", name,
                "walletPassword", CryptoUtil.deriveKey(password), "account", key[0],
                "secret", AesUtils.encrypt(CryptoUtil.deriveKeyBytes(password), key[1])).getAsJsonObject();
        return new String[]{key[0], key[1], data.get("userAccountId").getAsString()};
    }

    /** The wallet of this address as the server lists it, or null. */
    private static JsonObject serverWallet(String address) {
        // Scans the list fetched under token(), matching each entry's account; no match gives
        // null, which the deletion checks rely on.
        for (JsonElement wallet : ok(token(), "api/finance/wallet/list").getAsJsonArray()) {
            if (wallet.getAsJsonObject().get("account").getAsString().equals(address)) {
                return wallet.getAsJsonObject();
            }
        }
        return null;
    }

    /** The server takes the hash the app sends for this wallet password (and hands the secret back). */
    private static boolean serverTakesPassword(String userAccountId, String password) {
        // The password is sent as CryptoUtil.hashPassword, and only a response code of success
        // counts as taken.
        return "success".equals(call(token(), "api/finance/wallet/get_secret", "userAccountId", userAccountId,
                "password", CryptoUtil.hashPassword(password)).get("code").getAsString());
    }

    // ---------------------------------------------------------------- screens

    /** Opens the screen an intent names; a screen with the signing page gets the page loaded. */
    @SuppressWarnings("unchecked")
    private static <T extends Activity> T open(Intent intent) {
        try {
            // The class named by the intent's component is loaded by name so the typed open can
            // start it with that intent; a missing class fails the test as an AssertionError.
            return withPage(open((Class<T>) Class.forName(intent.getComponent().getClassName()), intent));
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    private static <T extends Activity> T withPage(T activity) {
        // Only these four screens get pageFinished on their WebView before the test types into
        // them.
        if (activity instanceof CreateWalletActivity || activity instanceof ImportWalletActivity
                || activity instanceof SafeVerifySecretActivity || activity instanceof ForgetTradePwdActivity) {
            pageFinished(activity.findViewById(R.id.webView));
        }
        return activity;
    }

    private static <T extends Activity> T openForm(Class<T> type) {
        // Opens a form by class instead of by a screen's intent, still with its page marked
        // loaded.
        return withPage(open(type));
    }

    /** Fills the create or import form and submits it; returns the backup screen's intent. */
    private static Intent submitWalletForm(Activity form, String name, String password, String confirm) {
        // The create and import forms use different ids for the password fields and the submit
        // button.
        boolean create = form instanceof CreateWalletActivity;
        type(form, R.id.text_wallet_name, name);
        type(form, create ? R.id.text_wallet_psd1 : R.id.ed_psd1, password);
        type(form, create ? R.id.text_wallet_psd2 : R.id.ed_psd2, confirm);
        click(form, create ? R.id.btn_confirm : R.id.btn_login);
        // With a mismatched pair the form refuses before the signing page, so there is no page
        // step and no next screen, and the caller gets null.
        if (!password.equals(confirm)) {
            return null;
        }
        // generateAddress is the page call the submitted form waits on; awaitNext then returns the
        // intent the form starts.
        page(form, "generateAddress");
        return awaitNext(form);
    }

    private WalletManagerActivity openManager(MainActivity main) {
        ((BottomNavigationBar) main.findViewById(R.id.bottom_navigation_bar)).selectTab(3);
        ShadowLooper.idleMainLooper();
        click(main, R.id.layout_wallet);
        return open(awaitNext(main));
    }

    /** The wallet page of a wallet, reached as a user does: Mine tab, wallet manager, its row. */
    private WalletActivity openWallet(MainActivity main, String address) {
        WalletManagerActivity manager = openManager(main);
        tapRow(manager, address);
        return open(awaitNext(manager));
    }

    private ChangeTradePwdActivity changePassword(WalletActivity wallet, String old, String password, String confirm) {
        click(wallet, R.id.rl_change_pwd);
        ChangeTradePwdActivity form = open(awaitNext(wallet));
        type(form, R.id.walletPwd, old);
        type(form, R.id.password1, password);
        type(form, R.id.password2, confirm);
        click(form, R.id.btn_save);
        return form;
    }

    private static void scan(Activity activity, int scanButton, String text) {
        // Camera permission lets the scan button start the scanner, whose intent must carry
        // QRUtils.ACTION_SCAN; deliverScanResult hands back the text, and idling lets the form
        // show it.
        shadowOf(activity.getApplication()).grantPermissions("android.permission.CAMERA");
        click(activity, scanButton);
        assertEquals(QRUtils.ACTION_SCAN, next(activity).getAction());
        QRUtils.getInstance().deliverScanResult(text);
        ShadowLooper.idleMainLooper();
    }

    /** The view of the list showing this text (the add row for null), scrolling through the list. */
    private static View listed(Activity activity, String text) {
        RecyclerView list = activity.findViewById(R.id.recycler);
        // Only bound rows exist as views, so each position is scrolled to and the looper idled
        // before searching; the adapter is re-read on each pass and may be null before the list is
        // set.
        for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getItemCount(); i++) {
            list.scrollToPosition(i);
            ShadowLooper.idleMainLooper();
            // Null looks for the add row by its id; any other value looks for a view showing that
            // text.
            View found = text == null ? list.findViewById(R.id.rl_add_wallet) : find(list, text);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** Taps the list row of a wallet once the list shows it. */
    private static void tapRow(Activity activity, String address) {
        // A one-element array lets the lambda keep the found view, since locals it captures must
        // be effectively final.
        View[] row = new View[1];
        await("the row of " + address, () -> (row[0] = listed(activity, address)) != null);
        View view = row[0];
        // The text is found on a child view; climbing parents to ll_content reaches the row
        // container, which is the view clicked.
        while (view.getId() != R.id.ll_content) {
            view = (View) view.getParent();
        }
        view.performClick();
        ShadowLooper.idleMainLooper();
    }

    private static void tapAddRow(Activity manager) {
        // Unlike tapRow, this clicks the found add row view itself, without climbing to a
        // container.
        View[] add = new View[1];
        await("the add row", () -> (add[0] = listed(manager, null)) != null);
        add[0].performClick();
        ShadowLooper.idleMainLooper();
    }

    private static void awaitToast(String text) {
        // Polls until the last toast shown is exactly this text.
        await("toast " + text, () -> text.equals(lastToast()));
    }

    private static boolean saved(String path) {
        // The .png extension is added here, so callers give paths without it; a directory at that
        // path does not count.
        return new File(Environment.getExternalStorageDirectory(), path + ".png").isFile();
    }
}
