/*
 * Runs a real AppRepository over a MockWebServer and records which callback each kind of server
 * answer reaches. setUp points the sdchain.server property at a fresh server before it builds the
 * repository, and tearDown clears the property and stops the server. reply queues one JSON
 * envelope of code, message and data. getGoogleCode is observed through a BaseObserver subclass
 * and getImageCode through a ResponseObserver subclass. await pumps the main looper until the
 * recorder marks itself done.
 */
package com.io.sdchain.net;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import com.io.sdchain.net.api.AppRepository;
import com.io.sdchain.net.callback.ApiError;
import com.io.sdchain.net.callback.BaseObserver;
import com.io.sdchain.net.callback.ResponseObserver;
import com.io.sdchain.net.model.GoogleCodeBean;
import com.io.sdchain.net.model.ImageCodeBean;
import com.io.sdchain.net.model.UserBean;
import com.io.sdchain.utils.AppCache;
import com.io.sdchain.utils.UserStore;

import java.util.HashMap;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import io.reactivex.disposables.CompositeDisposable;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Real repositories against a MockWebServer on loopback: the token header, and how
 * ResponseTransformer (with BaseObserver) and ResponseObserver treat the server's codes.
 * ApiClient reads "sdchain.server" when it builds its Retrofit and rebuilds it when the setting
 * changes; each test gets its own server and a fresh repository (the shared ones keep their api).
 */
@RunWith(RobolectricTestRunner.class)
public class ResponseHandlingTest {

    /**
     * The action the login screen is started with when the server reports a failed auth check.
     */
    private static final String LOGIN_ACTION = "com.io.sdchain.ui.login.LoginActivity.action";

    private MockWebServer server;
    private AppRepository repository;
    private Application app;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        server = new MockWebServer();
        server.start();
        // Must be set before AppRepository is built, since the repository's api takes its base URL
        // from this property.
        System.setProperty("sdchain.server", server.url("/").toString());
        repository = new AppRepository();
    }

    @After
    public void tearDown() throws Exception {
        // Cleared so later test classes do not reach a server that has been shut down.
        System.clearProperty("sdchain.server");
        server.shutdown();
    }

    @Test
    public void successPassesDataOnAndRequestCarriesStoredToken() throws Exception {
        // The header must carry the apptoken stored here.
        AppCache.getInstance().put("apptoken", "token-42");
        reply("success", "ok", "{\"gauthCode\":\"ABCD\",\"gauthUrl\":\"otpauth://totp/x\"}");
        TransformerRecorder<GoogleCodeBean> transformed = new TransformerRecorder<>();
        repository.getGoogleCode(new HashMap<>()).subscribe(transformed);
        await(() -> transformed.done);

        // takeRequest waits up to 5 s; the path is checked with startsWith because a query may
        // follow the endpoint.
        RecordedRequest request = server.takeRequest(5, TimeUnit.SECONDS);
        assertTrue(request.getPath().startsWith("/api/basic/gauth/code"));
        assertEquals("token-42", request.getHeader("apptoken"));
        assertEquals("ABCD", transformed.data.getGauthCode());
        assertNull(transformed.error);

        // The image-code call goes through ResponseObserver, which also hands the server's message
        // to onSuccess.
        reply("success", "sent", "{\"machineId\":\"m1\",\"imagestr\":\"aGk=\"}");
        ObserverRecorder<ImageCodeBean> observed = new ObserverRecorder<>();
        repository.getImageCode(new HashMap<>()).subscribe(observed);
        await(() -> observed.done);
        assertEquals("m1", observed.data.getMachineId());
        assertEquals("sent", observed.message);
    }

    @Test
    public void failAuthCheckOpensLoginAndKeepsOnlyTheAccount() {
        storeUser();
        // data is JSON null, so only the code decides the outcome.
        reply("fail_auth_check", "session expired", "null");
        TransformerRecorder<GoogleCodeBean> transformed = new TransformerRecorder<>();
        repository.getGoogleCode(new HashMap<>()).subscribe(transformed);
        await(() -> transformed.done);
        assertLoggedOut();
        // done was set, but error stays null, so the auth failure ends in onComplete and never
        // reaches onApiError.
        assertNull(transformed.error);

        storeUser();
        reply("fail_auth_check", "session expired", "null");
        ObserverRecorder<ImageCodeBean> observed = new ObserverRecorder<>();
        repository.getImageCode(new HashMap<>()).subscribe(observed);
        await(() -> observed.done);
        assertLoggedOut();
        assertNull(observed.error);
        // No data reaches onSuccess on an auth failure either.
        assertFalse(observed.succeeded);
    }

    @Test
    public void otherCodesAndFailuresReachOnApiError() {
        reply("fail_wallet_status_error", "Wallet not verified", "null");
        TransformerRecorder<GoogleCodeBean> transformed = new TransformerRecorder<>();
        repository.getGoogleCode(new HashMap<>()).subscribe(transformed);
        await(() -> transformed.done);
        // Any other code reaches onApiError with the server's code and message unchanged.
        assertEquals("fail_wallet_status_error", transformed.error.getCode());
        assertEquals("Wallet not verified", transformed.error.getMessage());

        reply("fail_pic_code", "Wrong picture code", "null");
        ObserverRecorder<ImageCodeBean> observed = new ObserverRecorder<>();
        repository.getImageCode(new HashMap<>()).subscribe(observed);
        await(() -> observed.done);
        assertEquals("fail_pic_code", observed.error.getCode());
        assertEquals("Wrong picture code", observed.error.getMessage());

        // A failure without a server reply gets ExceptionHandler's displayable text.
        server.enqueue(new MockResponse().setResponseCode(500));
        TransformerRecorder<GoogleCodeBean> failed = new TransformerRecorder<>();
        repository.getGoogleCode(new HashMap<>()).subscribe(failed);
        await(() -> failed.done);
        // A bare HTTP 500 has no envelope, so the error carries network_error and a non-empty
        // display text instead of a server code.
        assertEquals("network_error", failed.error.getCode());
        assertFalse(failed.error.getMessage().isEmpty());
    }

    private void reply(String code, String message, String data) {
        // data is inserted into the JSON as raw text, so "null" gives a JSON null and an object
        // literal gives a nested object.
        server.enqueue(new MockResponse().setHeader("Content-Type", "application/json")
                .setBody("{\"code\":\"" + code + "\",\"message\":\"" + message + "\",\"data\":" + data + "}"));
    }

    private void storeUser() {
        // A logged-in user with account, wallet id and secret, so the logout can be seen keeping
        // only the account.
        UserBean user = new UserBean();
        user.setAccount("sAccount1");
        user.setUserAccountId("wallet-7");
        user.setSecret("cipher");
        new UserStore(app).put(user, "userBean");
    }

    private void assertLoggedOut() {
        // The next activity started from the application must be the login screen.
        Intent intent = shadowOf(app).getNextStartedActivity();
        assertEquals(LOGIN_ACTION, intent.getAction());
        UserBean kept = (UserBean) new UserStore(app).get("userBean");
        assertEquals("sAccount1", kept.getAccount());
        assertNull(kept.getUserAccountId());
        assertNull(kept.getSecret());
    }

    /** The request runs on an io thread and answers on the main looper, which the test drives. */
    private static void await(BooleanSupplier done) {
        // 500 rounds of about 10 ms each give the 5 s limit; idling the main looper on every round
        // runs the callbacks the io thread has posted.
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        assertTrue("no answer within 5 s", done.getAsBoolean());
    }

    /**
     * Records a BaseObserver's results; done is set by onComplete or by onApiError, so await ends
     * on either path.
     */
    private static class TransformerRecorder<T> extends BaseObserver<T> {
        T data;
        ApiError error;
        boolean done;

        TransformerRecorder() {
            // The composite only satisfies the parent's constructor; nothing here reads it.
            super(new CompositeDisposable());
        }

        @Override
        public void onSuccess(T t) {
            data = t;
        }

        @Override
        public void onApiError(ApiError e) {
            error = e;
            done = true;
        }

        @Override
        public void onComplete() {
            // The parent's onComplete runs first, so its own handling still takes place.
            super.onComplete();
            done = true;
        }
    }

    /**
     * Records a ResponseObserver's results the same way; succeeded tells a real onSuccess apart
     * from a completion without data.
     */
    private static class ObserverRecorder<T> extends ResponseObserver<T> {
        T data;
        String message;
        boolean succeeded;
        ApiError error;
        boolean done;

        ObserverRecorder() {
            super(new CompositeDisposable());
        }

        @Override
        public void onSuccess(T t, String msg) {
            data = t;
            message = msg;
            succeeded = true;
        }

        @Override
        public void onApiError(ApiError e) {
            error = e;
            done = true;
        }

        @Override
        public void onComplete() {
            super.onComplete();
            done = true;
        }
    }
}
