// Stand-in for the host's property type BigIntProp: an empty class.
package kd.bos.entity.property;

public class BigIntProp {
}
