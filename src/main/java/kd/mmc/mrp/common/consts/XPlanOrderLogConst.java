package kd.mmc.mrp.common.consts;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Fields of the plan order change bill (also the change log entry's fields) and the plan order
 * fields they change.
 */
public class XPlanOrderLogConst {
    public static final String CHANGEQTY = "changeqty";
    public static final String CHANGEDATE = "changedate";
    public static final String CHANGTRACKNUMBER = "changtracknumber";
    public static final String CHANGSUPPLIER = "changsupplier";

    /**
     * Change bill field -> plan order field, the same for every change type.
     */
    public static Map<String, String> getXPlanLogMap(String changetype) {
        // changetype is not read; every type gets the same four pairs, in the key order
        // getXPlanLogValue uses.
        Map<String, String> map = new LinkedHashMap<>(4);
        map.put(CHANGEQTY, "orderqty");
        map.put(CHANGEDATE, "availabledate");
        map.put(CHANGTRACKNUMBER, "tracknumber");
        map.put(CHANGSUPPLIER, "supplier");
        return map;
    }

    /**
     * Under the keys of getXPlanLogMap, whether the change type changes that field: every type
     * changes the quantity; A also the date, B the supplier, D the track number; C (and any other
     * code) the quantity alone.
     */
    public static Map<String, Boolean> getXPlanLogValue(String changetype) {
        Map<String, Boolean> map = new LinkedHashMap<>(4);
        map.put(CHANGEQTY, Boolean.TRUE);
        // Constant-first equals, so a null changetype leaves only the quantity flag true.
        map.put(CHANGEDATE, "A".equals(changetype));
        map.put(CHANGTRACKNUMBER, "D".equals(changetype));
        map.put(CHANGSUPPLIER, "B".equals(changetype));
        return map;
    }
}
