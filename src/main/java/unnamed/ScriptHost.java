package unnamed;

/**
 * Holds two script contexts.
 */

public class ScriptHost implements CallApiListener {
    /**
     * Primary script context.
     */
    public ScriptContext primaryContext;
    /**
     * Secondary script context.
     */
    public ScriptContext secondaryContext;

    /**
     * Handles a script command; does nothing here.
     *
     * @param ctx     the script context that executed the command
     * @param command the command keyword read from the script
     */
    public void handleCommand(ScriptContext ctx, String command) {
    }
}
