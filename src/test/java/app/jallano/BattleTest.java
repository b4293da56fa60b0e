package app.jallano;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import org.junit.After;
import org.junit.Test;

/**
 * The battle: walking, running, enemies that fight back, the power attack, a cleared room
 * opening its exits into the next; and the rules it rests on: a crate's rage item, the special
 * combo, soldiers respawning while the room's spawn count lasts, and the level-up.
 */
public class BattleTest
{
  private Phone phone;
  
  @After
  public void stop() throws Exception
  {
    this.phone.stop();
  }
  
  @Test
  public void heroFightsClearsTheRoomAndWalksIntoTheNext() throws Exception
  {
    this.phone = Phone.firstBattle();
    final BattleScreen core = this.phone.core;
    final Sprite hero = core.hero;
    int x = hero.posX;
    this.phone.press(Phone.RIGHT);
    assertTrue(hero.posX > x);
    // The second right press, held this time, turns the walk into the run (action 3).
    this.phone.screen.keyPressed(Phone.RIGHT);
    this.phone.waitFor("the run", new Phone.Condition()
    {
      public boolean holds()
      {
        return hero.action == 3;
      }
    });
    this.phone.screen.keyReleased(Phone.RIGHT);
    this.phone.waitFor("two blows of the soldiers", new Phone.Condition()
    {
      public boolean holds()
      {
        return core.power >= 60;
      }
    });
    assertTrue(hero.hp < hero.maxHp);
    // Only after the hero's hp has dropped, so the hurt check above still holds.
    this.phone.invincible();
    this.phone.clearRoom();
    assertTrue(core.canExit);
    assertTrue(core.progress[0][0] > 0);
    int power = core.power;
    // Key 3 is the power attack (action 13) and costs 50 power.
    this.phone.press(Phone.KEY3);
    assertEquals(13, hero.action);
    assertEquals(power - 50, core.power);
    this.phone.leaveRoom(0);
    assertEquals(1, core.currentRoom);
    // Entry 3 of node 1 of campaign 0 is its visited flag. Rooms come first among the nodes, so
    // node 1 is room 1.
    assertEquals(1, GameData.mapNodes[0][1][3]);
    assertFalse(core.canExit);
  }
  
  @Test
  public void rageCrateSpecialComboRespawnAndLevelUp() throws Exception
  {
    this.phone = Phone.firstBattle();
    final BattleScreen core = this.phone.core;
    final Sprite hero = core.hero;
    this.phone.invincible();
    this.phone.clearRoom();
    this.phone.leaveRoom(0);
    // counters 8 and 9 tally minor and major kills.
    int minor = core.counters[8];
    int major = core.counters[9];
    int maxHp = hero.maxHp;
    // The crate at 80, 50 of room 1 holds the rage item.
    for (int tries = 0; core.power < core.maxPower; tries++)
    {
      assertTrue("no rage item", tries < 5);
      this.phone.walkTo(58, 50);
      this.phone.hold(Phone.FIRE, 6);
      this.phone.frames(4);
      this.phone.walkTo(80, 50);
      this.phone.frames(2);
    }
    // counters 12 is the tally of items picked up.
    assertTrue(core.counters[12] > 0);
    // 9 is taken on the frame it goes down; a popup or a knock-down at that moment swallows it.
    for (int tries = 0; !core.specialActive; tries++)
    {
      assertTrue("no special combo", tries < 10);
      this.phone.closePopup();
      this.phone.screen.keyPressed(Phone.KEY9);
      for (int i = 0; (i < 40) && (!core.specialActive); i++)
        Thread.sleep(5);
      this.phone.screen.keyReleased(Phone.KEY9);
    }
    assertTrue(core.power < core.maxPower);
    // The combo freezes every enemy; two frames after it ends they move again.
    for (int i = 0; i < core.enemies.length; i++)
      assertTrue(core.enemies[i].frozen);
    // The steps in order, from the first (a blow taken just before may still play out); an action
    // that starts again shows by its animation tick going back. A drop picked up on the way opens
    // a popup that holds the combo until key 0 closes it.
    Vector actions = new Vector();
    int lastTick = 0;
    long end = System.currentTimeMillis() + 10000L;
    while ((core.specialActive) && (System.currentTimeMillis() < end))
    {
      Integer action = new Integer(hero.action);
      // The first entry waits for action 20. After that, an action counts again when it changes or
      // its animation tick goes back.
      if ((actions.isEmpty() ? hero.action == 20 : (!actions.lastElement().equals(action)) || (hero.animTick < lastTick)))
        actions.addElement(action);
      lastTick = hero.animTick;
      if (core.popupMessage >= 0)
        this.phone.closePopup();
      Thread.sleep(5);
    }
    // Idle shows for a frame where a step repeats or ends.
    assertEquals("[20, 15, 16, 18, 17, 19, 19, 19, 21]", actions.toString().replace(", 0", ""));
    assertEquals(core.specialCombos[0].length, hero.comboStep);
    this.phone.frames(2);
    assertFalse(core.enemies[0].frozen);
    this.phone.clearRoom();
    assertTrue(core.canExit);
    // One soldier and one respawn of the room's spawn count of 1, and the type 4 enemy.
    assertEquals(minor + 2, core.counters[8]);
    assertEquals(major + 1, core.counters[9]);
    // 80 + 20 + 20 + 50 experience passes the 105 of level 1.
    assertEquals(2, core.progress[0][1]);
    // 170 experience less the 105 of level 1 leaves 65.
    assertEquals(65, core.progress[0][0]);
    assertEquals(120, core.expToLevel);
    // Each level adds 200 to max hp.
    assertEquals(maxHp + 200, hero.maxHp);
  }
}
