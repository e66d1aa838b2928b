package com.misalor.nuts.utils;

import android.content.Context;
import android.content.SharedPreferences;

import com.misalor.nuts.database.AppDatabase;
import com.misalor.nuts.repository.AnnouncementRepository;
import com.misalor.nuts.repository.AppConfigurationRepository;
import com.misalor.nuts.repository.CardStateViewRepository;
import com.misalor.nuts.repository.CssQnaDetailRepository;
import com.misalor.nuts.repository.DashboardViewRepository;
import com.misalor.nuts.repository.HomeInfoRepository;
import com.misalor.nuts.repository.IftttRepository;
import com.misalor.nuts.repository.MemberInfoRepository;
import com.misalor.nuts.repository.ModelTypeInfoRepository;
import com.misalor.nuts.repository.ModuleRepository;
import com.misalor.nuts.repository.NoticeRepository;
import com.misalor.nuts.repository.ProductGroupRepository;
import com.misalor.nuts.repository.ProductSnapshotRepository;
import com.misalor.nuts.repository.ProductsOrderRepository;
import com.misalor.nuts.repository.ProductsRepository;
import com.misalor.nuts.repository.RoomInfoRepository;
import com.misalor.nuts.repository.ServerModeRepository;
import com.misalor.nuts.repository.UserRepository;
import com.misalor.nuts.repository.WeatherRepository;
import com.misalor.nuts.suggestion.SuggestionRepository;

/**
 * Hands out the app's database, preferences and repositories; each repository is one per process.
 */
public final class InjectorUtils {
    /**
     * These names are the preference files on disk. Renaming one leaves the saved values behind in
     * the old file.
     */
    public static final String PRIVATE_PREFERENCE = "solnolia_private";
    public static final String PUBLIC_PREFERENCE = "solnolia_public";
    public static final String SUGGESTION_PREFERENCE = "solnolia_suggestion";

    /**
     * Each field is set at most once, inside its synchronized getter, and is never cleared while
     * the process lives.
     */
    private static volatile ProductsRepository productsRepository;
    private static volatile ProductsOrderRepository productsOrderRepository;
    private static volatile ProductGroupRepository productGroupRepository;
    private static volatile ProductSnapshotRepository productSnapshotRepository;
    private static volatile DashboardViewRepository dashboardViewRepository;
    private static volatile HomeInfoRepository homeInfoRepository;
    private static volatile RoomInfoRepository roomInfoRepository;
    private static volatile MemberInfoRepository memberInfoRepository;
    private static volatile UserRepository userRepository;
    private static volatile AppConfigurationRepository configurationRepository;
    private static volatile NoticeRepository noticeRepository;
    private static volatile AnnouncementRepository announcementRepository;
    private static volatile WeatherRepository weatherRepository;
    private static volatile ModuleRepository moduleRepository;
    private static volatile CardStateViewRepository cardStateViewRepository;
    private static volatile ModelTypeInfoRepository modelTypeInfoRepository;
    private static volatile ServerModeRepository serverModeRepository;
    private static volatile CssQnaDetailRepository cssQnaDetailRepository;
    private static volatile IftttRepository iftttRepository;

    private InjectorUtils() {
    }

    public static AppDatabase getDatabase(Context context) {
        // AppDatabase.getInstance decides whether the database is shared. Nothing is cached here.
        return AppDatabase.getInstance(context);
    }

    public static SharedPreferences getPrivateSharedPreference(Context context) {
        // All three files use MODE_PRIVATE. "Public" in the name does not open the file to other
        // apps.
        return context.getApplicationContext().getSharedPreferences(PRIVATE_PREFERENCE, Context.MODE_PRIVATE);
    }

    public static SharedPreferences getPublicSharedPreference(Context context) {
        // FeatureUtils reads its force switches from this file, and ServerModeRepository is built
        // on it.
        return context.getApplicationContext().getSharedPreferences(PUBLIC_PREFERENCE, Context.MODE_PRIVATE);
    }

    public static SharedPreferences getSuggestionSharedPreference(Context context) {
        return context.getApplicationContext().getSharedPreferences(SUGGESTION_PREFERENCE, Context.MODE_PRIVATE);
    }

    /**
     * static synchronized locks the class, so every getter here shares one lock. A slow repository
     * constructor holds up all the other getters.
     */
    public static synchronized ProductsRepository getProductsRepository(Context context) {
        if (productsRepository == null) {
            // Only the application context is passed on, so a repository that lives for the whole
            // process keeps no activity.
            productsRepository = new ProductsRepository(context.getApplicationContext());
        }
        return productsRepository;
    }

    public static synchronized ProductsOrderRepository getProductsOrderRepository(Context context) {
        if (productsOrderRepository == null) {
            productsOrderRepository = new ProductsOrderRepository(context.getApplicationContext());
        }
        return productsOrderRepository;
    }

    public static synchronized ProductGroupRepository getProductGroupRepository(Context context) {
        if (productGroupRepository == null) {
            productGroupRepository = new ProductGroupRepository(context.getApplicationContext());
        }
        return productGroupRepository;
    }

    /**
     * The getter name is spelled differently from the type it returns. Callers must use this
     * spelling.
     */
    public static synchronized ProductSnapshotRepository getProductShapshotRepository(Context context) {
        if (productSnapshotRepository == null) {
            productSnapshotRepository = new ProductSnapshotRepository(context.getApplicationContext());
        }
        return productSnapshotRepository;
    }

    public static synchronized DashboardViewRepository getDashboardViewRepository(Context context) {
        if (dashboardViewRepository == null) {
            dashboardViewRepository = new DashboardViewRepository(context.getApplicationContext());
        }
        return dashboardViewRepository;
    }

    public static synchronized HomeInfoRepository getHomeInfoRepository(Context context) {
        if (homeInfoRepository == null) {
            homeInfoRepository = new HomeInfoRepository(context.getApplicationContext());
        }
        return homeInfoRepository;
    }

    public static synchronized RoomInfoRepository getRoomInfoRepository(Context context) {
        if (roomInfoRepository == null) {
            roomInfoRepository = new RoomInfoRepository(context.getApplicationContext());
        }
        return roomInfoRepository;
    }

    public static synchronized MemberInfoRepository getMemberInfoRepository(Context context) {
        if (memberInfoRepository == null) {
            memberInfoRepository = new MemberInfoRepository(context.getApplicationContext());
        }
        return memberInfoRepository;
    }

    public static synchronized UserRepository getUserRepository(Context context) {
        if (userRepository == null) {
            userRepository = new UserRepository(context.getApplicationContext());
        }
        return userRepository;
    }

    /**
     * FeatureUtils calls this on every feature check except LINE sign-in and Google Play services.
     */
    public static synchronized AppConfigurationRepository getConfigurationRepository(Context context) {
        if (configurationRepository == null) {
            configurationRepository = new AppConfigurationRepository(context.getApplicationContext());
        }
        return configurationRepository;
    }

    public static synchronized NoticeRepository getNoticeRepository(Context context) {
        if (noticeRepository == null) {
            noticeRepository = new NoticeRepository(context.getApplicationContext());
        }
        return noticeRepository;
    }

    public static synchronized AnnouncementRepository getAnnouncementRepository(Context context) {
        if (announcementRepository == null) {
            announcementRepository = new AnnouncementRepository(context.getApplicationContext());
        }
        return announcementRepository;
    }

    public static synchronized WeatherRepository getWeatherRepository(Context context) {
        if (weatherRepository == null) {
            weatherRepository = new WeatherRepository(context.getApplicationContext());
        }
        return weatherRepository;
    }

    public static synchronized ModuleRepository getModuleRepository(Context context) {
        if (moduleRepository == null) {
            moduleRepository = new ModuleRepository(context.getApplicationContext());
        }
        return moduleRepository;
    }

    public static synchronized CardStateViewRepository getCardStateViewRepository(Context context) {
        if (cardStateViewRepository == null) {
            cardStateViewRepository = new CardStateViewRepository(context.getApplicationContext());
        }
        return cardStateViewRepository;
    }

    public static synchronized ModelTypeInfoRepository getModelTypeInfoRepository(Context context) {
        if (modelTypeInfoRepository == null) {
            modelTypeInfoRepository = new ModelTypeInfoRepository(context.getApplicationContext());
        }
        return modelTypeInfoRepository;
    }

    public static synchronized ServerModeRepository getServerModeRepository(Context context) {
        if (serverModeRepository == null) {
            // Unlike the other repositories, this one is built from the public preferences rather
            // than from a context.
            serverModeRepository = new ServerModeRepository(getPublicSharedPreference(context));
        }
        return serverModeRepository;
    }

    public static synchronized IftttRepository getIftttRepository(Context context) {
        if (iftttRepository == null) {
            iftttRepository = new IftttRepository(context.getApplicationContext());
        }
        return iftttRepository;
    }

    public static synchronized CssQnaDetailRepository getCssQnaDetailRepository(Context context) {
        if (cssQnaDetailRepository == null) {
            cssQnaDetailRepository = new CssQnaDetailRepository(context.getApplicationContext());
        }
        return cssQnaDetailRepository;
    }

    /**
     * Not cached here. SuggestionRepository.getInstance decides whether the instance is shared.
     */
    public static SuggestionRepository getSuggestionRepository(Context context) {
        return SuggestionRepository.getInstance(context);
    }
}
