/*
 * Checks single rules of BattleScreen and GameScreen directly rather than through play. Tests set
 * core fields by hand and call private BattleScreen methods through reflection with call. For
 * drawing, they swap GameScreen's private graphics field for a Phone.Recorder and assert on the
 * recorded calls as strings. Each test gets a fresh Phone at the main menu from start, and stop
 * ends it.
 */
package app.jallano;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import game.GameScreen;

/**
 * Rules that a campaign, the review, the weapon upgrade screen and the HUD rest on.
 */
public class RulesTest
{
  private Phone phone;
  
  @Before
  public void start() throws Exception
  {
    this.phone = Phone.fresh();
    this.phone.toMainMenu();
  }
  
  @After
  public void stop() throws Exception
  {
    this.phone.stop();
  }
  
  /**
   * A room with no enemies is clear, a win left over from the banner is reset
   * at campaign start, the best combo reaches counters[10], a type 4 kill counts as a general.
   */
  @Test
  public void campaignTalliesAndWinState() throws Exception
  {
    BattleScreen core = this.phone.core;
    // Checked before any campaign starts, while enemies is still null.
    assertTrue("no enemies is clear", core.enemies == null && core.isRoomClear(0, 0));
    // Set by hand so that the later assertion shows the campaign start cleared it. The four frames
    // let the start finish.
    core.levelWon = true;
    this.phone.toCampaignSelect();
    this.phone.startCampaign(0);
    this.phone.frames(4);
    assertFalse(core.levelWon);
    assertEquals(5, core.state);
    this.phone.invincible();
    this.phone.clearRoom();
    assertTrue(core.maxCombo > 0);
    assertEquals("max combo", core.maxCombo, core.counters[10]);
    // No type 4 kill has been counted after the first room, so the count of 1 below comes from the
    // room reached through leaveRoom(0).
    assertEquals(0, core.counters[9]);
    this.phone.leaveRoom(0);
    this.phone.clearRoom();
    assertEquals("type 4 is a general", 1, core.counters[9]);
  }
  
  /**
   * On the paused battle of campaign 1: the rules called as the frame calls them.
   */
  @Test
  public void hitPickupTipAndStatusRules() throws Exception
  {
    BattleScreen core = this.phone.core;
    this.phone.toCampaignSelect();
    this.phone.startCampaign(0);
    // Tip 1 is pending and shown with popup 4, so KEY0 dismisses it and currentTip must become -1.
    core.tipsPending[1] = 1;
    core.currentTip = 1;
    core.popupMessage = 4;
    this.phone.press(Phone.KEY0);
    assertEquals("a dismissed tip 1 is cleared", -1, core.currentTip);
    this.phone.press(Phone.SOFT_RIGHT);
    this.phone.waitState(10);
    Sprite hero = core.hero;
    Sprite left = core.enemies[0];
    Sprite right = core.enemies[1];
    // The hero at 100 attacks with action 9, reaching from 70 to 130. Each enemy starts with the
    // facing opposite to the one expected afterwards, so the assertions show that the hit turned
    // them.
    place(hero, 100, 9, 70, 130);
    hero.facing = 1;
    place(left, 80, 0, 0, 0);
    left.facing = 1;
    place(right, 120, 0, 0, 0);
    right.facing = 0;
    call("checkMeleeHits", null, null);
    assertEquals("struck on the left, it turns right to the hero", 0, left.facing);
    assertEquals("struck on the right, it turns left to the hero", 1, right.facing);
    // Now the hero reaches only from 90 to 110, and both enemies stand at 100. The left one is
    // made type 4 with 10000 hp so it survives, and it must become targetEnemy 0.
    place(hero, 100, 9, 90, 110);
    place(left, 100, 0, 0, 0);
    left.type = 4;
    left.hp = 10000;
    place(right, 100, 9, 90, 110);
    call("checkMeleeHits", null, null);
    assertEquals("the HUD targets the highest type", 0, core.targetEnemy);
    // With critChance 0, a thousand calls to updateHitBoxes must never set critical, however the
    // random roll falls.
    hero.critChance = 0;
    for (int i = 0; i < 1000; i++)
    {
      place(hero, 100, 9, 70, 130);
      call("updateHitBoxes", new Class[] { Sprite.class }, new Object[] { hero });
      assertFalse("chance 0 never crits", hero.critical);
    }
    // Item kinds 3 and 4 heal 40 and 60 percent of maxHp. For example, maxHp 200 and hp 1 give 81
    // after kind 3.
    assertHeal(3, 40);
    assertHeal(4, 60);
    // The right enemy is dead and targeted. The recorder replaces graphics only after a frame, so
    // it sees just the drawUnitStatus(1) call, which must fill 0xFF0000 at screenWidth - 41, 8, 36
    // by 22.
    right.hp = 0;
    core.targetEnemy = 1;
    Phone.Recorder recorder = new Phone.Recorder();
    this.phone.afterFrame();
    Field field = GameScreen.class.getDeclaredField("graphics");
    field.setAccessible(true);
    field.set(this.phone.screen, recorder);
    core.counters[0] = 0;
    this.phone.screen.drawUnitStatus(1);
    assertTrue(recorder.calls.contains("fill 16711680 " + (this.phone.screen.screenWidth - 41) + ",8,36,22"));
  }
  
  /**
   * The frame's bottom-right corner uses both flips, and the upgrade screen shows
   * the next level's values.
   */
  @Test
  public void frameCornerAndUpgradeValues() throws Exception
  {
    this.phone.toCampaignSelect();
    Phone.Recorder recorder = this.phone.paint();
    GameScreen screen = this.phone.screen;
    // The recorder must show region 3 drawn at the screen's far corner and region 7 not drawn
    // there.
    assertTrue(recorder.calls.contains("region 3 " + screen.screenWidth + "," + screen.screenHeight));
    assertFalse(recorder.calls.contains("region 7 " + screen.screenWidth + "," + screen.screenHeight));
    this.phone.press(Phone.FIRE);
    this.phone.waitState(3);
    this.phone.press(Phone.FIRE);
    this.phone.waitState(12);
    recorder = this.phone.paint();
    // Row 1 of upgradeTable holds the values shown. All five must appear, the fourth with a
    // percent sign, and row 1's first value is one more than row 0's.
    int[][] g = this.phone.core.upgradeTable;
    for (int i = 0; i < 5; i++)
      assertTrue("next value " + g[1][i], recorder.calls.contains("text 82 " + g[1][i] + (i == 3 ? "%" : "")));
    assertEquals(g[0][0] + 1, g[1][0]);
  }
  
  /**
   * Places a sprite at x on the row y 50 with a 16 px body, the given action and attack reach.
   */
  private static void place(Sprite sprite, int x, int action, int hitLeft, int hitRight)
  {
    // Sets every field the hit checks read, so values left over from the live battle can't sway
    // the result. hitTop 40 and hitBottom 60 span the row at y 50.
    sprite.active = true;
    sprite.onScreen = true;
    sprite.posX = x;
    sprite.posY = 50;
    sprite.bodyLeft = x - 8;
    sprite.bodyRight = x + 8;
    sprite.action = action;
    sprite.frame = 0;
    sprite.frameTick = 1;
    sprite.hitLeft = hitLeft;
    sprite.hitRight = hitRight;
    sprite.hitTop = 40;
    sprite.hitBottom = 60;
  }
  
  /**
   * Empties every item slot, puts one item of the given kind on the hero at size 8 by 8, and sets
   * hp to 1. The pickup must then add maxHp * percent / 100, with integer division.
   */
  private void assertHeal(int kind, int percent) throws Exception
  {
    Sprite hero = this.phone.core.hero;
    Field field = BattleScreen.class.getDeclaredField("items");
    field.setAccessible(true);
    int[][] items = (int[][])field.get(this.phone.core);
    for (int i = 0; i < items.length; i++)
      items[i][0] = 0;
    items[0] = new int[] { kind, hero.posX, hero.posY, 8, 8, 0, 0 };
    place(hero, hero.posX, 0, 0, 0);
    hero.hp = 1;
    call("checkItemPickup", null, null);
    assertEquals("heal kind " + kind, 1 + hero.maxHp * percent / 100, hero.hp);
  }
  
  /**
   * A null types array looks up a method with no arguments, and a null args array invokes it.
   */
  private Object call(String name, Class[] types, Object[] args) throws Exception
  {
    Method method = BattleScreen.class.getDeclaredMethod(name, types);
    method.setAccessible(true);
    return method.invoke(this.phone.core, args);
  }
}
