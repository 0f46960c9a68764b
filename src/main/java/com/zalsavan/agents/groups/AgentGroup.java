package com.zalsavan.agents.groups;

import com.zalsavan.agents.Agent;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** An ordered team of agents; the first member leads a chat. */
public final class AgentGroup {

    private final CopyOnWriteArrayList<Agent> members = new CopyOnWriteArrayList<>();

    /** A snapshot of the members, in the order they joined. */
    public List<Agent> getMembers() {
        return List.copyOf(members);
    }

    public void add(Agent agent) {
        members.add(agent);
    }

    /** Removes the member with this id; returns whether there was one. */
    public boolean remove(String agentId) {
        return members.removeIf(a -> a.getId().equals(agentId));
    }

    /** Puts {@code agent} in the place of the member with the same id. */
    public void replace(Agent agent) {
        members.replaceAll(a -> a.getId().equals(agent.getId()) ? agent : a);
    }
}
