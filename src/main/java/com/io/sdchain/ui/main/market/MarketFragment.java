/*
 * Shows the market screen for the coin: CNY and USD prices, 1h, 24h and 7d changes, and a line
 * chart of recent prices with a tap marker. onViewCreated binds the views, installs the
 * pull-to-refresh listener and starts the first request. requestMarket fetches a MarketBean
 * through AppRepository, and on success showPrices, which also calls showChanges, and setupChart
 * fill the screen from the same bean. The chart's x-axis formatter and MyMarkerView both turn a
 * point index into a time from the bean's timestamp, so their labels match.
 */
package com.io.sdchain.ui.main.market;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestManager;
import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.components.AxisBase;
import com.github.mikephil.charting.components.Description;
import com.github.mikephil.charting.components.MarkerView;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.data.LineDataSet;
import com.github.mikephil.charting.formatter.IAxisValueFormatter;
import com.github.mikephil.charting.highlight.Highlight;
import com.github.mikephil.charting.utils.MPPointF;
import com.io.sdchain.R;
import com.io.sdchain.base.BaseFragment;
import com.io.sdchain.net.api.AppRepository;
import com.io.sdchain.net.callback.ApiError;
import com.io.sdchain.net.callback.BaseObserver;
import com.io.sdchain.net.model.MarketBean;
import com.io.sdchain.net.model.MarketDataBean;
import com.io.sdchain.utils.DecimalUtils;
import com.xiey94.xydialog.dialog.ProgressDialog;

import java.math.BigDecimal;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;

public class MarketFragment extends BaseFragment {
    public ViewGroup container;

    public TextView titleText;

    //价格
    public TextView cnyPriceText;
    public TextView usdPriceText;

    //变化数值
    public TextView change1hText;
    public TextView change24hText;
    public TextView change7dText;

    public SwipeRefreshLayout refreshLayout;
    /**
     * A pull passes false because the SwipeRefreshLayout already shows its own spinner; only the
     * first load uses the modal progress dialog.
     */
    private SwipeRefreshLayout.OnRefreshListener refreshListener = () -> requestMarket(false);

    private RequestManager glide;

    public LineChart chart;

    public TextView sevenDaysText;
    public TextView analysisText;
    public TextView marketText1;
    public TextView marketText2;
    public TextView marketText3;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The root is kept in the field and returned without being attached (attachToRoot is
        // false), because the fragment manager adds it to the parent itself.
        this.container = (ViewGroup) inflater.inflate(R.layout.fragment_market, container, false);

        glide = Glide.with(this);

        return this.container;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // The order matters: setupRefresh and loadMarket use refreshLayout and chart, and those
        // fields are only assigned inside initViews.
        this.initViews(view);
        this.setupRefresh(view);
        //加载市场数据
        this.loadMarket(view);
    }

    void initViews(View view) {
        View backImage = view.findViewById(R.id.img_left);
        backImage.setVisibility(View.GONE);

        titleText = view.findViewById(R.id.tv_title);
        titleText.setText(R.string.market_title);

        //显示价格
        cnyPriceText = view.findViewById(R.id.tv_cny);
        usdPriceText = view.findViewById(R.id.tv_usd);

        refreshLayout = view.findViewById(R.id.refreshLayout);

        //折线图
        chart = view.findViewById(R.id.chart);

        //变化数值
        change24hText = view.findViewById(R.id.tv_24);
        change7dText = view.findViewById(R.id.tv_7);
        change1hText = view.findViewById(R.id.tv_1);

        //文字
        sevenDaysText = view.findViewById(R.id.txt_7days);
        analysisText = view.findViewById(R.id.txt_analysis);
        marketText1 = view.findViewById(R.id.txt_market_1);
        marketText2 = view.findViewById(R.id.txt_market_2);
        marketText3 = view.findViewById(R.id.txt_market_3);

        // Tints the pull-to-refresh spinner with the theme colour, the same colour used later for
        // the chart line.
        refreshLayout.setColorSchemeColors(this.getResources().getColor(R.color.theme));
        //折线图
        chart.setNoDataText(getString(R.string.chart_no_data));
        chart.setNoDataTextColor(this.getResources().getColor(R.color.theme));

        chart.setBorderColor(Color.BLUE);
        // Together with setScaleYEnabled(false), the user can only pan and zoom along the time
        // axis, never the price axis.
        chart.setDragYEnabled(false);       // the 'y' direction is inhibition drag.
        chart.setScaleYEnabled(false);      // the 'y' direction is inhibition zoom.
    }

    //设置下拉刷新
    private void setupRefresh(View view) {
        refreshLayout.setOnRefreshListener(refreshListener);
    }

    //加载市场数据
    private void loadMarket(View view) {
        this.requestMarket(true);
    }

    private void requestMarket(boolean isShowProgress) {
        ProgressDialog.Builder builder = new ProgressDialog.Builder(getActivity());
        builder.cancelTouchout(false);
        // A dialog is built on every call but only shown when asked; both callbacks still dismiss
        // it, which does nothing when it was never shown.
        ProgressDialog progressDialog = builder.progress();
        if (isShowProgress) progressDialog.show();

        //国际化连网参数
        HashMap<String, String> map = new HashMap<>();
        // The request carries only the language parameters from the base fragment, so the server
        // can localise its reply.
        map.putAll(this.getLangParams());

        AppRepository.getInstance()
                .getMarket(map)
                .subscribe(new BaseObserver(disposables) {
                    @Override
                    public void onSuccess(Object o) {
                        handleMarket((MarketBean) o);
                    }

                    public void handleMarket(MarketBean bean) {
                        progressDialog.dismiss();

                        // The reply can arrive after the fragment has left its activity; the check
                        // stops views and resources from being touched then, and also stops the
                        // refresh spinner.
                        if (MarketFragment.this.isNotNull(getActivity())) {
                            refreshLayout.setRefreshing(false);

                            // A null bean leaves the prices and chart from the previous load on
                            // screen.
                            if (MarketFragment.this.isNotNull(bean)) {
                                //显示金额
                                MarketFragment.this.showPrices(bean);
                                //显示折线图
                                MarketFragment.this.setupChart(bean);
                            }
                        }
                    }

                    @Override
                    public void onApiError(ApiError error) {
                        progressDialog.dismiss();
                        // Only the error message is shown; the chart and prices keep their old
                        // values.
                        showToast(error.getMessage());
                    }
                });
    }

    /***
     * 显示金额
     */
    private void showPrices(MarketBean bean) {
        //显示价格
        if (isNotNull(bean.getMarketData())) {
            // Strings longer than six characters go through DecimalUtils.format6, shorter ones are
            // shown as sent, so "0.12" shows as "¥ 0.12" while "0.000123456" is reformatted.
            if (isStringNotEmpty(bean.getMarketData().getPrice_cny())) {
                if (bean.getMarketData().getPrice_cny().length() > 6) {
                    cnyPriceText.setText("¥ " + DecimalUtils.format6(bean.getMarketData().getPrice_cny()));
                } else {
                    cnyPriceText.setText("¥ " + bean.getMarketData().getPrice_cny());
                }
            }

            // The USD price follows the same six-character rule as the CNY price above.
            if (isStringNotEmpty(bean.getMarketData().getPrice_usd())) {
                if (bean.getMarketData().getPrice_usd().length() > 6) {
                    usdPriceText.setText("$ " + DecimalUtils.format6(bean.getMarketData().getPrice_usd()));
                } else {
                    usdPriceText.setText("$ " + bean.getMarketData().getPrice_usd());
                }
            }


            if (isStringNotEmpty(bean.getMarketData().getPercent_change_1h())) {
                BigDecimal percentChange1h = null;
                try {
                    percentChange1h = new BigDecimal(bean.getMarketData().getPercent_change_1h());
                } catch (Exception e) {
                    percentChange1h = new BigDecimal("0");
                }
            }
        }

        //显示 1 h, 7天，24h 的 % 和金额
        this.showChanges(bean);
    }

    /***
     * 显示 1小时, 7天，24小时的金额
     */
    private void showChanges(MarketBean bean) {
        //显示格式：百分比/金额，eg：-0.29%/0.00002342

        //百分比
        BigDecimal percentChange1hValue = null;
        BigDecimal percentChange7dValue = null;
        BigDecimal percentChange24hValue = null;

        //金额（CNY）
        BigDecimal priceCNY = null;

        //MarketData
        MarketDataBean marketData = bean.getMarketData();
        // Without market data nothing is changed, so the three change labels keep their old text
        // and colour.
        if (marketData == null) return;

        //获取各部分数据
        String price_cny = marketData.getPrice_cny() ;
        String percent_change_24h = marketData.getPercent_change_24h() ;
        String percent_change_7d = marketData.getPercent_change_7d() ;
        String percent_change_1h = marketData.getPercent_change_1h() ;


        //初始化百分比数据
        try {
            // Each of the four parses falls back to zero on any failure; a null string also lands
            // in the catch, because new BigDecimal on a null String throws.
            percentChange1hValue = new BigDecimal(percent_change_1h);
        } catch (Exception e) {
            percentChange1hValue = BigDecimal.ZERO;
        }

        try {
            percentChange7dValue = new BigDecimal(percent_change_7d);
        } catch (Exception e) {
            percentChange7dValue = BigDecimal.ZERO;
        }

        try {
            percentChange24hValue = new BigDecimal(percent_change_24h);
        } catch (Exception e) {
            percentChange24hValue = BigDecimal.ZERO;
        }

        //初始化金额
        try {
            priceCNY = new BigDecimal(price_cny);
        } catch (Exception e) {
            priceCNY = BigDecimal.ZERO;
        }

        // Builds "percent%/amount": stripTrailingZeros plus toPlainString turns "-1.20" into
        // "-1.2" and keeps small values out of exponent form.
        StringBuilder builder1h = new StringBuilder(percentChange1hValue.stripTrailingZeros().toPlainString());
        builder1h.append("%");
        builder1h.append("/");
        try {
            // The change in CNY is price times percent over 100; for price 2.5 and 1h change -1.2
            // that is 2.5 × -1.2 / 100 = -0.03. Dividing by 100 always ends, so the division
            // cannot run into a non-terminating decimal.
            BigDecimal changeAmount = priceCNY.multiply(percentChange1hValue).divide(BigDecimal.valueOf(100));
            // The amount is made positive, so the sign is shown only once, on the percent, and
            // -0.03 is written as 0.03.
            if (changeAmount.compareTo(BigDecimal.ZERO) == -1) {
                changeAmount = changeAmount.multiply(new BigDecimal(-1));
            }
            builder1h.append(DecimalUtils.formatScale(changeAmount.stripTrailingZeros(), 6));
        } catch (Exception e) {
            builder1h.append(0);
        }
        // The 7-day text is built the same way from the 7d percent and the same CNY price.
        StringBuilder builder7d = new StringBuilder(percentChange7dValue.stripTrailingZeros().toPlainString());
        builder7d.append("%");
        builder7d.append("/");
        try {
            BigDecimal changeAmount = priceCNY.multiply(percentChange7dValue).divide(BigDecimal.valueOf(100));
            if (changeAmount.compareTo(BigDecimal.ZERO) == -1) {
                changeAmount = changeAmount.multiply(new BigDecimal(-1));
            }
            builder7d.append(DecimalUtils.formatScale(changeAmount.stripTrailingZeros(), 6));
        } catch (Exception e) {
            builder7d.append(0);
        }
        // The 24-hour text is built the same way from the 24h percent.
        StringBuilder builder24h = new StringBuilder(percentChange24hValue.stripTrailingZeros().toPlainString());
        builder24h.append("%");
        builder24h.append("/");
        try {
            BigDecimal changeAmount = priceCNY.multiply(percentChange24hValue).divide(BigDecimal.valueOf(100));
            if (changeAmount.compareTo(BigDecimal.ZERO) == -1) {
                changeAmount = changeAmount.multiply(new BigDecimal(-1));
            }
            builder24h.append(DecimalUtils.formatScale(changeAmount.stripTrailingZeros(), 6));
        } catch (Exception e) {
            builder24h.append(0);
        }
        //正数前加正号，负号会自动添加
        if (percentChange1hValue.compareTo(BigDecimal.ZERO) > 0) {
            // A plus is added only for a strictly positive value, so a zero percent, including one
            // that failed to parse, shows as "0%" with no sign.
            builder1h.insert(0, "+");
        }
        if (percentChange7dValue.compareTo(BigDecimal.ZERO) > 0) {
            builder7d.insert(0, "+");
        }
        if (percentChange24hValue.compareTo(BigDecimal.ZERO) > 0) {
            builder24h.insert(0, "+");
        }
        //显示
        change1hText.setText(builder1h);
        change7dText.setText(builder7d);
        change24hText.setText(builder24h);

        //根据百分比的正负，设置不同的颜色：正数为绿色，负数为红色
        if (percentChange1hValue.compareTo(BigDecimal.ZERO) == -1) {
            // The test is strictly negative, so a zero change gets the same colour as a rise.
            change1hText.setTextColor(getResources().getColor(R.color.color_F04237));
        } else {
            change1hText.setTextColor(getResources().getColor(R.color.color_44BB79));
        }

        if (percentChange7dValue.compareTo(BigDecimal.ZERO) == -1) {
            change7dText.setTextColor(getResources().getColor(R.color.color_F04237));
        } else {
            change7dText.setTextColor(getResources().getColor(R.color.color_44BB79));
        }

        if (percentChange24hValue.compareTo(BigDecimal.ZERO) == -1) {
            change24hText.setTextColor(getResources().getColor(R.color.color_F04237));
        } else {
            change24hText.setTextColor(getResources().getColor(R.color.color_44BB79));
        }
    }

    /**
     * Sets up axes, formatters and the marker, then plots the comma-separated price list from the
     * bean's kLine; with no kLine it returns after the axis setup, leaving any earlier data in
     * place.
     */
    private void setupChart(MarketBean bean) {
        chart.setPinchZoom(false); // if false force the x y zoom separated.

        XAxis xAxis = chart.getXAxis();
        xAxis.setPosition(XAxis.XAxisPosition.BOTTOM); // make the label in the bottom side.
        xAxis.setGranularity(1f);
        xAxis.setDrawGridLines(false);  // grid out if disabled.
        xAxis.setGridColor(Color.BLUE);
        xAxis.setAvoidFirstLastClipping(true);  // isn't clip values.
        // Forcing four labels spreads them evenly across the axis, so they can fall between
        // points; the formatter then cuts the value down to a whole index.
        xAxis.setLabelCount(4, true);
        xAxis.setValueFormatter(new IAxisValueFormatter() {
            @Override
            public String getFormattedValue(float value, AxisBase axis) {
                if (chart == null || bean == null) {
                    return null;
                }
                if (bean.getMarketData() == null) {
                    return null;
                }
                long timeStamp = bean.getMarketData().getTimes();
                // The rightmost point is the newest one: index counts steps back from the axis
                // maximum. With 29 points (x 0 to 28) and a label at 24, index is 4, so the label
                // shows the bean time minus 24 hours.
                int max = (int) axis.getAxisMaximum();
                int index = (max - (int) value);
                // each point is 6 hours before the next one
                SimpleDateFormat sdf = new SimpleDateFormat("MM-dd HH:mm");
                Calendar calendar = Calendar.getInstance();
                calendar.setTimeInMillis(timeStamp);
                calendar.add(Calendar.HOUR,  -6 * index);
                return sdf.format(calendar.getTime());
            }
        });

        chart.getAxisLeft().setDrawLabels(false);  // do not show the left labels.
        chart.getAxisRight().setValueFormatter(new IAxisValueFormatter() {  // set the right formatter.
            @Override
            public String getFormattedValue(float value, AxisBase axis) {
                // Right-axis prices always show six decimals, so 0.0000234 is drawn as "0.000023".
                DecimalFormat formatter = new DecimalFormat("0.000000");
                return formatter.format(value);
            }
        });

        chart.getLegend().setEnabled(false); // do not show the legend.

        Description description = new Description();
        description.setEnabled(false);
        chart.setDescription(description);   // set the description is disable.

        // A scale of 1 on both axes returns the view to the unzoomed state before new data is set.
        chart.zoomToCenter(1, 1); // zoom the default scale.

        if (chart == null || bean == null) {
            return;
        }
        if (bean.getMarketData() == null) {
            return;
        }
        String kLine = bean.getMarketData().getKLine();
        if (TextUtils.isEmpty(kLine)) {
            return;
        }
        // Each comma-separated price becomes a point whose x is its position, so "0.1,0.2,0.15"
        // gives (0,0.1), (1,0.2), (2,0.15) and an axis maximum of 2.
        String[] kLineArray = kLine.split(",");

        List<Entry> entries = new ArrayList<>();
        for (int i = 0; i < kLineArray.length; i++) {
            entries.add(new Entry(i, new BigDecimal(kLineArray[i]).floatValue()));
        }
        LineDataSet lineDataSet = new LineDataSet(entries, "KlineTse");
        lineDataSet.setColor(this.getResources().getColor(R.color.theme));
        lineDataSet.setDrawCircles(false);
        lineDataSet.setDrawValues(false); // hide values of each point.
        lineDataSet.setDrawFilled(true);
        // A gradient drawable as the fill needs API 18 or later; older devices get a flat
        // theme-coloured fill.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN_MR2) {
            lineDataSet.setFillDrawable(ContextCompat.getDrawable(getActivity(), R.drawable.line_chart_gradient));
        } else {
            lineDataSet.setFillColor(this.getResources().getColor(R.color.theme));
        }

        LineData data = new LineData(lineDataSet);
        // Highlighting must be on, or a touch would select no point and the marker would never be
        // drawn.
        data.setHighlightEnabled(true);  // if highlight the values when touch.用于标签显示
        chart.setData(data);
        chart.invalidate(); // refresh the chart.
        // A new marker is attached on every successful load and replaces the one set before.
        MyMarkerView markerView = new MyMarkerView(this.getActivity(), R.layout.market_view);
        markerView.setChartView(chart); // For bounds control.
        chart.setMarker(markerView); // set the marker to the chartView.
    }

    /**
     * Tap tooltip for the chart: shows the touched price and the time of that point in the
     * layout's info text.
     */
    public class MyMarkerView extends MarkerView {

        private TextView infoText;

        public MyMarkerView(Context context, int layoutResource) {
            super(context, layoutResource);

            infoText = this.findViewById(R.id.txt_info);
        }

        @Override
        public void refreshContent(Entry markedEntry, Highlight highlight) {
            if (getChartView() == null) {
                // The marker needs the chart for bounds control, so it is attached again if it was
                // lost.
                setChartView(MarketFragment.this.chart);
            }
            XAxis xAxis = chart.getXAxis();
            // Uses the x-axis formatter so the tooltip time is the same as the axis label for that
            // index.
            String timeStamp = xAxis.getValueFormatter().getFormattedValue((int) markedEntry.getX(), xAxis);

            // The text is the raw float price on one line and the formatted time on the next.
            String dataString = "$" + markedEntry.getY() + "\n" + timeStamp;
            infoText.setText(dataString);

            super.refreshContent(markedEntry, highlight);
        }

        @Override
        public MPPointF getOffset() {
            // A negative half-width and full height centre the box horizontally and place it above
            // the touched point.
            return new MPPointF(-(getWidth() / 2), -getHeight());
        }
    }
}
