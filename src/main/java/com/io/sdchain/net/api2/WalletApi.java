package com.io.sdchain.net.api2;

import com.io.sdchain.net.model.AccountBean;
import com.io.sdchain.net.model.BalancesBean;
import com.io.sdchain.net.model.BaseResponse;
import com.io.sdchain.net.model.WalletBean;
import com.io.sdchain.net.model.WalletUpdataBean;

import e.c.o;
import e.c.u;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Wallet endpoints under api/finance/wallet, relative to the base URL in ApiClient. updateStatus
 * and updateStatusWithSecret use different paths but both return WalletUpdataBean. Both password
 * change calls return BalancesBean. checkPassword here hits check_pwd, which is a different path
 * from UserApi.checkPassword.
 */
public interface WalletApi {

    //	检查钱包密码
    @e.c.f(a = "api/finance/wallet/check_pwd")
    a.a.e_2<BaseResponse<HashMap<String, String>>> checkPassword(@u HashMap<String, String> params);

    //	修改钱包状态
    @e.c.e_2
    @o(a = "api/finance/wallet/update_status")
    a.a.e_2<BaseResponse<WalletUpdataBean>> updateStatus(@e.c.d_2 HashMap<String, String> params);

    //	修改钱包状态
    @e.c.e_2
    @o(a = "api/finance/wallet/update_status_secret")
    a.a.e_2<BaseResponse<WalletUpdataBean>> updateStatusWithSecret(@e.c.d_2 HashMap<String, String> params);

    //    获取钱包列表
    @e.c.f(a = "api/finance/wallet/list")
    a.a.e_2<BaseResponse<ArrayList<WalletBean>>> getWalletList(@u HashMap<String, String> params);

    //    设置默认钱包
    @e.c.e_2
    @o(a = "api/finance/wallet/set_default")
    a.a.e_2<BaseResponse<WalletUpdataBean>> setDefaultWallet(@e.c.d_2 HashMap<String, String> params);

    //	检查钱包状态
    @e.c.f(a = "api/finance/wallet/check_status")
    a.a.e_2<BaseResponse<WalletUpdataBean>> getWalletStatus(@u HashMap<String, String> params);

    //	创建钱包
    @e.c.e_2
    @o(a = "api/finance/wallet/add")
    a.a.e_2<BaseResponse<WalletUpdataBean>> addWallet(@e.c.d_2 HashMap<String, String> params);

    //	导入钱包
    @e.c.e_2
    @o(a = "api/finance/wallet/import")
    a.a.e_2<BaseResponse<WalletUpdataBean>> importWallet(@e.c.d_2 HashMap<String, String> params);

    //    修改钱包密码
    @e.c.e_2
    @o(a = "api/finance/wallet/update_password")
    a.a.e_2<BaseResponse<BalancesBean>> updateWalletPassword(@e.c.d_2 HashMap<String, String> params);

    //    忘记钱包密码
    @e.c.e_2
    @o(a = "api/finance/wallet/forget_password")
    a.a.e_2<BaseResponse<BalancesBean>> forgetWalletPassword(@e.c.d_2 HashMap<String, String> params);

    //    获取钱包密钥
    @e.c.f(a = "api/finance/wallet/get_secret")
    a.a.e_2<BaseResponse<AccountBean>> getWalletSecret(@u HashMap<String, String> params);

    //    修改钱包名称
    @e.c.e_2
    @o(a = "api/finance/wallet/update_name")
    a.a.e_2<BaseResponse<Object>> updateWalletName(@e.c.d_2 HashMap<String, String> params);

    //    删除钱包
    @e.c.e_2
    @o(a = "api/finance/wallet/delete")
    a.a.e_2<BaseResponse<Object>> deleteWallet(@e.c.d_2 HashMap<String, String> params);


}
