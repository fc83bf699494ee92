package com.io.sdchain.net.api2;

import com.io.sdchain.net.model.BaseResponse;
import com.io.sdchain.net.model.CodeBean;
import com.io.sdchain.net.model.ContactBean;
import com.io.sdchain.net.model.CountryBean;
import com.io.sdchain.net.model.UserBean;

import e.c.o;
import e.c.u;

import java.util.HashMap;
import java.util.List;

/**
 * User endpoints. login, register, forgetPassword and getAreaList use the noauth path. logout
 * takes no parameters. The three link edit calls each return a ContactBean list. checkPassword
 * posts to api/basic/user, not to the wallet path.
 */
public interface  UserApi {

    //	登录
    @e.c.e_2
    @o(a = "api/basic/noauth/login")
    a.a.e_2<BaseResponse<UserBean>> login(@e.c.d_2 HashMap<String, String> params);

    //    退出登录
    @o(a = "api/basic/user/logout")
    a.a.e_2<BaseResponse<CodeBean>> logout();

    //	获取常用地址列表
    @e.c.f(a = "api/basic/user/link_list")
    a.a.e_2<BaseResponse<List<ContactBean>>> getLinkList(@u HashMap<String, String> params);

    //	编辑联系地址
    @e.c.e_2
    @o(a = "api/basic/user/edit_link")
    a.a.e_2<BaseResponse<List<ContactBean>>> editLink(@e.c.d_2 HashMap<String, String> params);

    //	添加联系地址
    @e.c.e_2
    @o(a = "api/basic/user/add_link")
    a.a.e_2<BaseResponse<List<ContactBean>>> addLink(@e.c.d_2 HashMap<String, String> params);

    //	删除联系地址
    @e.c.e_2
    @o(a = "api/basic/user/delete_link")
    a.a.e_2<BaseResponse<List<ContactBean>>> deleteLink(@e.c.d_2 HashMap<String, String> params);

    //    注册
    @e.c.e_2
    @o(a = "api/basic/noauth/regist")
    a.a.e_2<BaseResponse<Object>> register(@e.c.d_2 HashMap<String, String> params);

    //    忘记密码
    @e.c.e_2
    @o(a = "api/basic/noauth/forget_password")
    a.a.e_2<BaseResponse<CodeBean>> forgetPassword(@e.c.d_2 HashMap<String, String> params);

    //	用户登录密码核对验证
    @e.c.e_2
    @o(a = "api/basic/user/check_password")
    a.a.e_2<BaseResponse<CodeBean>> checkPassword(@e.c.d_2 HashMap<String, String> params);

    //    获取国家列表
    @e.c.f(a = "api/basic/noauth/area_list")
    a.a.e_2<BaseResponse<List<CountryBean>>> getAreaList(@u HashMap<String, String> params);

}
