/*
 * Wallet chooser used during login: it lists the user's wallets in a pull-to-refresh list, and any
 * tapped or chosen wallet is sent to the server as the default without checking whether it is
 * already current. The user comes from the "userBean" intent extra rather than the cache. On
 * success the updated user is cached and MainActivity starts in a cleared task with "haveWallet"
 * true and a fade transition. A "fail_wallet_status_error" reply opens SafeVerifyPasswordActivity
 * marked as coming from "LoginActivity". The list reloads on create, on pull-to-refresh and on the
 * CHANGENAME, DELETEWALLET and CREATEWALLET events.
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

public class WalletLoginActivity extends BaseActivity implements SwipeRefreshLayout.OnRefreshListener {

    private RecyclerView recyclerView;
    private WalletAdapter adapter;
    private SwipeRefreshLayout refreshLayout;
    private TextView titleText;
    private TextView rightText;
    /**
     * Backing list shared with the adapter; it is cleared and refilled in place so the adapter
     * keeps the same list object.
     */
    private List<WalletBean> wallets = new ArrayList<>();

    private UserBean user;
    private UserStore userCache;
    /**
     * Set in initData but never read in this class: no tap is filtered against the current wallet.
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
        setContentView(R.layout.activity_wallet_list_login);
        bindViews();
        bindListeners();
        initData();
    }

    void bindViews() {
        userCache = new UserStore(this);
        titleText = findViewById(R.id.tv_title);
        rightText = findViewById(R.id.tv_right);
        // The management button is hidden on this screen, so the label set in initData is never
        // seen.
        rightText.setVisibility(View.GONE);
        refreshLayout = findViewById(R.id.swipeRefreshLayout);
        recyclerView = findViewById(R.id.recycler);
        adapter = new WalletAdapter(this, wallets);
        LinearLayoutManager layoutManager = new LinearLayoutManager(this);
        layoutManager.setOrientation(LinearLayout.VERTICAL);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setAdapter(adapter);
    }

    void bindListeners() {
        refreshLayout.setOnRefreshListener(this);
        findViewById(R.id.img_left).setOnClickListener(v -> onBackClicked(v));
        findViewById(R.id.img_right).setVisibility(View.GONE);
        adapter.setItemClickListener((pos, bean) -> {
            onWalletItemClicked(pos, bean);
        });
    }

    private void onBackClicked(View v) {
        onBackPressed();
    }

    /**
     * Unlike the post-login list, the current wallet is not skipped, so tapping it still calls the
     * server.
     */
    private void onWalletItemClicked(int pos, WalletBean wallet) {
        Log.d("ccer", "current pos is " + pos);
        switchWallet(wallet);
    }

    void initData() {
        titleText.setText(R.string.wallet_wallet_list);
        rightText.setText(R.string.wallet_wallet_manager);
        adapter.setDefaultListener(bean -> {
            onWalletSelected(bean);
        });

        // The user comes from the "userBean" extra passed by the login flow, not from the cache;
        // the cache is only a fallback in fetchWallets and switchWallet.
        user = getIntent().getParcelableExtra("userBean");
        currentAccountId = user.getUserAccountId();

        fetchWallets();
    }

    private void onWalletSelected(WalletBean bean) {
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
                // This code means the wallet needs password verification: the user object is
                // updated in memory only and passed on, with "from" set to "LoginActivity" so that
                // screen can tell this path from the post-login one.
                if ("fail_wallet_status_error".equals(e.getCode())) {

                    user.setAccount(wallet.getAccount());
                    user.setUserAccountId(wallet.getUserAccountId());
                    user.setWalletName(wallet.getName());

                    Intent intent = new Intent(WalletLoginActivity.this, SafeVerifyPasswordActivity.class);
                    intent.putExtra("from", "LoginActivity");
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
                // and caches it under "userBean", making it the session user for the app.
                user.setWalletName(wallet.getName());
                user.setAccount(wallet.getAccount());
                user.setUserAccountId(wallet.getUserAccountId());
                user.setWalletName(wallet.getName());
                user.setStatus(wallet.getStatus());
                user.setSecret(wallet.getSecret());
                //数据入缓存
                userCache.put(user, "userBean");
                Intent intent = new Intent(WalletLoginActivity.this, MainActivity.class);
                // Unlike the post-login list, no DEFAULTWALLET event is posted; MainActivity
                // instead gets "haveWallet" true.
                intent.putExtra("haveWallet", true);
                // NEW_TASK with CLEAR_TASK removes this activity along with the rest of the task,
                // so no finish() call is needed.
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                startActivity(intent);
                overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
            }
        });
    }

    /**
     * 用于刷新本页面
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void event(Event event) {
        // Only name changes, deletions and creations trigger a reload; other event types are
        // ignored.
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
