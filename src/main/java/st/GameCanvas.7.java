package st;

import javax.microedition.lcdui.Canvas;
import app.npc.NpcBase;
import app.npc.NpcFactory;

public final class GameCanvas extends Canvas
  implements Runnable
{
  public int gameState;
  GameApp app;
  MapController stage;
  public static NpcBase player;
  NpcBase[] actors;
  public static int chapterIndex;
  public static int battleStage;
  public static int backScreen;
  private int attackTimer;
  private boolean flashing;
  private int fadeLevel;
  private int flashDuration;
  public int animFrame3;
  public int camY;
  public boolean paused;
  public static int cameraOffsetX;
  public static int cameraOffsetY;
  public static boolean actionTaken;
  public int[] defenseValues;
  public int[] levelValues;
  public int cameraXTarget;
  private int timeLimit;
  private static long clockBank;
  public static long frameTime;
  public int[] frameX;
  public int[] frameY;
  public int[] frameWidths;
  public boolean[] spawnUsed;
  public NpcBase[] enemies;
  public int[] enemyOrigX;
  public int[] enemyTimer;
  public int[] enemyState;
  public int[] enemyHits;
  public int[] enemyLaunch;
  public int[] enemyScore;
  public int[] enemyMoved;
  public int[] enemyAlert;
  public int[] enemyFlags;

  private void spawnNpc(int type, int x, int y, int dir) {
    if (this.enemies == null) {
      int max = 10;
      this.enemies = new NpcBase[max];
      this.enemyOrigX = new int[max];
      this.enemyTimer = new int[max];
      this.enemyState = new int[max];
      this.enemyHits = new int[max];
      this.enemyLaunch = new int[max];
      this.enemyScore = new int[max];
      this.enemyMoved = new int[max];
      this.enemyAlert = new int[max];
      this.enemyFlags = new int[max];
    }
    for (int i = 0; i < this.enemies.length; i++) {
      if (this.enemies[i] == null) {
        this.enemies[i] = NpcFactory.create(type);
        this.enemies[i].x = x;
        this.enemies[i].y = y;
        this.enemyTimer[i] = 0;
        this.enemyState[i] = 0;
        this.enemyHits[i] = 0;
        setEnemySize(i);
        switch (this.enemies[i].type) {
        case 2:
        case 3:
        case 4:
        case 5:
        case 6:
        case 7:
        case 8:
        case 9:
        case 11:
        case 12:
          this.enemies[i].setState(1, dir);
          break;
        case 10:
        case 13:
        case 14:
          this.enemies[i].setState(2, dir);
        }

        return;
      }
    }
  }

  // Spawn table entries store the NPC type offset by 20.
  private void spawnFromTable(int idx, int dir) {
    this.attackTimer = 20;
    if (this.enemies == null) {
      int max = 10;
      this.enemies = new NpcBase[max];
      this.enemyOrigX = new int[max];
      this.enemyTimer = new int[max];
      this.enemyState = new int[max];
      this.enemyHits = new int[max];
      this.enemyLaunch = new int[max];
      this.enemyScore = new int[max];
      this.enemyMoved = new int[max];
      this.enemyAlert = new int[max];
      this.enemyFlags = new int[max];
    }
    for (int i = 0; i < this.enemies.length; i++) {
      if (this.enemies[i] == null) {
        this.enemies[i] = NpcFactory.create(this.frameX[idx] - 20);
        this.enemies[i].x = this.frameY[idx];
        this.enemies[i].y = this.frameWidths[idx];
        this.enemyOrigX[i] = idx;
        this.enemyTimer[i] = 0;
        this.enemyState[i] = 0;
        this.enemyHits[i] = 0;
        setEnemySize(i);
        switch (this.enemies[i].type) {
        case 2:
        case 3:
        case 4:
        case 5:
        case 6:
        case 7:
        case 8:
        case 9:
        case 11:
        case 12:
          this.enemies[i].setState(1, dir);
          break;
        case 10:
        case 13:
        case 14:
          this.enemies[i].setState(2, dir);
        }
        return;
      }
    }
  }

  private boolean isPlayerInRange(int idx) {
    if (isActive()) {
      int range = 0;
      switch (this.enemies[idx].type) {
      case 2:
      case 9:
        range = 40;
        break;
      case 3:
      case 7:
      case 8:
      case 11:
        range = 133;
        break;
      case 4:
        range = 40;
        break;
      case 6:
        range = 40;
        break;
      case 13:
        range = 120;
        break;
      case 14:
        range = 70;
      case 5:
      case 10:
      case 12:
      }

      if ((this.enemies[idx].dir == 1) && (this.enemies[idx].x - player.x <= range) && (this.enemies[idx].x - player.x >= 0) && (Math.abs(this.enemies[idx].y - player.y) <= 20))
      {
        return true;
      }if ((this.enemies[idx].dir == 0) && (this.enemies[idx].x - player.x >= -range) && (this.enemies[idx].x - player.x < 0) && (Math.abs(this.enemies[idx].y - player.y) <= 20))
      {
        return true;
      }
    }
    return false;
  }

  // Per-frame AI update of the NPC in slot idx; its type selects the behaviour.
  private void updateNpc(int idx) {
    this.enemies[idx].update();

    if ((this.enemies[idx].state != 5) && (this.enemies[idx].state != 6))
    {
      if (this.enemyTimer[idx] >= 50) {
        if (((this.enemies[idx].x + this.enemies[idx].halfWidth <= MapController.cameraX - 128) || (this.enemies[idx].x + this.enemies[idx].halfWidth <= this.stage.scrollMinX)) || ((this.enemies[idx].x - this.enemies[idx].halfWidth >= MapController.cameraX + 256) || (this.enemies[idx].x - this.enemies[idx].halfWidth >= this.stage.scrollMaxX)))
        {
          this.enemies[idx].setState(6, this.enemies[idx].dir);
        }
      }
      this.enemyTimer[idx] += 1;
      if (((this.enemies[idx].y <= MapController.cameraY) || this.enemies[idx].y - this.enemies[idx].height >= MapController.cameraY + 160))
      {
        this.enemies[idx].setState(6, this.enemies[idx].dir);
      }
    }

    if (this.enemies[idx].state == 6) {
      this.enemies[idx] = null;
      if ((!GameApp.bossDefeated) && (!MapController.scrollLocked) && (!MapController.eventActive) && (!MapController.bossActive)) {
        this.spawnUsed[this.enemyOrigX[idx]] = false;
      }
      this.enemyTimer[idx] = 0;
      this.enemyState[idx] = 0;
      this.enemyHits[idx] = 0;
      return;
    }

    switch (this.enemies[idx].type) {
    case 3:
    case 11:
      switch (this.enemies[idx].state) {
      case 1:
        if (!isActive()) {
          if (this.stage.canMove(this.enemies[idx].dir, idx, 3, true)) {
            this.enemies[idx].x += (this.enemies[idx].dir == 1 ? -3 : 3);
          }
          else
            this.enemies[idx].setState(1, this.enemies[idx].dir == 1 ? 0 : 1);
        }
        else
        {
          boolean attacking = true;
          if ((MapController.toScreenX(this.enemies[idx].x) >= 20) && (MapController.toScreenX(this.enemies[idx].x) < 108) && (Math.abs(this.enemies[idx].y - player.y) <= 20))
          {
            this.enemies[idx].setState(2, this.enemies[idx].dir);

            attacking = false;
          } else {
            if ((this.enemies[idx].x - player.x > 100) && (this.enemies[idx].dir == 0) && (this.enemyHits[idx] >= 10)) {
              this.enemyHits[idx] = 0;
              this.enemies[idx].setState(1, 1);
            }
            if ((this.enemies[idx].x - player.x < -100) && (this.enemies[idx].dir == 1) && (this.enemyHits[idx] >= 10)) {
              this.enemyHits[idx] = 0;
              this.enemies[idx].setState(1, 0);
            }

            if (this.stage.canMove(this.enemies[idx].dir, idx, 3, true)) {
              this.enemies[idx].x += (this.enemies[idx].dir == 1 ? -3 : 3);
            }
            else if ((Math.abs(this.enemies[idx].y - player.y) > 20) && (this.stage.canDrop(this.enemies[idx].x, this.enemies[idx].y, this.enemies[idx].dir)))
            {
              this.enemies[idx].x += (this.enemies[idx].dir == 1 ? -20 : 20);
              this.enemies[idx].setState(3, this.enemies[idx].dir);
            }
            else if (this.enemyHits[idx] >= 10) {
              this.enemyHits[idx] = 0;
              this.enemies[idx].setState(1, this.enemies[idx].dir == 1 ? 0 : 1);
            }
          }
          if (attacking) this.enemyHits[idx] += 1;
        }
        break;
      case 4:
        if (this.enemies[idx].frame == 2) {
          spawnEffect(this.enemies[idx].type == 3 ? 1 : this.enemies[idx].type == 11 ? 4 : 0, this.enemies[idx].x + (this.enemies[idx].type == 3 ? 28 : this.enemies[idx].type == 11 ? 50 : 0) * (this.enemies[idx].dir == 0 ? 1 : -1), this.enemies[idx].y - (this.enemies[idx].type == 3 ? 30 : this.enemies[idx].type == 11 ? 25 : 0), this.enemies[idx].dir);
        }

        break;
      case 2:
        if (!isActive()) {
          this.enemies[idx].setState(1, this.enemies[idx].dir);
        }
        else
        {
          if ((Math.abs(this.enemies[idx].y - player.y) <= 20) && (MapController.toScreenX(this.enemies[idx].x) >= 20) && (MapController.toScreenX(this.enemies[idx].x) < 108))
          {
            if (isPlayerInRange(idx))
            {
              if (this.enemyState[idx] == 0) {
                this.enemies[idx].setState(4, this.enemies[idx].dir);
              }
              this.enemyState[idx] += 1;
              if (this.enemyState[idx] > 20) {
                this.enemyState[idx] = 0;
              }
            }
            else {
              if ((this.enemies[idx].dir == 1) && (player.x > this.enemies[idx].x)) {
                this.enemies[idx].setState(2, 0);
              }
              if ((this.enemies[idx].dir == 0) && (player.x < this.enemies[idx].x)) {
                this.enemies[idx].setState(2, 1);
              }
            }
           
          } else {  
          this.enemies[idx].setState(1, this.enemies[idx].dir);
          }
        }
        break;
      case 3:
        if (this.stage.hasLanded(this.enemies[idx].dir, idx)) {
          this.enemies[idx].setState(1, this.enemies[idx].dir);
        }
        else {
          this.enemies[idx].x += (this.enemies[idx].dir == 1 ? -3 : 3);
          this.enemies[idx].y += 15;
        }
        break;
      }
      break;
    case 5:
      switch (this.enemies[idx].state) {
      case 1:
        if ((Math.abs(player.x - this.enemies[idx].x) <= 50) && (Math.abs(player.y - this.enemies[idx].y) <= 10) && (isActive()) && (this.attackTimer >= 20))
        {
          if (this.enemyState[idx] == 0) {
            if (player.state == 1)
              player.setState(14, player.dir);
            else
              player.setState(14, this.enemies[idx].dir == 1 ? 0 : 1);
          }
          this.enemyState[idx] += 1;
          if (this.enemyState[idx] > 10) {
            this.enemyState[idx] = 0;
          }
        }
        this.stage.updateFloorHazard(idx);
      }

      break;
    case 6:
    case 7:
    case 9:
    case 2: {
      int step = 3;
      if (this.enemies[idx].type == 6) step = 6;
      if (this.enemies[idx].type == 7) step = 8;
      switch (this.enemies[idx].state) {
      case 1:
        if (this.stage.canMove(this.enemies[idx].dir, idx, step, false)) {
          if ((isPlayerInRange(idx)) || (com.dralatec.pub.RandomUtil.randomInRange(0, 100) > (this.enemies[idx].type == 7 ? 90 : 95)))
          {
            if (this.enemyState[idx] == 0) {
              this.enemies[idx].setState(4, this.enemies[idx].dir);
            }
            else {
              this.enemies[idx].x += (this.enemies[idx].dir == 1 ? -step : step);
            }
            this.enemyState[idx] += 1;
            if (this.enemyState[idx] > 10) {
              this.enemyState[idx] = 0;
            }
          }
          else this.enemies[idx].x += (this.enemies[idx].dir == 1 ? -step : step);
        }
        else
        {
          this.enemies[idx].setState(1, this.enemies[idx].dir == 1 ? 0 : 1);
        }
        break;
      case 4:
        if ((this.enemies[idx].type == 7) && (this.enemies[idx].frame == 1))
        {
          spawnEffect(0, this.enemies[idx].x + (this.enemies[idx].dir == 1 ? -20 : 20), this.enemies[idx].y - this.enemies[idx].height / 2, this.enemies[idx].dir);
        }

        break;
      }
      break;
    }
    case 4:
      switch (this.enemies[idx].state) {
      case 1:
        boolean attacking = true;
        if (!isActive()) {
          if (this.stage.canMove(this.enemies[idx].dir, idx, 3, true)) {
            this.enemies[idx].x += (this.enemies[idx].dir == 1 ? -3 : 3);
          }
          else
            this.enemies[idx].setState(1, this.enemies[idx].dir == 1 ? 0 : 1);
        }
        else
        {
          if (Math.abs(this.enemies[idx].x - player.x) < 60) {
            attacking = false;
            if (isPlayerInRange(idx))
            {
              if (this.enemyState[idx] == 0) {
                this.enemies[idx].setState(4, this.enemies[idx].dir);
              }
              this.enemyState[idx] += 1;
              if (this.enemyState[idx] > 3) {
                this.enemyState[idx] = 0;
              }
            }
            else {
              if (Math.abs(this.enemies[idx].y - player.y) < 20) {
                if ((this.enemies[idx].dir == 1) && (player.x > this.enemies[idx].x))
                  this.enemies[idx].setState(1, 0);
                if ((this.enemies[idx].dir == 0) && (player.x < this.enemies[idx].x)) {
                  this.enemies[idx].setState(1, 1);
                }
              }

              if (this.stage.canMove(this.enemies[idx].dir, idx, 3, true)) {
                this.enemies[idx].x += (this.enemies[idx].dir == 1 ? -3 : 3);
              } else if ((Math.abs(this.enemies[idx].y - player.y) > 20) && (this.stage.canDrop(this.enemies[idx].x, this.enemies[idx].y, this.enemies[idx].dir)))
              {
                this.enemies[idx].x += (this.enemies[idx].dir == 1 ? -20 : 20);
                this.enemies[idx].setState(3, this.enemies[idx].dir);
              } else {
                this.enemies[idx].setState(1, this.enemies[idx].dir == 1 ? 0 : 1);
              }

            }

          }
          else
          {
            if ((this.enemies[idx].x - player.x > 60) && (this.enemies[idx].dir == 0) && (this.enemyHits[idx] >= 10)) {
              this.enemyHits[idx] = 0;
              this.enemies[idx].setState(1, 1);
            }
            if ((this.enemies[idx].x - player.x < -60) && (this.enemies[idx].dir == 1) && (this.enemyHits[idx] >= 10)) {
              this.enemyHits[idx] = 0;
              this.enemies[idx].setState(1, 0);
            }

            if (this.stage.canMove(this.enemies[idx].dir, idx, 3, true)) {
              this.enemies[idx].x += (this.enemies[idx].dir == 1 ? -3 : 3);
            }
            else if ((Math.abs(this.enemies[idx].y - player.y) > 20) && (this.stage.canDrop(this.enemies[idx].x, this.enemies[idx].y, this.enemies[idx].dir)))
            {
              this.enemies[idx].x += (this.enemies[idx].dir == 1 ? -20 : 20);
              this.enemies[idx].setState(3, this.enemies[idx].dir);
            }
            else if (this.enemyHits[idx] >= 10) {
              this.enemyHits[idx] = 0;
              this.enemies[idx].setState(1, this.enemies[idx].dir == 1 ? 0 : 1);
            }
          }

          if (attacking) this.enemyHits[idx] += 1;
        }

        break;
      case 3:
        if (this.stage.hasLanded(this.enemies[idx].dir, idx)) {
          this.enemies[idx].setState(1, this.enemies[idx].dir);
        }
        else {
          this.enemies[idx].x += (this.enemies[idx].dir == 1 ? -3 : 3);
          this.enemies[idx].y += 15;
        }
        break;
      }
      break;
    case 8: {
      int step = 0;
      switch (this.enemies[idx].state) {
      case 1:
        if (this.stage.canMove(this.enemies[idx].dir, idx, 6, true)) {
          if ((isPlayerInRange(idx)) || (com.dralatec.pub.RandomUtil.randomInRange(0, 100) > 90))
          {
            if (this.enemyState[idx] == 0) {
              this.enemies[idx].setState(4, this.enemies[idx].dir);
            }
            else {
              this.enemies[idx].x += (this.enemies[idx].dir == 1 ? -6 : 6);
            }
            this.enemyState[idx] += 1;
            if (this.enemyState[idx] > 10) {
              this.enemyState[idx] = 0;
            }
          }
          else this.enemies[idx].x += (this.enemies[idx].dir == 1 ? -6 : 6);
        }
        else
        {
          this.enemies[idx].y -= 16;
          this.enemyLaunch[idx] = -10;
          this.enemies[idx].setState(3, this.enemies[idx].dir);
        }
        break;
      case 4:
        if (this.enemies[idx].frame == 1) {
          spawnEffect(0, this.enemies[idx].x + (this.enemies[idx].dir == 1 ? -13 : 13), this.enemies[idx].y - this.enemies[idx].height / 2, this.enemies[idx].dir);
        }
        break;
      case 7:
      case 8:
        if (this.stage.canClimb(idx)) {
          this.enemies[idx].y -= 5;
        }
        else {
          this.enemies[idx].y -= 16;
          this.enemyLaunch[idx] = -10;
          this.enemies[idx].setState(3, this.enemies[idx].dir);
        }
        break;
      case 3:
        if (!this.stage.jumpCollides(this.enemies[idx].dir, idx)) {
          this.enemies[idx].y += this.enemyLaunch[idx];
          this.enemies[idx].x += 4 * (this.enemies[idx].dir == 1 ? -1 : 1);
          this.enemyLaunch[idx] += 2;
          if (this.enemyLaunch[idx] > 10) this.enemyLaunch[idx] = 10; 
        }
        break;
      case 5:
      case 6:
      }
      break;
    }
    case 10:
      if ((player.x > this.enemies[idx].x) && (this.enemies[idx].dir == 1)) {
        this.enemies[idx].setState(2, 0);
      }
      else if ((player.x < this.enemies[idx].x) && (this.enemies[idx].dir == 0)) {
        this.enemies[idx].setState(2, 1);
      }
      switch (this.enemies[idx].state) {
      case 1:
        if (Math.abs(player.x - this.enemies[idx].x) < 120)
        {
          this.enemies[idx].setState(2, player.x > this.enemies[idx].x ? 0 : 1);
        } else if (this.stage.canMove(this.enemies[idx].dir, idx, 5, false))
        {
          this.enemies[idx].x += (this.enemies[idx].dir == 1 ? -1 : 1) * 3;
        }
        else
          this.enemies[idx].setState(2, this.enemies[idx].dir);
        break;
      case 2:
        if ((Math.abs(player.x - this.enemies[idx].x) > 120) && (this.stage.canMove(this.enemies[idx].dir, idx, 5, false)))
        {
          this.enemies[idx].setState(1, player.x > this.enemies[idx].x ? 0 : 1);
        }
        else {
          this.enemyState[idx] += 1;
          if (this.enemyState[idx] > 20) {
            this.enemyState[idx] = 0;
          }
          if (this.enemyState[idx] == 1) {
            this.enemies[idx].setState(4, player.x > this.enemies[idx].x ? 0 : 1);
          }
          else {
            this.enemies[idx].setState(2, player.x > this.enemies[idx].x ? 0 : 1);
          }
        }break;
      case 4:
        if ((Math.abs(player.x - this.enemies[idx].x) > 120) && (this.stage.canMove(this.enemies[idx].dir, idx, 5, false)))
        {
          this.enemies[idx].setState(1, player.x > this.enemies[idx].x ? 0 : 1);
        }
        else {
          if ((this.enemies[idx].frame / 2 == 2) || (this.enemies[idx].frame / 2 == 6)) {
            if (this.enemies[idx].frame % 2 == 0) {
              spawnEffect(3, this.enemies[idx].x + (this.enemies[idx].dir == 0 ? 15 : -15), this.enemies[idx].y - 30, this.enemies[idx].dir);
            }

          }

          if (this.enemies[idx].frame / 2 == 7) this.enemies[idx].setState(2, this.enemies[idx].dir);
        }
      }break;
    case 12:
      switch (this.enemies[idx].state) {
      case 1:
        if ((Math.abs(player.x - this.enemies[idx].x) <= 30) && (Math.abs(player.y - player.height + 30 - this.enemies[idx].y) <= 10) && (isActive()) && (this.attackTimer >= 20))
        {
          if (this.enemyState[idx] == 0) {
            if (player.state == 1)
              player.setState(14, player.dir);
            else
              player.setState(14, this.enemies[idx].dir == 1 ? 0 : 1);
          }
          this.enemyState[idx] += 1;
          if (this.enemyState[idx] > 5) {
            this.enemyState[idx] = 0;
          }
        }
        this.stage.updateCeilingHazard(idx);
      }

      break;
    case 13:
      switch (this.enemies[idx].state) {
      case 1:
         if (((Math.abs(this.enemies[idx].x - player.x) >= 90) && (Math.abs(this.enemies[idx].x - player.x) <= 100)) || ((Math.abs(this.enemies[idx].x - player.x) < 90) && (this.enemies[idx].x <= this.stage.scrollMinX + 40)))
         {
           this.enemies[idx].setState(2, 0);
         }
         else {
           int moveDir = this.enemies[idx].x > player.x - 90 ? -1 : 1;
           if (this.stage.canAdvance(moveDir == -1 ? 1 : 0, idx, 2)) {
             this.enemies[idx].x += (moveDir * 2);
           } else
             this.enemies[idx].setState(2, 0);
         }
         break;
      case 2:
         if (((Math.abs(this.enemies[idx].x - player.x) >= 90) && (Math.abs(this.enemies[idx].x - player.x) <= 100)) || ((Math.abs(this.enemies[idx].x - player.x) < 90) && (this.enemies[idx].x <= this.stage.scrollMinX + 40)))
         {
           if (this.enemyState[idx] == 0) {
             this.enemies[idx].setState(4, this.enemies[idx].dir);
           }
           this.enemyState[idx] += 1;

           if (this.enemyState[idx] > 30) {
             this.enemyState[idx] = 0;
           }
         } else {
           this.enemies[idx].setState(1, 0);
         }
         break;
      case 4:
         if (this.enemies[idx].frame == 13) {
           spawnEffect(2, this.enemies[idx].x + 40, this.enemies[idx].y - 28, 0);
         }
         break;
      case 5:
         this.clockBank += 1000L;
         if (this.clockBank / 1000L > this.timeLimit) {
           this.flashing = false;
           this.fadeLevel = 0;
           loadLevel(17);
         } else {
           this.flashing = true;
           this.fadeLevel = 0;
           this.flashDuration = 3;
         }
      case 3:
      default:
        break;
      }break;
    case 14:
      switch (this.enemies[idx].state) {
      case 1:
        if (this.stage.canAdvance(this.enemies[idx].dir, idx, 3)) {
          if (isPlayerInRange(idx)) {
            if (this.enemyState[idx] == 0) {
              this.enemies[idx].setState(4, this.enemies[idx].dir);
            }
            else {
              this.enemies[idx].setState(2, this.enemies[idx].dir);
            }
            this.enemyState[idx] += 1;
            if (this.enemyState[idx] > 10) {
              this.enemyState[idx] = 0;
            }
          } else {
            this.enemies[idx].x += (this.enemies[idx].dir == 1 ? -3 : 3);
          }
        } else this.enemies[idx].setState(1, this.enemies[idx].dir == 1 ? 0 : 1);

        break;
      case 2:
        if (isPlayerInRange(idx)) {
          if (this.enemyState[idx] == 0) {
            this.enemies[idx].setState(4, this.enemies[idx].dir);
          }
          this.enemyState[idx] += 1;

          if (this.enemyState[idx] > 10) {
            this.enemyState[idx] = 0;
          }
        } else {
          this.enemies[idx].setState(1, this.enemies[idx].dir);
        }
        break;
      case 5:
        this.clockBank += 1000L;
        if (this.clockBank / 1000L > this.timeLimit) {
          this.flashing = false;
          this.fadeLevel = 0;
          loadLevel(9);
        } else {
          this.flashing = true;
          this.fadeLevel = 0;
          this.flashDuration = 3;
        }
        break;
      case 3:
      case 4:
      }

      break;
    case 0:
    case 1:
    }
  }

}
