/*
 * Shows the project weekly list, request type "1", in a pull-to-refresh RecyclerView that pages
 * the same way as the news tab. initViews builds the adapter over the shared news list.
 * setupListeners then attaches the item click handler and the refresh and load-more listeners, and
 * loadData turns load more off before the first request. Both rely on views that initViews looks
 * up, so it must run first. The page field marks the next page to fetch: refresh resets it, and
 * loadNews's response handler moves it forward after a full page and switches the footer.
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

public class ProjectWeeklyFragment extends BaseFragment{
    RecyclerView recyclerView;
    NewsAdapter adapter;
    SmartRefreshLayout refreshLayout;
    private RequestManager glide;
    /**
     * Shared with the adapter by reference; each change is followed by notifyDataSetChanged.
     */
    List<NewsBean> news = new ArrayList<>();

    /**
     * Next page to request, starting at 1; the response handler reads this field at response time,
     * not the argument passed to loadNews.
     */
    private    int page = 1;

    public ViewGroup rootView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = (ViewGroup)inflater.inflate(R.layout.fragment_project_weekly, container, false);
        /* 初始化Glide*/
        glide = Glide.with(this);
        return rootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        initViews(view);
        setupListeners(view);
        loadData(view);
    }

    void initViews(View view) {
        refreshLayout = view.findViewById(R.id.refreshLayout);
        recyclerView = view.findViewById(R.id.recycler);

        adapter = new  NewsAdapter(getActivity(), news);
        LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity());
        layoutManager.setOrientation( LinearLayoutManager.VERTICAL);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setAdapter(adapter);

    }

    void setupListeners(View view) {
        // Must run after initViews, because adapter and refreshLayout are assigned there.
        adapter.setItemClickListener((v, position, item)-> openNewsDetail(v, position, item));

        refreshLayout.setOnRefreshListener(refreshListener);
        refreshLayout.setOnLoadMoreListener(loadMoreListener);
    }


    /**
     * Opens the item in WebViewActivity under the project weekly title, with the news id under
     * both keys.
     */
    private void openNewsDetail(View view, int position, NewsBean news) {
        startActivity(new Intent(getActivity(), WebViewActivity.class)
                .putExtra("title", getString(R.string.found_project_weekly))
                .putExtra("title_item",news.getNewsId())//当前标题ID
                .putExtra("url_id",news.getNewsId())//新闻id
        );
    }

    void loadData(View view) {
        // Load more stays disabled until a response brings at least 10 items.
        refreshLayout.setEnableLoadMore(false);//关闭底部加载更多
        loadNews(15, page, true);
    }

    /**
     * These field lambdas are created with the fragment object, so they already exist when
     * setupListeners registers them. Each one only forwards to the private method below.
     */
    private com.scwang.smart.refresh.layout.listener.OnRefreshListener refreshListener = (RefreshLayout refreshlayout) -> ProjectWeeklyFragment.this.onRefresh(refreshlayout);
    private com.scwang.smart.refresh.layout.listener.OnLoadMoreListener loadMoreListener = (RefreshLayout refreshlayout) -> ProjectWeeklyFragment.this.onLoadMore(refreshlayout);

    private void onRefresh(RefreshLayout refreshlayout) {
        // Resets paging, then empties the list and tells the adapter at once so no rows for
        // removed items remain. resetNoMoreData lets load more work again after a previous last
        // page.
        page = 1;
        news.clear();
        adapter.notifyDataSetChanged();
        refreshLayout.resetNoMoreData();
        loadNews(15, page, false);
    }


    private void onLoadMore(RefreshLayout refreshlayout) {
        // Requests the current page field, which a full response has already moved forward, for
        // example to 3 after two pages of 15.
        loadNews(15, page,false);
    }



    private void loadNews(int rows, int page, boolean isVisibleLoading) {

        // A new dialog is built on every call, but only the first load shows it; both response
        // paths dismiss it.
        ProgressDialog.Builder builder= new ProgressDialog.Builder(getActivity());
        builder.cancelTouchout(false); //点击屏幕不消失
        ProgressDialog progressDialog=builder.progress();
        if (isVisibleLoading) {
            progressDialog.show();
        }

        // Parameters are strings: rows per page, the page number and type "1" for project weekly,
        // merged with the language entries from getLangParams.
        HashMap<String,String> params = new HashMap<>();
        params.put("rows", rows + "");
        params.put("page", page + "");
        params.put("type", "1");
                /*添加语言参数*/
        params.putAll(getLangParams());

        AppRepository.getInstance().getNews(params).subscribe(new BaseObserver(disposables) {
            @Override
            public void onNext(Object o) {
                handleNews((List<NewsBean>) o );
            }

            // Worked case with rows 15: page 1 returning 12 items moves page to 2, turns load more
            // on and appends 12. Page 2 returning 3 appends them for 15 in all and ends with no
            // more data, page still 2. Page 1 returning 9 turns load more off, clears the list and
            // shows the 9. An empty first page changes nothing. finishRefresh runs on every path
            // so the pull indicator stops.
            public void handleNews(List<NewsBean> news) {

                progressDialog.dismiss();
                if (ProjectWeeklyFragment.this.page == 1 && (news == null || news.size() <= 0)) {
                    //数据为空
                    refreshLayout.setEnableLoadMore(false);//关闭底部加载更多
                } else {
                    LogUtils.log("operate successfully:--" + news.size());
                    //当前页的数量小于请求的数量，
                    if (ProjectWeeklyFragment.this.page > 1 && news.size() < 10) {
                        refreshLayout.finishLoadMoreWithNoMoreData();
                    } else if (ProjectWeeklyFragment.this.page == 1 && news.size() < 10) {
                        refreshLayout.setEnableLoadMore(false);//关闭底部加载更多
                        // Clearing here makes a short first page replace the list instead of
                        // adding to it.
                        ProjectWeeklyFragment.this.news.clear();
                    } else {
                        ProjectWeeklyFragment.this.page = ProjectWeeklyFragment.this.page + 1;
                        refreshLayout.setEnableLoadMore(true);//打开底部加载更多
                        refreshLayout.finishLoadMore();
                    }
                    ProjectWeeklyFragment.this.news.addAll(news);
                    ProjectWeeklyFragment.this.adapter.notifyDataSetChanged();
                }
                refreshLayout.finishRefresh();
            }

            @Override
            public void onApiError(ApiError e) {
                progressDialog.dismiss();
                showToast(e.getMessage());
                // Only a first-page failure redraws the list and turns load more off. A later-page
                // failure keeps the list and page, so the next load more retries that page. Both
                // indicators are finished either way.
                if ( ProjectWeeklyFragment.this.page == 1) {
                    adapter.notifyDataSetChanged();
                    refreshLayout.setEnableLoadMore(false);//关闭底部加载更多
                }
                refreshLayout.finishLoadMore(); //结束加载更多
                refreshLayout.finishRefresh();//结束刷新
            }
        });

    }


}
