package com.lordadex.honeylocation.mobile.screen;

import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * The Class TextLayout.
 */
public final class TextLayout {
	
	/** The max width. */
	private int maxWidth;
	
	/** The line count. */
	private int lineCount;
	
	/** The lines. */
	private String[] lines;
	
	/** The font. */
	private Font font;
	
	/**
	 * Sets the text.
	 *
	 * @param inputText the input text
	 * @param normalFont the normal font
	 * @param italicFont the italic font
	 * @param BoldFont the bold font
	 * @param mWidth the m width
	 */
	public final void setText(final String inputText, final Font normalFont,
			final Font italicFont, final Font BoldFont, final int mWidth) {
		// Italic or bold applies to the whole text, never to part of it. Bold is looked for inside
		// the italic part and overrides the italic font.
		this.maxWidth = mWidth;
		String text = inputText;
		
		String extracted = extractBetween(text, "<I>", "</I>");
		if (extracted != null) {
			text = extracted;
			this.font = italicFont;
		} else {
			this.font = normalFont;
		}
		extracted = extractBetween(text, "<B>", "</B>");
		if (extracted != null) {
			text = extracted;
			this.font = BoldFont;
		}
		
		String str = text;
		// A lone "&nbsp;" yields a single space line instead of no words.
		if (text.equalsIgnoreCase("&nbsp;")) {
			this.lines = new String[1];
			this.lines[0] = " ";
		} else {
			// Wrap the lines
			int place = 0;
			final Vector v = new Vector();
			while (place != -1) {
				place = str.indexOf(' ');
				String part;
				if (place == -1) {
					part = str;
				} else {
					part = str.substring(0, place);
					str = str.substring(place + 1);
				}
				
				// a word of up to ten letters stays whole
				while (this.font.stringWidth(part) > mWidth && part.length() > 10) {
					int width = 10;
					while (this.font.stringWidth(part.substring(0, width)
							+ "-Z") < mWidth && width < part.length()) {
						++width;
					}
					v.addElement(part.substring(0, width) + "-");
					part = part.substring(width);
				}
				
				// Empty parts from repeated spaces are dropped.
				if (part.length() > 0) {
					v.addElement(part);
				}
			}
			
			final String[] lines2 = new String[v.size()];
			v.copyInto(lines2);
			this.lines = lines2;
		}
		
		this.lineCount = countLines(this.lines, this.font, mWidth);
	}
	
	/**
	 * Count lines.
	 *
	 * @param lines the lines
	 * @param font the font
	 * @param maxWidth the max width
	 * @return the int
	 */
	private static int countLines(final String[] lines, final Font font, final int maxWidth) {
		// Starts at 1, so even empty text reserves one line.
		int lineCount = 1;
		
		StringBuffer line = new StringBuffer();
		for (int i = 0; i < lines.length; ++i) {
			line.append(lines[i]).append(" ");
			
			final int width = font.stringWidth(line.toString());
			
			if (width > maxWidth) {
				++lineCount;
				line = new StringBuffer();
				line.append(lines[i]).append(" ");
			}
		}
		
		return lineCount;
	}
	
	/**
	 * Extract between.
	 *
	 * @param input the input
	 * @param start the start
	 * @param end the end
	 * @return the string
	 */
	private static String extractBetween(final String input, final String start,
			final String end) {
		String result = null;
		final int startI = input.indexOf(start);
		final int endI = input.indexOf(end);
		if (startI != -1 && endI != -1) {
			// The offset 3 is the length of both opening tags used here. Text outside the tags is
			// dropped.
			result = input.substring(startI + 3, endI);
		}
		return result;
	}
	
	/**
	 * Paint.
	 *
	 * @param inputY the input y
	 * @param lineHeight the line height
	 * @param x the x
	 * @param color the color
	 * @param g the g
	 * @return the int
	 */
	public final int paint(final int inputY, final int lineHeight, final int x,
			final int color, final Graphics g) {
		int y = inputY;
		g.setFont(this.font);
		g.setColor(color);
		StringBuffer outline = new StringBuffer();
		for (int i = 0; i < this.lines.length; ++i) {
			
			final String temp = outline.toString() + this.lines[i];
			
			if (this.font.stringWidth(temp) > this.maxWidth) {
				// Lines more than two line heights above the top are not drawn but still advance
				// y, keeping scrolled text aligned.
				if (y + lineHeight * 2 > 0) {
					g.drawString(outline.toString(), x, y, Graphics.LEFT
							| Graphics.TOP);
				}
				
				outline = new StringBuffer();
				y += lineHeight;
			}
			outline.append(this.lines[i]).append(" ");
		}
		
		if (outline.length() > 0) {
			if (y + lineHeight * 2 > 0) {
				g.drawString(outline.toString(), x, y, Graphics.LEFT
						| Graphics.TOP);
			}
			
			y += lineHeight;
		}
		// The y just below the last line.
		return y;
	}
	
	/**
	 * Gets the line count.
	 *
	 * @return the line count
	 */
	public final int getLineCount() {
		return this.lineCount;
	}
	
}
