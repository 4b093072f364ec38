package com.torletro.spark.download;

import java.util.concurrent.ConcurrentHashMap;

/** The batch running in each mode of a transfer manager. */
public class TaskQueue<M, T> {
    private final ConcurrentHashMap<M, T> tasks = new ConcurrentHashMap<M, T>();

    public T getTask(M mode) {
        return tasks.get(mode);
    }

    public void put(M mode, T task) {
        tasks.put(mode, task);
    }
}
