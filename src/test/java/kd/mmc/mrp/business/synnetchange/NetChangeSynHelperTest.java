/*
 * Tests NetChangeSynHelper.doNetChangeSynWork against rows saved with StoreFixture.save and read
 * back with BusinessDataServiceHelper.load. One test checks how reserve records become net-change
 * records. One checks how enabled service configurations become net-change configurations with
 * operation entries. One checks how events, subscriptions, the event cache and an operation rule
 * are registered. The last two tests run the sync twice and require the second run to change
 * nothing, so the work must repeat without duplicating rows.
 */
package kd.mmc.mrp.business.synnetchange;

import static kd.mmc.mrp.business.helper.StoreFixture.save;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.standin.StandIn;

class NetChangeSynHelperTest {
    /**
     * Group ids passed to cfgRow. The second test expects AUDIT_CREATE to yield three
     * configurations for its bill, UNAUDIT one, and UNMAPPED none.
     */
    private static final long AUDIT_CREATE = 1402037881861730304L;
    private static final long UNAUDIT = 1402139266611416064L;
    private static final long UNMAPPED = 1402856110217534464L;

    @BeforeEach
    void setUp() {
        // The tests assert exact key sets and counts of stored rows, so each one starts with
        // StandIn.reset().
        StandIn.reset();
    }

    private static DynamicObject[] load(String entity, QFilter... filters) {
        return BusinessDataServiceHelper.load(entity, "id", filters);
    }

    /**
     * Saves an enabled service configuration with engine 0 and an empty condition. The operations
     * are passed as one comma text, so "unaudit,,close" reaches the sync unsplit, and the second
     * test expects only close and unaudit back.
     */
    private static DynamicObject cfgRow(String bill, long group, String operations) {
        return save("msmod_reserve_service_cfg", "engine", 0L, "group", group, "billobject", bill, "billoperation",
                operations, "condition", "", "conditiondesc", "", "remark", "", "enable", "1");
    }

    /** billobject -> "group:source:operations" of each net-change configuration, sorted. */
    private static Map<String, List<String>> configurations() {
        Map<String, List<String>> cfgs = new TreeMap<>();
        for (DynamicObject cfg : load("msplan_reservecfg")) {
            List<String> operations = new ArrayList<>();
            // Entries share the header's id. Their operations are sorted so the joined text does
            // not depend on load order.
            for (DynamicObject entry : load("msplan_reservecfgentry", new QFilter("id", "=", cfg.getPkValue()))) {
                operations.add(entry.getString("operation"));
            }
            Collections.sort(operations);
            // Each bill's list is sorted after every add, and the map is a TreeMap, so two calls
            // over the same rows compare equal, as the repeat check needs. For example, xx_bill_b
            // gives ["1483441778274144256:1:close,unaudit"].
            cfgs.computeIfAbsent(cfg.getString("billobject"), k -> new ArrayList<>())
                    .add(cfg.getLong("group") + ":" + cfg.getString("source") + ":" + String.join(",", operations));
            Collections.sort(cfgs.get(cfg.getString("billobject")));
        }
        return cfgs;
    }

    @Test
    void reserveRecordsReplaceNonMrpNetChangeRecords() {
        DynamicObject material = save("bd_material", "number", "M1");
        // A sales reserve record with a material and qty 5, which the sync should copy into a
        // net-change record under the same id.
        DynamicObject sales = save("msmod_reserve_record", "reservesource", "SO", "material", material, "billno",
                "SO-1", "qty", 5);
        // An MRP reserve record whose net-change record already exists, saved below under the same
        // id.
        DynamicObject mrp = save("msmod_reserve_record", "reservesource", "MRP", "billno", "PL-1", "qty", 7);
        // A non-MRP record of change type 0; it must be gone after the sync.
        save("msplan_net_change_record", "change_type", "0", "reservesource", "SO", "billno", "OLD");
        save("msplan_net_change_record", "id", mrp.getPkValue(), "change_type", "0", "reservesource", "MRP",
                "billno", "PL-1");
        // Change type 1 is left alone, so KEEP must survive.
        save("msplan_net_change_record", "change_type", "1", "reservesource", "SO", "billno", "KEEP");

        NetChangeSynHelper.doNetChangeSynWork();
        Map<String, DynamicObject> records = new HashMap<>();
        for (DynamicObject record : load("msplan_net_change_record")) {
            records.put(record.getString("billno"), record);
        }
        // Keys are billnos, so the sorted list shows OLD removed, KEEP kept, PL-1 kept and SO-1
        // added.
        assertEquals(Arrays.asList("KEEP", "PL-1", "SO-1"), new ArrayList<>(new TreeMap<>(records).keySet()));
        DynamicObject copy = records.get("SO-1");
        // The copy keeps the reserve record's id, takes change type 0, and has baseqty equal to
        // qty, here 5.
        assertEquals(sales.getPkValue(), copy.getPkValue());
        assertEquals("0", copy.getString("change_type"));
        assertEquals(5L, copy.getLong("qty"));
        assertEquals(5L, copy.getLong("baseqty"));
        assertEquals(material.getPkValue(), copy.get("material"));
        // The MRP reserve record must not gain a second net-change record with its id.
        assertEquals(1, load("msplan_net_change_record", new QFilter("id", "=", mrp.getPkValue())).length);
    }

    @Test
    void configurationsAreSyncedOncePerGroup() {
        cfgRow("xx_bill_a", AUDIT_CREATE, "audit");
        cfgRow("xx_bill_b", UNAUDIT, "unaudit,,close");
        cfgRow("xx_bill_c", UNMAPPED, "audit");
        NetChangeSynHelper.doNetChangeSynWork();
        Map<String, List<String>> cfgs = configurations();
        // Source 1 marks configurations built from a service configuration: AUDIT_CREATE on
        // xx_bill_a gives the audit one plus a save,submit one and a delete one.
        assertEquals(Arrays.asList("1449295078882279424:1:audit", "1473815168164041728:1:save,submit",
                "1478088711852794880:1:delete"), cfgs.get("xx_bill_a"));
        assertEquals(Arrays.asList("1483441778274144256:1:close,unaudit"), cfgs.get("xx_bill_b"));
        assertEquals(null, cfgs.get("xx_bill_c"));
        // Source 2 configurations, such as those of pm_purorderbill and im_saloutbill, appear
        // without any cfgRow.
        assertEquals(Arrays.asList("1473815168164041728:2:save,submit", "1478088711852794880:2:delete",
                "1500600508618921984:2:save,submit"), cfgs.get("pm_purorderbill"));
        assertEquals(Arrays.asList("1458558020899387392:2:audit", "1458671999063711744:2:unaudit"),
                cfgs.get("im_saloutbill"));
        // Holds only if the bills configured here add exactly two keys, xx_bill_a and xx_bill_b,
        // to those of getInitMap(); xx_bill_c adds none.
        assertEquals(NetChangeSynHelper.getInitMap().size() + 2, cfgs.size());
        int entries = load("msplan_reservecfgentry").length;

        NetChangeSynHelper.doNetChangeSynWork();
        assertEquals(cfgs, configurations());
        assertEquals(entries, load("msplan_reservecfgentry").length);
    }

    @Test
    void businessEventsAndSubscriptionsAreRegistered() {
        // The account id is the prefix of the event cache key checked below.
        RequestContext.get().setAccountId("acct");
        // Form metadata gives each bill its bizappid, which becomes the source of new events, as
        // "xx" shows for xx_bill_a.
        save("bos_formmeta", "number", "pm_purorderbill", "bizappid", "pm");
        save("bos_formmeta", "number", "xx_bill_a", "bizappid", "xx");
        DynamicObject existing = save("evt_event", "type", "cosmic", "entity", "pm_purorderbill", "opernumber", "save",
                "numberview", "pm_purorderbill.save", "name", "Saved");
        cfgRow("xx_bill_a", AUDIT_CREATE, "audit");
        NetChangeSynHelper.doNetChangeSynWork();

        Map<String, DynamicObject> events = new HashMap<>();
        for (DynamicObject event : load("evt_event")) {
            events.put(event.getString("numberview"), event);
        }
        // One event per configured operation: save, submit and delete for pm_purorderbill, and the
        // same plus audit for xx_bill_a.
        assertEquals(new TreeMap<>(events).keySet().toString(), "[pm_purorderbill.delete, pm_purorderbill.save, "
                + "pm_purorderbill.submit, xx_bill_a.audit, xx_bill_a.delete, xx_bill_a.save, xx_bill_a.submit]");
        assertEquals(existing.getPkValue(), events.get("pm_purorderbill.save").getPkValue());
        assertEquals("xx", events.get("xx_bill_a.audit").getString("source"));
        assertEquals("xx_bill_a.audit", events.get("xx_bill_a.audit").getString("name"));
        DynamicObject[] subscriptions = load("evt_subscription");
        // One subscription per event. The reused event's subscription is named from its name
        // "Saved" plus a fixed suffix.
        assertEquals(7, subscriptions.length);
        assertTrue(Arrays.stream(subscriptions).anyMatch(s -> "Saved.执行插件（净改变公用事件）".equals(s.getString("name"))
                && existing.getPkValue().equals(s.get("event"))));
        assertEquals(new java.util.HashSet<>(Arrays.asList("pm_purorderbill.save", "pm_purorderbill.submit",
                "pm_purorderbill.delete")), StandIn.cacheSet("acct.evt.cacheEvent.pm_purorderbill"));
        // The sync also registers CommonNetChangeService on the remove operation of
        // msmod_reserve_record.
        assertEquals(Collections.singletonList("remove"),
                StandIn.opBizRules("msmod_reserve_record").get("CommonNetChangeService"));

        NetChangeSynHelper.doNetChangeSynWork();
        assertEquals(7, load("evt_event").length);
        assertEquals(7, load("evt_subscription").length);
    }
}
