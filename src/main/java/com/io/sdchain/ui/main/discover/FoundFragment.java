/*
 * Builds the discover screen: a header with the found title, an auto-scrolling image banner and a
 * two-tab pager holding NewsFragment and ProjectWeeklyFragment. onCreateView inflates the layout
 * and creates the Glide request manager that the banner holders use. onViewCreated then looks up
 * the views and fills the tab titles before it wires the banner and the pager, because both steps
 * read fields that initViews sets. The banner scrolls on its own while the fragment is resumed and
 * stops in onPause.
 */
package com.io.sdchain.ui.main.discover;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.bigkoo.convenientbanner.ConvenientBanner;
import com.bigkoo.convenientbanner.holder.CBViewHolderCreator;
import com.bigkoo.convenientbanner.holder.Holder;
import com.bigkoo.convenientbanner.manager.SmoothScrollLayoutManager;
import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestManager;
import com.google.android.material.tabs.TabLayout;
import com.io.sdchain.R;
import com.io.sdchain.base.BaseFragment;
import com.io.sdchain.net.model.ImageUrlBean;
import com.io.sdchain.widget.BannerHolder;
import com.scwang.smart.refresh.layout.SmartRefreshLayout;

import java.util.ArrayList;
import java.util.List;

public class FoundFragment extends BaseFragment {
    private ConvenientBanner banner;
    public ViewGroup rootView;
    private ViewPager viewPager;
    private TabLayout tabLayout;
    private TextView titleView;
    /**
     * Page data handed to setPages; it holds one empty ImageUrlBean, so the banner has a single
     * page.
     */
    private List<ImageUrlBean> bannerImages = new ArrayList<>();
    /**
     * fragments and tabTitles are matched by index: entry 0 is the news tab and entry 1 the
     * project weekly tab. The pager takes its page count from tabTitles, so both lists must stay
     * the same length or getItem would index past fragments.
     */
    private List<Fragment> fragments = new ArrayList<>();
    private List<String> tabTitles = new ArrayList<>();
    private com.scwang.smart.refresh.layout.SmartRefreshLayout refreshLayout;
    private RequestManager glide;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = (ViewGroup)inflater.inflate(R.layout.fragment_found, container, false);
        /* 初始化Glide*/
        glide = Glide.with(this);
        return rootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        initViews(view);
        setupListeners(view);
        initBannerAndTabs(view);
    }

    void initViews(View view) {

        banner = view.findViewById(R.id.convenientBanner);
        viewPager = view.findViewById(R.id.viewPager);
        tabLayout = view.findViewById(R.id.tablayout);
        // Cleared first because the fragment object, and this list with it, can outlive its view;
        // a second onViewCreated would otherwise add both titles again and give four tabs.
        tabTitles.clear();
        tabTitles.add(getActivity().getString(R.string.found_news));
        tabTitles.add(getActivity().getString(R.string.found_project_weekly));
        view.findViewById(R.id.img_left).setVisibility(View.GONE);
        titleView = view.findViewById((R.id.tv_title));
        refreshLayout = view.findViewById(R.id.refreshLayout);
        titleView.setText(R.string.found);
    }

    void setupListeners(View view) {
    }

    void initBannerAndTabs(View view){
        // Cleared for the same reason as tabTitles, so a recreated view still gets one banner
        // page.
        bannerImages.clear();
        bannerImages.add(new ImageUrlBean());
        // Each page is inflated from item_banner and bound by a BannerHolder that loads images
        // through this fragment's Glide manager. Pages advance every 3000 ms, scroll with
        // SmoothScrollLayoutManager, and the indicator takes the two drawables in the order given.
        banner.setPages(
                new CBViewHolderCreator() {
                    @Override
                    public Holder createHolder(View itemView) {
                        return new BannerHolder(glide, itemView);
                    }

                    @Override
                    public int getLayoutId() {
                        return R.layout.item_banner;
                    }
                }, bannerImages).
                startTurning(3000)
                .setLayoutManager(new SmoothScrollLayoutManager(getActivity()))
                .setPageIndicator(new int[]{R.drawable.ic_page_indicator, R.drawable.ic_page_indicator_focused});

        fragments.clear();
        fragments.add(new NewsFragment());
        fragments.add(new ProjectWeeklyFragment());


        // Uses the child fragment manager because the pages are nested inside this fragment;
        // getItem hands back the instances built above instead of creating new ones.
        viewPager.setAdapter(new FragmentPagerAdapter(this.getChildFragmentManager()) {
            @Override
            public Fragment getItem(int i) {
                return fragments.get(i);
            }

            @Override
            public int getCount() {
                return tabTitles.size();
            }

            @Override
            public CharSequence getPageTitle(int position) {
                return tabTitles.get(position);
            }
        });
        // Creates one tab per pager page, labelled by getPageTitle, and keeps tab selection and
        // swiping in step.
        tabLayout.setupWithViewPager(viewPager);
    }

    @Override
    public void onResume() {
        // Restarts the 3000 ms auto-scroll that onPause stops; banner is already set here because
        // onViewCreated runs before onResume.
        super.onResume();
        //开始自动翻页
        banner.startTurning(3000);
    }

    @Override
    public void onPause() {
        super.onPause();
        //停止翻页
        banner.stopTurning();
    }
}
