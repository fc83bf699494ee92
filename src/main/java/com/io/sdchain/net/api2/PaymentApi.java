package com.io.sdchain.net.api2;

import com.io.sdchain.net.model.BalancesBean;
import com.io.sdchain.net.model.BaseResponse;
import com.io.sdchain.net.model.MsgNetBean;
import com.io.sdchain.net.model.PayBean;
import com.io.sdchain.net.model.PaymentsBean;

import e.c.o;
import e.c.u;

import java.util.HashMap;

/**
 * Payment endpoints. Only getBalance sits under api/finance/wallet.
 */
public interface PaymentApi {

    @e.c.f(a = "api/finance/wallet/balance")
    a.a.e_2<BaseResponse<BalancesBean>> getBalance(@u HashMap<String, String> params);

    /**
     * issueCurrency, submitPayment and the trust submit calls all return PayBean.
     */
    @e.c.e_2
    @o(a = "api/pay/payment/issue_currency")
    a.a.e_2<BaseResponse<PayBean>> issueCurrency(@e.c.d_2 HashMap<String, String> params);

    @e.c.e_2
    @o(a = "api/pay/payment/trans_submit")
    a.a.e_2<BaseResponse<PayBean>> submitPayment(@e.c.d_2 HashMap<String, String> params);

    @e.c.f(a = "api/pay/payment/info")
    a.a.e_2<BaseResponse<MsgNetBean>> getPaymentInfo(@u HashMap<String, String> params);

    @e.c.f(a = "api/pay/payment/list")
    a.a.e_2<BaseResponse<PaymentsBean>> getPaymentList(@u HashMap<String, String> params);

}
