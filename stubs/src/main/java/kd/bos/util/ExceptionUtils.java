// Stand-in for the host's exception helpers.
package kd.bos.util;

public class ExceptionUtils {
    public static String getExceptionStackTraceMessage(Throwable error) {
        return org.apache.commons.lang3.exception.ExceptionUtils.getStackTrace(error);
    }
}
