/*
 * Checks around MRP plan programs: whether a calculation run is recorded for a plan, and whether a
 * referenced record exists or has status C with enable "1".
 */
package kd.mmc.mrp.business.helper;

import java.util.Map;

import kd.bos.mutex.MutexFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class GlobalPlanHelper {
	private static final String MRP_MUTEX_GROUP_ID = "mmc.mrp";

	/**
	 * Returns true only when mrp_caculate_log holds a row for this plan with calculatestatus D and
	 * runtype A. When no such row exists but the data mutex reports lock info for the plan, the
	 * plan's edit lock on mrp_planprogram is released as a side effect. A null id returns false
	 * without touching any lock.
	 */
	public static boolean isExistMRPRunning(Long planId) {
		if (planId == null) {
			return false;
		}
		final Map<String, String> lockMap = MutexFactory.createDataMutex()
				.getLockInfo(String.valueOf(planId), "mmc.mrp", "mrp_planprogram");
		final QFilter qFilter = new QFilter("plangram", "=", planId);
		qFilter.and(new QFilter("calculatestatus", "=", "D"));
		qFilter.and(new QFilter("runtype", "=", "A"));
		final boolean isExist = QueryServiceHelper.exists("mrp_caculate_log", new QFilter[] { qFilter });
		if (!isExist && lockMap != null) {
			MutexFactory.createDataMutex().release(planId.toString(), "mrp_planprogram", "edit");
		}
		return isExist;
	}

	public static boolean isExistF7Value(final String entity, final Object pkId) {
		return QueryServiceHelper.exists(entity, pkId);
	}

	/**
	 * A row matches only if it has this primary key, status C and enable "1".
	 */
	public static boolean isEnableF7Value(final String entity, final Object pkId) {
		final QFilter qFilter = new QFilter("id", "=", pkId);
		final QFilter qFilterEnable = new QFilter("status", "=", "C");
		qFilterEnable.and(new QFilter("enable", "=", "1"));
		return QueryServiceHelper.exists(entity, new QFilter[] { qFilter, qFilterEnable });
	}
}
