package com.io.sdchain.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.io.sdchain.R;
import com.io.sdchain.testing.JobTest;
import com.io.sdchain.ui.login.LoginActivity;
import com.io.sdchain.ui.main.MainActivity;
import com.xiey94.xydialog.dialog.XySevDialog;

import java.io.IOException;
import java.util.Random;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

/**
 * Steps the account job tests share: new accounts on the replacement server, the login screen,
 * the captcha and code step, dialogs, and direct calls to the server for setup and checks.
 */
abstract class AccountJobTest extends JobTest {

    static final String PASSWORD = "secret123";
    private static final Random RANDOM = new Random();

    static String email() {
        return "acc" + System.nanoTime() + "@mail.test";
    }

    static String phone() {
        return "137" + (10000000 + RANDOM.nextInt(90000000));
    }

    static String newUser(String account) {
        server.addUser(account, PASSWORD);
        return account;
    }

    /** The login screen without its version check, with account and password typed and sent. */
    LoginActivity typeLogin(String account, String password) {
        LoginActivity login = open(LoginActivity.class, new Intent(app, LoginActivity.class).putExtra("isCheckLoad", true));
        type(login, R.id.ed_user, account);
        type(login, R.id.ed_psd, password);
        click(login, R.id.btn_login);
        return login;
    }

    Intent logIn(String account, String password) {
        return started(typeLogin(account, password), MainActivity.class);
    }

    /** Waits for the screen to start the given one and returns that intent. */
    static Intent started(Activity from, Class<? extends Activity> to) {
        Intent[] intent = new Intent[1];
        // Implicit intents (the login action of a refused call still in flight) are passed over
        await(to.getSimpleName(), () -> (intent[0] = next(from)) != null && intent[0].getComponent() != null);
        assertEquals(to.getName(), intent[0].getComponent().getClassName());
        return intent[0];
    }

    /** Taps "get code", answers the image captcha, and waits until the code went to the target. */
    static void requestCode(Activity screen, int button, String target) {
        click(screen, button);
        await("captcha", () -> ShadowDialog.getLatestDialog() instanceof XySevDialog
                && ShadowDialog.getLatestDialog().isShowing());
        answerSheet(server.lastCode(""));
        await("code sent to " + target, () -> lastToast() != null && lastToast().endsWith(target));
    }

    /** Types into the latest input sheet or captcha dialog and confirms it. */
    static void answerSheet(String text) {
        XySevDialog sheet = (XySevDialog) ShadowDialog.getLatestDialog();
        sheet.getEditText().setText(text);
        press(sheet, sheet.getContext().getString(android.R.string.ok));
    }

    /** Taps the view of a dialog that shows the label. */
    static void press(Dialog dialog, String label) {
        View view = find(dialog.getWindow().getDecorView(), label);
        assertNotNull(label, view);
        view.performClick();
        ShadowLooper.idleMainLooper();
    }

    private static View find(View view, String label) {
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

    /** A GET to the server (stub setup paths, or an api path with a login token); its JSON reply. */
    static JsonObject call(String pathAndQuery, String token) {
        Request.Builder request = new Request.Builder().url(server.url() + pathAndQuery);
        if (token != null) {
            request.header("apptoken", token);
        }
        try (Response response = new OkHttpClient().newCall(request.build()).execute()) {
            return JsonParser.parseString(response.body().string()).getAsJsonObject();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }
}
