/*
 * Holds one shared Player: play stops and releases any current one, then loads the named jar
 * resource as MIDI and loops it until stop.
 */
import javax.microedition.media.Manager;
import javax.microedition.media.Player;

// 背景音乐：循环播放 jar 里的 MIDI
public class MusicPlayer {

  // 音乐开关
  public static boolean enabled;

  private static Player player;

  public static void play(String name) {
    stop();
    try {
      player = Manager.createPlayer(MusicPlayer.class.getResourceAsStream("/" + name), "audio/midi");
      // A loop count of -1 repeats forever.
      player.setLoopCount(-1);
      player.start();
    } catch (Exception ex) {
      ex.printStackTrace();
    }
  }

  public static void stop() {
    if (player == null) return;
    try {
      player.stop();
    } catch (Exception ex) {
    }
    player.close();
    player = null;
  }
}
