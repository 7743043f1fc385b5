/*
 * Builds an unsaved plan-order change log (mrp_xplanorderlog) from a plan-order change bill and
 * the plan order it changes. makeUpXPlanorderChangeLog checks the change type, copies header
 * fields from the bill, then adds one entry, or two when XPlanOrderChangehelper.judgeIsSplit
 * reports a split: the source plan order's entry first, then one labelled with the localized
 * split-order text. Each mapped field in an entry holds one display string: a single value when
 * old and new match, "old -> new" otherwise with an arrow for quantity direction, or the localized
 * "none" text. The class also supplies the select-field list for querying logs and a lookup of an
 * entry by bill number or split label.
 */
package kd.mmc.mrp.business.helper;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.mmc.mrp.common.consts.XPlanOrderLogConst;

public class XPlanOrderChangeLoghelper {
    private static final Log log = LogFactory.getLog(XPlanOrderChangeLoghelper.class);
    
    /**
     * Throws KDBizException when the bill's changetype is empty, before any field is filled. The
     * header is then filled, then the entries; both steps read changetype from the bill again.
     */
    public static DynamicObject makeUpXPlanorderChangeLog(String changeStatus,DynamicObject planorderChangeBill,
            DynamicObject planOrder) {

        DynamicObject xplanOrderlog = BusinessDataServiceHelper.newDynamicObject("mrp_xplanorderlog");
        String changetype = planorderChangeBill.getString("changetype");
        if (StringUtils.isEmpty(changetype)) {
            throw new KDBizException(ResManager.loadKDString("计划建议变更单变更类型为空。",
                    "XPlanOrderChangeLoghelper_0", "mmc-mrp-business",
                    new Object[0]));
        }
        dealXPlanOrderChangeLog(changeStatus, xplanOrderlog,planorderChangeBill);
        dealXPlanOrderChangeLogEntry(xplanOrderlog, planorderChangeBill, planOrder);

        return xplanOrderlog;
    }
    
    private static void dealXPlanOrderChangeLogEntry(DynamicObject xplanOrderlog,
            DynamicObject planorderChangeBill, DynamicObject planOrder) {

        BigDecimal changeQty = planorderChangeBill.getBigDecimal("changeqty");
        BigDecimal oldMakeQty = planOrder.getBigDecimal("orderqty");
        BigDecimal dropQty = planOrder.getBigDecimal("dropqty");
        String changetype = planorderChangeBill.getString("changetype");
        // The open quantity passed in is orderqty minus dropqty, e.g. orderqty 100 and dropqty 20
        // give 80.
        Boolean isSplit = XPlanOrderChangehelper.judgeIsSplit(changetype, oldMakeQty.subtract(dropQty), changeQty,
                dropQty);
        DynamicObjectCollection entryentity = xplanOrderlog
                .getDynamicObjectCollection("entryentity");
        // False marks the entry that describes the source plan order, not the split one.
        Boolean isSplitOrder = false;// 源计划建议
        xPlanOrderChangeLogEntryMod(entryentity, planorderChangeBill, planOrder, isSplit, isSplitOrder);

    }

    /**
     * The recursive call passes true, so the condition fails on the second pass: a split yields
     * exactly two entries (source, then split) and a non-split yields one.
     */
    private static void xPlanOrderChangeLogEntryMod(DynamicObjectCollection entryentity,
            DynamicObject planorderChangeBill, DynamicObject planOrder, boolean isSplit, Boolean isSplitOrder) {
        DynamicObject addNew = entryentity.addNew();
        xPlanOrderChangeLogFixEntry(addNew, planorderChangeBill, isSplitOrder);
        xPlanOrderChangeLogchangeEntry(addNew, planorderChangeBill, planOrder, isSplit, isSplitOrder);
        // 拆分时再为拆分订单生成一条分录
        if (isSplit&&!isSplitOrder) {
            xPlanOrderChangeLogEntryMod(entryentity, planorderChangeBill, planOrder, isSplit,true);
        }
    }

    /**
     * 填充分录更改状态的日志信息
     */
    public static void xPlanOrderChangeLogchangeEntry(DynamicObject addNew,
            DynamicObject planorderChangeBill, DynamicObject planOrder, boolean isSplit, Boolean isSplitOrder) {
        // Each map key names both the change-bill field read and the log-entry field written; its
        // value names the plan-order field holding the old value.
        String changetype = planorderChangeBill.getString("changetype");
        //计划建议变更单映射的属性 XPlanOrderChangeBill
        Map<String, String> xPlanLogMap = XPlanOrderLogConst.getXPlanLogMap(changetype);
        //计划建议变更单的值是否需要变更信息
        Map<String, Boolean> xPlanLogValue = XPlanOrderLogConst.getXPlanLogValue(changetype);
        //值为计划建议变更单，则取的是变更单的值
        for (Map.Entry<String, String> xPlanLogEntry : xPlanLogMap.entrySet()) {
            Object changeValue = null;
            String srcValueTag = xPlanLogEntry.getValue();
            String changeValueTag = xPlanLogEntry.getKey();
            // Unboxed on the next line, so every key of the log map must also be present in the
            // value map or a NullPointerException is thrown.
            Boolean isChange = xPlanLogValue.get(changeValueTag);
            if (!isChange) {
                // Here both values come from the same plan-order field, so the entry shows a
                // single value, except for a type "C" quantity, which becomes old minus itself,
                // e.g. "100 -> 0↓".
                changeValue = planOrder.get(srcValueTag);
            } else {
                changeValue = planorderChangeBill.get(changeValueTag);
            }
            Object srcValue = planOrder.get(srcValueTag);
            String combinValue = dealCombineValue(srcValue, changeValue, isSplit,isSplitOrder,changetype);
            addNew.set(changeValueTag, combinValue);
        }
    }

    /**
     * 填充分录固定字段的信息
     * 
     * @param isSplitOrder 是否为拆分订单，true为拆分订单
     */
    private static void xPlanOrderChangeLogFixEntry(DynamicObject addNew, DynamicObject planorderChangeBill,Boolean isSplitOrder) {
        DynamicObject material = planorderChangeBill.getDynamicObject("material");
        addNew.set("material", material);
        // The split-order label written here is the text getXPlanOrderLogEntry later matches to
        // find the split entry.
        if (!isSplitOrder) {
            addNew.set("srcbillnoentry", planorderChangeBill.get("sourceno"));
        }else {
            addNew.set("srcbillnoentry",ResManager.loadKDString("拆分订单",
                    "XPlanOrderChangeLoghelper_3", "mmc-mrp-business", new Object[0]));
        }
        addNew.set("configuredcode", planorderChangeBill.get("configuredcode"));
        addNew.set("unit", planorderChangeBill.get("unit"));
    }

    /**
     * Fills the same fixed fields as xPlanOrderChangeLogFixEntry but from a plan order, using its
     * own billno as the source number.
     */
    public static void xPlanOrderChangeLog(DynamicObject addNew, DynamicObject planOrder) {

        DynamicObject material = planOrder.getDynamicObject("material");
        addNew.set("material", material);
        addNew.set("srcbillnoentry", planOrder.get("billno"));
        addNew.set("configuredcode", planOrder.get("configuredcode"));
        addNew.set("unit", planOrder.get("unit"));
    }

    /**
     * The branch is chosen by the runtime type of changeValue; BigDecimal needs both values to be
     * BigDecimal, and anything else falls back to toString. Returns the localized "none" text when
     * both values are null or both render empty.
     */
    private static String dealCombineValue(Object srcValue, Object changeValue, Boolean isSplit, Boolean isSplitOrder,String changetype) {

        String combineValue = ResManager.loadKDString("无", "XPlanOrderChangeLoghelper_4",
                "mmc-mrp-business", new Object[0]);
        if (srcValue == null && changeValue == null) {
            return combineValue;
        }
        String oldValueStr = "";
        String newValueStr = "";
        String changeFlag = "";
        if (changeValue instanceof Date) {
            // For the source entry of a split the old date is shown on both sides, so it renders
            // as one unchanged value.
            if (isSplit && !isSplitOrder) {//拆分操作，原计划建议的值相等
                oldValueStr = newValueStr = transDate(srcValue);
            }else {
                if (srcValue!=null) {
                    oldValueStr = transDate(srcValue);
                }
                newValueStr = transDate(changeValue);
            }
        } else if(changeValue instanceof DynamicObject) {
            if (isSplit&&!isSplitOrder) {//拆分操作
                // Base data renders as its "number" property; a non-DynamicObject value renders as
                // an empty string.
                oldValueStr = newValueStr = transDynamicObject(srcValue);
            }else {
                if (srcValue!=null) {
                    oldValueStr =   transDynamicObject(srcValue);
                }
                newValueStr = transDynamicObject(changeValue);
            }
        }else if(changeValue instanceof BigDecimal && srcValue instanceof BigDecimal){
            //数量
            BigDecimal newValueBigDecimal = BigDecimal.ZERO;
            BigDecimal oldValueBigDecimal = BigDecimal.ZERO;
            // The split order starts from zero, so a change quantity of 30 renders as "0 -> 30↑".
            if (isSplitOrder) {//拆分订单，新值取变更单的值
                newValueBigDecimal = (BigDecimal)changeValue;
            }else {
                // Equal quantities on a non-"C" change render once; otherwise the new value is old
                // minus change, e.g. 100 and 30 give "100 -> 70↓".
                if (((BigDecimal)changeValue).compareTo(((BigDecimal)srcValue))==0&&!"C".equals(changetype)) {//变更单中的值等于原计划建议的值，针对数量字段(拆分操作)
                    oldValueBigDecimal = newValueBigDecimal = (BigDecimal)changeValue;
                }else {
                    oldValueBigDecimal = (BigDecimal)srcValue;
                    newValueBigDecimal = ((BigDecimal)srcValue).subtract(((BigDecimal)changeValue));
                }
            }
            // The arrow points toward the new value: ↑ when it is larger, ↓ when smaller, none
            // when equal.
            if(oldValueBigDecimal.compareTo(newValueBigDecimal)!=0){
                int compareResult = oldValueBigDecimal.compareTo(newValueBigDecimal);
                if (compareResult<0) {//变大
                    changeFlag = "↑";
                }else if(compareResult>0) {//变小
                    changeFlag = "↓";
                }
            }
            // stripTrailingZeros drops scale (70.000 becomes 70), and toPlainString keeps whole
            // numbers out of exponent form, so 100 stays "100" rather than "1E+2".
            oldValueStr = oldValueBigDecimal.stripTrailingZeros().toPlainString();
            newValueStr = newValueBigDecimal.stripTrailingZeros().toPlainString();
        } else {
            if (srcValue!=null) {
                oldValueStr = srcValue.toString();
            }
            if (changeValue!=null) {
                newValueStr = changeValue.toString();
            }
        }
        // An empty side is shown as the "none" text, so an empty old value and new value A render
        // as "none -> A".
        if (StringUtils.isNotEmpty(oldValueStr) || StringUtils.isNotEmpty(newValueStr)) {
            if (StringUtils.equals(newValueStr, oldValueStr)) {
                combineValue = transEmpty(oldValueStr);
            }else {
                combineValue = transEmpty(oldValueStr) + " -> " + transEmpty(newValueStr) + changeFlag;
            }
        }
        return combineValue;
    }

    /**
     * Returns the "number" property of base data, or an empty string for null or any other type.
     */
    private static String transDynamicObject(Object value) {
        String number = "";
        if (value instanceof DynamicObject) {
            DynamicObject baseData = (DynamicObject)value;
            number = baseData.getString("number");
        }
        return number;
    }
    
    /**
     * 字符转换，如果为空，返回：“无”。
     */
    private static String transEmpty(String value) {
        return StringUtils.isEmpty(value) ? ResManager.loadKDString("无", "XMftOrderChangeLogUtils_6",
                "mmc-pom-common", new Object[0]) : value;
    }
    
    private static String transDate(Object value) {
        // A new formatter per call means no SimpleDateFormat instance is shared between threads;
        // dates are formatted in the default time zone.
        return new SimpleDateFormat("yyyy/MM/dd").format((Date)value);
    }

    /**
     * 变更日志查询字段
     */
    public static String getSelectXPlanOrderRLogFields() {
        // Produces one comma-separated property list with no trailing comma; entry fields are
        // addressed as "entryentity.<field>".
        StringBuilder fields = new StringBuilder();
        fields.append("id").append(',');
        fields.append("srcbillid").append(',');
        fields.append("srcbillno").append(',');
        fields.append("xbillid").append(',');
        fields.append("xbillno").append(',');
        fields.append("creator").append(',');
        fields.append("createtime").append(',');
        fields.append("modifier").append(',');
        fields.append("modifytime").append(',');
        fields.append("auditdate").append(',');
        fields.append("auditor").append(',');
        fields.append("xreason").append(',');
        fields.append("changetype").append(',');
        fields.append("changestatus").append(',');
        fields.append("org").append(',');
        fields.append("proorpurorg").append(',');
        fields.append("entryentity").append('.').append("seqfield")
                .append(',');
        fields.append("entryentity").append('.').append("material")
                .append(',');
        fields.append("entryentity").append('.').append("seqfield")
                .append(',');
        fields.append("entryentity").append('.')
                .append("srcbillnoentry").append(',');
        fields.append("entryentity").append('.').append("changeqty")
                .append(',');
        fields.append("entryentity").append('.').append("changedate")
                .append(',');
        fields.append("entryentity").append('.')
                .append("changtracknumber").append(',');
        fields.append("entryentity").append('.')
                .append("changsupplier").append(',');
        fields.append("entryentity").append('.')
                .append("configuredcode").append(',');
        fields.append("entryentity").append('.').append("unit");

        return fields.toString();
    }
    
    
    /**
     * 按变更单填充变更日志表头信息
     */
    public static void dealXPlanOrderChangeLog(String changeStatus,DynamicObject xplanOrderlog, DynamicObject planorderChangeBill) {
        // The change status comes from the caller; the x-bill fields identify the change bill
        // itself, while srcbillid and srcbillno carry its source plan order's id and number.
        xplanOrderlog.set("changestatus", changeStatus);
        xplanOrderlog.set("changetype",
                planorderChangeBill.getString("changetype"));
        xplanOrderlog.set("xbillid", planorderChangeBill.getPkValue());
        xplanOrderlog.set("xbillno", planorderChangeBill.get("billno"));
        xplanOrderlog.set("xreason", planorderChangeBill.get("reason"));
        xplanOrderlog.set("org", planorderChangeBill.get("org"));
        xplanOrderlog.set("proorpurorg", planorderChangeBill.get("proorpurorg"));
        xplanOrderlog.set("srcbillid", planorderChangeBill.get("sourceid"));
        xplanOrderlog.set("srcbillno", planorderChangeBill.get("sourceno"));
        xplanOrderlog.set("creator", planorderChangeBill.get("creator"));
        xplanOrderlog.set("createtime", planorderChangeBill.get("createtime"));
        xplanOrderlog.set("modifier", planorderChangeBill.get("auditor"));
        xplanOrderlog.set("modifytime", planorderChangeBill.get("modifytime"));
        xplanOrderlog.set("auditor", planorderChangeBill.get("auditor"));
        xplanOrderlog.set("auditdate", planorderChangeBill.get("auditdate"));
    }
    /**
     * Scans entries in order and returns the first whose source number equals the new plan order's
     * billno or, when isSplitOrder is true, the split-order label; an earlier split entry
     * therefore wins over a later billno match. Returns null when nothing matches.
     */
    public static DynamicObject getXPlanOrderLogEntry(DynamicObject newPlanOrder,DynamicObject xplanorderLog,Boolean isSplitOrder){
        DynamicObject result = null;
        String splitNumber = ResManager.loadKDString("拆分订单", "XPlanOrderChangeLoghelper_3",
                "mmc-mrp-business", new Object[0]);
        String billNo = newPlanOrder.getString("billno");
        DynamicObjectCollection entryentity = xplanorderLog.getDynamicObjectCollection("entryentity");
        for (DynamicObject entry : entryentity) {
            String srcbillNo = entry.getString("srcbillnoentry");
            // billNo must be non-null; a null srcbillNo simply fails the equals check.
            if (billNo.equals(srcbillNo)) {
                return entry;                 
            }
            if(isSplitOrder) {
                if (splitNumber.equals(srcbillNo)) {
                    return entry;                 
                }
            }
        }
        return result;
    }
}
