/*
 * Checks how SessionManager adds, removes and re-tools agents in session "s". Agents are built by
 * an AgentFactory whose LLM client never emits a chunk, so no model is involved. Helpers read the
 * session's group members by id so tests can compare agents before and after changes.
 */
package com.zalsavan.server.session;

import static java.util.stream.Collectors.toMap;
import static org.junit.jupiter.api.Assertions.*;

import com.zalsavan.agents.Agent;
import com.zalsavan.llm.*;
import com.zalsavan.roles.Role;
import com.zalsavan.server.agent.AgentFactory;
import com.zalsavan.server.ws.WsProtocol.RoleDef;
import com.zalsavan.tools.method.DynamicToolMethod;
import java.nio.file.Path;
import java.util.*;
import java.util.function.Consumer;
import org.junit.jupiter.api.*;
import org.junit.jupiter.api.io.TempDir;

class SessionManagerTest {

    static final class SilentLlm implements LLMClient {
        public String getProviderName() { return "fake"; }
        public String getModel() { return "fake"; }
        /**
         * streamChat returns without calling the handler, so agents get no model output.
         */
        public void streamChat(List<Map<String, Object>> m, List<Map<String, Object>> t, Consumer<ChatChunk> h) { }
    }

    @TempDir Path dir;
    private SessionManager sessions;

    @BeforeEach
    void setUp() {
        sessions = new SessionManager(new AgentFactory(SilentLlm::new, dir));
    }

    private Map<String, Agent> agents() {
        // Keying by id lets tests compare id sets and look up agents taken before a change.
        return sessions.getOrCreate("s").getGroup().getMembers().stream().collect(toMap(Agent::getId, a -> a));
    }

    private String add(String role, String name) {
        return sessions.addAgent("s", role, null, null, null, null, name).orElseThrow();
    }

    private static boolean hasTool(Agent agent) {
        return agent.getToolsForLLM().toString().contains("name=client_tool");
    }

    @Test
    void addAgentIdsAndRejections() {
        // An id is the name, or the role if the name is blank, plus a dash and eight hex digits.
        assertTrue(add("developer", "bob").matches("bob-[0-9a-f]{8}"));
        assertTrue(add("developer", " ").matches("developer-[0-9a-f]{8}"));
        // A blank role yields an empty result, while the arguments on the next call throw; neither
        // leaves an agent behind.
        assertTrue(sessions.addAgent("s", " ", null, null, null, null, "bob").isEmpty());
        assertThrows(IllegalArgumentException.class,
                () -> sessions.addAgent("s", "developer", "acme", "m", null, null, null));
        assertEquals(2, agents().size(), "rejected adds leave no agent behind");
    }

    @Test
    void replaceAgentsWithToolsKeepsIdsAndRoles() {
        // Builds one agent with a goal of "g" and a second from two role definitions, to check
        // both survive the tool swap.
        String single = sessions.addAgent("s", "reviewer", null, null, "g", "d", null).orElseThrow();
        String multi = sessions.addAgent("s", null, null, null, "duo",
                List.of(new RoleDef("architect", null, null), new RoleDef("tester", "t", null))).orElseThrow();
        Map<String, Agent> before = agents();

        // Ids, goal and role template carry over. The agent objects taken before do not gain the
        // tool, but every agent read afterwards has it.
        sessions.replaceAgentsWithTools("s", List.of(new DynamicToolMethod("client_tool", "d", null, a -> "ok")));
        Map<String, Agent> after = agents();
        assertEquals(before.keySet(), after.keySet());
        assertEquals("g", after.get(single).getRole().getGoal());
        assertEquals(List.of("architect", "tester"),
                after.get(multi).getRolesTemplate().stream().map(Role::getName).toList());
        assertFalse(hasTool(before.get(single)));
        assertTrue(after.values().stream().allMatch(SessionManagerTest::hasTool));
        // Tools set by replaceAgentsWithTools also apply to agents added afterwards.
        String later = add("assistant", null);
        assertTrue(hasTool(agents().get(later)), "later agents get the tools too");
    }

    @Test
    void removeAgentAndRagPerSession() {
        String id = add("developer", null);
        // An unknown id or unknown session returns false; only a real removal returns true and
        // empties the group.
        assertFalse(sessions.removeAgent("s", "developer-00000000"));
        assertFalse(sessions.removeAgent("nosuch", id));
        assertTrue(sessions.removeAgent("s", id));
        assertTrue(agents().isEmpty());

        // getRag returns the same instance for a session and a different one for another session.
        assertSame(sessions.getRag("s"), sessions.getRag("s"));
        assertNotSame(sessions.getRag("s"), sessions.getRag("t"));
    }
}
