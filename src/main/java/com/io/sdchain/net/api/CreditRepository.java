/*
 * Exposes the OrderApi service for currency lists, placing and cancelling orders, order history
 * and market lists. Each method sets the shared ApiClient timeout to 60000 ms, calls one endpoint
 * with the caller's map and composes ThreadTransformer. Every method except submitTransaction also
 * lifts ResponseTransformer and returns the bare payload.
 */
package com.io.sdchain.net.api;

import io.reactivex.Observable;
import com.io.sdchain.net.api2.OrderApi;
import com.io.sdchain.net.callback.ApiClient;
import com.io.sdchain.net.callback.ResponseTransformer;
import com.io.sdchain.net.callback.ThreadTransformer;
import com.io.sdchain.net.model.BaseResponse;
import com.io.sdchain.net.model.CreditBean;
import com.io.sdchain.net.model.Historical2Beans;
import com.io.sdchain.net.model.MarketListBean;
import com.io.sdchain.net.model.OrderBeans;
import com.io.sdchain.net.model.PayBean;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * 授信
 *
 * */
public class CreditRepository {
    /**
     * Volatile so the unsynchronized first check in getInstance never returns a partly constructed
     * repository.
     */
    private static volatile CreditRepository instance = null;
    private OrderApi api;

    public CreditRepository() {
        ApiClient.getInstance().setTimeout(60000);// 1分钟超时
        api = ApiClient.getInstance().createService(OrderApi.class);
    }

    public static CreditRepository getInstance() {
        // Double-checked locking: the lock is taken only while the instance is null, and the
        // second check keeps two racing threads from each creating one.
        if (instance == null) {
            synchronized (CreditRepository.class) {
                if (instance == null) {
                    instance = new CreditRepository();
                }
            }
        }
        return instance;
    }

    /**
     * Returns ArrayList rather than List, so callers can use ArrayList methods on the result
     * without a cast.
     */
    public Observable<ArrayList<CreditBean>> getCredits(HashMap<String,String> map){
        ApiClient.getInstance().setTimeout(60000);// 1分钟超时
        return api.getAllCurrencyList(map).compose(ThreadTransformer.create()).lift(ResponseTransformer.create());
    }

    /**
     * submitOrder and cancelOrder both yield PayBean, so the same success handling can serve
     * placing and cancelling an order.
     */
    public Observable<PayBean> submitOrder(HashMap<String,String> map){
        ApiClient.getInstance().setTimeout(60000);// 1分钟超时
        return api.submitOrder(map).compose(ThreadTransformer.create()).lift(ResponseTransformer.create());
    }

    /**
     * This is the only method here without ResponseTransformer, so it returns
     * BaseResponse<PayBean>. submitOrder returns a bare PayBean.
     */
    public Observable<BaseResponse<PayBean>> submitTransaction(HashMap<String,String> map){
        ApiClient.getInstance().setTimeout(60000);// 1分钟超时
        return api.submitTransaction(map).compose(ThreadTransformer.create());
    }

    /**
     * getOrderHistory feeds Historical2Beans, while getOrders reads getOrderList into OrderBeans;
     * these are separate endpoints with separate types.
     */
    public Observable<Historical2Beans> getHistoricalRecords(HashMap<String,String> map){
        ApiClient.getInstance().setTimeout(60000);// 1分钟超时
        return api.getOrderHistory(map).compose(ThreadTransformer.create()).lift(ResponseTransformer.create());
    }

    public Observable<OrderBeans> getOrders(HashMap<String,String> map){
        ApiClient.getInstance().setTimeout(60000);// 1分钟超时
        return api.getOrderList(map).compose(ThreadTransformer.create()).lift(ResponseTransformer.create());
    }

    public Observable<PayBean> cancelOrder(HashMap<String,String> map){
        ApiClient.getInstance().setTimeout(60000);// 1分钟超时
        return api.cancelOrder(map).compose(ThreadTransformer.create()).lift(ResponseTransformer.create());
    }

    /**
     * Each response emits the whole market list as a single List item.
     */
    public Observable<List<MarketListBean>> getMarketList(HashMap<String,String> map){
        ApiClient.getInstance().setTimeout(60000);// 1分钟超时
        return api.getMarketList(map).compose(ThreadTransformer.create()).lift(ResponseTransformer.create());
    }

}
