/*
 * Hosts the four bottom-bar tabs and switches among them by hiding and showing fragments in the
 * layFrame container, so a visited tab keeps its state. The first tab is AssetFragment when the
 * stored user has an account and EmptyAssetFragment otherwise. On start it runs a version check
 * when the intent asks for one, and always fetches credits, saving them under the user's apptoken.
 * Back must be pressed twice within two seconds to finish.
 */
package com.io.sdchain.ui.main;

import android.graphics.Color;
import android.os.Bundle;
import android.view.KeyEvent;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.ashokvarma.bottomnavigation.BottomNavigationBar;
import com.ashokvarma.bottomnavigation.BottomNavigationItem;
import com.githang.statusbar.StatusBarCompat;
import com.io.sdchain.R;
import com.io.sdchain.base.BaseActivity;
import com.io.sdchain.common.AppConstants;
import com.io.sdchain.net.api.AppRepository;
import com.io.sdchain.net.api.CreditRepository;
import com.io.sdchain.net.callback.ApiError;
import com.io.sdchain.net.callback.BaseObserver;
import com.io.sdchain.net.model.CreditBean;
import com.io.sdchain.net.model.UserBean;
import com.io.sdchain.net.model.VersionBean;
import com.io.sdchain.ui.main.asset.AssetFragment;
import com.io.sdchain.ui.main.asset.EmptyAssetFragment;
import com.io.sdchain.ui.main.discover.FoundFragment;
import com.io.sdchain.ui.main.mine.MineFragment;
import com.io.sdchain.ui.main.trade.TradeFragment;
import com.io.sdchain.utils.AppCache;
import com.io.sdchain.utils.UserStore;
import com.io.sdchain.widget.UpdateDialog;
import com.xiey94.xydialog.dialog.ProgressDialog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Timer;
import java.util.TimerTask;

public class MainActivity extends BaseActivity {

    /**
     * Stored user read in createTabFragments. loadCredits uses its apptoken as the storage key, so
     * a null user skips saving.
     */
    private UserBean userBean;

    private UserStore userStore;

    private ArrayList<Fragment> fragments;
    private boolean shouldCheckVersion = false;
    public BottomNavigationBar bottomNavigationBar;

    @Override
    protected void beforeCreate() {
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        // 状态栏的颜色
        StatusBarCompat.setStatusBarColor(this, Color.parseColor("#4C8FFF"));

        fragments = createTabFragments();
        // setupBottomBar assigns bottomNavigationBar, so it must run before
        // setupTabListener uses it.
        setupBottomBar();
        setupTabListener();

        // Set by the caller through AppConstants.versionCheckKey. LoginActivity starts this screen
        // without it, so no check runs on that path.
        shouldCheckVersion = getIntent().getBooleanExtra(AppConstants.versionCheckKey, false);
        if (shouldCheckVersion) {
            //检查版本更新
            checkVersion(false);
        }
        loadCredits();

    }

    private void setupTabListener() {
        bottomNavigationBar.setTabSelectedListener(new BottomNavigationBar.OnTabSelectedListener() {
            @Override
            public void onTabSelected(int position) {
                // Tabs 0 and 3 get a blue status bar, the other tabs white.
                if(position == 0 || position == 3){
                    StatusBarCompat.setStatusBarColor(MainActivity.this, Color.parseColor("#4C8FFF"));
                }else {
                    StatusBarCompat.setStatusBarColor(MainActivity.this, Color.WHITE);
                }
                if (fragments != null && position < fragments.size()) {
                    FragmentManager fragmentManager = getSupportFragmentManager();
                    FragmentTransaction transaction = fragmentManager.beginTransaction();
                    // The fragment found in the container is hidden rather than removed, so
                    // switching back keeps its state.
                    Fragment showFragment = fragmentManager.findFragmentById(R.id.layFrame);
                    Fragment toFragment = fragments.get(position);

                    if (toFragment.isAdded()) {
                        transaction.hide(showFragment).show(toFragment);
                    } else {
                        // A tab opened for the first time is added now; later visits only show it.
                        transaction.hide(showFragment).add(R.id.layFrame, toFragment);
                        if (toFragment.isHidden()) {
                            transaction.show(toFragment);
                        }
                    }
                    // commitNow applies the change at once, before the next tab event. Allowing
                    // state loss avoids an exception if this runs after the state was saved.
                    transaction.commitNowAllowingStateLoss();
                }
            }

            @Override
            public void onTabUnselected(int position) {
                // The tab being left is hidden here as well.
                if (fragments != null && position < fragments.size()) {
                    FragmentManager fragmentManager = getSupportFragmentManager();
                    FragmentTransaction transaction = fragmentManager.beginTransaction();
                    Fragment fromFragment = fragments.get(position);
                    transaction.hide(fromFragment);
                    transaction.commitNowAllowingStateLoss();
                }
            }

            @Override
            public void onTabReselected(int position) {
            }
        });
    }


    /**
     * The tab order here must match the bar items in setupBottomBar, because the listener uses the
     * tab position as the list index.
     */
    private ArrayList<Fragment> createTabFragments() {
        ArrayList<Fragment> fragments = new ArrayList<>();
        userStore = new UserStore(this);
        userBean = (UserBean) userStore.get("userBean");
        // 有账号时显示资产页，否则显示空资产页
        if (userBean == null || !isStringNotEmpty(userBean.getAccount())) {
            fragments.add(new EmptyAssetFragment());
        } else {
            fragments.add(new AssetFragment());
        }
        fragments.add(new TradeFragment());
        fragments.add(new FoundFragment());
        fragments.add(new MineFragment());
        return fragments;
    }


    private void setupBottomBar() {
        bottomNavigationBar = findViewById(R.id.bottom_navigation_bar);
        bottomNavigationBar
                .addItem(new BottomNavigationItem(R.drawable.ic_assets_select, getString(R.string.asset)).setInactiveIconResource(R.drawable.ic_assets).setActiveColorResource(R.color.theme))
                .addItem(new BottomNavigationItem(R.drawable.ic_trading_assets, getString(R.string.main_trade)).setInactiveIconResource(R.drawable.ic_trading).setActiveColorResource(R.color.theme))
                .addItem(new BottomNavigationItem(R.drawable.ic_found_select, getString(R.string.found)).setInactiveIconResource(R.drawable.ic_found).setActiveColorResource(R.color.theme))
                .addItem(new BottomNavigationItem(R.drawable.ic_profile_select, getString(R.string.mine)).setInactiveIconResource(R.drawable.ic_profile).setActiveColorResource(R.color.theme))
                .setFirstSelectedPosition(0)
                .setMode(BottomNavigationBar.MODE_FIXED)
                .setBarBackgroundColor(R.color.colorPrimary)
                .initialise();


        // Replaces the list built in onCreate, so the listener and showFirstFragment both use this
        // list. createTabFragments also reads the stored user again.
        fragments = createTabFragments();
        showFirstFragment();
    }


    // 第一次显示fragment
    private void showFirstFragment() {
        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        // replace puts tab 0 into the container without a back-stack entry.
        // commitAllowingStateLoss schedules it rather than running it at once.
        fragmentTransaction.replace(R.id.layFrame, fragments.get(0));
        fragmentTransaction.commitAllowingStateLoss();
    }


    /**
     * 捕捉返回事件按钮
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Every key returns false; back also runs the two-press exit check.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            handleBackPress();
        }
        return false;
    }

    /**
     * Static, so all instances share it and it outlives this one. True means a first back press
     * happened within the last two seconds.
     */
    private static Boolean exitPending = false;

    // 两秒内再次按返回键才退出
    private void handleBackPress() {
        if (!exitPending) {
            exitPending = true;
            // A new Timer clears the flag after 2000 ms; a second press before then finishes the
            // activity.
            new Timer().schedule(new TimerTask() {
                @Override
                public void run() {
                    exitPending = false;
                }
            }, 2000);
            return;
        } else {
            finish();
        }
    }



    //检查版本
    private void checkVersion(boolean loadProgress) {

        HashMap<String, String> params = new HashMap<>();
        params.put("type", "2");
        // Unlike LoginActivity, the version sent is the fixed value 18, not the installed version
        // code.
        params.put("versionCode", String.valueOf(18));
        params.putAll(getLangParams());

        ProgressDialog.Builder builder = new ProgressDialog.Builder(this);
        builder.cancelTouchout(false);
        ProgressDialog mProgressDialog = builder.progress();
        if(loadProgress)
            mProgressDialog.show();

        AppRepository.getInstance().getVersion(params).subscribe(new BaseObserver(disposables) {
            @Override
            public void onNext(Object o) {
                handleVersion((VersionBean) o);
            }

            public void handleVersion(VersionBean body) {
                mProgressDialog.dismiss();
                // Nothing is shown for a null body or a non-forced update. A forced update opens
                // the shared UpdateDialog.
                if (body == null) return;
                if (!body.isForceUpdate()) return;

                if (body.isForceUpdate()) {
                    UpdateDialog.getInstance().show(MainActivity.this, body);
                } else {
                    String verCode = "18" + body.getVersionCode();
                    if (verCode == null) {
                        verCode = body.getVersionCode();
                    }

                    boolean isShowUpDataDialog = AppCache.getInstance().get(verCode) != null;
                    if (!isShowUpDataDialog) {
                        UpdateDialog.getInstance().show(MainActivity.this, body);
                    }
                }
            }

            @Override
            public void onApiError(ApiError ae) {
                // Errors only close the spinner.
                mProgressDialog.dismiss();
            }
        });
    }

    private void loadCredits() {
        // The credit request carries only the language params.
        HashMap<String, String> params = new HashMap<>();
        params.putAll(getLangParams());

        CreditRepository.getInstance().getCredits(params)
                .subscribe(new BaseObserver(disposables) {
                    @Override
                    public void onNext(Object o) {
                        // The cast assumes the repository emits an ArrayList of CreditBean.
                        handleCredits((ArrayList<CreditBean>) o);
                    }

                    // Saves only a non-empty list, keyed by the apptoken of the user read in
                    // createTabFragments. An empty list, no stored user or an API error leaves the
                    // stored credits unchanged.
                    public void handleCredits(ArrayList<CreditBean> body) {
                        if (body != null && body.size() > 0 && userBean != null) {
                            userStore.put(body, userBean.getApptoken());
                        }
                    }

                    @Override
                    public void onApiError(ApiError ae) {

                    }
                });
    }
}
