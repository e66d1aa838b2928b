package com.misalor.nuts.servicecard.data;

import android.graphics.drawable.Drawable;

import java.util.Objects;

/**
 * One service card: its id, texts, link and pictures (an image URL or a built-in drawable). Two
 * cards are equal when everything they show is equal.
 */
public class ServiceCardData {
    private final int id;
    private String title;
    private String message;
    private String link;
    private String trackingKeyword;
    private String bgImage;
    private int bgColor;
    private String bgImageDescription;
    private String smallImage;
    /**
     * -1 means no place given.
     */
    private int order = -1;
    /**
     * Gson skips transient fields, so drawables are neither stored in nor read from JSON.
     */
    private transient Drawable bgImageDrawable;
    private transient Drawable smallImageDrawable;

    /**
     * Only the id is set; texts and images stay null and bgColor stays 0.
     */
    public ServiceCardData(int id) {
        this.id = id;
    }

    public ServiceCardData(int id, String title, String message, String link, String trackingKeyword,
                           String bgImage, int bgColor, String bgImageDescription, String smallImage,
                           Drawable bgImageDrawable, Drawable smallImageDrawable) {
        this.id = id;
        this.title = title;
        this.message = message;
        this.link = link;
        this.trackingKeyword = trackingKeyword;
        this.bgImage = bgImage;
        this.bgColor = bgColor;
        this.bgImageDescription = bgImageDescription;
        this.smallImage = smallImage;
        this.bgImageDrawable = bgImageDrawable;
        this.smallImageDrawable = smallImageDrawable;
    }

    public int getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }

    public String getMessage() {
        return message;
    }

    public String getLink() {
        return link;
    }

    public String getTrackingKeyword() {
        return trackingKeyword;
    }

    public String getBgImage() {
        return bgImage;
    }

    public int getBgColor() {
        return bgColor;
    }

    public String getBgImageDescription() {
        return bgImageDescription;
    }

    public String getSmallImage() {
        return smallImage;
    }

    /** The card's place among the cards, -1 for none given. */
    public int getOrder() {
        return order;
    }

    public void setOrder(int order) {
        this.order = order;
    }

    public Drawable getBgImageDrawable() {
        return bgImageDrawable;
    }

    public Drawable getSmallImageDrawable() {
        return smallImageDrawable;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof ServiceCardData)) {
            return false;
        }
        ServiceCardData that = (ServiceCardData) o;
        return id == that.id && bgColor == that.bgColor && Objects.equals(title, that.title)
                && Objects.equals(message, that.message) && Objects.equals(link, that.link)
                && Objects.equals(trackingKeyword, that.trackingKeyword) && Objects.equals(bgImage, that.bgImage)
                && Objects.equals(bgImageDescription, that.bgImageDescription)
                && Objects.equals(smallImage, that.smallImage)
                && Objects.equals(bgImageDrawable, that.bgImageDrawable)
                && Objects.equals(smallImageDrawable, that.smallImageDrawable);
    }

    @Override
    public int hashCode() {
        // Uses only fields that equals also compares, so equal cards always hash alike.
        return Objects.hash(id, title, message, link, bgImage, smallImage);
    }
}
