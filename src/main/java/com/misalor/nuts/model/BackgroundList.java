package com.misalor.nuts.model;

import java.util.List;

/**
 * The backend's list of home wallpapers: {"resultCode": "0000", "result": {"item": [...]}}.
 */
public class BackgroundList {
    /**
     * Field names match the JSON keys of the sample above; renaming one breaks the mapping.
     */
    private String resultCode;
    private Result result;

    public String getResultCode() {
        return resultCode;
    }

    public Result getResult() {
        return result;
    }

    public static class Result {
        /**
         * Null when the answer has no item array, so check it before iterating.
         */
        private List<Item> item;

        public List<Item> getItem() {
            return item;
        }
    }

    /** One wallpaper: its id, thumbnail and image URLs, and the colours of its gradient. */
    public static class Item {
        private String bgImageId;
        private String thumbImageUrl;
        private String bgImage;
        /**
         * The colours stay as the backend's strings; turning them into colour values is left to
         * the caller.
         */
        private String startColor;
        private String endColor;

        public String getBgImageId() {
            return bgImageId;
        }

        public String getThumbImageUrl() {
            return thumbImageUrl;
        }

        public String getBgImage() {
            return bgImage;
        }

        public String getStartColor() {
            return startColor;
        }

        public String getEndColor() {
            return endColor;
        }
    }
}
