package com.misalor.nuts.thingstv.magiclink;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Handler;
import android.os.ParcelFileDescriptor;

import com.lge.lms.things.model.ThingsFeature;
import com.misalor.nuts.R;
import com.misalor.nuts.thingstv.smarttv.SmartTvServiceDelegate;
import com.misalor.nuts.thingstv.utils.Utility;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * Static shared state for the magic link screen: context, service, device id, and the tab titles
 * and fragments built by setContext.
 */
public class MagicLinkUtils {

    private static final String logTag = MagicLinkUtils.class.getSimpleName();

    private static Context context;
    private static boolean isEmpty;

    private static SmartTvServiceDelegate smartTvService;
    private static ThingsFeature.MagicLink magicLink;
    private static String deviceId;

    private static ArrayList<Boolean> categoryAvailability;

    private static ArrayList<String> titles;
    private static ArrayList<MagicLinkFragment> fragments;
    private static int fragmentsCount;
    private static int genreCode;

    private static Handler uiHandler;

    public static void registerUIHandler(Handler handler) {
        uiHandler = handler;
    }

    public static void removeUIHandler() {
        uiHandler = null;
    }

    public static Handler getUIHandler() {
        return uiHandler;
    }

    /**
     * Rebuilds the tabs from the link's supported categories. With a null link, a link with no
     * supported categories, or isError set, there is one empty tab with a blank title.
     */
    public static void setContext(Context context, String D_id, ThingsFeature.MagicLink magicLink, boolean isError) {

        MagicLinkUtils.context = context;
        smartTvService = SmartTvServiceDelegate.getInstance(MagicLinkUtils.context);
        deviceId = D_id;
        MagicLinkUtils.magicLink = magicLink;

        List<Boolean> availability = getAvailableCategories(MagicLinkUtils.magicLink);

        fragmentsCount = 0;
        if (MagicLinkUtils.magicLink != null && MagicLinkUtils.magicLink.getValue() != null) {
            // Only the first genre names the genre tab; with no genres, the genreCode left by an
            // earlier call is used, or 0, which maps to the etc title.
            List<ThingsFeature.Genre> genre_list = MagicLinkUtils.magicLink.getValue().getGenres();
            if (genre_list.isEmpty() == false) {
                genreCode = genre_list.get(0).getGenreCode();
            }

            categoryAvailability = new ArrayList<Boolean>();
            // The five entries line up by index with the titles and fragments below: video, genre,
            // keywords, cast, OST.
            categoryAvailability.add(availability.get(0));
            categoryAvailability.add(availability.get(1));
            categoryAvailability.add(availability.get(2));
            categoryAvailability.add(availability.get(3));
            categoryAvailability.add(availability.get(4));

            titles = new ArrayList<String>();
            titles.add(MagicLinkUtils.context.getResources().getString(R.string.tv_video));
            titles.add(MagicLinkUtils.context.getResources().getString(getGenreToken(genreCode)));
            titles.add(MagicLinkUtils.context.getResources().getString(R.string.tv_keywords));
            titles.add(MagicLinkUtils.context.getResources().getString(R.string.tv_cast));
            titles.add(MagicLinkUtils.context.getResources().getString(R.string.tv_ost));

            fragments = new ArrayList<MagicLinkFragment>();
            fragments.add(VideoListFragment.newInstance());
            fragments.add(GenreListFragment.newInstance());
            fragments.add(KeywordsListFragment.newInstance());
            fragments.add(CastListFragment.newInstance());
            fragments.add(OSTListFragment.newInstance());

            // Drop the tabs of categories the magic link does not support
            fragmentsCount = 0;
            // Removing entry i shifts the later entries down, so i is stepped back to check the
            // same index again. For example, with availability [T,F,F,T,T], three tabs are left
            // and fragmentsCount is 3.
            for (int i = 0; i < categoryAvailability.size(); i++) {
                if (!categoryAvailability.get(i)) {
                    categoryAvailability.remove(i);
                    titles.remove(i);
                    fragments.remove(i);
                    i -= 1;
                } else {
                    fragmentsCount += 1;
                }
            }
        }

        // fragmentsCount is reset before the branch, so with a null link or null value this
        // test finds 0.
        if (fragmentsCount == 0 || isError) {
            titles = new ArrayList<String>();
            titles.add("");
            fragments = new ArrayList<MagicLinkFragment>();
            fragments.add(EmptyFragment.newInstance());
            fragmentsCount = 1;
            isEmpty = true;
        } else {
            // For right-to-left languages, both lists are reversed together so titles still match
            // their fragments.
            if (Utility.isRTLLanguage(MagicLinkUtils.context)) {
                Collections.reverse(titles);
                Collections.reverse(fragments);
            }
            isEmpty = false;
        }
    }


    /**
     * Returns shallow copies, so callers cannot reorder the shared lists.
     */
    public static ArrayList<String> getTitles () {
        return (ArrayList<String>) titles.clone();
    }


    public static ArrayList<MagicLinkFragment> getFragments () {
        return (ArrayList<MagicLinkFragment>) fragments.clone();
    }

    public static int getFragmentsCount () {
        return fragmentsCount;
    }

    public static SmartTvServiceDelegate getSmartTVService () {
        return smartTvService;
    }

    public static String getmDeviceId () {
        return deviceId;
    }

    public static Context getContext () {
        return context;
    }

    /**
     * Returns null if the URI cannot be opened or decoded; the descriptor is always closed.
     */
    public static Bitmap getImageBitmap (Uri uri) {

        Bitmap bitmap = null;
        ParcelFileDescriptor parcelFileDescriptor = null;

        try{
            parcelFileDescriptor = context.getContentResolver().openFileDescriptor(uri, "r");
            if (parcelFileDescriptor != null) {
                bitmap = BitmapFactory.decodeFileDescriptor(parcelFileDescriptor.getFileDescriptor());
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            Utility.closeCloseable(parcelFileDescriptor);
        }

        return bitmap;
    }

    public static ThingsFeature.MagicLink getMagicLink () {
        return magicLink;
    }

    public static boolean getIsEmpty() {
        return isEmpty;
    }

    /**
     * Returns five flags, all false when the link or its value is null. Categories 10 to 14 map to
     * indexes 0 to 4, and other codes are ignored.
     */
    private static List<Boolean> getAvailableCategories(ThingsFeature.MagicLink magicLink) {
        List<Boolean> availableCategories = new ArrayList<>(Arrays.asList(new Boolean[5]));
        Collections.fill(availableCategories, Boolean.FALSE);

        if (magicLink == null || magicLink.getValue() == null) {
            return availableCategories;
        }
        List<Integer> supportedCategory = magicLink.getValue().getSupportedCategories();
        for (int category : supportedCategory) {
            if (category == 10) {
                availableCategories.set(0, true);
            } else if (category == 11) {
                availableCategories.set(1, true);
            } else if (category == 12) {
                availableCategories.set(2, true);
            } else if (category == 13) {
                availableCategories.set(3, true);
            } else if (category == 14) {
                availableCategories.set(4, true);
            }
        }

        return availableCategories;
    }

    /**
     * Any code not listed falls back to the etc genre string.
     */
    public static int getGenreToken(int code) {
        switch (code) {
            case 2:
                return R.string.genre_drama;
            case 5:
                return R.string.genre_topics;
            case 18:
                return R.string.genre_music;
            case 23:
                return R.string.genre_sport;
            case 29:
                return R.string.genre_adult;
            case 41:
                return R.string.genre_film;
            case 45:
                return R.string.genre_kids;
            case 56:
                return R.string.genre_entertainment;
            case 57:
                return R.string.genre_hobby;
            case 58:
                return R.string.genre_education;
            case 59:
                return R.string.genre_news;
            case 60:
                return R.string.genre_culture;
            case 61:
                return R.string.genre_shopping;
            default:
                return R.string.genre_etc;
        }
    }

}
