package com.zalsavan.server.hooks;

/**
 * An action to execute when a hook fires.
 *
 * <p>Depending on the {@link HookActionType}, uses either the
 * {@code command} field (for COMMAND) or the {@code message}
 * field (for LOG).</p>
 */
public record HookAction(
    HookActionType type,
    String command,
    String message
) {
    /**
     * The field the type does not use is left unchecked, so a COMMAND may carry a message and a
     * LOG a command. Whitespace-only text counts as blank.
     */
    public HookAction {
        if (type == null) {
            throw new IllegalArgumentException("Hook action type must not be null");
        }
        if (type == HookActionType.COMMAND && (command == null || command.isBlank())) {
            throw new IllegalArgumentException("Command must not be blank for COMMAND action");
        }
        if (type == HookActionType.LOG && (message == null || message.isBlank())) {
            throw new IllegalArgumentException("Message must not be blank for LOG action");
        }
    }

    /** Creates a COMMAND action wrapping a shell command string. */
    public static HookAction command(String command) {
        return new HookAction(HookActionType.COMMAND, command, null);
    }

    /** Creates a LOG action with a message template. */
    public static HookAction log(String message) {
        return new HookAction(HookActionType.LOG, null, message);
    }
}
