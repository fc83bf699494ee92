/*
 * Routes app start to one of three login screens and then finishes itself. Without a cached
 * "apptoken" it opens LoginActivity. With a token it loads the locally stored BiologyInfo rows
 * whose Token column equals the cached "id", and prefers fingerprint login, then gesture login,
 * then LoginActivity.
 */
package com.io.sdchain.ui.splash;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import com.io.sdchain.R;
import com.io.sdchain.base.BaseActivity;
import com.io.sdchain.greendaos.BiologyInfoDao;
import com.io.sdchain.greendaos.DatabaseManager;
import com.io.sdchain.net.model.BiologyInfo;
import com.io.sdchain.ui.login.FingerLoginActivity;
import com.io.sdchain.ui.login.GestureLoginActivity;
import com.io.sdchain.ui.login.LoginActivity;
import com.io.sdchain.utils.AppCache;

import java.util.List;

public class SplashActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // When this activity is not the root of its task, other screens already sit below it, so
        // it closes without routing and leaves that stack as it is.
        if (!isTaskRoot()) {
            finish();
            return;
        }
        setContentView(R.layout.activity_splash_two);

        String token = AppCache.getInstance().getString("apptoken", "");
        boolean isFinger = false;
        boolean isGesture = false;
        if (!TextUtils.isEmpty(token)) {
            // Biometric login records of the current user
            List<BiologyInfo> list = DatabaseManager
                    .getInstance(getApplicationContext())
                    .getDaoSession()
                    .getBiologyInfoDao()
                    .queryBuilder()
                    .where(BiologyInfoDao.Properties.Token.eq(AppCache.getInstance().getString("id", "")))
                    .build()
                    .list();
            // Each row sets a flag by its type, "1" for fingerprint and "2" for gesture; a user
            // with both ends up on fingerprint because that branch is tested first.
            if (list != null && list.size() >= 1) {
                for (int i = 0; i < list.size(); i++) {
                    if (list.get(i).getType().equals("1")) {
                        isFinger = true;
                    }
                    if (list.get(i).getType().equals("2")) {
                        isGesture = true;
                    }
                }
            }
            // Fingerprint login opens only when the device reports the hardware and at least one
            // enrolled print; otherwise the else-if means gesture is not tried even when isGesture
            // is set, and control drops to the password login below.
            if (isFinger) {
                androidx.core.hardware.fingerprint.FingerprintManagerCompat manager =
                        androidx.core.hardware.fingerprint.FingerprintManagerCompat.from(SplashActivity.this);
                if (manager.isHardwareDetected()) {
                    if (manager.hasEnrolledFingerprints()) {
                        startActivity(new Intent(SplashActivity.this, FingerLoginActivity.class));
                        finish();
                        return;
                    }
                }

            } else if (isGesture) {
                startActivity(new Intent(SplashActivity.this, GestureLoginActivity.class));
                finish();
                return;
            }

        } else {
            startActivity(new Intent(SplashActivity.this, LoginActivity.class));
            finish();
            return;
        }


        // Reached only with a token but no biometric route taken.
        Intent intent = new Intent(SplashActivity.this, LoginActivity.class);
        startActivity(intent);
        finish();
    }

}
