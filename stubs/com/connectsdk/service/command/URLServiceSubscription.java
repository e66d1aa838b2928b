package com.connectsdk.service.command;

/** Stand-in for the TV maker's Connect SDK (not served by any registry): only what the project calls. */
public class URLServiceSubscription<T> extends ServiceCommand<T> implements ServiceSubscription<T> {
    private final Runnable mOnUnsubscribe;

    /** onUnsubscribe ends the subscription at the TV. */
    public URLServiceSubscription(String target, Runnable onUnsubscribe) {
        super(target);
        mOnUnsubscribe = onUnsubscribe;
    }

    @Override
    public void unsubscribe() {
        mOnUnsubscribe.run();
    }
}
