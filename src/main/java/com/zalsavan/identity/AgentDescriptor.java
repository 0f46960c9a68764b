package com.zalsavan.identity;

import java.util.List;

/**
 * What an agent is, as its principal attests: its class, system prompt, tool names and model.
 */
public record AgentDescriptor(String agentClass, String systemPrompt, List<String> toolNames,
                              String model) {

    public AgentDescriptor {
        toolNames = toolNames == null ? List.of() : List.copyOf(toolNames);
    }

    public static Builder builder() {
        return new Builder();
    }

    /** Fluent builder for {@link AgentDescriptor}. */
    public static final class Builder {
        private String agentClass;
        private String systemPrompt;
        private List<String> toolNames;
        private String model;

        private Builder() {}

        public Builder agentClass(String agentClass) {
            this.agentClass = agentClass;
            return this;
        }

        public Builder systemPrompt(String systemPrompt) {
            this.systemPrompt = systemPrompt;
            return this;
        }

        public Builder toolNames(List<String> toolNames) {
            this.toolNames = toolNames;
            return this;
        }

        public Builder model(String model) {
            this.model = model;
            return this;
        }

        public AgentDescriptor build() {
            return new AgentDescriptor(agentClass, systemPrompt, toolNames, model);
        }
    }
}
