/*
 * Draws one entry of a 128x160 menu, with the look chosen by an integer type fixed at
 * construction. The label-only constructor makes a type 0 text item and splits an over-wide label
 * into a label and a subtitle. Type 7 items share image pairs that are loaded the first time such
 * an item is built. paint renders each type, reading the player name, options, high scores and
 * photo state from LinesCanvas. getItemHeight returns the row height that matches that layout, and
 * tick advances the shared cursor blink clock for name-entry items.
 */
package lines;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class MenuItem {
		
	/**
	 * A label wider than 102 px is wrapped, and only the first two wrapped lines are kept. The
	 * item then reports a height of 26 instead of 13.
	 */
	MenuItem(String label) {
		this.label = label;
		type = 0;
		TextPainter font = LinesCanvas.largeFont;
		if (font.stringWidth(label) > 102) {
			String[] lines = TextWrapper.wrap(label, 102, font);
			this.label = lines[0];
			this.subtitle = lines[1];
		}
	}
	
	/**
	 * For type 7, the first such item loads all eight image pairs into the static arrays, and
	 * later items reuse them. An image that fails to load stays null, and paint skips it.
	 */
	MenuItem(String label, int type) {		
		this.label = label;
		this.type = type;
		if (type == 7) {
			if (highlightImages == null) {
				highlightImages = new Image[highlightImageNames.length];
				images = new Image[highlightImageNames.length];
				for (int i = 0; i < highlightImageNames.length; i++) {
					highlightImages[i] = ResourceLoader.loadImage(highlightImageNames[i]);
					images[i] = ResourceLoader.loadImage(imageNames[i]);
				}
			}
		}
	}
	
	/**
	 * This field is static, so every name-entry item blinks in step.
	 */
	static int cursorBlinkTimer = 0;
	
	/**
	 * For types 7 and 5, itemIndex indexes the image arrays or the high-score table, so it must be
	 * in range for them.
	 */
	final void paint(Graphics g, int itemIndex, int sx, int sy, int w, int h, boolean isHighlighted) {	
		TextPainter font = LinesCanvas.largeFont;
		int fh = font.getLineHeight();
		if (type == 7) {
			// Replacing the clip with the full 128x160 screen lets the bottom-centred image extend
			// past the item's own rectangle.
			g.setClip(0, 0, 128, 160);		
			if (isHighlighted) {
				if (highlightImages[itemIndex] != null) {
					g.drawImage(highlightImages[itemIndex], sx + w / 2, sy + h, Graphics.HCENTER | Graphics.BOTTOM);
				}				
			} else {
				if (images[itemIndex] != null) {
					g.drawImage(images[itemIndex], sx + w / 2, sy + h, Graphics.HCENTER | Graphics.BOTTOM);				
				}			
			}
		} else if (isHighlighted && type == 0) { //контур если выбрано
			LinesCanvas.drawPanel(g, sx, sy, w, h, HIGHLIGHT_PANEL);
			g.setColor(0x000000); //цвет текста
			if (subtitle != null) {
				// For two lines with h 26 and fh 13, the label centre falls at sy + 6 and the
				// subtitle centre at sy + 19.
				font.draw(g, label, sx + w / 2, sy + (h - fh) / 2, Graphics.HCENTER | Graphics.VCENTER);
				font.draw(g, subtitle, sx + w / 2, sy + (h + fh) / 2, Graphics.HCENTER | Graphics.VCENTER);
			} else {			
				font.draw(g, label, sx + w / 2, sy + h / 2, Graphics.HCENTER | Graphics.VCENTER);
			}
		} else if (type == 2) {
			if (isHighlighted) {
				LinesCanvas.drawPanel(g, sx, sy, w, h, HIGHLIGHT_PANEL);
			}
			g.setColor(0x000000); //цвет текста
			// The string with id 12 is appended when the sound option is nonzero, and id 11
			// otherwise. The BOTTOM anchor at sy + (h + fh) / 2 puts the text baseline box at sy +
			// 13 when h and fh are both 13.
			font.draw(g, label + 
					(LinesCanvas.options[LinesCanvas.OPT_SOUND] != 0
						? ResourceLoader.lookupString(12) 
						: ResourceLoader.lookupString(11)), sx + w / 2, sy + (h + fh) / 2, Graphics.HCENTER | Graphics.BOTTOM);
		} else if (type == 3) {
			if (isHighlighted) {
				LinesCanvas.drawPanel(g, sx, sy, w, h, HIGHLIGHT_PANEL);
			}
			g.setColor(0x000000); //цвет текста
			font.draw(g, label + "English", sx + w / 2, sy + (h + fh) / 2, Graphics.HCENTER | Graphics.BOTTOM);
		} else if (type == 6) {
			g.setClip(0, 0, 128, 160);
			if (LinesCanvas.photoImage != null) {
				// The photo is centred 7 px above the item's centre, which leaves room for the
				// counter drawn at the fixed point near the screen bottom.
				g.drawImage(LinesCanvas.photoImage, sx + w / 2, sy + h / 2 - 7, Graphics.HCENTER | Graphics.VCENTER);
			}
			font.draw(g, "" + (LinesCanvas.photoIndex + 1) + "/" + 6, 64, 154, Graphics.HCENTER | Graphics.VCENTER);
		} else if (type == 4) { //ввод имени
			LinesCanvas.drawPanel(g, sx, sy, w, h, HIGHLIGHT_PANEL);
			// cursorBlinkTimer runs 0 to 800 and the cursor shows only above 400, so it blinks at
			// half duty. Its right edge sits at the end of the centred name. With w 100 and name
			// width 30, it ends at sx + 65.
			if (cursorBlinkTimer - 400 > 0) { //курсор
				// The cursor is as wide as the last character of the name, or 1 px when the name
				// is empty.
				int currentWidth = font.stringWidth(LinesCanvas.playerName);
				int last = LinesCanvas.playerName.length() == 0 ? 1 : font.stringWidth(LinesCanvas.playerName.charAt(LinesCanvas.playerName.length() - 1));
				// Once nameKeyTimer reaches 1000, the cursor shrinks to a 1 px bar whatever the
				// last character is.
				if (LinesCanvas.nameKeyTimer >= 1000) {
					last = 1;
				}				
				g.setColor(0xffffff);
				g.fillRect(sx + (w + currentWidth) / 2 - last, sy + (h - fh) / 2, last, fh);				
			}
			g.setColor(0x000000); //цвет текста
			font.draw(g, LinesCanvas.playerName, sx + w / 2, sy + (h - fh) / 2, Graphics.HCENTER | Graphics.TOP);
		} else if (type == 5) { //high score
			// The rank is itemIndex + 1, drawn 15 px in from the left. The matching score is
			// right-aligned 15 px in from the right edge.
			font.draw(g, "" + (itemIndex + 1) + ". " + label, sx + 15, sy + (h - fh) / 2, Graphics.LEFT | Graphics.TOP);
			font.draw(g, "" + LinesCanvas.highScores[itemIndex], sx + w - 15, sy + (h - fh) / 2, Graphics.RIGHT | Graphics.TOP);
		} else {
			// This branch also handles type 0 items that are not highlighted, and any type not
			// matched above.
			g.setColor(0x000000); //цвет текста
			if (subtitle != null) {
				font.draw(g, label, sx + w / 2, sy + (h - fh) / 2, Graphics.HCENTER | Graphics.VCENTER);
				font.draw(g, subtitle, sx + w / 2, sy + (h + fh) / 2, Graphics.HCENTER | Graphics.VCENTER);
			} else {
				font.draw(g, label, sx + w / 2, sy + h / 2, Graphics.HCENTER | Graphics.VCENTER);
			}
		}
	}
	
	/**
	 * cursorBlinkTimer is static, so every type 4 item that ticks advances the same blink clock.
	 */
	final void tick(int dt) {
		// Only name-entry items have time-based state, so every other type ignores dt.
		switch (type) {
			case 4: 
				cursorBlinkTimer += dt;
				// The clock wraps to 0 once it passes 800. With dt 50 it reads 850 after seventeen
				// ticks and resets.
				if (cursorBlinkTimer > 800) {
					cursorBlinkTimer = 0;
				}
				break;
		}		
	}
	/**
	 * This is 0 for items made by the label-only constructor.
	 */
	private int type;
	String label;
	/**
	 * This style code is passed to LinesCanvas.drawPanel for the highlight frame.
	 */
	final static int HIGHLIGHT_PANEL = 1;

	/**
	 * These names are index-aligned with imageNames and give the highlighted variants. loadImage
	 * adds the leading slash and the .png suffix.
	 */
	private static String[] highlightImageNames = {
		"menu-item1a",
		"menu-item2a",
		"menu-item3a",
		"menu-item4a",
		"menu-item5a",
		"menu-item6a",
		"menu-item7a",
		"menu-item8a",
	};
	private static String[] imageNames = {
		"menu-item1",
		"menu-item2",
		"menu-item3",
		"menu-item4",
		"menu-item5",
		"menu-item6",
		"menu-item7",
		"menu-item8",
	};
	/**
	 * This stays null until the first type 7 item is constructed.
	 */
	private static Image[] highlightImages;
	private static Image[] images;
	/**
	 * This is set only when the label-only constructor wraps a long label. A non-null value
	 * switches paint to two lines and the height to 26.
	 */
	private String subtitle;

	final int getItemHeight() {
		if (type == 7) {
			return 15;
		}
		if (subtitle != null) {
			return 26;
		} else {
			return 13;
		}
		
	}
}
