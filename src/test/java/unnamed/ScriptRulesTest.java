/*
 * Runs procedures of packed test scripts through SceneManager with this class as the call handler.
 * The tests check argument order, returned values, pausing, named handlers, actor listing and the
 * resource archive's lookup and reading. callApi writes arguments into log and answers "ask" with
 * answer. For "wait" it keeps the context in waiting and marks it unfinished; a test later sets it
 * finished, and the next refresh resumes it. JUnit makes a fresh instance for each test, so log
 * starts empty every time.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.FilterInputStream;
import java.io.IOException;

import org.junit.Test;

/**
 * The script rules, on scripts that tools/PackData.java packs from src/test/data.
 */
public class ScriptRulesTest implements CallApiListener {
	private StringBuffer log = new StringBuffer();
	private int answer;
	private ScriptContext waiting;

	public void callApi(ScriptContext ctx, String name) {
		if (name.equals("take")) {
			// One string and two ints are read in turn. Since the args test expects "three,2,1",
			// the last argument the script passes is read first.
			log.append(ctx.readString()).append(',').append(ctx.readInt()).append(',').append(ctx.readInt());
		} else if (name.equals("ask")) {
			ctx.returnInt(answer);
		} else if (name.equals("mark")) {
			log.append(ctx.readString());
		} else if (name.equals("wait")) {
			waiting = ctx;
			// This is what holds the script. It resumes only after something sets finished to true
			// and a refresh follows.
			ctx.setFinished(false);
		}
	}

	private ScriptContext load() {
		return SceneManager.create().load("/vmtest/rules.s", this);
	}

	@Test
	public void argumentsReachTheHandlerLastFirst() {
		load().run("args");
		assertEquals("three,2,1", log.toString());
	}

	@Test
	public void aResultSteersABranch() {
		answer = 0;
		load().run("branch");
		answer = 5;
		load().run("branch");
		assertEquals("zeroother", log.toString());
	}

	@Test
	public void aPausedCallGoesOnAtTheNextRefreshWithTheResultGivenMeanwhile() {
		load().run("pause");
		// The result is set while the script is paused. Nothing is logged until the refresh on the
		// next lines carries that result into the script.
		waiting.returnInt(7);
		waiting.setFinished(true);
		assertEquals("", log.toString());
		SceneManager.create().refresh();
		assertEquals("7", log.toString());
	}

	@Test
	public void aLabelRunOnAPausedContextReplacesIt() {
		ScriptContext ctx = load();
		ctx.run("pause");
		// Running branch on the paused context replaces the waiting procedure. With answer left at
		// 0, only "zero" is logged, and the paused code never logs.
		ctx.run("branch");
		waiting.setFinished(true);
		SceneManager.create().refresh();
		assertEquals("zero", log.toString());
	}

	@Test
	public void aCallReachesTheObjectRegisteredUnderItsName() {
		ScriptRulesTest other = new ScriptRulesTest();
		// Registered under "vmtest", other receives the named procedure's call, so this instance's
		// log stays empty.
		SceneManager.create().register(other, "vmtest");
		load().run("named");
		assertEquals("named", other.log.toString());
		assertEquals("", log.toString());
	}

	@Test
	public void actorsOfTwoNamesAreBothListedEachWithItsName() {
		// WorldState.actors is static and shared between tests, so it is cleared first.
		WorldState.clearActors();
		Actor one = new Actor();
		Actor two = new Actor();
		SceneManager.create().load("/vmtest/rules.s", one).run("actorOne");
		SceneManager.create().load("/vmtest/rules.s", two).run("actorTwo");
		assertEquals("one", one.actorName);
		assertEquals(2, WorldState.actors.size());
	}

	@Test
	public void anActorOfAListedNameIsNotListedAgain() {
		WorldState.clearActors();
		SceneManager.create().load("/vmtest/rules.s", new Actor()).run("actorOne");
		SceneManager.create().load("/vmtest/rules.s", new Actor()).run("actorOne");
		assertEquals(1, WorldState.actors.size());
	}

	@Test
	public void theArchiveFindsEveryEntryOfAToolMadePack() {
		String[] names = { "one", "two", "four", "five", "nine" };
		boolean[] home = new boolean[names.length];
		boolean collide = false;
		for (int i = 0; i < names.length; i++) {
			// Masking the sign bit keeps the remainder non-negative. The assert below requires at
			// least two of the five paths to share a slot out of five, so at least one lookup has
			// to get past a collision.
			int slot = (("/rctest/" + names[i] + ".s").toUpperCase().hashCode() & 0x7FFFFFFF) % names.length;
			collide |= home[slot];
			home[slot] = true;
		}
		assertTrue(collide);
		for (int i = 0; i < names.length; i++) {
			ScriptLoader loader = new ScriptLoader();
			loader.load("/rctest/" + names[i] + ".s");
			assertEquals(names[i], loader.procedures[0].name);
		}
	}

	@Test
	public void theArchiveReadsAnEntryFromAStreamThatGivesAFewBytesAtATime() throws Exception {
		byte[] whole = ResourceArchive.open("/rctest.rc").readBytes("/rctest/nine.s");
		assertNotNull(whole);
		ResourceArchive pack = ResourceArchive.open("/rctest.rc");
		// Each read returns at most 3 bytes and each skip moves at most 3 bytes. readBytes has to
		// keep going across short reads and skips to equal the whole entry.
		pack.stream = new FilterInputStream(pack.stream) {
			public int read(byte[] b, int off, int len) throws IOException {
				return super.read(b, off, Math.min(len, 3));
			}

			public long skip(long n) throws IOException {
				return super.skip(Math.min(n, 3));
			}
		};
		assertArrayEquals(whole, pack.readBytes("/rctest/nine.s"));
	}

	@Test
	public void aScriptWithNoPackOrNoFileIsNotFound() {
		assertNull(SceneManager.create().load("/nopack/none.s", this));
		// The flag is static, so finally restores it for the tests that follow.
		ScriptLoader.enabled = false;
		try {
			assertNull(SceneManager.create().load("/none.s", this));
		} finally {
			ScriptLoader.enabled = true;
		}
	}
}
