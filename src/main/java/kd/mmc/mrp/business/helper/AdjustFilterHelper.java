/*
 * Builds the QFilter that AdjustEntryGridHelper uses to create its dataset cache, reading the
 * values from the form's model and show parameters. It starts from a plan condition: the chosen
 * plan, all rows when history is shown, or the latest calculation logs from AdjustSuggestHelper. A
 * material-attribute condition follows, chosen by the "formId" custom parameter or, if none of the
 * fixed ids match, by four checkboxes. addFilters then runs its helpers in a fixed sequence; each
 * adds conditions from one query field and skips a null field or an empty selection. The helpers
 * return nothing, so their conditions reach the caller only through the QFilter object they are
 * given.
 */
package kd.mmc.mrp.business.helper;

import java.time.LocalDate;
import java.util.Date;
import java.util.HashSet;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.IFormView;
import kd.bos.orm.query.QFilter;
import kd.mmc.mrp.common.enums.MaterialAttrEnum;
import kd.mmc.mrp.common.util.LocalDateUtil;

public class AdjustFilterHelper {
    private static final String ID = "id";
    private static final String BASEDATAID = "fbasedataid";

    /**
     * Returns the combined filter. When the chosen plan is not the latest and history is hidden,
     * it returns a filter that matches nothing, and no other conditions are added.
     */
    public static QFilter getFilters(IFormView view) {
        long caculateLogId = 0L;
        QFilter filter = null;
        boolean isShowHistory = false;
        // A null isshowhistory counts as false, which hides history.
        if (view.getModel().getValue("isshowhistory") != null) {
            isShowHistory = ((Boolean) view.getModel().getValue("isshowhistory")).booleanValue();
        }

        if (view.getModel().getValue("planno") != null) {
            DynamicObject caculateLog = (DynamicObject) view.getModel().getValue("planno");
            caculateLogId = caculateLog.getLong("id");
            // With history hidden, a chosen plan whose id differs from getLastCaculateLog's result
            // yields "1 != 1", which matches no row. The flag "false" is put in the page cache
            // under "isShowHistory" before this early return.
            if (!isShowHistory) {
                long lastId = AdjustSuggestHelper.getLastCaculateLog(caculateLogId);
                if (caculateLogId != lastId) {
                    view.getPageCache().put("isShowHistory", "false");
                    return new QFilter("1", "!=", Integer.valueOf(1));
                }
            }
            filter = new QFilter("plannum", "=", Long.valueOf(caculateLogId));
        } else if (isShowHistory) {
            filter = new QFilter("1", "=", Integer.valueOf(1));
        } else {
            // With no plan chosen and history hidden, rows are limited to the plan numbers of the
            // latest calculation logs.
            filter = new QFilter("plannum", "in", AdjustSuggestHelper.getLastCaculateLogs());
        }

        // Each of the three fixed form ids pins materialattr to one value. Any other form id, or
        // none, falls back to the checkbox exclusions.
        if (view.getFormShowParameter().getCustomParam("formId") != null) {
            String formId = (String) view.getFormShowParameter().getCustomParam("formId");
            if ("mrp_adjust_manu".equals(formId)) {
                filter = filter.and(new QFilter("materialattr", "=", "10030"));
            } else if ("mrp_adjust_pur".equals(formId)) {
                filter = filter.and(new QFilter("materialattr", "=", MaterialAttrEnum.PURCHASEDPART.getValue()));
            } else if ("mrp_adjust_out".equals(formId)) {
                filter = filter.and(new QFilter("materialattr", "=", "10050"));
            } else if ("mrp_adjust_view".equals(formId)) {
                addMaterialAttrFilter(view, filter);
            } else {
                addMaterialAttrFilter(view, filter);
            }
        } else {
            addMaterialAttrFilter(view, filter);
        }

        // The remaining conditions are added after the plan and attribute conditions, whichever
        // branch was taken.
        addFilters(filter, view);

        return filter;
    }

    /**
     * Each unchecked box excludes one materialattr value. The four fields are unboxed without a
     * null check, so each must hold a Boolean or a NullPointerException is thrown.
     */
    private static void addMaterialAttrFilter(IFormView view, QFilter filter) {
        boolean isManu = ((Boolean) view.getModel().getValue("ismanuattr")).booleanValue();
        if (!isManu) {
            filter = filter.and(new QFilter("materialattr", "!=", "10030"));
        }
        boolean isPur = ((Boolean) view.getModel().getValue("ispurattr")).booleanValue();
        if (!isPur) {
            filter = filter.and(new QFilter("materialattr", "!=", MaterialAttrEnum.PURCHASEDPART.getValue()));
        }
        boolean isOut = ((Boolean) view.getModel().getValue("isoutattr")).booleanValue();
        if (!isOut) {
            filter = filter.and(new QFilter("materialattr", "!=", "10050"));
        }
        boolean isAssitant = ((Boolean) view.getModel().getValue("isassitant")).booleanValue();
        if (!isAssitant) {
            filter = filter.and(new QFilter("materialattr", "!=", "10060"));
        }
    }

    /**
     * The helpers are independent of one another, and each adds its conditions to the same filter
     * object.
     */
    private static void addFilters(QFilter filter, IFormView view) {
        addMaterialFilter(filter, view);
        addSchdulerFilter(filter, view);
        addOrinDateFilter(filter, view);
        addAdjustDateFilter(filter, view);
        addSupplierFilter(filter, view);
        addPurchasersFilter(filter, view);
        addAdjustTypeFilter(filter, view);
        addAdjustReasonFilter(filter, view);
        addReleaseStatusFilter(filter, view);
        addSupplyTypeFilter(filter, view);
        addSupplyBillNoFilter(filter, view);
        addTrackNumberFilter(filter,view);
        addConfigureCodeFilter(filter,view);
    }

    /**
     * tracknumbers is a multi-select collection whose rows hold the chosen object under
     * fbasedataid. Its ids are gathered into a set, so duplicates collapse, and an empty set adds
     * nothing.
     */
    private static void addTrackNumberFilter(QFilter filter, IFormView view) {
        if (view.getModel().getValue("tracknumbers") != null) {
            DynamicObjectCollection tracks = (DynamicObjectCollection) view.getModel().getValue("tracknumbers");
            Set<Long> tracksSet = new HashSet(tracks.size());
            for (DynamicObject track : tracks) {
                DynamicObject trackObj = track.getDynamicObject("fbasedataid");
                tracksSet.add(Long.valueOf(trackObj.getLong("id")));
            }
            if (!tracksSet.isEmpty()) {
                filter.and(new QFilter("tracknumber", "in", tracksSet));
            }
        }
    }

    /**
     * Same collection pattern: ids from configuredcodes restrict the configuredcode column.
     */
    private static void addConfigureCodeFilter(QFilter filter, IFormView view){
        if (view.getModel().getValue("configuredcodes") != null) {
            DynamicObjectCollection codes = (DynamicObjectCollection) view.getModel().getValue("configuredcodes");
            Set<Long> codeSet = new HashSet(codes.size());
            for (DynamicObject code : codes) {
                DynamicObject codeObj = code.getDynamicObject("fbasedataid");
                codeSet.add(Long.valueOf(codeObj.getLong("id")));
            }
            if (!codeSet.isEmpty()) {
                filter.and(new QFilter("configuredcode", "in", codeSet));
            }
        }
    }

    /**
     * Ids from the materials selection restrict the materiel column.
     */
    private static void addMaterialFilter(QFilter filter, IFormView view) {
        if (view.getModel().getValue("materials") != null) {
            DynamicObjectCollection materiels = (DynamicObjectCollection) view.getModel().getValue("materials");
            Set<Long> materialSet = new HashSet(materiels.size());
            for (DynamicObject materiel : materiels) {
                DynamicObject materielObj = materiel.getDynamicObject("fbasedataid");
                materialSet.add(Long.valueOf(materielObj.getLong("id")));
            }
            if (!materialSet.isEmpty()) {
                filter.and(new QFilter("materiel", "in", materialSet));
            }
        }
    }

    /**
     * Ids from the schdulers selection restrict the schduler column.
     */
    private static void addSchdulerFilter(QFilter filter, IFormView view) {
        if (view.getModel().getValue("schdulers") != null) {
            DynamicObjectCollection schdulers = (DynamicObjectCollection) view.getModel().getValue("schdulers");
            Set<Long> schdulerSet = new HashSet(schdulers.size());
            for (DynamicObject schduler : schdulers) {
                DynamicObject schdulerObj = schduler.getDynamicObject("fbasedataid");
                schdulerSet.add(Long.valueOf(schdulerObj.getLong("id")));
            }
            if (!schdulerSet.isEmpty()) {
                filter.and(new QFilter("schduler", "in", schdulerSet));
            }
        }
    }

    /**
     * The bounds apply only when both ends are filled, and both are inclusive on origindate.
     * Passing through LocalDate drops any time-of-day part of the picked values.
     */
    private static void addOrinDateFilter(QFilter filter, IFormView view) {
        if (view.getModel().getValue("origindates_start") != null && view.getModel().getValue("origindates_end") != null) {
            Date startDate = (Date) view.getModel().getValue("origindates_start");
            Date endDate = (Date) view.getModel().getValue("origindates_end");
            LocalDate start = LocalDateUtil.date2LocalDate(startDate);
            LocalDate end = LocalDateUtil.date2LocalDate(endDate);
            filter.and(new QFilter("origindate", ">=", LocalDateUtil.localDate2Date(start)));
            filter.and(new QFilter("origindate", "<=", LocalDateUtil.localDate2Date(end)));
        }
    }

    /**
     * Same as the origin-date range, but it reads adjustdates_start and adjustdates_end and bounds
     * suggestdate.
     */
    private static void addAdjustDateFilter(QFilter filter, IFormView view) {
        if (view.getModel().getValue("adjustdates_start") != null && view.getModel().getValue("adjustdates_end") != null) {
            Date startDate = (Date) view.getModel().getValue("adjustdates_start");
            Date endDate = (Date) view.getModel().getValue("adjustdates_end");
            LocalDate start = LocalDateUtil.date2LocalDate(startDate);
            LocalDate end = LocalDateUtil.date2LocalDate(endDate);
            filter.and(new QFilter("suggestdate", ">=", LocalDateUtil.localDate2Date(start)));
            filter.and(new QFilter("suggestdate", "<=", LocalDateUtil.localDate2Date(end)));
        }
    }

    /**
     * Ids from the suppliers selection restrict the supplier column.
     */
    private static void addSupplierFilter(QFilter filter, IFormView view) {
        if (view.getModel().getValue("suppliers") != null) {
            DynamicObjectCollection suppliers = (DynamicObjectCollection) view.getModel().getValue("suppliers");
            Set<Long> supplierSet = new HashSet(suppliers.size());
            for (DynamicObject supplier : suppliers) {
                DynamicObject supplierObj = supplier.getDynamicObject("fbasedataid");
                supplierSet.add(Long.valueOf(supplierObj.getLong("id")));
            }
            if (!supplierSet.isEmpty()) {
                filter.and(new QFilter("supplier", "in", supplierSet));
            }
        }
    }

    /**
     * Ids from the purchasers selection restrict the purchaser column.
     */
    private static void addPurchasersFilter(QFilter filter, IFormView view) {
        if (view.getModel().getValue("purchasers") != null) {
            DynamicObjectCollection purchasers = (DynamicObjectCollection) view.getModel().getValue("purchasers");
            Set<Long> purchaserSet = new HashSet(purchasers.size());
            for (DynamicObject purchaser : purchasers) {
                DynamicObject purchaserObj = purchaser.getDynamicObject("fbasedataid");
                purchaserSet.add(Long.valueOf(purchaserObj.getLong("id")));
            }
            if (!purchaserSet.isEmpty()) {
                filter.and(new QFilter("purchaser", "in", purchaserSet));
            }
        }
    }

    /**
     * adjustsuggests is a comma-separated string, and blank parts are skipped: "1,,3" gives
     * {"1","3"}. If every part is blank, no condition is added.
     */
    private static void addAdjustTypeFilter(QFilter filter, IFormView view) {
        if (view.getModel().getValue("adjustsuggests") != null) {
            String adjustSuggests = (String) view.getModel().getValue("adjustsuggests");
            Set<String> set = new HashSet(4);
            String[] adjusts = adjustSuggests.split(",");
            for (String adjust : adjusts) {
                if (!StringUtils.isBlank(adjust)) {
                    set.add(adjust);
                }
            }
            if (!set.isEmpty()) {
                filter.and(new QFilter("adjustsuggest", "in", set));
            }
        }
    }

    /**
     * "1" keeps rows whose adjustcause is neither empty nor null, and "0" keeps rows whose
     * adjustcause equals "". Any other value adds nothing.
     */
    private static void addAdjustReasonFilter(QFilter filter, IFormView view) {
        if (view.getModel().getValue("isadjustreason") != null) {
            String isadjust = (String) view.getModel().getValue("isadjustreason");
            if ("1".equals(isadjust)) {
                filter.and(new QFilter("adjustcause", "!=", ""));
                filter.and(QFilter.isNotNull("adjustcause"));
            } else if ("0".equals(isadjust)) {
                filter.and(new QFilter("adjustcause", "=", ""));
            }
        }
    }

    /**
     * "1" and "0" map to releasestatus true and false. Any other value leaves release status
     * unfiltered.
     */
    private static void addReleaseStatusFilter(QFilter filter, IFormView view) {
        if (view.getModel().getValue("isrelease") != null) {
            String isRelease = (String) view.getModel().getValue("isrelease");
            if ("1".equals(isRelease)) {
                filter.and(new QFilter("releasestatus", "=", Boolean.TRUE));
            } else if ("0".equals(isRelease)) {
                filter.and(new QFilter("releasestatus", "=", Boolean.FALSE));
            }
        }
    }

    /**
     * A non-blank supply type is matched with like against the bill type's name, not its id.
     */
    private static void addSupplyTypeFilter(QFilter filter, IFormView view) {
        if (view.getModel().getValue("supplytype") != null) {
            String supplyType = (String) view.getModel().getValue("supplytype");
            if (!StringUtils.isBlank(supplyType)) {
                filter.and(QFilter.like("billtype.name", supplyType));
            }
        }
    }

    /**
     * A non-blank supply bill number is matched with like against billno.
     */
    private static void addSupplyBillNoFilter(QFilter filter, IFormView view) {
        if (view.getModel().getValue("supplybillno") != null) {
            String supplyBillNo = (String) view.getModel().getValue("supplybillno");
            if (!StringUtils.isBlank(supplyBillNo)) {
                filter.and(QFilter.like("billno", supplyBillNo));
            }
        }
    }
}
