/*
 * Runs tasks asynchronously on one process-wide cached pool held by the eagerly built singleton;
 * threads are made on demand, idle ones are reused and later reclaimed, and each is a daemon so
 * running tasks cannot keep the JVM alive.
 */
package com.huawei.communicate.util.threadpool;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * 通信公共线程池, 按需创建守护线程, 空闲线程自动回收
 * 
 */
public final class ThreadPool {

    private static final ThreadPool INSTANCE = new ThreadPool();

    private final AtomicInteger threadNumber = new AtomicInteger(1);

    private final ExecutorService executor = Executors.newCachedThreadPool(r -> {
        // Names run CommThreadPool-1, -2, and so on, in creation order.
        Thread t = new Thread(r, "CommThreadPool-" + threadNumber.getAndIncrement());
        t.setDaemon(true);
        return t;
    });

    private ThreadPool() {
    }

    /**
     * 获取线程池实例
     * @return 线程池
     */
    public static ThreadPool getInstance() {
        return INSTANCE;
    }

    /**
     * 异步执行任务
     * @param task 任务
     */
    public void execute(Runnable task) {
        executor.execute(task);
    }
}
