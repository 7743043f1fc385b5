// Stand-in for the host's property type TextProp: an empty class.
package kd.bos.entity.property;

public class TextProp {
}
