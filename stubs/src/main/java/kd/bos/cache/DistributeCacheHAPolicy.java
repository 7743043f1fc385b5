// Stand-in for the host's cache policy; the stand-in's cache has one policy.
package kd.bos.cache;

public class DistributeCacheHAPolicy {
}
