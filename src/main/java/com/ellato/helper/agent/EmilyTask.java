/*
 * Contract between the agent and one piece of work. start runs once, then tick is called until it
 * returns DONE or FAILED, and stop is a hook with no default effect. The default flags describe a
 * task that roams, lets the agent speak its ending, and stays in one dimension.
 */
package com.ellato.helper.agent;

import com.ellato.helper.HelperEntity;

/**
 * One unit of work that {@link EmilyAgent} runs tick by tick until it is done or fails.
 */
public interface EmilyTask {

    enum Status { RUNNING, DONE, FAILED }

    /** Short id, used in memory notes and the agent's done lines. */
    String name();

    /** What she is doing, shown as her task label. */
    String label();

    /**
     * RUNNING keeps the task going; DONE or FAILED ends it.
     */
    Status tick(HelperEntity entity, EmilyAgent agent);

    default void start(HelperEntity entity, EmilyAgent agent) {
    }

    default void stop(HelperEntity entity, EmilyAgent agent) {
    }

    /**
     * Whether the task takes her away from her owner, so the agent may call her back. Most work
     * does; tasks that stay put (craft, guard, deposit...) say false.
     */
    default boolean roaming() {
        return true;
    }

    /** True when the task speaks its own ending, so the agent's done line is skipped. */
    default boolean quietOnDone() {
        return false;
    }

    /** Only travel may lead into another dimension. */
    default boolean crossDimension() {
        return false;
    }
}
