// Stand-in for the host's property type MuliLangTextProp: an empty class.
package kd.bos.entity.property;

public class MuliLangTextProp {
}
