// Stand-in for the host's operation rule sets: operations per entity and rule name.
package kd.bos.servicehelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.standin.Store;

public class OpBizRuleSetServiceHelper {
    public static void deleteOpBizRuleSet(String entity, String ruleName) {
        Map<String, List<String>> rules = Store.OP_BIZ_RULES.get(entity);
        if (rules != null) {
            rules.remove(ruleName);
        }
    }

    public static void saveOpBizRuleSet(String entity, String ruleName, List<String> operations) {
        Store.OP_BIZ_RULES.computeIfAbsent(entity, k -> new HashMap<>()).put(ruleName, new ArrayList<>(operations));
    }
}
