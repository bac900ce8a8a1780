package com.aldenor.orpheodroidui.triggering.strategy;

import com.aldenor.orpheodroidmodel.triggering.Trigger;

/**
 * Decides whether a trigger may open its stop.
 */
public interface IShouldTriggerStrategy {

    /**
     * The trigger's stop may be null when only a keycode was received.
     */
    boolean shouldTrigger(Trigger trigger);
}
