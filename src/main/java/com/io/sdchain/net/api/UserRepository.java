package com.io.sdchain.net.api;

import a.a.e_2;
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
     * volatile so that a thread reading the field outside the lock sees a fully built instance.
     */
    private static volatile UserRepository instance = null;
    private UserApi api;

    /**
     * The constructor is public, so getInstance is the only path that shares one repository.
     */
    public UserRepository() {
        ApiClient.getInstance().setTimeout(60000);// 1分钟超时
        api = ApiClient.getInstance().createService(UserApi.class);
    }

    public static UserRepository getInstance() {
        if (instance == null) {
            synchronized (UserRepository.class) {
                // Checked again under the lock so that concurrent first calls create one instance.
                if (instance == null) {
                    instance = new UserRepository();
                }
            }
        }
        return instance;
    }

    /**
     * This is the only method here without ResponseTransformer, so the caller gets the whole
     * BaseResponse<UserBean> and reads its status itself.
     */
    public e_2<BaseResponse<UserBean>> getUserInfo(HashMap<String,String> map){
        // The timeout is set on the shared ApiClient each time, because any earlier call may have
        // changed it.
        ApiClient.getInstance().setTimeout(60000);// 1分钟超时
        return api.login(map).a(ThreadTransformer.create());
    }

    /**
     * This is the one call in these repositories that takes no parameter map.
     */
    public e_2<CodeBean> getDefaultCode(){
        ApiClient.getInstance().setTimeout(60000);// 1分钟超时
        return api.logout().a(ThreadTransformer.create()).a(ResponseTransformer.create());
    }

    public e_2<List<ContactBean>> getContacts(HashMap<String,String> map){
        ApiClient.getInstance().setTimeout(60000);// 1分钟超时
        return api.getLinkList(map).a(ThreadTransformer.create()).a(ResponseTransformer.create());
    }

    public e_2<List<ContactBean>> syncContacts(HashMap<String,String> map){
        ApiClient.getInstance().setTimeout(60000);// 1分钟超时
        return api.editLink(map).a(ThreadTransformer.create()).a(ResponseTransformer.create());
    }

    public e_2<List<ContactBean>> getContactList(HashMap<String,String> map){
        ApiClient.getInstance().setTimeout(60000);// 1分钟超时
        return api.addLink(map).a(ThreadTransformer.create()).a(ResponseTransformer.create());
    }

    public e_2<List<ContactBean>> searchContacts(HashMap<String,String> map){
        ApiClient.getInstance().setTimeout(60000);// 1分钟超时
        return api.deleteLink(map).a(ThreadTransformer.create()).a(ResponseTransformer.create());
    }

    /**
     * The Object result only carries completion or error, since no bean type is declared.
     */
    public e_2<Object> logout(HashMap<String,String> map){
        ApiClient.getInstance().setTimeout(60000);// 1分钟超时
        return api.register(map).a(ThreadTransformer.create()).a(ResponseTransformer.create());
    }

    public e_2<CodeBean> getCaptcha(HashMap<String,String> map){
        ApiClient.getInstance().setTimeout(60000);// 1分钟超时
        return api.forgetPassword(map).a(ThreadTransformer.create()).a(ResponseTransformer.create());
    }

    public e_2<List<CountryBean>> getCountries(HashMap<String,String> map){
        ApiClient.getInstance().setTimeout(60000);// 1分钟超时
        return api.getAreaList(map).a(ThreadTransformer.create()).a(ResponseTransformer.create());
    }

    public e_2<CodeBean> getAreaCode(HashMap<String,String> map){
        ApiClient.getInstance().setTimeout(60000);// 1分钟超时
        return api.checkPassword(map).a(ThreadTransformer.create()).a(ResponseTransformer.create());
    }

}
