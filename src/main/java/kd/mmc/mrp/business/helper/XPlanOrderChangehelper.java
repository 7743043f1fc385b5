/*
 * Applies an adjustment bill to a plan order and, when needed, splits the order in two.
 * dealChangePlanOrder uses judgeIsSplit on the order's undropped quantity to decide whether to
 * split, records a log stage, and hands off to dealPlanOrder. dealPlanOrder adjusts the original
 * order first; for a split it then calls itself once more to clone a second order into
 * planOrderMap. For each order, dealChangeData copies or subtracts the flagged bill fields through
 * dealSrcValue, sets bill and drop status, schedules dates backward from the available date, and
 * recomputes completed quantity and entry requirements. The log bill and log entry passed in are
 * updated along the way.
 */
package kd.mmc.mrp.business.helper;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Date;
import java.util.Map;
import java.util.UUID;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.OrmUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.validate.BillStatus;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.coderule.CodeRuleServiceHelper;
import kd.mmc.mrp.common.consts.PlanOrderConst;
import kd.mmc.mrp.common.consts.XPlanOrderLogConst;
import kd.mmc.mrp.common.enums.MaterialAttrEnum;
import kd.mpscmm.msplan.mrp.business.helper.PlanOrderHelper;

/**
 * 根据调整建议处理计划订单
 * 
 */
public class XPlanOrderChangehelper {
	
    private static final Log log = LogFactory.getLog(XPlanOrderChangehelper.class);
    /**
     * 判断单据能否拆分
     * @param changeType
     * @param orderQty
     * @param changeQty
     * @param dropQty
     * @return
     */
    public static Boolean judgeIsSplit(String changeType, BigDecimal orderQty, 
        BigDecimal changeQty, BigDecimal dropQty) {
    	boolean isSplit = false;
    	// Types A, B and D split when the change leaves part of the quantity (order 100, change
    	// 40) or when anything is dropped. C and any type not listed return false.
    	switch (changeType) {
	    	case "A":
	    	case "B":
	    	case "D":
		    	if(changeQty.compareTo(orderQty) < 0 || dropQty.compareTo(BigDecimal.ZERO) > 0){
		    		//调整数量小于计划数量或者存在脱料时，可拆分
		    		isSplit = true;
		    	}
		    	break;
		    	//类型为C时，不拆分
	    	case "C":
		    	break;
    	}
        return isSplit;
    }
    
	/**
	 * 处理下游单据
	 * @param planorderChangeBill
	 * @param planOrder
	 * @param xplanorderLog
	 * @param planOrderMap 
	 * @param planorderType
	 */
	@SuppressWarnings("unchecked")
	public static void dealChangePlanOrder(DynamicObject planorderChangeBill,DynamicObject planOrder,DynamicObject xplanorderLog, Map<Long, DynamicObject> planOrderMap, MainEntityType planorderType) {
		BigDecimal orderQty = planOrder.getBigDecimal("orderqty");
		BigDecimal dropQty = planOrder.getBigDecimal("dropqty");
		BigDecimal changeQty = planorderChangeBill.getBigDecimal("changeqty");
		String changetype = planorderChangeBill.getString("changetype");
		// The undropped quantity is compared. With order 100, dropped 30 and change 70, 70 is not
		// below 70, but the dropped 30 still forces a split.
		Boolean isSplit = judgeIsSplit(changetype, orderQty.subtract(dropQty), changeQty, dropQty);
		Boolean isSplitOrder = false;
		log.info("处理调整建议释放下游单据");
		XPlanOrderChangeLoghelper.dealXPlanOrderChangeLog("B",xplanorderLog,planorderChangeBill);
		// Always starts with isSplitOrder false, so the original order is adjusted before any
		// split copy exists.
		dealPlanOrder(planOrder,planorderChangeBill,planOrderMap,xplanorderLog,planorderType,isSplit,isSplitOrder);
	}

	
	private static void dealPlanOrder(DynamicObject planOrder, DynamicObject planorderChangeBill, Map<Long, DynamicObject> planOrderMap, DynamicObject xplanorderLog, MainEntityType planorderType, Boolean isSplit, Boolean isSplitOrder) {
		String changetype = planorderChangeBill.getString("changetype");
		Map<String, String> xPlanOrderMap = XPlanOrderLogConst.getXPlanLogMap(changetype);
		DynamicObject newPlanOrder = null;
		if(isSplitOrder){//是否拆分单据
			// The clone is taken from planOrder after the first pass has already changed it. It
			// then gets a fresh id, a bill number and reset drop fields, so the copy starts with
			// nothing dropped.
			newPlanOrder = (DynamicObject) OrmUtils.clone(planOrder, planorderType, true, true);
			Long newPlanOrderId = DB.genLongId(planorderType.getAlias());
			newPlanOrder.set("id", newPlanOrderId);
			String orgId = newPlanOrder.getDynamicObject(planorderType.getMainOrg()).getString("id");
			String number = CodeRuleServiceHelper.getNumber(planorderType.getName(), newPlanOrder, orgId);
			if(number==null) {
				// A random UUID string has 36 characters; only the first 30 are kept when the code
				// rule yields no number.
				number = UUID.randomUUID().toString().substring(0, 30);//默认值
			}
			newPlanOrder.set("billno",number);
			newPlanOrder.set("dropqty", BigDecimal.ZERO);
			newPlanOrder.set("dropstatus", PlanOrderConst.DropStatusEnum.A.name());
			newPlanOrder.set("droptime", null);
			//处理分录脱料数量
			PlanOrderHelper.dealDropRequireqty(newPlanOrder, BigDecimal.ZERO);
			// Registered under the new id so the caller can find the extra order; the original
			// order is not added to the map here.
			planOrderMap.put(newPlanOrderId, newPlanOrder);
		}else {
			newPlanOrder = planOrder;
		}
		
		xplanorderLog.set("changestatus", "B");

		DynamicObject xPlanOrderLogEntry =  XPlanOrderChangeLoghelper.getXPlanOrderLogEntry(newPlanOrder, xplanorderLog, isSplitOrder);
		dealChangeData(newPlanOrder,planorderChangeBill,xPlanOrderLogEntry,xPlanOrderMap,isSplit,isSplitOrder);
		// Recursion goes at most one level deep, because the inner call passes isSplitOrder true.
		if(isSplit && !isSplitOrder) {
			dealPlanOrder(planOrder,planorderChangeBill,planOrderMap,xplanorderLog,planorderType,isSplit,true);
		}
	}

	/**
	 * 处理变更数据
	 * @param newPlanOrder
	 * @param planorderChangeBill
	 * @param xPlanOrderLogEntry
	 * @param xPlanOrderMap
	 * @param isSplit
	 * @param isSplitOrder
	 */
	private static void dealChangeData(DynamicObject newPlanOrder, DynamicObject planorderChangeBill,
			DynamicObject xPlanOrderLogEntry, Map<String, String> xPlanOrderMap, Boolean isSplit, Boolean isSplitOrder) {
		XPlanOrderChangeLoghelper.xPlanOrderChangeLogchangeEntry(xPlanOrderLogEntry, planorderChangeBill, newPlanOrder, isSplit, isSplitOrder);
		String changetype = planorderChangeBill.getString("changetype");
		// Read before the field loop overwrites orderqty, so the status and requirement
		// recalculations get the quantity from before the change.
		BigDecimal oldOrderQty = newPlanOrder.getBigDecimal("orderqty");
		Map<String, Boolean> xPlanLogValue = XPlanOrderLogConst.getXPlanLogValue(changetype);
		// Keys are change-bill fields and values are the plan-order fields they map to. Only
		// fields flagged true for this change type are written.
		for (Map.Entry<String, String> xPlanLogEntry : xPlanOrderMap.entrySet()) {
			String n_field = xPlanLogEntry.getValue();
			String c_field = xPlanLogEntry.getKey();
			//判断字段需不需要改变
			Boolean isChange = xPlanLogValue.get(c_field);
			if(!isChange) {
				continue;
			}
			//需要改
			Object c_value = planorderChangeBill.get(c_field);
			Object n_value = newPlanOrder.get(n_field);
			n_value = dealSrcValue(n_value, c_value, isSplit, isSplitOrder, changetype);
			newPlanOrder.set(n_field, n_value);
		}
		
		DynamicObject materialPlan = newPlanOrder.getDynamicObject("materialplanid");
		DynamicObject supplyOrg = newPlanOrder.getDynamicObject("proorpurorg");//供应组织
		// Dates are set before recalCulation, so entry requirement dates start from the startdate
		// that dealAvailableDate just wrote.
		dealStatus(newPlanOrder, changetype, oldOrderQty);
		dealAvailableDate(newPlanOrder,materialPlan,supplyOrg);
		
		XPlanOrderChangeLoghelper.xPlanOrderChangeLog(xPlanOrderLogEntry,newPlanOrder);
		
		//重新计算完工数量、分录需求日期及数量等
		recalCulation(newPlanOrder,materialPlan,supplyOrg,oldOrderQty);
		
	}

	

	/**
	 * 重新计算完工数量、分录需求日期及数量等
	 * @param newPlanOrder
	 */
	@SuppressWarnings("unchecked")
	private static void recalCulation(DynamicObject newPlanOrder,DynamicObject materialPlan,DynamicObject supplyOrg,BigDecimal oldOrderQty) {
		String materialattr = newPlanOrder.getString("materialattr");
		BigDecimal newOrderQty = newPlanOrder.getBigDecimal("orderqty");//订单数量
		BigDecimal yield = newPlanOrder.getBigDecimal("yield");//良品率
		// Completed quantity is order quantity times yield; for example, 100 × 0.95 = 95.00.
		newPlanOrder.set("endproqty",newOrderQty.multiply(yield));//完工产品数量
		
		DynamicObjectCollection planOrderEntrys = newPlanOrder.getDynamicObjectCollection("entryentity");
		if(planOrderEntrys != null && !planOrderEntrys.isEmpty()) {
			for (int j=0; j<planOrderEntrys.size(); j++) {
				DynamicObject planOrderEntry = planOrderEntrys.get(j);
				// Requirement dates are refreshed for every entry, including entries that skip the
				// quantity step below.
				recalCulationDate(planOrderEntry, newPlanOrder, materialattr,supplyOrg);
				DynamicObject entryreplaceplan = planOrderEntry.getDynamicObject("entryreplaceplan");
				BigDecimal entryrequireqty = planOrderEntry.getBigDecimal("entryrequireqty");
				//如果存在替代方案，并且需求数量为0，则不需要计算
				if(entryreplaceplan != null && BigDecimal.ZERO.compareTo(entryrequireqty) == 0) {
					continue;
				}
				//计算需求数量、缺料数量、超用数量
				PlanOrderHelper.recalCulationQty(planOrderEntry, newPlanOrder, planOrderEntry, j, newOrderQty, oldOrderQty);
			}
		}
		DynamicObjectCollection copEntrys = newPlanOrder.getDynamicObjectCollection("copentry");
		// Co-product entries receive only the new order quantity.
		PlanOrderHelper.recalCulationCopentrysQty(copEntrys,newOrderQty);
		
	}


	/**
	 * 计算分录需求日期
	 * @param planOrderEntry
	 * @param planOrder
	 * @param materialattr
	 * @param supplyOrg
	 */
	private static void recalCulationDate(DynamicObject planOrderEntry, DynamicObject planOrder, String materialattr, DynamicObject supplyOrg) {
		Date date = null;
		// Purchased parts use the raw start date. Other parts move to the supply org's nearest
		// work date and fall back to the start date when there is no org or calendar.
		if(!MaterialAttrEnum.PURCHASEDPART.getValue().equals(materialattr)) {
			date = getRecentWorkDate(planOrder.getDate("startdate"),supplyOrg);
		}
		if(date==null) {
			date = planOrder.getDate("startdate");
		}
		Integer leadtime = planOrderEntry.getInt("entryleadtime");
		// Without a supply organisation, org id 0 is passed, which has no work calendar.
		Date reqDate = PlanOrderHelper.getReqDate(date, leadtime, supplyOrg == null ? 0L : supplyOrg.getLong("id"), materialattr);
		planOrderEntry.set("entryrequiredate", reqDate);
	}
	
	
	private static void dealAvailableDate(DynamicObject newPlanOrder,DynamicObject materialPlan,DynamicObject supplyOrg) {
		Date oldavailableDate = newPlanOrder.getDate("availabledate");
		// Without an available date nothing is rescheduled, and the existing dates stay.
		if(oldavailableDate==null) {
			return;
		}
		Date startDate = null;
		Date orderDate = null;
		Date endDate = null;
		// Without a supply org or material plan there is no lead-time data, so all three dates
		// collapse onto the available date.
		if(supplyOrg==null || materialPlan==null) {
			newPlanOrder.set("orderdate", oldavailableDate);
			newPlanOrder.set("startdate", oldavailableDate);
			newPlanOrder.set("enddate", oldavailableDate);
			return;
		}
		Long supplyOrgId = supplyOrg.getLong("id");
		String materialattr = materialPlan.getString("materialattr");
		Date newavailableDate = null;
		// Here the material attribute comes from the material plan, not from the order's own
		// materialattr field.
		if(!MaterialAttrEnum.PURCHASEDPART.getValue().equals(materialattr)) {
			newavailableDate = getRecentWorkDate(oldavailableDate,supplyOrg);
		}
		if(newavailableDate!=null) {
			oldavailableDate = newavailableDate;
		}
		newPlanOrder.set("availabledate", oldavailableDate);
		int days = 0;
		BigDecimal testleadtime = materialPlan.getBigDecimal("inspectionleadtime");
		BigDecimal postprocessingtime = materialPlan.getBigDecimal("postprocessingtime");
		// Inspection time and post-processing time are summed and rounded up. For example, 1.2 +
		// 0.5 = 1.7 gives 2 days back from the available date to the end date.
		days = testleadtime.add(postprocessingtime).setScale(0, BigDecimal.ROUND_UP).intValue();
		endDate = PlanOrderHelper.getToWorkDateToLastDate(-days, oldavailableDate, supplyOrgId, materialattr);
		// When the work-calendar helper returns null, PlanOrderHelper.getDate is used with the
		// same negative offset.
		if(endDate==null) {
			endDate = PlanOrderHelper.getDate(oldavailableDate, -days);
		}
		newPlanOrder.set("enddate", endDate);
		String leadtimetype = materialPlan.getString("leadtimetype");
		BigDecimal fixedleadtime = materialPlan.getBigDecimal("fixedleadtime");
		BigDecimal changeleadtime = materialPlan.getBigDecimal("changeleadtime");
		BigDecimal changebatchqty = materialPlan.getBigDecimal("changebatch");
		BigDecimal leadtime = BigDecimal.ZERO;
		// Lead-time type A uses the fixed lead time. Type B scales the variable lead time by
		// batch, for example 250 × 2 / 100 = 5 days. Any other type gives zero days. A zero
		// changebatch makes divide throw ArithmeticException.
		if(StringUtils.equalsIgnoreCase("A", leadtimetype)) {
			leadtime = fixedleadtime;
		}else if(StringUtils.equalsIgnoreCase("B", leadtimetype)) {
			BigDecimal orderqty = newPlanOrder.getBigDecimal("orderqty");
			leadtime = orderqty.multiply(changeleadtime).divide(changebatchqty,RoundingMode.UP);
		}
		days = leadtime.setScale(0, BigDecimal.ROUND_UP).intValue();
		startDate = PlanOrderHelper.getToWorkDateToDate(-days, endDate, supplyOrgId, materialattr);
		if(startDate==null) {
			startDate = PlanOrderHelper.getDate(endDate, -days);
		}
		newPlanOrder.set("startdate", startDate);
		
		// The order date is set preprocessing days (rounded up) before the start date, completing
		// the chain available → end → start → order.
		BigDecimal preprocessingtime = materialPlan.getBigDecimal("preprocessingtime");
		days = preprocessingtime.setScale(0, BigDecimal.ROUND_UP).intValue();
		orderDate = PlanOrderHelper.getToWorkDateToDate(-days, startDate, supplyOrgId, materialattr);
		
		if(orderDate==null) {
			orderDate = PlanOrderHelper.getDate(startDate, -days);
		}
		newPlanOrder.set("orderdate", orderDate);
		
	}
	
	/**
	 * 获取最近工作的时间
	 * @param date
	 * @param supplyOrg 供应组织
	 */
	private static Date getRecentWorkDate(Date date, DynamicObject supplyOrg) {
		if(date == null || supplyOrg == null) {
			return null;
		}
		// Returns null when the org has no default calendar, so callers keep the unadjusted date.
		DynamicObjectCollection colByOrg = PlanOrderHelper.getDefCalendar(null, supplyOrg.getLong("id"));
		if(colByOrg == null) {
			return null;
		}else{
			return PlanOrderHelper.getRecentWorkDate(date, supplyOrg.getLong("id"));
		}
	}


	/**
	 * 处理状态
	 * @param newPlanOrder 
	 * @param changetype 
	 * @param oldOrderQty 
	 */
	private static void dealStatus(DynamicObject newPlanOrder, String changetype, BigDecimal oldOrderQty) {
		//订单数量
		BigDecimal orderQty = newPlanOrder.getBigDecimal("orderqty");
		//脱料数量
		BigDecimal dropQty = newPlanOrder.getBigDecimal("dropqty");
		
		String dropstatus = PlanOrderConst.DropStatusEnum.A.name();
		String billStatus = BillStatus.C.name();
		
		// Checked in order. A fully dropped positive quantity gives status D and drop status D. A
		// partly dropped quantity gives drop status C. A type C change leaving zero quantity gives
		// status D with drop status A. Everything else gives C and A.
		if(orderQty.compareTo(dropQty) == 0 && orderQty.compareTo(BigDecimal.ZERO) > 0){
			//订单数量与脱料数量相等且大于0
			billStatus = "D";
			dropstatus = PlanOrderConst.DropStatusEnum.D.name();
		}else if(orderQty.compareTo(dropQty)>0 && dropQty.compareTo(BigDecimal.ZERO)>0) {
			//部分脱料
			dropstatus = PlanOrderConst.DropStatusEnum.C.name();
		}else if("C".equals(changetype) && orderQty.compareTo(BigDecimal.ZERO) == 0) {
			billStatus = "D";
		}
		newPlanOrder.set("billstatus", billStatus);
		newPlanOrder.set("dropstatus", dropstatus);
	}

	/**
	 * 处理调整数量
	 * @param srcValue
	 * @param changeValue
	 * @param isSplit
	 * @param isSplitOrder
	 * @param changetype 
	 * @return
	 */
	private static Object dealSrcValue(Object srcValue, Object changeValue, Boolean isSplit, Boolean isSplitOrder, String changetype) {
		Object result = null;
		// When both values are null the result is null, which clears the field.
		if(srcValue==null && changeValue==null) {
			return result;
		}
		
		// For numeric fields, the original order gets original minus change (100 − 40 = 60). It
		// keeps the change value instead when the type is not C and the two values are equal. A
		// split copy always takes the change value, 40.
		if(changeValue instanceof BigDecimal && srcValue instanceof BigDecimal) {
			if(!"C".equals(changetype) && ((BigDecimal) srcValue).compareTo((BigDecimal) changeValue) == 0 || isSplitOrder) {
				//类型不为C且调整数量与原数量相同，或为拆分出的新单据时，取调整数量
				result = changeValue;
			}else {
				//否则原数量 = 原数量 – 调整数量
				result = ((BigDecimal) srcValue).subtract((BigDecimal) changeValue);
			}
			return result;
		}


		// Non-numeric fields, and a number paired with null, take the bill value on an unsplit
		// order and on the copy. A split original keeps its own value.
		if(!isSplit || isSplitOrder) {//如果没拆分，或拆分得是新单据，值为变更单中的数据
			result = changeValue;
		}else {
			result = srcValue;
		}
		return result;
	}
}
