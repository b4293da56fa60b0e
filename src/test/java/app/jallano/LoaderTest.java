package app.jallano;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * The loaders that every battle rests on (job: load a campaign): loadMapData, loadStageData,
 * readPackedEntry with loadSpriteData, and the display's loadImageSet, loadSceneTiles and
 * loadImageArray, on the shipped files and on a broken count or a missing file.
 */
public class LoaderTest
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
  
  @Test
  public void shippedFilesLoadAsTheGameNeedsThem() throws Exception
  {
    BattleScreen core = this.phone.core;
    int[] sheets = { 0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 11, 12 };
    for (int i = 0; i < sheets.length; i++)
    {
      call(this.phone.screen, "loadImageSet", new Class[] { int.class }, new Object[] { Integer.valueOf(sheets[i]) });
      assertLoaded("sheet " + sheets[i], this.phone.images(sheets[i]), sheets[i] == 12 ? 11 : 1);
    }
    assertLoaded("15.png", this.phone.screen.loadImageArray("/data/15.png"), 4);
    assertLoaded("17.png", this.phone.screen.loadImageArray("/data/17.png"), 1);
    int[] ids = { 0, 2, 3, 4, 5, 6, 7, 8, 9, 10 };
    for (int i = 0; i < ids.length; i++)
    {
      int id = ids[i];
      core.spriteLoaded[id] = false;
      loadSprite(id, readEntry(id == 0 ? "/data/dian.data" : "/data/npc/" + id + ".data"));
      assertTrue("sprite " + id, core.spriteLoaded[id]);
      assertTrue(GameData.spriteOffsets[id].length >= 29);
      for (int a = 0; a < GameData.spriteOffsets[id].length; a++)
      {
        for (int f = 0; f < GameData.spriteOffsets[id][a].length; f++)
        {
          int frame = GameData.spriteOffsets[id][a][f][0];
          assertTrue(frame < GameData.spriteFrames[id].length && frame < core.bodyBoxes[id].length && frame < core.attackBoxes[id].length);
        }
      }
      for (int f = 0; f < GameData.spriteFrames[id].length; f++)
      {
        for (int p = 0; p < GameData.spriteFrames[id][f].length; p++)
        {
          short[] part = GameData.spriteFrames[id][f][p];
          assertTrue("sprite " + id + " part image", part[4] < this.phone.images(part[0]).length);
        }
      }
    }
    core.loadMapData();
    for (int c = 0; c < 7; c++)
    {
      core.loadStageData(0, c);
      int rooms = GameData.roomBounds.length;
      assertTrue(rooms >= 2);
      assertTrue("map nodes of campaign " + c, GameData.roomStates[c].length >= rooms);
      assertTrue(core.minorEnemyTotal > 0 && core.majorEnemyTotal > 0);
      this.phone.screen.loadSceneTiles(0, c);
      Object[] tiles = this.phone.images(10);
      for (int r = 0; r < rooms; r++)
      {
        assertTrue(GameData.roomTiles[r].length >= 3);
        for (int l = 0; l < GameData.roomTiles[r].length; l++)
        {
          for (int t = 0; t < GameData.roomTiles[r][l].length; t++)
            assertTrue(GameData.roomTiles[r][l][t][2] < tiles.length);
        }
        assertTrue(core.exits[r].length >= 1);
        for (int e = 0; e < core.exits[r].length; e++)
          assertTrue(core.exits[r][e].length == 10 && core.exits[r][e][7] < rooms);
        short[] enemies = GameData.roomEnemies[r];
        assertEquals(1 + 6 * enemies[0], enemies.length);
        for (int e = 0; e < enemies[0]; e++)
        {
          assertTrue("campaign " + c + " loads type " + enemies[e * 6 + 3], scriptLoads(c, enemies[e * 6 + 3]));
          assertTrue(enemies[e * 6 + 6] < GameData.enemyStats.length);
        }
        for (int a = 0; a < GameData.spawnAreas[r].length; a++)
          assertTrue(GameData.spawnAreas[r][a][2] >= 1 && GameData.spawnAreas[r][a][3] >= 1);
      }
      assertTrue("boss of campaign " + c, GameData.roomEnemies[rooms - 1][0] >= 1);
    }
  }
  
  @Test
  public void brokenCountsAndMissingFilesFailAsTheCodeFails() throws Exception
  {
    BattleScreen core = this.phone.core;
    core.loadStageData(0, 0);
    assertNotNull(GameData.roomBounds);
    core.loadStageData(0, 7);
    assertNull("a missing stage file leaves no rooms", GameData.roomBounds);
    assertThrows(NullPointerException.class, "readPackedEntry", new Object[] { Integer.valueOf(0), "/data/npc/1.data" });
    byte[] positive = { 0, 0, 0, 0, 0, 1, 0, 0, 0, 0, 0, 0, 0, 0 };
    assertThrows(NegativeArraySizeException.class, "loadSpriteData", new Object[] { Integer.valueOf(2), positive });
    core.spriteLoaded[2] = false;
    byte[] shortBlob = { 0, 0, 0, 0, -1, -1, 0, 0, 0, 0, 0, 0, 0, 0 };
    loadSprite(2, shortBlob);
    assertFalse("a short blob leaves the sprite unloaded", core.spriteLoaded[2]);
    try
    {
      this.phone.screen.loadImageArray("/data/16.png");
      fail("a missing image file loaded");
    }
    catch (NullPointerException e) {}
  }
  
  private static boolean scriptLoads(int campaign, int type)
  {
    for (int i = 0; i < GameData.levelScripts[campaign].length; i++)
    {
      if (GameData.levelScripts[campaign][i] == type)
        return true;
    }
    return false;
  }
  
  private static void assertLoaded(String what, Object[] images, int least)
  {
    assertNotNull(what, images);
    assertTrue(what, images.length >= least);
    for (int i = 0; i < images.length; i++)
      assertNotNull(what + " image " + i, images[i]);
  }
  
  private byte[] readEntry(String path) throws Exception
  {
    return (byte[])call(this.phone.core, "readPackedEntry", new Class[] { int.class, String.class }, new Object[] { Integer.valueOf(0), path });
  }
  
  private void loadSprite(int id, byte[] data) throws Exception
  {
    call(this.phone.core, "loadSpriteData", new Class[] { int.class, byte[].class }, new Object[] { Integer.valueOf(id), data });
  }
  
  private void assertThrows(Class expected, String method, Object[] args) throws Exception
  {
    Class[] types = { int.class, args[1] instanceof String ? String.class : byte[].class };
    try
    {
      call(this.phone.core, method, types, args);
      fail(method + " did not throw");
    }
    catch (InvocationTargetException e)
    {
      assertEquals(expected, e.getCause().getClass());
    }
  }
  
  private static Object call(Object target, String name, Class[] types, Object[] args) throws Exception
  {
    Method method = target.getClass().getDeclaredMethod(name, types);
    method.setAccessible(true);
    return method.invoke(target, args);
  }
}
