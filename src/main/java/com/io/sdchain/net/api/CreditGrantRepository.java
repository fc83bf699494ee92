/*
 * Routes trust-line calls through the TrustApi service: listing grants, setting or cancelling a
 * trust line, submitting a trust transaction and reading its history. Each method first sets the
 * shared ApiClient timeout to 60000 ms, then composes ThreadTransformer and lifts
 * ResponseTransformer. As a result, every method here returns its unwrapped payload type.
 */
package com.io.sdchain.net.api;

import io.reactivex.Observable;
import com.io.sdchain.net.api2.TrustApi;
import com.io.sdchain.net.callback.ApiClient;
import com.io.sdchain.net.callback.ResponseTransformer;
import com.io.sdchain.net.callback.ThreadTransformer;
import com.io.sdchain.net.model.CreditGrantBean;
import com.io.sdchain.net.model.PayBean;
import com.io.sdchain.net.model.TransactionsBean;

import java.util.HashMap;
import java.util.List;

/**
 * 信用
 *
 * */
public class CreditGrantRepository {
    /**
     * Volatile so a thread that skips the lock in getInstance still sees a fully built instance
     * with its api set.
     */
    private static volatile CreditGrantRepository instance = null;
    private TrustApi api;

    public CreditGrantRepository() {
        ApiClient.getInstance().setTimeout(60000);// 1分钟超时
        api = ApiClient.getInstance().createService(TrustApi.class);
    }

    public static CreditGrantRepository getInstance() {
        // Checked again inside the lock so that two threads that both saw null create only one
        // instance.
        if (instance == null) {
            synchronized (CreditGrantRepository.class) {
                if (instance == null) {
                    instance = new CreditGrantRepository();
                }
            }
        }
        return instance;
    }

    /**
     * Backed by the getCurrencyList endpoint; each response arrives as one List item, not one item
     * per grant.
     */
    public Observable<List<CreditGrantBean>> getCreditGrants(HashMap<String,String> map){
        ApiClient.getInstance().setTimeout(60000);// 1分钟超时
        return api.getCurrencyList(map).compose(ThreadTransformer.create()).lift(ResponseTransformer.create());
    }

    /**
     * setTrustLine, cancelTrustLine and submitTrustTransaction share PayBean as their result type,
     * so one handler can serve all three.
     */
    public Observable<PayBean> setTrustLine(HashMap<String,String> map){
        ApiClient.getInstance().setTimeout(60000);// 1分钟超时
        return api.setTrustLine(map).compose(ThreadTransformer.create()).lift(ResponseTransformer.create());
    }

    public Observable<PayBean> cancelTrustLine(HashMap<String,String> map){
        ApiClient.getInstance().setTimeout(60000);// 1分钟超时
        return api.cancelTrustLine(map).compose(ThreadTransformer.create()).lift(ResponseTransformer.create());
    }

    public Observable<PayBean> submitTrustTransaction(HashMap<String,String> map){
        ApiClient.getInstance().setTimeout(60000);// 1分钟超时
        return api.submitTrustTransaction(map).compose(ThreadTransformer.create()).lift(ResponseTransformer.create());
    }

    /**
     * Reads the getTrustHistory endpoint, and the caller's map is passed through unchanged.
     */
    public Observable<TransactionsBean> getTransactions(HashMap<String,String> map){
        ApiClient.getInstance().setTimeout(60000);// 1分钟超时
        return api.getTrustHistory(map).compose(ThreadTransformer.create()).lift(ResponseTransformer.create());
    }

}
