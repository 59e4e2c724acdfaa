/*
 * Holds a Runnable given at construction but never runs it.
 */
package com.garvevik.carcrash;

public class RepeatingTask {

    final Runnable task;

    public RepeatingTask(Runnable task) {
        this.task = task;
    }
}
