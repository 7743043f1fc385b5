// Stand-in for the host's property type QtyProp: an empty class.
package kd.bos.entity.property;

public class QtyProp {
}
