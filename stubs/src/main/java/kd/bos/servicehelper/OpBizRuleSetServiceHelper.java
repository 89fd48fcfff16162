// Stand-in for the host platform: the registry of which operations of an entity run a rule type.
package kd.bos.servicehelper;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class OpBizRuleSetServiceHelper {

    private static final Map<String, List<String>> RULE_SETS = new ConcurrentHashMap<>();

    /**
     * Replaces the operations that run the rule type on the entity.
     */
    public static void saveOpBizRuleSet(String entity, String ruleType, List<String> ops) {
        RULE_SETS.put(entity + "/" + ruleType, new ArrayList<>(ops));
    }

    public static void deleteOpBizRuleSet(String entity, String ruleType) {
        RULE_SETS.remove(entity + "/" + ruleType);
    }

    /**
     * The operations, or null when none are registered.
     */
    public static List<String> getOpBizRuleSet(String entity, String ruleType) {
        List<String> ops = RULE_SETS.get(entity + "/" + ruleType);
        return ops == null ? null : new ArrayList<>(ops);
    }
}
