package com.io.sdchain.net.callback;

import a.a.i;

import android.content.Intent;

import com.io.sdchain.base.BaseApplication;
import com.io.sdchain.net.model.BaseResponse;
import com.io.sdchain.net.model.UserBean;
import com.io.sdchain.utils.UserStore;

/**
 * Unwraps BaseResponse. Code "success" goes to onSuccess with data and message, "fail_auth_check"
 * opens login, and any other code becomes an ApiError.
 */
public abstract class ResponseObserver<T> implements i {

    private a.a.b.b_2 disposable;
    private a.a.b.a_2 disposables;

    public ResponseObserver(a.a.b.a_2 disposables) {
        this.disposables = disposables;
        if (this.disposables == null) {
            this.disposables = new a.a.b.a_2();
        }
    }

    @Override
    public void a(a.a.b.b_2 d) {
        disposable = d;
        disposables.a(d);
    }

    @Override
    public void a_(Object t) {
        // The cast assumes every value is a BaseResponse; anything else throws ClassCastException.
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
            navigateToLogin(response.getMessage());
        } else {
            onApiError(new ApiError(response.getCode(), response.getMessage()));
        }
    }

    @Override
    public void a(Throwable error) {
        // Errors are converted by ExceptionHandler into the same ApiError type used for server
        // codes.
        onApiError(ExceptionHandler.handleException(error));
        disposables.b(disposable);
    }

    @Override
    public void g_() {
        disposables.b(disposable);
        disposable.a();
        disposable = null;
    }

    public abstract void onSuccess(T t, String message);

    public abstract void onApiError(ApiError error);

    // Session rejected: keep only the account of the stored user and open the login screen
    public void   navigateToLogin(String message) {
        Intent intent = new Intent();
        intent.setAction("com.io.sdchain.ui.login.LoginActivity.action");
        // NEW_TASK is required when starting an activity from the application context.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // CLEAR_TASK works only together with NEW_TASK and removes the existing screens from the
        // task.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
        // Only the account is copied into a fresh UserBean, so every other stored field is
        // dropped.
        UserStore store = new UserStore(BaseApplication.getInstance());
        UserBean current = (UserBean) store.get("userBean");
        if (null != current) {
            UserBean clearBean = new UserBean();
            clearBean.setAccount(current.getAccount());
            store.save(clearBean, "userBean");
        }
        BaseApplication.getInstance().startActivity(intent);
    }
}
