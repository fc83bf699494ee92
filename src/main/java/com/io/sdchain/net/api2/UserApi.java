/*
 * Declares the account endpoints for Retrofit: login, logout, registration, password recovery and
 * checks, the country list and the saved contact addresses. Paths are split between the noauth and
 * user prefixes under api/basic. Each method returns a cold Observable of BaseResponse, whose code
 * ResponseObserver or ResponseTransformer turns into success, a login redirect or an ApiError.
 */
package com.io.sdchain.net.api2;

import com.io.sdchain.net.model.BaseResponse;
import com.io.sdchain.net.model.CodeBean;
import com.io.sdchain.net.model.ContactBean;
import com.io.sdchain.net.model.CountryBean;
import com.io.sdchain.net.model.UserBean;

import io.reactivex.Observable;
import retrofit2.http.FieldMap;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.QueryMap;

import java.util.HashMap;
import java.util.List;

/**
 * logout takes no parameters and has no FormUrlEncoded annotation, so it posts without form
 * fields. The edit, add and delete link calls reply with a List of ContactBean, the same type
 * getLinkList returns.
 */
public interface  UserApi {

    //	登录
    @FormUrlEncoded
    @POST("api/basic/noauth/login")
    Observable<BaseResponse<UserBean>> login(@FieldMap HashMap<String, String> params);

    //    退出登录
    @POST("api/basic/user/logout")
    Observable<BaseResponse<CodeBean>> logout();

    //	获取常用地址列表
    @GET("api/basic/user/link_list")
    Observable<BaseResponse<List<ContactBean>>> getLinkList(@QueryMap HashMap<String, String> params);

    //	编辑联系地址
    @FormUrlEncoded
    @POST("api/basic/user/edit_link")
    Observable<BaseResponse<List<ContactBean>>> editLink(@FieldMap HashMap<String, String> params);

    //	添加联系地址
    @FormUrlEncoded
    @POST("api/basic/user/add_link")
    Observable<BaseResponse<List<ContactBean>>> addLink(@FieldMap HashMap<String, String> params);

    //	删除联系地址
    @FormUrlEncoded
    @POST("api/basic/user/delete_link")
    Observable<BaseResponse<List<ContactBean>>> deleteLink(@FieldMap HashMap<String, String> params);

    //    注册
    @FormUrlEncoded
    @POST("api/basic/noauth/regist")
    Observable<BaseResponse<Object>> register(@FieldMap HashMap<String, String> params);

    //    忘记密码
    @FormUrlEncoded
    @POST("api/basic/noauth/forget_password")
    Observable<BaseResponse<CodeBean>> forgetPassword(@FieldMap HashMap<String, String> params);

    //	用户登录密码核对验证
    @FormUrlEncoded
    @POST("api/basic/user/check_password")
    Observable<BaseResponse<CodeBean>> checkPassword(@FieldMap HashMap<String, String> params);

    //    获取国家列表
    @GET("api/basic/noauth/area_list")
    Observable<BaseResponse<List<CountryBean>>> getAreaList(@QueryMap HashMap<String, String> params);

}
