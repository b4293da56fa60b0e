package app.jallano;

/**
 * The display that BattleScreen drives: it draws each state's screen and loads and frees the
 * images and scene tables. GameScreen implements it.
 */
public interface GameListener
{
  void drawTitleScreen(int mode);
  
  void drawLoadProgress(int day);
  
  void ensureImageLoaded(int table);
  
  void drawCampaignSelect(int option);
  
  void drawLevelIntro(int option);
  
  void drawMainMenu(int page, int option);
  
  void drawPauseMenu(int option);
  
  void drawBattleFrame(int[][] objs, int level, int now, int next, boolean isChoice, int screenstate, int statusUnit, int frame, int progress, int explosionProgress);
  
  void drawSubMenu(int option);
  
  void drawStatsTable(int select, int option, int[][] g);
  
  void drawPlayerStatus();
  
  void drawUpgradePage(int pagination, int option);
  
  void drawTutorialTip(int item, int option);
  
  void drawStoryScreen();
  
  void drawVictoryScreen();
  
  void drawShopDialog(int step, int option);
  
  void drawLevelReview(int option1, int option2);
  
  void drawDefeatScreen(int option);
  
  void drawSoundPrompt(int screenstate);
  
  void drawBlank(int option);
  
  void drawClearSaveConfirm(int option);
  
  void drawOkCancelFrame(int files);
  
  void drawMapSelect(int option, int command, int level);
  
  void drawLoadingBackground();
  
  void drawOfficerList(int page, int selectedRow, int officialID);
  
  void drawDreamScene();
  
  void drawReturnHint(int day);
  
  void drawOverlay(int[][] objs, int option);
  
  void drawCurtain();
  
  void drawHintText(int caseNo, int configID);
  
  void loadSceneTiles(int level, int scene);
  
  void loadUnitImages(int unit);
  
  void releaseUnitData(short index);
  
  void releaseSceneData();
  
  void collectGarbageNow();
  
  void setCounters(int[] counters);
  
  void stopGame();
}
