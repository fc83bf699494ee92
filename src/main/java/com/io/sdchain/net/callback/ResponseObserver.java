/*
 * Subscribes to API calls and unwraps BaseResponse by its code string: "success" hands data and
 * message to onSuccess, "fail_auth_check" resets the stored user and opens the login screen, and
 * any other code reaches onApiError as an ApiError. Transport errors are mapped by
 * ExceptionHandler into the same onApiError. Each subscription is kept in a CompositeDisposable
 * from onSubscribe until it errors or completes.
 */
package com.io.sdchain.net.callback;

import android.content.Intent;

import com.io.sdchain.base.BaseApplication;
import com.io.sdchain.net.model.BaseResponse;
import com.io.sdchain.net.model.UserBean;
import com.io.sdchain.utils.UserStore;

import io.reactivex.Observer;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.disposables.Disposable;

/**
 * Implements the raw Observer, so onNext gets an Object and the upstream must emit BaseResponse
 * items for the cast to hold.
 */
public abstract class ResponseObserver<T> implements Observer {

    private Disposable disposable;
    private CompositeDisposable disposables;

    public ResponseObserver(CompositeDisposable disposables) {
        this.disposables = disposables;
        // Without a shared container a private one is made, so the callbacks always have one to
        // use; passing a shared one lets its owner dispose every pending call at once.
        if (this.disposables == null) {
            this.disposables = new CompositeDisposable();
        }
    }

    @Override
    public void onSubscribe(Disposable d) {
        disposable = d;
        disposables.add(d);
    }

    @Override
    public void onNext(Object t) {
        handleResponse((BaseResponse) t);
    }

    public void handleResponse(BaseResponse<T> response) {
        if ("success".equals(response.getCode())) {
            if (response != null && response.getData() == null) {
                onSuccess(null, response.getMessage());
            } else {
                onSuccess(response.getData(), response.getMessage());
            }
        } else if ("fail_auth_check".equals(response.getCode())) {
            // Neither onSuccess nor onApiError is called on this path.
            navigateToLogin(response.getMessage());
        } else {
            onApiError(new ApiError(response.getCode(), response.getMessage()));
        }
    }

    @Override
    public void onError(Throwable error) {
        onApiError(ExceptionHandler.handleException(error));
        disposables.remove(disposable);
    }

    @Override
    public void onComplete() {
        disposables.remove(disposable);
        disposable.dispose();
        disposable = null;
    }

    public abstract void onSuccess(T t, String message);

    public abstract void onApiError(ApiError error);

    // Session rejected: keep only the account of the stored user and open the login screen
    public void   navigateToLogin(String message) {
        Intent intent = new Intent();
        intent.setAction("com.io.sdchain.ui.login.LoginActivity.action");
        // NEW_TASK lets the application context start an activity, and CLEAR_TASK drops the
        // screens already in the task.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
        UserStore store = new UserStore(BaseApplication.getInstance());
        UserBean current = (UserBean) store.get("userBean");
        if (null != current) {
            UserBean clearBean = new UserBean();
            clearBean.setAccount(current.getAccount());
            store.put(clearBean, "userBean");
        }
        BaseApplication.getInstance().startActivity(intent);
    }
}
