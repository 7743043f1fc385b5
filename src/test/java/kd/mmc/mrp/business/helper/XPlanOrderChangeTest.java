/*
 * Tests the plan order change helpers. makeUpXPlanorderChangeLog describes a change bill against a
 * plan order in a change log. dealChangePlanOrder then applies the bill: it reduces the source
 * order and, for split types, puts a new order into planOrders. setUp builds an order for 100 with
 * an entry requirement of 200 and a co-product ratio of 0.5. It also builds a material plan with
 * lead-time values and a two-month work calendar for org 200 in which weekdays are workdays.
 * Several tests call setUp again to start over with fresh objects.
 */
package kd.mmc.mrp.business.helper;

import static kd.mmc.mrp.business.helper.StoreFixture.day;
import static kd.mmc.mrp.business.helper.StoreFixture.entry;
import static kd.mmc.mrp.business.helper.StoreFixture.obj;
import static kd.mmc.mrp.business.helper.StoreFixture.save;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.time.DayOfWeek;
import java.time.LocalDate;
import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.exception.KDBizException;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.standin.StandIn;

class XPlanOrderChangeTest {
    private DynamicObject materialPlan;
    private DynamicObject order;
    /**
     * Split orders created by dealChangePlanOrder collect here. setUp clears it so that tests
     * which call setUp again see only their own split.
     */
    private final Map<Long, DynamicObject> planOrders = new HashMap<>();

    @BeforeEach
    void setUp() {
        StandIn.reset();
        planOrders.clear();
        materialPlan = save("mpdm_materialplan", "materialattr", "10030", "inspectionleadtime", new BigDecimal("1.2"),
                "postprocessingtime", new BigDecimal("0.5"), "leadtimetype", "A", "fixedleadtime", new BigDecimal("3"),
                "preprocessingtime", BigDecimal.ONE);
        // The order's proorpurorg, 200, matches the calendar's org. The dates of a split follow
        // that calendar only while this link and materialplanid stay in place.
        order = obj("mrp_planorder", "id", 1L, "billno", "PL-1", "org", obj("bos_org", "id", 100L), "proorpurorg",
                obj("bos_org", "id", 200L), "materialplanid", materialPlan, "orderqty", new BigDecimal("100"),
                "dropqty", BigDecimal.ZERO, "availabledate", day("2027-01-05"), "materialattr", "10030", "yield",
                BigDecimal.ONE, "startdate", day("2027-01-04"));
        // The entry lead time of 1 shifts the split entry's required date one day after the
        // split's start date.
        entry(order, "entryentity", "entryrequireqty", new BigDecimal("200"), "entryleadtime", 1, "entrydropqty",
                BigDecimal.ZERO);
        entry(order, "copentry", "copratio", new BigDecimal("0.5"));
        DynamicObject calendar = obj("workcalendar", "org", 200L, "isdefault", Boolean.TRUE);
        // Each day of the two months becomes a calendar row, with Saturdays and Sundays marked as
        // non-workdays.
        for (LocalDate d = LocalDate.of(2026, 12, 1); d.isBefore(LocalDate.of(2027, 2, 1)); d = d.plusDays(1)) {
            entry(calendar, "entryentity", "date", day(d.toString()), "workday",
                    d.getDayOfWeek() != DayOfWeek.SATURDAY && d.getDayOfWeek() != DayOfWeek.SUNDAY);
        }
        save(calendar);
    }

    private static DynamicObject bill(String type, String qty) {
        return obj("mrp_xplanorderbill", "billno", "XC-1", "changetype", type, "changeqty", new BigDecimal(qty),
                "changedate", day("2027-01-15"), "sourceno", "PL-1", "material", obj("bd_material", "id", 7L, "number", "M1"));
    }

    private DynamicObject change(DynamicObject bill) {
        // The log is built first with status "A" and then passed to dealChangePlanOrder, which
        // updates both the log and the order in place.
        DynamicObject log = XPlanOrderChangeLoghelper.makeUpXPlanorderChangeLog("A", bill, order);
        XPlanOrderChangehelper.dealChangePlanOrder(bill, order, log, planOrders,
                MetadataServiceHelper.getDataEntityType("mrp_planorder"));
        return log;
    }

    /**
     * compareTo ignores scale, so "70" matches 70.00 as well.
     */
    private static void assertQty(String expected, Object actual) {
        assertEquals(0, new BigDecimal(expected).compareTo((BigDecimal) actual), expected + " vs " + actual);
    }

    @Test
    void changeLogDescribesSourceAndSplitOrders() {
        DynamicObject log = XPlanOrderChangeLoghelper.makeUpXPlanorderChangeLog("A", bill("A", "30"), order);
        DynamicObjectCollection entries = log.getDynamicObjectCollection("entryentity");
        assertEquals(2, entries.size());
        assertEquals("A", log.getString("changestatus"));
        // The source row shows 100 -> 70 with a down arrow, because the split takes 30. The split
        // row shows 0 -> 30 with an up arrow.
        assertEquals("100 -> 70↓", entries.get(0).getString("changeqty"));
        // Dates are written in a slash format. The split row shows the move from the availability
        // date to the bill's change date.
        assertEquals("2027/01/05", entries.get(0).getString("changedate"));
        assertEquals("无", entries.get(0).getString("changtracknumber"));
        assertEquals("0 -> 30↑", entries.get(1).getString("changeqty"));
        assertEquals("2027/01/05 -> 2027/01/15", entries.get(1).getString("changedate"));
        // The split row's source text is a fixed split label rather than a bill number, since the
        // split order has no bill number yet.
        assertEquals("拆分订单", entries.get(1).getString("srcbillnoentry"));

        // Lookup goes by bill number. PL-1 finds the first row, while an unknown bill gives null
        // unless the flag is true, which returns the split row.
        assertSame(entries.get(0), XPlanOrderChangeLoghelper.getXPlanOrderLogEntry(order, log, false));
        DynamicObject other = obj("mrp_planorder", "billno", "PL-9");
        assertNull(XPlanOrderChangeLoghelper.getXPlanOrderLogEntry(other, log, false));
        assertSame(entries.get(1), XPlanOrderChangeLoghelper.getXPlanOrderLogEntry(other, log, true));
        save(log);
        try (DataSet rows = QueryServiceHelper.queryDataSet("log", "mrp_xplanorderlog",
                XPlanOrderChangeLoghelper.getSelectXPlanOrderRLogFields(), null, null)) {
            for (Row row : rows) {
                // Every log entry row read back carries material 7, taken from the change bill.
                assertEquals(7L, row.getLong("entryentity.material"));
            }
        }

        // A bill without a change type makes the log builder throw KDBizException.
        DynamicObject noType = bill(null, "30");
        assertThrows(KDBizException.class,
                () -> XPlanOrderChangeLoghelper.makeUpXPlanorderChangeLog("A", noType, order));
    }

    @Test
    void splitKeepsTheRestAndMakesANewOrder() {
        DynamicObject log = change(bill("A", "30"));
        // The source keeps 70 and its own availability date. The entry requirement scales 200 ×
        // 70/100 = 140, and the co-product quantity is 0.5 × 70 = 35.
        assertQty("70", order.get("orderqty"));
        assertEquals(day("2027-01-05"), order.getDate("availabledate"));
        assertQty("140", order.getDynamicObjectCollection("entryentity").get(0).get("entryrequireqty"));
        assertQty("35", order.getDynamicObjectCollection("copentry").get(0).get("copqty"));
        assertEquals(1, planOrders.size());
        DynamicObject split = planOrders.values().iterator().next();
        // The split gets a new id and a 30-character bill number, with dropped quantity 0, drop
        // status A and bill status C.
        assertNotEquals(1L, split.getLong("id"));
        assertEquals(30, split.getString("billno").length());
        assertQty("30", split.get("orderqty"));
        assertQty("0", split.get("dropqty"));
        assertEquals("A", split.getString("dropstatus"));
        assertEquals("C", split.getString("billstatus"));
        assertEquals(day("2027-01-15"), split.getDate("availabledate"));
        // The split's availability date is the change date, a Friday. Its end date is 2 workdays
        // earlier. Its start date is 3 workdays before the end (the fixed lead time), crossing the
        // weekend. Its order date is 1 workday before the start (the pre-processing time).
        assertEquals(day("2027-01-13"), split.getDate("enddate"));
        assertEquals(day("2027-01-08"), split.getDate("startdate"));
        assertEquals(day("2027-01-07"), split.getDate("orderdate"));
        DynamicObject splitEntry = split.getDynamicObjectCollection("entryentity").get(0);
        // The split entry needs 200 × 30/100 = 60, and its co-product quantity is 0.5 × 30 = 15.
        assertQty("60", splitEntry.get("entryrequireqty"));
        assertQty("0", splitEntry.get("entrydropqty"));
        // The required date is 1 workday after the start, which skips the weekend to the Monday.
        assertEquals(day("2027-01-11"), splitEntry.getDate("entryrequiredate"));
        assertQty("15", split.getDynamicObjectCollection("copentry").get(0).get("copqty"));
        DynamicObjectCollection entries = log.getDynamicObjectCollection("entryentity");
        // After the change the log status becomes "B", and its second row names the split order's
        // bill number.
        assertEquals("B", log.getString("changestatus"));
        assertEquals("PL-1", entries.get(0).getString("srcbillnoentry"));
        assertEquals(split.getString("billno"), entries.get(1).getString("srcbillnoentry"));
    }

    @Test
    void changeWithoutSplitSetsStatuses() {
        // Type C for the whole 100 leaves quantity 0 and bill status D, with no split order.
        change(bill("C", "100"));
        assertQty("0", order.get("orderqty"));
        assertEquals("D", order.getString("billstatus"));
        assertTrue(planOrders.isEmpty());

        setUp();
        order.set("dropqty", new BigDecimal("30"));
        // With 30 already dropped, taking 70 leaves 30 and both statuses become D.
        change(bill("C", "70"));
        assertEquals("D", order.getString("billstatus"));
        assertEquals("D", order.getString("dropstatus"));

        setUp();
        order.set("dropqty", new BigDecimal("30"));
        // With 30 dropped, taking only 20 leaves both statuses at C.
        change(bill("C", "20"));
        assertEquals("C", order.getString("billstatus"));
        assertEquals("C", order.getString("dropstatus"));
        assertTrue(planOrders.isEmpty());
    }

    @Test
    void judgeIsSplitByChangeType() {
        BigDecimal hundred = new BigDecimal("100");
        BigDecimal thirty = new BigDecimal("30");
        // Types A and D split. Type B splits only when the fourth argument is non-zero. Types C
        // and X never split.
        assertTrue(XPlanOrderChangehelper.judgeIsSplit("A", hundred, thirty, BigDecimal.ZERO));
        assertFalse(XPlanOrderChangehelper.judgeIsSplit("B", hundred, hundred, BigDecimal.ZERO));
        assertTrue(XPlanOrderChangehelper.judgeIsSplit("B", hundred, hundred, BigDecimal.ONE));
        assertTrue(XPlanOrderChangehelper.judgeIsSplit("D", hundred, thirty, BigDecimal.ZERO));
        assertFalse(XPlanOrderChangehelper.judgeIsSplit("C", hundred, thirty, BigDecimal.ONE));
        assertFalse(XPlanOrderChangehelper.judgeIsSplit("X", hundred, thirty, BigDecimal.ONE));
    }

    @Test
    void datesFallBackWithoutCalendarOrMaterialPlan() {
        // Org 300 has no calendar, so the same offsets count calendar days instead. End is 2 days
        // before the change date, start is 3 before the end, order date is 1 before the start, and
        // the entry's required date is 1 after the start.
        order.set("proorpurorg", obj("bos_org", "id", 300L));
        change(bill("A", "30"));
        DynamicObject split = planOrders.values().iterator().next();
        assertEquals(day("2027-01-13"), split.getDate("enddate"));
        assertEquals(day("2027-01-10"), split.getDate("startdate"));
        assertEquals(day("2027-01-09"), split.getDate("orderdate"));
        assertEquals(day("2027-01-11"),
                split.getDynamicObjectCollection("entryentity").get(0).getDate("entryrequiredate"));

        setUp();
        // Without a material plan, the start, order and end dates all equal the change date.
        order.set("materialplanid", null);
        change(bill("A", "30"));
        split = planOrders.values().iterator().next();
        assertEquals(day("2027-01-15"), split.getDate("startdate"));
        assertEquals(day("2027-01-15"), split.getDate("orderdate"));
        assertEquals(day("2027-01-15"), split.getDate("enddate"));

        setUp();
        // Without a proorpurorg, the start date equals the change date, and the entry's required
        // date is one calendar day later.
        order.set("proorpurorg", null);
        change(bill("A", "30"));
        split = planOrders.values().iterator().next();
        assertEquals(day("2027-01-15"), split.getDate("startdate"));
        assertEquals(day("2027-01-16"),
                split.getDynamicObjectCollection("entryentity").get(0).getDate("entryrequiredate"));
    }
}
