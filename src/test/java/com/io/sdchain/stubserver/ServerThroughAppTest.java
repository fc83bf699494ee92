/*
 * Runs the stub server through the app's real repositories, building each request map the way the
 * screens do and running the signing page's scripts for key generation and signing. Each test logs
 * in under its own phone number, creates wallets from page-made keys, then reads back lists,
 * balances and payment details. login must run first: it stores the token and id in AppCache as
 * the login screen does. lang seeds every map with the language, and result blocks on each reply
 * by running the main looper through JobTest.await.
 */
package com.io.sdchain.stubserver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.Build;

import com.google.gson.Gson;
import com.io.sdchain.net.api.BalanceRepository;
import com.io.sdchain.net.api.UserRepository;
import com.io.sdchain.net.api.WalletRepository;
import com.io.sdchain.net.callback.ApiError;
import com.io.sdchain.net.model.BalanceBean;
import com.io.sdchain.net.model.BalancesBean;
import com.io.sdchain.net.model.BaseResponse;
import com.io.sdchain.net.model.MsgNetBean;
import com.io.sdchain.net.model.PayBean;
import com.io.sdchain.net.model.SignedData;
import com.io.sdchain.net.model.UserBean;
import com.io.sdchain.net.model.Wallet;
import com.io.sdchain.net.model.WalletBean;
import com.io.sdchain.net.model.WalletUpdataBean;
import com.io.sdchain.testing.JobTest;
import com.io.sdchain.testing.SigningPage;
import com.io.sdchain.utils.AesUtils;
import com.io.sdchain.utils.AppCache;
import com.io.sdchain.utils.BalanceUtils;
import com.io.sdchain.utils.CryptoUtil;
import com.io.sdchain.utils.LanguageUtils;

import io.reactivex.Observable;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONObject;
import org.junit.Test;

/**
 * The replacement server through the app's own repositories, with the parameters the screens send
 * (LoginActivity, CreateWalletActivity, WalletManagerActivity, PaymentActivity, PaymentDetailActivity)
 * and the signing page's own scripts, evaluated as those screens evaluate them.
 */
public class ServerThroughAppTest extends JobTest {

    /**
     * Hides JobTest.PASSWORD. This is the wallet password that encrypts secrets and feeds the
     * payment's walletPassword; the login password is the separate "pass1234".
     */
    private static final String PASSWORD = "wallet123";

    @Test
    public void loginThenWalletFromThePageIsCreatedAndListed() {
        // The server is shared by the whole run, so each test logs in under its own phone number
        // to keep its users and wallets apart.
        UserBean user = login("13900000041");
        assertFalse(user.getApptoken().isEmpty());
        WalletUpdataBean created = createWallet("first");

        BaseResponse<ArrayList<WalletBean>> list = result(WalletRepository.getInstance().getWalletList(lang()));
        assertEquals("success", list.getCode());
        WalletBean listed = list.getData().get(0);
        assertEquals(created.getAccount(), listed.getAccount());
        assertEquals("first", listed.getName());
        // The first wallet a user creates is the one flagged as default.
        assertEquals("1", listed.getIsdefault());
        // the server keeps the page's secret as the screen encrypted it under the wallet password
        assertTrue(decrypt(PASSWORD, listed.getSecret()).startsWith("s"));
    }

    @Test
    public void paymentSignedByThePageIsAcceptedAndRefusedWithAnotherSecret() {
        login("13900000042");
        WalletUpdataBean from = createWallet("from");
        WalletUpdataBean to = createWallet("to");
        // The funding comes before the balance read so that the balances list holds SDA, from
        // which getIssuer takes the issuer for the payment.
        server.fund(from.getAccount(), "SDA", "1000");
        ArrayList<BalanceBean> balances = balances(from.getAccount());

        HashMap<String, String> params = lang();
        params.put("destinationAccount", to.getAccount());
        params.put("value", "100");
        params.put("currency", "SDA");
        params.put("issuer", BalanceUtils.getIssuer("SDA", balances));
        params.put("memo", "rent");
        // Here the password is sent through hashPassword, while createWallet sends it through
        // deriveKey.
        params.put("walletPassword", CryptoUtil.hashPassword(PASSWORD));
        params.put("userAccountId", from.getUserAccountId());
        PayBean pay = result(BalanceRepository.getInstance().getPayInfo(params));
        // The server's unsigned transaction JSON, which becomes the text the page signs.
        String tx = pay.getTx_json().toString();

        // Signing with the other wallet's secret makes the submit fail: result hands back the
        // ApiError from the error callback, and the balance check below shows nothing moved.
        Object refused = result(broadcast(sign(tx, decrypt(PASSWORD, to.getSecret()))));
        assertTrue(String.valueOf(refused), ((ApiError) refused).getMessage().contains("tefBAD_AUTH"));
        assertEquals("1000", BalanceUtils.getBalance("SDA", balances(from.getAccount())));

        SignedData signed = sign(tx, decrypt(PASSWORD, from.getSecret()));
        assertTrue(result(broadcast(signed)) instanceof PayBean);
        assertEquals("100", BalanceUtils.getBalance("SDA", balances(to.getAccount())));
        // 1000 funded minus the 100 sent gives 900, and the fee taken from the sender leaves
        // 899.99.
        assertEquals("899.99", BalanceUtils.getBalance("SDA", balances(from.getAccount())));  // less the fee

        // PaymentDetailActivity finds the payment under the hash the page computed
        HashMap<String, String> detail = lang();
        detail.put("userAccountId", from.getUserAccountId());
        detail.put("hash", signed.getHash());
        // The lookup uses the hash the page returned from sign, not one from the server.
        MsgNetBean info = result(BalanceRepository.getInstance().getPaymentInfo(detail));
        assertEquals(to.getAccount(), info.getDestination_account());
        assertEquals("rent", info.getMemos());
    }

    /** LoginActivity.login: the request, then the token and id kept as handleLoginSuccess keeps them. */
    private UserBean login(String phone) {
        // Registers the account on the stub server so that the login below can succeed.
        server.addUser(phone, "pass1234");
        HashMap<String, String> map = lang();
        map.put("userName", phone);
        map.put("password", "pass1234");
        map.put("diviceName", Build.BRAND);
        map.put("divice", Build.MODEL);
        // Device id built from the phone, so it differs between tests.
        map.put("diviceId", "D" + phone);
        BaseResponse<UserBean> response = result(UserRepository.getInstance().login(map));
        assertEquals(response.getMessage(), "success", response.getCode());
        AppCache.getInstance().put("apptoken", response.getData().getApptoken());
        AppCache.getInstance().put("id", response.getData().getId());
        return response.getData();
    }

    /** CreateWalletActivity: the page's generateAddress(), the secret encrypted, the wallet uploaded. */
    private WalletUpdataBean createWallet(String name) {
        // The page returns a JSON string that Gson parses into the wallet's address and secret.
        Wallet wallet = new Gson().fromJson(SigningPage.get().evaluate("javascript:generateAddress()"), Wallet.class);
        // The plain secret never leaves the test: it is encrypted with key bytes derived from
        // PASSWORD, and JobTest.decrypt reverses this with deriveKey(PASSWORD).
        String secret = AesUtils.encrypt(CryptoUtil.deriveKeyBytes(PASSWORD), wallet.getWallet().getSecret());
        HashMap<String, String> params = lang();
        params.put("walletName", name);
        params.put("walletPassword", CryptoUtil.deriveKey(PASSWORD));
        params.put("account", wallet.getWallet().getAddress());
        params.put("secret", secret);
        // txBlob is the digest of the digest of the encrypted secret.
        params.put("txBlob", CryptoUtil.digest(CryptoUtil.digest(secret)));
        BaseResponse<WalletUpdataBean> response = result(WalletRepository.getInstance().addWallet(params));
        assertEquals(response.getMessage(), "success", response.getCode());
        assertEquals(wallet.getWallet().getAddress(), response.getData().getAccount());
        return response.getData();
    }

    /** PaymentActivity.signTransaction: the page's sign(...) as the screen evaluates it. */
    private static SignedData sign(String tx, String secret) {
        // JSONObject.quote turns the transaction JSON and the secret into escaped string literals,
        // so quotes inside the tx don't break the script.
        String script = "javascript:sign(" + JSONObject.quote(tx) + "," + JSONObject.quote(secret) + ")";
        return new Gson().fromJson(SigningPage.get().evaluate(script), SignedData.class);
    }

    private Observable<PayBean> broadcast(SignedData signed) {
        HashMap<String, String> params = lang();
        params.put("txBlob", signed.getSignedTransaction());
        // Returns the stream unsubscribed; the request goes out only when result subscribes to it.
        return BalanceRepository.getInstance().submitPayment(params);
    }

    private ArrayList<BalanceBean> balances(String account) {
        HashMap<String, String> params = lang();
        params.put("account", account);
        BalancesBean balances = result(BalanceRepository.getInstance().getBalances(params));
        return balances.getBalances();
    }

    private HashMap<String, String> lang() {
        HashMap<String, String> params = new HashMap<>();
        params.put("lang", LanguageUtils.getLanguage(app));
        return params;
    }

    /** The value or the error the repository's stream delivers on the main thread. */
    @SuppressWarnings("unchecked")
    private static <T, R> R result(Observable<T> stream) {
        // One-element arrays let the lambdas write results while their captured variables stay
        // effectively final.
        Object[] out = new Object[1];
        boolean[] done = new boolean[1];
        // A value and an error land in the same slot. A stream that completes with neither leaves
        // done false, so await fails after its 20-second limit.
        stream.subscribe(v -> { out[0] = v; done[0] = true; }, e -> { out[0] = e; done[0] = true; });
        await("server reply", () -> done[0]);
        // The cast is unchecked and is only tested where the caller stores the result. That is why
        // an ApiError can come back into the Object variable used for the refused payment.
        return (R) out[0];
    }
}
