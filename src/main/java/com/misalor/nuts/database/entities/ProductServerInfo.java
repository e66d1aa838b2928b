package com.misalor.nuts.database.entities;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

public class ProductServerInfo {
    @Expose
    @SerializedName("title")
    protected String title;
    @Expose
    @SerializedName("typeCode")
    protected String typeCode;
    @Expose
    @SerializedName("deviceType")
    protected String deviceType;
    @Expose
    @SerializedName("imageFileName")
    protected String imageFileName;
    @Expose
    @SerializedName("displayErrorCode")
    protected String displayErrorCode;
    /**
     * Boxed Integer so that a missing "totalStep" stays null rather than becoming 0; unboxing it
     * without a null check throws.
     */
    @Expose
    @SerializedName("totalStep")
    protected Integer totalStep;
    @Expose
    @SerializedName("registStepType")
    protected String registStepType;
    @Expose
    @SerializedName("ssid")
    protected String ssid;
    @Expose
    @SerializedName("imgFileSeqNo")
    protected String imgFileSeqNo;
    @Expose
    @SerializedName("thumbImgFileSeqNo")
    protected String thumbImgFileSeqNo;
    @Expose
    @SerializedName("image")
    protected String image;

    @Expose
    @SerializedName("ip")
    protected String ip;
    @Expose
    @SerializedName("port")
    protected String port;
    @Expose
    @SerializedName("guide")
    protected String guide;
    @Expose
    @SerializedName("gmodule")
    protected String gmodule;
    @Expose
    @SerializedName("rmodule")
    protected String rmodule;

    @Expose
    @SerializedName("imageIconFileSeqNo")
    protected String imageIconFileSeqNo;
    @Expose
    @SerializedName("imageIcon")
    protected String imageIcon;
    @Expose
    @SerializedName("subItemsExistsYn")
    protected String subItemsExistsYn;
    @Expose
    @SerializedName("mainPage")
    protected String mainPage;
    /**
     * Nested levels reuse this class, so every depth carries all of the fields above.
     */
    @Expose
    @SerializedName("itemDepth2")
    protected List<ItemDepth2> itemDepth2 = null;
    @Expose
    @SerializedName("subItems")
    protected List<ItemDepth2> subItems = null;

    public String getTypeCode() {
        return typeCode;
    }

    public void setTypeCode(String typeCode) {
        this.typeCode = typeCode;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public Integer getTotalStep() {
        return totalStep;
    }

    public void setTotalStep(Integer totalStep) {
        this.totalStep = totalStep;
    }

    public String getRegistStepType() {
        return registStepType;
    }

    public void setRegistStepType(String registStepType) {
        this.registStepType = registStepType;
    }

    public String getDeviceType() {
        return deviceType;
    }

    public void setDeviceType(String deviceType) {
        this.deviceType = deviceType;
    }

    public String getSsid() {
        return ssid;
    }

    public void setSsid(String ssid) {
        this.ssid = ssid;
    }

    public String getImageFileName() {
        return imageFileName;
    }

    public void setImageFileName(String imageFileName) {
        this.imageFileName = imageFileName;
    }

    public String getImgFileSeqNo() {
        return imgFileSeqNo;
    }

    public void setImgFileSeqNo(String imgFileSeqNo) {
        this.imgFileSeqNo = imgFileSeqNo;
    }

    public String getThumbImgFileSeqNo() {
        return thumbImgFileSeqNo;
    }

    public void setThumbImgFileSeqNo(String thumbImgFileSeqNo) {
        this.thumbImgFileSeqNo = thumbImgFileSeqNo;
    }

    public String getImage() {
        return image;
    }

    public void setImage(String image) {
        this.image = image;
    }

    public String getDisplayErrorCode() {
        return displayErrorCode;
    }

    public void setDisplayErrorCode(String displayErrorCode) {
        this.displayErrorCode = displayErrorCode;
    }

    public String getIp() {
        return ip;
    }

    public void setIp(String ip) {
        this.ip = ip;
    }

    public String getPort() {
        return port;
    }

    public void setPort(String port) {
        this.port = port;
    }

    public String getGuide() {
        return guide;
    }

    public void setGuide(String guide) {
        this.guide = guide;
    }

    public String getGmodule() {
        return gmodule;
    }

    public void setGmodule(String gmodule) {
        this.gmodule = gmodule;
    }

    public String getRmodule() {
        return rmodule;
    }

    public void setRmodule(String rmodule) {
        this.rmodule = rmodule;
    }

    public String getImageIconFileSeqNo() {
        return imageIconFileSeqNo;
    }

    public void setImageIconFileSeqNo(String imageIconFileSeqNo) {
        this.imageIconFileSeqNo = imageIconFileSeqNo;
    }

    public String getImageIcon() {
        return imageIcon;
    }

    public void setImageIcon(String imageIcon) {
        this.imageIcon = imageIcon;
    }

    public String getMainPage() {
        return mainPage;
    }

    public void setMainPage(String mainPage) {
        this.mainPage = mainPage;
    }

    /**
     * Never returns null: with no "itemDepth2" in the data it hands back a new empty list, and
     * items added to that list are not stored.
     */
    public List<ItemDepth2> getItemDepth2() {
        return itemDepth2 != null ? itemDepth2 : new ArrayList<>();
    }

    public void setItemDepth2(List<ItemDepth2> itemDepth2) {
        this.itemDepth2 = itemDepth2;
    }

    public String getSubItemsExistsYn() {
        return subItemsExistsYn;
    }

    public void setSubItemsExistsYn(String subItemsExistsYn) {
        this.subItemsExistsYn = subItemsExistsYn;
    }

    /**
     * Unlike getItemDepth2, this returns null when "subItems" was absent, so callers have to
     * check.
     */
    public List<ItemDepth2> getSubItems() {
        return subItems;
    }

    public void setSubItems(List<ItemDepth2> subItems) {
        this.subItems = subItems;
    }

    /**
     * Inner, non-static class, so each instance holds an outer ProductServerInfo; Gson can still
     * fill it while reading the parent's list, but building one outside an outer instance is not
     * possible.
     */
    public class ItemDepth2 extends ProductServerInfo {
        @Expose
        @SerializedName("itemDepth3")
        private List<ItemDepth3> itemDepth3List = null;

        /**
         * Same rule as getItemDepth2: empty new list instead of null.
         */
        public List<ItemDepth3> getItemDepth3() {
            return itemDepth3List != null ? itemDepth3List : new ArrayList<>();
        }
    }

    /**
     * Third level of the tree; it reads "itemDepth4" in the same way.
     */
    public class ItemDepth3 extends ProductServerInfo {
        @Expose
        @SerializedName("itemDepth4")
        private List<ItemDepth4> itemDepth4List = null;

        public List<ItemDepth4> getItemDepth4() {
            return itemDepth4List != null ? itemDepth4List : new ArrayList<>();
        }
    }

    /**
     * Last level, with no further child list.
     */
    public class ItemDepth4 extends ProductServerInfo {

    }

    @Override
    public String toString() {
        // Short summary for logs; the images, ip, port and child lists are left out.
        return "title : " + title + ", typeCode : " + typeCode + ", deviceType : " + deviceType + ", gmodule : " + gmodule + ", rmodule : " + rmodule;
    }
}
