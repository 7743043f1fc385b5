// Stand-in for the host's coding rules: the stand-in has none, so no number is given.
package kd.bos.servicehelper.coderule;

import kd.bos.dataentity.entity.DynamicObject;

public class CodeRuleServiceHelper {
    public static String getNumber(String entity, DynamicObject data, String orgId) {
        return null;
    }
}
