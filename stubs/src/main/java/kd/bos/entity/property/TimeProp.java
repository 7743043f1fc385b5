// Stand-in for the host's property type TimeProp: an empty class.
package kd.bos.entity.property;

public class TimeProp {
}
