/*
 * Writes state through the game's own save paths, stops Phone and restarts over the same stores to
 * compare what is read back. The restart must follow stop, since the stores outlive only the
 * stopped run.
 */
package app.jallano;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.After;
import org.junit.Test;

/**
 * Progress, best ranks and the purchase record persist in RMS and are read back on the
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
  
  @Test
  public void progressSavedFromTheBattleMenuIsReadBackOnRestart() throws Exception
  {
    this.phone = Phone.firstBattle();
    int[] progress = { 345, 7, 3, 0, 4, 2, 5, 6, 0 };
    System.arraycopy(progress, 0, this.phone.core.progress[0], 0, progress.length);
    this.phone.core.bestRanks[0][1] = 4;
    this.phone.press(Phone.SOFT_LEFT);
    this.phone.waitState(9);
    // Four DOWN presses from state 9 reach menuIndex 13, whose FIRE saves and leads to state 4.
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
    // A restart that finds saved progress opens the main menu at index 0.
    assertEquals("not a first run", 0, this.phone.core.menuIndex);
  }
  
  @Test
  public void purchaseRecordIsCreatedOnFirstRunAndReadBack() throws Exception
  {
    this.phone = Phone.fresh();
    // Waiting for state 22 gives the first run time to create the record, which holds 25 bytes
    // with 29 at index 5.
    this.phone.waitState(22);
    byte[] record = Phone.record("jallano3sms");
    assertEquals(25, record.length);
    assertEquals(29, record[5]);
    // Changed bytes written back before the restart must arrive unchanged in purchaseRecord.
    record[1] = 3;
    record[5] = 59;
    record[12] = 2;
    Phone.setRecord("jallano3sms", record);
    this.phone.stop();
    this.phone = Phone.restart();
    assertArrayEquals(record, this.phone.core.purchaseRecord);
  }
}
