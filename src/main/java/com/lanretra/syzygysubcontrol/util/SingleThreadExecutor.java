/*
 * Sends each task to one single-thread executor created at construction, so tasks run one at a
 * time, in submission order, on its worker thread.
 */
package com.lanretra.syzygysubcontrol.util;

import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

/**
 * Wrapper class for Executors.newSingleThreadExecutor()
 *
 * @see Executor
 */
public class SingleThreadExecutor implements Executor {

    private final Executor delegate;

    public SingleThreadExecutor() {
        delegate = Executors.newSingleThreadExecutor();
    }

    @Override
    public void execute(Runnable command) {
        delegate.execute(command);
    }
}
