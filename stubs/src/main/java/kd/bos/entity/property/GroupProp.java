// Stand-in for the host's property type GroupProp: an empty class.
package kd.bos.entity.property;

public class GroupProp {
}
