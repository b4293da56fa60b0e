package app.jallano;

/**
 * The game's tables. The literal ones are fixed here. The map, stage and sprite tables are filled
 * by BattleScreen's loaders from the files under /data and read by the display.
 */
public class GameData
{
  /**
   * Help pages: {title, text}, '|' breaks a line.
   */
  public static final String[][] helpPages = {
    { "\u64cd\u4f5c\u8bf4\u660e", "2\u30014\u30016\u30018\u952e\u6216\u65b9\u5411\u952e\u79fb\u52a8\uff0c\u8fde\u6309\u4e24\u6b21\u65b9\u5411\u952e\u5954\u8dd1\u30025\u952e\u653b\u51fb\uff0c\u6309\u4f4f\u8fde\u51fb\u30021\u952e\u67e5\u770b\u5730\u56fe\u3002" },
    { "\u6012\u6c14", "\u653b\u51fb\u654c\u4eba\u548c\u53d7\u4f24\u90fd\u4f1a\u589e\u52a0\u6012\u6c14\u30023\u952e\u6d88\u801750\u6012\u6c14\u91cd\u51fb\uff0c\u6012\u6c14\u6ee1\u65f6\u63099\u952e\u91ca\u653e\u5fc5\u6740\u653b\u51fb\u3002" },
    { "\u7269\u54c1", "\u51fb\u7834\u6728\u7bb1\u53ef\u5f97\u7269\u54c1\uff1a\u836f\u54c1\u56de\u590d\u751f\u547d\uff0c\u9152\u575b\u56de\u6ee1\u6012\u6c14\uff0c\u5f3a\u5316\u4e4b\u4e66\u548c\u5f3a\u5316\u5377\u8f74\u7528\u6765\u5347\u7ea7\u6b66\u5668\u3002" },
    { "\u6b66\u5668\u5347\u7ea7", "\u5728\u5173\u5361\u4ecb\u7ecd\u6216\u6682\u505c\u83dc\u5355\u4e2d\u5347\u7ea7\u6b66\u5668\uff0c\u6bcf\u7ea7\u9700\u8981\u5f3a\u5316\u4e4b\u4e66\u548c\u5f3a\u5316\u5377\u8f74\uff0c\u6b66\u5668\u6700\u9ad8\u5341\u7ea7\u3002" },
    { "\u83dc\u5355", "\u6218\u6597\u4e2d\u5de6\u8f6f\u952e\u6253\u5f00\u7cfb\u7edf\u83dc\u5355\uff0c\u53f3\u8f6f\u952e\u6253\u5f00\u6682\u505c\u83dc\u5355\uff0c\u53ef\u67e5\u770b\u4eba\u7269\u72b6\u6001\u548c\u7269\u54c1\u6536\u96c6\u3002" } };
  /**
   * Load script of each campaign, one step a frame: 88 clears the scene, 99 loads the hero, 0 his
   * images, 97 the stage file, 96 the scene images, then the campaign's enemy sprite ids from
   * index 5 on, and 95 enters the campaign.
   */
  public static final short[][] levelScripts = {
    { 88, 99, 0, 97, 96, 2, 4, 95 },
    { 88, 99, 0, 97, 96, 2, 3, 5, 95 },
    { 88, 99, 0, 97, 96, 2, 6, 7, 95 },
    { 88, 99, 0, 97, 96, 3, 8, 95 },
    { 88, 99, 0, 97, 96, 2, 9, 95 },
    { 88, 99, 0, 97, 96, 3, 10, 95 },
    { 88, 99, 0, 97, 96, 2, 3, 6, 10, 95 } };
  /**
   * The hero's start in room 0 of each campaign: x, y, facing.
   */
  public static final short[][] heroStarts = {
    { 40, 56, 0 },
    { 40, 56, 0 },
    { 40, 56, 0 },
    { 40, 56, 0 },
    { 40, 56, 0 },
    { 40, 56, 0 },
    { 40, 56, 0 } };
  /**
   * Base hp, attack and experience by the stats id of the stage files: soldier, archer, officer,
   * general, boss.
   */
  public static final int[][] enemyStats = {
    { 1200, 60, 20 },
    { 1000, 50, 25 },
    { 2500, 90, 50 },
    { 4000, 120, 80 },
    { 6000, 150, 200 } };
  /**
   * Messages needed by each purchase item.
   */
  public static final byte[] purchaseCounts = { 2, 1, 1, 1, 1, 1, 1, 1, 1, 5, 2 };
  /**
   * Image table of each sprite id.
   */
  public static final byte[] spriteSlots = { 0, 0, 3, 2, 6, 4, 7, 9, 5, 1, 1 };
  /**
   * Text under each rank title, ranks 1 to 9.
   */
  public static final String[] rankDescriptions = {
    "",
    "\u52c7\u51a0\u4e09\u519b",
    "\u6240\u5411\u62ab\u9761",
    "\u9a81\u52c7\u5584\u6218",
    "\u6218\u529f\u5353\u8457",
    "\u521d\u9732\u950b\u8292",
    "\u5c1a\u53ef\u4e00\u6218",
    "\u4ecd\u9700\u78e8\u7ec3",
    "\u521d\u51fa\u8305\u5e90",
    "\u6709\u5f85\u63d0\u9ad8" };
  /**
   * Intro text of each campaign.
   */
  public static final String[] levelIntros = {
    "\u5f20\u7ee3\u964d\u800c\u590d\u53db\uff0c\u591c\u88ad\u5b9b\u57ce\u3002\u5178\u97e6\u6b7b\u5b88\u8425\u95e8\uff0c\u62a4\u4e3b\u516c\u7a81\u56f4\u3002",
    "\u5c71\u4e2d\u532a\u5175\u52ab\u63a0\u4e61\u91cc\uff0c\u5178\u97e6\u5949\u547d\u7387\u519b\u527f\u706d\u532a\u5175\u3002",
    "\u5415\u5e03\u5360\u636e\u6fee\u9633\uff0c\u66f9\u519b\u6765\u653b\u3002\u5178\u97e6\u52df\u96c6\u52c7\u58eb\uff0c\u76f4\u51b2\u654c\u9635\u3002",
    "\u518d\u6218\u5b9b\u57ce\uff0c\u5178\u97e6\u8a93\u8981\u51fb\u7834\u5f20\u7ee3\u5927\u8425\u3002",
    "\u5b98\u6e21\u4e4b\u6218\uff0c\u8881\u7ecd\u5927\u519b\u538b\u5883\uff0c\u5178\u97e6\u594b\u52c7\u5f53\u5148\u3002",
    "\u6325\u5e08\u6c5f\u4e1c\uff0c\u76f4\u53d6\u5efa\u4e1a\uff0c\u5178\u97e6\u6240\u5411\u62ab\u9761\u3002",
    "\u5175\u4e34\u6210\u90fd\uff0c\u51b3\u6218\u5728\u5373\uff0c\u5178\u97e6\u4e00\u7edf\u5929\u4e0b\u3002" };
  /**
   * Enemy names by kind id.
   */
  public static final String[] unitNames = {
    "\u58eb\u5175",
    "\u5f13\u5175",
    "\u6821\u5c09",
    "\u672f\u58eb",
    "\u5200\u5ba2",
    "\u731b\u5c06",
    "\u5f29\u5175",
    "\u5251\u5ba2",
    "\u67aa\u5c06",
    "\u5f20\u7ee3",
    "\u532a\u9996",
    "\u5415\u5e03",
    "\u80e1\u8f66\u513f",
    "\u989c\u826f",
    "\u7518\u5b81",
    "\u9a6c\u8d85" };
  /**
   * Frame part lists of each sprite id: [frame][part] = {image table, transform, dx, dy, image}.
   */
  public static final short[][][][] spriteFrames = new short[11][][][];
  /**
   * Animations of each sprite id: [action][frame] = {part list, ticks}.
   */
  public static final short[][][][] spriteAnimations = new short[11][][][];
  /**
   * Map nodes of each campaign: {kind, x, y, visited, room, exit}. Rooms come first in stage
   * order, then the corridors that the given room's exit reveals.
   */
  public static int[][][] mapNodes;
  /**
   * These tables have no initializer, so they stay null until BattleScreen's loaders assign them
   * from the stage file (step 97 of a load script). The display must not draw a map or a room
   * before that step has run.
   */
  public static int[][] mapSizes;
  public static short[][] roomBounds;
  public static short[][] roomLayers;
  public static short[][][][] roomTiles;
  public static short[][] roomEnemies;
  public static short[][][] spawnAreas;
  /**
   * How often a room's dead soldiers may come back. Campaign 1's four soldiers and three respawns
   * make its minorEnemyTotal of 7, so a change here moves the rank tallies as well as the fight.
   */
  public static short[] spawnCounts;
  public static short[][] roomItems;
}
