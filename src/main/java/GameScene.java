/*
 * Runs one stage of a scrolling game: it loads the stage's actor tables, advances them one tick at
 * a time in update, and draws them in paint. Setup goes through setState with 0, then 1, then 2.
 * Step 0 calls Renderer.clear, empties the six shared Vectors and loads the map; step 1 builds the
 * Player; step 2 loads enemies, traps, items, throwables, bosses, springs, gates and platforms.
 * Each step reads stage, so stage must be set first. Shots, animations, bullets and fragments are
 * int[] records in static Vectors that the static add methods fill. Progress is saved as two
 * bytes, stage and coins, in a record store.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.rms.RecordStore;

/**
 * Per-stage tables are replaced by setState(2), whereas the six static Vectors keep their records
 * across stages until setState(0) empties them. Rows of the short[][] tables begin with x and y,
 * and the columns after that hold the kind, state or counter values read by the matching update
 * and draw methods.
 */
public final class GameScene {
  /**
   * Created once in the constructor and reloaded per stage by setState(0); supplies the exit
   * zones, the map size and the isEmpty and isOpenFor tile tests used by shots, bullets and the
   * guardian beam.
   */
  public LevelMap camera;
  public Player player;
  /**
   * Null when sprite<stage>.dat cannot be loaded, so every loop over it checks for null first.
   */
  public Hero[] enemies;
  /**
   * int[9] records built by addShot and tested against live enemies in updatePlayerShots; blasts
   * from bullets knocked into the boss and from shots hitting the guardian are also added here.
   */
  public static Vector playerShots = new Vector();
  /**
   * Same record layout as playerShots, tested against the player; trap blasts, fragment blasts and
   * the boss's type 5 shots are added here.
   */
  public static Vector enemyShots = new Vector();
  /**
   * Picks the stage's data files and hard-coded tables; written by saveGame and read back by
   * loadGame.
   */
  public  byte   stage= 0;
  /**
   * Kept at most 99 by collectItems and stored as one byte in the save record.
   */
  public  byte   coins;

  /**
   * Rows from trap<stage>.dat: [0] and [1] position, [3] state (0 waits for a touch, 1 counts
   * down, 2 fires on touch, other values are ignored by update and draw), [4] tick counter. Null
   * when the file is absent.
   */
  public short[][] traps;
  /**
   * Rows {x, y, state, counter}, grouped into partner pairs 0-1, 2-3 and so on; null on stages
   * without springs.
   */
  public static short[][] springs;
  /**
   * Only lanes 1 and 2 run the scan; in any other lane false is returned at once and the two flags
   * keep their previous values. A live enemy counts when its y is within 15 px of the player's and
   * its centre within 99 px; equal centres count as right. Example: a player centre of 200 with
   * enemy centres 150 and 260 sets both flags, so the method returns true.
   */
  public final boolean checkEnemiesAround() {
    if (player.lane!=1&&player.lane!=2) return false;
    enemyOnLeft  = false;
    enemyOnRight = false;
    int px = player.x+player.width/2;
    int py = player.y;
    for(int i=0;enemies!=null&&i<enemies.length;i++) {
      if (enemies[i].health<=0) continue;
      int cx = enemies[i].x+enemies[i].width/2;
      if(Math.abs(py-enemies[i].y)>= 16) continue;
      if(Math.abs(px-cx)<100) {
        if(px>cx) {
          enemyOnLeft=true;
        } else {
          enemyOnRight=true;
        }
      }
    }
    return (enemyOnLeft&& enemyOnRight);
  }

  /**
   * Source rectangles {x, y, width, height} indexed by player.lane in drawHud, so lane must stay
   * within 0 to 3.
   */
  public short[][] weaponIcons;
  /**
   * Row 1 is the panel drawn by drawHud.
   */
  public short[][] hudFrames;
  /**
   * Rows chosen by the first byte of each five-byte part in drawAura.
   */
  public byte [][] effectFrames;
  public byte [][] beamFrames;
  public byte [][] blastShotFrames;
  /**
   * One row per age 0 to 5 of a type 3 shot; drawShots subtracts column 0 from x and adds column 3
   * to y.
   */
  public byte [][] blastShotOffsets;
  public byte [][] sparkFrames;
  public byte [][] blastFrames;
  /**
   * Static, so the static initializer and static draw methods such as drawThrowables can reach
   * these tables; each row is {x, y, width, height}.
   */
  public static byte [][] projectileFrames;
  public static byte [][] hitFrames;
  public static byte [][] missileFrames;
  public static byte [][] explosionFrames;
  /**
   * Records {x, y, step, type, mode} from addAnimation; drawAnimations draws them and removes each
   * once its step runs past its frame list.
   */
  public static Vector animations;
  /**
   * Opened by openSave and closed again at the end of saveGame and loadGame.
   */
  public RecordStore saveStore;
  /**
   * {x, y, state, bullet counter, health, shot counter}; state 0 fights and state 1 drives the
   * boss right off the map. Health starts at 6.
   */
  public short[]       boss;
  /**
   * Records {x, y, vx, vy, state, timer}; state 0 flies, 1 rests where it landed, 2 flies back
   * after a player hit, 3 waits to burst.
   */
  public static Vector bossBullets= new Vector();
  /**
   * [0] x, [1] y, [2] state, [3] counter, [4] health out of 6.
   */
  public short[]       guardian;
  /**
   * Landing targets for the fragments spawned in state 3, and where drawGuardian places its
   * markers during that state.
   */
  public short[][]     guardianPoints;
  /**
   * Rows {x, y, active}; a nonzero active value animates the turret and lets checkTurretHit report
   * it.
   */
  public short[][]     turrets;
  /**
   * Records from addGuardianShot, moved and aged by moveGuardianShots and tested against the
   * guardian in checkGuardianShotHits.
   */
  public static Vector guardianShots= new Vector();
  /**
   * Records {x, y, vx, vy, age, lifetime, direction, flip} from addFragment.
   */
  public static Vector fragments=     new Vector();
  public byte [][] fragmentFrames;
  public byte [][] chargeFrames;
  public short[][] guardianFrames;
  /**
   * Written by checkEnemiesAround and left in place for other code to read.
   */
  public boolean enemyOnLeft, enemyOnRight;

  static {
    // Static tables are {srcX, srcY, width, height}; projectileFrames rows 1 and 0 draw shot types
    // 0 and 1, and row 0 of hitFrames, missileFrames and explosionFrames draws throwable kinds 0
    // to 2.
    animations= new Vector();
    byte[][] v= {
      {0, 0,12, 3},
      {0, 3,12, 3},
    };
    projectileFrames= v;
    v= new byte[][] {
      {0, 0,10,29},
      {10, 0,22,24},
      {32, 0,28,24},
      {0,29,26,26},
      {26,24,35,29},
    };
    hitFrames= v;
    v= new byte[][] {
      {0, 5,14,36},
      {14, 9,31,32},
      {45, 5,52,36},
      {97, 0,21,41},
    };
    missileFrames= v;
    v= new byte[][] {
      {0, 0,24,40},
      {24, 0,28,40},
      {52,16,57,24},
      {109,15,37,25},
    };
    explosionFrames= v;
    v= new byte[][] {
      {0, 0,30,35},
      {30, 0,35,34},
      {65, 0,35,38},
    };
  }

  /**
   * Builds the per-instance frame tables and the camera; player and enemies stay null until
   * setState(1) and setState(2), so update and paint must wait for those steps.
   */
  public GameScene() {
    byte[][] v= {
      {0, 0,23,16},
      {23, 0,22,16},
      {45, 0,24,21},
      {0,16,23,17},
      {23,16,10, 5},
      {24,22, 9, 9},
      {35,17, 5,10},
    };
    effectFrames= v;
    short[][] sv= {
      {0, 0,78, 3},
      {0, 3,176,28},
    };
    hudFrames= sv;
    sv= new short[][] {
      {0, 0,15,24},
      {15, 0,22,24},
      {37, 0,30,24},
      {67, 0,28,24},
    };
    weaponIcons= sv;
    v= new byte[][] {
      {0, 0,22,21},
      {22, 0,19,18},
      {41, 0,16,16},
    };
    beamFrames= v;
    v= new byte[][] {
      {0, 0,22,20},
      {0,20,69,31},
      {0,51,54,33},
      {69, 0,62,34},
      {69,34,51,26},
      {55,64,45,20},
    };
    blastShotFrames= v;
    // Six rows, one per age of a type 3 shot, matching the six cases of drawBlastShot.
    blastShotOffsets= new byte[][] {
      {-11,-9,-10,-14},
      {18,20, 11, 7},
      { 5, 7, 11, 11},
      { 9,11, 11, 13},
      { 3, 6, 5, 7},
      { 3, 3, 2, 5},
    };
    v= new byte[][] {
      {0, 0,25,25},
      {25, 6,19,19},
      {44,10,15,15},
    };
    sparkFrames= v;
    v= new byte[][] {
      {0, 0,53,54},
      {53, 0,37,36},
      {53,36,28,28},
    };
    blastFrames= v;
    v= new byte[][] {
      {0, 0,12,30},
      {12, 0,20,28},
      {32, 0,26,26},
      {58, 0,28,20},
    };
    fragmentFrames= v;
    v= new byte[][] {
      {0, 4, 8,11},
      {9, 0,14,15},
    };
    chargeFrames= v;
    sv= new short[][] {
      {0, 0,50,83},
      {50, 0,106,37},
      {156, 0,106,37},
      {50,37,106,37},
      {156,37,106,37},
    };
    guardianFrames= sv;
    camera= new LevelMap(240,320);
  }

  /**
   * Both player calls forward to the Player and need setState(1) to have run.
   */
  public final void stopPlayer() {
    player.stop();
  }

  public final void movePlayer(int dir)
  {
    player.onKey(dir);
  }
  /**
   * Reads sprite<region>.dat through loadShortTable; each row's first three shorts go to
   * Hero.loadCharacter. If the file is missing or unreadable, enemies stays null and only a
   * console message is printed.
   */
  private void loadEnemies(int region)
  {
    enemies= null;
    short sv[][];
    if((sv= loadShortTable(new StringBuffer().append("sprite").append(region) .append(".dat").toString()))!=null) {
      enemies= new Hero[sv.length];
      for(int i= 0; i< sv.length; i++) {
        enemies[i]= new Hero(this);
        enemies[i].loadCharacter(sv[i][0],sv[i][1],sv[i][2]);
      }
    } else System.out.println("Load Enemy Data Fail");
  }

  private void updateEnemies()
  {
    if(enemies!=null) {
      for(int i= 0; i< enemies.length; i++)
        enemies[i].update();
    }
  }

  private void drawEnemies()
  {
    if(enemies!=null) {
      for(int i= 0; i< enemies.length; i++)
        enemies[i].draw();
    }
  }

  /**
   * traps becomes null when trap<stage>.dat is absent or unreadable, which updateTraps and
   * drawTraps treat as no traps.
   */
  private void loadTraps() {
    traps= loadShortTable(new StringBuffer().append("trap").append(stage) .append(".dat").toString());
  }

  /**
   * The counter is incremented before the test, so a trap in state 1 with [4] at 0 fires on its
   * 10th tick. Firing sets state 3, which no case handles, so the trap stops updating and drawing.
   * The blast goes to enemyShots with its 42 px box starting 21 px left of x+6.
   */
  private void updateTraps() {
    if(traps!=null) {
      for(int i= 0; i< traps.length; i++) {
        switch(traps[i][3]) {
          case 0:
            if(Renderer.intersects(traps[i][0],traps[i][1],11,8, player.x, player.y, player.width, player.height))
              traps[i][3]= 1;
            break;
          case 1:
            if(++traps[i][4]>= 10) {
              traps[i][3]= 3;
              spawnShot(traps[i][0]+6-21,traps[i][1],enemyShots);
            }
            break;
          case 2:
            if(Renderer.intersects(traps[i][0],traps[i][1],11,8, player.x, player.y, player.width, player.height)) {
              traps[i][3]= 3;
              spawnShot(traps[i][0]+6-21,traps[i][1],enemyShots);
            }
            break;
        }
      }
    }
  }

  /**
   * Creates a stationary 42x44 type 3 blast with sprite 46. Type 3 deals 3 damage and survives
   * hits in updatePlayerShots, lasts six draws in cullShots, and triggers a type 3 animation from
   * moveShots while its age is 0.
   */
  private void spawnShot(int x, int y, Vector shots) {
    addShot(x,y, 46,false,0, 42, 44, 0, 3, shots);
  }

  /**
   * Counter values divisible by 3 show frame 1 plus sprite 47 above the trap; other values show
   * frame 2. Example: counters 0, 3, 6 and 9 give frame 1, while 1, 2 and 4 give frame 2. States 0
   * and 2 draw frames 0 and 1.
   */
  private void drawTraps()
  {
    if(traps!=null) {
      for(int i= 0; i< traps.length; i++) {
        switch(traps[i][3]) {
          case 0:
            Renderer.drawSprite(26,traps[i][0],traps[i][1]+8, 0, 0, 11, 8, Graphics.BOTTOM | Graphics.LEFT, (byte) 0, 100);
            break;
          case 1:
            int f= traps[i][4]%3==0 ?1 :2;
            Renderer.drawSprite(26,traps[i][0],traps[i][1]+8, 11*f, 0, 11, 8, Graphics.BOTTOM | Graphics.LEFT, (byte) 0, 100);
            if(f==1) {
              Renderer.drawSprite(47,traps[i][0]-2,traps[i][1]+8-10, Graphics.BOTTOM | Graphics.LEFT, (byte) 0, 100);
            }
            break;
          case 2:
            Renderer.drawSprite(26,traps[i][0],traps[i][1]+8, 11, 0, 11, 8, Graphics.BOTTOM | Graphics.LEFT, (byte) 0, 100);
            break;
        }
      }
    }
  }

  /**
   * Rows {x, y, kind, taken, 0}; hard-coded for stages 2 to 6 and null on other stages.
   */
  public static short[][] throwables;
  private void loadThrowables() {
    throwables= null;
    switch(stage) {
      case 2:
        throwables= new short[][] {
          { 753,371, 0, 0, 0},
          {2412,212, 0, 0, 0},
          { 389,372, 1, 0, 0},
          {1283,242, 1, 0, 0},
          {2038,371, 1, 0, 0},
          {1514,371, 2, 0, 0},
        };
        break;
      case 3:
        throwables= new short[][] {
          {123,498,0,0,0},
          {189,259,1,0,0},
          {576,115,1,0,0},
        };
        break;
      case 4:
        throwables= new short[][] {
          { 203,707, 0, 0, 0},
          {1029,708, 0, 0, 0},
          { 743,355, 0, 0, 0},
          { 229,708, 1, 0, 0},
          { 730,708, 1, 0, 0},
          {1551,258, 1, 0, 0},
        };
        break;
      case 5:
        throwables= new short[][] {
          { 261,421,0,0,0},
          { 647,195,0,0,0},
          { 478,292,1,0,0},
          { 264,179,1,0,0},
        };
        break;
      case 6:
        throwables= new short[][] {
          { 206,626,0,0,0},
          {1843,178,0,0,0},
          { 908,627,1,0,0},
          {1517,355,1,0,0},
          {2392,534,1,0,0},
        };
        break;
    }
  }

  /**
   * Uses the same 30x25 box at the throwable's position that collectItems uses for pickups.
   */
  public final int pickUpThrowable() {
    if(throwables==null) return -1;
    for(int i=0;i<throwables.length;i++) {
      if(throwables[i][3]==1) continue;
      if(Renderer.intersects(throwables[i][0],throwables[i][1], 30,25,
                             player.x,player.y,player.width,player.height)) {
        throwables[i][3]=1;
        // Returns the throwable kind 0 to 2 only once per throwable, then marks it taken. Returns -1 if
        // none is touched; only the first overlap counts per call.
        return throwables[i][2];
      }
    }
    return -1;
  }

  /**
   * Kinds 0 to 2 use row 0 of hitFrames, missileFrames and explosionFrames, the same sheets
   * drawShots uses for shot types 4, 6 and 7; taken rows are skipped.
   */
  private static void drawThrowables() {
    if(throwables==null) return;
    for(int i=0;i<throwables.length;i++) {
      if(throwables[i][3]==1) continue;
      switch(throwables[i][2]) {
        case 0: Renderer.drawSprite(71,throwables[i][0],throwables[i][1], hitFrames[0], Graphics.BOTTOM | Graphics.LEFT, (byte) 0, 90); break;
        case 1: Renderer.drawSprite(92,throwables[i][0],throwables[i][1], missileFrames[0], Graphics.BOTTOM | Graphics.LEFT, (byte) 0, 90); break;
        case 2: Renderer.drawSprite(93,throwables[i][0],throwables[i][1], explosionFrames[0],Graphics.BOTTOM | Graphics.LEFT, (byte) 0, 90); break;
      }
    }
  }

  /**
   * Rows: [0] and [1] position, [2] kind, [3] taken flag, [4] animation step. Null when
   * item<stage>.dat cannot be read.
   */
  private void loadItems() {
    pickups= loadShortTable(new StringBuffer().append("item").append(stage) .append(".dat").toString());
  }

  /**
   * Every untaken pickup the player overlaps is applied in the same tick and then marked taken,
   * kinds outside 0 to 4 included. Kind 0 refills health and moves a player in state 9 or 21 to
   * state 11; kinds 1 to 3 are passed to chargeLane.
   */
  private void collectItems() {
    if(pickups!=null) {
      for(int i= 0; i< pickups.length; i++) {
        if(pickups[i][3]==1)continue;
        if(Renderer.intersects(pickups[i][0],pickups[i][1],30,25,player.x, player.y, player.width, player.height)) {
          switch(pickups[i][2]) {
            case 0:
              player.health= player.maxHealth;
              if(player.state==9||player.state==21) player.setState((byte) 11);
              break;
            case 1:
            case 2:
            case 3:
              player.chargeLane(pickups[i][2]);
              break;
            case 4:
              coins++;
              // Example: coins at 99 becomes 100 and is clamped back to 99.
              coins= (byte)Math.min(99, coins);
              break;
          }
          pickups[i][3]= 1;
        }
      }
    }
  }

  /**
   * Column 4 steps through the animation tables and wraps at their length, so the file must start
   * it below that length. offsetsBob moves sprites 0, -1, -2, -1, 0, 1, 2, 1 px vertically over
   * eight draws; frameIndexA plays frames 0 to 3, then holds 0 for four draws.
   */
  private void drawItems()
  {
    byte[] frameIndexA= new byte[8];
    frameIndexA[1]= 1;
    frameIndexA[2]= 2;
    frameIndexA[3]= 3;
    byte[] offsetsBob= new byte[8];
    offsetsBob[1]= -1;
    offsetsBob[2]= -2;
    offsetsBob[3]= -1;
    offsetsBob[5]= 1;
    offsetsBob[6]= 2;
    offsetsBob[7]= 1;
    if(pickups==null)return;
    for(int i= 0; i< pickups.length; i++) {
      if(pickups[i][3]==1)continue;
      switch(pickups[i][2]) {
        // Kind 0 steps through 14 entries: drawAura effects 0 to 9, then effect 0 for four more
        // draws, with x shifted 1 px left for steps 2 to 8.
        case 0:
          byte[] frameIndex= new byte[14];
          frameIndex[1]= 1;
          frameIndex[2]= 2;
          frameIndex[3]= 3;
          frameIndex[4]= 4;
          frameIndex[5]= 5;
          frameIndex[6]= 6;
          frameIndex[7]= 7;
          frameIndex[8]= 8;
          frameIndex[9]= 9;
          byte[] offsets= new byte[14];
          offsets[2]= -1;
          offsets[3]= -1;
          offsets[4]= -1;
          offsets[5]= -1;
          offsets[6]= -1;
          offsets[7]= -1;
          offsets[8]= -1;
          drawAura(pickups[i][0]+offsets[pickups[i][4]], pickups[i][1],frameIndex[pickups[i][4]],110);
          // Kind 0 wraps after 14 draws, its own table length, not the eight used by the other
          // kinds.
          if(++pickups[i][4]>=frameIndex.length) pickups[i][4]= 0;
          break;
        case 1:
          Renderer.drawSprite(52,pickups[i][0],pickups[i][1]+offsetsBob[pickups[i][4]], 22* frameIndexA[pickups[i][4]],0, 22, 21, Graphics.BOTTOM | Graphics.LEFT, (byte) 0, 110);
          if(++pickups[i][4]>= frameIndexA.length) pickups[i][4]= 0;
          break;
        case 2:
          Renderer.drawSprite(53,pickups[i][0],pickups[i][1]+offsetsBob[pickups[i][4]], 30* frameIndexA[pickups[i][4]],0, 30, 24, Graphics.BOTTOM | Graphics.LEFT, (byte) 0, 110);
          if(++pickups[i][4]>= frameIndexA.length) pickups[i][4]= 0;
          break;
        case 3:
          Renderer.drawSprite(54,pickups[i][0],pickups[i][1]+offsetsBob[pickups[i][4]], 28* frameIndexA[pickups[i][4]],0, 28, 17, Graphics.BOTTOM | Graphics.LEFT, (byte) 0, 110);
          if(++pickups[i][4]>= frameIndexA.length) pickups[i][4]= 0;
          break;
        // Coin frames run 0, 1, 2, 3, 0, 1, 2, 3 in step with the eight-step bob.
        case 4: // coin
          frameIndex= new byte[8];
          frameIndex[1]= 1;
          frameIndex[2]= 2;
          frameIndex[3]= 3;
          frameIndex[5]= 1;
          frameIndex[6]= 2;
          frameIndex[7]= 3;
          Renderer.drawSprite(56, pickups[i][0],pickups[i][1]+offsetsBob[pickups[i][4]], 12* frameIndex[pickups[i][4]],0, 12, 18, Graphics.BOTTOM | Graphics.LEFT, (byte) 0, 110);
          if(++pickups[i][4]>= frameIndex.length) pickups[i][4]= 0;
          break;
      }
    }
  }

  /**
   * effect must be 0 to 9, or data stays null. Effects 0, 1 and 9 draw a single part with frames
   * 0, 1 and 3; effects 2 to 8 draw frame 2 plus a second part of frame 4, 5 or 6 at its own
   * offset. Example: effect 2 draws frame 2 at (x, y) and frame 5 at (x+8, y-10) with flip 1.
   */
  private void drawAura(int x, int y, int effect, int layer)
  {
    byte[] data= null;
    switch(effect) {
      case 0:
        data= new byte[5];
        break;
      case 1:
        data= new byte[5];
        data[0]= 1;
        break;
      case 2:
        data= new byte[10];
        data[0]= 2;
        data[5]= 5;
        data[6]= 8;
        data[7]= -10;
        data[8]= 7;
        data[9]= 1;
        break;
      case 3:
        data= new byte[10];
        data[0]= 2;
        data[5]= 6;
        data[6]= 9;
        data[7]= -13;
        data[8]= 10;
        break;
      case 4:
        data= new byte[10];
        data[0]= 2;
        data[5]= 5;
        data[6]= 6;
        data[7]= -17;
        data[8]= 9;
        break;
      case 5:
        data= new byte[10];
        data[0]= 2;
        data[5]= 4;
        data[6]= 6;
        data[7]= -23;
        data[8]= 8;
        break;
      case 6:
        data= new byte[10];
        data[0]= 2;
        data[5]= 5;
        data[6]= 8;
        data[7]= -18;
        data[8]= 7;
        data[9]= 1;
        break;
      case 7:
        data= new byte[10];
        data[0]= 2;
        data[5]= 6;
        data[6]= 10;
        data[7]= -14;
        data[8]= 9;
        break;
      case 8:
        data= new byte[10];
        data[0]= 2;
        data[5]= 5;
        data[6]= 9;
        data[7]= -11;
        data[8]= 6;
        data[9]= 3;
        break;
      case 9:
        data= new byte[5];
        data[0]= 3;
        break;
    }
    // each part: frame index, dx, dy, unused, flip
    for(int i= 0; i< data.length; i+= 5) {
      Renderer.drawSprite(55, x+data[i+1], y+data[i+2],effectFrames[data[i]],Graphics.BOTTOM | Graphics.LEFT,data[i+4],layer);
    }
  }

  /**
   * Graphics g is translated by minus the scroll position and is not translated back here.
   * drawAnimations also runs only in GameView state 7, so animation records keep their step while
   * other states are shown. The HUD panel's bottom-left corner is placed at (scrollX,
   * scrollY+320).
   */
  public final void paint(Graphics g, boolean drawPlayer)
  {
    g.translate(-LevelMap.scrollX,-LevelMap.scrollY);
    camera.paint(g);
    drawSprings();
    drawGates();
    drawPlatforms();
    if(drawPlayer) player.draw();
    drawTraps();
    drawItems();
    drawEnemies();
    drawThrowables();
    drawBosses();
    drawBossBullets();
    if(GameView.state==7) {
      drawAnimations();
      drawShots(playerShots);
      drawShots(enemyShots);
    }
    drawHud(LevelMap.scrollX,LevelMap.scrollY+320,1000);
  }

  /**
   * Each overlapping exit zone calls GameView.setState(15), so overlapping zones make the call
   * more than once in a tick.
   */
  private void checkExitZones() {
    if(camera.exitZones!= null) {
      for(int i= 0; i< camera.exitZones.length; i++) {
        if(Renderer.intersects(player.x,player.y,player.width,player.height,
                               camera.exitZones[i][0],camera.exitZones[i][1],
                               camera.exitZones[i][2],camera.exitZones[i][3]))  {
          GameView.setState((byte) 15);
        }
      }
    }
  }

  /**
   * Collisions run first, against positions left by the previous tick, before shots, springs,
   * gates, platforms, bullets, enemies and the player move. The camera then follows the player's
   * new centre, and exit zones are checked last with the final position.
   */
  public final void update()
  {
    updateCollisions();
    moveShots(playerShots);
    moveShots(enemyShots);
    camera.updateMovers();
    updateSprings();
    updateGates();
    updatePlatforms();
    updateBossBullets();
    updateEnemies();
    player.update();
    collectItems();
    updateTraps();
    updateBosses();
    camera.followTarget(player.x+player.width/2, player.y, player.facingLeft);
    checkExitZones();
  }

  /**
   * Only GameView's text and state and the player's state change here; stage itself is not set.
   */
  public final void enterStage(int no)
  {
    GameView.storyIndex= (byte)no;
    GameView.pageIndex= 0;
    GameView.loadText();
    GameView.setState((byte) 10);
    player.setState((byte) 9);
  }

  private void updateCollisions()
  {
    updateEnemyHits();
    updatePlayerShots();
  }

  /**
   * Player frames 60, 133, 189 and 264 put the enemy in state 37 facing the player's direction and
   * subtract 1 health directly; frames 9, 84, 152 and 212 push it 12 px and call takeDamage(1).
   * Both use a 20x30 box beside the player on its facing side. Example: a player at x 100 with
   * width 18 facing right gives a box starting at x 118.
   */
  private void updateEnemyHits()
  {
    if(enemies!=null) {
      if(player.frame==60||player.frame==133||player.frame==189||player.frame==264) {
        for(int i= 0; i< enemies.length; i++) {
          if(enemies[i].health<=0)continue;
          if(Renderer.intersects(player.x + (player.facingLeft ? -20 : player.width), player.y, 20, 30, enemies[i].x, enemies[i].y, enemies[i].width, enemies[i].height)) {
            enemies[i].facingLeft= player.facingLeft;
            enemies[i].setState((byte) 37);
            enemies[i].health--;
          }
        }
      } else if(player.frame==9||player.frame==84||player.frame==152||player.frame==212) {
        for(int i= 0; i< enemies.length; i++) {
          if(enemies[i].health<=0) continue;
          if(Renderer.intersects(player.x + (player.facingLeft ? -20 : player.width), player.y, 20, 30, enemies[i].x, enemies[i].y, enemies[i].width, enemies[i].height)) {
            enemies[i].advance(player.facingLeft?-12:12);
            enemies[i].takeDamage(1);
          }
        }
      }
      for(int i= 0; i< enemies.length; i++) {
        if(enemies[i].health<=0) continue;
        // Enemy attacks also land on frame 7 only. Type 1 uses a 20x30 box in front; type 3 uses a
        // 130x5 band 20 px above the enemy's y.
        if(enemies[i].heroType==1&&enemies[i].frame==7) {
          if(Renderer.intersects(player.x, player.y, player.width, player.height, enemies[i].x + (enemies[i].facingLeft ? -20 : enemies[i].width), enemies[i].y, 20, 30))
            player.takeDamage(2);
        } else if(enemies[i].heroType==3&&enemies[i].frame==7) {
          if(Renderer.intersects(player.x, player.y, player.width, player.height, enemies[i].x + (enemies[i].facingLeft ? -130 : enemies[i].width), enemies[i].y-20, 130, 5)) {
            player.takeDamage(1);
          }
        }
      }
    }
  }

  /**
   * Per live enemy, only the newest overlapping player shot counts in a tick. Shot types 0 and 1
   * deal 1 damage and the rest 3; type 3 blasts stay in the Vector, so one blast can hit several
   * enemies. A hit animation is added only when the enemy survives. At most one enemy shot lands
   * on the player per tick.
   */
  private void updatePlayerShots() {
    int i, s;
    if(enemies!=null) {
      for(i= 0; i< enemies.length; i++) {
        if(enemies[i].health<=0)continue;
        s= playerShots.size();
        for(int j= s- 1; j>= 0; j--) {
          int[] shot= (int[]) playerShots.elementAt(j);
          if(Renderer.intersects(enemies[i].x, enemies[i].y, enemies[i].width, enemies[i].height, shot[0], shot[1], shot[5], shot[6])) {
            enemies[i].takeDamage(shot[8]<2 ?1 :3);
            if(shot[8]!=3) playerShots.removeElement(shot);
            if(enemies[i].health>0) {
              addAnimation(enemies[i].x+enemies[i].width/2-5, enemies[i].y-enemies[i].height/2, 5, enemies[i].facingLeft ?1 :0);
            }
            break;
          }
        }
      }
    }
    s= enemyShots.size();
    for(i= s- 1; i>= 0; i--) {
      int[] shot= (int[]) enemyShots.elementAt(i);
      if(Renderer.intersects(player.x, player.y, player.width, player.height, shot[0], shot[1], shot[5], shot[6])) {
        player.takeDamage(shot[8]<2 ?1 :3);
        if(shot[8]!=3) enemyShots.removeElement(shot);
        break;
      }
    }
  }

  public static short[][] pickups;

  /**
   * The health bar is cut to 78*health/maxHealth px, so health 3 of 6 shows 39 px. Lane 0 shows
   * sprite 43; other lanes show player.laneCharges for the lane. Numbers use drawNumber's
   * left-aligned mode.
   */
  private void drawHud(int x, int y, int layer)
  {
    Renderer.drawSprite(39, x,y, hudFrames[1], Graphics.BOTTOM | Graphics.LEFT, (byte) 0, layer);
    // draw player's health bar
    Renderer.drawSprite(39, x+6,y-3, 0,0,78*player.health/player.maxHealth,3, Graphics.BOTTOM | Graphics.LEFT, (byte) 0, layer);
    Renderer.drawSprite(42, x,y-9, 0,0,33,34, Graphics.BOTTOM | Graphics.LEFT, (byte) 0, layer);
    // draw coin number
    drawNumber((byte) 40,coins,x+70,y-12,0,0, layer);
    // draw lane icon
    Renderer.drawSprite(41, x+104,y-3, weaponIcons[player.lane], Graphics.BOTTOM | Graphics.LEFT, (byte) 0, layer);
    if(player.lane==0)
      Renderer.drawSprite(43, x+150,y-6, Graphics.BOTTOM | Graphics.LEFT, (byte) 0, layer);
    else
      drawNumber((byte) 40, player.laneCharges[player.lane], x+148,y-3,0,0, layer);
  }

  /**
   * Values other than 0, 1 and 2 are ignored. Each step reads stage, so stage must be set before
   * step 0.
   */
  public final void setState(byte state)
  {
    switch(state) {
      case 0:
        Renderer.clear();
        animations.removeAllElements();
        playerShots.removeAllElements();
        enemyShots.removeAllElements();
        bossBullets.removeAllElements();
        fragments.removeAllElements();
        guardianShots.removeAllElements();
        camera.loadLevel(stage);
        break;
      case 1:
        player= new Player(this);
        player.setLevel(stage);
        break;
      case 2:
        loadEnemies(stage);
        loadTraps();
        loadItems();
        loadThrowables();
        initBosses();
        initSprings();
        initGates();
        initPlatforms();
        break;
    }
  }

  /**
   * Each record's step indexes the type's frame list ix and the offsets ox, oy and ow; mode 0 uses
   * ox, and mode 1 uses ow with a mirrored frame. Types 0, 2 and 3 draw through drawBeam,
   * drawSpark and drawBlast. A record is removed once its step reaches ix.length, so a type 5
   * record lasts four draws. Type 1 and unknown types leave ix null, so only types 0 and 2 to 9
   * may be added.
   */
  private void drawAnimations()
  {
    byte[] ix, ox, oy, ow;
    int index, sprite;
    byte[][] frames= null;
    boolean ownRoutine= false;
    int[] av;
    for(int i= animations.size()- 1; i>= 0; i--) {
      av= (int[]) animations.elementAt(i);
      frames= null;
      ix= ox= oy= ow= null;
      sprite= -1;
      ownRoutine= false;
      switch(av[3]) {
        case 0:
          frames= beamFrames;
          ix= new byte[] {0,1,2,2,2,2,2};
          oy= new byte[] {0,0,0,2,-2,2,-2};
          ox= new byte[] {0,-11,-26,-26,-26,-26,-26};
          ow= new byte[] {0,-15,-22,-22,-22,-22,-22};
          sprite= 45;
          drawBeam(av[0]+ox[av[2]], av[1]+oy[av[2]], ix[av[2]], 200);
          ownRoutine= true;
          break;
        case 2:
          frames= sparkFrames;
          ix= new byte[]{0,1,2};
          oy= new byte[] {0,-3,-5};
          ox= new byte[] {0,4,6};
          ow= new byte[] {0,2,4};
          sprite= 48;
          drawSpark(av[0]+ox[av[2]], av[1]+oy[av[2]], ix[av[2]],200);
          ownRoutine= true;
          break;
        case 3:
          frames= blastFrames;
          ix= new byte[]{0,1,2,2};
          oy= new byte[] {0,3,8,4};
          ox= new byte[] {0,-19,-38,-38};
          ow= new byte[] {0,-18,-38,-38};
          sprite= 49;
          drawBlast(av[0]+ox[av[2]], av[1]+oy[av[2]], ix[av[2]],200);
          ownRoutine= true;
          break;
        case 4:
          frames= new byte[][] {{0,0,20,19}};
          ix= new byte[4];
          ox= new byte[4];
          oy= new byte[4];
          ow= new byte[4];
          sprite= 50;
          break;
        case 5:
          frames= new byte[][] {
            {0, 0,12, 8},
            {12, 0,12,17},
            {24, 0,14,19},
            {38, 0,11,15},
          };
          ix= new byte[] {0,1,2,3};
          oy= new byte[] {0,0,-3,-6};
          ox= new byte[] {0,-9,-2,-5};
          ow= new byte[] {0,2,2,9};
          sprite= 3;
          break;
        case 6:
          frames= hitFrames;
          ix= new byte[] {3,4};
          oy= new byte[] {0,2};
          ox= new byte[] {0,-3};
          ow= new byte[] {0,-6};
          sprite= 71;
          break;
        case 7:
          frames= missileFrames;
          ix= new byte[] {3};
          ox= new byte[1];
          oy= new byte[1];
          ow= new byte[1];
          sprite= 92;
          break;
        case 8:
          frames= explosionFrames;
          ix= new byte[] {3};
          ox= new byte[1];
          oy= new byte[1];
          ow= new byte[1];
          sprite= 93;
          break;
        case 9:
          frames= chargeFrames;
          ix= new byte[1];
          ox= new byte[1];
          oy= new byte[1];
          ow= new byte[1];
          sprite= 80;
          break;
      }
      if(!ownRoutine) {
        index= av[2];
        Renderer.drawSprite(sprite,av[0]+(av[4]==0?ox[index]:ow[index]), av[1]+oy[index], frames[ix[index]], Graphics.BOTTOM | Graphics.LEFT, av[4]==0 ? (byte) 0 : (byte) 1, 200);
      }
      if(++av[2]==ix.length) animations.removeElementAt(i);
    }
  }

  /**
   * Starts at step 0; mode 1 selects drawAnimations' mirrored offsets and flipped frame.
   */
  public static void addAnimation(int x, int y, int type, int mode)
  {
    animations.addElement(new int[] {x,y, 0,type,mode});
  }

  /**
   * Type 0 draws frame 0 alone. Types 1 and 2 lay five parts along x with frames 2, 2, 1, 1, 0, at
   * dx 32, 28, 18, 12, 0 for type 1 and at 54, 42, 26, 13, 0 for type 2, each 0 to 2 px up. All
   * parts are drawn unflipped.
   */
  private void drawBeam(int x, int y, int type, int layer)
  {
    byte[] data= null;
    switch(type) {
      case 0:
        data= new byte[5];
        break;
      case 1:
        data= new byte[25];
        data[0]= 2;
        data[1]= 32;
        data[2]= -2;
        data[5]= 2;
        data[6]= 28;
        data[7]= -2;
        data[8]= 4;
        data[10]= 1;
        data[11]= 18;
        data[12]= -1;
        data[13]= 11;
        data[15]= 1;
        data[16]= 12;
        data[17]= -1;
        data[18]= 17;
        data[23]= 26;
        break;
      case 2:
        data= new byte[25];
        data[0]= 2;
        data[1]= 54;
        data[2]= -2;
        data[5]= 2;
        data[6]= 42;
        data[7]= -2;
        data[8]= 12;
        data[10]= 1;
        data[11]= 26;
        data[12]= -1;
        data[13]= 25;
        data[15]= 1;
        data[16]= 13;
        data[17]= -1;
        data[18]= 38;
        data[23]= 48;
        break;
    }
    for(int i= 0; i< data.length; i+= 5)
      Renderer.drawSprite(45, x+data[i+1],y+data[i+2],beamFrames[ data[i]],Graphics.BOTTOM | Graphics.LEFT,(byte) 0,layer);
  }

  /**
   * type equals the shot's age. Type 0 draws frame 0 once. Types 1 to 5 draw their frame twice:
   * first raised 27 to 34 px, then near the origin at dx 0 to 11, with the second part's fifth
   * byte passed as the flip value.
   */
  private void drawBlastShot(int x, int y, int type, int layer)
  {
    byte[] d= null;
    switch(type) {
      case 0:
        d= new byte[5];
        break;
      case 1:
        d= new byte[10];
        d[0]= 1;
        d[2]= -31;
        d[3]= 11;
        d[5]= 1;
        d[6]= 11;
        d[9]= 3;
        break;
      case 2:
        d= new byte[10];
        d[0]= 2;
        d[2]= -33;
        d[5]= 2;
        d[9]= 2;
        break;
      case 3:
        d= new byte[10];
        d[0]= 3;
        d[2]= -34;
        d[5]= 3;
        d[9]= 2;
        break;
      case 4:
        d= new byte[10];
        d[0]= 4;
        d[2]= -32;
        d[3]= 2;
        d[5]= 4;
        d[6]= 2;
        d[9]= 3;
        break;
      case 5:
        d= new byte[10];
        d[0]= 5;
        d[2]= -27;
        d[3]= 2;
        d[5]= 5;
        d[6]= 2;
        d[9]= 3;
        break;
    }
    for(int i= 0; i< d.length; i+= 5)
      Renderer.drawSprite(46, x+d[i+1],y+d[i+2], blastShotFrames[d[i]],Graphics.BOTTOM | Graphics.LEFT, d[i+4], layer);
  }

  /**
   * Draws one part whose frame index equals type, so type must be 0 to 2.
   */
  private void drawSpark(int x, int y, int type, int layer)
  {
    byte[] dx= null;
    switch(type) {
      case 0:  dx= new byte[5]; break;
      case 1:  dx= new byte[5]; dx[0]= 1; break;
      case 2:  dx= new byte[5]; dx[0]= 2; break;
    }
    for(int i= 0; i< dx.length; i+= 5) {
      Renderer.drawSprite(48, x+dx[i+1], y+dx[i+2],sparkFrames[dx[i]],Graphics.BOTTOM | Graphics.LEFT,(byte) 0,layer);
    }
  }

  /**
   * Same layout as drawBeam with larger offsets: type 1 parts sit at dx 62, 53, 34, 25, 0 and type
   * 2 parts at 101, 82, 53, 27, 0, rising up to 23 px.
   */
  private void drawBlast(int x, int y, int type, int layer)
  {
    byte[] dx= null;
    switch(type) {
      case 0:
        dx= new byte[5];
        break;
      case 1:
        dx= new byte[25];
        dx[0]= 2;
        dx[1]= 62;
        dx[2]= -22;
        dx[5]= 2;
        dx[6]= 53;
        dx[7]= -23;
        dx[8]= 9;
        dx[10]= 1;
        dx[11]= 34;
        dx[12]= -15;
        dx[13]= 19;
        dx[15]= 1;
        dx[16]= 25;
        dx[17]= -11;
        dx[18]= 28;
        dx[23]= 37;
        break;
      case 2:
        dx= new byte[25];
        dx[0]= 2;
        dx[1]= 101;
        dx[2]= -12;
        dx[5]= 2;
        dx[6]= 82;
        dx[7]= -20;
        dx[8]= 19;
        dx[10]= 1;
        dx[11]= 53;
        dx[12]= -23;
        dx[13]= 39;
        dx[15]= 1;
        dx[16]= 27;
        dx[17]= -23;
        dx[18]= 65;
        dx[23]= 76;
        break;
    }
    for(int i= 0; i< dx.length; i+= 5) {
      Renderer.drawSprite(49,x+dx[i+1],y+dx[i+2],blastFrames[dx[i]],Graphics.BOTTOM | Graphics.LEFT,(byte) 0,layer);
    }
  }

  /**
   * Speed is added to x once per update, width and height form the hit box, and age starts at the
   * given value and counts draws. Types 0 and 1 also add a spark animation at (x-11, y+3).
   * Example: a shot at x 100, y 50 puts its spark record at (89, 53).
   */
  public static void addShot(int x, int y, int sprite, boolean facingLeft, int speed, int width, int height, int age, int type, Vector shots)
  {
    int[] iv= new int[9];
    iv[0]= x;
    iv[1]= y;
    iv[2]= sprite;
    iv[3]= facingLeft ?1 :0;
    iv[4]= speed;
    iv[5]= width;
    iv[6]= height;
    iv[7]= age;
    iv[8]= type;
    shots.addElement(iv);
    if(type==0||type==1)
      addAnimation(x+2-13, y+8-5, 2,0);
  }

  /**
   * Draws each shot by its type field, then ages and culls them through cullShots. Type 2 has no
   * draw case, so such shots stay invisible but are still aged and removed.
   */
  private void drawShots(Vector shots)
  {
    int[] iv;
    for(int i= shots.size()- 1; i>= 0; i--) {
      iv= (int[]) shots.elementAt(i);
      switch(iv[8]) {
        // The sprites are anchored BOTTOM | LEFT, so y+8 puts the sprite's bottom 8 px below the
        // shot's y.
        case 0:
          Renderer.drawSprite(iv[2],iv[0],iv[1]+8, projectileFrames[1], Graphics.BOTTOM | Graphics.LEFT, iv[3]==0 ? (byte) 0 : (byte) 1, 100);
          break;
        case 1:
          Renderer.drawSprite(iv[2],iv[0],iv[1]+8, projectileFrames[0], Graphics.BOTTOM | Graphics.LEFT, iv[3]==0 ? (byte) 0 : (byte) 1, 100);
          break;
        case 3:
          // For type 3, the age in iv[7] selects both the blastShotOffsets row and the drawBlastShot
          // type, so the shot plays one frame per draw.
          drawBlastShot(iv[0]-blastShotOffsets[iv[7]][0],iv[1]+8+blastShotOffsets[iv[7]][3], iv[7],100);
          break;
        case 4:
          Renderer.drawSprite(iv[2],iv[0],iv[1]+8, hitFrames[2], Graphics.BOTTOM | Graphics.LEFT, iv[3]==0 ? (byte) 0 : (byte) 1, 100);
          break;
        case 5:
          Renderer.drawSprite(iv[2],iv[0],iv[1]+8, Graphics.BOTTOM | Graphics.LEFT, iv[3]==0 ? (byte) 0 : (byte) 1, 100);
          break;
        case 6:
          Renderer.drawSprite(iv[2],iv[0],iv[1]+8, missileFrames[2], Graphics.BOTTOM | Graphics.LEFT, iv[3]==0 ? (byte) 0 : (byte) 1, 100);
          break;
        case 7:
          Renderer.drawSprite(iv[2],iv[0],iv[1]+8, explosionFrames[2], Graphics.BOTTOM | Graphics.LEFT, iv[3]==0 ? (byte) 0 : (byte) 1, 100);
          break;
      }
    }
    // Shots only age and expire here, and drawShots runs only from paint while GameView.state is
    // 7. In any other state, shots stay in their vectors with their age frozen. Age is bumped
    // after drawing, so a type 3 shot, removed when its age reaches 6, is drawn with ages 0 to 5
    // only. That matches the six rows of blastShotOffsets and the six types handled by drawBlastShot.
    cullShots(shots);
  }

  /**
   * Only x changes, so shots keep their y. While a type 3 shot is still at age 0, a type 3
   * animation is added 6 px left of it and 10 px above.
   */
  private static void moveShots(Vector s) {
    int[] iv;
    for(int i= s.size()- 1; i>= 0; i--) {
      iv= (int[]) s.elementAt(i);
      iv[0]+= iv[4];
      switch(iv[8]) {
        case 3:
          if(iv[7]==0) addAnimation(iv[0]+21-27, iv[1]-10,3,0);
          break;
      }
    }
  }

  /**
   * Flying types are removed when more than 50 px outside the view, with y treated as the box's
   * bottom and y-height as its top. Otherwise the map is probed at the leading edge, x for
   * left-facing shots and x+width for right-facing ones, at the box's vertical middle. A tile that
   * camera.isEmpty rejects removes the shot, and types 4, 6 and 7 leave impact animations 6, 7 and
   * 8, mirrored to the shot's facing. Example: a right-facing shot at x 100, width 12, y 50,
   * height 6 probes (112, 47).
   */
  private void cullShots(Vector s) {
    int[] shot;
    for(int i= s.size()- 1; i>= 0; i--) {
      shot= (int[]) s.elementAt(i);
      shot[7]++;
      switch(shot[8]) {
        case 0:
        case 1:
        case 4:
        case 5:
        case 6:
        case 7:
          // off screen shots vanish, shots hitting solid map spawn a hit animation
          if(shot[0]+shot[5]<LevelMap.scrollX- 50||
             shot[0]  >LevelMap.scrollX+LevelMap.viewWidth+ 50||
             shot[1]  <LevelMap.scrollY- 50||
             shot[1]-shot[6]>LevelMap.scrollY+LevelMap.viewHeight+50
             ) {
            s.removeElement(shot);
          } else {
            if(!(camera.isEmpty(shot[0]+(shot[3]==1 ?0 :shot[5]), shot[1]-shot[6]/2))) {
              s.removeElement(shot);
              if(shot[8]==4) addAnimation(shot[0],shot[1],6, shot[3]);
              else if(shot[8]==6) addAnimation(shot[0],shot[1],7, shot[3]);
              else if(shot[8]==7) addAnimation(shot[0],shot[1],8, shot[3]);
            }
          }
          break;
        case 2:
          // Type 2 shots are removed once their age reaches 2.
          if(shot[7]==2)
            s.removeElement(shot);
          break;
        case 3:
          if(shot[7]==6)
            s.removeElement(shot);
          break;
      }
    }
  }

  /**
   * Resource layout under /dat/: a big-endian short row count, then four signed bytes per row. On
   * an IOException the trace is printed and the array built so far is returned, or null if the
   * count itself could not be read.
   */
  public final byte[][] loadByteTable(String name)
  {
    DataInputStream in= new DataInputStream(this.getClass().getResourceAsStream(new StringBuffer().append("/dat/").append(name).toString()));
    byte[][] bv= null;
    try {
      int i= in.readShort();
      bv= new byte[i][4];
      for(int k= 0; k< i; k++) {
        bv[k][0]= in.readByte();
        bv[k][1]= in.readByte();
        bv[k][2]= in.readByte();
        bv[k][3]= in.readByte();
      }
      in.close();
    } catch(IOException io) {
      io.printStackTrace();
    }
    return bv;
  }

  /**
   * Layout: a signed byte count of entries, then, per entry, a signed byte part count followed by
   * five bytes per part. For frame.dat the header is read and then replaced by 281. Any exception
   * is printed, and the partly filled array, or null, is returned.
   */
  public final byte[][] loadFrameData(String n)
  {
    InputStream in= this.getClass().getResourceAsStream(new StringBuffer().append("/dat/").append(n).toString());
    DataInputStream d= new DataInputStream(in);
    byte[][] bv= null;
    try {
      int i= 0;
      i= d.readByte();
      if(n.equals("frame.dat")) i= 281;
      bv= new byte[i][];
      for(i= 0; i< bv.length; i++) {
        // A negative part count throws here, and the catch ends the read.
        bv[i]= new byte[d.readByte()*5];
        for(int idx= 0; idx< bv[i].length; idx++) {
          bv[i][idx]= d.readByte();
        }
      }
      d.close();
    } catch(Exception ex) {
      ex.printStackTrace();
    }
    return bv;
  }

  /**
   * Layout under /dat/: short row count, short column count, then rows*columns shorts, row by row.
   * Example: a header of 3 and 5 is followed by 15 shorts. A missing resource or any read error
   * gives null.
   */
  public static short[][] loadShortTable(String name)
  {
    InputStream in= "".getClass().getResourceAsStream(new StringBuffer().append("/dat/").append(name).toString());
    if(in==null) return null;
    DataInputStream d= new DataInputStream(in);
    try {
      int i= d.readShort();
      int j= d.readShort();
      short[][] sv= new short[i][j];
      for(int k= 0; k< i; k++) {
        for(int m= 0; m< j; m++) {
          sv[k][m]= d.readShort();
        }
      }
      d.close();
      return sv;
    } catch(Exception ex) {
      ex.printStackTrace();
    }
    return null;
  }

  /**
   * Digits are stored least significant first, and the do-while makes 0 draw a single "0". Digit
   * width is the image width divided by 10, with glyph d at srcX d*w. number must not be negative,
   * and align values other than 0 and 1 draw nothing. Example: 120 gives dv {0, 2, 1}; align 0
   * draws 1, 2, 0, moving right by w+spacing each time.
   */
  private static void drawNumber(byte image, int number, int x, int y, int spacing, int align, int layer)
  {
    int idx= 0;
    int[] dv= new int[10];
    do{
      dv[idx]= number%10;
      number/= 10;
      idx++;
    } while(number>0);
    int w= Renderer.getImage(image).getWidth()/10;
    int h= Renderer.getImage(image).getHeight();
    int i;
    switch(align) {
      case 0:
        for(i= idx- 1; i>= 0; i--){
          Renderer.drawSprite(image, x, y, dv[i]*w,0,w,h, Graphics.BOTTOM | Graphics.LEFT, (byte)0, layer);
          x+= spacing+w;
        }
        break;
      case 1:
        for(i= 0; i<= idx- 1; i++){
          // Anchored BOTTOM | RIGHT. For 57, "7" is drawn at x and "5" to
          // its left; align 0 draws "5" then "7" rightwards.
          Renderer.drawSprite(image, x, y, dv[i]*w,0,w,h, Graphics.BOTTOM | Graphics.RIGHT, (byte)0, layer);
          x-= spacing+w;
        }
        break;
    }
  }

  /**
   * Each step fails on its own: if saveStore is still null or already closed, the close error is
   * printed and deletion is still tried.
   */
  private void deleteSave()
  {
    try {
      saveStore.closeRecordStore();
    } catch(Exception ex) {
      ex.printStackTrace();
    }
    try {
      RecordStore.deleteRecordStore("COMBAT");
    } catch(Exception ex) {
      ex.printStackTrace();
    }
  }

  /**
   * Creates the store when it is missing; on failure saveStore keeps its previous value.
   */
  private void openSave()
  {
    try {
      saveStore= RecordStore.openRecordStore("COMBAT",true);
    } catch(Exception ex) {
      ex.printStackTrace();
    }
  }

  /**
   * Deleting and recreating the store makes the new record the first in a fresh store, which MIDP
   * numbers 1, the ID loadGame reads. The record is two bytes: stage, then coins.
   */
  public final void saveGame()
  {
    deleteSave();
    openSave();
    try {
      ByteArrayOutputStream b= new ByteArrayOutputStream();
      DataOutputStream d= new DataOutputStream(b);
      d.writeByte(stage);
      d.writeByte(coins);
      byte[] data= b.toByteArray();
      b.close();
      d.close();
      saveStore.addRecord(data,0,data.length);
      saveStore.closeRecordStore();
    } catch(Exception ex) {
      ex.printStackTrace();
    }
  }

  /**
   * openSave creates an empty store when none exists, so getRecord(1) fails and false is returned
   * after closing. On success, stage and coins are replaced from the record.
   */
  public final boolean loadGame()
  {
    openSave();
    try {
      ByteArrayInputStream b= new ByteArrayInputStream(saveStore.getRecord(1));
      DataInputStream d= new DataInputStream(b);
      stage= d.readByte();
      coins= d.readByte();
      b.close();
      d.close();
      saveStore.closeRecordStore();
    } catch(Exception ex) {
      try {
        saveStore.closeRecordStore();
      } catch(Exception e) {}
      ex.printStackTrace();
      return false;
    }
    return true;
  }

  /**
   * Only stages 1 and 7 start a boss or guardian; updateBosses and drawBosses switch on the same
   * values and rely on the matching init having run for the current stage.
   */
  private void initBosses() {
    switch(stage) {
      case 1:
        initBoss();
        break;
      case 7:
        initGuardian();
        break;
    }
  }

  private void updateBosses() {
    switch(stage) {
      case 1:
        updateBoss();
        break;
      case 7:
        updateGuardian();
        break;
    }
  }

  private void drawBosses() {
    switch(stage) {
      case 1:
        drawBoss();
        break;
      case 7:
        drawGuardian();
        break;
    }
  }

  /**
   * Starts at x 2475, y 290, state 0, both counters 0 and health 6.
   */
  private void initBoss() {
    boss= new short[] {
      2575-100,290,0,0,6,0,
    };
  }

  /**
   * In state 0, shot counter [5] fires a type 5 shot moving 10 px left at y-89 when it reads 20
   * and at y-44 when it reads 40, then restarts at 1. Bullet counter [3] advances only while no
   * boss bullet exists; it lobs one bullet at 10 and another at 20, then restarts. In state 1 the
   * boss moves right 5 px a tick until it is past mapSize[0]*tileWidth, then GameView goes to
   * state 15.
   */
  private void updateBoss() {
    switch(boss[2]) {
      case 0:
        switch(boss[5]) {
          case 20:
            addShot(boss[0]+31-10, boss[1]-89, 78,false,-10,8,8,0,5, enemyShots);
            break;
          case 40:
            addShot(boss[0]+31-10, boss[1]-44, 78,false,-10,8,8,0,5, enemyShots);
            boss[5]= 0;
            break;
        }
        boss[5]++;
        if(bossBullets.size()<1) {
          switch(boss[3]) {
            // Offsets of 155 and 105 px left of the boss, with speeds (8, -30) and (6, -20), lob
            // the bullets right and upward.
            case 10: addBossBullet(boss[0]-155, boss[1]+22, 8,-30); break;
            case 20: addBossBullet(boss[0]-105, boss[1]+22, 6,-20); boss[3]= 0; break;
          }
          boss[3]++;
        }
        break;
      case 1:
        boss[0]+= 5;
        if(boss[0]>camera.mapSize[0]*LevelMap.tileWidth) GameView.setState((byte) 15);
        break;
    }
  }

  /**
   * Sprite 77 shows only while health is 4 or less, cycling three frames by frameCounter. The bar
   * appears once the boss's x is left of the view's right edge: a 50 px red bar under a yellow one
   * 50*health/6 px wide, so health 3 gives 25 px.
   */
  private void drawBoss() {
    Renderer.drawSprite(76,boss[0],boss[1]+8, Graphics.BOTTOM | Graphics.LEFT, (byte) 0, 100);
    byte[][] wheelFrames;
    if(boss[4]<=4) {
      wheelFrames= new byte[][] {
        {0, 15,18,38},
        {18,  7,16,46},
        {34,  0,16,53},
      };
      Renderer.drawSprite(77,boss[0]+22,boss[1]+8-34, wheelFrames[ GameMIDlet.frameCounter% 3], Graphics.BOTTOM | Graphics.LEFT, (byte) 0, 100);
    }
    if(boss[0]<LevelMap.scrollX+LevelMap.viewWidth) {
      Renderer.drawRect((byte) 1, LevelMap.scrollX+LevelMap.viewWidth-50, LevelMap.scrollY, 50, 8,true,Graphics.TOP | Graphics.LEFT,0xFF0000,105);
      Renderer.drawRect((byte) 1, LevelMap.scrollX+LevelMap.viewWidth-50, LevelMap.scrollY, 50*boss[4]/6, 8,true,Graphics.TOP | Graphics.LEFT,0xFFFF00,105);
    }
  }

  /**
   * New bullets start in state 0 with timer 0.
   */
  private static void addBossBullet(int x, int y, int speedx, int speedy)
  {
    bossBullets.addElement(new int[] {x,y,speedx,speedy,0,0});
  }

  /**
   * Gravity adds 4 to vy each tick, up to 15; from vy -30 it turns positive after eight ticks. A
   * falling bullet that enters a tile isOpenFor rejects has its y rounded down to a multiple of
   * tileHeight. State 0 then becomes state 1, which no case moves, so it rests until
   * checkBossBulletHit. A state 2 bullet hitting the boss's 38x119 box spawns a player blast and
   * costs 1 health, clamped at 0 with state 1. Landing gives state 3, which bursts after 30 ticks,
   * and falling below the map removes it.
   */
  private void updateBossBullets() {
    int[] iv;
    for(int i= bossBullets.size()- 1; i>= 0; i--) {
      iv= (int[]) bossBullets.elementAt(i);
      switch(iv[4]) {
        case 0:
          iv[0]+= iv[2];
          iv[1]+= iv[3];
          if(iv[3]>0&& !camera.isOpenFor(iv[0], iv[1])) {
            iv[1]= iv[1]/LevelMap.tileHeight*LevelMap.tileHeight;
            iv[4]= 1;
          }
          iv[3]+= 4;
          iv[3]= Math.min(15,iv[3]);
          break;
        case 2:
          iv[0]+= iv[2];
          iv[1]+= iv[3];
          iv[3]+= 4;
          iv[3]= Math.min(15,iv[3]);
          if(Renderer.intersects(boss[0]+30,boss[1], 38,119, iv[0],iv[1],11,8)) {
            spawnShot(iv[0], iv[1], playerShots);
            bossBullets.removeElementAt(i);
            boss[4]--;
            if(boss[4]<=0) {
              boss[4]= 0;
              boss[2]= 1;
            }
          } else if(iv[3]>0&& !camera.isOpenFor(iv[0], iv[1])) {
            iv[1]= iv[1]/LevelMap.tileHeight*LevelMap.tileHeight;
            iv[4]= 3;
          } else if(iv[1]>camera.mapSize[1]*LevelMap.tileHeight) {
            bossBullets.removeElementAt(i);
          }
          break;
        case 3:
          if(++iv[5]>=30) {
            spawnShot(iv[0], iv[1], playerShots);
            bossBullets.removeElementAt(i);
          }
          break;
      }
    }
  }

  /**
   * frameCounter%4/2 gives 0, 0, 1, 1, so the two 11 px frames alternate every two counts; bullets
   * are drawn in every state.
   */
  private static void drawBossBullets() {
    int[] iv;
    for(int i= bossBullets.size()- 1; i>= 0; i--) {
      iv= (int[]) bossBullets.elementAt(i);
      Renderer.drawSprite(26, iv[0],iv[1]+8, GameMIDlet.frameCounter% 4/ 2*11,0,11,8, Graphics.BOTTOM | Graphics.LEFT, (byte) 0, 100);
    }
  }

  /**
   * Uses the player's 20x30 box on its facing side. The first bullet found is sent back in state 2
   * at 12 px per tick in the facing direction with vy -12. A bullet in any state can be hit again,
   * including one already flying back.
   */
  public final boolean checkBossBulletHit()
  {
    int[] iv;
    for(int i= bossBullets.size()- 1; i>= 0; i--) {
      iv= (int[]) bossBullets.elementAt(i);
      if(Renderer.intersects(player.x + (player.facingLeft ? -20 : player.width), player.y, 20,30, iv[0],iv[1],11,8)) {
        iv[4]= 2;
        iv[2]= player.facingLeft ?-12 :12;
        iv[3]= -12;
        return true;
      }
    }
    return false;
  }

  /**
   * Places the guardian at (170, 115) with health 6, eight fragment targets at y 176 or 240, and
   * three active turrets at y 178.
   */
  private void initGuardian() {
    guardian= new short[] {
      205-35,98+17,0,0,6,0,
    };
    guardianPoints= new short[][] {
      {10,115+61-0},
      {55,115+61-0},
      {100,115+125-0},
      {145,115+61-0},
      {190,115+61-0},
      {235,115+125-0},
      {280,115+61-0},
      {325,115+61-0},
    };
    turrets= new short[][] {
      {60-33,115+63,1},
      {185-35,115+63,1},
      {331-35,115+63,1},
    };
  }

  /**
   * State 0 waits until the guardian's x is within 199 px of player.x. State 1 steps 5 px toward
   * the player's centre; because the step is smaller than the 10 px window, it stops inside the
   * window while the player stands still. State 2 fires the beam for 30 ticks; state 3 spawns
   * fragments at counter 25, and at 30 it returns to state 1 and reactivates every turret. State 4
   * sinks 20 px a tick until below the view, then GameView goes to state 15.
   */
  private void updateGuardian() {
    int px= player.x+player.width/2;
    switch(guardian[2]) {
      case 0:
        if(Math.abs(guardian[0]-player.x)<200) guardian[2]= 1;
        break;
      case 1: // move
        if(Math.abs(guardian[0]-px)<10) guardian[2]= 2;
        else guardian[0]+= guardian[0]<px ?5 :-5;
        break;
      case 2:
        // Even counter values aim 9 px left of centre and odd ones 9 px right, the same parity
        // drawGuardian uses for the charge sprite.
        fireGuardianBeam(guardian[0]+(guardian[3]%2==0?-9:9),guardian[1]);
        if(++guardian[3]>=30) {
          guardian[2]= 3;
          guardian[3]= 0;
        }
        break;
      case 3:
        // Fragments leave at counter 25, so they are in flight during the last five ticks of state
        // 3.
        if(guardian[3]== 25) {
          spawnFragments(guardian[0],guardian[1]);
        }
        if(++guardian[3]>=30) {
          guardian[2]= 1;
          guardian[3]= 0;
          for(int i= 0; i< turrets.length; i++) {
          turrets[i][2]= 1;
        }
        }
        break;
      case 4:
        guardian[1]+= 20;
        if(guardian[1]>=LevelMap.scrollY+LevelMap.viewHeight) GameView.setState((byte) 15);
        break;
    }
    moveFragments();
    moveGuardianShots();
    checkGuardianShotHits();
  }

  /**
   * The health bar is drawn each time this runs, unlike the boss's. In state 2, even counters draw
   * the charge sprite at the left beam position and odd ones draw it mirrored at the right. In
   * state 3, each guardianPoints target shows a two-frame marker.
   */
  private void drawGuardian() {
    drawGuardianBody(guardian[0]-53,guardian[1]+8,GameMIDlet.frameCounter% 4);
    Renderer.drawRect((byte) 1, LevelMap.scrollX+LevelMap.viewWidth-50, LevelMap.scrollY, 50, 8,true,Graphics.TOP | Graphics.LEFT,0xFF0000,105);
    Renderer.drawRect((byte) 1, LevelMap.scrollX+LevelMap.viewWidth-50, LevelMap.scrollY, 50*guardian[4]/6, 8,true,Graphics.TOP | Graphics.LEFT,0xFFFF00,105);
    if(guardian[2]==2) {
      if(guardian[3]%2==0) {
        Renderer.drawSprite(80,guardian[0]-9-7,guardian[1]+8+6, chargeFrames[1],Graphics.BOTTOM | Graphics.LEFT,(byte) 0,100);
      } else {
        Renderer.drawSprite(80,guardian[0]+9-7,guardian[1]+8+6, chargeFrames[1],Graphics.BOTTOM | Graphics.LEFT,(byte) 1,100);
      }
    }
    drawFragments();
    if(guardian[2]==3) {
      for(int i= 0; i< guardianPoints.length; i++) {
        Renderer.drawSprite(82,guardianPoints[i][0]-22,guardianPoints[i][1]+8+8, GameMIDlet.frameCounter% 2*44,0,44,15, Graphics.BOTTOM | Graphics.LEFT, (byte) 0, 10);
      }
    }
    drawTurrets();
    drawGuardianShots();
  }

  /**
   * Active turrets scroll through four 14 px rows of sprite 83 by frameCounter; inactive ones show
   * row 0.
   */
  private void drawTurrets() {
      for(int i= 0; i< turrets.length; i++) {
      switch(turrets[i][2]) {
        case 0:
          Renderer.drawSprite(83,turrets[i][0],turrets[i][1]+8, 0,0,37,14, Graphics.BOTTOM | Graphics.LEFT, (byte) 0, 10);
          break;
        case 1:
          Renderer.drawSprite(83,turrets[i][0],turrets[i][1]+8, 0,GameMIDlet.frameCounter% 4*14,37,14, Graphics.BOTTOM | Graphics.LEFT, (byte) 0, 10);
          break;
      }
    }
  }

  // walks down from (x, y) through open tiles, hurting the player on the way
  private void fireGuardianBeam(int x, int y) {
    int step= 15;
    int mh= camera.mapSize[1]*LevelMap.tileHeight;
    while(camera.isOpenFor(x, y)&&y<mh) {
      if(Renderer.intersects(x,y,player.x,player.y,player.width,player.height)) {
        player.takeDamage(1);
      }
      y+= step;
    }
    addAnimation(x-4,y/LevelMap.tileHeight*LevelMap.tileHeight+8,9,0);
  }

  /**
   * Flip is 0 for leftward motion and 1 otherwise, and drawGuardianShots reads it.
   */
  public static void addGuardianShot(int x, int y, int speedX, int speedY) {
    int iv[]= new int[6];
    // {x,y,sx,sy,age,flip}
    iv[0]= x;
    iv[1]= y;
    iv[2]= speedX;
    iv[3]= speedY;
    iv[4]= 0;
    iv[5]= iv[2]<0 ?0 :1;
    guardianShots.addElement(iv);
  }

  /**
   * Age rises once per move, and the shot is removed when it passes 10, on its 11th move.
   */
  private static void moveGuardianShots() {
    int[] iv;
    for(int i= guardianShots.size()- 1; i>= 0; i--) {
      iv= (int[]) guardianShots.elementAt(i);
      iv[0]+= iv[2];
      iv[1]+= iv[3];
      iv[4]++;
      if(iv[4]>10) guardianShots.removeElementAt(i);
    }
  }

  private static void drawGuardianShots() {
    int[] iv;
    for(int i= guardianShots.size()- 1; i>= 0; i--) {
      iv= (int[]) guardianShots.elementAt(i);
      Renderer.drawSprite(85, iv[0],iv[1]+8, Graphics.BOTTOM | Graphics.LEFT, iv[5]==0 ? (byte) 0 : (byte) 1, 100);
    }
  }

  /**
   * Returns the first active turret whose 37x14 box overlaps the player; the turret's state is not
   * changed here.
   */
  public final int checkTurretHit() {
    if(turrets==null) return -1;
    for(int i= 0; i< turrets.length; i++) {
      if(turrets[i][2]==0) continue;
      if(Renderer.intersects(player.x, player.y, player.width, player.height, turrets[i][0], turrets[i][1], 37, 14)) {
        return i;
      }
    }
    return -1;
  }

  /**
   * The guardian box is 60x99, starting 30 px left of its x. Each overlapping 24x24 shot costs 1
   * health, is removed and becomes a player blast. Six hits from full health set state 4.
   */
  private void checkGuardianShotHits() {
    int[] shot;
    for(int i= guardianShots.size()- 1; i>= 0; i--) {
      shot= (int[]) guardianShots.elementAt(i);
      if(Renderer.intersects(guardian[0]-30,guardian[1],60,99,
                             shot[0],shot[1],24,24)) {
        guardian[4]--;
        if(guardian[4]<=0) guardian[2]= 4;
        guardianShots.removeElementAt(i);
        spawnShot(shot[0],shot[1],playerShots);
      }
    }
  }

  /**
   * [4] counts moves and [5] is the lifetime; moveFragments removes the fragment once [4] exceeds
   * [5] and leaves an enemy blast there. [6] is the frame row chosen by directionOf.
   */
  private void addFragment(int x, int y, int targetX, int targetY) {
    int[] iv= new int[8];
    iv[0]= x;
    iv[1]= y;
    // The fragment falls 10 px per tick, so it takes |targetY-y|/10+1 ticks; dx spreads the horizontal
    // gap over those ticks. From (170,115) to (100,240): 125/10+1 = 13 ticks, dx = -70/13 = -5
    // (integer division), direction 1, flip 0.
    iv[5]= Math.abs(targetY-y)/10+1;
    iv[2]= (targetX-x)/iv[5];
    iv[3]= 10;
    iv[4]= 0;
    iv[6]= directionOf(iv[2],iv[3]);
    iv[7]= iv[2]<0 ?0 :1;
    fragments.addElement(iv);
  }

  /**
   * Compares |x|:|y| against 4:3 and 3:4 using integer products instead of division. Zero x gives
   * 0; a ratio above 4/3 gives 3, below 3/4 gives 1, and anything between gives 2. Example: (12,
   * 10): 36 > 40 fails and 48 < 30 fails, so 2.
   */
  private static byte directionOf(int x, int y) {
    int xx= Math.abs(x);
    int yy= Math.abs(y);
    if(xx==0) return 0;
    if(xx*3>yy*4) return 3;
    if(xx*4<yy*3) return 1;
    return 2;
  }

  /**
   * Example: a fragment from y 115 with lifetime 13 is removed on its 14th move, at y 255, where
   * its enemy blast spawns.
   */
  private void moveFragments() {
    int[] frag;
    for(int i= fragments.size()- 1; i>= 0; i--) {
      frag= (int[]) fragments.elementAt(i);
      frag[0]+= frag[2];
      frag[1]+= frag[3];
      frag[4]++;
      if(frag[4]>frag[5]) {
        fragments.removeElementAt(i);
        spawnShot(frag[0],frag[1],enemyShots);
      }
    }
  }

  private void drawFragments() {
    int[] frag;
    for(int i= fragments.size()- 1; i>= 0; i--) {
      frag= (int[]) fragments.elementAt(i);
      Renderer.drawSprite(81,frag[0],frag[1], fragmentFrames[frag[6]],Graphics.BOTTOM | Graphics.LEFT,frag[7]==0?(byte) 0:(byte) 1,100);
    }
  }

  /**
   * All fragments start at the same point and spread out, one toward each target.
   */
  private void spawnFragments(int x, int y) {
    for(int i= 0; i< guardianPoints.length; i++) {
      addFragment(x,y,guardianPoints[i][0],guardianPoints[i][1]);
    }
  }

  /**
   * Draws guardianFrames row 0 at dx 3 and again at dx 53, then the animated row 62 px higher at
   * the origin. frame must be 0 to 3; drawGuardian passes frameCounter%4.
   */
  private void drawGuardianBody(int x, int y, int frame) {
    byte[] dx= null;
    switch(frame) {
      case 0:
        dx= new byte[15];
        dx[1]= 3;
        dx[3]= 53;
        dx[6]= 53;
        dx[8]= 3;
        dx[9]= 1;
        dx[10]= 1;
        dx[12]= -62;
        break;
      case 1:
        dx= new byte[15];
        dx[1]= 3;
        dx[3]= 53;
        dx[6]= 53;
        dx[8]= 3;
        dx[9]= 1;
        dx[10]= 2;
        dx[12]= -62;
        break;
      case 2:
        dx= new byte[15];
        dx[1]= 3;
        dx[3]= 53;
        dx[6]= 53;
        dx[8]= 3;
        dx[9]= 1;
        dx[10]= 3;
        dx[12]= -62;
        break;
      case 3:
        dx= new byte[15];
        dx[1]= 3;
        dx[3]= 53;
        dx[6]= 53;
        dx[8]= 3;
        dx[9]= 1;
        dx[10]= 4;
        dx[12]= -62;
        break;
    }
    for(int i= 0; i< dx.length; i+= 5) {
      // The fifth byte flips the second part; frames 0 to 3 pick guardianFrames rows 1 to 4 for that
      // part.
      Renderer.drawSprite(79, x+dx[i+1], y+dx[i+2], guardianFrames[dx[i]], Graphics.BOTTOM | Graphics.LEFT, dx[i+4], 100);
    }
  }

  /**
   * Each pair has one spring in state 0 and its partner in state 1. Only state 0 springs can
   * launch, so a pair works one way at a time and the direction swaps after each use.
   */
  private void initSprings() {
    springs= null;
    switch(stage) {
      case 4:
        springs= new short[][] {
          {1497-25,447-15,0,0},
          {195-19,406-22,1,0},
          {705-17,182-22,0,0},
          {1761-17,277-21,1,0},
        };
        break;
      case 6:
        springs= new short[][] {
          {2038-22,373-21,0,0},
          {1673-25,373-21,1,0},
        };
        break;
    }
  }

  /**
   * A launch runs state 2 for 11 ticks and state 3 for 4, then sets the spring to 1 and the
   * partner to 4 and moves the player onto the partner. The partner runs state 4 for 11 ticks and
   * state 5 for 4, then returns to 0 and puts the player in state 41 with bounceTimer 10. Counters
   * are reset at each change.
   */
  private void updateSprings() {
    if(springs==null) return;
    for(int i= 0; i< springs.length; i++) {
      switch(springs[i][2]) {
        case 2:
          if(++springs[i][3]>10) {
            springs[i][3]= 0;
            springs[i][2]= 3;
          }
          break;
        case 3:
          if(++springs[i][3]>3) {
            springs[i][3]= 0;
            springs[i][2]= 1;
            // springs come in pairs; move the player to the partner
            int j= i/2*2+(i+1)%2;
            springs[j][2]= 4;
            // x+13 matches the position checkSpringBounce sets on launch; y is 19 px above the
            // partner's anchor.
            player.x= springs[j][0]+22-9;
            player.y= springs[j][1]-1-18;
          }
          break;
        case 4:
          if(++springs[i][3]>10) {
            springs[i][3]= 0;
            springs[i][2]= 5;
          }
          break;
        case 5:
          if(++springs[i][3]>3) {
            springs[i][3]= 0;
            springs[i][2]= 0;
            player.setState((byte) 41);
            player.bounceTimer= 10;
          }
          break;
      }
    }
  }

  /**
   * The base is drawn in every state. States 1 and 4 show both halves whole; state 3 crops them to
   * 6*counter px, and state 5 falls into the same code with the counter reversed. Example: state 3
   * draws widths 6, 12, 18 and state 5 draws 12, 6, 0.
   */
  private static void drawSprings() {
    if(springs==null) return;
    for(int i= 0; i< springs.length; i++) {
      Renderer.drawSprite(88,springs[i][0],springs[i][1], Graphics.BOTTOM | Graphics.LEFT, (byte) 0, 10);
      int step= springs[i][3];
      switch(springs[i][2]) {
        case 1:
        case 4:
          Renderer.drawSprite(86,springs[i][0]+4,springs[i][1]-3, Graphics.BOTTOM | Graphics.LEFT,(byte) 0,50);
          Renderer.drawSprite(86,springs[i][0]+22,springs[i][1]-3, Graphics.BOTTOM | Graphics.LEFT,(byte) 1,50);
          break;
        case 5:
          step= 3-step;
        case 3:
          Renderer.drawSprite(86,springs[i][0]+4,springs[i][1]-3, 18-6*step,0,6*step,58, Graphics.BOTTOM | Graphics.LEFT, (byte) 0, 50);
          Renderer.drawSprite(86,springs[i][0]+22+18-6*step,springs[i][1]-3, 18-6*step,0,6*step,58, Graphics.BOTTOM | Graphics.LEFT,(byte) 1,50);
          break;
      }
    }
  }

  /**
   * Only state 0 springs react, tested with Renderer.intersects at (x+22, y-20) against the
   * player's box. A hit starts state 2, moves the player to x+13, sets player state 40 with
   * bounceTimer 100 and returns true for the first match.
   */
  public final boolean checkSpringBounce() {
    if(springs==null) return false;
    for(int i= 0; i< springs.length; i++) {
      if(springs[i][2]!=0) continue;
      if(Renderer.intersects(springs[i][0]+22,springs[i][1]-26+6,
                             player.x, player.y, player.width, player.height)) {
        springs[i][2]= 2;
        player.x= springs[i][0]+22-9;
        player.setState((byte) 40);
        player.bounceTimer= 100;
        return true;
      }
    }
    return false;
  }

  /**
   * gateSwitches rows are {x, y, pressed}; switch i opens gate i, so both tables need the same
   * order and length.
   */
  public static short[][] gates;
  public static short[][] gateSwitches;
  private void initGates() {
    gates= null;
    gateSwitches= null;
    switch(stage) {
      case 2:
        gates= new short[][] {
          {2736,384,0,0},
        };
        gateSwitches= new short[][] {
          {2656,144,0},
        };
        break;
      case 4:
        gates= new short[][] {
          {480,720,0,0},
        };
        gateSwitches= new short[][] {
          {335,542,0},
        };
        break;
    }
  }

  /**
   * An opening gate becomes open (state 2) after five ticks, with its counter reset.
   */
  private static void updateGates() {
    if(gates==null) return;
    for(int i= 0; i< gates.length; i++) {
      switch(gates[i][2]) {
        case 1: // opening
          if(++gates[i][3]>4) {
            gates[i][3]= 0;
            gates[i][2]= 2;
          }
          break;
      }
    }
  }

  /**
   * While a gate is opening, the drawn counter 1 to 4 raises the bar 4 px per step and crops 4 px
   * from its left, leaving 19-4*counter px. An open gate shows the 3 px left at step 4 (19-16).
   */
  private void drawGates() {
    if(gates==null) return;
    for(int i= 0; i< gates.length; i++) {
      Renderer.drawSprite(89,gates[i][0],gates[i][1], Graphics.BOTTOM | Graphics.LEFT, (byte) 0, 10);
      short py;
      switch(gates[i][2]) {
        case 0: // closed
          Renderer.drawSprite(87,gates[i][0]+8,gates[i][1], Graphics.BOTTOM | Graphics.LEFT,(byte) 0,10);
          break;
        case 1: // opening
          py= gates[i][3];
          Renderer.drawSprite(87,gates[i][0]+8,gates[i][1]-py* 4, py* 4,0,19-py* 4,78, Graphics.BOTTOM | Graphics.LEFT, (byte) 0, 10);
          break;
        case 2: // open
          Renderer.drawSprite(87,gates[i][0]+8,gates[i][1]-16, 16,0,3,78, Graphics.BOTTOM | Graphics.LEFT, (byte) 0, 10);
          break;
      }
    }
    drawGateSwitches();
  }

  /**
   * Unpressed switches are drawn 10 px left of where the pressed frame goes.
   */
  private static void drawGateSwitches() {
    if(gateSwitches==null) return;
    for(int i= 0; i< gateSwitches.length; i++) {
      switch(gateSwitches[i][2]) {
        case 0:
          Renderer.drawSprite(90,gateSwitches[i][0]-10,gateSwitches[i][1], 0,0,27,20, Graphics.BOTTOM | Graphics.LEFT, (byte) 0, 10);
          break;
        case 1:
          Renderer.drawSprite(90,gateSwitches[i][0],gateSwitches[i][1], 27,0,27,20, Graphics.BOTTOM | Graphics.LEFT, (byte) 0, 10);
          break;
      }
    }
  }

  /**
   * Closed and opening gates both block; only state 2 lets the point through. The test uses
   * Renderer.intersects with (x, y) against a 32x112 box at the gate.
   */
  public static boolean isGateBlocked(int x, int y) {
    if(gates==null) return false;
    for(int i= 0; i< gates.length; i++) {
      if(gates[i][2]==2) continue;
      if(Renderer.intersects(x,y,gates[i][0],gates[i][1],32,16+80+16)) {
        return true;
      }
    }
    return false;
  }

  /**
   * The pad is a 10x20 box ending at the switch's x. Pressing marks the switch and starts opening
   * the gate at the same index, and a pressed switch is skipped afterward.
   */
  public final boolean checkGateSwitch() {
    if(gateSwitches==null) return false;
    for(int i= 0; i< gateSwitches.length; i++) {
      if(gateSwitches[i][2]!=0) continue;
      if(Renderer.intersects(player.x, player.y, player.width, player.height,
                             gateSwitches[i][0]-10,gateSwitches[i][1],10,20)) {
        gateSwitches[i][2]= 1;
        gates[i][2]= 1;
        return true;
      }
    }
    return false;
  }

  /**
   * Rows {x, y, state, counter}, and every row starts in state 1. Only state 0 blocks in
   * isPlatformBlocked; states 2 and 3 are transitions toward 1 and 0.
   */
  public static short[][] platforms;
  public static short[][] platformSwitches;
  private void initPlatforms() {
    platforms= null;
    platformSwitches= null;
    switch(stage) {
      case 4:
        platforms= new short[][] {
          {608,272,1,0},
          {640,272,1,0},
          {672,272,1,0},
          {704,272,1,0},
          {736,272,1,0},
          {768,272,1,0},
          {800,272,1,0},
          {832,272,1,0},
          {864,272,1,0},
          {896,272,1,0},
          {928,272,1,0},
          {960,272,1,0},
        };
        // {x, y, state, first platform, last platform}
        platformSwitches= new short[][] {
          {1056,432,0,0,11},
        };
        break;
      case 6:
        platforms= new short[][] {
          {528,560,1,0},
          {560,560,1,0},
          {592,560,1,0},
          {624,560,1,0},
          {656,560,1,0},
          {688,560,1,0},
          {2096,192,1,0},
          {2128,192,1,0},
          {2160,192,1,0},
          {2192,192,1,0},
          {2224,192,1,0},
          {2096,368,1,0},
          {2128,368,1,0},
          {2160,368,1,0},
          {2192,368,1,0},
          {2224,368,1,0},
          {2256,368,1,0},
          {2288,368,1,0},
        };
        platformSwitches= new short[][] {
          {784,624,0,0,5},
          {1742,176,0,6,10},
          {2366,352,0,11,17},
        };
        break;
    }
  }

  /**
   * A transition ends once its counter passes 1.
   */
  private static void updatePlatforms() {
    if(platforms==null) return;
    for(int i= 0; i< platforms.length; i++) {
      switch(platforms[i][2]) {
        case 2:
          if(++platforms[i][3]>1) {
            platforms[i][2]= 1;
          }
          break;
        case 3:
          if(++platforms[i][3]>1) {
            platforms[i][2]= 0;
          }
          break;
      }
    }
  }

  /**
   * State 0 uses a 48x21 frame at layer 10, state 1 a 48x48 frame at layer 9, and both transition
   * states share one 48x38 frame.
   */
  private void drawPlatforms() {
    if(platforms==null) return;
    for(int i= platforms.length- 1; i>= 0; i--) {
      switch(platforms[i][2]) {
        case 0:
          Renderer.drawSprite(91,platforms[i][0],platforms[i][1]+11-6, 0,16+1,48,21, Graphics.BOTTOM | Graphics.LEFT, (byte) 0, 10);
          break;
        case 1:
          Renderer.drawSprite(91,platforms[i][0]+1,platforms[i][1]+16, 96+0,0,48,48, Graphics.BOTTOM | Graphics.LEFT, (byte) 0, 9);
          break;
        case 2:
        case 3:
          Renderer.drawSprite(91,platforms[i][0],platforms[i][1]+16-3, 48,1+6,48,38, Graphics.BOTTOM | Graphics.LEFT, (byte) 0, 9);
          break;
      }
    }
    drawPlatformSwitches();
  }

  private static void drawPlatformSwitches() {
    if(platformSwitches==null) return;
    for(int i= 0; i< platformSwitches.length; i++) {
      switch(platformSwitches[i][2]) {
        case 0:
          Renderer.drawSprite(90,platformSwitches[i][0]-10,platformSwitches[i][1], 0,0,27,20, Graphics.BOTTOM | Graphics.LEFT, (byte) 0, 10);
          break;
        case 1:
          Renderer.drawSprite(90,platformSwitches[i][0],platformSwitches[i][1], 27,0,27,20, Graphics.BOTTOM | Graphics.LEFT, (byte) 0, 10);
          break;
      }
    }
  }

  /**
   * Toggles every platform from index [3] to [4] inclusive: state 0 goes to 2 and any other state
   * to 3. Example: stage 6's third switch covers rows 11 to 17, seven platforms. The 10x20 pad
   * ends at the switch's x, as for gate switches.
   */
  public final boolean checkPlatformSwitch() {
    if(platformSwitches==null) return false;
    for(int i= 0; i< platformSwitches.length; i++) {
      if(platformSwitches[i][2]!=0) continue;
      if(Renderer.intersects(player.x, player.y, player.width, player.height,
                             platformSwitches[i][0]-10,platformSwitches[i][1],10,20)) {
        platformSwitches[i][2]= 1;
        int j= platformSwitches[i][3];
        int len= platformSwitches[i][4];
        while(j<=len) {
          platforms[j][2]= (short) (platforms[j][2]==0 ?2 :3);
          j++;
        }
        return true;
      }
    }
    return false;
  }

  /**
   * Only state 0 platforms block, each tested with Renderer.intersects as a 32x16 box at its
   * position.
   */
  public static boolean isPlatformBlocked(int x, int y) {
    if(platforms==null) return false;
    for(int i= 0; i< platforms.length; i++) {
      if(platforms[i][2]!=0) continue;
      if(Renderer.intersects(x,y,platforms[i][0],platforms[i][1],32,16)) {
        return true;
      }
    }
    return false;
  }
}
