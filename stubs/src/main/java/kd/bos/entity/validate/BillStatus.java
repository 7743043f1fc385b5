// Stand-in for the host's bill status.
package kd.bos.entity.validate;

public enum BillStatus {
    A, B, C
}
