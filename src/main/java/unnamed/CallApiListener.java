package unnamed;

/**
 * An object that scripts can call: a script line "name.api(...)" reaches callApi of the object registered
 * under "name" with SceneManager.register, or of the context's own listener.
 */
public interface CallApiListener {
	void callApi(ScriptContext ctx, String name);
}
