/*
 * Declares the trust-line endpoints for Retrofit, each method mapping one call onto a relative
 * path. GETs put the map into the query string and POSTs put it into form fields, and replies
 * arrive as BaseResponse once something subscribes to the returned Observable.
 */
package com.io.sdchain.net.api2;

import com.io.sdchain.net.model.BaseResponse;
import com.io.sdchain.net.model.CreditGrantBean;
import com.io.sdchain.net.model.PayBean;
import com.io.sdchain.net.model.TransactionsBean;

import io.reactivex.Observable;
import retrofit2.http.FieldMap;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.QueryMap;

import java.util.HashMap;
import java.util.List;

public interface TrustApi {

    //    获取信用发布中币种列表
    @GET("api/trust/currency_list")
    Observable<BaseResponse<List<CreditGrantBean>>> getCurrencyList(@QueryMap HashMap<String, String> params);

    /**
     * Setting, cancelling and submitting a trust line all reply with PayBean.
     */
    @FormUrlEncoded
    @POST("api/trust/line")
    Observable<BaseResponse<PayBean>> setTrustLine(@FieldMap HashMap<String, String> params);

    @FormUrlEncoded
    @POST("api/trust/cancel")
    Observable<BaseResponse<PayBean>> cancelTrustLine(@FieldMap HashMap<String, String> params);

    @FormUrlEncoded
    @POST("api/trust/trans_submit")
    Observable<BaseResponse<PayBean>> submitTrustTransaction(@FieldMap HashMap<String, String> params);

    /**
     * History comes back as one TransactionsBean rather than as a list.
     */
    @GET("api/trust/history")
    Observable<BaseResponse<TransactionsBean>> getTrustHistory(@QueryMap HashMap<String, String> params);

}
