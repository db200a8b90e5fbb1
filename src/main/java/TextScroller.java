/*
 * Lays out and animates text inside a rectangle, using the game's glyph width table and its
 * measure, clip and draw helpers. setText keeps the string as one line when scrolling is false.
 * Otherwise it wraps the string in two passes, count then fill, breaking at spaces and at a
 * backslash followed by N. It then computes each line's x for the alignment and, for wrapped text,
 * how many rows fit and where the first sits. Each update call moves the view one step: an
 * over-wide single line slides back and forth, while wrapped text scrolls by keys (mode 0),
 * bounces by itself (mode 1) or cycles (mode 2). paint draws the current state.
 */
import javax.microedition.lcdui.Graphics;

public final class TextScroller {
  private GameScreen2 game;
  private String[] lines;
  private int[] lineX;
  private int[] lineWidth;
  private int scrollPos;
  private int scrollStep;
  private int lineStep;
  private int pixelOffset;
  /**
   * Width of "W"; update leaves this much slack at the right edge before the single-line scroll
   * turns back.
   */
  private int marginWidth;
  private int style;
  private int font;
  private int alignment;
  private int frameCount;
  private int rowSpan;
  private int visibleLines;
  private int topLine;
  private int baseY;
  private int padding;
  private int spacing;
  private int mode;
  private int extraRows;
  private boolean reverse;
  private boolean scrolling;
  private boolean forward;
  private boolean busy;
  public int x;
  public int y;
  public int width;
  public int height;

  public TextScroller(GameScreen2 game) {
    this.game = game;
    this.scrolling = false;
  }

  /**
   * Scroll state and font/alignment are set before setText, because setText measures and
   * positions the lines with them; scrolling = true here means init always produces wrapped,
   * multi-line text in mode 0.
   */
  public final void init(String s, int x, int y, int width, int height, int style, int alignParam, int modeParam, int scrollParam) {
    this.mode = 0;
    this.scrolling = true;
    this.forward = true;
    this.extraRows = 0;
    // Pixel gap between rows, added to the line height to form rowSpan.
    this.spacing = 8;
    this.x = x;
    this.y = y;
    this.width = width;
    this.height = height;
    this.style = style;
    this.font = 1;
    this.reverse = false;
    // Alignment 1 centres each line, 2 right-aligns, anything else left-aligns.
    this.alignment = 1;
    this.setText(s);
  }

  public final void setText(String s) {
    // While busy is true, update and paint return at once, so they never see the half-built
    // arrays.
    this.busy = true;
    this.lines = null;
    this.lineX = null;
    this.lineWidth = null;
    if (!this.scrolling) {
      // one line with clipping
      this.lines = new String[1];
      this.lines[0] = s;
      this.marginWidth = this.game.measureWidth("W", this.font);
      this.scrollStep = 2;
      this.scrollPos = 0;
      this.frameCount = 0;
    } else {
      // multi-line wrapping based on width
      this.forward = true;
      this.extraRows = 0;
      this.pixelOffset = 0;
      int currentLineWidth = 0;
      int countLines = 0;
      int lastBreak = -1;
      int savedWidth = 0;
      boolean wrapFlag = false;
      // first pass: count lines
      {
        // Both passes apply the same break rules and must reach the same breaks, since the second
        // fills an array sized by the first's count. With width 20 and every glyph 5 wide, "ab cd
        // ef" counts 3 lines and the fill pass yields "ab", "cd" and "ef".
        this.game.cursorIndex = 0;
        byte[] widths = this.game.glyphWidths;
        int len = s.length();
        for (int i = 0; i < len; i++) {
          char c = s.charAt(i);
          // Widths are looked up by the low byte of the char, so characters above 255 take the
          // width of a lower one.
          byte charWidth = widths[c & 0xFF];
          // The first space only remembers its index and the width so far. A later space on a line
          // grown past width rewinds i and the width to the remembered space, so the line ends
          // there; otherwise the remembered break moves here. The line therefore breaks at the
          // earlier space once the word after it overflows.
          if (c == ' ') {
            if (lastBreak == -1) {
              lastBreak = i;
              savedWidth = currentLineWidth;
            } else if (currentLineWidth > this.width) {
              wrapFlag = true;
              i = lastBreak;
              currentLineWidth = savedWidth;
              lastBreak = -1;
            } else {
              lastBreak = i;
              savedWidth = currentLineWidth;
            }
          } else if (i == len - 1) {
            if (lastBreak != -1 && currentLineWidth + charWidth > this.width) {
              wrapFlag = true;
              i = lastBreak;
              currentLineWidth = savedWidth;
              lastBreak = -1;
            }
          } else if (c == '\\' && i < len - 1 && s.charAt(i + 1) == 'N') {
            // '\\N' line break
            if (currentLineWidth > this.width && lastBreak != -1) {
              wrapFlag = true;
              i = lastBreak;
              currentLineWidth = savedWidth;
              lastBreak = -1;
            } else {
              // Forced break at the marker; i++ steps over the N, and neither character is
              // counted.
              wrapFlag = true;
              i++;
              lastBreak = -1;
            }
          }
          // A break or the final character closes a line; the width restarts at 0 and the ++ below
          // makes it 1.
          if (wrapFlag || i == len - 1) {
            countLines++;
            currentLineWidth = 0;
            wrapFlag = false;
          } else {
            currentLineWidth += charWidth;
          }
          // Each character adds one pixel of gap on top of its glyph width.
          currentLineWidth++;
        }
      }
      // allocate lines array
      String[] newLines = new String[countLines];
      String currentString = "";
      int startIndex = 0;
      int endIndex = 0;
      int wordStart = -1;
      int savedLineWidth = 0;
      boolean processing = false;
      int lineCount = 0;
      lastBreak = 0;
      int lineWidth = 0;
      {
        byte[] widths = this.game.glyphWidths;
        int length = s.length();
        for (int i = 0; i < length; i++) {
          char c = s.charAt(i);
          byte cw = widths[c & 0xFF];
          if (c == ' ') {
            if (wordStart == -1) {
              wordStart = i;
              savedLineWidth = lineWidth;
            } else if (lineWidth > this.width) {
              processing = true;
              endIndex = wordStart - 1;
              lastBreak = wordStart + 1;
              i = wordStart;
              lineWidth = savedLineWidth;
              wordStart = -1;
              // The collected text is cut back to end just before the remembered space; startIndex
              // turns the string index into an offset in currentString. In the example, "ab cd"
              // becomes "ab" with endIndex 1 and startIndex 0.
              currentString = currentString.substring(0, endIndex - startIndex + 1);
            } else {
              wordStart = i;
              savedLineWidth = lineWidth;
            }
          } else if (i == length - 1) {
            if (wordStart != -1 && lineWidth + cw > this.width) {
              processing = true;
              endIndex = wordStart - 1;
              lastBreak = wordStart + 1;
              i = wordStart;
              lineWidth = savedLineWidth;
              wordStart = -1;
              currentString = currentString.substring(0, endIndex - startIndex + 1);
            }
          } else if (c == '\\' && i < length - 1 && s.charAt(i + 1) == 'N') {
            // '\\N'
            if (lineWidth > this.width && wordStart != -1) {
              processing = true;
              endIndex = wordStart - 1;
              lastBreak = wordStart + 1;
              i = wordStart;
              lineWidth = savedLineWidth;
              wordStart = -1;
              currentString = currentString.substring(0, endIndex - startIndex + 1);
            } else {
              processing = true;
              // The next line starts after the two marker characters, neither of which is added to
              // any line.
              lastBreak = i + 2;
              i++;
              wordStart = -1;
            }
          }
          if (processing || i == length - 1) {
            // On the final character with no break, that character still belongs to the line being
            // closed.
            if (!processing) {
              currentString = currentString + c;
            }
            newLines[lineCount] = currentString;
            lineCount++;
            lineWidth = 0;
            processing = false;
            startIndex = lastBreak;
            currentString = "";
          } else {
            currentString = currentString + c;
            lineWidth += cw;
          }
          lineWidth++;
        }
      }
      this.lines = newLines;
    }
    // allocate arrays
    this.lineX = new int[this.lines.length];
    this.lineWidth = new int[this.lines.length];
    for (int i = 0; i < this.lines.length; i++) {
      String line = this.lines[i];
      int dotsW = this.game.measureWidth("...", this.font);
      this.lineWidth[i] = this.game.measureWidth(line, this.font);
      // Here the clipped text with "..." only sets the aligned x. lines keeps the full text and
      // lineWidth the full width, which update uses to decide whether to scroll.
      if (!this.scrolling && this.lineWidth[i] > this.width) {
        String clipped = this.game.clipText(line, 0, this.font, this.style, this.width - dotsW);
        line = clipped + "...";
      }
      if (this.alignment == 1) {
        int w = this.game.measureWidth(line, this.font);
        // >> binds looser than -, so this is x + (width - w) / 2: x 10, width 100 and w 60 give
        // 30.
        this.lineX[i] = this.x + (this.width - w >> 1);
      } else if (this.alignment == 2) {
        int w = this.game.measureWidth(line, this.font);
        this.lineX[i] = this.x + this.width - w;
      } else {
        this.lineX[i] = this.x;
      }
    }
    if (this.scrolling) {
      this.padding = this.game.lineHeight;
      this.rowSpan = this.padding + this.spacing;
      this.topLine = 0;
      // Counts the rows that fit after one line height is reserved above and below: height 100,
      // lineHeight 10 and spacing 8 give (100 - 20) / 18 = 4.
      this.visibleLines = this.height - (this.padding << 1);
      this.visibleLines /= this.rowSpan;
      this.visibleLines = (this.visibleLines >= this.lines.length) ? this.lines.length : this.visibleLines;
      this.lineStep = 2;
      // If only one line would be left out, every line is shown rather than scrolling for it; with
      // 5 lines, 4 becomes 5.
      if (this.visibleLines + 1 == this.lines.length) {
        this.visibleLines = this.lines.length;
      }
      // Centres the rows vertically, with the added spacing offsetting the gap after the last row.
      // With y 0, height 100, 4 rows of 18 and spacing 8: (100 - 72 + 8) >> 1 = 18.
      this.baseY = this.y + (this.height - this.visibleLines * this.rowSpan + this.spacing >> 1);
    }
    this.busy = false;
  }

  public final void update() {
    if (this.busy) {
      return;
    }
    if (!this.scrolling) {
      if (this.lineWidth[0] > this.width) {
        // frameCount++ compares the old value, so the line rests for 13 calls before moving. It
        // rests again after each turn, since a turn resets frameCount to 0.
        if (this.frameCount++ > 12) {
          this.scrollPos -= this.scrollStep;
          if (this.reverse) {
            // In reverse mode the text wraps: once fully past the left edge it re-enters from the
            // right.
            if (this.scrollPos < -this.lineWidth[0]) {
              this.scrollPos = this.width;
            }
          } else {
            // Turns back once the text end has come within marginWidth of the right edge: lineWidth
            // 150, width 100 and marginWidth 8 turn at scrollPos < -42.
            if ((this.scrollStep > 0 && this.scrollPos < -(this.lineWidth[0] - this.width - this.marginWidth)) ||
                (this.scrollStep < 0 && this.scrollPos > 0)) {
              this.scrollStep = -this.scrollStep;
              this.frameCount = 0;
            }
          }
        }
      }
      return;
    }
    switch (this.mode) {
      case 0:
        // Up or down moves back toward the first line. Left or right, with neither up nor down
        // held, moves forward, lineStep pixels per call.
        if (!this.game.upPressed && !this.game.downPressed) {
          if (!this.game.rightPressed && !this.game.leftPressed) {
            break;
          }
          this.pixelOffset += this.lineStep;
          // Once the offset passes a full row, topLine moves on and the offset resets. On the last
          // page this happens at once and the clamp below pulls topLine back, so the view stops:
          // with 6 lines and 4 shown, topLine stays at 2.
          if (this.pixelOffset > this.rowSpan || this.topLine + this.visibleLines == this.lines.length) {
            this.pixelOffset = 0;
            this.topLine++;
          }
          if (this.topLine + this.visibleLines >= this.lines.length) {
            this.topLine = this.lines.length - this.visibleLines;
          }
          this.topLine = (this.topLine < 0) ? 0 : this.topLine;
          break;
        }
        this.pixelOffset -= this.lineStep;
        // Going back at topLine 0 resets the offset and sends topLine to -1, which the check below
        // returns to 0.
        if (this.pixelOffset < -this.rowSpan || this.topLine == 0) {
          this.pixelOffset = 0;
          this.topLine--;
        }
        if (this.topLine < 0) {
          this.topLine = 0;
          break;
        }
        break;
      case 1:
        // Steps on every second call. frameCount -12 at either end makes the pause 13 calls
        // instead of 1.
        if (this.frameCount++ > 0) {
          this.frameCount = 0;
          if (this.forward) {
            this.pixelOffset += this.lineStep;
            if (this.pixelOffset > this.rowSpan || this.topLine + this.visibleLines == this.lines.length) {
              this.pixelOffset = 0;
              this.topLine++;
            }
            // The check uses > because on the last page the step above still raised topLine one
            // past the end; that overshoot is what turns the scroll back.
            if (this.topLine + this.visibleLines > this.lines.length) {
              this.topLine = this.lines.length - this.visibleLines;
              this.forward = false;
              this.frameCount = -12;
            }
            this.topLine = (this.topLine < 0) ? 0 : this.topLine;
          } else {
            this.pixelOffset -= this.lineStep;
            if (this.pixelOffset < -this.rowSpan || this.topLine == 0) {
              this.pixelOffset = 0;
              this.topLine--;
            }
            if (this.topLine < 0) {
              this.topLine = 0;
              this.forward = true;
              this.frameCount = -12;
              break;
            }
          }
        }
        break;
      case 2:
        // Forward steps count rows in frameCount. Past the last page, each call that finds
        // pixelOffset at 0 raises extraRows, and the direction flips once extraRows reaches
        // visibleLines. Going back, each row lowers extraRows and raises topLine until extraRows
        // drops below 0.
        if (this.forward) {
          this.pixelOffset += this.lineStep;
          if (this.pixelOffset > this.rowSpan) {
            this.pixelOffset = 0;
            this.topLine++;
            this.frameCount++;
          }
          if (this.topLine + this.visibleLines >= this.lines.length) {
            this.topLine = this.lines.length - this.visibleLines;
            if (this.pixelOffset == 0 && this.frameCount > this.lines.length - this.visibleLines) {
              this.extraRows++;
            }
            if (this.extraRows >= this.visibleLines) {
              this.topLine = -this.extraRows;
              this.forward = false;
              this.frameCount = this.visibleLines + 1;
            }
          }
          this.topLine = (this.topLine < 0) ? 0 : this.topLine;
        } else {
          this.pixelOffset += this.lineStep;
          if (this.pixelOffset > this.rowSpan) {
            this.pixelOffset = 0;
            this.extraRows--;
            this.topLine++;
          }
          if (this.extraRows < 0) {
            this.extraRows = 0;
            this.forward = true;
          }
        }
        break;
      default:
        break;
    }
  }

  public final void paint(Graphics g) {
    if (this.busy) {
      return;
    }
    int firstRow;
    int endRow;
    String clipped;
    int offset;
    if (!this.scrolling) {
      clipped = this.lines[0];
      offset = 0;
      if (this.lineWidth[0] > this.width) {
        int clipLen;
        // When scrollPos is positive, the visible width shrinks by it as well as by marginWidth.
        if (this.scrollPos > 0) {
          clipLen = this.width - this.scrollPos - this.marginWidth;
        } else {
          clipLen = this.width - this.marginWidth;
        }
        // The result is added to lineX[0] as the x shift for the clipped text.
        offset = this.game.findCutPosition(this.lines[0], this.scrollPos, this.font, this.style);
        clipped = this.game.clipText(this.lines[0], this.scrollPos, this.font, this.style, clipLen);
      }
      this.game.drawText(g, clipped, this.lineX[0] + offset, this.y, this.font, this.style, 0, 0);
    } else {
      switch (this.mode) {
        case 0:
          // (frameTick & 7) > 3 holds for 4 of every 8 tick values, so the markers blink. "{"
          // shows while text lies above the first row and "}" while text lies below the last.
          if ((this.topLine > 0 || (this.pixelOffset > 0 && this.topLine == 0)) && (this.game.frameTick & 7) > 3) {
            this.game.drawText(g, "{", this.x + (this.width - this.game.measureWidth("{", this.font) >> 1), this.baseY - this.padding, 0, this.style, 0, 0);
          }
          if ((this.topLine + this.visibleLines < this.lines.length || (this.topLine + this.visibleLines == this.lines.length && this.pixelOffset != 0)) && (this.game.frameTick & 7) > 3) {
            this.game.drawText(g, "}", this.x + (this.width - this.game.measureWidth("}", this.font) >> 1), this.baseY + this.visibleLines * this.rowSpan - this.spacing, 0, this.style, 0, 0);
          }
          // Rows are drawn pixelOffset higher than their slots. A positive offset skips row 0,
          // which would rise above baseY; a negative one skips the last row.
          firstRow = this.pixelOffset > 0 ? 1 : 0;
          endRow = this.pixelOffset < 0 ? this.visibleLines - 1 : this.visibleLines;
          for (int i = firstRow; i < endRow; i++) {
            int index = this.topLine + i;
            this.game.drawText(g, this.lines[index], this.lineX[index], this.baseY + i * this.rowSpan - this.pixelOffset, this.font, this.style, 0, 0);
          }
          break;
        case 1:
          firstRow = this.pixelOffset > 0 ? 1 : 0;
          endRow = this.pixelOffset < 0 ? this.visibleLines - 1 : this.visibleLines;
          for (int i = firstRow; i < endRow; i++) {
            int index = this.topLine + i;
            this.game.drawText(g, this.lines[index], this.lineX[index], this.baseY + i * this.rowSpan - this.pixelOffset, this.font, this.style, 0, 0);
          }
          break;
        case 2:
          // Only visibleLines minus extraRows rows are drawn, starting extraRows lines further on.
          // They are shifted down by padding and, while going back, by extraRows full rows.
          for (int i = 0; i < this.visibleLines - this.extraRows; i++) {
            int index = this.topLine + this.extraRows + i;
            this.game.drawText(g, this.lines[index], this.lineX[index], this.baseY + i * this.rowSpan - this.pixelOffset + (!this.forward ? this.extraRows * this.rowSpan : 0) + this.padding, this.font, this.style, 0, 0);
          }
          break;
      }
    }
  }
}
