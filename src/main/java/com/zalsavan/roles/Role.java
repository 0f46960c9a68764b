package com.zalsavan.roles;

import java.util.Objects;

/** A role an agent plays: its name, the goal it pursues and the domain it keeps to. */
public final class Role {

    private final String name;
    private final String goal;
    private final String domain;

    Role(String name, String goal, String domain) {
        this.name = Objects.requireNonNull(name, "name");
        this.goal = goal;
        this.domain = domain;
    }

    public String getName() {
        return name;
    }

    public String getGoal() {
        return goal;
    }

    public String getDomain() {
        return domain;
    }

    @Override
    public String toString() {
        return "Role[" + name + "]";
    }
}
