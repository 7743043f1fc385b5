// Stand-in for the host's property type LargeTextProp: an empty class.
package kd.bos.entity.property;

public class LargeTextProp {
}
