package com.io.sdchain.testing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.fingerprint.FingerprintManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.io.sdchain.R;
import com.io.sdchain.greendaos.DatabaseManager;
import com.io.sdchain.net.api.AppRepository;
import com.io.sdchain.net.api.BalanceRepository;
import com.io.sdchain.net.api.CreditGrantRepository;
import com.io.sdchain.net.api.CreditRepository;
import com.io.sdchain.net.api.UserRepository;
import com.io.sdchain.net.api.WalletRepository;
import com.io.sdchain.net.callback.ApiClient;
import com.io.sdchain.net.model.UserBean;
import com.io.sdchain.stubserver.StubServer;
import com.io.sdchain.ui.login.LoginActivity;
import com.io.sdchain.ui.main.MainActivity;
import com.io.sdchain.utils.AesUtils;
import com.io.sdchain.utils.AppCache;
import com.io.sdchain.utils.CryptoUtil;
import com.io.sdchain.utils.UserStore;
import com.xiey94.xydialog.dialog.XySevDialog;

import java.io.IOException;
import java.lang.reflect.Field;
import java.util.List;
import java.util.Random;
import java.util.function.BooleanSupplier;

import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowFingerprintManager;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/**
 * Base of the job tests: the replacement server of stubs/ runs on loopback (one for the whole run,
 * each test uses its own accounts), the app is pointed at it through its "sdchain.server" setting,
 * and screens are driven through the app's own classes.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class JobTest {

    /** Login password of the accounts newUser adds. */
    protected static final String PASSWORD = "secret123";
    private static final Random RANDOM = new Random();
    private static final OkHttpClient HTTP = new OkHttpClient();

    protected static StubServer server;
    protected Application app;

    @Before
    public void pointAppAtServer() throws Exception {
        if (server == null) {
            server = StubServer.startNew();
        }
        System.setProperty("sdchain.server", server.url());
        // Singletons of an earlier test hold that test's Application and database, or a service
        // built for another server address
        for (Class<?> type : new Class<?>[]{AppCache.class, DatabaseManager.class, ApiClient.class,
                AppRepository.class, BalanceRepository.class, CreditGrantRepository.class,
                CreditRepository.class, UserRepository.class, WalletRepository.class,
                com.io.sdchain.net.websocket.WebSocketManager.class}) {
            Field field = type.getDeclaredField("instance");
            field.setAccessible(true);
            field.set(null, null);
        }
        // Screens of an earlier test stay subscribed to the default EventBus
        Field bus = org.greenrobot.eventbus.EventBus.class.getDeclaredField("defaultInstance");
        bus.setAccessible(true);
        bus.set(null, null);
        app = RuntimeEnvironment.getApplication();
    }

    /**
     * Lets the replies to a test's last requests reach the main looper while the test still runs:
     * one that arrived during the next test's set-up would lay out this test's screens there.
     */
    @After
    public void awaitPendingReplies() throws InterruptedException {
        ApiClient api = ReflectionHelpers.getStaticField(ApiClient.class, "instance");
        if (api != null) {
            okhttp3.Dispatcher dispatcher = ReflectionHelpers.<OkHttpClient>getField(api, "client").dispatcher();
            await("pending requests", () -> dispatcher.runningCallsCount() == 0);
        }
        // The reply is parsed and posted to the main looper after its call has left the dispatcher
        for (int quiet = 0; quiet < 5; ) {
            Thread.sleep(20);
            quiet = shadowOf(Looper.getMainLooper()).isIdle() ? quiet + 1 : 0;
            ShadowLooper.idleMainLooper();
        }
    }

    /** Runs the main looper until the condition holds (network replies arrive on other threads). */
    public static void await(String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 20000;
        while (System.currentTimeMillis() < end) {
            ShadowLooper.idleMainLooper();
            if (condition.getAsBoolean()) {
                return;
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        fail("timed out waiting for " + what + "; last toast: " + ShadowToast.getTextOfLatestToast());
    }

    public static <T extends Activity> T open(Class<T> type, Intent intent) {
        T activity = Robolectric.buildActivity(type, intent).setup().get();
        ShadowLooper.idleMainLooper();
        return activity;
    }

    public static <T extends Activity> T open(Class<T> type) {
        return open(type, new Intent(RuntimeEnvironment.getApplication(), type));
    }

    /** The next activity the screen started, or null. */
    public static Intent next(Activity activity) {
        return shadowOf(activity).getNextStartedActivity();
    }

    public static void type(Activity activity, int id, String text) {
        ((TextView) activity.findViewById(id)).setText(text);
        ShadowLooper.idleMainLooper();
    }

    public static void click(Activity activity, int id) {
        View view = activity.findViewById(id);
        view.performClick();
        ShadowLooper.idleMainLooper();
    }

    public static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    public static String lastToast() {
        CharSequence toast = ShadowToast.getTextOfLatestToast();
        return toast == null ? null : toast.toString();
    }

    public static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /**
     * The page the WebView loaded last has finished loading: its client's onPageFinished runs.
     * (Robolectric loads nothing; performSuccessfulPageLoadClientCallbacks only affects later loads.)
     */
    public static void pageFinished(android.webkit.WebView webView) {
        org.robolectric.shadows.ShadowWebView shadow = shadowOf(webView);
        shadow.getWebViewClient().onPageFinished(webView, shadow.getLastLoadedUrl());
        ShadowLooper.idleMainLooper();
    }

    /** A screen with a signing page, which the app waits for before it runs the page's functions. */
    public static <T extends Activity> T openSigning(Class<T> type, Intent intent) {
        T activity = open(type, intent);
        pageFinished(activity.findViewById(R.id.webView));
        return activity;
    }

    /** Lets the screen's signing page answer the app's call of the named function once the app has made it. */
    public static void page(Activity screen, String function) {
        page(screen.findViewById(android.R.id.content), function);
    }

    public static void page(View root, String function) {
        WebView webView = root.findViewById(R.id.webView);
        await(function + " call", () -> String.valueOf(shadowOf(webView).getLastEvaluatedJavascript()).startsWith("javascript:" + function + "("));
        SigningPage.answer(webView);
        ReflectionHelpers.setField(shadowOf(webView), "lastEvaluatedJavascript", null);
        ShadowLooper.idleMainLooper();
    }

    /** Types the payment's address and amount and sends it to the checks and the signing page's address check. */
    public static void fillPayment(Activity pay, String to, String amount) {
        type(pay, R.id.addAccountAddress, to);
        type(pay, R.id.moneyCount, amount);
        click(pay, R.id.payBtn);
        page(pay, "isValidAddress");
    }

    /** A new key pair from the signing page: {address, secret}. */
    public static String[] newKey() {
        JsonObject wallet = JsonParser.parseString(SigningPage.get().evaluate("generateAddress()"))
                .getAsJsonObject().getAsJsonObject("wallet");
        return new String[]{wallet.get("address").getAsString(), wallet.get("secret").getAsString()};
    }

    /** A wallet secret as the app stores it, decrypted with the wallet password. */
    public static String decrypt(String password, String secret) {
        try {
            return AesUtils.decrypt(CryptoUtil.deriveKey(password), secret);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    // ---- accounts and login

    public static String email() {
        return "acc" + System.nanoTime() + "@mail.test";
    }

    public static String phone() {
        return "137" + (10000000 + RANDOM.nextInt(90000000));
    }

    public static String newUser(String account) {
        server.addUser(account, PASSWORD);
        return account;
    }

    /** The login screen without its version check, with account and password typed and sent. */
    public LoginActivity typeLogin(String account, String password) {
        LoginActivity login = open(LoginActivity.class, new Intent(app, LoginActivity.class).putExtra("isCheckLoad", true));
        type(login, R.id.ed_user, account);
        type(login, R.id.ed_psd, password);
        click(login, R.id.btn_login);
        return login;
    }

    /** Logs in through the login screen; returns the intent of the main screen it opens. */
    public Intent logIn(String account, String password) {
        return started(typeLogin(account, password), MainActivity.class);
    }

    /** The user the login stored. */
    public UserBean storedUser() {
        return (UserBean) new UserStore(app).get("userBean");
    }

    /** The login token the app holds. */
    public static String token() {
        return AppCache.getInstance().getString("apptoken");
    }

    /** Waits for the screen to start the given one and returns that intent. */
    public static Intent started(Activity from, Class<? extends Activity> to) {
        Intent[] intent = new Intent[1];
        // Implicit intents (the login action of a refused call still in flight) are passed over
        await(to.getSimpleName(), () -> (intent[0] = next(from)) != null && intent[0].getComponent() != null);
        assertEquals(to.getName(), intent[0].getComponent().getClassName());
        return intent[0];
    }

    /** The next screen the activity starts, once it has started one. */
    public static Intent awaitNext(Activity activity) {
        Intent[] started = new Intent[1];
        await("a screen after " + activity.getClass().getSimpleName(), () -> (started[0] = next(activity)) != null);
        return started[0];
    }

    /** The host's fingerprint reader, with hardware and, as given, an enrolled finger. */
    public ShadowFingerprintManager fingerprintReader(boolean enrolled) {
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_FINGERPRINT, true);
        ShadowFingerprintManager finger = Shadow.extract(app.getSystemService(FingerprintManager.class));
        finger.setIsHardwareDetected(true);
        finger.setHasEnrolledFingerprints(enrolled);
        return finger;
    }

    // ---- sheets and dialogs

    /** Taps "get code" and answers the image captcha it brings up. */
    public static void answerCaptcha(Activity screen, int button) {
        click(screen, button);
        await("captcha", () -> sheet() != null && sheet().getImageView() != null);
        answerSheet(server.lastCode(""));
    }

    /** Taps "get code", answers the image captcha, and waits until the code went to the target. */
    public static void requestCode(Activity screen, int button, String target) {
        int toasts = ShadowToast.shownToastCount();
        answerCaptcha(screen, button);
        // A new toast: the one of an earlier code to the same target is no sign of this one
        await("code sent to " + target, () -> ShadowToast.shownToastCount() > toasts && lastToast().endsWith(target));
    }

    /** The input sheet or captcha dialog on screen (the one shown last), or null. */
    public static XySevDialog sheet() {
        List<Dialog> shown = ShadowDialog.getShownDialogs();
        for (int i = shown.size() - 1; i >= 0; i--) {
            if (shown.get(i) instanceof XySevDialog && shown.get(i).isShowing()) {
                return (XySevDialog) shown.get(i);
            }
        }
        return null;
    }

    /** Types into the input sheet or captcha dialog on screen, once it shows, and confirms it; returns the sheet. */
    public static XySevDialog answerSheet(String text) {
        await("input sheet", () -> sheet() != null);
        XySevDialog sheet = sheet();
        sheet.getEditText().setText(text);
        press(sheet, sheet.getContext().getString(android.R.string.ok));
        return sheet;
    }

    /** Taps the view of the dialog shown last that shows the label. */
    public static void press(String label) {
        press(ShadowDialog.getLatestDialog(), label);
    }

    /** Taps the view of a dialog that shows the label. */
    public static void press(Dialog dialog, String label) {
        View view = find(dialog.getWindow().getDecorView(), label);
        assertNotNull(label, view);
        view.performClick();
        ShadowLooper.idleMainLooper();
    }

    /** The text view under the view that shows the label, or null. */
    public static View find(View view, String label) {
        if (view instanceof TextView && label.contentEquals(((TextView) view).getText())) {
            return view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = find(((ViewGroup) view).getChildAt(i), label);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** The item view of a list at a position (the list laid out here, as Robolectric draws no frames). */
    public static View item(RecyclerView list, int position) {
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(5000, View.MeasureSpec.AT_MOST));
        list.layout(0, 0, 1080, list.getMeasuredHeight());
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    public static View item(View root, int listId, int position) {
        return item((RecyclerView) root.findViewById(listId), position);
    }

    /** The list shown 100 px high; the step done; the list scrolled before any reply has come. */
    public static void scrollAfter(RecyclerView list, Runnable step) {
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(100, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 100);
        step.run();
        list.scrollBy(0, 400);
    }

    public static String clipboard(Context context) {
        return ((ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE))
                .getPrimaryClip().getItemAt(0).getText().toString();
    }

    // ---- the server

    /**
     * A form POST to the server (fields as name, value, ...; the path may carry a query too), with
     * a login token or none; its JSON reply.
     */
    public static JsonObject call(String token, String path, String... fields) {
        FormBody.Builder form = new FormBody.Builder();
        for (int i = 0; i < fields.length; i += 2) {
            form.add(fields[i], fields[i + 1]);
        }
        Request.Builder request = new Request.Builder().url(server.url() + path).post(form.build());
        if (token != null) {
            request.header("apptoken", token);
        }
        try (Response response = HTTP.newCall(request.build()).execute()) {
            return JsonParser.parseString(response.body().string()).getAsJsonObject();
        } catch (IOException e) {
            throw new AssertionError(e);
        }
    }

    /** The data of a call the server must answer with success. */
    public static JsonElement ok(String token, String path, String... fields) {
        JsonObject reply = call(token, path, fields);
        assertEquals(path + ": " + reply, "success", reply.get("code").getAsString());
        return reply.get("data");
    }
}
