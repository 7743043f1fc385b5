// Stand-in for the host's property type UserProp: an empty class.
package kd.bos.entity.property;

public class UserProp {
}
