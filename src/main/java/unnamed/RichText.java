/*
 * Splits a string into display lines that fit a given width and draws them with per-character
 * colours taken from simple tags. parseText strips colour tags and records where each coloured run
 * starts and ends in the tag-free text. It also replaces the #, @, $ and ^ placeholders, splits on
 * the two-character "/n" marker and wraps each paragraph by measured font width. The result goes
 * into the static lines array, which all instances share. draw then walks the lines from a start
 * line and tracks each character's offset in the whole text to pick its colour, so it must follow
 * parseText.
 */
package unnamed;

import basic.BeginMidlet;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/*
 * 文本分行显示，并识别简单的颜色标签，格式为：
 * <颜色>文字<颜色/>
 * 颜色支持：red yellow blue black，其余为白色
 * 文本中 # 替换为 BeginMidlet.startText，@ 与 $ 替换为传入的数值，^ 替换为 @，/n 表示换行
 * */

public class RichText {

    //每个字的宽高
    public static final int charWidth = Fonts.smallFont.stringWidth("\u6211") + 1;
    public static final int lineHeight = GameCanvas.fontHeight + 1;
    private int maxLines;
    
    /*
     * 文字分行
     */
    public static String [] lines;


    protected int charsPerLine = 0;

    public int color = 0x38E819;

    // 标签
    //行标签数量，当该标签闭合时增1
    protected byte tagCount = 0;
    //最近一次打开文字颜色指令的位置
    protected byte openTagPos = 0;
    //最近一次关闭文字颜色指令的位置
    protected byte closeTagPos = 0;
    //打开颜色指令起始位置数组，parseText 按文字长度分配
    protected int[] openTagStarts = new int[5];
    //关闭颜色指令起始位置数组，大小同上
    protected int[] closeTagStarts = new int[5];
    //颜色数组，大小同上，记录每个打开标签的颜色
    protected int[] tagColors = new int[5];

    // 全文标志
    //是否换行
    protected boolean wrapped = false;
    //是否包含颜色指令
    protected boolean colorTagSeen = false;

    /**
     * 设置颜色
     * @param color 颜色
     */
    public void setColor(int color) {
        this.color = color;
    }

    /*
     * 文字分行
     * */
    public int parseText(String str, int w, int h, int time, int star) {
    	// lines is static, so every RichText shares the most recent parse result.
    	lines = null;
        StringBuffer sb = new StringBuffer(str);
        charsPerLine = (w - 4) / charWidth;
        this.tagCount = 0;
        // 一对标签至少5个字符，多留一格
        this.openTagStarts = new int[str.length() / 5 + 1];
        this.closeTagStarts = new int[openTagStarts.length];
        this.tagColors = new int[openTagStarts.length];
        for (int i = 0; i < openTagStarts.length; i++) {
            openTagStarts[i] = 0;
            closeTagStarts[i] = 0;
        }
        boolean colorStarted = false;
        Vector lines = new Vector();

        // 解析标签与占位符
        for (int i = 0; i < sb.length(); i++) {
            // Outside a colour run only an opening tag is looked for, and inside one only a
            // closing tag, so tags do not nest and a '<' that matches no tag stays as text.
            if (sb.charAt(i) == '<') {
                String type = null;
                if (!colorStarted) {
                    if ((type = findTagEnd(sb, i + 1, true)) != null) {
                        colorStarted = true;
                        // The tag name plus its two angle brackets is removed: "<red>" gives type
                        // "red" and length 5, so the coloured text now starts at i.
                        int tagLength = type.length() + 2;
                        for (int j = 0; j < tagLength; j++)
                            sb.deleteCharAt(i);
                        openTagPos = (byte) i;
                        colorTagSeen = true;

                        this.openTagStarts[tagCount] = i;
                        this.tagColors[tagCount] = parseColor(type);
                        // Stepping back makes the loop re-examine the character that moved into
                        // position i.
                        i--;
                    }

                } else {
                    if ((type = findTagEnd(sb, i + 1, false)) != null) {
                        colorStarted = false;
                        // For "<red/>" findTagEnd returns "red/", so six characters are removed.
                        int tagLength = type.length() + 2;
                        for (int j = 0; j < tagLength; j++)
                            sb.deleteCharAt(i);
                        closeTagPos = (byte) i;

                        this.closeTagStarts[tagCount] = i;
                        // tagCount grows only on a closing tag, so an opening tag left unclosed
                        // keeps its start but has a zero end slot, which draw skips straight past.
                        this.tagCount++;
                        i--;
                    }
                }
            } else if (sb.charAt(i) == '#') {
            	sb.deleteCharAt(i);
            	sb.insert(i, BeginMidlet.startText);
            } else if (sb.charAt(i) == '@') {
            	sb.deleteCharAt(i);
            	sb.insert(i, time);
            } else if (sb.charAt(i) == '$') {
            	sb.deleteCharAt(i);
            	sb.insert(i, star);
            } else if (sb.charAt(i) == '^') {
            	sb.deleteCharAt(i);
            	sb.insert(i, '@');
            }
        }

        //提取换行标签，拆分文字
	    int pre = 0;
	    // Tag positions count characters of the text without markup, so removing each "/n" marker
	    // shifts later positions back by 2 to keep them matching the concatenated lines that draw
	    // walks.
	    for (int i = 0; i < sb.length() - 1; i ++)
	    {
	    	if (sb.charAt(i) == '/' && sb.charAt(i + 1) == 'n')
	    	{
	    		lines.addElement(sb.toString().substring(pre, i));
	    		sb.delete(i, i + 2);
	    		pre = i;
	    		// 换行标签之后的颜色位置前移2
	    		for (int j = 0; j < tagCount; j++) {
	    			if (openTagStarts[j] > i)
	    				openTagStarts[j] -= 2;
	    			if (closeTagStarts[j] > i)
	    				closeTagStarts[j] -= 2;
	    		}
	    		// Re-checking position i lets back-to-back markers produce an empty paragraph.
	    		i--;
	    	}
	    }
	    // The text after the last marker, possibly empty, becomes the final paragraph.
	    lines.addElement(sb.toString().substring(pre, sb.length()));

        // 换行
        lines = wrapLines(w, lines);

        int lineCount = lines.size();
        RichText.lines = new String[lineCount];

        //保存分行结果
        for (int i = 0; i < lineCount; i++) {
        	RichText.lines[i] = (String) lines.elementAt(i);
        }

        // Number of visible lines for height h. It is at least 1 even when h is smaller than one
        // line, and draw shows this many lines from its start line.
        maxLines = h / RichText.lineHeight;
        maxLines = Math.max(maxLines, 1);
        return maxLines;
    }

    /**
     * Cuts each paragraph into pieces that leave less than one wide glyph of width free. Every
     * character stays in order, so the pieces concatenate back to the input text that the tag
     * positions refer to.
     */
    private Vector wrapLines(int lineWidth, Vector lines) {
        Vector vector = new Vector();
        int lineStart = 0, lineEnd = 0;

        for (int i = 0; i < lines.size(); i++) {
            String line = (String) lines.elementAt(i);
            // 空段落（连续两个换行标签）保留为空行
            if (line.length() == 0)
                vector.addElement(line);

            // 按宽度切分当前段落
            while (lineEnd < line.length()) {
                // A piece grows while at least one wide glyph still fits: with lineWidth equal to
                // three glyph widths, widths 0, 1 and 2 pass, and width 3 stops the piece at three
                // characters.
                while (lineWidth
                        - Fonts.smallFont.stringWidth(line
                                .substring(lineStart, lineEnd)) >= Fonts.smallFont
                        .stringWidth("\u6211")) {

                    // Reaching the paragraph end emits the rest, and the check below then leaves
                    // the outer loop.
                    if (++lineEnd >= line.length()) {
                        vector.addElement(line.substring(lineStart, lineEnd));
                        break;
                    }
                }
                if (lineEnd >= line.length())
                    break;

                vector.addElement(line.substring(lineStart, lineEnd));

                lineStart = lineEnd;
                // lineEnd starts one past lineStart so the next piece always holds a character. A
                // single leftover character is emitted just below, because the loop condition then
                // fails.
                lineEnd++;

                if (lineEnd == line.length()
                        && !line.substring(lineStart, lineEnd).equals("")) {
                    vector.addElement(line.substring(lineStart, lineEnd));
                }
            }
            lineEnd = 0;
            lineStart = 0;
        }
        return vector;
    }

    public int getLineCount() {
        return lines.length;
    }

    /**
     * @return tag content, or null if no tag end is found
     */
    private String findTagEnd(StringBuffer sb, int start, boolean open) {
        // Looks at most 10 characters past the '<', so longer tags are not recognised. A closing
        // tag also needs '/' just before '>'.
        for (int i = start; i < Math.min(start + 10, sb.length()); i++) {
            if (sb.charAt(i) == '>') {
                if (open)
                    return sb.toString().substring(start, i);
                else if (sb.charAt(i - 1) == '/') {
                    return sb.toString().substring(start, i);
                }
            }
        }
        return null;
    }

    private int parseColor(String colorStr) {

        if (colorStr.equals("red")) {
            return 0xFF0000;
        } else if (colorStr.equals("yellow")) {
            return 0xFFFF00;
        } else if (colorStr.equals("blue")) {
            return 0x0000FF;
        } else if (colorStr.equals("black")) {
            return 0x000000;
        } else
            return 0xFFFFFF; // white
    }

    /**
     * 绘制文字
     * @param g 画笔
     * @param x 起始x坐标
     * @param y 起始y坐标
     * @param startLine 起始行索引
     */
    public void draw(Graphics g, int x, int y, int startLine) {
        g.setColor(color);
        //判断一下范围
        int last = Math.min(startLine + maxLines, lines.length);
        // tagCount is reused here as a cursor over the recorded colour runs and restarts at 0 on
        // every draw.
        tagCount = 0;
        //起始行首字在全文中的位置
        int pos = 0;
        // pos is the offset of the start line's first character in the markup-free text, found by
        // summing the lengths of earlier lines.
        for (int i = 0; i < startLine; i++)
            pos += lines[i].length();
        //从起始行开始绘制
        for(int i = startLine; i < last; i++) {
                int cx = x;
                int cy = y + (i - startLine) * lineHeight;
                //颜色标签内的字用标签颜色
                for (int k = 0; k < lines[i].length(); k++, pos++) {
                    // Runs ending at or before pos are skipped. Unused slots hold 0, so once the
                    // last real run is passed the cursor runs to the array end and the base colour
                    // applies.
                    while (tagCount < closeTagStarts.length && closeTagStarts[tagCount] <= pos)
                        tagCount++;
                    if (tagCount < openTagStarts.length && openTagStarts[tagCount] <= pos)
                        g.setColor(tagColors[tagCount]);
                    else
                        g.setColor(color);
                    // Anchor 20 is Graphics.TOP | LEFT; drawing one character at a time lets each
                    // character take its own colour.
                    g.drawChar(lines[i].charAt(k), cx, cy, 20);
                    cx += g.getFont().charWidth(lines[i].charAt(k));
                }
        }
    }
}
