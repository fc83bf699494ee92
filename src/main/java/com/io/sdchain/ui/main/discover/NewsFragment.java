/*
 * Shows the news list, request type "0", in a pull-to-refresh RecyclerView that loads one page at
 * a time. The news list is shared with NewsAdapter, and the page field holds the next page to
 * request. A refresh resets page to 1 and empties the list, load more asks for page again, and a
 * full response moves it forward. Every request goes through loadNews, whose handler appends the
 * results and turns the load-more footer on or off. Only the first load shows a blocking progress
 * dialog; refreshes and load-mores use the layout's own indicators.
 */
package com.io.sdchain.ui.main.discover;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestManager;
import com.io.sdchain.R;
import com.io.sdchain.base.BaseFragment;
import com.io.sdchain.net.api.AppRepository;
import com.io.sdchain.net.callback.ApiError;
import com.io.sdchain.net.callback.BaseObserver;
import com.io.sdchain.net.model.NewsBean;
import com.io.sdchain.ui.webview.WebViewActivity;
import com.io.sdchain.utils.LogUtils;
import com.scwang.smart.refresh.layout.SmartRefreshLayout;
import com.scwang.smart.refresh.layout.api.RefreshLayout;
import com.xiey94.xydialog.dialog.ProgressDialog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class NewsFragment extends BaseFragment {
    NewsAdapter adapter;
    RecyclerView recyclerView;
    private com.scwang.smart.refresh.layout.SmartRefreshLayout refreshLayout;
    private RequestManager glide;
    /**
     * The same list object the adapter reads, so change it only together with
     * adapter.notifyDataSetChanged.
     */
    List<NewsBean> news = new ArrayList<>();

    /**
     * Next page to fetch, starting at 1; the response handler reads this field at response time,
     * not the page argument of loadNews.
     */
    private    int page = 1;

    public ViewGroup rootView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = (ViewGroup)inflater.inflate(R.layout.fragment_news, container, false);
        /* 初始化Glide*/
        glide = Glide.with(this);
        return rootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        initViews(view);
        setupAdapterListener(view);
        loadData(view);
    }

    void initViews(View view) {
        recyclerView = view.findViewById(R.id.recycler);
        refreshLayout = view.findViewById(R.id.refreshLayout);
        adapter = new  NewsAdapter(getActivity(), news);
        LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity());
        layoutManager.setOrientation(RecyclerView.VERTICAL);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setAdapter(adapter);

        // Load more stays off until a response brings a page of 10 or more items.
        refreshLayout.setEnableLoadMore(false);//关闭底部加载更多

        //对上下拉加载进行监听
        refreshLayout.setOnRefreshLoadMoreListener(new com.scwang.smart.refresh.layout.listener.OnRefreshLoadMoreListener() {
            @Override
            public void onRefresh(RefreshLayout refreshLayout) {
                // Starting over empties the list and tells the adapter at once, so it keeps no
                // rows for removed items. resetNoMoreData lets the footer load again after an
                // earlier last-page response.
                page = 1;
                news.clear();
                adapter.notifyDataSetChanged();
                NewsFragment.this.refreshLayout.resetNoMoreData();
                loadNews(15, page, false);
            }


            @Override
            public void onLoadMore(RefreshLayout refreshlayout) {
                // Asks for the page the last full response advanced to, for example page 2 after a
                // first page of 15 items.
                loadNews(15, page,false);
            }
        });
    }

    void setupAdapterListener(View view) {
        adapter.setItemClickListener((v, position, item)-> openNewsDetail(v, position, item));
    }

    void loadData(View view) {
        loadNews(15, page, true);
    }

    /**
     * The title extra uses the news tab's own string, and the item's news id goes under both keys.
     */
    private void openNewsDetail(View view, int position, NewsBean news) {
        startActivity(new Intent(getActivity(), WebViewActivity.class)
                .putExtra("title", getString(R.string.found_news))
                .putExtra("title_item",news.getNewsId())//当前标题ID
                .putExtra("url_id",news.getNewsId())//新闻id
        );
    }


    private void loadNews(int rows, int page, boolean isVisibleLoading) {

        // A new dialog is built on every call but shown only for the first load; both response
        // paths call dismiss on it.
        ProgressDialog.Builder builder= new ProgressDialog.Builder(getActivity());
        builder.cancelTouchout(false); //点击屏幕不消失
        ProgressDialog progressDialog=builder.progress();
        if (isVisibleLoading) {
            progressDialog.show();
        }

        // Every parameter is sent as a string: rows per page, the page number and type "0" for
        // news, plus the entries from getLangParams.
        HashMap<String,String> params = new HashMap<>();
        params.put("rows", rows + "");
        params.put("page", page + "");
        params.put("type", "0");
        /*添加语言参数*/
        params.putAll(getLangParams());

        AppRepository.getInstance().getNews(params).subscribe(new BaseObserver(disposables) {
            @Override
            public void onNext(Object o) {
                handleNews((List<NewsBean>) o );
            }

            // Worked case with 15 rows requested: page 1 returning 15 items appends them, moves
            // page to 2 and turns load more on. Page 2 returning 7 appends them and marks no more
            // data, leaving page at 2. Page 1 returning 6 turns load more off, clears the list and
            // appends the 6. An empty first page leaves the list as it was. finishRefresh runs on
            // every path so the pull indicator always stops.
            public void handleNews(List<NewsBean> news) {

                progressDialog.dismiss();
                if (NewsFragment.this.page == 1 && (news == null || news.size() <= 0)) {
                    //数据为空
                    refreshLayout.setEnableLoadMore(false);//关闭底部加载更多
                } else {
                    LogUtils.log("operate successfully:--" + news.size());
                    if (NewsFragment.this.page > 1 && news.size() < 10) {
                        refreshLayout.finishLoadMoreWithNoMoreData();
                    } else if (NewsFragment.this.page == 1 && news.size() < 10) {
                        refreshLayout.setEnableLoadMore(false);//关闭底部加载更多
                        // Clearing here makes a short first page replace, not add to, whatever the
                        // list already holds.
                        NewsFragment.this.news.clear();
                    } else {
                        NewsFragment.this.page = NewsFragment.this.page + 1;
                        refreshLayout.setEnableLoadMore(true);//打开底部加载更多
                        refreshLayout.finishLoadMore();
                    }
                    NewsFragment.this.news.addAll(news);
                    NewsFragment.this.adapter.notifyDataSetChanged();
                }
                refreshLayout.finishRefresh();
            }

            @Override
            public void onApiError(ApiError e) {
                progressDialog.dismiss();
                showToast(e.getMessage());
                // A first-page failure redraws the list and turns load more off. On later pages
                // the list and page stay as they were, so the next load more asks for the same
                // page again.
                if (NewsFragment.this.page == 1) {
                    adapter.notifyDataSetChanged();
                    refreshLayout.setEnableLoadMore(false);//关闭底部加载更多
                }
                refreshLayout.finishLoadMore(); //结束加载更多
                refreshLayout.finishRefresh();//结束刷新
            }
        });

    }


}
