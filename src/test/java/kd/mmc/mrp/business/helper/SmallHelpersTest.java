/*
 * Covers several small MRP helpers, each test against a freshly reset StandIn. Unit conversion
 * rates are read once and then served from a page cache or a map cache. Field types map to display
 * labels by property class. GlobalPlanHelper checks calculation logs, locks and basic data
 * records. MessageServiceHelper sends drop-failure notices per org. PlanViewOrgHelper builds org
 * lists, combo filters and QFilters from an org view and permissions.
 */
package kd.mmc.mrp.business.helper;

import static kd.mmc.mrp.business.helper.StoreFixture.save;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.property.DateTimeProp;
import kd.bos.entity.property.ItemClassTypeProp;
import kd.bos.entity.property.TextProp;
import kd.bos.filter.CommonFilterColumn;
import kd.bos.form.IPageCache;
import kd.bos.mutex.MutexFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.bos.standin.StandIn;
import kd.bos.workflow.engine.msg.info.MessageInfo;
import kd.mmc.mrp.business.custom.ext.IgetCustomFilter;
import kd.mmc.mrp.business.custom.ext.getCustomFilterImpl;

class SmallHelpersTest {

    @BeforeEach
    void setUp() {
        StandIn.reset();
    }

    @Test
    void unitRateIsReadThenKeptInTheCaches() {
        // A single conversion row for material 1 turns unit 2 into unit 3 at 1/3, which the helper
        // returns at ten decimals as 0.3333333333.
        save("bd_measureunitconv", "material", 1L, "srcunit", 2L, "desunit", 3L, "numerator", 1, "denominator", 3);
        assertEquals(new BigDecimal("0.3333333333"), BillUnitAndQtytHelper.getUnitRateConv(1L, 2L, 3L));
        // Equal source and target units give ONE without any conversion row.
        assertEquals(BigDecimal.ONE, BillUnitAndQtytHelper.getUnitRateConv(1L, 2L, 2L));
        // The reverse direction 3→2 has no row of its own and gives ZERO; the 2→3 row is not
        // inverted for it.
        assertEquals(BigDecimal.ZERO, BillUnitAndQtytHelper.getUnitRateConv(1L, 3L, 2L));
        // A null material gives ZERO.
        assertEquals(BigDecimal.ZERO, BillUnitAndQtytHelper.getUnitRateConv(null, 2L, 3L));

        // The cached variants must agree with the uncached ones before the store changes, for both
        // a page cache and a plain map.
        IPageCache pageCache = StandIn.newFormView().getPageCache();
        Map<String, String> mapCache = new HashMap<>();
        assertEquals(new BigDecimal("0.3333333333"), BillUnitAndQtytHelper.getUnitRateConv(1L, 2L, 3L, pageCache));
        assertEquals(new BigDecimal("0.3333333333"), BillUnitAndQtytHelper.getUnitRateConv(1L, 2L, 3L, mapCache));
        assertEquals(BigDecimal.ZERO, BillUnitAndQtytHelper.getUnitRateConv(1L, 3L, 2L, pageCache));
        assertEquals(BigDecimal.ZERO, BillUnitAndQtytHelper.getUnitRateConv(1L, 3L, 2L, mapCache));
        // A null source unit gives ZERO on the cached path too.
        assertEquals(BigDecimal.ZERO, BillUnitAndQtytHelper.getUnitRateConv(1L, null, 2L, mapCache));
        // Every conversion row is deleted and a 3→2 row at rate 3 is saved in its place.
        DeleteServiceHelper.delete("bd_measureunitconv", null);
        save("bd_measureunitconv", "material", 1L, "srcunit", 3L, "desunit", 2L, "numerator", 3, "denominator", 1);
        // Both caches still return the earlier 2→3 rate.
        assertEquals(new BigDecimal("0.3333333333"), BillUnitAndQtytHelper.getUnitRateConv(1L, 2L, 3L, pageCache));
        assertEquals(new BigDecimal("0.3333333333"), BillUnitAndQtytHelper.getUnitRateConv(1L, 2L, 3L, mapCache));
        // The 3→2 pair now has a row with rate 3, yet the cached path still returns the zero it
        // kept from the first read. compareTo ignores scale, so the check does not depend on how
        // that zero is stored.
        assertEquals(0, BigDecimal.ZERO.compareTo(BillUnitAndQtytHelper.getUnitRateConv(1L, 3L, 2L, pageCache)));
        assertEquals(0, BigDecimal.ZERO.compareTo(BillUnitAndQtytHelper.getUnitRateConv(1L, 3L, 2L, mapCache)));
    }

    @Test
    void fieldTypeLabelsByPropertyClass() {
        assertEquals("文本型", EntityFieldTypeEnum.getName(TextProp.class));
        assertEquals("日期型", EntityFieldTypeEnum.getName(DateTimeProp.class));
        assertEquals("多类别基础资料类型", EntityFieldTypeEnum.getName(ItemClassTypeProp.class));
        // A class with no label, and null, both give null.
        assertNull(EntityFieldTypeEnum.getName(String.class));
        assertNull(EntityFieldTypeEnum.getName(null));
    }

    @Test
    void planChecksReadLogsLocksAndRecords() {
        // Plan 5 has a log in status D and plan 6 a log in status A, both with runtype A.
        save("mrp_caculate_log", "plangram", 5L, "calculatestatus", "D", "runtype", "A");
        save("mrp_caculate_log", "plangram", 6L, "calculatestatus", "A", "runtype", "A");
        StandIn.lock("5", "mmc.mrp", "mrp_planprogram", "edit");
        StandIn.lock("6", "mmc.mrp", "mrp_planprogram", "edit");
        // Plan 5 counts as running and its lock stays in place.
        assertTrue(GlobalPlanHelper.isExistMRPRunning(5L));
        assertNotNull(MutexFactory.createDataMutex().getLockInfo("5", "mmc.mrp", "mrp_planprogram"));
        // Plan 6 does not count as running, and its lock is gone afterwards.
        assertFalse(GlobalPlanHelper.isExistMRPRunning(6L));
        assertNull(MutexFactory.createDataMutex().getLockInfo("6", "mmc.mrp", "mrp_planprogram"));
        assertFalse(GlobalPlanHelper.isExistMRPRunning(null));

        long enabled = save("bd_supplier", "status", "C", "enable", "1").getLong("id");
        long saved = save("bd_supplier", "status", "A", "enable", "1").getLong("id");
        long disabled = save("bd_supplier", "status", "C", "enable", "0").getLong("id");
        // Existence ignores status: the saved-only supplier in status A is found, and an unknown
        // id is not.
        assertTrue(GlobalPlanHelper.isExistF7Value("bd_supplier", saved));
        assertFalse(GlobalPlanHelper.isExistF7Value("bd_supplier", 999L));
        // Only the supplier with status C and enable "1" counts as enabled; status A, enable "0"
        // and an unknown id all fail.
        assertTrue(GlobalPlanHelper.isEnableF7Value("bd_supplier", enabled));
        assertFalse(GlobalPlanHelper.isEnableF7Value("bd_supplier", saved));
        assertFalse(GlobalPlanHelper.isEnableF7Value("bd_supplier", disabled));
        assertFalse(GlobalPlanHelper.isEnableF7Value("bd_supplier", 999L));
    }

    @Test
    void dropFailureNoticeGoesToEachOrgWithNotifiers() {
        // The current user id, 42, becomes the message sender.
        RequestContext.get().setCurrUserId(42L);
        Map<Long, Set<Long>> notifiers = new HashMap<>();
        notifiers.put(100L, new HashSet<>(Arrays.asList(1L, 2L)));
        // Org 200 has an empty notifier set and gets no message, so one message in total is
        // expected.
        notifiers.put(200L, new HashSet<>());
        Map<Long, DynamicObject> orgs = new HashMap<>();
        // The org name in the message content comes from this map.
        orgs.put(100L, StoreFixture.obj("bos_org", "id", 100L, "name", "Plant A"));
        MessageServiceHelper.sendMessage("MRP-01", notifiers.keySet(), notifiers, orgs, "B");
        List<MessageInfo> sent = StandIn.sentMessages();
        assertEquals(1, sent.size());
        MessageInfo message = sent.get(0);
        // The content combines the plan number, the org name and the failure text for type "B".
        assertEquals("计划运算号：MRP-01；供应组织：Plant A；失败类型：投放失败：；MRP计划建议自动投放失败，请处理！",
                message.getMessageContent().getLocaleValue());
        // The content URL carries the plan number, the org id, the failure type and the notifier
        // ids as list query parameters.
        assertEquals("http://localhost:8080/ierp/index.html?formId=mrp_dropplanorderlog&type=list"
                + "&param1=FromMsgCenter&q_caculatelog.number=MRP-01&q_proorpurorg=100&q_failtype=B&notifiers=[1,2]",
                message.getContentUrl());
        assertEquals(42L, message.getSenderId());
        assertEquals(new HashSet<>(Arrays.asList(1L, 2L)), new HashSet<>(message.getUserIds()));
    }

    @Test
    void planViewOrgsFillTheOrgFilter() {
        // Orgs 10 to 40 go into one view; org 40 is not a control unit, and org 20 is disabled.
        for (long org : new long[] {10L, 20L, 30L, 40L}) {
            save("bos_org_structure", "view", 914427355726916608L, "org", org, "isctrlunit", org != 40L);
            save("bos_org", "id", org, "name", "Org " + org, "enable", org != 20L);
        }
        // Org 50 sits in a different view and must not appear.
        save("bos_org_structure", "view", 1L, "org", 50L, "isctrlunit", Boolean.TRUE);
        save("bos_org", "id", 50L, "name", "Org 50", "enable", Boolean.TRUE);
        // The result is {10, 20, 30}: the control units of the view, including disabled org 20.
        assertEquals(new HashSet<>(Arrays.asList(10L, 20L, 30L)), PlanViewOrgHelper.getOrgIdsByPlanView());

        RequestContext.get().setOrgId(30L);
        CommonFilterColumn column = new CommonFilterColumn();
        // The combo lists 10 and 30 without disabled org 20, and the current org 30 becomes the
        // default.
        PlanViewOrgHelper.setPlanViewOrgFilter(column, "mrp_planorder", "mrp");
        assertEquals(Arrays.asList("10", "30"), column.getComboItems().stream().map(i -> i.getValue())
                .collect(Collectors.toList()));
        assertEquals(Arrays.asList("30"), column.getDefaultValues());

        // After permissions are limited to 10, 20, 40 and 50, and org 50 is added to the view, the
        // combo keeps only 10. The default falls to 10 because org 30 is no longer among the
        // items.
        StandIn.setPermOrgs(RequestContext.get().getCurrUserId(), Arrays.asList(10L, 20L, 40L, 50L));
        save("bos_org_structure", "view", 914427355726916608L, "org", 50L, "isctrlunit", Boolean.TRUE);
        PlanViewOrgHelper.setPlanViewOrgFilter(column, "mrp_planorder", "mrp");
        assertEquals(Arrays.asList("10"), column.getComboItems().stream().map(i -> i.getValue())
                .collect(Collectors.toList()));
        assertEquals(Arrays.asList("10"), column.getDefaultValues());

        // User 1's permitted orgs give one filter, which matches four of the five bos_org rows.
        List<QFilter> filters = PlanViewOrgHelper.getQF(PermissionServiceHelper.getAllPermOrgs(1L, "mrp", "x", "y"));
        assertEquals(1, filters.size());
        assertEquals(4, QueryServiceHelper.query("bos_org", "id", filters.toArray(new QFilter[0]), null, -1).size());
        // User 2 was given no orgs through setPermOrgs and gets no filter at all.
        assertTrue(PlanViewOrgHelper.getQF(PermissionServiceHelper.getAllPermOrgs(2L, "mrp", "x", "y")).isEmpty());
    }

    @Test
    void customFilterExtensionGivesNoFilter() {
        IgetCustomFilter custom = new getCustomFilterImpl();
        // The bundled extension gives a null QFilter.
        assertNull(custom.getQFilter());
    }
}
