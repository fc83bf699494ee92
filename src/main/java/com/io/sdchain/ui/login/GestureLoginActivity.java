/*
 * Runs a gesture unlock screen: the pattern drawn on NineCircularGridLayout is hashed and compared
 * with every type "2" BiologyInfo row stored for the cached "id". A match opens MainActivity. Each
 * mismatch uses up one of remainingAttempts and shows how many are left, and at zero the user's
 * gesture rows are deleted and LoginActivity opens. The forgot link offers fingerprint and
 * password login when a type "1" row exists, and password login only otherwise. The isCheckLoad
 * flag is forwarded on every exit and starts the version check when it is absent.
 */
package com.io.sdchain.ui.login;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Point;
import android.os.Bundle;
import android.view.Display;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import com.io.sdchain.R;
import com.io.sdchain.common.AppUtils;
import com.io.sdchain.base.BaseActivity;
import com.io.sdchain.greendaos.BiologyInfoDao;
import com.io.sdchain.greendaos.DatabaseManager;
import com.io.sdchain.net.api.AppRepository;
import com.io.sdchain.net.callback.ApiError;
import com.io.sdchain.net.callback.BaseObserver;
import com.io.sdchain.net.model.BiologyInfo;
import com.io.sdchain.net.model.UserBean;
import com.io.sdchain.net.model.VersionBean;
import com.io.sdchain.ui.main.MainActivity;
import com.io.sdchain.utils.AppCache;
import com.io.sdchain.utils.CryptoUtil;
import com.io.sdchain.utils.DataMaskUtils;
import com.io.sdchain.utils.UserStore;
import com.io.sdchain.widget.NineCircularGridLayout;
import com.io.sdchain.widget.UpdateDialog;
import com.xiey94.xydialog.dialog.ProgressDialog;

import java.util.HashMap;
import java.util.List;

public class GestureLoginActivity extends BaseActivity  implements NineCircularGridLayout.OnSelectListener {

    TextView userNameView;
    TextView errorView;
    NineCircularGridLayout gestureGridLayout;
    TextView forgetView;
    /**
     * Starting at 4, mismatches show 3, 2, 1 and then 0, and the fourth mismatch also deletes the
     * gesture rows.
     */
    private int remainingAttempts = 4;
    private UserBean userBean;
    /**
     * Holds true either when the incoming intent carried isCheckLoad or after checkAppVersion has
     * run. It is passed on in every intent that leaves this screen.
     */
    private boolean checkLoad = false;
    /**
     * At its default of 0 the width test against -1 passes, so the bottom dialogs span the full
     * display width.
     */
    private int dialogMargin;

    private UserStore userStore;
    private AppCache prefs;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        setTransparentStatusBar();
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_gesture_login);

        bindViews();
        List<BiologyInfo> biologyInfos = DatabaseManager.getInstance(getApplicationContext()).getDaoSession().getBiologyInfoDao().queryBuilder()
                .where(BiologyInfoDao.Properties.Token.eq(AppCache.getInstance().getString("id", ""))).where(BiologyInfoDao.Properties.Type.eq("2")).build().list();
        checkLoad = getIntent().getBooleanExtra("isCheckLoad", false);
        if (!checkLoad) { //如果不是经过loadCheck走过来，需要检测版本
            checkAppVersion(false);
        }
    }

    void bindViews() {
        userStore = new UserStore(this);
        prefs = AppCache.getInstance();

        userNameView = findViewById(R.id.user_name_tv);
        errorView = findViewById(R.id.error_tv);
        gestureGridLayout = findViewById(R.id.nine_grid_layout);
        forgetView = findViewById(R.id.set_gesture_agin_tv);

        // The grid reports completed patterns through onSelect and rejected ones through
        // onSelectError.
        gestureGridLayout.setOnSelectListener(this);

        // The phone number is preferred over the email, and a missing bean leaves the name line
        // blank.
        userBean = (UserBean) userStore.get("userBean");
        if (isNotNull(userBean) && isStringNotEmpty(userBean.getPhone())) {
            userNameView.setText(DataMaskUtils.mask(userBean.getPhone(), "***", 3, 3));
        } else if (isNotNull(userBean) && isStringNotEmpty(userBean.getEmail())) {
            userNameView.setText(DataMaskUtils.mask(userBean.getEmail(), "***", 3, 3));
        } else {
            userNameView.setText("");
        }
        forgetView.setOnClickListener(v -> onForgotGestureClick(v));

    }

    private void onForgotGestureClick(View v) {
        //查询下是否有过指纹验证
        List<BiologyInfo> biologyInfos = DatabaseManager.getInstance(getApplicationContext()).getDaoSession().getBiologyInfoDao().queryBuilder()
                .where(BiologyInfoDao.Properties.Token.eq(AppCache.getInstance().getString("id", ""))).where(BiologyInfoDao.Properties.Type.eq("1")).build().list();
        // A type "1" row for the cached user id marks fingerprint login as available, which
        // decides whether the two-option dialog is shown.
        if (biologyInfos != null && biologyInfos.size() > 0) {
            showTwoLoginTypesDialog();
        } else {
            showPasswordOnlyDialog();
        }
    }


    private void showTwoLoginTypesDialog() {

        final Dialog myDialog = new Dialog(this, R.style.Dialog);
        myDialog.setContentView(R.layout.dialog_tpye_login);
        TextView otherTypeView = myDialog.findViewById(R.id.tv_choose1);
        TextView passwordView = myDialog.findViewById(R.id.tv_choose2);
        TextView cancel = myDialog.findViewById(R.id.tv_cancel);
        otherTypeView.setText(getString(R.string.login_other_zw));
        passwordView.setText(getString(R.string.login_other_psd));
        otherTypeView.setOnClickListener(x -> goToFingerLogin(x));
        passwordView.setOnClickListener(x -> goToPasswordLogin(x));
        cancel.setOnClickListener(x -> dismissDialog2(myDialog, x));
        myDialog.show();
        // The width is set after show() to the display width minus the margin on each side, and
        // the dialog is docked at the bottom.
        Display currentDisplay = getWindowManager().getDefaultDisplay();
        Window window = myDialog.getWindow();

        WindowManager.LayoutParams lp = window.getAttributes();
        Point outSize = new Point();
        currentDisplay.getSize(outSize);
        if (dialogMargin > -1) {
            lp.width = outSize.x - 2 * dialogMargin;
        } else {
            lp.width = outSize.x;
        }
        lp.gravity = Gravity.BOTTOM;
        window.setAttributes(lp);
    }
    private void goToFingerLogin(View v) {
        Intent intent = new Intent(GestureLoginActivity.this, FingerLoginActivity.class);
        // The flag is forwarded so that FingerLoginActivity does not repeat the version check.
        intent.putExtra("isCheckLoad", checkLoad);
        startActivity(intent);
        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
        finish();
    }

    private void goToPasswordLogin(View v) {
        Intent intent = new Intent(GestureLoginActivity.this, LoginActivity.class);
        intent.putExtra("isCheckLoad",checkLoad);
        startActivity(intent);
        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
        finish();
    }

    private static void dismissDialog2(Dialog dialog,View v) {
        dialog.dismiss();
    }

    //一种类型登陆
    private void showPasswordOnlyDialog() {

        final Dialog myDialog = new Dialog(this, R.style.Dialog);
        myDialog.setContentView(R.layout.dialog_tpye_login_one);
        TextView passwordView = myDialog.findViewById(R.id.tv_choose2);
        TextView cancel = myDialog.findViewById(R.id.tv_cancel);

        passwordView.setText(getString(R.string.login_other_psd));

        passwordView.setOnClickListener(x -> goToPasswordLoginSingle(x));
        cancel.setOnClickListener(x -> dismissDialog(myDialog, x));
        myDialog.show();
        Display currentDisplay = getWindowManager().getDefaultDisplay();
        Window window = myDialog.getWindow();

        WindowManager.LayoutParams lp = window.getAttributes();
        Point outSize = new Point();
        currentDisplay.getSize(outSize);
        if (dialogMargin > -1) {
            lp.width = outSize.x - 2 * dialogMargin;
        } else {
            lp.width = outSize.x;
        }
        lp.gravity = Gravity.BOTTOM;
        window.setAttributes(lp);
    }

    private void goToPasswordLoginSingle(View v) {
        Intent intent = new Intent(GestureLoginActivity.this, LoginActivity.class);
        intent.putExtra("isCheckLoad",checkLoad);
        startActivity(intent);
        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
        finish();
    }

    private static void dismissDialog(Dialog dialog,View v) {
        dialog.dismiss();
    }


    @Override
    public boolean onSelect(String gesturePassword, List<Integer> selectIndex) {
        // The DAO is kept in a local variable because the same table is used again below for the
        // delete.
        BiologyInfoDao dao = DatabaseManager.getInstance(getApplicationContext()).getDaoSession().getBiologyInfoDao();
        //类型2为手势密码记录
        List<BiologyInfo> biologyInfos = dao.queryBuilder()
                .where(BiologyInfoDao.Properties.Token.eq(AppCache.getInstance().getString("id", ""))).where(BiologyInfoDao.Properties.Type.eq("2")).build().list();
        if (biologyInfos != null && biologyInfos.size() > 0) {
            // Each stored row is checked, and the drawn pattern is hashed again on every pass. The
            // first matching row ends the search.
            for(int i=0;i<biologyInfos.size();i++) {
                if (CryptoUtil.hashPassword(gesturePassword).equals(biologyInfos.get(i).getPsdinfo())) {
                    Intent intent = new Intent(GestureLoginActivity.this, MainActivity.class);
                    startActivity(intent);
                    overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
                    finish();
                    // Returns false on a match, the same value returned at the end of the method.
                    return false;
                }
            }
        }

        // The counter is decremented before it is checked. For example, 2 becomes 1 and the
        // message shows "1".
        remainingAttempts--;
        if (remainingAttempts >= 0) {
            errorView.setTextColor(androidx.core.content.ContextCompat.getColor(this, R.color.light_orange));
            errorView.setText(String.format(getString(R.string.gesture_login_err_4), String.valueOf(remainingAttempts)));
        }
        // At zero, every type "2" row for this id is removed, so the same pattern cannot be tried
        // again. The user then has to log in with a password.
        if (remainingAttempts == 0) {
            //删除该用户的手势密码记录
            dao.queryBuilder().where(BiologyInfoDao.Properties.Token.eq(AppCache.getInstance().getString("id", ""))).where(BiologyInfoDao.Properties.Type.eq("2")).buildDelete().executeDeleteWithoutDetachingEntities();
            //跳转到登录界面
            goToPasswordLoginAfterFailures();
        }
        return false;
    }

    @Override
    public void onSelectError(String gesturePassword, int size) {
        // This path does not use up an attempt or read the database. It only shows the error text
        // and clears the drawn pattern.
        errorView.setText(R.string.gesture_login_err_3);
        errorView.setTextColor(androidx.core.content.ContextCompat.getColor(this, R.color.light_orange));
        gestureGridLayout.reset();
    }

    private void goToPasswordLoginAfterFailures() {
        Intent intent = new Intent(GestureLoginActivity.this, LoginActivity.class);
        intent.putExtra("isCheckLoad",checkLoad);
        startActivity(intent);
        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
        finish();
    }

    private void checkAppVersion(boolean isShowProgress) {
        // The flag is set before the request is sent, so screens opened afterwards receive
        // isCheckLoad as true even if the request fails.
        checkLoad = true; //是否经过loadCheck的标识
        HashMap<String, String> maps = new HashMap<>();
        maps.put("type", "2");
        maps.put("versionCode", String.valueOf(AppUtils.getVersionCode(this)));
        maps.putAll(getLangParams());

        final ProgressDialog.Builder progressDialogBuilder = new ProgressDialog.Builder(this);
        progressDialogBuilder.cancelTouchout(false);
        // The progress dialog is built every time but shown only when requested. The result path
        // and the error path both dismiss it.
        final ProgressDialog progressDialog = progressDialogBuilder.progress();
        if (isShowProgress) {
            progressDialog.show();
        }
        AppRepository.getInstance().getVersion(maps).subscribe(new BaseObserver(disposables) {
            @Override
            public void onNext(Object versionBean) {
                handleVersion((VersionBean) versionBean);
            }

            // A null response or a non-forced update only closes the progress dialog. A forced
            // update opens UpdateDialog over this screen.
            public void handleVersion(VersionBean versionBean) {
                progressDialog.dismiss();
                if (versionBean == null) return;
                if (!versionBean.isForceUpdate()) return;
                if (versionBean.isForceUpdate()) {
                    UpdateDialog.getInstance().show(GestureLoginActivity.this, versionBean);
                    return;
                }

                String key = AppUtils.getVersionCode(GestureLoginActivity.this) + versionBean.getVersionCode();
                if (key == null) key = versionBean.getVersionCode();
                String cachedIgnore = AppCache.getInstance().getString(key);

                if (cachedIgnore == null) {
                    UpdateDialog.getInstance().show(GestureLoginActivity.this, versionBean);
                }
            }

            @Override
            public void onApiError(ApiError error) {
                // A failed check only closes the progress dialog, and the user stays on the
                // gesture screen.
                progressDialog.dismiss();
            }
        });
    }
}
