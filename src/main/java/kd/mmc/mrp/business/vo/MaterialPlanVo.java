package kd.mmc.mrp.business.vo;

/**
 * The plan of one material that gives the planner of an imported suggestion.
 */
public class MaterialPlanVo {
    private Long id;
    /**
     * Planner user id for the imported suggestion; a Long, so it is null when unset.
     */
    private Long operator;
    /**
     * Held as a text code, like the values of MaterialAttrEnum.
     */
    private String materialAttr;

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public Long getOperator() {
        return operator;
    }

    public void setOperator(Long operator) {
        this.operator = operator;
    }

    public String getMaterialAttr() {
        return materialAttr;
    }

    public void setMaterialAttr(String materialAttr) {
        this.materialAttr = materialAttr;
    }
}
