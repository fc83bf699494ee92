/*
 * Shows the user's transaction records as a list that is paged by a marker returned from the
 * server. loadRecords sends the current marker, where an empty string requests the first page and
 * a null marker in a response means there are no further pages. The isRefresh flag tells the
 * response handler whether the request started a fresh list, and that choice decides between the
 * no-data or error views and turning load-more off. A refresh clears the list and the marker
 * before loading again.
 */
package com.io.sdchain.ui.credit;

import android.os.Bundle;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.io.sdchain.R;
import com.io.sdchain.base.BaseActivity;
import com.io.sdchain.net.api.CreditGrantRepository;
import com.io.sdchain.net.callback.ApiError;
import com.io.sdchain.net.callback.BaseObserver;
import com.io.sdchain.net.model.TransactionBean;
import com.io.sdchain.net.model.TransactionsBean;
import com.io.sdchain.net.model.UserBean;
import com.io.sdchain.utils.UserStore;
import com.scwang.smart.refresh.layout.SmartRefreshLayout;
import com.scwang.smart.refresh.layout.api.RefreshLayout;
import com.scwang.smart.refresh.layout.listener.OnLoadMoreListener;
import com.scwang.smart.refresh.layout.listener.OnRefreshListener;
import com.xiey94.xydialog.dialog.ProgressDialog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 *  账单记录activity
 */
public class CreditRecordActivity extends BaseActivity {

   private SmartRefreshLayout refreshLayout;
   private RecyclerView recyclerView;
   private TransactionRecordAdapter adapter;
   private RelativeLayout noDataLayout;// 相对布局
   private RelativeLayout errorDataLayout;// 相对布局

   private UserBean user;
   private List<TransactionBean> records = new ArrayList<>();
   /**
    * An empty string asks for the first page. After a response this holds the server's marker, and
    * null means there are no more pages.
    */
   private String marker = "";
   /**
    * True for the first load and for a pull-to-refresh, and false for a load-more.
    */
   private boolean isRefresh = true;

   @Override
   protected void onCreate(Bundle savedInstanceState) {
       setStatusBar();
       super.onCreate(savedInstanceState);
       setContentView(R.layout.activity_credit_record);
       bindViews();
       bindListeners();
       initData();
   }

    /**
     * 初始化视图
     */
   void bindViews(){
      refreshLayout = findViewById(R.id.refreshLayout);
      recyclerView = findViewById(R.id.recyclerView);
      noDataLayout = findViewById(R.id.noData);
      errorDataLayout = findViewById(R.id.errorData);

       ((TextView)findViewById(R.id.tv_title)).setText(R.string.credit_record_1);

      // The adapter shares the records list, so the list is changed in place and then followed by
      // notify calls.
      adapter = new TransactionRecordAdapter(this, records);// 交易记录转换成adapter对象
      LinearLayoutManager manager = new LinearLayoutManager(this);
      manager.setOrientation(LinearLayoutManager.VERTICAL);
      recyclerView.setLayoutManager(manager);
      recyclerView.setAdapter(adapter);
   }

    /**
     * 设置监听
     */
   void bindListeners(){
       refreshLayout.setOnRefreshListener(refreshListener);
       refreshLayout.setOnLoadMoreListener(loadMoreListener);
       findViewById(R.id.img_left).setOnClickListener(v-> CreditRecordActivity.this.onBackClick(v));
   }

   private void onBackClick(View v){
       onBackPressed();
   }

   private OnRefreshListener refreshListener = refreshLayout -> CreditRecordActivity.this.onRefresh(refreshLayout);
   private OnLoadMoreListener loadMoreListener = refreshLayout -> CreditRecordActivity.this.onLoadMore(refreshLayout);

   /**
    * 加载用户数据
    */
   void initData(){
      if (user == null){
         UserStore store = new UserStore(this);
         user = (UserBean) store.get("userBean");
      }

      // Load-more stays off until a response comes back with a non-null marker.
      refreshLayout.setEnableLoadMore(false);
      loadRecords(true);
   }

   /**
    * 刷新
    */
   private void onRefresh(RefreshLayout refreshLayout) {
      isRefresh = true;
      // Clearing the marker makes the next request start again from the first page.
      marker = "";
      records.clear();
      adapter.notifyDataSetChanged();
      this.refreshLayout.resetNoMoreData();
      loadRecords(false);
   }

   /**
    * 加载
    */
   private void onLoadMore(RefreshLayout refreshLayout) {
      isRefresh = false;
      loadRecords(false);
   }

   /**
    * 加载账单记录
    * @param showDialog 是否显示 进度加载
    */
   private void loadRecords(boolean showDialog) {
      if (user == null){
         UserStore store = new UserStore(this);
         user = (UserBean) store.get("userBean");
      }
      // The progress dialog is shown only on the first load, but it is dismissed on every outcome.
      ProgressDialog.Builder dialog = new ProgressDialog.Builder(this);
      dialog.cancelTouchout(false);
      ProgressDialog progressDialog = dialog.progress();
      if (showDialog){
         progressDialog.show();
      }

      HashMap<String, String> params = new HashMap<String, String>();
      params.put("account", user.getAccount());
      params.put("marker", marker);
      params.putAll(getLangParams());

      CreditGrantRepository.getInstance().getTransactions(params)
              .subscribe(new BaseObserver<TransactionsBean>(disposables) {
                 @Override
                 public void onSuccess(TransactionsBean value) {
                       handleTransactions(value); // 处理成功回调
                 }

                 @Override
                 public void onApiError(ApiError error) {
                    progressDialog.dismiss();
                    // The error view appears only when a fresh list fails to load. A failed
                    // load-more keeps the records already shown.
                    if ("".equals(marker) && isRefresh) {
                       adapter.notifyDataSetChanged();
                       showErrorView();
                       refreshLayout.setEnableLoadMore(false);
                    }
                    refreshLayout.finishRefresh();
                    refreshLayout.finishLoadMore();
                 }
                    public void handleTransactions(TransactionsBean trans){
                       progressDialog.dismiss();
                       // A null data list is treated as zero records.
                       List<TransactionBean> result = trans.getData() != null ? trans.getData() : new ArrayList<>();
                       // The new marker is stored before the checks, so the next load-more
                       // continues from it. A first load or refresh with a null marker and no
                       // records shows the no-data view.
                       marker = trans.getMarker();
                       if (isRefresh && marker == null && result.size() <= 0) {
                          showNoDataView();
                       } else {
                          showListView();
                          records.addAll(result);
                          adapter.notifyDataSetChanged();
                          // Suppose a refresh returns 20 records with marker m1: the records are
                          // shown and load-more is enabled. If the next load-more returns 5
                          // records and a null marker, they are appended and the list is marked as
                          // having no more data. A refresh that returns records with a null marker
                          // simply turns load-more off.
                          if (marker == null && isRefresh) {
                             refreshLayout.setEnableLoadMore(false);
                          } else if (marker == null) {
                             refreshLayout.finishLoadMoreWithNoMoreData();
                          } else {
                             refreshLayout.finishLoadMore();
                             refreshLayout.setEnableLoadMore(true);
                          }
                       }
                       refreshLayout.finishRefresh();
                    }
      });
   }

   /**
    * 展示列表
    */
   private void showListView() {
      // Each of these three helpers sets exactly one of the list, no-data and error layouts to
      // visible.
      recyclerView.setVisibility(View.VISIBLE);
      noDataLayout.setVisibility(View.GONE);
      errorDataLayout.setVisibility(View.GONE);
   }

   /**
    * 展示无数据
    */
   private void showNoDataView(){
      recyclerView.setVisibility(View.GONE);
      noDataLayout.setVisibility(View.VISIBLE);
      errorDataLayout.setVisibility(View.GONE);
   }

   /**
    * 展示错误页面
    */
   private void showErrorView(){
      recyclerView.setVisibility(View.GONE);
      noDataLayout.setVisibility(View.GONE);
      errorDataLayout.setVisibility(View.VISIBLE);
   }
}
