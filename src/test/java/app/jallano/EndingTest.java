package app.jallano;

import static org.junit.Assert.assertEquals;

import org.junit.After;
import org.junit.Test;

/**
 * The ending: winning the seventh campaign (reached and bought by an earlier run) leads
 * from the review to the scrolling story, which 5 speeds up and 0 skips, then to the victory
 * screen, which 0 skips to the main menu.
 */
public class EndingTest
{
  private Phone phone;
  
  @After
  public void stop() throws Exception
  {
    this.phone.stop();
  }
  
  @Test
  public void seventhCampaignWonShowsStoryThenVictoryThenMenu() throws Exception
  {
    // Save fields give level 1 and all seven campaigns reached; the purchase record pays the full
    // unlock.
    this.phone = Phone.earlierRun(Phone.saveOf(new int[] { 0, 1, 7, 0, 1, 0, 0, 0, 0 }), Phone.purchaseRecord(true));
    this.phone.toMainMenu();
    this.phone.toCampaignSelect();
    this.phone.startCampaign(6);
    BattleScreen core = this.phone.core;
    this.phone.invincible();
    this.phone.winCampaign();
    for (int i = 0; (i < 6) && (!core.resultFinished); i++)
      this.phone.press(Phone.FIRE);
    this.phone.press(Phone.SOFT_LEFT);
    this.phone.waitState(17);
    assertEquals(core.rank, core.bestRanks[0][6]);
    // Holding fire raises endingSpeed; the story stays in state 17 until 0 is pressed.
    this.phone.screen.keyPressed(Phone.FIRE);
    this.phone.waitFor("the story to speed up", new Phone.Condition()
    {
      public boolean holds()
      {
        return EndingTest.this.phone.core.endingSpeed >= 3;
      }
    });
    this.phone.screen.keyReleased(Phone.FIRE);
    assertEquals(17, core.state);
    this.phone.press(Phone.KEY0);
    this.phone.waitState(18);
    this.phone.press(Phone.KEY0);
    this.phone.waitState(4);
    // Winning the last campaign leaves the reached count at 7.
    assertEquals(7, core.progress[0][2]);
  }
}
