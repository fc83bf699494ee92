/*
 * Declares the wallet endpoints under the finance path for Retrofit: listing, creating, importing,
 * renaming, deleting and choosing the default wallet, plus the wallet password, secret and status
 * calls. GETs pass the map as query parameters and POSTs as url-encoded form fields. Each call
 * yields a cold Observable of BaseResponse that sends nothing until subscribed, and the data type
 * differs from call to call, so a caller must read the type each method declares.
 */
package com.io.sdchain.net.api2;

import com.io.sdchain.net.model.AccountBean;
import com.io.sdchain.net.model.BalancesBean;
import com.io.sdchain.net.model.BaseResponse;
import com.io.sdchain.net.model.WalletBean;
import com.io.sdchain.net.model.WalletUpdataBean;

import io.reactivex.Observable;
import retrofit2.http.FieldMap;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.QueryMap;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * checkPassword's data is a plain HashMap of strings rather than a model class. updateStatus and
 * updateStatusWithSecret carry the same comment but post to different paths, update_status and
 * update_status_secret. Both password calls reply with BalancesBean, while renaming and deleting
 * reply with a bare Object.
 */
public interface WalletApi {

    //	检查钱包密码
    @GET("api/finance/wallet/check_pwd")
    Observable<BaseResponse<HashMap<String, String>>> checkPassword(@QueryMap HashMap<String, String> params);

    //	修改钱包状态
    @FormUrlEncoded
    @POST("api/finance/wallet/update_status")
    Observable<BaseResponse<WalletUpdataBean>> updateStatus(@FieldMap HashMap<String, String> params);

    //	修改钱包状态
    @FormUrlEncoded
    @POST("api/finance/wallet/update_status_secret")
    Observable<BaseResponse<WalletUpdataBean>> updateStatusWithSecret(@FieldMap HashMap<String, String> params);

    //    获取钱包列表
    @GET("api/finance/wallet/list")
    Observable<BaseResponse<ArrayList<WalletBean>>> getWalletList(@QueryMap HashMap<String, String> params);

    //    设置默认钱包
    @FormUrlEncoded
    @POST("api/finance/wallet/set_default")
    Observable<BaseResponse<WalletUpdataBean>> setDefaultWallet(@FieldMap HashMap<String, String> params);

    //	检查钱包状态
    @GET("api/finance/wallet/check_status")
    Observable<BaseResponse<WalletUpdataBean>> getWalletStatus(@QueryMap HashMap<String, String> params);

    //	创建钱包
    @FormUrlEncoded
    @POST("api/finance/wallet/add")
    Observable<BaseResponse<WalletUpdataBean>> addWallet(@FieldMap HashMap<String, String> params);

    //	导入钱包
    @FormUrlEncoded
    @POST("api/finance/wallet/import")
    Observable<BaseResponse<WalletUpdataBean>> importWallet(@FieldMap HashMap<String, String> params);

    //    修改钱包密码
    @FormUrlEncoded
    @POST("api/finance/wallet/update_password")
    Observable<BaseResponse<BalancesBean>> updateWalletPassword(@FieldMap HashMap<String, String> params);

    //    忘记钱包密码
    @FormUrlEncoded
    @POST("api/finance/wallet/forget_password")
    Observable<BaseResponse<BalancesBean>> forgetWalletPassword(@FieldMap HashMap<String, String> params);

    //    获取钱包密钥
    @GET("api/finance/wallet/get_secret")
    Observable<BaseResponse<AccountBean>> getWalletSecret(@QueryMap HashMap<String, String> params);

    //    修改钱包名称
    @FormUrlEncoded
    @POST("api/finance/wallet/update_name")
    Observable<BaseResponse<Object>> updateWalletName(@FieldMap HashMap<String, String> params);

    //    删除钱包
    @FormUrlEncoded
    @POST("api/finance/wallet/delete")
    Observable<BaseResponse<Object>> deleteWallet(@FieldMap HashMap<String, String> params);


}
