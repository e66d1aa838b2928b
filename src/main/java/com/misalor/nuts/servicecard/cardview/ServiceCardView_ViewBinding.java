package com.misalor.nuts.servicecard.cardview;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.misalor.nuts.R;

public class ServiceCardView_ViewBinding implements Unbinder {
    private ServiceCardView target;

    @UiThread
    public ServiceCardView_ViewBinding(ServiceCardView target) {
        this(target, target);
    }

    @UiThread
    public ServiceCardView_ViewBinding(ServiceCardView target, View source) {
        this.target = target;

        // Each lookup throws if the id is missing or has the wrong type. The quoted field name
        // only feeds that error message.
        target.title = Utils.findRequiredViewAsType(source, R.id.title, "field 'title'", TextView.class);
        target.message = Utils.findRequiredViewAsType(source, R.id.message, "field 'message'", TextView.class);
        target.imageView = Utils.findRequiredViewAsType(source, R.id.image, "field 'imageView'", ImageView.class);
        target.bgImageView = Utils.findRequiredViewAsType(source, R.id.background_image, "field 'bgImageView'", ImageView.class);
    }

    @Override
    @CallSuper
    public void unbind() {
        ServiceCardView target = this.target;
        // A second unbind throws, because the first call clears target.
        if (target == null) {
            throw new IllegalStateException("Bindings already cleared.");
        }
        this.target = null;

        target.title = null;
        target.message = null;
        target.imageView = null;
        target.bgImageView = null;
    }
}
