package com.io.sdchain.net.api2;

import com.io.sdchain.net.model.BaseResponse;
import com.io.sdchain.net.model.CreditBean;
import com.io.sdchain.net.model.Historical2Beans;
import com.io.sdchain.net.model.MarketListBean;
import com.io.sdchain.net.model.OrderBeans;
import com.io.sdchain.net.model.PayBean;

import e.c.o;
import e.c.u;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Order endpoints under api/order. submitOrder and submitTransaction use different paths but both
 * return PayBean. getOrderHistory uses the history_list2 path with the Historical2Beans model.
 */
public interface OrderApi {

    //    获取币种列表
    @e.c.f(a = "api/order/all_currency_list")
    a.a.e_2<BaseResponse<ArrayList<CreditBean>>> getAllCurrencyList(@u HashMap<String, String> params);

    //    提交订单
    @e.c.e_2
    @o(a = "api/order/submit")
    a.a.e_2<BaseResponse<PayBean>> submitOrder(@e.c.d_2 HashMap<String, String> params);

    //    通用提交订单
    @e.c.e_2
    @o(a = "api/order/trans_submit")
    a.a.e_2<BaseResponse<PayBean>> submitTransaction(@e.c.d_2 HashMap<String, String> params);

    //    正在操作订单
    @e.c.f(a = "api/order/list")
    a.a.e_2<BaseResponse<OrderBeans>> getOrderList(@u HashMap<String, String> params);

    //    历史订单
    @e.c.f(a = "api/order/history_list2")
    a.a.e_2<BaseResponse<Historical2Beans>> getOrderHistory(@u HashMap<String, String> params);

    //    取消订单
    @e.c.e_2
    @o(a = "api/order/cancel")
    a.a.e_2<BaseResponse<PayBean>> cancelOrder(@e.c.d_2 HashMap<String, String> params);

    //    币币-行情列表
    @e.c.f(a = "api/order/market_list")
    a.a.e_2<BaseResponse<List<MarketListBean>>> getMarketList(@u HashMap<String, String> params);

}
