/*
 * Drives a trading screen that loads the market list and the user's balances, shows the selected
 * pair's order book and recent deals from websocket pushes, and places buy or sell orders from a
 * price and a quantity. The selected market is held in currentMarket, and side together with
 * availableBalance decide how the percent shortcuts and the balance check behave. Placing an order
 * runs in a fixed order: validateAndSubmit checks the inputs, a password dialog collects the
 * password, and onPasswordEntered waits for the local web page to load. submitOrder then gets an
 * unsigned transaction from the server, signTransaction signs it in that page's JavaScript, and
 * submitSignedTx sends the signed blob. A single progress dialog spans these steps, and
 * postHideProgress closes it through the main-thread handler.
 */
package com.io.sdchain.ui.main.trade;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.webkit.SslErrorHandler;
import android.webkit.ValueCallback;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.CheckedTextView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.widget.NestedScrollView;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.gson.Gson;
import com.io.sdchain.R;
import com.io.sdchain.base.BaseApplication;
import com.io.sdchain.base.BaseFragment;
import com.io.sdchain.net.api.BalanceRepository;
import com.io.sdchain.net.api.CreditRepository;
import com.io.sdchain.net.callback.ApiClient;
import com.io.sdchain.net.callback.ApiError;
import com.io.sdchain.net.callback.BaseObserver;
import com.io.sdchain.net.callback.ResponseObserver;
import com.io.sdchain.net.model.BalancesBean;
import com.io.sdchain.net.model.DealBean;
import com.io.sdchain.net.model.ExchangesBean;
import com.io.sdchain.net.model.MarketListBean;
import com.io.sdchain.net.model.PayBean;
import com.io.sdchain.net.model.SignedData;
import com.io.sdchain.net.model.UserBean;
import com.io.sdchain.net.model.WsMarketBean;
import com.io.sdchain.net.websocket.WebSocketManager;
import com.io.sdchain.net.widget.DecimalInputFilter;
import com.io.sdchain.net.widget.SslErrorDialog;
import com.io.sdchain.ui.main.MainActivity;
import com.io.sdchain.utils.AesUtils;
import com.io.sdchain.utils.AppCache;
import com.io.sdchain.utils.BalanceUtils;
import com.io.sdchain.utils.CryptoUtil;
import com.io.sdchain.utils.DecimalUtils;
import com.io.sdchain.utils.LogUtils;
import com.io.sdchain.utils.LollipopFixedWebView;
import com.io.sdchain.utils.TradeCalculator;
import com.io.sdchain.utils.UserStore;
import com.xiey94.xydialog.dialog.ProgressDialog;
import com.xiey94.xydialog.dialog.ProgressTextDialog;
import com.xiey94.xydialog.dialog.XySevDialog;

import org.json.JSONObject;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class TradeFragment extends BaseFragment {

    private static final String TAG = "TradeFragment";
    /**
     * Key passed to WebSocketManager.addListener in onViewCreated; it shares its text with TAG but
     * is used only for the socket listener.
     */
    private static final String WS_LISTENER_TAG = "TradeFragment";

    /**
     * Market that the inputs, order book and orders refer to; it stays null until a market list is
     * rendered, which is why the sell tab, submit and the input watcher check it first.
     */
    private MarketListBean currentMarket;

    private DrawerLayout drawerLayout;
    private NestedScrollView leftDrawer;
    private CheckedTextView buyTab;
    private CheckedTextView sellTab;
    private CheckedTextView percent25Tab;
    private CheckedTextView percent50Tab;
    private CheckedTextView percent75Tab;
    private CheckedTextView percent100Tab;
    private Button submitButton;
    private TextView titleView;
    private TextView titlePriceView;
    private TextView titleNumView;
    private TextView priceView;
    private TextView currencyView;
    private TextView timeView;
    private TextView totalView;
    private TextView validView;
    private TextView inPricesView;
    private TextView inNumsView;
    private RecyclerView dealRecycler;
    private RecyclerView pairRecycler;
    private RelativeLayout pairLayout;
    private LinearLayout sellListLayout;
    private LinearLayout buyListLayout;
    private ImageView currentOrdersButton;
    private ImageView historyOrdersButton;
    private LollipopFixedWebView webView;
    private SwipeRefreshLayout refreshLayout;

    public EditText priceInput;
    public EditText numInput;

    private CheckedTextView selectedPercentView;

    /**
     * Either "buy" or "sell"; it chooses which balance refreshAvailableBalance reads, how
     * applyPercent derives the quantity, which limit validateAndSubmit checks and how submitOrder
     * fills the pays and gets fields.
     */
    private String side = "buy";
    /**
     * Spendable amount for the current side, in SDA for buy and in the pair currency for sell;
     * only refreshAvailableBalance sets it, and it keeps its old value when the balance text fails
     * to parse as a float.
     */
    private float availableBalance = 0.0f;

    /**
     * Last list from loadMarkets, kept so that a new response can be compared with it before
     * re-rendering.
     */
    private List<MarketListBean> markets = new ArrayList<>();
    /**
     * Recent deals from the latest websocket push, replaced as a whole on every push.
     */
    private List<DealBean> deals = new ArrayList<>();
    /**
     * Pair chosen by renderMarkets; onMarketSelected changes only currentMarket, so the two can
     * differ after a drawer choice.
     */
    private MarketListBean selectedMarket;

    private UserStore cacheStore;
    private UserBean user;
    private MarketBuySellAdapter dealAdapter;

    private XySevDialog passwordDialog;
    private ProgressTextDialog progressDialog;

    /**
     * Both inputs share this watcher, so an edit to either field recomputes the total from both of
     * them.
     */
    private TextWatcher inputWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }

        @Override
        public void afterTextChanged(Editable s) {
            String price = priceInput.getText().toString().trim();
            String quantity = numInput.getText().toString().trim();

            // An empty field or a lone "." cannot be parsed by BigDecimal, so these cases show the
            // placeholder instead of a product.
            if (TextUtils.isEmpty(price) || TextUtils.isEmpty(quantity)
                    || ".".equals(quantity) || ".".equals(price) || currentMarket == null) {
                totalView.setText("-- SDA");
                return;
            }

            // Exact decimal product: price 0.5 and quantity 3 give 1.5, shown with the market's
            // base currency.
            BigDecimal total = new BigDecimal(price).multiply(new BigDecimal(quantity));
            totalView.setText(total.toPlainString() + " " + currentMarket.getBaseCurrency());
        }
    };

    /**
     * Time of the last accepted confirm; onPasswordEntered drops repeats within 600 ms of it, and
     * postHideProgress resets it to 0.
     */
    private long lastSubmitTime = 0;
    /**
     * Set by onPageFinished of the local sign page; orders go out only after that, because signing
     * runs in that page's JavaScript.
     */
    private boolean pageLoaded = false;

    // 1: hide the progress dialog, 66: retry the password submit once the sign page has loaded
    Handler handler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == 1) {
                hideProgress();
            } else if(msg.what == 66){
                // The password travels in msg.obj. The retry arrives 1000 ms after the attempt
                // that posted it, past the 600 ms window, so it is not dropped as a repeat, and it
                // checks pageLoaded again.
                onPasswordEntered((String) msg.obj);
            }
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_trade, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        drawerLayout = view.findViewById(R.id.main_drawer_layout);
        leftDrawer = view.findViewById(R.id.left_drawer_layout);
        webView = view.findViewById(R.id.webView);
        refreshLayout = view.findViewById(R.id.swipeRefreshLayout);
        titlePriceView = view.findViewById(R.id.txt_title_price);
        titleNumView = view.findViewById(R.id.txt_title_num);
        currencyView = view.findViewById(R.id.txt_bizhong);
        priceView = view.findViewById(R.id.txt_price);
        titleView = view.findViewById(R.id.tv_title);
        submitButton = view.findViewById(R.id.btn_sell_buy);
        priceInput = view.findViewById(R.id.edtPrice);
        numInput = view.findViewById(R.id.edtNum);
        // Adding the watcher before any text is set means later setText("") calls also refresh the
        // total.
        numInput.addTextChangedListener(inputWatcher);
        priceInput.addTextChangedListener(inputWatcher);
        totalView = view.findViewById(R.id.txt_oreder_all);
        validView = view.findViewById(R.id.txt_vaild_cubi);
        buyTab = view.findViewById(R.id.checkedtextview_buy);
        sellTab = view.findViewById(R.id.checkedtextview_sell);
        pairRecycler = view.findViewById(R.id.recyclerview_part);
        dealRecycler = view.findViewById(R.id.recyclerview);
        pairLayout = view.findViewById(R.id.layout_sel_part);
        timeView = view.findViewById(R.id.txt_time_wk);
        percent25Tab = view.findViewById(R.id.txt_per_25);
        percent50Tab = view.findViewById(R.id.txt_per_50);
        percent75Tab = view.findViewById(R.id.txt_per_75);
        percent100Tab = view.findViewById(R.id.txt_per_100);
        sellListLayout = view.findViewById(R.id.layout_first);
        buyListLayout = view.findViewById(R.id.layout_two);
        currentOrdersButton = view.findViewById(R.id.img_right);
        historyOrdersButton = view.findViewById(R.id.img_right1);
        inPricesView = view.findViewById(R.id.txt_in_prices);
        inNumsView = view.findViewById(R.id.txt_in_numbs);

        // Must run after the lookups above, because it calls setters on these views.
        bindListeners();

        // The store and the user are kept across view recreation; the user is read from the
        // "userBean" key only when not yet loaded, and it must be non-null for the balance request
        // below.
        if (cacheStore == null) {
            cacheStore = new UserStore(getActivity());
        }
        if (user == null) {
            user = (UserBean) cacheStore.get("userBean");
        }

        // Starts loading the local sign page now; onPasswordEntered waits on the pageLoaded flag
        // that this load sets.
        setupWebView();
        loadMarkets();
        loadBalances(user.getAccount(), user.getId(), false);

        // Every push from the shared socket is handed to handleMarketData; the pair being streamed
        // is chosen separately by subscribeMarket.
        WebSocketManager.getInstance().addListener(WS_LISTENER_TAG, (Object data) -> {
            handleMarketData(data);
        });
    }

    /**
     * Ignores anything that is not a WsMarketBean. The order book is redrawn only when the push
     * carries a market section, while the deal list is replaced on every such push; the adapter it
     * uses is created in renderMarkets.
     */
    private void handleMarketData(Object data) {
        if (data instanceof WsMarketBean) {
            WsMarketBean marketData = (WsMarketBean) data;
            if (marketData != null && marketData.getMarket() != null) {
                renderSellBook(sellListLayout, marketData.getMarket().getExchangesSell());
                renderBuyBook(buyListLayout, marketData.getMarket().getExchangesBuy());
            }
            deals = marketData.getDeal();
            dealAdapter.setTrades(deals);
        }
    }

    /**
     * Rebuilds the pair drawer and picks the selected pair. It resets the labels and inputs for
     * that pair, subscribes to its feed, then installs a fresh deal adapter and clears both books.
     */
    private void renderMarkets(List<MarketListBean> markets) {
        if (markets != null && markets.size() > 0) {

            MarketPairAdapter pairAdapter = new MarketPairAdapter(getActivity(), markets);

            pairAdapter.setListener((MarketPairAdapter.MarketPairViewHolder viewHolder,
                                     MarketListBean item, int position) -> {
                onMarketSelected(viewHolder, item, position);
            });

            LinearLayoutManager pairLayoutManager = new LinearLayoutManager(getActivity());
            pairLayoutManager.setOrientation(LinearLayoutManager.VERTICAL);
            pairRecycler.setLayoutManager(pairLayoutManager);
            pairRecycler.setAdapter(pairAdapter);

            // keep the previously selected pair if it is still listed
            boolean isNewMarket = true;
            // Pairs are matched by pairStr, which loadMarkets sets to currency/baseCurrency. The
            // matching object from the new list replaces the old one, so the fresh decimals are
            // used.
            for (MarketListBean m : markets) {
                if (currentMarket != null && currentMarket.getPairStr().equals(m.getPairStr())) {
                    selectedMarket = m;
                    isNewMarket = false;
                }
            }

            // With no earlier pair, or one that is no longer listed, the first entry becomes the
            // default.
            if (isNewMarket) {
                selectedMarket = markets.get(0);
            }

            currentMarket = selectedMarket;

            currencyView.setText(selectedMarket.getCurrency());
            titleView.setText(selectedMarket.getCurrency() + "/" + selectedMarket.getBaseCurrency());
            // Clearing the inputs fires the watcher, which then shows the placeholder total.
            priceInput.setText("");
            numInput.setText("");

            titlePriceView.setText(String.format(getString(R.string.order_trade_prifm), selectedMarket.getBaseCurrency()));
            inPricesView.setText(String.format(getString(R.string.order_trade_prifm), selectedMarket.getBaseCurrency()));
            titleNumView.setText(String.format(getString(R.string.order_trade_numfm), selectedMarket.getCurrency()));
            inNumsView.setText(String.format(getString(R.string.order_trade_numfm), selectedMarket.getCurrency()));

            // Both calls read currentMarket, so they run only after it has been set above.
            subscribeMarket(selectedMarket);
            applyInputFilters();
        }

        // Runs even for an empty list, so the deal list and books are reset while currentMarket
        // keeps its previous value.
        dealAdapter = new MarketBuySellAdapter(getActivity(), deals, currentMarket);
        LinearLayoutManager dealLayoutManager = new LinearLayoutManager(getActivity());
        dealLayoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        dealRecycler.setLayoutManager(dealLayoutManager);
        dealRecycler.setAdapter(dealAdapter);

        // Passing null only clears the rows; the next socket push fills them again.
        renderSellBook(sellListLayout, null);
        renderBuyBook(buyListLayout, null);
    }

    /**
     * Drawer click handler. It updates the labels, swaps currentMarket and installs a deal adapter
     * with no deals, then resubscribes the socket. It also recomputes the balance for the current
     * side, which clears the inputs, and re-applies the decimal filters. Unlike renderMarkets, it
     * leaves the order book rows as they are until the next push.
     */
    private void onMarketSelected(MarketPairAdapter.MarketPairViewHolder viewHolder,
                                  MarketListBean item, int position) {
        titleView.setText(item.getCurrency() + "/" + item.getBaseCurrency());
        priceView.setText(item.getBaseCurrency());
        currencyView.setText(item.getCurrency());
        titlePriceView.setText(String.format(getString(R.string.order_trade_prifm), item.getBaseCurrency()));
        inPricesView.setText(String.format(getString(R.string.order_trade_prifm), item.getBaseCurrency()));
        titleNumView.setText(String.format(getString(R.string.order_trade_numfm), item.getCurrency()));
        inNumsView.setText(String.format(getString(R.string.order_trade_numfm), item.getCurrency()));

        drawerLayout.closeDrawer(leftDrawer);
        currentMarket = item;

        // A new adapter without deals drops the previous pair's trades from view.
        dealAdapter = new MarketBuySellAdapter(getActivity(), null, currentMarket);
        LinearLayoutManager dealLayoutManager = new LinearLayoutManager(getActivity());
        dealLayoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        dealRecycler.setLayoutManager(dealLayoutManager);
        dealRecycler.setAdapter(dealAdapter);

        subscribeMarket(item);
        refreshAvailableBalance();
        applyInputFilters();
    }

    /**
     * With token t, currency C and issuer I, the path part becomes ws/order/market/t/C+I/SDA, with
     * SDA fixed as the counter side; the singleton manager then connects to that URL.
     */
    private void subscribeMarket(MarketListBean item) {
        String token = (String) AppCache.getInstance().get("apptoken");
        String wsUrl = String.format(ApiClient.webSocketUrl("ws/order/market/%1$s/%2$s+%3$s/SDA"),
                token, item.getCurrency(), item.getIssuer());
        WebSocketManager.getInstance().connect(wsUrl);
    }

    // sell orders fill the rows bottom-up, at most five of them
    private void renderSellBook(ViewGroup layout, List<ExchangesBean> data) {
        // Every row is cleared first, listeners included, so a shorter book leaves no stale prices
        // or taps behind.
        int childCount = layout.getChildCount();
        for (int i = 0; i < childCount; i++) {
            ViewGroup child = (ViewGroup) layout.getChildAt(i);
            TextView priceText = (TextView) child.getChildAt(0);
            TextView amountText = (TextView) child.getChildAt(1);
            priceText.setText("");
            amountText.setText("");
            child.setOnClickListener(null);
        }

        if (data != null && data.size() > 0) {
            // index starts at child 4 and moves up, so entry 0 goes to child 4 and entry 4 to
            // child 0, and the first sell order sits in the bottom row.
            int index = 4;
            for (int i = 0; i < data.size(); i++) {
                // Entries after the fifth are ignored; return ends the method, since nothing
                // follows the loop.
                if (i > 4) {
                    return;
                }
                ViewGroup child = (ViewGroup) layout.getChildAt(index);
                index--;
                // getChildAt returns null for a position the layout lacks, so missing rows are
                // skipped.
                if (child != null) {
                    TextView priceText = (TextView) child.getChildAt(0);
                    TextView amountText = (TextView) child.getChildAt(1);
                    // Prices are formatted with the market's base decimals and amounts with its
                    // own decimals, both parsed from strings.
                    priceText.setText(DecimalUtils.format(data.get(i).getPrice(),
                            Integer.valueOf(currentMarket.getBaseDecimals())));
                    // A tap copies the displayed, already formatted price into the price input.
                    child.setOnClickListener(clickView -> fillPriceFromSellRow(priceText, clickView));
                    // Sell rows show base_amount, while buy rows show counter_amount.
                    amountText.setText(DecimalUtils.format(data.get(i).getBase_amount(),
                            Integer.valueOf(currentMarket.getDecimals())));
                }
            }
        }
    }

    /**
     * Copies the shown text, so the price input gets the rounded value, and the total watcher
     * fires.
     */
    private void fillPriceFromBuyRow(TextView priceText, View view) {
        priceInput.setText(priceText.getText());
    }

    // buy orders fill the rows top-down, at most five of them
    private void renderBuyBook(ViewGroup layout, List<ExchangesBean> data) {
        int childCount = layout.getChildCount();
        for (int i = 0; i < childCount; i++) {
            ViewGroup child = (ViewGroup) layout.getChildAt(i);
            TextView priceText = (TextView) child.getChildAt(0);
            TextView amountText = (TextView) child.getChildAt(1);
            priceText.setText("");
            amountText.setText("");
            child.setOnClickListener(null);
        }

        if (data != null && data.size() > 0) {
            for (int i = 0; i < data.size(); i++) {
                if (i > 4) {
                    return;
                }
                // Unlike the sell book, entry i goes straight to child i, so the first buy order
                // sits in the top row.
                ViewGroup child = (ViewGroup) layout.getChildAt(i);
                if (child != null) {
                    TextView priceText = (TextView) child.getChildAt(0);
                    TextView amountText = (TextView) child.getChildAt(1);
                    priceText.setText(DecimalUtils.format(data.get(i).getPrice(),
                            Integer.valueOf(currentMarket.getBaseDecimals())));
                    child.setOnClickListener(clickView -> fillPriceFromBuyRow(priceText, clickView));
                    amountText.setText(DecimalUtils.format(data.get(i).getCounter_amount(),
                            Integer.valueOf(currentMarket.getDecimals())));
                }
            }
        }
    }

    private void fillPriceFromSellRow(TextView priceText, View view) {
        priceInput.setText(priceText.getText());
    }

    /**
     * Unchecks only the last tab that applyPercent recorded and clears both inputs;
     * refreshAvailableBalance calls it on every recompute.
     */
    private void resetInputs() {
        if (selectedPercentView != null) {
            selectedPercentView.setChecked(false);
        }
        priceInput.setText("");
        numInput.setText("");
    }

    public void bindListeners() {
        // Pull-to-refresh rereads the cached user and reloads balances; loadBalances stops the
        // spinner on both success and error.
        refreshLayout.setOnRefreshListener(() -> reloadUser());

        pairLayout.setOnClickListener(view -> toggleDrawer(view));

        buyTab.setOnClickListener(view -> onBuyTabClick(view));
        sellTab.setOnClickListener(view -> onSellTabClick(view));
        submitButton.setOnClickListener(view -> onSubmitClick(view));

        percent25Tab.setOnClickListener(view -> onPercent25Click(view));
        percent50Tab.setOnClickListener(view -> onPercent50Click(view));
        percent75Tab.setOnClickListener(view -> onPercent75Click(view));
        percent100Tab.setOnClickListener(view -> onPercent100Click(view));

        currentOrdersButton.setOnClickListener(view -> openCurrentOrders(view));
        historyOrdersButton.setOnClickListener(view -> openHistoryOrders(view));
    }

    /**
     * Unlike onViewCreated, it always rereads the user from the cache before requesting balances.
     */
    private void reloadUser() {
        if (cacheStore == null) {
            cacheStore = new UserStore(getActivity());
        }
        user = (UserBean) cacheStore.get("userBean");
        loadBalances(user.getAccount(), user.getId(), false);
    }

    private void toggleDrawer(View v) {
        if (drawerLayout.isDrawerOpen(leftDrawer)) {
            drawerLayout.closeDrawer(leftDrawer);
        } else {
            drawerLayout.openDrawer(leftDrawer);
            // Opening the drawer also hides the soft keyboard for the whole window.
            InputMethodManager inputManager = (InputMethodManager) getActivity().getSystemService(
                    Context.INPUT_METHOD_SERVICE);
            inputManager.hideSoftInputFromWindow(getActivity().getWindow()
                    .getDecorView().getWindowToken(), 0);
        }
    }

    /**
     * Needs no currentMarket check, because the buy side reads only the SDA balance.
     */
    private void onBuyTabClick(View view) {
        buyTab.setChecked(true);
        sellTab.setChecked(false);
        side = "buy";
        submitButton.setBackgroundResource(R.drawable.selector_trade_buy_bg);
        refreshAvailableBalance();
    }

    /**
     * The sell side looks up the pair currency's balance, so it is refused until a market is set.
     */
    private void onSellTabClick(View view) {
        if (currentMarket == null) {
            return;
        }
        buyTab.setChecked(false);
        sellTab.setChecked(true);
        side = "sell";
        submitButton.setBackgroundResource(R.drawable.selector_trade_sell_bg);
        refreshAvailableBalance();
    }

    private void onSubmitClick(View view) {
        validateAndSubmit();
    }

    private void onPercent25Click(View view) {
        // Clicking a checked tab unchecks it, but applyPercent still runs and fills the quantity
        // either way.
        boolean checked = !percent25Tab.isChecked();
        percent25Tab.setChecked(checked);
        percent50Tab.setChecked(false);
        percent75Tab.setChecked(false);
        percent100Tab.setChecked(false);
        applyPercent(0.25f, percent25Tab);
    }

    private void onPercent50Click(View view) {
        boolean checked = !percent50Tab.isChecked();
        percent25Tab.setChecked(false);
        percent50Tab.setChecked(checked);
        percent75Tab.setChecked(false);
        percent100Tab.setChecked(false);
        applyPercent(0.5f, percent50Tab);
    }

    private void onPercent75Click(View view) {
        boolean checked = !percent75Tab.isChecked();
        percent25Tab.setChecked(false);
        percent50Tab.setChecked(false);
        percent75Tab.setChecked(checked);
        percent100Tab.setChecked(false);
        applyPercent(0.75f, percent75Tab);
    }

    private void onPercent100Click(View view) {
        boolean checked = !percent100Tab.isChecked();
        percent25Tab.setChecked(false);
        percent50Tab.setChecked(false);
        percent75Tab.setChecked(false);
        percent100Tab.setChecked(checked);
        applyPercent(1.0f, percent100Tab);
    }

    private void openCurrentOrders(View view) {
        // The title is blank until a market has been rendered, so this check guards the
        // currentMarket access; the extra has the form currency:issuer/baseCurrency, e.g. C:I/SDA.
        if (!TextUtils.isEmpty(titleView.getText().toString().trim())) {
            startActivity(new Intent(getActivity(), CurrentOrderActivity.class)
                    .putExtra("pair", currentMarket.getCurrency() + ":" + currentMarket.getIssuer()
                            + "/" + currentMarket.getBaseCurrency()));
        }
    }

    private void openHistoryOrders(View view) {
        if (!TextUtils.isEmpty(titleView.getText().toString().trim())) {
            startActivity(new Intent(getActivity(), HistoryOrderActivity.class)
                    .putExtra("pair", currentMarket.getCurrency() + ":" + currentMarket.getIssuer()
                            + "/" + currentMarket.getBaseCurrency()));
        }
    }

    // fills the quantity with the given share of the available balance
    private void applyPercent(float multiplier, CheckedTextView tab) {
        // Recorded even when nothing gets filled, so resetInputs can uncheck it later.
        selectedPercentView = tab;
        if ("buy".equals(side)) {
            String price = priceInput.getText().toString().trim();
            if (!TextUtils.isEmpty(price)) {
                try {
                    // An unparseable price is caught below and leaves the quantity unchanged. A
                    // price of 0 divides to Infinity in float, which the int cast turns into
                    // Integer.MAX_VALUE.
                    Float priceValue = Float.valueOf(price);
                    if (availableBalance > 0) {
                        // The quantity is the balance divided by the price, times the share,
                        // truncated by the int cast: balance 100, price 3 and 50% give 100/3*0.5 ≈
                        // 16.67, shown as 16.
                        int quantity = (int) (availableBalance / priceValue * multiplier);
                        numInput.setText(String.valueOf(quantity));
                    }
                } catch (Exception e) {
                }
            } else {
                // With no price there is nothing to divide by, so the tab is unchecked and the
                // quantity is left as it is.
                tab.setChecked(false);
            }
        } else if ("sell".equals(side)) {
            if (availableBalance > 0) {
                // A sell takes a share of the held amount itself: 7.9 held at 25% gives 1.975,
                // shown as 1.
                int quantity = (int) (availableBalance * multiplier);
                numInput.setText(String.valueOf(quantity));
            }
        }
    }

    /**
     * Checks that a market is set and that both fields hold more than empty text or a lone dot. It
     * also checks that the order does not exceed availableBalance, then opens the password dialog.
     */
    private void validateAndSubmit() {
        String price = priceInput.getText().toString().trim();
        String quantity = numInput.getText().toString().trim();

        if (currentMarket == null) {
            return;
        }
        if (TextUtils.isEmpty(price) || ".".equals(price)) {
            showToast(getString(R.string.order_trade_prinil));
            return;
        }
        if (TextUtils.isEmpty(quantity) || ".".equals(quantity)) {
            showToast(R.string.order_trade_numnil);
            return;
        }

        BigDecimal priceValue = new BigDecimal(price);
        BigDecimal quantityValue = new BigDecimal(quantity);

        if ("buy".equals(side)) {
            BigDecimal total = priceValue.multiply(quantityValue);
            // For a buy, price × quantity must not exceed the available SDA: price 2 and quantity
            // 60 against 100 give 120 > 100, which is refused, while an exact match passes.
            // String.valueOf compares the float's shortest decimal text, not its binary value.
            if (total.compareTo(new BigDecimal(String.valueOf(availableBalance))) == 1) {
                showToast(R.string.order_trade_vailnil);
                return;
            }
        } else if ("sell".equals(side)) {
            // For a sell, only the quantity is compared with the held amount of the pair currency.
            if (quantityValue.compareTo(new BigDecimal(String.valueOf(availableBalance))) == 1) {
                showToast(R.string.order_trade_vailnil);
                return;
            }
        }

        showPasswordDialog(side);
    }

    /**
     * Re-evaluated on every onResume against the user object held by this fragment; an empty
     * userAccountId disables ordering and hides both order-list buttons.
     */
    public void updateTradeAvailability() {
        if (TextUtils.isEmpty(user.getUserAccountId())) {
            submitButton.setEnabled(false);
            currentOrdersButton.setVisibility(View.GONE);
            historyOrdersButton.setVisibility(View.GONE);
        } else {
            submitButton.setEnabled(true);
            currentOrdersButton.setVisibility(View.VISIBLE);
            historyOrdersButton.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        updateTradeAvailability();
        LogUtils.log("trader onResume");
    }

    @Override
    public void onPause() {
        super.onPause();
        LogUtils.log("trader onPause");
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        // Showing the fragment again reloads the market list and reconnects the socket; hiding it
        // disconnects the shared socket.
        if (!hidden) {
            loadMarkets();
            WebSocketManager.getInstance().reconnect();
        } else {
            WebSocketManager.getInstance().disconnect();
        }
        LogUtils.log("trader onHiddenChanged: " + hidden);
    }

    /**
     * Recomputes availableBalance and the available label for the current side from the balances
     * cached on the application object, clearing the inputs first.
     */
    private void refreshAvailableBalance() {
        resetInputs();

        if ("buy".equals(side)) {
            submitButton.setText(R.string.order_trade_buy);
            BalancesBean balances = ((BaseApplication) getActivity().getApplication()).getBalances();

            if (balances != null && balances.getBalances() != null) {
                // Grouping commas are stripped so that Float.valueOf can parse the result.
                String balance = BalanceUtils.getBalance("SDA",
                        balances.getBalances()).replace(",", "");
                String availableAmount = DecimalUtils.subtractClamped(balance,
                        balances.getReserveBase());
                validView.setText(availableAmount + " SDA");
                try {
                    availableBalance = Float.valueOf(availableAmount);
                } catch (Exception e) {
                }
            } else {
                // With no cached balances the available amount counts as zero, so
                // validateAndSubmit refuses any order whose amount is above zero.
                validView.setText("0 SDA");
                availableBalance = 0.0f;
            }
        } else if ("sell".equals(side)) {
            submitButton.setText(R.string.order_trade_sell);
            BalancesBean balances = ((BaseApplication) getActivity().getApplication()).getBalances();

            if (balances != null && balances.getBalances() != null) {
                String balance = BalanceUtils.getBalance(currentMarket.getCurrency(),
                        balances.getBalances()).replace(",", "");
                String availableAmount;
                // The reserve is deducted only when the pair currency is SDA; any other currency
                // has "0" subtracted instead.
                if ("SDA".equals(currentMarket.getCurrency())) {
                    availableAmount = DecimalUtils.subtractClamped(balance,
                            balances.getReserveBase());
                } else {
                    availableAmount = DecimalUtils.subtractClamped(balance, "0");
                }
                validView.setText(availableAmount + " " + currentMarket.getCurrency());
                try {
                    availableBalance = Float.valueOf(availableAmount);
                } catch (Exception e) {
                }
            } else {
                validView.setText("0 " + currentMarket.getCurrency());
                availableBalance = 0.0f;
            }
        }
    }

    private void showPasswordDialog(String side) {
        passwordDialog = new XySevDialog.Builder(getActivity())
                .title(getString(R.string.common_cipher_code))
                .allWidth(true)
                .gravity(Gravity.BOTTOM)
                .setCallback(new XySevDialog.Action() {
                    @Override
                    public void func(XySevDialog dialog, String password) {
                        // Passwords shorter than six characters keep the dialog open with a hint
                        // and are not submitted.
                        if (password.length() < 6) {
                            passwordDialog.getHint().setText(R.string.creditgrant_wallet_jpsd1);
                            return;
                        }
                        onPasswordEntered(password);
                    }

                    @Override
                    public void func1(XySevDialog dialog) {
                        // The second callback only dismisses the dialog.
                        dialog.dismiss();
                    }
                })
                .createSeVDialog5();
        passwordDialog.show();
    }

    /**
     * Sends the order terms to the server, which replies with an unsigned transaction in tx_json;
     * onNext then signs that transaction locally.
     */
    private void submitOrder(String password, String side) {
        HashMap<String, String> params = new HashMap<>();

        // The password goes through CryptoUtil.hashPassword before it is sent; the raw value stays
        // in scope for deriveKey in onNext.
        params.put("walletPassword", CryptoUtil.hashPassword(password));
        params.put("userAccountId", this.user.getUserAccountId());
        params.put("userId", this.user.getId());
        params.put("type", side);

        // A buy pays the base currency with an empty counterparty and gets the pair currency from
        // its issuer; a sell swaps both sides. Across both branches, calcTrade's number1 fills the
        // pair-currency amount and number2 the base-currency amount.
        if ("buy".equals(side)) {
            params.put("paysCurrency", currentMarket.getBaseCurrency());
            params.put("paysCounterparty", "");
            params.put("paysValue", TradeCalculator.calcTrade(
                    getTextTrimmed(priceInput),
                    getTextTrimmed(numInput)).getNumber2());
            params.put("getsCurrency", currentMarket.getCurrency());
            params.put("getsCounterparty", currentMarket.getIssuer());
            params.put("getsValue", TradeCalculator.calcTrade(
                    getTextTrimmed(priceInput),
                    getTextTrimmed(numInput)).getNumber1());
        } else if ("sell".equals(side)) {
            params.put("paysCurrency", currentMarket.getCurrency());
            params.put("paysCounterparty", currentMarket.getIssuer());
            params.put("paysValue", TradeCalculator.calcTrade(
                    getTextTrimmed(priceInput),
                    getTextTrimmed(numInput)).getNumber1());
            params.put("getsCurrency", currentMarket.getBaseCurrency());
            params.put("getsCounterparty", "");
            params.put("getsValue", TradeCalculator.calcTrade(
                    getTextTrimmed(priceInput),
                    getTextTrimmed(numInput)).getNumber2());
        }

        // The getLangParams entries are merged in, as in the other requests of this class.
        params.putAll(getLangParams());

        BaseObserver<PayBean> creditPayObserver = new BaseObserver<PayBean>(disposables) {
            @Override
            public void onNext(PayBean model) {
                if (!TextUtils.isEmpty(password)) {
                    model.setPass(password);
                }

                MainActivity mainActivity = (MainActivity) getActivity();
                if (TradeFragment.this.user != null) {
                    String encryptedSecret = TradeFragment.this.user.getSecret();
                    try {
                        // The secret stored on the user is decrypted with a key derived from the
                        // entered password. Any exception from deriving the key, decrypting or
                        // starting the signing ends in the catch, which closes progress through
                        // postHideProgress.
                        String derivedKey = CryptoUtil.deriveKey(password);
                        String secret = AesUtils.decrypt(derivedKey, encryptedSecret);
                        showProgress(getResources().getString(R.string.common_being));
                        // The progress dialog stays up across signing and submission, and
                        // submitSignedTx or an error path closes it.
                        signTransaction(model.getTx_json().toString(), secret, side, params);
                    } catch (Exception e) {
                        e.printStackTrace();
                        postHideProgress();
                    }
                }
            }

            @Override
            public void onApiError(ApiError error) {
                // A rejection is shown in the password dialog's hint and the field is cleared,
                // leaving the dialog open for another try.
                postHideProgress();
                passwordDialog.getHint().setText(error.getMessage());
                passwordDialog.getEditText().setText("");
            }
        };

        CreditRepository.getInstance().submitOrder(params).subscribe(creditPayObserver);
    }

    // submits only after the local sign page has finished loading, otherwise retries shortly
    public void onPasswordEntered(String password) {
        // Progress is shown before the 600 ms check, so a dropped repeat leaves the dialog showing
        // until the active request ends.
        showProgress(getResources().getString(R.string.common_being));
        // A second confirm within 600 ms of an accepted one is dropped. Because postHideProgress
        // sets lastSubmitTime to 0, the first confirm after a finished order always passes.
        if (System.currentTimeMillis() - lastSubmitTime < 600) {
            return;
        }
        lastSubmitTime = System.currentTimeMillis();

        if (pageLoaded) {
            LogUtils.log("checkWebLoad pass" + this);
            submitOrder(password, side);
        } else {
            // Until the page has loaded, the password is re-posted as message 66 after 1000 ms,
            // and this repeats until onPageFinished sets pageLoaded.
            Message message = new Message();
            message.obj = password;
            message.what = 66;
            handler.sendMessageDelayed(message, 1000);
        }
    }

    /**
     * Sets up the WebView that hosts the local signing script. JavaScript and DOM storage are on
     * and file access is allowed for the asset page. Mixed content is blocked from Lollipop on,
     * and remote debugging is enabled only for debuggable builds.
     */
    private void setupWebView() {
        webView.getSettings().setJavaScriptEnabled(true);

        final WebSettings s = webView.getSettings();

        s.setJavaScriptEnabled(true);
        s.setDomStorageEnabled(true);
        s.setAllowFileAccess(true);
        s.setAppCacheEnabled(true);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            s.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            WebView.setWebContentsDebuggingEnabled((getActivity().getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0);
        }

        webView.setWebViewClient(new WebViewClient() {
            @SuppressWarnings("deprecation")
            @Override
            public boolean shouldOverrideUrlLoading(WebView webView, String url) {
                // Only file: URLs are loaded, and they load in this same WebView; returning true
                // stops every other navigation.
                if (url != null && url.startsWith("file:")) {
                    webView.loadUrl(url);
                }
                return true;
            }

            @Override
            public void onReceivedSslError(WebView webView, SslErrorHandler sslErrorHandler,
                                           SslError sslError) {
                // SSL errors are passed, together with the handler, to SslErrorDialog; the handler
                // is neither proceeded nor cancelled here.
                new SslErrorDialog(TradeFragment.this.webView, sslErrorHandler, sslError);
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                // Nothing in this class resets the flag, so later page loads leave it true.
                pageLoaded = true;
                super.onPageFinished(view, url);
                Log.i(TAG, "onPageFinished: 方法被调用");
            }
        });

        webView.loadUrl("file:////android_asset/index.html");
    }

    // signs the transaction with the secret through the local JavaScript page
    public void signTransaction(String txData, String key, String side, HashMap params) {
        // Both arguments go through JSONObject.quote, so they arrive as JavaScript string literals
        // with quotes and special characters escaped.
        webView.evaluateJavascript("javascript:sign(" + JSONObject.quote(txData) + ","
                + JSONObject.quote(key) + ")", new ValueCallback() {
            @Override
            public void onReceiveValue(Object value) {
                // evaluateJavascript delivers the script's result on the main thread as
                // JSON-encoded text, which is parsed here.
                parseSignedData((String) value);
            }

            public void parseSignedData(String value) {
                try {
                    // A null result or malformed JSON ends in the catch, which closes the progress
                    // dialog.
                    SignedData signedData = new Gson().fromJson(value, SignedData.class);
                    submitSignedTx(signedData, side);
                    Log.e(" signeddata ", signedData.toString());
                } catch (Exception e) {
                    e.printStackTrace();
                    postHideProgress();
                }
                Log.e("value", " data : " + value);
            }
        });
    }

    private void submitSignedTx(SignedData signedData, String side) {
        HashMap<String, String> params = new HashMap<>();
        // Only the signed blob and the language parameters are sent; the server's answer decides
        // between success and error.
        params.put("txBlob", signedData.getSignedTransaction());
        params.putAll(getLangParams());

        ResponseObserver submitCallback = new ResponseObserver(disposables) {
            @Override
            public void onApiError(ApiError error) {
                postHideProgress();
                if (isStringNotEmpty(error.getMessage())) {
                    // Messages that contain either of these two result codes are replaced by a
                    // fixed string resource; any other text is shown as received.
                    if (error.getMessage().contains("tecINSUF_RESERVE_OFFER")
                            || error.getMessage().contains("tecNO_LINE_INSUF_RESERVE")) {
                        passwordDialog.getHint().setText(R.string.common_insu_bvc);
                    } else {
                        passwordDialog.getHint().setText(error.getMessage());
                    }
                } else {
                    passwordDialog.getHint().setText(error.getMessage());
                }
                // Clearing the field lets the user retype the password and confirm again in the
                // dialog, which stays open.
                passwordDialog.getEditText().setText("");
            }

            @Override
            public void onSuccess(Object response, String successMsg) {
                // On success both inputs are cleared, the watcher resets the total, and the
                // password dialog closes if it is showing.
                postHideProgress();
                showToast(successMsg);

                priceInput.setText("");
                numInput.setText("");

                if (passwordDialog != null && passwordDialog.isShowing()) {
                    passwordDialog.dismiss();
                }
            }
        };

        CreditRepository.getInstance().submitTransaction(params).subscribe(submitCallback);
    }

    /**
     * The dialog is created once and reused; a call while it is showing only updates its message.
     */
    private void showProgress(String message) {
        if (progressDialog == null) {
            ProgressTextDialog.Builder builder = new ProgressTextDialog.Builder(getActivity());
            builder.cancelTouchout(false);
            progressDialog = builder.progress();
            progressDialog.setCanceledOnTouchOutside(false);
        }
        if (!progressDialog.isShowing()) {
            progressDialog.show();
        }
        progressDialog.setContext(message);
    }

    /**
     * Runs from the handler on message 1, so dismissal happens on the main thread.
     */
    private void hideProgress() {
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }

    }

    public void postHideProgress() {
        // the order has ended: a confirm from now on is a new one, not a repeat
        lastSubmitTime = 0;
        // Posting to the main-looper handler instead of dismissing directly lets a caller on any
        // thread close the dialog.
        handler.sendEmptyMessage(1);
    }

    /**
     * Fetches the account's balances and stores them on the application object for
     * refreshAvailableBalance. The reserve is cached under "freeze", and show only decides whether
     * this local blocking dialog appears. The dialog is separate from the progressDialog field
     * used for orders.
     */
    private void loadBalances(String account, String userId, boolean show) {
        ProgressDialog.Builder builder = new ProgressDialog.Builder(getActivity());
        builder.cancelTouchout(false);
        final ProgressDialog progressDialog = builder.progress();

        if (show) progressDialog.show();

        HashMap<String, String> params = new HashMap<>();
        params.put("account", account);
        params.putAll(getLangParams());

        BaseObserver<BalancesBean> balancesCallback = new BaseObserver<BalancesBean>(disposables) {
            @Override
            public void onNext(BalancesBean result) {
                ((BaseApplication) getActivity().getApplication()).setBalances(result);
                progressDialog.dismiss();
                refreshLayout.setRefreshing(false);
                AppCache.getInstance().put("freeze", result.getReserveBase());
                refreshAvailableBalance();
            }

            @Override
            public void onApiError(ApiError error) {
                ((BaseApplication) getActivity().getApplication()).setBalances(null);
                progressDialog.dismiss();
                refreshLayout.setRefreshing(false);
            }
        };

        BalanceRepository.getInstance().getBalances(params).subscribe(balancesCallback);
    }

    private void loadMarkets() {
        HashMap<String, String> params = new HashMap<>();

        BaseObserver<List<MarketListBean>> marketCallback = new BaseObserver<List<MarketListBean>>(disposables) {
            @Override
            public void onNext(List<MarketListBean> markets) {
                List<MarketListBean> newMarkets = new ArrayList<>();
                for (MarketListBean m : markets) {
                    // pairStr, e.g. "C/SDA", is what renderMarkets matches the previous selection
                    // on; decimalStr joins both decimal strings, so "2" and "6" give "26".
                    m.setPairStr(m.getCurrency() + "/" + m.getBaseCurrency());
                    m.setDecimalStr(m.getDecimals() + m.getBaseDecimals());
                    newMarkets.add(m);
                }

                // re-render only when the market list or its decimals changed
                boolean changed = true;
                // With a previous list, a re-render happens only when the size changed or some
                // position's decimalStr differs; the very first response always renders.
                if (TradeFragment.this.markets != null && TradeFragment.this.markets.size() > 0) {
                    changed = TradeFragment.this.markets.size() != newMarkets.size();
                    for (int i = 0; i < TradeFragment.this.markets.size() && i < newMarkets.size(); i++) {
                        if (!TradeFragment.this.markets.get(i).getDecimalStr().equals(newMarkets.get(i).getDecimalStr())) {
                            changed = true;
                        }
                    }
                }
                TradeFragment.this.markets = newMarkets;
                if (changed) {
                    renderMarkets(newMarkets);
                }
            }

            @Override
            public void onApiError(ApiError error) {
            }
        };

        CreditRepository.getInstance().getMarketList(params).subscribe(marketCallback);
    }

    private void applyInputFilters() {
        numInput.setInputType(InputType.TYPE_NUMBER_FLAG_DECIMAL);
        priceInput.setInputType(InputType.TYPE_NUMBER_FLAG_DECIMAL);
        // Each input gets a DecimalInputFilter: the quantity with the market's decimals and the
        // price with its base decimals. setFilters replaces the earlier array, so switching pairs
        // never stacks filters.
        numInput.setFilters(new InputFilter[]{
                new DecimalInputFilter(14, Integer.parseInt(currentMarket.getDecimals()))
        });
        priceInput.setFilters(new InputFilter[]{
                new DecimalInputFilter(14, Integer.parseInt(currentMarket.getBaseDecimals()))
        });
        // A market with zero decimals switches that field to plain whole-number input.
        if ("0".equals(currentMarket.getDecimals())) {
            numInput.setInputType(InputType.TYPE_CLASS_NUMBER);
        }
        if ("0".equals(currentMarket.getBaseDecimals())) {
            priceInput.setInputType(InputType.TYPE_CLASS_NUMBER);
        }
    }
}
