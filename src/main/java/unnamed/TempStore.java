package unnamed;

import java.util.Vector;

/**
 * The scripts' "temp" object. It remembers the script of the current map, so that a save can store its name and a
 * load can run it again (SaveManager); the host of shared holds the previous and the current map script.
 */
public class TempStore implements CallApiListener {
	public static String mapScriptName;
	public static Vector entries = new Vector();
	/**
	 * The first TempStore made; later ones share it.
	 */
	public static TempStore shared;
	private ScriptHost host;

	public TempStore() {
		if (shared == null) {
			shared = this;
		}
	}

	public static String getLoadMapScriptName() {
		return mapScriptName;
	}

	public ScriptHost currentHost() {
		return host;
	}

	public void setHost(ScriptHost host) {
		this.host = host;
	}

	public void callApi(ScriptContext ctx, String name) {
		System.out.println("temp callApi:" + name);
		if (name.equals("loadMapScript")) {
			// records the map's script and runs its "main", as SaveManager.startMap does after a load
			mapScriptName = ctx.readString();
			ScriptHost next = new ScriptHost();
			if (shared.currentHost() != null) {
				next.primaryContext = shared.currentHost().secondaryContext;
			}
			next.secondaryContext = AssetLoader.loadScript(mapScriptName, this);
			shared.setHost(next);
			if (next.secondaryContext != null) {
				next.secondaryContext.run("main");
			}
		}
	}
}
