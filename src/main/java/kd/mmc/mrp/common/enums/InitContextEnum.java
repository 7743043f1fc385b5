package kd.mmc.mrp.common.enums;

import kd.bos.dataentity.resource.ResManager;

/**
 * MRP 初始化类型: the code stored in mrp_initdata.inittype and the text stored in inittext.
 */
public enum InitContextEnum {
    /**
     * The constant names are the stored codes, so renaming one stops fromName finding rows already
     * saved.
     */
    MTOStrategy("制造策略", "InitContextEnum_0"),
    ResModule("资源注册", "InitContextEnum_1"),
    AlgoModule("计算方案", "InitContextEnum_2"),
    GrossDemand("毛需求定义", "InitContextEnum_3"),
    ExceptionMsg("例外信息", "InitContextEnum_4"),
    ReserveService("预留服务", "InitContextEnum_5");

    private final String text;
    private final String resourceKey;

    InitContextEnum(String text, String resourceKey) {
        this.text = text;
        this.resourceKey = resourceKey;
    }

    /** The code: the constant's name. */
    public String getName() {
        return name();
    }

    public String getValue() {
        // Resolved on every call; the constant never caches the text.
        return ResManager.loadKDString(text, resourceKey, "mmc-mrp-common", new Object[0]);
    }

    /**
     * The type with that code, or null when unknown.
     */
    public static InitContextEnum fromName(String name) {
        // Exact, case-sensitive match, so null or an unknown code gives null.
        for (InitContextEnum type : values()) {
            if (type.name().equals(name)) {
                return type;
            }
        }
        return null;
    }
}
