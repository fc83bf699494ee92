package com.io.sdchain.testing;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.io.sdchain.greendaos.DatabaseManager;
import com.io.sdchain.net.api.AppRepository;
import com.io.sdchain.net.api.BalanceRepository;
import com.io.sdchain.net.api.CreditGrantRepository;
import com.io.sdchain.net.api.CreditRepository;
import com.io.sdchain.net.api.UserRepository;
import com.io.sdchain.net.api.WalletRepository;
import com.io.sdchain.net.callback.ApiClient;
import com.io.sdchain.stubserver.StubServer;
import com.io.sdchain.utils.AppCache;

import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

/**
 * Base of the job tests: the replacement server of stubs/ runs on loopback (one for the whole run,
 * each test uses its own accounts), the app is pointed at it through its "sdchain.server" setting,
 * and screens are driven through the app's own classes.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class JobTest {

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

    /**
     * The page the WebView loaded last has finished loading: its client's onPageFinished runs.
     * (Robolectric loads nothing; performSuccessfulPageLoadClientCallbacks only affects later loads.)
     */
    public static void pageFinished(android.webkit.WebView webView) {
        org.robolectric.shadows.ShadowWebView shadow = shadowOf(webView);
        shadow.getWebViewClient().onPageFinished(webView, shadow.getLastLoadedUrl());
        ShadowLooper.idleMainLooper();
    }
}
