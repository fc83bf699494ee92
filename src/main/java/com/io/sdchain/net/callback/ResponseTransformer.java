/*
 * Builds an operator for Observable.lift that turns a stream of BaseResponse into a stream of its
 * data. The returned observer sits between upstream and the caller's observer: it forwards the
 * upstream disposable, emits data on "success", resets the stored user and opens login on
 * "fail_auth_check", and turns other codes into an ApiError. Error and completion are passed
 * downstream first, then the upstream disposable is disposed.
 */
package com.io.sdchain.net.callback;

import android.content.Intent;

import com.io.sdchain.base.BaseApplication;
import com.io.sdchain.net.model.BaseResponse;
import com.io.sdchain.net.model.UserBean;
import com.io.sdchain.utils.UserStore;

import io.reactivex.ObservableOperator;
import io.reactivex.Observer;
import io.reactivex.disposables.Disposable;

public class ResponseTransformer {

    public static <R> ObservableOperator<R, BaseResponse<R>> create() {
        return new ObservableOperator<R, BaseResponse<R>>() {
            @Override
            public Observer<? super BaseResponse<R>> apply(final Observer<? super R> downstream) {
                // A raw Observer, so onNext receives Object and expects every upstream item to be
                // a BaseResponse.
                return new Observer() {
                    private Disposable disposable;

                    @Override
                    public void onNext(Object t) {
                        handleResponse((BaseResponse) t);
                    }

                    @Override
                    public void onSubscribe(Disposable d) {
                        // Handing the upstream disposable down unchanged means disposing the
                        // caller's subscription cancels the request.
                        downstream.onSubscribe(d);
                        this.disposable = d;
                    }

                    public void handleResponse(BaseResponse<R> response) {
                        // Only this branch emits an item downstream, and data that is null goes on
                        // as null.
                        if ("success".equals(response.getCode())) {
                            if (response != null && response.getData() == null) {
                                downstream.onNext(null);
                            } else {
                                downstream.onNext(response.getData());
                            }
                        } else if ("fail_auth_check".equals(response.getCode())) {
                            // Same reset as ResponseObserver.navigateToLogin: the stored user
                            // keeps only its account, and the stream gets no item and no end here.
                            Intent intent = new Intent();
                            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            intent.setAction("com.io.sdchain.ui.login.LoginActivity.action");
                            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
                            UserStore store = new UserStore(BaseApplication.getInstance());
                            UserBean current = (UserBean) store.get("userBean");
                            if (null != current) {
                                UserBean clearBean = new UserBean();
                                clearBean.setAccount(current.getAccount());
                                store.put(clearBean, "userBean");
                            }
                            BaseApplication.getInstance().startActivity(intent);
                        } else {
                            try {
                                // Goes through this observer's own onError, so downstream sees the
                                // ApiError and the upstream disposable is disposed; anything
                                // thrown along that path is caught and dropped.
                                onError(new ApiError(response.getCode(), response.getMessage()));
                            } catch (Throwable e) {
                            }
                        }
                    }

                    @Override
                    public void onError(Throwable e) {
                        // downstream is notified before disposable.dispose(); the completion path
                        // keeps the same order.
                        downstream.onError(e);
                        disposable.dispose();
                    }

                    @Override
                    public void onComplete() {
                        downstream.onComplete();
                        disposable.dispose();
                    }
                };
            }
        };

    }
}
