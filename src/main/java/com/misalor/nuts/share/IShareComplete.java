package com.misalor.nuts.share;

/**
 * Told the result of one step of making or reading a share link.
 */
public interface IShareComplete {
    /**
     * When result.isResult() is true, getString() holds the link; otherwise it holds the error
     * text.
     */
    void complete(ShareResult result);
}
