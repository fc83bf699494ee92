package com.io.sdchain.stubserver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.io.sdchain.testing.SigningPage;

import org.junit.After;
import org.junit.Test;

import java.io.IOException;

import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;

/**
 * Server rules the app-level tests do not reach: register with captcha and SMS code, an account
 * not yet funded, replays refused, trust lines and offer matching (ServerThroughAppTest shows the
 * payment signed by the page, its hash and a foreign signature refused through the app).
 */
public class StubServerTest {

    private final StubServer server = StubServer.startNew();
    private final OkHttpClient client = new OkHttpClient();

    @After
    public void stop() {
        server.shutdown();
    }

    private JsonObject call(String token, String path, String... kv) throws IOException {
        FormBody.Builder form = new FormBody.Builder();
        for (int i = 0; i < kv.length; i += 2) form.add(kv[i], kv[i + 1]);
        Request.Builder request = new Request.Builder().url(server.url() + path).post(form.build());
        if (token != null) request.header("apptoken", token);
        try (okhttp3.Response response = client.newCall(request.build()).execute()) {
            return JsonParser.parseString(response.body().string()).getAsJsonObject();
        }
    }

    private JsonObject ok(String token, String path, String... kv) throws IOException {
        JsonObject r = call(token, path, kv);
        assertEquals(r.toString(), "success", r.get("code").getAsString());
        return r;
    }

    private static String js(String script) {
        return SigningPage.get().evaluate(script);
    }

    /** A registered, logged-in user with one wallet: {token, userAccountId, address, secret}. */
    private String[] user(String phone) throws IOException {
        String machineId = ok(null, "api/basic/noauth/pic").getAsJsonObject("data").get("machineId").getAsString();
        String smsId = ok(null, "api/basic/noauth/phone_code", "phone", phone, "mark", "0", "area", "86",
                "machineId", machineId, "randomPic", server.lastCode(machineId)).getAsJsonObject("data").get("smsId").getAsString();
        ok(null, "api/basic/noauth/regist", "userName", phone, "phone", phone, "area", "86", "password", "pass1234",
                "smsId", smsId, "smsCode", server.lastCode(phone));
        String token = ok(null, "api/basic/noauth/login", "userName", phone, "password", "pass1234", "diviceId", "D1")
                .getAsJsonObject("data").get("apptoken").getAsString();
        JsonObject wallet = JsonParser.parseString(js("javascript:generateAddress()")).getAsJsonObject().getAsJsonObject("wallet");
        String address = wallet.get("address").getAsString(), secret = wallet.get("secret").getAsString();
        String id = ok(token, "api/finance/wallet/add", "walletName", "w", "walletPassword", "H", "account", address,
                "secret", "cipher", "txBlob", "x").getAsJsonObject("data").get("userAccountId").getAsString();
        return new String[]{token, id, address, secret};
    }

    private JsonObject submit(String path, String[] u, JsonObject prepared, String secret) throws IOException {
        String tx = prepared.getAsJsonObject("data").getAsJsonObject("tx_json").toString();
        JsonObject signed = JsonParser.parseString(js("sign(" + new JsonPrimitive(tx) + "," + new JsonPrimitive(secret) + ")")).getAsJsonObject();
        JsonObject r = call(u[0], path, "txBlob", signed.get("signedTransaction").getAsString());
        r.addProperty("clientHash", signed.get("hash").getAsString());
        return r;
    }

    @Test
    public void paymentsTrustAndOrders() throws IOException {
        String[] a = user("13800000001"), b = user("13800000002");
        assertEquals("fail_account_unactivated", call(a[0], "api/finance/wallet/balance", "account", a[2]).get("code").getAsString());
        server.fund(a[2], "SDA", "1000");

        JsonObject prepared = ok(a[0], "api/pay/payment/issue_currency", "userAccountId", a[1], "walletPassword", "H",
                "destinationAccount", b[2], "value", "100", "currency", "SDA", "issuer", "", "memo", "hi");
        JsonObject paid = submit("api/pay/payment/trans_submit", a, prepared, a[3]);
        assertEquals("success", paid.get("code").getAsString());
        JsonObject info = ok(b[0], "api/pay/payment/info", "userAccountId", b[1], "hash", paid.get("clientHash").getAsString())
                .getAsJsonObject("data");
        assertEquals("incoming", info.get("direction").getAsString());
        assertEquals("hi", info.get("memos").getAsString());
        assertTrue(submit("api/pay/payment/trans_submit", a, prepared, a[3]).get("message").getAsString().contains("tefPAST_SEQ"));
        assertEquals("899.99", server.balance(a[2], "SDA"));
        assertEquals("100", server.balance(b[2], "SDA"));

        // both trust CNY; a receives 50 CNY and sells 10 at 2 SDA; b buys 4 at up to 2.5 and pays the maker's price
        String cny = ok(a[0], "api/trust/currency_list", "account", a[2], "code", "CNY", "page", "1")
                .getAsJsonArray("data").get(0).getAsJsonObject().get("counterparty").getAsString();
        for (String[] u : new String[][]{a, b}) {
            submit("api/trust/trans_submit", u, ok(u[0], "api/trust/line", "userAccountId", u[1], "walletPassword", "H",
                    "limit", "1000", "currency", "CNY", "counterparty", cny), u[3]);
        }
        server.fund(a[2], "CNY", "50");
        assertEquals("success", submit("api/order/trans_submit", a, ok(a[0], "api/order/submit", "userAccountId", a[1],
                "walletPassword", "H", "type", "sell", "paysCurrency", "CNY", "paysCounterparty", cny, "paysValue", "10",
                "getsCurrency", "SDA", "getsCounterparty", "", "getsValue", "20"), a[3]).get("code").getAsString());
        JsonObject bought = submit("api/order/trans_submit", b, ok(b[0], "api/order/submit", "userAccountId", b[1],
                "walletPassword", "H", "type", "buy", "paysCurrency", "SDA", "paysCounterparty", "", "paysValue", "10",
                "getsCurrency", "CNY", "getsCounterparty", cny, "getsValue", "4"), b[3]);
        assertEquals("Order filled", bought.get("message").getAsString());
        assertEquals("4", server.balance(b[2], "CNY"));
        assertEquals("91.98", server.balance(b[2], "SDA"));
        JsonObject left = ok(a[0], "api/order/list", "userAccountId", a[1], "marker", "", "limit", "10").getAsJsonObject("data")
                .getAsJsonArray("ordersLists").get(0).getAsJsonObject();
        assertEquals("6", left.get("getsValue").getAsString());
        JsonObject clinch = ok(a[0], "api/order/history_list2", "userAccountId", a[1], "marker", "", "limit", "10",
                "pair", "CNY:" + cny + "/SDA").getAsJsonObject("data").getAsJsonArray("hisList").get(0).getAsJsonObject();
        assertEquals("OfferClinch", clinch.get("transactionType").getAsString());
        assertEquals("8", clinch.getAsJsonObject("clinchTotal").get("value").getAsString());
        assertNotNull(server.lastCode("13800000002"));
    }
}
