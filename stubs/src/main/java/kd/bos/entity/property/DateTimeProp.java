// Stand-in for the host's property type DateTimeProp: an empty class.
package kd.bos.entity.property;

public class DateTimeProp {
}
