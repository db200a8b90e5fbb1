/*
 * Plays a MIDI tune from bytes fetched once through the owner's openReader, and creates a new
 * Player from those bytes on every play or resume. The owner's activeMidi field names the tune now
 * sounding: play releases whatever it holds first, play and resume set it after a successful
 * start, release clears it, and stop closes the player but leaves the field set. Errors from the
 * media calls are caught and ignored.
 */
import java.io.ByteArrayInputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;

public final class MidiPlayer {
  private Player player;
  private GameScreen owner;
  private DataReader data;
  private int loops;

  protected MidiPlayer(GameScreen owner, String name) {
    this.owner = owner;
    this.data = this.owner.openReader(name);
  }

  public final void play(int n) {
    try {
      this.loops = n;
      // The active tune may be this one; release closes its player and clears activeMidi before a
      // new player replaces it.
      if (this.owner.activeMidi != null) {
        this.owner.activeMidi.release();
      }
      this.player = Manager.createPlayer(new ByteArrayInputStream(this.data.bytes, 0, this.data.length), "audio/midi");
      // Each preparation step has its own try, so one that fails does not keep start from being
      // called.
      try { this.player.realize(); } catch (Exception ex) {}
      try { this.player.setLoopCount(this.loops); } catch (Exception ex) {}
      try { this.player.prefetch(); } catch (Exception ex) {}
      try { this.player.setMediaTime(0L); } catch (Exception ex) {}
      this.player.start();
      this.owner.activeMidi = this;
    } catch (Exception ex) {}
  }

  public final void resume() {
    try {
      this.player = Manager.createPlayer(new ByteArrayInputStream(this.data.bytes, 0, this.data.length), "audio/midi");
      try { this.player.realize(); } catch (Exception ex) {}
      try { this.player.setLoopCount(this.loops); } catch (Exception ex) {}
      try { this.player.prefetch(); } catch (Exception ex) {}
      this.player.start();
      this.owner.activeMidi = this;
    } catch (Exception ex) {}
  }

  /**
   * Unlike release, stop leaves activeMidi pointing at this player. Both close the player, so its
   * audio resources are freed; a tune already stopped has none left to close.
   */
  public final void stop() {
    try {
      if (this.player != null) {
        this.player.stop();
        this.player.close();
      }
      this.player = null;
    } catch (MediaException ex) {}
  }

  public final void release() {
    try {
      if (this.player != null) {
        this.player.stop();
        this.player.close();
      }
      this.owner.activeMidi = null;
      this.player = null;
    } catch (MediaException ex) {}
  }
}
