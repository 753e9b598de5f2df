package com.lanretra.syzygysubcontrol.util;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

/**
 * Holds one shared executor per kind of work. The single instance is created lazily on the first
 * getInstance call.
 */
public class AppExecutors {

    private static AppExecutors instance;

    /**
     * A SingleThreadExecutor, so disk tasks run one at a time in submission order.
     */
    private final Executor diskIO;

    /**
     * Fixed pool of 10 threads, so up to ten network tasks run at once and the rest wait in its
     * queue.
     */
    private final Executor networkIO;

    private final Executor mainThread;

    // singleThread is accepted but not kept
    private AppExecutors(Executor diskIO, Executor networkIO, Executor singleThread, Executor mainThread) {
        this.diskIO = diskIO;
        this.networkIO = networkIO;
        this.mainThread = mainThread;
    }

    /**
     * If there's no instance of this class, a new instance would be created
     *
     * @return instance of the this class
     */
    public static AppExecutors getInstance() {
        if (instance == null)
            instance = new AppExecutors(new SingleThreadExecutor(), Executors.newFixedThreadPool(10), Executors.newSingleThreadExecutor(), new MainThreadExecutor());

        return instance;
    }

    public Executor getDiskIO() {
        return diskIO;
    }

    public Executor getMainThread() {
        return mainThread;
    }

    public Executor getNetworkIO() {
        return networkIO;
    }

    /**
     * This class responsible to execute task on the Main thread
     * by using this class, operation would result in a updating the UI
     *
     * @see Executor
     */
    private static class MainThreadExecutor implements Executor {

        /* private Handler that initialized with main thread */
        private Handler handler = new Handler(Looper.getMainLooper());

        /**
         * Posting queues the task behind pending main-thread work, even when execute is called
         * from the main thread.
         */
        @Override
        public void execute(Runnable runnable) {
            /* implementation of execute method in interface Executor to enable operation on the Main thread */
            handler.post(runnable);
        }
    }
}
