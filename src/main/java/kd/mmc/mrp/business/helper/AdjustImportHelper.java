/*
 * Imports rows of an adjustment-suggestion sheet against one planning calculation log. A row with
 * an entryseq edits an existing suggestion taken from adjustMap; a row without one creates a new
 * mrp_adjustsuggest built from an open purchase order line. importData first runs three batch
 * lookups: order lines keyed "billno-lineno", material plan records keyed by material master id,
 * and users keyed by number. It then sends each row to updateDynamicObject or addDynamicObject,
 * which record one message per rowNo in either errMsgMap or successMsgMap. Valid objects are saved
 * in two batches at the end, edits before inserts.
 */
package kd.mmc.mrp.business.helper;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.param.AppParam;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.parameter.SystemParamServiceHelper;
import kd.mmc.mrp.business.vo.MaterialPlanVo;
import kd.mmc.mrp.business.vo.PurchaseOrderVo;
import kd.mmc.mrp.common.enums.MaterialAttrEnum;

public class AdjustImportHelper {
	/**
	 * Shared ORM instance, used only to create new mrp_adjustsuggest objects and generate their
	 * ids.
	 */
	private static ORM orm = ORM.create();

	private AdjustImportHelper() {

	}

	/**
	 * Returns a map with exactly two entries, "errMsgMap" and "successMsgMap", each keyed by the
	 * row's rowNo. adjustMap is keyed by entryseq, unReleaseMap by "billno-lineno", and paramsMap
	 * must hold a "count" entry that is unboxed to an int for each row being inserted. For an
	 * empty list both message maps come back empty and nothing is queried or saved.
	 */
	public static Map<String, Map<String, String>> importData(final List<Map<String, String>> dataList,
			DynamicObject calculateLog, Map<String, Integer> paramsMap, Map<String, DynamicObject> adjustMap,
			Map<String, DynamicObject> unReleaseMap) {
		Map<String, Map<String, String>> msgMap = new HashMap<>(2);
		Map<String, String> errMsgMap = new HashMap<>(dataList.size());
		Map<String, String> successMsgMap = new HashMap<>(dataList.size());
		msgMap.put("errMsgMap", errMsgMap);
		msgMap.put("successMsgMap", successMsgMap);
		if (dataList.isEmpty()) {
			return msgMap;
		}
		List<DynamicObject> updateObjs = new ArrayList<>(dataList.size());
		List<DynamicObject> newObjs = new ArrayList<>(dataList.size());
		// The order lines must be loaded first because getPlanner collects its material ids from
		// them.
		Map<String, PurchaseOrderVo> purOrderMap = getPurOrder(dataList, calculateLog);
		Map<Long, MaterialPlanVo> plannerMap = getPlanner(purOrderMap, calculateLog);
		Map<String, Long> operatorMap = getOperatorMap(dataList);
		// Read once so that every row inserted in this call shares the same createtime and
		// creator.
		Date currentTime = new Date();
		long userId = RequestContext.get().getCurrUserId();
		for (Map<String, String> data : dataList) {
			String billId = data.get("entryseq");
			if (!StringUtils.isEmpty(billId)) {
				updateDynamicObject(updateObjs, adjustMap, data, errMsgMap, successMsgMap, operatorMap, calculateLog);
			} else {
				addDynamicObject(newObjs, data, errMsgMap, successMsgMap, calculateLog, purOrderMap, plannerMap,
						paramsMap, unReleaseMap, operatorMap, currentTime, userId);
			}
		}
		// Each save is skipped when its list is empty; rows that failed validation never reach
		// either list.
		executeBatchUpdate(updateObjs);
		executeBatchSave(newObjs);
		return msgMap;

	}

	/**
	 * 获取采购订单信息
	 */
	private static Map<String, PurchaseOrderVo> getPurOrder(List<Map<String, String>> dataList,
			DynamicObject calculateLog) {
		// Builds PurchaseOrderVo objects keyed "billno-seq", for example "B1-2". The query selects
		// every open line of each requested bill, so lines not named in the input are loaded as
		// well and are simply never looked up.
		Map<String, PurchaseOrderVo> purchaseMap = new HashMap<>();
		Set<String> duplicateSet = new HashSet<>(dataList.size());
		Set<String> billSet = getBillSet(dataList, duplicateSet);
		long createorg = calculateLog.getLong("createorg");
		// The app parameter is loaded for the log's creating org. "fieldtag" names the order field
		// read as the original date and defaults to billentry.deliverdate; "fieldname" is the
		// label stored in adjustdatetype and shown in the empty-date error.
		AppParam appParam = new AppParam("0MBBBZ1L5IAW", createorg);
		Map<String, Object> mrpParam = SystemParamServiceHelper.loadAppParameterFromCache(appParam);
		String adjustResource = "billentry.deliverdate";
		if (mrpParam.get("fieldtag") != null) {
			adjustResource = (String) mrpParam.get("fieldtag");
		}
		String adjustResourceName = ResManager.loadKDString("物料明细.交货日期", "AdjustImportHelper_0", "mmc-mrp-business",
				new Object[0]);
		if (mrpParam.get("fieldname") != null) {
			adjustResourceName = (String) mrpParam.get("fieldname");
		}
		StringBuilder fields = new StringBuilder(
				"id, billno, operator, supplier, billentry.id, billentry.seq seq, billentry.material.masterid, org, "
						+ "billentry.material.masterid.baseunit baseunit, billentry.baseqty qty, "
						+ "billentry.receivebaseqty receivebaseqty, billentry.auxpty auxpty, billentry.returnbaseqty returnbaseqty, billentry.configuredcode configuredcode, billentry.tracknumber tracknumber, billentry.project project ");
		// The configurable date field is appended to the select list under its own name, and
		// genpurchaseOrderVo reads it back under that same name.
		fields.append(',').append(adjustResource);
		DataSet dataSet = QueryServiceHelper.queryDataSet("AdjustImportHelper", "pm_purorderbill", fields.toString(),
				getPurOrderQFilters(billSet), null);
		try {
			for (Row row : dataSet) {
				PurchaseOrderVo purchaseOrderVo = genpurchaseOrderVo(row, adjustResource);
				purchaseOrderVo.setAdjustResourceName(adjustResourceName);
				StringBuilder key = new StringBuilder();
				key.append(purchaseOrderVo.getBillNo()).append('-').append(purchaseOrderVo.getLineNo());
				// Every order line whose key occurs more than once in the input is flagged, so
				// addDynamicObject rejects all of those rows, not only the repeats.
				if (duplicateSet.contains(key.toString())) {
					purchaseOrderVo.setDuplicate(true);
				}
				purchaseMap.put(key.toString(), purchaseOrderVo);
			}
		} finally {
			if (dataSet != null) {
				dataSet.close();
			}
		}
		return purchaseMap;
	}

	/**
	 * 取计划员的值
	 */
	private static Map<String, Long> getOperatorMap(List<Map<String, String>> dataList) {
		// Maps user numbers taken from the rows' "schduler" values to bos_user ids. A number with
		// no matching user is left out, so callers report it as an unknown planner.
		Map<String, Long> operatorMap = new HashMap<>();
		Set<String> operatorSet = new HashSet<>(dataList.size());
		for (Map<String, String> data : dataList) {
			String operatorNum = data.get("schduler");
			operatorSet.add(operatorNum);
		}
		QFilter numFilter = new QFilter("number", "in", operatorSet);
		DataSet dataSet = QueryServiceHelper.queryDataSet("AdjustImportHelper", "bos_user", "id, number",
				new QFilter[] { numFilter }, null);
		try {
			while (dataSet.hasNext()) {
				Row row = dataSet.next();
				long operatorId = row.getLong("id");
				// A user without a number is stored under the empty string.
				String number = row.getString("number") == null ? "" : row.getString("number");
				// When several users share a number, the first row returned keeps the entry.
				if (operatorMap.get(number) == null) {
					operatorMap.put(number, operatorId);
				}
			}
		} finally {
			if (dataSet != null) {
				dataSet.close();
			}
		}
		return operatorMap;
	}

	/**
	 * 取物料的计划员
	 */
	private static Map<Long, MaterialPlanVo> getPlanner(Map<String, PurchaseOrderVo> purOrderMap,
			DynamicObject calculateLog) {
		// Chooses one mpdm_materialplan record per material master id. A record whose createorg
		// equals the log's createorg always wins, and a later record from that org replaces an
		// earlier one. Otherwise, among records whose ctrlstrategy is "5", the one with the
		// highest id wins. Example for one material: ids 7 and 9 from other orgs, both "5", give
		// 9; if id 8 from the log's org is also returned, 8 is chosen whatever the row order.
		// Records from other orgs with any other ctrlstrategy are ignored.
		Map<Long, MaterialPlanVo> plannerMap = new HashMap<>();
		Map<Long, MaterialPlanVo> mustMaterialMap = new HashMap<>();
		Set<Long> materialIds = new HashSet<>(purOrderMap.size());
		for (Map.Entry<String, PurchaseOrderVo> entry : purOrderMap.entrySet()) {
			PurchaseOrderVo purchaseOrderVo = entry.getValue();
			materialIds.add(purchaseOrderVo.getMaterialId());
		}
		long createorg = calculateLog.getLong("createorg");
		QFilter qFilter = new QFilter("masterid", "in", materialIds);
		DataSet dataSet = QueryServiceHelper.queryDataSet("AdjustImportHeleper", "mpdm_materialplan",
				"id, masterid, operator, materialattr, createorg, ctrlstrategy", new QFilter[] { qFilter }, null);
		try {
			for (Row row : dataSet) {
				MaterialPlanVo material = new MaterialPlanVo();
				material.setId(row.getLong("id"));
				// A missing operator or createorg defaults to 0.
				Long operator = 0L;
				if (row.get("operator") != null) {
					operator = row.getLong("operator");
				}
				Long createOrg = 0L;
				if (row.get("createorg") != null) {
					createOrg = row.getLong("createorg");
				}
				material.setOperator(operator);
				String materialAttr = "";
				if (row.get("materialattr") != null) {
					materialAttr = row.getString("materialattr");
				}
				material.setMaterialAttr(materialAttr);
				long masterid = row.getLong("masterid");
				String ctrlStrategy = "";
				if (row.get("ctrlstrategy") != null) {
					ctrlStrategy = row.getString("ctrlstrategy");
				}
				// Long is unboxed here, so the org ids are compared by value.
				if (createOrg == createorg) {
					plannerMap.put(masterid, material);
					mustMaterialMap.put(masterid, material);
				} else if (mustMaterialMap.get(masterid) == null && plannerMap.get(masterid) == null
						&& "5".equals(ctrlStrategy)) {
					plannerMap.put(masterid, material);
				} else if (mustMaterialMap.get(masterid) == null && plannerMap.get(masterid) != null
						&& "5".equals(ctrlStrategy)) {
					MaterialPlanVo currentMaterial = plannerMap.get(masterid);
					if (currentMaterial.getId() < row.getLong("id")) {
						plannerMap.put(masterid, material);
					}
				}
			}
		} finally {
			if (dataSet != null) {
				dataSet.close();
			}
		}
		return plannerMap;
	}

	/**
	 * 取采购订单
	 */
	private static Set<String> getBillSet(List<Map<String, String>> dataList, Set<String> duplicateSet) {
		// Returns the bill numbers to query. Only new rows are included, meaning an empty
		// entryseq, a bill type equal to the localized purchase-order label, and non-empty bill
		// and line numbers. duplicateSet is filled from every row, including edit rows. For
		// example, two rows with bill "B1" and line "2" put "B1-2" into it once.
		Set<String> billSet = new HashSet<>(dataList.size());
		Set<String> lineSet = new HashSet<>(dataList.size());
		for (Map<String, String> data : dataList) {
			String billType = data.get("billtype");
			String billId = data.get("entryseq");
			String billNo = data.get("billno");
			String lineNo = data.get("lineno");
			StringBuilder bill = new StringBuilder();
			bill.append(billNo).append('-').append(lineNo);
			if (lineSet.contains(bill.toString())) {
				duplicateSet.add(bill.toString());
			} else {
				lineSet.add(bill.toString());
			}
			if (StringUtils.isEmpty(billId)
					&& ResManager.loadKDString("采购订单", "AdjustImportHelper_1", "mmc-mrp-business", new Object[0])
							.equals(billType)
					&& StringUtils.isNotEmpty(billNo) && StringUtils.isNotEmpty(lineNo)) {
				billSet.add(billNo);
			}
		}
		return billSet;
	}

	/**
	 * Matches purchase orders by fixed header status codes (billstatus 'C', closestatus 'A'),
	 * fixed entry status codes (rowclosestatus and rowterminatestatus 'A'), and bill number in
	 * billSet. The entry conditions decide which lines of each bill come back.
	 */
	public static QFilter[] getPurOrderQFilters(Set<String> billSet) {
		QFilter billStatusFilter = new QFilter("billstatus", "=", 'C');
		QFilter closeStatusFilter = new QFilter("closestatus", "=", 'A');
		QFilter entryCloseStatusFilter = new QFilter("billentry.rowclosestatus", "=", 'A');
		QFilter entryTeminateStatusFilter = new QFilter("billentry.rowterminatestatus", "=", 'A');
		QFilter idFilter = new QFilter("billno", "in", billSet);
		return new QFilter[] { billStatusFilter, closeStatusFilter, entryCloseStatusFilter, entryTeminateStatusFilter,
				idFilter };
	}

	/**
	 * Copies one query row into a PurchaseOrderVo. Missing text fields become "" and missing ids
	 * become 0, while the original date stays null so that addDynamicObject can report it.
	 */
	private static PurchaseOrderVo genpurchaseOrderVo(Row row, String adjustResource) {
		PurchaseOrderVo purchaseOrderVo = new PurchaseOrderVo();
		String billno = "";
		if (row.get("billno") != null) {
			billno = row.getString("billno");
		}
		purchaseOrderVo.setBillNo(billno);
		String lineNo = "";
		if (row.get("seq") != null) {
			lineNo = row.getString("seq");
		}
		purchaseOrderVo.setLineNo(lineNo);
		Long materialID = 0L;
		if (row.get("billentry.material.masterid") != null) {
			materialID = row.getLong("billentry.material.masterid");
		}
		purchaseOrderVo.setMaterialId(materialID);
		Long operator = 0L;
		if (row.get("operator") != null) {
			operator = row.getLong("operator");
		}
		purchaseOrderVo.setPurchaser(operator);
		Long supplier = 0L;
		if (row.get("supplier") != null) {
			supplier = row.getLong("supplier");
		}
		purchaseOrderVo.setSupplier(supplier);
		Long org = 0L;
		if (row.get("org") != null) {
			org = row.getLong("org");
		}
		purchaseOrderVo.setOrg(org);
		Date originDate = null;
		if (row.get(adjustResource) != null) {
			originDate = row.getDate(adjustResource);
		}
		purchaseOrderVo.setOriginDate(originDate);
		Long baseUnit = 0L;
		if (row.get("baseunit") != null) {
			baseUnit = row.getLong("baseunit");
		}
		purchaseOrderVo.setBaseunit(baseUnit);
		BigDecimal qty = BigDecimal.ZERO;
		if (row.get("qty") != null) {
			qty = row.getBigDecimal("qty");
		}
		BigDecimal receiveQty = BigDecimal.ZERO;
		if (row.get("receivebaseqty") != null) {
			receiveQty = row.getBigDecimal("receivebaseqty");
		}
		BigDecimal returnQty = BigDecimal.ZERO;
		if (row.get("returnbaseqty") != null) {
			returnQty = row.getBigDecimal("returnbaseqty");
		}
		// The open quantity is ordered minus received plus returned, floored at zero. Example: 100
		// - 80 + 5 gives 25; 100 - 110 + 0 gives -10, which is stored as 0.
		if (qty.subtract(receiveQty).add(returnQty).compareTo(BigDecimal.ZERO) > 0) {
			purchaseOrderVo.setQty(qty.subtract(receiveQty).add(returnQty));
		} else {
			purchaseOrderVo.setQty(BigDecimal.ZERO);
		}
		String billId = "";
		if (row.get("id") != null) {
			billId = row.getString("id");
		}
		purchaseOrderVo.setBillId(billId);
		String billEntryId = "";
		if (row.get("billentry.id") != null) {
			billEntryId = row.getString("billentry.id");
		}
		purchaseOrderVo.setBillEntryId(billEntryId);
		Long tracknumber = 0L;
		if (row.get("tracknumber") != null) {
			tracknumber = row.getLong("tracknumber");
		}
		purchaseOrderVo.setTracknumber(tracknumber);
		Long configuredcode = 0L;
		if (row.get("configuredcode") != null) {
			configuredcode = row.getLong("configuredcode");
		}
		purchaseOrderVo.setConfiguredcode(configuredcode);
		Long project = 0L;
		if (row.get("project") != null) {
			project = row.getLong("project");
		}
		purchaseOrderVo.setProject(project);
		long auxpty = 0L;
		if (row.get("auxpty") != null) {
			auxpty = row.getLong("auxpty");
		}
		purchaseOrderVo.setAuxpty(auxpty);
		// Always starts as false; getPurOrder sets the flag afterwards from duplicateSet.
		purchaseOrderVo.setDuplicate(false);
		return purchaseOrderVo;
	}

	/**
	 * 批量更新
	 */
	private static void executeBatchUpdate(List<DynamicObject> updateObjs) {
		// Saves all edited suggestions in one call, and makes no call when the list is empty.
		if (!updateObjs.isEmpty()) {
			DynamicObject[] update = updateObjs.toArray(new DynamicObject[updateObjs.size()]);
			SaveServiceHelper.save(update);
		}
	}

	/**
	 * 批量保存
	 */
	private static void executeBatchSave(List<DynamicObject> newObjs) {
		// Saves all new suggestions in one call, after the edits have been saved.
		if (!newObjs.isEmpty()) {
			DynamicObject[] newObj = newObjs.toArray(new DynamicObject[newObjs.size()]);
			SaveServiceHelper.save(newObj);
		}
	}

	/**
	 * Checks the row in a fixed order and stops at the first failure with a single error. The plan
	 * number must be present and equal to the log's number, the bill type must be the
	 * purchase-order label, bill and line numbers must be set, the line must be among the open
	 * order lines, the key must not repeat in the input, and no unreleased suggestion may already
	 * exist for it. The object is built next and can still be dropped for an unknown planner, a
	 * missing original date or a bad adjust date. It joins newObjs only at the very end.
	 */
	public static void addDynamicObject(List<DynamicObject> newObjs, Map<String, String> data,
			Map<String, String> errMsgMap, Map<String, String> successMsgMap, DynamicObject calculateLog,
			Map<String, PurchaseOrderVo> purOrderMap, Map<Long, MaterialPlanVo> plannerMap,
			Map<String, Integer> paramsMap, Map<String, DynamicObject> unReleaseMap, Map<String, Long> operatorMap,
			Date currentTime, long userId) {
		String billType = data.get("billtype");
		String rowIndex = data.get("rowNo");
		String billNo = data.get("billno");
		String lineNo = data.get("lineno");
		String planNum = data.get("plannum");
		String adjustReason = data.get("adjustcause");
		String operatorNum = data.get("schduler");
		// count numbers the new entryseq values. It grows only on success, so the inserted rows
		// get consecutive numbers.
		int count = paramsMap.get("count");
		if (StringUtils.isEmpty(planNum)) {
			addNewErrorMsg(errMsgMap, rowIndex,
					ResManager.loadKDString("计划运算号不能为空，新增引入失败。", "AdjustImportHelper_2", "mmc-mrp-business", new Object[0]));
			return;
		}
		if (!planNum.equals(calculateLog.getString("number"))) {
			addNewErrorMsg(errMsgMap, rowIndex,
					ResManager.loadKDString("此数据的计划运算号不为调整建议报表过滤条件上的计划运算号。", "AdjustImportHelper_3",
							"mmc-mrp-business", new Object[0]));
			return;
		}
		if (!ResManager.loadKDString("采购订单", "AdjustImportHelper_1", "mmc-mrp-business", new Object[0])
				.equals(billType)) {
			addNewErrorMsg(errMsgMap, rowIndex,
					ResManager.loadKDString("单据类型不为采购订单，新增引入失败。", "AdjustImportHelper_4", "mmc-mrp-business",
							new Object[0]));
			return;
		}
		if (StringUtils.isEmpty(billNo)) {
			addNewErrorMsg(errMsgMap, rowIndex,
					ResManager.loadKDString("单据编号不能为空，新增引入失败。", "AdjustImportHelper_5", "mmc-mrp-business",
							new Object[0]));
			return;
		}
		if (StringUtils.isEmpty(lineNo)) {
			addNewErrorMsg(errMsgMap, rowIndex,
					ResManager.loadKDString("单据行号不能为空，新增引入失败。", "AdjustImportHelper_6", "mmc-mrp-business",
							new Object[0]));
			return;
		}
		StringBuilder key = new StringBuilder();
		key.append(billNo).append('-').append(lineNo);
		if (purOrderMap.get(key.toString()) == null) {
			StringBuilder errorMessage = new StringBuilder();
			errorMessage.append(ResManager.loadKDString("不存在单据编号为", "AdjustImportHelper_7", "mmc-mrp-business",
					new Object[0])).append(billNo)
					.append(ResManager.loadKDString(",行号为", "AdjustImportHelper_8", "mmc-mrp-business", new Object[0]))
					.append(lineNo)
					.append(ResManager.loadKDString(
							"且单据状态=已审核且关闭状态=正常且行终止状态=正常且行关闭状态=正常。", "AdjustImportHelper_9",
							"mmc-mrp-business", new Object[0]));
			addNewErrorMsg(errMsgMap, rowIndex, errorMessage.toString());
			return;
		}
		PurchaseOrderVo purchaseOrderVo = purOrderMap.get(key.toString());
		if (purchaseOrderVo.isDuplicate()) {
			addNewErrorMsg(errMsgMap, rowIndex,
					ResManager.loadKDString("EXCEL中存在有该采购订单编号，行号重复的数据。", "AdjustImportHelper_10",
							"mmc-mrp-business", new Object[0]));
			return;
		}
		// 如果在已有的状态中存在未释放的调整数据，则提示数据未释放
		if (unReleaseMap.get(key.toString()) != null) {
			addNewErrorMsg(errMsgMap, rowIndex,
					ResManager.loadKDString("最新的计划运算号中已经存在有该条未释放的采购订单数据存在。", "AdjustImportHelper_11",
							"mmc-mrp-business", new Object[0]));
			return;
		}
		DynamicObject newObj = orm.newDynamicObject("mrp_adjustsuggest");
		newObj.set("id", orm.genLongId("mrp_adjustsuggest"));
		StringBuilder entrySeq = new StringBuilder(planNum);
		// With plan number "P1" and count 12 this gives "P1-12", and 13 is written back to
		// paramsMap at the end.
		entrySeq.append('-').append(count);
		newObj.set("entryseq", entrySeq.toString());

		// The plan is stored by the log's id, although the check above compares the log's number.
		newObj.set("plannum", calculateLog.getLong("id"));
		newObj.set("supplyorg", purchaseOrderVo.getOrg());
		newObj.set("supplier", purchaseOrderVo.getSupplier());
		newObj.set("purchaser", purchaseOrderVo.getPurchaser());
		Long materialId = purchaseOrderVo.getMaterialId();
		newObj.set("materiel", materialId);
		long auxpty = 0L;
		if (purchaseOrderVo.getAuxpty() != null) {
			auxpty = purchaseOrderVo.getAuxpty();
		}
		newObj.set("auxprop", auxpty);

		newObj.set("baseunit", purchaseOrderVo.getBaseunit());
		// A known number stores the user's id, and an empty string stores 0. Any other value,
		// including a missing one, rejects the row as an unknown planner.
		if (StringUtils.isNotEmpty(operatorNum) && operatorMap.get(operatorNum) != null) {
			newObj.set("schduler", operatorMap.get(operatorNum));
		} else if (!"".equals(operatorNum)) {
			StringBuilder operatorError = new StringBuilder(ResManager.loadKDString("工号为", "AdjustImportHelper_12",
					"mmc-mrp-business", new Object[0]));
			operatorError.append(operatorNum).append(
					ResManager.loadKDString("的计划员不存在。", "AdjustImportHelper_13", "mmc-mrp-business", new Object[0]));
			addNewErrorMsg(errMsgMap, rowIndex, operatorError.toString());
			return;
		} else {
			newObj.set("schduler", 0L);
		}
		// New suggestions always get strategy 'A', the purchased-part material attribute and the
		// pm_purorderbill bill type, whatever the row's text says.
		newObj.set("adjuststrategy", 'A');
		newObj.set("materialattr", MaterialAttrEnum.PURCHASEDPART.getValue());

		// 默认为采购订单
		newObj.set("billtype", "pm_purorderbill");
		newObj.set("adjustcause", adjustReason);
		newObj.set("billno", billNo);
		newObj.set("lineno", lineNo);
		// Uses the open quantity computed in genpurchaseOrderVo.
		newObj.set("qty", purchaseOrderVo.getQty());
		if (purchaseOrderVo.getOriginDate() == null) {
			StringBuilder dateError = new StringBuilder();
			dateError
					.append(ResManager.loadKDString("采购订单编码为", "AdjustImportHelper_14", "mmc-mrp-business", new Object[0]))
					.append(billNo)
					.append(ResManager.loadKDString("的数据的", "AdjustImportHelper_15", "mmc-mrp-business", new Object[0]))
					.append(purchaseOrderVo.getAdjustResourceName())
					.append(ResManager.loadKDString("字段获取到的值为空。", "AdjustImportHelper_16", "mmc-mrp-business",
							new Object[0]));
			addNewErrorMsg(errMsgMap, rowIndex, dateError.toString());
			return;
		}

		// Reduced to a day with the "yyyy-MM-dd" pattern, so the date comparisons below ignore the
		// time of day.
		Date originDate = AdjustSuggestHelper.getFormDate(purchaseOrderVo.getOriginDate(), "yyyy-MM-dd");
		newObj.set("createtime", currentTime);
		newObj.set("creator", userId);
		newObj.set("origindate", originDate);
		newObj.set("adjustdatetype", purchaseOrderVo.getAdjustResourceName());
		String adjustDateStr = data.get("adjustdate");
		Date adjustDate = null;
		// Without an adjust date the date is cleared, adjustsuggest becomes '0', and the equality
		// and past-date checks are skipped.
		if (StringUtils.isEmpty(adjustDateStr)) {
			newObj.set("adjustdate", null);
			newObj.set("adjustsuggest", '0');
		} else {
			// 添加日期格式的正则表达式校验
			if (!adjustDateStr.matches("[0-9]{4}[-][0-9]+[-][0-9]+")) {
				addNewErrorMsg(errMsgMap, rowIndex,
						ResManager.loadKDString("调整可用日期格式不符合yyyy-MM-dd或者yyyy/MM/dd格式(注意实际值应为取消格式化的值)。",
								"AdjustImportHelper_17", "mmc-mrp-business", new Object[0]));
				return;
			}
			adjustDate = AdjustSuggestHelper.getFormDate(adjustDateStr, "yyyy-MM-dd");
		}

		// 调整可用日期（有值）与原可用日期相等时，提示“调整可用日期不可以与原可用日期相等。”
		if (adjustDate != null && adjustDate.compareTo(originDate) == 0) {
			addNewErrorMsg(errMsgMap, rowIndex,
					ResManager.loadKDString("调整可用日期不可以与原可用日期相等。", "AdjustImportHelper_18", "mmc-mrp-business",
							new Object[0]));
			return;
		}
		Date currentDate = AdjustSuggestHelper.getFormDate(new Date(), "yyyy-MM-dd");
		// 调整可用日期（有值）比当前时间早时，提示“调整可用日期不可以为过去。”
		if (adjustDate != null && adjustDate.compareTo(currentDate) < 0) {
			addNewErrorMsg(errMsgMap, rowIndex,
					ResManager.loadKDString("调整可用日期不可以为过去。", "AdjustImportHelper_19", "mmc-mrp-business",
							new Object[0]));
			return;
		}
		// With today before the original day, a later adjust date gets '1' and an earlier one gets
		// '2'.
		if (adjustDate != null && adjustDate.compareTo(originDate) > 0) {
			newObj.set("adjustdate", adjustDate);
			newObj.set("adjustsuggest", '1');
		} else if (adjustDate != null) {
			newObj.set("adjustdate", adjustDate);
			newObj.set("adjustsuggest", '2');
		}
		// New suggestions start unreleased and keep the source order's header and entry ids.
		newObj.set("releasestatus", Boolean.FALSE);
		newObj.set("billid", purchaseOrderVo.getBillId());
		newObj.set("lineid", purchaseOrderVo.getBillEntryId());
		if (purchaseOrderVo.getTracknumber() != null) {
			newObj.set("tracknumber", purchaseOrderVo.getTracknumber());
		}
		if (purchaseOrderVo.getConfiguredcode() != null) {
			newObj.set("configuredcode", purchaseOrderVo.getConfiguredcode());
		}
		if (purchaseOrderVo.getProject() != null) {
			newObj.set("project", purchaseOrderVo.getProject());
		}
		newObjs.add(newObj);
		count++;
		paramsMap.put("count", count);
		addNewSuccessMsg(successMsgMap, rowIndex);
	}

	private static void updateDynamicObject(List<DynamicObject> updateObjs, Map<String, DynamicObject> adjustMap,
			Map<String, String> data, Map<String, String> errMsgMap, Map<String, String> successMsgMap,
			Map<String, Long> operatorMap, DynamicObject calculateLog) {
		String adjustDateStr = data.get("adjustdate");
		String adjustReason = data.get("adjustcause");
		String billId = data.get("entryseq");
		String operatorNum = data.get("schduler");
		String rowIndex = data.get("rowNo");
		if (adjustMap.get(billId) != null) {
			DynamicObject adjust = adjustMap.get(billId);
			// Compared by plan id, because adjustMap objects carry the plan reference.
			long currentPlanId = adjust.getLong("plannum.id");
			if (currentPlanId != calculateLog.getLong("id")) {

				addErrorMsg(errMsgMap, rowIndex,
						ResManager.loadKDString("此数据的计划运算号不为调整建议报表过滤条件上的计划运算号。", "AdjustImportHelper_3",
								"mmc-mrp-business", new Object[0]));
				return;
			}
			if (adjust.getBoolean("releasestatus")) {
				addErrorMsg(errMsgMap, rowIndex, ResManager.loadKDString("此数据已经被释放。", "AdjustImportHelper_20",
						"mmc-mrp-business", new Object[0]));
				return;
			}
			// Adjust reasons are limited to 500 characters.
			if (adjustReason.length() > 500) {
				addErrorMsg(errMsgMap, rowIndex,
						ResManager.loadKDString("此数据的调整原因长度大于字符最大限制500。", "AdjustImportHelper_21",
								"mmc-mrp-business", new Object[0]));
				return;
			}
			if (StringUtils.isNotEmpty(operatorNum) && operatorMap.get(operatorNum) != null) {
				adjust.set("schduler", operatorMap.get(operatorNum));
			} else if (!"".equals(operatorNum)) {
				StringBuilder operatorError = new StringBuilder(ResManager.loadKDString("工号为", "AdjustImportHelper_12",
						"mmc-mrp-business", new Object[0]));
				operatorError.append(operatorNum).append(
						ResManager.loadKDString("的计划员不存在。", "AdjustImportHelper_13", "mmc-mrp-business", new Object[0]));
				addErrorMsg(errMsgMap, rowIndex, operatorError.toString());
				return;
			} else {
				adjust.set("schduler", 0L);
			}

			adjust.set("adjustcause", adjustReason);
			adjust.set("dealer", RequestContext.get().getCurrUserId());
			adjust.set("dealdate", new Date());
			// An empty date clears adjustdate, sets '0' and queues the edit directly.
			if (StringUtils.isEmpty(adjustDateStr)) {
				adjust.set("adjustdate", null);
				adjust.set("adjustsuggest", '0');
				updateObjs.add(adjust);
				addSuccessMsg(successMsgMap, rowIndex);
			} else if (adjustDateStr.matches("[0-9]{4}[-][0-1]+[0-9]+[-]+[0-9]+[0-9]+")) {
				Date adjustDate = AdjustSuggestHelper.getFormDate(adjustDateStr, "yyyy-MM-dd");
				updateAdjustByDate(updateObjs, adjustDate, adjust, errMsgMap, successMsgMap, rowIndex);
			} else {
				addErrorMsg(errMsgMap, rowIndex,
						ResManager.loadKDString("调整可用日期格式不符合yyyy-MM-dd或者yyyy/MM/dd格式(注意实际值应为取消格式化的值)。",
								"AdjustImportHelper_17", "mmc-mrp-business", new Object[0]));
			}
		} else {
			addErrorMsg(errMsgMap, rowIndex,
					ResManager.loadKDString("最新计划运算号的调整建议中不存在此行号的数据。", "AdjustImportHelper_22",
							"mmc-mrp-business", new Object[0]));
		}
	}

	/**
	 * Assigns the date and adjustsuggest on an existing suggestion and queues it. A null date only
	 * sets '0' and keeps the stored adjustdate. Otherwise the date must not be before today, and
	 * the stored original date must exist and differ from it. A later date gets '1' and an earlier
	 * one gets '2'.
	 */
	private static void updateAdjustByDate(List<DynamicObject> updateObjs, Date adjustDate, DynamicObject adjust,
			Map<String, String> errMsgMap, Map<String, String> successMsgMap, String rowIndex) {
		if (adjustDate == null) {
			adjust.set("adjustsuggest", '0');
		} else {
			if (!getCheckedAdjustDate(adjustDate)) {

				addErrorMsg(errMsgMap, rowIndex,
						ResManager.loadKDString("调整可用日期为过去或者与原可用日期相等。", "AdjustImportHelper_24",
								"mmc-mrp-business", new Object[0]));
				return;
			}
			// The original date comes from the saved suggestion, not from the purchase order.
			Date originDate = AdjustSuggestHelper.getFormDate(adjust.getDate("origindate"), "yyyy-MM-dd");
			if (originDate == null) {

				addErrorMsg(errMsgMap, rowIndex, ResManager.loadKDString("原可用日期为空。", "AdjustImportHelper_23",
						"mmc-mrp-business", new Object[0]));
				return;
			}
			if (originDate != null && adjustDate.compareTo(originDate) > 0) {
				adjust.set("adjustsuggest", '1');
			} else if (originDate == null || adjustDate.compareTo(originDate) >= 0) {

				addErrorMsg(errMsgMap, rowIndex,
						ResManager.loadKDString("调整可用日期为过去或者与原可用日期相等。", "AdjustImportHelper_24",
								"mmc-mrp-business", new Object[0]));
				return;
			} else {
				adjust.set("adjustsuggest", '2');
			}
			adjust.set("adjustdate", adjustDate);
		}
		updateObjs.add(adjust);
		addSuccessMsg(successMsgMap, rowIndex);
	}

	/**
	 * Success message for edited rows; a later message for the same rowNo replaces this one.
	 */
	private static void addSuccessMsg(Map<String, String> successMsgMap, String rowIndex) {
		successMsgMap.put(rowIndex,
				ResManager.loadKDString("数据引入修改成功。", "AdjustImportHelper_25", "mmc-mrp-business", new Object[0]));
	}

	/**
	 * Success message for inserted rows, keyed by rowNo like the other messages.
	 */
	private static void addNewSuccessMsg(Map<String, String> successMsgMap, String rowIndex) {
		successMsgMap.put(rowIndex,
				ResManager.loadKDString("数据新增引入成功。", "AdjustImportHelper_26", "mmc-mrp-business", new Object[0]));
	}

	/**
	 * Adds the edit-failure prefix; one error is kept per rowNo.
	 */
	private static void addErrorMsg(Map<String, String> errMsgMap, String rowIndex, String errorMessage) {
		StringBuilder message = new StringBuilder();
		message.append(ResManager.loadKDString("数据引入修改失败，原因: ", "AdjustImportHelper_27", "mmc-mrp-business",
				new Object[0])).append(errorMessage);
		errMsgMap.put(rowIndex, message.toString());
	}

	/**
	 * Adds the insert-failure prefix, so the two row kinds can be told apart in errMsgMap.
	 */
	private static void addNewErrorMsg(Map<String, String> errMsgMap, String rowIndex, String errorMessage) {
		StringBuilder message = new StringBuilder();
		message.append(ResManager.loadKDString("数据新增引入失败，原因: ", "AdjustImportHelper_28", "mmc-mrp-business",
				new Object[0])).append(errorMessage);
		errMsgMap.put(rowIndex, message.toString());
	}

	/**
	 * Returns true when the date is today or later. It compares against today reduced to a day, so
	 * callers pass a date already reduced with getFormDate.
	 */
	private static boolean getCheckedAdjustDate(Date adjustDate) {
		Date currentDate = AdjustSuggestHelper.getFormDate(new Date(), "yyyy-MM-dd");
		if (adjustDate.compareTo(currentDate) < 0) {
			return false;
		}
		return true;
	}
}
