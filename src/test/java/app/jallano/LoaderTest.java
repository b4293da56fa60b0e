/*
 * Checks the game's loaders by calling their non-public methods through reflection on a MIDlet
 * that each test starts fresh and brings to the main menu. One test walks the shipped image
 * sheets, sprite entries and the stage files of seven campaigns, and checks that every index read
 * from them falls inside the table it points into. Another feeds a missing stage, a missing entry,
 * broken counts and a missing image and pins the exact outcome of each. The third loads the same
 * data through a class loader whose resource streams return at most 32 bytes a read, and compares
 * the result with a normal load.
 */
package app.jallano;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.Arrays;

import javax.microedition.lcdui.Image;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import game.GameScreen;

/**
 * The loaders that every battle rests on: loadMapData, loadStageData,
 * readPackedEntry with loadSpriteData, and the display's loadImageSet, loadSceneTiles and
 * loadImageArray, on the shipped files, on a broken count or a missing file, and from streams that
 * deliver the files in chunks.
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
    // Table 10 is left out because loadSceneTiles fills it, as the stage loop below shows; sheet
    // 12 must hold at least 11 images, every other sheet at least one.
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
      // Clearing the flag first means the assertion after the load proves that this call set it.
      core.spriteLoaded[id] = false;
      // Sprite 0 comes from dian.data and the others from npc/<id>.data; id 1 is skipped, and the
      // second test shows that reading npc/1.data throws.
      loadSprite(id, readEntry(core, id == 0 ? "/data/dian.data" : "/data/npc/" + id + ".data"));
      assertTrue("sprite " + id, core.spriteLoaded[id]);
      assertTrue(GameData.spriteAnimations[id].length >= 29);
      for (int a = 0; a < GameData.spriteAnimations[id].length; a++)
      {
        for (int f = 0; f < GameData.spriteAnimations[id][a].length; f++)
        {
          // Element 0 of each animation step is a frame index, and it must fit the frame table and
          // both box tables of the same sprite.
          int frame = GameData.spriteAnimations[id][a][f][0];
          assertTrue(frame < GameData.spriteFrames[id].length && frame < core.bodyBoxes[id].length && frame < core.attackBoxes[id].length);
        }
      }
      for (int f = 0; f < GameData.spriteFrames[id].length; f++)
      {
        for (int p = 0; p < GameData.spriteFrames[id][f].length; p++)
        {
          short[] part = GameData.spriteFrames[id][f][p];
          // part[0] names an image table and part[4] an image in it, so the sheets loaded above
          // have to cover every part.
          assertTrue("sprite " + id + " part image", part[4] < this.phone.images(part[0]).length);
        }
      }
    }
    core.loadMapData();
    for (int c = 0; c < 7; c++)
    {
      // Each loadStageData(0, c) replaces the shared GameData room tables with campaign c's, so
      // every check in this pass reads campaign c.
      core.loadStageData(0, c);
      int rooms = GameData.roomBounds.length;
      assertTrue(rooms >= 2);
      assertTrue("map nodes of campaign " + c, GameData.mapNodes[c].length >= rooms);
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
        // A room's enemy list is a count followed by six shorts per enemy; two enemies give 1 + 12
        // = 13 shorts, with the type at e*6+3 and the stats index at e*6+6.
        assertEquals(1 + 6 * enemies[0], enemies.length);
        for (int e = 0; e < enemies[0]; e++)
        {
          assertTrue("campaign " + c + " loads type " + enemies[e * 6 + 3], scriptLoads(c, enemies[e * 6 + 3]));
          assertTrue(enemies[e * 6 + 6] < GameData.enemyStats.length);
        }
        for (int a = 0; a < GameData.spawnAreas[r].length; a++)
          assertTrue(GameData.spawnAreas[r][a][2] >= 1 && GameData.spawnAreas[r][a][3] >= 1);
      }
      // The last room of each campaign must hold at least one enemy.
      assertTrue("boss of campaign " + c, GameData.roomEnemies[rooms - 1][0] >= 1);
    }
  }
  
  @Test
  public void brokenCountsAndMissingFilesFailAsTheCodeFails() throws Exception
  {
    BattleScreen core = this.phone.core;
    core.loadStageData(0, 0);
    assertNotNull(GameData.roomBounds);
    // Campaign 7 has no stage file, and the loader answers by nulling roomBounds instead of
    // throwing.
    core.loadStageData(0, 7);
    assertNull("a missing stage file leaves no rooms", GameData.roomBounds);
    assertThrows(NullPointerException.class, "readPackedEntry", new Object[] { Integer.valueOf(0), "/data/npc/1.data" });
    // The two fourteen-byte blobs differ only in bytes 4 and 5: the first makes loadSpriteData
    // throw, and the second returns quietly with the sprite still unloaded.
    byte[] positive = { 0, 0, 0, 0, 0, 1, 0, 0, 0, 0, 0, 0, 0, 0 };
    assertThrows(NegativeArraySizeException.class, "loadSpriteData", new Object[] { Integer.valueOf(2), positive });
    core.spriteLoaded[2] = false;
    byte[] shortBlob = { 0, 0, 0, 0, -1, -1, 0, 0, 0, 0, 0, 0, 0, 0 };
    loadSprite(2, shortBlob);
    assertFalse("a short blob leaves the sprite unloaded", core.spriteLoaded[2]);
    try
    {
      // A missing image makes loadImageArray throw NullPointerException rather than return null.
      this.phone.screen.loadImageArray("/data/16.png");
      fail("a missing image file loaded");
    }
    catch (NullPointerException e) {}
  }
  
  /**
   * A resource stream may hand over fewer bytes than a read asks for, as a jar's stream does: the
   * loaders still read whole files, and load what they load from a stream that reads them at once.
   */
  @Test
  public void loadersReadWholeFilesFromStreamsThatDeliverInChunks() throws Exception
  {
    // Only classes whose names contain $Chunked are defined by this loader, so
    // Class.getResourceAsStream on them is served by the override below. Every other class comes
    // from the parent, which keeps GameScreen, BattleScreen and the GameData statics shared with
    // the running phone.
    ClassLoader chunks = new URLClassLoader(new URL[] { LoaderTest.class.getProtectionDomain().getCodeSource().getLocation() }, LoaderTest.class.getClassLoader())
    {
      protected synchronized Class loadClass(String name, boolean resolve) throws ClassNotFoundException
      {
        if (name.indexOf("$Chunked") < 0)
          return super.loadClass(name, resolve);
        // A class already defined here is reused, because defining it a second time in the same
        // loader throws a LinkageError.
        Class loaded = findLoadedClass(name);
        return loaded != null ? loaded : findClass(name);
      }
      
      public InputStream getResourceAsStream(String name)
      {
        return new FilterInputStream(super.getResourceAsStream(name))
        {
          public int read(byte[] b, int off, int len) throws IOException
          {
            // Each read is capped at 32 bytes, so a loader that assumes one read fills its buffer
            // ends up with partial data.
            return super.read(b, off, Math.min(len, 32));
          }
        };
      }
    };
    // No constructor runs, so constructor-set fields stay at their defaults; initImageTables is
    // called by hand before any image is loaded.
    GameScreen screen = (GameScreen)allocate(chunks.loadClass(ChunkedScreen.class.getName()));
    BattleScreen core = (BattleScreen)allocate(chunks.loadClass(ChunkedCore.class.getName()));
    call(screen, "initImageTables", new Class[0], new Object[0]);
    assertSameImages(this.phone.screen.loadImageArray("/data/15.png"), screen.loadImageArray("/data/15.png"));
    call(this.phone.screen, "loadImageSet", new Class[] { int.class }, new Object[] { Integer.valueOf(12) });
    call(screen, "loadImageSet", new Class[] { int.class }, new Object[] { Integer.valueOf(12) });
    assertSameImages(this.phone.images(12), Phone.images(screen, 12));
    this.phone.screen.loadSceneTiles(0, 0);
    screen.loadSceneTiles(0, 0);
    assertSameImages(this.phone.images(10), Phone.images(screen, 10));
    assertArrayEquals(readEntry(this.phone.core, "/data/dian.data"), readEntry(core, "/data/dian.data"));
    this.phone.core.loadMapData();
    // Both cores write the same GameData statics, so the first result is kept aside before the
    // chunked load.
    Object[] states = GameData.mapNodes;
    core.loadMapData();
    assertTrue(Arrays.deepEquals(states, GameData.mapNodes));
    this.phone.core.loadStageData(0, 0);
    // The exits belong to each core, while the other tables are the shared statics read after each
    // load.
    Object[] rooms = { GameData.roomBounds, GameData.roomTiles, GameData.roomEnemies, GameData.roomItems, this.phone.core.exits };
    core.loadStageData(0, 0);
    assertTrue(Arrays.deepEquals(rooms, new Object[] { GameData.roomBounds, GameData.roomTiles, GameData.roomEnemies, GameData.roomItems, core.exits }));
  }
  
  /**
   * Made without a constructor by a loader whose resource streams deliver in chunks.
   */
  static class ChunkedScreen extends GameScreen
  {
    ChunkedScreen()
    {
      super(null);
    }
  }
  
  static class ChunkedCore extends BattleScreen
  {
    ChunkedCore()
    {
      super(null, null);
    }
  }
  
  /**
   * Makes an object of the class without running a constructor, through
   * sun.misc.Unsafe.allocateInstance reached via its theUnsafe field.
   */
  private static Object allocate(Class type) throws Exception
  {
    Field field = Class.forName("sun.misc.Unsafe").getDeclaredField("theUnsafe");
    field.setAccessible(true);
    Object unsafe = field.get(null);
    return unsafe.getClass().getMethod("allocateInstance", new Class[] { Class.class }).invoke(unsafe, new Object[] { type });
  }
  
  /**
   * Images are compared by width and height only.
   */
  private static void assertSameImages(Object[] expected, Object[] images)
  {
    assertLoaded("chunked", images, expected.length);
    for (int i = 0; i < images.length; i++)
    {
      assertEquals(((Image)expected[i]).getWidth(), ((Image)images[i]).getWidth());
      assertEquals(((Image)expected[i]).getHeight(), ((Image)images[i]).getHeight());
    }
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
  
  private static byte[] readEntry(BattleScreen core, String path) throws Exception
  {
    return (byte[])call(core, "readPackedEntry", new Class[] { int.class, String.class }, new Object[] { Integer.valueOf(0), path });
  }
  
  private void loadSprite(int id, byte[] data) throws Exception
  {
    call(this.phone.core, "loadSpriteData", new Class[] { int.class, byte[].class }, new Object[] { Integer.valueOf(id), data });
  }
  
  /**
   * The parameter types are picked from the second argument: a String selects readPackedEntry's
   * (int, String) and anything else selects loadSpriteData's (int, byte[]). Reflection wraps the
   * thrown exception, so its cause class must match exactly, and a subclass fails.
   */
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
    // getDeclaredMethod does not search superclasses, so a ChunkedCore or ChunkedScreen target
    // must be looked up on the base class that declares the method.
    Method method = (target instanceof BattleScreen ? BattleScreen.class : GameScreen.class).getDeclaredMethod(name, types);
    method.setAccessible(true);
    return method.invoke(target, args);
  }
}
