package com.io.sdchain.net.callback;

import a.a.i;

/**
 * Base observer that turns every error into an ApiError for onApiError. a_ takes a T and does
 * nothing here, so subclasses override it.
 */
public abstract class BaseObserver<T> implements i<T> {

    private a.a.b.b_2 disposable;
    private a.a.b.a_2 disposables;

    public BaseObserver(a.a.b.a_2 disposables) {
        this.disposables = disposables;
        // A null container is swapped for a private one, so the later disposables calls never hit
        // null.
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
    public void a_(T t) {

    }

    @Override
    public void a(Throwable error) {
        onApiError(ExceptionHandler.handleException(error));
        disposables.b(disposable);
    }

    @Override
    public void g_() {
        disposables.b(disposable);
        disposable.a();
        disposable = null;
    }

    public abstract void onApiError(ApiError error);
}
