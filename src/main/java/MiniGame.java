/*
 * Runs one mini-game at a time for the scene: setup picks the rules for a type and tier and resets
 * every counter, then the scene calls isRunning once a frame and paint to draw it, until result
 * leaves 1 (running) for 2 (won) or 4 (lost). isRunning reads the GameScreen2 key flags directly,
 * turns key-down edges into presses through keyHeld, and ends a game on its goal, on time-out or
 * on a mistake. Treats and hazards share the objX/objY slots, which drop places above the screen
 * again.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The five mini-games of scene states 113 to 117, one frame per isRunning call. Type 1 catches
 * falling treats, 2 counts presses, 3 follows arrows, 4 stops a marker in a zone and 5 dodges
 * falling hazards. Tier 2 (above level 5) is harder.
 */
public final class MiniGame {
  /**
   * 1 while the game runs, 2 once won, 4 once lost; setup sets it back to 1 and nothing else does.
   */
  public int result;
  private final GameScreen2 game;
  private int type;
  private Image background;
  private Image itemSheet;
  private Image hazardSheet;
  private Image catSheet;
  private int catW;
  private int catH;
  private int itemSize;
  /**
   * Frames left; the games run 20 frames a second.
   */
  private int timeLeft;
  private int goal;
  private int count;
  private int playerX;
  private int speed;
  private int zoneX;
  private int zoneW;
  private int prompt;
  private int promptTime;
  private int promptLimit;
  private int[] objX = new int[3];
  private int[] objY = new int[3];
  private int objCount;
  private boolean keyHeld;
  /**
   * The arrow directions of type 3: up, right, down, left.
   */
  private static final int[] DX = { 0, 1, 0, -1 };
  private static final int[] DY = { -1, 0, 1, 0 };

  public MiniGame(GameScreen2 game) {
    this.game = game;
  }

  /**
   * How many treats type 1 asks for and how many presses type 2 asks for.
   */
  public static int rewardAmount(int type, int tier) {
    if (type == 1) {
      return tier == 1 ? 5 : 8;
    }
    return tier == 1 ? 15 : 25;
  }

  public final void setup(int type, int tier, Image splash, Image icon, Image background, Image digits, Image cat,
      Image pose, Image extra, Image itemSheet, Image hazardSheet, Image catSheet) {
    this.type = type;
    this.background = background;
    this.itemSheet = itemSheet;
    this.hazardSheet = hazardSheet;
    this.catSheet = catSheet;
    // The cat sheet is seven frames side by side and paint clips to the first one; the item sheet
    // is six cells wide, so itemSize is one cell, drawn as a square.
    this.catW = catSheet.getWidth() / 7;
    this.catH = catSheet.getHeight();
    this.itemSize = itemSheet.getWidth() / 6;
    this.result = 1;
    this.count = 0;
    this.playerX = (this.game.screenWidth - this.catW) >> 1;
    // A key still held from the dialog counts only once it is pressed again.
    this.keyHeld = true;
    // 400 frames is 20 seconds, the default; type 2 gets 10 seconds, type 3 one prompt's time per
    // arrow (6 x 40 = 240 frames at tier 1, 10 x 25 = 250 at tier 2) and type 5 lasts 15 seconds.
    this.timeLeft = 400;
    this.objCount = 0;
    if (type == 1) {
      this.goal = rewardAmount(type, tier);
      // Tier 1 drops two treats at 3 px a frame, tier 2 three at 4 px, which fills all three
      // object slots.
      this.objCount = tier + 1;
      this.speed = tier + 2;
    } else if (type == 2) {
      this.goal = rewardAmount(type, tier);
      this.timeLeft = 200;
    } else if (type == 3) {
      this.goal = tier == 1 ? 6 : 10;
      this.promptLimit = tier == 1 ? 40 : 25;
      this.timeLeft = this.goal * this.promptLimit;
      this.nextPrompt();
    } else if (type == 4) {
      // Tier 1 needs three hits in a 30 px zone with the marker at 3 px a frame; tier 2 needs four
      // hits in 18 px at 5 px a frame.
      this.goal = tier + 2;
      this.speed = tier == 1 ? 3 : 5;
      this.zoneW = tier == 1 ? 30 : 18;
      this.playerX = 20;
      this.nextZone();
    } else {
      this.timeLeft = 300;
      this.objCount = tier + 1;
      // Hazards fall at 4 px a frame at tier 1 and 6 px at tier 2.
      this.speed = tier * 2 + 2;
    }
    // Types 2, 3 and 4 leave objCount at 0, so only the falling games place objects.
    for (int i = 0; i < this.objCount; i++) {
      this.drop(i);
    }
  }

  /**
   * Places object i at a random column that keeps it on screen, above the top edge by one item
   * plus up to half the screen height, so objects enter at staggered times; on a 220-pixel screen
   * y starts between -itemSize and -itemSize - 109.
   */
  private void drop(int i) {
    this.objX[i] = this.game.nextRandom(this.game.screenWidth - this.itemSize);
    this.objY[i] = -this.itemSize - this.game.nextRandom(this.game.screenHeight >> 1);
  }

  private void nextPrompt() {
    this.prompt = this.game.nextRandom(4);
    this.promptTime = this.promptLimit;
  }

  /**
   * Keeps the zone inside the 20-pixel margins the track is drawn with: on a 176-pixel screen with
   * a 30-pixel zone, zoneX is 20 to 125, so the zone ends by 155.
   */
  private void nextZone() {
    this.zoneX = 20 + this.game.nextRandom(this.game.screenWidth - 40 - this.zoneW);
  }

  /**
   * Moves the game on one frame; true while it runs.
   */
  public final boolean isRunning() {
    if (this.result != 1) {
      return false;
    }
    GameScreen2 g = this.game;
    boolean left = g.leftPressed || g.key4Pressed;
    boolean right = g.rightPressed || g.key6Pressed;
    boolean up = g.upPressed || g.key2Pressed;
    boolean down = g.downPressed || g.key8Pressed;
    boolean action = g.firePressed || g.selectPressed || g.key5Pressed;
    boolean any = left || right || up || down || action;
    // A press counts on the frame its key goes down.
    boolean press = any && !this.keyHeld;
    this.keyHeld = any;
    // The clock runs on every running frame, the winning one included.
    this.timeLeft--;
    if (this.type == 1 || this.type == 5) {
      if (left) {
        this.playerX -= 4;
      } else if (right) {
        this.playerX += 4;
      }
      // Clamped so the whole cat stays on screen.
      this.playerX = Math.max(0, Math.min(g.screenWidth - this.catW, this.playerX));
      int catY = this.catTop();
      for (int i = 0; i < this.objCount; i++) {
        this.objY[i] += this.speed;
        // Rectangle overlap after the move, so a catch or a hit is found on the first frame the
        // two boxes touch.
        if (this.objY[i] + this.itemSize > catY && this.objY[i] < catY + this.catH
            && this.objX[i] + this.itemSize > this.playerX && this.objX[i] < this.playerX + this.catW) {
          if (this.type == 5) {
            this.result = 4;
            return false;
          }
          this.count++;
          this.drop(i);
        } else if (this.objY[i] > g.screenHeight) {
          this.drop(i);
        }
      }
    } else if (this.type == 2) {
      if (press && action) {
        this.count++;
      }
    } else if (this.type == 3) {
      // Up wins over right, down and left when several arrows are held.
      int dir = up ? 0 : right ? 1 : down ? 2 : left ? 3 : -1;
      if (press && dir != -1) {
        if (dir != this.prompt) {
          this.result = 4;
          return false;
        }
        this.count++;
        this.nextPrompt();
      } else if (--this.promptTime <= 0) {
        this.result = 4;
        return false;
      }
    } else if (this.type == 4) {
      this.playerX += this.speed;
      // The marker bounces off the track ends at 20 and screenWidth - 20, stepping back on the
      // same frame: at 155 with speed 3 it would reach 158, past 156, so speed becomes -3 and it
      // stays at 155.
      if (this.playerX < 20 || this.playerX > g.screenWidth - 20) {
        this.speed = -this.speed;
        this.playerX += this.speed;
      }
      if (press && action) {
        // Both zone edges count as hits.
        if (this.playerX < this.zoneX || this.playerX > this.zoneX + this.zoneW) {
          this.result = 4;
          return false;
        }
        this.count++;
        this.nextZone();
      }
    }
    // The goal is checked before the clock, so reaching it on the last frame still wins; type 5
    // never raises count.
    if (this.type != 5 && this.count >= this.goal) {
      this.result = 2;
    } else if (this.timeLeft <= 0) {
      // Dodging is won by lasting; the others are lost when the time runs out.
      this.result = this.type == 5 ? 2 : 4;
    }
    return this.result == 1;
  }

  private int catTop() {
    return this.game.screenHeight - this.catH - 16;
  }

  public final void paint(Graphics g) {
    int w = this.game.screenWidth;
    int h = this.game.screenHeight;
    g.setClip(0, 0, w, h);
    // Anchor 20 is TOP | LEFT, used for every image here.
    g.drawImage(this.background, 0, 0, 20);
    int mid = h >> 1;
    if (this.type == 1 || this.type == 5) {
      Image items = this.type == 1 ? this.itemSheet : this.hazardSheet;
      for (int i = 0; i < this.objCount; i++) {
        g.setClip(this.objX[i], this.objY[i], this.itemSize, this.itemSize);
        // Treats show the item sheet's second cell by shifting the sheet one cell left under the
        // clip; hazards show the first cell.
        g.drawImage(items, this.objX[i] - (this.type == 1 ? this.itemSize : 0), this.objY[i], 20);
      }
      int catY = this.catTop();
      g.setClip(this.playerX, catY, this.catW, this.catH);
      g.drawImage(this.catSheet, this.playerX, catY, 20);
    } else if (this.type == 2) {
      g.setColor(0);
      g.fillRect(20, mid, w - 40, 10);
      g.setColor(this.game.focusColor);
      // The bar fills in proportion to presses: on a 176-pixel screen five of fifteen give 136 * 5
      // / 15 = 45 pixels.
      g.fillRect(20, mid, (w - 40) * this.count / this.goal, 10);
    } else if (this.type == 3) {
      // The arrow fades by shrinking with the time left for it.
      int r = 8 + 24 * this.promptTime / this.promptLimit;
      // The tip lies r from the centre in the prompt's direction and the base corners r to either
      // side across it; for right (prompt 1) the points are (w/2 + r, mid), (w/2, mid - r) and
      // (w/2, mid + r).
      int tipX = (w >> 1) + DX[this.prompt] * r;
      int tipY = mid + DY[this.prompt] * r;
      g.setColor(this.game.focusColor);
      g.fillTriangle(tipX, tipY, (w >> 1) + DY[this.prompt] * r, mid - DX[this.prompt] * r,
          (w >> 1) - DY[this.prompt] * r, mid + DX[this.prompt] * r);
    } else {
      g.setColor(0xFF0000);
      g.fillRect(20, mid, w - 40, 10);
      g.setColor(0x00FF00);
      g.fillRect(this.zoneX, mid, this.zoneW, 10);
      g.setColor(this.game.focusColor);
      g.fillRect(this.playerX - 1, mid - 4, 3, 18);
    }
    String progress = this.type == 5 ? "" : this.count + "/" + this.goal;
    this.game.drawText(g, progress, 4, 4, 1, 16, 0, 0);
    // Whole seconds left, rounded down: 399 frames show 19.
    String time = Integer.toString(this.timeLeft / 20);
    this.game.drawText(g, time, w - 4 - this.game.measureWidth(time, 1), 4, 1, 16, 0, 0);
  }
}
