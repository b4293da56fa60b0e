package app.jallano;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

import org.microemu.MIDletBridge;

/**
 * Leaves the record stores as an earlier run of the game would have left them: the save
 * ("mj3znn", 66 best-rank ints then the progress ints) and the purchase record ("jallano3sms").
 */
final class EarlierRun
{
  private EarlierRun() {}
  
  /**
   * Starts the game once so that it writes its stores, sets the hero's experience and level, the
   * campaigns reached and the full unlock, and starts the game again over them.
   */
  static Phone prepare(int exp, int level, int reached, boolean fullUnlock) throws Exception
  {
    Phone phone = Phone.fresh();
    phone.waitState(22);
    phone.stop();
    // The emulator's launcher follows the game; a start racing its startApp is lost.
    phone.waitFor("the launcher", new Phone.Condition()
    {
      public boolean holds()
      {
        MIDlet midlet = MIDletBridge.getCurrentMIDlet();
        return (midlet != null) && (Display.getDisplay(midlet).getCurrent() != null);
      }
    });
    int[] save = saved();
    save[66] = exp;
    save[67] = level;
    save[68] = reached;
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    DataOutputStream out = new DataOutputStream(bytes);
    for (int i = 0; i < save.length; i++)
      out.writeInt(save[i]);
    write("mj3znn", bytes.toByteArray());
    RecordStore store = RecordStore.openRecordStore("jallano3sms", false);
    byte[] purchases = store.getRecord(1);
    store.closeRecordStore();
    purchases[0] = (byte)(fullUnlock ? 1 : 0);
    write("jallano3sms", purchases);
    return Phone.restart();
  }
  
  /**
   * The ints of the saved game: best ranks from 0, progress[0] from 66.
   */
  static int[] saved() throws Exception
  {
    RecordStore store = RecordStore.openRecordStore("mj3znn", false);
    DataInputStream in = new DataInputStream(new ByteArrayInputStream(store.getRecord(1)));
    store.closeRecordStore();
    int[] save = new int[84];
    for (int i = 0; i < save.length; i++)
      save[i] = in.readInt();
    return save;
  }
  
  private static void write(String name, byte[] record) throws Exception
  {
    RecordStore store = RecordStore.openRecordStore(name, false);
    store.setRecord(1, record, 0, record.length);
    store.closeRecordStore();
  }
}
