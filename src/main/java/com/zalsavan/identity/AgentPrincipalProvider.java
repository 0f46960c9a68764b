package com.zalsavan.identity;

/** Issues the principal bound to an agent. */
public interface AgentPrincipalProvider {

    /** Issues a principal for the agent the descriptor describes. */
    AgentPrincipal issue(AgentDescriptor descriptor);
}
