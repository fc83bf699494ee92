/*
 * Declares the payment and balance endpoints for Retrofit: GETs carry the map as query parameters,
 * POSTs send it as form fields, and every reply is wrapped in BaseResponse for ResponseObserver or
 * ResponseTransformer to check.
 */
package com.io.sdchain.net.api2;

import com.io.sdchain.net.model.BalancesBean;
import com.io.sdchain.net.model.BaseResponse;
import com.io.sdchain.net.model.MsgNetBean;
import com.io.sdchain.net.model.PayBean;
import com.io.sdchain.net.model.PaymentsBean;

import io.reactivex.Observable;
import retrofit2.http.FieldMap;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.QueryMap;

import java.util.HashMap;

public interface PaymentApi {

    /**
     * Sits under the finance wallet path, unlike the other calls here, which use pay/payment.
     */
    @GET("api/finance/wallet/balance")
    Observable<BaseResponse<BalancesBean>> getBalance(@QueryMap HashMap<String, String> params);

    /**
     * Both form posts in this interface reply with PayBean.
     */
    @FormUrlEncoded
    @POST("api/pay/payment/issue_currency")
    Observable<BaseResponse<PayBean>> issueCurrency(@FieldMap HashMap<String, String> params);

    @FormUrlEncoded
    @POST("api/pay/payment/trans_submit")
    Observable<BaseResponse<PayBean>> submitPayment(@FieldMap HashMap<String, String> params);

    @GET("api/pay/payment/info")
    Observable<BaseResponse<MsgNetBean>> getPaymentInfo(@QueryMap HashMap<String, String> params);

    @GET("api/pay/payment/list")
    Observable<BaseResponse<PaymentsBean>> getPaymentList(@QueryMap HashMap<String, String> params);

}
