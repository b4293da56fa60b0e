/*
 * Follows a fresh start from state 0 to the state 22 prompt, where SOFT_LEFT turns music on and
 * moves to 28. FIRE then moves to 1, and the start ends at main menu state 4 with subState 0.
 */
package app.jallano;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;

/**
 * The splash, the sound prompt, the title and the display script lead to the main menu.
 */
public class StartTest
{
  private Phone phone;
  
  @After
  public void stop() throws Exception
  {
    this.phone.stop();
  }
  
  @Test
  public void splashSoundPromptTitleAndLoadingReachTheMainMenu() throws Exception
  {
    this.phone = Phone.fresh();
    assertEquals(0, this.phone.core.state);
    this.phone.waitState(22);
    assertTrue(this.phone.text().contains("\u662f\u5426\u5f00\u542f\u58f0\u97f3"));
    this.phone.press(Phone.SOFT_LEFT);
    assertEquals(28, this.phone.core.state);
    assertTrue(this.phone.core.musicEnabled);
    this.phone.press(Phone.FIRE);
    assertEquals(1, this.phone.core.state);
    this.phone.waitState(4);
    assertEquals(0, this.phone.core.subState);
    // Image tables that the start-up script uses, each of which must be loaded once the main menu
    // is reached.
    int[] script = { 11, 12, 8, 0 };
    for (int i = 0; i < script.length; i++)
      assertNotNull("image table " + script[i], this.phone.images(script[i]));
  }
}
