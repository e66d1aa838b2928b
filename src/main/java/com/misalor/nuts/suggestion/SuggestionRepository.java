package com.misalor.nuts.suggestion;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;
import com.misalor.nuts.database.entities.Suggestion;
import com.misalor.nuts.network.NetworkModule;
import com.misalor.nuts.repository.ResponseParser;
import com.misalor.nuts.suggestion.rule.RuleManager;
import com.misalor.nuts.suggestion.rule.model.SuggestionRule;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;

import io.reactivex.Observable;
import io.reactivex.subjects.BehaviorSubject;

import org.jeasy.rules.api.Rule;
import org.jeasy.rules.api.Rules;

/**
 * The dashboard's suggestions: the rules that the backend hands out (stored, less those whose
 * action ran), of which those whose facts all hold are
 * candidates; the candidate with the lowest suggestion order is the current suggestion, shown
 * until it was displayed its re-display count of times or its action ran (deleteSuggestion).
 */
public class SuggestionRepository {
    static final String PREF_NAME = "suggestion_rules";
    static final String KEY_RULES = "rules";
    private static final String KEY_SHOWN = "shown_";
    private static final String KEY_DONE = "done_";

    private static SuggestionRepository instance;
    private final Context context;
    private final SharedPreferences pref;
    private final BehaviorSubject<SuggestionRule> current = BehaviorSubject.create();
    private SuggestionRule currentRule;

    SuggestionRepository(Context context) {
        this.context = context.getApplicationContext();
        this.pref = this.context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
    }

    public static synchronized SuggestionRepository getInstance(Context context) {
        if (instance == null) {
            instance = new SuggestionRepository(context);
        }
        return instance;
    }

    /** Replaces the stored rules (as the server hands them out). */
    public synchronized void saveRules(List<SuggestionRule> rules) {
        pref.edit().putString(KEY_RULES, new Gson().toJson(rules)).apply();
    }

    private List<SuggestionRule> loadRules() {
        List<SuggestionRule> rules = new Gson().fromJson(pref.getString(KEY_RULES, "[]"),
                new TypeToken<List<SuggestionRule>>() { }.getType());
        return rules == null ? new ArrayList<>() : rules;
    }

    /** Stores the backend's rules, less those whose action ran; keeps the stored ones when none came. */
    private void fetchRules() {
        String text = ResponseParser.text(NetworkModule.getInstance(context).communicateSolnolia2().getSuggestionRules());
        JsonObject result = text == null ? null : ResponseParser.result(text);
        if (result == null || !result.has("rules")) {
            return;
        }
        List<SuggestionRule> rules = new Gson().fromJson(result.get("rules"),
                new TypeToken<List<SuggestionRule>>() { }.getType());
        rules.removeIf(rule -> pref.getBoolean(KEY_DONE + rule.getId(), false));
        saveRules(rules);
    }

    /** Fetches the rules, renews the facts and picks the current suggestion again. Runs off the main thread. */
    public synchronized void refresh() {
        fetchRules();
        RuleManager ruleManager = RuleManager.getInstance(context);
        ruleManager.refresh();
        HashMap<String, SuggestionRule> ruleMap = new HashMap<>();
        for (SuggestionRule rule : loadRules()) {
            if (rule.getId() != null && rule.getContent() != null && !isUsedUp(rule)) {
                ruleMap.put(rule.getId(), rule);
            }
        }
        Rules rules = ruleManager.makeRules(ruleMap);
        List<SuggestionRule> candidates = new ArrayList<>();
        if (rules != null) {
            for (Rule rule : ruleManager.getCandidate(rules)) {
                candidates.add(ruleMap.get(rule.getName()));
            }
        }
        candidates.sort(Comparator.comparingInt(r -> r.getContent().getSuggestionOrder()));
        currentRule = candidates.isEmpty() ? null : candidates.get(0);
        current.onNext(currentRule != null ? currentRule : new SuggestionRule());
    }

    /** The current suggestion as it changes; a rule without id and content when there is none. */
    public Observable<SuggestionRule> showCurrentSuggestion() {
        return current;
    }

    /** The current suggestion, or null when there is none. */
    public synchronized Suggestion getCurrentSuggestion() {
        return currentRule == null ? null : new Suggestion();
    }

    /** Counts one more display of the current suggestion. */
    public synchronized void shownSuggestionUpdateDB(Suggestion suggestion) {
        if (currentRule != null) {
            String key = KEY_SHOWN + currentRule.getId();
            pref.edit().putInt(key, pref.getInt(key, 0) + 1).apply();
        }
    }

    /** Moves on to the next suggestion. */
    public void updateCurrentSuggestion() {
        refresh();
    }

    /** Drops a suggestion whose action ran. */
    public synchronized void deleteSuggestion(String id) {
        List<SuggestionRule> rules = loadRules();
        rules.removeIf(rule -> id != null && id.equals(rule.getId()));
        pref.edit().putString(KEY_RULES, new Gson().toJson(rules)).remove(KEY_SHOWN + id)
                .putBoolean(KEY_DONE + id, true).commit();
        if (currentRule != null && currentRule.getId().equals(id)) {
            currentRule = null;
        }
        new Thread(this::refresh).start();
    }

    private boolean isUsedUp(SuggestionRule rule) {
        String count = rule.getContent().getReDisplayCount();
        if (count == null) {
            return false;
        }
        try {
            int max = Integer.parseInt(count.trim());
            return max > 0 && pref.getInt(KEY_SHOWN + rule.getId(), 0) >= max;
        } catch (NumberFormatException e) {
            return false;
        }
    }
}
