// Stand-in for the host's property type DecimalProp: an empty class.
package kd.bos.entity.property;

public class DecimalProp {
}
