/*
 * Saves and restores the canvas's level number, mode, layout and played-level table as one record
 * in a record store. saveProgress writes three ints and then each row of levelPlayed as raw bytes,
 * and loadProgress reads them back in the same order into the canvas fields. Both methods open the
 * same named store and close it through close, whether or not an exception was thrown. Rows carry
 * no length, so the saved rows must match the sizes of the canvas's rows on load.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.rms.RecordStore;

// 存档：关卡、模式、地图和已玩过的关卡，存在一条记录里
public class LevelLoader {

  private static final String STORE_NAME = "candy";

  private GameCanvas canvas;

  public LevelLoader(GameCanvas canvas) {
    this.canvas = canvas;
  }

  public void saveProgress() {
    RecordStore store = null;
    try {
      ByteArrayOutputStream bytes = new ByteArrayOutputStream();
      DataOutputStream out = new DataOutputStream(bytes);
      out.writeInt(canvas.levelNumber);
      out.writeInt(canvas.gameMode);
      out.writeInt(canvas.layoutType);
      // No length prefix is written, so a 4 by 5 table adds exactly 20 bytes after the 12 bytes of
      // the three ints.
      for (int i = 0; i < canvas.levelPlayed.length; ++i) {
        out.write(canvas.levelPlayed[i]);
      }
      byte[] data = bytes.toByteArray();
      store = RecordStore.openRecordStore(STORE_NAME, true);
      // The store only ever holds this one record: the first save adds it as record 1, and later
      // saves overwrite record 1.
      if (store.getNumRecords() == 0) {
        store.addRecord(data, 0, data.length);
      } else {
        store.setRecord(1, data, 0, data.length);
      }
    } catch (Exception ex) {
      ex.printStackTrace();
    } finally {
      close(store);
    }
  }

  public void loadProgress() {
    RecordStore store = null;
    try {
      // With create set to false a missing store throws, and the catch below leaves the canvas as
      // it was.
      store = RecordStore.openRecordStore(STORE_NAME, false);
      if (store.getNumRecords() == 0) return;
      DataInputStream in = new DataInputStream(new ByteArrayInputStream(store.getRecord(1)));
      canvas.levelNumber = in.readInt();
      canvas.gameMode = in.readInt();
      canvas.layoutType = in.readInt();
      for (int i = 0; i < canvas.levelPlayed.length; ++i) {
        // readFully fills each existing row in place, so the row arrays themselves are kept.
        in.readFully(canvas.levelPlayed[i]);
      }
    } catch (Exception ex) {
      // 没有存档：画布保持原样
    } finally {
      close(store);
    }
  }

  /**
   * Errors from closing are swallowed, so they never replace the outcome of the save or load.
   */
  private static void close(RecordStore store) {
    if (store == null) return;
    try {
      store.closeRecordStore();
    } catch (Exception ex) {
    }
  }
}
