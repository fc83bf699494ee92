package com.io.sdchain.net.callback;

import io.reactivex.Observer;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.disposables.Disposable;

/**
 * Base observer that turns every error into an ApiError for onApiError. onNext takes a T and
 * passes it to onSuccess, which does nothing here, so subclasses override either of them.
 */
public abstract class BaseObserver<T> implements Observer<T> {

    private Disposable disposable;
    private CompositeDisposable disposables;

    public BaseObserver(CompositeDisposable disposables) {
        this.disposables = disposables;
        // A null container is swapped for a private one, so the later disposables calls never hit
        // null.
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
    public void onNext(T t) {
        onSuccess(t);
    }

    public void onSuccess(T t) {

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

    public abstract void onApiError(ApiError error);
}
