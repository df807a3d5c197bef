// Stand-in for Architectury's EventResult (the mod cannot be had here).
package dev.architectury.event;

// A listener's answer: go on to the next listener, or stop with a true/false verdict.
public final class EventResult {
    private static final EventResult PASS = new EventResult(false, null);
    private static final EventResult INTERRUPT_FALSE = new EventResult(true, false);

    private final boolean interrupt;
    private final Boolean value;

    private EventResult(boolean interrupt, Boolean value) {
        this.interrupt = interrupt;
        this.value = value;
    }

    public static EventResult pass() { return PASS; }

    public static EventResult interruptFalse() { return INTERRUPT_FALSE; }

    public boolean interruptsFurtherEvaluation() { return interrupt; }

    public boolean isFalse() { return Boolean.FALSE.equals(value); }
}
