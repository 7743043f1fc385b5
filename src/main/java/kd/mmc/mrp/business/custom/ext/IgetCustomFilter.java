/*
 * Declares one hook that supplies a QFilter for a component.
 */
package kd.mmc.mrp.business.custom.ext;

import kd.bos.orm.query.QFilter;

public interface IgetCustomFilter {


    /**
     * 获取对应组件的过滤条件
     * @return QFilter
     */
    QFilter getQFilter();
}
