package com.zalsavan.accountability;

/** Receives an account of every tool call an agent makes or is refused. */
@FunctionalInterface
public interface LiabilitySink {

    void record(LiabilityRecord record);
}
