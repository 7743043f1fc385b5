/*
 * Copies reserve records and reserve service configurations into the net-change tables, then
 * registers business events and plugin subscriptions for the bill operations those configurations
 * cover. doNetChangeSynWork starts two tasks. One removes non-MRP change records and re-inserts
 * reserve records through syncReserveDatas. The other calls syncCfgDatas, which deletes status 'C'
 * configurations, can seed default groups from getInitMap, and turns source rows with a known
 * group into header rows plus one entry row per operation before calling genBusinessEventDatas. A
 * map from bill entity to its configured groups, built by hasExistGroups, is checked and extended
 * as rows are added so groups an entity already holds are skipped.
 */
package kd.mmc.mrp.business.synnetchange;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Field;
import kd.bos.algo.Row;
import kd.bos.cache.CacheFactory;
import kd.bos.cache.DistributeCacheHAPolicy;
import kd.bos.cache.DistributeSessionlessCache;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.OpBizRuleSetServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.threads.ThreadPools;
import kd.bos.util.ExceptionUtils;
import kd.mmc.mrp.common.consts.InitDataConst;

/**
 * 同步init预留和组配置表到netchange相关表中
 */
public class NetChangeSynHelper {

    private static final Log log = LogFactory.getLog(NetChangeSynHelper.class);

    // 存放原预留组配置与netchange组的对照关系
    private static Map<Long, Long> reserveToNetChangeGroupMap = new HashMap<Long, Long>(16);

    static {
        // Each pair maps a source reserve group to its net-change group. checkIsExistCfg uses this
        // map to skip rows whose translated group already exists, and the group if-chain inside
        // syncCfgDatas repeats the same four translations, so both must be changed together.
        reserveToNetChangeGroupMap.put(1402139420131331072L, 1458558020899387392L);// 销售发货事务引擎 => 影响品净改释放
        reserveToNetChangeGroupMap.put(1402139574834039808L, 1458671999063711744L);// 销售发货事务引擎逆向 => 影响品净改还原
        reserveToNetChangeGroupMap.put(1402139266611416064L, 1483441778274144256L);// 反审核取消实体影响 => 反审核取消实体影响
        reserveToNetChangeGroupMap.put(1402037881861730304L, 1449295078882279424L);// 审核创建实体影响 => 审核创建实体影响
    }

    /**
     * Merges the group-to-operations map of the named service into the entity's entry. A group id
     * already present is replaced, while different services add separate groups. An unknown
     * service name still registers the entity, with no new group, because genNetChangeServiceMap
     * returns an empty map.
     */
    public static void addServiceMap(String entity, Map<String, Map<Long, Set<String>>> initOperateMap, String service) {
        Map<Long, Set<String>> map = initOperateMap.getOrDefault(entity, new HashMap<>(16));
        Map<Long, Set<String>> serviceMap = genNetChangeServiceMap(service);
        for (Map.Entry<Long, Set<String>> serviceEntry : serviceMap.entrySet()) {
            Long serviceKey = serviceEntry.getKey();
            map.put(serviceKey, serviceEntry.getValue());
        }
        // Needed for a first-time entity, since getOrDefault hands back a new map that is not yet
        // stored.
        initOperateMap.put(entity, map);
    }

    // 存放要替换插入的组信息
    // 实体 -> 组 -> 操作
    public static Map<String, Map<Long, Set<String>>> getInitMap() {
        // Entities listed under several services collect one group per service, e.g.
        // pm_purorderbill ends with the transfer, delete and alter groups.
        Map<String, Map<Long, Set<String>>> initOperateMap = new HashMap<>(16);
        // 转资源
        addServiceMap("pm_purapplybill", initOperateMap, "MMCNetChangeTransferService"); // 转资源
        addServiceMap("pm_purorderbill", initOperateMap, "MMCNetChangeTransferService");
        addServiceMap("pom_mftorder", initOperateMap, "MMCNetChangeTransferService");
        addServiceMap("om_mftorder", initOperateMap, "MMCNetChangeTransferService");
        addServiceMap("pm_om_purorderbill", initOperateMap, "MMCNetChangeTransferService");
        addServiceMap("pom_mftstock", initOperateMap, "MMCNetChangeTransferService");
        addServiceMap("om_mftstock", initOperateMap, "MMCNetChangeTransferService");
        // 删除
        addServiceMap("sm_salorder", initOperateMap, "MMCNetChangeDeleteService");
        addServiceMap("mrp_planorder", initOperateMap, "MMCNetChangeDeleteService");
        addServiceMap("pm_purapplybill", initOperateMap, "MMCNetChangeDeleteService");
        addServiceMap("pm_purorderbill", initOperateMap, "MMCNetChangeDeleteService");
        addServiceMap("pom_mftorder", initOperateMap, "MMCNetChangeDeleteService");
        addServiceMap("om_mftorder", initOperateMap, "MMCNetChangeDeleteService");
        addServiceMap("pm_om_purorderbill", initOperateMap, "MMCNetChangeDeleteService");
        addServiceMap("pom_mftstock", initOperateMap, "MMCNetChangeDeleteService");
        addServiceMap("om_mftstock", initOperateMap, "MMCNetChangeDeleteService");
        addServiceMap("mrp_collaborativeorder", initOperateMap, "MMCNetChangeDeleteService");
        // 影响品净改释放
        addServiceMap("im_materialreqoutbill", initOperateMap, "MMCAutoNetChangeReleaseService");
        addServiceMap("im_transoutbill", initOperateMap, "MMCAutoNetChangeReleaseService");
        addServiceMap("im_transdirbill", initOperateMap, "MMCAutoNetChangeReleaseService");
        addServiceMap("im_otheroutbill", initOperateMap, "MMCAutoNetChangeReleaseService");
        addServiceMap("im_purinbill", initOperateMap, "MMCAutoNetChangeReleaseService");
        addServiceMap("im_mdc_mftmanuinbill", initOperateMap, "MMCAutoNetChangeReleaseService");
        addServiceMap("im_saloutbill", initOperateMap, "MMCAutoNetChangeReleaseService");
        addServiceMap("im_mdc_mftproorder", initOperateMap, "MMCAutoNetChangeReleaseService");
        addServiceMap("im_productinbill", initOperateMap, "MMCAutoNetChangeReleaseService");
        addServiceMap("im_mdc_omoutbill", initOperateMap, "MMCAutoNetChangeReleaseService");
        addServiceMap("im_mdc_omcmplinbill", initOperateMap, "MMCAutoNetChangeReleaseService");
        // 影响品净改还原
        addServiceMap("im_materialreqoutbill", initOperateMap, "MMCAutoNetChangeURService");
        addServiceMap("im_transoutbill", initOperateMap, "MMCAutoNetChangeURService");
        addServiceMap("im_transdirbill", initOperateMap, "MMCAutoNetChangeURService");
        addServiceMap("im_otheroutbill", initOperateMap, "MMCAutoNetChangeURService");
        addServiceMap("im_purinbill", initOperateMap, "MMCAutoNetChangeURService");
        addServiceMap("im_mdc_mftmanuinbill", initOperateMap, "MMCAutoNetChangeURService");
        addServiceMap("im_saloutbill", initOperateMap, "MMCAutoNetChangeURService");
        addServiceMap("im_mdc_mftproorder", initOperateMap, "MMCAutoNetChangeURService");
        addServiceMap("im_productinbill", initOperateMap, "MMCAutoNetChangeURService");
        addServiceMap("im_mdc_omoutbill", initOperateMap, "MMCAutoNetChangeURService");
        addServiceMap("im_mdc_omcmplinbill", initOperateMap, "MMCAutoNetChangeURService");
        // 预留信息变更
        addServiceMap("sm_salorder", initOperateMap, "MMCAutoNetChangeAlterService"); // 销售订单
        addServiceMap("mrp_planorder", initOperateMap, "MMCAutoNetChangeAlterService");
        addServiceMap("pm_purapplybill", initOperateMap, "MMCAutoNetChangeAlterService");
        addServiceMap("pm_purorderbill", initOperateMap, "MMCAutoNetChangeAlterService");
        addServiceMap("pom_mftorder", initOperateMap, "MMCAutoNetChangeAlterService");
        addServiceMap("om_mftorder", initOperateMap, "MMCAutoNetChangeAlterService");
        addServiceMap("pm_om_purorderbill", initOperateMap, "MMCAutoNetChangeAlterService");
        addServiceMap("pom_mftstock", initOperateMap, "MMCAutoNetChangeAlterService");
        addServiceMap("om_mftstock", initOperateMap, "MMCAutoNetChangeAlterService");
        addServiceMap("mrp_collaborativeorder", initOperateMap, "MMCAutoNetChangeAlterService");
        return initOperateMap;
    }

    /**
     * Flattens each entity's groups into one set of operation numbers, skipping null or empty sets
     * and collapsing duplicates. For example, pm_purorderbill from getInitMap gives save, submit
     * and delete. Every entity key is kept even if its set ends up empty.
     */
    public static Map<String, Set<String>> getEntityMap(Map<String, Map<Long, Set<String>>> initOperateMap) {
        Map<String, Set<String>> entityOperatesMap = new HashMap<>(initOperateMap.size());
        for (Map.Entry<String, Map<Long, Set<String>>> entry : initOperateMap.entrySet()) {
            String entity = entry.getKey();
            Set<String> operates = new HashSet<>(16);
            Map<Long, Set<String>> groupMap = entry.getValue();
            for (Map.Entry<Long, Set<String>> groupEntry : groupMap.entrySet()) {
                Set<String> groupSets = groupEntry.getValue();
                if (groupSets != null && !groupSets.isEmpty()) {
                    operates.addAll(groupSets);
                }
            }
            entityOperatesMap.put(entity, operates);
        }
        return entityOperatesMap;
    }

    /**
     * Returns a new map holding one net-change group id and the operations that trigger it for the
     * given service name, or an empty map for any other name. A fresh operation set is made per
     * call, so callers may change it.
     */
    public static Map<Long, Set<String>> genNetChangeServiceMap(String groupNumber) {
        // groupId, operates
        Map<Long, Set<String>> groupMap = new HashMap<>(16);
        Set<String> operateSet = new HashSet<>(2);
        switch (groupNumber) {
            case "MMCAutoNetChangeService":
                operateSet.add("audit");
                groupMap.put(1449295078882279424L, operateSet);// 审核创建实体影响
                break;
            case "MMCUnAutoNetChangeService":
                operateSet.add("unaudit");
                groupMap.put(1483441778274144256L, operateSet);// 反审核取消实体影响
                break;
            case "MMCNetChangeTransferService":
                operateSet.add("save");
                operateSet.add("submit");
                groupMap.put(1473815168164041728L, operateSet);// 转资源实体引擎
                break;
            case "MMCNetChangeDeleteService":
                operateSet.add("delete");
                groupMap.put(1478088711852794880L, operateSet);// 转资源实体删除引擎
                break;
            case "MMCAutoNetChangeReleaseService":
                operateSet.add("audit");
                groupMap.put(1458558020899387392L, operateSet); // 影响品净改释放
                break;
            case "MMCAutoNetChangeURService":
                operateSet.add("unaudit");
                groupMap.put(1458671999063711744L, operateSet); // 影响品净改撤销释放
                break;
            case "MMCAutoNetChangeAlterService":
                operateSet.add("save");
                operateSet.add("submit");
                groupMap.put(1500600508618921984L, operateSet); // 预留信息变更
                break;
            default:
                break;
        }
        return groupMap;
    }

    /**
     * 同步init预留记录表到净改变预留表中
     */
    public static void doNetChangeSynWork() {
        // Each task body is handed to ThreadPools.executeOnce under its own name, and the two
        // bodies share no local state.
        ThreadPools.executeOnce("syncReserveDatas", () -> {
            // Change records with type 0 whose source is not MRP are the ones this task rebuilds;
            // the same two filters are passed again as the delete filter of syncReserveDatas.
            QFilter typeFilter = new QFilter("change_type", "=", '0');
            QFilter resourceFilter = new QFilter("reservesource", "!=", "MRP");
            // 删除预留记录表内非MRP的预留关系
            DeleteServiceHelper.delete("msplan_net_change_record", new QFilter[] {typeFilter,
                    resourceFilter});
            // 查询预留记录表所有id
            Set<Long> alreadyExistsIds = new HashSet<>(16);
            // Ids still present after the delete are collected so reserve records with the same id
            // are left out of the copy.
            try (DataSet dataSet = QueryServiceHelper.queryDataSet(NetChangeSynHelper.class.getName(),
                    "msplan_net_change_record", "id", null, null)) {
                while (dataSet.hasNext()) {
                    Row row = dataSet.next();
                    alreadyExistsIds.add(row.getLong("id"));
                }
            }
            // Only reserve records whose id is absent from the change table are selected for
            // insertion.
            QFilter idFilter = new QFilter("id", "not in", alreadyExistsIds);
            syncReserveDatas(new QFilter[] {typeFilter, resourceFilter}, new QFilter[] {idFilter});
        });
        ThreadPools.executeOnce("syncCfgDatas", () -> {
            // Every status 'C' configuration is deleted and rebuilt, and only service rows from
            // the five listed source groups are read. Rows of the fifth group have no branch in
            // the group translation of syncCfgDatas, so they produce no header row there.
            QFilter statusFilter = new QFilter("status", "=", 'C');
            QFilter groupFilter = new QFilter("group", "in", new Long[] {1402037881861730304L,
                    1402139266611416064L, 1402139420131331072L, 1402139574834039808L,
                    1402856110217534464L});
            // Passing true also seeds the default groups from getInitMap and replaces the
            // operation rule set.
            syncCfgDatas(new QFilter[] {statusFilter}, new QFilter[] {groupFilter}, true);
        });
    }

    /**
     * Deletes change records matching deleteQFilter, then copies every reserve record matching
     * recordFilter into t_msplan_change_record with one batched insert, and returns the parameter
     * rows built. Each row is the selected columns in query order, then qty a second time, then
     * "0", so InitDataConst.insertFields must list columns in exactly that order with two more
     * entries than selectFields. On any exception it only logs and returns an empty list.
     */
    public static List<Object[]> syncReserveDatas(QFilter[] deleteQFilter, QFilter[] recordFilter) {
        try {
            // 删除原预留记录表内数据
            DeleteServiceHelper.delete("msplan_net_change_record", deleteQFilter);

            String insertSql = getInsertSql(InitDataConst.insertFields, "t_msplan_change_record");
            List<Object[]> paramList = new ArrayList<>(InitDataConst.insertFields.length);

            // 预留关系表数据插入
            try (DataSet dataSet = QueryServiceHelper.queryDataSet(NetChangeSynHelper.class.getName(),
                    "msmod_reserve_record", String.join(", ", InitDataConst.selectFields), recordFilter,
                    null)) {
                // The result's column order drives the parameter order, which must line up with
                // the placeholders.
                Field[] fields = dataSet.getRowMeta().getFields();
                while (dataSet.hasNext()) {
                    Row row = dataSet.next();
                    List<Object> param = new ArrayList<>(InitDataConst.insertFields.length);
                    for (Field field : fields) {
                        param.add(row.get(field.getName()));
                    }
                    param.add(row.get("qty")); // 必维字段
                    param.add("0"); // change_type,字符类型
                    paramList.add(param.toArray());
                }
            }
            // An empty batch is never sent to the database.
            if (!paramList.isEmpty()) {
                // The insert goes straight to the scm route as SQL, so values are written exactly
                // as read from the source rows.
                DB.executeBatch(DBRoute.of("scm"), insertSql, paramList);
            }
            return paramList;
        } catch (Exception e) {
            // 插入报错时仅记录日志
            log.error(ExceptionUtils.getExceptionStackTraceMessage(e));
            return new ArrayList<>();
        }
    }

    /**
     * Builds a positional insert with one placeholder per column; fields {a, b, c} and table t
     * give "insert into t (a, b, c)  values(?, ?, ?)". The loop writes length minus one "?, " and
     * the closing "?" adds the last one, so at least one field is expected.
     */
    private static String getInsertSql(String[] fields, String tableName) {
        StringBuilder sqlBuilder = new StringBuilder("insert into ");
        sqlBuilder.append(tableName).append(" (");
        sqlBuilder.append(String.join(", ", fields)).append(") ").append(" values(");
        for (int i = 0; i < fields.length - 1; i++) {
            sqlBuilder.append("?, ");
        }
        sqlBuilder.append('?').append(')');
        return sqlBuilder.toString();
    }

    /**
     * Reads every reserve configuration and groups its group ids by bill entity, e.g. rows (A, 1),
     * (A, 2), (B, 1) give A → {1, 2} and B → {1}. The returned sets are mutable and are extended
     * by syncCfgDatas and genInitTransferAndDeleteService as they add rows.
     */
    public static Map<String, Set<Long>> hasExistGroups() {
        Map<String, Set<Long>> billGroups = new HashMap<>(16);
        try (DataSet dataSet = QueryServiceHelper.queryDataSet(NetChangeSynHelper.class.getName(),
                "msplan_reservecfg", "group, billobject", null, null)) {
            while (dataSet.hasNext()) {
                Row row = dataSet.next();
                String billobject = row.getString("billobject");
                Long group = row.getLong("group");
                if (billGroups.get(billobject) != null) {
                    Set<Long> groups = billGroups.get(billobject);
                    groups.add(group);
                } else {
                    Set<Long> groups = new HashSet<>(16);
                    groups.add(group);
                    billGroups.put(billobject, groups);
                }
            }
        }
        return billGroups;
    }

    /**
     * Translates the row's source group through reserveToNetChangeGroupMap and reports whether
     * that net-change group is already configured for the row's bill entity. A null group becomes
     * 0, which has no mapping, so the result is false, just as for an entity with no
     * configurations.
     */
    public static boolean checkIsExistCfg(Row row, Map<String, Set<Long>> groupMap) {
        String billobject = row.getString("billobject");
        long groupId = row.getLong("group") == null ? 0L : row.getLong("group");
        if (groupMap.get(billobject) == null || reserveToNetChangeGroupMap.get(groupId) == null) {
            return false;
        }
        Set<Long> groups = groupMap.get(billobject);
        if (groups.contains(reserveToNetChangeGroupMap.get(groupId))) {
            return true;
        }
        return false;
    }

    /**
     * Checks the given net-change group as is, with no translation; the result is false when the
     * entity has no entry.
     */
    public static boolean checkIsExistCfg(Row row, long groupId, Map<String, Set<Long>> groupMap) {
        String billobject = row.getString("billobject");
        if (groupMap.get(billobject) == null) {
            return false;
        }
        Set<Long> groups = groupMap.get(billobject);
        if (groups.contains(groupId)) {
            return true;
        }
        return false;
    }

    /**
     * 预留配置表数据插入
     */
    public static void syncCfgDatas(QFilter[] netChangeDeleteFilter, QFilter[] queryFilter, boolean isInit) {
        // Deletes configurations matching netChangeDeleteFilter, collects headers for
        // t_msplan_reservecfg and entries for t_msplan_reservecfgentry in two lists, writes both
        // by batch, then registers business events for the collected entity operations. Any
        // exception is only logged.
        try {
            // 删除原预留配置表内数据
            DeleteServiceHelper.delete("msplan_reservecfg", netChangeDeleteFilter);
            // One ORM instance supplies ids for every header and entry of this run.
            ORM orm = ORM.create();

            Map<String, Map<Long, Set<String>>> initOperateMap = new HashMap<>(16);
            Map<String, Set<String>> entityOperatesMap = new HashMap<>(16);
            // 原预留数据存在组，避免重复添加初始化数据
            Map<String, Set<Long>> groupMap = hasExistGroups();

            String cfgInsertSql = getInsertSql(InitDataConst.cfgInsertFields, "t_msplan_reservecfg");
            String cfgEntryInsertSql = getInsertSql(InitDataConst.cfgEntryFields,
                    "t_msplan_reservecfgentry");

            List<Object[]> paramList = new ArrayList<>(InitDataConst.cfgInsertFields.length);
            List<Object[]> entryParamList = new ArrayList<>(InitDataConst.cfgEntryFields.length);

            // One timestamp and one user are shared by every row written in this run.
            long currentTime = System.currentTimeMillis();
            Timestamp timestamp = new Timestamp(currentTime);
            long currentUser = RequestContext.get().getCurrUserId();
            // Without isInit both maps start empty, and genBosOpBizMap fills entityOperatesMap
            // from the source rows.
            if (isInit) {
                // 替换插入服务
                initOperateMap = getInitMap();
                // 实体 -> 操作集合
                entityOperatesMap = getEntityMap(initOperateMap);
                // 全量预留记录表集成预留配置完善 msmod_reserve_service_cfg
                initMsmodReserverConfig(entityOperatesMap);

                // 先插入init默认的转资源,删除
                genInitTransferAndDeleteService(orm, initOperateMap, groupMap, paramList, entryParamList,
                        timestamp, currentUser);
                genBosBizOpRule();
            }

            try (DataSet dataSet = QueryServiceHelper.queryDataSet(NetChangeSynHelper.class.getName(),
                    "msmod_reserve_service_cfg", String.join(", ", InitDataConst.cfgSelectFields), queryFilter,
                    null)) {
                Field[] fields = dataSet.getRowMeta().getFields();
                while (dataSet.hasNext()) {
                    Row row = dataSet.next();
                    // 判断是否已经存在配置
                    if (checkIsExistCfg(row, groupMap)) {
                        continue;
                    }
                    // Header parameters are the new id and status "C", then one value per selected
                    // column, then the validity flag; this order must match cfgInsertFields.
                    List<Object> param = new ArrayList<>(InitDataConst.cfgInsertFields.length);
                    Long cfgId = genLongId(orm, "msplan_reservecfg");
                    param.add(cfgId);
                    param.add("C"); // 必维字段:状态

                    // Called before the field loop, so even a row dropped later contributes its
                    // operations to event generation.
                    genBosOpBizMap(entityOperatesMap, row);

                    // 循环字段匹配值或进行补充
                    for (Field field : fields) {
                        // 转为应用可处理的cfg配置
                        if ("group".equals(field.getName())) {
                            // A null group stays 0 and so reaches the final else.
                            Long group = 0L;
                            if (row.get("group") != null) {
                                group = row.getLong("group");
                            }
                            if (1402139420131331072L == group) {
                                param.add(1458558020899387392L); // 销售发货事务引擎 => 影响品净改释放
                            } else if (1402139574834039808L == group) {
                                param.add(1458671999063711744L); // 销售发货事务引擎逆向 => 影响品净改还原
                            } else if (1402139266611416064L == group) {
                                param.add(1483441778274144256L); // 反审核取消实体影响
                            } else if (1402037881861730304L == group) {
                                param.add(1449295078882279424L); // 审核创建实体影响
                                // 判断是否存在净改变配置,不存在则新增数据
                                // 保存提交 => 转资源实体引擎,删除 => 转资源实体删除引擎
                                if (!checkIsExistCfg(row, 1473815168164041728L, groupMap)) {
                                    long tId = addServiceParam(orm, row, 1473815168164041728L, paramList,
                                            timestamp, currentUser, "save,submit");
                                    addServiceEntryParam(orm, tId, entryParamList,
                                            new String[] {"save", "submit"});
                                    // Recording the group lets a later row with the same bill
                                    // entity skip it instead of adding a second header.
                                    groupMap.computeIfAbsent(row.getString("billobject"), k -> new HashSet<>(16))
                                            .add(1473815168164041728L);
                                }
                                if (!checkIsExistCfg(row, 1478088711852794880L, groupMap)) {
                                    long deleteId = addServiceParam(orm, row, 1478088711852794880L, paramList,
                                            timestamp, currentUser, "delete");
                                    addServiceEntryParam(orm, deleteId, entryParamList,
                                            new String[] {"delete"});
                                    groupMap.computeIfAbsent(row.getString("billobject"), k -> new HashSet<>(16))
                                            .add(1478088711852794880L);
                                }
                            } else {
                                // A group with no translation stops the field loop, leaving the
                                // parameter row short so the size check below drops it.
                                break;
                            }
                        } else if ("createtime".equals(field.getName())
                                || "modifytime".equals(field.getName())) {
                            // Audit columns take this run's time and user instead of the source
                            // values.
                            param.add(timestamp);
                        } else if ("creator".equals(field.getName())
                                || "modifier".equals(field.getName())) {
                            param.add(currentUser);
                        } else if ("billoperation".equals(field.getName())
                                && row.getString("billoperation") != null) {
                            // 策略中配置的操作插入到行表中
                            String[] operations = row.getString("billoperation").split("[,]");
                            int index = 1;
                            for (String operation : operations) {
                                if (StringUtils.isBlank(operation)) {
                                    continue;
                                }
                                List<Object> entryParam = new ArrayList<>(InitDataConst.cfgEntryFields.length);
                                entryParam.add(cfgId);
                                entryParam.add(
                                        genLongId(orm, "msplan_reservecfg.entryentity"));
                                entryParam.add(index++);
                                entryParam.add(operation);
                                entryParamList.add(entryParam.toArray());
                            }
                            param.add(row.get(field.getName()));
                        } else {
                            param.add(row.get(field.getName()));
                        }
                    }
                    // 配置有效性
                    param.add("1");
                    // Rows cut short by the break above have fewer values than cfgInsertFields and
                    // are not inserted.
                    if (param.size() == InitDataConst.cfgInsertFields.length) {
                        paramList.add(param.toArray());
                    }
                }
            }
            // Entries are sent only when at least one header exists, and after the headers.
            if (!paramList.isEmpty()) {
                DB.executeBatch(DBRoute.of("scm"), cfgInsertSql, paramList);
                DB.executeBatch(DBRoute.of("scm"), cfgEntryInsertSql, entryParamList);
            }
            // Runs with the collected entity operations even when no configuration row was
            // inserted.
            genBusinessEventDatas(entityOperatesMap);
        } catch (Exception e) {
            // 插入报错时仅记录日志
            log.error(ExceptionUtils.getExceptionStackTraceMessage(e));
        }
    }

    /**
     * Joins in the set's iteration order, so {save, submit} may give "save,submit" or
     * "submit,save"; null or empty gives an empty string.
     */
    public static String getOperatesString(Set<String> operates) {
        if (operates == null || operates.isEmpty()) {
            return "";
        }
        return String.join(",", operates);
    }

    /**
     * Adds a header and its entry rows to the batches for each entity group from the init map that
     * groupMap does not already hold for that entity. The operations go into the header as a
     * comma-joined string and into the entries one per operation, both taken from the same set.
     * Each added group is recorded in groupMap so the later row loop sees it.
     */
    public static void genInitTransferAndDeleteService(ORM orm,
            Map<String, Map<Long, Set<String>>> initOperateMap, Map<String, Set<Long>> groupMap,
            List<Object[]> paramList, List<Object[]> entryParamList, Timestamp timestamp,
            long currentUser) {
        for (Map.Entry<String, Map<Long, Set<String>>> initOperateEntry : initOperateMap.entrySet()) {
            String entity = initOperateEntry.getKey();
            Map<Long, Set<String>> serviceMap = initOperateEntry.getValue();
            Set<Long> hasExistGroups = groupMap.getOrDefault(entity, new HashSet<>(16));
            for (Map.Entry<Long, Set<String>> serviceEntry : serviceMap.entrySet()) {
                Long groupId = serviceEntry.getKey();
                if (hasExistGroups.contains(groupId)) {
                    continue;
                }
                Set<String> operates = serviceEntry.getValue();
                long headId = addInitServiceParam(orm, paramList, groupId, entity,
                        getOperatesString(operates), timestamp, currentUser);
                // 写入分录表辅助表
                addServiceEntryParam(orm, headId, entryParamList, operates.toArray(new String[0]));
                hasExistGroups.add(groupId);
                // Stored back because getOrDefault may have returned a new set that is not in the
                // map.
                groupMap.put(entity, hasExistGroups);
            }
        }
    }

    /**
     * Builds one header row of fifteen values in cfgInsertFields order, with empty strings for
     * three columns, and returns the generated id so entries can reference it. It differs from
     * addServiceParam by taking the entity directly and writing "2" rather than "1" as the last
     * value.
     */
    public static long addInitServiceParam(ORM orm, List<Object[]> paramList, long groupId, String entity,
            String operate, Timestamp timestamp, long currentUser) {
        List<Object> param = new ArrayList<>(InitDataConst.cfgInsertFields.length);
        long id = genLongId(orm, "msplan_reservecfg");
        param.add(id);
        param.add("C");
        param.add(0L); // 事务引擎
        // 未添加的预留组
        param.add(groupId);
        param.add(entity);
        param.add(operate);
        param.add("");
        param.add("");
        param.add("");
        param.add("1");

        param.add(currentUser);
        param.add(timestamp);
        param.add(currentUser);
        param.add(timestamp);
        param.add("2");
        paramList.add(param.toArray());
        return id;
    }

    /**
     * Registers the save operation of msmod_reserve_service_cfg itself, replacing any earlier set
     * for that key, so genBusinessEventDatas also builds an event and subscription for it.
     */
    public static void initMsmodReserverConfig(Map<String, Set<String>> entityToOperateMap) {
        Set<String> operates = new HashSet<>(2);
        operates.add("save");
        entityToOperateMap.put("msmod_reserve_service_cfg", operates);
    }

    /**
     * Replaces the CommonNetChangeService rule set on msmod_reserve_record by deleting it and
     * saving a new one whose only operation is remove.
     */
    public static void genBosBizOpRule() {
        OpBizRuleSetServiceHelper
                .deleteOpBizRuleSet("msmod_reserve_record", "CommonNetChangeService");
        OpBizRuleSetServiceHelper.saveOpBizRuleSet("msmod_reserve_record",
                "CommonNetChangeService", Collections.singletonList("remove"));
    }

    /**
     * Makes sure a business event exists for each entity operation in the map, then rebuilds the
     * net-change plugin subscription for every matched or created event. Pending keys are
     * entity.operation strings, and existing cosmic events for the same entities remove matching
     * keys. The remaining keys become new events for entities found in bos_formmeta, and the event
     * numbers of the new subscriptions are added to the workflow cache, grouped by prefix.
     */
    public static void genBusinessEventDatas(Map<String, Set<String>> entityToOperateMap) {
        Set<String> billNums = new HashSet<>(16);
        Set<String> entityNums = new HashSet<>(entityToOperateMap.size());
        for (Map.Entry<String, Set<String>> entry : entityToOperateMap.entrySet()) {
            String entityNumber = entry.getKey();
            entityNums.add(entityNumber);
            Set<String> operates = entry.getValue();
            // For example, sm_salorder with {save, delete} yields sm_salorder.save and
            // sm_salorder.delete.
            for (String operate : operates) {
                StringBuilder billNum = new StringBuilder();
                billNum.append(entityNumber).append('.').append(operate);
                billNums.add(billNum.toString());
            }
        }
        QFilter businessTypeFilter = new QFilter("type", "=", "cosmic");
        QFilter entityFilter = new QFilter("entity", "in", entityNums);
        // 事件id -> 事件
        Map<Long, DynamicObject> eventMap = new HashMap<>(16);
        DynamicObject[] dynamicObjects = BusinessDataServiceHelper.load("evt_event",
                "id, name, numberview, opernumber, operation, entity.id, type",
                new QFilter[] {businessTypeFilter, entityFilter});
        Set<String> hasRegisteredEvent = new HashSet<>(16);
        if (dynamicObjects != null && dynamicObjects.length > 0) {
            for (DynamicObject dynamicObject : dynamicObjects) {
                String entityId = dynamicObject.getString("entity.id");
                String operation = dynamicObject.getString("opernumber");
                StringBuilder duplicateKey = new StringBuilder();
                duplicateKey.append(entityId).append('.').append(operation);
                // Only the first event per entity-and-operation key is kept, so a duplicate event
                // gets no second subscription.
                if (!hasRegisteredEvent.contains(duplicateKey.toString())) {
                    eventMap.put(dynamicObject.getLong("id"), dynamicObject);
                    hasRegisteredEvent.add(duplicateKey.toString());
                    // 移除已注册的事件
                    billNums.remove(duplicateKey.toString());
                }
            }
        }
        // With nothing to create and no event to subscribe, no subscription is deleted or written.
        if (billNums.isEmpty() && eventMap.isEmpty()) {
            return;
        }
        ORM orm = ORM.create();
        Map<String, DynamicObject> entityMap = new HashMap<>();
        Long creatorId = RequestContext.get().getCurrUserId();
        Date currentTime = new Date();
        // Loads form metadata for all entities once, keyed by number, for use by
        // genBusinessEventDynObj.
        genEntityMap(entityNums, entityMap);

        List<DynamicObject> entityList = new ArrayList<>(16);
        for (String num : billNums) {
            DynamicObject eventObj = genBusinessEventDynObj(num, orm, entityMap, creatorId, currentTime);
            // Null means the entity has no form metadata, so that key gets no event.
            if (eventObj != null) {
                entityList.add(eventObj);
            }
        }
        if (!entityList.isEmpty()) {
            for (DynamicObject dynamicObject : entityList) {
                // New events join the existing ones so genBusinessOrders subscribes all of them.
                eventMap.put(dynamicObject.getLong("id"), dynamicObject);
            }
            SaveServiceHelper.save(entityList.toArray(new DynamicObject[0]));

        }
        // Subscriptions are rebuilt for every event in eventMap, whether it already existed or is
        // new.
        List<DynamicObject> businessOrders = genBusinessOrders(eventMap, creatorId, currentTime);
        if (!businessOrders.isEmpty()) {
            SaveServiceHelper.save(businessOrders.toArray(new DynamicObject[0]));
            DistributeSessionlessCache cache = CacheFactory.getCommonCacheFactory()
                    .getDistributeSessionlessCache("workflow", new DistributeCacheHAPolicy());
            StringBuilder sb = new StringBuilder();
            // Cache keys take the form account.evt.cacheEvent.prefix, where prefix is the event
            // number up to its first dot; event number 123.audit goes under
            // account.evt.cacheEvent.123, and numbers without a dot go under defaultGroup.
            sb.append(RequestContext.get().getAccountId()).append(".evt.").append("cacheEvent");
            Map<String, List<String>> needaddEvents = new HashMap<>();
            List<String> enableDatas = new ArrayList<String>(businessOrders.size());
            for (DynamicObject businessOrder : businessOrders) {
                enableDatas.add(businessOrder.getString("eventnumber"));
            }

            for (String eventNum : enableDatas) {
                String groupNumber = "";
                if (eventNum.contains(".")) {
                    groupNumber = eventNum.split("\\.")[0];
                } else {
                    groupNumber = "defaultGroup";
                }

                List<String> waitAddEvent = needaddEvents.get(groupNumber);
                if (waitAddEvent == null) {
                    waitAddEvent = new ArrayList<String>();
                    waitAddEvent.add(eventNum);
                    needaddEvents.put(groupNumber, waitAddEvent);
                } else {
                    waitAddEvent.add(eventNum);
                }
            }
            for (Map.Entry<String, List<String>> entry : needaddEvents.entrySet()) {
                String key = String.format("%s.%s", sb, entry.getKey());
                cacheSet(cache, key, entry);
            }
        }
    }

    /**
     * Adds the group's event numbers to the distributed set stored under the key.
     */
    private static void cacheSet(DistributeSessionlessCache cache, String key,
            Map.Entry<String, List<String>> entry) {
        cache.addToSet(key, entry.getValue().toArray(new String[0]));
    }

    /**
     * Deletes subscriptions that carry this plugin configuration for any of the events, then
     * creates one unsaved subscription per event; the caller saves them.
     */
    private static List<DynamicObject> genBusinessOrders(Map<Long, DynamicObject> eventMap, Long creatorId,
            Date currentTime) {
        List<DynamicObject> businessOrders = new ArrayList<>(eventMap.size());
        // This exact string is both the filter that finds earlier subscriptions and the config
        // written to new ones, so both uses must stay identical.
        String businessJson = "{\"scriptid\":\"\",\"type\":\"class\",\"value\":\"{\\\"appid\\\":\\\"mrp\\\",\\\"class\\\":\\\"kd.mmc.mrp.mservice.netchange.businessevent.NetChangeCommonPlugin\\\"}\"}";
        QFilter servicefilter = new QFilter("serviceconfig", "=", businessJson);
        QFilter eventFilter = new QFilter("event", "in", eventMap.keySet());
        // 删除原净改变事件订单
        DeleteServiceHelper.delete("evt_subscription", new QFilter[] {servicefilter, eventFilter});

        ORM orm = ORM.create();
        for (Map.Entry<Long, DynamicObject> entry : eventMap.entrySet()) {
            DynamicObject eventObj = entry.getValue();
            businessOrders.add(genBusinessOrder(orm, eventObj, businessJson, creatorId, currentTime));
        }
        return businessOrders;
    }

    /**
     * Builds one enabled subscription for the event that retries on error. Its number is the
     * event's numberview plus ".executePlugin", e.g. sm_salorder.save.executePlugin, with a
     * leading dot when numberview is null. Its eventnumber is entity id, dot, operation number,
     * the same key used for de-duplication and cache grouping.
     */
    private static DynamicObject genBusinessOrder(ORM orm, DynamicObject eventObj, String businessJson,
            Long creatorId, Date currentTime) {
        DynamicObject dynamicObject = orm.newDynamicObject("evt_subscription");
        Long id = orm.genLongId("evt_subscription");
        dynamicObject.set("id", id);
        dynamicObject.set("event", eventObj.getLong("id")); // 订阅业务事件实体
        dynamicObject.set("service", 904236026388547584L); // 订阅动态实体
        dynamicObject.set("serviceconfig", businessJson);
        // 订阅服务编号
        String numberview = "";
        if (eventObj.get("numberview") != null) {
            numberview = eventObj.getString("numberview");
        }
        StringBuilder number = new StringBuilder(numberview);
        number.append('.').append("executePlugin");
        dynamicObject.set("number", number.toString());
        String eName = "";
        if (eventObj.get("name") != null && StringUtils.isNotBlank(eventObj.getString("name"))) {
            eName = eventObj.getString("name");
        }
        StringBuilder name = new StringBuilder(eName);
        name.append('.').append(
                ResManager.loadKDString("执行插件（净改变公用事件）", "NetChangeSynHelper_1", "mmc-mrp-business", new Object[0]));
        dynamicObject.set("name", name.toString());
        dynamicObject.set("errorstrategy", "retry"); // 异常出错后重试
        dynamicObject.set("status", '1');
        String entityId = eventObj.getString("entity.id");
        String operation = eventObj.getString("opernumber");
        StringBuilder duplicateKey = new StringBuilder();
        duplicateKey.append(entityId).append('.').append(operation);
        dynamicObject.set("eventnumber", duplicateKey.toString());
        dynamicObject.set("servicenumber", "executePlugin");
        dynamicObject.set("creater", creatorId);
        dynamicObject.set("createdate", currentTime);
        return dynamicObject;
    }

    /**
     * Fills entityMap with the bos_formmeta rows whose number is in entityNums; numbers without
     * metadata are simply absent.
     */
    private static void genEntityMap(Set<String> entityNums, Map<String, DynamicObject> entityMap) {
        QFilter qFilter = new QFilter("number", "in", entityNums);
        DynamicObject[] dynamicObjects = BusinessDataServiceHelper.load("bos_formmeta",
                "id, number, bizappid", new QFilter[] {qFilter});
        if (dynamicObjects != null && dynamicObjects.length > 0) {
            for (DynamicObject dynamicObject : dynamicObjects) {
                entityMap.put(dynamicObject.getString("number"), dynamicObject);
            }
        }
    }

    /**
     * Splits a key such as sm_salorder.save into entity and operation and builds an unsaved cosmic
     * event for it, or returns null when the entity has no form metadata. The operation's display
     * name comes from its localized name map when present, otherwise from the operation number.
     * The event name is the entity display name, a dot, then that name.
     */
    private static DynamicObject genBusinessEventDynObj(String num, ORM orm,
            Map<String, DynamicObject> entityMap, Long creatorId, Date currentTime) {
        String[] entityAndOperate = num.split("[.]");
        if (entityMap.get(entityAndOperate[0]) != null) {
            DynamicObject dynamicObject = orm.newDynamicObject("evt_event");
            long id = orm.genLongId("evt_event");
            dynamicObject.set("id", id);
            dynamicObject.set("type", "cosmic");
            dynamicObject.set("entity", entityAndOperate[0]);
            DynamicObject entity = entityMap.get(entityAndOperate[0]);
            dynamicObject.set("source", entity.get("bizappid"));
            dynamicObject.set("opernumber", entityAndOperate[1]);
            MainEntityType mainEntityType = MetadataServiceHelper.getDataEntityType(entityAndOperate[0]);
            Map<String, Object> operateMap = EntityMetadataCache.getDataEntityOperate(entityAndOperate[0],
                    entityAndOperate[1]);
            Map<String, String> mapLocaleString = (Map<String, String>) operateMap.get("name");
            String opName = entityAndOperate[1];
            if (mapLocaleString != null) {
                opName = LocaleString.fromMap(mapLocaleString).toString();
            }
            dynamicObject.set("operation", opName);
            dynamicObject.set("description", "NetChange");
            dynamicObject.set("numberview", num);
            StringBuilder businessName = new StringBuilder(mainEntityType.getDisplayName().toString());
            businessName.append('.').append(opName);
            dynamicObject.set("name", businessName.toString());
            dynamicObject.set("status", "1"); // 启用
            dynamicObject.set("ismodified", "1"); // 是否默认修改过
            dynamicObject.set("scene", "operate");
            dynamicObject.set("number", num);
            dynamicObject.set("createdate", currentTime);
            dynamicObject.set("creater", creatorId);
            return dynamicObject;
        }
        return null;
    }

    /**
     * Draws the next id for the given entity number from the ORM.
     */
    private static long genLongId(ORM orm, String entityNumber) {
        return orm.genLongId(entityNumber);
    }

    /**
     * Adds the row's non-blank comma-separated operations to its entity's set, and an entity seen
     * for the first time also gets save, submit and delete. For a new entity, billoperation
     * "audit,,unaudit" gives {audit, unaudit, save, submit, delete}, while entities already seeded
     * by the init map get only the row's operations. Rows without a bill entity are ignored.
     */
    private static void genBosOpBizMap(Map<String, Set<String>> entityToOperateMap, Row row) {
        if (row.get("billobject") != null) {
            String entityNumber = row.getString("billobject");
            String operate = "";
            if (row.get("billoperation") != null) {
                operate = row.getString("billoperation");
            }
            if (entityToOperateMap.get(entityNumber) == null) {
                Set<String> operateSets = new HashSet<>(16);
                String[] operations = operate.split("[,]");
                for (String ope : operations) {
                    if (!StringUtils.isBlank(ope)) {
                        operateSets.add(ope);
                    }
                }
                // 默认追加三个通用操作
                operateSets.add("save");
                operateSets.add("submit");
                operateSets.add("delete");
                entityToOperateMap.put(entityNumber, operateSets);
            } else {
                Set<String> operateSets = entityToOperateMap.get(entityNumber);
                String[] operations = operate.split("[,]");
                for (String ope : operations) {
                    if (!StringUtils.isBlank(ope)) {
                        operateSets.add(ope);
                    }
                }
                entityToOperateMap.put(entityNumber, operateSets);
            }
        }
    }

    /**
     * Builds a header row for a net-change group derived from a source row, using the row's bill
     * entity and the given comma-joined operations. It appends the row to the batch and returns
     * its id for the entry rows.
     */
    private static Long addServiceParam(ORM orm, Row row, long serviceId, List<Object[]> paramList,
            Timestamp timestamp, long currentUser, String operation) {
        List<Object> param = new ArrayList<>(InitDataConst.cfgInsertFields.length);
        Long cfgId = genLongId(orm, "msplan_reservecfg");
        param.add(cfgId);
        param.add("C"); // 状态
        param.add(0L); // 事务引擎
        param.add(serviceId);
        param.add(row.getString("billobject"));
        param.add(operation);
        param.add("");
        param.add("");
        param.add("");
        param.add("1");

        param.add(currentUser);
        param.add(timestamp);
        param.add(currentUser);
        param.add(timestamp);
        param.add("1");
        paramList.add(param.toArray());
        return cfgId;
    }

    /**
     * Appends one entry row per operation for the given header, numbered from 1 in array order,
     * each with its own generated entry id.
     */
    private static void addServiceEntryParam(ORM orm, Long cfgId, List<Object[]> entryParamList,
            String[] operations) {
        int index = 1;
        for (String operation : operations) {
            List<Object> entryParam = new ArrayList<>(InitDataConst.cfgEntryFields.length);
            entryParam.add(cfgId);
            entryParam.add(genLongId(orm, "msplan_reservecfg.entryentity"));
            entryParam.add(index++);
            entryParam.add(operation);
            entryParamList.add(entryParam.toArray());
        }
    }

}
