/*
 * Moves callable work onto one long-lived daemon thread with an enlarged stack and blocks the
 * caller until the work finishes. The executor's thread factory records the thread it creates in
 * worker. run compares the current thread against it, so nested calls from a task run inline
 * instead of queuing behind themselves on the single thread and waiting forever.
 */
package com.melrodex.solomining.client;

import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

/**
 * Runs shader compilation tasks on a single dedicated daemon thread with a 64 MB stack.
 */
public final class ShaderCompileThread {
    private static final long STACK_SIZE = 64L * 1024 * 1024;

    private static volatile Thread worker;

    private static final ExecutorService EXECUTOR = Executors.newSingleThreadExecutor(runnable -> {
        Thread thread = new Thread(null, runnable, "Solo Mining Shader Compiler", STACK_SIZE);
        thread.setDaemon(true);
        // Recorded on every creation, so the reentrancy check still matches if the executor
        // replaces a dead thread.
        worker = thread;
        return thread;
    });

    private ShaderCompileThread() {
    }

    /**
     * Runs the task on the compiler thread and waits for its result; exceptions are rethrown on the
     * calling thread. When already called from the compiler thread, the task runs directly.
     */
    public static <T> T run(Callable<T> task) {
        if (Thread.currentThread() == worker) {
            return call(task);
        }

        Future<T> future = EXECUTOR.submit(task);
        try {
            return future.get();
        } catch (ExecutionException e) {
            // Unwraps the task's own exception so that callers see it instead of
            // ExecutionException.
            throw sneaky(e.getCause());
        } catch (InterruptedException e) {
            // Restores the interrupt flag before throwing; the task itself may still be running on
            // the worker.
            Thread.currentThread().interrupt();
            throw new IllegalStateException("Shader-Übersetzung unterbrochen", e);
        }
    }

    private static <T> T call(Callable<T> task) {
        try {
            return task.call();
        } catch (Exception e) {
            throw sneaky(e);
        }
    }

    // Rethrows any throwable unchecked without wrapping it.
    @SuppressWarnings("unchecked")
    private static <E extends Throwable> RuntimeException sneaky(Throwable t) throws E {
        throw (E) t;
    }
}
