package com.io.sdchain.net.api;

import a.a.e_2;
import com.io.sdchain.net.api2.WalletApi;
import com.io.sdchain.net.callback.ApiClient;
import com.io.sdchain.net.callback.ResponseTransformer;
import com.io.sdchain.net.callback.ThreadTransformer;
import com.io.sdchain.net.model.AccountBean;
import com.io.sdchain.net.model.BalancesBean;
import com.io.sdchain.net.model.BaseResponse;
import com.io.sdchain.net.model.WalletBean;
import com.io.sdchain.net.model.WalletUpdataBean;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * 钱包管理
 *
 * */
public class WalletRepository {
    /**
     * volatile so that a thread reading the field outside the lock sees a fully built instance.
     */
    private static volatile WalletRepository instance = null;
    private WalletApi api;

    /**
     * The constructor is public, so new gives a separate repository with its own api. Only
     * getInstance shares one.
     */
    public WalletRepository() {
        ApiClient.getInstance().setTimeout(60000);// 1分钟超时
        api = ApiClient.getInstance().createService(WalletApi.class);
    }

    public static WalletRepository getInstance() {
        if (instance == null) {
            synchronized (WalletRepository.class) {
                // Checked again under the lock so that concurrent first calls create a single
                // instance.
                if (instance == null) {
                    instance = new WalletRepository();
                }
            }
        }
        return instance;
    }

    /**
     * ResponseTransformer is not applied, so the caller gets the full BaseResponse wrapper. The
     * same holds for every method through resetWallet and for getBalancesDetail.
     */
    public e_2<BaseResponse<HashMap<String,String>>> getWalletConfig(HashMap<String,String> map){
        // The timeout is set on the shared ApiClient each time, because other repositories and
        // calls change the same setting.
        ApiClient.getInstance().setTimeout(60000);// 1分钟超时
        return api.checkPassword(map).a(ThreadTransformer.create());
    }

    public e_2<BaseResponse<WalletUpdataBean>> updateWallet(HashMap<String,String> map){
        ApiClient.getInstance().setTimeout(60000);// 1分钟超时
        return api.updateStatus(map).a(ThreadTransformer.create());
    }

    public e_2<BaseResponse<WalletUpdataBean>> createWallet(HashMap<String,String> map){
        ApiClient.getInstance().setTimeout(60000);// 1分钟超时
        return api.updateStatusWithSecret(map).a(ThreadTransformer.create());
    }

    public e_2<BaseResponse<ArrayList<WalletBean>>> getWalletList(HashMap<String,String> map){
        ApiClient.getInstance().setTimeout(60000);// 1分钟超时
        return api.getWalletList(map).a(ThreadTransformer.create());
    }

    public e_2<BaseResponse<WalletUpdataBean>> bindWallet(HashMap<String,String> map){
        ApiClient.getInstance().setTimeout(60000);// 1分钟超时
        return api.setDefaultWallet(map).a(ThreadTransformer.create());
    }

    public e_2<BaseResponse<WalletUpdataBean>> unbindWallet(HashMap<String,String> map){
        ApiClient.getInstance().setTimeout(60000);// 1分钟超时
        return api.getWalletStatus(map).a(ThreadTransformer.create());
    }

    public e_2<BaseResponse<WalletUpdataBean>> transferWallet(HashMap<String,String> map){
        ApiClient.getInstance().setTimeout(60000);// 1分钟超时
        return api.addWallet(map).a(ThreadTransformer.create());
    }

    public e_2<BaseResponse<WalletUpdataBean>> resetWallet(HashMap<String,String> map){
        ApiClient.getInstance().setTimeout(60000);// 1分钟超时
        return api.importWallet(map).a(ThreadTransformer.create());
    }

    /**
     * This call yields a bare BalancesBean, while getBalancesDetail below returns it still inside
     * BaseResponse.
     */
    public e_2<BalancesBean> getBalances(HashMap<String,String> map){
        ApiClient.getInstance().setTimeout(60000);// 1分钟超时
        return api.updateWalletPassword(map).a(ThreadTransformer.create()).a(ResponseTransformer.create());
    }

    public e_2<BaseResponse<BalancesBean>> getBalancesDetail(HashMap<String,String> map){
        ApiClient.getInstance().setTimeout(60000);// 1分钟超时
        return api.forgetWalletPassword(map).a(ThreadTransformer.create());
    }

    /**
     * postWalletAction, getAccount and postWalletUpdate also apply ResponseTransformer and return
     * the unwrapped type.
     */
    public e_2<Object> postWalletAction(HashMap<String,String> map){
        ApiClient.getInstance().setTimeout(60000);// 1分钟超时
        return api.updateWalletName(map).a(ThreadTransformer.create()).a(ResponseTransformer.create());
    }

    public e_2<AccountBean> getAccount(HashMap<String,String> map){
        ApiClient.getInstance().setTimeout(60000);// 1分钟超时
        return api.getWalletSecret(map).a(ThreadTransformer.create()).a(ResponseTransformer.create());
    }

    public e_2<Object> postWalletUpdate(HashMap<String,String> map){
        ApiClient.getInstance().setTimeout(60000);// 1分钟超时
        return api.deleteWallet(map).a(ThreadTransformer.create()).a(ResponseTransformer.create());
    }

}
