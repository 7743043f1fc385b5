// Stand-in for the host's property type FlexProp: an empty class.
package kd.bos.entity.property;

public class FlexProp {
}
