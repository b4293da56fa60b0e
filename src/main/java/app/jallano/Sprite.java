package app.jallano;

/**
 * The hero or an enemy. BattleScreen chooses what it wants to do (nextAction, facing, moveDir)
 * and works out its boxes, damage and stats; the sprite plays its animation, moves by its action
 * and keeps its own timers.
 */
public class Sprite
{
  public int type;
  public int characterId;
  public int kindId;
  public int statsId;
  public int skinId;
  public int tier;
  public int imageId;
  public int posX;
  public int posY;
  public int depth;
  public int facing;
  public int direction;
  public int moveDir;
  public int hitFrom;
  public int action;
  public int nextAction;
  public int frame;
  public int frameTick;
  public int animTick;
  public int comboStep;
  public short[][][] frames;
  public int hp;
  public int maxHp;
  public int attack;
  public int damage;
  public int critChance;
  public int critDamage;
  public boolean critical;
  public int expValue;
  public int bodyLeft;
  public int bodyRight;
  public int hitLeft;
  public int hitRight;
  public int hitTop;
  public int hitBottom;
  public int aiState;
  public int aiTimer;
  public int cooldown;
  public int autoAction;
  public int autoDirection;
  public int spawnTicks;
  public int spawnWait;
  public int delayTicks;
  public int rewardPending;
  public int projectileSlot;
  public int hitX;
  public int hitY;
  public boolean active;
  public boolean inArena;
  public boolean onScreen;
  public boolean frozen;
  public boolean locked;
  public boolean dropDone;
  public boolean noDrop;
  public boolean randomDelay;
  /**
   * Position before the last unfrozen update's move, restored by undoMove.
   */
  private int lastX;
  private int lastY;
  
  /**
   * Binds the animations of the type and brings the sprite in alive at x, y. The hero passes
   * statsId -1.
   */
  public void init(int type, int action, int statsId, int x, int y)
  {
    this.type = type;
    this.statsId = statsId;
    // A reference, not a copy. spriteAnimations[type] must be loaded first, or frames is null and
    // update throws. type must be below 11, the table's length.
    this.frames = GameData.spriteAnimations[type];
    respawn(action, x, y);
  }
  
  /**
   * Brings a dead soldier back at the spawn point. Type, stats and the hp set by BattleScreen are
   * kept.
   */
  public void respawn(int action, int x, int y)
  {
    this.posX = x;
    this.posY = y;
    this.nextAction = action;
    startAction(action);
    this.active = true;
    this.inArena = false;
    this.rewardPending = 1;
    this.dropDone = false;
    this.spawnTicks = 0;
    this.aiState = 0;
    this.projectileSlot = -1;
    this.critical = false;
  }
  
  /**
   * Binds the animations of the current type again and restarts from idle.
   */
  public void prepare()
  {
    // Rebinding is needed after the type changes, since frames still points at the old type's
    // animations.
    this.frames = GameData.spriteAnimations[this.type];
    startAction(0);
  }
  
  /**
   * One frame of the sprite. Idle, walk and run (0-4) give way to the wanted action at once, hurt
   * (5-7) and death (8) break in, and every other action plays to its end before the wanted one
   * starts. A sprite with no hp dies and holds its last death frame until hp is given back.
   */
  public void update(int next)
  {
    if (this.frozen)
      return;
    this.lastX = this.posX;
    this.lastY = this.posY;
    this.aiTimer -= 1;
    this.spawnTicks += 1;
    // Checked every frame, so no wanted action can lift a sprite out of death while hp stays at or
    // below zero.
    if (this.hp <= 0)
      next = 8;
    // BattleScreen may turn walk 1 into 2 without resetting the frame.
    if (this.frame >= this.frames[this.action].length)
      this.frame = 0;
    // Example: attack 10 with next 0 keeps playing, while next 6 breaks in at once. Leaving death
    // this way is how hp given back revives the sprite. While dead, next is 8 and equals action,
    // so death is never restarted.
    if ((next != this.action) && ((this.action == 8) || (this.action <= 4) || ((next >= 5) && (next <= 8))))
    {
      startAction(next);
    }
    else
    {
      this.animTick += 1;
      this.frameTick += 1;
      // Entry 1 of a frame is its tick count. frameTick is already at least 1 here, so a count of
      // 0 or 1 both mean one frame.
      if (this.frameTick >= this.frames[this.action][this.frame][1])
      {
        if (this.frame < this.frames[this.action].length - 1)
        {
          this.frame += 1;
          this.frameTick = 0;
        }
        else if (this.action <= 4)
        {
          this.frame = 0;
          this.frameTick = 0;
        }
        else if (this.action != 8)
        {
          // A wanted action equal to the finished one restarts it with animTick back at 0, which
          // is how a repeated step shows.
          startAction(next);
        }
      }
    }
    // Runs after any action change, so a new action moves from its first frame.
    move();
  }
  
  /**
   * Takes back this frame's move; BattleScreen calls it when the sprite stepped out of its area.
   */
  public void undoMove()
  {
    this.posX = this.lastX;
    this.posY = this.lastY;
  }
  
  /**
   * Hurt actions mark where the blow landed, for the hit spark.
   */
  private void startAction(int next)
  {
    this.action = next;
    this.frame = 0;
    this.frameTick = 0;
    this.animTick = 0;
    if ((next >= 5) && (next <= 7))
    {
      this.hitX = this.posX;
      this.hitY = this.posY;
    }
  }
  
  /**
   * Walk 2 px a frame across (facing 0 is right) and 1 px up or down (moveDir 1 is up); running
   * doubles both. Knock-back pushes 2 px away from the blow and the running attack lunges 4 px.
   */
  private void move()
  {
    int sign = this.facing == 0 ? 1 : -1;
    switch (this.action)
    {
    case 1: 
      this.posX += 2 * sign;
      break;
    case 3: 
      this.posX += 4 * sign;
      break;
    case 2: 
      this.posY += this.moveDir == 1 ? -1 : 1;
      break;
    case 4: 
      this.posY += this.moveDir == 1 ? -2 : 2;
      break;
    case 6: 
    case 7: 
      // hitFrom 1 pushes right and any other value left; facing plays no part.
      this.posX += this.hitFrom == 1 ? 2 : -2;
      break;
    case 18: 
      // Goes by direction, not facing, so turning during the lunge does not turn its path.
      this.posX += this.direction == 0 ? 4 : -4;
      break;
    default: 
      break;
    }
  }
}
