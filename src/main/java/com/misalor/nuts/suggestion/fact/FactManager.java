package com.misalor.nuts.suggestion.fact;

import android.content.Context;

import com.misalor.nuts.database.entities.HomeInfo;
import com.misalor.nuts.suggestion.recordData.AppRecord;
import com.misalor.nuts.utils.InjectorUtils;
import com.misalor.nuts.utils.functional.Supplier;

import org.jeasy.rules.api.Facts;

/**
 * Process-wide holder of the rule-engine Facts; every FactName is stored under its enum name() as
 * a Boolean.
 */
public class FactManager {

    // Application entering RECORDS
    private static final int APP_ENTER_COUNT_TIP_5_COUNT = 5;
    private static final int APP_ENTER_COUNT_TIP_10_COUNT = 10;
    private static final int APP_ENTER_COUNT_TIP_15_COUNT = 15;
    private final Facts facts;
    private final Context mContext;
    private static FactManager instance;

    private FactManager(Context context) {
        mContext = context;
        facts = new Facts();
    }

    /**
     * The first caller's context is kept for the life of the process; this check is
     * unsynchronised, so concurrent first calls can build two instances.
     */
    public static FactManager getInstance(Context context) {
        if (instance == null) {
            instance = new FactManager(context);
        }

        return instance;
    }

    /**
     * Recomputes every fact in place, so callers holding getFacts() see the new values; several
     * getters write preferences as a side effect.
     */
    public void refresh() {
        makeFact();
    }

    public Facts getFacts() {
        return facts;
    }

    private void makeFact() {
        // Facts not handled in the switch, such as the invite and join entries, are stored as
        // false rather than left absent.
        for (FactName name : FactName.values()) {
            facts.put(name.name(), getFactNameValue(name).get());
        }
    }

    private Supplier<Boolean> getFactNameValue(FactName name) {
        switch (name) {
            case NOT_EXIST_PRODUCT:
                return this::hasNoProducts;

            case EXIST_PRODUCT:
                return this::hasProducts;

            case NOT_EXIST_MEMBER:
                // NOT_EXIST_MEMBER is true when the member count is exactly 1, meaning the current
                // user is alone.
                return this::isSingleMember;

            case NOT_EXIST_ROOM:
                return this::hasNoRooms;

            case CURRENT_HOME_NAME_DUPLICATE:
                return this::isHomeNameDuplicate;

            case ENTER_APP_COUNT_5:
                return this::isAppEnterCountBelow5;

            case ENTER_APP_COUNT_10:
                return this::isAppEnterCountBelow10;

            case ENTER_APP_COUNT_15:
                return this::isAppEnterCountBelow15;

            case DO_NOT_SUGGESTION_REFRESH:
                return this::isSuggestionNotRefreshed;

            case DO_NOT_INVITE_HOME:
                return this::canInviteHome;

            case DO_NOT_CHANGE_WALLPAPER:
                return this::canChangeWallpaper;

            case DO_NOT_ENABLE_AUTOMATE:
                return this::isAutomateNotEnabled;

            case NOT_USED_CHATBOT:
                return this::isChatbotSuggestable;

            case DO_NOT_ALLOW_LOCATION_PERMISSION:
                return this::isLocationSuggestable;

            case DO_NOT_ENTER_CARE:
                return this::canEnterCare;

            case SUPPORT_CARE:
                return this::isCareServiceSupported;

            case DO_NOT_ENTER_TOUR:
                return this::canEnterTour;

            case SUPPORT_TOUR:
                return this::isTourSupported;

            default:
                return () -> false;
        }
    }

    /**
     * True while fewer than 5 entries are recorded, e.g. a count of 4 gives true and 5 gives
     * false.
     */
    private Boolean isAppEnterCountBelow5() {
        return AppRecord.getCountAppEnter(mContext) < APP_ENTER_COUNT_TIP_5_COUNT;
    }

    private Boolean isAppEnterCountBelow10() {
        return AppRecord.getCountAppEnter(mContext) < APP_ENTER_COUNT_TIP_10_COUNT;
    }

    private Boolean isAppEnterCountBelow15() {
        return AppRecord.getCountAppEnter(mContext) < APP_ENTER_COUNT_TIP_15_COUNT;
    }

    private Boolean isSuggestionNotRefreshed() {
        return !AppRecord.isSuggestionRefreshed(mContext);
    }

    /**
     * Inviting is offered only for a current home that is not shared and only until an invite has
     * been recorded.
     */
    private Boolean canInviteHome() {
        HomeInfo currentHome = InjectorUtils.getHomeInfoRepository(mContext).getCurrentHomeInfo();

        if (currentHome == null || currentHome.homeShared) {
            return false;
        } else {
            return !AppRecord.isHomeInvited(mContext);
        }
    }

    private Boolean canChangeWallpaper() {
        return !AppRecord.isChangeWallpaper(mContext);
    }

    private Boolean isAutomateNotEnabled() {
        return !AppRecord.isEnableAutomate(mContext);
    }

    private Boolean isHomeNameDuplicate() {
        return InjectorUtils.getHomeInfoRepository(mContext).getDuplicateHomeNameByCurrentHome();
    }

    private Boolean hasNoProducts() {
        return InjectorUtils.getProductsRepository(mContext).countsByCurrentHome() == 0;
    }

    /**
     * Recording the first time products were seen starts the chatbot delay countdown; later calls
     * leave that time unchanged.
     */
    private Boolean hasProducts() {
        if (InjectorUtils.getProductsRepository(mContext).countsByCurrentHome() != 0) {
            AppRecord.setProductInitialTime(mContext);
            return true;
        }

        return false;
    }

    private Boolean isSingleMember() {
        return InjectorUtils.getMemberInfoRepository(mContext).getMemberCount() == 1;
    }

    private Boolean hasNoRooms() {
        return InjectorUtils.getRoomInfoRepository(mContext).getRoomCountByCurrentHome() == 0;
    }

    /**
     * isChatbotVisible also updates the stored visibility window, but it is skipped once the
     * chatbot has been used.
     */
    private Boolean isChatbotSuggestable() {
        return !AppRecord.isChatbotUsed(mContext) && AppRecord.isChatbotVisible(mContext);
    }

    /**
     * isLocationAllowed re-reads the permission and updates stored state before visibility is
     * checked.
     */
    private Boolean isLocationSuggestable() {
        return !AppRecord.isLocationAllowed(mContext) && AppRecord.isLocationVisible(mContext);
    }

    private Boolean canEnterCare() {
        return !AppRecord.isEnterCare(mContext);
    }

    private Boolean isCareServiceSupported() {
        return InjectorUtils.getConfigurationRepository(mContext).getAppConfigurationOrDefault().careServiceYn();
    }

    private Boolean canEnterTour() {
        return !AppRecord.isEnteredTour(mContext);
    }

    private Boolean isTourSupported() {
        return InjectorUtils.getConfigurationRepository(mContext).getAppConfigurationOrDefault().takeATourYn();
    }
}
