/*
 * Lists the logged-in user's wallets in a pull-to-refresh list and makes a different wallet the
 * default when its row is tapped or its default control is used. fetchWallets reloads the list
 * from the server on create, on pull-to-refresh and on CHANGENAME, DELETEWALLET or CREATEWALLET
 * events from EventBus. switchWallet asks the server to set the default. On success it writes the
 * chosen wallet into the cached user, posts DEFAULTWALLET and restarts MainActivity in a cleared
 * task. A "fail_wallet_status_error" reply instead sends the in-memory updated user to
 * SafeVerifyPasswordActivity. EventBus registration in onCreate is paired with unregistering in
 * onDestroy.
 */
package com.io.sdchain.ui.wallet;

import android.content.Intent;
import android.os.Bundle;
import android.os.Parcelable;
import android.util.Log;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.io.sdchain.R;
import com.io.sdchain.base.BaseActivity;
import com.io.sdchain.common.Event;
import com.io.sdchain.net.api.WalletRepository;
import com.io.sdchain.net.callback.ApiError;
import com.io.sdchain.net.callback.ResponseObserver;
import com.io.sdchain.net.model.UserBean;
import com.io.sdchain.net.model.WalletBean;
import com.io.sdchain.net.model.WalletUpdataBean;
import com.io.sdchain.ui.main.MainActivity;
import com.io.sdchain.utils.UserStore;
import com.xiey94.xydialog.dialog.ProgressDialog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class WalletListActivity extends BaseActivity implements SwipeRefreshLayout.OnRefreshListener {

    private RecyclerView recyclerView;
    private WalletItemAdapter adapter;
    private SwipeRefreshLayout refreshLayout;
    private TextView titleText;
    private TextView rightText;
    /**
     * Backing list shared with the adapter; it is cleared and refilled in place so the adapter
     * always sees the same list object.
     */
    private List<WalletBean> wallets = new ArrayList<>();
    private UserBean user;
    private UserStore userCache;
    /**
     * Account id of the default wallet when the screen loaded; row taps on that wallet are
     * ignored.
     */
    private String currentAccountId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        setStatusBar();
        super.onCreate(savedInstanceState);
        // The check avoids registering twice, which EventBus rejects with an exception.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }
        setContentView(R.layout.activity_wallet_list);
        bindViews();
        bindListeners();
        initData();
    }

    /**
     * 初始化控件
     */
    void bindViews() {
        userCache = new UserStore(this);
        titleText = findViewById(R.id.tv_title);
        rightText = findViewById(R.id.tv_right);
        rightText.setVisibility(View.VISIBLE);
        refreshLayout = findViewById(R.id.swipeRefreshLayout);
        recyclerView = findViewById(R.id.recycler);
        adapter = new WalletItemAdapter(this, wallets);
        LinearLayoutManager layoutManager = new LinearLayoutManager(this);
        layoutManager.setOrientation(LinearLayout.VERTICAL);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setAdapter(adapter);
    }

    /**
     * 设置点击事件
     */
    void bindListeners() {
        refreshLayout.setOnRefreshListener(this);
        findViewById(R.id.img_left).setOnClickListener(v -> onBackClicked(v));
        // Hides the right image button in the shared title bar; only the text button, which opens
        // wallet management, is used here.
        findViewById(R.id.img_right).setVisibility(View.GONE);

        rightText.setOnClickListener(v -> onManagerClicked(v));

        adapter.setItemClickListener((pos, bean) -> {
            onWalletItemClicked(pos, bean);
        });
    }

    /**
     * 返回按钮的点击事件
     */
    private void onBackClicked(View v) {
        onBackPressed();
    }

    /**
     * 钱包管理的点击事件
     */
    private void onManagerClicked(View v) {
        Intent intent = new Intent(this, WalletManagerActivity.class);
        startActivity(intent);
    }

    /**
     * 钱包条目的点击事件
     *
     * @param pos    条目位置
     * @param wallet 被点击的钱包
     */
    private void onWalletItemClicked(int pos, WalletBean wallet) {
        Log.d("ccer", "current pos is " + pos);
        // Compares against currentAccountId, fixed in initData, whereas onWalletSelected compares
        // against user, which a failed switch can have changed in memory.
        if (wallet.getUserAccountId().equals(currentAccountId)) {
            return;
        }
        switchWallet(wallet);
    }

    /**
     * 初始化数据
     */
    void initData() {
        titleText.setText(R.string.wallet_wallet_list);
        rightText.setText(R.string.wallet_wallet_manager);
        adapter.setDefaultListener(bean -> {
            onWalletSelected(bean);
        });

        // Loads the cached user; its account id becomes the reference for "already current"
        // checks.
        user = (UserBean) new UserStore(this).get("userBean");
        currentAccountId = user.getUserAccountId();

        fetchWallets();
    }

    private void onWalletSelected(WalletBean bean) {
        // Example: after a status-error attempt on wallet B, user already holds B's id, so
        // choosing B again here is ignored, while tapping B's row still calls switchWallet.
        if (bean.getUserAccountId().equals(user.getUserAccountId())) {
            return;
        }
        switchWallet(bean);
    }

    @Override
    public void onRefresh() {
        // Both timestamps are logged right around an asynchronous call, so they bracket only the
        // start of the request, not its reply.
        Log.d("ccer", "" + System.currentTimeMillis());
        fetchWallets();
        Log.d("ccer", "" + System.currentTimeMillis());
    }


    private void fetchWallets() {
        // Each call creates and shows its own progress dialog, which the callbacks below dismiss.
        ProgressDialog.Builder builder = new ProgressDialog.Builder(this);
        builder.cancelTouchout(false);
        final ProgressDialog progressDialog = builder.progress();
        progressDialog.show();

        if (null == user)
            user = (UserBean) new UserStore(this).get("userBean");

        HashMap<String, String> params = new HashMap<>();
        params.putAll(getLangParams());

        WalletRepository.getInstance().getWalletList(params).subscribe(new ResponseObserver<ArrayList<WalletBean>>(disposables) {
            @Override
            public void onApiError(ApiError e) {
                showToast(e.getMessage());
                progressDialog.dismiss();
                refreshLayout.setRefreshing(false);
            }

            @Override
            public void onSuccess(ArrayList<WalletBean> datas, String msg) {
                // Clearing first makes the server reply replace the list; a null reply leaves it
                // empty.
                wallets.clear();
                // Stops the pull-to-refresh spinner in both outcomes.
                refreshLayout.setRefreshing(false);
                if (datas != null) {
                    wallets.addAll(datas);
                }
                adapter.notifyDataSetChanged();
                progressDialog.dismiss();
            }
        });
    }

    private void switchWallet(WalletBean wallet) {
        ProgressDialog.Builder builder = new ProgressDialog.Builder(this);
        builder.cancelTouchout(false);
        final ProgressDialog progressDialog = builder.progress();
        progressDialog.show();

        if (null == user)
            user = (UserBean) new UserStore(this).get("userBean");

        HashMap<String, String> params = new HashMap<>();
        // Only the wallet's account and the language parameters go to the server.
        params.put("account", wallet.getAccount());
        params.putAll(getLangParams());

        WalletRepository.getInstance().setDefaultWallet(params).subscribe(new ResponseObserver<WalletUpdataBean>(disposables) {
            @Override
            public void onApiError(ApiError e) {
                progressDialog.dismiss();
                // This code means the wallet needs password verification: the chosen wallet is
                // copied into the user object (not into the cache) and handed to
                // SafeVerifyPasswordActivity with the "setDeafault" flag.
                if ("fail_wallet_status_error".equals(e.getCode())) {

                    user.setAccount(wallet.getAccount());
                    user.setUserAccountId(wallet.getUserAccountId());
                    user.setWalletName(wallet.getName());

                    Intent intent = new Intent(WalletListActivity.this, SafeVerifyPasswordActivity.class);
                    intent.putExtra("setDeafault", true);
                    intent.putExtra("userBean", (Parcelable) user);
                    startActivity(intent);
                } else {
                    showToast(e.getMessage());
                }
            }

            @Override
            public void onSuccess(WalletUpdataBean datas, String msg) {
                progressDialog.dismiss();
                // Copies the chosen wallet's name, account, id, status and secret into the user
                // before caching it under "userBean", so other screens read the new default from
                // the cache.
                user.setWalletName(wallet.getName());
                user.setAccount(wallet.getAccount());
                user.setUserAccountId(wallet.getUserAccountId());
                user.setWalletName(wallet.getName());
                user.setStatus(wallet.getStatus());
                user.setSecret(wallet.getSecret());
                //数据入缓存
                userCache.put(user, "userBean");
                // Posted before MainActivity restarts, so current subscribers learn of the new
                // default.
                EventBus.getDefault().post(new Event(Event.EventType.DEFAULTWALLET, null));
                Intent intent = new Intent(WalletListActivity.this, MainActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);//重启首页
                // NEW_TASK with CLEAR_TASK discards the existing task, so the app restarts on
                // MainActivity with no back stack.
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
                startActivity(intent);
                finish();
            }
        });
    }

    /**
     * 用于刷新本页面
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void event(Event event) {
        // Only name changes, deletions and creations trigger a reload; other event types,
        // including DEFAULTWALLET, are ignored.
        if (event.getType() == Event.EventType.CHANGENAME || event.getType() == Event.EventType.DELETEWALLET || event.getType() == Event.EventType.CREATEWALLET) {
            fetchWallets();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);
    }
}
