/*
 * Runs a phone game's screens as a state machine keyed by screenId. setScreen releases the old
 * screen and loads the images, text and list for the new one; tick reads the key flags each frame
 * and moves between screens; paintScreen draws the current screen and then the hint bar. Screen 1
 * is a staged loader that runs one step every few frames. It loads the fonts, the string table,
 * menuIds, the MIDI clips and the palette, and every later text, list and menu call depends on
 * those steps. Setting screenChangeRequested before setScreen shows screen 2 briefly before the
 * target screen loads. Progress lives in progressData and is written by flushSave.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;

public final class GameScreen2 extends GameScreen {
	
	private boolean musicOn; // 是否开启音乐
	private int musicMode; // 音乐模式
	
	private int activeClipIndex; // 当前正在播放的片段索引
	private MidiPlayer[] clips; // 音乐片段数组
	private Sprite logoAnim; // logo动画精灵
	/**
	 * Step counter for screen 34. The scene state is 110 + poseIndex, and the fire key moves on
	 * until eight steps have run, then leaves for screen 5.
	 */
	private int poseIndex;
	
	private Image fontImage; // 字体图片
	private Image boldFontImage; // 粗体字体图片
	
	/**
	 * Indexed by the low byte of a char. Codes not listed in the FS data keep width 0, and index
	 * 32 holds spaceWidth.
	 */
	byte[] glyphWidths; // 字符宽度数组
	private byte spaceWidth; // 空格宽度
	public byte lineHeight; // 行高
	/**
	 * Vertical pixel offset of each glyph inside the font strip. drawText subtracts it from y so
	 * the glyph's row lands inside the one-line clip.
	 */
	private short[] glyphOffsets; // 字符偏移量数组
	
	// String Vars:
	private String[] menuLines; // 菜单文本数组
	/**
	 * Each entry packs the reader position of the string text in bits 16 and up, the third header
	 * byte in bits 8-15 and the first header byte in bits 0-7. wrapText uses bits 8-15 as extra
	 * per-character spacing.
	 */
	private int[] stringIndexMap; // 字符串索引映射数组
	private DataReader stringReader; // 字符串文件读取器
	
	// Variables:
	public int bgColor; // 背景颜色
	public int textColor;
	
	public int accentColor;
	public int shadowColor;
	public int borderColor;
	public int buttonColor;
	
	public int focusColor;
	public int barColorA; // 条形颜色A
	public int barColorB; // 条形颜色B
	public int outlineColor; // 轮廓颜色

	/**
	 * Its meaning depends on the screen: the first shown row in drawScrollList, the edited letter
	 * slot on 19, the top table row on 15, and the gallery item on 30.
	 */
	int cursorIndex;// 光标索引

	/**
	 * Incremented once per tick and reset by setScreen and showMessage. It drives the screen
	 * timeouts and the blink phases.
	 */
	public int frameTick; // 帧计时器

	/**
	 * Loader step on screen 1, advanced once for each pass that runs a step.
	 */
	private int stage; // 当前加载阶段

	/**
	 * Holds a menu action id, not a row. When screen 7 is rebuilt, findMenuIndex turns it into the
	 * row to select.
	 */
	private int menuFocus;// 菜单焦点
	/**
	 * Action id for each main-menu row, filled in step with the row texts on screen 7. tick
	 * switches on menuIds[selectedIndex].
	 */
	private int[] menuIds; // 菜单ID数组

	private String hintLeft; // 提示左侧文本
	private String hintRight; // 提示右侧文本
	private String hintCenter;// 提示中心文本

	private boolean hintVisible; // 提示是否可见
	public boolean screenChangeRequested; // 是否请求屏幕切换
	/**
	 * Target screen that tick loads once the screen 2 interlude ends.
	 */
	private int returnScreen; // 返回屏幕ID
	/**
	 * The five letters edited on screen 19. Slot 0 is never a space.
	 */
	private StringBuffer initials; // 初始字母缓冲区

	private Image background;// 背景图片
	private Image gallerySheet;
	private Image arrowImage; // 箭头图片

	/**
	 * Row returned by addScore for the new entry, or -1. That row blinks in the score table.
	 */
	private int highlightRow; // 高亮的排行索引
	/**
	 * Set when a new score was added. The first paint of screen 15 consumes it to scroll the table
	 * toward the new row.
	 */
	private boolean scrollPending; // 是否有待处理的滚动
	private int pendingScore;// 待保存的分数
	private String playerName; // 玩家名字
	
	public CatwalkScene scene;

	private int initOffset;
	private int footerHeight; // 页脚高度
	private int marginX; // X轴边距
	public TextScroller scroller; // 文本滚动精灵

	/**
	 * Hint ids kept by setHintKeys so that leaving message screen 31 can restore the bar that was
	 * shown before it.
	 */
	private int savedHintLeft;
	private int savedHintRight;
	private int savedHintCenter;
	/**
	 * Scene states entered from screen 31 by fire, back or select. A value of -1 makes that key do
	 * nothing.
	 */
	private int fireTarget;
	private int backTarget;
	private int selectTarget;

	/**
	 * Completion shown on screen 32, clamped to 0..100.
	 */
	private int progressPercent;// 进度百分比
	/**
	 * Gallery cell drawn in the message box, or -1 for none.
	 */
	private int iconId;// 图标ID

	private int listX; // 列表X坐标
	private int listTop; // 列表顶部Y坐标
	private int listWidth; // 列表宽度
	private int listHeight; // 列表高度
	private int visibleRows; // 可见行数
	private int selectedIndex; // 选中索引
	private int firstVisibleRow; // 第一个可见行
	private int rowsTop; // 行顶部Y坐标
	private int rowStep; // 行步长
	private int listFont; // 列表字体
	private int selectedStyle; // 选中样式
	private int normalStyle; // 普通样式
	private int rowPadding; // 行填充
	private int alignMode; // 对齐模式
	private int rowMargin; // 行边距
	private int scrollDelay;// 滚动延迟
	/**
	 * Width of "W", reserved on the right of the selected overflowing row in drawList.
	 */
	private int ellipsisWidth;
	/**
	 * rowWidths, rowX and rowTexts run parallel, one entry per list row, and are rebuilt by
	 * setupList.
	 */
	private int[] rowWidths;// 行宽度数组
	private int[] rowX; // 行X坐标数组
	private String[] rowTexts;// 行文本数组
	private int scrollSpeed; // 滚动速度
	/**
	 * Horizontal marquee offset of the selected row in pixels. It is 0 or negative and swings
	 * between 0 and the row's overflow.
	 */
	private int scrollOffset; // 滚动偏移量
	private int scrollStart = 2; // 初始滚动速度
	/**
	 * Number of frames the marquee waits at each end before it moves.
	 */
	private int scrollPause = 12;// 开始滚动前的等待帧数

	/**
	 * The scroller has to exist before any screen whose setScreen branch calls scroller.init.
	 * Screen 1 then runs the loader that every other screen needs.
	 */
	public final void startGame() {
		scroller = new TextScroller(this);
		setScreen(1);
	}

	/**
	 * The FS data holds the space width and the line height, then (char code, width) pairs up to a
	 * byte of -1. Glyphs are stacked in the strip in list order, one lineHeight apart. For
	 * example, with lineHeight 10 the third listed glyph gets offset 20.
	 */
	private void loadFonts() {
		fontImage = loadImage("FS1");
		// Bold strip that drawText switches to for styles 12 and 20.
		boldFontImage = loadSheet("FS1", "FS2", 0, null);

		DataReader params = openReader("FS");
		spaceWidth = params.readByte();
		lineHeight = params.readByte();
		glyphWidths = new byte[256];
		glyphOffsets = new short[256];
		for (int idx = 0; idx < 256; idx++) {
			glyphWidths[idx] = 0;
		}

		int idx = 0;
		int offset = 0;
		byte code;
		// Reading stops when the code byte read is -1. Each glyph takes the next lineHeight slot
		// down the strip.
		while (idx != -1 && (code = params.readByte()) != -1) {
			idx = code & 0xFF;
			glyphWidths[idx] = params.readByte();
			glyphOffsets[idx] = (short) offset;
			offset += lineHeight;
		}
		// Space keeps its advance width, but offset 8000 moves the strip far above the one-line
		// clip, so nothing visible is drawn for it.
		glyphWidths[32] = spaceWidth;
		glyphOffsets[32] = 8000;
	}

	/**
	 * The T_EN table starts with a count byte. Each entry is three header bytes, whose second byte
	 * is the string id, followed by the string. The entry records the reader position right after
	 * the header, so the string can be read again later. A repeated id overwrites the earlier
	 * entry.
	 */
	private void loadCharTable(boolean swapLang) {
		stringIndexMap = new int[256];
		stringReader = openReader("T_EN");

		int count = stringReader.readByte() & 0xFF;
		for (int i = 0; i < count; i++) {
			int lo = stringReader.readByte() & 0xFF;
			int id = stringReader.readByte() & 0xFF;
			int hi = (stringReader.readByte() & 0xFF) << 8;
			stringIndexMap[id] = hi | lo | (stringReader.position << 16);
			stringReader.readString();
		}
	}

	/**
	 * Moves the shared stringReader. Any code that reads from it has to seek first, as wrapText
	 * does.
	 */
	public final String stringAt(int id) {
		stringReader.position = stringIndexMap[id] >> 16;
		return stringReader.readString();
	}

	/**
	 * x is kept in 20.12 fixed point, so justified gaps can be fractional. Each glyph advances by
	 * its width plus one pixel, matching measureWidth. For align 1 and 2, maxWidth is the free
	 * space: adding half of it centres the text and adding all of it right-aligns it.
	 */
	public final void drawText(Graphics g, String text, int x, int y, int font, int style, int align, int maxWidth) {
		Image fontImg = fontImage;
		int lineH = lineHeight;
		byte[] widths = glyphWidths;
		short[] offsets = glyphOffsets;

		int len = text.length();
		if (len <= 0) {
			return;
		}
		// Styles 0 to 4 are raised by 16, so style 4 becomes 20 and uses the bold strip.
		if (style <= 4)
			style += 16;

		if (style == 12 || style == 20) {
			fontImg = boldFontImage;
		}
		int extra = 1 << 12;
		int tx = x;
		int ty = y;

		if (align == 1) {
			tx += maxWidth >> 1;
		} else if (align == 2) {
			tx += maxWidth;
		} else if (align == 3) {
			// Justify spreads maxWidth over the len-1 gaps. For example, maxWidth 20 and 5
			// characters gives 4096 + 20480 = 6 pixels per gap instead of 1.
			if (len > 1) {
				extra += (maxWidth << 12) / (len - 1);
				if (extra < 0)
					extra = 0;
			}
		}

		tx <<= 12;

		// The clip is left set to this one-line band when the method returns, so callers reset it
		// before drawing anything else.
		g.setClip(0, ty, screenWidth, lineH);

		// Only the strip row at the glyph's offset falls inside the band, and anchor 20 is
		// TOP|LEFT.
		for (int i = 0; i < len; i++) {
			int idx = text.charAt(i) & 0xFF;
			int y2 = ty - offsets[idx];
			g.drawImage(fontImg, tx >> 12, y2, 20);
			tx += (widths[idx] << 12) + extra;
		}
	}

	/**
	 * Expands <VER> into version, then wraps in two passes that apply the same break rules. The
	 * first pass only counts lines to size the array, and the second builds them. Any change to
	 * the rules in one pass has to be copied to the other, or lines gets nulls or overflows.
	 */
	public final String[] wrapText(int id, int widthLimit, int flags) {
		int packed = stringIndexMap[id];
		int headerOff = packed >> 8;
		byte[] widths = glyphWidths;
		int startPos = headerOff >> 8;

		stringReader.position = startPos;
		// Reads from the position stored for this id, skipping past the header bytes.
		String raw = stringReader.readString();
		int spacing = headerOff & 0xFF; // 字间距

		String text = "";
		for (int i = 0; i < raw.length(); i++) {
			char ch = raw.charAt(i);
			if (ch == '<') {
				if (raw.charAt(i + 1) == 'V' && raw.charAt(i + 2) == 'E' && raw.charAt(i + 3) == 'R'
						&& raw.charAt(i + 4) == '>') {
					text += version;
					i += 4;
				} else {
					text += ch;
				}
			} else {
				text += ch;
			}
		}
		int textLen = text.length();
		int lineCount = 0; // 行数计数
		int lineW = 0; // 当前行宽度
		int lastSpace = -1;
		int lastSpaceWidth = 0;
		boolean newLine = false; // 是否已经换行

		// 先统计行数
		for (int i = 0; i < textLen; i++) {
			char ch = text.charAt(i);
			int charWidth = widths[ch & 0xFF]; // 字宽度

			if (ch == ' ') {
				if (lastSpace != -1) {
					if (lineW > widthLimit) {
						newLine = true;
						i = lastSpace;
						lineW = lastSpaceWidth;
						lastSpace = -1;
					} else {
						lastSpace = i;
						lastSpaceWidth = lineW;
					}
				} else {
					lastSpace = i;
					lastSpaceWidth = lineW;
				}
			} else if (i == textLen - 1) {
				// 检查最后一个字符
				if (lastSpace != -1 && lineW + charWidth > widthLimit) {
					newLine = true;
					i = lastSpace;
					lineW = lastSpaceWidth;
					lastSpace = -1;
				}
			} else if (ch == '\\' && i < textLen - 1 && text.charAt(i + 1) == 'N') {
				if (lineW > widthLimit && lastSpace != -1) {
					newLine = true;
					i = lastSpace;
					lineW = lastSpaceWidth;
					lastSpace = -1;
				} else {
					newLine = true;
					i++;
					lastSpace = -1;
				}
			}

			if (!newLine && i != textLen - 1) {
				lineW += charWidth;
			} else {
				lineCount++;
				lineW = 0;
				newLine = false;
			}
			lineW += spacing;
		}

		String[] lines = new String[lineCount];
		int lineI = 0;
		int lineStart = 0;
		int nextStart = 0;
		lineW = 0;
		lastSpaceWidth = 0;
		lastSpace = -1;
		String lineText = "";
		newLine = false;
		// Example with widthLimit 50, all widths 10 and spacing 0, for "aa bb cc". At the final
		// 'c' the width 60 + 10 exceeds 50, so the scan rewinds to the space at 5. The line
		// becomes "aa bb", and scanning resumes at 6, giving "cc" as the last line.
		for (int i = 0; i < textLen; i++) {
			char ch = text.charAt(i);
			int charWidth = widths[ch & 0xFF];

			// 如果字符是空格，则尝试在此处换行
			if (ch == ' ') {
				if (lastSpace != -1) {
					if (lineW > widthLimit) {
						newLine = true;
						nextStart = lastSpace + 1;
						i = lastSpace;
						lineW = lastSpaceWidth;
						// lineText has collected characters past the last space. Cutting at
						// lastSpace - lineStart keeps the text only up to that space.
						lineText = lineText.substring(0, lastSpace - lineStart);
						lastSpace = -1;
					} else {
						lastSpace = i;
						lastSpaceWidth = lineW;
					}
				} else {
					lastSpace = i;
					lastSpaceWidth = lineW;
				}
			} else if (i == textLen - 1) {
				// 检查最后一个字符
				if (lastSpace != -1 && lineW + charWidth > widthLimit) {
					newLine = true;
					nextStart = lastSpace + 1;
					i = lastSpace;
					lineW = lastSpaceWidth;
					lineText = lineText.substring(0, lastSpace - lineStart);
					lastSpace = -1;
				}
			} else if (ch == '\\' && i < textLen - 1 && text.charAt(i + 1) == 'N') {
				if (lineW > widthLimit && lastSpace != -1) {
					newLine = true;
					nextStart = lastSpace + 1;
					i = lastSpace;
					lineW = lastSpaceWidth;
					lineText = lineText.substring(0, lastSpace - lineStart);
					lastSpace = -1;
				} else {
					newLine = true;
					// Skips both characters of the break sequence, so the next line starts after
					// the N.
					nextStart = i + 2;
					i++;
					lastSpace = -1;
				}
			}

			if (!newLine && i != textLen - 1) {
				lineText += ch;
				lineW += charWidth;
			} else {
				// The last character of the text belongs to the final line unless the break was
				// taken at that character.
				if (!newLine) {
					lineText += ch;
				}
				lines[lineI] = lineText;
				lineI++;
				lineW = 0;
				newLine = false;
				lineStart = nextStart;
				lineText = "";
			}
			lineW += spacing;
		}
		return lines;
	}

	/**
	 * Sums the glyph widths plus one pixel for each gap, matching drawText's advance. For example,
	 * "AB" with widths 5 and 6 gives 12. An empty string gives -1.
	 */
	public final int measureWidth(String text, int flags) {
		byte[] widths = glyphWidths;
		int len = text.length();

		int width = len - 1;
		for (int i = 0; i < len; i++) {
			width += widths[text.charAt(i) & 0xFF];
		}
		return width;
	}

	/**
	 * cursor starts at scroll, which is 0 or negative. Characters that start left of 0 are
	 * skipped, and visible ones are appended until the next one would push maxWidth below 0. gap
	 * is added to every glyph width. For example, with scroll -12 and widths 5, the characters at
	 * -12, -7 and -2 are skipped and output starts at the one at 3.
	 */
	public final String clipText(String text, int scroll, int gap, int charSpacing, int maxWidth) {
		byte[] widths = glyphWidths;
		int len = text.length();
		if (len <= 0)
			return "";

		String result = "";
		int cursor = scroll;
		for (int i = 0; i < len;) {
			char ch = text.charAt(i);
			int charWidth = widths[ch & 0xFF] + gap;
			// 跳过滚动位置之前的字符，收集宽度内可见的字符
			if (cursor >= 0) {
				maxWidth -= charWidth;
				if (maxWidth < 0)
					return result;
				result += ch;
			}
			cursor += charWidth;
			i++;
		}
		return result;
	}

	/**
	 * Returns the x at which the first character kept by clipText starts, 3 in the clipText
	 * example. drawList adds it so the partly scrolled text lines up. The result is 0 for empty
	 * text or when no character reaches 0.
	 */
	public final int findCutPosition(String text, int scroll, int gap, int charSpacing) {
		byte[] widths = glyphWidths;
		int len = text.length();
		if (len <= 0)
			return 0;

		int cursor = scroll;
		for (int i = 0; i < len;) {
			char ch = text.charAt(i);
			int charWidth = widths[ch & 0xFF] + gap;
			if (cursor >= 0)
				return cursor;
			cursor += charWidth;
			i++;
		}
		return 0;
	}

	private void releaseClip() {
		if (activeClipIndex != -1) {
			clips[activeClipIndex].release();
			activeClipIndex = -1;
		}
	}

	/**
	 * Asking for the clip that is already active does nothing. Otherwise the old clip is released,
	 * and the new one plays only with musicOn and musicMode 1. Clips 0, 1 and 5 loop, the rest
	 * play once, and -1 only stops playback.
	 */
	public final void selectClip(int index) {
		if (index == activeClipIndex && index != -1)
			return;
		releaseClip();
		if (musicMode == 1 && index != -1 && musicOn) {
			if (index == 0 || index == 1 || index == 5) {
				clips[index].play(-1); // 循环
			} else {
				clips[index].play(1); // 一次
			}
			activeClipIndex = index;
		}
	}

	/**
	 * A short tone at an encounter or a turn of the balance pointer, only while music is on; the
	 * tune keeps playing.
	 */
	public final void playSound() {
		if (musicOn) {
			try {
				// Any exception from the tone is ignored, so the frame continues on devices
				// without tone support.
				Manager.playTone(76, 80, 60);
			} catch (Exception ex) {
			}
		}
	}

	private void setHintKeys(int left, int right, int center) {
		savedHintLeft = left;
		savedHintRight = right;
		savedHintCenter = center;
		// Arguments are string ids, and -1 means no text. A center id shows only centred text and
		// clears the corners; otherwise left fills the left corner and right the right corner.
		// The ids are saved so screen 31 can restore this bar.
		if (center == -1) {
			hintCenter = "";
			if (left == -1) {
				hintLeft = "";
			} else {
				hintLeft = stringAt(left);
			}
			if (right == -1) {
				hintRight = "";
			} else {
				hintRight = stringAt(right);
			}
		} else {
			hintCenter = stringAt(center);
			hintLeft = "";
			hintRight = "";
		}
		hintVisible = true;
	}

	/**
	 * Converts the stored action id into its row. An id that is not found selects row 0.
	 */
	private void findMenuIndex(int targetId) {
		int count = menuIds.length;
		for (int i = 0; i < count; i++) {
			if (menuIds[i] == targetId) {
				menuFocus = i;
				return;
			}
		}
		menuFocus = 0;
	}

	/**
	 * Lines are lineHeight+3 apart and centred. If the list is taller than the band from startY to
	 * four lines above the bottom, only a window starting at cursorIndex is shown. Up and down are
	 * handled here during paint, and "{" and "}" mark hidden rows. For example, with height 208,
	 * lineHeight 10 and 6 lines, the band is 52 pixels, 4 rows are visible, and the first row sits
	 * at y 129.
	 */
	private void drawScrollList(Graphics g, int align) {
		int lineH = lineHeight;
		lineH += 3;
		int end = menuLines.length;
		int listH = end * lineH - 3;

		int minY = screenHeight - (lineH << 2);
		int startY = screenHeight >> 1;
		if (screenHeight <= 160) {
			startY = screenHeight >> 2;
		}
		int totalH = minY - startY;
		int listStart;
		if (listH > totalH) {
			listStart = (screenHeight - startY - (totalH / lineH * lineH) - lineH) >> 1;
		} else {
			listStart = (screenHeight - startY - listH - lineH) >> 1;
		}

		int y = startY + listStart;
		y += lineH >> 1;

		int idx;
		if (listH > totalH) {
			if (upPressed) {
				upPressed = false;
				cursorIndex--;
				if (cursorIndex < 0)
					cursorIndex = 0;
			}
			int visible = totalH / lineH;
			if (downPressed) {
				downPressed = false;
				cursorIndex++;
				if (cursorIndex >= menuLines.length - visible) {
					cursorIndex = menuLines.length - visible;
				}
			}
			end = visible + cursorIndex;
			idx = cursorIndex;
		} else {
			idx = 0;
			cursorIndex = 0;
		}

		if (cursorIndex > 0) {
			drawText(g, "{", 0, y - lineH, 1, 16, 1, screenWidth - measureWidth("{", 1));
		}

		for (; idx < end; idx++) {
			drawText(g, menuLines[idx], 0, y, 1, 16, 1, screenWidth - measureWidth(menuLines[idx], 1));
			y += lineH;
		}

		if (idx != menuLines.length) {
			drawText(g, "}", 0, y + 3, 1, 16, 1, screenWidth - measureWidth("}", 1));
		}
	}

	/**
	 * Five slots are spaced in 24.8 fixed point from x 20 to screenWidth-20. With width 176 the
	 * spacing is 34, giving slots at 20, 54, 88, 122 and 156. The slot being edited gets braces
	 * above and below and is hidden for 3 of every 8 frames. A space is drawn as an underline bar.
	 */
	private void drawInitials(Graphics g, int font, int y, int align) {
		int top = (y - lineHeight) >> 1;
		int slotX = 5120;
		int right = screenWidth - 40;
		int spacing = (right << 8) / 4;

		for (int i = 0; i < 5; i++) {
			char ch = initials.charAt(i);
			int x = slotX >> 8;
			if (i == cursorIndex) {
				drawText(g, "{", x - (measureWidth("{", 0) >> 1), top - 10, 0, 20, 0, 0);
				drawText(g, "}", x - (measureWidth("}", 0) >> 1), top + 9, 0, 20, 0, 0);
				int blink = frameTick & 7;
				if (blink < 3)
					x = -1;
			}
			if (x != -1) {
				if (ch == ' ') {
					g.setClip(0, 0, screenWidth, screenHeight);
					g.setColor(0);
					g.fillRect(x - 4, top + lineHeight - 2, 9, 3);
					g.setColor(0xFFFF00);
					g.fillRect(x - 4 + 1, top + lineHeight - 2 + 1, 7, 1);
				} else {
					String s = "" + ch;
					drawText(g, s, x - (measureWidth(s, 0) >> 1), top, 0, 20, 0, 0);
				}
			}
			slotX += spacing;
		}
	}

	/**
	 * Drops the previous screen's references and runs the collector twice with a pause, so old
	 * images can be reclaimed before the new ones load. Per-screen counters and the hint bar are
	 * then reset.
	 */
	public final void setScreen(int indexId) {
		loading = false;
		screenId = indexId;
		menuLines = null;
		background = null;
		gallerySheet = null;
		arrowImage = null;
		scene = null;

		releaseAll();
		Runtime rt = Runtime.getRuntime();
		rt.gc();
		try {
			Thread.sleep(100L);
		} catch (InterruptedException ie) {
		}
		rt.gc();

		frameTick = 0;
		stage = 0;
		cursorIndex = 0;
		initOffset = 0;
		iconId = -1;
		setHintKeys(-1, -1, -1);
		// The flag is cleared before the jump to screen 2. When tick calls setScreen(returnScreen)
		// after the interlude, that call takes the real branch.
		if (screenChangeRequested) {
			// 先显示过渡画面，之后再切换到目标画面
			screenChangeRequested = false;
			returnScreen = indexId;
			screenId = 2;
			setHintKeys(-1, -1, 8);
			loading = true;
			return;
		}

		// 根据不同的屏幕ID 进行不同的菜单显示
		if (screenId == 34) {
			poseIndex = 0;
			scene = new CatwalkScene(this);
			// 根据id加载图片
			scene.initialize(loadImage("M"), loadImage("L"), loadImage("HB"), loadImage("HH"), loadImage("G"),
					loadImage("P"), loadImage("D"), loadImage("S"), loadImage("F"), loadImage("FOOT"),
					loadImage("BAR"), loadImage("X"), loadImage("POSE"), loadImage("MG"), loadImage("ZS"),
					loadImage("CEL"), loadImage("SC"));

			int extraY = 0;
			if (screenHeight < 160) {
				extraY = (screenHeight >> 3) - 2;
			}

			scroller.init(stringAt(101), marginX, (screenHeight >> 2) - extraY, screenWidth - (marginX << 1),
					screenHeight >> 1, 16, 1, 1, 0);
			scene.setState(110);
			screenId = 34;
		} else if (screenId == 3) {
			// If the VL image is missing, this splash is skipped straight to screen 43.
			background = loadImage("VL");
			if (background == null) {
				setScreen(43);
			}
		} else if (screenId == 43) {
			background = loadImage("TS");
		} else if (screenId == 1) {
			// Primes the logo sprite on its first frame with a non-zero delay and seeds the timer
			// from that delay. If every delay is zero, frame ends at frameCount and the timer
			// stays 0.
			background = loadImage("VIVIDLOGO");
			logoAnim = loadSprite("VIVIDLOGO", 0, 0, screenWidth, screenHeight, 4);
			logoAnim.image = background;
			Sprite s = logoAnim;
			s.forwards = true;
			s.timer = 0;
			if (s.forwards) {
				s.frame = 0;
				s.frameWidth = s.frameW[0];
				s.frameHeight = s.frameH[0];
				while (s.frameDelay[s.frame] == 0) {
					s.frame++;
					if (s.frame >= s.frameCount)
						break;
				}
				if (s.frame < s.frameCount) {
					s.timer = s.frameDelay[s.frame];
				}
			} else {
				s.frame = s.frameCount - 1;
				s.frameWidth = s.frameW[s.frame];
				s.frameHeight = s.frameH[s.frame];
				while (s.frameDelay[s.frame] == 0) {
					s.frame--;
					if (s.frame < 0)
						break;
				}
				if (s.frame > 0) {
					s.timer = s.frameDelay[s.frame];
				}
			}
			s.playing = false;
			s.advance();
			s.playing = true;
		} else if (screenId == 5) {
			// progressData[2] stores the music mode, and 0 means unset. The loader clears it on
			// every start, so this screen sets mode 1 again.
			if (progressData[2] == 0) {
				musicMode = 1;
				progressData[2] = musicMode;
			} else {
				musicMode = progressData[2];
			}

			menuLines = wrapText(0, screenWidth, 16);
			background = loadImage("M");
			setHintKeys(1, 2, -1);
		} else if (screenId == 6) {
			background = loadImage("TS");
			selectClip(0);
		} else if (screenId == 32) {
			background = loadImage("M");

			// Ten rows, each covering two consecutive slots in progressData[22..41]. One character
			// per slot shows whether its 0x10000 unlock bit is set.
			String[] ranks = new String[10];
			int j = 0;
			for (int i = 0; j < ranks.length; i += 2) {
				String str = stringAt(20) + " " + Integer.toString(j + 1) + " ";
				if ((progressData[22 + i] & 0x10000) != 0)
					str += "m";
				else
					str += "n";
				if ((progressData[22 + i + 1] & 0x10000) != 0)
					str += "m";
				else
					str += "n";
				ranks[j] = str;
				j++;
			}

			// Preselects the last reached level; progressData[4] counts from 1.
			cursorIndex = progressData[4] - 1;
			setupList(0, screenHeight / 2, screenWidth, screenHeight / 2 - lineHeight - 4, ranks, 4, -1, 0, 4, 1,
					cursorIndex, 0);
			int levelsReached = progressData[4];
			int unlockedSlots = 0;
			for (int i = 0; i < 20; i++) {
				if ((progressData[i + 22] & 0x10000) != 0)
					unlockedSlots++;
			}

			// Levels reached, out of 10, and unlocked slots, out of 20, each give half of the
			// total. For example, 4 levels and 6 slots give 20 + 15 = 35.
			progressPercent = (levelsReached * 50) / 10;
			progressPercent += (unlockedSlots * 50) / 20;
			if (progressPercent < 0)
				progressPercent = 0;
			if (progressPercent > 100)
				progressPercent = 100;
			setHintKeys(46, 17, -1);
		} else if (screenId == 7) {
			background = loadImage("M");

			// Seven fixed rows, plus one row shown only while progressData[3] is non-zero. mainOptions
			// and menuIds are filled in step; menuIds has 16 entries, allocated in loading stage
			// 3.
			int n = 7;
			if (progressData[3] != 0)
				n++;
			String[] mainOptions = new String[n];
			n = 0;
			mainOptions[0] = stringAt(3);
			menuIds[n++] = 12;

			if (progressData[3] != 0) {
				mainOptions[n] = stringAt(18);
				menuIds[n++] = 32;
			}

			mainOptions[n] = stringAt(19);
			menuIds[n++] = 13;

			mainOptions[n] = stringAt(65);
			menuIds[n++] = 30;

			// Default label for the sound row. With music on it is replaced according to the mode,
			// and tick's case 17 builds the same label again after a toggle.
			mainOptions[n] = stringAt(13) + " " + stringAt(10);
			if (musicOn) {
				if (musicMode == 1) {
					mainOptions[n] = stringAt(13) + " " + stringAt(12);
				}
				if (musicMode == 2) {
					mainOptions[n] = stringAt(13) + " " + stringAt(11);
				}
			}
			menuIds[n++] = 17;

			mainOptions[n] = stringAt(4);
			menuIds[n++] = 8;

			mainOptions[n] = stringAt(6);
			menuIds[n++] = 10;

			mainOptions[n] = stringAt(7);
			menuIds[n] = 11;

			// menuFocus was set to the action id of the screen just left, so returning reselects
			// that entry.
			findMenuIndex(menuFocus);

			setupList(0, screenHeight / 3, screenWidth, screenHeight / 2, mainOptions, 4, -2, 0, 4, 1, menuFocus, 0);
			setHintKeys(46, -1, -1);
			selectClip(0);
		} else if (screenId == 8) {
			background = loadImage("M");
			int aboutY = screenHeight >> 1;
			if (screenWidth >= 176) {
				aboutY = (screenHeight >> 2) + (screenHeight >> 5);
			}
			// Small screens start the text near the top with taller rows, while wide screens move
			// it up from the middle.
			int aboutRowH = 16;
			if (screenHeight <= 160) {
				aboutY = 8;
				aboutRowH = 20;
			}
			scroller.init(stringAt(100), marginX, aboutY, screenWidth - (marginX << 1),
					screenHeight - aboutY - footerHeight - 4, aboutRowH, 1, 1, 0);
			setHintKeys(-1, 17, -1);
		} else if (screenId == 10) {
			background = loadImage("M");
			int aiY = screenHeight >> 1;
			if (screenWidth >= 176) {
				aiY = screenHeight >> 2;
			}
			int aiRowH = 16;
			if (screenHeight <= 160) {
				aiY = 8;
				aiRowH = 20;
			}
			scroller.init(stringAt(101), marginX, aiY, screenWidth - (marginX << 1),
					screenHeight - aiY - footerHeight - 4, aiRowH, 1, 1, 0);
			setHintKeys(-1, 17, -1);
		} else if (screenId == 12) {
			System.out.println("GAME: Game");
			menuFocus = 12;
			releaseClip();
			scene = new CatwalkScene(this);
			scene.initialize(loadImage("M"), loadImage("L"), loadImage("HB"), loadImage("HH"), loadImage("G"),
					loadImage("P"), loadImage("D"), loadImage("S"), loadImage("F"), loadImage("FOOT"),
					loadImage("BAR"), loadImage("X"), loadImage("POSE"), loadImage("MG"), loadImage("ZS"),
					loadImage("CEL"), loadImage("SC"));
			int introY = 0;
			if (screenHeight < 160) {
				introY = (screenHeight >> 3) - 2;
			}
			scroller.init(stringAt(101), marginX, (screenHeight >> 2) - introY, screenWidth - (marginX << 1),
					screenHeight >> 1, 16, 1, 1, 0);
		} else if (screenId == 16) {
			System.out.println("GAME: Resume");
			menuFocus = 12;
			releaseClip();
			scene = new CatwalkScene(this);
			scene.initialize(loadImage("M"), loadImage("L"), loadImage("HB"), loadImage("HH"), loadImage("G"),
					loadImage("P"), loadImage("D"), loadImage("S"), loadImage("F"), loadImage("FOOT"),
					loadImage("BAR"), loadImage("X"), loadImage("POSE"), loadImage("MG"), loadImage("ZS"),
					loadImage("CEL"), loadImage("SC"));
			// Continues from the saved state rather than starting fresh.
			scene.loadProgress();
			int continueY = 0;
			if (screenHeight < 160) {
				continueY = (screenHeight >> 3) - 2;
			}
			scroller.init(stringAt(101), marginX, (screenHeight >> 2) - continueY, screenWidth - (marginX << 1),
					screenHeight >> 1, 16, 1, 1, 0);
			// Screens 16 and 33 differ only in how the scene is started, and both run as screen 12
			// afterwards.
			screenId = 12;
		} else if (screenId == 33) {
			menuFocus = 12;
			System.out.println("GAME: SingleMode");
			releaseClip();
			scene = new CatwalkScene(this);
			scene.initialize(loadImage("M"), loadImage("L"), loadImage("HB"), loadImage("HH"), loadImage("G"),
					loadImage("P"), loadImage("D"), loadImage("S"), loadImage("F"), loadImage("FOOT"),
					loadImage("BAR"), loadImage("X"), loadImage("POSE"), loadImage("MG"), loadImage("ZS"),
					loadImage("CEL"), loadImage("SC"));
			// The row chosen on screen 32 is 0-based, but levels count from 1.
			scene.restartAtLevel(selectedIndex + 1);
			int modeY = 0;
			if (screenHeight < 160) {
				modeY = (screenHeight >> 3) - 2;
			}
			scroller.init(stringAt(101), marginX, (screenHeight >> 2) - modeY, screenWidth - (marginX << 1),
					screenHeight >> 1, 16, 1, 1, 0);
			screenId = 12;
		} else if (screenId == 19) {
			background = loadImage("M");
			cursorIndex = 0;
			// playerName always has five characters here, so it fills slots 0 to 4.
			for (int i = 0; i < playerName.length(); i++) {
				initials.setCharAt(i, playerName.charAt(i));
			}
			menuLines = wrapText(54, screenWidth - 16, 16);
			setHintKeys(46, -1, -1);
		} else if (screenId == 15) {
			background = loadImage("M");
			// addScore returns the new entry's row or -1. Only a new entry scrolls the table to it
			// and clears pendingScore.
			highlightRow = addScore(pendingScore, playerName, 0);
			flushSave();
			if (highlightRow != -1) {
				cursorIndex = highlightRow;
				scrollPending = true;
				pendingScore = 0;
			} else {
				scrollPending = false;
			}
			if (menuFocus == 26) {
				setHintKeys(-1, 62, -1);
			} else {
				setHintKeys(-1, 17, -1);
			}
		} else if (screenId == 30) {
			background = loadImage("M");
			gallerySheet = loadImage("GAL");
			arrowImage = loadImage("AR");
			cursorIndex = 0;
			menuFocus = 30;
			setHintKeys(-1, 17, -1);
		}
		loading = true;
	}

	/**
	 * Only gameplay can pause. screenId changes directly without setScreen, so the scene and its
	 * images stay loaded for resuming.
	 */
	public final void pause() {
		if (screenId == 12) {
			releaseAll();
			setHintKeys(1, 2, -1);
			screenId = 18;
		}
	}

	/**
	 * Replaces the first occurrence of key and logs each step. For example, ("a-b-c", "-", "+")
	 * gives "a+b-c". If key is absent, s is returned as it is.
	 */
	public static String replaceFirst(String s, String key, String newStr) {
		System.out.println("s: " + s);
		System.out.println("find: " + key);
		System.out.println("replace: " + newStr);
		int id = s.indexOf(key);
		System.out.println("id: " + id);
		if (id != -1) {
			String o = s.substring(0, id);
			System.out.println("o1: " + o);
			o += newStr;
			int ti = id + key.length();
			if (ti < s.length())
				o += s.substring(ti);
			System.out.println("o2: " + o);
			return o;
		}
		return s;
	}

	/**
	 * Builds 20 values: even positions cycle through 0..3 from a random start, and odd positions
	 * through 4..7. The swaps then permute these values. Writing them into progressData[22..41]
	 * clears the 0x10000 unlock bits set earlier.
	 */
	private void shuffleSlots() {
		int[] slots = new int[20];
		int count = 0;
		int evenStart = nextRandom(4);
		int oddStart = nextRandom(4);
		while (count < slots.length) {
			if ((count & 1) == 0) {
				slots[count] = evenStart;
				evenStart++;
				evenStart &= 3;
			} else {
				slots[count] = oddStart + 4;
				oddStart++;
				oddStart &= 3;
			}
			count++;
		}
		for (int pass = 0; pass < 4; pass++) {
			for (int idx = 0; idx < slots.length; idx++) {
				int v1 = nextRandom(4);
				int v2 = nextRandom(4);
				// A value equal to the other is moved on so the swap always exchanges two
				// different positions.
				if (v1 == v2)
					v2 = (v2 + 1) % 4;
				// Doubling, plus one for even idx, keeps each swap inside a single parity class of
				// the low positions. Even slots keep values 0..3 and odd slots keep 4..7.
				v1 <<= 1;
				v2 <<= 1;
				if ((idx & 1) == 0) {
					v1++;
					v2++;
				}
				int tmp = slots[v1];
				slots[v1] = slots[v2];
				slots[v2] = tmp;
			}
		}

		for (int i = 0; i < slots.length; i++) {
			System.out.println("id: " + i + "  v: " + slots[i]);
			progressData[i + 22] = slots[i];
		}
	}

	/**
	 * Called once per frame. Each branch reads the key flags for the current screen, and most
	 * transitions return at once so nothing else runs for the new screen in that frame.
	 */
	public final void tick() {
		frameTick++;
		if (screenId == 34) {
			if (backPressed) {
				setScreen(5);
				return;
			}
			// Each fire moves to the next pose state. After the eighth step the sequence ends at
			// screen 5.
			if (firePressed) {
				releaseAll();
				poseIndex++;
				if (poseIndex < 8) {
					scene.setState(110 + poseIndex);
					screenId = 34;
					return;
				}
				setScreen(5);
				return;
			}
			if (replayPressed) {
				releaseAll();
				scene.setState(110 + poseIndex);
				screenId = 34;
				return;
			}
			if (!scene.update(firePressed, leftPressed, rightPressed, selectPressed, key4Pressed, key5Pressed,
					key6Pressed)) {
				releaseAll();
				return;
			}
		} else if (screenId == 3) {
			// Splash screens 3 and 43 each last just over 50 frames.
			if (frameTick > 50) {
				setScreen(43);
				return;
			}
		} else if (screenId == 43) {
			if (frameTick > 50) {
				setScreen(1);
				return;
			}
		} else if (screenId == 1) {
			// The logo animates every frame until frame 18. After that, every third tick advances
			// it twice and runs one loader step. Steps 5 and 7 to 11 load nothing but still take a
			// turn, and step 12 opens screen 34.
			Sprite s = logoAnim;
			if (s.frame < 18) {
				s.advance();
				return;
			}

			if (frameTick > 2) {
				s.advance();
				s.advance();
				frameTick = 0;

				if (stage == 0) {
					initials = new StringBuffer("A");
					initials.setLength(16);
					playerName = "A";
					for (int i = 1; i < 5; i++) {
						playerName += " ";
					}
					// progressData[0] stays 0 until this block sets it to 1. The block seeds the score
					// table and the slots, clears the saved-game flag, then marks the data
					// initialised.
					if (progressData[0] == 0) {
						shuffleSlots();
						addScore(10000, "REX  ", 0);
						addScore(9000, "JIMMY", 0);
						addScore(8000, "BLAKE", 0);
						addScore(7000, "LUKE ", 0);
						addScore(6000, "MIKE ", 0);
						addScore(5000, "KATE ", 0);
						addScore(4000, "TERRY", 0);
						addScore(3000, "ROCKY", 0);
						for (int i = 1; i < 5; i++) {
							initials.setCharAt(i, ' ');
							progressData[i + 16] = initials.charAt(i);
						}
						progressData[3] = 0;
						progressData[0] = 1;
					}
					// Cleared on every start, so screen 5 picks mode 1 afresh.
					progressData[2] = 0;
					flushSave();
				}

				if (stage == 1) {
					loadFonts();
				}
				if (stage == 2) {
					loadCharTable(true);
				}
				if (stage == 3) {
					// menuIds has to exist before screen 7 fills it. Sixteen entries cover the
					// eight menu rows.
					menuIds = new int[16];
				}
				if (stage == 4) {
					clips = new MidiPlayer[6];
					clips[0] = loadMidi("MM");
					clips[1] = loadMidi("MGAME");
					clips[2] = loadMidi("MLOST");
					clips[3] = loadMidi("MCOMPLETE");
					clips[4] = loadMidi("START");
					clips[5] = loadMidi("MPOSE");
					activeClipIndex = -1;
				}
				if (stage == 6) {
					DataReader pal = openReader("C");
					bgColor = pal.readInt();
					textColor = pal.readInt();
					// These five values sit between textColor and accentColor in the palette data
					// and are read only to keep the reads in step.
					pal.readInt();
					pal.readInt();
					pal.readInt();
					pal.readInt();
					pal.readInt();
					accentColor = pal.readInt();
					shadowColor = pal.readInt();
					borderColor = pal.readInt();
					buttonColor = pal.readInt();
					focusColor = pal.readInt();
					barColorA = pal.readInt();
					barColorB = pal.readInt();
					outlineColor = pal.readInt();
					// footerHeight depends on lineHeight, so this step has to follow font loading.
					footerHeight = lineHeight + 4;
					marginX = 8;
				}
				if (stage == 12) {
					setScreen(34);
					return;
				}
				stage++;
				return;
			}
		} else if (screenId == 2) {
			// The interlude on screen 2 lasts 5 frames before the stored target loads.
			if (frameTick > 4) {
				setScreen(returnScreen);
				return;
			}
		} else if (screenId == 5) {
			// Back turns music off and the other keys turn it on. Either way the game goes to
			// screen 6, which starts clip 0 if music is allowed.
			if (firePressed || selectPressed || backPressed) {
				if (backPressed) {
					musicOn = false;
				} else {
					musicOn = true;
				}
				screenChangeRequested = true;
				setScreen(6);
				return;
			}
		} else if (screenId == 6) {
			if (frameTick > 50) {
				setScreen(7);
				return;
			}
		} else if (screenId == 32) {
			moveListCursor();
			int unlocked = progressData[4];
			// Only rows below progressData[4] can be started. The last reached level resumes the saved
			// game (screen 16); earlier levels restart at that level (screen 33).
			if (selectedIndex < unlocked) {
				hintLeft = stringAt(46);
				if (firePressed || selectPressed || key5Pressed) {
					menuFocus = 32;
					screenChangeRequested = true;
					if (selectedIndex == unlocked - 1) {
						setScreen(16);
					} else {
						setScreen(33);
					}
				}
			} else {
				hintLeft = "";
			}
			if (backPressed) {
				screenChangeRequested = true;
				menuFocus = 32;
				setScreen(7);
				return;
			}
		} else if (screenId == 7) {
			moveListCursor();
			if (firePressed || selectPressed || key5Pressed) {
				releaseAll();
				switch (menuIds[selectedIndex]) {
				case 8:
					screenChangeRequested = true;
					setScreen(8);
					return;
				case 10:
					screenChangeRequested = true;
					setScreen(10);
					return;
				case 11:
					exit();
					break;
				case 12:
					// With no saved game the game starts at once. Otherwise screen 27 asks for
					// confirmation, switched directly so the menu background stays loaded.
					if (progressData[3] == 0) {
						screenChangeRequested = true;
						shuffleSlots();
						flushSave();
						setScreen(12);
						return;
					}
					menuLines = wrapText(63, screenWidth, 16);
					screenId = 27;
					setHintKeys(1, 2, -1);
					return;
				case 13:
					screenChangeRequested = true;
					setScreen(15);
					return;
				case 17: {
					// Off switches on with mode 1 and plays. On in mode 1 switches off. Any other
					// mode switches off and resets to mode 1.
					if (!musicOn) {
						musicOn = true;
						musicMode = 1;
						selectClip(0);
					} else if (musicMode == 1) {
						releaseClip();
						musicMode = 1;
						musicOn = false;
					} else {
						musicOn = false;
						musicMode = 1;
						selectClip(0);
					}
					flushSave();
					String tag = stringAt(13) + " " + stringAt(10);
					if (musicOn) {
						if (musicMode == 1) {
							tag = stringAt(13) + " " + stringAt(12);
						}
						if (musicMode == 2) {
							tag = stringAt(13) + " " + stringAt(11);
						}
					}
					// 更新声音选项所在行
					if (selectedIndex <= rowTexts.length) {
						rowTexts[selectedIndex] = tag;
						int dotsWidth = measureWidth("...", listFont);
						rowWidths[selectedIndex] = measureWidth(tag, listFont);
						if (rowWidths[selectedIndex] >= listWidth) {
							tag = clipText(tag, 0, listFont, normalStyle, listWidth - dotsWidth) + "...";
						}
						if (alignMode == 1) {
							rowX[selectedIndex] = (byte) (listX + ((listWidth - measureWidth(tag, listFont)) >> 1));
						} else if (alignMode == 2) {
							rowX[selectedIndex] = (byte) (listX + listWidth - measureWidth(tag, listFont));
						} else {
							rowX[selectedIndex] = (byte) listX;
						}
					}
					return;
				}
				case 30:
					screenChangeRequested = true;
					setScreen(30);
					return;
				case 32:
					screenChangeRequested = true;
					setScreen(32);
					return;
				default:
					break;
				}
				return;
			}
		} else if (screenId == 27) {
			// Back returns to the menu directly, keeping the list and its background. Fire drops
			// the saved game and starts a new one.
			if (backPressed) {
				releaseAll();
				screenId = 7;
				setHintKeys(46, -1, -1);
			}
			if (firePressed) {
				screenChangeRequested = true;
				progressData[3] = 0;
				shuffleSlots();
				flushSave();
				setScreen(12);
				return;
			}
		} else if (screenId == 8) {
			scroller.update();
			if (backPressed) {
				backPressed = false;
				screenChangeRequested = true;
				menuFocus = 8;
				setScreen(7);
				return;
			}
		} else if (screenId == 10) {
			scroller.update();
			if (backPressed) {
				backPressed = false;
				screenChangeRequested = true;
				menuFocus = 10;
				setScreen(7);
				return;
			}
		} else if (screenId == 12) {
			int state = scene.getState();
			// Both end states wait for select. The score is kept for the table and the saved game
			// is cleared. If the score is below the eighth table entry, name entry is skipped. A
			// tie still goes to name entry.
			if (state == 102) {
				if (selectPressed || key5Pressed) {
					screenChangeRequested = true;
					releaseClip();
					pendingScore = scene.getScore();
					progressData[3] = 0;
					flushSave();
					if (scoreAt(7, 0) > scene.getScore()) {
						setScreen(7);
						return;
					}
					setScreen(19);
				}
				return;
			}
			if (state == 103) {
				if (selectPressed || key5Pressed) {
					screenChangeRequested = true;
					pendingScore = scene.getScore();
					progressData[3] = 0;
					flushSave();
					if (scoreAt(7, 0) > scene.getScore()) {
						setScreen(7);
						return;
					}
					setScreen(19);
				}
				return;
			}
			if (backPressed) {
				releaseAll();
				setHintKeys(1, 2, -1);
				screenId = 18;
			}
			if (!scene.update(firePressed, leftPressed, rightPressed, selectPressed, key4Pressed, key5Pressed,
					key6Pressed)) {
				releaseAll();
				return;
			}
		} else if (screenId == 18) {
			// During message states the overlay text keeps scrolling. Fire saves and leaves to the
			// menu, and back resumes play.
			if (scene.state >= 110) {
				scroller.update();
			}
			if (firePressed) {
				releaseAll();
				setHintKeys(-1, -1, -1);
				scene.saveProgress();
				screenChangeRequested = true;
				setScreen(7);
				return;
			}
			if (backPressed) {
				releaseAll();
				setHintKeys(-1, -1, -1);
				screenId = 12;
				return;
			}
		} else if (screenId == 19) {
			// Left and right wrap across the five slots. Up and down cycle A to Z, and slots after
			// the first also pass through a space. For example, in slot 2, up on 'Z' gives ' ' and
			// up again gives 'A'.
			if (leftPressed) {
				leftPressed = false;
				cursorIndex--;
				if (cursorIndex < 0)
					cursorIndex = 4;
			}
			if (rightPressed) {
				rightPressed = false;
				cursorIndex++;
				if (cursorIndex >= 5)
					cursorIndex = 0;
			}
			char ch = initials.charAt(cursorIndex);
			if (upPressed) {
				upPressed = false;
				if (ch == ' ')
					ch = 'A';
				else {
					ch++;
					if (ch > 'Z') {
						if (cursorIndex == 0)
							ch = 'A';
						else
							ch = ' ';
					}
				}
			}
			if (downPressed) {
				downPressed = false;
				if (ch == ' ')
					ch = 'Z';
				else {
					ch--;
					if (ch < 'A') {
						if (cursorIndex == 0)
							ch = 'Z';
						else
							ch = ' ';
					}
				}
			}
			initials.setCharAt(cursorIndex, ch);
			if (firePressed || selectPressed || key5Pressed) {
				releaseAll();
				playerName = "";
				for (int k = 0; k < 5; k++) {
					playerName += initials.charAt(k);
				}
				setScreen(15);
				return;
			}
		} else if (screenId == 15) {
			if (backPressed) {
				screenChangeRequested = true;
				menuFocus = 13;
				setScreen(7);
				return;
			}
		} else if (screenId == 30) {
			// The gallery index is clamped to 0..19 and does not wrap.
			if (leftPressed || key4Pressed) {
				releaseAll();
				cursorIndex--;
				if (cursorIndex < 0)
					cursorIndex = 0;
			}
			if (rightPressed || key6Pressed) {
				releaseAll();
				cursorIndex++;
				if (cursorIndex >= 20)
					cursorIndex = 19;
			}
			if (backPressed) {
				screenChangeRequested = true;
				setScreen(7);
				return;
			}
		} else if (screenId == 31) {
			// Each key returns to its scene state only if a target was given, and restores the
			// hint bar saved before the message.
			scroller.update();
			if (backPressed && backTarget != -1) {
				releaseAll();
				setHintKeys(savedHintLeft, savedHintRight, savedHintCenter);
				scene.setState(backTarget);
				return;
			}
			if (firePressed && fireTarget != -1) {
				releaseAll();
				setHintKeys(savedHintLeft, savedHintRight, savedHintCenter);
				scene.setState(fireTarget);
				return;
			}
			if ((key5Pressed || selectPressed) && selectTarget != -1) {
				releaseAll();
				setHintKeys(savedHintLeft, savedHintRight, savedHintCenter);
				scene.setState(selectTarget);
			}
		}
	}

	/**
	 * Visible rows are (listHeight - 2*rowMargin) / rowStep, capped at the row count. If only one
	 * row would be hidden, all rows are shown. The rows are centred vertically. For example, with
	 * listHeight 104 and lineHeight 10 the step is 14, 6 of 8 rows show, and rowsTop is listTop +
	 * 12.
	 */
	private void setupList(int xPos, int yPos, int w, int totalH, String[] lines, int vStep, int font, int wrap,
			int spacing, int align, int selected, int scrollMode) {
		listX = 0;
		listTop = yPos;
		listWidth = w;
		listHeight = totalH;
		listFont = font;
		normalStyle = 0;
		selectedStyle = 4;
		rowPadding = 4;
		rowTexts = lines;
		alignMode = 1;
		rowX = null;
		rowWidths = null;
		rowMargin = lineHeight;
		rowStep = rowMargin + rowPadding;
		ellipsisWidth = measureWidth("W", listFont);
		scrollSpeed = scrollStart;
		scrollOffset = 0;
		scrollDelay = 0;
		selectedIndex = selected;
		int i;
		visibleRows = 0;
		firstVisibleRow = 0;
		rowX = new int[rowTexts.length];
		rowWidths = new int[rowTexts.length];

		visibleRows = (listHeight - (rowMargin << 1));
		visibleRows /= rowStep;
		visibleRows = (visibleRows >= rowTexts.length) ? rowTexts.length : visibleRows;
		if (visibleRows + 1 == rowTexts.length) {
			visibleRows = rowTexts.length;
		}
		int span = listHeight - (visibleRows * rowStep);
		rowsTop = listTop + ((span + rowPadding) >> 1);

		for (i = 0; i < rowTexts.length; i++) {
			String line = rowTexts[i];
			int dotsWidth = measureWidth("...", listFont);
			rowWidths[i] = measureWidth(line, listFont);
			// An overflowing row is centred by the width of its clipped text plus "...", which is
			// what drawList draws when the row is not scrolling.
			if (rowWidths[i] >= listWidth) {
				line = clipText(line, 0, listFont, normalStyle, listWidth - dotsWidth) + "...";
			}
			if (alignMode == 1) {
				rowX[i] = listX + ((listWidth - measureWidth(line, listFont)) >> 1);
			} else if (alignMode == 2) {
				rowX[i] = listX + listWidth - measureWidth(line, listFont);
			} else {
				rowX[i] = listX;
			}
		}

		// An out-of-range selection falls back to 0. A selection below the window becomes the top
		// row, moved up so the window stays full.
		if (selectedIndex >= rowTexts.length)
			selectedIndex = 0;
		if (selectedIndex >= visibleRows) {
			firstVisibleRow = selectedIndex;
			if (firstVisibleRow + visibleRows >= rowTexts.length) {
				firstVisibleRow = rowTexts.length - visibleRows;
			}
		}
	}

	/**
	 * Up and down move the selection and keep it inside the window. Each move restarts the marquee
	 * from 0.
	 */
	private void moveListCursor() {
		if (upPressed || key2Pressed) {
			upPressed = false;
			key2Pressed = false;
			selectedIndex--;
			scrollDelay = 0;
			scrollOffset = 0;
			scrollSpeed = scrollStart;
			if (selectedIndex < firstVisibleRow) {
				firstVisibleRow--;
			}
			if (selectedIndex < 0) {
				selectedIndex = 0;
				firstVisibleRow = 0;
			}
			if (selectedIndex < firstVisibleRow) {
				selectedIndex = firstVisibleRow;
			}
		} else if (downPressed || key8Pressed) {
			downPressed = false;
			key8Pressed = false;
			selectedIndex++;
			scrollDelay = 0;
			scrollOffset = 0;
			scrollSpeed = scrollStart;
			if (selectedIndex - firstVisibleRow >= visibleRows) {
				firstVisibleRow++;
			}
			if (selectedIndex >= rowTexts.length) {
				selectedIndex = rowTexts.length - 1;
				firstVisibleRow = rowTexts.length - visibleRows;
			}
			if (selectedIndex >= firstVisibleRow + visibleRows) {
				selectedIndex = firstVisibleRow + visibleRows - 1;
			}
		}

		// 选中行过长时来回滚动
		if (rowWidths[selectedIndex] > listWidth && scrollDelay++ > scrollPause) {
			scrollOffset -= scrollSpeed;
			if ((scrollSpeed > 0 && scrollOffset < -(rowWidths[selectedIndex] - listWidth))
					|| (scrollSpeed < 0 && scrollOffset > 0)) {
				scrollSpeed = -scrollSpeed;
				scrollDelay = 0;
			}
		}
	}

	/**
	 * An overflowing selected row is drawn clipped with "..." until the marquee moves, then
	 * without dots at the marquee offset. The selected row is drawn on 4 of every 8 frames, which
	 * makes it blink.
	 */
	private void drawList(Graphics g) {
		int i = 0;
		while (i < visibleRows) {
			int itemIndex = firstVisibleRow + i;
			int y = rowsTop + i * rowStep;
			String line = rowTexts[itemIndex];
			int scroll = 0;
			if (rowWidths[itemIndex] > listWidth) {
				if (itemIndex == selectedIndex) {
					scroll = findCutPosition(line, scrollOffset, listFont, normalStyle);
					if (scrollDelay > scrollPause || scrollOffset != 0) {
						line = clipText(rowTexts[itemIndex], scrollOffset, listFont, normalStyle,
								listWidth - ellipsisWidth);
					} else {
						line = clipText(line, 0, listFont, normalStyle, listWidth - ellipsisWidth) + "...";
					}
				} else {
					line = clipText(line, 0, listFont, normalStyle, listWidth - measureWidth("...", listFont)) + "...";
				}
			}

			if (itemIndex == selectedIndex) {
				if ((frameTick & 7) > 3) {
					drawText(g, line, rowX[itemIndex] + scroll, y, listFont, selectedStyle, 0, 0);
				}
			} else {
				drawText(g, line, rowX[itemIndex], y, listFont, normalStyle, 0, 0);
			}

			i++;
		}

		if (firstVisibleRow > 0) {
			drawText(g, "{", listX + ((listWidth - measureWidth("{", listFont)) >> 1), rowsTop - rowMargin, 0,
					normalStyle, 0, 0);
		}
		if (firstVisibleRow + visibleRows < rowTexts.length) {
			drawText(g, "}", listX + ((listWidth - measureWidth("{", listFont)) >> 1),
					rowsTop + visibleRows * rowStep - rowPadding, 0, normalStyle, 0, 0);
		}
	}

	/**
	 * Switches directly to screen 31, keeping the scene. If line1 and line2 are both the ""
	 * literal, the hint bar hides and only select can leave the message; otherwise select is
	 * disabled. Without the gallery sheet no icon is drawn.
	 */
	public final void showMessage(String msg, String line1, String line2, int fireState, int backState, int selectState,
			int icon) {
		if (gallerySheet == null)
			icon = -1;
		if (line1 == "" && line2 == "") {
			fireState = -1;
			backState = -1;
			hintVisible = false;
		} else {
			hintLeft = line1;
			hintRight = line2;
			selectState = -1;
			hintCenter = "";
			hintVisible = true;
		}
		iconId = icon;
		System.out.println("messageIconId: " + iconId);
		scroller.setText(msg);
		frameTick = 0;
		fireTarget = fireState;
		backTarget = backState;
		selectTarget = selectState;
		screenId = 31;
	}

	/**
	 * Channels are kept in 8.8 fixed point and stepped once per 2-pixel band. For example, black
	 * to 0x0000FF over 20 pixels adds about 25.5 to blue per band. A gradHeight below 2 makes
	 * bands 0, and the divisions throw ArithmeticException.
	 */
	public final void drawGradient(Graphics g, int startY, int gradHeight, int colorA, int colorB, boolean verticalPixel) {
		int ra = (colorA & 0xFF0000) >> 8;
		int ga = (colorA & 0xFF00);
		int ba = (colorA & 0xFF) << 8;
		int rb = (colorB & 0xFF0000) >> 8;
		int gb = (colorB & 0xFF00);
		int bb = (colorB & 0xFF) << 8;

		int bands = gradHeight >> 1;
		int rStep = (rb - ra) / bands;
		int gStep = (gb - ga) / bands;
		int bStep = (bb - ba) / bands;

		int rCur = ra;
		int gCur = ga;
		int bCur = ba;
		int end = gradHeight + startY;

		int y = startY;
		while (y < end) {
			g.setColor(rCur >> 8, gCur >> 8, bCur >> 8);
			g.fillRect(0, y, screenWidth, 2);
			rCur += rStep;
			gCur += gStep;
			bCur += bStep;
			y += 2;
		}

		// When gradHeight is even the loop stops exactly at end, and one more 1-pixel row is drawn
		// there in the final colour.
		if (y == end) {
			g.setColor(rCur >> 8, gCur >> 8, bCur >> 8);
			g.fillRect(0, y, screenWidth, 1);
		}
	}

	public final void paintScreen(Graphics g) {
		if (screenId == 34) {
			scene.paint(g);
		} else {
			g.setClip(0, 0, screenWidth, screenHeight);
		}
		
	    // 绘制屏幕背景
		if (screenId == 3 || screenId == 43) {
			g.setColor(0xFFFFFF);
			g.fillRect(0, 0, screenWidth, screenHeight);
			g.drawImage(background, (screenWidth - background.getWidth()) >> 1,
					(screenHeight - background.getHeight()) >> 1, 20);
		} else if (screenId == 1) {
			g.setColor(0xFFFFFF);
			g.fillRect(0, 0, screenWidth, screenHeight);
			Sprite s = logoAnim;
			int px = (screenWidth - s.frameWidth) >> 1;
			int py = (screenHeight - s.frameHeight) >> 1;
			int drawX = px + s.screenX;
			int drawY = py + s.screenY;
			s.reader.position = s.frameStart[s.frame];
			int parts = s.frameFlag[s.frame];
			g.setClip(0, 0, s.owner.screenWidth, s.owner.screenHeight);
			// With the high bit set, the low seven bits count groups of small-int entries, six per
			// rectangle, skipped as 6 bytes. Otherwise each rectangle uses six shorts, skipped as
			// 12 bytes. The header's top six bits select a layer and its low ten bits give the
			// rectangle count.
			if ((parts & 0x80) != 0) {
				// 每块6个字节
				int groups = parts & 0x7F;
				while (groups-- > 0) {
					short header = s.reader.readShort();
					int layer = header >> 10 & 0x3F;
					int count = header & 0x3FF;
					if (s.enabled[layer]) {
						while (count-- > 0) {
							g.drawRegion(s.image, s.reader.readSmallInt(), s.reader.readSmallInt(),
									s.reader.readSmallInt(), s.reader.readSmallInt(), 0, s.reader.readSmallInt() + drawX,
									s.reader.readSmallInt() + drawY, 20);
						}
					} else {
						s.reader.skip(count * 6);
					}
				}
			} else {
				// 每块6个short
				while (parts-- > 0) {
					short header = s.reader.readShort();
					int layer = header >> 10 & 0x3F;
					int count = header & 0x3FF;
					if (s.enabled[layer]) {
						while (count-- > 0) {
							short srcX = s.reader.readShort();
							short srcY = s.reader.readShort();
							short srcW = s.reader.readShort();
							short srcH = s.reader.readShort();
							int dstX = s.reader.readShort() + drawX;
							int dstY = s.reader.readShort() + drawY;
							g.drawRegion(s.image, srcX, srcY, srcW, srcH, 0, dstX, dstY, 20);
						}
					} else {
						s.reader.skip(count * 12);
					}
				}
			}
		} else if (screenId == 5) {
			g.setClip(0, 0, screenWidth, screenHeight);
			g.drawImage(background, (screenWidth - background.getWidth()) >> 1,
					(screenHeight - background.getHeight()) >> 1, 20);
			drawScrollList(g, 1);
		} else if (screenId == 6) {
			g.setClip(0, 0, screenWidth, screenHeight);
			g.drawImage(background, (screenWidth - background.getWidth()) >> 1,
					(screenHeight - background.getHeight()) >> 1, 20);
		} else if (screenId == 7) {
			g.setClip(0, 0, screenWidth, screenHeight);
			g.drawImage(background, (screenWidth - background.getWidth()) >> 1,
					(screenHeight - background.getHeight()) >> 1, 20);
			drawList(g);
		} else if (screenId == 32) {
			g.setClip(0, 0, screenWidth, screenHeight);
			g.drawImage(background, (screenWidth - background.getWidth()) >> 1,
					(screenHeight - background.getHeight()) >> 1, 20);
			// title
			int titleY = screenHeight / 3;
			String s = stringAt(141);
			// Small screens pass style 20, which selects the bold strip.
			drawText(g, s, 0, titleY, 1, 16 + (screenHeight < 160 ? 4 : 0), 1, screenWidth - measureWidth(s, 1));

			// 进度条背景
			int barY = titleY + (lineHeight + 2);
			int barHpx = lineHeight + 4;
			g.setClip(0, 0, screenWidth, screenHeight);
			g.setColor(0);

			// The bar is inset by about one eighth on each side. The green fill covers
			// progressPercent of the width, inside a white frame.
			int x = (screenWidth - 20) >> 3;
			int w = screenWidth - (x << 1);

			g.fillRect(x, barY, w, barHpx);
			g.setColor(0x00FF00);
			// 进度条
			g.fillRect(x, barY, w * progressPercent / 100, barHpx);
			g.setColor(0xFFFFFF);
			// 边框
			g.drawRect(x - 1, barY - 1, w + 1, barHpx + 1);

			String percentText = "%" + progressPercent;
			barY += 2;
			drawText(g, percentText, 0, barY, 1, 16, 1, screenWidth - measureWidth(percentText, 1));
			drawList(g);
		} else if (screenId == 27) {
			g.setClip(0, 0, screenWidth, screenHeight);
			g.drawImage(background, (screenWidth - background.getWidth()) >> 1,
					(screenHeight - background.getHeight()) >> 1, 20);
			drawScrollList(g, 1);
		} else if (screenId == 8) {
			g.setClip(0, 0, screenWidth, screenHeight);
			if (screenHeight <= 160) {
				g.setColor(0xC96EBF);
				g.fillRect(0, 0, screenWidth, screenHeight);
			} else {
				g.drawImage(background, (screenWidth - background.getWidth()) >> 1,
						(screenHeight - background.getHeight()) >> 1, 20);
			}
			scroller.paint(g);
		} else if (screenId == 10) {
			g.setClip(0, 0, screenWidth, screenHeight);
			if (screenHeight <= 160) {
				g.setColor(0xC96EBF);
				g.fillRect(0, 0, screenWidth, screenHeight);
			} else {
				g.drawImage(background, (screenWidth - background.getWidth()) >> 1,
						(screenHeight - background.getHeight()) >> 1, 20);
			}
			scroller.paint(g);
		} else if (screenId == 12) {
			scene.paint(g);
		} else if (screenId == 18) {
			scene.paint(g);
			// While the scene is in a message state, the message box is drawn with string 42 below
			// it. Otherwise string 42 is centred on screen.
			if (scene.state >= 110) {
				int extraH = 0;
				if (iconId != -1 && gallerySheet != null) {
					extraH = gallerySheet.getHeight() / 5;
				}

			    // 条形背景
				g.setClip(scroller.x - 2, scroller.y - extraH, scroller.width + 4, scroller.height + extraH);
				drawGradient(g, scroller.y - extraH, scroller.height + extraH, barColorA, barColorB, true);
			    // 边框
				g.setClip(0, 0, screenWidth, screenHeight);
				g.setColor(outlineColor);
				g.drawRect(scroller.x - 2, scroller.y - extraH, scroller.width - 1 + 4, scroller.height - 1 + extraH);
			    // 绘制图标
				if (iconId != -1 && gallerySheet != null && (frameTick & 15) < 8) {
					int w = gallerySheet.getWidth() / 4;
					int h = gallerySheet.getHeight() / 5;
					int x = scroller.x + 4;
					int y = scroller.y + 3 - extraH;
					g.setClip(x, y, w, h);
					g.drawImage(gallerySheet, x - ((iconId / 5) * w), y - ((iconId % 5) * h), 20);
				}
				scroller.paint(g);
				drawText(g, stringAt(42), ((screenWidth - measureWidth(stringAt(42), 1)) >> 1),
						((scroller.y + scroller.height) + (screenHeight - footerHeight - lineHeight)) >> 1, 1,
						16, 0, 0);
			} else {
				drawText(g, stringAt(42), ((screenWidth - measureWidth(stringAt(42), 1)) >> 1),
						(screenHeight - lineHeight) >> 1, 1, 16, 0, 0);
			}
		}
		
		if (screenId == 19) {
			g.setClip(0, 0, screenWidth, screenHeight);
			g.drawImage(background, (screenWidth - background.getWidth()) >> 1,
					(screenHeight - background.getHeight()) >> 1, 20);
			drawInitials(g, 0, screenHeight, 5);
			// Lines are drawn upward so that the last line sits at one quarter of the screen
			// height.
			for (int i = menuLines.length - 1; i >= 0; i--) {
				int myLineH = lineHeight + 2;
				int leftover = (screenWidth - measureWidth(menuLines[i], 1));

				drawText(g, menuLines[i], 0, (screenHeight >> 2) - (menuLines.length - i - 1) * myLineH, 1, 20, 1, leftover);
			}
		} else if (screenId == 15) {
			g.setClip(0, 0, screenWidth, screenHeight);
			if (screenHeight <= 160) {
				g.setColor(0xC96EBF);
				g.fillRect(0, 0, screenWidth, screenHeight);
			} else {
				g.drawImage(background, (screenWidth - background.getWidth()) >> 1,
						(screenHeight - background.getHeight()) >> 1, 20);
			}
			
		    // 列表布局参数
			int titleY = 10 * screenHeight >> 7;
			if (screenHeight <= 160) {
				g.setColor(0xC96EBF);
				g.fillRect(0, 0, screenWidth, screenHeight);
			} else {
				titleY = (screenHeight >> 2) + (screenHeight >> 3);
			}
			
			int lineH = 2 + lineHeight;
			int clipH = screenHeight - 30;
			int margin = 10 * screenHeight >> 7;
			int innerW = screenWidth - margin;
		    
		    String title = stringAt(19);
		    int titleW;
		    if ((titleW = measureWidth(title, 1)) < screenWidth) {
			    drawText(g, title, 0, titleY + 2, 1, 16, 1, screenWidth - titleW);
		    } else {
		    	drawText(g, stringAt(52), 0, titleY + 2, 1, 16, 1, screenWidth - measureWidth(stringAt(52), 1));
			    drawText(g, stringAt(19), 0, titleY + 2 + lineHeight + 2, 1, 16, 1, screenWidth - measureWidth(stringAt(19), 1));
			    titleY += lineHeight;
		    }
			
		    int rowY = titleY + lineHeight;
			g.setClip(0, 21, screenWidth, screenHeight);
			g.setColor(0);
			
			int left = (screenWidth - innerW) >> 1;
			// The table scrolls during paint. cursorIndex is the top row, and "{" marks rows above
			// it.
			if (cursorIndex > 0) {
				if (upPressed) {
					upPressed = false;
					cursorIndex--;
				}
				drawText(g, "{", 0, rowY, 0, 20, 1, screenWidth - measureWidth("{", 0));
			}
			
			rowY += lineH;
			left += 4;
			// 让新记录所在行可见
			if (cursorIndex > 0 && scrollPending) {
				scrollPending = false;
				int count = (clipH - rowY) / lineH;
				cursorIndex -= count;
				if (cursorIndex < 0)
					cursorIndex = 0;
			}
			int row;
			for (row = cursorIndex; row < 8; row++) {
				String str = Integer.toString(row + 1) + ".";
				drawText(g, str, left + 10 - measureWidth(str, 1), rowY, 1, 16, 0, 0);
				if (highlightRow == row) {
					if ((frameTick & 7) < 3) {
						drawText(g, nameAt(row, 0), left + 12, rowY, 1, 20, 0, 0);
					}
				} else {
					drawText(g, nameAt(row, 0), left + 12, rowY, 1, 16, 0, 0);
				}
				
				str = Integer.toString(scoreAt(row, 0));
			    drawText(g, str, screenWidth - left - measureWidth(str, 1), rowY, 1, 16, 0, 0);
			    
			    if ((rowY += lineH) >= clipH) {
			    	break;
			    }
			}
			
			// row was left at the last drawn row, or 8 if the loop finished. Another row below
			// means "}" is shown and down can scroll.
			if (++row < 8) {
				if (downPressed) {
					downPressed = false;
					cursorIndex++;
				}
				drawText(g, "}", 0, rowY, 0, 20, 1, screenWidth - measureWidth("}", 0));
			}
		} else if (screenId == 30) {
			g.setClip(0, 0, screenWidth, screenHeight);
			if (screenHeight <= 130) {
				g.setColor(0xC96EBF);
				g.fillRect(0, 0, screenWidth, screenHeight);
			} else {
				g.drawImage(background, (screenWidth - background.getWidth()) >> 1,
						(screenHeight - background.getHeight()) >> 1, 20);
			}
			// The gallery sheet is 4 columns by 5 rows, and item i sits at column i/5, row i%5.
			// For example, item 7 is column 1, row 2.
			int frameW = gallerySheet.getWidth() / 4;
			int frameH = gallerySheet.getHeight() / 5;
			int frameX = (screenWidth - frameW) >> 1;
			int baseY = screenHeight - footerHeight - lineHeight;
			if (screenWidth >= 176) {
				baseY = (screenHeight >> 1) - footerHeight - lineHeight;
			}
			int frameY = baseY - frameH;
			if (screenHeight <= 160) {
				int top = screenHeight - footerHeight - (lineHeight + 2 << 1) - (lineHeight << 1) - frameH - 2;
				frameY = top + ((lineHeight + 2 << 1) + (lineHeight << 1));
			}
			
			int textTop = frameY - (lineHeight + 2 << 1) - (lineHeight << 1);
			String line = stringAt(65);
			if (screenHeight > 160) {
				drawText(g, line, 0, ((screenHeight >> 2) + (screenHeight >> 3) + (screenHeight >> 4)), 1, 16, 1, screenWidth - measureWidth(line, 1));
				frameY += (screenHeight >> 1) + lineHeight + 1 > textTop ? (screenHeight >> 1) + lineHeight + 2 - textTop : 0;
			} else if (screenWidth <= 130 && cursorIndex == 19) {
				drawText(g, line, 0, textTop - (lineHeight + 2 << 1), 1, 20, 1, screenWidth - measureWidth(line, 1));
			} else {
				drawText(g, line, 0, textTop - ((lineHeight << 1) + 2), 1, 20, 1, screenWidth - measureWidth(line, 1));
			}
			line = stringAt(120 + cursorIndex);
			
			// Locked items show "?" in a filled box instead of their picture.
			boolean unlocked = (progressData[22 + cursorIndex] & 0x10000) != 0;
			g.setClip(frameX, frameY, frameW, frameH);
			if (unlocked) {
				g.drawImage(gallerySheet, frameX - ((cursorIndex / 5) * frameW), frameY - ((cursorIndex % 5) * frameH), 20);
			} else {
				g.setColor(0xB860B8);
				g.fillRect(frameX, frameY, frameW, frameH);
				g.setColor(0xFFFFFF);
				g.drawRect(frameX, frameY, frameW - 1, frameH - 1);
				drawText(g, "?", 0, frameY + ((frameH - lineHeight) >> 1), 1, 16, 1, screenWidth - measureWidth("?", 1));
			}
				
			int textY = frameY - (lineHeight << 1) - (lineHeight + 2 << 1);
			if (screenWidth <= 130 && cursorIndex == 19) {
				textY -= (lineHeight + 2);
				drawText(g, stringAt(66), 0, textY, 1, 16, 1, screenWidth - measureWidth(stringAt(66), 1));
				textY += (lineHeight + 2);
				drawText(g, stringAt(67), 0, textY, 1, 16, 1, screenWidth - measureWidth(stringAt(67), 1));
			} else {
				drawText(g, line, 0, textY, 1, 16, 1, screenWidth - measureWidth(line, 1));
			}
			
			String position = Integer.toString(cursorIndex + 1) + "/" + Integer.toString(20);
			textY += (lineHeight + 2);
			drawText(g, position, 0, textY, 1, 16, 1, screenWidth - measureWidth(position, 1));
			// Two gallery items per level, matching the pairs on screen 32.
			line = stringAt(20) + ": " + Integer.toString((cursorIndex >> 1) + 1);
			textY += (lineHeight + 2);
			drawText(g, line, 0, textY, 1, 16, 1, screenWidth - measureWidth(line, 1));
				
			// The arrow image holds two arrows side by side. The right one is shown by shifting
			// the image left by one arrow width under the clip.
			int arrowW = (arrowImage.getWidth() >> 1);
			int arrowX = screenWidth >> 2;
			if (this.cursorIndex > 0) {
				g.setClip(arrowX, textY - lineHeight, arrowW, arrowImage.getHeight());
				g.drawImage(arrowImage, arrowX, textY - lineHeight, 20);
			}
			if (this.cursorIndex < 19) {
				int rightX = screenWidth - arrowX - arrowW;
				g.setClip(rightX, textY - lineHeight, arrowW, arrowImage.getHeight());
				g.drawImage(arrowImage, rightX - arrowW, textY - lineHeight, 20);
			}
			
		} else if (screenId == 31) {
			
			int extraH = 0;
			if (iconId != -1 && gallerySheet != null) {
				extraH = gallerySheet.getHeight() / 5;
			}
		    // 条形背景
			g.setClip(scroller.x - 2, scroller.y - extraH, scroller.width + 4, scroller.height + extraH);
			drawGradient(g, scroller.y - extraH, scroller.height + extraH, barColorA, barColorB, true);
		    // 边框
			g.setClip(0, 0, screenWidth, screenHeight);
			g.setColor(outlineColor);
			g.drawRect(scroller.x - 2, scroller.y - extraH, scroller.width - 1 + 4, scroller.height - 1 + extraH);
		    // 绘制图标
			if (iconId != -1 && gallerySheet != null && (frameTick & 15) < 8) {
				int w = gallerySheet.getWidth() / 4;
				int h = gallerySheet.getHeight() / 5;
				int x = scroller.x + 4;
				int y = scroller.y + 3 - extraH;
				g.setClip(x, y, w, h);
				g.drawImage(gallerySheet, x - ((iconId / 5) * w), y - ((iconId % 5) * h), 20);
			}
			
			scroller.paint(g);
			// For these three select targets the scene's own messages are drawn over the box.
			if (selectTarget == 105 || selectTarget == 106 || selectTarget == 107) {
				scene.paintMessages(g);
			}
		}
		
	    // 绘制底部提示
		if (hintVisible) {
			g.setClip(0, 0, screenWidth, screenHeight);
			if (hintCenter == "") {
				
				int hintY = screenHeight - lineHeight - 2;
				if (hintLeft != "" || hintRight != "") {
					g.setClip(0, 0, screenWidth, screenHeight);
					g.setColor(bgColor);

					g.fillRect(0, hintY - 2, screenWidth, lineHeight + 4);
				}

				if (hintLeft != "") { // 左
					drawText(g, hintLeft, 2, hintY, 1, 20, 0, 0);
				}

				if (hintRight != "") { // 右 居右
					drawText(g, hintRight, -2, hintY, 1, 20, 2,
							screenWidth - measureWidth(hintRight, 1));
				}
			} else { // 居中
				
				int hintY = screenHeight - lineHeight - 2;
				
				g.setClip(0, 0, screenWidth, screenHeight);
				g.setColor(bgColor);

				g.fillRect(0, hintY - 2, screenWidth, lineHeight + 4);
				
				int centerX = (screenWidth - measureWidth(hintCenter, 1)) >> 1;
				drawText(g, hintCenter, centerX, hintY, 1, 20, 0, 0);
			}
		}
	}
}
