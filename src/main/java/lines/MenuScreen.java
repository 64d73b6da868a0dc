package lines;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * A titled list of MenuItems in a frame, with a selection or a scroll position, and the two
 * soft-key labels at the bottom of the screen.
 */
public final class MenuScreen {
	int selectedIndex;
	boolean selectable;
	String title;
	String leftSoftKey;
	String rightSoftKey;

	private Vector items = new Vector();
	private int firstRow;
	private int frameHeight;

	final void clearItems() {
		items.removeAllElements();
		selectedIndex = 0;
		firstRow = 0;
	}

	final void addItem(MenuItem item) {
		items.addElement(item);
	}

	private MenuItem item(int index) {
		return (MenuItem) items.elementAt(index);
	}

	private int rowsHeight(int from, int to) {
		int height = 0;
		for (int i = from; i < to; i++) {
			height += item(i).getItemHeight();
		}
		return height;
	}

	private void showSelected() {
		if (selectedIndex < firstRow) {
			firstRow = selectedIndex;
		}
		while (firstRow < selectedIndex && rowsHeight(firstRow, selectedIndex + 1) > frameHeight) {
			firstRow++;
		}
	}

	final void selectNext() {
		if (items.size() > 0) {
			selectedIndex = (selectedIndex + 1) % items.size();
			showSelected();
		}
	}

	final void selectPrevious() {
		if (items.size() > 0) {
			selectedIndex = (selectedIndex + items.size() - 1) % items.size();
			showSelected();
		}
	}

	final void scrollNext() {
		if (rowsHeight(firstRow, items.size()) > frameHeight) {
			firstRow++;
		}
	}

	final void scrollPrevious() {
		if (firstRow > 0) {
			firstRow--;
		}
	}

	final boolean isChosen(String label) {
		return selectedIndex < items.size() && label.equals(item(selectedIndex).label);
	}

	final void tick(int dt) {
		for (int i = 0; i < items.size(); i++) {
			item(i).tick(dt);
		}
	}

	/**
	 * Draws the header, the title between the header and the frame, the rows that fit into the
	 * frame (x, y, w, h) placed by anchor, a mark at (markX, markY) where rows lie above or below
	 * the frame, and then the soft keys.
	 */
	final void drawMenuFrame(Graphics g, int x, int y, int w, int h, int anchor, int markX, int markY) {
		frameHeight = h;
		int headHeight = LinesCanvas.headMenuImage.getHeight();
		g.setClip(0, 0, 128, 160);
		g.drawImage(LinesCanvas.headMenuImage, 64, 0, Graphics.HCENTER | Graphics.TOP);
		if (title != null) {
			LinesCanvas.largeFont.draw(g, title, 64, (headHeight + y) / 2, Graphics.HCENTER | Graphics.VCENTER);
		}

		int lastRow = firstRow;
		while (lastRow < items.size() && rowsHeight(firstRow, lastRow + 1) <= h) {
			lastRow++;
		}
		int rowY = y;
		if ((anchor & Graphics.VCENTER) != 0) {
			rowY += (h - rowsHeight(firstRow, lastRow)) / 2;
		} else if ((anchor & Graphics.BOTTOM) != 0) {
			rowY += h - rowsHeight(firstRow, lastRow);
		}
		for (int i = firstRow; i < lastRow; i++) {
			int rowHeight = item(i).getItemHeight();
			g.setClip(x, y, w, h);
			item(i).paint(g, i, x, rowY, w, rowHeight, selectable && i == selectedIndex);
			rowY += rowHeight;
		}

		g.setClip(0, 0, 128, 160);
		g.setColor(0xffffff);
		if (firstRow > 0) {
			g.fillTriangle(markX - 3, markY + 3, markX + 3, markY + 3, markX, markY);
		}
		if (lastRow < items.size()) {
			g.fillTriangle(markX - 3, markY + 6, markX + 3, markY + 6, markX, markY + 9);
		}
		drawMenu(g);
	}

	/**
	 * The soft-key labels in the bottom 16 px: rightSoftKey (keys -6 and select) on the left,
	 * leftSoftKey (key -7) on the right.
	 */
	final void drawMenu(Graphics g) {
		g.setClip(0, 0, 128, 160);
		if (rightSoftKey != null) {
			LinesCanvas.largeFont.draw(g, rightSoftKey, 2, 158, Graphics.LEFT | Graphics.BOTTOM);
		}
		if (leftSoftKey != null) {
			LinesCanvas.largeFont.draw(g, leftSoftKey, 126, 158, Graphics.RIGHT | Graphics.BOTTOM);
		}
	}
}
