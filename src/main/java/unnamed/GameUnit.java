/*
 * A map actor that keeps a tile position in x and y and a pixel position that slides toward a
 * target pixel by moveSpeed per stepMove. runScript steps through an instruction array. Movement
 * opcodes set a target one tile away and hold the script until it is reached. Wait opcodes count
 * waitTicks down over several calls, and facing or speed opcodes run back to back in one call.
 * startScript swaps in an interrupt script and saves the running one, which runScript restores
 * when the interrupt ends. tick and updateIfActive pair runScript with stepMove or setIdleAnim;
 * render, submitForDraw and isBefore cover drawing and depth order.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * Top-level scripted unit dispatching between idle wandering, script interrupts, field events, and draw submission.
 */
public class GameUnit extends ActorBase {
   public boolean visible2;
   public Script script;
   /**
    * Index of the next instruction; it equals instructions.length once a non-looping script has
    * run out.
    */
   public int scriptPos;
   /**
    * Script that the current interrupt replaced; null when none is saved, and only the first save
    * is kept, so nested interrupts return to the outermost script.
    */
   public Script savedScript;
   public int savedPos;
   public boolean inInterrupt;
   public boolean baseSpeed;
   public boolean moving;
   public boolean waiting;
   public boolean blocked;
   /**
    * pixelX/pixelY is the unit's tile-centre position in map pixels; the unit counts as moving
    * while it differs from targetX/targetY.
    */
   public int pixelX;
   public int pixelY;
   public int targetX;
   public int targetY;
   public int moveSpeed;
   /**
    * Selects the sprite row: render uses animState << 2 | direction, so each state owns four
    * direction frames.
    */
   public int animState;
   public int waitTicks;
   public boolean scriptWaiting;
   public boolean autoAct;
   public Animation sprite;
   public boolean shadowed;
   public boolean hasSprite;
   public int spriteIndex;
   public Animation effectSprite;
   public int effectOffsetX;
   public int effectOffsetY;
   public boolean hidden;
   public ActorBase target;
   
   /**
    * These flag and level gates, together with disabled, are read only by canAct.
    */
   public boolean requiresFlagA;
   public int flagIndexA;
   public boolean requiresFlagB;
   public int flagIndexB;
   public boolean requiresLevel;
   public int levelIndex;
   public int requiredLevel;
   public boolean disabled;
   
   public GameUnit() {
      this.script = new Script();
   }
   
   public void init() {
      // setTilePos must run before the sprite is placed, because it computes the pixelX/pixelY
      // that the sprite position uses.
      this.moveSpeed = GameConstants.defaults.baseSpeed;
      this.scriptPos = 0;
      setTilePos(x, y);
      if (hasSprite) {
         sprite = new Animation(GameConstants.spritePaths[spriteIndex]);
         sprite.setPosition(pixelX - GameState.camera.scrollX, pixelY - GameState.camera.scrollY);
      }
      this.scene = new IdleBehavior();
   }
   
   public void setTilePos(int x, int y) {
      this.x = x;
      this.y = y;
      // Tile centre, e.g. tileWidth 16 and x 3 give 3*16 + 8 = 56; the target is set to the same
      // point, so the unit stands still.
      pixelX = x * MapLayout.tileWidth + (MapLayout.tileWidth >> 1);
      pixelY = y * MapLayout.tileHeight + (MapLayout.tileHeight >> 1);
      targetX = pixelX;
      targetY = pixelY;
   }
   
   public final boolean canAct() {
      if (disabled) return false;
      if (requiresFlagA && !GameState.flags[flagIndexA]) return false;
      if (requiresFlagB && !GameState.flags[flagIndexB]) return false;
      if (requiresLevel && GameState.levels[levelIndex] < requiredLevel) return false;
      return true;
   }
   
   /**
    * True when the game is frozen or visible is set; otherwise false for a finished script, and
    * true only when the leader blocks this unit and this unit is not the leader.
    */
   public final boolean isIdle() {
      if (GameState.frozen) return true;
      if (visible) return true;
      if (script.finished) return false;
      if (GameState.leader.blocks(this) && this != GameState.leader)
         return true;
      return false;
   }
   
   public final void runScript() {
      // While a slide is under way no instruction runs, so each move finishes before the next one
      // starts.
      if (isMoving()) return;
      while (scriptPos < script.instructions.length) {
         ItemSlot cmd = script.instructions[scriptPos];
         if (cmd.opcode >= 70 && cmd.opcode <= 77) {
            // movement instructions
            switch (cmd.opcode) {
                  case 71:
                     moveDown(true);
                     break;
                  case 72:
                     moveLeft(true);
                     break;
                  case 73:
                     moveUp(true);
                     break;
                  case 74:
                     moveRight(true);
                     break;
                  case 75:
                     randomWalk();
                     break;
                  case 76:
                     walk();
                     break;
                  case 77:
                     walkBack();
                     break;
            }
            // A move that did not start leaves scriptPos in place, so the same move is tried again
            // on the next call; when script.finished is set, canMoveForward always passes and the
            // move advances.
            if (!script.finished && !isMoving()) return;
            scriptPos++;
            return;
         } else if (cmd.opcode >= 78 && cmd.opcode <= 83) {
            // wait / direction instructions
            switch (cmd.opcode) {
                  case 78:
                     // scriptWaiting stops the count from reloading; an argument of 3 takes four
                     // calls: 3→2, 2→1, 1→0, then an advance on the fourth.
                     if (!scriptWaiting) {
                        waitTicks = ((Integer)cmd.args[0]).intValue();
                        scriptWaiting = true;
                     }
                     break;
                  case 79:
                     faceDown();
                     break;
                  case 80:
                     faceLeft();
                     break;
                  case 81:
                     faceUp();
                     break;
                  case 82:
                     faceRight();
                     break;
                  case 83:
                     faceRandom();
                     break;
            }
            if (waitTicks > 0) {
               waitTicks--;
               return;
            }
            scriptWaiting = false;
            scriptPos++;
            return;
         } else {
            // facing and speed instructions
            switch (cmd.opcode) {
               // These opcodes do not return, so the loop runs on to the next instruction in the
               // same call.
               case 84:
                  faceLeader();
                  break;
               case 85:
                  faceAwayFromLeader();
                  break;
               case 86:
                  moveSpeed = ((Integer)cmd.args[0]).intValue();
                  break;
               case 87:
                  ((Integer)cmd.args[0]).intValue();
                  break;
            }
         }
         scriptPos++;
         
      }
      //end of script
      if (scriptPos == script.instructions.length) {
         // A looping script restarts; otherwise an interrupt ends by restoring the saved script
         // and position, clearing savedScript so the next startScript saves again, and setting the
         // target's visible to false.
         if (script.looping)
            scriptPos = 0;
         else
         if (inInterrupt) {
            inInterrupt = false;
            script = savedScript;
            scriptPos = savedPos;
            savedScript = null;
            target.visible = false; 
         }
      }
   }
   
   public final void startScript(Script script, ActorBase target) {
      if (savedScript == null) {
         savedScript = this.script;
         savedPos = scriptPos;
      }
      this.script = script;
      scriptPos = 0;
      inInterrupt = true;
      this.target = target;
      // Snapping to the tile under the current pixel puts the unit at that tile's centre and drops
      // any slide in progress.
      setTilePos(pixelX / MapLayout.tileWidth, pixelY / MapLayout.tileHeight);
      // Clears an interrupted wait so its countdown does not leak into the new script.
      waitTicks = 0;
      scriptWaiting = false;
   }
   
   public final boolean isMoving() {
      if (pixelX == targetX && pixelY == targetY) return false;
      return true;
   }
   
   public final boolean canMoveForward() {
      if (script.finished)
         return true;
      // Direction 0 is down (+y), 1 left, 2 up, 3 right; the checked tile is the one next to x/y
      // in that direction.
      int nx = x + (direction == 3 ? 1 : direction == 1 ? -1 : 0);
      int ny = y + (direction == 0 ? 1 : direction == 2 ? -1 : 0);
      if (!inBounds(nx, ny)) return false;
      TileMap map = ScreenParams.map;
      if (map.tiles[ny][nx] != 0)
         return false;
      for (int j = 0; j < map.blockers.length; j++)
         if (map.blockers[j].tileX == nx && map.blockers[j].tileY == ny)
            return false;
      return true;
   }
   
   public static boolean inBounds(int x, int y) {
      return x >= 0 && x < GameState.camera.mapWidth && y >= 0 && y < GameState.camera.mapHeight;
         
   }
   
   public final void stepMove() {
      // An idle unit stays put unless an interrupt script is running.
      if (isIdle() && !inInterrupt) {
         animState = 0;
         return;
      }
      // Each axis is clamped to its target, so a step never overshoots: pixelY 50, target 56 and
      // speed 4 give 54, then 56.
      if (targetY > pixelY) pixelY = pixelY + moveSpeed <= targetY? pixelY + moveSpeed : targetY;
      if (targetY < pixelY) pixelY = pixelY - moveSpeed >= targetY? pixelY - moveSpeed : targetY;
      if (targetX > pixelX) pixelX = pixelX + moveSpeed <= targetX? pixelX + moveSpeed : targetX;
      if (targetX < pixelX) pixelX = pixelX - moveSpeed >= targetX? pixelX - moveSpeed : targetX;
      // Tile coordinates follow the pixel by division, so x and y change when the centre crosses a
      // tile border, halfway through a step.
      x = pixelX / MapLayout.tileWidth;
      y = pixelY / MapLayout.tileHeight;
      if (moving)
         animState = 1;
      else
         animState = 0;
   }
   
   public final void setIdleAnim() {
      if (waiting)
         animState = 1;
      else
         animState = 0;
   }
   
   public void moveDown(boolean face) {
      if (face) faceDown();
      if (canMoveForward())
         targetY += MapLayout.tileHeight;
   }
   
   public void moveLeft(boolean face) {
      if (face) faceLeft();
      if (canMoveForward())
         targetX -= MapLayout.tileWidth;
   }
   
   public void moveUp(boolean face) {
      if (face) faceUp();
      if (canMoveForward())
         targetY -= MapLayout.tileHeight;
   }
   
   public void moveRight(boolean face) {
      if (face) faceRight();
      if (canMoveForward())
         targetX += MapLayout.tileWidth;
   }
   
   public final void randomWalk() {
      faceRandom();
      walk();
   }
   
   public final void walk() {
      switch (direction) {
         case 0:
            moveDown(false);
            break;
         case 1:
            moveLeft(false);
            break;
         case 2:
            moveUp(false);
            break;
         case 3:
            moveRight(false);
            break;
      }
   }
   
   public final void walkBack() {
      switch (direction) {
         case 0:
            moveUp(false);
            break;
         case 1:
            moveRight(false);
            break;
         case 2:
            moveDown(false);
            break;
         case 3:
            moveLeft(false);
            break;
      }
   }
   
   public final void faceDown() {
      direction = 0;
   }
   
   public final void faceLeft() {
      direction = 1;
   }
   
   public final void faceUp() {
      direction = 2;
   }
   
   public final void faceRight() {
      direction = 3;
   }
   
   public final void faceRandom() {
      direction = RandomUtil.randomInt(0, 3);
   }
   
   public final void faceLeader() {
      // The larger axis wins and ties go vertical; dx 20, dy -5 means the leader is to the left,
      // so direction becomes 1.
      int dx = pixelX - GameState.leader.pixelX;
      int dy = pixelY - GameState.leader.pixelY;
      if (dx == 0 && dy == 0) return;
      if (Math.abs(dx) > Math.abs(dy))
         direction = dx > 0? 1 : 3;
      else
         direction = dy > 0? 2 : 0;
   }
   
   public final void faceAwayFromLeader() {
      // Mirror of faceLeader: the same axis choice with each sign reversed.
      int dx = pixelX - GameState.leader.pixelX;
      int dy = pixelY - GameState.leader.pixelY;
      if (dx == 0 && dy == 0) return;
      if (Math.abs(dx) > Math.abs(dy))
         direction = dx < 0? 1 : 3;
      else
         direction = dy < 0? 2 : 0;
   }

   private boolean isNearLeader() {
      int dx = Math.abs(pixelX - GameState.leader.pixelX);
      int dy = Math.abs(pixelY - GameState.leader.pixelY);
      // Squared distance against 1.5 tile widths; with tileWidth 16 the threshold is 24, so the
      // limit is 576.
      int threshold = MapLayout.tileWidth + MapLayout.tileWidth / 2;
      if (dx * dx + dy * dy < threshold * threshold)
         return true;
      return false;
   }
   
   private void updateEffect() {
      if (effectSprite == null) return;
      effectSprite.setPosition(GameState.offsetX + pixelX - GameState.camera.scrollX + effectOffsetX, GameState.offsetY + pixelY - GameState.camera.scrollY + effectOffsetY);
      effectSprite.update();
      // A finished effect is dropped so that render stops drawing it.
      if (effectSprite.finished)
         effectSprite = null;
   }
   
   public void update() {
      if (isNearLeader()) GameState.leader.trail.add(this);
      if (this.scene != null && this.scene.isReady()) {
         // busy is cleared unless this unit's state is 4, and then the ready scene acts.
         if (this.state != 4)
            GameState.busy = false;
         this.scene.act();
      }
   }
   
   public final void render(Graphics g) {	
      if (this.hasSprite && this.sprite != null) {
         // For example, animState 1 and direction 2 give frame 6.
         this.sprite.setFrame(this.animState << 2 | this.direction);
         this.sprite.setPosition(GameState.offsetX + this.pixelX - GameState.camera.scrollX, GameState.offsetY + this.pixelY - GameState.camera.scrollY);
         this.sprite.update();
         updateEffect();
         this.sprite.render(g);		
      }
      // The effect is drawn after the sprite, and it is also drawn when the unit has no sprite.
      if (this.effectSprite != null)
         this.effectSprite.render(g);
   }		
   
   public final void submitForDraw() {
      if (!canAct()) return;
      if (this.hasSprite && this.isOnScreen())
         GameState.renderQueue.submit(this);		
   }
   
   public final void updateIfActive() {
      if (!autoAct) return;
      // Runs only for autoAct units that have a finished script, are not blocked by the leader, or
      // are the leader.
      if (script.finished || !GameState.leader.blocks(this) || this == GameState.leader) {
         runScript();
         if (isMoving())
            stepMove();
         else
            setIdleAnim();
      }
      
   }
   
   public final void tick() {
      // Interrupt scripts run here whether or not autoAct is set; movement then advances either
      // way.
      if (inInterrupt) {
         if (target.state != 4)
            GameState.busy = false;
         runScript();
      }
      
      if (isMoving())
         stepMove();
      else
         setIdleAnim();
   }
   
   public final boolean isOnScreen() {
      if (this.hasSprite && this.sprite != null) {
         // bounds() is read as x and y offsets plus width and height relative to the unit's pixel,
         // and this box is tested against the 240x320 screen.
         int xywh[] = this.sprite.frames.bounds();
         if (pixelX + xywh[0] - GameState.camera.scrollX <= 240 && 
                 pixelX + xywh[0] + xywh[2] - GameState.camera.scrollX >= 0 &&
                 pixelY + xywh[1] - GameState.camera.scrollY <= 320 && 
                 pixelY + xywh[1] + xywh[3] - GameState.camera.scrollY >= 0)
            return true;
      }
      return false;
   }
   
   public final boolean isBefore(Object o) {
      // Strictly higher on the map sorts first, and equal pixelY returns false; o must be a
      // GameUnit.
      if (this.pixelY >= ((GameUnit)o).pixelY) return false;
      return true;
   }
}
