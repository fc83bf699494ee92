/*
 * Robolectric tests that start real activities declared in the manifest. open builds each screen
 * through its lifecycle and then drains the main looper. The first test follows the chain of
 * screens started from the launcher intent. The second opens every activity in the app package
 * with one shared set of extras and a stored logged-in user, collecting all failures before it
 * asserts.
 */
package com.io.sdchain;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.os.Parcelable;
import android.view.ViewGroup;

import com.google.gson.Gson;
import com.io.sdchain.net.model.UserBean;
import com.io.sdchain.net.model.WalletBean;
import com.io.sdchain.ui.login.LoginActivity;
import com.io.sdchain.utils.AesUtils;
import com.io.sdchain.utils.CryptoUtil;
import com.io.sdchain.utils.UserStore;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

/**
 * The app's start as its host does it: the manifest's launcher intent opens SplashActivity in the
 * Application from the manifest, which hands on to the first screen. The README's start command
 * runs {@link #launcherOpensTheFirstScreen} and prints the screen it reaches.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    @Test
    public void launcherOpensTheFirstScreen() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Activity screen = open(launch);
        Intent next = shadowOf(screen).getNextStartedActivity();
        // Follows a hand-off only while the current screen is finishing. A screen that starts
        // another but stays open ends the chain there.
        while (next != null && screen.isFinishing()) {
            screen = open(next);
            next = shadowOf(screen).getNextStartedActivity();
        }
        System.out.println("Started " + launch.getComponent().getClassName()
                + ", reached " + screen.getClass().getName());
        assertEquals(LoginActivity.class, screen.getClass());
    }

    @Test
    public void everyActivityOfTheManifestOpensWithItsLayout() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        ActivityInfo[] activities = app.getPackageManager()
                .getPackageInfo(app.getPackageName(), PackageManager.GET_ACTIVITIES).activities;
        // Most screens are reached only when a user with a wallet is logged in
        UserBean user = new Gson().fromJson("{id:'7',apptoken:'t',account:'sAddress',"
                + "userAccountId:'3',phone:'13800000000',walletName:'w',type:'1',status:'1'}",
                UserBean.class);
        // Stored under the key userBean before any screen opens, so screens that read the stored
        // user find it.
        new UserStore(app).put(user, "userBean");
        // Built from JSON so that only the listed fields are set.
        WalletBean wallet = new Gson().fromJson("{account:'sAddress',name:'w',id:'3'}", WalletBean.class);
        List<String> failed = new ArrayList<>();
        int opened = 0;
        for (ActivityInfo info : activities) {
            // Only activities whose class name lies under the app's package are opened.
            if (!info.name.startsWith(app.getPackageName())) {
                continue;
            }
            try {
                // The same extras go to every screen. The secret extra is encrypted under a key
                // derived from the same password passed as pwd. The cast on user picks putExtra's
                // Parcelable overload.
                Intent intent = new Intent().setClassName(app, info.name)
                        .putExtra("bean", wallet)
                        .putExtra("userBean", (Parcelable) user)
                        .putExtra("pwd", "123456")
                        .putExtra("secret", AesUtils.encrypt(CryptoUtil.deriveKey("123456"), "sSecret"));
                Activity activity = open(intent);
                // A screen passes when its content root has at least one child, that is, when a
                // layout was set.
                assertTrue(info.name, ((ViewGroup) activity.findViewById(android.R.id.content)).getChildCount() > 0);
                opened++;
            } catch (Throwable e) {
                failed.add(info.name + ": " + e);
            }
        }
        // The message lists every failure, one per line.
        assertEquals(String.join("\n", failed), 0, failed.size());
        // Keeps the test from passing when only a few screens were opened.
        assertTrue(opened > 40);
    }

    private static Activity open(Intent intent) throws ClassNotFoundException {
        // The intent must name a component; its class is loaded and must be an Activity subclass.
        Class<? extends Activity> type =
                Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        // setup() runs create, start, post-create and resume and makes the activity visible;
        // idling then runs the tasks those steps posted.
        Activity activity = Robolectric.buildActivity(type, intent).setup().get();
        ShadowLooper.idleMainLooper();
        return activity;
    }
}
