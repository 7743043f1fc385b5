// Stand-in for the host's property type ComboProp: an empty class.
package kd.bos.entity.property;

public class ComboProp {
}
