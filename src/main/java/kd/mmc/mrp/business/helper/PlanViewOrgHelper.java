/*
 * Fills an organization filter column with organizations that are control units in one fixed
 * organization view and that the current user may access for a given app and entity.
 * getOrgIdsByPlanView reads those ids from bos_org_structure. setPlanViewOrgFilter caches the ids
 * per account and narrows them with permission and enabled filters, and getQF supplies the
 * permission part. Each call replaces the column's combo items and default value.
 */
package kd.mmc.mrp.business.helper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.cache.CacheFactory;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.filter.CommonFilterColumn;
import kd.bos.form.field.ComboItem;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.devportal.BizAppServiceHelp;
import kd.bos.servicehelper.permission.PermissionServiceHelper;

public class PlanViewOrgHelper {
	public static Set<Long> getOrgIdsByPlanView() {
		final Set<Long> idSet = new HashSet<Long>();
		// The view id and the isctrlunit filter together select that view's control-unit rows;
		// each row's org id is collected, and duplicates collapse in the set.
		final QFilter viewfilter = new QFilter("view", "=", 914427355726916608L);
		final QFilter ctrlfilter = new QFilter("isctrlunit", "=", Boolean.TRUE);
		final String selectProperties = "org,isctrlunit";
		try (final DataSet dataSet = QueryServiceHelper.queryDataSet("PlanViewOrgHelper", "bos_org_structure",
				selectProperties, new QFilter[] { viewfilter, ctrlfilter }, null)) {
			while (dataSet.hasNext()) {
				final Row row = dataSet.next();
				final long id = row.getLong("org");
				idSet.add(id);
			}
		}
		return idSet;
	}

	public static void setPlanViewOrgFilter(final CommonFilterColumn columnFilter, final String entity,
			final String appId) {
		final CacheFactory cache = CacheFactory.getCommonCacheFactory();
		Set<Long> orgIds = null;
		final String accountId = RequestContext.get().getAccountId();
		// The cache entry is keyed by account id. On a miss, the query runs and its result is
		// stored as JSON with timeout 600, and reads within that time reuse it even if the
		// structure changes.
		if (cache.getDistributeSessionlessCache().get("Plan_Org_" + accountId, "PlanViewOrgHelper") != null) {
			final String orgIdsJson = (String) cache.getDistributeSessionlessCache()
					.get("Plan_Org_" + accountId, "PlanViewOrgHelper");
			orgIds = SerializationUtils.fromJsonString(orgIdsJson, Set.class);
		} else {
			orgIds = getOrgIdsByPlanView();
			cache.getDistributeSessionlessCache().put("Plan_Org_" + accountId, "PlanViewOrgHelper",
					SerializationUtils.toJsonString(orgIds), 600);
		}
		final Long uid = RequestContext.get().getCurrUserId();
		// Looks up the organizations where the user holds the given permission item for this
		// entity, in the app whose number is appId.
		final HasPermOrgResult result = PermissionServiceHelper.getAllPermOrgs(uid,
				BizAppServiceHelp.getAppIdByAppNumber(appId), entity, "47150e89000000ac");
		// Existing items are cleared first, so repeated calls replace the list rather than append
		// to it.
		columnFilter.getComboItems().clear();
		final List<ComboItem> comboItems = new ArrayList<ComboItem>(16);
		// The filters combine permission (when restricted), enable = true and id in the plan-view
		// set, so an organization appears only if it passes all of them.
		final List<QFilter> qfilters = getQF(result);
		final QFilter enableFilter = new QFilter("enable", "=", Boolean.TRUE);
		final QFilter pkFilter = new QFilter("id", "in", orgIds);
		qfilters.add(enableFilter);
		qfilters.add(pkFilter);
		Map<Object, DynamicObject> orgMap = BusinessDataServiceHelper
				.loadFromCache("bos_org", qfilters.toArray(new QFilter[0]));
		if (orgMap == null) {
			orgMap = new HashMap<Object, DynamicObject>(0);
		}
		final List<Object> orgPks = new ArrayList<Object>(orgMap.size());
		for (final DynamicObject org : orgMap.values()) {
			final Object orgPk = org.getPkValue();
			orgPks.add(orgPk);
			comboItems.add(new ComboItem(new LocaleString(org.getLocaleString("name").toString()), orgPk.toString()));
		}
		columnFilter.setComboItems(comboItems);
		final List<Object> defaultOrg = new ArrayList<Object>();
		final long currentOrgId = RequestContext.get().getOrgId();
		// Primary keys are parsed to Long from their string form before being compared with the
		// current org id.
		final boolean match = orgPks.stream().map(pk -> Long.valueOf(pk.toString()))
				.anyMatch(pkId -> pkId.equals(currentOrgId));
		// The default is the current organization when it is in the list, otherwise the first
		// listed organization; if the list is empty, the current organization id is still used.
		if (!match && !ObjectUtils.isEmpty(orgPks)) {
			defaultOrg.add(String.valueOf(orgPks.get(0)));
		} else {
			defaultOrg.add(String.valueOf(currentOrgId));
		}
		columnFilter.setDefaultValues(defaultOrg);
	}

	/**
	 * Returns a mutable list because setPlanViewOrgFilter appends more filters to it. The list is
	 * empty for a user with all-organization permission; otherwise it holds one id-in filter over
	 * the permitted organization ids.
	 */
	public static List<QFilter> getQF(final HasPermOrgResult result) {
		List<QFilter> qfilters = new ArrayList<QFilter>(2);
		if (!result.hasAllOrgPerm()) {
			qfilters = new ArrayList<QFilter>(3);
			final QFilter permFilter = new QFilter("id", "in", result.getHasPermOrgs());
			qfilters.add(permFilter);
		}
		return qfilters;
	}
}
