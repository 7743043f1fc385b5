// Stand-in for the host's property type ItemClassProp: an empty class.
package kd.bos.entity.property;

public class ItemClassProp {
}
