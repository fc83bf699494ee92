/*
 * Exercises balances, payments, payment records, the address book and trust lines through the
 * app's screens against the stub server. A single user and a funded wallet are created once, held
 * in static fields, and reused by every test, so balances carry over from one test to the next and
 * checks are computed from server.balance rather than fixed numbers. Signing screens are opened
 * with openSigning. A payment then runs as a click, an optional page "isValidAddress" step,
 * answerSheet with the wallet password, and page "sign", in that order. Usable amounts are the
 * server balance minus the reserve stored under "freeze".
 */
package com.io.sdchain.asset;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.webkit.WebView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.ashokvarma.bottomnavigation.BottomNavigationBar;
import com.io.sdchain.R;
import com.io.sdchain.net.api.WalletRepository;
import com.io.sdchain.net.callback.ApiError;
import com.io.sdchain.net.callback.ResponseObserver;
import com.io.sdchain.net.model.BalanceBean;
import com.io.sdchain.net.model.UserBean;
import com.io.sdchain.net.model.WalletUpdataBean;
import com.io.sdchain.testing.JobTest;
import com.io.sdchain.ui.contact.AddContactActivity;
import com.io.sdchain.ui.contact.ContactActivity;
import com.io.sdchain.ui.credit.CreditActivity;
import com.io.sdchain.ui.credit.CreditRecordActivity;
import com.io.sdchain.ui.main.MainActivity;
import com.io.sdchain.ui.payment.PaymentActivity;
import com.io.sdchain.ui.payment.PaymentDetailActivity;
import com.io.sdchain.ui.payment.PaymentRecordActivity;
import com.io.sdchain.utils.AesUtils;
import com.io.sdchain.utils.AppCache;
import com.io.sdchain.utils.CryptoUtil;
import com.io.sdchain.utils.UserStore;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.List;

import cn.bertsir.zbar.QRUtils;
import io.reactivex.disposables.CompositeDisposable;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/**
 * Asset and payment jobs (jobs 27-31 and 46): balances, paying to an address, payment records,
 * the address book and trust lines, driven through the app's screens against the stub server,
 * with the signing page's own script doing the WebView's part.
 */
public class AssetJobsTest extends JobTest {

    /**
     * The wallet password is used both to encrypt the new key's secret and as the answer typed
     * into the password sheet.
     */
    private static final String WALLET_PASSWORD = "wallet123";
    /** One user with one funded wallet for the whole class; each test logs in again. */
    private static String phone;
    /**
     * Set together with phone during the one-time setup.
     */
    private static String address;

    /**
     * Refreshed before every test from the user stored by the latest login.
     */
    private UserBean user;

    @Before
    public void logIn() {
        // Runs only for the first test: makes the user, logs in, adds a wallet and funds it with
        // 1000 SDA.
        if (phone == null) {
            phone = newUser(phone());
            logIn(phone, PASSWORD);
            address = createWallet();
            server.fund(address, "SDA", "1000");
        }
        // On the first run this is a second login, made after the wallet exists.
        logIn(phone, PASSWORD); // the token and the user with its default wallet; tests open their own screens
        user = storedUser();
    }

    /** Adds a wallet the way the create-wallet screen does: a new key from the page, its secret encrypted. */
    private String createWallet() {
        // As used here, key[0] is the address and key[1] the secret.
        String[] key = newKey();
        // The secret is encrypted with key bytes derived from the wallet password, the password
        // itself is sent only as a derived key, and txBlob is a digest of a digest of the
        // encrypted secret.
        String secret = AesUtils.encrypt(CryptoUtil.deriveKeyBytes(WALLET_PASSWORD), key[1]);
        HashMap<String, String> params = new HashMap<>();
        params.put("walletName", "pay");
        params.put("walletPassword", CryptoUtil.deriveKey(WALLET_PASSWORD));
        params.put("account", key[0]);
        params.put("secret", secret);
        params.put("txBlob", CryptoUtil.digest(CryptoUtil.digest(secret)));
        // A one-element array lets the anonymous observer pass its answer out of the callback; it
        // stays null until an answer arrives.
        String[] added = new String[1];
        WalletRepository.getInstance().addWallet(params).subscribe(new ResponseObserver<WalletUpdataBean>(null) {
            @Override
            public void onSuccess(WalletUpdataBean bean, String message) {
                added[0] = bean.getAccount();
            }

            @Override
            public void onApiError(ApiError e) {
                // An API error is stored as text beginning "error ", so the wait below ends in
                // either case and the returned value carries the message.
                added[0] = "error " + e.getMessage();
            }
        });
        await("wallet added", () -> added[0] != null);
        return added[0];
    }

    /** A new address activated by the faucet, to pay to. */
    private static String otherAccount() {
        // A fresh key's address, funded with 30 SDA by the stub; payments add to that, so paying
        // 12.5 leaves it at 42.5 and paying 2 leaves it at 32.
        String other = newKey()[0];
        server.fund(other, "SDA", "30");
        return other;
    }

    private MainActivity openMain() {
        // Waiting for the first balance row means the asset fragment has loaded balances before a
        // test touches it.
        MainActivity main = open(MainActivity.class, new Intent(app, MainActivity.class).putExtra("haveWallet", true));
        await("balances", () -> row(assetView(main), R.id.recycler, 0) != null);
        return main;
    }

    private static View assetView(MainActivity main) {
        // The asset fragment sits in layFrame; balance rows are looked up under its root view.
        return main.getSupportFragmentManager().findFragmentById(R.id.layFrame).getView();
    }

    /** The view of a list row, once the list has laid it out. */
    private static View row(View root, int listId, int position) {
        RecyclerView list = root.findViewById(listId);
        // findViewHolderForAdapterPosition returns null until the row is bound and laid out; row
        // passes that null on so callers can wait for it.
        RecyclerView.ViewHolder holder = list.findViewHolderForAdapterPosition(position);
        return holder == null ? null : holder.itemView;
    }

    private static View awaitRow(Activity activity, int listId, int position) {
        // Searching from the content root lets any list on the screen be found by its id.
        View root = activity.findViewById(android.R.id.content);
        await("row " + position, () -> row(root, listId, position) != null);
        return row(root, listId, position);
    }

    private PaymentActivity openPayment(String currency) {
        // The screen gets the server balance and the currency as extras.
        PaymentActivity pay = openSigning(PaymentActivity.class, new Intent(app, PaymentActivity.class)
                .putExtra("value", server.balance(address, currency)).putExtra("currency", currency));
        // Waits until the screen has stored balances under the user's account id, which later
        // checks read.
        await("stored balances", () -> new UserStore(app).get(user.getUserAccountId()) != null);
        return pay;
    }

    @Test
    public void balancesShowTheUsableAmountAndRefresh() {
        MainActivity main = openMain();
        View asset = assetView(main);
        // The row shows balance minus reserve; with a balance of 1000 and a reserve of 20 it would
        // show 980. stripTrailingZeros lets "980" and "980.000000" compare equal.
        String reserve = (String) AppCache.getInstance().get("freeze");
        BigDecimal before = new BigDecimal(server.balance(address, "SDA"));
        assertEquals(address, text(asset, R.id.tv_wallet_address));
        assertEquals(before.subtract(new BigDecimal(reserve)).stripTrailingZeros(),
                new BigDecimal(text(row(asset, R.id.recycler, 0), R.id.tv_value)).stripTrailingZeros());
        server.fund(address, "SDA", "5");
        ((SwipeRefreshLayout.OnRefreshListener) main.getSupportFragmentManager().findFragmentById(R.id.layFrame)).onRefresh();
        // Expected usable amount: the old balance plus the 5 just funded, minus the reserve.
        BigDecimal expected = before.add(new BigDecimal("5")).subtract(new BigDecimal(reserve)).stripTrailingZeros();
        await("refreshed balance", () -> new BigDecimal(text(row(asset, R.id.recycler, 0), R.id.tv_value)).stripTrailingZeros().equals(expected));
        List<BalanceBean> stored = (List<BalanceBean>) new UserStore(app).get(user.getUserAccountId());
        // The stored list keeps the raw server balance, not the usable amount shown.
        assertEquals(server.balance(address, "SDA"), stored.get(0).getValue());
    }

    @Test
    public void theMainScreenWithoutAStoredUser() {
        // Main is built without the haveWallet extra used elsewhere.
        ActivityController<MainActivity> screen = Robolectric.buildActivity(MainActivity.class, new Intent(app, MainActivity.class)).setup();
        await("balances", () -> row(assetView(screen.get()), R.id.recycler, 0) != null);
        // Puts null under "userBean" so the next refresh finds no stored user.
        new UserStore(app).put(null, "userBean"); // as when the stored user cannot be read back
        SwipeRefreshLayout pull = screen.get().findViewById(R.id.swipeRefreshLayout);
        pull.setRefreshing(true);
        ((SwipeRefreshLayout.OnRefreshListener) screen.get().getSupportFragmentManager().findFragmentById(R.id.layFrame)).onRefresh();
        // With no user, the refresh stops the spinner at once instead of leaving it running.
        assertFalse(pull.isRefreshing());
        // The screen made again (e.g. turned) with no user: its tabs and the credits' answer
        CompositeDisposable calls = ReflectionHelpers.getField(screen.recreate().get(), "disposables");
        await("credits", () -> calls.size() == 0);
    }

    @Test
    public void payToATypedAddressFromABalanceRow() {
        String to = otherAccount();
        BigDecimal before = new BigDecimal(server.balance(address, "SDA"));
        MainActivity main = openMain();
        row(assetView(main), R.id.recycler, 0).performClick();
        // Clicking the first balance row starts the records screen, built from the intent main
        // started.
        PaymentRecordActivity records = open(PaymentRecordActivity.class, next(main));
        await("usable amount", () -> !text(records, R.id.tv_can_use).isEmpty());
        click(records, R.id.btn_turn_out);
        Intent payIntent = next(records);
        PaymentActivity pay = openSigning(PaymentActivity.class, payIntent);
        type(pay, R.id.remarks, "rent");
        fillPayment(pay, to, "12.5");
        answerSheet(WALLET_PASSWORD);
        page(pay, "sign");
        Intent detailIntent = awaitNext(pay);
        // 30 + 12.5 = 42.5 for the payee, while the payer loses 12.51, which is 12.5 plus 0.01
        // more.
        assertEquals(new BigDecimal("42.5"), new BigDecimal(server.balance(to, "SDA")));
        assertEquals(before.subtract(new BigDecimal("12.51")), new BigDecimal(server.balance(address, "SDA")));
        PaymentDetailActivity detail = open(PaymentDetailActivity.class, detailIntent);
        String success = app.getString(R.string.paymoney_de_success);
        await("validated payment", () -> text(detail, R.id.status).equals(success));
        assertEquals("12.5 SDA", text(detail, R.id.money));
        assertEquals(to, text(detail, R.id.receiving));
        assertEquals("rent", text(detail, R.id.remarks));
        assertEquals(app.getString(R.string.paymoney_de_out), text(detail, R.id.type));
        // Handing RESULT_OK back to the records screen makes it show the usable amount again,
        // recomputed here as balance minus reserve.
        shadowOf(records).receiveResult(payIntent, Activity.RESULT_OK, null);
        BigDecimal usable = new BigDecimal(server.balance(address, "SDA")).subtract(new BigDecimal((String) AppCache.getInstance().get("freeze")));
        await("usable amount after the payment", () -> new BigDecimal(text(records, R.id.tv_can_use)).compareTo(usable) == 0);
    }

    @Test
    public void thePayButtonFollowsBothFieldsAndTheCheckedAddressIsPaid() {
        // Two payees, each starting at 30 SDA.
        String to = otherAccount(), other = otherAccount();
        PaymentActivity pay = openPayment("SDA");
        type(pay, R.id.moneyCount, "2");
        type(pay, R.id.addAccountAddress, to);
        assertTrue(pay.findViewById(R.id.payBtn).isEnabled());
        type(pay, R.id.addAccountAddress, "");
        assertFalse(pay.findViewById(R.id.payBtn).isEnabled());
        type(pay, R.id.addAccountAddress, to);
        click(pay, R.id.payBtn);
        // The address is changed after the click, but the payment goes to the address that was
        // being checked: "to" ends at 32 (30 + 2) and "other" stays at 30.
        type(pay, R.id.addAccountAddress, other); // edited while the page checks the address
        page(pay, "isValidAddress");
        answerSheet(WALLET_PASSWORD);
        page(pay, "sign");
        awaitNext(pay);
        assertEquals(new BigDecimal("32"), new BigDecimal(server.balance(to, "SDA")));
        assertEquals(new BigDecimal("30"), new BigDecimal(server.balance(other, "SDA")));
    }

    @Test
    public void paymentRecordsOfACurrencyAndOnePaymentsDetail() {
        // The 7 SDA funded here is the newest incoming payment, so it is the top record shown as
        // "+7".
        server.fund(address, "SDA", "7");
        MainActivity main = openMain();
        row(assetView(main), R.id.recycler, 0).performClick();
        PaymentRecordActivity records = open(PaymentRecordActivity.class, next(main));
        View top = awaitRow(records, R.id.recycler, 0);
        assertEquals("+7", text(top, R.id.tv_value));
        assertEquals(app.getString(R.string.payment_turn_in), text(top, R.id.tv_type));
        String reserve = (String) AppCache.getInstance().get("freeze");
        assertEquals(new BigDecimal(server.balance(address, "SDA")).subtract(new BigDecimal(reserve)),
                new BigDecimal(text(records, R.id.tv_can_use)));
        // The freeze label is the resource text, one space, then the reserve.
        assertEquals(app.getString(R.string.payment_freeze) + " " + reserve, text(records, R.id.tv_freeze));
        top.performClick();
        Intent detailIntent = next(records);
        PaymentDetailActivity detail = open(PaymentDetailActivity.class, detailIntent);
        await("payment detail", () -> text(detail, R.id.money).equals("7 SDA"));
        assertEquals(address, text(detail, R.id.receiving));
        assertEquals(app.getString(R.string.paymoney_de_in), text(detail, R.id.type));
        click(detail, R.id.iv_copy_hash);
        // Copying the hash puts the intent's paymentHash on the clipboard, and the same hash is
        // shown on the screen.
        assertEquals(detailIntent.getStringExtra("paymentHash"), clipboard(app));
        assertEquals(detailIntent.getStringExtra("paymentHash"), text(detail, R.id.hash));
        click(detail, R.id.iv_copy_payment);
        assertEquals(text(detail, R.id.payment), clipboard(app));
    }

    @Test
    public void addressBookAddEditPickAndDelete() {
        String friend = newKey()[0];
        MainActivity main = openMain();
        ((BottomNavigationBar) main.findViewById(R.id.bottom_navigation_bar)).selectTab(3);
        ShadowLooper.idleMainLooper();
        click(main, R.id.layout_contacts);
        ContactActivity contacts = open(ContactActivity.class, awaitNext(main));
        click(contacts, R.id.tv_right);
        Intent addIntent = next(contacts);
        AddContactActivity add = openSigning(AddContactActivity.class, addIntent);
        type(add, R.id.contact_name, "Alice");
        type(add, R.id.contact_addres, friend);
        click(add, R.id.registerBtn);
        page(add, "isValidAddress");
        await("contact added", add::isFinishing);
        // Handing RESULT_OK back makes the contacts screen reload, so the new contact appears as
        // row 0.
        shadowOf(contacts).receiveResult(addIntent, Activity.RESULT_OK, null);
        awaitRow(contacts, R.id.recycler, 0).findViewById(R.id.item_layout).performClick();
        Intent editIntent = next(contacts);
        AddContactActivity edit = openSigning(AddContactActivity.class, editIntent);
        // Opening a contact for editing pre-fills its address.
        assertEquals(friend, text(edit, R.id.contact_addres));
        type(edit, R.id.contact_name, "Bob");
        click(edit, R.id.registerBtn);
        page(edit, "isValidAddress");
        await("contact saved", edit::isFinishing);
        shadowOf(contacts).receiveResult(editIntent, Activity.RESULT_OK, null);
        await("edited name", () -> "Bob".equals(text(awaitRow(contacts, R.id.recycler, 0), R.id.tv_name)));

        PaymentActivity pay = openPayment("SDA");
        click(pay, R.id.img_select_contant);
        // Here the contacts screen is started as a picker; clicking a row sets a result and
        // finishes it instead of opening the editor.
        Intent pickIntent = next(pay);
        ContactActivity picker = open(ContactActivity.class, pickIntent);
        awaitRow(picker, R.id.recycler, 0).findViewById(R.id.item_layout).performClick();
        assertTrue(picker.isFinishing());
        shadowOf(pay).receiveResult(pickIntent, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
        assertEquals(friend, text(pay, R.id.addAccountAddress));
        assertEquals("Bob", text(pay, R.id.txt_name));

        // Deleting the only contact on the earlier contacts screen empties the list and shows
        // noData.
        awaitRow(contacts, R.id.recycler, 0).findViewById(R.id.img_delete).performClick();
        await("empty address book", () -> contacts.findViewById(R.id.noData).getVisibility() == View.VISIBLE);
    }

    @Test
    public void setAndRemoveATrustLineAndSeeItsHistory() {
        MainActivity main = openMain();
        click(main, R.id.ll_credit);
        CreditActivity credit = openSigning(CreditActivity.class, awaitNext(main));
        // CNY is the first row of the trust-line list.
        assertEquals("CNY", text(awaitRow(credit, R.id.recycler, 0), R.id.tokenName));
        String remove = app.getString(R.string.creditgrant_cancel), set = app.getString(R.string.creditgrant_ok);
        awaitRow(credit, R.id.recycler, 0).findViewById(R.id.grant).performClick();
        answerSheet(WALLET_PASSWORD);
        page(credit, "sign");
        await("trusted row", () -> text(awaitRow(credit, R.id.recycler, 0), R.id.grant).equals(remove));
        // A set trust line reads "0" on the server; once removed, server.balance returns null for
        // that currency.
        assertEquals("0", server.balance(address, "CNY"));
        awaitRow(credit, R.id.recycler, 0).findViewById(R.id.grant).performClick();
        answerSheet(WALLET_PASSWORD);
        page(credit, "sign");
        await("untrusted row", () -> text(awaitRow(credit, R.id.recycler, 0), R.id.grant).equals(set));
        assertNull(server.balance(address, "CNY"));

        click(credit, R.id.tv_right);
        CreditRecordActivity history = open(CreditRecordActivity.class, next(credit));
        // The history holds one row for each of the two signed changes to CNY.
        assertEquals(app.getString(R.string.creditgrant_re_cc) + "  CNY", text(awaitRow(history, R.id.recyclerView, 0), R.id.tv_currency));
        assertEquals(app.getString(R.string.creditgrant_re_ct) + "  CNY", text(awaitRow(history, R.id.recyclerView, 1), R.id.tv_currency));
    }

    @Test
    public void aTrustedCurrencyIsReceivedAndItsLineCannotBeRemovedWhileItHoldsABalance() {
        MainActivity main = openMain();
        click(main, R.id.ll_credit);
        CreditActivity credit = openSigning(CreditActivity.class, awaitNext(main));
        // USD is the second row of the trust-line list.
        assertEquals("USD", text(awaitRow(credit, R.id.recycler, 1), R.id.tokenName));
        awaitRow(credit, R.id.recycler, 1).findViewById(R.id.grant).performClick();
        answerSheet(WALLET_PASSWORD);
        page(credit, "sign");
        String remove = app.getString(R.string.creditgrant_cancel);
        await("trusted row", () -> text(awaitRow(credit, R.id.recycler, 1), R.id.grant).equals(remove));

        server.fund(address, "USD", "3");
        ((SwipeRefreshLayout.OnRefreshListener) main.getSupportFragmentManager().findFragmentById(R.id.layFrame)).onRefresh();
        await("received currency", () -> row(assetView(main), R.id.recycler, 1) != null
                && text(row(assetView(main), R.id.recycler, 1), R.id.tv_currency).equals("USD"));
        assertEquals("3", text(row(assetView(main), R.id.recycler, 1), R.id.tv_value));
        // With a USD balance of 3, removing the line is refused locally: a toast, no password
        // sheet, and the balance is untouched.
        awaitRow(credit, R.id.recycler, 1).findViewById(R.id.grant).performClick();
        assertEquals(app.getString(R.string.creditgrant_asset_not_0), lastToast());
        assertNull(sheet());
        assertEquals("3", server.balance(address, "USD"));
    }

    @Test
    public void anInvalidAddressIsRefusedWhenScannedForAPaymentOrTypedForAContact() {
        String valid = newKey()[0];
        // Only the last character changes, to "z", or to "y" if it already ends in "z", so the
        // result always differs from the valid address.
        String invalid = valid.substring(0, valid.length() - 1) + (valid.endsWith("z") ? "y" : "z");
        String refused = app.getString(R.string.contact_add_inval);
        // Camera permission is granted up front so the scan button opens the scanner without a
        // prompt.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        PaymentActivity pay = openPayment("SDA");
        click(pay, R.id.img_san);
        // The scan result fills the address field unchanged.
        QRUtils.getInstance().deliverScanResult(invalid);
        assertEquals(invalid, text(pay, R.id.addAccountAddress));
        type(pay, R.id.moneyCount, "1");
        click(pay, R.id.payBtn);
        // The page's address check refuses it, and no password sheet appears.
        page(pay, "isValidAddress");
        assertEquals(refused, lastToast());
        assertNull(sheet());

        AddContactActivity add = openSigning(AddContactActivity.class, new Intent(app, AddContactActivity.class));
        type(add, R.id.contact_name, "Eve");
        type(add, R.id.contact_addres, invalid);
        // Clears the earlier toast so the refusal checked below must come from the contact screen.
        ShadowToast.reset();
        click(add, R.id.registerBtn);
        page(add, "isValidAddress");
        assertEquals(refused, lastToast());
        assertFalse(add.isFinishing());
    }

    @Test
    public void anAmountAboveTheUsableBalanceIsRefused() {
        String to = otherAccount();
        String before = server.balance(address, "SDA");
        PaymentActivity pay = openPayment("SDA");
        click(pay, R.id.allMoney);
        // Here the reserve is read from UserStore under "freeze", and the all-money button fills
        // exactly balance minus reserve.
        BigDecimal usable = new BigDecimal(before).subtract(new BigDecimal((String) new UserStore(app).get("freeze")));
        assertEquals(usable, new BigDecimal(text(pay, R.id.moneyCount)));
        // One millionth above the usable amount is refused locally with a toast led by the
        // currency, before any sheet opens.
        fillPayment(pay, to, usable.add(new BigDecimal("0.000001")).toPlainString());
        assertEquals("SDA" + app.getString(R.string.paymoney_err5), lastToast());
        assertNull(sheet());
        // The whole usable amount leaves nothing for the fee: the server refuses it
        fillPayment(pay, to, usable.toPlainString());
        answerSheet(WALLET_PASSWORD);
        // The server's refusal code appears as the sheet's hint, and the balance stays unchanged.
        await("refusal", () -> sheet().getHint().getText().toString().startsWith("tecUNFUNDED_PAYMENT"));
        assertEquals(before, server.balance(address, "SDA"));
    }

    @Test
    public void aShortOrWrongWalletPasswordSendsNothing() {
        String to = otherAccount();
        String before = server.balance(address, "SDA");
        PaymentActivity pay = openPayment("SDA");
        fillPayment(pay, to, "1");
        // A five-character password is refused by the sheet itself with a hint.
        answerSheet("12345");
        assertEquals(app.getString(R.string.common_cipher_psd6), sheet().getHint().getText().toString());
        answerSheet("wrong-password");
        // A wrong password is refused with the literal message after an answer comes back.
        await("refusal", () -> sheet().getHint().getText().toString().equals("Wrong wallet password"));
        // No script was ever evaluated in the web view, so nothing was signed and the balance
        // stays as it was.
        assertNull(shadowOf((WebView) pay.findViewById(R.id.webView)).getLastEvaluatedJavascript());
        assertEquals(before, server.balance(address, "SDA"));
    }
}
