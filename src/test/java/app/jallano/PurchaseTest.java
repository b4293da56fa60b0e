/*
 * Drives the game through its purchase screens with Phone and checks what each billing answer
 * changes, both in the core fields and in the saved stores. Each test seeds the stores with a
 * progress row and a purchase record through prepared. It then walks the menus with press and
 * waitState, and sends with send, which blocks on a Phone.Condition until the answer shows. The
 * static SmsSender.paid flag decides every answer. The unpaid test depends on it being false, and
 * the paid tests set it to true themselves.
 */
package app.jallano;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;


import org.junit.After;
import org.junit.Test;

import app.lib.sms.core.SmsSender;

/**
 * The purchase screens, the SMS sent through the billing stand-in, "send failed" unpaid,
 * and the rewards (campaign, full unlock, weapon, levels) applied and saved once paid.
 */
public class PurchaseTest
{
  /**
   * Built once. The unpaid test compares both the in-memory record and the stored "jallano3sms"
   * record against it, to prove that nothing was bought.
   */
  static final byte[] NOTHING_BOUGHT = Phone.purchaseRecord(false);
  private Phone phone;
  
  /**
   * Runs after each test, pass or fail, and stops the Phone the test assigned to phone.
   */
  @After
  public void stop() throws Exception
  {
    this.phone.stop();
  }
  
  /**
   * Starts the game over the stores an earlier run left with this progress row 0 and purchase
   * record, and goes to the main menu.
   */
  static Phone prepared(int[] progress, byte[] purchase) throws Exception
  {
    Phone phone = Phone.earlierRun(Phone.saveOf(progress), purchase);
    phone.toMainMenu();
    return phone;
  }
  
  /**
   * Progress row 0 as saved in "mj3znn".
   */
  static int[] savedProgress() throws Exception
  {
    int[] row = new int[9];
    // Phone.saved() yields an int array, and row 0 sits at offsets 66 to 74 of it, so
    // savedProgress()[5] is offset 71.
    System.arraycopy(Phone.saved(), 66, row, 0, 9);
    return row;
  }
  
  /**
   * Every purchase step goes through this check, so a wrong screen fails at once rather than
   * later, during a send.
   */
  private void screen(int key, int screen) throws Exception
  {
    this.phone.press(key);
    this.phone.waitState(19);
    assertEquals(screen, this.phone.core.purchaseScreen);
  }
  
  /**
   * Left soft on a purchase screen, then waits until the answer shows what it must.
   */
  private void send(String what, Phone.Condition answered) throws Exception
  {
    this.phone.press(Phone.SOFT_LEFT);
    this.phone.waitFor(what, answered);
  }
  
  /**
   * Checking screen 15 as well stops a status left over from an earlier send from matching. Before
   * the answer arrives, the screen is still the item screen, such as 0 or 1.
   */
  private Phone.Condition status(final int status)
  {
    return new Phone.Condition()
    {
      public boolean holds()
      {
        return (PurchaseTest.this.phone.core.purchaseScreen == 15) && (PurchaseTest.this.phone.core.purchaseStatus == status);
      }
    };
  }
  
  /**
   * The tests reach screen 16 after the first message of a two-message purchase, and the second
   * send goes from there.
   */
  private Phone.Condition nextOne()
  {
    return new Phone.Condition()
    {
      public boolean holds()
      {
        return PurchaseTest.this.phone.core.purchaseScreen == 16;
      }
    };
  }
  
  /**
   * From state 4 it first enters campaign selection. It then steps selectedLevel toward the target
   * with RIGHT or LEFT, so the target must be reachable, because the loop has no other exit.
   */
  private void toLockedCampaign(int campaign) throws Exception
  {
    if (this.phone.core.state == 4)
      this.phone.toCampaignSelect();
    while (this.phone.core.selectedLevel != campaign)
      this.phone.press(this.phone.core.selectedLevel < campaign ? Phone.RIGHT : Phone.LEFT);
    screen(Phone.FIRE, 13);
  }
  
  @Test
  public void unpaidPurchaseShowsSendFailedAndChangesNothing() throws Exception
  {
    // Campaign 1 is locked and nothing is bought, and SmsSender.paid stays false, so both sends
    // below are answered with status 2.
    this.phone = prepared(new int[] { 0, 1, 2, 0, 1, 0, 0, 0, 0 }, NOTHING_BOUGHT);
    toLockedCampaign(1);
    assertTrue(this.phone.text().contains("\u8d2d\u4e70\u5168\u5173\u8d2d\u4e70\u672c\u5173"));
    // DOWN on screen 13 picks the choice that leads to screen 1, and UP later picks the one that
    // leads to screen 0.
    this.phone.press(Phone.DOWN);
    screen(Phone.FIRE, 1);
    assertTrue(this.phone.text().contains("\u4ec51\u5143\u7acb\u5373\u6c38\u4e45\u5f00\u542f\u5f53\u524d\u6218\u5f79"));
    send("send failed", status(2));
    assertTrue(this.phone.text().contains("\u53d1\u9001\u5931\u8d25"));
    // Each SOFT_RIGHT backs out one screen, from the answer to the item screen and then to 13.
    screen(Phone.SOFT_RIGHT, 1);
    screen(Phone.SOFT_RIGHT, 13);
    this.phone.press(Phone.UP);
    screen(Phone.FIRE, 0);
    send("send failed", status(2));
    // After two failed sends, no item is pending, both copies of the record are unchanged and the
    // saved row is still the seeded one.
    assertEquals(0, this.phone.core.purchaseItem);
    assertArrayEquals(NOTHING_BOUGHT, this.phone.core.purchaseRecord);
    assertArrayEquals(NOTHING_BOUGHT, Phone.record("jallano3sms"));
    assertArrayEquals(new int[] { 0, 1, 2, 0, 1, 0, 0, 0, 0 }, savedProgress());
    screen(Phone.SOFT_RIGHT, 0);
    screen(Phone.SOFT_RIGHT, 13);
    this.phone.press(Phone.SOFT_RIGHT);
    this.phone.waitState(2);
  }
  
  @Test
  public void paidCampaignAndFullUnlockAreSavedAndOpenTheCampaigns() throws Exception
  {
    this.phone = prepared(new int[] { 0, 1, 3, 0, 1, 1, 0, 0, 0 }, NOTHING_BOUGHT);
    // Every send from here on is answered as paid.
    SmsSender.paid = true;
    final BattleScreen core = this.phone.core;
    toLockedCampaign(1);
    this.phone.press(Phone.DOWN);
    screen(Phone.FIRE, 1);
    send("campaign 2 bought", status(3));
    // Buying campaign 2 sets index 1 of the record, both in memory and in the store.
    assertEquals(1, core.purchaseRecord[1]);
    assertEquals(1, Phone.record("jallano3sms")[1]);
    // Opening state 3 and leaving it brings the game back to state 2, where toLockedCampaign can
    // step on to campaign index 2.
    this.phone.press(Phone.SOFT_RIGHT);
    this.phone.waitState(2);
    this.phone.press(Phone.FIRE);
    this.phone.waitState(3);
    this.phone.press(Phone.SOFT_RIGHT);
    this.phone.waitState(2);
    toLockedCampaign(2);
    screen(Phone.FIRE, 0);
    // The full unlock takes two messages. After the first, indices 11 and 22 are set but index 0
    // is not yet.
    send("the first of two messages", nextOne());
    assertEquals(1, core.purchaseRecord[11]);
    assertEquals(1, core.purchaseRecord[22]);
    assertEquals(0, core.purchaseRecord[0]);
    assertTrue(this.phone.text().contains("\u60a8\u5df2\u7ecf\u53d1\u4e861\u6761\u77ed\u4fe1,\u8fd8\u9700\u8981\u5728\u53d11\u6761"));
    // The second message sets index 0 and clears index 11 again. Opening the campaign afterwards
    // shows that selectedLevel 2 was kept.
    send("the full unlock", status(3));
    assertEquals(1, core.purchaseRecord[0]);
    assertEquals(0, core.purchaseRecord[11]);
    assertEquals(1, Phone.record("jallano3sms")[0]);
    this.phone.press(Phone.SOFT_RIGHT);
    this.phone.waitState(2);
    this.phone.press(Phone.FIRE);
    this.phone.waitState(3);
    assertEquals(2, core.selectedLevel);
  }
  
  @Test
  public void paidWeaponAndLevelsAreAppliedAndSaved() throws Exception
  {
    // With the record built by purchaseRecord(true), FIRE on campaign select leads straight into
    // state 3 and then into state 12.
    this.phone = prepared(new int[] { 0, 1, 1, 0, 1, 0, 0, 0, 0 }, Phone.purchaseRecord(true));
    SmsSender.paid = true;
    final BattleScreen core = this.phone.core;
    this.phone.toCampaignSelect();
    this.phone.press(Phone.FIRE);
    this.phone.waitState(3);
    this.phone.press(Phone.FIRE);
    this.phone.waitState(12);
    screen(Phone.FIRE, 12);
    screen(Phone.FIRE, 8);
    // One weapon purchase raises progress[0][5] from 0 in the seeded row to 2, both in memory and
    // at saved offset 71.
    send("weapon +1", status(3));
    assertEquals(2, core.progress[0][5]);
    assertEquals(2, savedProgress()[5]);
    this.phone.press(Phone.SOFT_RIGHT);
    this.phone.waitState(12);
    screen(Phone.FIRE, 12);
    this.phone.press(Phone.DOWN);
    screen(Phone.FIRE, 10);
    // The two-message weapon purchase marks index 21 after the first message. After the second,
    // the weapon value is 10 and the stored index 21 is 0 again.
    send("the first of two messages", nextOne());
    assertEquals(1, core.purchaseRecord[21]);
    send("weapon to 10", status(3));
    assertEquals(10, core.progress[0][5]);
    assertEquals(10, savedProgress()[5]);
    assertEquals(0, Phone.record("jallano3sms")[21]);
    this.phone.press(Phone.SOFT_RIGHT);
    this.phone.waitState(12);
    // At this point FIRE in state 12 raises popup 7 instead of a purchase screen, and closePopup
    // clears it before backing out.
    this.phone.press(Phone.FIRE);
    assertEquals(7, core.popupMessage);
    this.phone.closePopup();
    this.phone.press(Phone.SOFT_RIGHT);
    this.phone.waitState(3);
    this.phone.press(Phone.DOWN);
    this.phone.press(Phone.FIRE);
    this.phone.waitState(5);
    this.phone.press(Phone.SOFT_RIGHT);
    this.phone.waitState(10);
    this.phone.press(Phone.UP);
    screen(Phone.FIRE, 11);
    screen(Phone.FIRE, 4);
    // Two levels take progress[0][1] from 1 to 3 and refill hp to maxHp.
    send("two levels", status(3));
    assertEquals(3, core.progress[0][1]);
    assertEquals(core.hero.maxHp, core.hero.hp);
    assertEquals(3, savedProgress()[1]);
    this.phone.press(Phone.SOFT_RIGHT);
    this.phone.waitState(10);
  }
}
