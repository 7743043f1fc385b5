// Stand-in for the host's property type BooleanProp: an empty class.
package kd.bos.entity.property;

public class BooleanProp {
}
