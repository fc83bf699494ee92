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

import e.c.o;
import e.c.u;

import java.util.HashMap;
import java.util.List;

import okhttp3.ab;

/**
 * Basic endpoints, relative to the base URL set in ApiClient. Every reply is wrapped in
 * BaseResponse, whose code and message are checked by ResponseObserver or ResponseTransformer.
 * Inputs go in as string maps, except uploadPicture, which sends a single ab body.
 * enableGoogleAuth and bindEmail pass a = false on their map annotation, unlike the other calls.
 */
public interface BasicApi {

    //    获取图形验证码
    @e.c.e_2
    @o(a = "api/basic/noauth/pic")
    a.a.e_2<BaseResponse<ImageCodeBean>> getPicCode(@e.c.d_2 HashMap<String, String> params);

    //    上传图片
    @o(a = "api/basic/common/pic_upload")
    a.a.e_2<BaseResponse<List<PictureBean>>> uploadPicture(@e.c.a_2 ab imageBody);

    //    获取手机验证码
    @e.c.e_2
    @o(a = "api/basic/noauth/phone_code")
    a.a.e_2<BaseResponse<CodeBean>> getPhoneCode(@e.c.d_2 HashMap<String, String> params);

    //    获取邮箱验证码
    @e.c.e_2
    @o(a = "api/basic/noauth/email_code")
    a.a.e_2<BaseResponse<CodeBean>> getEmailCode(@e.c.d_2 HashMap<String, String> params);

    //	获取GoogleAuthenticator二维码
    @e.c.f(a = "api/basic/gauth/code")
    a.a.e_2<BaseResponse<GoogleCodeBean>> getGoogleCode(@u HashMap<String, String> params);

    //	开启谷歌验证
    @e.c.e_2
    @o(a = "api/basic/gauth/turn_on")
    a.a.e_2<BaseResponse<Object>> enableGoogleAuth(@e.c.d_2(a = false) HashMap<String, String> params);

    //	关闭谷歌验证
    @e.c.e_2
    @o(a = "api/basic/gauth/close")
    a.a.e_2<BaseResponse<Object>> disableGoogleAuth(@e.c.d_2 HashMap<String, String> params);

    //	修改密码
    @e.c.e_2
    @o(a = "api/basic/user/update_password")
    a.a.e_2<BaseResponse<Object>> updatePassword(@e.c.d_2 HashMap<String, String> params);

    //	绑定手机
    @e.c.e_2
    @o(a = "api/basic/user/bind_phone")
    a.a.e_2<BaseResponse<Object>> bindPhone(@e.c.d_2 HashMap<String, String> params);

    //	绑定邮箱
    @e.c.e_2
    @o(a = "api/basic/user/bind_email")
    a.a.e_2<BaseResponse<Object>> bindEmail(@e.c.d_2(a = false) HashMap<String, String> params);

    //    市场资讯
    @e.c.f(a = "api/basic/common/market")
    a.a.e_2<BaseResponse<MarketBean>> getMarket(@u HashMap<String, String> params);

    //    消息列表
    @e.c.f(a = "api/basic/common/news_list")
    a.a.e_2<BaseResponse<List<NewsBean>>> getNewsList(@u HashMap<String, String> params);

    //文章详情
    @e.c.f(a = "api/basic/common/news_detail")
    a.a.e_2<BaseResponse<InfoBean>> getNewsDetail(@u HashMap<String, String> params);

    //    检查App版本
    @e.c.f(a = "api/basic/noauth/check_version")
    a.a.e_2<BaseResponse<VersionBean>> checkVersion(@u HashMap<String, String> params);

    //	获取用户登录记录
    @e.c.f(a = "api/basic/common/login_history")
    a.a.e_2<BaseResponse<List<DeviceInfo>>> getLoginHistory(@u HashMap<String, String> params);

    //    提交意见
    @e.c.e_2
    @o(a = "api/basic/common/suggest")
    a.a.e_2<BaseResponse<PictureBean>> submitSuggestion(@e.c.d_2 HashMap<String, String> params);

}
