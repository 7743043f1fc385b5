// Stand-in for the host's property type MaterielProp: an empty class.
package kd.bos.entity.property;

public class MaterielProp {
}
