// Stand-in for the host's property type OrgProp: an empty class.
package kd.bos.entity.property;

public class OrgProp {
}
