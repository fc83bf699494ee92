/*
 * Drives the trade screens end to end: each test builds traders through the server's HTTP API,
 * places orders directly, then signs a user in and works MainActivity's trade tab, the open-order
 * and history lists and the detail screens. Transactions are prepared by the server, signed by the
 * page script running in SigningPage, and sent back as txBlob. Market data reaches the book over
 * WebSocketManager's socket, and time-based steps move the main looper forward by set amounts.
 * Results are checked against the server's balances and lists, and the price, total and fee
 * figures are worked out from the orders each test places.
 */
package com.io.sdchain.trade;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.util.ReflectionHelpers.getField;

import android.content.Intent;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.data.Entry;
import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.io.sdchain.R;
import com.io.sdchain.net.model.HisExchangeBean;
import com.io.sdchain.net.model.TradeBean;
import com.io.sdchain.net.model.UserBean;
import com.io.sdchain.net.websocket.WebSocketManager;
import com.io.sdchain.testing.JobTest;
import com.io.sdchain.testing.SigningPage;
import com.io.sdchain.ui.main.MainActivity;
import com.io.sdchain.ui.main.market.MarketFragment;
import com.io.sdchain.ui.main.trade.CurrentOrderActivity;
import com.io.sdchain.ui.main.trade.HistoricalDetail2Activity;
import com.io.sdchain.ui.main.trade.HistoricalDetailActivity;
import com.io.sdchain.ui.main.trade.HistoryOrderActivity;
import com.io.sdchain.ui.main.trade.OrderDetailActivity;
import com.io.sdchain.ui.main.trade.TradeFragment;
import com.io.sdchain.utils.AesUtils;
import com.io.sdchain.utils.AppCache;
import com.io.sdchain.utils.CryptoUtil;
import com.io.sdchain.utils.TradeCalculator;
import com.io.sdchain.utils.UserStore;
import com.scwang.smart.refresh.layout.SmartRefreshLayout;
import com.scwang.smart.refresh.layout.listener.OnLoadMoreListener;
import com.scwang.smart.refresh.layout.listener.OnRefreshListener;
import com.xiey94.xydialog.dialog.XySevDialog;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import okhttp3.WebSocket;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

/**
 * Trade jobs (jobs.md 32-34, 47) driven through the app's screens against the stub server, with the
 * signing page's own script doing the WebView's part and the market book over the WebSocket.
 */
public class TradeJobsTest extends JobTest {

    /**
     * Wallet password given to every trader's wallet. It is hashed for API calls and turned into
     * the key that encrypts the seed.
     */
    private static final String PWD = "trade123";
    /** Issuer of each market's token, from the server's market list. */
    private static final Map<String, String> issuers = new HashMap<>();

    /** A user with a funded default wallet (password PWD) that trusts every market's token. */
    private static final class Trader {
        /**
         * token is replaced after setup by the second login's token; walletId is the server's
         * userAccountId for the wallet; address and seed come from newKey.
         */
        String token, walletId, address, seed;
        /**
         * The second login's full response, which signIn turns into the stored UserBean.
         */
        JsonObject login;
    }

    /**
     * The static map is refilled from the market list each time trader runs, so this is null for
     * any currency if no trader has been made yet in the JVM.
     */
    private static String issuer(String currency) {
        return issuers.get(currency);
    }

    /** Signs a prepared transaction with the page's script and submits it; returns the envelope. */
    private JsonObject submit(Trader t, String path, JsonElement prepared) throws Exception {
        // Only tx_json of the prepared answer is signed. It is quoted with JSONObject.quote, as is
        // the seed, so both reach the page's sign function as JavaScript string literals.
        String tx = prepared.getAsJsonObject().getAsJsonObject("tx_json").toString();
        // SigningPage.evaluate returns the JSON of sign's result, which is parsed back here. Its
        // signedTransaction field is the blob the submit endpoint takes.
        JsonObject signed = JsonParser.parseString(SigningPage.get().evaluate(
                "sign(" + JSONObject.quote(tx) + "," + JSONObject.quote(t.seed) + ")")).getAsJsonObject();
        // The same token authorizes prepare and submit, and path picks the endpoint, for example
        // trust or order submission.
        return call(t.token, path, "txBlob", signed.get("signedTransaction").getAsString());
    }

    /**
     * sda is the SDA amount to fund; tokens are currency and amount pairs, such as "USD", "50",
     * funded after the trust lines exist.
     */
    private Trader trader(String sda, String... tokens) throws Exception {
        Trader t = new Trader();
        // Each trader gets a fresh phone number, so the users in one test never share server
        // state.
        String phone = newUser(phone());
        // The first login only gives a token for the setup calls below.
        t.token = ok(null, "api/basic/noauth/login", "userName", phone, "password", PASSWORD, "diviceId", "D")
                .getAsJsonObject().get("apptoken").getAsString();
        // Records each market currency's issuer. Trust lines and non-SDA order sides name this
        // issuer as counterparty.
        for (JsonElement market : ok(t.token, "api/order/market_list").getAsJsonArray()) {
            issuers.put(market.getAsJsonObject().get("currency").getAsString(),
                    market.getAsJsonObject().get("issuer").getAsString());
        }
        // newKey gives the address at index 0 and the seed at index 1.
        String[] key = newKey();
        t.address = key[0];
        t.seed = key[1];
        // The server stores only the password hash and the seed encrypted with a key derived from
        // PWD. The app later needs the same PWD to decrypt it.
        t.walletId = ok(t.token, "api/finance/wallet/add", "walletName", "w", "walletPassword", CryptoUtil.hashPassword(PWD),
                "account", t.address, "secret", AesUtils.encrypt(CryptoUtil.deriveKey(PWD), t.seed), "txBlob", "x")
                .getAsJsonObject().get("userAccountId").getAsString();
        // SDA is funded before the trust lines because each trust transaction pays its fee in SDA.
        // orderChecks counts this as 0.01 per transaction, 1000 down to 999.98.
        server.fund(t.address, "SDA", sda);
        // Both tradable tokens are trusted up to 100000 whatever tokens the trader holds, so every
        // market can be funded or traded.
        for (String currency : new String[]{"CNY", "USD"}) {
            submit(t, "api/trust/trans_submit", ok(t.token, "api/trust/line", "userAccountId", t.walletId,
                    "walletPassword", CryptoUtil.hashPassword(PWD), "limit", "100000", "currency", currency,
                    "counterparty", issuer(currency)));
        }
        // Token funding steps through the array two at a time. An odd-length tokens array would
        // fail on the missing amount.
        for (int i = 0; i < tokens.length; i += 2) server.fund(t.address, tokens[i], tokens[i + 1]);
        // Logging in again after the wallet exists gives the response signIn stores.
        t.login = ok(null, "api/basic/noauth/login", "userName", phone, "password", PASSWORD, "diviceId", "D")
                .getAsJsonObject();
        t.token = t.login.get("apptoken").getAsString();
        return t;
    }

    /** An order placed straight at the server (another user's app), as the trade screen sends it. */
    private JsonObject order(Trader t, String type, String currency, String quantity, String price) throws Exception {
        // Worked example: quantity 10 and price 2 give total "20". toPlainString keeps exponent
        // notation out of the request.
        String total = new BigDecimal(quantity).multiply(new BigDecimal(price)).toPlainString();
        // A buy pays the total in SDA and gets the quantity of the currency. A sell pays the
        // quantity and gets the total, so selling 10 USD at 2 pays 10 USD and gets 20 SDA. The SDA
        // side's counterparty is the empty string.
        boolean buy = type.equals("buy");
        return submit(t, "api/order/trans_submit", ok(t.token, "api/order/submit", "userAccountId", t.walletId,
                "walletPassword", CryptoUtil.hashPassword(PWD), "type", type,
                "paysCurrency", buy ? "SDA" : currency, "paysCounterparty", buy ? "" : issuer(currency),
                "paysValue", buy ? total : quantity, "getsCurrency", buy ? currency : "SDA",
                "getsCounterparty", buy ? issuer(currency) : "", "getsValue", buy ? quantity : total));
    }

    /** Stores the login as LoginActivity does on success. */
    private void signIn(Trader t) {
        // Gson maps the login JSON onto UserBean, so the stored user carries the server's own
        // fields.
        UserBean user = new Gson().fromJson(t.login, UserBean.class);
        AppCache.getInstance().put("apptoken", user.getApptoken());
        AppCache.getInstance().put("id", user.getId());
        // The user goes into UserStore under the key "userBean", and the token and id go into
        // AppCache.
        new UserStore(app).put(user, "userBean");
    }

    /** MainActivity on its trade tab, with the signing page loaded. */
    private View tradeTab() {
        // Tab index 1 is the trade tab. The fragment may not have a view until the looper runs,
        // hence the await.
        MainActivity main = open(MainActivity.class);
        main.bottomNavigationBar.selectTab(1);
        await("trade tab", () -> fragment(main, TradeFragment.class) != null);
        View root = fragment(main, TradeFragment.class).requireView();
        // Marks the WebView's page as finished, which the screen waits for before it loads pairs.
        // The first pair's title shows once they arrive.
        pageFinished(root.findViewById(R.id.webView));
        await("pairs", () -> !text(root, R.id.tv_title).isEmpty());
        return root;
    }

    /**
     * Takes the first fragment of the wanted type that already has a view. It returns null until
     * then, which callers await.
     */
    private static <T extends Fragment> T fragment(MainActivity main, Class<T> type) {
        for (Fragment f : main.getSupportFragmentManager().getFragments()) {
            if (type.isInstance(f) && f.getView() != null) return type.cast(f);
        }
        return null;
    }

    /** Price and amount texts of an order-book row (layout_first: sells, bottom-up; layout_two: buys). */
    private static String row(View root, int book, int index) {
        // Each book row is a ViewGroup whose first two children are the price and amount texts,
        // joined with one space, for example "2.000000 10.00".
        ViewGroup row = (ViewGroup) ((ViewGroup) root.findViewById(book)).getChildAt(index);
        return ((TextView) row.getChildAt(0)).getText() + " " + ((TextView) row.getChildAt(1)).getText();
    }

    /**
     * Idling the main looper runs the work the click posted, so the next assertion sees its
     * effect.
     */
    private static void click(View root, int id) {
        root.findViewById(id).performClick();
        ShadowLooper.idleMainLooper();
    }

    /**
     * Sets the text without idling the looper. Text watchers still run at once, which is why a
     * total can be checked right after.
     */
    private static void type(View root, int id, String value) {
        ((TextView) root.findViewById(id)).setText(value);
    }

    /**
     * Counts adapter items, not laid-out rows, so it holds even for rows off screen.
     */
    private static int count(View root, int id) {
        return ((RecyclerView) root.findViewById(id)).getAdapter().getItemCount();
    }

    /**
     * maker holds USD and CNY and rests a sell of 10 USD at 2; taker has only 1000 SDA.
     */
    @Test
    public void placeOrderOnTheLiveBook() throws Exception {
        Trader maker = trader("1000", "USD", "50", "CNY", "50"), taker = trader("1000");
        order(maker, "sell", "USD", "10", "2");
        signIn(taker);
        View trade = tradeTab();
        // The first pair in the list, CNY/SDA, is shown when the tab opens.
        assertEquals("CNY/SDA", text(trade, R.id.tv_title));

        // the pair from the drawer; the book socket moves to it 6 s after the old one closes, and a
        // second pick within those 6 s replaces the first: no CNY socket opens behind the USD screen
        click(trade, R.id.layout_sel_part);
        // Item 0 of the pair drawer is picked and then item 1, USD, before the 6 s delay runs out.
        item(trade, R.id.recyclerview_part, 0).performClick();
        click(trade, R.id.layout_sel_part);
        item(trade, R.id.recyclerview_part, 1).performClick();
        // The title changes at once; only the book socket is delayed.
        assertEquals("USD/SDA", text(trade, R.id.tv_title));
        // Moving the looper 6 s lets the pending socket switch run.
        ShadowLooper.idleMainLooper(6, TimeUnit.SECONDS);
        // With one ask, it sits in the bottom row, index 4, at 2 SDA for 10 USD.
        await("USD book over the WebSocket", () -> row(trade, R.id.layout_first, 4).equals("2.000000 10.00"));
        // A CNY ask at 9 would appear only if a CNY socket had opened.
        order(maker, "sell", "CNY", "1", "9");
        // 1.5 s of wall time for any push to arrive; await just polls until the deadline passes.
        long quiet = System.currentTimeMillis() + 1500;
        await("no CNY push", () -> System.currentTimeMillis() > quiet);
        StringBuilder asks = new StringBuilder();
        // All five ask rows are gathered so the failure message shows the whole side.
        for (int i = 0; i < 5; i++) asks.append(row(trade, R.id.layout_first, i)).append(';');
        assertFalse(asks.toString(), asks.toString().contains("9.000000"));

        // the sell row gives the price: 4 USD at 2 SDA, filled against the resting sell
        ((ViewGroup) trade.findViewById(R.id.layout_first)).getChildAt(4).performClick();
        // Clicking the ask row filled the price with 2. 4 × 2 = 8, shown with six decimals.
        type(trade, R.id.edtNum, "4");
        assertEquals("8.000000 SDA", text(trade, R.id.txt_oreder_all));
        // The password sheet opens, and page runs the sign step of the WebView script.
        click(trade, R.id.btn_sell_buy);
        answerSheet(PWD);
        page(trade, "sign");
        await("order filled", () -> "Order filled".equals(lastToast()));
        // The amount field is cleared once the order is filled.
        assertEquals("", text(trade, R.id.edtNum));
        // Taker: 1000 − 8 = 992, less 0.01 fee for each of three transactions (two trust lines and
        // the order) = 991.97.
        assertEquals("4", server.balance(taker.address, "USD"));
        assertEquals("991.97", server.balance(taker.address, "SDA"));
        // Maker: 50 − 4 = 46 USD. SDA is 1000 + 8 − 0.04 for four transactions (two trust lines
        // and two sells) = 1007.96.
        assertEquals("46", server.balance(maker.address, "USD"));
        assertEquals("1007.96", server.balance(maker.address, "SDA"));
        // The deal list gets one pushed row for the fill.
        await("deal pushed", () -> count(trade, R.id.recyclerview) == 1);
        // The resting ask drops from 10 to 6 after 4 are taken.
        assertEquals("2.000000 6.00", row(trade, R.id.layout_first, 4));
        assertEquals("2.000000", ((TextView) item(trade, R.id.recyclerview, 0).findViewById(R.id.txt_prices)).getText().toString());
        assertEquals("4.00", ((TextView) item(trade, R.id.recyclerview, 0).findViewById(R.id.txt_nums)).getText().toString());

        // a buy below the asks stays open in the book
        type(trade, R.id.edtPrice, "1.5");
        ((TextView) trade.findViewById(R.id.edtPrice)).append("."); // a second point is not taken
        // The price field refuses a second decimal point, so appending "." leaves "1.5".
        assertEquals("1.5", text(trade, R.id.edtPrice));
        type(trade, R.id.edtNum, "3");
        click(trade, R.id.btn_sell_buy);
        answerSheet(PWD);
        page(trade, "sign");
        await("order placed", () -> "Order placed".equals(lastToast()));
        // The bid at 1.5 for 3 does not cross the 2 ask, so it appears as the top buy row.
        await("bid pushed", () -> row(trade, R.id.layout_two, 0).equals("1.500000 3.00"));
        JsonObject open = ok(taker.token, "api/order/list", "userAccountId", taker.walletId, "marker", "", "limit", "10")
                .getAsJsonObject().getAsJsonArray("ordersLists").get(0).getAsJsonObject();
        // The server's open-order list reports the new order as its first entry, with its type and
        // paysValue.
        assertEquals("buy 3", open.get("type").getAsString() + " " + open.get("paysValue").getAsString());
    }

    @Test
    public void bookSocketReconnects() throws Exception {
        // maker rests a CNY ask of 10 at 2, which the first book snapshot must show.
        Trader maker = trader("1000", "CNY", "50"), taker = trader("1000");
        order(maker, "sell", "CNY", "10", "2");
        signIn(taker);
        View trade = tradeTab();
        // The fragment's view context is the hosting MainActivity.
        MainActivity main = (MainActivity) trade.getContext();
        await("book", () -> row(trade, R.id.layout_first, 4).equals("2.000000 10.00"));

        // hidden: the socket closes; shown again: a new one opens 6 s later with a fresh snapshot
        WebSocketManager sockets = WebSocketManager.getInstance();
        // Reads the manager's private webSocket field to tell a new socket from the old one by
        // identity.
        Object first = getField(sockets, "webSocket");
        // Leaving the trade tab closes the socket. The ask placed while it is hidden can only show
        // up in the snapshot of a new socket.
        main.bottomNavigationBar.selectTab(0);
        order(maker, "sell", "CNY", "5", "3");
        main.bottomNavigationBar.selectTab(1);
        // The socket reopens only after 6 s of looper time.
        ShadowLooper.idleMainLooper(6, TimeUnit.SECONDS);
        // The 3 ask sits above the 2 ask, so it lands in row 3.
        await("book after showing the tab", () -> getField(sockets, "webSocket") != first
                && row(trade, R.id.layout_first, 3).equals("3.000000 5.00"));

        // a dropped connection is retried 7 s after the failure, and the new socket opens 6 s later
        WebSocket second = (WebSocket) getField(sockets, "webSocket");
        // cancel breaks the connection the way a network drop would, so the manager's failure path
        // runs.
        second.cancel();
        // Waits until reconnectHandler holds a message with what 3000, so the looper advances
        // below start after the failure was handled.
        await("failure seen", () -> ((Handler) getField(sockets, "reconnectHandler")).hasMessages(3000));
        order(maker, "sell", "CNY", "1", "4");
        // 7 s for the retry and then 6 s for the new socket to open, as two separate advances.
        ShadowLooper.idleMainLooper(7, TimeUnit.SECONDS);
        ShadowLooper.idleMainLooper(6, TimeUnit.SECONDS);
        // A third ask at 4 lands in row 2, above the 3 and 2 asks.
        await("book after the drop", () -> getField(sockets, "webSocket") != second
                && row(trade, R.id.layout_first, 2).equals("4.000000 1.00"));
    }

    @Test
    public void cancelOpenOrder() throws Exception {
        // taker alone rests a buy of 3 CNY at 1.5. With no asks it stays open.
        Trader taker = trader("1000");
        order(taker, "buy", "CNY", "3", "1.5");
        signIn(taker);
        View trade = tradeTab();
        await("bid", () -> row(trade, R.id.layout_two, 0).equals("1.500000 3.00"));
        click(trade, R.id.img_right);
        // The right icon starts the open-orders screen for the current pair. The pair extra is
        // currency:issuer/SDA.
        Intent intent = next((MainActivity) trade.getContext());
        assertEquals("CNY:" + issuer("CNY") + "/SDA", intent.getStringExtra("pair"));
        CurrentOrderActivity orders = open(CurrentOrderActivity.class, intent);
        View list = orders.findViewById(android.R.id.content);
        // CurrentOrderActivity has its own WebView for signing the cancel, so its page is marked
        // finished too.
        pageFinished(orders.findViewById(R.id.webView));
        await("open orders", () -> count(list, R.id.recycler) == 1);
        assertEquals("CNY/SDA 3", text(item(list, R.id.recycler, 0), R.id.currency_buy_pair) + " "
                + text(item(list, R.id.recycler, 0), R.id.currency_buy_token));

        // a wrong wallet password is refused by the server and the order stays
        item(list, R.id.recycler, 0).findViewById(R.id.currency_buy_cancel).performClick();
        // The server refuses the wrong password; the sheet shows its message and clears the field.
        XySevDialog sheet = answerSheet("wrong123");
        await("refused", () -> sheet.getHint().getText().toString().equals("Wrong wallet password"));
        assertEquals("", sheet.getEditText().getText().toString());

        // The sheet is dismissed so a second cancel opens a new one.
        sheet.dismiss();
        item(list, R.id.recycler, 0).findViewById(R.id.currency_buy_cancel).performClick();
        answerSheet(PWD);
        page(list, "sign");
        await("cancelled", () -> "Order cancelled".equals(lastToast()));
        TextView button = item(list, R.id.recycler, 0).findViewById(R.id.currency_buy_cancel);
        // After a cancel the row's button shows trader_curr_a6 and is disabled instead of the row
        // being removed.
        assertEquals(app.getString(R.string.trader_curr_a6) + " false", button.getText() + " " + button.isEnabled());
        // The server has no open orders left for the wallet.
        assertEquals(0, ok(taker.token, "api/order/list", "userAccountId", taker.walletId, "marker", "", "limit", "10")
                .getAsJsonObject().getAsJsonArray("ordersLists").size());
        // With no bid the top buy row holds only blank texts, so the trimmed join is empty.
        await("bid gone from the book", () -> row(trade, R.id.layout_two, 0).trim().isEmpty());

        // Opening the list again with the same intent shows the empty state.
        CurrentOrderActivity again = open(CurrentOrderActivity.class, intent);
        await("no open orders", () -> again.findViewById(R.id.noData).getVisibility() == View.VISIBLE);
    }

    @Test
    public void openOrdersPageByPage() throws Exception {
        Trader taker = trader("1000");
        // bids on USD far below the other tests' prices, as they stay in the book
        for (int i = 0; i < 11; i++) order(taker, "buy", "USD", "1", "0.5");
        signIn(taker);
        // No pair extra here, so the screen lists every pair's orders.
        CurrentOrderActivity orders = open(CurrentOrderActivity.class);
        View list = orders.findViewById(android.R.id.content);
        // The first page holds 10 of the 11 bids.
        await("first page", () -> count(list, R.id.recycler) == 10);

        // one is cancelled from another device: the next page comes empty and last, and the rows stay
        String sequence = ok(taker.token, "api/order/list", "userAccountId", taker.walletId, "marker", "", "limit", "10")
                .getAsJsonObject().getAsJsonArray("ordersLists").get(0).getAsJsonObject().get("sequence").getAsString();
        // After this cancel 10 orders remain, all already shown, so the next page asked for after
        // 10 comes back empty.
        submit(taker, "api/order/trans_submit", ok(taker.token, "api/order/cancel", "userAccountId", taker.walletId,
                "walletPassword", CryptoUtil.hashPassword(PWD), "sequence", sequence));
        // Reads SmartRefreshLayout's private listeners so load-more and refresh can be fired
        // without gestures.
        SmartRefreshLayout layout = orders.refreshLayout;
        ((OnLoadMoreListener) getField(layout, "mLoadMoreListener")).onLoadMore(layout);
        // Either no-more-data or the empty view counts as the last page. Either way the rows
        // already shown must stay visible.
        await("last page", () -> (boolean) getField(layout, "mFooterNoMoreData")
                || list.findViewById(R.id.noData).getVisibility() == View.VISIBLE);
        assertEquals(View.VISIBLE, list.findViewById(R.id.recycler).getVisibility());

        // pulled down, and scrolled before the first page comes again
        scrollAfter(list.findViewById(R.id.recycler), () -> ((OnRefreshListener) getField(layout, "mRefreshListener")).onRefresh(layout));
        // Scrolling while the refresh is in flight must not break the reload.
        await("first page again", () -> count(list, R.id.recycler) == 10);
    }

    @Test
    public void orderHistoryByPairAndDetail() throws Exception {
        // maker rests asks of 10 CNY at 2 and 10 USD at 3; taker's buys of 4 CNY at 2 and 5 USD at
        // 3 fill against them.
        Trader maker = trader("1000", "CNY", "50", "USD", "50"), taker = trader("1000");
        order(maker, "sell", "CNY", "10", "2");
        order(maker, "sell", "USD", "10", "3");
        order(taker, "buy", "CNY", "4", "2");
        order(taker, "buy", "USD", "5", "3");
        signIn(taker);
        View trade = tradeTab();
        // The history filter's pairs are saved under the token once the trade tab has loaded them.
        await("pairs for the filter", () -> new UserStore(app).get(taker.token) != null);
        click(trade, R.id.img_right1);
        // The second right icon starts the order history.
        HistoryOrderActivity history = open(HistoryOrderActivity.class, next((MainActivity) trade.getContext()));
        View list = history.findViewById(android.R.id.content);
        await("history", () -> count(list, R.id.recycler) == 2);
        // Newest first: the USD buy was placed after the CNY one.
        assertEquals("USD/SDA", text(item(list, R.id.recycler, 0), R.id.historical_pair));

        // the drawer's pairs: "all" first, then the tradable currencies
        click(list, R.id.img_right);
        // The drawer's first item is the "all" entry and CNY comes second.
        assertEquals(app.getString(R.string.order_trade_allsl), text(item(list, R.id.recyclerview_part, 0), R.id.txt_part));
        View cny = item(list, R.id.recyclerview_part, 1);
        assertEquals("CNY/SDA", text(cny, R.id.txt_part) + text(cny, R.id.txt_main));
        scrollAfter(list.findViewById(R.id.recycler), cny::performClick);
        // Filtering to CNY leaves only the CNY buy.
        await("CNY history", () -> count(list, R.id.recycler) == 1
                && text(item(list, R.id.recycler, 0), R.id.historical_pair).equals("CNY/SDA"));

        item(list, R.id.recycler, 0).performClick();
        // A history row opens HistoricalDetail2Activity with that order.
        HistoricalDetail2Activity detail = open(HistoricalDetail2Activity.class, next(history));
        View d = detail.findViewById(android.R.id.content);
        // The server's first CNY history row gives the hash the screen must show.
        JsonObject row = ok(taker.token, "api/order/history_list2", "userAccountId", taker.walletId, "marker", "",
                "limit", "10", "pair", "CNY:" + issuer("CNY") + "/SDA").getAsJsonObject().getAsJsonArray("hisList")
                .get(0).getAsJsonObject();
        assertEquals(row.get("hash").getAsString(), text(d, R.id.tv_hash));
        assertEquals(app.getString(R.string.trader_his_t2), text(d, R.id.tv_type));
        // The taker paid 4 × 2 = 8 SDA for 4 CNY; this screen writes paid first.
        assertEquals("8 SDA -> 4 CNY", text(d, R.id.tv_sum));
        assertEquals(app.getString(R.string.historicaldetail_suss), text(d, R.id.tv_status));
        assertEquals(app.getString(R.string.historicaldetail_t1, "4", "CNY", "8", "SDA"),
                text(item(d, R.id.recycler, 0), R.id.content));

        // The maker's row of a fill names the taker as the counterparty (the lowest ask, so theirs)
        order(maker, "sell", "CNY", "1", "1.9");
        order(taker, "buy", "CNY", "1", "1.9");
        signIn(maker);
        // signIn switched the stored user to maker, so this history is the maker's.
        HistoryOrderActivity makerHistory = open(HistoryOrderActivity.class);
        View makerList = makerHistory.findViewById(android.R.id.content);
        // At least four rows for the maker: two sells, the 1.9 sell and the fill. The await uses
        // ">=" because more entries may be listed.
        await("maker's history", () -> count(makerList, R.id.recycler) >= 4);
        item(makerList, R.id.recycler, 0).performClick();
        View fill = open(HistoricalDetail2Activity.class, next(makerHistory)).findViewById(android.R.id.content);
        // The fill row's type is trader_his_t3 and its counterparty line shows the taker's
        // address.
        assertEquals(app.getString(R.string.trader_his_t3), text(fill, R.id.tv_type));
        assertEquals(app.getString(R.string.historicaldetail_t6) + " " + taker.address,
                text(fill, R.id.tv_account_title) + " " + text(fill, R.id.tv_account));
    }

    @Test
    public void detailScreensShowTheOrderTheyAreGiven() {
        // The bean is built straight from JSON with no server. Its single realEatDetails entry
        // becomes the one detail row.
        HisExchangeBean bean = new Gson().fromJson("{type:'OfferCreate',accountType:'0',offertype:'buy',hash:'AB12',"
                + "account:'dAccount',fee:'0.01',ledger:'1000042',state:'validated',result:'tesSUCCESS',"
                + "takerGetsValue:'4',takerGetsCurrency:'CNY',takerPaysValue:'8',takerPaysCurrency:'SDA',"
                + "realEatDetails:[{takerGetsValue:'4',takerGetsCurrency:'CNY',takerPaysValue:'8',takerPaysCurrency:'SDA'}]}",
                HisExchangeBean.class);
        Intent intent = new Intent(app, HistoricalDetailActivity.class).putExtra("detail", bean);
        View d = open(HistoricalDetailActivity.class, intent).findViewById(android.R.id.content);
        assertEquals("AB12 dAccount 1000042", text(d, R.id.tv_hash) + " " + text(d, R.id.tv_account) + " " + text(d, R.id.tv_block));
        assertEquals(app.getString(R.string.trader_his_t2), text(d, R.id.tv_type));
        // This screen shows takerGets first, "4 CNY   ->   8 SDA", with wider spacing than
        // HistoricalDetail2Activity.
        assertEquals("4 CNY   ->   8 SDA", text(d, R.id.tv_sum));
        assertEquals("0.01 SDA", text(d, R.id.tv_fee));
        assertEquals(app.getString(R.string.historicaldetail_suss), text(d, R.id.tv_status));
        assertEquals(app.getString(R.string.historicaldetail_t1, "4", "CNY", "8", "SDA"),
                text(item(d, R.id.recycler, 0), R.id.content));

        // The same intent and bean are retargeted to OrderDetailActivity with setClass.
        View o = open(OrderDetailActivity.class, intent.setClass(app, OrderDetailActivity.class))
                .findViewById(android.R.id.content);
        assertEquals("AB12 1000042 0.01 SDA Success", text(o, R.id.txt_oder_hash) + " " + text(o, R.id.txt_oder_block)
                + " " + text(o, R.id.txt_oder_fee) + " " + text(o, R.id.txt_oder_statue));
        assertEquals("创建挂单", text(o, R.id.txt_oder_type));
    }

    @Test
    public void marketPageShowsPricesAndChart() throws Exception {
        // A fixed user logs in only to give MarketFragment a token through AppCache.
        server.addUser("13790009999", "pass1234");
        String token = ok(null, "api/basic/noauth/login", "userName", "13790009999", "password", "pass1234",
                "diviceId", "D").getAsJsonObject().get("apptoken").getAsString();
        AppCache.getInstance().put("apptoken", token);
        // stub/price sets the prices the market call returns. They are set before the fetch, so
        // the test and the fragment see the same values.
        ok(null, "stub/price", "cny", "0.0625", "usd", "0.0088");
        JsonObject data = ok(token, "api/basic/common/market").getAsJsonObject().getAsJsonObject("marketData");

        // nothing hosts the page in the app: a plain activity does here
        FragmentActivity host = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        MarketFragment market = new MarketFragment();
        host.getSupportFragmentManager().beginTransaction().add(android.R.id.content, market).commitNow();
        View m = market.requireView();
        // The CNY price is shown with a "¥ " prefix and the USD price with "$ ".
        await("prices", () -> text(m, R.id.tv_cny).equals("¥ 0.0625"));
        assertEquals("$ 0.0088", text(m, R.id.tv_usd));
        BigDecimal day = data.get("percent_change_24h").getAsBigDecimal();
        // Worked example: a change of −2.5 gives "-2.5%/" and 0.0625 × 2.5 / 100 = 0.0015625, cut
        // down to 0.001562. Only a positive change gets "+".
        assertEquals((day.signum() > 0 ? "+" : "") + day.stripTrailingZeros().toPlainString() + "%/"
                + new BigDecimal("0.0625").multiply(day).divide(BigDecimal.valueOf(100)).abs()
                .setScale(6, RoundingMode.DOWN).toPlainString(), text(m, R.id.tv_24));
        // Negative changes use color_F04237 and zero or positive ones color_44BB79.
        assertEquals(app.getColor(day.signum() < 0 ? R.color.color_F04237 : R.color.color_44BB79),
                ((TextView) m.findViewById(R.id.tv_24)).getCurrentTextColor());

        // the chart: one point per kLine price, 6 h apart, the last one at the data's time
        LineChart chart = m.findViewById(R.id.chart);
        List<Entry> points = chart.getData().getDataSets().get(0).getValues();
        // The kLine field is a comma-separated list, and the chart gets one point for each entry.
        assertEquals(data.get("kLine").getAsString().split(",").length, points.size());
        assertEquals(0.0625f, points.get(points.size() - 1).getY(), 0f);
        long last = data.get("times").getAsLong();
        // Checks the last two x labels: the data's time and 6 h before, in MM-dd HH:mm.
        for (int back = 0; back < 2; back++) {
            assertEquals(new SimpleDateFormat("MM-dd HH:mm").format(new Date(last - back * 6 * 3600000L)),
                    chart.getXAxis().getValueFormatter().getFormattedValue(points.size() - 1 - back, chart.getXAxis()));
        }

        // pulling the page down reloads it
        ok(null, "stub/price", "cny", "0.06", "usd", "0.0084");
        ((SwipeRefreshLayout.OnRefreshListener) getField(m.findViewById(R.id.refreshLayout), "mListener")).onRefresh();
        // The refresh fetches again and shows the new price.
        await("new price", () -> text(m, R.id.tv_cny).equals("¥ 0.06"));
    }

    @Test
    public void tradeCalculatorTotals() {
        TradeBean trade = TradeCalculator.calcTrade("0.123456", "123.45");
        // 0.123456 × 123.45 = 15.2406432, shown with eight decimals as 15.24064320. getNumber1
        // gives back the second argument and getRatio the first.
        assertEquals("123.45 15.24064320 0.123456", trade.getNumber1() + " " + trade.getNumber2() + " " + trade.getRatio());
        // the server takes plain decimals: never an exponent
        assertEquals("0.00000001", TradeCalculator.calcTrade("0.0000001", "0.1").getNumber2());
    }

    @Test
    public void orderChecks() throws Exception {
        Trader taker = trader("1000", "CNY", "5");
        signIn(taker);
        // before the pairs come, typing, the sell tab and the history icon do nothing
        MainActivity main = open(MainActivity.class);
        // The pairs have not loaded yet because the page was not marked finished, so nothing below
        // may act.
        main.bottomNavigationBar.selectTab(1);
        View trade = fragment(main, TradeFragment.class).requireView();
        type(trade, R.id.edtPrice, "2");
        type(trade, R.id.edtNum, "1");
        trade.findViewById(R.id.checkedtextview_sell).performClick();
        trade.findViewById(R.id.img_right1).performClick();
        // The total shows "--" and next gives null, so the history icon started nothing.
        assertEquals("-- SDA null", text(trade, R.id.txt_oreder_all) + " " + next(main));
        pageFinished(trade.findViewById(R.id.webView));
        await("pairs", () -> !text(trade, R.id.tv_title).isEmpty());
        // 999.98 SDA less the reserve for the account and its two trust lines (20 + 2 x 5)
        await("available SDA", () -> text(trade, R.id.txt_vaild_cubi).equals("969.98 SDA"));
        // With no price the check fails first on the price.
        click(trade, R.id.btn_sell_buy);
        assertEquals(app.getString(R.string.order_trade_prinil), lastToast());
        type(trade, R.id.edtPrice, "2");
        click(trade, R.id.btn_sell_buy);
        assertEquals(app.getString(R.string.order_trade_numnil), lastToast());
        // A lone "." counts as no amount.
        type(trade, R.id.edtNum, ".");
        click(trade, R.id.btn_sell_buy);
        assertEquals(app.getString(R.string.order_trade_numnil), lastToast());

        // 100% buys what the available SDA pays for; one more is above the balance and gets no sheet
        click(trade, R.id.txt_per_100);
        // 969.98 / 2 = 484.99, rounded down to 484, which costs 484 × 2 = 968 SDA.
        assertEquals("484 968 SDA", text(trade, R.id.edtNum) + " " + text(trade, R.id.txt_oreder_all));
        int dialogs = ShadowDialog.getShownDialogs().size();
        // 485 × 2 = 970 exceeds 969.98, so the order is refused with a toast and the dialog count
        // stays the same.
        type(trade, R.id.edtNum, "485");
        click(trade, R.id.btn_sell_buy);
        assertEquals(app.getString(R.string.order_trade_vailnil), lastToast());
        assertEquals(dialogs, ShadowDialog.getShownDialogs().size());

        // a sell is checked against the token held
        click(trade, R.id.checkedtextview_sell);
        // The sell tab shows the CNY held as the available balance.
        assertEquals("5 CNY", text(trade, R.id.txt_vaild_cubi));
        type(trade, R.id.edtPrice, "2");
        // 5.01 exceeds the 5 CNY held, so this sell is refused too.
        type(trade, R.id.edtNum, "5.01");
        click(trade, R.id.btn_sell_buy);
        assertEquals(app.getString(R.string.order_trade_vailnil), lastToast());
        assertEquals(dialogs, ShadowDialog.getShownDialogs().size());
        type(trade, R.id.edtNum, "5");
        // Exactly 5 passes and opens the password sheet.
        click(trade, R.id.btn_sell_buy);

        // Answering 12345 shows the creditgrant_wallet_jpsd1 hint instead of the server's message.
        XySevDialog sheet = answerSheet("12345");
        assertEquals(app.getString(R.string.creditgrant_wallet_jpsd1), sheet.getHint().getText().toString());
        // The wrong password reaches the server, which refuses it.
        answerSheet("wrong123");
        await("wrong password refused", () -> sheet.getHint().getText().toString().equals("Wrong wallet password"));
        assertEquals("", sheet.getEditText().getText().toString());
        // No order was created and the CNY balance is untouched.
        assertEquals(0, ok(taker.token, "api/order/list", "userAccountId", taker.walletId, "marker", "", "limit", "10")
                .getAsJsonObject().getAsJsonArray("ordersLists").size());
        assertEquals("5", server.balance(taker.address, "CNY"));
    }
}
