/*
 * Seeds and tracks per-organization MRP starting data. initConfigData creates one pending
 * mrp_initdata task row for each initialization type the org lacks. initMrpData runs the selected
 * task rows: each type goes to entity seeding through initData, to a rebuild of the exception
 * definitions through initException, or to a net-change sync, and then every task row is marked
 * done with a batched SQL update. Entity seeding takes prepared SQL batches from InitDataConst,
 * keyed by record number, and filters them. Shared records run as SQL, while private records
 * (control strategy "7") are rebuilt from Base64 snapshots read from classpath resources. The
 * static maps cellsdatas and xmls carry resource text from initLargeFile into later getSql calls,
 * and initializedEntity records which entities' batches have already run in the current pass.
 */
package kd.mmc.mrp.business.helper;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.basedata.cache.BaseDataCtrlCacheMrg;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.OrmUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.MainEntityType;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataService;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.util.DynamicObjectSerializeUtil;
import kd.mmc.mrp.business.synnetchange.NetChangeSynHelper;
import kd.mmc.mrp.common.consts.InitDataConst;
import kd.mmc.mrp.common.enums.InitContextEnum;

import org.dom4j.Document;
import org.dom4j.io.SAXReader;

/**
 * Every member is static. The only state kept between calls is the three static collections below,
 * and they are touched only on paths entered through the two synchronized methods, initMrpData and
 * the public initData.
 */
public class MRPInitHelper {

  private static final Log log = LogFactory.getLog(MRPInitHelper.class);

  /**
   * Entity that holds initialization task rows; initConfigData writes them and initMrpData reads
   * them by id.
   */
  private static final String MRP_INITDATA = "mrp_initdata";
  /**
   * Query key passed to every queryDataSet call in this class.
   */
  private static final String algoKey = "MRPInitHelper";

  /**
   * Property names shared by the queries, the private-copy stamping and initException.
   */
  private static final String CREATEORG = "createorg";
  private static final String ISREDLIGHT = "isredlight";
  private static final String ISYELLOWLIGHT = "isyellowlight";
  private static final String ISGREENLIGHT = "isgreenlight";
  private static final String ISSHOW = "isshow";
  private static final String PRIORITY = "priority";
  private static final String MRP_EXCEPTIONGROUP = "mrp_exceptiongroup";
  private static final String MRP_DEFINITIONEXCEPTION = "mrp_definitionexception";
  private static final String NUMBER = "number";
  private static final String STATUS = "status";
  private static final String NAME = "name";
  private static final String ENABLE = "enable";
  private static final String CREATOR = "creator";
  private static final String CREATETIME = "createtime";
  private static final String CTRLSTRATEGY = "ctrlstrategy";
  private static final String ISVISIBLE = "isvisible";
  private static final String GROUP = "group";


  /**
   * Business plan number (YWFA-...) to a text line read from an init-data resource. initLargeFile
   * fills it, it is handed to each InitDataConst.getSql call, and insertPrivateData reads it for
   * mrp_businessplan. It stays empty until an AlgoModule task has run initLargeFile.
   */
  private static final Map<String, String> cellsdatas = new HashMap<>(2);
  /**
   * Business plan number to serialized XML, filled by initLargeFile and used alongside cellsdatas;
   * a failed parse leaves "" for that number.
   */
  private static final Map<String, String> xmls = new HashMap<>(2);
  /**
   * Entity numbers whose collected SQL batch has already run since the last clear. Both
   * initMrpData and the public initData clear it, so the set spans one pass.
   */
  private static final Set<String> initializedEntity = new HashSet<>(2);

  /**
   * Creates the missing task rows for an org. Any inittype already stored for the org, and
   * MTOStrategy in all cases, is taken off the full enum list, and each remaining type gets one
   * new row. For example, if the org has rows for ResModule and GrossDemand, a call adds rows only
   * for the other types, and repeating the call adds nothing.
   */
  public static void initConfigData(long orgId) {
    QFilter qFilter = new QFilter("org", QCP.equals, orgId);
    List<DynamicObject> list = new ArrayList<>(5);
    List<InitContextEnum> values = new ArrayList<>(Arrays.asList(InitContextEnum.values()));
    // MTOStrategy is never created by this method, whether or not the org has it.
    values.remove(InitContextEnum.MTOStrategy);
    try (DataSet dataSet = QueryServiceHelper.queryDataSet(algoKey, MRP_INITDATA, "inittype",
        new QFilter[] {qFilter}, null);) {
      while (dataSet.hasNext()) {
        Row row = dataSet.next();
        InitContextEnum initEnum = InitContextEnum.fromName(row.getString("inittype"));
        // An inittype string that fromName does not recognize is ignored, so it removes nothing
        // from the list.
        if (initEnum != null) {
          values.remove(initEnum);
        }
      }
    }
    for (InitContextEnum initEnum : values) {
      DynamicObject data = BusinessDataServiceHelper.newDynamicObject(MRP_INITDATA);
      data.set("org", orgId);
      data.set("createtime", new Date());
      data.set("creator", RequestContext.get().getCurrUserId());
      // New rows start with status "0"; initMrpData later sets the column to "1" once the task has
      // run.
      data.set("initstatus", "0");
      data.set("inittype", initEnum.getName());
      data.set("inittext", initEnum.getValue());
      list.add(data);
    }

    // All new rows are saved in one call; when every type already exists, the array is empty.
    SaveServiceHelper.save(list.toArray(new DynamicObject[0]));
  }

  /**
   * Runs the task rows named by ids for useOrgId, in the order the query returns them. A blank
   * appId becomes "mrp" before it reaches any seeding. An empty ids list returns before anything
   * runs or is marked. Each id passed in is marked done at the end, including one whose inittype
   * matched no case.
   */
  public static synchronized void initMrpData(long useOrgId, List<Long> ids, long calcId,
      String appId) {
    if (ids.isEmpty()) {
      return;
    }
    if (StringUtils.isBlank(appId)) {
      appId = "mrp";
    }
    QFilter qFilter = new QFilter("id", QCP.in, ids);
    List<InitContextEnum> initEnums = new ArrayList<>(ids.size());
    try (DataSet dataSet = QueryServiceHelper.queryDataSet(algoKey, MRP_INITDATA,
        "id,inittype", new QFilter[] {qFilter}, null)) {
      while (dataSet.hasNext()) {
        Row row = dataSet.next();
        InitContextEnum initEnum = InitContextEnum.fromName(row.getString("inittype"));
        // Types fromName cannot resolve are dropped here and run nothing, though their rows are
        // still marked done below.
        if (initEnum != null) {
          initEnums.add(initEnum);
        }
      }
    }
    // The whole pass shares one set of executed entities. For example, in AlgoModule the direct
    // mrp_businessplan seeding runs that entity's batch and marks it; a later loopInsertValue for
    // mrp_businessplan in the same pass then finds it marked and skips its batch.
    initializedEntity.clear();
    for (InitContextEnum initEnum : initEnums) {
      switch (initEnum) {
        case ResModule:
          // Resource registrations are reloaded (isReload true), then the caches of both that
          // entity and mrp_billfieldtransfer are cleared, because insertSharedData seeds
          // mrp_billfieldtransfer as a dependent.
          initData(useOrgId, "mrp_resourceregister_cf", true, appId);
          clearCache("mrp_resourceregister_cf", useOrgId);
          clearCache("mrp_billfieldtransfer", useOrgId);
          break;
        case AlgoModule:
          // This must run before the seeding below, because getSql and insertPrivateData read
          // cellsdatas and xmls, which are empty until it runs.
          initLargeFile();
          // removes holds the calc-plan numbers the org already has an enabled config for.
          // Business plans are reseeded directly only when that set is non-empty, and the
          // calc-plan seeding then skips those numbers.
          Set<String> removes = getNotInitCalcPlanNumbers(useOrgId);
          if (!removes.isEmpty()) {
            initData(useOrgId, "mrp_businessplan", true, appId);
          }
          initData(useOrgId, "mrp_calplanconfig", true, removes, appId);
          // Caches are cleared after seeding so the base-data filter cache and the use range see
          // the new rows for this org.
          clearCache("mrp_calplanconfig", useOrgId);
          clearCache("mrp_businessplan", useOrgId);
          clearCache("mrp_algoregister", useOrgId);
          break;
        case GrossDemand:
          initData(useOrgId, "mrp_grossdemand_define", true, appId);
          clearCache("mrp_grossdemand_define", useOrgId);
          break;
        case ExceptionMsg:
          // Deletes and recreates the org's exception groups and definitions without consulting
          // isReload.
          initException(useOrgId);
          break;
        case ReserveService:
          // Takes no org or appId, so it is not scoped to this task's org.
          NetChangeSynHelper.doNetChangeSynWork();
          break;
        default:
          break;
      }
    }
    // One user id and one timestamp are shared by every row in the update batch.
    long userId = RequestContext.get().getCurrUserId();
    Timestamp timestamp = new Timestamp(new Date().getTime());
    // The update goes to the table directly, bypassing the ORM; its placeholders are, in order,
    // modifier id, modify time and row id.
    String updateSql =
        "update t_mrp_initdata set finitstatus = '1',fmodifierid = ?, fmodifytime = ? where fid = ?";
    List<Object[]> params = new ArrayList<>(ids.size());
    for (Object id : ids) {
      // Array positions follow the placeholder order, not the order of assignment: index 0 is the
      // user, 1 the time, 2 the fid.
      Object[] row = new Object[3];
      row[2] = id;
      row[0] = userId;
      row[1] = timestamp;
      params.add(row);
    }
    // All status updates are sent as one batch on the "scm" route.
    DB.executeBatch(new DBRoute("scm"), updateSql, params);
  }

  /**
   * Reloads both maps with five entries each, one per business plan number. Resources /init-data
   * through /init-data4 pair with YWFA-Orignal, SP, SelectPlan, SelectMaterial and QT in that
   * order, which is the same pairing getDataFileName4EntityNumber uses. A value is null when its
   * key line is missing from the resource.
   */
  private static void initLargeFile() {
    cellsdatas.clear();
    // The key line is chosen by locale: bizCellStr_en under en_US, otherwise bizCellStr.
    cellsdatas.put("YWFA-Orignal", getInitDataCache(
        InitDataConst.isEn_US() ? "bizCellStr_en" : "bizCellStr",
        "/init-data"));
    cellsdatas.put("YWFA-SP", getInitDataCache(
        InitDataConst.isEn_US() ? "bizCellStr_en" : "bizCellStr",
        "/init-data1"));
    cellsdatas.put("YWFA-SelectPlan", getInitDataCache(
        InitDataConst.isEn_US() ? "bizCellStr_en" : "bizCellStr",
        "/init-data2"));
    cellsdatas.put("YWFA-SelectMaterial", getInitDataCache(
        InitDataConst.isEn_US() ? "bizCellStr_en" : "bizCellStr",
        "/init-data3"));
    cellsdatas.put("YWFA-QT", getInitDataCache(
        InitDataConst.isEn_US() ? "bizCellStr_en" : "bizCellStr",
        "/init-data4"));

    // The XML comes from /bizXml.xml through /bizXml4.xml, or from their _en variants under en_US,
    // and is matched to the same five numbers.
    xmls.clear();
    xmls.put("YWFA-Orignal", xmlToString("bizXml"));
    xmls.put("YWFA-SP", xmlToString("bizXml1"));
    xmls.put("YWFA-SelectPlan", xmlToString("bizXml2"));
    xmls.put("YWFA-SelectMaterial", xmlToString("bizXml3"));
    xmls.put("YWFA-QT", xmlToString("bizXml4"));
  }

  /**
   * Returns the calc-plan numbers for which the org already has a config with status "C", enable
   * "1" and an entry whose runtype matches. Each of the five runtypes maps to one JSFA number. For
   * example, if the org has only an mrp_simulation config, the result is {"JSFA-SP"}, and initData
   * then drops that number's SQL.
   */
  private static Set<String> getNotInitCalcPlanNumbers(long orgId) {
    Set<String> removeNumbers = new HashSet<>(4);
    QFilter globalFilter = new QFilter("entryentity.runtype", QCP.equals, "mrp_globalplan");
    QFilter simulationFilter = new QFilter("entryentity.runtype", QCP.equals, "mrp_simulation");
    QFilter selectPlanFilter = new QFilter("entryentity.runtype", QCP.equals, "mrp_selectbillplan");
    QFilter selectMaterialFilter =
        new QFilter("entryentity.runtype", QCP.equals, "mrp_selectmaterialplan");
    QFilter cpsFilter = new QFilter("entryentity.runtype", QCP.equals, "mrp_cps_runner");
    // qFilter is built once and combined with one runtype filter per exists check; and() extends
    // it in place, so both conditions are added before the first check.
    QFilter qFilter = new QFilter(CREATEORG, QCP.equals, orgId);
    qFilter.and(new QFilter(STATUS, QCP.equals, "C"));
    qFilter.and(new QFilter(ENABLE, QCP.equals, "1"));
    if (QueryServiceHelper.exists("mrp_calplanconfig",
        new QFilter[] {qFilter, globalFilter})) {
      removeNumbers.add("JSFA-Orignal");
    }
    if (QueryServiceHelper.exists("mrp_calplanconfig",
        new QFilter[] {qFilter, simulationFilter})) {
      removeNumbers.add("JSFA-SP");
    }
    if (QueryServiceHelper.exists("mrp_calplanconfig",
        new QFilter[] {qFilter, selectPlanFilter})) {
      removeNumbers.add("JSFA-SelectPlan");
    }
    if (QueryServiceHelper.exists("mrp_calplanconfig",
        new QFilter[] {qFilter, selectMaterialFilter})) {
      removeNumbers.add("JSFA-SelectMaterial");
    }
    if (QueryServiceHelper.exists("mrp_calplanconfig",
        new QFilter[] {qFilter, cpsFilter})) {
      removeNumbers.add("JSFA-QT");
    }
    return removeNumbers;
  }

  /**
   * Public single-entity entry point. It clears the executed-entity set so this call's batch
   * always runs, then seeds with no excluded numbers. With isReload true every prepared number is
   * processed; with false only numbers not yet stored are.
   */
  public static synchronized void initData(long orgId, String entity, boolean isReload, String appId) {
    initializedEntity.clear();
    initData(orgId, entity, isReload, Collections.emptySet(), appId);
  }

  /**
   * Core seeding for one entity. It gets the prepared SQL per record number, drops excluded
   * numbers, selects which numbers to (re)insert, routes each through insertData, and finally runs
   * the collected shared-record SQL as one pass on the entity's own DB route.
   */
  private static void initData(long orgId, String entity, boolean isReload, Set<String> removeNumbers, String appId) {
    if (StringUtils.isBlank(entity)) {
      return;
    }
    // mrp_calplanconfig, mrp_businessplan and mrp_grossdemand_define get "7", which is treated as
    // private below; any other entity gets "5".
    String defaultctrlstrategy = getDefaultCtrlStrategy(entity);
    Map<String, Map<String, List<Object[]>>> initSql =
        InitDataConst.getSql(entity, orgId, defaultctrlstrategy, cellsdatas, xmls, appId);
    // Exclusions are applied before the empty check, so when every number is excluded nothing is
    // loaded or run.
    for (String num : removeNumbers) {
      initSql.remove(num);
    }
    if (initSql.isEmpty()) {
      return;
    }
    // The org and user are loaded once from cache and passed down to stamp private copies and
    // dependent seeding.
    DynamicObject org = BusinessDataServiceHelper.loadSingleFromCache(orgId, "bos_org");
    Long userId = RequestContext.get().getCurrUserId();
    DynamicObject user = BusinessDataServiceHelper.loadSingleFromCache(userId, "bos_user");
    Map<String, Map<String, List<Object[]>>> exeSqls = new HashMap<>(initSql.size());
    boolean isPrivate = StringUtils.equals(defaultctrlstrategy, "7");
    Map<String, Long> oldPrivateDataId = null;
    // On reload every number is processed. For private data, existing V1.0 record ids for this org
    // are fetched first so those records keep their ids.
    if (isReload) {
      if (isPrivate) {
        oldPrivateDataId = getPrivateOldData(entity, initSql.keySet(), orgId);
      }
      exeSqls.putAll(initSql);
    } else {
      // Without reload, a number is kept only when no record with it exists, and for private data
      // the check is limited to this org. For example, if JSFA-Orignal and JSFA-SP are prepared
      // and the org has JSFA-SP, only JSFA-Orignal goes on.
      for (Entry<String, Map<String, List<Object[]>>> entry : initSql.entrySet()) {
        QFilter qFilter = new QFilter(NUMBER, QCP.equals, entry.getKey());
        if (isPrivate) {
          qFilter.and(new QFilter("createorg", QCP.equals, orgId));
        }
        if (!QueryServiceHelper.exists(entity, new QFilter[] {qFilter})) {
          exeSqls.put(entry.getKey(), entry.getValue());
        }
      }
    }
    // Preset record ids come from InitDataConst; a number with no preset id gets 0.
    Map<String, Long> idMap = InitDataConst.getDataIds(entity);
    // Insertion order is kept so that statements run in the order they are first collected, and
    // parameter rows for identical SQL text are merged into one batch.
    Map<String, List<Object[]>> allSqls = new LinkedHashMap<>();
    for (Entry<String, Map<String, List<Object[]>>> entry : exeSqls.entrySet()) {
      Long id = idMap.getOrDefault(entry.getKey(), 0L);
      Long oldId = oldPrivateDataId != null ? oldPrivateDataId.get(entry.getKey()) : null;
      insertData(isPrivate, isReload, entity, id, entry.getKey(), entry.getValue(), org, user, oldId, false, allSqls, appId);
    }
    // Runs the collected batch only if no earlier step in this pass has marked the entity as
    // executed.
    executeSql(new DBRoute(getDbKey(entity)), allSqls, entity);
  }

  /**
   * Clears the base-data filter cache for the entity and org, then refreshes the entity's use
   * range for that single org.
   */
  private static void clearCache(String entity, Long useorgId) {
    BaseDataService baseDataService = new BaseDataService();
    baseDataService.clearBaseDataFilterCache(entity, useorgId);
    List<Long> orgIDList = new ArrayList<>(1);
    orgIDList.add(useorgId);
    BaseDataServiceHelper.refreshBaseDataUseRange(entity, orgIDList);
  }

  /**
   * Maps record number to id for this org's records with version V1.0. Numbers without such a
   * record are absent, so later lookups return null and a new id is generated. If several rows
   * share a number, the last one read wins.
   */
  private static Map<String, Long> getPrivateOldData(String entity, Set<String> nums, Long orgId) {
    // 私有数据
    Map<String, Long> oldPrivateDataId = new HashMap<>(nums.size());
    QFilter qFilter = new QFilter(NUMBER, QCP.in, nums);
    qFilter.and(new QFilter("createorg", QCP.equals, orgId));
    QFilter qFilterVersion = new QFilter("version", QCP.equals, "V1.0");
    try (DataSet dataSet =
        QueryServiceHelper.queryDataSet(algoKey, entity, "number,id", new QFilter[] {qFilter, qFilterVersion}, null);) {
      while (dataSet.hasNext()) {
        Row row = dataSet.next();
        oldPrivateDataId.put(row.getString(NUMBER), row.getLong("id"));
      }
    }
    return oldPrivateDataId;
  }

  /**
   * Routes one record. The private route is taken only when the entity is private and a record
   * with the preset id already exists; otherwise the shared route runs, even for a private entity.
   * The private route returns the id insertPrivateData produces. The shared route returns the
   * preset id unchanged and either runs its SQL now (execute true) or appends it to allSql.
   */
  private static Long insertData(boolean isPrivate, boolean isReload, String entity, Long id, String num,
      Map<String, List<Object[]>> sql, DynamicObject org, DynamicObject user, Long oldId, boolean execute, Map<String, List<Object[]>> allSql, String appId) {
    Long result = id;
    if (isPrivate && QueryServiceHelper.exists(entity, new QFilter[] {new QFilter("id", QCP.equals, id)})) {
      // 私有数据
      result = insertPrivateData(entity, id, num, org, user, oldId, isReload, appId);
    } else {
      // 共享数据
      if (insertSharedData(entity, id, org, user, isReload, appId)) {
        // With execute true the SQL runs immediately and allSql is not touched. That matters
        // because the only execute=true caller passes an immutable empty map.
        if (execute) {
          executeSql(new DBRoute(getDbKey(entity)), sql, entity, execute);
        } else {
          for (Entry<String, List<Object[]>> entry : sql.entrySet()) {
            // Parameter rows for the same statement text are appended, so each distinct statement
            // runs later as one batch.
            List<Object[]> list = allSql.computeIfAbsent(entry.getKey(), k -> new ArrayList<>(16));
            list.addAll(entry.getValue());
          }
        }
      }
    }
    return result;
  }

  /**
   * Returns false, so the caller skips the record's SQL, only when the call is not a reload and a
   * record with the preset id exists. Otherwise it seeds the dependent entity for four entities
   * and returns true. For example, mrp_calplanconfig seeds mrp_businessplan as private ("7"), and
   * mrp_businessplan seeds mrp_algoregister with "5". The dependent's SQL runs inside
   * loopInsertValue, before the parent's collected batch.
   */
  private static boolean insertSharedData(String entity, Long id, DynamicObject org, DynamicObject user, boolean isReload, String appId) {
    if (!isReload && QueryServiceHelper.exists(entity, new QFilter[] {new QFilter("id", QCP.equals, id)})) {
      return false;
    }
    switch (entity) {
        case "mrp_calplanconfig":
          loopInsertValue("mrp_businessplan", "7", org, user, isReload, appId);
          break;
        case "mrp_businessplan":
          loopInsertValue("mrp_algoregister", "5", org, user, isReload, appId);
          break;
        case "mrp_resourceregister_cf":
          loopInsertValue("mrp_billfieldtransfer", "5", org, user, isReload, appId);
          break;
        case "mpdm_manustrategy_group":
          loopInsertValue("mpdm_manustrategy", "5", org, user, isReload, appId);
          break;
      default:
          break;
    }
    return true;
  }

  /**
   * Deferred form: runs only if the entity has not yet run in this pass.
   */
  private static void executeSql(DBRoute dbRoute, Map<String, List<Object[]>> sql, String entity) {
      executeSql(dbRoute, sql, entity, false);
  }

  private static void executeSql(DBRoute dbRoute, Map<String, List<Object[]>> sql, String entity, boolean execute) {
    // An entity's batch runs only the first time it is seen since initializedEntity was last
    // cleared, so nested calls for the same entity inside one initMrpData pass or initData call do
    // not insert twice; execute=true bypasses this and always runs.
    if (initializedEntity.add(entity) || execute) {
      // Each key is one SQL statement and its value is the parameter rows; statements run in map
      // order, each as one batch.
      for (Entry<String, List<Object[]>> entry : sql.entrySet()) {
        DB.executeBatch(dbRoute, entry.getKey(), entry.getValue());
      }
    }
  }

  /**
   * Seeds every number getSql returns for a dependent entity under the given strategy, then runs
   * its collected batch once. A null org is treated as org id 0.
   */
  private static void loopInsertValue(String entity, String ctrl, DynamicObject org, DynamicObject user, boolean isReload, String appId) {
    Long orgId = org == null ? 0L : org.getLong("id");
    Map<String, Map<String, List<Object[]>>> bizSqls =
        InitDataConst.getSql(entity, orgId, ctrl, cellsdatas, xmls, appId);
    Map<String, Long> bizIds = InitDataConst.getDataIds(entity);
    // Only strategy "7" looks up existing private ids; otherwise an empty map makes every old-id
    // lookup return null.
    boolean isPrivate = StringUtils.equals("7", ctrl);
    Map<String, Long> oldPrivateDataId = null;
    if (isPrivate) {
      oldPrivateDataId = getPrivateOldData(entity, bizSqls.keySet(), orgId);
    } else {
      oldPrivateDataId = new HashMap<>(0);
    }
    Map<String, List<Object[]>> allSqls = new LinkedHashMap<>();
    for (Entry<String, Map<String, List<Object[]>>> entry : bizSqls.entrySet()) {
      insertData(isPrivate, isReload, entity, bizIds.get(entry.getKey()), entry.getKey(), entry.getValue(), org, user, oldPrivateDataId.get(entry.getKey()), false, allSqls, appId);
    }
    // Only the first call for this entity in a pass runs its batch; later calls only repeat the
    // private-record work done through insertData.
    executeSql(new DBRoute(getDbKey(entity)), allSqls, entity);
  }

  /**
   * Builds this org's private copy of a record from a Base64 snapshot and returns its id. It
   * returns 0 without any change when id is null or not positive, or when the entity is not one of
   * the three snapshot-backed entities.
   */
  private static Long insertPrivateData(String entity, Long id, String num, DynamicObject org, DynamicObject user, Long oldId, boolean isReload, String appId) {
    Long newId = 0L;
    if (id != null && id > 0) {
      Long orgId = org == null ? 0L : org.getLong("id");
      Long userId = user == null ? 0L : user.getLong("id");
      String base64 = "";
      // The snapshot line is selected by key inside a resource file; calc plans and business plans
      // pick the file by record number, so JSFA-SP and YWFA-SP both read /init-data1.
      switch (entity) {
          case "mrp_calplanconfig":
            base64 = getInitDataCache("calcPlanBase64Cache", getDataFileName4EntityNumber(num));
            break;
          case "mrp_businessplan":
            base64 = getInitDataCache(InitDataConst.isEn_US() ? "bizBase64Cache_en" : "bizBase64Cache",
                getDataFileName4EntityNumber(num));
            break;
          case "mrp_grossdemand_define":
            // Gross-demand definitions always read the same key from /init-data, whatever the
            // number.
            base64 = getInitDataCache("grossCache", "/init-data");
            break;
          default:
            return newId;
      }
      ORM orm = ORM.create();
      MainEntityType entityType = MetadataServiceHelper.getDataEntityType(entity);
      // Only the first deserialized object is used; it is cloned, and the clone is what gets
      // stamped and saved.
      Object[] deserialize = DynamicObjectSerializeUtil.deserialize(base64, entityType);
      DynamicObject newData =
          (DynamicObject) OrmUtils.clone(deserialize[0], entityType, true, true);
      boolean isSave = false;
      // An existing V1.0 record of this org keeps its id. Otherwise a fresh id is generated and
      // isSave forces the write below even when not reloading.
      if (oldId != null && oldId > 0) {
        newId = oldId;
      } else {
        newId = orm.genLongId(entityType);
        isSave = true;
      }
      // A calc plan first seeds its matching business plan and then links entry 0 to it. For
      // example, JSFA-SP maps to YWFA-SP, its id comes back from insertData, and the first entry's
      // bizplan is set to that record; an unknown number falls back to YWFA-Orignal.
      if (StringUtils.equalsIgnoreCase(entity, "mrp_calplanconfig")) {
        Map<String, Long> bizIds = InitDataConst.getDataIds("mrp_businessplan");
        Map<String, Map<String, List<Object[]>>> bizSqls = InitDataConst.getSql("mrp_businessplan", orgId, "7", cellsdatas, xmls, appId);
        String bizNum = getBizNum4CalcNum(num);
        Set<String> bizNums = new HashSet<>(1);
        bizNums.add(bizNum);
        Map<String, Long> oldPrivateDataId = getPrivateOldData("mrp_businessplan", bizNums, orgId);
        // execute true makes the business plan's SQL run now, bypassing initializedEntity, so that
        // on either route the business plan is written before loadSingle reads it.
        Long bizId = insertData(true, isReload, "mrp_businessplan", bizIds.get(bizNum), bizNum, bizSqls.get(bizNum), org, user, oldPrivateDataId.get(bizNum), true, Collections.emptyMap(), appId);
        newData.set("fieldtype", appId);
        DynamicObjectCollection entryentity = newData.getDynamicObjectCollection("entryentity");
        if (entryentity.size() > 0) {
          DynamicObject entry = entryentity.get(0);
          entry.set("bizplan", BusinessDataServiceHelper.loadSingle(bizId, "mrp_businessplan"));
          entry.set("bizplan_id", bizId);
        }
      } else if (StringUtils.equalsIgnoreCase(entity, "mrp_businessplan")) {
        // Business plans take appId as fieldtype and override xml_tag and cellsdata_tag only when
        // the maps hold a non-blank value for this number, which needs initLargeFile to have run.
        newData.set("fieldtype", appId);
        String xml = xmls.get(newData.getString(NUMBER));
        if (StringUtils.isNotBlank(xml)) {
          newData.set("xml_tag", xml);
        }
        String cellsdata = cellsdatas.get(newData.getString(NUMBER));
        if (StringUtils.isNotBlank(cellsdata)) {
          newData.set("cellsdata_tag", cellsdata);
        }
        // Algorithm registrations are seeded as non-private ("5"); their batch runs only on the
        // first such call in the pass.
        loopInsertValue("mrp_algoregister", "5", org, user, isReload, appId);
      }
      Date nowTime = new Date();
      // id and masterid both take the chosen id, both org fields take this org, and the strategy
      // is forced to "7" whatever the snapshot held.
      newData.set("masterid", newId);
      newData.set("id", newId);
      newData.set("createorg_id", orgId);
      newData.set("org_id", orgId);
      newData.set("org", org);
      newData.set("createorg", org);
      newData.set(CTRLSTRATEGY, "7");
      newData.set("creator_id", userId);
      newData.set("modifier_id", userId);
      newData.set(CREATOR, user);
      newData.set("modifier", user);
      newData.set(CREATETIME, nowTime);
      newData.set("modifytime", nowTime);
      // A write happens on reload or for a new id. Without reload and with an existing old id,
      // nothing is written and the old id is returned. The delete by id comes before the save so a
      // reused id replaces the stored record instead of colliding with it.
      if (isReload || isSave) {
        DeleteServiceHelper.delete(entity, new QFilter[] {new QFilter("id", QCP.equals, newId)});
        Object[] objs = SaveServiceHelper.save(new DynamicObject[] {newData});
        // When the save returns an entity, its id is taken as the result.
        if (objs.length > 0 && objs[0] instanceof DynamicObject) {
          newId = ((DynamicObject) objs[0]).getLong("id");
        }
      }
    }
    return newId;
  }

  /**
   * Case-insensitive mapping from calc-plan number to business plan number; any unmatched value,
   * including null, gives YWFA-Orignal.
   */
  private static String getBizNum4CalcNum(String calcNum) {
    if (StringUtils.equalsIgnoreCase("JSFA-Orignal", calcNum)) {
      return "YWFA-Orignal";
    } else if (StringUtils.equalsIgnoreCase("JSFA-SP", calcNum)) {
      return "YWFA-SP";
    } else if (StringUtils.equalsIgnoreCase("JSFA-SelectPlan", calcNum)) {
      return "YWFA-SelectPlan";
    } else if (StringUtils.equalsIgnoreCase("JSFA-SelectMaterial", calcNum)) {
      return "YWFA-SelectMaterial";
    } else if (StringUtils.equalsIgnoreCase("JSFA-QT", calcNum)) {
      return "YWFA-QT";
    } else {
      return "YWFA-Orignal";
    }
  }

  /**
   * Both the JSFA and YWFA forms of a number map to the same resource; an unmatched number falls
   * back to /init-data.
   */
  private static String getDataFileName4EntityNumber(String num) {
    if (StringUtils.equalsIgnoreCase(num, "JSFA-Orignal")
        || StringUtils.equalsIgnoreCase(num, "YWFA-Orignal")) {
      return "/init-data";
    } else if (StringUtils.equalsIgnoreCase(num, "JSFA-SP")
        || StringUtils.equalsIgnoreCase(num, "YWFA-SP")) {
      return "/init-data1";
    } else if (StringUtils.equalsIgnoreCase(num, "JSFA-SelectPlan")
        || StringUtils.equalsIgnoreCase(num, "YWFA-SelectPlan")) {
      return "/init-data2";
    } else if (StringUtils.equalsIgnoreCase(num, "JSFA-SelectMaterial")
        || StringUtils.equalsIgnoreCase(num, "YWFA-SelectMaterial")) {
      return "/init-data3";
    } else if (StringUtils.equalsIgnoreCase(num, "JSFA-QT")
        || StringUtils.equalsIgnoreCase(num, "YWFA-QT")) {
      return "/init-data4";
    }
    return "/init-data";
  }

  /**
   * Only these three entities are treated as private by initData; the strategy string is also
   * passed straight into InitDataConst.getSql.
   */
  private static String getDefaultCtrlStrategy(String entity) {
    String defaultctrlstrategy;
    switch (entity) {
      case "mrp_calplanconfig":
      case "mrp_businessplan":
      case "mrp_grossdemand_define":
        defaultctrlstrategy = "7";
        break;
      default:
        defaultctrlstrategy = "5";
        break;
    }
    return defaultctrlstrategy;
  }

  /**
   * Reads the DB route key from the entity's metadata, so each entity's SQL runs on its own route.
   */
  private static String getDbKey(String entity) {
    return ORM.create().getDataEntityType(entity).getDBRouteKey();
  }

  /**
   * Reads a classpath resource line by line and returns the line that follows the first line
   * exactly equal to key. For example, for lines [x, K, v] and key K it returns v. It returns null
   * when the key is absent or is the last line. On an IOException the error is logged and the
   * lines read so far are still searched. The reader uses the platform default charset.
   */
  private static String getInitDataCache(String key, String filePath) {
    InputStream in = MRPInitHelper.class.getResourceAsStream(filePath);
    List<String> strs = new ArrayList<>(6);
    try (BufferedReader reader = new BufferedReader(new InputStreamReader(in));) {
      String line;
      while ((line = reader.readLine()) != null) {
        strs.add(line);
      }
    } catch (IOException e) {
      log.error(e);
    }
    // The bound stops one short of the end so that i + 1 stays within the list.
    for (int i = 0; i < strs.size() - 1; i++) {
      if (StringUtils.equals(key, strs.get(i))) {
        return strs.get(i + 1);
      }
    }
    return null;
  }

  /**
   * Loads /<fileName>.xml, or /<fileName>_en.xml under en_US, parses it with dom4j and returns it
   * re-serialized by asXML. Any exception, including a parse failure, is logged and gives "". For
   * example, bizXml1 under en_US reads /bizXml1_en.xml.
   */
  private static String xmlToString(String fileName) {
    SAXReader saxReader = new SAXReader();
    String xmlString = "";
    try (
        InputStream input = MRPInitHelper.class.getResourceAsStream(
            InitDataConst.isEn_US() ? ("/" + fileName + "_en.xml") : ("/" + fileName + ".xml"));) {
      Document document = saxReader.read(input);
      xmlString = document.asXML();
    } catch (Exception e) {
      log.error(e);
      xmlString = "";
    }
    return xmlString;
  }
  
  /**
   * Replaces the org's exception setup. It deletes all group and definition rows for the org,
   * creates eight groups and 39 definitions, and after each save clears the base-data control
   * cache entry for that entity and org. Calling it again deletes and recreates everything.
   */
  public static void initException(Object createOrgId) {

      // 先删除系统默认配置
      DeleteServiceHelper.delete(MRP_EXCEPTIONGROUP,
          new QFilter[] {new QFilter(CREATEORG + ".id", QCP.equals, createOrgId)});
      DeleteServiceHelper.delete(MRP_DEFINITIONEXCEPTION,
          new QFilter[] {new QFilter(CREATEORG + ".id", QCP.equals, createOrgId)});

      // List order matters: group numbers are index + 1, and the definitions below pick their
      // group by array index. For example, groupEntities[2] gets number 3.
      List<String> groupList = new ArrayList<>();
      groupList.add(ResManager.loadKDString("过去日期开始", "MRPInitHelper_0", "mmc-mrp-business"));
      groupList.add(ResManager.loadKDString("过去日期结束", "MRPInitHelper_1", "mmc-mrp-business"));
      groupList.add(ResManager.loadKDString("BOM例外", "MRPInitHelper_2", "mmc-mrp-business"));
      groupList.add(ResManager.loadKDString("库存例外","MRPInitHelper_3","mmc-mrp-business"));
      groupList.add(ResManager.loadKDString("物料替代", "MRPInitHelper_4", "mmc-mrp-business"));
      groupList.add(ResManager.loadKDString("排程例外", "MRPInitHelper_5", "mmc-mrp-business"));
      groupList.add(ResManager.loadKDString("新创建计划", "MRPInitHelper_6", "mmc-mrp-business"));
      groupList.add(ResManager.loadKDString("数据例外","MRPInitHelper_7","mmc-mrp-business"));

      DynamicObject[] groupEntities = new DynamicObject[groupList.size()];

      for (int i = 0; i < groupList.size(); i++) {
          DynamicObject groupObj = BusinessDataServiceHelper.newDynamicObject(MRP_EXCEPTIONGROUP);
          // The number is set as an Integer: 1 to 8 in list order.
          groupObj.set(NUMBER, (i + 1));
          groupObj.set(NAME, groupList.get(i));
          groupObj.set(STATUS, "C");
          groupObj.set(ENABLE, "1");
          groupObj.set(CREATOR, RequestContext.get().getUserId());
          groupObj.set(CREATETIME, new Date());
          groupObj.set(CREATEORG, createOrgId);
          groupObj.set(CTRLSTRATEGY, "7");
          groupEntities[i] = groupObj;
      }

      // Groups are saved before any definition is built; each definition then references one of
      // these same group objects.
      SaveServiceHelper.save(groupEntities);
      final String type = BaseDataCtrlCacheMrg.getType4BaseDataFilter();
      // The cache key is the entity number followed by the org id: org 100 gives
      // "mrp_exceptiongroup100".
      String key = MRP_EXCEPTIONGROUP + createOrgId;
      BaseDataCtrlCacheMrg.clearCache(type, key);

      // The size 39 matches switch cases 0 to 38, so default is not reached. Adding a definition
      // means raising this size and adding a case; otherwise the row keeps only the common fields
      // set above.
      DynamicObject[] exceptionEntities = new DynamicObject[39];
      for (int i = 0; i < exceptionEntities.length; i++) {
          DynamicObject exceptionObj = BusinessDataServiceHelper.newDynamicObject(MRP_DEFINITIONEXCEPTION);
          exceptionObj.set(CREATEORG, createOrgId);
          exceptionObj.set(ISVISIBLE, "1");
          exceptionObj.set(STATUS, "C");
          exceptionObj.set(CREATOR, RequestContext.get().getUserId());
          exceptionObj.set(ENABLE, "1");
          exceptionObj.set(CREATETIME, new Date());
          exceptionObj.set(CTRLSTRATEGY, "7");
          // Every case sets exactly one of the three light flags to "1", sets isshow "1", and sets
          // priority to i + 1. Numbers follow the group: 10s for group index 0, 20s for 1, and so
          // on, while group index 7 holds 80 to 102.
          switch (i) {
              case 0:
                  // Cases 0 and 1 share the first group; their only differences are number, name
                  // and priority.
                  exceptionObj.set(GROUP, groupEntities[0]);
                  exceptionObj.set(NUMBER, "10");
                  exceptionObj.set(NAME, ResManager.loadKDString("新增计划开始日期在过去", "MRPInitHelper_8", "mmc-mrp-business"));
                  exceptionObj.set(ISREDLIGHT, "1");
                  exceptionObj.set(ISYELLOWLIGHT, "0");
                  exceptionObj.set(ISGREENLIGHT, "0");
                  exceptionObj.set(ISSHOW, "1");
                  exceptionObj.set(PRIORITY, 1);
                  break;
              case 1:
                  exceptionObj.set(GROUP, groupEntities[0]);
                  exceptionObj.set(NUMBER, "11");
                  exceptionObj.set(NAME, ResManager.loadKDString("过去的开始日期", "MRPInitHelper_9", "mmc-mrp-business"));
                  exceptionObj.set(ISREDLIGHT, "1");
                  exceptionObj.set(ISYELLOWLIGHT, "0");
                  exceptionObj.set(ISGREENLIGHT, "0");
                  exceptionObj.set(ISSHOW, "1");
                  exceptionObj.set(PRIORITY, 2);
                  break;
              case 2:
                  exceptionObj.set(GROUP, groupEntities[1]);
                  exceptionObj.set(NUMBER, "20");
                  exceptionObj.set(NAME, ResManager.loadKDString("新增计划结束日期在过去", "MRPInitHelper_10", "mmc-mrp-business"));
                  exceptionObj.set(ISREDLIGHT, "1");
                  exceptionObj.set(ISYELLOWLIGHT, "0");
                  exceptionObj.set(ISGREENLIGHT, "0");
                  exceptionObj.set(ISSHOW, "1");
                  exceptionObj.set(PRIORITY, 3);
                  break;
              case 3:
                  exceptionObj.set(GROUP, groupEntities[1]);
                  exceptionObj.set(NUMBER, "21");
                  exceptionObj.set(NAME, ResManager.loadKDString("过去的结束日期", "MRPInitHelper_11", "mmc-mrp-business"));
                  exceptionObj.set(ISREDLIGHT, "1");
                  exceptionObj.set(ISYELLOWLIGHT, "0");
                  exceptionObj.set(ISGREENLIGHT, "0");
                  exceptionObj.set(ISSHOW, "1");
                  exceptionObj.set(PRIORITY, 4);
                  break;
              case 4:
                  exceptionObj.set(GROUP, groupEntities[2]);
                  exceptionObj.set(NUMBER, "30");
                  exceptionObj.set(NAME, ResManager.loadKDString("不存在制造BOM", "MRPInitHelper_12", "mmc-mrp-business"));
                  exceptionObj.set(ISREDLIGHT, "1");
                  exceptionObj.set(ISYELLOWLIGHT, "0");
                  exceptionObj.set(ISGREENLIGHT, "0");
                  exceptionObj.set(ISSHOW, "1");
                  exceptionObj.set(PRIORITY, 5);
                  break;
              case 5:
                  exceptionObj.set(GROUP, groupEntities[2]);
                  exceptionObj.set(NUMBER, "31");
                  exceptionObj.set(NAME, ResManager.loadKDString("没有制造BOM被系统选定，检查BOM的当前时间是否有效", "MRPInitHelper_13", "mmc-mrp-business"));
                  exceptionObj.set(ISREDLIGHT, "1");
                  exceptionObj.set(ISYELLOWLIGHT, "0");
                  exceptionObj.set(ISGREENLIGHT, "0");
                  exceptionObj.set(ISSHOW, "1");
                  exceptionObj.set(PRIORITY, 6);
                  break;
              case 6:
                  // The stock group (index 3) holds three yellow-light definitions, numbers 40 to
                  // 42.
                  exceptionObj.set(GROUP, groupEntities[3]);
                  exceptionObj.set(NUMBER, "40");
                  exceptionObj.set(NAME, ResManager.loadKDString("超出最高库存量", "MRPInitHelper_14", "mmc-mrp-business"));
                  exceptionObj.set(ISREDLIGHT, "0");
                  exceptionObj.set(ISYELLOWLIGHT, "1");
                  exceptionObj.set(ISGREENLIGHT, "0");
                  exceptionObj.set(ISSHOW, "1");
                  exceptionObj.set(PRIORITY, 7);
                  break;
              case 7:
                  exceptionObj.set(GROUP, groupEntities[3]);
                  exceptionObj.set(NUMBER, "41");
                  exceptionObj.set(NAME, ResManager.loadKDString("低于安全库存", "MRPInitHelper_15", "mmc-mrp-business"));
                  exceptionObj.set(ISREDLIGHT, "0");
                  exceptionObj.set(ISYELLOWLIGHT, "1");
                  exceptionObj.set(ISGREENLIGHT, "0");
                  exceptionObj.set(ISSHOW, "1");
                  exceptionObj.set(PRIORITY, 8);
                  break;
              case 8:
                  exceptionObj.set(GROUP, groupEntities[3]);
                  exceptionObj.set(NUMBER, "42");
                  exceptionObj.set(NAME, ResManager.loadKDString("安全库存减少", "MRPInitHelper_16", "mmc-mrp-business"));
                  exceptionObj.set(ISREDLIGHT, "0");
                  exceptionObj.set(ISYELLOWLIGHT, "1");
                  exceptionObj.set(ISGREENLIGHT, "0");
                  exceptionObj.set(ISSHOW, "1");
                  exceptionObj.set(PRIORITY, 9);
                  break;
              case 9:
                  exceptionObj.set(GROUP, groupEntities[4]);
                  exceptionObj.set(NUMBER, "50");
                  exceptionObj.set(NAME, ResManager.loadKDString("中止物料部分被后续物料替代", "MRPInitHelper_17", "mmc-mrp-business"));
                  exceptionObj.set(ISREDLIGHT, "0");
                  exceptionObj.set(ISYELLOWLIGHT, "1");
                  exceptionObj.set(ISGREENLIGHT, "0");
                  exceptionObj.set(ISSHOW, "1");
                  exceptionObj.set(PRIORITY, 10);
                  break;
              case 10:
                  // Group index 5 holds five definitions, numbers 60 to 64; 63 is the only green
                  // one among them.
                  exceptionObj.set(GROUP, groupEntities[5]);
                  exceptionObj.set(NUMBER, "60");
                  exceptionObj.set(NAME, ResManager.loadKDString("建议提前", "MRPInitHelper_18", "mmc-mrp-business"));
                  exceptionObj.set(ISREDLIGHT, "0");
                  exceptionObj.set(ISYELLOWLIGHT, "1");
                  exceptionObj.set(ISGREENLIGHT, "0");
                  exceptionObj.set(ISSHOW, "1");
                  exceptionObj.set(PRIORITY, 11);
                  break;
              case 11:
                  exceptionObj.set(GROUP, groupEntities[5]);
                  exceptionObj.set(NUMBER, "61");
                  exceptionObj.set(NAME, ResManager.loadKDString("建议延后", "MRPInitHelper_19", "mmc-mrp-business"));
                  exceptionObj.set(ISREDLIGHT, "0");
                  exceptionObj.set(ISYELLOWLIGHT, "1");
                  exceptionObj.set(ISGREENLIGHT, "0");
                  exceptionObj.set(ISSHOW, "1");
                  exceptionObj.set(PRIORITY, 12);
                  break;
              case 12:
                  exceptionObj.set(GROUP, groupEntities[5]);
                  exceptionObj.set(NUMBER, "62");
                  exceptionObj.set(NAME, ResManager.loadKDString("建议取消", "MRPInitHelper_20", "mmc-mrp-business"));
                  exceptionObj.set(ISREDLIGHT, "0");
                  exceptionObj.set(ISYELLOWLIGHT, "1");
                  exceptionObj.set(ISGREENLIGHT, "0");
                  exceptionObj.set(ISSHOW, "1");
                  exceptionObj.set(PRIORITY, 13);
                  break;
              case 13:
                  exceptionObj.set(GROUP, groupEntities[5]);
                  exceptionObj.set(NUMBER, "63");
                  exceptionObj.set(NAME, ResManager.loadKDString("依计划排程", "MRPInitHelper_21", "mmc-mrp-business"));
                  exceptionObj.set(ISREDLIGHT, "0");
                  exceptionObj.set(ISYELLOWLIGHT, "0");
                  exceptionObj.set(ISGREENLIGHT, "1");
                  exceptionObj.set(ISSHOW, "1");
                  exceptionObj.set(PRIORITY, 14);
                  break;
              case 14:
                  exceptionObj.set(GROUP, groupEntities[5]);
                  exceptionObj.set(NUMBER, "64");
                  exceptionObj.set(NAME, ResManager.loadKDString("订单建议被修改", "MRPInitHelper_22", "mmc-mrp-business"));
                  exceptionObj.set(ISREDLIGHT, "0");
                  exceptionObj.set(ISYELLOWLIGHT, "1");
                  exceptionObj.set(ISGREENLIGHT, "0");
                  exceptionObj.set(ISSHOW, "1");
                  exceptionObj.set(PRIORITY, 15);
                  break;
              case 15:
                  // The name reuses resource key MRPInitHelper_6, the same key as the seventh
                  // group's name, so both show the same text.
                  exceptionObj.set(GROUP, groupEntities[6]);
                  exceptionObj.set(NUMBER, "70");
                  exceptionObj.set(NAME, ResManager.loadKDString("新创建计划", "MRPInitHelper_6", "mmc-mrp-business"));
                  exceptionObj.set(ISREDLIGHT, "0");
                  exceptionObj.set(ISYELLOWLIGHT, "0");
                  exceptionObj.set(ISGREENLIGHT, "1");
                  exceptionObj.set(ISSHOW, "1");
                  exceptionObj.set(PRIORITY, 16);
                  break;
              case 16:
                  // Group index 7 takes every remaining definition, cases 16 to 38, with numbers
                  // running from 80 to 102.
                  exceptionObj.set(GROUP, groupEntities[7]);
                  exceptionObj.set(NUMBER, "80");
                  exceptionObj.set(NAME, ResManager.loadKDString("供应组织为空，将供应组织设置为需求组织", "MRPInitHelper_23", "mmc-mrp-business"));
                  exceptionObj.set(ISREDLIGHT, "1");
                  exceptionObj.set(ISYELLOWLIGHT, "0");
                  exceptionObj.set(ISGREENLIGHT, "0");
                  exceptionObj.set(ISSHOW, "1");
                  exceptionObj.set(PRIORITY, 17);
                  break;
              case 17:
                  exceptionObj.set(GROUP, groupEntities[7]);
                  exceptionObj.set(NUMBER, "81");
                  exceptionObj.set(NAME, ResManager.loadKDString("需求组织不匹配异常", "MRPInitHelper_24", "mmc-mrp-business"));
                  exceptionObj.set(ISREDLIGHT, "1");
                  exceptionObj.set(ISYELLOWLIGHT, "0");
                  exceptionObj.set(ISGREENLIGHT, "0");
                  exceptionObj.set(ISSHOW, "1");
                  exceptionObj.set(PRIORITY, 18);
                  break;
              case 18:
                  exceptionObj.set(GROUP, groupEntities[7]);
                  exceptionObj.set(NUMBER, "82");
                  exceptionObj.set(NAME, ResManager.loadKDString("超出计算范围，仅产生协同计划订单供应", "MRPInitHelper_25", "mmc-mrp-business"));
                  exceptionObj.set(ISREDLIGHT, "0");
                  exceptionObj.set(ISYELLOWLIGHT, "1");
                  exceptionObj.set(ISGREENLIGHT, "0");
                  exceptionObj.set(ISSHOW, "1");
                  exceptionObj.set(PRIORITY, 19);
                  break;
              case 19:
                  exceptionObj.set(GROUP, groupEntities[7]);
                  exceptionObj.set(NUMBER, "83");
                  exceptionObj.set(NAME, ResManager.loadKDString("需求单据组织超出计算范围", "MRPInitHelper_26", "mmc-mrp-business"));
                  exceptionObj.set(ISREDLIGHT, "1");
                  exceptionObj.set(ISYELLOWLIGHT, "0");
                  exceptionObj.set(ISGREENLIGHT, "0");
                  exceptionObj.set(ISSHOW, "1");
                  exceptionObj.set(PRIORITY, 20);
                  break;
              case 20:
                  exceptionObj.set(GROUP, groupEntities[7]);
                  exceptionObj.set(NUMBER, "84");
                  exceptionObj.set(NAME, ResManager.loadKDString("需求时间超出计算范围", "MRPInitHelper_27", "mmc-mrp-business"));
                  exceptionObj.set(ISREDLIGHT, "0");
                  exceptionObj.set(ISYELLOWLIGHT, "1");
                  exceptionObj.set(ISGREENLIGHT, "0");
                  exceptionObj.set(ISSHOW, "1");
                  exceptionObj.set(PRIORITY, 21);
                  break;
              case 21:
                  exceptionObj.set(GROUP, groupEntities[7]);
                  exceptionObj.set(NUMBER, "85");
                  exceptionObj.set(NAME, ResManager.loadKDString("供应单据组织超出计算范围", "MRPInitHelper_28", "mmc-mrp-business"));
                  exceptionObj.set(ISREDLIGHT, "0");
                  exceptionObj.set(ISYELLOWLIGHT, "1");
                  exceptionObj.set(ISGREENLIGHT, "0");
                  exceptionObj.set(ISSHOW, "1");
                  exceptionObj.set(PRIORITY, 22);
                  break;
              case 22:
                  exceptionObj.set(GROUP, groupEntities[7]);
                  exceptionObj.set(NUMBER, "86");
                  exceptionObj.set(NAME, ResManager.loadKDString("供应时间超出计算范围", "MRPInitHelper_29", "mmc-mrp-business"));
                  exceptionObj.set(ISREDLIGHT, "0");
                  exceptionObj.set(ISYELLOWLIGHT, "1");
                  exceptionObj.set(ISGREENLIGHT, "0");
                  exceptionObj.set(ISSHOW, "1");
                  exceptionObj.set(PRIORITY, 23);
                  break;
              case 23:
                  exceptionObj.set(GROUP, groupEntities[7]);
                  exceptionObj.set(NUMBER, "87");
                  exceptionObj.set(NAME, ResManager.loadKDString("BOM已经失效", "MRPInitHelper_30", "mmc-mrp-business"));
                  exceptionObj.set(ISREDLIGHT, "0");
                  exceptionObj.set(ISYELLOWLIGHT, "1");
                  exceptionObj.set(ISGREENLIGHT, "0");
                  exceptionObj.set(ISSHOW, "1");
                  exceptionObj.set(PRIORITY, 24);
                  break;
              case 24:
                  exceptionObj.set(GROUP, groupEntities[7]);
                  exceptionObj.set(NUMBER, "88");
                  exceptionObj.set(NAME, ResManager.loadKDString("相关需求物料属性不存在", "MRPInitHelper_31", "mmc-mrp-business"));
                  exceptionObj.set(ISREDLIGHT, "0");
                  exceptionObj.set(ISYELLOWLIGHT, "1");
                  exceptionObj.set(ISGREENLIGHT, "0");
                  exceptionObj.set(ISSHOW, "1");
                  exceptionObj.set(PRIORITY, 25);
                  break;
              case 25:
                  exceptionObj.set(GROUP, groupEntities[7]);
                  exceptionObj.set(NUMBER, "89");
                  exceptionObj.set(NAME, ResManager.loadKDString("内协组织死循环", "MRPInitHelper_32", "mmc-mrp-business"));
                  exceptionObj.set(ISREDLIGHT, "0");
                  exceptionObj.set(ISYELLOWLIGHT, "1");
                  exceptionObj.set(ISGREENLIGHT, "0");
                  exceptionObj.set(ISSHOW, "1");
                  exceptionObj.set(PRIORITY, 26);
                  break;
              case 26:
                  exceptionObj.set(GROUP, groupEntities[7]);
                  exceptionObj.set(NUMBER, "90");
                  exceptionObj.set(NAME, ResManager.loadKDString("未找到物料计划信息", "MRPInitHelper_33", "mmc-mrp-business"));
                  exceptionObj.set(ISREDLIGHT, "0");
                  exceptionObj.set(ISYELLOWLIGHT, "1");
                  exceptionObj.set(ISGREENLIGHT, "0");
                  exceptionObj.set(ISSHOW, "1");
                  exceptionObj.set(PRIORITY, 27);
                  break;
              case 27:
                  exceptionObj.set(GROUP, groupEntities[7]);
                  exceptionObj.set(NUMBER, "91");
                  exceptionObj.set(NAME, ResManager.loadKDString("内协件需求组织不能等于供应组织", "MRPInitHelper_34", "mmc-mrp-business"));
                  exceptionObj.set(ISREDLIGHT, "0");
                  exceptionObj.set(ISYELLOWLIGHT, "1");
                  exceptionObj.set(ISGREENLIGHT, "0");
                  exceptionObj.set(ISSHOW, "1");
                  exceptionObj.set(PRIORITY, 28);
                  break;
              case 28:
                  exceptionObj.set(GROUP, groupEntities[7]);
                  exceptionObj.set(NUMBER, "92");
                  exceptionObj.set(NAME, ResManager.loadKDString("供应数据因为安全库存调整", "MRPInitHelper_35", "mmc-mrp-business"));
                  exceptionObj.set(ISREDLIGHT, "0");
                  exceptionObj.set(ISYELLOWLIGHT, "0");
                  exceptionObj.set(ISGREENLIGHT, "1");
                  exceptionObj.set(ISSHOW, "1");
                  exceptionObj.set(PRIORITY, 29);
                  break;
              case 29:
                  exceptionObj.set(GROUP, groupEntities[7]);
                  exceptionObj.set(NUMBER, "93");
                  exceptionObj.set(NAME, ResManager.loadKDString("未设置转换率的三品仓库物料", "MRPInitHelper_36", "mmc-mrp-business"));
                  exceptionObj.set(ISREDLIGHT, "0");
                  exceptionObj.set(ISYELLOWLIGHT, "0");
                  exceptionObj.set(ISGREENLIGHT, "1");
                  exceptionObj.set(ISSHOW, "1");
                  exceptionObj.set(PRIORITY, 30);
                  break;
              case 30:
                  exceptionObj.set(GROUP, groupEntities[7]);
                  exceptionObj.set(NUMBER, "94");
                  exceptionObj.set(NAME, ResManager.loadKDString("需求日期因为安全库存提前", "MRPInitHelper_37", "mmc-mrp-business"));
                  exceptionObj.set(ISREDLIGHT, "0");
                  exceptionObj.set(ISYELLOWLIGHT, "0");
                  exceptionObj.set(ISGREENLIGHT, "1");
                  exceptionObj.set(ISSHOW, "1");
                  exceptionObj.set(PRIORITY, 31);
                  break;
              case 31:
                  exceptionObj.set(GROUP, groupEntities[7]);
                  exceptionObj.set(NUMBER, "95");
                  exceptionObj.set(NAME, ResManager.loadKDString("未找到制造策略", "MRPInitHelper_38", "mmc-mrp-business"));
                  exceptionObj.set(ISREDLIGHT, "0");
                  exceptionObj.set(ISYELLOWLIGHT, "1");
                  exceptionObj.set(ISGREENLIGHT, "0");
                  exceptionObj.set(ISSHOW, "1");
                  exceptionObj.set(PRIORITY, 32);
                  break;
              case 32:
                  exceptionObj.set(GROUP, groupEntities[7]);
                  exceptionObj.set(NUMBER, "96");
                  exceptionObj.set(NAME, ResManager.loadKDString("未找到库存水位信息", "MRPInitHelper_39", "mmc-mrp-business"));
                  exceptionObj.set(ISREDLIGHT, "0");
                  exceptionObj.set(ISYELLOWLIGHT, "1");
                  exceptionObj.set(ISGREENLIGHT, "0");
                  exceptionObj.set(ISSHOW, "1");
                  exceptionObj.set(PRIORITY, 33);
                  break;
              case 33:
                  exceptionObj.set(GROUP, groupEntities[7]);
                  exceptionObj.set(NUMBER, "97");
                  exceptionObj.set(NAME, ResManager.loadKDString("计划方式超出计算范围", "MRPInitHelper_40", "mmc-mrp-business"));
                  exceptionObj.set(ISREDLIGHT, "0");
                  exceptionObj.set(ISYELLOWLIGHT, "1");
                  exceptionObj.set(ISGREENLIGHT, "0");
                  exceptionObj.set(ISSHOW, "1");
                  exceptionObj.set(PRIORITY, 34);
                  break;
              case 34:
                  exceptionObj.set(GROUP, groupEntities[7]);
                  exceptionObj.set(NUMBER, "98");
                  exceptionObj.set(NAME, ResManager.loadKDString("库存水位占用", "MRPInitHelper_41", "mmc-mrp-business"));
                  exceptionObj.set(ISREDLIGHT, "0");
                  exceptionObj.set(ISYELLOWLIGHT, "1");
                  exceptionObj.set(ISGREENLIGHT, "0");
                  exceptionObj.set(ISSHOW, "1");
                  exceptionObj.set(PRIORITY, 35);
                  break;
              case 35:
                  exceptionObj.set(GROUP, groupEntities[7]);
                  exceptionObj.set(NUMBER, "99");
                  exceptionObj.set(NAME, ResManager.loadKDString("整单调整策略，不调整的供应富余量", "MRPInitHelper_42", "mmc-mrp-business"));
                  exceptionObj.set(ISREDLIGHT, "0");
                  exceptionObj.set(ISYELLOWLIGHT, "0");
                  exceptionObj.set(ISGREENLIGHT, "1");
                  exceptionObj.set(ISSHOW, "1");
                  exceptionObj.set(PRIORITY, 36);
                  break;
              case 36:
                  exceptionObj.set(GROUP, groupEntities[7]);
                  // The numbering passes two digits from here on: 100, 101 and 102.
                  exceptionObj.set(NUMBER, "100");
                  exceptionObj.set(NAME, ResManager.loadKDString("需求被计算范围外供应占用", "MRPInitHelper_43", "mmc-mrp-business"));
                  exceptionObj.set(ISREDLIGHT, "0");
                  exceptionObj.set(ISYELLOWLIGHT, "0");
                  exceptionObj.set(ISGREENLIGHT, "1");
                  exceptionObj.set(ISSHOW, "1");
                  exceptionObj.set(PRIORITY, 37);
                  break;
              case 37:
                  exceptionObj.set(GROUP, groupEntities[7]);
                  exceptionObj.set(NUMBER, "101");
                  exceptionObj.set(NAME, ResManager.loadKDString("仓库超出计算范围", "MRPInitHelper_44", "mmc-mrp-business"));
                  exceptionObj.set(ISREDLIGHT, "1");
                  exceptionObj.set(ISYELLOWLIGHT, "0");
                  exceptionObj.set(ISGREENLIGHT, "0");
                  exceptionObj.set(ISSHOW, "1");
                  exceptionObj.set(PRIORITY, 38);
                  break;
              case 38:
                  exceptionObj.set(GROUP, groupEntities[7]);
                  exceptionObj.set(NUMBER, "102");
                  exceptionObj.set(NAME, ResManager.loadKDString("计划范围超出计算范围", "MRPInitHelper_45", "mmc-mrp-business"));
                  exceptionObj.set(ISREDLIGHT, "1");
                  exceptionObj.set(ISYELLOWLIGHT, "0");
                  exceptionObj.set(ISGREENLIGHT, "0");
                  exceptionObj.set(ISSHOW, "1");
                  exceptionObj.set(PRIORITY, 39);
                  break;
              default:
                  break;
          }
          exceptionEntities[i] = exceptionObj;
      }

      // All 39 definitions are saved in one call; the definitions' cache key, built the same way
      // as the group key, is cleared afterwards.
      SaveServiceHelper.save(exceptionEntities);
      key = MRP_DEFINITIONEXCEPTION + createOrgId;
      BaseDataCtrlCacheMrg.clearCache(type, key);
  }
}
