package com.misalor.nuts.suggestion.rule;

import android.content.Context;

import com.misalor.nuts.suggestion.fact.FactManager;
import com.misalor.nuts.suggestion.rule.model.SuggestionContent;
import com.misalor.nuts.suggestion.rule.model.SuggestionRule;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.jeasy.rules.api.Facts;
import org.jeasy.rules.api.Rule;
import org.jeasy.rules.api.Rules;
import org.jeasy.rules.api.RulesEngine;
import org.jeasy.rules.core.DefaultRulesEngine;
import org.jeasy.rules.core.RuleBuilder;
import org.jeasy.rules.support.composite.CompositeRule;
import org.jeasy.rules.support.composite.UnitRuleGroup;

import timber.log.Timber;

/**
 * Singleton holder for rule building and candidate checking; facts come from FactManager with the
 * same context.
 */
public class RuleManager {
    private static RuleManager instance;
    private final Context mContext;

    public RuleManager(Context context) {
        this.mContext = context;
    }

    /**
     * The context passed on the first call is kept for the life of the process; later contexts are
     * ignored.
     */
    public static synchronized RuleManager getInstance(Context context) {
        if (instance == null) {
            instance = new RuleManager(context);
        }
        return instance;
    }

    /**
     * Rule names are id plus index, e.g. id "r7" with index 2 gives "r72", so names are not
     * guaranteed unique across ids.
     */
    private Rule makeRule(String when, String id, int size) {
        Rule rule = new RuleBuilder()
                .name(id + size)
                .when(facts -> {
                    // A null fact key means an unconditional rule, used when a suggestion has no
                    // rule_when entries.
                    if (when == null) {
                        return true;
                    } else {
                        if (facts.get(when) == null) {
                            Timber.e("not matched fact string ");
                            return false;
                        } else {
                            // The fact value is unboxed as Boolean; a fact stored under this key
                            // with another type fails here.
                            return facts.get(when);
                        }
                    }
                })
                .build();
        return rule;
    }

    /**
     * 현재 Fact에 부합하여 조건을 만족하는 규칙 반환
     *
     * @return list of Rules which meet all the rule['when']
     */
    public ArrayList<Rule> getCandidate(Rules rules) {
        RulesEngine rulesEngine = new DefaultRulesEngine();
        Facts facts = FactManager.getInstance(mContext).getFacts();
        // check evaluates every registered rule's condition against the current facts without
        // firing any actions.
        Map<Rule, Boolean> check = rulesEngine.check(rules, facts);

        final ArrayList<Rule> resultKey = new ArrayList<>();
        if (check == null)
            return resultKey;

        // Keeps only rules whose condition evaluated to true; result order follows the map's
        // iteration order.
        for (Rule key : check.keySet()) {
            if (check.containsKey(key)) {
                if (check.get(key)) {
                    resultKey.add(key);
                }
            }
        }

        return resultKey;
    }

    /**
     * Rule을 생성하여 Rules에 등록
     *
     * @param ruleMap 실행할 쿼리 룰
     * @return Rules로 wrapping 된 Rule 객체
     */
    public Rules makeRules(HashMap<String, SuggestionRule> ruleMap) {
        // Returns null rather than an empty Rules for null or empty input, so callers must check.
        if (ruleMap == null || ruleMap.size() == 0) {
            return null;
        }

        final Rules rules = new Rules();
        for (String r : ruleMap.keySet()) {
            if (!ruleMap.containsKey(r))
                continue;

            SuggestionRule entry = ruleMap.get(r);
            if (entry == null)
                continue;

            SuggestionContent data = entry.getContent();
            if (data == null)
                continue;

            // UnitRuleGroup matches only when every child rule matches, so all rule_when facts
            // must be true.
            CompositeRule compositeRule = new UnitRuleGroup(String.valueOf(r));

            List<String> ruleWhens = data.getRuleWhen();
            // getRuleWhen never returns null, but an empty list still yields one always-true child
            // so the group can match.
            if (ruleWhens == null || ruleWhens.size() == 0) {
                compositeRule.addRule(makeRule(null, r, 0));
            } else {
                for (int i = 0; i < ruleWhens.size(); ++i) {
                    compositeRule.addRule(makeRule(ruleWhens.get(i), r, i));
                }
            }
            rules.register(compositeRule);
        }
        return rules;
    }

    public void refresh() {
        FactManager.getInstance(mContext).refresh();
    }
}
