/*
 * MIDlet entry point: stores itself statically so quit can end the app from any code, and shows
 * one GameCanvas, built on the first startApp and reused on later resumes.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;
import javax.microedition.midlet.MIDlet;

public class mainMIDP extends MIDlet {

  public static mainMIDP instance;

  private GameCanvas canvas;

  public mainMIDP() {
    instance = this;
  }

  protected void startApp() {
    Display display = Display.getDisplay(this);
    if (canvas == null) {
      canvas = new GameCanvas();
      // MicroEmulator 调用 showNotify 时画布尚未显示：先显示一个空表单
      display.setCurrent(new Form(""));
    }
    display.setCurrent(canvas);
  }

  protected void pauseApp() {
  }

  protected void destroyApp(boolean unconditional) {
  }

  public static void quit() {
    // Runs cleanup before telling the platform the MIDlet has ended.
    instance.destroyApp(true);
    instance.notifyDestroyed();
  }
}
