/*
 * Lists the user's historical orders ten at a time, paging by a server marker, with a side drawer
 * of credit pairs that filters the list. onCreate builds the filter list in bindViews, then
 * creates the order adapter and issues the first load in initOrderList, then attaches the refresh,
 * load-more and item listeners. Refresh, load more and a filter change all go through loadOrders,
 * which sends the current marker and pairFilter. onOrdersLoaded stores the returned marker and,
 * together with isRefresh, decides whether the rows replace or extend orders and whether more
 * pages can be loaded.
 */
package com.io.sdchain.ui.main.trade;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.widget.NestedScrollView;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.io.sdchain.R;
import com.io.sdchain.base.BaseActivity;
import com.io.sdchain.net.api.CreditRepository;
import com.io.sdchain.net.callback.ApiError;
import com.io.sdchain.net.callback.BaseObserver;
import com.io.sdchain.net.model.CreditBean;
import com.io.sdchain.net.model.Historical2Beans;
import com.io.sdchain.net.model.UserBean;
import com.io.sdchain.utils.LogUtils;
import com.io.sdchain.utils.UserStore;
import com.scwang.smart.refresh.layout.SmartRefreshLayout;
import com.scwang.smart.refresh.layout.api.RefreshLayout;
import com.scwang.smart.refresh.layout.listener.OnLoadMoreListener;
import com.scwang.smart.refresh.layout.listener.OnRefreshListener;
import com.xiey94.xydialog.dialog.ProgressDialog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class HistoryOrderActivity extends BaseActivity {
    private DrawerLayout drawerLayout;
    private NestedScrollView leftDrawer;
    private TextView title;
    public SmartRefreshLayout refreshLayout;
    public RecyclerView orderList;

    public RecyclerView creditList;

    public RelativeLayout noDataView;

    public RelativeLayout errorDataView;

    private HistoricalListAdapter adapter;
    /**
     * Backing list for HistoricalListAdapter; it is changed in place and each change is followed
     * by notifyDataSetChanged.
     */
    private ArrayList<Historical2Beans.HisListBean> orders = new ArrayList<>();
    /**
     * Paging cursor from the last response: "" before the first page, null once a response carries
     * no marker.
     */
    private String marker = "";

    private UserStore userStore;
    private UserBean user;

    /**
     * True when the next response should replace orders (first load, pull to refresh, filter
     * change); false when it should be appended (load more).
     */
    private boolean isRefresh = true;

    /**
     * Pair sent with each request; "" asks for every pair.
     */
    private String pairFilter = "";

    @Override
    protected void beforeCreate() {
        setStatusBar();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        setStatusBar();
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_curr_hsitory);
        bindViews();
        // Has to run before bindListeners, which calls setListener on the adapter created here.
        initOrderList();
        bindListeners();
    }

    private void bindViews() {
        title = findViewById(R.id.tv_title);
        findViewById(R.id.img_left).setOnClickListener(v->onBackClick(v));
        title.setText(getString(R.string.order_trade_historytitle));
        drawerLayout = findViewById(R.id.main_drawer_layout);
        leftDrawer = findViewById(R.id.left_drawer_layout);
        creditList = findViewById(R.id.recyclerview_part);
        orderList = findViewById(R.id.recycler);
        refreshLayout = findViewById(R.id.refreshLayout);
        noDataView = findViewById(R.id.noData);
        errorDataView = findViewById(R.id.errorData);
        ImageView filterButton = findViewById(R.id.img_right);
        filterButton.setVisibility(View.VISIBLE);
        filterButton.setImageResource(R.drawable.ic_screen);
        filterButton.setOnClickListener(v->onFilterClick(v));
        initCreditList();
    }

    private void onBackClick(View view) {
        onBackPressed();
    }

    private void onFilterClick(View view) {
        if (drawerLayout.isDrawerOpen(leftDrawer))
            drawerLayout.closeDrawer(leftDrawer);
        else
            drawerLayout.openDrawer(leftDrawer);
    }

    private void initCreditList() {
        if (userStore == null) {
            userStore = new UserStore(this);
        }
        if(user==null){
            user = (UserBean) userStore.get("userBean");
        }
        // Saved credits are looked up under the user's app token; the drawer list gets no adapter
        // when none are saved.
        ArrayList<CreditBean> credits = (ArrayList<CreditBean>) userStore.get(user.getApptoken());
        if(credits!=null && credits.size()>0){
            // A blank entry at position 0 serves as the all-pairs choice; onCreditSelected clears
            // the filter for position 0.
            CreditBean bean = new CreditBean();
            bean.setCounterparty("");
            bean.setCurrency("");
            credits.add(0,bean);
            CreditPairAdapter adapter = new CreditPairAdapter(this, credits);
            adapter.setListener(this::onCreditSelected);

            LinearLayoutManager layoutManager = new LinearLayoutManager(this);
            //设置横向还是竖向
            layoutManager.setOrientation(LinearLayoutManager.VERTICAL);

            //使用LinearLayoutManager
            creditList.setLayoutManager(layoutManager);
            creditList.setAdapter(adapter);
        }
    }

    private void onCreditSelected(CreditPairAdapter.CreditPairViewHolder holder, CreditBean credit, int pos) {
        drawerLayout.closeDrawer(leftDrawer);
        // Builds "currency:counterparty/SDA", so currency USD and counterparty abc give
        // "USD:abc/SDA". The blank row 0 gives ":/SDA", which never equals the "" filter stored
        // for it, so choosing row 0 always reloads.
        String pair = credit.getCurrency()+":"+credit.getCounterparty()+"/SDA";

        if(pair.equals(pairFilter))
            return;
        if(pos==0)
            pairFilter = "";
        else
            pairFilter = pair;

        // Resets paging to the first page and empties the list before loading, so the next
        // response replaces the rows and the old pair's rows are not shown in the meantime.
        isRefresh = true;
        refreshLayout.resetNoMoreData();
        marker = "";
        orders.clear();
        adapter.notifyDataSetChanged();
        loadOrders(true);
    }

    private void initOrderList() {
        if(user==null){
            user = (UserBean) new UserStore(this).get("userBean");
        }
        //实例化适配器
        adapter = new HistoricalListAdapter(orders, this);
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(this);
        linearLayoutManager.setOrientation(LinearLayoutManager.VERTICAL);

        orderList.setLayoutManager(linearLayoutManager);
        orderList.setAdapter(adapter);

        showContent();
        loadOrders(true);
    }

    private void onRefresh(RefreshLayout refreshLayout) {
        isRefresh = true;
        // Clearing marker restarts from the first page; loadOrders(false) shows no progress
        // dialog.
        marker = "";
        this.refreshLayout.resetNoMoreData();
        loadOrders(false);
    }

    private void onLoadMore(RefreshLayout refreshLayout) {
        // Keeps marker, so the request continues after the last page received.
        isRefresh = false;
        loadOrders(false);
    }

    private void onItemClick(View view, int pos) {
        // pos indexes orders; the chosen row goes to HistoricalDetail2Activity under "detail".
        Historical2Beans.HisListBean orderInfo = orders.get(pos);
        Intent intent = new Intent(this,HistoricalDetail2Activity.class);
        intent.putExtra("detail",orderInfo);
        startActivity(intent);
    }

    /**
     * These listener fields are set when the activity object is constructed and attached in
     * bindListeners.
     */
    private OnRefreshListener refreshListener = this::onRefresh;

    private OnLoadMoreListener loadMoreListener = this::onLoadMore;

    private HistoricalListAdapter.HistoricalListClickListener itemClickListener = this::onItemClick;

    private void bindListeners() {
        refreshLayout.setOnRefreshListener(refreshListener);
        refreshLayout.setOnLoadMoreListener(loadMoreListener);
        adapter.setListener(itemClickListener);
    }


    private void showContent() {
        orderList.setVisibility(View.VISIBLE);
        noDataView.setVisibility(View.GONE);
        errorDataView.setVisibility(View.GONE);
    }

    private void showEmpty() {
        orderList.setVisibility(View.GONE);
        noDataView.setVisibility(View.VISIBLE);
        errorDataView.setVisibility(View.GONE);
    }

    private void showError() {
        orderList.setVisibility(View.GONE);
        noDataView.setVisibility(View.GONE);
        errorDataView.setVisibility(View.VISIBLE);
    }

    private void loadOrders(boolean isProgress) {
        if(user==null){
            user = (UserBean) new UserStore(this).get("userBean");
        }
        // A dialog is built on every call but shown only when isProgress is true; both callbacks
        // dismiss it either way.
        ProgressDialog.Builder builder = new ProgressDialog.Builder(this);
        builder.cancelTouchout(false);
        ProgressDialog progress = builder.progress();
        if (isProgress) {
            progress.show();
        }
        HashMap<String,String> maps = new HashMap<>();
        maps.put("userAccountId",user.getUserAccountId());
        // A null or empty marker is sent as "", which asks for the first page.
        if(TextUtils.isEmpty(marker )){
            maps.put("marker","");
        }else{
            maps.put("marker",marker);
        }
        maps.put("limit","10");
        maps.put("pair",pairFilter);
        maps.putAll(getLangParams());
        CreditRepository.getInstance().getHistoricalRecords(maps).subscribe(new BaseObserver<Historical2Beans>(disposables) {
            @Override
            public void onSuccess(Historical2Beans bean) {
                progress.dismiss();
                onOrdersLoaded(bean);

            }

            @Override
            public void onApiError(ApiError e) {
                progress.dismiss();
                showToast(e.getMessage());
                // Only a failed first-page request swaps the list for the error view and turns off
                // load more; a failed later page keeps the rows already shown. After the last page
                // the marker is null, which does not equal "", so that case also keeps the rows.
                if ("".equals(marker)) {
                    adapter.notifyDataSetChanged();
                    showError();
                    refreshLayout.setEnableLoadMore(false);
                }
                // Both indicators are stopped because this callback serves refresh and load more
                // alike.
                refreshLayout.finishRefresh();
                refreshLayout.finishLoadMore();
            }
        });
    }

    private void onOrdersLoaded(Historical2Beans beans) {
        // A null marker means there is no further page.
        marker = beans.getMarker();
        List<Historical2Beans.HisListBean> list = beans.getHisList();
        LogUtils.log("operate successfully:--"+(list == null ? 0 : list.size()));
        // The empty view is shown only when there is no further page and a first page has no rows.
        if (marker == null && (list == null || list.size() <= 0) && isRefresh) {
            showEmpty();
        } else {
            showContent();
            // For example, a refresh that returns 10 rows and a non-null marker clears orders and
            // adds the 10; the next load more sends that marker and appends the following rows.
            if (marker == null) {
                refreshLayout.finishLoadMoreWithNoMoreData();
            }
            if (marker == null && isRefresh) {
                refreshLayout.setEnableLoadMore(false);
                orders.clear();
            } else if (isRefresh) {
                orders.clear();
            } else {
                refreshLayout.setEnableLoadMore(true);
                refreshLayout.finishLoadMore();
            }
            orders.addAll(list);
            adapter.notifyDataSetChanged();
        }
        // Stops both indicators, whichever of refresh or load more led to this call.
        refreshLayout.finishLoadMore();
        refreshLayout.finishRefresh();
    }

}
