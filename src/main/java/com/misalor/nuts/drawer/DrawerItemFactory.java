package com.misalor.nuts.drawer;

import android.content.Context;

import com.misalor.nuts.R;
import com.misalor.nuts.utils.AssistantUtils;
import com.misalor.nuts.utils.FeatureUtils;
import com.misalor.nuts.utils.InjectorUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Builds the drawer rows. A settings group and a service group each begin with a category header,
 * followed by optional preference-driven entries.
 */
public class DrawerItemFactory {
	/**
	 * Each entry pairs an icon drawable with a title string. The constant name is not shown
	 * anywhere.
	 */
	public enum DrawerItem {
		EASY_ACTION(R.drawable.setting_img_mode_nor, R.string.CP_LABEL_DASHBOARD_MODE),
		EDIT_SCREEN(R.drawable.setting_img_edit_nor, R.string.CP_EDIT_SCREEN_W),
		CONTROLL_SETTINGS(R.drawable.setting_img_panel_nor, R.string.CP_CONTROLLER_SETTINGS_W),
		NOTIFICATION_SETTINGS(R.drawable.setting_img_alert_nor, R.string.CP_SETTING_ALARM_W),
		PRODUCT_DETAILS(R.drawable.setting_img_manage_nor, R.string.CP_PROD_MGT),
		APP_INFORMATION(R.drawable.setting_img_appinfo_nor, R.string.APPINFO_AND_POLISY_W),
		SMART_DIAGNOSIS(R.drawable.setting_img_smart_diagnosis_nor, R.string.CP_NAME_SMART_DIAGNOSIS_W),
		VOICE_ASSISTANT(R.drawable.setting_img_voice_assistant_nor, R.string.CP_VOICE_GUIDE_NEW),
		SMART_WORLD(R.drawable.setting_img_parts_mall_nor, R.string.CP_TM_STORE_W),
		AUTO_REPLENISHMENT(R.drawable.setting_img_auto_replenishment_nor, R.string.CP_AMAZON_DRS_ENTRY_SETTING_MENU_S),
		WARRANTY_SERVICE(R.drawable.setting_img_registration_nor, R.string.CP_REGISTER_A_PRODUCT_W),
		CUSTOMER_SUPPORT(R.drawable.setting_img_customer_support_nor, R.string.AC_SETTING_SUPPORT_W),
		ANNOUNCEMENT(R.drawable.setting_img_noti_nor, R.string.CP_POP_TITLE_NOTICE_W),
		HIDDEM_MENU_PUSH(R.drawable.iot_btn_search, R.string.hidden_menu_push),
		IFTTT(R.drawable.snow, R.string.CP_IFTTT_SETTING_MENU_S),
		;

		DrawerItem(int icon, int text) {
			this.iconResId = icon;
			this.txtResId = text;
		}

		private int iconResId;
		private int txtResId;

		public int getIcon() {
			return iconResId;
		}

		public int getTitle() {
			return txtResId;
		}
	}

	public static List<DrawerListItem> getItems(Context context) {
		List<DrawerListItem> items = new ArrayList<>();
		// The order of the adds is the on-screen order. A category row must come before its items.
		items.add(DrawerListItem.createCategory(R.string.CP_SETTING_W));
		{
			items.add(DrawerListItem.createItem(DrawerItem.EASY_ACTION));
			items.add(DrawerListItem.createItem(DrawerItem.EDIT_SCREEN));
			items.add(DrawerListItem.createItem(DrawerItem.CONTROLL_SETTINGS));
			items.add(DrawerListItem.createItem(DrawerItem.NOTIFICATION_SETTINGS));
			items.add(DrawerListItem.createItem(DrawerItem.PRODUCT_DETAILS));
			// The last row of the settings group is added without a divider.
			items.add(DrawerListItem.createItemNoDivider(DrawerItem.APP_INFORMATION));
		}

		items.add(DrawerListItem.createCategory(R.string.SET_SERVICE_W));
		{
			items.add(DrawerListItem.createItem(DrawerItem.SMART_DIAGNOSIS));

			// Optional entries are included only when their feature check passes at the time of
			// this call.
			if (AssistantUtils.isSupportVoiceAssistant(context)) {
				items.add(DrawerListItem.createItem(DrawerItem.VOICE_ASSISTANT));
			}

			if (FeatureUtils.isSupportSmartWorld(context)) {
				items.add(DrawerListItem.createItem(DrawerItem.SMART_WORLD));
			}

			if (FeatureUtils.isSupportAmazonDRS(context)) {
				items.add(DrawerListItem.createItem(DrawerItem.AUTO_REPLENISHMENT));
			}

			if (FeatureUtils.isSupportWarrantyService(context)) {
				items.add(DrawerListItem.createItem(DrawerItem.WARRANTY_SERVICE));
			}

			items.add(DrawerListItem.createItem(DrawerItem.CUSTOMER_SUPPORT));
			if (FeatureUtils.isSupportAnnouncement(context)) {
				// The announcement row starts with badge value 0, which keeps the badge hidden.
				// setNewBadge can change it later.
				items.add(DrawerListItem.createItem(DrawerItem.ANNOUNCEMENT, 0));
			}
		}

		// Both preferences default to false. Their entries are appended after the service group
		// with no category header of their own.
		boolean isCustomPush = InjectorUtils.getPublicSharedPreference(context).getBoolean("customPush", false);
		if (isCustomPush) {
			items.add(DrawerListItem.createItem(DrawerItem.HIDDEM_MENU_PUSH));
		}

		boolean isIftttEnabled = InjectorUtils.getPublicSharedPreference(context).getBoolean("iftttEnable", false);
		if (isIftttEnabled) {
			items.add(DrawerListItem.createItem(DrawerItem.IFTTT));
		}

		return items;
	}

}
