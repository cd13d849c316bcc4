package unnamed;

import java.util.Hashtable;

/**
 * The scripts' registry and scheduler: the objects that scripts call by name (register), the loaded scripts by
 * path (scripts[], a cache that release() empties; contexts keep their own loader), and the paused contexts
 * (sceneScripts[]), which refresh() lets go on once per frame when their pause has ended.
 */
public class SceneManager {
	public static ScriptLoader[] scripts = new ScriptLoader[64];
	public static boolean[] scriptLoaded = new boolean[64];
	public static ScriptContext[] sceneScripts = new ScriptContext[64];
	public static boolean[] sceneLoaded = new boolean[64];
	private static Hashtable objects = new Hashtable();
	private static SceneManager instance;

	public static SceneManager create() {
		if (instance == null) {
			instance = new SceneManager();
		}
		return instance;
	}

	/**
	 * Makes obj callable from scripts as name.api(...).
	 */
	public void register(CallApiListener obj, String name) {
		objects.put(name, obj);
	}

	public void remove(String name) {
		objects.remove(name);
	}

	static CallApiListener lookup(String name) {
		return (CallApiListener) objects.get(name);
	}

	/**
	 * A new context of the script at path name, answering its self calls with self; null if the script is not found.
	 */
	public ScriptContext load(String name, CallApiListener self) {
		ScriptLoader loader = getLoader(name);
		if (loader == null) {
			return null;
		}
		ScriptContext context = loader.createContext(self);
		context.code = loader;
		for (int i = 0; i < scripts.length; i++) {
			if (scripts[i] == loader) {
				context.slot = i;
			}
		}
		return context;
	}

	/**
	 * The cached loader of the script at path name, loading it when it is not cached.
	 */
	static ScriptLoader getLoader(String name) {
		for (int i = 0; i < scripts.length; i++) {
			if (scriptLoaded[i] && name.equals(scripts[i].scriptPath)) {
				return scripts[i];
			}
		}
		ScriptLoader loader = new ScriptLoader();
		// cached before loading, so that scripts that preload each other load once
		loader.scriptPath = name;
		int slot = 0;
		while (slot < scripts.length && scriptLoaded[slot]) {
			slot++;
		}
		if (slot < scripts.length) {
			scripts[slot] = loader;
			scriptLoaded[slot] = true;
		}
		try {
			loader.load(name);
		} finally {
			if (loader.procedures == null && slot < scripts.length) {
				scripts[slot] = null;
				scriptLoaded[slot] = false;
			}
		}
		if (loader.procedures == null) {
			return null;
		}
		return loader;
	}

	/**
	 * Lets every paused context whose pause has ended go on.
	 */
	public void refresh() {
		for (int i = 0; i < sceneScripts.length; i++) {
			ScriptContext context = sceneScripts[i];
			if (context != null && context.suspended && context.finished && !ScriptContext.waitCamera) {
				context.suspended = false;
				context.execute();
			}
		}
	}

	/**
	 * Drops the loader cache.
	 */
	public static void release() {
		for (int i = 0; i < scripts.length; i++) {
			scripts[i] = null;
			scriptLoaded[i] = false;
		}
	}

	/**
	 * Loads the script name with the "main" object as self and runs its "main". The slot argument is not read.
	 */
	public static void loadScene(String name, int slot) {
		ScriptContext context = create().load(name, lookup("main"));
		if (context != null) {
			context.run("main");
		}
	}

	/**
	 * Puts context among those that refresh() looks at; a context already there stays where it is.
	 */
	public static void add(ScriptContext context) {
		if (context.sceneSlot >= 0 && context.sceneSlot < sceneScripts.length
				&& sceneScripts[context.sceneSlot] == context) {
			return;
		}
		int i = 0;
		while (i < sceneScripts.length && sceneLoaded[i]) {
			i++;
		}
		if (i == sceneScripts.length) {
			ScriptContext[] contexts = new ScriptContext[i * 2];
			boolean[] loaded = new boolean[i * 2];
			System.arraycopy(sceneScripts, 0, contexts, 0, i);
			System.arraycopy(sceneLoaded, 0, loaded, 0, i);
			sceneScripts = contexts;
			sceneLoaded = loaded;
		}
		sceneScripts[i] = context;
		sceneLoaded[i] = true;
		context.sceneSlot = i;
	}

	/**
	 * Stops context and takes it out of refresh().
	 */
	public static void removeScript(ScriptContext context) {
		if (context.sceneSlot >= 0 && context.sceneSlot < sceneScripts.length
				&& sceneScripts[context.sceneSlot] == context) {
			sceneScripts[context.sceneSlot] = null;
			sceneLoaded[context.sceneSlot] = false;
		}
		context.sceneSlot = -1;
		context.proc = -1;
		context.suspended = false;
	}
}
