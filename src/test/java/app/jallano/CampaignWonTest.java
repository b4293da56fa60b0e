package app.jallano;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;

/**
 * A campaign won: the review with its tallies and rank, the ranking, the campaign select
 * with the next campaign reached, all saved; and the rule of the rank bands.
 */
public class CampaignWonTest
{
  private Phone phone;
  
  @After
  public void stop() throws Exception
  {
    this.phone.stop();
  }
  
  @Test
  public void bossDownReviewRankingAndNextCampaignSaved() throws Exception
  {
    this.phone = Phone.firstBattle();
    final BattleScreen core = this.phone.core;
    this.phone.invincible();
    this.phone.winCampaign();
    this.phone.waitFor("the first tally", new Phone.Condition()
    {
      public boolean holds()
      {
        return core.rankStep > 0;
      }
    });
    // Each of the five tallies shows in bars; here every one reaches 2.
    assertEquals(2, core.rankBars[0]);
    // Fire hurries the tallies; six presses are enough to finish them.
    for (int i = 0; (i < 6) && (!core.resultFinished); i++)
      this.phone.press(Phone.FIRE);
    assertTrue(core.resultFinished);
    for (int i = 0; i < 5; i++)
      assertEquals(2, core.rankBars[i]);
    int rank = core.rank;
    assertTrue((rank >= 1) && (rank <= 8));
    this.phone.press(Phone.SOFT_LEFT);
    this.phone.waitState(29);
    assertEquals(rank, core.bestRanks[0][0]);
    this.phone.press(Phone.SOFT_LEFT);
    this.phone.waitState(2);
    // Winning campaign 1 raises the reached count to 2 and moves the selection to campaign 2. Save
    // entries 0 and 68 hold the rank and the reached count.
    assertEquals(2, core.progress[0][2]);
    assertEquals(1, core.selectedLevel);
    int[] save = Phone.saved();
    assertEquals(rank, save[0]);
    assertEquals(2, save[68]);
  }
  
  @Test
  public void rankBands() throws Exception
  {
    this.phone = Phone.firstBattle();
    BattleScreen core = this.phone.core;
    // Campaign 1: four soldiers and three respawns are minor, the two type 4 enemies major.
    assertEquals(7, core.minorEnemyTotal);
    assertEquals(2, core.majorEnemyTotal);
    this.phone.press(Phone.SOFT_RIGHT);
    this.phone.waitState(10);
    // Minor and major kills, best combo, damage taken in percent, items picked up; the rank.
    int[][] cases = {
      { 7, 2, 200, 0, 1, 1 },
      { 7, 2, 190, 0, 1, 2 },
      { 7, 2, 250, 30, 0, 2 },
      { 7, 2, 100, 31, 0, 3 },
      { 7, 0, 150, 70, 2, 4 },
      { 0, 2, 100, 100, 1, 5 },
      { 3, 1, 50, 150, 2, 6 },
      { 0, 0, 99, 170, 4, 7 },
      { 0, 0, 0, 171, 6, 7 },
      { 0, 0, 0, 171, 5, 8 } };
    for (int i = 0; i < cases.length; i++)
    {
      // The cases pin the band edges: a best combo of 200 against 190 splits ranks 1 and 2, and
      // damage 30 against 31 splits 2 and 3. At 171 damage, six items keep rank 7 where five give
      // 8.
      System.arraycopy(cases[i], 0, core.counters, 8, 5);
      core.computeRank();
      assertEquals("case " + i, cases[i][5], core.rank);
    }
  }
}
