package com.io.sdchain.net.api2;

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

import io.reactivex.Observable;
import retrofit2.http.Body;
import retrofit2.http.FieldMap;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.QueryMap;

import java.util.HashMap;
import java.util.List;

import okhttp3.RequestBody;

/**
 * Basic endpoints, relative to the base URL set in ApiClient. Every reply is wrapped in
 * BaseResponse, whose code and message are checked by ResponseObserver or ResponseTransformer.
 * Inputs go in as string maps, except uploadPicture, which sends a single RequestBody.
 * enableGoogleAuth and bindEmail pass encoded = false on their map annotation, unlike the other calls.
 */
public interface BasicApi {

    //    获取图形验证码
    @FormUrlEncoded
    @POST("api/basic/noauth/pic")
    Observable<BaseResponse<ImageCodeBean>> getPicCode(@FieldMap HashMap<String, String> params);

    //    上传图片
    @POST("api/basic/common/pic_upload")
    Observable<BaseResponse<List<PictureBean>>> uploadPicture(@Body RequestBody imageBody);

    //    获取手机验证码
    @FormUrlEncoded
    @POST("api/basic/noauth/phone_code")
    Observable<BaseResponse<CodeBean>> getPhoneCode(@FieldMap HashMap<String, String> params);

    //    获取邮箱验证码
    @FormUrlEncoded
    @POST("api/basic/noauth/email_code")
    Observable<BaseResponse<CodeBean>> getEmailCode(@FieldMap HashMap<String, String> params);

    //	获取GoogleAuthenticator二维码
    @GET("api/basic/gauth/code")
    Observable<BaseResponse<GoogleCodeBean>> getGoogleCode(@QueryMap HashMap<String, String> params);

    //	开启谷歌验证
    @FormUrlEncoded
    @POST("api/basic/gauth/turn_on")
    Observable<BaseResponse<Object>> enableGoogleAuth(@FieldMap(encoded = false) HashMap<String, String> params);

    //	关闭谷歌验证
    @FormUrlEncoded
    @POST("api/basic/gauth/close")
    Observable<BaseResponse<Object>> disableGoogleAuth(@FieldMap HashMap<String, String> params);

    //	修改密码
    @FormUrlEncoded
    @POST("api/basic/user/update_password")
    Observable<BaseResponse<Object>> updatePassword(@FieldMap HashMap<String, String> params);

    //	绑定手机
    @FormUrlEncoded
    @POST("api/basic/user/bind_phone")
    Observable<BaseResponse<Object>> bindPhone(@FieldMap HashMap<String, String> params);

    //	绑定邮箱
    @FormUrlEncoded
    @POST("api/basic/user/bind_email")
    Observable<BaseResponse<Object>> bindEmail(@FieldMap(encoded = false) HashMap<String, String> params);

    //    市场资讯
    @GET("api/basic/common/market")
    Observable<BaseResponse<MarketBean>> getMarket(@QueryMap HashMap<String, String> params);

    //    消息列表
    @GET("api/basic/common/news_list")
    Observable<BaseResponse<List<NewsBean>>> getNewsList(@QueryMap HashMap<String, String> params);

    //文章详情
    @GET("api/basic/common/news_detail")
    Observable<BaseResponse<InfoBean>> getNewsDetail(@QueryMap HashMap<String, String> params);

    //    检查App版本
    @GET("api/basic/noauth/check_version")
    Observable<BaseResponse<VersionBean>> checkVersion(@QueryMap HashMap<String, String> params);

    //	获取用户登录记录
    @GET("api/basic/common/login_history")
    Observable<BaseResponse<List<DeviceInfo>>> getLoginHistory(@QueryMap HashMap<String, String> params);

    //    提交意见
    @FormUrlEncoded
    @POST("api/basic/common/suggest")
    Observable<BaseResponse<PictureBean>> submitSuggestion(@FieldMap HashMap<String, String> params);

}
