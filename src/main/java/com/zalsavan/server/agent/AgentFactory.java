package com.zalsavan.server.agent;

import com.zalsavan.accountability.AuthorityScope;
import com.zalsavan.accountability.LiabilitySink;
import com.zalsavan.agents.Agent;
import com.zalsavan.agents.AgentBuilder;
import com.zalsavan.identity.AgentDescriptor;
import com.zalsavan.identity.AgentPrincipalProvider;
import com.zalsavan.identity.LocalIdentityProvider;
import com.zalsavan.llm.LLMClient;
import com.zalsavan.llm.providers.OllamaClient;
import com.zalsavan.rag.KnowledgeEntry;
import com.zalsavan.rag.KnowledgeSourceConfig;
import com.zalsavan.roles.Role;
import com.zalsavan.roles.RoleBuilder;
import com.zalsavan.server.rag.RagService;
import com.zalsavan.server.tools.ServerFileTools;
import com.zalsavan.server.tools.ServerGitTools;
import com.zalsavan.server.tools.ServerShellTools;
import com.zalsavan.server.ws.WsProtocol;
import com.zalsavan.tools.method.DynamicToolMethod;

import java.nio.file.Path;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.function.Supplier;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Factory for creating agents with real server-side tools inside the JVM.
 *
 * <p>Supports two client creation modes:
 * <ul>
 *   <li>Default: uses the supplied {@link Supplier}&lt;LLMClient&gt;</li>
 *   <li>Provider-based: creates a new client on the fly when provider+model are supplied</li>
 * </ul>
 */
public final class AgentFactory {

    private static final Logger logger = LoggerFactory.getLogger(AgentFactory.class);

    private final Supplier<LLMClient> llmClientSupplier;
    private final Path workingDirectory;
    private final LiabilitySink liabilitySink;
    private final AgentPrincipalProvider principalProvider;

    /**
     * Creates a factory using the server's default working directory
     * ({@code System.getProperty("user.dir")}) and no audit sink (tool-call
     * accountability events are dropped).
     *
     * @param llmClientSupplier provides the shared LLM client
     */
    public AgentFactory(Supplier<LLMClient> llmClientSupplier) {
        // "user.dir" is the directory the JVM was started from, so tools of agents built through
        // this constructor work relative to the server's launch directory. Each factory gets its
        // own LocalIdentityProvider.
        this(llmClientSupplier, Path.of(System.getProperty("user.dir")), null,
                new LocalIdentityProvider());
    }

    /**
     * Creates a factory with an explicit working directory and no audit
     * sink.
     *
     * @param llmClientSupplier  provides the shared LLM client
     * @param workingDirectory   base directory for all server tools
     */
    public AgentFactory(Supplier<LLMClient> llmClientSupplier, Path workingDirectory) {
        // Uses the same identity provider default as the single-argument constructor; only the
        // tool root differs.
        this(llmClientSupplier, workingDirectory, null,
                new LocalIdentityProvider());
    }

    /**
     * Creates a factory with an explicit working directory, {@link LiabilitySink}
     * audit sink, and identity provider that mints the principal
     * bound to every agent this factory creates. A {@code null} sink disables
     * the accountability events (they are simply never emitted).
     *
     * @param llmClientSupplier   provides the shared LLM client
     * @param workingDirectory    base directory for all server tools
     * @param liabilitySink       accountability sink, or {@code null} to drop events
     * @param principalProvider   mints the agent's verifiable principal
     */
    public AgentFactory(Supplier<LLMClient> llmClientSupplier, Path workingDirectory,
                        LiabilitySink liabilitySink, AgentPrincipalProvider principalProvider) {
        // The supplier, directory and provider are required. Only the liability sink may be null,
        // and createAgent checks for that before wiring it.
        this.llmClientSupplier = Objects.requireNonNull(llmClientSupplier, "llmClientSupplier");
        this.workingDirectory = Objects.requireNonNull(workingDirectory, "workingDirectory");
        this.liabilitySink = liabilitySink;
        this.principalProvider = Objects.requireNonNull(principalProvider, "principalProvider");
    }

    /**
     * Creates an agent with the default LLM client.
     *
     * @param agentId  the agent's unique identifier
     * @param roleName the role name (assistant, developer, reviewer, etc.)
     * @return a configured agent with real server-side tools
     */
    public Agent createAgent(String agentId, String roleName) {
        return createAgent(agentId, roleName, Collections.emptyList());
    }

    /**
     * Creates an agent with the default LLM client and additional dynamic tools.
     * Goal and domain defaults are derived from the role/runtime context.
     *
     * @param agentId         the agent's unique identifier
     * @param roleName        the role name (assistant, developer, reviewer, etc.)
     * @param additionalTools extra dynamic tools bound to this agent
     * @return a configured agent with server tools and custom tools
     */
    public Agent createAgent(String agentId, String roleName,
                             List<DynamicToolMethod> additionalTools) {
        return createAgent(agentId, roleName, null, null, additionalTools);
    }

    /**
     * Creates an agent with a specific or default LLM client and optional additional dynamic tools.
     * The {@code goal} and {@code domain} defaults are derived from the role/runtime context.
     *
     * @param agentId          the agent's unique identifier
     * @param roleName         the role name (assistant, developer, reviewer, etc.)
     * @param provider         LLM provider id (e.g. "ollama"). Null/blank = use default client.
     * @param model            Model name. Null/blank = use provider default.
     * @param additionalTools  extra dynamic tools bound to this agent
     * @return a configured agent
     */
    public Agent createAgent(String agentId, String roleName, String provider, String model,
                       List<DynamicToolMethod> additionalTools) {
        // Default goal + domain.
        return createAgent(agentId, roleName, provider, model, null, null, additionalTools);
    }

    /**
     * Creates an agent with full generic-runtime metadata.
     *
     * <p>Any of the goal/domain args may be {@code null}/blank, in which
     * case they fall back to per-runtime defaults; the provider/model
     * args follow the same contract as the other overloads.</p>
     *
     * @param agentId         the agent's unique identifier
     * @param roleName        the role name (assistant, developer, reviewer, etc.)
     * @param provider        LLM provider id (e.g. "ollama"). Null/blank = use default client.
     * @param model           Model name. Null/blank = use provider default.
     * @param goal            the mission the role is chartered to accomplish (may be null)
     * @param domain          the problem domain the role is constrained to (may be null)
     * @param additionalTools extra dynamic tools bound to this agent
     * @return a configured agent
     */
    public Agent createAgent(String agentId, String roleName, String provider, String model,
                       String goal, String domain,
                       List<DynamicToolMethod> additionalTools) {
        // The client is resolved first, so an unknown provider throws IllegalArgumentException
        // before any role, principal or tool instance is created.
        LLMClient llm = resolveClient(provider, model);

        // A blank goal or domain counts as missing, so "  " gets the default just like null.
        String effectiveGoal = (goal != null && !goal.isBlank()) ? goal : buildGoal(roleName);
        String effectiveDomain = (domain != null && !domain.isBlank()) ? domain : "zalsavan-server";

        Role role = RoleBuilder.create()
                .name(roleName)
                .goal(effectiveGoal)
                .domain(effectiveDomain)
                .build();

        logger.info("Creating agent: id={}, role={}, goal='{}', domain={}, provider={}, model={}",
                agentId, roleName, effectiveGoal, effectiveDomain, provider, model);

        // Only the dynamic tools are named in the descriptor; the shell, file and git tool objects
        // added below are not listed. A null list gives an empty name list.
        List<String> toolNames = additionalTools == null
                ? List.<String>of()
                : additionalTools.stream().map(DynamicToolMethod::name).toList();

        // The descriptor's model string names the resolved client, so it records the provider
        // and model the agent actually runs, whether given or defaulted.
        AgentBuilder builder = AgentBuilder.create()
                .id(agentId)
                .llm(llm)
                .role(role)
                .toolPojos(createServerToolPojos())
                .dynamicTools(additionalTools)
                // Mint and bind the agent's verifiable principal.
                .principal(principalProvider.issue(AgentDescriptor.builder()
                        .agentClass("com.zalsavan.server.agent." + roleName)
                        .systemPrompt(effectiveGoal)
                        .toolNames(toolNames)
                        .model(llm.getProviderName() + ":" + llm.getModel())
                        .build()))
                // Unrestricted authority scope with a 24h lifetime.
                .authorityScope(AuthorityScope.unrestricted(Duration.ofHours(24)))
                .knowledge(KnowledgeEntry.search(
                        KnowledgeSourceConfig.memory(RagService.CHAT_SOURCE)));

        // The builder call is skipped rather than passed null, so agents from a sink-less factory
        // emit no accountability events.
        if (liabilitySink != null) {
            builder.liabilitySink(liabilitySink);
        }
        return builder.build();
    }

    /**
     * Creates an agent with multi-role support.
     * If the roleDefs list is non-empty, creates all roles explicitly.
     * Otherwise falls back to single-role creation using primaryRoleName.
     *
     * @param agentId          the agent's unique identifier
     * @param primaryRoleName  the primary role name
     * @param provider         LLM provider id (or null for default)
     * @param model            Model name (or null for provider default)
     * @param roleDefs         list of role definitions (may be empty)
     * @param additionalTools  extra dynamic tools bound to this agent
     * @return a configured agent
     */
    public Agent createAgent(String agentId, String primaryRoleName,
                             String provider, String model,
                             List<WsProtocol.RoleDef> roleDefs,
                             List<DynamicToolMethod> additionalTools) {
        // A null or empty list falls through to the single-role overload at the end, where goal
        // and domain are defaulted from the primary role name.
        if (roleDefs != null && !roleDefs.isEmpty()) {
            // One client is resolved and shared by every role of this agent.
            LLMClient llm = resolveClient(provider, model);

            List<Role> roles = new ArrayList<>(roleDefs.size());
            // Roles keep the order given. Each missing or blank goal or domain gets the same
            // defaults as the single-role path, keyed on that role's own name.
            for (WsProtocol.RoleDef def : roleDefs) {
                // Apply defaults for missing goal/domain
                String goal = (def.goal() != null && !def.goal().isBlank())
                        ? def.goal() : buildGoal(def.name());
                String domain = (def.domain() != null && !def.domain().isBlank())
                        ? def.domain() : "zalsavan-server";
                roles.add(RoleBuilder.create()
                        .name(def.name())
                        .goal(goal)
                        .domain(domain)
                        .build());
            }

            logger.info("Creating multi-role agent: id={}, roles={}, provider={}, model={}",
                    agentId, roleDefs.stream().map(WsProtocol.RoleDef::name).toList(),
                    provider, model);

            List<String> toolNames = additionalTools == null
                    ? List.<String>of()
                    : additionalTools.stream().map(DynamicToolMethod::name).toList();

            // Unlike the single-role path, the principal's system prompt is a label built from the
            // primary role name rather than any role's goal.
            AgentBuilder builder = AgentBuilder.create()
                    .id(agentId)
                    .llm(llm)
                    .roles(roles)
                    .toolPojos(createServerToolPojos())
                    .dynamicTools(additionalTools)
                    // Mint and bind the agent's verifiable principal.
                    .principal(principalProvider.issue(AgentDescriptor.builder()
                            .agentClass("com.zalsavan.server.agent." + primaryRoleName)
                            .systemPrompt("multi-role: " + primaryRoleName)
                            .toolNames(toolNames)
                            .model(llm.getProviderName() + ":" + llm.getModel())
                            .build()))
                    .authorityScope(AuthorityScope.unrestricted(Duration.ofHours(24)))
                    .knowledge(KnowledgeEntry.search(
                            KnowledgeSourceConfig.memory(RagService.CHAT_SOURCE)));

            if (liabilitySink != null) {
                builder.liabilitySink(liabilitySink);
            }
            return builder.build();
        }
        // Fall back to single-role creation with no goal/domain (defaults apply)
        return createAgent(agentId, primaryRoleName, provider, model, null, null, additionalTools);
    }

    /**
     * A null or blank provider returns whatever the supplier yields and ignores the model.
     * Provider matching uses Locale.ROOT, so "OLLAMA" selects Ollama under any default locale.
     */
    private LLMClient resolveClient(String provider, String model) {
        if (provider == null || provider.isBlank()) {
            return llmClientSupplier.get();
        }
        return switch (provider.toLowerCase(Locale.ROOT)) {
            case "ollama" -> {
                // Every call builds a new client; nothing is cached between agents. A null or
                // blank model falls back to the built-in model name.
                String m = (model != null && !model.isBlank()) ? model : "glm-5:cloud";
                logger.info("Creating OllamaClient for model={}", m);
                yield new OllamaClient(m);
            }
            // Only "ollama" is accepted; any other non-blank id makes agent creation fail.
            default -> throw new IllegalArgumentException(
                    "Unknown provider: " + provider + ". Supported: ollama. " +
                    "For cloud providers, add the provider JAR to the classpath.");
        };
    }

    /**
     * Each agent gets fresh tool instances, all rooted at the factory's working directory.
     */
    private Object[] createServerToolPojos() {
        return new Object[]{
                new ServerShellTools(workingDirectory),
                new ServerFileTools(workingDirectory),
                new ServerGitTools(workingDirectory)
        };
    }

    /**
     * Matching is exact and case-sensitive, so "Developer" takes the default branch and gives
     * "Perform the role of Developer effectively...". A null role throws NullPointerException from
     * the switch.
     */
    private String buildGoal(String role) {
        return switch (role) {
            case "assistant" -> "Help users by answering questions clearly and concisely. "
                    + "Use available tools to read files, execute commands, and write code when needed.";
            case "developer" -> "Write clean, well-tested code. Use shell and file tools to explore "
                    + "the codebase and implement changes.";
            case "reviewer" -> "Analyze code for bugs, style, and improvements. Read files and run "
                    + "tests to verify code quality.";
            case "architect" -> "Design systems and make technical decisions. Explore the codebase "
                    + "structure to inform architectural recommendations.";
            case "tester" -> "Write tests and find edge cases. Use shell tools to run tests and "
                    + "verify behavior.";
            default -> "Perform the role of " + role + " effectively. Use available tools as needed.";
        };
    }
}
