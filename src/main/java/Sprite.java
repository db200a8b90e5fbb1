/*
 * Steps through an animation sequence whose per-frame layout is read through reader, starting at
 * an offset the owner lists for the sequence's name. selectSequence fills parallel arrays with
 * each frame's delay, offset, size, flag and a data position. advance then moves the frame while
 * playing is set, and recomputes screenX and screenY from an edge-anchored base plus the frame's
 * offset, clamped to the clip bounds. selectSequence ends by calling advance, so the position is
 * ready before any playback.
 */
import javax.microedition.lcdui.Image;

public final class Sprite {
  public int frame;
  public int frameCount;
  private int startX;
  private int startY;
  private int w;
  private int h;
  private int flags;
  private int clipLeft;
  private int clipTop;
  private int clipRight;
  private int clipBottom;
  private boolean visible;
  private boolean initialized;
  private int maxFrames;
  public Image image;
  DataReader reader;
  private int sequenceId;
  public int timer;
  int[] frameStart;
  int[] frameDelay;
  private int[] offsetX;
  private int[] offsetY;
  int[] frameW;
  int[] frameH;
  int[] frameFlag;
  int frameWidth;
  int frameHeight;
  public int hotX;
  public int hotY;
  boolean forwards;
  boolean playing;
  boolean[] enabled;
  GameScreen owner;
  public int screenX;
  public int screenY;

  protected Sprite(GameScreen owner, DataReader reader, String seqName, int startX, int startY, int w, int h, int flags) {
    this.owner = owner;
    this.reader = reader;
    this.startX = startX;
    this.startY = startY;
    this.w = w;
    this.h = h;
    this.flags = flags;
    this.visible = false;
    this.initialized = false;
    this.maxFrames = 0;
    this.enabled = new boolean[64];
    for (int i = 0; i < 64; i++) {
      this.enabled[i] = true;
    }
    // At -1000 the clamps in advance only act far off screen: the left bound is -1000 and the
    // right bound is screenWidth minus w plus 1000.
    this.clipLeft = -1000;
    this.clipTop = -1000;
    this.clipRight = -1000;
    this.clipBottom = -1000;
    this.selectSequence(seqName);
  }

  private void selectSequence(String seqName) {
    int id = 0;
    // Linear search by name; if no name matches, the method returns before any frame is parsed or
    // position computed.
    while (id < this.owner.sequenceCount && seqName.compareTo(this.owner.sequenceNames[id]) != 0) {
      id++;
    }
    if (id == this.owner.sequenceCount) {
      return;
    }
    this.sequenceId = this.owner.sequenceIds[id];
    this.frame = 0;
    this.playing = false;
    this.timer = 0;
    this.reader.position = this.sequenceId;
    this.hotX = this.reader.readShort();
    this.hotY = this.reader.readShort();
    this.frameCount = this.reader.readByte();
    // Arrays are reallocated only when this sequence has more frames than any before; otherwise
    // they are reused and entries past frameCount keep old values.
    if (this.frameCount > this.maxFrames) {
      this.maxFrames = this.frameCount;
      this.frameStart = new int[this.frameCount];
      this.frameDelay = new int[this.frameCount];
      this.offsetX = new int[this.frameCount];
      this.offsetY = new int[this.frameCount];
      this.frameW = new int[this.frameCount];
      this.frameH = new int[this.frameCount];
      this.frameFlag = new int[this.frameCount];
    }
    int lastStart = 0;
    int lastFlag = 0;
    for (int i = 0; i < this.frameCount; i++) {
      this.frameDelay[i] = this.reader.readByte();
      this.offsetX[i] = this.reader.readShort();
      this.offsetY[i] = this.reader.readShort();
      this.frameW[i] = this.reader.readShort();
      this.frameH[i] = this.reader.readShort();
      this.frameFlag[i] = this.reader.readByte();
      // A flag of 255 on a later frame makes it reuse the data position and flag of the last frame
      // with a different flag; frame 0 always sets its own.
      if (i == 0 || this.frameFlag[i] != 255) {
        lastStart = this.reader.position + 2;
        lastFlag = this.frameFlag[i];
      }
      // Flags other than 0 and 255 are followed by a length and that many bytes, which are
      // skipped.
      if (this.frameFlag[i] != 255 && this.frameFlag[i] != 0) {
        short extra = this.reader.readShort();
        this.reader.skip(extra);
      }
      this.frameStart[i] = lastStart;
      this.frameFlag[i] = lastFlag;
    }
    this.advance();
  }

  public final boolean advance() {
    boolean more = true;
    if (this.playing) {
      this.timer--;
      // Frames with delay 0 are passed over. Forwards with frameCount 3, frame 0 and delays 5, 0,
      // 0: frame goes to 1, then 2, then 3, so the method returns false with frame pinned at 2.
      if (this.timer <= 0) {
        if (this.forwards) {
          this.frame++;
          if (this.frame < this.frameCount) {
            while (this.frameDelay[this.frame] == 0) {
              this.frame++;
              if (this.frame >= this.frameCount) {
                break;
              }
            }
          }
          if (this.frame >= this.frameCount) {
            more = false;
            this.frame = this.frameCount - 1;
          } else {
            this.timer = this.frameDelay[this.frame];
          }
        } else {
          this.frame--;
          // The skip loop only runs from frames above 0, so frame 0 is accepted even with delay 0.
          if (this.frame > 0) {
            while (this.frameDelay[this.frame] == 0) {
              this.frame--;
              if (this.frame < 0) {
                break;
              }
            }
          }
          if (this.frame < 0) {
            more = false;
            this.frame = 0;
          } else {
            this.timer = this.frameDelay[this.frame];
          }
        }
      }
    }
    // X anchoring
    int anchorX = this.flags & 252;
    int left = this.startX;
    int width = this.w;
    // Anchor value 8 measures startX from the right edge: screenWidth 240, startX 10 and w 50 give
    // left 180.
    if (anchorX == 8) {
      left = this.owner.screenWidth - left - width;
    }
    this.screenX = left;
    // Y anchoring
    int anchorY = this.flags & 3;
    int top = this.startY;
    int height = this.h;
    // Anchor value 2 does the same from the bottom edge with screenHeight, startY and h.
    if (anchorY == 2) {
      top = this.owner.screenHeight - top - height;
    }
    this.screenY = top;
    this.screenX += this.offsetX[this.frame];
    this.screenY += this.offsetY[this.frame];
    if (this.screenX < this.clipLeft) {
      this.screenX = this.clipLeft;
    } else {
      // With clipRight 0, screenWidth 240 and w 50 the bound is 190, which keeps the full width on
      // screen.
      int maxX = this.owner.screenWidth - this.w - this.clipRight;
      if (this.screenX > maxX) {
        this.screenX = maxX;
      }
    }
    if (this.screenY < this.clipTop) {
      this.screenY = this.clipTop;
    } else {
      int maxY = this.owner.screenHeight - this.h - this.clipBottom;
      if (this.screenY > maxY) {
        this.screenY = maxY;
      }
    }
    return more;
  }
}
