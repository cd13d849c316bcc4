/*
 * Draws a paged dialog box of text, with optional coloured spans and a coin animation, and tells a
 * ScreenManager when the last page is dismissed. setBounds must run before setText, because
 * setText uses the width to split the text into fixed-length lines and the height to count lines
 * per page. paint draws the frame and the visible page each frame and, while typing with animDelay
 * set, turns pages on a timer; update turns them by key. Position and several display switches
 * are static, so all boxes share them.
 */
package unnamed;

import basic.BeginMidlet;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class MessageBox extends BaseScreen {
	private static Image background;
	/**
	 * Horizontal step per character: every character gets a cell of the same width, one pixel more
	 * than the font height.
	 */
	public static final int charSpacing;
	public static final int lineHeight;
	private int linesPerPage;
	public static int x;
	public static int y;
	private int width;
	private int height;
	/**
	 * Index in lines of the top line of the current page; it moves on by linesPerPage.
	 */
	private int firstLine;
	/**
	 * Shared by every box, so each setText call replaces it.
	 */
	private static String[] lines;
	public int delayFrames;
	public static int textColor;
	protected boolean highlighting;
	protected boolean hasColorTag;
	public static int colorRed;
	protected byte tagStart;
	protected byte tagEnd;
	/**
	 * Character positions in the plain text where coloured spans start and end, with their
	 * colours, indexed by span and holding up to 10 spans.
	 */
	protected int[] tagStarts;
	protected int[] tagEnds;
	protected int[] tagColors;
	/**
	 * Span index reached at the end of the page on screen; it becomes startTagIndex when the page
	 * turns, so colouring resumes from there.
	 */
	private byte pageEndTag;
	protected byte endTagIndex;
	protected byte startTagIndex;
	protected int charsPerLine;
	public static int pendingKey;
	public static boolean typing;
	public static boolean showMoneyEffect;
	public static AnimatedSprite moneyEffect;
	public static boolean paused;
	public static int alignMode;
	public static int animTicks;
	public static int animDelay;
	/**
	 * Id of the speaker of the current text, whose look icon is cleared when the box closes.
	 */
	public static int target;
	public static boolean closeRequested;
	public static boolean sayAt;
	public static int borderColor;
	/**
	 * Another box that BeginMidlet closes together with this one when event 1301 arrives.
	 */
	public static MessageBox nextMessage;

	static {
		charSpacing = GameCanvas.fontHeight + 1;
		lineHeight = MessageBox.charSpacing + 2;
		MessageBox.textColor = 12737547;
		MessageBox.colorRed = 16711680;
		MessageBox.pendingKey = -1;
		MessageBox.typing = false;
		MessageBox.showMoneyEffect = false;
		MessageBox.paused = false;
		MessageBox.alignMode = 0;
		MessageBox.animTicks = 0;
		MessageBox.animDelay = 0;
	}

	public MessageBox() {
		this.highlighting = false;
		this.hasColorTag = false;
		this.tagStart = 0;
		this.tagEnd = 0;
		this.tagStarts = new int[10];
		this.tagEnds = new int[10];
		this.tagColors = new int[10];
		this.pageEndTag = 0;
		this.endTagIndex = 0;
		this.startTagIndex = 0;
		this.charsPerLine = 0;
		this.screenType = 1;
	}

	/**
	 * Sets width to the screen width less 40 and height to ph plus 3. While typing, alignMode
	 * overrides y: -1 puts the box at the top, 0 centres it and 1 places it three quarters down.
	 */
	public void setBounds(int px, int py, int pw, int ph) {
		MessageBox.x = px;
		MessageBox.y = py;
		this.width = GameCanvas.screenWidth - 40;
		this.height = ph + 3;
		if (MessageBox.typing) {
			switch (MessageBox.alignMode) {
			case -1: {
				MessageBox.y = 2;
				break;
			}
			case 0: {
				MessageBox.y = GameCanvas.screenHeight - ph >> 1;// 中部。
				break;
			}
			case 1: {
				MessageBox.y = GameCanvas.screenHeight * 3 / 4 - 2;
				break;
			}
			}
		}
	}

	// 解析颜色标签，替换'#'，并按每行字数分行。
	public void setText(String s) {
		StringBuffer rawText = new StringBuffer(s);
		// For example, width 200 and charSpacing 13 give (200-4)/13 = 15 characters per line.
		charsPerLine = (width - 4) / MessageBox.charSpacing;
		endTagIndex = 0;
		startTagIndex = 0;
		for (int i = 0; i < tagStarts.length; ++i) {
			tagStarts[i] = 0;
			tagEnds[i] = 0;
		}
		int state = 0;
		for (int charIndex = 0; charIndex < rawText.length(); ++charIndex) {
			// State 0 looks for an opening tag and state 1 for a closing one. Each tag is cut out
			// with its angle brackets, so the stored positions index the plain text.
			if (rawText.charAt(charIndex) == '<') {
				String tag = null;
				if (state == 0) {
					if ((tag = this.findTagEnd(rawText, charIndex + 1, true)) != null) {
						state = 1;
						// Removes the tag text plus its two angle brackets: 5 characters for
						// <red>, and 6 for </red>, whose returned text is /red.
						int length = tag.length() + 2;
						for (int i = 0; i < length; ++i) {
							rawText.deleteCharAt(charIndex);
						}
						tagStart = (byte) charIndex;
						hasColorTag = true;
						tagStarts[endTagIndex] = charIndex;
						tagColors[endTagIndex] = this.parseColor(tag);
						++startTagIndex;
						// the character that moved into charIndex is looked at next
						--charIndex;
					}
				} else if ((tag = this.findTagEnd(rawText, charIndex + 1, false)) != null) {
					state = 0;
					int length = tag.length() + 2;
					for (int i = 0; i < length; ++i) {
						rawText.deleteCharAt(charIndex);
					}
					tagEnd = (byte) charIndex;
					tagEnds[endTagIndex] = charIndex;
					++endTagIndex;
					--charIndex;
				}
			} else if (rawText.charAt(charIndex) == 35) {
				rawText.deleteCharAt(charIndex);
				rawText.insert(charIndex, BeginMidlet.startText);
			}
		}
		endTagIndex = 0;// 重新至零。
		// Rounds the division up: 31 characters at 15 per line give 3 lines, the last holding 1
		// character.
		int lineCount = rawText.toString().length() / charsPerLine;
		if (rawText.toString().length() % charsPerLine != 0) {
			++lineCount;
		}
		lines = new String[lineCount];
		for (int i = 0; i < lineCount; ++i) {
			lines[i] = rawText.toString()
					.substring(
							i * charsPerLine,
							Math.min((i + 1) * charsPerLine, rawText.toString()
									.length()));
		}
		// Keeps at least one line per page, even when height is below lineHeight.
		linesPerPage = height / MessageBox.lineHeight;
		linesPerPage = Math.max(linesPerPage, 1);
		firstLine = 0;
		startTagIndex = 0;
	}

	/**
	 * Unknown colour names fall back to 16777215.
	 */
	private int parseColor(String tag) {
		if (tag.equals("red")) {
			return 16711680;
		}
		if (tag.equals("yellow")) {
			return 16580352;
		}
		if (tag.equals("blue")) {
			return 255;
		}
		if (tag.equals("black")) {
			return 0;
		}
		return 16777215;
	}

	/**
	 * Looks at most 10 characters past the '<' for a '>' and returns the text between them. It
	 * returns null when none is found, so a '<' with no nearby '>' stays in the text.
	 */
	private String findTagEnd(StringBuffer text, int startIndex, boolean start) {
		for (int i = startIndex; i < Math.min(startIndex + 10, text.length()); ++i) {
			if (text.charAt(i) == '>') {
				if (start || text.charAt(i - 1) != '/') {
					return text.toString().substring(startIndex, i);
				}
				return text.toString().substring(startIndex, i);
			}
		}
		return null;
	}

	public void close() {
		GameCanvas.removeScreen(this);
	}

	public void setBackground(Image image) {
		MessageBox.background = image;
	}

	/**
	 * With showMoneyEffect set, the frame is drawn and the coin sprite advances until its last
	 * frame, and text appears only from sprite frame 3 onward.
	 */
	public void paint(Graphics gr) {
		int v = 0;
		if (MessageBox.showMoneyEffect) {
			if (GameScreen.sayImage == null) {
				GameScreen.sayImage = AssetLoader.loadImage(
						GameScreen.sayImage, "/ui/say.png");
			}
			GameScreen.drawFramedPanel(gr, GameScreen.sayImage,
					MessageBox.x - 10, MessageBox.y, width + 20, height, true,
					GameScreen.colorBlack);
			if (MessageBox.moneyEffect == null) {
				MessageBox.moneyEffect = AssetLoader
						.loadCachedSprite("/role/moneyEffect.sprite",
								"/role/moneyEffect.png");
			}
			if (MessageBox.moneyEffect.getFrame() < MessageBox.moneyEffect
					.getFrameCount() - 1) {
				MessageBox.moneyEffect
						.paint(gr, MessageBox.x - 10, MessageBox.y);
				MessageBox.moneyEffect.nextFrame();
			}
		} else {
			v = MessageBox.textColor;
			if (MessageBox.background != null) {
				gr.setClip(0, 0, GameCanvas.screenWidth,
						GameCanvas.screenHeight);
				gr.drawImage(MessageBox.background, MessageBox.x - 10,
						MessageBox.y, 0);
			} else {
				if (GameScreen.sayImage == null) {
					GameScreen.sayImage = AssetLoader.loadImage(
							GameScreen.sayImage, "/ui/say.png");
				}
				GameScreen.drawFramedPanel(gr, GameScreen.sayImage,
						MessageBox.x - 10, MessageBox.y, width + 20, height,
						true, GameScreen.colorBlack);
			}
		}
		if (MessageBox.showMoneyEffect) {
			if (MessageBox.moneyEffect.getFrame() >= 3) {
				this.paintText(gr, v);
			}
		} else {
			this.paintText(gr, v);
		}
		// Auto-advance: after animDelay painted frames the page turns, or on the last page the
		// listener gets eventId and typing stops.
		if (MessageBox.animDelay > 0 && MessageBox.typing) {
			++MessageBox.animTicks;
			if (MessageBox.animTicks >= MessageBox.animDelay) {
				if (firstLine + linesPerPage >= lines.length) {
					listener.handleEvent(eventId, 0, 0, null);
					MessageBox.typing = false;
				} else {
					firstLine += linesPerPage;
					firstLine = Math.min(firstLine, lines.length - 1);
					startTagIndex = pageEndTag;
				}
				MessageBox.animTicks = 0;
			}
		}
	}

	/**
	 * Picks each character's colour by comparing its text position i*charsPerLine+k with the span
	 * at startTagIndex+endTagIndex. endTagIndex restarts at 0 on each paint, and startTagIndex
	 * holds the span reached by earlier pages.
	 */
	public void paintText(Graphics gr, int color) {
		gr.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
		gr.setColor(color);
		endTagIndex = 0;
		int endLine = Math.min(firstLine + linesPerPage, lines.length);
		// A span begun on an earlier page and not yet ended colours the top of this one.
		int pageStart = firstLine * charsPerLine;
		highlighting = startTagIndex < tagStarts.length && tagStarts[startTagIndex] < pageStart
				&& tagEnds[startTagIndex] > pageStart;
		for (int i = firstLine; i < endLine; ++i) {
			char[] chars = lines[i].toCharArray();
			int xOffset = MessageBox.x + 7;
			int yOffset = MessageBox.y + 7
					+ (i - firstLine) * MessageBox.lineHeight;
			for (int k = 0; k < chars.length; ++k) {
				// after the last of the spans the index runs past the arrays
				if (endTagIndex + startTagIndex < tagStarts.length
						&& this.tagStarts[endTagIndex + startTagIndex] == i
						* charsPerLine + k) {
					highlighting = true;
				}
				if (endTagIndex + startTagIndex < tagEnds.length
						&& tagEnds[endTagIndex + startTagIndex] == i * charsPerLine
						+ k) {
					highlighting = false;
					++endTagIndex;
				}
				if (highlighting) {
					gr.setColor(tagColors[endTagIndex + startTagIndex]);
					gr.drawChar(chars[k], xOffset + k * MessageBox.charSpacing,
							yOffset, 0x4 | 16);
				} else {
					gr.setColor(MessageBox.textColor);
					gr.drawChar(chars[k], xOffset + k * MessageBox.charSpacing,
							yOffset, 0x4 | 16);
				}
			}
			// Stores the span index reached on the page's last line in pageEndTag for the next
			// page.
			if (i == endLine - 1) {
				highlighting = false;
				pageEndTag = (byte) (endTagIndex + startTagIndex);
			}
		}
	}

	@Override
	public void onEnter() {
	}

	@Override
	public void update() {
		// Counts delayFrames down, discarding KeyInput.keyState on each frame until the count
		// reaches 0.
		if (delayFrames > 0) {
			--delayFrames;
			KeyInput.keyState = 0;
			return;
		}
		// Any of these key masks turns the page, or on the last page reports eventId to the
		// listener; any other input is cleared.
		if (KeyInput.isPressed(131136) || KeyInput.isPressed(16896)
				|| KeyInput.isPressed(8200) || KeyInput.isPressed(32800)
				|| KeyInput.isPressed(65664)) {
			if (firstLine + linesPerPage >= lines.length) {
				listener.handleEvent(eventId, 0, 0, null);
			} else {
				firstLine += linesPerPage;
				firstLine = Math.min(firstLine, lines.length - 1);
				startTagIndex = pageEndTag;
			}
		} else {
			KeyInput.clearKeys();
		}
	}

	@Override
	public void onLeave() {
	}
}
