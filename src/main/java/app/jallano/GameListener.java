/*
 * Declares one call for each screen the core can show, plus calls that load or free images and
 * scene tables, pass a counters array and stop the game. Every method returns void, so nothing
 * comes back to the caller.
 */
package app.jallano;

/**
 * The display that BattleScreen drives: it draws each state's screen and loads and frees the
 * images and scene tables. GameScreen implements it.
 */
public interface GameListener
{
  void drawTitleScreen(int mode);
  
  void drawLoadProgress(int steps);
  
  void ensureImageLoaded(int table);
  
  void drawCampaignSelect(int option);
  
  void drawLevelIntro(int level);
  
  void drawMainMenu(int page, int option);
  
  void drawPauseMenu(int option);
  
  /**
   * Gets the whole battle view in one call: object rows, camera position, two shake values,
   * whether exits are open, the status unit, the boss index, a hint and the field top.
   */
  void drawBattleFrame(int[][] objs, int shake, int cameraX, int cameraY, boolean exitsOpen, int shakeOffset, int statusUnit, int bossIndex, int specialHint, int fieldTop);
  
  void drawSubMenu(int option);
  
  void drawStatsTable(int skill, int level, int[][] table);
  
  void drawPlayerStatus();
  
  void drawItemsPage(int cursor, int page);
  
  void drawTutorialTip(int item, int option);
  
  void drawStoryScreen();
  
  void drawVictoryScreen();
  
  void drawShopDialog(int screen, int cursor);
  
  void drawLevelReview(int rankStep, int rank);
  
  void drawDefeatScreen(int option);
  
  void drawSoundPrompt(int option);
  
  void drawBlank(int option);
  
  void drawClearSaveConfirm(int option);
  
  void drawOkCancelFrame(int option);
  
  void drawLevelMapScreen(int level, int room, int scrollMark);
  
  void drawTitleBackground();
  
  void drawOfficerList(int page, int selectedRow, int newRank);
  
  void drawDreamScene();
  
  void drawReturnHint(int level);
  
  void drawOverlay(int[][] objs, int option);
  
  void drawCurtain();
  
  void drawHintText(int message, int arg);
  
  void loadSceneTiles(int level, int scene);
  
  void loadUnitImages(int unit);
  
  /**
   * Takes a short index, unlike its int siblings, so an int argument needs a cast.
   */
  void releaseUnitData(short index);
  
  void releaseSceneData();
  
  void collectGarbageNow();
  
  void setCounters(int[] counters);
  
  /**
   * GameMIDlet.destroyApp calls this on its GameScreen to end the game thread.
   */
  void stopGame();
}
