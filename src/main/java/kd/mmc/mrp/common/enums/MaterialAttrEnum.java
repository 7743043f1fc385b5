/*
 * Each constant carries a stored material attribute code; PURCHASEDPART's is "10040".
 */
package kd.mmc.mrp.common.enums;

/**
 * 物料属性
 */
public enum MaterialAttrEnum {
    PURCHASEDPART("10040");

    private final String value;

    MaterialAttrEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
