package moo.locker.common;

import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

/** Shared background executor. */
public class AppExecutors {
    private static AppExecutors instance;
    private final Executor background = Executors.newFixedThreadPool(3);

    public static synchronized AppExecutors getInstance() {
        if (instance == null) instance = new AppExecutors();
        return instance;
    }

    public Executor backgroundExecutor() {
        return background;
    }
}
