package com.misalor.nuts.model.css;

import com.google.gson.annotations.SerializedName;

/**
 * A new question.
 */
public class QnaItemRequest {
    @SerializedName("title")
    private String title;
    @SerializedName("content")
    private String content;
    /**
     * Optional. If left null, default Gson omits the key from the request body.
     */
    @SerializedName("productId")
    private String productId;

    public void setTitle(String title) {
        this.title = title;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public void setProductId(String productId) {
        this.productId = productId;
    }
}
