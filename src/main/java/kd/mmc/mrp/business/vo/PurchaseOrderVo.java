/*
 * Plain mutable holder with no logic: each field is set and read only through its own getter and
 * setter, nothing is checked, and any field but the duplicate flag may be null.
 */
package kd.mmc.mrp.business.vo;

import java.math.BigDecimal;
import java.util.Date;

/**
 * One open purchase order line read for the adjust suggestion import, keyed by bill number and
 * line number.
 */
public class PurchaseOrderVo {
    /**
     * Paired with lineNo to identify the order line; neither is checked for null or blank here.
     */
    private String billNo;
    /**
     * Held as text, so line keys compare as strings: "1" and "01" are different lines.
     */
    private String lineNo;
    private Long materialId;
    private Long purchaser;
    private Long supplier;
    private Long org;
    /**
     * getOriginDate hands back this same Date object and setOriginDate keeps the caller's object,
     * so changing either Date afterwards changes this line's date too.
     */
    private Date originDate;
    private Long baseunit;
    /**
     * BigDecimal.equals also compares scale, so 25 and 25.00 are unequal; compare quantities with
     * compareTo.
     */
    private BigDecimal qty;
    /**
     * The bill and entry ids are kept as strings, unlike the Long ids of the material, purchaser,
     * supplier and the other references.
     */
    private String billId;
    private String billEntryId;
    private Long tracknumber;
    private Long configuredcode;
    private Long project;
    private Long auxpty;
    private String adjustResourceName;
    /**
     * A primitive, so it reads false until setDuplicate is called, while every other field starts
     * null.
     */
    private boolean duplicate;

    public String getBillNo() {
        return billNo;
    }

    public void setBillNo(String billNo) {
        this.billNo = billNo;
    }

    public String getLineNo() {
        return lineNo;
    }

    public void setLineNo(String lineNo) {
        this.lineNo = lineNo;
    }

    public Long getMaterialId() {
        return materialId;
    }

    public void setMaterialId(Long materialId) {
        this.materialId = materialId;
    }

    public Long getPurchaser() {
        return purchaser;
    }

    public void setPurchaser(Long purchaser) {
        this.purchaser = purchaser;
    }

    public Long getSupplier() {
        return supplier;
    }

    public void setSupplier(Long supplier) {
        this.supplier = supplier;
    }

    public Long getOrg() {
        return org;
    }

    public void setOrg(Long org) {
        this.org = org;
    }

    public Date getOriginDate() {
        return originDate;
    }

    public void setOriginDate(Date originDate) {
        this.originDate = originDate;
    }

    public Long getBaseunit() {
        return baseunit;
    }

    public void setBaseunit(Long baseunit) {
        this.baseunit = baseunit;
    }

    public BigDecimal getQty() {
        return qty;
    }

    public void setQty(BigDecimal qty) {
        this.qty = qty;
    }

    public String getBillId() {
        return billId;
    }

    public void setBillId(String billId) {
        this.billId = billId;
    }

    public String getBillEntryId() {
        return billEntryId;
    }

    public void setBillEntryId(String billEntryId) {
        this.billEntryId = billEntryId;
    }

    public Long getTracknumber() {
        return tracknumber;
    }

    public void setTracknumber(Long tracknumber) {
        this.tracknumber = tracknumber;
    }

    public Long getConfiguredcode() {
        return configuredcode;
    }

    public void setConfiguredcode(Long configuredcode) {
        this.configuredcode = configuredcode;
    }

    public Long getProject() {
        return project;
    }

    public void setProject(Long project) {
        this.project = project;
    }

    public Long getAuxpty() {
        return auxpty;
    }

    public void setAuxpty(Long auxpty) {
        this.auxpty = auxpty;
    }

    public String getAdjustResourceName() {
        return adjustResourceName;
    }

    public void setAdjustResourceName(String adjustResourceName) {
        this.adjustResourceName = adjustResourceName;
    }

    public boolean isDuplicate() {
        return duplicate;
    }

    public void setDuplicate(boolean duplicate) {
        this.duplicate = duplicate;
    }
}
