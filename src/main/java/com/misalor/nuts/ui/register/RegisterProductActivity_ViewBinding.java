package com.misalor.nuts.ui.register;

import android.view.View;

import androidx.annotation.CallSuper;
import androidx.annotation.UiThread;

import butterknife.Unbinder;

/**
 * RegisterProductActivity binds no views of its own; the registration screens' bindings extend
 * this one.
 */
public class RegisterProductActivity_ViewBinding implements Unbinder {
    private RegisterProductActivity target;

    @UiThread
    public RegisterProductActivity_ViewBinding(RegisterProductActivity target, View source) {
        this.target = target;
    }

    @Override
    @CallSuper
    public void unbind() {
        // Unbinding twice throws. Subclasses must call this (@CallSuper) so the target is cleared.
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        target = null;
    }
}
