// Stand-in for the host's property type ItemClassTypeProp: an empty class.
package kd.bos.entity.property;

public class ItemClassTypeProp {
}
