// Stand-in for the host's lock factory.
package kd.bos.mutex;

public class MutexFactory {
    public static DataMutex createDataMutex() {
        return new DataMutex();
    }
}
