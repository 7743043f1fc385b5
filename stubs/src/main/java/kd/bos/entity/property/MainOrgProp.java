// Stand-in for the host's property type MainOrgProp: an empty class.
package kd.bos.entity.property;

public class MainOrgProp {
}
