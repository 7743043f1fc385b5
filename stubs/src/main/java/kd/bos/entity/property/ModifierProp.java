// Stand-in for the host's property type ModifierProp: an empty class.
package kd.bos.entity.property;

public class ModifierProp {
}
