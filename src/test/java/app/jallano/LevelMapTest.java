package app.jallano;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;

/**
 * Key 1 in battle shows the campaign's level map with the visited room marked; the arrows
 * scroll it within its bounds and right soft returns to the battle.
 */
public class LevelMapTest
{
  private Phone phone;
  
  @After
  public void stop() throws Exception
  {
    this.phone.stop();
  }
  
  @Test
  public void mapMarksVisitedRoomsScrollsWithinBoundsAndReturns() throws Exception
  {
    this.phone = Phone.firstBattle();
    BattleScreen core = this.phone.core;
    this.phone.press(Phone.KEY1);
    this.phone.waitState(27);
    // Campaign 1: rooms 0-2, then the two corridors.
    assertEquals(5, GameData.mapNodes[0].length);
    for (int i = 0; i < 5; i++)
      assertEquals("room " + i, i == 0 ? 1 : 0, GameData.mapNodes[0][i][3]);
    assertTrue(core.mapMinX < 0);
    assertTrue(core.mapMinY < 0);
    // The keys are held longer than the scroll needs, so it reaches its bound. It stops at 0 on
    // the left and top, and at the negative minimums on the right and bottom.
    this.phone.hold(Phone.LEFT, 10);
    this.phone.hold(Phone.UP, 12);
    assertEquals(0, core.mapScrollX);
    assertEquals(0, core.mapScrollY);
    this.phone.hold(Phone.RIGHT, 12);
    this.phone.hold(Phone.DOWN, 16);
    assertEquals(core.mapMinX, core.mapScrollX);
    assertEquals(core.mapMinY, core.mapScrollY);
    this.phone.press(Phone.SOFT_RIGHT);
    this.phone.waitState(5);
  }
}
