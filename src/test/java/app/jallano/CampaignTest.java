/*
 * Drives the menus by key presses on an emulated phone and checks BattleScreen's public fields
 * after each step: state codes, cursor indexes, popup messages and purchase screens. The helper to
 * presses a key and waits for a state, so each step is confirmed before the next one. Two tests
 * start from a prepared save with nothing bought, one from a fresh start and two from the first
 * battle.
 */
package app.jallano;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;

/**
 * Campaign select, campaign intro, weapon upgrade, the pause menu with
 * its pages and the battle system menu.
 */
public class CampaignTest
{
  private Phone phone;
  
  @After
  public void stop() throws Exception
  {
    this.phone.stop();
  }
  
  /**
   * Only for keys expected to change the state; plain press covers keys that move a cursor or
   * raise a popup.
   */
  private void to(int key, int state) throws Exception
  {
    this.phone.press(key);
    this.phone.waitState(state);
  }
  
  @Test
  public void selectShowsNotOpenPurchaseOrIntro() throws Exception
  {
    this.phone = PurchaseTest.prepared(new int[] { 0, 1, 2, 0, 1, 1, 0, 0, 0 }, PurchaseTest.NOTHING_BOUGHT);
    this.phone.toCampaignSelect();
    // Eight right presses from 0 end at 6, so the cursor stops at the last of the seven campaigns
    // rather than wrapping, which would give 1.
    for (int i = 0; i < 8; i++)
      this.phone.press(Phone.RIGHT);
    assertEquals(6, this.phone.core.selectedLevel);
    // Fire on campaign 6, not open in this save, raises popup 0 and leaves the select in state 2.
    this.phone.press(Phone.FIRE);
    assertEquals(0, this.phone.core.popupMessage);
    this.phone.closePopup();
    assertEquals(2, this.phone.core.state);
    while (this.phone.core.selectedLevel != 1)
      this.phone.press(Phone.LEFT);
    // Campaign 1 is not bought here, so fire opens the purchase dialog, state 19, on screen 13;
    // the right soft key backs out to the select.
    to(Phone.FIRE, 19);
    assertEquals(13, this.phone.core.purchaseScreen);
    to(Phone.SOFT_RIGHT, 2);
    this.phone.press(Phone.LEFT);
    // Campaign 0 needs no purchase and goes straight to its intro, state 3.
    to(Phone.FIRE, 3);
    assertEquals(0, this.phone.core.selectedLevel);
  }
  
  @Test
  public void introShowsItsTextOpensUpgradeAndStartsTheBattle() throws Exception
  {
    this.phone = Phone.fresh();
    this.phone.toMainMenu();
    this.phone.toCampaignSelect();
    to(Phone.FIRE, 3);
    assertTrue(this.phone.text().contains(GameData.levelIntros[0]));
    assertEquals(0, this.phone.core.optionIndex);
    // Option 0 opens the upgrade screen, state 12. The right soft key returns to the intro, where
    // down and fire pick the start option.
    to(Phone.FIRE, 12);
    to(Phone.SOFT_RIGHT, 3);
    this.phone.press(Phone.DOWN);
    this.phone.press(Phone.FIRE);
    // State 1 runs the campaign's load script before battle state 5 begins.
    this.phone.waitFor("the load script", new Phone.Condition()
    {
      public boolean holds()
      {
        return CampaignTest.this.phone.core.state == 1;
      }
    });
    this.phone.waitState(5);
    assertEquals(0, this.phone.core.currentLevel);
    assertEquals(0, this.phone.core.currentRoom);
    assertTrue(this.phone.core.hero.active);
  }
  
  @Test
  public void upgradeSpendsBooksAndScrollsUntilShort() throws Exception
  {
    this.phone = PurchaseTest.prepared(new int[] { 0, 1, 1, 0, 1, 1, 2, 6, 0 }, PurchaseTest.NOTHING_BOUGHT);
    BattleScreen core = this.phone.core;
    this.phone.toCampaignSelect();
    to(Phone.FIRE, 3);
    to(Phone.FIRE, 12);
    // The upgrade table's first column reads 1 in row 0 and 2 in row 1.
    assertEquals(1, core.upgradeTable[0][0]);
    assertEquals(2, core.upgradeTable[1][0]);
    // One upgrade shows popup 5, sets progress entry 5 to 2 and leaves entries 6 and 7 at 1 each.
    // Row 0 of the upgrade table becomes 2, 2000, 2000, 45, 4000.
    this.phone.press(Phone.FIRE);
    assertEquals(5, core.popupMessage);
    assertArrayEquals(new int[] { 2, 1, 1 }, new int[] { core.progress[0][5], core.progress[0][6], core.progress[0][7] });
    assertArrayEquals(new int[] { 2, 2000, 2000, 45, 4000 }, core.upgradeTable[0]);
    this.phone.closePopup();
    // With entries 6 and 7 at 1, a second fire gives popup 13 instead: entry 5 stays 2 and the
    // upgrade screen, state 12, stays open.
    this.phone.press(Phone.FIRE);
    assertEquals(13, core.popupMessage);
    assertEquals(2, core.progress[0][5]);
    assertEquals(12, core.state);
  }
  
  @Test
  public void pauseMenuOpensItsPagesAndReturns() throws Exception
  {
    this.phone = Phone.firstBattle();
    BattleScreen core = this.phone.core;
    // The pause menu, state 10, opens with its cursor on 0, and the right soft key from each of
    // its pages returns to it.
    to(Phone.SOFT_RIGHT, 10);
    assertEquals(0, core.pauseIndex);
    to(Phone.FIRE, 12);
    to(Phone.SOFT_RIGHT, 10);
    // Each return to state 10 keeps pauseIndex, so a single DOWN each time steps to entries 1, 2
    // and 3.
    this.phone.press(Phone.DOWN);
    to(Phone.FIRE, 13);
    // The status page joins level, max HP, attack, crit chance and crit damage, each after its
    // label and with no spaces.
    assertTrue(this.phone.text().contains("\u7b49\u7ea7" + core.progress[0][1] + "\u751f\u547d" + core.hero.maxHp + "\u653b\u51fb\u529b" + core.hero.attack
        + "\u91cd\u51fb\u7387" + core.hero.critChance + "%\u91cd\u51fb\u529b" + core.hero.critDamage));
    to(Phone.SOFT_RIGHT, 10);
    this.phone.press(Phone.DOWN);
    to(Phone.FIRE, 14);
    // The first battle starts with zero books and zero scrolls.
    assertTrue(this.phone.text().contains("\u5f3a\u5316\u4e4b\u4e66:0\u5f3a\u5316\u5377\u8f74:0"));
    to(Phone.SOFT_RIGHT, 10);
    this.phone.press(Phone.DOWN);
    assertEquals(3, core.pauseIndex);
    // Entry 3 raises popup 11 rather than opening a page. After it closes, the right soft key
    // leaves for battle state 5.
    this.phone.press(Phone.FIRE);
    assertEquals(11, core.popupMessage);
    this.phone.closePopup();
    to(Phone.SOFT_RIGHT, 5);
  }
  
  @Test
  public void systemMenuEntriesAndSaveToMainMenu() throws Exception
  {
    this.phone = Phone.firstBattle();
    BattleScreen core = this.phone.core;
    // The system menu, state 9, counts its cursor from 9. Fire on 9 raises popup 11, and entry 10
    // returns to battle.
    to(Phone.SOFT_LEFT, 9);
    assertEquals(9, core.menuIndex);
    this.phone.press(Phone.FIRE);
    assertEquals(11, core.popupMessage);
    this.phone.closePopup();
    this.phone.press(Phone.DOWN);
    to(Phone.FIRE, 5);
    // Reopened from battle, the cursor is back at 9, so two DOWNs reach 11, giving subState 1. The
    // right soft key back from state 4 keeps the index, so single DOWNs then reach 12 and 13.
    to(Phone.SOFT_LEFT, 9);
    this.phone.press(Phone.DOWN);
    this.phone.press(Phone.DOWN);
    to(Phone.FIRE, 4);
    assertEquals(1, core.subState);
    to(Phone.SOFT_RIGHT, 9);
    this.phone.press(Phone.DOWN);
    to(Phone.FIRE, 4);
    assertEquals(2, core.subState);
    to(Phone.SOFT_RIGHT, 9);
    this.phone.press(Phone.DOWN);
    assertEquals(13, core.menuIndex);
    // Entry 13 goes to state 4 with subState 0 and writes the save, whose entry 5 then reads 1.
    to(Phone.FIRE, 4);
    assertEquals(0, core.subState);
    assertEquals(1, PurchaseTest.savedProgress()[5]);
  }
}
