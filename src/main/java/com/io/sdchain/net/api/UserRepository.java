/*
 * Wraps the UserApi service for account actions: login and logout, contacts, registration,
 * password reset and checks, and the country list. Each method sets the shared ApiClient timeout
 * to 60000 ms and composes ThreadTransformer. Only login skips ResponseTransformer and returns
 * BaseResponse<UserBean>, so its caller reads the wrapper, while every other method yields the
 * unwrapped payload.
 */
package com.io.sdchain.net.api;

import io.reactivex.Observable;
import com.io.sdchain.net.api2.UserApi;
import com.io.sdchain.net.callback.ApiClient;
import com.io.sdchain.net.callback.ResponseTransformer;
import com.io.sdchain.net.callback.ThreadTransformer;
import com.io.sdchain.net.model.BaseResponse;
import com.io.sdchain.net.model.CodeBean;
import com.io.sdchain.net.model.ContactBean;
import com.io.sdchain.net.model.CountryBean;
import com.io.sdchain.net.model.UserBean;

import java.util.HashMap;
import java.util.List;

/**
 * 用户管理
 *
 * */
public class UserRepository {
    /**
     * Volatile so a thread reading instance outside the lock sees it only after construction is
     * complete.
     */
    private static volatile UserRepository instance = null;
    private UserApi api;

    public UserRepository() {
        ApiClient.getInstance().setTimeout(60000);// 1分钟超时
        api = ApiClient.getInstance().createService(UserApi.class);
    }

    public static UserRepository getInstance() {
        // The lock is taken only while no instance exists, and the null check inside it stops a
        // second thread from building another.
        if (instance == null) {
            synchronized (UserRepository.class) {
                if (instance == null) {
                    instance = new UserRepository();
                }
            }
        }
        return instance;
    }

    /**
     * The only method in this class that leaves the wrapper on, so the caller must read the
     * BaseResponse status to tell a successful login from a failed one.
     */
    public Observable<BaseResponse<UserBean>> login(HashMap<String,String> map){
        ApiClient.getInstance().setTimeout(60000);// 1分钟超时
        return api.login(map).compose(ThreadTransformer.create());
    }

    /**
     * The only method here with no input: no map is sent with the request.
     */
    public Observable<CodeBean> logout(){
        ApiClient.getInstance().setTimeout(60000);// 1分钟超时
        return api.logout().compose(ThreadTransformer.create()).lift(ResponseTransformer.create());
    }

    public Observable<List<ContactBean>> getContacts(HashMap<String,String> map){
        ApiClient.getInstance().setTimeout(60000);// 1分钟超时
        return api.getLinkList(map).compose(ThreadTransformer.create()).lift(ResponseTransformer.create());
    }

    /**
     * editContact, addContact and deleteContact each emit List<ContactBean>, the same type
     * getContacts returns.
     */
    public Observable<List<ContactBean>> editContact(HashMap<String,String> map){
        ApiClient.getInstance().setTimeout(60000);// 1分钟超时
        return api.editLink(map).compose(ThreadTransformer.create()).lift(ResponseTransformer.create());
    }

    public Observable<List<ContactBean>> addContact(HashMap<String,String> map){
        ApiClient.getInstance().setTimeout(60000);// 1分钟超时
        return api.addLink(map).compose(ThreadTransformer.create()).lift(ResponseTransformer.create());
    }

    public Observable<List<ContactBean>> deleteContact(HashMap<String,String> map){
        ApiClient.getInstance().setTimeout(60000);// 1分钟超时
        return api.deleteLink(map).compose(ThreadTransformer.create()).lift(ResponseTransformer.create());
    }

    public Observable<Object> register(HashMap<String,String> map){
        ApiClient.getInstance().setTimeout(60000);// 1分钟超时
        return api.register(map).compose(ThreadTransformer.create()).lift(ResponseTransformer.create());
    }

    public Observable<CodeBean> forgetPassword(HashMap<String,String> map){
        ApiClient.getInstance().setTimeout(60000);// 1分钟超时
        return api.forgetPassword(map).compose(ThreadTransformer.create()).lift(ResponseTransformer.create());
    }

    /**
     * Backed by getAreaList; each response emits the whole country list as one List item.
     */
    public Observable<List<CountryBean>> getCountries(HashMap<String,String> map){
        ApiClient.getInstance().setTimeout(60000);// 1分钟超时
        return api.getAreaList(map).compose(ThreadTransformer.create()).lift(ResponseTransformer.create());
    }

    /**
     * Calls UserApi.checkPassword, a different service from the one
     * WalletRepository.checkWalletPassword uses, and yields a bare CodeBean.
     */
    public Observable<CodeBean> checkPassword(HashMap<String,String> map){
        ApiClient.getInstance().setTimeout(60000);// 1分钟超时
        return api.checkPassword(map).compose(ThreadTransformer.create()).lift(ResponseTransformer.create());
    }

}
