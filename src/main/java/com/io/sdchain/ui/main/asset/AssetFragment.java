/*
 * Shows the current wallet's name, address, status row and token balance list, and keeps them in
 * step with the stored user. On view creation it registers for EventBus events, binds views, wires
 * clicks and reads the stored "userBean" to fill the header and fetch balances. Swipe-to-refresh
 * and a DEFAULTWALLET event repeat that fetch, while CHANGENAME only updates the name. Balance
 * responses fill the list shared with BalanceAdapter, switch between the data and no-data layouts,
 * and are saved to the application object, AppCache and UserStore. Tapping rows or header items
 * opens the wallet list, credit, address or payment-record screens.
 */
package com.io.sdchain.ui.main.asset;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestManager;
import com.io.sdchain.R;
import com.io.sdchain.base.BaseApplication;
import com.io.sdchain.base.BaseFragment;
import com.io.sdchain.common.Event;
import com.io.sdchain.net.api.BalanceRepository;
import com.io.sdchain.net.api.CreditRepository;
import com.io.sdchain.net.callback.ApiError;
import com.io.sdchain.net.callback.BaseObserver;
import com.io.sdchain.net.model.BalanceBean;
import com.io.sdchain.net.model.BalancesBean;
import com.io.sdchain.net.model.CreditBean;
import com.io.sdchain.net.model.UserBean;
import com.io.sdchain.ui.credit.CreditActivity;
import com.io.sdchain.ui.payment.PaymentRecordActivity;
import com.io.sdchain.ui.wallet.WalletAddressActivity;
import com.io.sdchain.ui.wallet.WalletListActivity;
import com.io.sdchain.utils.AppCache;
import com.io.sdchain.utils.UserStore;
import com.xiey94.xydialog.dialog.ProgressDialog;
import com.xiey94.xydialog.dialog.XyDialog2;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class AssetFragment extends BaseFragment implements SwipeRefreshLayout.OnRefreshListener {

    public ViewGroup rootView;
    RecyclerView recyclerView;
    SwipeRefreshLayout refreshLayout;
    BalanceAdapter adapter;
    private TextView walletNameView;
    private TextView walletAddressView;
    private LinearLayout inactiveLayout;
    private LinearLayout creditLayout;
    /**
     * The backing list is owned here and handed to BalanceAdapter without a copy. loadBalances
     * clears and refills it in place, so the adapter sees the new rows after notifyDataSetChanged.
     */
    private List<BalanceBean> balances;
    private RequestManager glideManager;
    private UserStore userStore;
    /**
     * Set from UserStore on each wallet event; otherwise it is read once, lazily, and reused as
     * the source of storage keys.
     */
    private UserBean currentUser;
    private RelativeLayout noDataLayout;
    private LinearLayout dataLayout;
    private TextView titleView;
    private TextView creditView;
    private TextView noActivityView;
    private TextView asset1View;
    private TextView asset2View;
    private TextView infoView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = (ViewGroup) inflater.inflate(R.layout.fragment_asset, container, false);
        glideManager = Glide.with(this);
        return rootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The view can be recreated for the same fragment instance, and EventBus throws if the
        // same subscriber registers twice, hence the guard.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }
        // The order matters: setListeners uses the adapter created in initViews, and loadWallet
        // writes to views bound there.
        initViews(view);
        setListeners(view);
        loadWallet(view);
    }

    private void initViews(View view) {
        refreshLayout = view.findViewById(R.id.swipeRefreshLayout);
        recyclerView = view.findViewById(R.id.recycler);
        walletNameView = view.findViewById(R.id.tv_wallet_name);
        walletAddressView = view.findViewById(R.id.tv_wallet_address);
        inactiveLayout = view.findViewById(R.id.ll_un_active);
        creditLayout = view.findViewById(R.id.ll_credit);
        noDataLayout = view.findViewById(R.id.rl_no_data);
        dataLayout = view.findViewById(R.id.ll_have_data);
        titleView = view.findViewById(R.id.tv_title);
        creditView = view.findViewById(R.id.txt_credit);
        noActivityView = view.findViewById(R.id.txt_no_activity);
        asset1View = view.findViewById(R.id.txt_asset1);
        asset2View = view.findViewById(R.id.txt_asset2);
        infoView = view.findViewById(R.id.txt_infn);
        balances = new ArrayList<>();
        adapter = new BalanceAdapter(getActivity(), balances, glideManager);
        LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity());
        layoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setAdapter(adapter);
    }

    void setListeners(View view) {
        refreshLayout.setOnRefreshListener(this);
        view.findViewById(R.id.img_right).setOnClickListener((v)-> openWalletList(v));
        view.findViewById(R.id.ll_credit).setOnClickListener((v)-> openCredit(v));
        view.findViewById(R.id.ll_address).setOnClickListener((v)-> openWalletAddress(v));
        // Row clicks carry the adapter position, which openPaymentRecord uses to index into
        // balances.
        adapter.setItemClickListener((v, position)-> openPaymentRecord(v, position));
        view.findViewById(R.id.img_hint).setOnClickListener((v)-> showActiveHint(v));
    }

    private void openWalletList(View view) {
        startActivity(new Intent(getActivity(), WalletListActivity.class));
    }
    private void openCredit(View view) {
        startActivity(new Intent(getActivity(), CreditActivity.class));
    }

    private void openWalletAddress(View view) {
        startActivity(new Intent(getActivity(), WalletAddressActivity.class));
    }

    private void openPaymentRecord(View view, int position) {
        // Passes the tapped row's currency, raw value string and position to the payment record
        // screen, started for a result with request code 2099.
        startActivityForResult(new Intent(getActivity(), PaymentRecordActivity.class).putExtra("currency", balances.get(position).getCurrency()).putExtra("value", balances.get(position).getValue()).putExtra("position", position), 2099);
    }

    /**
     * Info dialog about activation; its single positive button only dismisses it, through
     * dismissDialog.
     */
    private void showActiveHint(View view) {
        new XyDialog2.Builder(view.getContext())
                .title(R.string.dialog_title_wjj)
                .message(getContext().getString(R.string.common_active_hint))
                .setPositiveButtonListener(getContext().getString(R.string.dialog_closex), (source, dialog, which) -> dismissDialog(source, dialog, which))
                .createFocusUpdateDialog()
                .show();
    }

    private static void dismissDialog(Object source, Dialog dialog, int which) {
        dialog.dismiss();
    }

    void loadWallet(View view) {
        if(userStore == null) userStore = new UserStore(getActivity());
        UserBean userBean = (UserBean) userStore.get("userBean");
        // A missing user or empty field leaves the text blank rather than keeping a stale value.
        walletNameView.setText(isNotNull(userBean) && isStringNotEmpty(userBean.getWalletName()) ? userBean.getWalletName() : "");
        walletAddressView.setText(isNotNull(userBean) && isStringNotEmpty(userBean.getAccount()) ? userBean.getAccount() : "");
        // Type "0" shows the inactive notice and type "1" shows the credit row; any other type, or
        // no stored user, hides both.
        inactiveLayout.setVisibility(isNotNull(userBean) && isStringNotEmpty(userBean.getType()) && "0".equals(userBean.getType()) ?  View.VISIBLE : View.GONE);
        creditLayout.setVisibility(isNotNull(userBean) && isStringNotEmpty(userBean.getType()) && "1".equals(userBean.getType()) ?  View.VISIBLE : View.GONE);
        if(userStore == null) userStore = new UserStore(getContext());
        // Without a stored user nothing is fetched, and the list stays empty.
        if (isNotNull(userBean)) loadBalances(userBean.getAccount(), userBean.getId(), true);
    }

    private void loadBalances(String address, String id, boolean showProgress) {
        // The dialog is built on every call but shown only when showProgress is true. Both
        // callbacks dismiss it either way, and it cannot be cancelled by touching outside.
        ProgressDialog.Builder builder = new ProgressDialog.Builder(getActivity());
        builder.cancelTouchout(false);
        ProgressDialog progressDialog = builder.progress();
        if(showProgress) progressDialog.show();
        HashMap<String, String> params = new HashMap<>();
        // The request carries the account address plus the base fragment's language parameters;
        // the id argument is not sent.
        params.put("account", address);
        params.putAll(getLangParams());
        BalanceRepository.getInstance().getBalances(params).subscribe(new BaseObserver(disposables) {
            @Override
            public void onNext(Object response) {
                // The response is cast straight to BalancesBean and published application-wide
                // before any view is updated.
                BalancesBean data = (BalancesBean) response;
                ((BaseApplication) getActivity().getApplication()).setBalances(data);
                progressDialog.dismiss();
                refreshLayout.setRefreshing(false);
                // A successful fetch is treated as an active account: the credit row replaces the
                // inactive notice even when the stored type was "0".
                if(creditLayout.getVisibility() != View.VISIBLE){
                    inactiveLayout.setVisibility(View.GONE);
                    creditLayout.setVisibility(View.VISIBLE);
                }
                // Only a non-empty list replaces the adapter data. A null or empty list switches
                // to the no-data layout and leaves the previous rows in the list.
                if (isNotNull(data) && isNotNull(data.getBalances()) && !data.getBalances().isEmpty()) {
                    // The reserve base is set before notifying, so the main-currency row binds
                    // with the new deduction.
                    adapter.setReserveBase(data.getReserveBase());
                    setContentVisible(true);
                    balances.clear();
                    balances.addAll(data.getBalances());
                    adapter.notifyDataSetChanged();
                } else {
                    setContentVisible(false);
                }
                // The reserve base is cached under "freeze", and the balance list is saved keyed
                // by the user's account id.
                AppCache.getInstance().put("freeze", data.getReserveBase());
                if(userStore == null) userStore = new UserStore(getActivity());
                // currentUser is read from storage here only if no wallet event has set it yet.
                if(currentUser == null) currentUser = (UserBean) userStore.get("userBean");
                userStore.put(data.getBalances(), currentUser.getUserAccountId());
            }

            @Override
            public void onApiError(ApiError e) {
                ((BaseApplication) getActivity().getApplication()).setBalances((BalancesBean)null);
                // On failure the state is reset: app-level balances are nulled, the list is
                // emptied, the no-data layout is shown and the inactive notice replaces the credit
                // row.
                setContentVisible(false);
                progressDialog.dismiss();
                refreshLayout.setRefreshing(false);
                balances.clear();
                adapter.notifyDataSetChanged();
                showToast(e.getMessage());
                inactiveLayout.setVisibility(View.VISIBLE);
                creditLayout.setVisibility(View.GONE);
            }
        });
    }

    /**
     * Keeps exactly one of the data and no-data layouts visible.
     */
    private void setContentVisible(boolean isVisible) {
        dataLayout.setVisibility(isVisible ? View.VISIBLE : View.GONE);
        noDataLayout.setVisibility(!isVisible ? View.VISIBLE : View.GONE);
    }

    @Override
    public void onRefresh() {
        if(userStore == null) userStore = new UserStore(getActivity());
        UserBean userBean = (UserBean) userStore.get("userBean");
        // No progress dialog is shown because the swipe spinner is already visible. With no stored
        // user the spinner is stopped here, since no callback would stop it.
        if (isNotNull(userBean)) loadBalances(userBean.getAccount(), userBean.getId(), false);
        else refreshLayout.setRefreshing(false);
    }

    /**
     * Runs on the main thread because both branches write to views.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void event(Event event) {
        // A default-wallet change re-reads the stored user and repeats loadWallet's header logic,
        // then fetches balances and credits. With no user it returns after blanking the header.
        if (event.getType() == Event.EventType.DEFAULTWALLET) {
            if (userStore == null) userStore = new UserStore(getActivity());
            currentUser = (UserBean) userStore.get("userBean");
            walletNameView.setText(isNotNull(currentUser) && isStringNotEmpty(currentUser.getWalletName()) ? currentUser.getWalletName() : "");
            walletAddressView.setText(isNotNull(currentUser) && isStringNotEmpty(currentUser.getAccount()) ? currentUser.getAccount() : "");
            inactiveLayout.setVisibility(isNotNull(currentUser) && isStringNotEmpty(currentUser.getType()) && "0".equals(currentUser.getType()) ?  View.VISIBLE : View.GONE);
            creditLayout.setVisibility(isNotNull(currentUser) && isStringNotEmpty(currentUser.getType()) && "1".equals(currentUser.getType()) ?  View.VISIBLE : View.GONE);
            if (!isNotNull(currentUser)) return;
            loadBalances(currentUser.getAccount(), currentUser.getId(), true);
            loadCredits();
        } else if (event.getType() == Event.EventType.CHANGENAME) {
            if(userStore == null) userStore = new UserStore(getActivity());
            // re-read: the stored user holds the new name
            currentUser = (UserBean) userStore.get("userBean");
            walletNameView.setText(isNotNull(currentUser) && isStringNotEmpty(currentUser.getWalletName()) ? currentUser.getWalletName() : "");
        }
    }

    /**
     * Fetches credits with only the language parameters. A non-empty result is stored keyed by the
     * current user's app token; a null or empty result stores nothing.
     */
    private void loadCredits() {
        HashMap<String, String> params = new HashMap<>();
        params.putAll(getLangParams());
        CreditRepository.getInstance().getCredits(params).subscribe(new BaseObserver(disposables) {
            @Override
            public void onNext(Object response) {
                ArrayList<CreditBean> data = (ArrayList<CreditBean>) response;
                if (data != null && data.size() > 0) {
                    if (userStore == null) userStore = new UserStore(getActivity());
                    if (currentUser == null) currentUser = (UserBean) userStore.get("userBean");
                    userStore.put(data, currentUser.getApptoken());
                }
            }

            @Override
            public void onApiError(ApiError e) {
                // Failures while loading credits are ignored.
            }
        });
    }
}
