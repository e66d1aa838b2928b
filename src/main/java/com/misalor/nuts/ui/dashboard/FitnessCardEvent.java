package com.misalor.nuts.ui.dashboard;

/**
 * Immutable event carrying a fitness card type code.
 */
public class FitnessCardEvent {
    private final int type;

    public FitnessCardEvent(int type) {
        this.type = type;
    }

    public int getType() {
        return type;
    }
}
