package kd.mmc.mrp.common.consts;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;

/**
 * Seed records of MRP initialization and the field lists of the net change sync.
 */
public class InitDataConst {

    /** Reserve record fields copied by NetChangeSynHelper.syncReserveDatas, in select order. */
    public static final String[] selectFields = {"id", "reservesource", "material", "billno", "qty"};

    /** Their columns in t_msplan_change_record, bound by position: then a second quantity and the change type. */
    public static final String[] insertFields = {"fid", "freservesource", "fmaterialid", "fbillno", "fqty",
            "fbaseqty", "fchange_type"};

    /** Reserve service configuration fields, in the order addServiceParam writes them. */
    public static final String[] cfgSelectFields = {"engine", "group", "billobject", "billoperation", "condition",
            "conditiondesc", "remark", "enable", "creator", "createtime", "modifier", "modifytime"};

    /** Columns of t_msplan_reservecfg: id, status, one per select field, then the source flag. */
    public static final String[] cfgInsertFields = {"fid", "fstatus", "fengineid", "fgroupid", "fbillobject",
            "fbilloperation", "fcondition", "fconditiondesc", "fremark", "fenable", "fcreatorid", "fcreatetime",
            "fmodifierid", "fmodifytime", "fsource"};

    /** Columns of t_msplan_reservecfgentry: header id, entry id, seq, operation. */
    public static final String[] cfgEntryFields = {"fid", "fentryid", "fseq", "foperation"};

    /** Entity -> first seed id; the seeds of an entity take the ids that follow in order. */
    private static final Map<String, Long> BASE_IDS = new LinkedHashMap<>();

    /** Entity -> seed numbers and names. */
    private static final Map<String, String[][]> SEEDS = new LinkedHashMap<>();

    static {
        // Ids run upward from the base by seed position: JSFA-Orignal gets ...100 and JSFA-SP gets
        // ...101. The bases sit 100 apart, so an entity with more than 100 seeds would reuse the
        // next entity's ids.
        addSeeds("mrp_calplanconfig", 1600000000000000100L, new String[][] {{"JSFA-Orignal", "标准计算方案"},
                {"JSFA-SP", "模拟计算方案"}, {"JSFA-SelectPlan", "选单计算方案"},
                {"JSFA-SelectMaterial", "选物料计算方案"}, {"JSFA-QT", "协同计算方案"}});
        addSeeds("mrp_businessplan", 1600000000000000200L, new String[][] {{"YWFA-Orignal", "标准业务方案"},
                {"YWFA-SP", "模拟业务方案"}, {"YWFA-SelectPlan", "选单业务方案"},
                {"YWFA-SelectMaterial", "选物料业务方案"}, {"YWFA-QT", "协同业务方案"}});
        addSeeds("mrp_algoregister", 1600000000000000300L, new String[][] {{"ALGO-MRP", "MRP运算算法"}});
        addSeeds("mrp_resourceregister_cf", 1600000000000000400L, new String[][] {{"RES-Default", "默认资源注册"}});
        addSeeds("mrp_billfieldtransfer", 1600000000000000500L, new String[][] {{"BFT-Default", "默认单据字段转换"}});
        addSeeds("mrp_grossdemand_define", 1600000000000000600L, new String[][] {{"GD-Default", "默认毛需求定义"}});
        addSeeds("mpdm_manustrategy_group", 1600000000000000700L, new String[][] {{"MSG-Default", "默认制造策略组"}});
        addSeeds("mpdm_manustrategy", 1600000000000000800L, new String[][] {{"MS-Default", "默认制造策略"}});
    }

    /**
     * A second call for the same entity replaces both its base id and its seeds.
     */
    private static void addSeeds(String entity, long baseId, String[][] seeds) {
        BASE_IDS.put(entity, baseId);
        SEEDS.put(entity, seeds);
    }

    public static boolean isEn_US() {
        // The constant comes first, so a null language gives false rather than throwing.
        return "en_US".equals(RequestContext.get().getLang());
    }

    /**
     * Seed number -> its statements (SQL text -> parameter rows, in order): a delete by fid, then
     * the insert, so a reload replaces the record. Business plans also carry that number's cells
     * data and XML and the app id. An entity without seeds gives an empty map.
     */
    public static Map<String, Map<String, List<Object[]>>> getSql(String entity, long orgId, String ctrlStrategy,
            Map<String, String> cellsdatas, Map<String, String> xmls, String appId) {
        Map<String, Map<String, List<Object[]>>> sqls = new LinkedHashMap<>();
        String[][] seeds = SEEDS.get(entity);
        if (seeds == null) {
            return sqls;
        }
        boolean isBizPlan = "mrp_businessplan".equals(entity);
        String table = "t_" + entity;
        // Business plans append three columns, so a row has 8 or 11 values, matching the
        // placeholders.
        String columns = "fid, fnumber, fname, fstatus, fenable, fversion, fctrlstrategy, fcreateorgid";
        String values = "?, ?, ?, ?, ?, ?, ?, ?";
        if (isBizPlan) {
            columns += ", fcellsdata_tag, fxml_tag, ffieldtype";
            values += ", ?, ?, ?";
        }
        // The delete runs ahead of the insert, so loading the seeds again replaces each record
        // instead of clashing on its id.
        String deleteSql = "delete from " + table + " where fid = ?";
        String insertSql = "insert into " + table + " (" + columns + ") values (" + values + ")";
        Map<String, Long> ids = getDataIds(entity);
        for (String[] seed : seeds) {
            Long id = ids.get(seed[0]);
            List<Object> row = new ArrayList<>(11);
            // The order must match the columns: id, number and name, then the fixed status C,
            // enable 1 and version V1.0.
            Collections.addAll(row, id, seed[0], seed[1], "C", "1", "V1.0", ctrlStrategy, orgId);
            if (isBizPlan) {
                // Both maps must be non-null for business plans; a seed number absent from them
                // inserts null.
                Collections.addAll(row, cellsdatas.get(seed[0]), xmls.get(seed[0]), appId);
            }
            // Insertion order keeps the delete ahead of the insert when the statements run in map
            // order.
            Map<String, List<Object[]>> statements = new LinkedHashMap<>(2);
            statements.put(deleteSql, rows(new Object[] {id}));
            statements.put(insertSql, rows(row.toArray()));
            // A repeated seed number would overwrite the statements of the earlier one.
            sqls.put(seed[0], statements);
        }
        return sqls;
    }

    private static List<Object[]> rows(Object[] row) {
        List<Object[]> rows = new ArrayList<>(1);
        rows.add(row);
        return rows;
    }

    /**
     * Seed number -> the seed's fixed id, the same ids getSql writes.
     */
    public static Map<String, Long> getDataIds(String entity) {
        Map<String, Long> ids = new LinkedHashMap<>();
        String[][] seeds = SEEDS.get(entity);
        if (seeds != null) {
            for (int i = 0; i < seeds.length; i++) {
                // The base id is unboxed here; the seed at index 2 of mrp_calplanconfig gets
                // 1600000000000000102.
                ids.put(seeds[i][0], BASE_IDS.get(entity) + i);
            }
        }
        return ids;
    }
}
