package com.zalsavan.agents;

import com.zalsavan.accountability.AuthorityScope;
import com.zalsavan.accountability.LiabilitySink;
import com.zalsavan.identity.AgentPrincipal;
import com.zalsavan.llm.LLMClient;
import com.zalsavan.rag.KnowledgeEntry;
import com.zalsavan.roles.Role;
import com.zalsavan.tools.method.DynamicToolMethod;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Fluent builder for {@link Agent}; an id and an LLM client are required. */
public final class AgentBuilder {

    String id;
    LLMClient llm;
    final List<Role> roles = new ArrayList<>();
    final List<Object> toolPojos = new ArrayList<>();
    final List<DynamicToolMethod> dynamicTools = new ArrayList<>();
    AgentPrincipal principal;
    AuthorityScope authorityScope;
    final List<KnowledgeEntry> knowledge = new ArrayList<>();
    LiabilitySink liabilitySink;

    private AgentBuilder() {}

    public static AgentBuilder create() {
        return new AgentBuilder();
    }

    public AgentBuilder id(String id) {
        this.id = id;
        return this;
    }

    public AgentBuilder llm(LLMClient llm) {
        this.llm = llm;
        return this;
    }

    /** Adds one role; the first role is the agent's primary role. */
    public AgentBuilder role(Role role) {
        roles.add(role);
        return this;
    }

    public AgentBuilder roles(List<Role> roles) {
        this.roles.addAll(roles);
        return this;
    }

    /** Objects whose {@link com.zalsavan.annotations.Tool}-annotated methods become tools. */
    public AgentBuilder toolPojos(Object... pojos) {
        toolPojos.addAll(Arrays.asList(pojos));
        return this;
    }

    /** Run-time defined tools; null adds none. */
    public AgentBuilder dynamicTools(List<DynamicToolMethod> tools) {
        if (tools != null) {
            dynamicTools.addAll(tools);
        }
        return this;
    }

    public AgentBuilder principal(AgentPrincipal principal) {
        this.principal = principal;
        return this;
    }

    /** The tools the agent may call; without one it may call all of its tools. */
    public AgentBuilder authorityScope(AuthorityScope scope) {
        this.authorityScope = scope;
        return this;
    }

    /** Declares a knowledge source the agent draws on. */
    public AgentBuilder knowledge(KnowledgeEntry entry) {
        knowledge.add(entry);
        return this;
    }

    public AgentBuilder liabilitySink(LiabilitySink sink) {
        this.liabilitySink = sink;
        return this;
    }

    public Agent build() {
        if (id == null || id.isBlank()) {
            throw new IllegalArgumentException("Agent id is required");
        }
        if (llm == null) {
            throw new IllegalArgumentException("Agent LLM client is required");
        }
        return new Agent(this);
    }
}
