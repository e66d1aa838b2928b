package com.misalor.nuts.suggestion;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.Context;

import com.google.gson.Gson;

import com.misalor.nuts.database.entities.DeviceType;
import com.misalor.nuts.database.entities.Product;
import com.misalor.nuts.network.NetworkModule;
import com.misalor.nuts.repository.ServerModeRepository;
import com.misalor.nuts.suggestion.fact.FactName;
import com.misalor.nuts.suggestion.rule.RuleManager;
import com.misalor.nuts.suggestion.fact.FactManager;
import com.misalor.nuts.suggestion.rule.model.SuggestionContent;
import com.misalor.nuts.suggestion.rule.model.SuggestionRule;
import com.misalor.nuts.utils.InjectorUtils;
import com.misalor.nuts.utils.ServerType;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.Arrays;
import java.util.Collections;
import java.util.UUID;
import java.util.concurrent.Callable;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import standin.backend.BackendServer;

/** Suggestions: the rule whose facts all hold is shown, by its order; a used one goes away. */
@RunWith(RobolectricTestRunner.class)
public class SuggestionRepositoryTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private SuggestionRepository repository;

    /** The app keeps its database, repositories and managers in statics; each test starts afresh. */
    @Before
    public void setUp() throws Exception {
        // Only static, non-final, non-primitive fields are cleared. Field.set throws on static
        // finals, and a primitive cannot take null.
        for (Class<?> holder : new Class<?>[]{InjectorUtils.class, com.misalor.nuts.database.AppDatabase.class,
                SuggestionRepository.class, RuleManager.class, FactManager.class, NetworkModule.class}) {
            for (Field field : holder.getDeclaredFields()) {
                if (Modifier.isStatic(field.getModifiers()) && !field.getType().isPrimitive()
                        && !Modifier.isFinal(field.getModifiers())) {
                    field.setAccessible(true);
                    field.set(null, null);
                }
            }
        }
        // Called after the reset, so it builds a new instance over a new database and managers.
        repository = SuggestionRepository.getInstance(context);
    }

    /**
     * Runs the job on a separate thread and gives up after 20 s, so a stuck job fails the test
     * instead of hanging it.
     */
    private static <T> T background(Callable<T> job) throws Exception {
        return Executors.newSingleThreadExecutor().submit(job).get(20, TimeUnit.SECONDS);
    }

    private static SuggestionRule rule(String id, int order, String reDisplayCount, FactName... when) {
        SuggestionContent content = new SuggestionContent();
        content.setMessage("message of " + id);
        content.setSuggestionOrder(order);
        content.setReDisplayCount(reDisplayCount);
        // Facts are stored by enum name. A rule with no facts has an empty list.
        content.setRuleWhen(Arrays.asList(Arrays.stream(when).map(Enum::name).toArray(String[]::new)));
        SuggestionRule rule = new SuggestionRule();
        rule.setId(id);
        rule.setContent(content);
        return rule;
    }

    /**
     * Refreshes first, so facts changed since the last call count. Returns null when nothing is to
     * be shown, otherwise the id of the first emission.
     */
    private String current() throws Exception {
        return background(() -> {
            repository.refresh();
            return repository.getCurrentSuggestion() == null ? null
                    : repository.showCurrentSuggestion().blockingFirst().getId();
        });
    }

    @Test
    public void theMatchingRuleIsShownInOrderAndGoesOnceUsed() throws Exception {
        String home = UUID.randomUUID().toString();
        InjectorUtils.getHomeInfoRepository(context).setCurrentHomeId(home);
        // "never" has the lowest order, but its fact does not hold. It checks that order applies
        // only among rules whose facts all hold.
        repository.saveRules(Arrays.asList(
                rule("register", 2, null, FactName.NOT_EXIST_PRODUCT),
                rule("manage", 1, null, FactName.EXIST_PRODUCT),
                rule("never", 0, null, FactName.INVITE_HOME)));

        // The new home has no products, so only NOT_EXIST_PRODUCT holds.
        assertEquals("register", current());

        // The washer is put in the current home, which makes EXIST_PRODUCT hold and
        // NOT_EXIST_PRODUCT fail.
        Product washer = new Product(UUID.randomUUID().toString(), "MODEL",
                DeviceType.PRODUCT_TYPE_WASHER.getType(), "washer", "", "washer");
        washer.homeId = home;
        background(() -> {
            InjectorUtils.getProductsRepository(context).insert(washer);
            return null;
        });
        assertEquals("manage", current());

        repository.deleteSuggestion("manage");
        background(() -> {
            // "tip" has no facts, so it matches at once. Its reDisplayCount of "2" allows two
            // showings.
            repository.saveRules(Collections.singletonList(rule("tip", 3, "2")));
            return null;
        });
        assertEquals("tip", current());
        // After one recorded showing it is still current. After the second it is gone.
        repository.shownSuggestionUpdateDB(repository.getCurrentSuggestion());
        assertEquals("tip", current());
        repository.shownSuggestionUpdateDB(repository.getCurrentSuggestion());
        assertNull(current());
    }

    @Test
    public void theBackendsRulesAreFetchedAndAUsedOneDoesNotComeBack() throws Exception {
        BackendServer server = new BackendServer().start();
        try {
            ServerModeRepository modes = InjectorUtils.getServerModeRepository(context);
            String mode = modes.getServerMode().backendMode;
            modes.setServerUrl(ServerType.SOLNOLIA_SERVER, mode, server.url());
            InjectorUtils.getHomeInfoRepository(context).setCurrentHomeId(UUID.randomUUID().toString());
            // Both rules have no facts, so the backend's order alone picks "first".
            server.setSuggestionRules(new Gson().toJsonTree(Arrays.asList(rule("first", 1, null),
                    rule("second", 2, null))).getAsJsonArray());
            assertEquals("first", current());

            // The backend still serves "first", yet it does not return after being used.
            repository.deleteSuggestion("first");
            assertEquals("second", current());

            // no answer from the backend: the stored rules stay
            modes.setServerUrl(ServerType.SOLNOLIA_SERVER, mode, null);
            assertEquals("second", current());
        } finally {
            server.stop();
        }
    }
}
