package lines;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A font drawn from the glyph sheet /name.png: the printable ASCII characters 32 to 126 side by
 * side in one row, as tall as the sheet. /name.bin holds their widths, one byte each. Other
 * characters are drawn as '?'.
 */
public final class BitmapFont implements TextPainter {
	private static final int FIRST = 32;
	private static final int LAST = 126;

	private Image sheet;
	private int[] offsets;
	private byte[] widths;
	private int spacing;
	private int lineSpacing;

	/**
	 * spacing is added after every character, lineSpacing below every line.
	 */
	BitmapFont(String name, int spacing, int lineSpacing) {
		this.spacing = spacing;
		this.lineSpacing = lineSpacing;
		sheet = ResourceLoader.loadImage(name);
		widths = ResourceLoader.readResourceBytes(name + ".bin");
		offsets = new int[widths.length];
		for (int i = 1; i < widths.length; i++) {
			offsets[i] = offsets[i - 1] + widths[i - 1];
		}
	}

	private int glyph(char ch) {
		if (ch < FIRST || ch > LAST) {
			ch = '?';
		}
		return ch - FIRST;
	}

	public int stringWidth(char ch) {
		return widths[glyph(ch)] + spacing;
	}

	public int stringWidth(String text) {
		int width = 0;
		for (int i = 0; i < text.length(); i++) {
			width += stringWidth(text.charAt(i));
		}
		return width;
	}

	public int getLineHeight() {
		return sheet.getHeight() + lineSpacing;
	}

	/**
	 * Anchors as in Graphics.drawString: LEFT, HCENTER or RIGHT with TOP, VCENTER or BOTTOM.
	 */
	public void draw(Graphics g, String text, int x, int y, int anchor) {
		if ((anchor & Graphics.HCENTER) != 0) {
			x -= stringWidth(text) / 2;
		} else if ((anchor & Graphics.RIGHT) != 0) {
			x -= stringWidth(text);
		}
		int height = sheet.getHeight();
		if ((anchor & Graphics.VCENTER) != 0) {
			y -= getLineHeight() / 2;
		} else if ((anchor & Graphics.BOTTOM) != 0) {
			y -= height;
		}
		int clipX = g.getClipX();
		int clipY = g.getClipY();
		int clipWidth = g.getClipWidth();
		int clipHeight = g.getClipHeight();
		for (int i = 0; i < text.length(); i++) {
			int index = glyph(text.charAt(i));
			g.clipRect(x, y, widths[index], height);
			g.drawImage(sheet, x - offsets[index], y, Graphics.TOP | Graphics.LEFT);
			g.setClip(clipX, clipY, clipWidth, clipHeight);
			x += widths[index] + spacing;
		}
	}
}
