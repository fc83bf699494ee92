package com.io.sdchain.net.callback;

import a.a.f_2;
import a.a.i;

import android.content.Intent;

import com.io.sdchain.base.BaseApplication;
import com.io.sdchain.net.model.BaseResponse;
import com.io.sdchain.net.model.UserBean;
import com.io.sdchain.utils.UserStore;

/**
 * Unwraps BaseResponse inside the stream. Data from a "success" reply goes downstream.
 * "fail_auth_check" opens login and keeps only the stored account.
 */
public class ResponseTransformer {

    public static <R> f_2<R, BaseResponse<R>> create() {
        return new f_2<R, BaseResponse<R>>() {
            @Override
            public i<? super BaseResponse<R>> a(final i<? super R> downstream) {
                return new i() {
                    private a.a.b.b_2 disposable;

                    @Override
                    public void a_(Object t) {
                        // The cast assumes every value is a BaseResponse; anything else throws
                        // ClassCastException.
                        handleResponse((BaseResponse) t);
                    }

                    @Override
                    public void a(a.a.b.b_2 d) {
                        // Pass the handle downstream first, then keep it for the error and
                        // completion paths.
                        downstream.a(d);
                        this.disposable = d;
                    }

                    public void handleResponse(BaseResponse<R> response) {
                        if ("success".equals(response.getCode())) {
                            if (response != null && response.getData() == null) {
                                downstream.a_(null);
                            } else {
                                downstream.a_(response.getData());
                            }
                        } else if ("fail_auth_check".equals(response.getCode())) {
                            Intent intent = new Intent();
                            // NEW_TASK is needed because the start goes through the application
                            // context. With CLEAR_TASK the previous screens are removed.
                            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            intent.setAction("com.io.sdchain.ui.login.LoginActivity.action");
                            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
                            UserStore store = new UserStore(BaseApplication.getInstance());
                            UserBean current = (UserBean) store.get("userBean");
                            if (null != current) {
                                UserBean clearBean = new UserBean();
                                clearBean.setAccount(current.getAccount());
                                store.save(clearBean, "userBean");
                            }
                            BaseApplication.getInstance().startActivity(intent);
                        } else {
                            try {
                                a(new ApiError(response.getCode(), response.getMessage()));
                            } catch (Throwable e) {
                            }
                        }
                    }

                    @Override
                    public void a(Throwable e) {
                        // downstream is notified before disposable.a(); the completion path keeps
                        // the same order.
                        downstream.a(e);
                        disposable.a();
                    }

                    @Override
                    public void g_() {
                        downstream.g_();
                        disposable.a();
                    }
                };
            }
        };

    }
}
