// Stand-in for the host's thread pools: the task runs at once in the calling thread.
package kd.bos.threads;

public class ThreadPools {
    public static void executeOnce(String name, Runnable task) {
        task.run();
    }
}
