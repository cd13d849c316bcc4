package unnamed;

/**
 * Receives a screen's result: the screen's event id, a value, the selected index and an optional text.
 */
public interface ScreenManager {
	void handleEvent(int eventId, int val, int selectIndex, String content);
}
