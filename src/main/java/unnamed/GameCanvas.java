/*
 * Runs a menu-driven viewer for byte-encoded text records on an MIDP canvas. At construction it
 * loads fonts, sprites and several resource files into byte arrays, then draws every screen into
 * an off-screen image that paint only copies to the display. Each key is mapped to an action code
 * and dispatched on the integer state field to one handler per screen. A handler redraws the frame
 * with paintScreen, builds a ListView or TextBlock over the loaded arrays, changes state and calls
 * repaint. selectedCategory and selectedIndex carry the list position across screens. When
 * demoMode is 1, entries other than the first lead to a notice screen, from which a worker thread
 * sends an SMS and shows the outcome.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import zenlevan.MidletMain;

/**
 * Also serves as the Runnable for the worker thread, which is only started from the state 12 key
 * handler.
 */
public final class GameCanvas extends KeyCanvas implements Runnable {
	public MidletMain midlet;
	public Graphics backGraphics;
	public FontLoader firstFont;
	public FontLoader secondFont;
	public TextRenderer firstRenderer;
	public TextRenderer secondRenderer;
	// current screen, selects the key handler and the soft buttons
	public int state = 0;
	/**
	 * Off-screen image sized to width by height; all drawing goes here and paint centres it on the
	 * display.
	 */
	public Image backBuffer;
	public SpriteFont scrollSprites;
	public SpriteFont buttonSprites;
	public Image background;
	public int contentHeight;
	/**
	 * Requested thumb length for paintScrollbar, before clamping into scrollLength.
	 */
	public int scrollExtent;
	public int scrollOffset;
	public int scrollLength;
	/**
	 * Set by paintScreen from the title image height; the content area starts below it.
	 */
	public int headerHeight;
	/**
	 * Height between the header and the soft-button row, recomputed on every paintScreen.
	 */
	public int listBottom;
	public int panelBottom;
	public int listRight;
	public int leftMargin;
	/**
	 * Vertical gap between rows, derived in paintScreen from the space left over after whole
	 * groups of three text lines, with a floor of 8 or 4 pixels.
	 */
	public int cellSpacing;
	/**
	 * 0 opens every entry; 1 opens only entry 0 of a list and sends other choices to the notice
	 * screen in state 12.
	 */
	public int demoMode = 0;
	/**
	 * Index in digits of the last entered digit, from -1 (nothing entered) to 2.
	 */
	public int digitIndex = -1;
	public int digitCursor = -1;
	public TextBlock dialog;
	public Thread worker;
	public byte[] marker;
	/**
	 * Return value of SmsSender.sendSms; run treats only 3 as a successful registration.
	 */
	public int errorCode;
	public byte[][] tagData;
	/**
	 * Per category, zero-based indexes into fineData and fullData, stored in the resource as
	 * one-based bytes.
	 */
	public byte[][] tagLinks;
	/**
	 * Indexed as [record][part] with three parts per record; after loading, part 1 holds the old
	 * parts 1 and 2 joined by a separator byte.
	 */
	public byte[][][] fineData;
	/**
	 * Copies of part 2 of the first 15 records.
	 */
	public byte[][] fineTexts;
	public ListView menu;
	/**
	 * Items from Menu0, Menu1 and Menu2, used for the main menu, the second-level menu and the
	 * info list.
	 */
	public byte[][][] menuData;
	/**
	 * Text entries from the info resource; entry 4 is the text shown in state 9.
	 */
	public byte[][] infoData;
	/**
	 * Rows of the record list currently shown in state 4 or 6.
	 */
	public byte[][] activeData;
	/**
	 * Category whose records are listed in state 4, or -1 when every record is listed in state 6.
	 */
	public int selectedCategory;
	/**
	 * Parallel to regionData: one numeric code per region name, compared as an unsigned byte.
	 */
	public byte[] regionCodes;
	public byte[][] regionData;
	/**
	 * Set to 1 when a record list opens and back to 0 on restart and on leaving record lists.
	 */
	public int loadMode;
	/**
	 * One list row per record: part 0 followed by the merged part 1.
	 */
	public byte[][] fullData;
	/**
	 * Up to three entered digits, oldest first.
	 */
	public int[] digits;
	/**
	 * List position restored when a list is rebuilt after returning from a text screen.
	 */
	public int selectedIndex = 0;

	public GameCanvas() {
	}

	/**
	 * onResize runs here only when the inherited sizeListening flag is false.
	 */
	public GameCanvas(MidletMain midlet) {
		this.midlet = midlet;
		if (!sizeListening) {
			onResize();
		}
		this.marker = new byte[1];
		this.marker[0] = 1;
	}

	/**
	 * Rebuilds the back buffer for the current size, then loads both sprite sheets, fonts 0 and 1
	 * and every data resource, and draws the splash image. It does not change state, so the splash
	 * stays up until a key moves state 0 to the main menu.
	 */
	public final void onResize() {
		this.backBuffer = Image.createImage(width, height);
		this.backGraphics = this.backBuffer.getGraphics();
		this.backGraphics.setColor(255, 255, 255);
		// Three slots, matching the at most three digits appendDigit accepts.
		digits = new int[3];
		
		this.scrollSprites = new SpriteFont("skrol");
		this.buttonSprites = new SpriteFont("buttons");
		firstFont = new FontLoader();
		firstFont.loadFont(0);
		firstRenderer = new TextRenderer(firstFont);
		secondFont = new FontLoader();
		secondFont.loadFont(1);
		secondRenderer = new TextRenderer(secondFont);
		loadAllData();
		System.out.println("Список выведен.");
		showSplash();
		this.repaint();
	}

	/**
	 * Only copies the finished back buffer, centred; all drawing happens earlier in the handlers.
	 */
	public final void paint(Graphics g) {
		g.drawImage(this.backBuffer, width >> 1, height >> 1, Graphics.HCENTER | Graphics.VCENTER);
	}

	public final void keyPressed(int keyCode) {
		handleKey(mapKey(keyCode));
	}

	/**
	 * One handler per state value; in state 0 (the splash) any key opens the main menu.
	 */
	private void handleKey(int action) {
		if (this.state == 13) {
			handleFinalKey(action);
			return;
		}
		if (this.state == 12) {
			handleWorkerKey(action);
			return;
		}
		if (this.state == 11) {
			this.handleDigitKey(action);
			return;
		}
		if (this.state == 10) {
			handleRegionListKey(action);
			return;
		}
		if (this.state == 9) {
			handleAboutKey(action);
			return;
		}
		if (this.state == 8) {
			handleInfoTextKey(action);
			return;
		}
		if (this.state == 7) {
			handleInfoListKey(action);
			return;
		}
		if (this.state == 6) {
			handleAllFinesKey(action);
			return;
		}
		if (this.state == 5) {
			handleFineTextKey(action);
			return;
		}
		if (this.state == 4) {
			handleCategoryFinesKey(action);
			return;
		}
		if (this.state == 3) {
			handleCategoryListKey(action);
			return;
		}
		if (this.state == 2) {
			handleFinesMenuKey(action);
			return;
		}
		if (this.state == 1) {
			handleMainMenuKey(action);
			return;
		}
		if (this.state == 0) {
			openMainMenu();
		}
	}

	/**
	 * Increments rather than assigns state, so callers must leave state one below 1: restart sets
	 * 0, and handleFinesMenuKey lowers 2 to 0 first.
	 */
	private void openMainMenu() {
		++this.state;
		this.paintScreen();
		this.menu = new ListView(this, menuData[0], 10, 50, 200, 200);
		this.repaint();
	}

	/**
	 * Actions 100 and 200 scroll, 1000 is ignored because there is no earlier screen, and 2000 or
	 * 10000 confirm.
	 */
	private void handleMainMenuKey(int action) {
		if (matchesKey(action, 100)) {
			this.menu.scroll(1);
			this.repaint();
			return;
		}
		if (matchesKey(action, 200)) {
			this.menu.scroll(2);
			this.repaint();
			return;
		}
		if (matchesKey(action, 1000)) {
			return;
		}
		if (matchesKey(action, 2000) || matchesKey(action, 10000)) {
			this.confirmSelection();
		}
	}

	/**
	 * Main-menu positions 0 to 4 open the second-level menu, the info list (state 7), infoData[4]
	 * as text (state 9), the region list (state 10), or exit the MIDlet; other positions do
	 * nothing.
	 */
	private void confirmSelection() {
		if (this.menu.selected == 0) {
			this.openFinesMenu();
			return;
		}
		if (this.menu.selected == 1) {
			this.state = 7;
			this.paintScreen();
			this.menu = new ListView(this, menuData[2], 10, 50, 200, 200);
			this.repaint();
			return;
		}
		if (this.menu.selected == 2) {
			this.state = 9;
			this.paintScreen();
			this.dialog = new TextBlock(
					this.infoData[4], this, this.leftMargin, this.cellSpacing,
					this.headerHeight, this.listBottom, this.panelBottom,
					this.listRight);
			this.repaint();
			return;
		}
		if (this.menu.selected == 3) {
			this.state = 10;
			this.paintScreen();
			this.menu = new ListView(this, regionData, 10, 50,
					200, 200, regionCodes, 3);
			this.repaint();
			return;
		}
		if (this.menu.selected != 4)
			return;

		MidletMain.instance.exit();
	}

	/**
	 * Action 1000 goes back to the main menu; 2000 and 10000 both fall through to openTagMenu.
	 */
	private void handleFinesMenuKey(int action) {
		if (matchesKey(action, 100)) {
			this.menu.scroll(1);
			this.repaint();
			return;
		}
		if (matchesKey(action, 200)) {
			this.menu.scroll(2);
			this.repaint();
			return;
		}
		if (!matchesKey(action, 2000)) {
			if (matchesKey(action, 1000)) {
				// Two decrements take state from 2 to 0, so the increment in openMainMenu lands on
				// 1.
				state--;
				state--;
				openMainMenu();
				return;
			}
			if (!matchesKey(action, 10000))
				return;
		}
		this.openTagMenu();
	}

	/**
	 * Resets loadMode and state to 0; openMainMenu then raises state to 1, so every caller ends on
	 * the main menu.
	 */
	private void restart(int action) {
		this.loadMode = 0;
		this.state = 0;
		this.openMainMenu();
	}

	private void openFinesMenu() {
		this.state = 2;
		this.paintScreen();
		this.menu = new ListView(this, menuData[1], 10, 50, 200,
				200);
		this.repaint();
	}

	/**
	 * Position 0 opens the category list in state 3; position 1 lists every record from the top by
	 * clearing selectedIndex and passing -1.
	 */
	private void openTagMenu() {
		if (this.menu.selected == 0) {
			this.state = 3;
			this.paintScreen();
			this.menu = new ListView(this, tagData, 10, 50, 200,
					200);
			this.repaint();
			return;
		}
		if (this.menu.selected == 1) {
			this.selectedIndex = 0;
			this.openCategory(-1);
		}
	}

	/**
	 * Besides 100 and 200 for scroll, this list uses 400 and 300 for step; 1000 goes back a level
	 * and 2000 or 10000 open the highlighted category.
	 */
	private void handleCategoryListKey(int action) {
		if (matchesKey(action, 200)) {
			this.menu.scroll(2);
			this.repaint();
			return;
		}
		if (matchesKey(action, 100)) {
			this.menu.scroll(1);
			this.repaint();
			return;
		}
		if (matchesKey(action, 400)) {
			this.menu.step(1);
			this.repaint();
			return;
		}
		if (matchesKey(action, 300)) {
			this.menu.step(2);
			this.repaint();
			return;
		}
		if (!matchesKey(action, 2000)) {
			if (matchesKey(action, 1000)) {
				this.openFinesMenu();
				return;
			}
			if (!matchesKey(action, 10000))
				return;
		}
		this.openCategory(this.menu.selected);
	}

	/**
	 * An index above -1 gathers the records tagLinks names for that category (state 4); -1 takes
	 * every record in file order (state 6). For example, tagLinks[2] = {0, 5, 7} gives rows
	 * fullData[0], fullData[5] and fullData[7].
	 */
	private void openCategory(int index) {
		this.loadMode = 1;
		this.paintScreen();
		this.selectedCategory = index;
		if (index > -1) {
			this.state = 4;
			// Kept so the category list can reopen on this category when the user backs out.
			this.selectedIndex = index;
			this.activeData = new byte[this.tagLinks[index].length][];
			for (int k = 0; k < this.tagLinks[index].length; ++k) {
				this.activeData[k] = this.fullData[this.tagLinks[index][k]];
			}
			this.menu = new ListView(this, this.activeData, 10, 50,
					200, 200);
		} else if (index == -1) {
			this.state = 6;
			// fineData.length equals fullData.length, since loadFineData builds one fullData row
			// per record.
			this.activeData = new byte[this.fineData.length][];
			for (int k = 0; k < this.fineData.length; ++k) {
				this.activeData[k] = this.fullData[k];
			}
			this.menu = new ListView(this, this.activeData, 10, 50,
					200, 200);
			// selected and firstVisible are set directly; when the index is above zero, scroll(1)
			// and then scroll(2) run the list's own scroll handling over that position.
			this.menu.selected = this.selectedIndex;
			this.menu.firstVisible = this.selectedIndex;
			if (this.selectedIndex > 0) {
				this.menu.scroll(1);
				this.menu.scroll(2);
			}
		}
		this.repaint();
	}

	private void handleCategoryFinesKey(int action) {
		if (matchesKey(action, 200)) {
			this.menu.scroll(2);
		} else if (matchesKey(action, 100)) {
			this.menu.scroll(1);
		} else if (matchesKey(action, 400)) {
			this.menu.step(1);
		} else if (matchesKey(action, 300)) {
			this.menu.step(2);
		} else if (matchesKey(action, 2000)) {
			this.state = 5;
			this.paintScreen();
			// Shows the record's merged text, fineData[n][1], when demo mode is off or the linked
			// record is record 0; otherwise the notice screen takes over.
			if (demoMode == 0 | this.tagLinks[this.selectedCategory][this.menu.selected] == 0) {
				this.dialog = new TextBlock(
						this.fineData[this.tagLinks[this.selectedCategory][this.menu.selected]][1],
						this, this.leftMargin, this.cellSpacing,
						this.headerHeight, this.listBottom, this.panelBottom,
						this.listRight);
			} else if (demoMode == 1) {
				// paintScreen runs again after state becomes 12, because it draws the soft buttons
				// for the current state.
				state = 12;
				paintScreen();
				dialog = new TextBlock(
						"Это демо-версия. Для заказа полной версии необходимо зарегистрировать приложение.",
						this, this.leftMargin, this.headerHeight,
						this.listBottom, this.panelBottom, this.listRight);
			}


		} else if (matchesKey(action, 1000)) {
			// Back returns to the category list with selectedIndex highlighted, or to the
			// second-level menu when all records were listed.
			this.loadMode = 0;
			this.paintScreen();
			if (this.selectedCategory > -1) {
				this.state = 3;
				this.menu = new ListView(this, this.tagData, 10, 50,
						200, 200);
				this.menu.selected = this.selectedIndex;
				this.menu.firstVisible = this.selectedIndex;
				if (this.selectedIndex > 0) {
					this.menu.scroll(1);
					this.menu.scroll(2);
				}
			} else if (this.selectedCategory == -1) {
				this.state = 2;
				this.menu = new ListView(this, this.menuData[1], 10,
						50, 200, 200);
			}
		} else {
			if (!matchesKey(action, 10000))
				return;

			this.state = 5;
			this.paintScreen();
			// On this path selectedIndex becomes the category (or 0) before the text opens, so
			// backing out later highlights that category.
			if (this.selectedCategory > -1) {
				this.selectedIndex = this.selectedCategory;
			} else if (this.selectedCategory == -1) {
				this.selectedIndex = 0;
			}
			if (demoMode == 0 | this.tagLinks[this.selectedCategory][this.menu.selected] == 0) {
				this.dialog = new TextBlock(
						this.fineData[this.tagLinks[this.selectedCategory][this.menu.selected]][1],
						this, this.leftMargin, this.cellSpacing,
						this.headerHeight, this.listBottom, this.panelBottom,
						this.listRight);
			} else if (demoMode == 1) {
				state = 12;
				paintScreen();
				dialog = new TextBlock(
						"Это демо-версия. Для заказа полной версии необходимо зарегистрировать приложение.",
						this, this.leftMargin, this.headerHeight,
						this.listBottom, this.panelBottom, this.listRight);
			}

		}
		this.repaint();
	}

	/**
	 * Actions 100 and 200 move the text; 1000 or 10000 rebuild the record list through
	 * openCategory, which restores selectedIndex when all records were listed.
	 */
	private void handleFineTextKey(int action) {
		if (matchesKey(action, 100)) {
			this.dialog.adjust(1);
			this.repaint();
		} else if (matchesKey(action, 200)) {
			this.dialog.adjust(2);
			this.repaint();
		} else {
			if (matchesKey(action, 2000))
				return;

			if (matchesKey(action, 1000) || matchesKey(action, 10000)) {
				this.openCategory(this.selectedCategory);
			}
		}
	}

	private void handleAllFinesKey(int action) {
		if (matchesKey(action, 200)) {
			this.menu.scroll(2);
		} else if (matchesKey(action, 100)) {
			this.menu.scroll(1);
		} else if (matchesKey(action, 400)) {
			this.menu.step(1);
		} else if (matchesKey(action, 300)) {
			this.menu.step(2);
		} else if (matchesKey(action, 2000)) {
			this.state = 5;
			this.paintScreen();
			// Stored so that returning from the text reopens this list at the same row.
			this.selectedIndex = this.menu.selected;
			// Record 0 is the one entry that opens even in demo mode.
			if (demoMode == 0 | this.menu.selected == 0) {
				this.dialog = new TextBlock(
						this.fineData[this.menu.selected][1],
						this, this.leftMargin, this.cellSpacing,
						this.headerHeight, this.listBottom, this.panelBottom,
						this.listRight);
			} else if (demoMode == 1) {
				state = 12;
				paintScreen();
				dialog = new TextBlock(
						"Это демо-версия. Для заказа полной версии необходимо зарегистрировать приложение.",
						this, this.leftMargin, this.headerHeight,
						this.listBottom, this.panelBottom, this.listRight);
			}


		} else if (matchesKey(action, 1000)) {
			this.loadMode = 0;
			this.paintScreen();
			this.state = 2;
			this.menu = new ListView(this, this.menuData[1], 10, 50,
					200, 200);
		} else {
			if (!matchesKey(action, 10000))
				return;

			this.state = 5;
			this.paintScreen();
			this.selectedIndex = this.menu.selected;
			if (demoMode == 0 | this.menu.selected == 0) {
				this.dialog = new TextBlock(
						this.fineData[this.menu.selected][1],
						this, this.leftMargin, this.cellSpacing,
						this.headerHeight, this.listBottom, this.panelBottom,
						this.listRight);
			} else if (demoMode == 1) {
				state = 12;
				paintScreen();
				dialog = new TextBlock(
						"Это демо-версия. Для заказа полной версии необходимо зарегистрировать приложение.",
						this, this.leftMargin, this.headerHeight,
						this.listBottom, this.panelBottom, this.listRight);
			}

		}
		this.repaint();
	}

	/**
	 * Actions 2000 and 10000 open infoData at the selected position as text in state 8; 1000
	 * returns to the main menu.
	 */
	private void handleInfoListKey(int action) {
		if (matchesKey(action, 200)) {
			this.menu.scroll(2);
		} else if (matchesKey(action, 100)) {
			this.menu.scroll(1);
		} else if (matchesKey(action, 2000)) {
			this.state = 8;
			this.paintScreen();
			if (demoMode == 0 | this.menu.selected == 0) {
				this.dialog = new TextBlock(
						this.infoData[this.menu.selected], this,
						this.leftMargin, this.cellSpacing, this.headerHeight,
						this.listBottom, this.panelBottom, this.listRight);
			} else if (demoMode == 1) {
				state = 12;
				paintScreen();
				dialog = new TextBlock(
						"Это демо-версия. Для заказа полной версии необходимо зарегистрировать приложение.",
						this, this.leftMargin, this.headerHeight,
						this.listBottom, this.panelBottom, this.listRight);
			}
		} else if (matchesKey(action, 1000)) {
			this.restart(action);
			return;
		} else {
			if (!matchesKey(action, 10000))
				return;

			this.state = 8;
			this.paintScreen();
			if (demoMode == 0 | this.menu.selected == 0) {
				this.dialog = new TextBlock(
						this.infoData[this.menu.selected], this,
						this.leftMargin, this.cellSpacing, this.headerHeight,
						this.listBottom, this.panelBottom, this.listRight);
			} else if (demoMode == 1) {
				state = 12;
				paintScreen();
				dialog = new TextBlock(
						"Это демо-версия. Для заказа полной версии необходимо зарегистрировать приложение.",
						this, this.leftMargin, this.headerHeight,
						this.listBottom, this.panelBottom, this.listRight);
			}
		}
		this.repaint();
	}

	/**
	 * Actions 1000 and 10000 rebuild the info list from menuData[2] in state 7; the new list is
	 * given no selection, so it starts at its own default.
	 */
	private void handleInfoTextKey(int action) {
		if (matchesKey(action, 100)) {
			this.dialog.adjust(1);
		} else if (matchesKey(action, 200)) {
			this.dialog.adjust(2);
		} else {
			if (matchesKey(action, 2000))
				return;

			if (matchesKey(action, 1000)) {
				this.paintScreen();
				this.state = 7;
				this.menu = new ListView(this, this.menuData[2], 10,
						50, 200, 200);
			} else {
				if (!matchesKey(action, 10000))
					return;

				this.paintScreen();
				this.state = 7;
				this.menu = new ListView(this, this.menuData[2], 10,
						50, 200, 200);
			}
		}
		this.repaint();
	}

	/**
	 * Actions 1000 and 10000 return to the main menu through restart.
	 */
	private void handleAboutKey(int action) {
		if (matchesKey(action, 100)) {
			this.dialog.adjust(1);
		} else if (matchesKey(action, 200)) {
			this.dialog.adjust(2);
		} else {
			if (matchesKey(action, 2000))
				return;

			if (!matchesKey(action, 1000) && !matchesKey(action, 10000))
				return;

			this.paintScreen();
			this.restart(action);
		}
		this.repaint();
	}

	/**
	 * Actions 2000 and 10000 open number entry through openRegionEntry; 1000 returns to the main
	 * menu.
	 */
	private void handleRegionListKey(int action) {
		if (matchesKey(action, 200)) {
			this.menu.scroll(2);
		} else if (matchesKey(action, 100)) {
			this.menu.scroll(1);
		} else if (matchesKey(action, 400)) {
			this.menu.step(1);
		} else if (matchesKey(action, 300)) {
			this.menu.step(2);
		} else {
			if (!matchesKey(action, 2000)) {
				if (matchesKey(action, 1000)) {
					this.restart(action);
					return;
				}
				if (!matchesKey(action, 10000))
					return;
			}
			this.state = 11;
			this.openRegionEntry();
		}
		this.repaint();
	}

	/**
	 * In full mode the entry is cleared to -1. state must already be 11 when paintScreen runs,
	 * because only then does it draw the entry box. No repaint here: handleRegionListKey repaints
	 * after this returns.
	 */
	private void openRegionEntry() {
		if (demoMode == 0) {
			this.state = 11;
			this.digitIndex = -1;
			this.digitCursor = -1;
			this.paintScreen();
			return;
		}
		if (demoMode == 1) {
			state = 12;
			paintScreen();
			dialog = new TextBlock(
					"Это демо-версия. Для заказа полной версии необходимо зарегистрировать приложение.",
					this, this.leftMargin, this.headerHeight,
					this.listBottom, this.panelBottom, this.listRight);
			this.repaint();
		}
	}

	/**
	 * Actions 10 to 19 enter digits 0 to 9, 300 removes the last digit, and 100, 200 and 2000 are
	 * ignored. 1000 or 10000 go back to the region list in state 10.
	 */
	private void handleDigitKey(int action) {
		if (matchesKey(action, 10)) {
			this.appendDigit(0);
			return;
		}
		if (matchesKey(action, 11)) {
			this.appendDigit(1);
			return;
		}
		if (matchesKey(action, 12)) {
			this.appendDigit(2);
			return;
		}
		if (matchesKey(action, 13)) {
			this.appendDigit(3);
			return;
		}
		if (matchesKey(action, 14)) {
			this.appendDigit(4);
			return;
		}
		if (matchesKey(action, 15)) {
			this.appendDigit(5);
			return;
		}
		if (matchesKey(action, 16)) {
			this.appendDigit(6);
			return;
		}
		if (matchesKey(action, 17)) {
			this.appendDigit(7);
			return;
		}
		if (matchesKey(action, 18)) {
			this.appendDigit(8);
			return;
		}
		if (matchesKey(action, 19)) {
			this.appendDigit(9);
			return;
		}
		if (matchesKey(action, 300)) {
			if (this.digitIndex <= -1) {
				return;
			}
			// Only the index moves; the old value stays in digits until the next entry overwrites
			// it.
			--this.digitIndex;
			--this.digitCursor;
			this.paintScreen();
		} else {
			if (matchesKey(action, 100))
				return;
			if (matchesKey(action, 200))
				return;
			if (matchesKey(action, 2000))
				return;
			if (matchesKey(action, 1000)) {
				this.state = 10;
				this.menu = new ListView(this, this.regionData, 10, 50,
						200, 200, this.regionCodes, 3);
			} else {
				if (!matchesKey(action, 10000))
					return;

				this.state = 10;
				this.menu = new ListView(this, this.regionData, 10, 50,
						200, 200, this.regionCodes, 3);
			}
		}
		this.repaint();
	}

	/**
	 * Accepts a digit only while digitIndex is below 2, so at most three are stored. After 1, 2, 3
	 * the index is 2 and further digits are ignored without a repaint.
	 */
	private void appendDigit(int value) {
		if (this.digitIndex < this.digits.length - 1) {
			++this.digitIndex;
			this.digitCursor = this.digitIndex;
			this.digits[this.digitIndex] = value;
			System.out.println(String.valueOf(state) + " " + String.valueOf(this.digitIndex) + " " + String.valueOf(this.digits[0]) + " " + String.valueOf(this.digits[1]) + " " + String.valueOf(this.digits[2]));
			this.paintScreen();
			this.repaint();
		}
	}

	/**
	 * Actions 2000 and 10000 each create and start a new thread running run; 1000 goes back to the
	 * main menu.
	 */
	private void handleWorkerKey(int action) {
		if (matchesKey(action, 100)) {
			this.dialog.adjust(1);
			this.repaint();
		} else if (matchesKey(action, 200)) {
			this.dialog.adjust(2);
			this.repaint();
		} else if (matchesKey(action, 2000)) {
			this.worker = new Thread(this);
			this.worker.start();
		} else {
			if (!matchesKey(action, 1000)) {
				if (!matchesKey(action, 10000))
					return;

				this.worker = new Thread(this);
				this.worker.start();
				return;
			}
			this.paintScreen();
			this.restart(action);
			this.repaint();
		}
	}

	/**
	 * Any of 2000, 1000 or 10000 returns to the main menu.
	 */
	private void handleFinalKey(int action) {
		if (matchesKey(action, 100)) {
			this.dialog.adjust(1);
		} else if (matchesKey(action, 200)) {
			this.dialog.adjust(2);
		} else {
			if (!(matchesKey(action, 2000) || matchesKey(action, 1000) || matchesKey(action,
					10000))) {
				return;
			}
			this.paintScreen();
			this.restart(action);
		}
		this.repaint();
	}

	private void loadAllData() {
		this.loadMenus();
		this.loadFineData();
		this.loadInfoData();
	}

	/**
	 * Reads the record file, then the category file, then builds the merged record texts; each
	 * step works from the arrays the one before it filled.
	 */
	private void loadFineData() {
		DataInputStream is = null;
		try {
			is = new DataInputStream(this.getClass().getResourceAsStream(
					"/shtrafi"));
			// The first byte is one more than the record count. Each record is three parts, each
			// an unsigned-short length followed by that many bytes.
			this.fineData = new byte[is.readByte() - 1][3][];
			System.out.println("Штрафы прочитаны.");
			for (int k = 0; k < this.fineData.length; ++k) {
				for (int p = 0; p < 3; ++p) {
					this.fineData[k][p] = new byte[is.readUnsignedShort()];
					for (int q = 0; q < this.fineData[k][p].length; ++q) {
						this.fineData[k][p][q] = is.readByte();
					}
				}
			}
		} catch (Exception e) {
			try {
				is.close();
			} catch (Exception ignored) {
			}
		}
		try {
			is = new DataInputStream(this.getClass().getResourceAsStream(
					"/tag1"));
			// The category file holds a count byte, then for each category: a name-length byte and
			// name bytes, a link-count byte one above the real count, the links, and one trailing
			// byte.
			this.tagData = new byte[is.readByte()][];
			this.tagLinks = new byte[this.tagData.length][];
			for (int k = 0; k < this.tagData.length; ++k) {
				this.tagData[k] = new byte[is.readByte()];
				for (int p = 0; p < this.tagData[k].length; ++p) {
					this.tagData[k][p] = is.readByte();
				}
				this.tagLinks[k] = new byte[is.readByte() - 1];
				for (int p = 0; p < this.tagLinks[k].length; ++p) {
					// Each stored link is one-based; subtracting 1 makes it an index into
					// fineData.
					this.tagLinks[k][p] = (byte) (is.readByte() - 1);
				}
				// The trailing byte of each category is read and discarded to reach the next
				// category.
				is.readByte();
			}
		} catch (Exception e) {
			try {
				is.close();
			} catch (Exception ignored) {
			}
		}
		// First pass: builds part 1, the separator byte -31, then part 2. With parts of 3, 5 and 4
		// bytes, the row is 10 bytes with the separator at index 5.
		this.fullData = new byte[this.fineData.length][];
		for (int k = 0; k < this.fineData.length; ++k) {
			this.fullData[k] = new byte[this.fineData[k][1].length
					+ this.fineData[k][2].length + 1];
			for (int p = 0; p < this.fineData[k][1].length; ++p) {
				this.fullData[k][p] = this.fineData[k][1][p];
			}
			this.fullData[k][this.fineData[k][1].length] = -31;
			for (int p = this.fineData[k][1].length + 1; p < this.fullData[k].length; ++p) {
				this.fullData[k][p] = this.fineData[k][2][p
						- this.fineData[k][1].length - 1];
			}
		}
		// Writes the joined bytes back as the new part 1, which is what the text screens display.
		for (int k = 0; k < this.fineData.length; ++k) {
			this.fineData[k][1] = new byte[this.fullData[k].length];
			for (int p = 0; p < this.fineData[k][1].length; ++p) {
				this.fineData[k][1][p] = this.fullData[k][p];
			}
		}
		// Second pass: each list row is part 0 followed by the new part 1; with the numbers above,
		// 3 + 10 = 13 bytes.
		this.fullData = new byte[this.fineData.length][];
		for (int k = 0; k < this.fineData.length; ++k) {
			this.fullData[k] = new byte[this.fineData[k][0].length
					+ this.fineData[k][1].length];
			for (int p = 0; p < this.fineData[k][0].length; ++p) {
				this.fullData[k][p] = this.fineData[k][0][p];
			}
			for (int p = this.fineData[k][0].length; p < this.fullData[k].length; ++p) {
				this.fullData[k][p] = this.fineData[k][1][p
						- this.fineData[k][0].length];
			}
		}
		// Needs at least 15 records, since the loop index runs to 14 regardless of the file.
		this.fineTexts = new byte[15][];
		for (int k = 0; k < 15; ++k) {
			this.fineTexts[k] = new byte[this.fineData[k][2].length];
			for (int p = 0; p < this.fineData[k][2].length; ++p) {
				this.fineTexts[k][p] = this.fineData[k][2][p];
			}
		}
	}

	/**
	 * Each of Menu0 to Menu2 holds a count byte, then per item a length byte, the item bytes and
	 * two unsigned shorts, which are read and discarded.
	 */
	private void loadMenus() {
		DataInputStream is = null;
		this.menuData = new byte[3][][];
		for (int k = 0; k < 3; ++k) {
			try {
				is = new DataInputStream(this.getClass().getResourceAsStream(
						"/Menu" + k));
				this.menuData[k] = new byte[is.readByte()][];
				for (int p = 0; p < this.menuData[k].length; ++p) {
					this.menuData[k][p] = new byte[is.readByte()];
					for (int q = 0; q < this.menuData[k][p].length; ++q) {
						this.menuData[k][p][q] = is.readByte();
					}
					is.readUnsignedShort();
					is.readUnsignedShort();
				}
			} catch (Exception e) {
				try {
					is.close();
				} catch (Exception ignored) {
				}
			}
		}
	}

	/**
	 * The first byte of the info file is one less than the entry count; a byte of 4 gives five
	 * entries (0 to 4), covering infoData[4] used by state 9. Each entry is an unsigned-short
	 * length followed by its bytes.
	 */
	private void loadInfoData() {
		DataInputStream is = null;
		try {
			is = new DataInputStream(this.getClass().getResourceAsStream(
					"/informaciya"));
			this.infoData = new byte[is.readByte() + 1][];
			System.out.println("Штрафы прочитаны.");
			for (int k = 0; k < this.infoData.length; ++k) {
				this.infoData[k] = new byte[is.readUnsignedShort()];
				for (int p = 0; p < this.infoData[k].length; ++p) {
					this.infoData[k][p] = is.readByte();
				}
			}
		} catch (Exception e) {
			try {
				is.close();
			} catch (Exception ignored) {
			}
		}
		try {
			is = new DataInputStream(this.getClass().getResourceAsStream(
					"/Regioni"));
			// The first byte of the region file is one more than the region count; each region is
			// a code byte, a length byte and the name bytes.
			this.regionData = new byte[is.readByte() - 1][];
			this.regionCodes = new byte[this.regionData.length];
			System.out.println("Штрафы прочитаны.");
			for (int k = 0; k < this.regionData.length; ++k) {
				this.regionCodes[k] = is.readByte();
				this.regionData[k] = new byte[is.readByte()];
				for (int q = 0; q < this.regionData[k].length; ++q) {
					this.regionData[k][q] = is.readByte();
				}
			}
		} catch (Exception e) {
			try {
				is.close();
			} catch (Exception ignored) {
			}
		}
	}

	/**
	 * Clamps the thumb length, fills a grey track in the right-hand column, then draws the thumb
	 * from three sprites: a top cap, repeated middle pieces and a bottom cap.
	 */
	public final void paintScrollbar() {
		this.scrollLength = this.scrollExtent;
		if (this.scrollLength > this.listBottom) {
			this.scrollLength = this.listBottom;
		}
		// Lower bound on the length is the sum of widthOf for the three thumb sprites; the upper
		// bound is listBottom.
		if (this.scrollLength < this.scrollSprites.widthOf(0)
				+ this.scrollSprites.widthOf(1)
				+ this.scrollSprites.widthOf(2)) {
			this.scrollLength = this.scrollSprites.widthOf(0)
					+ this.scrollSprites.widthOf(1)
					+ this.scrollSprites.widthOf(2);
		}
		// Only negative offsets are corrected here.
		if (this.scrollOffset < 0) {
			this.scrollOffset = 0;
		}
		this.backGraphics.setColor(204, 204, 204);
		this.backGraphics.fillRect(width - (this.scrollSprites.widthOf(1) + 2),
				this.headerHeight, width, this.listBottom);
		this.backGraphics.setColor(255, 255, 255);
		int p = this.headerHeight;
		this.scrollSprites.draw(this.backGraphics, 0, width
				- (this.scrollSprites.widthOf(1) + 1), p + this.scrollOffset);
		p += this.scrollSprites.heightOf(0);
		// With scrollLength 200, heightOf(0) = 5 and heightOf(1) = 4, (200 - 5) / 4 = 48 middle
		// pieces are drawn.
		for (int k = 0; k < (this.scrollLength - this.scrollSprites.heightOf(0))
				/ this.scrollSprites.heightOf(1); ++k) {
			this.scrollSprites.draw(this.backGraphics, 1, width
					- (this.scrollSprites.widthOf(1) + 1), p + this.scrollOffset);
			p += this.scrollSprites.heightOf(1);
		}
		// The bottom cap is placed from the total length rather than from p, so its lower edge
		// always sits at headerHeight + scrollOffset + scrollLength, whatever the division left
		// over.
		this.scrollSprites.draw(this.backGraphics, 2, width
				- (this.scrollSprites.widthOf(1) + 1), this.headerHeight
				+ this.scrollOffset + this.scrollLength
				- this.scrollSprites.heightOf(2));
		System.out.println("Скроллбар выведен. l=" + this.scrollLength);
	}

	/**
	 * If the splash image cannot be loaded, the IOException is ignored and the back buffer stays
	 * as created.
	 */
	private void showSplash() {
		try {
			this.background = Image.createImage("/splashpage.png");
			this.backGraphics.drawImage(this.background, 0, 0, 0);
		} catch (IOException e) {
		}
	}

	/**
	 * Redraws the frame shared by every screen: a tiled background, a logo at the right, a title
	 * to its left, the layout fields, the grey content area, the state 11 entry box and the soft
	 * buttons for the state. An IOException on any image silently ends the rest of the drawing.
	 */
	private void paintScreen() {
		try {
			this.background = Image.createImage("/menu_fon.png");
			// Draws width / tileWidth + 1 tiles so the last one reaches the right edge: width 176
			// with 50-pixel tiles draws 4 tiles covering 200 pixels.
			for (int k = 0; k < width / this.background.getWidth() + 1; ++k) {
				this.backGraphics.drawImage(this.background,
						k * this.background.getWidth(), 0, 0);
			}
			this.background = Image.createImage("/menu_znak.png");
			int n = width - this.background.getWidth();
			this.backGraphics.drawImage(this.background, n, 0, 0);
			this.background = Image.createImage("/menu_nadpic.png");
			// Centres the title in the space left of the logo: width 176 and a 40-pixel logo give
			// n = 136, and a 100-pixel title is drawn at (136 - 100) / 2 = 18.
			n = (n - this.background.getWidth()) / 2;
			this.backGraphics.drawImage(this.background, n, 0, 0);
			// leftMargin is overwritten below by the font line height; only headerHeight keeps a
			// title image measure.
			this.leftMargin = this.background.getWidth();
			this.headerHeight = this.background.getHeight();
			this.listBottom = height - this.buttonSprites.heightOf(1)
					- this.headerHeight;
			this.listRight = width - 10;
			this.backGraphics.setColor(149, 144, 134);
			this.backGraphics.fillRect(0, this.headerHeight, width, height
					- this.headerHeight);
			this.contentHeight = this.listBottom;
			this.leftMargin = this.firstFont.lineHeight;
			this.cellSpacing = this.firstFont.lineHeight;
			// Spreads the space left after whole groups of three lines across one more gap than
			// there are groups. listBottom 200 with lineHeight 14 gives groups of 42: 4 fit, 32
			// pixels remain, and 32 / 5 = 6.
			this.cellSpacing = (this.listBottom - this.listBottom
					/ (3 * this.firstFont.lineHeight) * (3 * this.firstFont.lineHeight))
					/ (this.listBottom / (3 * this.firstFont.lineHeight) + 1);
			// Screens taller than 132 get a gap of at least 8; shorter ones get at least 4. The
			// example above rises from 6 to 8 when height is over 132.
			if ((height > 132) & (this.cellSpacing < 8)) {
				this.cellSpacing = 8;
			} else if ((height < 135) & (this.cellSpacing < 4)) {
				this.cellSpacing = 4;
			}
			this.panelBottom = this.listBottom;
			if (state == 11) {
				// The light-green fill covers the same rectangle, and the darker fill inset by one
				// pixel leaves a light one-pixel border.
				this.backGraphics.setColor(204, 204, 204);
				this.backGraphics.fillRect(this.leftMargin, this.headerHeight
						+ this.cellSpacing, this.listRight - this.leftMargin,
						2 * this.firstFont.lineHeight);
				this.backGraphics.setColor(196, 237, 143);
				this.backGraphics.fillRect(this.leftMargin, this.headerHeight
						+ this.cellSpacing, this.listRight - this.leftMargin,
						2 * this.firstFont.lineHeight);
				this.backGraphics.setColor(129, 216, 16);
				this.backGraphics.fillRect(this.leftMargin + 1,
						this.headerHeight + this.cellSpacing + 1,
						this.listRight - this.leftMargin - 2,
						2 * this.firstFont.lineHeight - 2);
				// With nothing entered, a lone cursor and the 1-3 digit prompt are drawn.
				if (this.digitIndex == -1) {
					this.firstRenderer.drawText(
							"_", this.backBuffer, 0, this.headerHeight
							+ this.cellSpacing
							+ this.firstFont.lineHeight / 2, 0, this.leftMargin * 2, this.listRight,
							this.listBottom);
					this.firstRenderer.drawText(
							"Введите номер региона (1-3 цифры).",
							this.backBuffer, 0,
							this.headerHeight + 2 * this.cellSpacing + 2
									* this.firstFont.lineHeight, 0,
							this.leftMargin, this.listRight, this.listBottom);
					System.out.println("k=-1");
				} else if (this.digitIndex > -1) {
					// combine the entered digits into the region number
					int p = this.digits[this.digitIndex];
					// With digits {1, 2, 3} and digitIndex 2, the value is 3 + 2 * 10 + 1 * 100 =
					// 123.
					if (this.digitIndex > 0) {
						p += this.digits[this.digitIndex - 1] * 10;
					}
					if (this.digitIndex > 1) {
						p += this.digits[this.digitIndex - 2] * 100;
					}
					this.firstRenderer.drawText(String.valueOf(p) + "_",
							this.backBuffer, 0, this.headerHeight
									+ this.cellSpacing
									+ this.firstFont.lineHeight / 2, 0,
							this.leftMargin * 2, this.listRight, this.listBottom);
					System.out.println("k>-1");
					// Draws the name of every region whose code matches. Codes are compared
					// unsigned, so a stored byte of -56 matches 200.
					for (int k = 0; k < this.regionCodes.length; ++k) {
						if (p != TextRenderer.unsignedByte(this.regionCodes[k]))
							continue;

						this.firstRenderer.drawBytes(this.regionData[k],
								this.backBuffer, 0, this.headerHeight + 2
										* this.cellSpacing + 2
										* this.firstFont.lineHeight, 0,
								this.leftMargin, this.listRight, this.listBottom);
					}
				}
			}
			// Each state selects a left and right button sprite index; -1 leaves that side empty,
			// and state 0 draws no buttons.
			if (this.state == 1) {
				this.drawButtons(-1, 1);
				return;
			}
			if (this.state == 2) {
				this.drawButtons(2, 1);
				return;
			}
			if (this.state == 3) {
				this.drawButtons(2, 1);
				return;
			}
			if (this.state == 4) {
				this.drawButtons(2, 1);
				return;
			}
			if (this.state == 5) {
				this.drawButtons(2, -1);
				return;
			}
			if (this.state == 6) {
				this.drawButtons(2, 1);
				return;
			}
			if (this.state == 7) {
				this.drawButtons(2, 1);
				return;
			}
			if (this.state == 8) {
				this.drawButtons(2, -1);
				return;
			}
			if (this.state == 9) {
				this.drawButtons(2, -1);
				return;
			}
			if (this.state == 10) {
				this.drawButtons(2, 3);
				return;
			}
			if (this.state == 11) {
				this.drawButtons(2, -1);
				return;
			}
			if (this.state == 12) {
				this.drawButtons(2, 4);
				return;
			}
			if (this.state == 13) {
				this.drawButtons(-1, 4);
				return;
			}
		} catch (IOException e) {
		}
	}

	/**
	 * Both buttons sit on the bottom edge using heightOf(1); the right one is placed at width - 1
	 * - widthOf(0).
	 */
	private void drawButtons(int leftButton, int rightButton) {
		if (leftButton > -1) {
			this.buttonSprites.draw(this.backGraphics, leftButton, 1, height
					- this.buttonSprites.heightOf(1));
		}
		if (rightButton > -1) {
			this.buttonSprites.draw(this.backGraphics, rightButton,
					width - 1 - this.buttonSprites.widthOf(0), height
							- this.buttonSprites.heightOf(1));
		}
	}

	/**
	 * Runs on the worker thread: it sends an SMS using the SMS-Number and SMS-Code application
	 * properties, waits briefly, then switches to state 13 with either a success text or a text
	 * repeating the code and number to send.
	 */
	public final void run() {
		this.errorCode = SmsSender.sendSms(midlet.getAppProperty("SMS-Number"),
				midlet.getAppProperty("SMS-Code"));
		System.gc();
		try {
			Thread.sleep(10L);
		} catch (InterruptedException e) {
		}
		System.out.println("Error id: " + String.valueOf(this.errorCode));
		// Only error code 3 counts as success; every other value shows the manual instructions.
		if (this.errorCode == 3) {
			this.state = 13;
			this.paintScreen();
			this.dialog = new TextBlock("Регистрация проведена успешно.",
					this, this.leftMargin, this.headerHeight, this.listBottom,
					this.panelBottom, this.listRight);
		} else {
			this.state = 13;
			this.paintScreen();
			this.dialog = new TextBlock(
					"Для заказа полной версии игры отправьте смс с кодом ''"
							+ midlet.getAppProperty("SMS-Code")
							+ "'' на номер "
							+ midlet.getAppProperty("SMS-Number") + ".",
					this, this.leftMargin, this.headerHeight, this.listBottom,
					this.panelBottom, this.listRight);
		}
		this.repaint();
	}
}
