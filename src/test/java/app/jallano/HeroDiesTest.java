package app.jallano;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;

import app.lib.sms.core.SmsSender;

/**
 * The hero dies: progress saved, the revive offer, unpaid back to the campaign select; and
 * the paid revive (item 2) that brings him back with full HP and two more levels. The hero dies
 * in campaign 7, where an earlier run that paid the full unlock left him at level 1.
 */
public class HeroDiesTest
{
  private Phone phone;
  
  @After
  public void stop() throws Exception
  {
    this.phone.stop();
  }
  
  private BattleScreen battle() throws Exception
  {
    this.phone = Phone.earlierRun(Phone.saveOf(new int[] { 0, 1, 7, 0, 1, 0, 0, 0, 0 }), Phone.purchaseRecord(true));
    this.phone.toMainMenu();
    this.phone.toCampaignSelect();
    this.phone.startCampaign(6);
    return this.phone.core;
  }
  
  @Test
  public void deathSavesOffersReviveAndUnpaidReturnsToCampaignSelect() throws Exception
  {
    final BattleScreen core = battle();
    // Experience from one kill, made while invincible, is progress that only the save at death
    // keeps. Then invincibility goes off again.
    this.phone.invincible();
    this.phone.screen.keyPressed(Phone.FIRE);
    this.phone.waitFor("a kill", new Phone.Condition()
    {
      public boolean holds()
      {
        return core.progress[0][0] > 0;
      }
    });
    this.phone.screen.keyReleased(Phone.FIRE);
    this.phone.closePopup();
    this.phone.invincible();
    this.phone.waitThroughPopups(19);
    // Screen 14 is the revive offer, shown in purchase state 19.
    assertEquals(14, core.purchaseScreen);
    assertTrue(core.hero.hp <= 0);
    // Save entry 66 holds experience, written at death.
    assertEquals(core.progress[0][0], Phone.saved()[66]);
    this.phone.press(Phone.SOFT_RIGHT);
    this.phone.waitState(2);
  }
  
  @Test
  public void paidReviveRestoresFullHpAndTwoLevels() throws Exception
  {
    final BattleScreen core = battle();
    Sprite hero = core.hero;
    int maxHp = hero.maxHp;
    this.phone.waitThroughPopups(19);
    // Fire picks the paid revive, purchase screen 2.
    this.phone.press(Phone.FIRE);
    assertEquals(2, core.purchaseScreen);
    // Makes the SMS step answer as paid.
    SmsSender.paid = true;
    this.phone.press(Phone.SOFT_LEFT);
    this.phone.waitFor("the paid answer", new Phone.Condition()
    {
      public boolean holds()
      {
        return core.purchaseStatus == 3;
      }
    });
    // Level 1 plus two is 3, and two levels at 200 each add 400 max hp.
    assertEquals(3, core.progress[0][1]);
    assertEquals(maxHp + 400, hero.maxHp);
    assertEquals(hero.maxHp, hero.hp);
    assertFalse(core.heroDead);
    this.phone.press(Phone.SOFT_RIGHT);
    this.phone.waitState(5);
    // Ten frames back in battle, the hero is still alive and active.
    this.phone.frames(10);
    assertTrue(hero.hp > 0);
    assertTrue(hero.active);
  }
}
