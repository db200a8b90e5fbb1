import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

/**
 * The full-screen canvas under GameScreen2: the 20-frame loop, the key flags, the resources read
 * from the jar and the saved data kept in a record store.
 */
public abstract class GameScreen extends Canvas implements Runnable {
  private static final String STORE = "catwalk";

  private MIDlet midlet;
  private final Random rand = new Random();
  private final int[] scores = new int[8];
  private final String[] names = new String[8];

  public String version;
  public boolean started;
  public boolean exitRequested;
  /**
   * The loop thread; the loop ends once this no longer names it.
   */
  public Thread loopThread;
  public MidiPlayer activeMidi;

  public int screenWidth;
  public int screenHeight;
  public int screenId;
  public boolean loading;

  /**
   * 0 first-run flag, 2 sound mode, 3 saved-run flag, 4-14 the saved run, 16-20 initials, 22-41
   * the encounter slots.
   */
  public int[] progressData = new int[42];

  public int sequenceCount;
  public String[] sequenceNames;
  public int[] sequenceIds;

  public boolean upPressed;
  public boolean downPressed;
  public boolean leftPressed;
  public boolean rightPressed;
  public boolean firePressed;
  public boolean selectPressed;
  public boolean backPressed;
  public boolean replayPressed;
  public boolean key2Pressed;
  public boolean key4Pressed;
  public boolean key5Pressed;
  public boolean key6Pressed;
  public boolean key8Pressed;

  protected GameScreen() {
    for (int i = 0; i < this.names.length; i++) {
      this.names[i] = "";
    }
    try {
      RecordStore rs = RecordStore.openRecordStore(STORE, true);
      if (rs.getNumRecords() > 0) {
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(rs.getRecord(1)));
        for (int i = 0; i < this.progressData.length; i++) {
          this.progressData[i] = in.readInt();
        }
        for (int i = 0; i < this.scores.length; i++) {
          this.scores[i] = in.readInt();
          this.names[i] = in.readUTF();
        }
      }
      rs.closeRecordStore();
    } catch (Exception ex) {}
  }

  public abstract void startGame();

  public abstract void tick();

  public abstract void paintScreen(Graphics g);

  public abstract void pause();

  public final void attach(MIDlet midlet) {
    this.midlet = midlet;
    this.version = midlet.getAppProperty("MIDlet-Version");
  }

  /**
   * True starts the game on the first start; false brings it back after the host paused it.
   */
  public final void startOrResume(boolean first) {
    if (!first) {
      Display.getDisplay(this.midlet).setCurrent(this);
      if (this.activeMidi != null) {
        this.activeMidi.resume();
      }
      return;
    }
    this.setFullScreenMode(true);
    Display.getDisplay(this.midlet).setCurrent(this);
    this.screenWidth = this.getWidth();
    this.screenHeight = this.getHeight();
    this.started = true;
    this.loopThread = new Thread(this);
    this.loopThread.start();
  }

  public void run() {
    this.startGame();
    while (this.loopThread == Thread.currentThread()) {
      long frameStart = System.currentTimeMillis();
      synchronized (this) {
        this.tick();
      }
      this.repaint();
      this.serviceRepaints();
      long wait = 50 - (System.currentTimeMillis() - frameStart);
      try {
        Thread.sleep(wait > 0 ? wait : 1);
      } catch (InterruptedException ex) {}
    }
  }

  protected void paint(Graphics g) {
    synchronized (this) {
      if (this.loading) {
        this.paintScreen(g);
      }
    }
  }

  /**
   * The host hid the canvas: the tune stops and a running level pauses.
   */
  protected void hideNotify() {
    synchronized (this) {
      if (this.activeMidi != null) {
        this.activeMidi.stop();
      }
      this.pause();
    }
  }

  /**
   * The menu's exit row.
   */
  public final void exit() {
    this.exitRequested = true;
    if (this.activeMidi != null) {
      this.activeMidi.release();
    }
    this.loopThread = null;
    this.midlet.notifyDestroyed();
  }

  protected void keyPressed(int keyCode) {
    this.setKey(keyCode, true);
  }

  protected void keyReleased(int keyCode) {
    this.setKey(keyCode, false);
  }

  private void setKey(int keyCode, boolean down) {
    switch (keyCode) {
      case -6:
        this.firePressed = down;
        return;
      case -7:
        this.backPressed = down;
        return;
      case KEY_NUM0:
        this.replayPressed = down;
        return;
      case KEY_NUM2:
        this.key2Pressed = down;
        break;
      case KEY_NUM4:
        this.key4Pressed = down;
        break;
      case KEY_NUM5:
        this.key5Pressed = down;
        break;
      case KEY_NUM6:
        this.key6Pressed = down;
        break;
      case KEY_NUM8:
        this.key8Pressed = down;
        break;
      default:
        break;
    }
    int action = 0;
    try {
      action = this.getGameAction(keyCode);
    } catch (IllegalArgumentException ex) {}
    switch (action) {
      case UP:
        this.upPressed = down;
        break;
      case DOWN:
        this.downPressed = down;
        break;
      case LEFT:
        this.leftPressed = down;
        break;
      case RIGHT:
        this.rightPressed = down;
        break;
      case FIRE:
        this.selectPressed = down;
        break;
      default:
        break;
    }
  }

  public final void releaseAll() {
    this.upPressed = false;
    this.downPressed = false;
    this.leftPressed = false;
    this.rightPressed = false;
    this.firePressed = false;
    this.selectPressed = false;
    this.backPressed = false;
    this.replayPressed = false;
    this.key2Pressed = false;
    this.key4Pressed = false;
    this.key5Pressed = false;
    this.key6Pressed = false;
    this.key8Pressed = false;
  }

  /**
   * 0 to n - 1, and 0 when n is 0 or less.
   */
  public final int nextRandom(int n) {
    return n > 0 ? this.rand.nextInt(n) : 0;
  }

  /**
   * The sine of an angle in degrees, in 1/256 units.
   */
  public static int sine(int degrees) {
    return (int) (Math.sin(Math.toRadians(degrees)) * 256);
  }

  public final Image loadImage(String name) {
    try {
      return Image.createImage("/" + name + ".png");
    } catch (Exception ex) {
      return null;
    }
  }

  /**
   * The second sheet, which shares the first one's glyph layout, or the first where it is
   * missing.
   */
  public final Image loadSheet(String name, String altName, int index, int[] colors) {
    Image sheet = this.loadImage(altName);
    return sheet != null ? sheet : this.loadImage(name);
  }

  public final DataReader openReader(String name) {
    try {
      InputStream in = this.getClass().getResourceAsStream("/" + name);
      ByteArrayOutputStream buf = new ByteArrayOutputStream();
      byte[] chunk = new byte[4096];
      int n;
      while ((n = in.read(chunk)) > 0) {
        buf.write(chunk, 0, n);
      }
      in.close();
      byte[] bytes = buf.toByteArray();
      return new DataReader(bytes, bytes.length);
    } catch (Exception ex) {
      return null;
    }
  }

  /**
   * The data file starts with its sequence table: a count byte, then each sequence's name and the
   * position of its record as a short.
   */
  public final Sprite loadSprite(String name, int x, int y, int w, int h, int flags) {
    DataReader reader = this.openReader(name);
    this.sequenceCount = reader.readByte();
    this.sequenceNames = new String[this.sequenceCount];
    this.sequenceIds = new int[this.sequenceCount];
    for (int i = 0; i < this.sequenceCount; i++) {
      this.sequenceNames[i] = reader.readString();
      this.sequenceIds[i] = reader.readShort();
    }
    return new Sprite(this, reader, name, x, y, w, h, flags);
  }

  public final MidiPlayer loadMidi(String name) {
    return new MidiPlayer(this, name);
  }

  /**
   * Puts the entry into the eight rows in score order, before any equal score, and returns its
   * row; -1 when it does not get in. A score of 0 adds nothing.
   */
  public final int addScore(int score, String name, int table) {
    for (int row = 0; row < this.scores.length; row++) {
      if (score > 0 && score >= this.scores[row]) {
        for (int i = this.scores.length - 1; i > row; i--) {
          this.scores[i] = this.scores[i - 1];
          this.names[i] = this.names[i - 1];
        }
        this.scores[row] = score;
        this.names[row] = name;
        return row;
      }
    }
    return -1;
  }

  public final int scoreAt(int row, int table) {
    return this.scores[row];
  }

  public final String nameAt(int row, int table) {
    return this.names[row];
  }

  /**
   * Writes progressData and the score table to the record store.
   */
  public final void flushSave() {
    try {
      ByteArrayOutputStream buf = new ByteArrayOutputStream();
      DataOutputStream out = new DataOutputStream(buf);
      for (int i = 0; i < this.progressData.length; i++) {
        out.writeInt(this.progressData[i]);
      }
      for (int i = 0; i < this.scores.length; i++) {
        out.writeInt(this.scores[i]);
        out.writeUTF(this.names[i]);
      }
      byte[] data = buf.toByteArray();
      RecordStore rs = RecordStore.openRecordStore(STORE, true);
      if (rs.getNumRecords() == 0) {
        rs.addRecord(data, 0, data.length);
      } else {
        rs.setRecord(1, data, 0, data.length);
      }
      rs.closeRecordStore();
    } catch (Exception ex) {}
  }
}
