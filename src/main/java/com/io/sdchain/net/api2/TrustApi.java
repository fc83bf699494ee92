package com.io.sdchain.net.api2;

import com.io.sdchain.net.model.BaseResponse;
import com.io.sdchain.net.model.CreditGrantBean;
import com.io.sdchain.net.model.PayBean;
import com.io.sdchain.net.model.TransactionsBean;

import e.c.o;
import e.c.u;

import java.util.HashMap;
import java.util.List;

/**
 * Trust endpoints under api/trust.
 */
public interface TrustApi {

    //    获取信用发布中币种列表
    @e.c.f(a = "api/trust/currency_list")
    a.a.e_2<BaseResponse<List<CreditGrantBean>>> getCurrencyList(@u HashMap<String, String> params);

    /**
     * The line, cancel and trans_submit calls share PayBean as their reply type.
     */
    @e.c.e_2
    @o(a = "api/trust/line")
    a.a.e_2<BaseResponse<PayBean>> setTrustLine(@e.c.d_2 HashMap<String, String> params);

    @e.c.e_2
    @o(a = "api/trust/cancel")
    a.a.e_2<BaseResponse<PayBean>> cancelTrustLine(@e.c.d_2 HashMap<String, String> params);

    @e.c.e_2
    @o(a = "api/trust/trans_submit")
    a.a.e_2<BaseResponse<PayBean>> submitTrustTransaction(@e.c.d_2 HashMap<String, String> params);

    /**
     * History uses TransactionsBean instead.
     */
    @e.c.f(a = "api/trust/history")
    a.a.e_2<BaseResponse<TransactionsBean>> getTrustHistory(@u HashMap<String, String> params);

}
