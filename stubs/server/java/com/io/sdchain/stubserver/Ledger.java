/*
 * Holds every account, trust line, resting offer and transaction in memory, seeded from the
 * server's config, genesis and issuer entries, with each endpoint registered on StubServer in the
 * constructor. A write takes two calls: prepare stores one unsigned JSON per account in pending,
 * replacing any earlier one, and submit applies it only if the signed copy matches it exactly and
 * carries the account's current Sequence. Once a submit passes those checks, the sequence rises
 * and the fee is charged even when the result is a tec code. Offers cross the shared offers list
 * at the makers' prices, record orderHistory and deals rows, and publish pushes a fresh book frame
 * to that pair's WebSocket subscribers. Pending or validated state comes from ledgerNow, which
 * counts elapsed closeMs intervals, or recorded transactions when closeMs is not positive.
 */
package com.io.sdchain.stubserver;

import static com.io.sdchain.stubserver.StubServer.obj;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.io.sdchain.stubserver.StubServer.Call;
import com.io.sdchain.stubserver.Wallets.Wallet;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;
import okhttp3.mockwebserver.MockResponse;

/**
 * The ledger: SDA accounts, trust lines, offers and transactions (PaymentApi, TrustApi, OrderApi and
 * the market WebSocket). A prepare endpoint checks the wallet password and funds and answers an
 * unsigned tx_json, kept as the account's pending transaction; the trans_submit endpoints take the
 * blob signed by the app's signing page, verify it against its account and the pending transaction,
 * and apply it. A transaction is validated once the ledger after the one it was submitted in closes.
 */
final class Ledger {

    private static final class Account {
        final String address;
        BigDecimal sda = BigDecimal.ZERO;
        int sequence = 1;
        final Map<String, Line> lines = new LinkedHashMap<>();

        Account(String address) {
            this.address = address;
        }
    }

    private static final class Line {
        String currency, issuer;
        BigDecimal limit, balance = BigDecimal.ZERO;
    }

    private static final class Offer {
        String owner, pair, currency, issuer;
        int sequence;
        boolean buy;
        BigDecimal price, left, original, doneToken = BigDecimal.ZERO, doneSda = BigDecimal.ZERO;
        long time;
    }

    private static final class Tx {
        String hash, type, account, destination, memo, result;
        Amount amount;
        long date, ledger;
    }

    /** An amount: SDA (issuer "") or an issued currency. */
    private record Amount(String currency, String issuer, BigDecimal value) {
        boolean sda() {
            return currency.equals("SDA");
        }

        Amount with(BigDecimal v) {
            return new Amount(currency, issuer, v);
        }

        JsonElement tx() {
            if (sda()) return new JsonPrimitive(plain(value));
            JsonObject o = new JsonObject();
            o.addProperty("currency", currency);
            o.addProperty("issuer", issuer);
            o.addProperty("value", plain(value));
            return o;
        }

        Map<String, Object> json() {
            return obj("value", plain(value), "currency", currency, "issuer", issuer);
        }

        static Amount of(JsonElement e) {
            if (e.isJsonPrimitive()) return new Amount("SDA", "", e.getAsBigDecimal());
            JsonObject o = e.getAsJsonObject();
            return new Amount(o.get("currency").getAsString(), o.get("issuer").getAsString(), o.get("value").getAsBigDecimal());
        }
    }

    private final StubServer s;
    private final BigDecimal reserveBase, reserveInc, fee;
    private final long closeMs, firstLedger, started = System.currentTimeMillis();
    private final String genesis;
    private final Map<String, Account> accounts = new HashMap<>();
    private final Map<String, String> pending = new HashMap<>();
    private final List<Offer> offers = new ArrayList<>();
    private final Map<String, Tx> txs = new LinkedHashMap<>();
    private final Map<String, LinkedList<Map<String, Object>>> deals = new HashMap<>();
    private final Map<String, List<Map<String, Object>>> trustHistory = new HashMap<>(), orderHistory = new HashMap<>();
    private final Map<String, Set<WebSocket>> subscribers = new HashMap<>();
    private int funded;

    Ledger(StubServer s) {
        this.s = s;
        JsonObject config = s.seed.getAsJsonObject("config");
        reserveBase = config.get("reserveBase").getAsBigDecimal();
        reserveInc = config.get("reserveInc").getAsBigDecimal();
        fee = config.get("fee").getAsBigDecimal();
        closeMs = config.get("ledgerCloseMs").getAsLong();
        firstLedger = config.get("firstLedger").getAsLong();
        JsonObject g = s.seed.getAsJsonObject("genesis");
        genesis = g.get("address").getAsString();
        account(genesis).sda = g.get("balance").getAsBigDecimal();
        for (JsonElement e : s.seed.getAsJsonArray("issuers")) {
            JsonObject o = e.getAsJsonObject();
            account(o.get("address").getAsString()).sda = o.get("balance").getAsBigDecimal();
        }

        s.route("api/finance/wallet/balance", this::balances);
        s.route("api/pay/payment/issue_currency", this::preparePayment);
        s.route("api/pay/payment/trans_submit", c -> submit(c, "Payment"));
        s.route("api/pay/payment/info", this::paymentInfo);
        s.route("api/pay/payment/list", this::payments);
        s.route("api/trust/currency_list", this::currencyList);
        s.route("api/trust/line", c -> prepareTrust(c, false));
        s.route("api/trust/cancel", c -> prepareTrust(c, true));
        s.route("api/trust/trans_submit", c -> submit(c, "TrustSet"));
        s.route("api/trust/history", c -> page(c, trustHistory.get(checkedAccount(c)), "data", 10));
        s.route("api/order/submit", this::prepareOffer);
        s.route("api/order/cancel", this::prepareCancel);
        s.route("api/order/trans_submit", c -> submit(c, "OfferCreate", "OfferCancel"));
        s.route("api/order/list", this::orders);
        s.route("api/order/history_list2", this::history);
    }

    static String plain(BigDecimal v) {
        return v.signum() == 0 ? "0" : v.stripTrailingZeros().toPlainString();
    }

    static int intOr(String text, int or) {
        try {
            return Integer.parseInt(text.trim());
        } catch (NumberFormatException e) {
            return or;
        }
    }

    private Account account(String address) {
        return accounts.computeIfAbsent(address, Account::new);
    }

    boolean active(String address) {
        return accounts.containsKey(address);
    }

    private long ledgerNow() {
        return firstLedger + (closeMs > 0 ? (System.currentTimeMillis() - started) / closeMs : txs.size());
    }

    private int ownerCount(Account a) {
        int n = a.lines.size();
        for (Offer o : offers) if (o.owner.equals(a.address)) n++;
        return n;
    }

    private BigDecimal reserve(Account a, int extra) {
        return reserveBase.add(reserveInc.multiply(BigDecimal.valueOf(ownerCount(a) + extra)));
    }

    /** SDA that can be spent after the reserve and one fee. */
    private BigDecimal spendable(Account a) {
        return a.sda.subtract(reserve(a, 0)).subtract(fee);
    }

    private Line line(Account a, String currency, String issuer) {
        return a == null ? null : a.lines.get(currency + "+" + issuer);
    }

    private String tec(Call c, String code) {
        String text = switch (code) {
            case "tecUNFUNDED_PAYMENT", "tecUNFUNDED_OFFER" -> c.t("insufficient balance", "余额不足");
            case "tecNO_DST_INSUF_SDA" -> c.t("the destination is not activated; send at least ", "目标账户未激活，至少需要发送 ") + plain(reserveBase) + " SDA";
            case "tecPATH_DRY" -> c.t("the destination does not trust this currency or its limit is reached", "对方未信任该币种或已达信任额度");
            case "tecNO_LINE" -> c.t("trust this currency first", "请先信任该币种");
            case "tecNO_LINE_INSUF_RESERVE", "tecINSUF_RESERVE_OFFER" -> c.t("insufficient SDA reserve", "SDA 储备不足");
            case "tecHAS_OBLIGATIONS" -> c.t("the balance of this currency is not 0", "该币种余额不为 0");
            case "tefPAST_SEQ" -> c.t("this transaction was already submitted", "该交易已提交过");
            case "terPRE_SEQ" -> c.t("an earlier transaction is missing", "缺少之前的交易");
            default -> c.t("transaction refused", "交易被拒绝");
        };
        return code + ": " + text;
    }

    private BigDecimal positive(Call c, String param) {
        try {
            BigDecimal v = new BigDecimal(c.need(param));
            if (v.signum() > 0) return v;
        } catch (NumberFormatException ignored) {
            // answered below
        }
        throw c.fail("fail_param", c.t("Invalid amount: ", "金额无效：") + param);
    }

    /** The caller's wallet's ledger account; a wallet not yet funded is not activated. */
    private Account activeAccount(Call c, Wallet w) {
        Account a = accounts.get(w.account);
        if (a == null) throw c.fail("fail_account_unactivated", c.t("This wallet is not activated", "该钱包未激活"));
        return a;
    }

    /** The account parameter, which must be one of the caller's wallets (or absent). */
    private String checkedAccount(Call c) {
        String account = c.get("account");
        if (!account.isEmpty()) s.wallets.ownAccount(c, account);
        return account;
    }

    /** A page of newest-first rows: {key: rows, marker: next offset or null}. */
    private Map<String, Object> page(Call c, List<Map<String, Object>> rows, String key, int size) {
        List<Map<String, Object>> all = rows == null ? new ArrayList<>() : new ArrayList<>(rows);
        java.util.Collections.reverse(all);
        int from = Math.max(0, intOr(c.get("marker"), 0)), to = Math.min(all.size(), from + size);
        return obj(key, new ArrayList<>(all.subList(Math.min(from, to), to)), "marker", to < all.size() ? String.valueOf(to) : null);
    }

    private Object balances(Call c) {
        String address = c.need("account");
        s.wallets.ownAccount(c, address);
        Account a = accounts.get(address);
        if (a == null) throw c.fail("fail_account_unactivated", c.t("This wallet is not activated", "该钱包未激活"));
        List<Object> list = new ArrayList<>();
        list.add(obj("currency", "SDA", "value", plain(a.sda), "counterparty", "", "pic", ""));
        for (Line l : a.lines.values()) {
            list.add(obj("currency", l.currency, "value", plain(l.balance), "counterparty", l.issuer,
                    "pic", s.catalog.pic(c, l.currency, l.issuer)));
        }
        return obj("balances", list, "reserveBase", plain(reserve(a, 0)));
    }

    String balance(String address, String currency) {
        Account a = accounts.get(address);
        if (a == null) return null;
        if (currency.equals("SDA")) return plain(a.sda);
        for (Line l : a.lines.values()) if (l.currency.equals(currency)) return plain(l.balance);
        return null;
    }

    /** The new transaction of the account: TransactionType, Account, Sequence, Fee. */
    private JsonObject newTx(Account a, String type) {
        JsonObject tx = new JsonObject();
        tx.addProperty("TransactionType", type);
        tx.addProperty("Account", a.address);
        tx.addProperty("Sequence", a.sequence);
        tx.addProperty("Fee", plain(fee));
        return tx;
    }

    private Object prepared(Account a, JsonObject tx) {
        pending.put(a.address, tx.toString());
        JsonObject pay = new JsonObject();
        pay.add("tx_json", tx);
        return pay;
    }

    /** Why the payment cannot be made, or null. */
    private String checkPayment(Account a, String destination, Amount amount) {
        Account d = accounts.get(destination);
        if (amount.sda()) {
            if (a.sda.subtract(fee).subtract(amount.value).compareTo(reserve(a, 0)) < 0) return "tecUNFUNDED_PAYMENT";
            return d == null && amount.value.compareTo(reserveBase) < 0 ? "tecNO_DST_INSUF_SDA" : null;
        }
        if (a.sda.compareTo(fee) < 0) return "tecUNFUNDED_PAYMENT";
        if (!a.address.equals(amount.issuer)) {
            Line l = line(a, amount.currency, amount.issuer);
            if (l == null || l.balance.compareTo(amount.value) < 0) return "tecUNFUNDED_PAYMENT";
        }
        if (!destination.equals(amount.issuer)) {
            Line l = line(d, amount.currency, amount.issuer);
            if (l == null || l.balance.add(amount.value).compareTo(l.limit) > 0) return "tecPATH_DRY";
        }
        return null;
    }

    private void movePayment(Account a, String destination, Amount amount) {
        if (amount.sda()) {
            a.sda = a.sda.subtract(amount.value);
            Account d = account(destination);
            d.sda = d.sda.add(amount.value);
            return;
        }
        Line from = line(a, amount.currency, amount.issuer), to = line(accounts.get(destination), amount.currency, amount.issuer);
        if (from != null) from.balance = from.balance.subtract(amount.value);
        if (to != null) to.balance = to.balance.add(amount.value);
    }

    private Object preparePayment(Call c) {
        Wallet w = s.wallets.own(c);
        s.wallets.checkPassword(c, w, "walletPassword");
        String destination = c.need("destinationAccount").trim();
        if (!Codec.isAddress(destination)) throw c.fail("fail_address", c.t("Invalid wallet address", "钱包地址无效"));
        if (destination.equals(w.account)) throw c.fail("fail_same_account", c.t("Cannot pay to the same wallet", "不能向自己转账"));
        String currency = c.need("currency");
        Amount amount = new Amount(currency, currency.equals("SDA") ? "" : c.need("issuer"), positive(c, "value"));
        Account a = activeAccount(c, w);
        String refused = checkPayment(a, destination, amount);
        if (refused != null) throw c.fail("fail_payment", tec(c, refused));
        JsonObject tx = newTx(a, "Payment");
        tx.addProperty("Destination", destination);
        tx.add("Amount", amount.tx());
        String memo = c.get("memo");
        if (!memo.isEmpty()) {
            JsonObject m = new JsonObject(), memoObj = new JsonObject();
            m.addProperty("MemoType", Codec.hex(Codec.utf8("text")));
            m.addProperty("MemoData", Codec.hex(Codec.utf8(memo)));
            memoObj.add("Memo", m);
            JsonArray memos = new JsonArray();
            memos.add(memoObj);
            tx.add("Memos", memos);
        }
        return prepared(a, tx);
    }

    /** Checks a signed blob and applies it; errors carry the ledger's result code in the message. */
    private Object submit(Call c, String... types) {
        JsonObject envelope, tx;
        byte[] blob = Codec.unhex(c.need("txBlob"));
        byte[] publicKey, signature;
        String text;
        try {
            envelope = JsonParser.parseString(new String(blob, StandardCharsets.UTF_8)).getAsJsonObject();
            text = envelope.get("tx_json").getAsString();
            tx = JsonParser.parseString(text).getAsJsonObject();
            publicKey = Codec.unhex(envelope.get("SigningPubKey").getAsString());
            signature = Codec.unhex(envelope.get("TxnSignature").getAsString());
        } catch (RuntimeException e) {
            throw c.fail("fail_tx", "temMALFORMED: " + c.t("the signed transaction cannot be read", "无法读取签名交易"));
        }
        if (publicKey == null || publicKey.length != 32 || signature == null
                || !Codec.verify(publicKey, Codec.utf8(text), signature)) {
            throw c.fail("fail_tx", "temBAD_SIGNATURE: " + c.t("the signature is not valid", "签名无效"));
        }
        String address = tx.has("Account") ? tx.get("Account").getAsString() : "";
        if (!Codec.addressOf(publicKey).equals(address)) {
            throw c.fail("fail_tx", "tefBAD_AUTH: " + c.t("the transaction is not signed by its account's key", "交易未由该账户的密钥签名"));
        }
        String type = tx.has("TransactionType") ? tx.get("TransactionType").getAsString() : "";
        if (!List.of(types).contains(type)) throw c.fail("fail_tx", "temINVALID: " + type);
        Account a = accounts.get(address);
        int sequence = tx.has("Sequence") ? tx.get("Sequence").getAsInt() : 0;
        if (a == null) throw c.fail("fail_tx", "terNO_ACCOUNT: " + c.t("the account is not activated", "账户未激活"));
        if (sequence < a.sequence) throw c.fail("fail_tx", tec(c, "tefPAST_SEQ"));
        if (sequence > a.sequence) throw c.fail("fail_tx", tec(c, "terPRE_SEQ"));
        String expected = pending.get(address);
        if (expected == null || !JsonParser.parseString(expected).equals(tx)) {
            throw c.fail("fail_tx", "tefNOT_PREPARED: " + c.t("the transaction differs from the prepared one", "交易与准备的不一致"));
        }
        pending.remove(address);
        Tx t = new Tx();
        t.hash = Codec.txHash(blob);
        t.type = type;
        t.account = address;
        t.date = System.currentTimeMillis();
        t.ledger = ledgerNow() + (closeMs > 0 ? 1 : 0);
        t.result = switch (type) {
            case "Payment" -> applyPayment(a, tx, t);
            case "TrustSet" -> applyTrust(c, a, tx, t);
            case "OfferCreate" -> applyOffer(c, a, tx, t);
            default -> applyCancel(c, a, tx, t);
        };
        a.sequence++;
        a.sda = a.sda.subtract(fee);
        txs.put(t.hash, t);
        if (!t.result.equals("tesSUCCESS")) throw c.fail("fail_" + t.result, tec(c, t.result));
        JsonObject pay = new JsonObject();
        pay.add("tx_json", tx);
        pay.addProperty("hash", t.hash);
        return pay;
    }

    private String applyPayment(Account a, JsonObject tx, Tx t) {
        t.destination = tx.get("Destination").getAsString();
        t.amount = Amount.of(tx.get("Amount"));
        if (tx.has("Memos")) {
            String hex = tx.getAsJsonArray("Memos").get(0).getAsJsonObject().getAsJsonObject("Memo").get("MemoData").getAsString();
            t.memo = new String(Codec.unhex(hex), StandardCharsets.UTF_8);
        }
        String refused = checkPayment(a, t.destination, t.amount);
        if (refused != null) return refused;
        movePayment(a, t.destination, t.amount);
        return "tesSUCCESS";
    }

    /** Stub faucet: SDA from the genesis account, or a token from its catalogue issuer. */
    Object fund(Call c, String address, String currency, String issuer, String value) {
        if (!Codec.isAddress(address)) throw c.fail("fail_address", "Invalid address");
        BigDecimal v = new BigDecimal(value);
        boolean sda = currency.isEmpty() || currency.equals("SDA");
        if (!sda && issuer.isEmpty()) {
            for (Catalog.Currency k : s.catalog.currencies) if (k.currency.equals(currency)) issuer = k.issuer;
        }
        Amount amount = new Amount(sda ? "SDA" : currency, sda ? "" : issuer, v);
        Account from = accounts.get(sda ? genesis : issuer);
        String refused = from == null ? "tecNO_ISSUER" : checkPayment(from, address, amount);
        if (refused != null) throw c.fail("fail_fund", refused);
        movePayment(from, address, amount);
        Tx t = new Tx();
        t.hash = Codec.txHash(Codec.utf8("fund " + (++funded) + " " + address + " " + System.nanoTime()));
        t.type = "Payment";
        t.account = from.address;
        t.destination = address;
        t.amount = amount;
        t.date = System.currentTimeMillis();
        t.ledger = ledgerNow();
        t.result = "tesSUCCESS";
        txs.put(t.hash, t);
        StubServer.log("funded " + address + " with " + plain(v) + " " + amount.currency);
        return obj("hash", t.hash);
    }

    private Map<String, Object> paymentJson(Tx t, String viewer) {
        boolean out = t.account.equals(viewer);
        boolean validated = ledgerNow() >= t.ledger;
        return obj("hash", t.hash, "source_account", t.account, "destination_account", t.destination,
                "amount", t.amount.json(), "fee", out ? plain(fee) : "0", "date", String.valueOf(t.date),
                "ledger", String.valueOf(t.ledger), "direction", out ? "outgoing" : "incoming", "memos", t.memo,
                "state", validated ? "validated" : "pending", "result", t.result);
    }

    private Object paymentInfo(Call c) {
        Wallet w = s.wallets.own(c);
        Tx t = txs.get(c.need("hash").toUpperCase());
        if (t == null || !t.type.equals("Payment") || !(t.account.equals(w.account) || t.destination.equals(w.account))) {
            throw c.fail("fail_tx_not_exist", c.t("Transaction not found", "交易不存在"));
        }
        return paymentJson(t, w.account);
    }

    private Object payments(Call c) {
        Wallet w = s.wallets.own(c);
        String currency = c.get("currency");
        List<Map<String, Object>> rows = new ArrayList<>();
        for (Tx t : txs.values()) {
            boolean mine = t.account.equals(w.account) || (t.result.equals("tesSUCCESS") && w.account.equals(t.destination));
            if (t.type.equals("Payment") && mine && (currency.isEmpty() || currency.equals(t.amount.currency))) {
                rows.add(paymentJson(t, w.account));
            }
        }
        return page(c, rows, "payments", 15);
    }

    private Object currencyList(Call c) {
        Account a = accounts.get(checkedAccount(c));
        String filter = c.get("code").trim().toUpperCase();
        List<Object> rows = new ArrayList<>();
        for (Catalog.Currency k : s.catalog.currencies) {
            if (!k.currency.toUpperCase().contains(filter) || k.issuer.equals(c.get("account"))) continue;
            boolean trusted = line(a, k.currency, k.issuer) != null;
            rows.add(obj("currency", k.currency, "counterparty", k.issuer, "issuer", k.issuer, "limit", k.limit,
                    "pic", s.catalog.pic(c, k.currency, k.issuer), "trusted", trusted));
        }
        int page = Math.max(1, intOr(c.get("page"), 1));
        return new ArrayList<>(rows.subList(Math.min(rows.size(), (page - 1) * 10), Math.min(rows.size(), page * 10)));
    }

    private Object prepareTrust(Call c, boolean cancel) {
        Wallet w = s.wallets.own(c);
        s.wallets.checkPassword(c, w, "walletPassword");
        Account a = activeAccount(c, w);
        String currency = c.need("currency"), issuer = c.need("counterparty");
        if (!Codec.isAddress(issuer) || issuer.equals(a.address)) throw c.fail("fail_address", c.t("Invalid issuer", "发行方无效"));
        Line l = line(a, currency, issuer);
        BigDecimal limit = cancel ? BigDecimal.ZERO : positive(c, "limit");
        if (cancel && l == null) throw c.fail("fail_trust", c.t("This currency is not trusted", "未信任该币种"));
        if (cancel && l.balance.signum() != 0) throw c.fail("fail_trust", tec(c, "tecHAS_OBLIGATIONS"));
        if (!cancel && l == null && a.sda.subtract(fee).compareTo(reserve(a, 1)) < 0) {
            throw c.fail("fail_trust", tec(c, "tecNO_LINE_INSUF_RESERVE"));
        }
        JsonObject tx = newTx(a, "TrustSet");
        tx.add("LimitAmount", new Amount(currency, issuer, limit).tx());
        return prepared(a, tx);
    }

    private String applyTrust(Call c, Account a, JsonObject tx, Tx t) {
        Amount limit = Amount.of(tx.get("LimitAmount"));
        Line l = line(a, limit.currency, limit.issuer);
        if (limit.value.signum() == 0) {
            if (l == null) return "tesSUCCESS";
            if (l.balance.signum() != 0) return "tecHAS_OBLIGATIONS";
            a.lines.remove(limit.currency + "+" + limit.issuer);
        } else if (l == null) {
            if (a.sda.subtract(fee).compareTo(reserve(a, 1)) < 0) return "tecNO_LINE_INSUF_RESERVE";
            l = new Line();
            l.currency = limit.currency;
            l.issuer = limit.issuer;
            l.limit = limit.value;
            a.lines.put(limit.currency + "+" + limit.issuer, l);
        } else {
            l.limit = limit.value;
        }
        trustHistory.computeIfAbsent(a.address, k -> new ArrayList<>()).add(obj("value", plain(limit.value),
                "code", limit.currency, "issuer", limit.issuer, "date", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(t.date)),
                "hash", t.hash));
        return "tesSUCCESS";
    }

    private Catalog.Currency market(Call c, String currency, String issuer) {
        Catalog.Currency k = s.catalog.find(currency, issuer);
        if (k == null) throw c.fail("fail_market", c.t("Unknown trading pair", "交易对不存在"));
        return k;
    }

    private Object prepareOffer(Call c) {
        Wallet w = s.wallets.own(c);
        s.wallets.checkPassword(c, w, "walletPassword");
        Account a = activeAccount(c, w);
        Amount gives = new Amount(c.need("paysCurrency"), c.get("paysCounterparty"), positive(c, "paysValue"));
        Amount gets = new Amount(c.need("getsCurrency"), c.get("getsCounterparty"), positive(c, "getsValue"));
        boolean buy = gives.sda();
        if (buy == gets.sda() || !c.need("type").equals(buy ? "buy" : "sell")) {
            throw c.fail("fail_market", c.t("Unknown trading pair", "交易对不存在"));
        }
        Amount token = buy ? gets : gives;
        market(c, token.currency, token.issuer);
        Line l = line(a, token.currency, token.issuer);
        if (l == null) throw c.fail("fail_offer", tec(c, buy ? "tecNO_LINE" : "tecUNFUNDED_OFFER"));
        if (buy ? spendable(a).compareTo(gives.value) < 0 : l.balance.compareTo(gives.value) < 0 || a.sda.compareTo(fee) < 0) {
            throw c.fail("fail_offer", tec(c, "tecUNFUNDED_OFFER"));
        }
        JsonObject tx = newTx(a, "OfferCreate");
        tx.add("TakerPays", gets.tx());
        tx.add("TakerGets", gives.tx());
        return prepared(a, tx);
    }

    private Object prepareCancel(Call c) {
        Wallet w = s.wallets.own(c);
        s.wallets.checkPassword(c, w, "walletPassword");
        Account a = activeAccount(c, w);
        int sequence = intOr(c.need("sequence"), -1);
        if (offer(a.address, sequence) == null) throw c.fail("fail_order_not_exist", c.t("Order not found", "订单不存在"));
        JsonObject tx = newTx(a, "OfferCancel");
        tx.addProperty("OfferSequence", sequence);
        return prepared(a, tx);
    }

    private Offer offer(String owner, int sequence) {
        for (Offer o : offers) if (o.owner.equals(owner) && o.sequence == sequence) return o;
        return null;
    }

    private Map<String, Object> fill(Amount bid, Amount ask) {
        return obj("bidAmount", bid.json(), "askAmount", ask.json(), "bidAmountX", bid.json(), "askAmountX", ask.json());
    }

    private void historyRow(String type, Offer o, String account, String hash, String rowFee, long date, long ledger,
                            Amount bid, Amount ask, BigDecimal cancelled, BigDecimal clinchToken, BigDecimal clinchSda,
                            List<Object> fills) {
        orderHistory.computeIfAbsent(o.owner, k -> new ArrayList<>()).add(obj("transactionType", type,
                "offerType", o.buy ? "buy" : "sell", "hash", hash, "account", account, "fee", rowFee,
                "date", String.valueOf(date), "ledger", String.valueOf(ledger), "transactionResult", "tesSUCCESS",
                "bidAmount", bid.json(), "askAmount", ask.json(),
                "createAmount", new Amount(o.currency, o.issuer, o.original).json(),
                "cancelAmount", new Amount(o.currency, o.issuer, cancelled).json(),
                "clinchAmount", new Amount(o.currency, o.issuer, clinchToken).json(),
                "clinchTotal", new Amount("SDA", "", clinchSda).json(), "orderResults", fills, "pair", o.pair));
    }

    /** Crosses the new offer with the book at the makers' prices; a remainder rests in the book. */
    private String applyOffer(Call c, Account a, JsonObject tx, Tx t) {
        Amount gives = Amount.of(tx.get("TakerGets")), gets = Amount.of(tx.get("TakerPays"));
        Offer o = new Offer();
        o.buy = gives.sda();
        Amount token = o.buy ? gets : gives;
        BigDecimal total = (o.buy ? gives : gets).value;
        o.owner = a.address;
        o.sequence = tx.get("Sequence").getAsInt();
        o.currency = token.currency;
        o.issuer = token.issuer;
        o.pair = token.currency + "+" + token.issuer;
        o.original = token.value;
        o.left = token.value;
        o.price = total.divide(token.value, 12, RoundingMode.HALF_UP).stripTrailingZeros();
        o.time = t.date;
        Line own = line(a, token.currency, token.issuer);
        if (own == null) return o.buy ? "tecNO_LINE" : "tecUNFUNDED_OFFER";
        if (o.buy ? spendable(a).compareTo(total) < 0 : own.balance.compareTo(token.value) < 0) return "tecUNFUNDED_OFFER";
        int scale = Integer.parseInt(s.catalog.baseDecimals);
        List<Offer> book = new ArrayList<>();
        for (Offer m : offers) {
            if (m.pair.equals(o.pair) && m.buy != o.buy && (o.buy ? m.price.compareTo(o.price) <= 0 : m.price.compareTo(o.price) >= 0)) book.add(m);
        }
        Comparator<Offer> byPrice = Comparator.comparing(m -> m.price);
        book.sort((o.buy ? byPrice : byPrice.reversed()).thenComparingLong(m -> m.time));
        List<Object> fills = new ArrayList<>();
        for (Offer m : book) {
            if (o.left.signum() == 0) break;
            Account maker = accounts.get(m.owner);
            Line ml = line(maker, m.currency, m.issuer);
            BigDecimal q = o.left.min(m.left), sda = q.multiply(m.price).setScale(scale, RoundingMode.HALF_UP);
            boolean funded = ml != null && (m.buy ? spendable(maker).compareTo(sda) >= 0 && ml.balance.add(q).compareTo(ml.limit) <= 0
                    : ml.balance.compareTo(q) >= 0);
            if (!funded) {
                offers.remove(m);
                continue;
            }
            if (o.buy && own.balance.add(q).compareTo(own.limit) > 0) break;
            BigDecimal sign = o.buy ? BigDecimal.ONE : BigDecimal.ONE.negate();
            own.balance = own.balance.add(q.multiply(sign));
            a.sda = a.sda.subtract(sda.multiply(sign));
            ml.balance = ml.balance.subtract(q.multiply(sign));
            maker.sda = maker.sda.add(sda.multiply(sign));
            m.left = m.left.subtract(q);
            m.doneToken = m.doneToken.add(q);
            m.doneSda = m.doneSda.add(sda);
            if (m.left.signum() == 0) offers.remove(m);
            o.left = o.left.subtract(q);
            o.doneToken = o.doneToken.add(q);
            o.doneSda = o.doneSda.add(sda);
            Amount tq = token.with(q), sq = new Amount("SDA", "", sda);
            fills.add(fill(o.buy ? tq : sq, o.buy ? sq : tq));
            List<Object> makerFill = List.of(fill(m.buy ? tq : sq, m.buy ? sq : tq));
            historyRow("OfferClinch", m, a.address, t.hash, "0", t.date, t.ledger, m.buy ? tq : sq, m.buy ? sq : tq,
                    BigDecimal.ZERO, q, sda, new ArrayList<>(makerFill));
            deals.computeIfAbsent(o.pair, k -> new LinkedList<>()).addFirst(obj("type", o.buy ? "buy" : "sell",
                    "price", plain(m.price), "takerPaysValue", plain(o.buy ? q : sda), "takerGetsValue", plain(o.buy ? sda : q),
                    "formatTime", new SimpleDateFormat("HH:mm:ss").format(new Date(t.date))));
        }
        if (o.left.signum() > 0) {
            if (a.sda.subtract(fee).compareTo(reserve(a, 1)) >= 0) {
                offers.add(o);
            } else if (o.doneToken.signum() == 0) {
                return "tecINSUF_RESERVE_OFFER";
            }
        }
        historyRow("OfferCreate", o, a.address, t.hash, plain(fee), t.date, t.ledger, gets, gives, BigDecimal.ZERO,
                o.doneToken, o.doneSda, fills);
        c.message = o.doneToken.signum() == 0 ? c.t("Order placed", "挂单成功")
                : o.left.signum() == 0 ? c.t("Order filled", "订单已成交") : c.t("Order placed and partly filled", "挂单成功，部分成交");
        publish(o.pair);
        return "tesSUCCESS";
    }

    private String applyCancel(Call c, Account a, JsonObject tx, Tx t) {
        Offer o = offer(a.address, tx.get("OfferSequence").getAsInt());
        if (o != null) {
            offers.remove(o);
            Amount token = new Amount(o.currency, o.issuer, o.left);
            Amount sda = new Amount("SDA", "", o.left.multiply(o.price).setScale(Integer.parseInt(s.catalog.baseDecimals), RoundingMode.HALF_UP));
            historyRow("OfferCancel", o, a.address, t.hash, plain(fee), t.date, t.ledger, o.buy ? token : sda, o.buy ? sda : token,
                    o.left, o.doneToken, o.doneSda, new ArrayList<>());
            publish(o.pair);
        }
        c.message = c.t("Order cancelled", "撤单成功");
        return "tesSUCCESS";
    }

    private Object orders(Call c) {
        Wallet w = s.wallets.own(c);
        List<Map<String, Object>> rows = new ArrayList<>();
        int scale = Integer.parseInt(s.catalog.baseDecimals);
        for (Offer o : offers) {
            if (!o.owner.equals(w.account)) continue;
            String sda = plain(o.left.multiply(o.price).setScale(scale, RoundingMode.HALF_UP)), token = plain(o.left);
            rows.add(obj("type", o.buy ? "buy" : "sell", "sequence", String.valueOf(o.sequence),
                    "getsCurrency", o.buy ? "SDA" : o.currency, "getsValue", o.buy ? sda : token,
                    "paysCurrency", o.buy ? o.currency : "SDA", "paysValue", o.buy ? token : sda,
                    "proportion", o.price.doubleValue(), "issuer", o.issuer));
        }
        Map<String, Object> page = page(c, rows, "ordersLists", Math.max(1, intOr(c.get("limit"), 10)));
        page.put("ledger", String.valueOf(ledgerNow()));
        return page;
    }

    private Object history(Call c) {
        Wallet w = s.wallets.own(c);
        String pair = c.get("pair");
        List<Map<String, Object>> rows = new ArrayList<>();
        for (Map<String, Object> r : orderHistory.getOrDefault(w.account, new ArrayList<>())) {
            if (pair.isEmpty() || pair.equals(((String) r.get("pair")).replace("+", ":") + "/SDA")) rows.add(r);
        }
        return page(c, rows, "hisList", Math.max(1, intOr(c.get("limit"), 10)));
    }

    /** WebSocket ws/order/market/{apptoken}/{currency}+{issuer}/SDA: the book and deals of the pair. */
    MockResponse upgrade(String path) {
        String[] parts = path.split("/");
        String token = parts.length > 3 ? parts[3] : "", pair = parts.length > 4 ? parts[4] : "";
        return new MockResponse().withWebSocketUpgrade(new WebSocketListener() {
            @Override
            public void onOpen(WebSocket ws, Response response) {
                synchronized (s.lock) {
                    if (s.users.byToken(token) == null) {
                        ws.close(4001, "fail_auth_check");
                        return;
                    }
                    subscribers.computeIfAbsent(pair, k -> new HashSet<>()).add(ws);
                    ws.send(frame(pair));
                }
            }

            @Override
            public void onClosing(WebSocket ws, int code, String reason) {
                ws.close(1000, null);
                drop(ws);
            }

            @Override
            public void onFailure(WebSocket ws, Throwable t, Response response) {
                drop(ws);
            }

            private void drop(WebSocket ws) {
                synchronized (s.lock) {
                    subscribers.getOrDefault(pair, new HashSet<>()).remove(ws);
                }
            }
        });
    }

    private void publish(String pair) {
        for (WebSocket ws : subscribers.getOrDefault(pair, new HashSet<>())) ws.send(frame(pair));
    }

    /** {"market":{"exchangesBuy":[..],"exchangesSell":[..]},"deal":[..]}: the book by price level. */
    private String frame(String pair) {
        int scale = Integer.parseInt(s.catalog.baseDecimals);
        Map<BigDecimal, BigDecimal[]> bids = new java.util.TreeMap<>(Comparator.reverseOrder()), asks = new java.util.TreeMap<>();
        String currency = pair.contains("+") ? pair.substring(0, pair.indexOf('+')) : pair;
        for (Offer o : offers) {
            if (!o.pair.equals(pair)) continue;
            BigDecimal[] level = (o.buy ? bids : asks).computeIfAbsent(o.price, k -> new BigDecimal[]{BigDecimal.ZERO, BigDecimal.ZERO});
            level[0] = level[0].add(o.left);
            level[1] = level[1].add(o.left.multiply(o.price).setScale(scale, RoundingMode.HALF_UP));
        }
        List<Object> buy = new ArrayList<>(), sell = new ArrayList<>();
        bids.forEach((price, v) -> buy.add(obj("price", plain(price), "base_currency", "SDA", "base_amount", plain(v[1]),
                "counter_currency", currency, "counter_amount", plain(v[0]))));
        asks.forEach((price, v) -> sell.add(obj("price", plain(price), "base_currency", currency, "base_amount", plain(v[0]),
                "counter_currency", "SDA", "counter_amount", plain(v[1]))));
        List<Map<String, Object>> recent = deals.getOrDefault(pair, new LinkedList<>());
        return s.gson.toJson(obj("market", obj("exchangesBuy", buy, "exchangesSell", sell),
                "deal", new ArrayList<>(recent.subList(0, Math.min(20, recent.size())))));
    }
}
