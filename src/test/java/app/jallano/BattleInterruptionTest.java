/*
 * Hides the game by making another Displayable current, then shows it again, and checks the core's
 * state codes. Hiding at the sound prompt, state 22, keeps that state. Hiding in battle, state 5,
 * moves to state 31, keeps 5 in pausedState and drops the music player. Key 5 then resumes.
 */
package app.jallano;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;

import org.junit.After;
import org.junit.Test;
import org.microemu.MIDletBridge;

/**
 * The phone hides the game; the "press 5" screen, music stopped, and 5 resumes.
 */
public class BattleInterruptionTest
{
  private Phone phone;
  
  @After
  public void stop() throws Exception
  {
    this.phone.stop();
  }
  
  /**
   * Makes the given Displayable current and waits until the game screen's visibility follows.
   */
  private void show(Displayable displayable) throws Exception
  {
    Display.getDisplay(MIDletBridge.getCurrentMIDlet()).setCurrent(displayable);
    // True only when the game screen itself becomes current, so the one wait serves both hiding
    // and showing.
    final boolean shown = displayable == this.phone.screen;
    this.phone.waitFor("the screen to change", new Phone.Condition()
    {
      public boolean holds()
      {
        return BattleInterruptionTest.this.phone.screen.isShown() == shown;
      }
    });
    // Two frames let the game loop handle the visibility change before the caller asserts.
    this.phone.frames(2);
  }
  
  private void toBattleWithMusic() throws Exception
  {
    // From the sound prompt these keys lead to state 4, from which the campaign select is reached.
    this.phone.press(Phone.SOFT_LEFT);
    this.phone.press(Phone.FIRE);
    this.phone.waitState(4);
    this.phone.toCampaignSelect();
    this.phone.startCampaign(0);
    // Waits for midPlayer to be set, so a later hide has music to stop.
    this.phone.waitFor("the battle music", new Phone.Condition()
    {
      public boolean holds()
      {
        return BattleInterruptionTest.this.phone.core.midPlayer != null;
      }
    });
  }
  
  @Test
  public void hidingShowsPressFiveAndFiveResumesTheBattle() throws Exception
  {
    this.phone = Phone.fresh();
    this.phone.waitState(22);
    show(new Form("call"));
    assertEquals("the sound prompt is kept", 22, this.phone.core.state);
    show(this.phone.screen);
    toBattleWithMusic();
    show(new Form("call"));
    this.phone.waitState(31);
    assertEquals(5, this.phone.core.pausedState);
    assertNull("music stopped", this.phone.core.midPlayer);
    show(this.phone.screen);
    // A hide while already in state 31 must not overwrite pausedState with 31.
    show(new Form("call again"));
    assertEquals(31, this.phone.core.state);
    assertEquals("a second hide keeps the state to resume", 5, this.phone.core.pausedState);
    show(this.phone.screen);
    this.phone.press('5');
    this.phone.waitState(5);
    this.phone.frames(3);
    assertNotNull("music again", this.phone.core.midPlayer);
  }
}
