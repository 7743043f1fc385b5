// Stand-in for the host's property type TextAreaProp: an empty class.
package kd.bos.entity.property;

public class TextAreaProp {
}
