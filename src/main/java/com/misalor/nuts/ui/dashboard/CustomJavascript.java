package com.misalor.nuts.ui.dashboard;

import android.content.Context;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;

import com.balysv.materialripple.MaterialRippleLayout;
import com.misalor.nuts.R;
import com.misalor.nuts.utils.InjectorUtils;

import java.util.Arrays;

import timber.log.Timber;

/**
 * Bridge object exposed to a WebView. Methods marked JavascriptInterface are called from page
 * script, not from the UI thread.
 */
public class CustomJavascript {
	private final static String logTag = "CustomJavascript";

	private Context context;
	private int lastHeight = 0;
	private int lastWidth = 0;

	private final String label;
	private final ViewGroup container;
	private final float density;
	private final ActionListener listener;
	private final CardAnimation animation;

	private MaterialRippleLayout rippleLayout;

	public CustomJavascript(Context context, String label, ViewGroup container, ActionListener listener) {
		this.context = context;
		this.label = label;
		this.container = container;
		this.density = context.getResources().getDisplayMetrics().density;
		this.listener = listener;
		this.animation = new CardAnimation(this.container);
	}

	public CustomJavascript(Context context, String label, ViewGroup container, ActionListener listener, MaterialRippleLayout rippleLayout) {
		this(context, label, container, listener);
		this.rippleLayout = rippleLayout;
	}

	@JavascriptInterface
	public void clickCall(String... params) {
		// Params arrive as a JavaScript varargs array and are passed to the listener unchanged.
		Timber.d(logTag, "[" + label + "]clickCall: " + Arrays.asList(params).toString());

		this.listener.onCall(params);
	}

	@JavascriptInterface
	public void goProductPage(String productId, int status){
		Timber.d(logTag, "productId = " + productId);

		// With a ripple layout, the ripple plays first and navigation is delayed by the ripple
		// duration so the effect can finish.
		if(rippleLayout!=null) {
			int duration = context.getResources().getInteger(R.integer.ripple_duration_card);
			rippleLayout.post(rippleLayout::performRipple);
			// Products of type "ac_control" open the group page instead of the product page.
			if("ac_control".equals(InjectorUtils.getDashboardViewRepository(context.getApplicationContext()).getType(productId))){
				listener.onGoGroupPageDelayed(productId, status, duration);
			} else {
				this.listener.onGoProductPageDelayed(productId, status, duration);
			}
		} else {
			this.listener.onGoProductPage(productId, status);
		}
	}

	@JavascriptInterface
	public void modeResultPopup(String tnsData){
		this.listener.onModeResultPopup(tnsData);
	}

	@JavascriptInterface
	public void changeSize(String width, String height) {
		// An empty or null dimension keeps the last value, so the page can update just one side.
		int w = lastWidth;
		int h = lastHeight;

		if (width != null && width.length() > 0) {
			// The page sends dp values. They are scaled to pixels, for example 100 at density 3.0
			// gives 300. A non-numeric string throws NumberFormatException.
			w = (int) (Integer.parseInt(width) * this.density);
			Timber.d(logTag, "[" + label + "]changeSize: width " + width + " -> " + w);
		}

		if (height != null && height.length() > 0) {
			h = (int) (Integer.parseInt(height) * this.density);
			Timber.d(logTag, "[" + label + "]changeSize: height " + height + " -> " + h);
		}

		// Only height drives the animation. A width-only change returns early, and lastWidth is
		// not updated.
		if (lastHeight == h) {
			Timber.d(logTag, "Height Size is not changed");
			return;
		}

		// The bridge thread is not the UI thread, so the animation is started on the container's.
		final int newHeight = h;
		container.post(() -> {
			animation.setAnimation(newHeight);
			animation.startAnimation();
		});
		lastHeight = h;
		lastWidth = w;
	}
}
