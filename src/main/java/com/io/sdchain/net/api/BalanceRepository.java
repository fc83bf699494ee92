/*
 * Gives shared access to the PaymentApi service for balances and payments. Each method sets the
 * shared ApiClient timeout to 60000 ms, calls one endpoint with the caller's map, composes
 * ThreadTransformer and lifts ResponseTransformer. All five methods therefore return the unwrapped
 * payload type, and none hands a BaseResponse to the caller.
 */
package com.io.sdchain.net.api;

import io.reactivex.Observable;
import com.io.sdchain.net.api2.PaymentApi;
import com.io.sdchain.net.callback.ApiClient;
import com.io.sdchain.net.callback.ResponseTransformer;
import com.io.sdchain.net.callback.ThreadTransformer;
import com.io.sdchain.net.model.BalancesBean;
import com.io.sdchain.net.model.MsgNetBean;
import com.io.sdchain.net.model.PayBean;
import com.io.sdchain.net.model.PaymentsBean;

import java.util.HashMap;

/**
 * 余额
 *
 * */
public class BalanceRepository {
    /**
     * Volatile so the double-checked getInstance never exposes a half-built repository to another
     * thread.
     */
    private static volatile BalanceRepository instance = null;
    private PaymentApi api;

    public BalanceRepository() {
        ApiClient.getInstance().setTimeout(60000);// 1分钟超时
        api = ApiClient.getInstance().createService(PaymentApi.class);
    }

    public static BalanceRepository getInstance() {
        // The outer check avoids the lock once an instance exists; the inner one keeps two threads
        // that both saw null from creating two instances.
        if (instance == null) {
            synchronized (BalanceRepository.class) {
                if (instance == null) {
                    instance = new BalanceRepository();
                }
            }
        }
        return instance;
    }

    public Observable<BalancesBean> getBalances(HashMap<String,String> map){
        ApiClient.getInstance().setTimeout(60000);// 1分钟超时
        return api.getBalance(map).compose(ThreadTransformer.create()).lift(ResponseTransformer.create());
    }

    /**
     * Calls the issueCurrency endpoint despite the getPayInfo name; its result type PayBean is the
     * same one submitPayment returns.
     */
    public Observable<PayBean> getPayInfo(HashMap<String,String> map){
        ApiClient.getInstance().setTimeout(60000);// 1分钟超时
        return api.issueCurrency(map).compose(ThreadTransformer.create()).lift(ResponseTransformer.create());
    }

    public Observable<PayBean> submitPayment(HashMap<String,String> map){
        ApiClient.getInstance().setTimeout(60000);// 1分钟超时
        return api.submitPayment(map).compose(ThreadTransformer.create()).lift(ResponseTransformer.create());
    }

    public Observable<MsgNetBean> getPaymentInfo(HashMap<String,String> map){
        ApiClient.getInstance().setTimeout(60000);// 1分钟超时
        return api.getPaymentInfo(map).compose(ThreadTransformer.create()).lift(ResponseTransformer.create());
    }

    public Observable<PaymentsBean> getPayments(HashMap<String,String> map){
        ApiClient.getInstance().setTimeout(60000);// 1分钟超时
        return api.getPaymentList(map).compose(ThreadTransformer.create()).lift(ResponseTransformer.create());
    }

}
