package app.jallano;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;

import app.lib.sms.core.SmsSender;

/**
 * The level cap of the battle and its purchase: with the default cap
 * purchaseRecord[5] = 29 the hero levels up to 30, and there a further level-up opens the forced
 * purchase screen 5; unpaid, cancel returns to the battle at level 30; paid, item 5 raises the cap
 * by 30 and adds the level.
 */
public class LevelCapTest
{
  private Phone phone;
  
  @After
  public void stop() throws Exception
  {
    this.phone.stop();
  }
  
  /**
   * Fights until a level-up past the cap opens the purchase screen.
   */
  private void levelUpPastTheCap() throws Exception
  {
    this.phone.clearRoom();
    this.phone.waitThroughPopups(19);
    assertEquals(5, this.phone.core.purchaseScreen);
    assertTrue(this.phone.core.purchaseForced);
  }
  
  @Test
  public void capStopsAtThirtyUntilBought() throws Exception
  {
    // Level 29 and experience for one level-up and all but one point of the next (4305 for level
    // 29, 4600 for 30): no kill banks enough for two screens, so enemies dying in one frame open
    // only one.
    this.phone = Phone.earlierRun(Phone.saveOf(new int[] { 4305 + 4599, 29, 1, 0, 1, 0, 0, 0, 0 }), null);
    this.phone.toMainMenu();
    this.phone.toCampaignSelect();
    this.phone.startCampaign(0);
    final BattleScreen core = this.phone.core;
    assertEquals(29, core.purchaseRecord[5]);
    int maxHp = core.hero.maxHp;
    this.phone.invincible();
    levelUpPastTheCap();
    assertEquals(30, core.progress[0][1]);
    assertEquals(4600, core.expToLevel);
    // One level-up raises the hero's max HP by 200.
    assertEquals(maxHp + 200, core.hero.maxHp);
    // The battle stands still in state 19: the next kill opens the screen again.
    core.progress[0][0] = core.expToLevel - 1;
    // Right soft on the unpaid screen cancels it: the battle resumes in state 5 with the level
    // still capped at 30.
    this.phone.press(Phone.SOFT_RIGHT);
    assertEquals(5, core.state);
    assertEquals(30, core.progress[0][1]);
    levelUpPastTheCap();
    // Every Phone start resets this flag to false, so the paid answer reaches only this test.
    SmsSender.paid = true;
    this.phone.press(Phone.SOFT_LEFT);
    this.phone.waitFor("the paid answer", new Phone.Condition()
    {
      public boolean holds()
      {
        return core.purchaseStatus == 3;
      }
    });
    // Item 5 raised the cap by 30 (29 + 30 = 59) and applied the pending level, which leaves
    // experience at 0.
    assertEquals(59, core.purchaseRecord[5]);
    assertEquals(31, core.progress[0][1]);
    assertEquals(0, core.progress[0][0]);
    // After payment, right soft returns to the battle as well.
    this.phone.press(Phone.SOFT_RIGHT);
    assertEquals(5, core.state);
  }
}
