/*
 * Gathers a role's name, goal and domain through chained setters, each returning the builder, then
 * builds a Role; goal and domain stay null unless set.
 */
package com.zalsavan.roles;

/** Fluent builder for {@link Role}. */
public final class RoleBuilder {

    private String name;
    private String goal;
    private String domain;

    private RoleBuilder() {}

    public static RoleBuilder create() {
        return new RoleBuilder();
    }

    public RoleBuilder name(String name) {
        this.name = name;
        return this;
    }

    public RoleBuilder goal(String goal) {
        this.goal = goal;
        return this;
    }

    public RoleBuilder domain(String domain) {
        this.domain = domain;
        return this;
    }

    /** Builds the role; the name is required. */
    public Role build() {
        // Blank names are rejected here too, since the Role constructor checks only for null.
        if (name == null || name.isBlank()) {
            throw new IllegalArgumentException("Role name is required");
        }
        return new Role(name, goal, domain);
    }
}
