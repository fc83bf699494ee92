/*
 * Screen that lists the signed-in user's wallets, supports pull-to-refresh, and opens a wallet
 * when its row is tapped. onCreate registers for EventBus events, then runs bindViews,
 * bindListeners and initData in that order: bindListeners uses the adapter that bindViews creates,
 * and initData uses the title view. loadWallets fetches the list from WalletRepository, refills
 * listWallet in place and attaches the adapter. A tap first asks the server for the wallet's
 * status, then opens either SafeVerifyPasswordActivity or WalletActivity. Rename, delete and
 * create events reload the list, and a secret-change event updates the row stored in
 * selectedPostion.
 */
package com.io.sdchain.ui.wallet;

import android.content.Intent;
import android.os.Bundle;
import android.os.Parcelable;
import android.util.Log;
import android.view.View;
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
import com.io.sdchain.utils.UserStore;
import com.xiey94.xydialog.dialog.ProgressDialog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class WalletManagerActivity extends BaseActivity implements SwipeRefreshLayout.OnRefreshListener {
    private TextView title;
    private UserBean userBean;
    private RecyclerView recyclerView;
    private WalletListAdapter adapter;
    private SwipeRefreshLayout swipeRefreshLayout;

    /**
     * The adapter holds this same instance, so it is only cleared and refilled, never reassigned.
     */
    private List<WalletBean> listWallet = new ArrayList<>();
    /**
     * Index of the wallet last opened in WalletActivity; the CHANGESECRET event handler uses it to
     * find the row to update. It starts at 0.
     */
    private int selectedPostion = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        setStatusBar();
        super.onCreate(savedInstanceState);
        // The guard prevents a second registration, which EventBus rejects with an exception.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }
        setContentView(R.layout.activity_wallet_manager);

        bindViews();

        bindListeners();

        initData();
    }

    void bindViews() {
        title = findViewById(R.id.tv_title);
        swipeRefreshLayout = findViewById(R.id.swipeRefreshLayout);
        recyclerView = findViewById(R.id.recycler);
        // The adapter is created here but set on the RecyclerView only after the first successful
        // load in loadWallets.
        adapter = new WalletListAdapter(this, listWallet);
        LinearLayoutManager layoutManager = new LinearLayoutManager(this);
        layoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        recyclerView.setLayoutManager(layoutManager);
    }

    void bindListeners() {
        swipeRefreshLayout.setOnRefreshListener(this);
        findViewById(R.id.img_left).setOnClickListener(this::onBackClick);
        findViewById(R.id.img_right).setVisibility(View.GONE);
        // Row taps from the adapter arrive here with the bind-time index and bean.
        adapter.setItemClickListener((index, bean) -> onItemClick(index, bean));
    }

    private void onBackClick(View view) {
        onBackPressed();
    }

    private void onItemClick(int index, WalletBean bean) {
        Log.d("ccer", "current pos is " + index);
        checkWalletStatus(index, bean);
    }

    /**
     * Shows a progress dialog that a touch outside cannot dismiss, then queries the wallet's
     * status with its userAccountId plus the language parameters. Every response path dismisses
     * the dialog.
     */
    private void checkWalletStatus(int index, WalletBean bean) {
        ProgressDialog.Builder builder = new ProgressDialog.Builder(this);
        builder.cancelTouchout(false);
        ProgressDialog progressDialog = builder.progress();
        progressDialog.show();
        // userBean is normally loaded by initData; this reloads it from UserStore if it is still
        // null.
        if (userBean == null) {
            UserStore store = new UserStore(this);
            userBean = (UserBean) store.get("userBean");
        }
        HashMap<String, String> params = new HashMap<>();
        params.put("userAccountId", bean.getUserAccountId());

        params.putAll(getLangParams());

        WalletRepository.getInstance().getWalletStatus(params)
                .subscribe(new ResponseObserver<WalletUpdataBean>(disposables) {
                    @Override
                    public void onApiError(ApiError e) {
                        progressDialog.dismiss();
                        showToast(e.getMessage());
                    }

                    @Override
                    public void onSuccess(WalletUpdataBean data, String msg) {
                        progressDialog.dismiss();
                        // Status "0" copies this wallet's account, id and name into the in-memory
                        // userBean and opens password verification. A null result or any other
                        // status opens WalletActivity instead.
                        if (data != null && "0".equals(data.getStatus())) {
                            // These changes stay in memory; this method does not write userBean
                            // back to UserStore.
                            userBean.setAccount(bean.getAccount());
                            userBean.setUserAccountId(bean.getUserAccountId());
                            userBean.setWalletName(bean.getName());
                            startActivity(new Intent(WalletManagerActivity.this, SafeVerifyPasswordActivity.class)
                                    .putExtra("from", "LoginActivity")
                                    .putExtra("userBean", (Parcelable) userBean));
                        } else {
                            // Recorded only on this path, so a later CHANGESECRET event updates
                            // the wallet opened from here.
                            selectedPostion = index;
                            startActivity(new Intent(WalletManagerActivity.this, WalletActivity.class)
                                    .putExtra("bean", bean));
                        }
                    }
                });
    }

    void initData() {
        title.setText(R.string.wallet_wallet_manager_1);
        UserStore store = new UserStore(this);
        userBean = (UserBean) store.get("userBean");
        loadWallets();
    }

    /**
     * Each call shows its own progress dialog and, on success or error, also stops the
     * swipe-refresh spinner, so pull-to-refresh and event reloads share this one path.
     */
    private void loadWallets() {
        ProgressDialog.Builder builder = new ProgressDialog.Builder(this);
        builder.cancelTouchout(false);
        ProgressDialog progressDialog = builder.progress();
        progressDialog.show();
        if (userBean == null) {
            UserStore store = new UserStore(this);
            userBean = (UserBean) store.get("userBean");
        }
        HashMap<String, String> params = new HashMap<>();
        params.putAll(getLangParams());
        WalletRepository.getInstance().getWalletList(params)
                .subscribe(new ResponseObserver<ArrayList<WalletBean>>(disposables) {
                    @Override
                    public void onApiError(ApiError e) {
                        showToast(e.getMessage());
                        progressDialog.dismiss();
                        swipeRefreshLayout.setRefreshing(false);
                    }

                    @Override
                    public void onSuccess(ArrayList<WalletBean> data, String msg) {
                        // The list is cleared before the null check, so a null response leaves the
                        // screen empty rather than showing stale rows.
                        listWallet.clear();
                        if (data != null) {
                            listWallet.addAll(data);
                        }
                        // Setting the adapter on each success also covers the first load, when no
                        // adapter is attached yet.
                        recyclerView.setAdapter(adapter);
                        adapter.notifyDataSetChanged();
                        progressDialog.dismiss();
                        swipeRefreshLayout.setRefreshing(false);
                    }
                });
    }

    @Override
    public void onRefresh() {
        loadWallets();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void event(Event event) {
        // These three event types each trigger a full reload from the server.
        if (event.getType() == Event.EventType.CHANGENAME
                || event.getType() == Event.EventType.DELETEWALLET
                || event.getType() == Event.EventType.CREATEWALLET) {
            loadWallets();
        }
        if (event.getType() == Event.EventType.CHANGESECRET
                && isNotNull(event.getPayload())) {
            // The payload is cast to String and stored on the bean in memory; only that row is
            // rebound.
            listWallet.get(selectedPostion).setSecret((String) event.getPayload());
            adapter.notifyItemChanged(selectedPostion);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Matches the registration in onCreate so the bus stops delivering events to the destroyed
        // activity.
        EventBus.getDefault().unregister(this);
    }
}
