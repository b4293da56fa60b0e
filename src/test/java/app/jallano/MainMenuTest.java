/*
 * Drives the main menu through the phone keys and checks the menu's state fields together with the
 * text it draws. Each test starts its own MIDlet, through menu() or earlierRun, and @After stops
 * it. Entries are reached by pressing RIGHT until menuIndex matches, waiting after each press
 * until menuScrollDir is 0 again. State 4 with subState 0 is the list, and each page sets its own
 * subState.
 */
package app.jallano;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;


import org.junit.After;
import org.junit.Test;
import org.microemu.MIDletBridge;

import game.GameMIDlet;

/**
 * The main menu and its pages (sound, help, about, ranking), new start and exit.
 */
public class MainMenuTest
{
  private Phone phone;
  
  @After
  public void stop() throws Exception
  {
    this.phone.stop();
  }
  
  private void menu() throws Exception
  {
    this.phone = Phone.fresh();
    this.phone.toMainMenu();
  }
  
  /**
   * Presses a key in the main menu list and waits until the scroll ends.
   */
  private void scroll(int key) throws Exception
  {
    this.phone.press(key);
    // The next key is sent only once the scroll has ended, so each press moves the selection
    // exactly one entry.
    this.phone.waitFor("the menu to scroll", new Phone.Condition()
    {
      public boolean holds()
      {
        return MainMenuTest.this.phone.core.menuScrollDir == 0;
      }
    });
  }
  
  private void open(int index) throws Exception
  {
    // The menu wraps across its seven entries (RIGHT takes 6 to 0), so the loop ends for any index
    // from 0 to 6.
    while (this.phone.core.menuIndex != index)
      scroll(Phone.RIGHT);
    this.phone.press(Phone.FIRE);
  }
  
  private void assertBackTo(int index) throws Exception
  {
    // Right soft returns to the list with the page's entry still selected.
    this.phone.press(Phone.SOFT_RIGHT);
    assertEquals(4, this.phone.core.state);
    assertEquals(0, this.phone.core.subState);
    assertEquals(index, this.phone.core.menuIndex);
  }
  
  @Test
  public void arrowsScrollTheSevenEntriesAndLeftSoftOpensTheMiddleOne() throws Exception
  {
    menu();
    assertEquals("a first run starts on new start", 6, this.phone.core.menuIndex);
    // A RIGHT from 6 wraps to 0 and a LEFT goes back to 6. UP then gives 5, so it steps like LEFT;
    // three DOWNs go 6, 0, 1, so DOWN steps like RIGHT.
    scroll(Phone.RIGHT);
    assertEquals(0, this.phone.core.menuIndex);
    scroll(Phone.LEFT);
    scroll(Phone.UP);
    assertEquals(5, this.phone.core.menuIndex);
    scroll(Phone.DOWN);
    scroll(Phone.DOWN);
    scroll(Phone.DOWN);
    assertEquals(1, this.phone.core.menuIndex);
    this.phone.press(Phone.SOFT_LEFT);
    assertEquals("ranking", 5, this.phone.core.subState);
  }
  
  @Test
  public void soundVolumeCyclesAndMusicFollowsIt() throws Exception
  {
    menu();
    open(2);
    assertEquals(1, this.phone.core.subState);
    assertTrue(this.phone.text().contains("\u5173"));
    // Starting from volume 0, RIGHT cycles 1, 2, 0 and musicEnabled holds only while the volume is
    // above 0. The LEFT below wraps 0 back to 2.
    int[] right = { 1, 2, 0 };
    for (int i = 0; i < right.length; i++)
    {
      this.phone.press(Phone.RIGHT);
      assertEquals(right[i], this.phone.core.musicVolume);
      assertEquals(right[i] > 0, this.phone.core.musicEnabled);
    }
    this.phone.press(Phone.LEFT);
    assertEquals(2, this.phone.core.musicVolume);
    assertTrue(this.phone.core.musicEnabled);
    assertTrue(this.phone.text().contains("\u5927"));
    assertBackTo(2);
  }
  
  @Test
  public void helpPagesTurnAndWrap() throws Exception
  {
    menu();
    open(3);
    int pages = GameData.helpPages.length;
    assertEquals(2, this.phone.core.subState);
    // Pages are shown one-based: page 0 draws as 1/n, and LEFT from it wraps to page n - 1, drawn
    // as n/n.
    assertTrue(this.phone.text().contains("1/" + pages));
    this.phone.press(Phone.LEFT);
    assertEquals(pages - 1, this.phone.core.helpPage);
    assertTrue(this.phone.text().contains(pages + "/" + pages));
    this.phone.press(Phone.RIGHT);
    assertEquals(0, this.phone.core.helpPage);
    this.phone.press(Phone.RIGHT);
    assertTrue(this.phone.text().contains("2/" + pages));
    assertBackTo(3);
  }
  
  @Test
  public void aboutShowsTheServiceNumberAndRightSoftReturns() throws Exception
  {
    menu();
    open(4);
    assertEquals(4, this.phone.core.subState);
    assertTrue(this.phone.text().contains("4000000000"));
    assertBackTo(4);
  }
  
  @Test
  public void rankingShowsTheBestRankOfEachCampaign() throws Exception
  {
    int[] save = Phone.saveOf(new int[] { 0, 1, 3, 0, 1, 0, 0, 0, 0 });
    // Only one of the 66 leading best-rank ints is set, at index 2.
    save[2] = 3;
    this.phone = Phone.earlierRun(save, null);
    this.phone.toMainMenu();
    open(1);
    assertEquals(5, this.phone.core.subState);
    String text = this.phone.text();
    assertTrue(text.contains("\u6fee\u9633\u4e4b\u6218\u9aa0\u9a91\u5c06\u519b"));
    // The split count is the number of times the string occurs; the -1 limit keeps trailing empty
    // parts, so an occurrence at the very end is still counted.
    assertEquals(6, text.split("\u672a\u5b8c\u6210", -1).length - 1);
    assertBackTo(1);
  }
  
  @Test
  public void newStartResetsAndSavesOrIsCancelled() throws Exception
  {
    menu();
    // A fresh menu sits on index 6, so FIRE opens the new-start confirmation (state 24). Both
    // right soft and DOWN then FIRE return to the menu without resetting anything.
    this.phone.press(Phone.FIRE);
    this.phone.waitState(24);
    this.phone.press(Phone.SOFT_RIGHT);
    this.phone.waitState(4);
    assertEquals(6, this.phone.core.menuIndex);
    this.phone.press(Phone.FIRE);
    this.phone.waitState(24);
    this.phone.press(Phone.DOWN);
    this.phone.press(Phone.FIRE);
    this.phone.waitState(4);
    this.phone.core.progress[0][0] = 77;
    this.phone.core.progress[0][2] = 4;
    this.phone.core.bestRanks[0][0] = 2;
    this.phone.press(Phone.FIRE);
    this.phone.waitState(24);
    // UP selects choice 0, the one that resets; the fields changed just before must return to
    // their defaults and be written to the save.
    this.phone.press(Phone.UP);
    assertEquals(0, this.phone.core.confirmChoice);
    this.phone.press(Phone.FIRE);
    this.phone.waitState(2);
    assertEquals(0, this.phone.core.selectedLevel);
    assertArrayEquals(this.phone.core.defaultProgress[0], this.phone.core.progress[0]);
    assertEquals(0, this.phone.core.bestRanks[0][0]);
    int[] saved = Phone.saved();
    // Save ints 0 to 65 are best ranks and progress[0] starts at 66, so 66 and 68 are
    // progress[0][0] and progress[0][2].
    assertEquals(0, saved[0]);
    assertEquals(0, saved[66]);
    assertEquals(1, saved[68]);
  }
  
  @Test
  public void exitSavesAndEndsTheMidlet() throws Exception
  {
    menu();
    // progress[0][6] lands at save index 66 + 6 = 72, which proves that exit writes the save
    // before the MIDlet ends.
    this.phone.core.progress[0][6] = 9;
    open(5);
    this.phone.waitFor("the MIDlet to end", new Phone.Condition()
    {
      public boolean holds()
      {
        return !(MIDletBridge.getCurrentMIDlet() instanceof GameMIDlet);
      }
    });
    assertEquals(9, Phone.saved()[72]);
    assertFalse(MIDletBridge.getCurrentMIDlet() instanceof GameMIDlet);
  }
}
