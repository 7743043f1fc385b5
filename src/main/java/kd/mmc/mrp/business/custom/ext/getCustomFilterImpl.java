/*
 * Implements the filter hook by returning null, which adds no condition.
 */
package kd.mmc.mrp.business.custom.ext;

import kd.bos.orm.query.QFilter;

public class getCustomFilterImpl implements IgetCustomFilter {
    @Override
    public QFilter getQFilter() {
        return null;
    }
}
