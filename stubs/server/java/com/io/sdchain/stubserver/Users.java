package com.io.sdchain.stubserver;

import static com.io.sdchain.stubserver.StubServer.obj;

import com.io.sdchain.stubserver.StubServer.Call;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Users and their logins, captchas, SMS/email codes, Google authenticator, login history,
 * contacts, uploads and feedback (BasicApi and UserApi, less the reference data).
 */
final class Users {

    private static final long CAPTCHA_MS = 5 * 60_000, CODE_MS = 10 * 60_000;

    static final class User {
        String id, userName, phone = "", areaCode = "", email = "", salt, pwd, gauthSecret, gauthPending;
        String defaultWallet = "";
        final LinkedHashMap<String, Map<String, Object>> devices = new LinkedHashMap<>();
        final List<Map<String, Object>> contacts = new ArrayList<>();

        void setPassword(String password) {
            salt = Codec.randomHex(8);
            pwd = Codec.sha256Hex(salt + password);
        }

        boolean checks(String password) {
            return pwd.equals(Codec.sha256Hex(salt + password));
        }
    }

    private static final class Code {
        String target, mark, code, userId;
        long expires;
        boolean used;
    }

    private final StubServer s;
    private final Map<String, User> byId = new LinkedHashMap<>();
    private final Map<String, String> sessions = new HashMap<>();
    private final Map<String, String[]> captchas = new HashMap<>();
    private final Map<String, Code> codes = new HashMap<>();
    private final Map<String, byte[]> uploads = new HashMap<>();
    private final List<Map<String, Object>> feedback = new ArrayList<>();
    private int nextUser = 10001, nextLink = 1;

    Users(StubServer s) {
        this.s = s;
        s.route("api/basic/noauth/pic", this::captcha);
        s.route("api/basic/noauth/phone_code", c -> sendCode(c, "sms", c.need("phone")));
        s.route("api/basic/noauth/email_code", c -> sendCode(c, "email", c.need("email")));
        s.route("api/basic/noauth/regist", this::register);
        s.route("api/basic/noauth/login", this::login);
        s.route("api/basic/noauth/forget_password", this::forgetPassword);
        s.route("api/basic/user/logout", c -> {
            sessions.remove(c.token);
            return obj();
        });
        s.route("api/basic/user/check_password", c -> {
            checkPassword(c, c.user(), "password");
            return obj();
        });
        s.route("api/basic/user/update_password", c -> {
            checkPassword(c, c.user(), "oldPassword");
            c.user().setPassword(c.need("password"));
            return obj();
        });
        s.route("api/basic/user/bind_phone", c -> bind(c, "phone"));
        s.route("api/basic/user/bind_email", c -> bind(c, "email"));
        s.route("api/basic/gauth/code", this::googleCode);
        s.route("api/basic/gauth/turn_on", c -> googleSwitch(c, true));
        s.route("api/basic/gauth/close", c -> googleSwitch(c, false));
        s.route("api/basic/common/login_history", c -> {
            List<Object> list = new ArrayList<>(c.user().devices.values());
            Collections.reverse(list);
            return list;
        });
        s.route("api/basic/common/pic_upload", this::pictures);
        s.route("api/basic/common/suggest", this::suggest);
        s.route("stub/feedback", c -> feedback);
        s.route("api/basic/user/link_list", c -> c.user().contacts);
        s.route("api/basic/user/add_link", c -> saveContact(c, null));
        s.route("api/basic/user/edit_link", c -> saveContact(c, contact(c)));
        s.route("api/basic/user/delete_link", c -> {
            c.user().contacts.remove(contact(c));
            return c.user().contacts;
        });
    }

    User byToken(String token) {
        String id = token == null ? null : sessions.get(token);
        return id == null ? null : byId.get(id);
    }

    User byId(String id) {
        return byId.get(id);
    }

    /** The user whose user name, phone or email is the given text. */
    User find(String name) {
        for (User u : byId.values()) {
            if (name.equalsIgnoreCase(u.userName) || name.equals(u.phone) || name.equalsIgnoreCase(u.email)) return u;
        }
        return null;
    }

    User create(String userName, String password, String area) {
        if (find(userName) != null) throw new StubServer.Fail("fail_user_exists", "User exists: " + userName);
        User u = new User();
        u.id = String.valueOf(nextUser++);
        u.userName = userName;
        if (userName.contains("@")) {
            u.email = userName;
        } else {
            u.phone = userName;
            u.areaCode = area;
        }
        u.setPassword(password);
        byId.put(u.id, u);
        return u;
    }

    private Object captcha(Call c) {
        String answer = String.format("%04d", Codec.RANDOM.nextInt(10000));
        String machineId = Codec.randomHex(16);
        captchas.put(machineId, new String[]{answer, String.valueOf(System.currentTimeMillis() + CAPTCHA_MS)});
        s.deliver("captcha", machineId, answer, "image code");
        return obj("machineId", machineId, "imagestr", Codec.captchaPng(answer));
    }

    /** phone_code / email_code: the captcha is used up by any try; then the mark's rule on the target. */
    private Object sendCode(Call c, String kind, String target) {
        String mark = c.need("mark");
        String[] captcha = captchas.remove(c.get("machineId"));
        if (captcha == null || Long.parseLong(captcha[1]) < System.currentTimeMillis()
                || !captcha[0].equalsIgnoreCase(c.get("randomPic").trim())) {
            throw c.fail("fail_pic_code", c.t("Wrong image code, please try a new one", "图片验证码错误，请重新获取"));
        }
        User owner = find(target);
        User me = mark.matches("[267]") ? c.user() : null;
        if (mark.equals("0") && owner != null) {
            throw c.fail("fail_user_exists", c.t("This account is already registered", "该账号已注册"));
        } else if (mark.equals("1") && owner == null) {
            throw c.fail("fail_user_not_exist", c.t("This account is not registered", "该账号未注册"));
        } else if (mark.equals("2") && owner != null) {
            throw c.fail("fail_bind_used", c.t("This is already used by an account", "已被其他账号使用"));
        } else if (mark.matches("[67]") && !target.equalsIgnoreCase(kind.equals("sms") ? me.phone : me.email)) {
            throw c.fail("fail_bind_mismatch", c.t("Use the phone or email of this account", "请使用本账号绑定的手机或邮箱"));
        } else if (!mark.matches("[01267]")) {
            throw c.fail("fail_param", c.t("Unknown mark", "未知类型"));
        }
        Code k = new Code();
        k.target = target;
        k.mark = mark;
        k.code = String.format("%06d", Codec.RANDOM.nextInt(1000000));
        k.userId = me == null ? null : me.id;
        k.expires = System.currentTimeMillis() + CODE_MS;
        String smsId = Codec.randomHex(16);
        codes.put(smsId, k);
        s.deliver(kind, target, k.code, "mark " + mark + (c.get("area").isEmpty() ? "" : ", area " + c.get("area")));
        return obj("smsId", smsId);
    }

    /** The unused, unexpired code of smsId/smsCode with this mark, for one of the targets (or user). */
    private Code code(Call c, String mark, User owner, String... targets) {
        Code k = codes.get(c.get("smsId"));
        boolean ok = k != null && !k.used && k.expires > System.currentTimeMillis() && k.mark.equals(mark)
                && k.code.equals(c.get("smsCode").trim()) && (owner == null || owner.id.equals(k.userId));
        boolean targetOk = targets.length == 0;
        for (String t : targets) targetOk |= !t.isEmpty() && t.equalsIgnoreCase(ok ? k.target : null);
        if (!ok || !targetOk) throw c.fail("fail_sms_code", c.t("Wrong or expired verification code", "验证码错误或已过期"));
        return k;
    }

    private Object register(Call c) {
        boolean byPhone = !c.get("phone").isEmpty();
        String target = byPhone ? c.need("phone") : c.need("email");
        String userName = c.get("userName").isEmpty() ? target : c.get("userName").trim();
        String password = c.need("password");
        if (find(userName) != null || find(target) != null) {
            throw c.fail("fail_user_exists", c.t("This account is already registered", "该账号已注册"));
        }
        Code k = code(c, "0", null, target);
        k.used = true;
        User u = create(userName, password, c.get("area"));
        if (byPhone) {
            u.phone = target;
            u.areaCode = c.get("area");
        } else {
            u.email = target;
        }
        return obj();
    }

    private Object login(Call c) {
        User u = find(c.need("userName"));
        if (u == null || !u.checks(c.get("password"))) {
            throw c.fail("fail_login", c.t("Wrong account or password", "账号或密码错误"));
        }
        if (u.gauthSecret != null) {
            if (c.get("gauthCode").isEmpty()) {
                throw c.fail("fail_gauth_check", c.t("Enter the Google authenticator code", "请输入谷歌验证码"));
            }
            if (!Codec.checkTotp(u.gauthSecret, c.get("gauthCode").trim())) {
                throw c.fail("fail_gauth_code", c.t("Wrong Google authenticator code", "谷歌验证码错误"));
            }
        }
        String token = Codec.randomHex(16);
        sessions.put(token, u.id);
        String device = c.get("diviceId");
        u.devices.remove(device);
        u.devices.put(device, obj("divice", c.get("divice"), "diviceName", c.get("diviceName"), "diviceId", device,
                "loginTime", String.valueOf(System.currentTimeMillis())));
        Map<String, Object> bean = obj("id", u.id, "userName", u.userName, "phone", u.phone, "email", u.email,
                "areaCode", u.areaCode, "userGauth", u.gauthSecret != null, "apptoken", token);
        bean.putAll(s.wallets.loginFields(u));
        return bean;
    }

    private Object forgetPassword(Call c) {
        User u = find(c.need("userName"));
        if (u == null) throw c.fail("fail_user_not_exist", c.t("This account is not registered", "该账号未注册"));
        String password = c.need("password");
        code(c, "1", null, u.userName, u.phone, u.email).used = true;
        u.setPassword(password);
        return obj();
    }

    private void checkPassword(Call c, User u, String param) {
        if (!u.checks(c.get(param))) throw c.fail("fail_password", c.t("Wrong login password", "登录密码错误"));
    }

    private Object bind(Call c, String what) {
        User u = c.user();
        String target = c.need(what);
        Code k = code(c, "2", u, target);
        checkPassword(c, u, "password");
        User other = find(target);
        if (other != null && other != u) {
            throw c.fail("fail_bind_used", c.t("This is already used by an account", "已被其他账号使用"));
        }
        k.used = true;
        if (what.equals("phone")) {
            u.phone = target;
            u.areaCode = c.get("area");
        } else {
            u.email = target;
        }
        return obj();
    }

    private Object googleCode(Call c) {
        User u = c.user();
        if (u.gauthPending == null) {
            byte[] key = new byte[20];
            Codec.RANDOM.nextBytes(key);
            u.gauthPending = Codec.base32(key);
        }
        String label = URLEncoder.encode("SDChain:" + u.userName, StandardCharsets.UTF_8).replace("+", "%20");
        return obj("gauthCode", u.gauthPending,
                "gauthUrl", "otpauth://totp/" + label + "?secret=" + u.gauthPending + "&issuer=SDChain");
    }

    private Object googleSwitch(Call c, boolean on) {
        User u = c.user();
        Code k = code(c, on ? "6" : "7", u);
        String key = on ? u.gauthPending : u.gauthSecret;
        if (key == null) {
            throw c.fail("fail_gauth_state", on ? c.t("Get a Google authenticator key first", "请先获取谷歌验证密钥")
                    : c.t("Google authenticator is not on", "未开启谷歌验证"));
        }
        if (!Codec.checkTotp(key, c.get("gauthCode").trim())) {
            throw c.fail("fail_gauth_code", c.t("Wrong Google authenticator code", "谷歌验证码错误"));
        }
        k.used = true;
        u.gauthSecret = on ? key : null;
        u.gauthPending = null;
        return obj();
    }

    /** Multipart upload: one stored file and one {path} per "file" part, in order. */
    private Object pictures(Call c) {
        Matcher b = Pattern.compile("boundary=\"?([^\";]+)").matcher(String.valueOf(c.request.getHeader("Content-Type")));
        if (!b.find()) throw c.fail("fail_param", c.t("Expected a multipart upload", "需要 multipart 上传"));
        String body = new String(c.body(), StandardCharsets.ISO_8859_1);
        List<Object> paths = new ArrayList<>();
        for (String part : body.split("--" + Pattern.quote(b.group(1)))) {
            int split = part.indexOf("\r\n\r\n");
            if (split < 0 || !part.substring(0, split).matches("(?is).*name=\"file\".*")) continue;
            String path = "/upload/" + Codec.randomHex(8) + ".jpg";
            String content = part.substring(split + 4, part.endsWith("\r\n") ? part.length() - 2 : part.length());
            uploads.put(path.substring(1), content.getBytes(StandardCharsets.ISO_8859_1));
            paths.add(obj("path", path));
        }
        if (paths.isEmpty()) throw c.fail("fail_param", c.t("No file", "没有文件"));
        return paths;
    }

    byte[] upload(String path) {
        synchronized (s.lock) {
            return uploads.get(path);
        }
    }

    private Object suggest(Call c) {
        String content = c.need("content");
        List<String> pics = new ArrayList<>();
        for (String p : c.get("pics").split(",")) {
            if (p.isEmpty()) continue;
            if (!uploads.containsKey(p.replaceFirst("^/", ""))) throw c.fail("fail_param", c.t("Unknown picture: ", "图片不存在：") + p);
            pics.add(p);
        }
        feedback.add(obj("userId", c.user().id, "content", content, "pics", pics, "time", System.currentTimeMillis()));
        StubServer.log("feedback from user " + c.user().id + ": " + content + " " + pics);
        return obj();
    }

    private Map<String, Object> contact(Call c) {
        for (Map<String, Object> m : c.user().contacts) if (m.get("linkId").equals(c.get("linkId"))) return m;
        throw c.fail("fail_link_not_exist", c.t("Contact not found", "联系人不存在"));
    }

    private Object saveContact(Call c, Map<String, Object> edited) {
        String account = c.need("account"), memo = c.need("memo");
        if (!Codec.isAddress(account)) throw c.fail("fail_address", c.t("Invalid wallet address", "钱包地址无效"));
        for (Map<String, Object> m : c.user().contacts) {
            if (m != edited && m.get("account").equals(account)) {
                throw c.fail("fail_link_exists", c.t("This address is already a contact", "该地址已在联系人中"));
            }
        }
        if (edited == null) {
            c.user().contacts.add(obj("linkId", String.valueOf(nextLink++), "account", account, "memo", memo));
        } else {
            edited.put("account", account);
            edited.put("memo", memo);
        }
        return c.user().contacts;
    }
}
