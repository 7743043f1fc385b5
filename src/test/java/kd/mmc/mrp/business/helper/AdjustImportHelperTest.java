package kd.mmc.mrp.business.helper;

import static kd.mmc.mrp.business.helper.StoreFixture.day;
import static kd.mmc.mrp.business.helper.StoreFixture.entry;
import static kd.mmc.mrp.business.helper.StoreFixture.obj;
import static kd.mmc.mrp.business.helper.StoreFixture.save;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.algo.Algo;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.standin.StandIn;

class AdjustImportHelperTest {
    private static final String PO = "采购订单";
    private DynamicObject log;
    private DynamicObject otherLog;
    private DynamicObject material;
    private DynamicObject suggestion;
    /**
     * params["count"] is the sequence of the next new suggestion: with 7, an added row becomes
     * MRP-01-7 and the counter moves to 8; rejected rows leave it alone.
     */
    private final Map<String, Integer> params = new HashMap<>();
    /**
     * Keys of the form billno-lineno for order lines that already have an unreleased suggestion;
     * an added row for such a line is rejected, as the new-row test shows with PO1-1.
     */
    private final Map<String, DynamicObject> unReleased = new HashMap<>();

    /**
     * Dates relative to today as yyyy-MM-dd text, so future and past cases keep their meaning
     * whatever day the tests run.
     */
    private static String inDays(int days) {
        return LocalDate.now().plusDays(days).toString();
    }

    @BeforeEach
    void setUp() {
        // Runs before any save so each test rebuilds the same fixture and the fixed sequence and
        // message checks hold.
        StandIn.reset();
        log = save("mrp_caculate_log", "number", "MRP-01", "createorg", 100L);
        otherLog = save("mrp_caculate_log", "number", "MRP-00", "createorg", 100L);
        save("bos_user", "number", "U1");
        DynamicObject unit = save("bd_measureunits", "number", "pcs");
        DynamicObject master = save("bd_material", "number", "M1", "baseunit", unit);
        material = save("bd_materialpurinfo", "masterid", master);
        DynamicObject order = obj("pm_purorderbill", "billno", "PO1", "billstatus", "C", "closestatus", "A",
                "operator", 5L, "supplier", 6L, "org", 100L);
        entry(order, "billentry", "seq", 1, "material", material, "baseqty", new BigDecimal("100"),
                "receivebaseqty", new BigDecimal("80"), "returnbaseqty", new BigDecimal("5"), "deliverdate",
                day(inDays(20)), "promisedate", day(inDays(25)), "rowclosestatus", "A", "rowterminatestatus", "A");
        // Row close status B: importing this line is reported as if it did not exist.
        entry(order, "billentry", "seq", 2, "material", material, "baseqty", BigDecimal.ONE, "deliverdate",
                day(inDays(20)), "rowclosestatus", "B", "rowterminatestatus", "A");
        save(order);
        // Bill status A, unlike PO1's C; a row naming PO2 is reported as a missing bill.
        save("pm_purorderbill", "billno", "PO2", "billstatus", "A", "closestatus", "A");
        // The editable suggestion: unreleased, original date today+30, so edits dated after it,
        // before it or left empty give direction 1, 2 or 0.
        suggestion = save("mrp_adjustsuggest", "plannum", log, "entryseq", "MRP-01-1", "releasestatus", Boolean.FALSE,
                "origindate", day(inDays(30)));
        // Released, so edits to it are rejected.
        save("mrp_adjustsuggest", "plannum", log, "entryseq", "MRP-01-2", "releasestatus", Boolean.TRUE);
        // Belongs to MRP-00, not the log the import runs under, so edits to it are rejected.
        save("mrp_adjustsuggest", "plannum", otherLog, "entryseq", "MRP-00-1", "releasestatus", Boolean.FALSE);
        params.put("count", 7);
    }

    /**
     * Base of every row: rowNo names the row in the reply maps, adjustcause and schduler default
     * to empty text, and the name-value pairs are put afterwards, so they override.
     */
    private static Map<String, String> row(String rowNo, String... pairs) {
        Map<String, String> row = new HashMap<>();
        row.put("rowNo", rowNo);
        row.put("adjustcause", "");
        row.put("schduler", "");
        for (int i = 0; i < pairs.length; i += 2) {
            row.put(pairs[i], pairs[i + 1]);
        }
        return row;
    }

    /**
     * A row that edits the stored suggestion with this entryseq; an empty date clears the
     * adjustment.
     */
    private static Map<String, String> edit(String rowNo, String entryseq, String date, String... pairs) {
        Map<String, String> row = row(rowNo, pairs);
        row.put("entryseq", entryseq);
        row.put("adjustdate", date);
        return row;
    }

    /**
     * A row that adds a suggestion for a PO1 purchase order line under MRP-01; the extra pairs are
     * put last, so they replace defaults such as billno or plannum.
     */
    private static Map<String, String> add(String rowNo, String lineNo, String date, String... pairs) {
        Map<String, String> row = row(rowNo, "plannum", "MRP-01", "billtype", PO, "billno", "PO1", "lineno", lineNo,
                "adjustdate", date);
        for (int i = 0; i < pairs.length; i += 2) {
            row.put(pairs[i], pairs[i + 1]);
        }
        return row;
    }

    private Map<String, Map<String, String>> importRows(List<Map<String, String>> rows) {
        Map<String, DynamicObject> adjustMap = new HashMap<>();
        // Reloaded on every call so suggestions saved by an earlier import in the same test are
        // found by entryseq.
        for (DynamicObject saved : BusinessDataServiceHelper.load("mrp_adjustsuggest", "id", null)) {
            adjustMap.put(saved.getString("entryseq"), saved);
        }
        return AdjustImportHelper.importData(rows, log, params, adjustMap, unReleased);
    }

    private static List<DynamicObject> stored(String entryseq) {
        return Arrays.asList(BusinessDataServiceHelper.load("mrp_adjustsuggest", "id",
                new QFilter[] {new QFilter("entryseq", "=", entryseq)}));
    }

    /**
     * A rejected row must have a message containing the fragment and no success message; the
     * actual message is shown when the check fails.
     */
    private static void assertError(Map<String, Map<String, String>> result, String rowNo, String fragment) {
        String message = result.get("errMsgMap").get(rowNo);
        assertTrue(message != null && message.contains(fragment), rowNo + ": " + message);
        assertNull(result.get("successMsgMap").get(rowNo));
    }

    @Test
    void importSavesEditedAndNewSuggestions() {
        Map<String, Map<String, String>> result = importRows(Arrays.asList(
                edit("1", "MRP-01-1", inDays(40), "adjustcause", "late supplier", "schduler", "U1"),
                add("2", "1", inDays(22))));
        assertEquals("数据引入修改成功。", result.get("successMsgMap").get("1"));
        assertEquals("数据新增引入成功。", result.get("successMsgMap").get("2"));
        assertTrue(result.get("errMsgMap").isEmpty());
        DynamicObject edited = stored("MRP-01-1").get(0);
        // Today+40 is after the original today+30, so the direction is 1, and planner U1 and the
        // cause are accepted.
        assertEquals("1", edited.getString("adjustsuggest"));
        assertEquals(day(inDays(40)), edited.getDate("adjustdate"));
        assertEquals("late supplier", edited.getString("adjustcause"));
        // The new suggestion takes sequence 7 from params, so its entryseq is MRP-01-7.
        DynamicObject added = stored("MRP-01-7").get(0);
        assertEquals(0, new BigDecimal("25").compareTo(added.getBigDecimal("qty")));
        assertEquals(day(inDays(20)), added.getDate("origindate"));
        assertEquals("1", added.getString("adjustsuggest"));
        assertEquals(log.getLong("id"), added.getLong("plannum"));
        // materiel holds the master material's id, not the purchase info record named on the order
        // line.
        assertEquals(material.getDynamicObject("masterid").getLong("id"), added.getLong("materiel"));
        assertEquals(8, params.get("count"));

        // Names the purchase order entity, so the exported billtype.name reads as PO.
        save("bos_entityobject", "id", "pm_purorderbill", "name", new LocaleString(PO));
        String cacheId = AdjustSuggestHelper.bulidExportDataSetCache(new QFilter("entryseq", "=", "MRP-01-7"));
        Row exported = Algo.getCacheDataSet(cacheId).getList(0, 1).get(0);
        assertEquals("M1", AdjustSuggestHelper.getFieldString(exported, "materiel.number"));
        assertEquals(PO, AdjustSuggestHelper.getFieldString(exported, "billtype.name"));
    }

    @Test
    void editRulesSetTheDirectionOrRejectTheRow() {
        Map<String, Map<String, String>> result = importRows(Arrays.asList(edit("1", "MRP-01-1", inDays(10))));
        // Today+10 is before the original today+30, so the direction is 2.
        assertEquals("2", stored("MRP-01-1").get(0).getString("adjustsuggest"));
        result = importRows(Arrays.asList(edit("1", "MRP-01-1", "")));
        // An empty adjust date stores direction 0 and clears adjustdate.
        assertEquals("0", stored("MRP-01-1").get(0).getString("adjustsuggest"));
        assertNull(stored("MRP-01-1").get(0).getDate("adjustdate"));

        // 501 characters, one above the limit of 500.
        char[] longCause = new char[501];
        Arrays.fill(longCause, 'x');
        // Rows 4 to 8 target the editable suggestion, each with one fault: cause too long, unknown
        // planner U9, yesterday, a date equal to the original, and slashes instead of dashes.
        result = importRows(Arrays.asList(edit("1", "MRP-01-2", inDays(40)), edit("2", "MRP-00-1", inDays(40)),
                edit("3", "MRP-01-9", inDays(40)), edit("4", "MRP-01-1", inDays(40), "adjustcause",
                        new String(longCause)), edit("5", "MRP-01-1", inDays(40), "schduler", "U9"),
                edit("6", "MRP-01-1", inDays(-1)), edit("7", "MRP-01-1", inDays(30)),
                edit("8", "MRP-01-1", inDays(40).replace('-', '/'))));
        assertError(result, "1", "已经被释放");
        assertError(result, "2", "不为调整建议报表过滤条件上的计划运算号");
        assertError(result, "3", "不存在此行号的数据");
        assertError(result, "4", "大于字符最大限制500");
        assertError(result, "5", "工号为U9的计划员不存在");
        assertError(result, "6", "为过去或者与原可用日期相等");
        assertError(result, "7", "为过去或者与原可用日期相等");
        assertError(result, "8", "格式不符合");
        // Every row failed, so the suggestion keeps the direction 0 and empty cause stored by the
        // previous import.
        assertEquals("0", stored("MRP-01-1").get(0).getString("adjustsuggest"));
        assertEquals("", stored("MRP-01-1").get(0).getString("adjustcause"));
    }

    @Test
    void newRowRulesCheckTheOrderLine() {
        // Rows 3 and 4 name the same line PO1-1 and both are rejected as duplicates even though
        // their dates differ; row 11 leaves the date empty and points at PO2.
        Map<String, Map<String, String>> result = importRows(Arrays.asList(add("1", "2", inDays(22)),
                add("2", "9", inDays(22)), add("3", "1", inDays(22)), add("4", "1", inDays(23)),
                add("6", "1", inDays(22), "plannum", ""),
                add("7", "1", inDays(22), "plannum", "MRP-00"), add("8", "1", inDays(22), "billtype", "销售订单"),
                add("11", "1", "", "billno", "PO2")));
        assertError(result, "1", "不存在单据编号为PO1,行号为2");
        assertError(result, "2", "不存在单据编号为PO1,行号为9");
        assertError(result, "3", "重复");
        assertError(result, "4", "重复");
        assertError(result, "6", "计划运算号不能为空");
        assertError(result, "7", "不为调整建议报表过滤条件上的计划运算号");
        assertError(result, "8", "单据类型不为采购订单");
        assertError(result, "11", "不存在单据编号为PO2");
        // No row was added, so the sequence is still 7.
        assertEquals(7, params.get("count"));

        Map<String, Object> fieldtag = new HashMap<>();
        fieldtag.put("fieldtag", "billentry.promisedate");
        fieldtag.put("fieldname", "承诺日期");
        // Sets, for org 100, the order field that supplies the original date of added rows: the
        // promise date, labelled by fieldname.
        StandIn.setAppParameter("0MBBBZ1L5IAW", 100L, fieldtag);
        // Two rows on PO1-1 clash again; only row 1 is asserted.
        result = importRows(Arrays.asList(add("1", "1", inDays(25)), add("2", "1", inDays(-1), "billno", "PO1")));
        assertError(result, "1", "重复");
        // Today+25 now equals the promise date, so the date counts as unchanged.
        result = importRows(Arrays.asList(add("1", "1", inDays(25))));
        assertError(result, "1", "不可以与原可用日期相等");
        result = importRows(Arrays.asList(add("1", "1", inDays(-1))));
        assertError(result, "1", "不可以为过去");
        unReleased.put("PO1-1", suggestion);
        result = importRows(Arrays.asList(add("1", "1", inDays(22))));
        assertError(result, "1", "未释放");
        unReleased.clear();
        // An empty adjust date is accepted for a new row and gives direction 0.
        result = importRows(Arrays.asList(add("1", "1", "")));
        DynamicObject added = stored("MRP-01-7").get(0);
        // The original date now comes from the promise date, and adjustdatetype comes from the
        // parameter's fieldname.
        assertEquals(day(inDays(25)), added.getDate("origindate"));
        assertEquals("承诺日期", added.getString("adjustdatetype"));
        assertEquals("0", added.getString("adjustsuggest"));
    }

    @Test
    void plannerLookupTakesPlansOfSeveralOrgs() {
        long masterId = material.getDynamicObject("masterid").getLong("id");
        // Four plans for the same master across orgs 100 to 400 and two control strategies; the
        // test asserts only that the import still succeeds.
        save("mpdm_materialplan", "masterid", masterId, "operator", 11L, "createorg", 200L, "ctrlstrategy", "5");
        save("mpdm_materialplan", "masterid", masterId, "operator", 12L, "createorg", 300L, "ctrlstrategy", "5");
        save("mpdm_materialplan", "masterid", masterId, "operator", 13L, "createorg", 100L, "ctrlstrategy", "7");
        save("mpdm_materialplan", "masterid", masterId, "operator", 14L, "createorg", 400L, "ctrlstrategy", "5");
        List<Map<String, String>> rows = new ArrayList<>();
        rows.add(add("1", "1", inDays(22)));
        assertEquals("数据新增引入成功。", importRows(rows).get("successMsgMap").get("1"));
    }
}
