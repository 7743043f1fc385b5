/*
 * Checks the adjust suggestion report helpers against saved calculation logs and suggestions. It
 * covers the query filters built from the form's fields, the lookups of the newest qualifying
 * calculation log, paging of the entry grid over a cached dataset, export datasets and their text
 * values, stamping who dealt with a suggestion, and date parsing and formatting. Each test starts
 * from a fresh form view whose model has all four material attribute boxes ticked. It saves only
 * the logs and suggestions it needs through the log and suggest builders, whose defaults meet
 * every condition unless a test overrides them.
 */
package kd.mmc.mrp.business.helper;

import static kd.mmc.mrp.business.helper.StoreFixture.day;
import static kd.mmc.mrp.business.helper.StoreFixture.obj;
import static kd.mmc.mrp.business.helper.StoreFixture.save;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.algo.Algo;
import kd.bos.algo.Row;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.form.IFormView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.standin.StandIn;

class AdjustSuggestReportTest {
    private IFormView view;
    private AbstractFormDataModel model;

    @BeforeEach
    void setUp() {
        StandIn.reset();
        view = StandIn.newFormView();
        model = (AbstractFormDataModel) view.getModel();
        // Ticked so no attribute is filtered out unless a test clears a box.
        for (String box : new String[] {"ismanuattr", "ispurattr", "isoutattr", "isassitant"}) {
            model.setValue(box, Boolean.TRUE);
        }
    }

    /**
     * A log that passes every condition of the log lookups: run type A, calculate and clear status
     * A, global plan mode. Its number is MRP- plus the start date, and overrides are set before
     * the save.
     */
    private static DynamicObject log(long plangram, String startdate, Object... overrides) {
        DynamicObject log = obj("mrp_caculate_log", "number", "MRP-" + startdate, "plangram", plangram, "runtype", "A",
                "calculatestatus", "A", "clearstatus", "A", "operatmodekey", "mrp_globalplan", "startdate",
                day(startdate), "createorg", 100L, "creator", 7L);
        for (int i = 0; i < overrides.length; i += 2) {
            log.set((String) overrides[i], overrides[i + 1]);
        }
        return save(log);
    }

    /**
     * A suggestion that passes the default filters: code 10040, direction 1, unreleased, original
     * date 2026-12-20. Its entryseq repeats the bill number, and the pairs override before the
     * save.
     */
    private static DynamicObject suggest(DynamicObject log, String billno, Object... pairs) {
        DynamicObject row = obj("mrp_adjustsuggest", "plannum", log, "billno", billno, "entryseq", billno,
                "materialattr", "10040", "adjustsuggest", "1", "releasestatus", Boolean.FALSE, "origindate",
                day("2026-12-20"));
        for (int i = 0; i < pairs.length; i += 2) {
            row.set((String) pairs[i], pairs[i + 1]);
        }
        return save(row);
    }

    /**
     * Bill numbers of the rows the filter keeps, sorted by billno so expected lists can be written
     * in order.
     */
    private List<String> billnos(QFilter filter) {
        List<String> billnos = new ArrayList<>();
        for (DynamicObject row : QueryServiceHelper.query("mrp_adjustsuggest", "billno",
                new QFilter[] {filter}, "billno", -1)) {
            billnos.add(row.getString("billno"));
        }
        return billnos;
    }

    /**
     * Builds the value of a multi-select basedata field, one row per object under fbasedataid.
     */
    private static DynamicObjectCollection basedata(DynamicObject... objects) {
        DynamicObjectCollection rows = new DynamicObjectCollection("basedata");
        for (DynamicObject object : objects) {
            rows.addNew().set("fbasedataid", object);
        }
        return rows;
    }

    @Test
    void filtersSelectTheChosenPlanAndFields() {
        DynamicObject log = log(1L, "2026-12-10");
        DynamicObject m1 = save("bd_material", "number", "M1");
        DynamicObject m2 = save("bd_material", "number", "M2");
        suggest(log, "PO-1", "materiel", m1);
        suggest(log, "PO-2", "materiel", m1, "adjustsuggest", "2");
        suggest(log, "PO-3", "materiel", m2);
        suggest(log, "PO-4", "materiel", m1, "adjustsuggest", "0");
        suggest(log, "PO-5", "materiel", m1, "releasestatus", Boolean.TRUE);
        suggest(log, "PO-6", "materiel", m1, "materialattr", "10030");
        suggest(log, "XO-7", "materiel", m1);
        view.getFormShowParameter().setCustomParam("formId", "mrp_adjust_pur");
        model.setValue("planno", log);
        model.setValue("materials", basedata(m1));
        model.setValue("adjustsuggests", "1,2,");
        model.setValue("isrelease", "0");
        model.setValue("supplybillno", "PO-");
        // Only PO-1 and PO-2 pass: PO-3 has another material, PO-4 direction 0, PO-5 is released,
        // PO-6 has code 10030 even with every box ticked on this form, and XO-7 does not contain
        // PO-.
        assertEquals(Arrays.asList("PO-1", "PO-2"), billnos(AdjustFilterHelper.getFilters(view)));
        // A list with no codes drops the direction filter, so PO-4 with direction 0 comes back.
        model.setValue("adjustsuggests", ",");
        assertEquals(Arrays.asList("PO-1", "PO-2", "PO-4"), billnos(AdjustFilterHelper.getFilters(view)));
    }

    @Test
    void filtersByLatestLogsAttributesAndWholeDays() {
        DynamicObject old = log(1L, "2026-12-01");
        DynamicObject latest = log(1L, "2026-12-05");
        DynamicObject other = log(2L, "2026-12-03");
        suggest(old, "A-old");
        suggest(latest, "B-latest", "origindate", day("2026-12-04"));
        suggest(latest, "C-manu", "materialattr", "10030", "origindate", day("2026-12-05"));
        suggest(other, "D-other", "origindate", day("2026-12-06"));
        suggest(other, "E-late", "origindate", day("2026-12-07"));

        model.setValue("planno", old);
        // The older log of plan 1 is not its newest, so with history off nothing is returned and
        // the page cache records false.
        assertEquals(Arrays.asList(), billnos(AdjustFilterHelper.getFilters(view)));
        assertEquals("false", view.getPageCache().get("isShowHistory"));

        model.setValue("planno", null);
        // No plan chosen: suggestions of the newest log of each plan, so A-old drops out.
        assertEquals(Arrays.asList("B-latest", "C-manu", "D-other", "E-late"),
                billnos(AdjustFilterHelper.getFilters(view)));
        model.setValue("ismanuattr", Boolean.FALSE);
        // Clearing ismanuattr drops C-manu, whose code is 10030.
        assertEquals(Arrays.asList("B-latest", "D-other", "E-late"), billnos(AdjustFilterHelper.getFilters(view)));
        model.setValue("isshowhistory", Boolean.TRUE);
        // Start is 12-04 plus 10 hours and end is 12-06 plus 15 hours, yet B-latest on 12-04 and
        // D-other on 12-06 are kept while E-late on 12-07 is not, so only the day counts.
        model.setValue("origindates_start", new Date(day("2026-12-04").getTime() + 36000000L));
        model.setValue("origindates_end", new Date(day("2026-12-06").getTime() + 54000000L));
        assertEquals(Arrays.asList("B-latest", "D-other"), billnos(AdjustFilterHelper.getFilters(view)));
    }

    @Test
    void calculationLogLookupsTakeTheNewestQualifyingLog() {
        DynamicObject a1 = log(1L, "2026-12-01");
        // Each of these four newer logs fails exactly one condition, so none is ever returned.
        log(1L, "2026-12-09", "runtype", "B");
        log(1L, "2026-12-09", "calculatestatus", "D");
        log(1L, "2026-12-09", "clearstatus", "B");
        log(1L, "2026-12-09", "operatmodekey", "mrp_simulation");
        DynamicObject a2 = log(1L, "2026-12-03", "creator", 8L);
        DynamicObject b1 = log(2L, "2026-12-05");
        // Newest qualifying log overall: b1 of plan 2 on 12-05 beats a2 on 12-03.
        assertEquals(b1.getLong("id"), AdjustSuggestHelper.getLastCaculateLog());
        // Given a1, the newest qualifying log of the same plan is a2.
        assertEquals(a2.getLong("id"), AdjustSuggestHelper.getLastCaculateLog(a1.getLong("id")));
        // One newest log per plan, b1 then a2.
        assertEquals(Arrays.asList(b1.getLong("id"), a2.getLong("id")),
                Arrays.asList(AdjustSuggestHelper.getLastCaculateLogs()));
        DynamicObject num = AdjustSuggestHelper.getlastCaculateLogNum(a1.getLong("id"));
        assertEquals("MRP-2026-12-03", num.getString("number"));
        assertEquals(100L, num.getLong("createorg"));
        assertEquals(8L, num.getLong("creator"));
        // An unknown id gives 0 from the id lookup and null from the record lookup.
        assertEquals(0L, AdjustSuggestHelper.getLastCaculateLog(999L));
        assertNull(AdjustSuggestHelper.getlastCaculateLogNum(999L));
    }

    @Test
    void gridPagesThroughTheCachedSuggestions() {
        DynamicObject log = log(1L, "2026-12-10");
        for (int i = 0; i < 45; i++) {
            suggest(log, String.format("PO-%02d", i));
        }
        model.setValue("planno", log);
        model.setValue("pagesize", "20");
        // 45 rows at 20 per page make 3 pages: 20, 20 and 5.
        AdjustEntryGridHelper.fillDatas(view, model);
        String firstCache = view.getPageCache().get("dataset_cache");
        assertEquals("共3页", view.getControl("sumlabelap").getText());
        assertEquals(20, model.getEntryEntity("entryentitys").size());
        assertEquals(1, model.getValue("pageindex"));

        AdjustEntryGridHelper.toFront(model);
        assertEquals(1, model.getValue("pageindex"));
        // toBack and toLast take the total, 45, to work out the last page.
        AdjustEntryGridHelper.toBack(model, 45);
        assertEquals(2, model.getValue("pageindex"));
        AdjustEntryGridHelper.toLast(model, 45);
        assertEquals(3, model.getValue("pageindex"));
        // Already on the last page, so it stays at 3.
        AdjustEntryGridHelper.toBack(model, 45);
        assertEquals(3, model.getValue("pageindex"));
        AdjustEntryGridHelper.atFirst(model);
        assertEquals(1, model.getValue("pageindex"));

        AdjustEntryGridHelper.toPageIndex(view, model, 3);
        assertEquals(5, model.getEntryEntity("entryentitys").size());
        // Page 3 starts at row 40 in bill-number order.
        assertEquals("PO-40", model.getValue("billno", 0));
        // Page 9 is past the end and lands on page 3.
        AdjustEntryGridHelper.toPageIndex(view, model, 9);
        assertEquals(3, model.getValue("pageindex"));
        assertEquals(5, model.getEntryEntity("entryentitys").size());

        // 50 per page holds all 45 rows on one page.
        AdjustEntryGridHelper.toPageSize(view, model, 50);
        assertEquals(45, model.getEntryEntity("entryentitys").size());
        assertEquals("共1页", view.getControl("sumlabelap").getText());

        AdjustEntryGridHelper.fillDatas(view, model);
        // Refilling builds a new cached dataset, and the old id can no longer be read.
        assertNotEquals(firstCache, view.getPageCache().get("dataset_cache"));
        assertThrows(RuntimeException.class, () -> Algo.getCacheDataSet(firstCache));
    }

    @Test
    void exportDataReadsNamesAndNumbers() {
        DynamicObject log = log(1L, "2026-12-10");
        DynamicObject material = save("bd_material", "number", "M-9", "name", "Bolt");
        DynamicObject supplier = save("bd_supplier", "number", "S-1", "name", "Acme");
        suggest(log, "PO-1", "materiel", material, "supplier", supplier, "qty", new BigDecimal("12.500"));
        String cacheId = AdjustSuggestHelper.bulidExportDataSetCache(new QFilter("billno", "=", "PO-1"));
        Row row = Algo.getCacheDataSet(cacheId).getList(0, 10).get(0);
        assertEquals("M-9", row.getString("materiel.number"));
        assertEquals("Bolt", row.getString("materiel.name"));
        assertEquals("Acme", row.getString("supplier.name"));
        assertEquals("MRP-2026-12-10", row.getString("plannum.number"));
        assertTrue(AdjustSuggestHelper.getExportFields().contains("supplier.name"));
        // 12.500 comes back as 12.5, with trailing zeros removed.
        assertEquals("12.5", AdjustSuggestHelper.getFieldString(row, "qty"));
        assertEquals("", AdjustSuggestHelper.getFieldString(row, "origindate"));
        assertEquals("PO-1", AdjustSuggestHelper.getFieldString(row, "billno"));
        // After closing, the cache id no longer resolves.
        AdjustSuggestHelper.colseDataSetCache(cacheId);
        assertThrows(RuntimeException.class, () -> Algo.getCacheDataSet(cacheId));
    }

    @Test
    void dealingWithOneSuggestionStampsBillAndRow() {
        DynamicObject saved = suggest(log(1L, "2026-12-10"), "PO-1");
        // This user id becomes the dealer.
        RequestContext.get().setCurrUserId(42L);
        TableValueSetter values = new TableValueSetter();
        values.set("id", saved.getLong("id"), 0);
        // Row 0 carries only the saved suggestion's id, which is enough for the bill to be loaded.
        model.batchCreateNewEntryRow("entryentitys", values);
        DynamicObject bill = AdjustSuggestHelper.loadSingelBillData(model, 0, "id,dealer,dealdate");
        assertEquals("PO-1", bill.getString("billno"));
        AdjustSuggestHelper.loadDealInfo(model, 0, bill);
        // loadDealInfo puts the same dealer and deal date on both the bill and grid row 0.
        assertEquals(42L, bill.getLong("dealer"));
        assertEquals(42L, model.getValue("dealer", 0));
        assertEquals(bill.getDate("dealdate"), model.getValue("dealdate", 0));
    }

    @Test
    void dateHelpersCutTimeAndToleratePoorInput() {
        // The day plus 10.5 hours, which getLongDateStr prints as 10:30:00.
        Date morning = new Date(day("2026-12-10").getTime() + 37800000L);
        // getFormDate drops the time of day and also accepts text in the given pattern.
        assertEquals(day("2026-12-10"), AdjustSuggestHelper.getFormDate(morning, "yyyy-MM-dd"));
        assertEquals(day("2026-12-10"), AdjustSuggestHelper.getFormDate("2026-12-10", "yyyy-MM-dd"));
        // Unparsable text and a null date give null rather than an error.
        assertNull(AdjustSuggestHelper.getFormDate("tenth", "yyyy-MM-dd"));
        assertNull(AdjustSuggestHelper.getFormDate((Date) null, "yyyy-MM-dd"));
        assertEquals("2026-12-10 10:30:00", AdjustSuggestHelper.getLongDateStr(morning));
        assertEquals("2026-12-10", AdjustSuggestHelper.getShortDateStr(morning));
        // Null dates format as empty text.
        assertEquals("", AdjustSuggestHelper.getLongDateStr(null));
        assertEquals("", AdjustSuggestHelper.getShortDateStr(null));
    }
}
