package app.jallano;

import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.Headless;

import app.lib.sms.core.SmsSender;
import game.GameMIDlet;
import game.GameScreen;

/**
 * Runs the real game.GameMIDlet in MicroEmulator's headless mode and plays it through the phone's
 * keys, as a player does. The emulator is started once per test run; each Phone starts the MIDlet
 * anew in it, with the record stores kept or wiped.
 */
final class Phone
{
  /**
   * Arrows, fire and the soft keys have negative codes; digit keys are their character codes.
   */
  static final int UP = -1;
  static final int DOWN = -2;
  static final int LEFT = -3;
  static final int RIGHT = -4;
  static final int FIRE = -5;
  static final int SOFT_LEFT = -6;
  static final int SOFT_RIGHT = -7;
  static final int KEY0 = '0';
  static final int KEY1 = '1';
  static final int KEY3 = '3';
  static final int KEY9 = '9';
  /**
   * Milliseconds a frame is taken to last: frames(n) sleeps n * 60 and is not synced to the game's
   * own frames.
   */
  static final int FRAME = 60;
  /**
   * Headless.main may run only once per JVM; later starts reuse the running emulator.
   */
  private static boolean emulatorStarted;
  final GameScreen screen;
  final BattleScreen core;
  
  private Phone(GameScreen screen) throws Exception
  {
    this.screen = screen;
    // The game's state lives in GameScreen's private field core, which is read by reflection.
    Field field = GameScreen.class.getDeclaredField("core");
    field.setAccessible(true);
    this.core = ((BattleScreen)field.get(screen));
  }
  
  /**
   * Starts the MIDlet with empty record stores.
   */
  static Phone fresh() throws Exception
  {
    return start(true);
  }
  
  /**
   * Starts the MIDlet again over the record stores that the last run left.
   */
  static Phone restart() throws Exception
  {
    return start(false);
  }
  
  private static synchronized Phone start(boolean wipe) throws Exception
  {
    // Reset before every start, so no test inherits a paid answer.
    SmsSender.paid = false;
    boolean running = emulatorStarted;
    emulatorStarted = true;
    if (!running)
    {
      // With --rms memory the record stores last only as long as the JVM. That is why a wipe
      // deletes them and a restart finds them.
      Headless.main(new String[] { "--usesystemclassloader", "--rms", "memory", "game.GameMIDlet" });
    }
    else if (wipe)
    {
      // listRecordStores returns null when there are none.
      String[] stores = RecordStore.listRecordStores();
      for (int i = 0; (stores != null) && (i < stores.length); i++)
        RecordStore.deleteRecordStore(stores[i]);
    }
    // The emulator's launcher follows an ended game, and a start that races its startApp is lost:
    // it is made again.
    for (int tries = 0; tries < 3; tries++)
    {
      // The first pass after Headless.main skips initMIDlet, because that launch already started
      // the game.
      if (running)
        ((Common)MIDletBridge.getMicroEmulator()).initMIDlet(true);
      running = true;
      // Each try waits 5 s, so a failed start takes up to three tries before it fails.
      long end = System.currentTimeMillis() + 5000L;
      while (System.currentTimeMillis() < end)
      {
        MIDlet midlet = MIDletBridge.getCurrentMIDlet();
        // Both the MIDlet and its GameScreen must be current; the GameScreen being shown is what
        // the Phone is built on.
        if ((midlet instanceof GameMIDlet) && (Display.getDisplay(midlet).getCurrent() instanceof GameScreen))
          return new Phone((GameScreen)Display.getDisplay(midlet).getCurrent());
        Thread.sleep(20);
      }
    }
    throw new AssertionError("the MIDlet did not show its GameScreen");
  }
  
  /**
   * Ends the game as its exit does and waits until the MIDlet is gone.
   */
  void stop() throws Exception
  {
    this.screen.stopGame();
    waitFor("the MIDlet to end", new Condition()
    {
      public boolean holds()
      {
        return !(MIDletBridge.getCurrentMIDlet() instanceof GameMIDlet);
      }
    });
  }
  
  /**
   * Presses a key for two frames and lets two more frames run after its release.
   */
  void press(int key) throws Exception
  {
    // A press is about 4 frames, 240 ms: two frames down and two after the release.
    hold(key, 2);
    frames(2);
  }
  
  void hold(int key, int frames) throws Exception
  {
    this.screen.keyPressed(key);
    frames(frames);
    // The game takes a key on a frame that runs while it is down; on a loaded machine that frame
    // may come late, so the release waits for it (a running curtain or the end ignores the key).
    long end = System.currentTimeMillis() + 2000L;
    while ((this.core.keyFresh) && (this.core.transition <= 0) && (!this.screen.stopRequested) && (System.currentTimeMillis() < end))
      Thread.sleep(5);
    this.screen.keyReleased(key);
  }
  
  void frames(int count) throws Exception
  {
    Thread.sleep(count * FRAME);
  }
  
  interface Condition
  {
    boolean holds();
  }
  
  void waitFor(String what, Condition condition) throws Exception
  {
    // Every wait fails the test after 20 s.
    long end = System.currentTimeMillis() + 20000L;
    while (!condition.holds())
    {
      assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
      Thread.sleep(10);
    }
  }
  
  /**
   * Waits until the game shows the state with no transition running.
   */
  void waitState(final int state) throws Exception
  {
    waitFor("state " + state, new Condition()
    {
      public boolean holds()
      {
        // A state counts only once its transition is over, so the next key is not lost to a
        // running curtain.
        return (Phone.this.core.state == state) && (Phone.this.core.transition == 0);
      }
    });
  }
  
  /**
   * From the start: sound off, the title, the loading bar, the main menu.
   */
  void toMainMenu() throws Exception
  {
    waitState(22);
    press(SOFT_RIGHT);
    waitState(28);
    press(FIRE);
    waitState(4);
  }
  
  /**
   * A new game, in the battle of the first campaign.
   */
  static Phone firstBattle() throws Exception
  {
    Phone phone = fresh();
    phone.toMainMenu();
    phone.toCampaignSelect();
    phone.startCampaign(0);
    return phone;
  }
  
  /**
   * Main menu to the campaign select screen.
   */
  void toCampaignSelect() throws Exception
  {
    while (this.core.menuIndex != 0)
    {
      press(RIGHT);
      waitFor("the menu to scroll", new Condition()
      {
        public boolean holds()
        {
          return Phone.this.core.menuScrollDir == 0;
        }
      });
    }
    press(FIRE);
    waitState(2);
  }
  
  /**
   * Campaign select to the battle of the given campaign, through its intro and load script.
   */
  void startCampaign(int campaign) throws Exception
  {
    // The campaign must be a selectable index; the loop steps one entry a press until it is
    // reached.
    while (this.core.selectedLevel != campaign)
      press(this.core.selectedLevel < campaign ? RIGHT : LEFT);
    press(FIRE);
    waitState(3);
    // In state 3, DOWN then FIRE takes the choice that goes into battle, state 5.
    press(DOWN);
    press(FIRE);
    waitState(5);
  }
  
  /**
   * Pause menu, key 0 (the pause menu's invincibility switch), back to the battle.
   */
  void invincible() throws Exception
  {
    press(SOFT_RIGHT);
    waitState(10);
    press(KEY0);
    press(SOFT_RIGHT);
    waitState(5);
  }
  
  /**
   * Walks the hero until he stands within a few pixels of x, y.
   */
  void walkTo(final int x, final int y) throws Exception
  {
    // X is matched first, within 3 px, then y within 2 px. After 20 legs the method returns even
    // if the hero is not there.
    for (int tries = 0; tries < 20; tries++)
    {
      closePopup();
      final Sprite hero = this.core.hero;
      if (Math.abs(hero.posX - x) > 3)
        walk(hero.posX < x ? RIGHT : LEFT, new Condition()
        {
          public boolean holds()
          {
            return Math.abs(hero.posX - x) <= 3;
          }
        });
      else if (Math.abs(hero.posY - y) > 2)
        walk(hero.posY < y ? DOWN : UP, new Condition()
        {
          public boolean holds()
          {
            return Math.abs(hero.posY - y) <= 2;
          }
        });
      else
        return;
    }
  }
  
  private void walk(int key, Condition there) throws Exception
  {
    this.screen.keyPressed(key);
    long end = System.currentTimeMillis() + 3000L;
    // The walk stops at the target, after 3 s, or when the battle leaves state 5. The frames after
    // the release let the hero come to rest.
    while ((!there.holds()) && (System.currentTimeMillis() < end) && (this.core.state == 5))
      Thread.sleep(5);
    this.screen.keyReleased(key);
    frames(3);
  }
  
  /**
   * Fights until every enemy of the room is down and the exits are open, or the battle ends: faces
   * the nearest enemy, steps toward it while it is out of reach, and attacks when it is in reach.
   */
  void clearRoom() throws Exception
  {
    long end = System.currentTimeMillis() + 90000L;
    while ((this.core.state == 5) && (!this.core.canExit) && (!this.core.levelWon))
    {
      assertTrue("the room was not cleared in time", System.currentTimeMillis() < end);
      closePopup();
      Sprite hero = this.core.hero;
      Sprite target = null;
      for (int i = 0; (this.core.enemies != null) && (i < this.core.enemies.length); i++)
      {
        Sprite enemy = this.core.enemies[i];
        // The nearest enemy is chosen by horizontal distance alone.
        if ((enemy.active) && (enemy.hp > 0) && ((target == null) || (Math.abs(enemy.posX - hero.posX) < Math.abs(target.posX - hero.posX))))
          target = enemy;
      }
      if (target == null)
      {
        frames(2);
        continue;
      }
      int dx = target.posX - hero.posX;
      int dy = target.posY - hero.posY;
      // Steps, in order: line up within 5 px vertically; keep between 10 and 34 px horizontally;
      // face the target; attack. For example, dx = 40 steps RIGHT, dx = 5 steps LEFT (away), and
      // dx = 20 while facing 1 taps RIGHT to turn.
      if (Math.abs(dy) > 5)
        hold(dy > 0 ? DOWN : UP, 3);
      else if ((Math.abs(dx) > 34) || (Math.abs(dx) < 10))
        hold(dx > 0 == Math.abs(dx) > 34 ? RIGHT : LEFT, 3);
      else if ((dx > 0) != (hero.facing == 0))
        hold(dx > 0 ? RIGHT : LEFT, 1);
      else
        hold(FIRE, 6);
      frames(1);
    }
  }
  
  /**
   * Walks out through the given exit of the current room and waits for the next room.
   */
  void leaveRoom(int exit) throws Exception
  {
    final int room = this.core.currentRoom;
    short[] record = this.core.exits[room][exit];
    // Exit record: [2] is the direction, an index into keys; [3]-[6] are the opening's corners;
    // [7] is the target room.
    int midX = (record[3] + record[5]) / 2;
    int midY = (record[4] + record[6]) / 2;
    int[] keys = { LEFT, UP, RIGHT, DOWN };
    // Sideways exits (even directions) need the hero level with the opening. Vertical ones need
    // him under its middle and at least 12 px below its top edge.
    if (record[2] % 2 == 0)
      walkTo(this.core.hero.posX, midY);
    else
      walkTo(midX, Math.max(this.core.hero.posY, record[4] + 12));
    // The move in y can shift x, so x is matched again.
    if (record[2] % 2 == 1)
      walkTo(midX, this.core.hero.posY);
    Condition moved = new Condition()
    {
      public boolean holds()
      {
        return Phone.this.core.currentRoom != room;
      }
    };
    for (int tries = 0; !moved.holds(); tries++)
    {
      assertTrue("the hero did not get out of room " + room, tries < 10);
      closePopup();
      walk(keys[record[2]], moved);
    }
    waitFor("the scroll into the next room", new Condition()
    {
      public boolean holds()
      {
        // Scene mode 0 means the scroll into the new room is over.
        return Phone.this.core.sceneMode == 0;
      }
    });
  }
  
  /**
   * A popup (item found, rage full) holds the battle until key 0 closes it.
   */
  void closePopup() throws Exception
  {
    // A popup is up whenever popupMessage is not negative.
    if (this.core.popupMessage >= 0)
      press(KEY0);
  }
  
  /**
   * Fights through the campaign room by room, always by the exit to a later room, until the boss
   * falls, then waits for the review.
   */
  void winCampaign() throws Exception
  {
    while (!this.core.levelWon)
    {
      clearRoom();
      if (this.core.levelWon)
        break;
      short[][] roomExits = this.core.exits[this.core.currentRoom];
      int forward = 0;
      for (int i = 0; i < roomExits.length; i++)
      {
        // The forward exit is the one with the highest target room index.
        if (roomExits[i][7] > roomExits[forward][7])
          forward = i;
      }
      leaveRoom(forward);
    }
    // State 20 is the review.
    waitThroughPopups(20);
  }
  
  /**
   * Waits for the state as waitState does, closing on the way the popups (item found, rage full)
   * that hold the battle.
   */
  void waitThroughPopups(final int state) throws Exception
  {
    waitFor("state " + state, new Condition()
    {
      public boolean holds()
      {
        try
        {
          closePopup();
        }
        catch (Exception e)
        {
          // holds() cannot throw checked exceptions, so they are wrapped.
          throw new RuntimeException(e);
        }
        return (Phone.this.core.state == state) && (Phone.this.core.transition == 0);
      }
    });
  }
  
  /**
   * The images the display holds in one of its tables, or null while the table is not loaded.
   */
  Object[] images(int table) throws Exception
  {
    return images(this.screen, table);
  }
  
  static Object[] images(GameScreen screen, int table) throws Exception
  {
    Field field = GameScreen.class.getDeclaredField("images");
    field.setAccessible(true);
    // Each entry is an image table; an entry stays null until its table is loaded.
    return ((Object[][])field.get(screen))[table];
  }
  
  /**
   * Waits until a frame has just run; the game thread then sleeps and the emulator has painted.
   */
  void afterFrame() throws Exception
  {
    // counters[1] changes once a frame, so a change marks a frame that has just run.
    final int frame = this.core.counters[1];
    waitFor("the next frame", new Condition()
    {
      public boolean holds()
      {
        return Phone.this.core.counters[1] != frame;
      }
    });
    Thread.sleep(15);
  }
  
  /**
   * Draws the current screen once, just after a frame, into a Recorder.
   */
  Recorder paint() throws Exception
  {
    afterFrame();
    Recorder recorder = new Recorder();
    // The test thread paints into the Recorder, which sees the same calls the screen would draw.
    this.screen.paint(recorder);
    return recorder;
  }
  
  /**
   * The text that the current screen draws.
   */
  String text() throws Exception
  {
    return paint().text.toString();
  }
  
  /**
   * A Graphics that keeps what is drawn, a line a call: "fill color x,y,width,height",
   * "region transform x,y" and "text x string"; and all the text in one piece.
   */
  static final class Recorder extends Graphics
  {
    final List calls = new ArrayList();
    final StringBuffer text = new StringBuffer();
    private int color;
    
    /**
     * Only fills, regions and strings are recorded; every other drawing call is ignored.
     */
    public void setClip(int x, int y, int width, int height) {}
    
    public void setColor(int color)
    {
      this.color = color;
    }
    
    public void setColor(int red, int green, int blue) {}
    
    public void fillRect(int x, int y, int width, int height)
    {
      this.calls.add("fill " + this.color + " " + x + "," + y + "," + width + "," + height);
    }
    
    public void drawRect(int x, int y, int width, int height) {}
    
    public void drawImage(Image image, int x, int y, int anchor) {}
    
    public void drawRegion(Image image, int srcX, int srcY, int width, int height, int transform, int x, int y, int anchor)
    {
      this.calls.add("region " + transform + " " + x + "," + y);
    }
    
    public void drawString(String str, int x, int y, int anchor)
    {
      this.calls.add("text " + x + " " + str);
      this.text.append(str);
    }
  }
  
  /**
   * Starts the game on the record stores that an earlier run left: it runs once so that the game
   * writes its stores, they take this save and purchase record (null keeps the game's own), and
   * the game starts again over them.
   */
  static Phone earlierRun(int[] save, byte[] purchase) throws Exception
  {
    Phone phone = fresh();
    // State 22 means the game has created its record stores, which setRecord needs, since it opens
    // them without creating them.
    phone.waitState(22);
    phone.stop();
    if (save != null)
    {
      ByteArrayOutputStream bytes = new ByteArrayOutputStream();
      DataOutputStream out = new DataOutputStream(bytes);
      for (int i = 0; i < save.length; i++)
        out.writeInt(save[i]);
      // 84 ints are written as 336 big-endian bytes, the layout that saved() reads back.
      setRecord("mj3znn", bytes.toByteArray());
    }
    if (purchase != null)
      setRecord("jallano3sms", purchase);
    return restart();
  }
  
  /**
   * A save with no best rank, this progress[0] and the default progress[1].
   */
  static int[] saveOf(int[] progress)
  {
    // 84 = 66 best ranks + 9 entries of progress[0] + 9 of progress[1].
    int[] save = new int[84];
    // Exactly 9 entries are copied, so the argument needs at least 9.
    System.arraycopy(progress, 0, save, 66, 9);
    // Indexes 76-78 are progress[1][1..3], set to 1; the rest of progress[1] stays 0.
    save[76] = 1;
    save[77] = 1;
    save[78] = 1;
    return save;
  }
  
  /**
   * A purchase record with nothing bought, or only the full unlock.
   */
  static byte[] purchaseRecord(boolean fullUnlock)
  {
    byte[] record = new byte[25];
    record[0] = (byte)(fullUnlock ? 1 : 0);
    // 29 is the default cap that LevelCapTest expects in purchaseRecord[5].
    record[5] = 29;
    return record;
  }
  
  /**
   * The save ("mj3znn") as ints: 66 best ranks, then progress[0] from 66 and progress[1] from 75.
   */
  static int[] saved() throws Exception
  {
    DataInputStream in = new DataInputStream(new ByteArrayInputStream(record("mj3znn")));
    int[] save = new int[84];
    for (int i = 0; i < save.length; i++)
      save[i] = in.readInt();
    return save;
  }
  
  static byte[] record(String name) throws Exception
  {
    RecordStore store = RecordStore.openRecordStore(name, false);
    // Each store keeps its data in record 1, its first record.
    byte[] data = store.getRecord(1);
    store.closeRecordStore();
    return data;
  }
  
  static void setRecord(String name, byte[] data) throws Exception
  {
    // The store is opened without creating it, so it must already exist, written by an earlier
    // run.
    RecordStore store = RecordStore.openRecordStore(name, false);
    store.setRecord(1, data, 0, data.length);
    store.closeRecordStore();
  }
}
