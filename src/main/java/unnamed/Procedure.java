package unnamed;

/**
 * One named entry of a compiled script: code holds one instruction a line (see ScriptContext).
 */
public class Procedure {
	public String name;
	public int index;
	public byte[][] code;
}
