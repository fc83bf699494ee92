/*
 * Declares the order endpoints as a Retrofit service, which ApiClient.createService turns into an
 * object whose methods build requests on the base URL it holds. Reads use GET with the map sent as
 * query parameters, while changes use form-encoded POST with the map as fields. Each call returns
 * a cold Observable of BaseResponse, so no request goes out until something subscribes.
 */
package com.io.sdchain.net.api2;

import com.io.sdchain.net.model.BaseResponse;
import com.io.sdchain.net.model.CreditBean;
import com.io.sdchain.net.model.Historical2Beans;
import com.io.sdchain.net.model.MarketListBean;
import com.io.sdchain.net.model.OrderBeans;
import com.io.sdchain.net.model.PayBean;

import io.reactivex.Observable;
import retrofit2.http.FieldMap;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.QueryMap;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * The three POSTs that submit, submit generically or cancel an order all reply with PayBean, and
 * getOrderHistory targets history_list2 and expects Historical2Beans.
 */
public interface OrderApi {

    //    获取币种列表
    @GET("api/order/all_currency_list")
    Observable<BaseResponse<ArrayList<CreditBean>>> getAllCurrencyList(@QueryMap HashMap<String, String> params);

    //    提交订单
    @FormUrlEncoded
    @POST("api/order/submit")
    Observable<BaseResponse<PayBean>> submitOrder(@FieldMap HashMap<String, String> params);

    //    通用提交订单
    @FormUrlEncoded
    @POST("api/order/trans_submit")
    Observable<BaseResponse<PayBean>> submitTransaction(@FieldMap HashMap<String, String> params);

    //    正在操作订单
    @GET("api/order/list")
    Observable<BaseResponse<OrderBeans>> getOrderList(@QueryMap HashMap<String, String> params);

    //    历史订单
    @GET("api/order/history_list2")
    Observable<BaseResponse<Historical2Beans>> getOrderHistory(@QueryMap HashMap<String, String> params);

    //    取消订单
    @FormUrlEncoded
    @POST("api/order/cancel")
    Observable<BaseResponse<PayBean>> cancelOrder(@FieldMap HashMap<String, String> params);

    //    币币-行情列表
    @GET("api/order/market_list")
    Observable<BaseResponse<List<MarketListBean>>> getMarketList(@QueryMap HashMap<String, String> params);

}
