/*
 * Draws every screen of the game on a full-screen MIDP Canvas and turns key events into action
 * codes, while the BattleScreen held in core owns the game state. The constructor prepares the
 * image tables, builds core, copies its screen size and starts a thread whose loop calls
 * core.updateFrame and then forces a synchronous repaint. paint stores its Graphics in a field and
 * calls core.runState; the draw methods here all use that stored Graphics, and several return
 * early while it is still null. Image tables load lazily from /data resources and are dropped
 * again by the unload and release methods.
 */
package game;

import app.jallano.BattleScreen;
import app.jallano.GameListener;
import app.jallano.GameData;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class GameScreen extends Canvas implements GameListener, Runnable {
    // 游戏核心类
    BattleScreen core;
    // 游戏MIDlet类
    GameMIDlet midlet;
    public int frameScale = 1;
    public int lastState = 0;
    /**
     * The run loop sets this to 60 on every pass before timing the frame, so the 160 here only
     * holds until the first pass.
     */
    public int frameDelay = 160; // 每帧的目标耗时（毫秒）
    public int screenWidth; // 游戏画面的宽度
    public int screenHeight; // 游戏画面的高度
    public int centerX; // 游戏画面中心的X坐标
    public int centerY; // 游戏画面中心的Y坐标

    // 按键码
    final int keyLeftSoft = -6;
    final int keyRightSoft = -7;
    final int keyMenu = -10;
    final int keyFire = -5;
    final int keyLeft = -3;
    final int keyRight = -4;
    final int keyDown = -2;
    final int keyUp = -1;

    /**
     * Screen-state codes 0 to 5. The code shown compares core.state against plain numbers such as
     * 2, 5, 19, 22 and 31 instead of these fields.
     */
    public final byte stateTitle = 0;
    public final byte stateMenu = 1;
    public final byte stateStory = 2;
    public final byte stateMap = 3;
    public final byte stateResult = 4;
    public final byte stateSettings = 5;

    Graphics graphics; // 全局graphics供游戏所有部分使用
    /**
     * smallFont is set on the Graphics at the start of every paint and also supplies the glyph
     * metrics for drawVerticalText; largeFont is only switched in for the tutorial title.
     */
    Font smallFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    Font largeFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
    /**
     * Shared animation and tally counters. Index 0 drives blinking and timing on most screens, 1
     * scrolls the level intro, 3 is the kill count, 7 picks the review layout, 8 to 13 hold review
     * values, and 14 and 15 time menu and rank effects. setCounters replaces this two-slot array,
     * and screens that read indices up to 15 need that longer array in place first.
     */
    int[] counters = new int[2]; // 各种计数器

    String loadingText = "\u8f7d\u5165\u4e2d\u2026\u2026"; // Loading的提示文字
    // 主菜单的选项
    String[] menuItems = {"\u5173  \u4e8e", "\u9000  \u51fa", "\u65b0\u7684\u5f00\u59cb", "\u6218  \u5f79",
            "\u731b\u5c06\u699c", "\u58f0\u97f3\u8bbe\u7f6e", "\u5e2e  \u52a9"};
    /**
     * Despite the name these are y positions: drawMainMenu passes each one as the y of
     * menuItems[i]. They sit 25 px apart, and the entry at exactly 75 is drawn as the selected
     * item.
     */
    short[] scrollX = {0, 25, 50, 75, 100, 125, 150};
    /**
     * Copied over scrollX on the first menu frame, so every item moves down one slot and
     * menuItems[2] lands on 75, the selected row.
     */
    short[] scrollTargetX = {25, 50, 75, 100, 125, 150, 175};

    String[] subMenuItems = {"\u77ed\u4fe1\u5546\u5e97", "\u8fd4\u56de\u6e38\u620f", "\u6e38\u620f\u8bbe\u7f6e",
            "\u6e38\u620f\u5e2e\u52a9", "\u8fd4\u56de\u83dc\u5355"};

    String[] levelNames = {"\u5b9b\u57ce\u4e4b\u6218", "\u527f\u706d\u532a\u5175", "\u6fee\u9633\u4e4b\u6218",
            "\u771f\u5b9b\u57ce\u6218", "\u5b98\u6e21\u4e4b\u6218", "\u5efa\u4e1a\u4e4b\u6218",
            "\u6210\u90fd\u4e4b\u6218"};

    // 游戏操作
    final byte actionUp = 0;
    final byte actionDown = 1;
    final byte actionLeft = 2;
    final byte actionRight = 3;
    final byte actionFire = 4;
    final byte actionSoftLeft = 5;
    final byte actionSoftRight = 6;
    final byte action7 = 7;
    final byte action8 = 8;
    final byte action9 = 9;
    final byte actionKey1 = 10;
    final byte actionKey3 = 11;
    final byte actionKey7 = 12;
    final byte actionKey9 = 13;
    final byte actionKey0 = 14;
    final byte actionStar = 15; // *键
    final byte actionHash = 16; // #键

    int loadedSet = 0;
    /**
     * One row of images per table number 0..17, filled on demand. loadSpriteSheet fills row 1 and
     * loadSceneTiles fills row 10. Rows 15 to 17 come from packed .png lists, and the others come
     * from the numbered .znn sheet files.
     */
    Image[][] images = null;
    /**
     * Parallel to images and true once ensureImageLoaded has filled that table. loadUnitImages,
     * loadSpriteSheet and loadSceneTiles fill rows without setting it. unloadImageSet and
     * releaseUnitData clear it for the row they drop, and releaseSceneData clears it for row 17.
     */
    boolean[] imageLoaded = null;
    final byte imageSlot0 = 0;
    final byte imageSlot1 = 1;
    final byte imageSlot2 = 2;
    final byte imageSlot3 = 3;
    final byte imageSlot4 = 4;
    final byte imageSlot5 = 5;
    final byte imageSlot6 = 6;
    final byte imageSlot7 = 7;
    final byte imageSlot8 = 8;
    final byte imageSlot9 = 9;
    final byte imageSlot10 = 10; // 场景图片
    final byte imageSlot11 = 11;
    final byte imageSlot12 = 12; // 界面常用图片
    final byte imageSlot13 = 13; // 数字图片
    final byte imageSlot14 = 14;
    final byte imageSlot15 = 15; // 标题画面资源图
    final byte imageSlot16 = 16;
    final byte imageSlot17 = 17; // 背景图片
    final byte imageSlot18 = 18;
    // 每个朝向：{变换, 锚点, 水平方向}
    private short[][] facingStyles = {
            {0, 36, -1}, // 不变换，BOTTOM|LEFT
            {2, 40, 1} // 水平镜像，BOTTOM|RIGHT
    };
    /**
     * Polled once per frame by the run loop. stopGame sets it; the loop then ends, stops the music
     * and quits the MIDlet.
     */
    public boolean stopRequested = false; // 是否停止游戏的标志

    private int highlightColor = 16631808; // 字体亮色

    Random random = new Random();

    // 震屏时的偏移量
    byte[] shakeOffsetsY = {0, 3, 0, -3, 0, 2, 0, -2, 0, 1, 0, -1, 0};
    /**
     * drawBattleFrame reads both tables at index shake - 1 for shake 1..13. The offsets alternate
     * between the x and y axes and fade from 3 px to 2 to 1, ending at 0 on both axes so the last
     * step settles the view.
     */
    byte[] shakeOffsetsX = {3, 0, -3, 0, 2, 0, -2, 0, 1, 0, -1, 0, 0};

    /**
     * Text pieces picked by the non-negative entries of hintCodes. There are 14 of them, so any
     * such entry must stay within 0..13.
     */
    public String[] messages = {"\u5173\u5361\u672a\u5f00\u542f", "\u65b0\u7684\u5173\u5361\u5f00\u542f",
            "\u83b7\u53d6\u5f3a\u5316\u4e4b\u4e66\uff0c\u5df2\u6536\u96c6",
            "\u83b7\u53d6\u5f3a\u5316\u5377\u8f74\uff0c\u5df2\u6536\u96c6",
            "\u6012\u6c14\u5df2\u6ee1\uff01|\u6309\uff19\u952e\u91ca\u653e\u5fc5\u6740\u653b\u51fb\uff01",
            "\u6b66\u5668\u5347\u7ea7\u6210\u529f",
            "\u6b66\u5668\u5347\u7ea7\u5931\u8d25\uff0c\u4f60\u7684\u6750\u6599\u4e0d\u8db3",
            "\u60a8\u7684\u6b66\u5668\u5df2\u7ecf\u6ee1\u7ea7", ",\u706d\u4e16\u6b66\u5668\u5f00\u542f",
            "\u6b66\u5668\u5c1a\u672a\u5f00\u542f", "\u6b66\u5668\u66f4\u6362\u6210\u529f",
            "\u672c\u5546\u5e97\u5728\u6b63\u7248\u9a8c\u8bc1\u540e\u5f00\u542f",
            "\u8ba1\u8d39\u70b9\u5df2\u8d2d\u4e70",
            "\u6b63\u7248\u9a8c\u8bc1\u540e\u5f00\u542f\u6b66\u5668\u5347\u7ea7"};

    public final byte messageIndex0 = 0;
    public final byte messageIndex1 = 1;
    public final byte messageIndex2 = 2;
    public final byte messageIndex3 = 3;
    public final byte messageIndex4 = 4;
    public final byte messageIndex5 = 5;
    public final byte messageIndex6 = 6;
    public final byte messageIndex7 = 7;
    public final byte messageIndex8 = 8;
    public final byte messageIndex9 = 9;
    public final byte messageIndex10 = 10;
    public final byte messageIndex11 = 11;
    public final byte messageIndex12 = 12;
    public final byte messageIndex13 = 13;
    public final byte messageIndex14 = 14;
    public final byte messageIndex15 = 15;
    public final byte messageIndex16 = 16;
    public final byte messageIndex17 = 17;

    // 提示内容由messages的序号组成，负数为特殊符号：
    // -126 已收集数量，-127 messages[71 + 参数]，-128 参数本身，-125 书名
    public byte[][] hintCodes = {
            {messageIndex0},
            {messageIndex1},
            {messageIndex2, (byte) 0x82},
            {messageIndex3, (byte) 0x82},
            {messageIndex4},
            {messageIndex5},
            {messageIndex6},
            {messageIndex7},
            {messageIndex7, messageIndex8},
            {messageIndex9},
            {messageIndex10},
            {messageIndex11},
            {messageIndex12},
            {messageIndex13}};

    int[] frameOrder = {0, 2, 1, 3, 5, 3, 6, 2, 7, 1, 4};
    int[] slotOrder = {0, 1, 2, 3, 4, 5, 6, 7};
    /**
     * Anchor for each part transform, with one row per facing. In row 0, transforms 0..3 (none,
     * vertical flip, mirror, rotate 180°) anchor at top-left, bottom-left, top-right and
     * bottom-right, so each flip moves the anchor to the matching corner; entries 4..7 repeat that
     * pattern. Row 1, used for the mirrored facing, swaps left and right.
     */
    int[][] anchorFlags = {
            {Graphics.TOP | Graphics.LEFT, Graphics.BOTTOM | Graphics.LEFT, Graphics.TOP | Graphics.RIGHT, Graphics.BOTTOM | Graphics.RIGHT,
                    Graphics.TOP | Graphics.LEFT, Graphics.BOTTOM | Graphics.LEFT, Graphics.TOP | Graphics.RIGHT, Graphics.BOTTOM | Graphics.RIGHT},
            {Graphics.TOP | Graphics.RIGHT, Graphics.BOTTOM | Graphics.RIGHT, Graphics.TOP | Graphics.LEFT, Graphics.BOTTOM | Graphics.LEFT,
                    Graphics.TOP | Graphics.RIGHT, Graphics.BOTTOM | Graphics.RIGHT, Graphics.TOP | Graphics.LEFT, Graphics.BOTTOM | Graphics.LEFT},
    };

    int[] defaultAnchors = {Graphics.BOTTOM | Graphics.LEFT, Graphics.BOTTOM | Graphics.HCENTER, Graphics.BOTTOM | Graphics.RIGHT};

    long lastTick = 0;
    int hudSlots = 8;
    String[][] chapterGroups = {{"\u5b9b\u57ce\u4e4b\u6218", "\u527f\u706d\u532a\u5175", "\u6fee\u9633\u4e4b\u6218",
            "\u771f\u5b9b\u57ce\u6218", "\u5b98\u6e21\u4e4b\u6218"},
            {"\u5efa\u4e1a\u4e4b\u6218", "\u6210\u90fd\u4e4b\u6218"}};
    int panelIndex = 0;
    int blinkPhase = 0;
    int pendingAction = 0;
    /**
     * Shown by drawStoryScreen in vertical columns, and each '|' ends the current column.
     */
    private String storyText = "\u5178\u97e6 | \u9648\u7559\u5df1\u543e\u4eba\u3002\u4e09\u56fd\u65f6\u66f9\u9b4f\u731b\u5c06\u3002\u64c5\u4f7f\u5927\u53cc\u621f\uff0c\u4e3a\u4eba\u58ee\u731b\u4efb\u4fa0\u3002\u56e0\u9010\u864e\u8fc7\u6da7\u800c\u88ab\u590f\u4faf\u6566\u6240\u89c1\uff0c\u5f02\u5176\u608d\u6b66\uff0c\u5f15\u81f3\u519b\u4e2d\u8350\u4e0e\u66f9\u64cd\u3002\u66f9\u64cd\u79f0\u5176\u4e3a\u300c\u53e4\u4e4b\u6076\u6765\u300d\u3002\u66f9\u64cd\u8ba8\u5415\u5e03\u4e8e\u6fee\u9633\u65f6\uff0c\u5178\u97e6\u594b\u529b\u52c7\u6218\u3002\u540e\u66f9\u64cd\u4e8e\u5b9b\u57ce\u65f6\uff0c\u5f20\u7ee3\u5148\u964d\u800c\u590d\u53cd\uff0c\u5f15\u519b\u6025\u8feb\u66f9\u64cd\u672c\u8425\uff1b\u5178\u97e6\u5b88\u5927\u95e8\uff0c\u6b8a\u6b7b\u6076\u6597\uff0c\u6740\u654c\u751a\u4f17\u3002\u6b64\u540e\uff0c\u62a4\u66f9\u64cd\u4f34\u4e8e\u5de6\u53f3\uff0c\u7834\u8881\u7ecd\u4ee5\u5c11\u654c\u591a\uff0c\u9707\u8d64\u58c1\u626d\u8f6c\u4e7e\u5764\uff0c\u6218\u9a6c\u8d85\u5a01\u9707\u897f\u51c9\uff0c\u706d\u5b59\u6743\u4e00\u7edf\u6c5f\u4e1c\uff0c\u52a9\u592a\u7956\u5e73\u5b9a\u5929\u4e0b\u3002| \u540e\u4eba\u6709\u8bd7\u8d5e\u4e4b\u66f0\uff1a|\u4eba\u79f0\u5415\u5e03\u6218\u4e09\u82f1\uff0c|\u534a\u9014\u800c\u9000\u6b66\u4e0d\u7cbe|\u4e16\u8c13\u5b50\u9f99\u6551\u4e3b\u547d\uff0c|\u6000\u62b1\u5e7c\u541b\u8def\u96be\u884c|\u62fc\u5c06\u4e00\u6b7b\u62a4\u592a\u7956\uff0c|\u52c7\u7edd\u6076\u6765\u4e16\u7559\u540d";
    /**
     * Counts frames since the review finished. drawLevelReview resets it to 0 while the result is
     * still running and reveals the rank title once it passes 4.
     */
    int rankRevealFrames = 0;
    int subCursor = 0;
    int letterboxHeight = 0;

    int helpPage = 0;
    int pendingSave = 0;
    boolean confirmPending = false;

    int lastAudioState = 0;
    boolean flagMark = false;

    public byte subMode = 0;
    public byte subState = 0;
    public byte[] pixelOffsets = {-29, -15, -5, 10, 20, 25, 20};

    public byte[] stepSizes = {6, 4, 2};
    int transitionTime = 0;
    int introBaseX = 65;

    /**
     * Height in pixels of each curtain half: 0 when open and centerY when fully closed.
     */
    int curtainHeight = 0;
    /**
     * Counts hold frames (0..10) once the curtain has closed and picks the jolt from
     * curtainOffsets.
     */
    int curtainFrame = 0;
    /**
     * 11 offsets, one for each curtainFrame value 0..10. They shake the curtain edge images up and
     * down while the curtain settles closed.
     */
    int[] curtainOffsets = {0, -2, 2, -2, 2, 2, -2, 0, 0, 0, 0};
    int textOffset = 0;

    public final int uiSlot = 12;
    public final int titleSlot = 15;
    int[] colorTable = {55295, 14828031}; // 彩色文字中 #序号 对应的颜色

    /**
     * Canvas 构造函数，初始化数据表
     */
    public GameScreen(GameMIDlet midlet) {
        // The image tables must exist before core is built and before the thread starts, since
        // every draw and load method indexes images and imageLoaded.
        initImageTables();

        this.setFullScreenMode(true);

        this.midlet = midlet;

        // core is built with this canvas and the MIDlet. The screen sizes just below are read from
        // it, so it has to exist first.
        core = new BattleScreen(this, this.midlet);

        // 游戏的屏幕宽高
        screenWidth = core.screenWidth;
        screenHeight = core.screenHeight;
        centerX = core.halfWidth;
        centerY = core.halfHeight;

        // Started last, so the frame loop sees midlet, core and the screen sizes already set.
        startThread();
    }

    /**
     * 游戏线程运行函数
     */
    public void run() {
        try {
            long lastFrame = 0;
            while (true) {
                if (stopRequested) {
                    break;
                }
                frameDelay = 60;

                long newTimer = currentTimeMillis();
                // State is advanced first and then drawn, so each painted frame shows the state
                // after this update.
                core.updateFrame();

                // 绘制更新
                repaint();
                // serviceRepaints blocks until paint has run, so the time measured below covers
                // both the update and the drawing.
                serviceRepaints();
                long delay = currentTimeMillis() - newTimer;
                // 帧速率控制
                if (delay < frameDelay) {
                    // Sleeps only for the rest of the budget; a frame that already took 60 ms or
                    // more starts the next pass at once. For example, a 25 ms frame sleeps 35 ms.
                    Thread.sleep(frameDelay - delay);
                }
            }
        } catch (Exception ex) {
            // Any exception from core, from painting or from the sleep ends the loop, and the game
            // then closes the same way as after stopGame.
            ex.printStackTrace();
        }

        // 游戏关闭
        core.stopMusic();
        // Reached after either a stop request or an exception. Music is always stopped just before
        // the MIDlet quits.
        GameMIDlet.quit();
    }

    /**
     * 游戏画面绘制函数
     */
    public void paint(Graphics graphics) {
        // Draw helpers read this field instead of taking a Graphics argument, so it is valid only
        // while this paint call is running.
        this.graphics = graphics;
        // Restores the full-screen clip and the small font, since earlier draws leave narrower
        // clips or the large font behind.
        this.graphics.setClip(0, 0, screenWidth, screenHeight);
        this.graphics.setFont(smallFont);
        core.runState();
    }

    /**
     * 按键按下
     */
    public void keyPressed(int keyCode) {
        // Unmapped keys reach core as -1, and keyReleased does the same.
        core.keyPressed(mapKeyToAction(keyCode));
    }

    /**
     * 按键释放
     */
    public void keyReleased(int keyCode) {
        core.keyReleased(mapKeyToAction(keyCode));
    }

    /**
     * 按键转换成游戏操作
     */
    private int mapKeyToAction(int keyCode) {
        // Stays -1 for any key not listed. Action codes 7, 8 and 9 are never produced here.
        int action = -1;
        switch (keyCode) {
            case keyRightSoft:
                action = actionSoftRight;
                break;
            case keyLeftSoft:
                action = actionSoftLeft;
                break;
            case keyFire:
            // The number pad doubles the direction keys: 5 is fire, and 2, 4, 6 and 8 are up,
            // left, right and down.
            case Canvas.KEY_NUM5:
                action = actionFire;
                break;
            case keyRight:
            case Canvas.KEY_NUM6:
                action = actionRight;
                break;
            case keyLeft:
            case Canvas.KEY_NUM4:
                action = actionLeft;
                break;
            case keyDown:
            case Canvas.KEY_NUM8:
                action = actionDown;
                break;
            case keyUp:
            case Canvas.KEY_NUM2:
                action = actionUp;
                break;
            case Canvas.KEY_POUND:
                action = actionHash;
                break;
            case Canvas.KEY_STAR:
                action = actionStar;
                break;
            case Canvas.KEY_NUM0:
                action = actionKey0;
                break;
            case Canvas.KEY_NUM1:
                action = actionKey1;
                break;
            case Canvas.KEY_NUM3:
                action = actionKey3;
                break;
            case Canvas.KEY_NUM7:
                action = actionKey7;
                break;
            case Canvas.KEY_NUM9:
                action = actionKey9;
                break;
            default:
                break;
        }
        return action;
    }

    /**
     * 标题画面
     */
    public void drawTitleScreen(int mode) {
        if (graphics == null) {
            return;
        }

        // The title art is loaded on first use. ensureImageLoaded reads table 15 from /data/15.png
        // as a packed image list.
        if (images[titleSlot] == null) {
            ensureImageLoaded(titleSlot);
        }

        clearScreen();

        // The title frame is drawn only while counters[0] is below 30. After that the screen stays
        // cleared.
        if (counters[0] < 30) {
            drawTitleFrame();
        }
    }

    // 绘制标题画面内容
    public void drawTitleFrame() {
        graphics.setColor(0);
        graphics.fillRect(0, 0, screenWidth, screenHeight);
        // Uses the fourth image of table 15, centred on the screen over a black fill.
        graphics.drawImage(images[titleSlot][3], centerX, centerY, Graphics.HCENTER | Graphics.VCENTER);
    }

    /**
     * 数据加载进度画面
     */
    public void drawLoadProgress(int steps) {
        if (graphics == null) {
            return;
        }

        // Progress is (counters[0]-1)/steps. Once it passes steps the screen is left as is. steps must
        // be non-zero. For example, steps 20 with counters[0] 11 shows 50% and a 49 px bar.
        if (counters[0] - 1 > steps) {
            return;
        }

        clearScreen();

        graphics.setColor(15007685);
        graphics.drawString("\u6570\u636e\u52a0\u8f7d\u4e2d" + ((counters[0] - 1) * 100 / steps) + "%",
                centerX, screenHeight - 45, Graphics.HCENTER | Graphics.BOTTOM);
        // 绘制进度条
        int[] color = {14179584, 16750610, 14179584, 16741151};
        drawProgressBar(centerX - 49, screenHeight - 30, (counters[0] - 1) * 99 / steps, color);
    }

    /**
     * 绘制进度条
     */
    private void drawProgressBar(int x, int y, int length, int[] color) {
        // Five 1-px rows in four colors: rows 0 and 1 take color[0] and color[1], rows 2 and 3
        // share color[2], and row 4 takes color[3], which gives the bar a shaded look. A length of
        // 0 draws nothing.
        graphics.setColor(color[0]);
        graphics.fillRect(x, y, length, 1);
        graphics.setColor(color[1]);
        graphics.fillRect(x, y + 1, length, 1);
        graphics.setColor(color[2]);
        graphics.fillRect(x, y + 2, length, 2);
        graphics.setColor(color[3]);
        graphics.fillRect(x, y + 4, length, 1);
        // This color is used for the blinking border. The border appears only when y matches the
        // row of the selected setting (180, 187 or 194 for selectedBar 3, 4 or 6) and counters[0]
        // is even. Its width of 77 fits a 75 px bar plus one pixel on each side.
        graphics.setColor(65429);

        // 选中的条闪烁边框
        if (core.selectedBar == 3 && y == 180 && counters[0] % 2 == 0) {
            graphics.drawRect(x - 1, y - 1, 77, 7);
        }

        if (core.selectedBar == 4 && y == 187 && counters[0] % 2 == 0) {
            graphics.drawRect(x - 1, y - 1, 77, 7);
        }

        if (core.selectedBar == 6 && y == 194 && counters[0] % 2 == 0) {
            graphics.drawRect(x - 1, y - 1, 77, 7);
        }
    }

    /**
     * 菜单界面
     */
    public void drawMainMenu(int page, int option) {
        if (graphics == null) {
            return;
        }

        // The frame is drawn first and the page content goes on top; page + 1 is passed as the
        // frame's state argument.
        drawTiledFrame(2, page + 1, -1, 0, 0);

        switch (page) {
            case 0: // 主菜单，选项滚动
                // On the first menu frame the positions are reset once, so the list starts one
                // slot down from its declared layout.
                if (core.firstRun) {
                    core.firstRun = false;
                    System.arraycopy(scrollTargetX, 0, scrollX, 0, scrollX.length);
                }

                // Direction 1 moves every item up 5 px per frame and direction 2 moves them down.
                // After five frames menuScrollOffset reaches -25 or 25, the scroll stops, and the
                // list has moved exactly one 25 px slot.
                if (core.menuScrollDir == 1) {
                    core.menuScrollOffset -= 5;
                    for (int i = 0; i < scrollX.length; i++) {
                        scrollX[i] -= 5;
                        // The seven items span 175 px. An item pushed to -10 jumps down by 175 to
                        // 165, and on the way down one reaching 190 jumps up to 15, so the ring
                        // keeps its spacing. Example: -10 + 175 = 165.
                        if (scrollX[i] <= -10) {
                            scrollX[i] = 165;
                        }
                    }
                    if (core.menuScrollOffset <= -25) {
                        core.menuScrollOffset = 0;
                        core.menuScrollDir = 0;
                    }
                } else if (core.menuScrollDir == 2) {
                    core.menuScrollOffset += 5;
                    for (int i = 0; i < scrollX.length; i++) {
                        scrollX[i] += 5;
                        if (scrollX[i] >= 190) {
                            scrollX[i] = 15;
                        }
                    }
                    if (core.menuScrollOffset >= 25) {
                        core.menuScrollOffset = 0;
                        core.menuScrollDir = 0;
                    }
                }
                // The clip limits the scroller to rows 25 to 99 and hides items parked outside
                // that band.
                graphics.setClip(0, 25, 128, 75);
                // Only an item exactly at y 75 is drawn selected. While a scroll runs, positions
                // are 5, 10, 15 or 20 px off the 25 px grid, so nothing is highlighted until they
                // land again.
                for (int i = 0; i < menuItems.length; i++) {
                    // 位于中间的选项为选中项
                    if (scrollX[i] == 75) {
                        drawMenuItem(0, 1, centerX, scrollX[i], menuItems[i]);
                    } else {
                        drawMenuItem(1, 1, centerX, scrollX[i], menuItems[i]);
                    }
                }

                graphics.setClip(0, 0, screenWidth, screenHeight);
                drawSoftKeys("ok", "");
                break;
            case 1: { // 声音设置
                graphics.setColor(55295);
                graphics.drawString("\u58f0\u97f3", 40, 50, Graphics.HCENTER | Graphics.BOTTOM);
                String[] levels = {"\u5173", "\u5c0f", "\u5927"};
                // musicVolume must be 0..2.
                graphics.drawString(levels[core.musicVolume], 75, 50, Graphics.LEFT | Graphics.BOTTOM);
                graphics.setColor(16777215);
                graphics.drawString("\u5de6\u53f3\u65b9\u5411\u952e\u8c03\u8282\u97f3\u91cf", centerX, 85, Graphics.HCENTER | Graphics.BOTTOM);
                graphics.drawString("\u6309\u53f3\u952e\u8fd4\u56de", centerX, 105, Graphics.HCENTER | Graphics.BOTTOM);
                drawSoftKeys("", "cancel");
                break;
            }
            case 2: // 帮助
                graphics.setColor(55295);
                // Page text comes from GameData.helpPages[core.helpPage]: the title is in [0], and
                // the body in [1] is wrapped into a 105 px column.
                graphics.drawString(GameData.helpPages[core.helpPage][0], 30, 20, Graphics.LEFT | Graphics.BOTTOM);
                drawWrappedText(graphics, GameData.helpPages[core.helpPage][1], 10, 22, 105, 0, 15007685);
                // helpPageCount is shown plus one as the total, so it holds the last page index.
                // For example, helpPage 0 with helpPageCount 3 shows 1/4.
                graphics.drawString("" + (core.helpPage + 1) + "/" + (core.helpPageCount + 1), centerX, screenHeight, Graphics.HCENTER | Graphics.BOTTOM);
                drawSoftKeys("", "cancel");
                break;
            case 4: // 关于
                graphics.setColor(highlightColor);
                graphics.drawString("内容提供：示例工作室", 15, 20, Graphics.LEFT | Graphics.TOP);
                graphics.drawString("\u5ba2\u670d\u7535\u8bdd\uff1a", 15, 40, Graphics.LEFT | Graphics.TOP);
                graphics.drawString("4000000000", 15, 60, Graphics.LEFT | Graphics.TOP);
                graphics.drawString("010-00000000", 15, 80, Graphics.LEFT | Graphics.TOP);
                drawSoftKeys("", "return");
                break;
            case 5: { // 猛将榜
                String[] rankNames = {"", "\u53e4\u4e4b\u6076\u6765", "\u5927\u5c06\u519b", "\u9aa0\u9a91\u5c06\u519b",
                        "\u8f85\u56fd\u5c06\u519b", "\u504f\u5c06", "\u90fd\u5c09", "\u767e\u592b\u957f",
                        "\u4ec0\u957f", "", ""};
                graphics.setColor(highlightColor);
                for (int i = 0; i < 7; i++) {
                    graphics.drawString(levelNames[i], 4, 4 + 14 * i, Graphics.LEFT | Graphics.TOP);
                    // bestRanks[0][i] indexes rankNames. A value of 0 shows the not-finished label
                    // instead of the empty first entry, and the table has entries up to index 10.
                    int rank = core.bestRanks[0][i];
                    if (rank == 0) {
                        graphics.drawString("\u672a\u5b8c\u6210", 100, 4 + 14 * i, Graphics.HCENTER | Graphics.TOP);
                    } else {
                        graphics.drawString(rankNames[rank], 100, 4 + 14 * i, Graphics.HCENTER | Graphics.TOP);
                    }
                }
                // counters[14] counts up to 10 and stops, and blinkPhase flips between 0 and 1
                // every fifth frame. Neither value is read elsewhere on this page.
                if (counters[14] < 10) {
                    counters[14]++;
                }
                if (counters[0] % 5 == 0) {
                    blinkPhase = blinkPhase != 1 ? 1 : 0;
                }
                drawSoftKeys("", "return");
                break;
            }
            default:
                break;
        }
    }

    public void drawMenuItem(int style, int layout, int x, int y, String title) {
        graphics.setColor(15007685);

        // The item is dimmed in state 2 while the current level is at or beyond progress[0][2].
        if (core.selectedLevel >= core.progress[0][2] && core.state == 2) {
            graphics.setColor(8033372);
        }

        // The ornament is drawn first and the title 4 px above the anchor y, so the text sits over
        // the decoration.
        drawItemOrnament(x, y, style, layout);

        graphics.drawString(title, x, y - 4, Graphics.HCENTER | Graphics.BOTTOM);
    }

    // 绘制菜单项下的装饰图（layout为0时两侧再各画一组）
    public void drawItemOrnament(int x, int y, int style, int layout) {
        // The ornament image is drawn once right-anchored and once mirrored (transform 2)
        // left-anchored at the same x, which makes it symmetric. Layout 0 adds a second pair 10 px
        // further out. Style 0 (the selected item) uses image 4; anything else uses image 3.
        if (layout == 0) {
            if (style == 0) {
                graphics.drawImage(images[uiSlot][4], x, y, Graphics.RIGHT | Graphics.BOTTOM);
                drawImageRegion(images[uiSlot][4], x, y, Graphics.LEFT | Graphics.BOTTOM, 2);
                graphics.drawImage(images[uiSlot][4], x - 10, y, Graphics.RIGHT | Graphics.BOTTOM);
                drawImageRegion(images[uiSlot][4], x + 10, y, Graphics.LEFT | Graphics.BOTTOM, 2);
            } else {
                graphics.drawImage(images[uiSlot][3], x, y, Graphics.RIGHT | Graphics.BOTTOM);
                drawImageRegion(images[uiSlot][3], x, y, Graphics.LEFT | Graphics.BOTTOM, 2);
                graphics.drawImage(images[uiSlot][3], x - 10, y, Graphics.RIGHT | Graphics.BOTTOM);
                drawImageRegion(images[uiSlot][3], x + 10, y, Graphics.LEFT | Graphics.BOTTOM, 2);
            }
        } else {
            if (style == 0) {
                graphics.drawImage(images[uiSlot][4], x, y, Graphics.RIGHT | Graphics.BOTTOM);
                drawImageRegion(images[uiSlot][4], x, y, Graphics.LEFT | Graphics.BOTTOM, 2);
            } else {
                graphics.drawImage(images[uiSlot][3], x, y, Graphics.RIGHT | Graphics.BOTTOM);
                drawImageRegion(images[uiSlot][3], x, y, Graphics.LEFT | Graphics.BOTTOM, 2);
            }
        }
    }

    /**
     * 战败画面
     */
    public void drawDefeatScreen(int option) {
        drawTiledFrame(0, -1, -1, 0, 0);
        graphics.setColor(15007685);
        graphics.drawString("\u80dc\u8d25\u4e43\u5175\u5bb6\u5e38\u4e8b", centerX, 24, Graphics.HCENTER | Graphics.BOTTOM);
        graphics.drawString("\u8bf7\u5c06\u519b\u91cd\u65b0\u6765\u8fc7", centerX, 44, Graphics.HCENTER | Graphics.BOTTOM);
        String[] commands = {"\u662f", "\u5426"};
        // The two choices sit at y 78 and 102, and option 0 or 1 picks the one drawn in the
        // selected style.
        for (int i = 0; i < 2; i++) {
            if (option == i) {
                drawMenuItem(0, 1, centerX, 78 + i * 24, commands[i]);
            } else {
                drawMenuItem(1, 1, centerX, 78 + i * 24, commands[i]);
            }
        }

        drawSoftKeys("ok", "");
    }

    /**
     * 故事片段，竖排滚动文字
     */
    public void drawStoryScreen() {
        if (graphics == null) {
            return;
        }

        clearScreen();
        graphics.setColor(0);
        // After clearScreen a 128 x 128 area is filled black again, and then the scrolling text is
        // drawn.
        graphics.fillRect(0, 0, 128, 128);

        graphics.setColor(highlightColor);
        // The start column x grows with counters[0], so the columns drift right each frame and
        // later columns, placed further left, come into view. Columns pushed past the limits in
        // drawVerticalText are not drawn.
        drawVerticalText(graphics, storyText, 20 + counters[0], 0, screenWidth - 50, screenHeight - 50, 16777215);
        graphics.setColor(highlightColor);
        int[] skipColor = {0, 16631808};
        drawOutlinedText("5\u952e\u52a0\u901f 0\u952e\u8df3\u8fc7", centerX, screenHeight - 5, skipColor, Graphics.HCENTER | Graphics.BOTTOM);
    }

    /**
     * 关卡评价
     */
    public void drawLevelReview(int rankStep, int rank) {
        clearScreen();

        graphics.setColor(16771587);
        graphics.drawString("\u5173\u5361\u8bc4\u4ef7", centerX, 18, Graphics.BOTTOM | Graphics.HCENTER);

        int[] pos = {32, 47, 63, 78, 93};
        String[] posString = {"\u654c\u5175\u51fb\u7834", "\u6b66\u5c06\u51fb\u7834", "\u6700\u9ad8\u8fde\u51fb",
                "\u4f24\u8840\u91cf", "\u83b7\u5f97\u7269\u54c1"};
        graphics.setColor(3014622);
        // counters[7] picks the layout: 0 shows five rows, 1 shows the first three labels one row
        // lower. rankBars 1 shows the running counters[13], and 2 shows the stored value
        // counters[i+8]. Row 3 is a percentage.
        if (counters[7] == 0) {
            for (int i = 0; i < posString.length; i++) {
                graphics.drawString(posString[i], 25, pos[i], Graphics.LEFT | Graphics.BASELINE);
                if (core.rankBars[i] == 1) {
                    if (i == 3) {
                        graphics.drawString("" + counters[13] + "%", 100, pos[i], Graphics.LEFT | Graphics.BASELINE);
                    } else {
                        graphics.drawString("" + counters[13], 100, pos[i], Graphics.LEFT | Graphics.BASELINE);
                    }
                } else if (core.rankBars[i] == 2) {
                    if (i == 3) {
                        graphics.drawString("" + counters[i + 8] + "%", 100, pos[i], Graphics.LEFT | Graphics.BASELINE);
                    } else {
                        graphics.drawString("" + counters[i + 8], 100, pos[i], Graphics.LEFT | Graphics.BASELINE);
                    }
                }
            }
        } else if (counters[7] == 1) {
            for (int i = 1; i < 4; i++) {
                graphics.drawString(posString[i - 1], 25, pos[i], Graphics.LEFT | Graphics.BASELINE);
                if (core.rankBars[i - 1] == 1) {
                    graphics.drawString("" + counters[13], 100, pos[i], Graphics.LEFT | Graphics.BASELINE);
                } else if (core.rankBars[i - 1] == 2) {
                    graphics.drawString("" + counters[i + 7], 100, pos[i], Graphics.LEFT | Graphics.BASELINE);
                }
            }
        }

        // Once core.resultFinished is set, a white strip flashes for four frames (rankRevealFrames
        // 1 to 4). From the fifth frame on, the rank title is drawn instead.
        if (core.resultFinished) {
            // 先闪白条，几帧后显示称号
            if (++rankRevealFrames > 4) {
                drawRankTitle(rank);
            } else {
                graphics.setColor(16777215);
                graphics.fillRect(0, 110, screenWidth, 4);
            }
        } else {
            int[] press5Color = {0, 15007685};
            // The prompt's outline is white on two of every four frames and black on the others,
            // which makes it blink.
            if (counters[0] % 4 <= 1) {
                press5Color[0] = 16777215;
            }
            drawOutlinedText("\u63095\u7ee7\u7eed", centerX, 120, press5Color, Graphics.HCENTER | Graphics.BOTTOM);
            rankRevealFrames = 0;
        }
        drawSoftKeys("ok", "");
    }

    // 绘制评价称号及其说明
    public void drawRankTitle(int rank) {
        // Rank 0 draws nothing. Ranks 1 to 9 each have a title, and other values draw only the
        // description.
        if (rank == 0) {
            return;
        }
        switch (rank) {
            case 1:
                // The title uses whatever color the caller left set; drawLevelReview leaves the
                // color of its label rows.
                graphics.drawString("\u53e4\u4e4b\u6076\u6765", centerX + 8, 113, Graphics.HCENTER | Graphics.BOTTOM);
                break;
            case 2:
                graphics.drawString("\u5927\u5c06\u519b", centerX + 8, 113, Graphics.HCENTER | Graphics.BOTTOM);
                break;
            case 3:
                graphics.drawString("\u9aa0\u9a91\u5c06\u519b", centerX + 8, 113, Graphics.HCENTER | Graphics.BOTTOM);
                break;
            case 4:
                graphics.drawString("\u8f85\u56fd\u5c06\u519b", centerX + 8, 113, Graphics.HCENTER | Graphics.BOTTOM);
                break;
            case 5:
                graphics.drawString("\u504f\u5c06", centerX + 8, 113, Graphics.HCENTER | Graphics.BOTTOM);
                break;
            case 6:
                graphics.drawString("\u90fd\u5c09", centerX + 8, 113, Graphics.HCENTER | Graphics.BOTTOM);
                break;
            case 7:
                graphics.drawString("\u767e\u592b\u957f", centerX + 8, 113, Graphics.HCENTER | Graphics.BOTTOM);
                break;
            case 8:
                graphics.drawString("\u4ec0\u957f", centerX + 8, 113, Graphics.HCENTER | Graphics.BOTTOM);
                break;
            case 9:
                graphics.drawString("\u5c06\u519b", centerX + 8, 113, Graphics.HCENTER | Graphics.BOTTOM);
                break;
            default:
                break;
        }

        graphics.setColor(14828031);
        // The description is drawn above the title, starting at x 22, y 99, indexed by the same
        // rank.
        graphics.drawString(GameData.rankDescriptions[rank], 22, 99, Graphics.LEFT | Graphics.TOP);
    }

    /**
     * 游戏内子菜单
     */
    public void drawSubMenu(int option) {
        drawTiledFrame(0, -1, -1, 0, 0);

        for (int i = 0; i < subMenuItems.length; i++) {
            // option counts from 9: option 9 highlights the first of the five items and 13 the
            // last, and any other value highlights none. Rows are 16 px apart from y 40.
            if (i == option - 9) {
                graphics.setColor(15007685);
                graphics.drawString(subMenuItems[i], centerX, 40 + i * 16, Graphics.BOTTOM | Graphics.HCENTER);
            } else {
                graphics.setColor(8033372);
                graphics.drawString(subMenuItems[i], centerX, 40 + i * 16, Graphics.BOTTOM | Graphics.HCENTER);
            }
        }

        drawSoftKeys("ok", "cen");
    }

    /**
     * 用数字图片绘制数值（最多四位，右对齐于x）
     */
    public void drawNumber(int number, int x, int y) {
        // Digit images for 0..9 sit at indices 39..48 of table 13. Digits are placed 5 px apart,
        // leftward from x.
        if (number == 0) {
            graphics.drawImage(images[13][39 + number], x, y, Graphics.LEFT | Graphics.BOTTOM);
        } else {
            int hundredFigure, tensFigure, unitFigure, thousandFigure;
            // Worked example for 305: unit 5, tens (5 - 5) / 10 = 0, hundreds (305 - 5) / 100 = 3,
            // thousands 0. The hundreds branch then draws 5 at x, 0 at x - 5 and 3 at x - 10, so
            // inner zeros are kept while leading zeros are dropped.
            unitFigure = number % 10;
            tensFigure = (number % 100 - unitFigure) / 10;
            hundredFigure = (number % 1000 - (tensFigure * 10 + unitFigure)) / 100;
            thousandFigure = number / 1000;
            if (thousandFigure == 0) {
                if (hundredFigure == 0) {
                    if (tensFigure == 0) {
                        graphics.drawImage(images[13][39 + unitFigure], x, y, Graphics.LEFT | Graphics.BOTTOM);
                    } else {
                        graphics.drawImage(images[13][39 + unitFigure], x, y, Graphics.LEFT | Graphics.BOTTOM);
                        graphics.drawImage(images[13][39 + tensFigure], x - 5, y, Graphics.LEFT | Graphics.BOTTOM);
                    }
                } else {
                    graphics.drawImage(images[13][39 + unitFigure], x, y, Graphics.LEFT | Graphics.BOTTOM);
                    graphics.drawImage(images[13][39 + tensFigure], x - 5, y, Graphics.LEFT | Graphics.BOTTOM);
                    graphics.drawImage(images[13][39 + hundredFigure], x - 10, y, Graphics.LEFT | Graphics.BOTTOM);
                }
            } else {
                graphics.drawImage(images[13][39 + unitFigure], x, y, Graphics.LEFT | Graphics.BOTTOM);
                graphics.drawImage(images[13][39 + tensFigure], x - 5, y, Graphics.LEFT | Graphics.BOTTOM);
                graphics.drawImage(images[13][39 + hundredFigure], x - 10, y, Graphics.LEFT | Graphics.BOTTOM);
                // number must stay below 10000 for the thousands figure to be a single digit that
                // has an image.
                graphics.drawImage(images[13][39 + thousandFigure], x - 15, y, Graphics.LEFT | Graphics.BOTTOM);
            }
        }
    }

    /**
     * 暂停菜单
     */
    public void drawPauseMenu(int option) {
        drawTiledFrame(0, -1, 2, 10, 130);
        graphics.setColor(15007685);

        String[] options = {"\u5347\u7ea7\u6b66\u5668", "\u4eba\u7269\u72b6\u6001", "\u7269\u54c1\u6536\u96c6",
                "\u77ed\u4fe1\u5546\u5e97"};
        // Four entries at y 34, 58, 82 and 106; option picks the one drawn selected.
        for (int i = 0; i < options.length; i++) {
            if (i == option) {
                drawMenuItem(0, 1, centerX, 34 + i * 24, options[i]);
            } else {
                drawMenuItem(1, 1, centerX, 34 + i * 24, options[i]);
            }
        }

        drawSoftKeys("ok", "cancel");
    }

    public void setCounters(int[] counters) {
        // Replaces the array reference, so the caller and this canvas then share one counters
        // array and see each other's changes.
        this.counters = counters;
    }

    // 按动画表绘制一帧，frame为负时直接用其相反数作为帧号
    private void drawSpriteFrame(int type, int imageId, int direction, int x, int y, int action, int frame) {
        int index;
        // A negative frame value skips the animation table and is used, negated, as the
        // spriteFrames index. Otherwise the index comes from spriteAnimations[type][action][frame][0].
        if (frame < 0) {
            index = -frame;
        } else {
            index = GameData.spriteAnimations[type][action][frame][0];
        }

        // Each part row is {image table, transform/anchor index, x offset, y offset, image index}.
        // The x offset is multiplied by the facing's sign (-1 or +1 in facingStyles[.][2]), so one
        // part list serves both facings. The part's transform is XORed with the facing transform
        // (0 or 2). For example, part transform 0 with facing 1 gives 2, which mirrors it.
        // slotOrder is the identity, so the part's own index is used unchanged.
        for (int i = 0; i < GameData.spriteFrames[type][index].length; i++) {
            int imageIndex = GameData.spriteFrames[type][index][i][0];
            int imageNumber = GameData.spriteFrames[type][index][i][4];

            // Field [1] of each part serves twice: as the column in anchorFlags and, through
            // slotOrder, as the part's own transform.
            drawImageRegion(images[imageIndex][imageNumber],
                    x - GameData.spriteFrames[type][index][i][2] * facingStyles[direction][2],
                    y + GameData.spriteFrames[type][index][i][3],
                    anchorFlags[direction][GameData.spriteFrames[type][index][i][1]],
                    slotOrder[GameData.spriteFrames[type][index][i][1]] ^ facingStyles[direction][0]);
        }
    }

    protected void drawImageRegion(Image image, int x, int y, int anchor, int change) {
        // change is a Sprite transform code: 0 none, 1 vertical flip (mirror plus a 180° turn), 2
        // horizontal mirror, 3 rotate 180°. The whole image is used as the region.
        graphics.drawRegion(image, 0, 0, image.getWidth(), image.getHeight(), change, x, y, anchor);
    }

    /**
     * 清屏函数
     */
    public void clearScreen() {
        graphics.setColor(0);
        graphics.fillRect(0, 0, screenWidth, screenHeight);
    }

    /**
     * 启动游戏线程
     */
    public void startThread() {
        new Thread(this).start();
    }

    protected long currentTimeMillis() {
        return System.currentTimeMillis();
    }

    /**
     * 程序被切到后台时转入暂停
     */
    protected void hideNotify() {
        // 这些状态下保持原状态
        if (core.state != 0 && core.state != 1 && core.state != 31 && core.state != 22 && core.state != 19) {
            // The current state is saved in pausedState before switching to 31, so it can be
            // resumed later; the music stops along with it.
            core.pausedState = core.state;
            core.state = 31;
            core.stopMusic();
        }

        // Cleared in every case, so no key stays held when the app comes back.
        core.keysHeld = 0;
    }

    protected void showNotify() {
    }

    /**
     * 加载特效图片集到 images[1]
     */
    public void loadSpriteSheet(int index) {
        // Only one file name is listed, so index must be 0.
        String[] names = {"mieshi.znn"};
        try {
            DataInputStream stream = new DataInputStream(getClass().getResourceAsStream("/data/" + names[index]));

            // 前4个字节为子图个数
            byte[] buf = new byte[4];
            stream.readFully(buf);
            DataInputStream dataInput = new DataInputStream(new ByteArrayInputStream(buf));
            // The layout matches the .znn files read by loadImageSet: a count, the sub-image
            // bounds, then one encoded sheet image.
            int boundCount = dataInput.readInt();
            short[][] bound = new short[boundCount][4];

            // 每个子图的x、y、w、h
            buf = new byte[2 * boundCount * 4];
            stream.readFully(buf);
            dataInput = new DataInputStream(new ByteArrayInputStream(buf));
            for (int i = 0; i < boundCount; i++) {
                for (int j = 0; j < bound[i].length; j++) {
                    bound[i][j] = dataInput.readShort();
                }
            }

            // 整张图片的字节长度与内容
            buf = new byte[4];
            stream.readFully(buf);
            dataInput = new DataInputStream(new ByteArrayInputStream(buf));
            int sheetSize = dataInput.readInt();
            byte[] sheetBytes = new byte[sheetSize];
            stream.readFully(sheetBytes);
            stream.close();
            Image sheet = Image.createImage(sheetBytes, 0, sheetSize);

            // The result goes into table 1 without setting imageLoaded[1]. A read error is caught
            // silently and leaves table 1 as it was, or partly filled if the error comes in the
            // loop below.
            images[1] = new Image[boundCount];
            for (int i = 0; i < bound.length; i++) {
                // Each sub-image is cut from the sheet with no transform.
                images[1][i] = Image.createImage(sheet, bound[i][0], bound[i][1], bound[i][2], bound[i][3], 0);
            }
        } catch (IOException ex) {
        }
    }

    private void initImageTables() {
        // 18 tables, numbered 0..17. Files 18 and 19 exist only as names for loadSceneTiles, which
        // stores their content in table 10.
        images = new Image[18][];
        imageLoaded = new boolean[18];
    }

    /**
     * 按需载入图片表
     */
    public void ensureImageLoaded(int table) {
        // A table loads once and stays loaded until unloadImageSet, releaseUnitData or
        // releaseSceneData clears its flag.
        if (imageLoaded[table]) {
            return;
        }

        // Every new load drops the background table 17 first, with its flag, which limits memory
        // held at once.
        if (images[17] != null) {
            images[17] = null;
            imageLoaded[17] = false;
        }

        // The row is cleared first, so a failed load leaves null rather than old images.
        images[table] = null;

        // Tables 15, 16 and 17 are read as packed image lists from .png files; all others are read
        // as cut sheets from .znn files.
        if (table != 15 && table != 16 && table != 17) {
            loadImageSet(table);
        } else {
            images[table] = loadImageArray("/data/" + table + ".png");
        }

        // Set even when the read failed, so the table is not tried again until a release clears
        // the flag.
        imageLoaded[table] = true;
    }

    /**
     * 读取由多张独立图片拼接而成的资源文件
     */
    public Image[] loadImageArray(String name) {
        System.out.println("name = " + name);
        Image[] result = null;
        int total = 0;
        int offset = 0;
        try {
            DataInputStream stream = new DataInputStream(getClass().getResourceAsStream(name));
            byte[] buf = new byte[4];
            stream.readFully(buf);
            DataInputStream dataInput = new DataInputStream(new ByteArrayInputStream(buf));
            // File layout: a 4-byte count, then one 4-byte length per image, then all image bytes
            // back to back. For two images of 300 and 500 bytes, 8 bytes of lengths follow the
            // count and then 800 bytes of images.
            int count = dataInput.readInt();

            result = new Image[count];
            int[] sizes = new int[count];

            // 每张图片的字节长度
            buf = new byte[4 * count];
            stream.readFully(buf);
            dataInput = new DataInputStream(new ByteArrayInputStream(buf));
            for (int i = 0; i < count; i++) {
                sizes[i] = dataInput.readInt();
                total += sizes[i];
            }

            // All image bytes are read into one buffer, and each image is decoded from its own
            // offset and length.
            buf = new byte[total];
            stream.readFully(buf);
            stream.close();
            for (int i = 0; i < sizes.length; i++) {
                // The offset advances by each size, so in the example above the second image
                // starts at byte 300.
                result[i] = Image.createImage(buf, offset, sizes[i]);
                offset += sizes[i];
            }
        } catch (IOException ex) {
        }

        // Null if the count could not be read; otherwise the array, with null entries for images
        // not decoded before a read error.
        return result;
    }

    public void noop() {
    }

    /**
     * 读取 /data/序号.znn 图片集到 images[table]
     */
    void loadImageSet(int table) {
        try {
            // Sheet format: a 4-byte count n, then n records of four shorts (x, y, width, height),
            // then a 4-byte length and that many bytes of one encoded image. Each record becomes a
            // sub-image cut from that image and is stored at its record index in images[table].
            DataInputStream stream = new DataInputStream(getClass().getResourceAsStream("/data/" + table + ".znn"));
            byte[] buf = new byte[4];
            stream.readFully(buf);
            DataInputStream dataInput = new DataInputStream(new ByteArrayInputStream(buf));
            int boundCount = dataInput.readInt();
            short[][] bound = new short[boundCount][4];

            // Four 2-byte shorts per record, so 8 bytes each; 10 records take 80 bytes.
            buf = new byte[2 * boundCount * 4];
            stream.readFully(buf);
            dataInput = new DataInputStream(new ByteArrayInputStream(buf));
            for (int i = 0; i < boundCount; i++) {
                for (int j = 0; j < bound[i].length; j++) {
                    bound[i][j] = dataInput.readShort();
                }
            }

            buf = new byte[4];
            stream.readFully(buf);
            dataInput = new DataInputStream(new ByteArrayInputStream(buf));
            int sheetSize = dataInput.readInt();
            byte[] sheetBytes = new byte[sheetSize];
            stream.readFully(sheetBytes);
            stream.close();
            Image sheet = Image.createImage(sheetBytes, 0, sheetSize);

            // Replaced only after the whole file has been read, so an IOException before this
            // point leaves images[table] as ensureImageLoaded left it.
            images[table] = new Image[boundCount];
            for (int i = 0; i < bound.length; i++) {
                images[table][i] = Image.createImage(sheet, bound[i][0], bound[i][1], bound[i][2], bound[i][3], 0);
            }
        } catch (IOException ex) {
        }
    }

    /* 显示头像 */
    public void drawPortrait(int num, int x, int y) {
        graphics.setColor(0);
        // Clears a 44 x 32 box whose bottom edge is y. It then draws the frame image (table 12,
        // index 70) and portrait num 4 px higher, both centred on x.
        graphics.fillRect(x - 22, y - 32, 44, 32);
        graphics.drawImage(images[uiSlot][70], x, y - 1, Graphics.HCENTER | Graphics.BOTTOM);
        graphics.drawImage(images[uiSlot][num], x, y - 5, Graphics.HCENTER | Graphics.BOTTOM);
    }

    // 多层边框
    public void drawFrameBox(int x, int y, int width, int height) {
        graphics.setColor(0);
        // Four rectangles, each 1 px further out and 2 px bigger: a black inner edge, two colored
        // rings and a black outer edge. For a 110 x 75 box at (8, 16), the outermost is at (5, 13)
        // with size 116 x 81.
        graphics.drawRect(x, y, width, height);
        graphics.setColor(15446090);
        graphics.drawRect(x - 1, y - 1, width + 2, height + 2);
        graphics.setColor(4933124);
        graphics.drawRect(x - 2, y - 2, width + 4, height + 4);
        graphics.setColor(0);
        graphics.drawRect(x - 3, y - 3, width + 6, height + 6);
    }

    /**
     * 关卡介绍
     */
    public void drawLevelIntro(int level) {
        drawTiledFrame(2, -1, -1, 0, 0);

        String[] functions = {"\u6b66\u5668\u5347\u7ea7", "\u5f00\u59cb\u6218\u5f79"};
        graphics.setColor(55295);
        graphics.drawString("\u5173\u5361\u4ecb\u7ecd", centerX, 24, Graphics.HCENTER | Graphics.BOTTOM);
        // Clips to a 120 x 30 window, so the scrolling text shows only in that band.
        graphics.setClip(13, 28, 120, 30);
        // 介绍文字向上滚动
        String textInfo = GameData.levelIntros[level];
        // y starts at 65 and moves up 1 px per counters[1] step, wrapping after three times the
        // text length. A 40-character intro cycles every 120 steps, reaching y -54 before it jumps
        // back to 65.
        drawWrappedText(graphics, textInfo, 16, 65 - counters[1] % (textInfo.length() * 3), screenWidth - 32, 25, highlightColor);
        graphics.setClip(0, 0, screenWidth, screenHeight);

        for (int i = 0; i < functions.length; i++) {
            // core.optionIndex chooses which of the two entries is drawn selected; the rows are at
            // y 80 and 106.
            if (i == core.optionIndex) {
                drawMenuItem(0, 1, centerX, 80 + i * 26, functions[i]);
            } else {
                drawMenuItem(1, 1, centerX, 80 + i * 26, functions[i]);
            }
        }

        drawSoftKeys("ok", "cancel");
    }

    public void collectGarbageNow() {
        runGarbageCollector();
    }

    /**
     * 战斗画面
     */
    public void drawBattleFrame(int objs[][], int shake, int cameraX, int cameraY, boolean exitsOpen, int shakeOffset, int statusUnit, int bossIndex, int specialHint, int fieldTop) {
        if (graphics == null) {
            return;
        }

        // 震屏偏移
        byte shakeX = 0;
        byte shakeY = 0;
        // A shake of 0, or any value outside 1..13, leaves the view still. For example, shake 1
        // moves the scene 3 px right and shake 2 moves it 3 px down.
        if (shake >= 1 && shake <= 13) {
            shakeY = shakeOffsetsY[shake - 1];
            shakeX = shakeOffsetsX[shake - 1];
        }

        // Tiles and objects go in first, so the HUD bands drawn below cover them.
        drawFieldSprites(cameraX + shakeX, cameraY + fieldTop + shakeY, objs);

        if (exitsOpen) {
            // counters[0] / 2 % 4 + 1 runs 1, 1, 2, 2, 3, 3, 4, 4 and repeats, so the markers bob
            // by 1 to 4 px, changing every two frames.
            drawExitMarkers(counters[0] / 2 % 4 + 1);
        }

        // During the hero's special-combo steps 1..8, in his last two action frames, the bars flash
        // red/white. Otherwise they take the color left by the earlier drawing.
        if (core.hero.comboStep >= 1 && core.hero.comboStep <= 8 && core.hero.frame >= core.hero.frames[core.hero.action].length - 2) {
            graphics.setColor((core.hero.comboStep % 2 == 0) ? 16711680 : 16777215);
        }
        // Bands of heights hudTop and hudBottom mask the top and bottom of the play field.
        graphics.fillRect(0, 0, screenWidth, core.hudTop);
        graphics.fillRect(0, screenHeight - core.hudBottom, screenWidth, core.hudBottom + 1);

        if (core.pickupEffect) {
            String[] pickupTexts = {"\u547d+20%", "\u547d+40%", "\u547d+60%", "\u6012+100%"};
            // The pickup text rises 2 px per pickupEffectTimer step. The four one-pixel shifted copies
            // form the outline.
            int textX = core.pickupEffectX + core.cameraX;
            int textY = core.pickupEffectY + core.cameraY - core.pickupEffectTimer * 2;
            graphics.setColor(0, 128, 0);
            if (core.pickupEffectType == 3) {
                graphics.setColor(0, 0, 128);
            }

            // 描边
            graphics.drawString(pickupTexts[core.pickupEffectType], textX - 1, textY, Graphics.BOTTOM | Graphics.HCENTER);
            graphics.drawString(pickupTexts[core.pickupEffectType], textX, textY - 1, Graphics.BOTTOM | Graphics.HCENTER);
            graphics.drawString(pickupTexts[core.pickupEffectType], textX + 1, textY, Graphics.BOTTOM | Graphics.HCENTER);
            graphics.drawString(pickupTexts[core.pickupEffectType], textX, textY + 1, Graphics.BOTTOM | Graphics.HCENTER);

            graphics.setColor(16777215);
            graphics.drawString(pickupTexts[core.pickupEffectType], textX, textY, Graphics.BOTTOM | Graphics.HCENTER);
        }

        drawUnitStatus(statusUnit);

        // The bottom-left status bar is left out while the scene is in boss-change mode.
        if (core.sceneMode != core.modeBossChange) {
            drawStatusBar();
        }

        // Restores a fixed 176 x 204 clip rather than the screen size.
        graphics.setClip(0, 0, 176, 204);
    }

    private void drawBars(int[][] bar, int percent, int style, boolean toGray) {
        graphics.setColor(8033372);
        // A 100-px backdrop at the first row's position and height goes in before the fills. Each
        // row is {color, x, y, width, height}.
        graphics.fillRect(bar[0][1], bar[0][2], 100, bar[0][4]);

        for (int i = 0; i < bar.length; i++) {
            if (toGray) {
                graphics.setColor(16777215);
            } else {
                graphics.setColor(bar[i][0]);
            }

            if (style == 0) { // 从左向右
                if (percent > 0) {
                    graphics.fillRect(bar[i][1], bar[i][2], bar[i][3] * percent / 100, bar[i][4]);
                }
            } else if (style == 1) { // 底端对齐
                // Style 1 fills upward from the bottom: with height 10 and percent 40, the fill
                // starts 6 px down and is 4 px tall.
                graphics.fillRect(bar[i][1], bar[i][2] + bar[i][4] - percent * bar[i][4] / 100, bar[i][3], percent * bar[i][4] / 100);
            } else { // 右端对齐
                // Style 2 keeps the right end fixed: with width 50 and percent 40, the fill starts
                // 30 px in and is 20 px wide.
                graphics.fillRect(bar[i][1] + bar[i][3] * (100 - percent) / 100, bar[i][2], bar[i][3] - bar[i][3] * (100 - percent) / 100, bar[i][4]);
            }
        }
    }

    /**
     * 绘制右上角单位血条与名字
     *
     * @param state 单位序号，-1 表示不绘制
     */
    public void drawUnitStatus(int unit) {
        if (unit == -1) {
            return;
        }
        // On the last stage, in state 5 with levelFlag 1, the status shown is always unit 0's,
        // whatever index was passed.
        if (core.lastRoom == core.currentRoom) {
            if (core.state == 5 && core.levelFlag == 1) {
                unit = 0;
            }
        }
        int k = 0;
        int m = 0;
        // tier picks bar length k and right margin m. In every case m - k = 42, so the bar's
        // right end stays at screenWidth - 42. The start x is pushed right by (k - width), so the
        // bar drains from the left. For example, k = 72, hp 50 and maxHp 100 give width 36 drawn
        // from screenWidth - 78. maxHp must be non-zero.
        if (core.enemies[unit].tier == 0) {
            k = 36;
            m = 78;
        } else if (core.enemies[unit].tier == 1) {
            k = 72;
            m = 114;
        } else if (core.enemies[unit].tier == 2) {
            k = 108;
            m = 150;
        }

        // While the shown unit has no health left, a red block flashes behind the bar, on for four
        // frames and off for four.
        if (core.enemies[unit].hp <= 0 && counters[0] / 4 % 2 == 0) { // 没血时闪烁
            graphics.setColor(16711680);
            graphics.fillRect(screenWidth - 41, 8, 36, 22);
        }

        int[] color = {13373964, 15811616, 13373964, 15871025};
        // Clamped at 0, so negative health draws an empty bar instead of a negative width.
        int width = core.enemies[unit].hp * k / core.enemies[unit].maxHp;
        if (width < 0) {
            width = 0;
        }
        drawProgressBar(screenWidth - m + (k - width), 16, width, color);

        graphics.setColor(14334210);
        // The name comes from GameData.unitNames by the unit's kindId and is centred 20 px from
        // the right edge.
        graphics.drawString(GameData.unitNames[core.enemies[unit].kindId], screenWidth - 20, 8, Graphics.HCENTER | Graphics.TOP);
    }

    /**
     * 左下角状态栏：等级、血条、怒气条、经验条和斩杀数
     */
    public void drawStatusBar() {
        graphics.setColor(16711680);

        graphics.drawImage(images[uiSlot][0], 0, screenHeight - 20, Graphics.LEFT | Graphics.BOTTOM);
        graphics.drawString("" + core.progress[0][1] + "\u7ea7", 6, screenHeight - 2, Graphics.LEFT | Graphics.BOTTOM);

        // 血量低于三成时闪烁
        if (core.hero.hp < core.hero.maxHp / 10 * 3) {
            // The low-health test uses integer steps: maxHp 95 gives 95 / 10 * 3 = 27, so the bar
            // flashes below 27. The two palettes swap every two frames.
            if (counters[0] % 4 >= 2) {
                int[] color = {13373964, 15811616, 13373964, 15871025};
                // Bars are 75 px at most, so hp 40 of maxHp 80 gives 37 px. maxHp must be
                // non-zero.
                drawProgressBar(37, 103, core.hero.hp * 75 / core.hero.maxHp, color);
            } else {
                int[] color = {14641510, 16157042, 14641510, 16218749};
                drawProgressBar(37, 103, core.hero.hp * 75 / core.hero.maxHp, color);
            }
        } else {
            int[] color = {13373964, 15811616, 13373964, 15871025};
            drawProgressBar(37, 103, core.hero.hp * 75 / core.hero.maxHp, color);
        }

        // 怒气满时闪烁
        if (core.power == core.maxPower) {
            // The power bar flashes only when power equals maxPower exactly. maxPower must be
            // non-zero.
            if (counters[0] % 4 >= 2) {
                int[] color = {2040305, 9742262, 2040305, 2521073};
                drawProgressBar(37, 110, core.power * 75 / core.maxPower, color);
            } else {
                int[] color = {6908662, 13487615, 6908662, 7185654};
                drawProgressBar(37, 110, core.power * 75 / core.maxPower, color);
            }
        } else {
            int[] color = {2040305, 9742262, 2040305, 2521073};
            drawProgressBar(37, 110, core.power * 75 / core.maxPower, color);
        }

        // 经验条
        int[] color = {1354800, 7597722, 1354800, 3264067};
        // The experience share of expToLevel is scaled to 75 px. expToLevel must be non-zero.
        drawProgressBar(37, 117, core.progress[0][0] * 75 / core.expToLevel, color);

        // 左上角的斩杀数
        graphics.drawString("" + counters[3] + "\u4eba\u65a9", 4, 4, Graphics.LEFT | Graphics.TOP);
    }

    public void clearLetterbox(int countDown) {
        graphics.setColor(0);
        // Covers letterboxHeight px in black at the top and the same height at the bottom.
        graphics.fillRect(0, 0, screenWidth, letterboxHeight);
        graphics.fillRect(0, screenHeight - letterboxHeight, screenWidth, screenHeight);
    }

    /**
     * 连击数
     */
    private void drawCountBadge() {
        int display = core.hitCombo;

        // Only the digits are capped at 9999; the thresholds below test the uncapped hitCombo.
        if (display > 9999) {
            display = 9999;
        }
        int hundreds, tens, units, thousands;
        // Example for hitCombo 1234: units 4, tens 3, hundreds 2, thousands 1. They are drawn with
        // right edges at 145, 127, 109 and 91, 18 px apart, with badge image 10 at screenWidth -
        // 28.
        units = display % 10;
        tens = (display % 100 - units) / 10;
        hundreds = (display % 1000 - (tens * 10 + units)) / 100;
        thousands = display / 1000;
        // flagMark is set while the hero's critical flag is on and is not cleared here.
        if (core.hero.critical) {
            flagMark = true;
        }

        // Nothing is drawn unless core.hitLanded is set. Digits here use table 13 indices 0..9,
        // unlike drawNumber's 39..48.
        if (core.hitLanded) {
            graphics.drawImage(images[13][units], 145, 42, Graphics.TOP | Graphics.RIGHT);
            if (core.hitCombo >= 10 || hundreds != 0) {
                graphics.drawImage(images[13][tens], 127, 42, Graphics.TOP | Graphics.RIGHT);
            }
            if (core.hitCombo >= 100) {
                graphics.drawImage(images[13][hundreds], 109, 42, Graphics.TOP | Graphics.RIGHT);
            }
            if (core.hitCombo >= 1000) {
                graphics.drawImage(images[13][thousands], 91, 42, Graphics.TOP | Graphics.RIGHT);
            }
            graphics.drawImage(images[13][10], screenWidth - 28, 40, Graphics.TOP | Graphics.LEFT);
        }
    }

    /**
     * 通关画面
     */
    public void drawVictoryScreen() {
        if (graphics == null) {
            return;
        }

        clearScreen();

        graphics.setColor(highlightColor);
        // The clip height grows with core.endingFade and reveals the five lines from the top down;
        // the lines sit at y 10, 25, 40, 55 and 70.
        graphics.setClip(0, 4, screenWidth, core.endingFade);
        graphics.drawString("\u606d\u559c\u901a\u5173", centerX, 10, Graphics.HCENTER | Graphics.TOP);
        graphics.drawString("\u611f\u8c22\u60a8\u7684\u652f\u6301", centerX, 25, Graphics.HCENTER | Graphics.TOP);
        graphics.drawString("\u4e09\u56fd\u731b\u5c064\u8fd1\u671f", centerX, 40, Graphics.HCENTER | Graphics.TOP);
        graphics.drawString("\u63a8\u51fa \u656c\u8bf7\u671f\u5f85\uff01", centerX, 55, Graphics.HCENTER | Graphics.TOP);
        graphics.drawString("示例工作室荣誉出品", centerX, 70, Graphics.HCENTER | Graphics.TOP);
        graphics.setClip(0, 0, screenWidth, screenHeight);

        graphics.drawString("\u63090\u952e\u8df3\u8fc7", centerX, screenHeight - 4, Graphics.HCENTER | Graphics.BOTTOM);
    }

    /**
     * 是否开启声音
     */
    public void drawSoundPrompt(int option) {
        clearScreen();

        // 释放标题画面图片
        if (images[titleSlot] != null) {
            // The title art is dropped at this prompt and a collection is requested to reclaim its
            // memory.
            images[titleSlot] = null;
            runGarbageCollector();
        }

        graphics.setColor(16711680);
        graphics.drawString("\u662f\u5426\u5f00\u542f\u58f0\u97f3?", centerX, 70, Graphics.HCENTER | Graphics.BOTTOM);
        graphics.drawString("\u662f", 0, screenHeight, Graphics.LEFT | Graphics.BOTTOM);
        graphics.drawString("\u5426", screenWidth, screenHeight, Graphics.RIGHT | Graphics.BOTTOM);
    }

    public void drawNothing(int screentrans) {
    }

    /**
     * 清除存档确定
     */
    public void drawClearSaveConfirm(int option) {
        drawTiledFrame(2, 1, -1, 0, 0);
        graphics.setColor(15007685);
        graphics.drawString("\u6e05\u9664\u5b58\u6863\u5f00\u59cb\u65b0\u6e38\u620f\uff1f", centerX, 25, Graphics.HCENTER | Graphics.BOTTOM);
        graphics.drawString("\u4ed8\u8d39\u9879\u53ea\u4fdd\u7559\uff1f", centerX, 40, Graphics.HCENTER | Graphics.BOTTOM);
        graphics.drawString("\u6b63\u7248\u9a8c\u8bc1\u53ca\u7b49\u7ea7\u4e0a\u9650", centerX, 55, Graphics.HCENTER | Graphics.BOTTOM);

        String[] commands = {"\u662f", "\u5426"};
        for (int i = 0; i < 2; i++) {
            if (option == i) {
                drawMenuItem(0, 1, centerX, 80 + i * 26, commands[i]);
            } else {
                drawMenuItem(1, 1, centerX, 80 + i * 26, commands[i]);
            }
        }

        drawSoftKeys("ok", "cancel");
    }

    public void timingStub() {
    }

    public void drawOkCancelFrame(int option) {
        drawSoftKeys("ok", "cancel");
    }

    // 底部软键图标，传入空串表示不显示
    public void drawSoftKeys(String leftkey, String rightkey) {
        if (leftkey != "") {
            // Passing the literal empty string hides that key's icon. The left icon is table 12
            // image 10 at the bottom-left and the right icon is image 9 at the bottom-right. The
            // label text itself is never drawn.
            graphics.drawImage(images[uiSlot][10], 3, screenHeight - 3, Graphics.LEFT | Graphics.BOTTOM);
        }
        if (rightkey != "") {
            graphics.drawImage(images[uiSlot][9], screenWidth - 3, screenHeight - 3, Graphics.RIGHT | Graphics.BOTTOM);
        }
    }

    /**
     * 带花边的通用背景框
     */
    public void drawTiledFrame(int mode, int state, int x, int y, int size) {
        if (graphics == null) {
            return;
        }

        // Fills the whole screen first, so the frame also clears whatever was drawn before.
        graphics.setColor(11059);
        graphics.fillRect(0, 0, screenWidth, screenHeight);

        // 顶部与底部边框
        for (int i = 0; i < 7; i++) {
            // Seven 20-px border tiles from x 20 to 140, drawn as is along the top and flipped
            // vertically (transform 1) along the bottom.
            graphics.drawImage(images[uiSlot][7], 20 + i * 20, 0, Graphics.LEFT | Graphics.TOP);
            drawImageRegion(images[uiSlot][7], 20 + i * 20, screenHeight, Graphics.LEFT | Graphics.BOTTOM, 1);
        }

        // 左右两侧边框
        for (int i = 0; i < 8; i++) {
            // Eight side tiles from y 22 to 162, mirrored (transform 2) on the right edge.
            graphics.drawImage(images[uiSlot][6], 0, 22 + i * 20, Graphics.LEFT | Graphics.TOP);
            drawImageRegion(images[uiSlot][6], screenWidth, 22 + i * 20, Graphics.RIGHT | Graphics.TOP, 2);
        }

        // 四个角
        graphics.drawImage(images[uiSlot][5], 0, 0, Graphics.LEFT | Graphics.TOP);
        // One corner image serves all four corners: it is mirrored, flipped and rotated
        // (transforms 2, 1 and 3), and each copy is anchored to its own screen corner.
        drawImageRegion(images[uiSlot][5], screenWidth, 0, Graphics.RIGHT | Graphics.TOP, 2);
        drawImageRegion(images[uiSlot][5], 0, screenHeight, Graphics.LEFT | Graphics.BOTTOM, 1);
        drawImageRegion(images[uiSlot][5], screenWidth, screenHeight, Graphics.RIGHT | Graphics.BOTTOM, 3);
    }

    /**
     * 退出游戏
     */
    public void stopGame() {
        // Only sets the flag; the thread exits at the start of its next pass.
        stopRequested = true;
    }

    /**
     * 绘制战场：背景层、角色与物件、前景层
     */
    public void drawFieldSprites(int offsetX, int offsetY, int objs[][]) {
        int i;
        int x;

        // 背景层
        for (i = 0; i < GameData.roomTiles[core.currentRoom][0].length; i++) {
            // Layer 0 of roomTiles is the background and layer 2 the foreground, and each tile is
            // {x, y, image index in table 10}. Layer 1 is not drawn here.
            x = GameData.roomTiles[core.currentRoom][0][i][0] + offsetX;
            // A tile is drawn only if part of it lies within 0..screenWidth horizontally; its
            // vertical position is not tested.
            if (x + images[10][GameData.roomTiles[core.currentRoom][0][i][2]].getWidth() >= 0 && x <= screenWidth) {
                graphics.drawImage(images[10][GameData.roomTiles[core.currentRoom][0][i][2]],
                        x,
                        GameData.roomTiles[core.currentRoom][0][i][1] + offsetY,
                        Graphics.TOP | Graphics.LEFT);
            }
        }

        // 闪屏效果
        if (core.flashTimer > 4) {
            // Above 4, flashTimer floods the screen, switching color every four ticks: 5..7 red,
            // 8..11 white, 12..15 red, and so on.
            graphics.setColor((core.flashTimer / 4 % 2 == 0) ? 16777215 : 16711680);
            graphics.fillRect(0, 0, screenWidth, screenHeight);
        }

        // 画面全黑
        if (core.specialActive) {
            graphics.setColor(0);
            graphics.fillRect(0, 0, 176, 204);
        }

        if (objs != null) {
            for (i = 0; i < objs.length; i++) {
                // During a flash only objects with a type of 0 or above are drawn, so the negative
                // types are hidden.
                if (core.flashTimer <= 4 || objs[i][0] >= 0) {
                    // Types 0 to 18 are animated sprites, drawn from row fields [0] type, [1]
                    // action, [2] frame, [4] and [5] position, and [7] facing.
                    if (objs[i][0] >= 0 && objs[i][0] <= 18) { // 角色动画
                        drawSpriteFrame(objs[i][0], objs[i][3], objs[i][7], objs[i][4] + offsetX, objs[i][5] + offsetY, objs[i][1], objs[i][2]);

                        // 动作5、6、7时叠加武器特效
                        if (objs[i][1] == 7 || objs[i][1] == 6 || objs[i][1] == 5) {
                            // Actions 5, 6 and 7 add a second animation from action slot 22, or 23
                            // while the hero's critical flag is on. It is drawn at [9], [10] with
                            // the same frame.
                            int slot = 22;
                            if (core.hero.critical) {
                                slot = 23;
                            }
                            // Both halves of the slot test reduce to objs[i][2] < 4, so the
                            // overlay needs a type above 0, a variant below 4 and no special attack running.
                            if (objs[i][0] > 0 && (slot == 23 && objs[i][2] < 4 || slot == 22 && objs[i][2] < 4) && !core.specialActive) {
                                drawSpriteFrame(objs[i][0], objs[i][3], objs[i][7], objs[i][9] + offsetX, objs[i][10] + offsetY, slot, objs[i][2]);
                            }
                        }
                    } else if (objs[i][0] == -10) {
                    } else if (objs[i][0] == -11) {
                        // Type -11 draws image [3] of table [2] at x [4] and y [6], anchored and
                        // flipped by the facing style in [7]. Types -12 and -13 use image [8] of
                        // table [3].
                        drawImageRegion(images[objs[i][2]][objs[i][3]], objs[i][4] + offsetX, objs[i][6] + offsetY, facingStyles[objs[i][7]][1], facingStyles[objs[i][7]][0]);
                    } else if (objs[i][0] == -12) { // 上下浮动的图标
                        // counters[0] / 2 % 5 moves the icon 0 to 4 px down, one step every two
                        // frames. Type -13 instead stays fixed 3 px down.
                        graphics.drawImage(images[objs[i][3]][objs[i][8]], objs[i][4] + offsetX, objs[i][5] + offsetY + counters[0] / 2 % 5, Graphics.BOTTOM | Graphics.HCENTER);
                    } else if (objs[i][0] == -13) {
                        graphics.drawImage(images[objs[i][3]][objs[i][8]], objs[i][4] + offsetX, objs[i][5] + offsetY + 3, Graphics.BOTTOM | Graphics.HCENTER);
                    }
                }
            }
        }

        // While the special attack has blacked out the field, the foreground layer is not drawn.
        if (core.specialActive) {
            return;
        }

        // 前景层
        for (i = 0; i < GameData.roomTiles[core.currentRoom][2].length; i++) {
            x = GameData.roomTiles[core.currentRoom][2][i][0] + offsetX;
            if (x + images[10][GameData.roomTiles[core.currentRoom][2][i][2]].getWidth() >= 0 && x <= screenWidth) {
                graphics.drawImage(images[10][GameData.roomTiles[core.currentRoom][2][i][2]],
                        x,
                        GameData.roomTiles[core.currentRoom][2][i][1] + offsetY,
                        Graphics.TOP | Graphics.LEFT);
            }
        }
    }

    /**
     * 地点选择
     */
    public void drawLevelMapScreen(int level, int room, int scrollMark) {
        graphics.setColor(11059);
        graphics.fillRect(0, 0, screenWidth, screenHeight);
        graphics.setColor(55295);
        graphics.drawString(levelNames[level], centerX, 20, Graphics.HCENTER | Graphics.BOTTOM);
        // The map is drawn between the level name and the hint row, using core.mapScrollX and
        // mapScrollY as its scroll.
        drawLevelMap(level, room, core.mapScrollX, core.mapScrollY);
        graphics.setColor(55295);
        graphics.drawString("\u65b9\u5411\u952e\u79fb\u52a8\u5730\u56fe", 7, screenHeight - 4, Graphics.LEFT | Graphics.BOTTOM);
        drawSoftKeys("", "cancel");
    }

    /**
     * 绘制关卡地图，已到达的节点画成方块，未到达的画成连线
     */
    public void drawLevelMap(int level, int room, int x, int y) {
        // The clip keeps the map between y 20 and screenHeight - 20, and the +20, +48 shift places
        // map coordinate (0, 0) inside that band.
        graphics.setClip(0, 20, screenWidth, screenHeight - 40);
        y += 48;
        x += 20;
        for (int i = 0; i < GameData.mapNodes[level].length; i++) {
            if (GameData.mapNodes[level][i][3] == 0) {
                graphics.setColor(5395018);
                // Nodes up to lastRoom are drawn as 48x27 boxes. Later ones are short segments:
                // type 1 is a 2x10 vertical piece, type 2 a 10x2 horizontal one. Field [3] chooses
                // the box fill.
                if (i <= core.lastRoom) {
                    graphics.fillRect(x + GameData.mapNodes[level][i][1], y + GameData.mapNodes[level][i][2], 48, 27);
                    graphics.setColor(15772968);
                    graphics.drawRect(x + GameData.mapNodes[level][i][1], y + GameData.mapNodes[level][i][2], 48, 27);
                } else {
                    graphics.setColor(16777215);
                    if (GameData.mapNodes[level][i][0] == 1) {
                        graphics.fillRect(x + GameData.mapNodes[level][i][1], y + GameData.mapNodes[level][i][2], 2, 10);
                    } else if (GameData.mapNodes[level][i][0] == 2) {
                        graphics.fillRect(x + GameData.mapNodes[level][i][1], y + GameData.mapNodes[level][i][2], 10, 2);
                    }
                }
            } else {
                graphics.setColor(0);
                if (i <= core.lastRoom) {
                    graphics.fillRect(x + GameData.mapNodes[level][i][1], y + GameData.mapNodes[level][i][2], 48, 27);
                    graphics.setColor(15772968);
                    graphics.drawRect(x + GameData.mapNodes[level][i][1], y + GameData.mapNodes[level][i][2], 48, 27);
                } else {
                    graphics.setColor(16777215);
                    if (GameData.mapNodes[level][i][0] == 1) {
                        graphics.fillRect(x + GameData.mapNodes[level][i][1], y + GameData.mapNodes[level][i][2], 2, 10);
                    } else if (GameData.mapNodes[level][i][0] == 2) {
                        graphics.fillRect(x + GameData.mapNodes[level][i][1], y + GameData.mapNodes[level][i][2], 10, 2);
                    }
                }
            }
        }
        // 当前节点闪烁的红框
        if (counters[0] % 10 < 5) {
            graphics.setColor(16711680);
            graphics.drawRect(x + GameData.mapNodes[level][core.currentRoom][1], y + GameData.mapNodes[level][core.currentRoom][2], 48, 27);
        }
        graphics.setClip(0, 0, screenWidth, screenHeight);
    }

    void drawBorder(int x, int y, int width, int height, int color, int type) {
        graphics.setColor(color);

        // Type 3 draws a solid 3-px frame from four fills, and type 1 draws a 1-px frame inset by
        // one pixel. Any other type only sets the color.
        if (type == 3) {
            graphics.fillRect(x, y, 3, height);
            graphics.fillRect(x, y, width, 3);
            graphics.fillRect(x, y + height - 3, width, 3);
            graphics.fillRect(x + width - 3, y, 3, height);
        } else if (type == 1) {
            graphics.fillRect(x + 1, y + 1, 1, height - 2);
            graphics.fillRect(x + 1, y + 1, width - 2, 1);
            graphics.fillRect(x + 1, y + height - 2, width - 2, 1);
            graphics.fillRect(x + width - 2, y + 1, 1, height - 2);
        }
    }

    public void drawTitleBackground() {
        if (graphics == null) {
            return;
        }
        clearScreen();

        // The first call only loads table 17 and shows nothing; the image appears from the next
        // frame on. ensureImageLoaded drops table 17 before every load, so loading any other table
        // clears it and it is reloaded on a later frame.
        if (images[17] == null) {
            ensureImageLoaded(17);
        } else {
            graphics.drawImage(images[17][0], 0, 0, 0);
        }
        graphics.setColor(0);
        // Black bands of height core.titleY cover the top and bottom edges.
        graphics.fillRect(0, 0, screenWidth, core.titleY);
        graphics.fillRect(0, screenHeight - core.titleY, screenWidth, screenHeight);
    }

    // 横排自动换行文字，'|' 表示换行
    void drawWrappedText(Graphics graphics, String str, int offX, int offY, int maxPixelWidth, int maxPixelHeight, int color) {
        int cnWidth = 12;
        int fontHeight = 12;
        // Uses fixed 12-px cells. maxPixelWidth 105 gives 8 characters per row and an offset of
        // (105 % 12) / 2 = 4 px to centre the rows.
        int maxlen = maxPixelWidth / cnWidth; // 每行最多可以容纳的字数
        int offset = maxPixelWidth % cnWidth / 2;
        graphics.setColor(color);

        int shift = 0; // 换行造成的位置偏移
        for (int i = 0; i < str.length(); i++) {
            String aChar = str.substring(i, i + 1);

            if (!aChar.equals("|") && aChar != null) {
                // The cell index shift + i gives the column (index % maxlen) and the row (index /
                // maxlen); rows are 13 px apart.
                graphics.drawString(aChar, offX + offset + (shift + i) % maxlen * cnWidth, offY + (fontHeight + 1) * ((shift + i) / maxlen), Graphics.TOP | Graphics.LEFT);
            } else if ((i + shift) % maxlen != 0) {
                // A '|' in mid-row advances shift so the next character starts a new row. With 8
                // per row, a '|' at cell 3 adds 8 - 3 - 1 = 4, so the next character, index 4,
                // lands in cell 8: row 1, column 0.
                shift += maxlen - (i + shift) % maxlen - 1;
            } else {
                // A '|' already at a row start takes no cell: shift drops by one, so the next
                // character reuses that cell.
                shift--;
            }
        }
    }

    // 竖排文字，列从右向左排列，'|' 表示换列
    void drawVerticalText(Graphics graphics, String str, int offX, int offY, int maxPixelWidth, int maxPixelHeight, int color) {
        // The column width is the font's width of a CJK character, with 16 as the fallback when
        // the font reports 0; columns step 5 px wider than that.
        int cnWidth = smallFont.charWidth('国');
        if (cnWidth == 0) {
            cnWidth = 16;
        }
        int fontHeight = smallFont.getHeight();
        // maxlen counts characters per column but is taken from maxPixelWidth, while the centring
        // offset comes from maxPixelHeight.
        int maxlen = maxPixelWidth / cnWidth;
        int offset = maxPixelHeight % fontHeight / 2;
        graphics.setColor(color);

        int shift = 0;
        for (int i = 0; i < str.length(); i++) {
            String aChar = str.substring(i, i + 1);

            if (!aChar.equals("|") && aChar != null) {
                // Column n sits n * (cnWidth + 5) px left of offX, and characters run down it
                // fontHeight apart. The '|' handling below matches drawWrappedText but starts a
                // new column instead of a row.
                int drawOffsetX = offX - (cnWidth + 5) * ((shift + i) / maxlen);
                // Characters in columns left of x 0, or more than 32 px past the right edge, are
                // skipped.
                if (drawOffsetX >= 0 && drawOffsetX <= screenWidth + 32) {
                    graphics.drawString(aChar, drawOffsetX, offY + offset + (shift + i) % maxlen * fontHeight, Graphics.TOP | Graphics.LEFT);
                }
            } else if ((i + shift) % maxlen != 0) {
                shift += maxlen - (i + shift) % maxlen - 1;
            } else {
                shift--;
            }
        }
    }

    // 绘制场景中的提示标记
    private void drawExitMarkers(int offset) {
        // Each exit row is {x, y, direction}, placed relative to the camera.
        for (int j = 0; j < core.exits[core.currentRoom].length; j++) {
            // In level 9, with gateOpened 0, marker 2 on stage 4 and marker 1 on stage 5 are
            // hidden.
            if (core.currentLevel != 9 || core.gateOpened != 0
                    || (core.currentRoom != 4 || j != 2) && (core.currentRoom != 5 || j != 1)) {
                drawExitMarker(core.exits[core.currentRoom][j][2], offset, core.exits[core.currentRoom][j][0], core.exits[core.currentRoom][j][1]);
            }
        }
    }

    private void drawExitMarker(int direction, int offset, int x, int y) {
        // 每个方向：{锚点, x偏移, y偏移, 变换}
        int[][] markerStyles = {
                {Graphics.LEFT | Graphics.VCENTER, 0, 0, 2},
                {Graphics.HCENTER | Graphics.TOP, 0, 0, 0},
                {Graphics.RIGHT | Graphics.VCENTER, 0, 0, 0},
                {Graphics.HCENTER | Graphics.BOTTOM, 0, 0, 3}};
        int drawX = core.cameraX + x;
        int drawY = core.cameraY + y;
        // Directions 1 and 3 use table 12 image 1 and bob on y; directions 0 and 2 use image 2 and
        // bob on x. Direction 0 is mirrored and 3 rotated 180°, so two arrow images cover all four
        // sides.
        if (direction != 0 && direction != 2) {
            drawImageRegion(images[uiSlot][1], drawX + markerStyles[direction][1], drawY + markerStyles[direction][2] + offset, markerStyles[direction][0], markerStyles[direction][3]);
        } else {
            drawImageRegion(images[uiSlot][2], drawX + markerStyles[direction][1] + offset, drawY + markerStyles[direction][2], markerStyles[direction][0], markerStyles[direction][3]);
        }
    }

    // 提示对话框
    private void drawDialogBox(int offX, int offY, int boxWidth, int boxHeight, int coord, String words) {
        graphics.setColor(0);
        // The box is 110 x 75 at offX, offY, with its text wrapped at 105 px.
        graphics.fillRect(offX, offY, 110, 75);
        drawFrameBox(offX, offY, 110, 75);
        drawWrappedText(graphics, words, offX + 4, offY + 8, 105, 75, highlightColor);
        graphics.setColor(0);
        // A 14 x 18 tab straddles the bottom edge under the screen centre and carries the 0 key
        // label.
        graphics.fillRect(centerX - 7, offY + 71, 14, 18);
        graphics.setColor(highlightColor);
        graphics.drawRect(centerX - 7, offY + 71, 14, 18);
        graphics.setColor(16777215);
        graphics.drawString("0", centerX, offY + 70, Graphics.HCENTER | Graphics.TOP);
    }

    /**
     * 按提示序号拼出提示文字并显示
     */
    public void drawHintText(int message, int arg) {
        if (message == -1 || message >= hintCodes.length) {
            return;
        }

        StringBuffer strBuf = new StringBuffer();
        for (int i = 0; i < hintCodes[message].length; i++) {
            // The (byte) 0x82 entries in hintCodes equal -126 here. Case 2 reports
            // progress[0][6]; every other case reports progress[0][7].
            if (hintCodes[message][i] == -126) { // 已收集数量
                if (message == 2) {
                    strBuf.append("" + core.progress[0][6] + "\u518c");
                } else {
                    strBuf.append("" + core.progress[0][7] + "\u518c");
                }
            } else if (hintCodes[message][i] == -127) {
                // -127 reads messages[71 + arg], so that index must exist in messages when
                // such a code is used.
                strBuf.append(messages[71 + arg]);
            } else if (hintCodes[message][i] == -128) {
                strBuf.append(arg);
            } else if (hintCodes[message][i] == -125) { // 获得的书
                String[] s = {"\u751f\u547d\u4e4b\u4e66", "\u653b\u51fb\u4e4b\u4e66", "\u91cd\u51fb\u4e4b\u4e66",
                        "\u5f3a\u529b\u4e4b\u4e66", "\u795e\u79d8\u4e4b\u4e66"};
                // arg must be 0..4 for the book names.
                strBuf.append(s[arg] + "1\u672c");
            } else {
                strBuf.append(messages[hintCodes[message][i]]);
            }
        }
        // The assembled text is shown in a box at (8, 16).
        drawDialogBox(8, 16, 0, 2, 1, strBuf.toString());
    }

    public void runGarbageCollector() {
        // Requests a collection and yields so other threads can run; used after large image tables
        // are dropped.
        Runtime.getRuntime().gc();
        Thread.yield();
    }

    public void unloadImageSet(int slot) {
        // Clearing the flag lets ensureImageLoaded load this table again on its next use.
        images[slot] = null;
        imageLoaded[slot] = false;
        runGarbageCollector();
    }

    /**
     * 战役选择
     */
    public void drawCampaignSelect(int option) {
        drawTiledFrame(2, 0, 2, 10, 66);
        graphics.setColor(16771587);
        graphics.drawString("\u5178\u97e6", centerX, 30, Graphics.HCENTER | Graphics.TOP);
        // Shows the selected level's name as a selected menu item. drawMenuItem dims it in state 2
        // when the level is at or beyond progress[0][2].
        drawMenuItem(0, 1, centerX, screenHeight - 45, levelNames[core.selectedLevel]);
        graphics.setColor(16771587);
        // progress[0][2] is printed as the count of opened levels.
        graphics.drawString("\u51717\u5927\u5173\uff0c\u5df2\u5f00\u542f" + core.progress[0][2] + "\u5173",
                centerX, screenHeight - 25, Graphics.HCENTER | Graphics.BOTTOM);
        drawSoftKeys("ok", "cancel");
    }

    /**
     * 按场景读取场景图片集到 images[10]
     */
    public void loadSceneTiles(int level, int scene) {
        // Scenes 0..7 map to file 18 or 19, so scene must stay within 0..7.
        int table = (new int[]{18, 19, 18, 18, 19, 18, 19, 19})[scene];
        try {
            DataInputStream stream = new DataInputStream(getClass().getResourceAsStream("/data/" + table + ".znn"));
            byte[] buf = new byte[4];
            stream.readFully(buf);
            DataInputStream dataInput = new DataInputStream(new ByteArrayInputStream(buf));
            int boundCount = dataInput.readInt();
            short[][] bound = new short[boundCount][4];

            buf = new byte[2 * boundCount * 4];
            stream.readFully(buf);
            dataInput = new DataInputStream(new ByteArrayInputStream(buf));
            for (int i = 0; i < boundCount; i++) {
                for (int j = 0; j < bound[i].length; j++) {
                    bound[i][j] = dataInput.readShort();
                }
            }

            buf = new byte[4];
            stream.readFully(buf);
            dataInput = new DataInputStream(new ByteArrayInputStream(buf));
            int sheetSize = dataInput.readInt();
            byte[] sheetBytes = new byte[sheetSize];
            stream.readFully(sheetBytes);
            stream.close();
            Image sheet = Image.createImage(sheetBytes, 0, sheetSize);

            // Unlike ensureImageLoaded, this sets table 10 directly and leaves imageLoaded[10]
            // unchanged.
            images[10] = new Image[boundCount];
            for (int i = 0; i < bound.length; i++) {
                images[10][i] = Image.createImage(sheet, bound[i][0], bound[i][1], bound[i][2], bound[i][3], 0);
            }
        } catch (IOException ex) {
        }
    }

    // 载入单位所用的图片集
    public void loadUnitImages(int unit) {
        // spriteSlots maps the unit to its image table. A table that is already filled is kept,
        // and imageLoaded is not touched either way.
        byte slot = GameData.spriteSlots[unit];
        if (images[slot] != null) {
            return;
        }
        loadImageSet(slot);
    }

    /**
     * 对话条，position为0时在顶部，否则在底部
     */
    public void drawSpeechBar(int nameIndex, int portrait, String text, int position) {
        int x;
        int y;
        if (position == 0) {
            x = 2;
            y = 2;
        } else {
            x = 2;
            y = screenHeight - 28;
        }
        graphics.setColor(0);
        graphics.fillRect(x, y, 122, 24);
        graphics.setColor(15007685);
        graphics.drawRect(x, y, 122, 24);
        if (position == 0) {
            graphics.setColor(14334210);
            // With the bar at the top, the name goes below it at y + 38; with the bar at the
            // bottom, it goes above at y - 2. In both cases it is centred at x + 91.
            graphics.drawString(GameData.unitNames[nameIndex], x + 91, y + 38, Graphics.HCENTER | Graphics.BASELINE);
            graphics.setColor(15007685);
            int[] color = {18244, 15007685};
            // The text is centred at x + 56 with its bottom on the box's lower edge and is
            // outlined in the first color.
            drawOutlinedText(text, x + 56, y + 24, color, Graphics.HCENTER | Graphics.BOTTOM);
        } else {
            graphics.setColor(14334210);
            graphics.drawString(GameData.unitNames[nameIndex], x + 91, y - 2, Graphics.HCENTER | Graphics.BASELINE);
            graphics.setColor(15007685);
            int[] color = {18244, 15007685};
            drawOutlinedText(text, x + 56, y + 24, color, Graphics.HCENTER | Graphics.BOTTOM);
        }
    }

    public void drawBlank(int option) {
    }

    /**
     * 释放单位的动画数据与图片
     */
    public void releaseUnitData(short index) {
        // Only indices 0..10 are released; larger ones return at once.
        if (index > 10) {
            return;
        }
        System.out.println("\u6e05\u9664index = " + index);
        // Animation, frames and hit boxes are swapped for empty arrays rather than null, so loops
        // over them find zero entries. spriteLoaded is cleared so the data can be loaded again.
        GameData.spriteAnimations[index] = new short[0][0][0];
        byte slot = GameData.spriteSlots[index];
        images[slot] = null;
        imageLoaded[slot] = false;
        core.bodyBoxes[index] = new short[0][0];
        core.attackBoxes[index] = new short[0][0];
        GameData.spriteFrames[index] = new short[0][0][0];
        core.spriteLoaded[index] = false;
        System.gc();
        Thread.yield();
    }

    /**
     * 上下合拢的幕布：状态1合拢，2停留，3打开
     */
    public void drawCurtain() {
        // Transition 0 draws nothing and 2 keeps the curtain closed without movement; 1 closes it
        // and 3 opens it.
        if (core.transition == 0) {
            return;
        }
        if (core.transition == 1) {
            // Closing grows each half by 10 px per frame up to centerY. For centerY 64 that gives
            // 10, 20, ..., 60 and then 64.
            if (curtainHeight <= centerY) {
                curtainHeight += 10;
                if (curtainHeight >= centerY) {
                    curtainHeight = centerY;
                    // Once the curtain is closed, curtainFrame counts hold frames. After 11 it
                    // resets to 0 and the transition becomes 2.
                    if (++curtainFrame > 10) {
                        curtainFrame = 0;
                        core.transition = 2;
                    }
                }
            }
        } else if (core.transition == 3 && curtainHeight > 0) {
            // Opening shrinks each half by 10 px per frame, and at 0 the transition ends.
            curtainHeight -= 10;
            if (curtainHeight <= 0) {
                curtainHeight = 0;
                core.transition = 0;
            }
        }
        // curtainFrame is 0 while the curtain moves, so the jolt applies only during the hold.
        int shake = curtainOffsets[curtainFrame];
        graphics.setColor(8730);
        graphics.fillRect(0, 0, screenWidth, curtainHeight);
        graphics.fillRect(0, screenHeight - curtainHeight, screenWidth, screenHeight);
        // The edge image is drawn four ways around centerX: mirrored for the right side and
        // flipped for the lower half, so both halves meet with decorated edges. The jolt moves all
        // four by the same offset.
        graphics.drawImage(images[uiSlot][8], centerX, shake + curtainHeight, Graphics.RIGHT | Graphics.BOTTOM);
        drawImageRegion(images[uiSlot][8], centerX, shake + curtainHeight, Graphics.LEFT | Graphics.BOTTOM, 2);
        drawImageRegion(images[uiSlot][8], centerX, shake + screenHeight - curtainHeight, Graphics.RIGHT | Graphics.TOP, 1);
        drawImageRegion(images[uiSlot][8], centerX, shake + screenHeight - curtainHeight, Graphics.LEFT | Graphics.TOP, 3);
    }

    public void drawOverlay(int[][] objs, int option) {
    }

    /**
     * 人物状态
     */
    public void drawPlayerStatus() {
        drawTiledFrame(2, -1, 2, 10, 140);
        graphics.setColor(15007685);
        graphics.drawString("\u7b49\u7ea7", 20, 45, Graphics.LEFT | Graphics.BOTTOM);
        graphics.drawString("" + core.progress[0][1], 70, 45, Graphics.LEFT | Graphics.BOTTOM);
        graphics.drawString("\u751f\u547d", 20, 60, Graphics.LEFT | Graphics.BOTTOM);
        // Values come straight from core.hero and progress[0][1]; the crit chance is shown as a
        // percent.
        graphics.drawString("" + core.hero.maxHp, 70, 60, Graphics.LEFT | Graphics.BOTTOM);
        graphics.drawString("\u653b\u51fb\u529b", 20, 75, Graphics.LEFT | Graphics.BOTTOM);
        graphics.drawString("" + core.hero.attack, 70, 75, Graphics.LEFT | Graphics.BOTTOM);
        graphics.drawString("\u91cd\u51fb\u7387", 20, 90, Graphics.LEFT | Graphics.BOTTOM);
        graphics.drawString("" + core.hero.critChance + "%", 70, 90, Graphics.LEFT | Graphics.BOTTOM);
        graphics.drawString("\u91cd\u51fb\u529b", 20, 105, Graphics.LEFT | Graphics.BOTTOM);
        graphics.drawString("" + core.hero.critDamage, 70, 105, Graphics.LEFT | Graphics.BOTTOM);
        drawSoftKeys("ok", "cancel");
    }

    /**
     * 物品收集：强化之书与强化卷轴的数量
     */
    public void drawItemsPage(int cursor, int page) {
        drawTiledFrame(2, -1, 2, 10, 170);

        graphics.setFont(smallFont);

        String[] strings = {"\u5f3a\u5316\u4e4b\u4e66:", "\u5f3a\u5316\u5377\u8f74:"};

        graphics.setColor(15007685);
        for (int i = 0; i < strings.length; i++) {
            graphics.drawString(strings[i], 26, 60 + i * 40, Graphics.LEFT | Graphics.BOTTOM);
            // The rows show progress[0][6] and progress[0][7], the same counts that drawHintText
            // reports.
            graphics.drawString("" + core.progress[0][6 + i], 84, 60 + i * 40, Graphics.LEFT | Graphics.BOTTOM);
        }

        drawSoftKeys("", "cancel");
    }

    public void drawStatsTable(int skill, int level, int table[][]) {
        drawTiledFrame(0, -1, 2, 10, 155);

        graphics.setColor(highlightColor);
        String[] strings = {"\u7b49\u7ea7", "\u653b\u51fb\u529b", "\u751f\u547d", "\u91cd\u51fb\u7387", "\u91cd\u51fb\u529b"};

        for (int i = 0; i < strings.length; i++) {
            graphics.drawString(strings[i], 10, 38 + i * 14, Graphics.LEFT | Graphics.BASELINE);

            // table[0] holds the current values and table[1] the upgraded ones. A -1 in
            // table[1][i] shows the current value for that row, and row 3 gets a percent sign.
            if (table[1][i] == -1) {
                if (i == 3) {
                    graphics.drawString("" + table[0][i] + "%", 82, 38 + i * 14, Graphics.HCENTER | Graphics.BASELINE);
                } else {
                    graphics.drawString("" + table[0][i], 82, 38 + i * 14, Graphics.HCENTER | Graphics.BASELINE);
                }
            } else {
                if (i == 3) {
                    graphics.drawString("" + table[1][i] + "%", 82, 38 + i * 14, Graphics.HCENTER | Graphics.BASELINE);
                } else {
                    graphics.drawString("" + table[1][i], 82, 38 + i * 14, Graphics.HCENTER | Graphics.BASELINE);
                }
            }
        }
        drawSoftKeys("ok", "cancel");
    }

    // 描边文字：colors[0]为描边色，colors[1]为文字色
    public void drawOutlinedText(String text, int x, int y, int[] colors, int anchor) {
        // Four copies shifted 1 px in each direction, drawn in colors[0], form the outline, and
        // the text in colors[1] goes on top. colors[1] is left set afterwards.
        graphics.setColor(colors[0]);
        graphics.drawString(text, x + 1, y, anchor);
        graphics.drawString(text, x - 1, y, anchor);
        graphics.drawString(text, x, y + 1, anchor);
        graphics.drawString(text, x, y - 1, anchor);
        graphics.setColor(colors[1]);
        graphics.drawString(text, x, y, anchor);
    }

    /**
     * 释放场景数据
     */
    public void releaseSceneData() {
        // Drops the background table and the scene tiles along with the room data tables and
        // core.exits. imageLoaded[10] is not reset here.
        images[17] = null;
        imageLoaded[17] = false;
        GameData.roomBounds = null;
        GameData.roomLayers = null;
        GameData.roomTiles = null;
        core.exits = null;
        GameData.roomEnemies = null;
        GameData.spawnAreas = null;
        images[10] = null;
        System.gc();
        Thread.yield();
    }

    /**
     * 游戏帮助的标题
     */
    public void drawTutorialTip(int item, int option) {
        drawTiledFrame(0, 0, -1, 10, 141);

        String[] menuNames = {"\u5982\u4f55\u83b7\u5f97\u5377\u8f74\u548c\u4e66\u7c4d",
                "\u5982\u4f55\u6253\u51fa\u9ad8\u8fde\u51fb\u6570",
                "\u5982\u4f55\u63d0\u9ad8\u6e38\u620f\u5b8c\u6210\u5ea6",
                "\u5982\u4f55\u83b7\u5f97\u66f4\u9ad8\u7684\u8bc4\u4ef7"};

        graphics.setColor(55295);
        // The title uses the large font, and then the small font is restored for whatever draws
        // next.
        graphics.setFont(largeFont);
        graphics.drawString(menuNames[item], centerX, 40, Graphics.HCENTER | Graphics.BOTTOM);
        graphics.setFont(smallFont);
        // textOffset is set to 46, just below the title's bottom at y 40.
        textOffset = 46;
    }

    // 单行文字，"#数字" 切换为 colorTable 中的颜色
    void drawColoredText(String str, int offX, int offY, int color) {
        graphics.setColor(color);
        int initX = offX;
        int dealtX = 0;
        for (int i = 0; i < str.length(); i++) {
            char chars = str.charAt(i);

            if (chars == '#') {
                // A '#' consumes the following digit, which selects colorTable[0] or
                // colorTable[1]; the marker takes no cell. The digit must be 0 or 1.
                i++;
                int colorIdx = Integer.parseInt("" + str.charAt(i));
                graphics.setColor(colorTable[colorIdx]);
            } else {
                // Characters sit on a 12-px grid, 15 px below offY.
                graphics.drawChar(chars, initX + dealtX * 12, offY + 15, Graphics.TOP | Graphics.LEFT);
                dealtX++;
            }
        }
    }

    /**
     * 去掉颜色标记后的字数
     */
    int measureTextWidth(String str) {
        int len = str.length();
        for (int i = 0; i < str.length(); i++) {
            if (str.charAt(i) == '#') {
                // Each '#' and its digit are removed as two characters, so "#1ab" has length 4 and
                // measures 2.
                len -= 2;
                i++;
            }
        }
        return len;
    }

    /**
     * 猛将榜，新获得的称号闪现在选中的行
     */
    public void drawOfficerList(int page, int selectedRow, int newRank) {
        clearScreen();

        String[] rankNames = {"", "\u53e4\u4e4b\u6076\u6765", "\u5927\u5c06\u519b", "\u9aa0\u9a91\u5c06\u519b",
                "\u8f85\u56fd\u5c06\u519b", "\u504f\u5c06", "\u90fd\u5c09", "\u767e\u592b\u957f", "\u4ec0\u957f",
                "\u5c06\u519b", ""};

        graphics.setColor(55295);
        // Rows are drawn only when counters[7] is 0; otherwise only the soft key is shown.
        if (counters[7] == 0) {
            graphics.setFont(smallFont);
            for (int j = 0; j < levelNames.length; j++) {
                graphics.setColor(15007685);
                graphics.drawString(levelNames[j], 4, 4 + 14 * j, Graphics.LEFT | Graphics.TOP);

                int choice = core.bestRanks[page][j];

                if (j == selectedRow) {
                    // counters[15] rises each frame on the selected row: up to 3 it shows a thin
                    // 2-px white line, from 4 to 6 a 4-px white strip, and after that the new rank
                    // name in red. The selected row never shows its stored rank.
                    if (++counters[15] > 6) {
                        graphics.setColor(16711680);
                        graphics.drawString(rankNames[newRank], 100, 4 + 14 * j, Graphics.HCENTER | Graphics.TOP);
                    } else if (counters[15] > 3) {
                        graphics.setColor(16777215);
                        graphics.fillRect(0, 10 + 14 * j, screenWidth, 4);
                    } else {
                        graphics.setColor(16777215);
                        graphics.fillRect(0, 8 + 14 * j, screenWidth, 2);
                    }
                } else {
                    graphics.setColor(15007685);
                    if (choice == 0) {
                        graphics.drawString("\u672a\u5b8c\u6210", 100, 4 + 14 * j, Graphics.HCENTER | Graphics.TOP);
                    } else {
                        graphics.drawString(rankNames[choice], 100, 4 + 14 * j, Graphics.HCENTER | Graphics.TOP);
                    }
                }
            }
        }

        drawSoftKeys("", "cancel");
    }

    /**
     * 梦醒的剧情文字
     */
    public void drawDreamScene() {
        drawTiledFrame(0, 0, -1, 10, 141);
        drawWrappedText(graphics, "  \u8fd9\u65f6\u5178\u97e6\u4ece\u68a6\u4e2d\u60ca\u9192.....|  \u5178\u97e6\u5e76\u4e0d\u77e5\u9053\u4eca\u65e5\u4e4b\u68a6\u9884\u793a\u4e86\u4e0d\u4e45\u4ee5\u540e\u4e00\u573a\u51b3\u5b9a\u4ed6\u547d\u8fd0\u7684\u6218\u6597\u3002",
                10, 20, 106, 80, 15007685);
        drawSoftKeys("", "cancel");
    }

    private int absoluteValue(int a) {
        return a < 0 ? -a : a;
    }

    /* 短信商店 */
    public void drawShopDialog(int screen, int cursor) {
        drawTiledFrame(2, -1, -1, 0, 0);
        // Entries are picked by screen, and only screens 0 to 5, 8 and 10 read this table.
        String[] contents = {
                "\u8bd5\u73a9\u5173\u5361\u5df2\u7ed3\u675f\uff0c\u60a8\u5df2\u5b8c\u6210\u5168\u90e8\u6e38\u620f\u76841%\u3002\u672c\u6e38\u620f\u5171\u6709\u4e03\u5927\u6218\u5f79\uff0c4\u5143\u6b63\u7248\u9a8c\u8bc1\uff0c\u6c38\u4e45\u5f00\u542f\u5168\u90e8\u6218\u5f79\u3002\u77ed\u4fe12\u5143/\u6761\uff0c\u9700\u53d12\u6761\uff0c\u4e0d\u542b\u901a\u4fe1\u8d39\u3002",
                "\u4ec51\u5143\u7acb\u5373\u6c38\u4e45\u5f00\u542f\u5f53\u524d\u6218\u5f79\u3002\u6e38\u620f\u5171\u6709\u4e03\u5927\u6218\u5f79\u3002\u77ed\u4fe11\u5143/\u6761\uff0c\u9700\u53d1\u77ed\u4fe11\u6761\uff0c\u4e0d\u542b\u901a\u4fe1\u8d39\u3002",
                "\u5c06\u519b\u4e0d\u614e\u60dc\u8d25\uff01\u4ec51\u5143\u7acb\u5373\u539f\u5730\u6ee1\u751f\u547d\u590d\u6d3b\uff01\u4eba\u7269\u7b49\u7ea7\u63d0\u53472\u7ea7\uff01\u5f53\u524d\u533a\u57df\u5185\u83b7\u5f97\u65e0\u9650\u6012\u6c14\u3002\u77ed\u4fe11\u5143/\u6761\uff0c\u9700\u53d1\u77ed\u4fe11\u6761\uff0c\u4e0d\u542b\u901a\u4fe1\u8d39\u3002",
                "\u5c06\u519b\u4e0d\u614e\u60dc\u8d25\uff012\u5143\u539f\u5730\u6ee1\u8840\u590d\u6d3b\uff01\u4eba\u7269\u63d0\u53475\u7ea7\uff01\u5f53\u524d\u88c5\u5907\u5175\u5668\u63d0\u53471\u7ea7\uff01\u5f53\u524d\u6218\u5f79\u5185\u83b7\u5f97\u65e0\u9650\u6012\u6c14\uff01\u77ed\u4fe12\u5143/\u6761\uff0c\u9700\u53d11\u6761\uff0c\u4e0d\u542b\u901a\u4fe1\u8d39\u3002",
                "\u5c06\u519b\u662f\u5426\u611f\u89c9\u529b\u4e0d\u4ece\u5fc3\uff1f\u4ec51\u5143\u7acb\u5373\u8ba9\u5c06\u519b\u63d0\u53472\u7ea7\uff01\u5e76\u6062\u590d\u5c06\u519b\u751f\u547d\uff01\u77ed\u4fe11\u5143/\u6761\uff0c\u9700\u53d1\u77ed\u4fe11\u6761\uff0c\u4e0d\u542b\u901a\u4fe1\u8d39\u3002",
                "\u5c06\u519b\u5373\u5c06\u5230\u8fbe" + (core.progress[0][1] + 1)
                        + "\u7ea7\uff01\u60a8\u5f53\u524d\u7684\u7b49\u7ea7\u4e0a\u9650\u4e3a" + (core.purchaseRecord[5] + 1)
                        + "\u7ea7\uff0c\u4ec52\u5143\u7acb\u5373\u4e8b\u5347\u7ea7\u4e0a\u9650\u5230\u8fbe"
                        + (core.purchaseRecord[5] + 31)
                        + "\u7ea7!\u5f53\u524d\u7b49\u7ea7\u63d0\u53471\u7ea7\uff01\u77ed\u4fe12\u5143/\u6761\uff0c\u9700\u53d11\u6761\uff0c\u4e0d\u542b\u901a\u4fe1\u8d39\u3002",
                "\u65b0\u5175\u5668\u5728\u5c06\u519b\u624b\u4e2d\u771f\u662f\u51fa\u795e\u5165\u5316\uff01\u4ec51\u5143\u76f4\u63a5\u63d0\u5347\u5f53\u524d\u5175\u5668\u5230\u8fbe\u4e94\u7ea7\uff01\u5f53\u524d\u5175\u5668\u5171\u6709\u5341\u4e2a\u7b49\u7ea7\u3002\u77ed\u4fe11\u5143/\u6761\uff0c\u9700\u53d11\u6761\uff0c\u4e0d\u542b\u901a\u4fe1\u8d39\u3002",
                "\u65b0\u5175\u5668\u5728\u5c06\u519b\u624b\u4e2d\u771f\u662f\u51fa\u795e\u5165\u5316\uff01\u4ec52\u5143\u76f4\u63a5\u63d0\u5347\u5f53\u524d\u5175\u5668\u5230\u8fbe\u4e94\u7ea7\uff01\u5f53\u524d\u5175\u5668\u5171\u6709\u5341\u4e2a\u7b49\u7ea7\u3002\u77ed\u4fe12\u5143/\u6761\uff0c\u9700\u53d11\u6761\uff0c\u4e0d\u542b\u901a\u4fe1\u8d39\u3002",
                "\u7acb\u5373\u5f3a\u5316\u60a8\u7684\u5175\u5668\u5427\uff01\u4ec51\u5143\u5c06\u5f53\u524d\u5175\u5668\u63d0\u5347\u4e00\u7ea7.\u77ed\u4fe11\u5143/\u6761\uff0c\u9700\u53d1\u77ed\u4fe11\u6761\uff0c\u4e0d\u542b\u901a\u4fe1\u8d39\u3002",
                "\u7acb\u5373\u83b7\u5f97\u672c\u6e38\u620f\u4e2d\u7684\u6700\u5f3a\u5175\u5668\uff01\u73b0\u5728\u5c31\u79f0\u9738\u4e09\u56fd\u4e16\u754c\u5427\uff01\u77ed\u4fe11\u5143/\u6761\uff0c\u9700\u53d1\u77ed\u4fe15\u6761\uff0c\u4e0d\u542b\u901a\u4fe1\u8d39\u3002",
                "\u7acb\u5373\u5c06\u60a8\u7684\u6700\u5f3a\u5175\u5668\u63d0\u5347\u5230\u6700\u9ad8\u5883\u754c\u5427\uff014\u5143\u5c06\u6700\u7ec8\u5175\u5668\u5347\u81f3\u6ee1\u7ea7\u5341\u7ea7!\u77ed\u4fe12\u5143/\u6761\uff0c\u9700\u53d1\u77ed\u4fe12\u6761\uff0c\u4e0d\u542b\u901a\u4fe1\u8d39\u3002",
                "\u7acb\u5373\u53d1\u6325\u60a8\u624b\u4e2d\u5175\u5668\u7684\u5168\u90e8\u5a01\u529b\u5427\uff011\u5143\u5c06\u5f53\u524d\u5175\u5668\u5347\u81f3\u6ee1\u7ea7\u5341\u7ea7\uff01\u77ed\u4fe11\u5143/\u6761\uff0c\u9700\u53d1\u77ed\u4fe11\u6761\uff0c\u4e0d\u542b\u901a\u4fe1\u8d39\u3002",
                "\u7acb\u5373\u53d1\u6325\u60a8\u624b\u4e2d\u5175\u5668\u7684\u5168\u90e8\u5a01\u529b\u5427\uff012\u5143\u5c06\u5f53\u524d\u5175\u5668\u5347\u81f3\u6ee1\u7ea7\u5341\u7ea7\uff01\u77ed\u4fe12\u5143/\u6761\uff0c\u9700\u53d1\u77ed\u4fe11\u6761\uff0c\u4e0d\u542b\u901a\u4fe1\u8d39\u3002"};
        // Screen 5's text embeds three numbers: progress[0][1] + 1, purchaseRecord[5] + 1 and
        // purchaseRecord[5] + 31. With level 9 and a record of 29 they read 10, 30 and 60.
        switch (screen) {
            case 0:
                // If purchaseRecord[22] is set, screen 0 shows how many messages were sent and how
                // many remain instead of the offer.
                if (core.purchaseRecord[22] != 0) { // 已发过部分短信
                    graphics.setColor(11059);
                    // Repaints the bottom-right corner in the frame's background color, covering
                    // the corner tile; the right soft key is drawn over it afterwards.
                    graphics.fillRect(screenWidth - 40, screenHeight - 28, 40, 28);
                    graphics.setColor(3014622);
                    byte sent = core.purchaseRecord[11];
                    // The remaining count is purchaseCounts[0] minus purchaseRecord[11], so 2
                    // needed and 1 sent leaves 1. Screen 10 uses [21] and purchaseCounts[10],
                    // which matches the 11 + item rule of screen 16.
                    int payLeft = GameData.purchaseCounts[0] - sent;
                    String strHint = "\u60a8\u5df2\u7ecf\u53d1\u4e86" + sent + "\u6761\u77ed\u4fe1,\u8fd8\u9700\u8981\u5728\u53d1" + payLeft
                            + "\u6761\u77ed\u4fe1\u624d\u80fd\u8d2d\u4e70\u6210\u529f";
                    drawWrappedText(graphics, strHint, 8, 8, screenWidth - 20, 129, 15007685);
                    graphics.drawString("\u7ee7\u7eed", 7, screenHeight - 2, Graphics.LEFT | Graphics.BOTTOM);
                    drawSoftKeys("", "cancel");
                } else {
                    graphics.setColor(11059);
                    graphics.fillRect(screenWidth - 40, screenHeight - 28, 40, 28);
                    graphics.setColor(3014622);
                    drawWrappedText(graphics, contents[screen], 15, 3, screenWidth - 30, 115, 15007685);
                    graphics.drawString("\u8d2d\u4e70", 3, screenHeight - 2, Graphics.LEFT | Graphics.BOTTOM);
                    drawSoftKeys("", "cancel");
                }
                break;
            case 1:
            case 2:
            case 3:
            case 4:
            case 5:
            case 8:
                graphics.setColor(11059);
                graphics.fillRect(screenWidth - 40, screenHeight - 28, 40, 28);
                graphics.setColor(3014622);
                drawWrappedText(graphics, contents[screen], 15, 3, screenWidth - 30, 115, 15007685);
                graphics.drawString("\u8d2d\u4e70", 3, screenHeight - 2, Graphics.LEFT | Graphics.BOTTOM);
                drawSoftKeys("", "cancel");
                break;
            case 10:
                if (core.purchaseRecord[24] != 0) { // 已发过部分短信
                    graphics.setColor(11059);
                    graphics.fillRect(screenWidth - 40, screenHeight - 28, 40, 28);
                    graphics.setColor(3014622);
                    byte sent = core.purchaseRecord[21];
                    int payLeft = GameData.purchaseCounts[10] - sent;
                    String strHint = "\u60a8\u5df2\u7ecf\u53d1\u4e86" + sent + "\u6761\u77ed\u4fe1,\u8fd8\u9700\u8981\u5728\u53d1" + payLeft
                            + "\u6761\u77ed\u4fe1\u624d\u80fd\u8d2d\u4e70\u6210\u529f";
                    drawWrappedText(graphics, strHint, 8, 8, screenWidth - 20, 129, 15007685);
                    graphics.drawString("\u7ee7\u7eed", 7, screenHeight - 2, Graphics.LEFT | Graphics.BOTTOM);
                    drawSoftKeys("", "cancel");
                } else {
                    graphics.setColor(11059);
                    graphics.fillRect(screenWidth - 40, screenHeight - 28, 40, 28);
                    graphics.setColor(3014622);
                    drawWrappedText(graphics, contents[screen], 15, 3, screenWidth - 30, 115, 15007685);
                    graphics.drawString("\u8d2d\u4e70", 3, screenHeight - 2, Graphics.LEFT | Graphics.BOTTOM);
                    drawSoftKeys("", "cancel");
                }
                break;
            case 11: {
                graphics.setColor(3014622);
                String[] upgradeSelection = {"\u5347\u7ea7\u4eba\u7269", "\u5347\u7ea7\u4e0a\u9650", "\u6700\u7ec8\u5175\u5668"};
                // The third entry is relabelled once progress[0][5] is positive.
                if (core.progress[0][5] > 0) {
                    upgradeSelection[2] = "\u6ee1\u7ea7\u706d\u4e16";
                }

                for (int i = 0; i < upgradeSelection.length; i++) {
                    if (i == cursor) {
                        drawMenuItem(0, 1, centerX, 40 + i * 25, upgradeSelection[i]);
                    } else {
                        drawMenuItem(1, 1, centerX, 40 + i * 25, upgradeSelection[i]);
                    }
                }

                graphics.setColor(3014622);
                drawSoftKeys("ok", "cancel");
                break;
            }
            case 12: {
                graphics.setColor(3014622);
                String[] areaSelection = {"\u5347\u7ea7\u6b66\u5668", "\u6ee1\u7ea7\u6b66\u5668"};
                for (int i = 0; i < areaSelection.length; i++) {
                    if (i == cursor) {
                        drawMenuItem(0, 1, centerX, 80 + i * 25, areaSelection[i]);
                    } else {
                        drawMenuItem(1, 1, centerX, 80 + i * 25, areaSelection[i]);
                    }
                }

                graphics.setColor(3014622);
                drawWrappedText(graphics, "\u6b66\u5668\u5347\u7ea7\u5931\u8d25,\u5347\u7ea7\u6750\u6599\u4e0d\u8db3,\u60a8\u8fd8\u662f\u9009\u62e9\u4ee5\u4e0b\u65b9\u5f0f\u5347\u7ea7\u6b66\u5668",
                        10, 8, screenWidth - 20, 129, 15007685);
                drawSoftKeys("ok", "cancel");
                break;
            }
            case 13: {
                graphics.setColor(3014622);
                String[] levelSelection = {"\u8d2d\u4e70\u5168\u5173", "\u8d2d\u4e70\u672c\u5173"};
                for (int i = 0; i < levelSelection.length; i++) {
                    if (i == cursor) {
                        drawMenuItem(0, 1, centerX, 40 + i * 30, levelSelection[i]);
                    } else {
                        drawMenuItem(1, 1, centerX, 40 + i * 30, levelSelection[i]);
                    }
                }

                graphics.setColor(3014622);
                drawSoftKeys("ok", "cancel");
                break;
            }
            case 14: {
                graphics.setColor(3014622);
                String[] reviveSelection = {"1\u5143\u590d\u6d3b", "2\u5143\u590d\u6d3b"};
                for (int i = 0; i < reviveSelection.length; i++) {
                    if (i == cursor) {
                        drawMenuItem(0, 1, centerX, 40 + i * 30, reviveSelection[i]);
                    } else {
                        drawMenuItem(1, 1, centerX, 40 + i * 30, reviveSelection[i]);
                    }
                }

                graphics.setColor(3014622);
                drawSoftKeys("ok", "cancel");
                break;
            }
            case 15: // 短信发送状态
                graphics.setColor(3014622);
                // Status 1 shows no soft key, so only the failure and success states offer the
                // cancel icon.
                if (core.purchaseStatus == 1) {
                    graphics.drawString("\u53d1\u9001\u4e2d", centerX, centerY + 20, Graphics.HCENTER | Graphics.BOTTOM);
                } else if (core.purchaseStatus == 2) {
                    graphics.drawString("\u53d1\u9001\u5931\u8d25", centerX, centerY + 20, Graphics.HCENTER | Graphics.BOTTOM);
                    drawSoftKeys("", "cancel");
                } else if (core.purchaseStatus == 3) {
                    graphics.drawString("\u53d1\u9001\u6210\u529f", centerX, centerY + 20, Graphics.HCENTER | Graphics.BOTTOM);
                    drawSoftKeys("", "cancel");
                }
                break;
            case 16: {
                graphics.setColor(11059);
                graphics.fillRect(screenWidth - 40, screenHeight - 28, 40, 28);
                graphics.setColor(3014622);
                // Sent counts sit at purchaseRecord[11 + item].
                byte sent = core.purchaseRecord[11 + core.purchaseItem];
                int payLeft = GameData.purchaseCounts[core.purchaseItem] - sent;
                String appendStr = "\u60a8\u5df2\u7ecf\u53d1\u4e86" + sent + "\u6761\u77ed\u4fe1,\u8fd8\u9700\u8981\u5728\u53d1" + payLeft
                        + "\u6761\u77ed\u4fe1\u624d\u80fd\u8d2d\u4e70\u6210\u529f";
                drawWrappedText(graphics, appendStr, 8, 8, screenWidth - 20, 129, 15007685);
                graphics.drawString("\u7ee7\u7eed", 7, screenHeight - 2, Graphics.LEFT | Graphics.BOTTOM);
                drawSoftKeys("", "cancel");
                break;
            }
            default:
                break;
        }
    }

    public void drawReturnHint(int level) {
        graphics.setColor(0);
        graphics.fillRect(0, 0, screenWidth, screenHeight);
        graphics.setColor(highlightColor);
        graphics.drawString("\u63095\u952e\u8fd4\u56de", centerX, centerY, Graphics.HCENTER | Graphics.BOTTOM);
    }
}
