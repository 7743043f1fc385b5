/*
 * Tests MRPInitHelper by saving an org and user, adding mrp_initdata rows of chosen init types
 * with status "0", and running initMrpData for them. Each test then counts the seeded records by
 * entity and checks that the init rows were switched to "1". Running a pass again checks that
 * records are replaced or kept, not added twice. run(), status() and byNumber() are the shared
 * path: they create rows, read their status back and index results by number.
 */
package kd.mmc.mrp.business.helper;

import static kd.mmc.mrp.business.helper.StoreFixture.save;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.standin.StandIn;
import kd.mmc.mrp.common.consts.InitDataConst;

class MRPInitHelperTest {
    private static final long ORG = 100L;

    @BeforeEach
    void setUp() {
        // StandIn.reset() runs before the org and user rows are saved, so the counts asserted in
        // each test see only what that test and its init passes wrote.
        StandIn.reset();
        save("bos_org", "id", ORG, "number", "ORG-100");
        save("bos_user", "id", 1L, "number", "U1");
    }

    private static DynamicObject[] load(String entity, QFilter... filters) {
        return BusinessDataServiceHelper.load(entity, "id", filters);
    }

    private static QFilter orgFilter() {
        // Records seeded for the org carry createorg = ORG, so this filter keeps only the org's
        // own copies.
        return new QFilter("createorg", "=", ORG);
    }

    /** Adds init rows of the given types and runs them, as the init form does. */
    private static List<Long> run(String appId, String... types) {
        // The ids come back in the same order as the types, so status(ids.get(i)) reads the row of
        // the i-th type.
        List<Long> ids = new ArrayList<>();
        for (String type : types) {
            // Each type gets its own init row saved with status "0", the not-yet-run value; the
            // pass is expected to set "1".
            ids.add(save("mrp_initdata", "org", ORG, "inittype", type, "initstatus", "0").getLong("id"));
        }
        // All rows go to initMrpData in one call. The appId changes the outcome: "mrp" seeds the
        // predefined records, while " " leaves the org's own V1.0 plans.
        MRPInitHelper.initMrpData(ORG, ids, 0L, appId);
        return ids;
    }

    private static String status(long id) {
        return BusinessDataServiceHelper.loadSingle(id, "mrp_initdata").getString("initstatus");
    }

    private static Map<String, DynamicObject> byNumber(DynamicObject[] objects) {
        Map<String, DynamicObject> map = new HashMap<>();
        for (DynamicObject object : objects) {
            map.put(object.getString("number"), object);
        }
        return map;
    }

    @Test
    void initConfigDataAddsTheMissingTypes() {
        // One type is already present, so initConfigData must add only the other four, giving five
        // rows in total.
        save("mrp_initdata", "org", ORG, "inittype", "ExceptionMsg");
        MRPInitHelper.initConfigData(ORG);
        DynamicObject[] rows = load("mrp_initdata", new QFilter("org", "=", ORG));
        List<String> types = new ArrayList<>();
        for (DynamicObject row : rows) {
            types.add(row.getString("inittype"));
        }
        Collections.sort(types);
        assertEquals(Arrays.asList("AlgoModule", "ExceptionMsg", "GrossDemand", "ResModule", "ReserveService"), types);
        // A row's initstatus is "0" after initConfigData, the same not-run value that run()
        // writes.
        assertEquals("0", rows[1].getString("initstatus"));
        assertEquals("资源注册", ofType(rows, "ResModule").getString("inittext"));
        // A second initConfigData call must add nothing. The count uses no filter, so it covers
        // every org.
        MRPInitHelper.initConfigData(ORG);
        assertEquals(5, load("mrp_initdata").length);
    }

    /**
     * Returns the first row of the type, or null when none has it.
     */
    private static DynamicObject ofType(DynamicObject[] rows, String type) {
        for (DynamicObject row : rows) {
            if (type.equals(row.getString("inittype"))) {
                return row;
            }
        }
        return null;
    }

    @Test
    void exceptionMessagesAreReplacedNotAdded() {
        List<Long> ids = run("mrp", "ExceptionMsg");
        // One ExceptionMsg pass writes 8 exception groups and 39 definitions for the org.
        assertEquals(8, load("mrp_exceptiongroup", orgFilter()).length);
        assertEquals(39, load("mrp_definitionexception", orgFilter()).length);
        assertEquals("1", status(ids.get(0)));
        // A second pass must replace the groups and definitions: the counts stay at 8 and 39
        // instead of doubling, and definition "102" still points at a group.
        run("mrp", "ExceptionMsg");
        assertEquals(8, load("mrp_exceptiongroup", orgFilter()).length);
        DynamicObject[] definitions = load("mrp_definitionexception", orgFilter());
        assertEquals(39, definitions.length);
        assertNotNull(byNumber(definitions).get("102").getDynamicObject("group"));
    }

    @Test
    void algoModuleSeedsThenCopiesTemplatesThenKeepsOwnPlans() {
        // The fixed ids are read before the pass so that the seeded plans can be checked to keep
        // them.
        Map<String, Long> calcIds = InitDataConst.getDataIds("mrp_calplanconfig");
        run("mrp", "AlgoModule");
        // byNumber keeps one object per number, so this size counts distinct numbers; the later
        // checks use load(...).length for row totals.
        Map<String, DynamicObject> calcPlans = byNumber(load("mrp_calplanconfig"));
        assertEquals(5, calcPlans.size());
        assertEquals(calcIds.get("JSFA-SP"), calcPlans.get("JSFA-SP").getPkValue());
        assertEquals("C", calcPlans.get("JSFA-SP").getString("status"));
        assertEquals(5, load("mrp_businessplan", new QFilter("id", "in", InitDataConst.getDataIds(
                "mrp_businessplan").values())).length);
        assertEquals(1, load("mrp_algoregister").length);

        // With appId " " the org's own V1.0 plans appear under createorg ORG, yet the totals stay
        // at five calculation and five business plans.
        run(" ", "AlgoModule");
        QFilter own = new QFilter("version", "=", "V1.0");
        Map<String, DynamicObject> ownCalc = byNumber(load("mrp_calplanconfig", orgFilter(), own));
        Map<String, DynamicObject> ownBiz = byNumber(load("mrp_businessplan", orgFilter(), own));
        assertEquals(5, load("mrp_calplanconfig").length);
        assertEquals(5, load("mrp_businessplan").length);
        DynamicObject sp = ownCalc.get("JSFA-SP");
        DynamicObject spEntry = sp.getDynamicObjectCollection("entryentity").get(0);
        assertEquals("mrp_simulation", spEntry.getString("runtype"));
        // The simulation row of the org's calculation plan points at the org's own YWFA-SP
        // business plan, not at a template id.
        assertEquals(ownBiz.get("YWFA-SP").getPkValue(), spEntry.getDynamicObject("bizplan").getPkValue());
        assertEquals("7", sp.getString("ctrlstrategy"));
        DynamicObject bizSp = ownBiz.get("YWFA-SP");
        assertEquals("mrp", bizSp.getString("fieldtype"));
        assertTrue(bizSp.getString("xml_tag").contains("number=\"YWFA-SP\""));
        assertTrue(bizSp.getString("cellsdata_tag").contains("YWFA-SP"));

        // A third "mrp" pass must leave the org's plans alone: the same pk and the same
        // modifytime, with the totals still at five.
        List<Long> ids = run("mrp", "AlgoModule");
        Map<String, DynamicObject> kept = byNumber(load("mrp_calplanconfig", orgFilter(), own));
        assertEquals(sp.getPkValue(), kept.get("JSFA-SP").getPkValue());
        assertEquals(sp.getDate("modifytime"), kept.get("JSFA-SP").getDate("modifytime"));
        assertEquals(5, load("mrp_calplanconfig").length);
        assertEquals(5, load("mrp_businessplan").length);
        assertEquals("1", status(ids.get(0)));
    }

    @Test
    void resourceGrossDemandAndReserveModules() {
        // "Unknown" matches no module, yet the loop below expects its row to be marked "1" too.
        List<Long> ids = run("mrp", "ResModule", "GrossDemand", "ReserveService", "Unknown");
        assertEquals(1, load("mrp_resourceregister_cf").length);
        assertEquals(1, load("mrp_billfieldtransfer").length);
        assertEquals("GD-Default", load("mrp_grossdemand_define")[0].getString("number"));
        // The reserve service module registers "remove" as an op biz rule for
        // CommonNetChangeService on msmod_reserve_record.
        assertEquals(Collections.singletonList("remove"),
                StandIn.opBizRules("msmod_reserve_record").get("CommonNetChangeService"));
        for (Long id : ids) {
            assertEquals("1", status(id));
        }
        // A rerun keeps one gross demand record with its fixed id and one resource register, so
        // both are written once.
        run("mrp", "ResModule", "GrossDemand");
        DynamicObject[] gross = load("mrp_grossdemand_define");
        assertEquals(1, gross.length);
        assertEquals(InitDataConst.getDataIds("mrp_grossdemand_define").get("GD-Default"), gross[0].getPkValue());
        assertEquals(1, load("mrp_resourceregister_cf").length);
        // An empty id list runs no module and leaves the gross demand count at one.
        MRPInitHelper.initMrpData(ORG, Collections.emptyList(), 0L, "mrp");
        assertEquals(1, load("mrp_grossdemand_define").length);
        // A later call of its own still writes the seed that an earlier pass wrote.
        DeleteServiceHelper.delete("mrp_resourceregister_cf", null);
        MRPInitHelper.initData(ORG, "mrp_resourceregister_cf", true, "mrp");
        // The count is one after the delete, so initData with reload true wrote the seed once.
        assertEquals(1, load("mrp_resourceregister_cf").length);
    }

    @Test
    void initDataWithoutReloadAddsOnlyMissingNumbers() {
        run("mrp", "Unknown");
        save("mrp_businessplan", "number", "YWFA-SP", "createorg", ORG, "name", "mine");
        // With reload false the org's own YWFA-SP keeps the name "mine", and missing numbers such
        // as YWFA-QT are added under their fixed ids.
        MRPInitHelper.initData(ORG, "mrp_businessplan", false, "mrp");
        Map<String, DynamicObject> plans = byNumber(load("mrp_businessplan"));
        assertEquals(5, plans.size());
        assertEquals("mine", plans.get("YWFA-SP").getString("name"));
        assertEquals(InitDataConst.getDataIds("mrp_businessplan").get("YWFA-QT"), plans.get("YWFA-QT").getPkValue());
    }
}
