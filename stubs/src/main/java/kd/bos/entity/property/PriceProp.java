// Stand-in for the host's property type PriceProp: an empty class.
package kd.bos.entity.property;

public class PriceProp {
}
