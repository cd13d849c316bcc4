/*
 * Prints debug messages to standard output with a "Debug:" prefix and keeps the latest one in
 * lastMessage.
 */
package unnamed;

/**
 * 调试信息输出
 */
public class Debug {
	/**调试是否开启*/
	public static boolean enabled = false;
	public static String lastMessage;
	
	private Debug(){}
	
	public static final void log(String message){
		lastMessage = message;
		System.out.println("Debug:" + message);
	}
	public static final void log(int i){
		log("" + i);
	}
}
