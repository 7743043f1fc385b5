// Stand-in for the host's property type BasedataProp: an empty class.
package kd.bos.entity.property;

public class BasedataProp {
}
