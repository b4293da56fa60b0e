package app.jallano;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.rms.RecordStore;

import org.junit.After;
import org.junit.Test;

/**
 * Job 19: progress, best ranks and the purchase record persist in RMS and are read back on the
 * next start.
 */
public class SaveLoadTest
{
  private Phone phone;
  
  @After
  public void stop() throws Exception
  {
    this.phone.stop();
  }
  
  /**
   * Record 1 of "mj3znn" as ints: 66 best ranks, then 18 progress values.
   */
  static int[] readSave() throws Exception
  {
    RecordStore store = RecordStore.openRecordStore("mj3znn", false);
    DataInputStream in = new DataInputStream(new ByteArrayInputStream(store.getRecord(1)));
    store.closeRecordStore();
    int[] values = new int[84];
    for (int i = 0; i < values.length; i++)
      values[i] = in.readInt();
    return values;
  }
  
  static void writeSave(int[] ranks, int[] progress) throws Exception
  {
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    DataOutputStream out = new DataOutputStream(bytes);
    for (int i = 0; i < ranks.length; i++)
      out.writeInt(ranks[i]);
    for (int i = 0; i < progress.length; i++)
      out.writeInt(progress[i]);
    byte[] record = bytes.toByteArray();
    RecordStore store = RecordStore.openRecordStore("mj3znn", false);
    store.setRecord(1, record, 0, record.length);
    store.closeRecordStore();
  }
  
  @Test
  public void progressSavedFromTheBattleMenuIsReadBackOnRestart() throws Exception
  {
    this.phone = Phone.fresh();
    this.phone.toMainMenu();
    this.phone.toCampaignSelect();
    this.phone.startCampaign(0);
    int[] progress = { 345, 7, 3, 0, 4, 2, 5, 6, 0 };
    System.arraycopy(progress, 0, this.phone.core.progress[0], 0, progress.length);
    this.phone.core.bestRanks[0][1] = 4;
    this.phone.press(Phone.SOFT_LEFT);
    this.phone.waitState(9);
    for (int i = 0; i < 4; i++)
      this.phone.press(Phone.DOWN);
    assertEquals(13, this.phone.core.menuIndex);
    this.phone.press(Phone.FIRE);
    this.phone.waitState(4);
    this.phone.stop();
    this.phone = Phone.restart();
    this.phone.toMainMenu();
    assertArrayEquals(progress, this.phone.core.progress[0]);
    assertEquals(4, this.phone.core.bestRanks[0][1]);
    assertEquals("not a first run", 0, this.phone.core.menuIndex);
  }
  
  @Test
  public void purchaseRecordIsCreatedOnFirstRunAndReadBack() throws Exception
  {
    this.phone = Phone.fresh();
    this.phone.waitState(22);
    RecordStore store = RecordStore.openRecordStore("jallano3sms", false);
    byte[] record = store.getRecord(1);
    assertEquals(25, record.length);
    assertEquals(29, record[5]);
    record[1] = 3;
    record[5] = 59;
    record[12] = 2;
    store.setRecord(1, record, 0, record.length);
    store.closeRecordStore();
    this.phone.stop();
    this.phone = Phone.restart();
    assertArrayEquals(record, this.phone.core.purchaseRecord);
  }
}
