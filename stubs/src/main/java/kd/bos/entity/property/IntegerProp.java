// Stand-in for the host's property type IntegerProp: an empty class.
package kd.bos.entity.property;

public class IntegerProp {
}
