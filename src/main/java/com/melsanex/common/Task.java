package com.melsanex.common;

/** A piece of background work handed to {@link AsyncRunner}. */
public interface Task extends Runnable {
}
