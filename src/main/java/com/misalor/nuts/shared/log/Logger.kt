package com.misalor.nuts.shared.log

import android.util.Log

object Logger {
    /**
     * The arguments are message, throwable, tag, unlike Log.e, which takes the tag first.
     */
    fun e(message: String, throwable: Throwable?, tag: String) {
        Log.e(tag, message, throwable)
    }
}
