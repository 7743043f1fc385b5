package kd.mmc.mrp.common.consts;

/**
 * 计划订单常量
 */
public class PlanOrderConst {

    /**
     * 脱料状态: A 未脱料, C 部分脱料, D 全部脱料
     */
    public enum DropStatusEnum {
        /**
         * There is no B constant, so the ordinals 0, 1 and 2 do not follow the letters.
         */
        A, C, D
    }
}
