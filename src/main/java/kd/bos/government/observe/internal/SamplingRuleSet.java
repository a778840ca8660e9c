/*
 * Parses a sampling configuration string into exact-number rules, prefix rules and an optional
 * global default, then resolves a number to its rate. Lookup tries an exact match, then the
 * longest matching prefix, then the global default, and finally 1.0, so unmatched numbers are
 * fully sampled. Instances do not change after parse.
 */
package kd.bos.government.observe.internal;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

class SamplingRuleSet {

    /**
     * A global default of -1 means none is set, so resolve returns 1.0 for every number.
     */
    private static final SamplingRuleSet EMPTY = new SamplingRuleSet(
            Collections.emptyMap(), Collections.emptyList(), -1.0);

    private final Map<String, Double> exactRules;
    private final List<WildcardRule> wildcardRules;
    private final double globalDefault;

    private SamplingRuleSet(Map<String, Double> exactRules, List<WildcardRule> wildcardRules, double globalDefault) {
        this.exactRules = Collections.unmodifiableMap(exactRules);
        this.wildcardRules = Collections.unmodifiableList(wildcardRules);
        this.globalDefault = globalDefault;
    }

    // 配置格式：pattern1,pattern2:rate;pattern3*:rate;*:rate
    static SamplingRuleSet parse(String config) {
        if (config == null || config.trim().isEmpty()) {
            return EMPTY;
        }
        Map<String, Double> exactRules = new HashMap<>();
        List<WildcardRule> wildcardRules = new ArrayList<>();
        double globalDefault = -1.0;

        String[] groups = config.split(";");
        for (String group : groups) {
            group = group.trim();
            if (group.isEmpty()) {
                continue;
            }
            // The last colon splits the patterns from the rate, so patterns may themselves contain
            // colons; a group with no colon, or nothing before it, is skipped.
            int lastColon = group.lastIndexOf(':');
            if (lastColon <= 0) {
                continue;
            }
            String patternsStr = group.substring(0, lastColon).trim();
            String rateStr = group.substring(lastColon + 1).trim();
            double rate;
            try {
                rate = Double.parseDouble(rateStr);
                // An out-of-range or unparsable rate drops the whole group, so a,b:1.5 adds no
                // rules.
                if (Double.isNaN(rate) || Double.isInfinite(rate) || rate < 0.0 || rate > 1.0) {
                    continue;
                }
            } catch (NumberFormatException e) {
                continue;
            }
            String[] patterns = patternsStr.split(",");
            for (String pattern : patterns) {
                pattern = pattern.trim();
                if (pattern.isEmpty()) {
                    continue;
                }
                // A later * pattern or a later duplicate exact pattern overwrites the earlier
                // rate. Example: a,b:0.5;ab*:0.1;*:0 gives a 0.5, abc 0.1 and x 0.
                if ("*".equals(pattern)) {
                    globalDefault = rate;
                } else if (pattern.endsWith("*")) {
                    String prefix = pattern.substring(0, pattern.length() - 1);
                    wildcardRules.add(new WildcardRule(prefix, rate));
                } else {
                    exactRules.put(pattern, rate);
                }
            }
        }

        // 按前缀长度降序，最长前缀优先匹配
        wildcardRules.sort((a, b) -> Integer.compare(b.prefix.length(), a.prefix.length()));
        return new SamplingRuleSet(exactRules, wildcardRules, globalDefault);
    }

    /**
     * number must not be null when prefix rules exist, since startsWith is called on it;
     * shouldSample screens out null first.
     */
    double resolve(String number) {
        Double exactRate = exactRules.get(number);
        if (exactRate != null) {
            return exactRate;
        }
        // The list is sorted longest prefix first, and ArrayList's stable sort keeps configuration
        // order among equal lengths, so the first hit is the most specific.
        for (WildcardRule rule : wildcardRules) {
            if (number.startsWith(rule.prefix)) {
                return rule.rate;
            }
        }
        if (globalDefault >= 0) {
            return globalDefault;
        }
        return 1.0;
    }
}
