// Stand-in for PlanOrderHelper of the platform's planning module: work calendars and plan order
// quantities, read from and written to the stand-in's store and objects.
package kd.mpscmm.msplan.mrp.business.helper;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.Date;
import java.util.List;
import java.util.TreeSet;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.standin.Store;

public class PlanOrderHelper {
    private static final String PURCHASEDPART = "10040";

    /** The days of the org's default work calendar from the given date on (all when null), else null. */
    public static DynamicObjectCollection getDefCalendar(Date fromDate, long orgId) {
        List<DynamicObject> calendars = Store.find("workcalendar",
                new QFilter[] {new QFilter("org", "=", orgId), new QFilter("isdefault", "=", Boolean.TRUE)});
        if (calendars.isEmpty()) {
            return null;
        }
        DynamicObjectCollection days = new DynamicObjectCollection("workcalendar.entryentity");
        for (DynamicObject day : calendars.get(0).getDynamicObjectCollection("entryentity")) {
            if (fromDate == null || !toLocal(day.getDate("date")).isBefore(toLocal(fromDate))) {
                days.add(day.copy());
            }
        }
        return days;
    }

    /** The first work day on or after the date; null without a calendar or a later work day. */
    public static Date getRecentWorkDate(Date date, long orgId) {
        TreeSet<LocalDate> workDays = workDays(orgId);
        return workDays == null ? null : toDate(workDays.ceiling(toLocal(date)));
    }

    /** The date moved by days work days (back when negative); null when the org has no calendar. */
    public static Date getToWorkDateToDate(int days, Date date, Long orgId, String materialAttr) {
        TreeSet<LocalDate> workDays = workDays(orgId);
        return workDays == null ? null : toDate(move(workDays, toLocal(date), days));
    }

    /** As getToWorkDateToDate, starting from the last work day on or before the date. */
    public static Date getToWorkDateToLastDate(int days, Date date, Long orgId, String materialAttr) {
        TreeSet<LocalDate> workDays = workDays(orgId);
        if (workDays == null) {
            return null;
        }
        LocalDate last = workDays.floor(toLocal(date));
        return last == null ? null : toDate(move(workDays, last, days));
    }

    public static Date getDate(Date date, int days) {
        return date == null ? null : toDate(toLocal(date).plusDays(days));
    }

    /** leadtime work days later; calendar days without a calendar or for purchased parts. */
    public static Date getReqDate(Date date, Integer leadtime, long orgId, String materialAttr) {
        int days = leadtime == null ? 0 : leadtime;
        Date reqDate = null;
        if (!PURCHASEDPART.equals(materialAttr)) {
            reqDate = getToWorkDateToDate(days, date, orgId, materialAttr);
        }
        return reqDate == null ? getDate(date, days) : reqDate;
    }

    public static void dealDropRequireqty(DynamicObject planOrder, BigDecimal dropQty) {
        for (DynamicObject entry : planOrder.getDynamicObjectCollection("entryentity")) {
            entry.set("entrydropqty", dropQty);
        }
    }

    /**
     * Scales the source entry's require quantity by newQty/oldQty onto the entry, and sets its
     * shortage and over-use quantities against the dropped quantity.
     */
    public static void recalCulationQty(DynamicObject entry, DynamicObject planOrder, DynamicObject srcEntry,
            int index, BigDecimal newQty, BigDecimal oldQty) {
        BigDecimal requireQty = srcEntry.getBigDecimal("entryrequireqty");
        if (oldQty != null && oldQty.signum() != 0) {
            requireQty = requireQty.multiply(newQty).divide(oldQty, 10, RoundingMode.HALF_UP).stripTrailingZeros();
        }
        BigDecimal dropQty = srcEntry.getBigDecimal("entrydropqty");
        entry.set("entryrequireqty", requireQty);
        entry.set("entryshortageqty", requireQty.subtract(dropQty).max(BigDecimal.ZERO));
        entry.set("entryoverqty", dropQty.subtract(requireQty).max(BigDecimal.ZERO));
    }

    public static void recalCulationCopentrysQty(DynamicObjectCollection copEntrys, BigDecimal newQty) {
        if (copEntrys != null) {
            for (DynamicObject copEntry : copEntrys) {
                copEntry.set("copqty", newQty.multiply(copEntry.getBigDecimal("copratio")));
            }
        }
    }

    private static TreeSet<LocalDate> workDays(Long orgId) {
        DynamicObjectCollection days = orgId == null ? null : getDefCalendar(null, orgId);
        if (days == null) {
            return null;
        }
        TreeSet<LocalDate> workDays = new TreeSet<>();
        for (DynamicObject day : days) {
            if (day.getBoolean("workday") && day.getDate("date") != null) {
                workDays.add(toLocal(day.getDate("date")));
            }
        }
        return workDays;
    }

    private static LocalDate move(TreeSet<LocalDate> workDays, LocalDate from, int days) {
        LocalDate current = from;
        for (int i = 0; i < Math.abs(days) && current != null; i++) {
            current = days > 0 ? workDays.higher(current) : workDays.lower(current);
        }
        return current;
    }

    private static LocalDate toLocal(Date date) {
        return date.toInstant().atZone(ZoneId.systemDefault()).toLocalDate();
    }

    private static Date toDate(LocalDate date) {
        return date == null ? null : Date.from(date.atStartOfDay(ZoneId.systemDefault()).toInstant());
    }
}
