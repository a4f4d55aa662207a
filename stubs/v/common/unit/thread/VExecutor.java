/*
 * Stand-in for the outside "v" utility library, which no registry serves: a small replacement
 * written from its callers in this project, with only the members they use.
 */
package v.common.unit.thread;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

/**
 * A fixed number of single-thread lanes: the tasks of one hash run in order on one lane, while
 * other hashes may run beside them. The threads are daemons.
 */
public class VExecutor {
    protected final ExecutorService[] lanes;

    public VExecutor(int threadCount) {
        lanes = new ExecutorService[threadCount];
        ThreadFactory factory = new ThreadFactory() {
            @Override
            public Thread newThread(Runnable r) {
                Thread t = new Thread(r, "VExecutor");
                t.setDaemon(true);
                return t;
            }
        };
        for (int i = 0; i < threadCount; i++) {
            lanes[i] = Executors.newSingleThreadExecutor(factory);
        }
    }

    public void execute(int hash, Runnable task) {
        lanes[(hash & Integer.MAX_VALUE) % lanes.length].execute(task);
    }
}
