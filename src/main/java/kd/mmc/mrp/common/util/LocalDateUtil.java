package kd.mmc.mrp.common.util;

import java.time.LocalDate;
import java.time.ZoneId;
import java.util.Date;

/**
 * Converts between Date and LocalDate in the default time zone.
 */
public class LocalDateUtil {

    public static LocalDate date2LocalDate(Date date) {
        // A null date throws; the day can shift if the JVM's default zone changes.
        return date.toInstant().atZone(ZoneId.systemDefault()).toLocalDate();
    }

    /**
     * The start of that day.
     */
    public static Date localDate2Date(LocalDate localDate) {
        return Date.from(localDate.atStartOfDay(ZoneId.systemDefault()).toInstant());
    }
}
