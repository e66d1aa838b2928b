package android.viewbinding;

import android.view.View;

/**
 * Stand-in for com.android.databinding:viewbinding (not served by Maven Central in the version
 * that com.android.databinding:library 9.5.0 needs): the interface of a layout's binding.
 */
public interface ViewBinding {
    View getRoot();
}
