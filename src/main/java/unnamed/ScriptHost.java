package unnamed;

/**
 * Holds two script contexts: the previous map script (primary) and the current one (secondary).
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
    public void callApi(ScriptContext ctx, String command) {
    }
}
