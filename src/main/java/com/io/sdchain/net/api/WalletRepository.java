/*
 * Wraps the WalletApi service for creating, importing, listing and managing wallets and their
 * status, passwords, names and secrets. Every method sets the shared ApiClient timeout to 60000 ms
 * and composes ThreadTransformer. The methods split on whether ResponseTransformer is lifted, and
 * that decides whether the caller gets the BaseResponse wrapper or the bare payload. Moving a call
 * from one group to the other changes both its return type and where the caller checks the status.
 */
package com.io.sdchain.net.api;

import io.reactivex.Observable;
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
     * Volatile so the unlocked read in getInstance sees a repository only after its constructor
     * has finished.
     */
    private static volatile WalletRepository instance = null;
    private WalletApi api;

    public WalletRepository() {
        ApiClient.getInstance().setTimeout(60000);// 1分钟超时
        api = ApiClient.getInstance().createService(WalletApi.class);
    }

    public static WalletRepository getInstance() {
        // Double-checked locking: once created, the instance is returned without locking, and the
        // inner check prevents duplicate construction by threads racing on the first call.
        if (instance == null) {
            synchronized (WalletRepository.class) {
                if (instance == null) {
                    instance = new WalletRepository();
                }
            }
        }
        return instance;
    }

    /**
     * ResponseTransformer is not applied, so the caller gets the full BaseResponse wrapper. The
     * same holds for every method through importWallet and for forgetWalletPassword.
     */
    public Observable<BaseResponse<HashMap<String,String>>> checkWalletPassword(HashMap<String,String> map){
        ApiClient.getInstance().setTimeout(60000);// 1分钟超时
        // Goes to WalletApi.checkPassword, not the UserApi endpoint of the same name; the payload
        // is a String map, so fields are read by key rather than through a bean.
        return api.checkPassword(map).compose(ThreadTransformer.create());
    }

    public Observable<BaseResponse<WalletUpdataBean>> updateWalletStatus(HashMap<String,String> map){
        ApiClient.getInstance().setTimeout(60000);// 1分钟超时
        return api.updateStatus(map).compose(ThreadTransformer.create());
    }

    /**
     * Same result type as updateWalletStatus but a separate endpoint, updateStatusWithSecret; the
     * caller's map is passed through unchanged.
     */
    public Observable<BaseResponse<WalletUpdataBean>> updateWalletStatusWithSecret(HashMap<String,String> map){
        ApiClient.getInstance().setTimeout(60000);// 1分钟超时
        return api.updateStatusWithSecret(map).compose(ThreadTransformer.create());
    }

    /**
     * The ArrayList sits inside the wrapper, so the caller unwraps the BaseResponse before
     * iterating over the wallets.
     */
    public Observable<BaseResponse<ArrayList<WalletBean>>> getWalletList(HashMap<String,String> map){
        ApiClient.getInstance().setTimeout(60000);// 1分钟超时
        return api.getWalletList(map).compose(ThreadTransformer.create());
    }

    /**
     * setDefaultWallet, getWalletStatus, addWallet and importWallet share WalletUpdataBean with
     * the two status updates, so one response handler can read all of them.
     */
    public Observable<BaseResponse<WalletUpdataBean>> setDefaultWallet(HashMap<String,String> map){
        ApiClient.getInstance().setTimeout(60000);// 1分钟超时
        return api.setDefaultWallet(map).compose(ThreadTransformer.create());
    }

    public Observable<BaseResponse<WalletUpdataBean>> getWalletStatus(HashMap<String,String> map){
        ApiClient.getInstance().setTimeout(60000);// 1分钟超时
        return api.getWalletStatus(map).compose(ThreadTransformer.create());
    }

    public Observable<BaseResponse<WalletUpdataBean>> addWallet(HashMap<String,String> map){
        ApiClient.getInstance().setTimeout(60000);// 1分钟超时
        return api.addWallet(map).compose(ThreadTransformer.create());
    }

    public Observable<BaseResponse<WalletUpdataBean>> importWallet(HashMap<String,String> map){
        ApiClient.getInstance().setTimeout(60000);// 1分钟超时
        return api.importWallet(map).compose(ThreadTransformer.create());
    }

    /**
     * This call yields a bare BalancesBean, while forgetWalletPassword below returns it still inside
     * BaseResponse.
     */
    public Observable<BalancesBean> updateWalletPassword(HashMap<String,String> map){
        ApiClient.getInstance().setTimeout(60000);// 1分钟超时
        return api.updateWalletPassword(map).compose(ThreadTransformer.create()).lift(ResponseTransformer.create());
    }

    public Observable<BaseResponse<BalancesBean>> forgetWalletPassword(HashMap<String,String> map){
        ApiClient.getInstance().setTimeout(60000);// 1分钟超时
        return api.forgetWalletPassword(map).compose(ThreadTransformer.create());
    }

    /**
     * updateWalletName, getWalletSecret and deleteWallet also apply ResponseTransformer and return
     * the unwrapped type.
     */
    public Observable<Object> updateWalletName(HashMap<String,String> map){
        ApiClient.getInstance().setTimeout(60000);// 1分钟超时
        return api.updateWalletName(map).compose(ThreadTransformer.create()).lift(ResponseTransformer.create());
    }

    /**
     * Unwraps to AccountBean; the map is sent to getWalletSecret unchanged.
     */
    public Observable<AccountBean> getWalletSecret(HashMap<String,String> map){
        ApiClient.getInstance().setTimeout(60000);// 1分钟超时
        return api.getWalletSecret(map).compose(ThreadTransformer.create()).lift(ResponseTransformer.create());
    }

    /**
     * Like updateWalletName, this yields Object, so the caller has no typed field to read and acts
     * only on the emission or the error.
     */
    public Observable<Object> deleteWallet(HashMap<String,String> map){
        ApiClient.getInstance().setTimeout(60000);// 1分钟超时
        return api.deleteWallet(map).compose(ThreadTransformer.create()).lift(ResponseTransformer.create());
    }

}
