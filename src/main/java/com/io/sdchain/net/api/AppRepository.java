/*
 * Wraps the BasicApi service in one shared repository whose methods each set a timeout on the
 * ApiClient singleton and then return the service's Observable with ThreadTransformer composed on.
 * Most methods also lift ResponseTransformer, so subscribers receive the declared payload type
 * rather than a response wrapper; the three verification-code calls skip it. The timeout lives on
 * ApiClient, not here, and every method sets it again before building its request, so the 120000
 * ms used by the two calls at the end holds only until the next 60000 ms call sets it back.
 */
package com.io.sdchain.net.api;

import io.reactivex.Observable;
import com.io.sdchain.net.api2.BasicApi;
import com.io.sdchain.net.callback.ApiClient;
import com.io.sdchain.net.callback.ResponseTransformer;
import com.io.sdchain.net.callback.ThreadTransformer;
import com.io.sdchain.net.model.BaseResponse;
import com.io.sdchain.net.model.CodeBean;
import com.io.sdchain.net.model.DeviceInfo;
import com.io.sdchain.net.model.GoogleCodeBean;
import com.io.sdchain.net.model.ImageCodeBean;
import com.io.sdchain.net.model.InfoBean;
import com.io.sdchain.net.model.MarketBean;
import com.io.sdchain.net.model.NewsBean;
import com.io.sdchain.net.model.PictureBean;
import com.io.sdchain.net.model.VersionBean;

import java.util.HashMap;
import java.util.List;

import okhttp3.RequestBody;

public class AppRepository {
    /**
     * Volatile so a thread that passes the unsynchronized null check in getInstance sees a fully
     * constructed repository, not one whose api field is still unset.
     */
    private static volatile AppRepository instance = null;
    /**
     * Service proxy created once in the constructor from BasicApi.class; every method below reads
     * it and none reassigns it.
     */
    private BasicApi api;

    public AppRepository() {
        // The timeout is set before createService, so the service is created while the shared
        // client holds 60000 ms.
        ApiClient.getInstance().setTimeout(60000);// 1分钟超时
        api = ApiClient.getInstance().createService(BasicApi.class);
    }

    public static AppRepository getInstance() {
        // Double-checked locking: the outer check skips the lock once the instance exists, and the
        // inner check stops two threads that both saw null from building two repositories.
        if (instance == null) {
            synchronized (AppRepository.class) {
                if (instance == null) {
                    instance = new AppRepository();
                }
            }
        }
        return instance;
    }

    /**
     * ResponseTransformer is not applied here, so the caller gets the whole BaseResponse wrapper
     * and must read its status itself. The same holds for getPhoneCode and getEmailCode.
     */
    public Observable<BaseResponse<ImageCodeBean>> getImageCode(HashMap<String,String> map){
        // The timeout is set when this method is called, before anything subscribes to the
        // returned Observable, and it changes the shared ApiClient for every caller.
        ApiClient.getInstance().setTimeout(60000);// 1分钟超时
        return api.getPicCode(map).compose(ThreadTransformer.create());
    }

    public Observable<BaseResponse<CodeBean>> getPhoneCode(HashMap<String,String> map){
        ApiClient.getInstance().setTimeout(60000);// 1分钟超时
        return api.getPhoneCode(map).compose(ThreadTransformer.create());
    }

    public Observable<BaseResponse<CodeBean>> getEmailCode(HashMap<String,String> map){
        ApiClient.getInstance().setTimeout(60000);// 1分钟超时
        return api.getEmailCode(map).compose(ThreadTransformer.create());
    }

    public Observable<GoogleCodeBean> getGoogleCode(HashMap<String,String> map){
        ApiClient.getInstance().setTimeout(60000);// 1分钟超时
        // lift comes after compose, so subscribers see GoogleCodeBean, the declared type, rather
        // than the wrapper that getImageCode passes through.
        return api.getGoogleCode(map).compose(ThreadTransformer.create()).lift(ResponseTransformer.create());
    }

    /**
     * The payload is typed Object, so the caller gets no typed field to read, only the emission or
     * the error.
     */
    public Observable<Object> enableGoogleAuth(HashMap<String,String> map){
        ApiClient.getInstance().setTimeout(60000);// 1分钟超时
        return api.enableGoogleAuth(map).compose(ThreadTransformer.create()).lift(ResponseTransformer.create());
    }

    public Observable<Object> disableGoogleAuth(HashMap<String,String> map){
        ApiClient.getInstance().setTimeout(60000);// 1分钟超时
        return api.disableGoogleAuth(map).compose(ThreadTransformer.create()).lift(ResponseTransformer.create());
    }

    public Observable<Object> updatePassword(HashMap<String,String> map){
        ApiClient.getInstance().setTimeout(60000);// 1分钟超时
        return api.updatePassword(map).compose(ThreadTransformer.create()).lift(ResponseTransformer.create());
    }

    public Observable<Object> bindPhone(HashMap<String,String> map){
        ApiClient.getInstance().setTimeout(60000);// 1分钟超时
        return api.bindPhone(map).compose(ThreadTransformer.create()).lift(ResponseTransformer.create());
    }

    public Observable<Object> bindEmail(HashMap<String,String> map){
        ApiClient.getInstance().setTimeout(60000);// 1分钟超时
        return api.bindEmail(map).compose(ThreadTransformer.create()).lift(ResponseTransformer.create());
    }

    public Observable<MarketBean> getMarket(HashMap<String,String> map){
        ApiClient.getInstance().setTimeout(60000);// 1分钟超时
        return api.getMarket(map).compose(ThreadTransformer.create()).lift(ResponseTransformer.create());
    }

    public Observable<List<NewsBean>> getNews(HashMap<String,String> map){
        ApiClient.getInstance().setTimeout(60000);// 1分钟超时
        return api.getNewsList(map).compose(ThreadTransformer.create()).lift(ResponseTransformer.create());
    }

    public Observable<InfoBean> getNewsDetail(HashMap<String,String> map){
        ApiClient.getInstance().setTimeout(60000);// 1分钟超时
        return api.getNewsDetail(map).compose(ThreadTransformer.create()).lift(ResponseTransformer.create());
    }

    public Observable<VersionBean> getVersion(HashMap<String,String> map){
        ApiClient.getInstance().setTimeout(60000);// 1分钟超时
        return api.checkVersion(map).compose(ThreadTransformer.create()).lift(ResponseTransformer.create());
    }

    public Observable<List<DeviceInfo>> getDevices(HashMap<String,String> map){
        ApiClient.getInstance().setTimeout(60000);// 1分钟超时
        return api.getLoginHistory(map).compose(ThreadTransformer.create()).lift(ResponseTransformer.create());
    }

    /**
     * The only method here that takes a RequestBody instead of a map; the body goes to the service
     * unchanged and the result is a list of PictureBean.
     */
    public Observable<List<PictureBean>> uploadPicture(RequestBody params){
        // Raises the shared timeout to 120000 ms, two minutes and twice the value used elsewhere;
        // it stays there until another method, here or in another repository, sets it again.
        ApiClient.getInstance().setTimeout(120000);
        return api.uploadPicture(params).compose(ThreadTransformer.create()).lift(ResponseTransformer.create());
    }

    public Observable<PictureBean> submitSuggestion(HashMap<String,String> map){
        // Also uses 120000 ms although it sends a plain map like the 60000 ms calls; its result is
        // a single PictureBean, not a list.
        ApiClient.getInstance().setTimeout(120000);
        return api.submitSuggestion(map).compose(ThreadTransformer.create()).lift(ResponseTransformer.create());
    }

}
