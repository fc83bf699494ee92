package com.io.sdchain.stubserver;

import static com.io.sdchain.stubserver.StubServer.obj;

import com.io.sdchain.stubserver.StubServer.Call;
import com.io.sdchain.stubserver.Users.User;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Wallets of users (WalletApi): the address, the wallet-password hash H and the client-side
 * encrypted secret, stored verbatim. Status "0" marks a legacy wallet that must be verified with its
 * old raw password (check_pwd, update_status); such wallets come only from POST /stub/legacy_wallet.
 */
final class Wallets {

    private static final int MAX = 6;

    static final class Wallet {
        String id, userId, name, account, pwdHash, secret, status = "1", legacyPwdHash, legacySecret;
    }

    private final StubServer s;
    private final Map<String, Wallet> byId = new LinkedHashMap<>();
    private int nextId = 1;

    Wallets(StubServer s) {
        this.s = s;
        s.route("api/finance/wallet/list", c -> {
            List<Object> list = new ArrayList<>();
            for (Wallet w : of(c.user())) list.add(json(w, true));
            return list;
        });
        s.route("api/finance/wallet/add", c -> add(c, false));
        s.route("api/finance/wallet/import", c -> add(c, true));
        s.route("api/finance/wallet/check_status", c -> json(own(c), false));
        s.route("api/finance/wallet/set_default", this::setDefault);
        s.route("api/finance/wallet/check_pwd", this::checkLegacy);
        s.route("api/finance/wallet/update_status", c -> verify(c, true));
        s.route("api/finance/wallet/update_status_secret", c -> verify(c, false));
        s.route("api/finance/wallet/update_password", c -> {
            Wallet w = own(c);
            checkPassword(c, w, "walletPassword");
            w.pwdHash = c.need("newWalletPassword");
            w.secret = c.need("secret");
            return obj();
        });
        s.route("api/finance/wallet/forget_password", c -> {
            Wallet w = own(c);
            w.pwdHash = c.need("newWalletPassword");
            w.secret = c.need("secret");
            return obj();
        });
        s.route("api/finance/wallet/get_secret", c -> {
            Wallet w = own(c);
            checkPassword(c, w, "password");
            return obj("secret", w.secret);
        });
        s.route("api/finance/wallet/update_name", c -> {
            own(c).name = name(c, "accountName");
            return obj();
        });
        s.route("api/finance/wallet/delete", c -> {
            Wallet w = own(c);
            checkPassword(c, w, "walletPassword");
            if (w.id.equals(c.user().defaultWallet)) {
                throw c.fail("fail_wallet_default", c.t("The default wallet cannot be deleted", "默认钱包不能删除"));
            }
            byId.remove(w.id);
            return obj();
        });
        s.route("stub/legacy_wallet", this::addLegacy);
    }

    List<Wallet> of(User u) {
        List<Wallet> list = new ArrayList<>();
        for (Wallet w : byId.values()) if (w.userId.equals(u.id)) list.add(w);
        return list;
    }

    /** The caller's wallet named by userAccountId. */
    Wallet own(Call c) {
        Wallet w = byId.get(c.need("userAccountId"));
        if (w == null || !w.userId.equals(c.user().id)) throw c.fail("fail_wallet_not_exist", c.t("Wallet not found", "钱包不存在"));
        return w;
    }

    /** The caller's wallet with this address. */
    Wallet ownAccount(Call c, String account) {
        for (Wallet w : of(c.user())) if (w.account.equals(account)) return w;
        throw c.fail("fail_wallet_not_exist", c.t("Wallet not found", "钱包不存在"));
    }

    void checkPassword(Call c, Wallet w, String param) {
        if (!c.get(param).equals(w.pwdHash)) throw c.fail("fail_wallet_password", c.t("Wrong wallet password", "钱包密码错误"));
    }

    /** The default wallet's part of the login UserBean. */
    Map<String, Object> loginFields(User u) {
        Wallet w = byId.get(u.defaultWallet);
        if (w == null) return obj("account", "", "userAccountId", "", "walletName", "", "secret", "", "type", "0", "status", "1");
        return obj("account", w.account, "userAccountId", w.id, "walletName", w.name, "secret", w.secret,
                "type", type(w), "status", w.status);
    }

    private String type(Wallet w) {
        return s.ledger.active(w.account) ? "1" : "0";
    }

    /** A wallet as WalletBean reads a list row (name, isdefault) or WalletUpdataBean the others (walletName, isDefault). */
    private Map<String, Object> json(Wallet w, boolean row) {
        String isDefault = w.id.equals(s.users.byId(w.userId).defaultWallet) ? "1" : "0";
        return obj("userAccountId", w.id, "account", w.account, row ? "name" : "walletName", w.name,
                "status", w.status, row ? "isdefault" : "isDefault", isDefault, "secret", w.secret, "type", type(w));
    }

    private String name(Call c, String param) {
        String name = c.need(param);
        if (name.length() > 10) throw c.fail("fail_wallet_name", c.t("A wallet name has at most 10 characters", "钱包名称最多10个字符"));
        return name;
    }

    private Wallet create(Call c, User u, String name, String account, boolean imported) {
        if (!Codec.isAddress(account)) throw c.fail("fail_address", c.t("Invalid wallet address", "钱包地址无效"));
        List<Wallet> mine = of(u);
        if (mine.size() >= MAX) throw c.fail("fail_wallet_max", c.t("At most 6 wallets", "最多添加6个钱包"));
        for (Wallet w : imported ? mine : byId.values()) {
            if (w.account.equals(account)) throw c.fail("fail_wallet_exists", c.t("This wallet is already added", "该钱包已存在"));
        }
        Wallet w = new Wallet();
        w.id = String.valueOf(nextId++);
        w.userId = u.id;
        w.name = name;
        w.account = account;
        byId.put(w.id, w);
        if (byId.get(u.defaultWallet) == null) u.defaultWallet = w.id;
        return w;
    }

    private Object add(Call c, boolean imported) {
        String name = name(c, "walletName"), hash = c.need("walletPassword"), secret = c.need("secret");
        Wallet w = create(c, c.user(), name, c.need("account"), imported);
        w.pwdHash = hash;
        w.secret = secret;
        return json(w, false);
    }

    private Object setDefault(Call c) {
        Wallet w = ownAccount(c, c.need("account"));
        if ("0".equals(w.status)) {
            throw c.fail("fail_wallet_status_error", c.t("Verify this wallet first", "请先验证该钱包"));
        }
        c.user().defaultWallet = w.id;
        return json(w, false);
    }

    /** Legacy wallet, raw old password: hands back the legacy ciphertext. */
    private Object checkLegacy(Call c) {
        Wallet w = own(c);
        checkLegacyPassword(c, w, "walletPassword");
        Map<String, String> m = new LinkedHashMap<>();
        m.put("secret", w.legacySecret);
        return m;
    }

    private void checkLegacyPassword(Call c, Wallet w, String param) {
        if (!"0".equals(w.status) || w.legacyPwdHash == null) {
            throw c.fail("fail_wallet_status", c.t("This wallet is already verified", "该钱包已验证"));
        }
        if (!Codec.sha256Hex(c.get(param)).equals(w.legacyPwdHash)) {
            throw c.fail("fail_wallet_password", c.t("Wrong wallet password", "钱包密码错误"));
        }
    }

    /** update_status (legacy password proves it) and update_status_secret (the client proved the secret). */
    private Object verify(Call c, boolean legacy) {
        Wallet w = own(c);
        if (legacy) checkLegacyPassword(c, w, "oldWalletPassword");
        w.pwdHash = c.need("walletPassword");
        w.secret = c.need("secret");
        w.status = "1";
        w.legacyPwdHash = null;
        w.legacySecret = null;
        if (c.has("isDefault")) c.user().defaultWallet = w.id;
        return obj("secret", w.secret, "walletPassword", w.pwdHash, "status", w.status, "userAccountId", w.id,
                "account", w.account, "walletName", w.name);
    }

    /** Stub only: a status-"0" wallet as an older server kept it (userName, account, password, secret). */
    private Object addLegacy(Call c) {
        User u = s.users.find(c.need("userName"));
        if (u == null) throw c.fail("fail_user_not_exist", "No such user");
        Wallet w = create(c, u, c.get("walletName").isEmpty() ? "legacy" : c.get("walletName"), c.need("account"), true);
        w.status = "0";
        w.legacyPwdHash = Codec.sha256Hex(c.need("password"));
        w.legacySecret = c.need("secret");
        w.secret = w.legacySecret;
        if (c.has("isDefault")) u.defaultWallet = w.id;
        return json(w, false);
    }
}
