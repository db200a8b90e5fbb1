/*
 * Links the MIDlet lifecycle to one GameScreen2: startApp starts or resumes it, and destroyApp
 * releases the active tune and clears its loop thread.
 */
import javax.microedition.midlet.MIDlet;

public class start extends MIDlet {
  private GameScreen2 game = new GameScreen2();

  public start() {
    game.attach(this);
  }

  public void startApp() {
    if (!game.started) {
      if (game.exitRequested) {
        notifyDestroyed();
        return;
      }
      game.startOrResume(true);
    } else {
      game.startOrResume(false);
    }
  }

  public void pauseApp() {
  }

  public void destroyApp(boolean unconditional) {
    if (game.activeMidi != null) {
      game.activeMidi.release();
    }
    game.loopThread = null;
  }
}
