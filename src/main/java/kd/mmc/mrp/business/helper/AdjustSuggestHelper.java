/*
 * Builds day-long cached query results of adjustment-suggestion records, fills form entry rows
 * from those caches page by page, and looks up MRP calculation log records. A caller first calls
 * bulidDataSetCache or bulidExportDataSetCache, which query mrp_adjustsuggest with the field list
 * from getSelectFields or getExportFields and return a cache id. It then pages through that id
 * with loadDataByCache and finally releases it with colseDataSetCache. The calculation-log lookups
 * all share getLastCaculateLogQFilter and pick the newest log by startdate: overall, within the
 * plan program (plangram) of a given log, or one per plan program.
 */
package kd.mmc.mrp.business.helper;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.logging.Logger;

import kd.bos.algo.Algo;
import kd.bos.algo.CacheHint;
import kd.bos.algo.CachedDataSet;
import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 *功  能: 调整建议单公共辅助类
 **/
public class AdjustSuggestHelper {
    private static final Logger logger = Logger.getLogger("kd.mmc.mrp.business.helper.AdjustSuggestHelper");
    /**
     * Entity name of the calculation log, queried by every log lookup below.
     */
    private static final String CACULATELOG = "mrp_caculate_log";
    private static final String ID = "id";

    /**
     * 关闭缓存
     *
     * @param dataSetCacheId
     */
    public static void colseDataSetCache(String dataSetCacheId) {
        // The id passed in is one returned by bulidDataSetCache or bulidExportDataSetCache;
        // closing releases the cached rows built under it, so call this only once paging with
        // loadDataByCache is done.
        CachedDataSet cacheDataSet = Algo.getCacheDataSet(dataSetCacheId);
        cacheDataSet.close();
    }

    /**
     * 构建调整建议数据缓存, 返回缓存id
     *
     * @param filterInfo
     * @return
     */
    public static String bulidDataSetCache(QFilter filterInfo) {
        long startTime = System.currentTimeMillis();
        String algoKey = "kd.mmc.mrp.business.helper.AdjustSuggestHelper";
        // The query is capped at 350000 rows, so any rows beyond that limit never reach the cache.
        DataSet dataSet = QueryServiceHelper.queryDataSet(algoKey,
                "mrp_adjustsuggest", getSelectFields(), new QFilter[]{filterInfo}, null, 350000);
        // The source DataSet is closed when this block ends, after the cache has been built from
        // it; only the cache id leaves the method.
        try (DataSet dSet = dataSet) {
            CacheHint hint = new CacheHint();
            // 86400000 ms is 24 hours, the lifetime requested for the cached rows.
            hint.setTimeout(86400000L);
            CachedDataSet cache = dataSet.cache(hint);
            long endTime = System.currentTimeMillis();
            logger.info("调整建议数据查询dataset耗时:" + (endTime - startTime) + "ms");
            return cache.getCacheId();
        }
    }

    /**
     * Same flow as bulidDataSetCache, but it selects getExportFields, which pulls readable numbers
     * and names of referenced records instead of their ids.
     */
    public static String bulidExportDataSetCache(QFilter filterInfo) {
        long startTime = System.currentTimeMillis();
        String algoKey = "kd.mmc.mrp.business.helper.AdjustSuggestHelper";
        DataSet dataSet = QueryServiceHelper.queryDataSet(algoKey,
                "mrp_adjustsuggest", getExportFields(), new QFilter[]{filterInfo}, null, 350000);
        try (DataSet dSet = dataSet) {
            CacheHint hint = new CacheHint();
            hint.setTimeout(86400000L);
            CachedDataSet cache = dataSet.cache(hint);
            long endTime = System.currentTimeMillis();
            logger.info("调整建议数据查询dataset耗时:" + (endTime - startTime) + "ms");
            return cache.getCacheId();
        }
    }

    /**
     * 获取查询字段
     *
     * @return
     */
    public static String getSelectFields() {
        // Every column that loadDataByCache reads by name appears here, so a field removed from
        // this list must also be removed there.
        StringBuilder fields = new StringBuilder();
        fields.append(ID).append(',');
        fields.append("adjustcause").append(',');
        fields.append("adjustdate").append(',');
        fields.append("releasestatus").append(',');
        fields.append("adjustsuggest").append(',');
        fields.append("origindate").append(',');
        fields.append("materiel").append(',');
        fields.append("plannum").append(',');
        fields.append("entryseq").append(',');
        fields.append("purchaser").append(',');
        fields.append("schduler").append(',');
        fields.append("supplier").append(',');
        fields.append("baseunit").append(',');
        fields.append("billno").append(',');
        fields.append("billtype").append(',');
        fields.append("billtype.name").append(',');
        fields.append("createtime").append(',');
        fields.append("creator").append(',');
        fields.append("dealdate").append(',');
        fields.append("dealer").append(',');
        fields.append("lineno").append(',');
        fields.append("materialattr").append(',');
        fields.append("qty").append(',');
        fields.append("suggestdate").append(',');
        fields.append("supplyorg").append(',');
        fields.append("adjustdatetype").append(',');
        fields.append("tracknumber").append(',');
        fields.append("configuredcode").append(',');
        fields.append("adjuststrategy").append(',');
        fields.append("project").append(',');
        // The last field has no trailing comma, so the string stays a well-formed comma-separated
        // select list.
        fields.append("auxprop");
        return fields.toString();
    }

    /**
     * 获取导出字段
     *
     * @return
     */
    public static String getExportFields() {
        // Dotted paths such as materiel.number or dealer.name fetch text from referenced records,
        // so exported rows carry display values. Unlike getSelectFields, this list has no project
        // column.
        StringBuilder fields = new StringBuilder();
        fields.append(ID).append(',');
        fields.append("adjustcause").append(',');
        fields.append("adjustdate").append(',');
        fields.append("releasestatus").append(',');
        fields.append("adjustsuggest").append(',');
        fields.append("origindate").append(',');
        fields.append("materiel").append(',');
        fields.append("materiel.number").append(',');
        fields.append("materiel.name").append(',');
        fields.append("auxprop").append(',');
        fields.append("plannum.number").append(',');
        fields.append("entryseq").append(',');
        fields.append("purchaser.operatorname").append(',');
        fields.append("schduler.number").append(',');
        fields.append("schduler.name").append(',');
        fields.append("supplier.name").append(',');
        fields.append("baseunit.name").append(',');
        fields.append("billno").append(',');
        fields.append("billtype.name").append(',');
        fields.append("createtime").append(',');
        fields.append("creator.name").append(',');
        fields.append("adjustdatetype").append(',');
        fields.append("adjuststrategy").append(',');
        fields.append("dealdate").append(',');
        fields.append("dealer.name").append(',');
        fields.append("lineno").append(',');
        fields.append("materialattr").append(',');
        fields.append("qty").append(',');
        fields.append("suggestdate").append(',');
        fields.append("tracknumber.number").append(',');
        fields.append("configuredcode.number").append(',');
        fields.append("supplyorg.name");
        return fields.toString();
    }

    /**
     * 调整建议单据分录数据填充
     *
     * @param cacheId
     * @param vs        行值设置器
     * @param rowNumber 当前行
     * @param pageNum
     * @param pageSize
     * @return
     */
    public static int loadDataByCache(String cacheId, TableValueSetter vs, int rowNumber, int pageNum, int pageSize) {

        int count = 0;
        CachedDataSet cacheDataSet = Algo.getCacheDataSet(cacheId);
        // 总记录数
        count = cacheDataSet.getRowCount();
        // A page number of 0 is treated as no page: nothing is filled and 0 is returned, even when
        // the cache holds rows.
        if (count == 0 || pageNum == 0) {
            return 0;
        }
        // 从缓存中取数
        int fromIndex = (pageNum - 1) * pageSize;
        List<Row> pageRows = cacheDataSet.getList(fromIndex, pageSize);

        // 设置分录值
        for (Row dyn : pageRows) {
            // Each page row is written to entry row rowNumber, which then advances by one, so the
            // page fills consecutive rows starting at the caller's rowNumber.
            vs.set("adjustcause", dyn.getString("adjustcause"), rowNumber);
            vs.set("id", dyn.getLong("id"), rowNumber);
            Boolean release = dyn.getBoolean("releasestatus");
            vs.set("releasestatus", release, rowNumber);
            // The releases column mirrors the boolean release status as the character '1' or '0'.
            if (release) {
                vs.set("releases", '1', rowNumber);
            } else {
                vs.set("releases", '0', rowNumber);
            }
        
            vs.set("adjustsuggest", dyn.getString("adjustsuggest"), rowNumber);
            vs.set("origindate", dyn.getDate("origindate"), rowNumber);
            vs.set("materiel", dyn.getLong("materiel"), rowNumber);
            vs.set("auxprop", dyn.getLong("auxprop"), rowNumber);
            vs.set("plannum", dyn.getLong("plannum"), rowNumber);
            vs.set("purchaser", dyn.getLong("purchaser"), rowNumber);
            vs.set("schduler", dyn.getLong("schduler"), rowNumber);
            vs.set("supplier", dyn.getLong("supplier"), rowNumber);
            vs.set("baseunit", dyn.getLong("baseunit"), rowNumber);
            vs.set("billno", dyn.getString("billno"), rowNumber);
            vs.set("billtype", dyn.getString("billtype"), rowNumber);
            vs.set("createtime", dyn.getDate("createtime"), rowNumber);
            vs.set("creator", dyn.getLong("creator"), rowNumber);
            vs.set("dealdate", dyn.getDate("dealdate"), rowNumber);
            vs.set("dealer", dyn.getLong("dealer"), rowNumber);
            vs.set("lineno", dyn.getInteger("lineno"), rowNumber);
            vs.set("materialattr", dyn.getString("materialattr"), rowNumber);
            vs.set("qty", dyn.getBigDecimal("qty"), rowNumber);
            vs.set("suggestdate", dyn.getDate("suggestdate"), rowNumber);
            vs.set("adjustdate", dyn.getDate("adjustdate"), rowNumber);

            vs.set("supplyorg", dyn.getLong("supplyorg"), rowNumber);
            vs.set("entryseq", dyn.getString("entryseq"), rowNumber);
            vs.set("adjustdatetype", dyn.getString("adjustdatetype"), rowNumber);
            vs.set("adjuststrategy", dyn.getString("adjuststrategy"), rowNumber);
            vs.set("tracknumber", dyn.getLong("tracknumber"), rowNumber);
            vs.set("configuredcode", dyn.getLong("configuredcode"), rowNumber);
            vs.set("project", dyn.getLong("project"), rowNumber);

            // 序列号获取
            vs.set("entryseq", dyn.getString("entryseq"), rowNumber);

            rowNumber++;
        }
        // Returns the total cached row count, not the number of rows filled. For example, a cache
        // of 120 rows returns 120 for any nonzero page.
        return count;
    }

    /**
     * 获取转换过的时间
     *
     * @param date
     * @return
     */
    public static Date getFormDate(Date date, String formStr) {
        // The date is formatted with the pattern and parsed back, which drops any detail the
        // pattern lacks. With yyyy-MM-dd, for instance, the time of day is cut, giving midnight of
        // the same day. A null date or a parse failure is logged and yields null.
        SimpleDateFormat sim = new SimpleDateFormat(formStr);
        Date formDate = null;
        try {
            String forms = sim.format(date);
            formDate = sim.parse(forms);
        } catch (Exception e) {
            logger.info(e.getMessage());

        }
        return formDate;
    }

    /**
     * 获取转换过的时间
     *
     * @param dateStr
     * @return
     */
    public static Date getFormDate(String dateStr, String formStr) {
        // Parses the text with the given pattern; text that does not match is logged and null is
        // returned.
        SimpleDateFormat sim = new SimpleDateFormat(formStr);
        Date formDate = null;
        try {
            formDate = sim.parse(dateStr);
        } catch (Exception e) {
            logger.info(e.getMessage());
        }
        return formDate;
    }

    /**
     * 获取带时分秒的时间字符串
     *
     * @param date
     * @return
     */
    public static String getLongDateStr(Date date) {
        // Returns an empty string for a null date; otherwise it returns a 24-hour timestamp to the
        // second.
        String format = "";
        if (date != null) {
            SimpleDateFormat sim = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            format = sim.format(date);
        }
        return format;
    }

    /**
     * 获取不带时分秒的时间字符串
     *
     * @param date
     * @return
     */
    public static String getShortDateStr(Date date) {
        // Returns an empty string for a null date; otherwise it returns the date alone, with no
        // time part.
        String format = "";
        if (date != null) {
            SimpleDateFormat sim = new SimpleDateFormat("yyyy-MM-dd");
            format = sim.format(date);
        }
        return format;
    }

    /**
     * 加载单据数据
     *
     * @param model
     * @param rowIndex
     * @return
     */
    public static DynamicObject loadSingelBillData(IDataModel model, int rowIndex, String fields) {
        // The entry row's id column, filled by loadDataByCache, is unboxed to a long. That id then
        // loads a single mrp_adjustsuggest record carrying only the requested fields.
        long billId = (Long) model.getValue("id", rowIndex);
        return BusinessDataServiceHelper.loadSingle(billId, "mrp_adjustsuggest", fields);
    }

    /**
     * 加载处理信息
     *
     * @param model
     * @param rowIndex
     * @param adjust
     */
    public static void loadDealInfo(IDataModel model, int rowIndex, DynamicObject adjust) {
        // One timestamp is shared so the record and the form row show the same deal time. The
        // record is only modified here, not saved.
        Date currentTime = new Date();
        adjust.set("dealer", RequestContext.get().getCurrUserId());
        adjust.set("dealdate", currentTime);
        model.setValue("dealer", RequestContext.get().getCurrUserId(), rowIndex);
        model.setValue("dealdate", currentTime, rowIndex);
    }

    /**
     * 获取字段转String字符串
     *
     * @param model
     * @param field
     * @return
     */
    public static String getFieldString(Row model, String field) {
        // Converts the cell to text by its runtime type. A String is kept as is. A BigDecimal
        // loses trailing zeros and is shown in plain notation, so 12.500 becomes "12.5" and 1E+2
        // becomes "100". A Long or Integer becomes decimal digits. Null and any other type give
        // "".
        String value = "";
        if (model.get(field) != null && model.get(field) instanceof String) {
            value = model.getString(field);
        } else if (model.get(field) != null && model.get(field) instanceof BigDecimal) {
            value = model.getBigDecimal(field).stripTrailingZeros().toPlainString();
        } else if (model.get(field) != null && model.get(field) instanceof Long) {
            value = String.valueOf(model.getLong(field));
        } else if (model.get(field) != null && model.get(field) instanceof Integer) {
            value = String.valueOf(model.getInteger(field));
        }
        return value;
    }

    /**
     * 公共查询条件
     *
     * @return
     */
    public static QFilter getLastCaculateLogQFilter() {
        // Shared filter for the log lookups: run type A, calculation status A, clear status not B,
        // and operation mode other than mrp_simulation.
        QFilter qFilter = new QFilter("runtype", "=", "A");
        qFilter.and("calculatestatus", "=", "A");
        qFilter.and("clearstatus", "!=", 'B');
        qFilter.and("operatmodekey", "!=", "mrp_simulation");
        return qFilter;
    }

    /**
     * 获取最新的任务号
     *
     * @return
     */
    public static long getLastCaculateLog() {
        // Sorting by startdate descending with a limit of 1 keeps only the newest matching log.
        // When none matches, 0 is returned.
        DynamicObjectCollection caculateLogColl = QueryServiceHelper.query(CACULATELOG, ID, new QFilter[]{getLastCaculateLogQFilter()}, "startdate desc", 1);
        if (caculateLogColl != null && !caculateLogColl.isEmpty()) {
            DynamicObject caculateLog = caculateLogColl.get(0);
            return caculateLog.getLong(ID);
        }
        return 0L;
    }

    /**
     * 获取上一笔任务id
     *
     * @param currentId
     * @return
     */
    public static long getLastCaculateLog(long currentId) {
        // First reads the plangram of the given log. If the log is absent or its plangram is null,
        // this stays 0, and the second query then filters on plangram = 0. The result can be
        // currentId itself when it passes the shared filter and is the newest in its plan program.
        long plangramId = 0l;
        try (DataSet dataSet = QueryServiceHelper.queryDataSet("AdjustSuggestHelper", CACULATELOG, "plangram", new QFilter[]{new QFilter(ID, "=", currentId)}, null)) {
            if (dataSet != null && dataSet.hasNext()) {
                Row row = dataSet.next();
                if (row.get("plangram") != null) {
                    plangramId = row.getLong("plangram");
                }
            }
        }
        QFilter planTypeFilter = getLastCaculateLogQFilter();
        QFilter planprogramFilter = new QFilter("plangram", "=", plangramId);
        DynamicObjectCollection caculateLogColl = QueryServiceHelper.query(CACULATELOG, ID, new QFilter[]{planTypeFilter, planprogramFilter}, "startdate desc", 1);
        if (caculateLogColl != null && !caculateLogColl.isEmpty()) {
            DynamicObject caculateLog = caculateLogColl.get(0);
            return caculateLog.getLong(ID);
        }
        return 0L;
    }

    /**
     * 获取任务号, 每个方案只获取未最新的一笔
     *
     * @return
     */
    public static Long[] getLastCaculateLogs() {
        // Rows arrive newest first, so the first row seen for each plangram is its latest log;
        // Set.add returns false for later rows of the same plan. A null plangram is grouped as 0.
        // For example, the rows (log 9, plan 1), (log 8, plan 2), (log 7, plan 1) give [9, 8].
        List<Long> lastCaculateLogs = new ArrayList<>(16);
        Set<Long> plangrams = new HashSet<>(16);
        try ( DataSet dataSet = QueryServiceHelper.queryDataSet("AdjustSuggestHelper", CACULATELOG,
                "id, plangram, startdate", new QFilter[]{getLastCaculateLogQFilter()}, "startdate desc") ) {
            while (dataSet.hasNext()) {
                Row row = dataSet.next();
                long plangram = 0L;
                if (row.get("plangram") != null) {
                    plangram = row.getLong("plangram");
                }
                if (plangrams.add(plangram)) {
                    lastCaculateLogs.add(row.getLong(ID));
                }
            }
        }
        return lastCaculateLogs.toArray(new Long[0]);
    }

    /**
     * 通过id获取编码
     *
     * @param currentId
     * @return
     */
    public static DynamicObject getlastCaculateLogNum(long currentId) {
        // Resolves the plan program the same way as getLastCaculateLog(long), but returns the
        // newest matching record with id, number, createorg and creator, or null when none
        // matches.
        long plangramId = 0l;
        try( DataSet dataSet = QueryServiceHelper.queryDataSet("AdjustSuggestHelper", CACULATELOG, "plangram", new QFilter[]{new QFilter(ID, "=", currentId)}, null) ) {
            if (dataSet != null && dataSet.hasNext()) {
                Row row = dataSet.next();
                if (row.get("plangram") != null) {
                    plangramId = row.getLong("plangram");
                }
            }
        }
        QFilter planTypeFilter = getLastCaculateLogQFilter();
        QFilter planprogramFilter = new QFilter("plangram", "=", plangramId);
        DynamicObjectCollection caculateLogColl = QueryServiceHelper.query(CACULATELOG, "id, number, createorg, creator", new QFilter[]{planTypeFilter, planprogramFilter}, "startdate desc", 1);
        if (caculateLogColl != null && !caculateLogColl.isEmpty()) {
            return caculateLogColl.get(0);
        }
        return null;
    }
}
