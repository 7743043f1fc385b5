// Stand-in for the host's property type UnitProp: an empty class.
package kd.bos.entity.property;

public class UnitProp {
}
