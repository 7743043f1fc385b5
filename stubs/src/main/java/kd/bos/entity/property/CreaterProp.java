// Stand-in for the host's property type CreaterProp: an empty class.
package kd.bos.entity.property;

public class CreaterProp {
}
