package lines;

import javax.microedition.lcdui.Graphics;

/**
 * What text is measured and drawn with.
 */
public interface TextPainter {
	void draw(Graphics g, String text, int x, int y, int anchor);

	int stringWidth(String text);

	int stringWidth(char ch);

	int getLineHeight();
}
