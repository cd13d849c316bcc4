package unnamed;

import java.util.Vector;

/**
 * One running instance of a compiled script (ScriptLoader), bound to the object that answers its "self" calls.
 * A procedure's code holds one instruction a line: an opcode byte, then its operands (big-endian).
 *   1 PUSHI i32         push an int (true/false are 1/0)
 *   2 PUSHS u16         push stringTable[u16]
 *   3 CALL u16 u16 u8   call the api nameTable[2nd u16] with the last u8 pushed values as arguments, on the
 *                       object registered under nameTable[1st u16] (0xFFFF: self)
 *   4 RESULT            push the value the last call returned (0 if none)
 *   5 CMP u8            pop b, pop a, push 1 if "a rel b" else 0; rel 0 EQ, 1 NE, 2 LT, 3 LE, 4 GT, 5 GE
 *                       (when either is a string, EQ holds for the same text and every other rel for another)
 *   6 JZ u16            pop; jump to line u16 if it is 0
 *   7 JMP u16           jump to line u16
 *   8 END               end the run
 * Arguments are pushed in source order, so a handler reads the last one first. A handler that leaves
 * setFinished(false) pauses the script once it returns; after setFinished(true) the script goes on at the next
 * SceneManager.refresh(), and RESULT reads what was returned meanwhile. While waitCamera is set, every call pauses
 * its script until the camera is done.
 */
public class ScriptContext {
	static final int PUSHI = 1;
	static final int PUSHS = 2;
	static final int CALL = 3;
	static final int RESULT = 4;
	static final int CMP = 5;
	static final int JZ = 6;
	static final int JMP = 7;
	static final int END = 8;

	public static boolean waitCamera;
	public String scriptPath;
	public int version;
	public int entryCount;
	CallApiListener self;
	ScriptLoader code;
	int slot = -1;
	int sceneSlot = -1;
	int proc = -1;
	private int pc;
	private Vector stack;
	private int argBase;
	private CachedString result;
	volatile boolean finished = true;
	boolean suspended;
	private boolean executing;
	private boolean restarted;

	public ScriptContext(CallApiListener self) {
		this.self = self;
	}

	public void init() {
		stack = new Vector();
		result = new CachedString();
		proc = -1;
		pc = 0;
		argBase = 0;
		finished = true;
		suspended = false;
		restarted = false;
	}

	public int getSlot() {
		return slot;
	}

	public int getSceneSlot() {
		return sceneSlot;
	}

	/**
	 * Starts the procedure label and runs it until it ends or pauses. A run that was going on or paused in this
	 * context is dropped.
	 */
	public void run(String label) {
		int p = code.indexOfProcedure(label);
		if (p < 0) {
			Debug.log("no label " + label + " in " + scriptPath);
			return;
		}
		proc = p;
		pc = 0;
		stack.removeAllElements();
		argBase = 0;
		finished = true;
		suspended = false;
		if (executing) {
			restarted = true;
			return;
		}
		execute();
	}

	void execute() {
		executing = true;
		try {
			while (!suspended && proc >= 0 && pc < code.procedures[proc].code.length) {
				step(code.procedures[proc].code[pc]);
			}
		} finally {
			executing = false;
		}
		if (!suspended) {
			SceneManager.removeScript(this);
		}
	}

	private void step(byte[] line) {
		switch (line[0]) {
		case PUSHI:
			stack.addElement(new Integer(readInt(line, 1)));
			pc++;
			break;
		case PUSHS:
			stack.addElement(code.stringTable[readShort(line, 1)]);
			pc++;
			break;
		case CALL:
			int obj = readShort(line, 1);
			String api = code.nameTable[readShort(line, 3)];
			argBase = stack.size() - (line[5] & 0xFF);
			result.mode = 0;
			result.intValue = 0;
			finished = true;
			CallApiListener target = obj == 0xFFFF ? self : SceneManager.lookup(code.nameTable[obj]);
			if (target == null) {
				Debug.log("no object for " + api + " in " + scriptPath);
			} else {
				target.callApi(this, api);
			}
			if (restarted) {
				restarted = false;
			} else {
				stack.setSize(argBase);
				pc++;
			}
			if (!finished || waitCamera) {
				suspended = true;
				SceneManager.add(this);
			}
			break;
		case RESULT:
			if (result.mode == 2) {
				stack.addElement(result.text);
			} else {
				stack.addElement(new Integer(result.intValue));
			}
			pc++;
			break;
		case CMP:
			Object b = pop();
			Object a = pop();
			boolean holds;
			if (a instanceof String || b instanceof String) {
				holds = String.valueOf(a).equals(String.valueOf(b)) == (line[1] == 0);
			} else {
				int x = toInt(a);
				int y = toInt(b);
				switch (line[1]) {
				case 0: holds = x == y; break;
				case 1: holds = x != y; break;
				case 2: holds = x < y; break;
				case 3: holds = x <= y; break;
				case 4: holds = x > y; break;
				default: holds = x >= y; break;
				}
			}
			stack.addElement(new Integer(holds ? 1 : 0));
			pc++;
			break;
		case JZ:
			if (toInt(pop()) == 0) {
				pc = readShort(line, 1);
			} else {
				pc++;
			}
			break;
		case JMP:
			pc = readShort(line, 1);
			break;
		case END:
		default:
			proc = -1;
			break;
		}
	}

	private Object pop() {
		Object value = stack.lastElement();
		stack.removeElementAt(stack.size() - 1);
		return value;
	}

	/**
	 * The next argument of the current call, or null when the call has no more.
	 */
	private Object nextArgument() {
		if (stack.size() > argBase) {
			return pop();
		}
		return null;
	}

	private static int toInt(Object value) {
		if (value == null) {
			return 0;
		}
		if (value instanceof Integer) {
			return ((Integer) value).intValue();
		}
		return Integer.parseInt((String) value);
	}

	private static int readInt(byte[] line, int at) {
		return (line[at] & 0xFF) << 24 | (line[at + 1] & 0xFF) << 16 | (line[at + 2] & 0xFF) << 8 | line[at + 3] & 0xFF;
	}

	private static int readShort(byte[] line, int at) {
		return (line[at] & 0xFF) << 8 | line[at + 1] & 0xFF;
	}

	public int readInt() {
		return toInt(nextArgument());
	}

	public String readString() {
		Object value = nextArgument();
		if (value == null) {
			return "";
		}
		return value.toString();
	}

	public boolean readBoolean() {
		return readInt() != 0;
	}

	public void returnInt(int value) {
		result.mode = 0;
		result.intValue = value;
	}

	public void returnBoolean(boolean value) {
		returnInt(value ? 1 : 0);
	}

	public void returnString(String value) {
		result.mode = 2;
		result.text = value;
	}

	/**
	 * false pauses the script after the current call returns; true lets it go on.
	 */
	public void setFinished(boolean finished) {
		this.finished = finished;
	}
}
