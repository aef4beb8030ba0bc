/*
 * Runs the player character as a tick-driven state machine. Each update() first reads held keys
 * through checkInput, then applies the pending nextState, then runs the branch for the current
 * state. A branch picks a frame from a per-lane table, moves the body with moveBy's tile collision
 * or with fixed offset tables, and may spawn shots that spend lane charges. onKey handles single
 * presses, and setState only records the next state, so a change normally takes effect on the
 * following tick. draw renders the frame chosen by the last update at drawX and drawY, which come
 * from that frame's size offsets.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public final class Player extends Actor {
    /**
     * Used by moveBy for tile snapping and by update for the map's bottom limit. The ledge and
     * ladder snapping code uses LevelMap.tileWidth and tileHeight instead.
     */
    public int tileSize = 16;
    /**
     * Set once more than 30 idle ticks have passed at the end of an idle loop. It is cleared after
     * one play of the longer idle sequence, and by setState.
     */
    public boolean waiting;
    public int fallTicks;
    /**
     * Vertical step per tick in ladder state 20: -5 after an up press, 5 after a down press, 0
     * after stop().
     */
    public byte climbSpeed;
    /**
     * Holds the result of game.pickUpThrowable and then selects both the effect drawn by setEffect
     * and drawEffect and the shot fired at step 2 of state 12. Only values 0 to 2 draw or fire
     * anything.
     */
    public int effectType;
    /**
     * Anchor of the effect sprite, computed in setEffect from the position passed in plus per-type
     * offsets.
     */
    public int effectX, effectY;
    public boolean effectFlip, effectVisible;
    /**
     * Index returned by game.checkTurretHit, or -1 when there is none. State 39 uses it to clear
     * that entry in game.turrets.
     */
    public int targetIndex;
    /**
     * Static, so the scene passed to the most recent constructor is the one every Player instance
     * reads.
     */
    public static GameScene game;
    /**
     * Blocks only onKey. update and checkInput still run while it is set.
     */
    public static boolean paused = false;
    /**
     * Selects the entry in laneCharges and, in most states, which of four frame tables and shot
     * patterns is used. Valid values are 0 to 3.
     */
    public int lane = 0;
    /**
     * Draw layer passed to the renderer. update resets it to 100 each tick.
     */
    public int depth;
    /**
     * Index into frameData and sizeData. draw handles values above 280 with its own branch.
     */
    public int frame;
    /**
     * Frame table of the current state. Many states allocate a new array each tick, and animStep
     * indexes into it.
     */
    public short[] frames;
    /**
     * Per frame, a run of five-byte records that drawFrames reads as: part index, x offset, y
     * offset, mirrored x offset and flags.
     */
    public byte[][] frameData;
    /**
     * Per frame. loadFrames copies bytes 0, 1 and 3 into offsetX, offsetY and offsetH.
     */
    public byte[][] sizeData;
    /**
     * Per part, four unsigned values that drawFrames passes to Renderer.drawSprite after the
     * position.
     */
    public byte[][] roleData;

    /**
     * Frame tables stay null until setLevel loads them, so setLevel must run before update or
     * draw.
     */
    public Player(GameScene game) {
        Player.game = game;
    }

    /**
     * Static, and shared by all instances. Lane 0 starts at 100 and consumeLane never decrements
     * it, so the other three lanes are the ones that run dry.
     */
    public static byte[] laneCharges = new byte[]{ 100, 0, 0, 0 };
    /**
     * Counts idle ticks in state 9. setState clears it, and so does the end of the waiting
     * sequence.
     */
    public int counter;
    /**
     * In state 32, lanes 1 and 2 use their alternate frame tables when this is set, and the second
     * shot of each cycle goes to the opposite side. It is refreshed from game.checkEnemiesAround
     * at each cycle end while fire is held.
     */
    public boolean upgraded;

    /**
     * Resets lane charges, coins and the sprite tables, then places the player at the level's
     * spawn point. A levelIndex outside 0..7 keeps the previous x and y.
     */
    public final void setLevel(int levelIndex) {
        // Lane 0 restarts at 100 charges and the other lanes at 0.
        laneCharges = new byte[]{ 100, 0, 0, 0 };
        game.coins = 0;
        // These tables must be loaded before the first update, because loadFrames and drawFrames
        // index them by frame.
        roleData = game.loadByteTable("role.dat");
        frameData = game.loadFrameData("frame.dat");
        sizeData = game.loadByteTable("size.dat");
        // Setting both fields leaves no pending transition, so the first update starts cleanly in
        // the idle loop.
        state = 9;
        nextState = 9;
        // With no cooldown left, the first takeDamage after a level start applies at once.
        cooldown = 0;
        fallTicks = 0;
        switch (levelIndex) {
            case 0: x = 14; y = 287; break;
            case 1: x = 14; y = 275; break;
            case 2: x = 23; y = 374; break;
            case 3: x = 25; y = 499; break;
            case 4: x = 38; y = 709; break;
            case 5: x = 35; y = 500; break;
            case 6: x = 38; y = 628; break;
            case 7: x = 20; y = 245; break;
        }
        lane = 0;
        width = 18;
        // This is only the starting value. loadFrames switches height between 30 and 40 on each
        // frame.
        height = 40;
        maxHealth = 10;
        health = maxHealth;
        facingLeft = false;
        // Centers the camera on the body's horizontal middle at foot level.
        game.camera.snapCamera(x + width / 2, y, facingLeft);
        depth = 100;
    }

    /**
     * Adds 30 charges, capped at 99. For example, a lane at 80 ends at min(99, 110) = 99, and lane
     * 0 at its initial 100 drops to 99. The player switches to the charged lane, and an idle or
     * walking player plays state 10.
     */
    public final void chargeLane(int laneIndex) {
        laneCharges[laneIndex] = (byte) Math.min(99, laneCharges[laneIndex] + 30);
        lane = laneIndex;
        if (state == 9 || state == 21) setState((byte) 10);
    }

    /**
     * Spends one charge per shot, but only from lanes above 0. When the current lane is empty, it
     * moves to the next lane in cyclic order that still has charges. From lane 2 it tries lanes 3,
     * 0 and 1 in that order, and lane 0 is never decremented here.
     */
    private void consumeLane() {
        if (lane > 0) laneCharges[lane]--;
        // Lane 0 returns here while its count stays positive, because the line above skips it.
        if (laneCharges[lane] > 0) return;
        // Clamps a negative count back to zero before the search.
        laneCharges[lane] = 0;
        for (int i = 1; i < laneCharges.length; i++) {
            int testLane = (lane + i) % laneCharges.length;
            if (laneCharges[testLane] > 0) {
                lane = testLane;
                break;
            }
        }
        // The new lane's frame table can be shorter than the old one. Restarting at step 0 keeps
        // animStep inside it.
        animStep = 0;
    }

    /**
     * Cycles to the next lane that has charges, only in the listed states. If no other lane has
     * charges, lane stays as it is. An idle player also plays state 10, whether or not the lane
     * changed.
     */
    private void switchLane() {
        switch (state) {
            case 4: case 5: case 6: case 9: case 15: case 20: case 23:
                for (int i = 1; i < laneCharges.length; i++) {
                    int testLane = (lane + i) % laneCharges.length;
                    if (laneCharges[testLane] > 0) { lane = testLane; break; }
                }
                break;
        }
        if (state == 9) setState((byte) 10);
    }

    /**
     * Only states 15 and 6 count as a drop that needs ending. Landing in any other state changes
     * nothing here.
     */
    private void checkLanding() {
        switch (state) {
            case 15: case 6: endDrop(); break;
        }
    }

    /**
     * fallTicks counts ticks spent in fall state 15. A landing after 12 or fewer of them enters
     * state 29 and calls update() again immediately, so that state is applied without waiting for
     * the next tick. The counter is cleared either way.
     */
    private void endDrop() {
        if (fallTicks <= 12) { setState((byte) 29); update(); }
        fallTicks = 0;
    }

    /**
     * Moves the body by deltaX and deltaY with tile collision. Horizontal movement is tried first
     * and vertical movement second, and the edge-hang check and the optional map clamp run last.
     * State changes made here are recorded through setState.
     */
    private void moveBy(int deltaX, int deltaY) {
        LevelMap cam = game.camera;
        // Refreshes height and offsets for the current frame first, because every probe below
        // depends on height.
        loadFrames(frame);
        // Column to probe, relative to x: the leading edge of the body plus the step. With width
        // 18, moving right by 7 gives 7 + 17 = 24, moving left by 7 gives -7, and standing still
        // while facing right gives 17.
        int checkX = deltaX + (deltaX < 0 ? 0 : deltaX == 0 ? (facingLeft ? 0 : width - 1) : width - 1);
        switch (state) {
            // Ladder states move only vertically, and nothing below this switch runs for them.
            case 20: case 34:
                // Ladder
                if (cam.isClimbable(x + width / 2, y - height + deltaY)) {
                    // When the head is still on the ladder but the feet are not, the body snaps to
                    // the last pixel row above the tile and goes idle.
                    if (!cam.isClimbable(x + width / 2, y + deltaY)) {
                        y = (y + deltaY) / tileSize * tileSize - 1;
                        setState((byte) 9); return;
                    } else { y += deltaY; return; }
                }
                // Otherwise, if isHazard flags the head point, fallTo puts the player into state
                // 30.
                if (cam.isHazard(x + width / 2, y - height + deltaY)) fallTo(y - height + deltaY);
                return;
        }

        // X movement
        if (cam.isEmpty(x + checkX, y) &&
            cam.isEmpty(x + checkX, y - height / 4) &&
            cam.isEmpty(x + checkX, y - height * 3 / 4) &&
            cam.isEmpty(x + checkX, y - height)) {
            x += deltaX;
        } else {
            // blocked: snap against the tile edge
            if (deltaX >= 0 && (deltaX != 0 || !facingLeft)) {
                // Puts the right edge one pixel short of the blocking tile. E.g. x 100, checkX
                // 24: 124 / 16 * 16 = 112, so x becomes 94 and the right edge sits at 111.
                x = (x + checkX) / tileSize * tileSize - width;
            } else {
                // Puts x on the first pixel past the blocking tile. For example, x 100 with checkX
                // -7 gives 93 / 16 * 16 + 16 = 96.
                x = (x + checkX) / tileSize * tileSize + tileSize;
            }
        }

        // Y downward
        if (deltaY >= 0) {
            // Both bottom corners must be open at the new foot position before the body can keep
            // descending.
            if (cam.isOpenFor(x, y + deltaY) && cam.isOpenFor(x + width - 1, y + deltaY)) {
                // When a moving object lies under the feet, the body takes the camera's pendingY
                // and rides along by speedX, and the contact counts as a landing.
                if (cam.hitMover(x + cam.speedX, y + deltaY + cam.speedY, width)) {
                    y = cam.pendingY;
                    x += cam.speedX;
                    checkLanding();
                } else {
                    y += deltaY;
                    // Stepping into open space starts falling state 15 from any state except the
                    // jump descent (6), the fall itself and state 7, which update enters at zero
                    // health.
                    switch (state) {
                        case 15: case 6: case 7: break;
                        default: setState((byte) 15); break;
                    }
                }
            } else { // landed: snap onto the tile
                checkLanding();
                // Feet rest on the last pixel row above the tile. E.g. y 95, deltaY 5, tileSize
                // 16: 100 / 16 * 16 - 1 = 95, so standing still leaves y unchanged.
                y = (y + deltaY) / tileSize * tileSize - 1;
            }
        } else if (deltaY < 0) { // jumping
            // Both top corners must be free at the new head position.
            if (cam.isFree(x, y + deltaY - height) && cam.isFree(x + width - 1, y + deltaY - height)) {
                y += deltaY;
            } else {
                // A ceiling puts the head on the first row below the tile and starts a fall. For
                // example, y 100, deltaY -5 and height 40 give 55 / 16 * 16 + 16 + 40 = 104, so
                // the head sits at 64.
                y = (y + deltaY - height) / tileSize * tileSize + tileSize + height;
                setState((byte) 15);
            }
        }

        // Edge auto-hang
        if (facingLeft) {
            // Only in jump, descent or fall, a cell 10 px ahead of the body and 38 px above the
            // feet that isSpecial reports as special snaps the body to that tile and starts hang
            // state 26.
            if (cam.isSpecial(x - 10, y - 38) && (state == 5 || state == 6 || state == 15)) {
                y = (y - 38) / LevelMap.tileHeight * LevelMap.tileHeight + height;
                setState((byte) 26);
                x = (x - 10) / LevelMap.tileWidth * LevelMap.tileWidth + LevelMap.tileWidth + 1;
            }
        } else {
            if (cam.isSpecial(x + width + 10, y - 38) && (state == 5 || state == 6 || state == 15)) {
                setState((byte) 26);
                x = (x + width + 10) / LevelMap.tileWidth * LevelMap.tileWidth - width - 1;
                y = (y - 38) / LevelMap.tileHeight * LevelMap.tileHeight + height;
            }
        }

        // The clamp runs only while GameView.state is 7. It keeps x inside the map width minus the
        // body and keeps y at least 10.
        if (GameView.state == 7) {
            x = Math.max(0, x);
            x = Math.min(x, cam.mapSize[0] * tileSize - width);
            y = Math.max(10, y);
        }
    }

    /**
     * The effect is drawn first, at the same depth as the body.
     */
    public final void draw() {
        drawEffect(depth);
        // Frames above 280, such as 281 in states 38 and 39, are drawn by these two Renderer calls
        // instead of from part records.
        if (frame > 280) {
            Renderer.drawSprite((byte)3, drawX + (facingLeft? 2: 37), drawY -46, drawX + (facingLeft? -98: 137), drawY -46 -100, Graphics.BOTTOM | Graphics.LEFT, 0xFF0000, depth);
            Renderer.drawSprite(84, drawX, drawY, Graphics.BOTTOM | Graphics.LEFT, facingLeft? (byte)1: (byte)0, depth);
        } else {
            drawFrames(drawX, drawY, frame, facingLeft, depth);
        }
    }

    public final void update() {
        // depth and effectVisible are reset every tick, so only states that set them again (42
        // sets depth 10, 12 calls setEffect) show them.
        depth = 100;
        effectVisible = false;
        checkInput();
        // The player dies when health is gone or when the feet pass 10 px above the map's bottom
        // edge. Checking for state 7 first keeps the death animation from restarting.
        if (state != 7 && (health <= 0 || y > game.camera.mapSize[1] * tileSize - 10)) {
            health = 0;
            setState((byte) 7);
        }
        // This is where a state recorded by setState during the last tick, or by onKey between
        // ticks, actually begins.
        if (nextState != state) { animStep = 0; state = nextState; }

        // drawX and drawY are recomputed at the end from x, y and the offsets of the last
        // loaded frame.
        drawX = 0; drawY = 0;
        // Counts down the 15-tick window in which takeDamage ignores hits.
        if (cooldown > 0) cooldown--;

        switch (state) {
            case 0:
                // Most states follow this pattern: pick a table by lane, show frames[animStep],
                // and return to idle state 9 once animStep passes the end. A state change resets
                // animStep, which keeps the index in range.
                switch (lane) { case 0: frames = new short[]{ 61, 62, 63, 62 }; break; case 1: frames = new short[]{ 134, 135, 136, 135 }; break; case 2: frames = new short[]{ 190, 191, 192, 191 }; break; case 3: frames = new short[]{ 265, 266, 267, 266 }; break; }
                frame = frames[animStep];
                moveBy(0, 5);
                if (++animStep >= frames.length) setState((byte) 9);
                break;

            case 1:
                switch (lane) { case 0: frames = new short[]{ 69, 70, 71, 72, 73, 7 }; break; case 1: frames = new short[]{ 69, 70, 71, 72, 73, 7 }; break; case 2: frames = new short[]{ 193, 194, 195, 196, 197, 150 }; break; case 3: frames = new short[]{ 268, 269, 270, 271, 272, 210 }; break; }
                frame = frames[animStep];
                moveBy(0, 5);
                if (++animStep >= frames.length) setState((byte) 9);
                break;

            // The idle loop. At the end of each 4-frame loop, a counter above 30 switches to the
            // 13-frame waiting sequence for one pass. For example, the counter reaches 32 at the
            // end of the eighth loop.
            case 9:
                if (waiting) {
                    switch (lane) { case 0: frames = new short[]{ 3, 4, 4, 4, 3, 5, 6, 6, 6, 6, 6, 6, 5 }; break; case 1: frames = new short[]{ 81, 82, 82, 82, 81, 5, 6, 6, 6, 6, 6, 6, 5 }; break; case 2: frames = new short[]{ 148, 149, 149, 149, 148, 5, 6, 6, 6, 6, 6, 6, 5 }; break; case 3: frames = new short[]{ 208, 209, 209, 209, 208, 5, 6, 6, 6, 6, 6, 6, 5 }; } }
                else {
                    switch (lane) { case 0: frames = new short[]{ 0, 1, 0, 2 }; break; case 1: frames = new short[]{ 78, 79, 78, 80 }; break; case 2: frames = new short[]{ 145, 146, 145, 147 }; break; case 3: frames = new short[]{ 205, 206, 205, 207 }; break; }
                }
                frame = frames[animStep];
                moveBy(0, 5);
                counter++;
                if (++animStep >= frames.length) { animStep = 0; if (waiting) { counter = 0; waiting = false; } else if (counter > 30) waiting = true; }
                break;

            // Played once when chargeLane or switchLane acts on an idle player.
            case 10:
                switch (lane) { case 0: frames = new short[]{ 0, 1, 0, 2 }; break; case 1: frames = new short[]{ 137, 138, 139, 140, 141, 142, 143, 144 }; break; case 2: frames = new short[]{ 200, 201, 202, 203, 204, 173 }; break; case 3: frames = new short[]{ 229, 230, 231, 230 }; break; }
                frame = frames[animStep];
                moveBy(0, 5);
                if (++animStep >= frames.length) setState((byte) 9);
                break;

            case 11:
                switch (lane) { case 0: frames = new short[]{ 74, 74, 75, 75, 74, 74, 75, 75 }; break; case 1: frames = new short[]{ 74, 74, 75, 75, 74, 74, 75, 75 }; break; case 2: frames = new short[]{ 198, 198, 199, 199, 198, 198, 199, 199 }; break; case 3: frames = new short[]{ 273, 273, 274, 274, 273, 273, 274, 274 }; break; }
                frame = frames[animStep];
                moveBy(0, 5);
                if (++animStep >= frames.length) setState((byte) 9);
                break;

            // Started by startHit. Steps 0 and 1 place the effect at two positions, and step 2
            // launches the shot that matches effectType, then the frames run out and the player
            // returns to idle.
            case 12:
                frames = new short[]{ 51, 52, 53, 53, 53 };
                frame = frames[animStep];
                moveBy(0, 5);
                switch (animStep) {
                    case 0: setEffect(x + width / 2 + (facingLeft ? 19 : -19), y - 18, effectType, facingLeft); break;
                    case 1: setEffect(x + width / 2 + (facingLeft ? 11 : -11), y - 17, effectType, facingLeft); break;
                    case 2:
                        switch (effectType) {
                            // The amount subtracted from x matches the sixth argument in each
                            // case.
                            case 0: GameScene.addShot(x + width / 2 + (facingLeft ? -37 : 37) - 28, y - 6, 71, facingLeft, facingLeft ? -30 : 30, 28, 24, 0, 4, GameScene.playerShots); break;
                            case 1: GameScene.addShot(x + width / 2 + (facingLeft ? -37 : 37) - 52, y - 6, 92, facingLeft, facingLeft ? -30 : 30, 52, 36, 0, 6, GameScene.playerShots); break;
                            case 2: GameScene.addShot(x + width / 2 + (facingLeft ? -37 : 37) - 57, y - 6, 93, facingLeft, facingLeft ? -30 : 30, 57, 24, 0, 7, GameScene.playerShots); break;
                        }
                        break;
                }
                if (++animStep >= frames.length) setState((byte) 9);
                break;

            // Falls 10 px per tick. fallTicks feeds endDrop's short-fall test, and the state ends
            // only through moveBy's landing or hang checks.
            case 15:
                switch (lane) { case 0: frame = 23; break; case 1: frame = 97; break; case 2: frame = 166; break; case 3: frame = 226; break; }
                moveBy(0, 10);
                fallTicks++;
                break;

            // Firing while crouched, entered from state 4. Each lane fires on its own animSteps,
            // and every shot spends a charge through consumeLane.
            case 33:
                switch (lane) {
                    case 0: frames = new short[]{ 32, 33, 34, 35 }; if (animStep == 2) { GameScene.addShot(x + (facingLeft ? -22 : width + 19), y - 23, 44, facingLeft, facingLeft ? -10 : 10, 12, 3, 0, 0, GameScene.playerShots); consumeLane(); } break;
                    case 1: frames = new short[]{ 112, 114, 115, 112, 117, 118 }; if (animStep == 1 || animStep == 4) { GameScene.addShot(x + (facingLeft ? -22 : width + 19), y - 23, 44, facingLeft, facingLeft ? -10 : 10, 12, 3, 0, 0, GameScene.playerShots); consumeLane(); } break;
                    case 2: frames = new short[]{ 170, 171, 170, 172 }; if (animStep == 1 || animStep == 3) { GameScene.addShot(x + (facingLeft ? -22 : width + 19), y - 23, 44, facingLeft, facingLeft ? -10 : 10, 12, 3, 0, 0, GameScene.playerShots); consumeLane(); } break;
                    // Lane 3 fires from further out with speed 0 and a larger size than the other
                    // lanes.
                    case 3: frames = new short[]{ 235, 236, 237, 240, 279, 280, 279 }; if (animStep == 3) { GameScene.addShot(x + (facingLeft ? -89 : width + 19), y - 9, 44, facingLeft, 0, 70, 18, 0, 2, GameScene.playerShots); consumeLane(); } break;
                }
                frame = frames[animStep];
                moveBy(0, 5);
                // fire held: key '5' or soft fire key
                boolean f = GameView.isKeyDown(Canvas.KEY_NUM5) || GameView.isKeyDown(-5);
                // Release is checked only at each lane's cycle boundary, so a started burst
                // finishes. Setting animStep to -1 makes the increment below land on 0.
                switch (lane) {
                    case 0: if (animStep % 4 == 3 && !f) { setState((byte) 4); animStep = -1; } break;
                    case 1: if (animStep % 3 == 2 && !f) { setState((byte) 4); animStep = -1; } break;
                    case 2: if (animStep % 2 == 1 && !f) { setState((byte) 4); animStep = -1; } break;
                    case 3: if (animStep == frames.length - 1 && !f) { setState((byte) 4); animStep = -1; } break;
                }
                if (++animStep >= frames.length) animStep = 0;
                break;

            // Firing on the ladder, entered from state 20. It calls loadFrames instead of moveBy,
            // so the body neither moves nor falls while shooting.
            case 34:
                switch (lane) {
                    case 0: frames = new short[]{ 47, 48, 49, 50 }; if (animStep == 2) { GameScene.addShot(x + (facingLeft ? -35 : width + 32), y - 38, 44, facingLeft, facingLeft ? -10 : 10, 12, 3, 0, 0, GameScene.playerShots); consumeLane(); } break;
                    case 1: frames = new short[]{ 127, 127, 128, 129 }; if (animStep == 2) { GameScene.addShot(x + (facingLeft ? -35 : width + 32), y - 38, 44, facingLeft, facingLeft ? -10 : 10, 12, 3, 0, 0, GameScene.playerShots); consumeLane(); } break;
                    case 2: frames = new short[]{ 184, 185 }; if (animStep == 1) { GameScene.addShot(x + (facingLeft ? -35 : width + 32), y - 40, 44, facingLeft, facingLeft ? -10 : 10, 12, 3, 0, 0, GameScene.playerShots); consumeLane(); } break;
                    case 3: frames = new short[]{ 253, 254, 260, 255, 256, 257, 255 }; if (animStep == 2) { GameScene.addShot(x + (facingLeft ? -113 : width + 43), y - 32, 44, facingLeft, 0, 70, 17, 0, 2, GameScene.playerShots); consumeLane(); } break;
                }
                frame = frames[animStep];
                loadFrames(frame);
                f = GameView.isKeyDown(Canvas.KEY_NUM5) || GameView.isKeyDown(-5);
                switch (lane) {
                    case 0: if (animStep % 4 == 3 && !f) { setState((byte) 20); animStep = -1; } break;
                    case 1: if (animStep % 4 == 3 && !f) { setState((byte) 20); animStep = -1; } break;
                    case 2: if (animStep % 2 == 1 && !f) { setState((byte) 20); animStep = -1; } break;
                    case 3: if (animStep == frames.length - 1 && !f) { setState((byte) 20); animStep = -1; } break;
                }
                if (++animStep >= frames.length) animStep = 0;
                break;

            // Firing while standing, entered from chooseFireAction when the lane has charges.
            // Release returns to idle.
            case 32:
                switch (lane) {
                    case 0: frames = new short[]{ 24, 25, 26, 27 }; if (animStep == 2) { GameScene.addShot(x + (facingLeft ? -22 : width + 19), y - 32, 44, facingLeft, facingLeft ? -10 : 10, 12, 3, 0, 0, GameScene.playerShots); consumeLane(); } break;
                    case 1: if (upgraded) { frames = new short[]{ 105, 107, 108, 105, 110, 111 }; if (animStep == 1) { GameScene.addShot(x + (facingLeft ? -22 : width + 19), y - 32, 44, facingLeft, facingLeft ? -10 : 10, 12, 3, 0, 0, GameScene.playerShots); consumeLane(); } else if (animStep == 4) { GameScene.addShot(x + (!facingLeft ? -22 : width + 19), y - 32, 44, !facingLeft, !facingLeft ? -10 : 10, 12, 3, 0, 0, GameScene.playerShots); consumeLane(); } } else { frames = new short[]{ 98, 100, 101, 98, 103, 104 }; if (animStep == 1 || animStep == 4) { GameScene.addShot(x + (facingLeft ? -22 : width + 19), y - 32, 44, facingLeft, facingLeft ? -10 : 10, 12, 3, 0, 0, GameScene.playerShots); consumeLane(); } } break;
                    case 2: if (upgraded) { frames = new short[]{ 173, 174, 173, 175 }; if (animStep == 1) { GameScene.addShot(x + (facingLeft ? -22 : width + 19), y - 37, 44, facingLeft, facingLeft ? -10 : 10, 12, 3, 0, 0, GameScene.playerShots); consumeLane(); } else if (animStep == 3) { GameScene.addShot(x + (!facingLeft ? -22 : width + 19), y - 37, 44, !facingLeft, !facingLeft ? -10 : 10, 12, 3, 0, 0, GameScene.playerShots); consumeLane(); } } else { frames = new short[]{ 167, 168, 167, 169 }; if (animStep == 1 || animStep == 3) { GameScene.addShot(x + (facingLeft ? -22 : width + 19), y - 32, 44, facingLeft, facingLeft ? -10 : 10, 12, 3, 0, 0, GameScene.playerShots); consumeLane(); } } break;
                    case 3: frames = new short[]{ 227, 229, 228, 234, 230, 231, 230 }; if (animStep == 3) { GameScene.addShot(x + (facingLeft ? -89 : width + 19), y - 15, 44, facingLeft, 0, 70, 18, 0, 2, GameScene.playerShots); consumeLane(); } break;
                }
                frame = frames[animStep];
                moveBy(0, 5);
                f = GameView.isKeyDown(Canvas.KEY_NUM5) || GameView.isKeyDown(-5);
                switch (lane) {
                    case 0: if (animStep % 4 == 3 && !f) { setState((byte) 9); animStep = -1; } break;
                    // For lanes 1 and 2, holding fire at a cycle end re-checks nearby enemies to
                    // choose the upgraded pattern for the next cycle.
                    case 1: if (animStep % 3 == 2) { if (!f) { setState((byte) 9); animStep = -1; } else upgraded = game.checkEnemiesAround(); } break;
                    case 2: if (animStep % 2 == 1) { if (!f) { setState((byte) 9); animStep = -1; } else upgraded = game.checkEnemiesAround(); } break;
                    case 3: if (animStep == frames.length - 1 && !f) { setState((byte) 9); animStep = -1; } break;
                }
                if (++animStep >= frames.length) animStep = 0;
                break;

            // One-shot action entered from chooseFireAction when an enemy or switch is in reach.
            case 28:
                switch (lane) { case 0: frames = new short[]{ 57, 58, 59, 60, 58 }; break; case 1: frames = new short[]{ 130, 131, 132, 133, 131 }; break; case 2: frames = new short[]{ 186, 187, 188, 189, 187 }; break; case 3: frames = new short[]{ 261, 262, 263, 264, 262 }; break; }
                frame = frames[animStep];
                moveBy(0, 5);
                if (++animStep >= frames.length) setState((byte) 9);
                break;

            // Lasts a single tick, then returns to idle. endDrop enters it after a short fall.
            case 29:
                switch (lane) { case 0: frame = 7; break; case 1: frame = 7; break; case 2: frame = 150; break; case 3: frame = 210; break; }
                moveBy(0, 5);
                if (++animStep >= 1) setState((byte) 9);
                break;

            // Frame 281 with fixed offsets and no moveBy, so there is no gravity. onKey leaves it
            // with up (to idle) or fire (to 39).
            case 38: frame = 281; offsetX = 9; offsetY = 12; offsetH = 2; break;
            // Fires one shot, clears the turret entry and returns to idle on the next tick.
            case 39:
                frame = 281; offsetX = 9; offsetY = 12; offsetH = 2;
                GameScene.addGuardianShot(x + width / 2 + (facingLeft ? -45 : 21), y - 48, facingLeft ? -15 : 15, -15);
                // The turret found in chooseFireAction (targetIndex) has its third field cleared once the
                // shot is fired.
                game.turrets[targetIndex][2] = 0;
                setState((byte) 9);
                break;

            // Hurt state from takeDamage. It holds one frame for 4 ticks.
            case 17:
                frame = 64;
                moveBy(0, 5);
                if (++animStep >= 4) setState((byte) 9);
                break;

            // Jump rise. The vertical steps sum to -20 px over 4 ticks, with 28 px forward, then
            // descent state 6 takes over.
            case 5:
                switch (lane) { case 0: frames = new short[]{ 20, 20, 20, 21 }; break; case 1: frames = new short[]{ 94, 94, 94, 95 }; break; case 2: frames = new short[]{ 163, 163, 163, 164 }; break; case 3: frames = new short[]{ 223, 223, 223, 224 }; break; }
                frame = frames[animStep];
                moveBy(facingLeft ? -7 : 7, new byte[]{ -5, -7, -5, -3 }[animStep]);
                if (++animStep >= frames.length) setState((byte) 6);
                break;

            // Jump descent. It moves 24 px down and 28 px forward over 4 ticks, then hands over to
            // falling state 15.
            case 6:
                switch (lane) { case 0: frames = new short[]{ 22, 23, 23, 23 }; break; case 1: frames = new short[]{ 96, 97, 97, 97 }; break; case 2: frames = new short[]{ 165, 166, 166, 166 }; break; case 3: frames = new short[]{ 225, 226, 226, 226 }; break; }
                frame = frames[animStep];
                moveBy(facingLeft ? -7 : 7, new byte[]{ 3, 5, 7, 9 }[animStep]);
                if (++animStep >= frames.length) setState((byte) 15);
                break;

            // When the death sequence ends, the view is switched to state 15.
            case 7:
                frames = new short[]{ 65, 66, 67, 68, 68, 68, 68, 68 };
                frame = frames[animStep];
                moveBy(0, 5);
                if (++animStep >= frames.length) GameView.setState((byte) 15);
                break;

            // Walking. Steps 0 and 1 move 1 px, later steps move 6 px, and the loop restarts at
            // step 2, so the slow start plays only once. stop() ends it.
            case 21:
                switch (lane) { case 0: frames = new short[]{ 11, 12, 14, 15, 16, 17, 18, 19 }; break; case 1: frames = new short[]{ 86, 87, 89, 15, 90, 91, 92, 93 }; break; case 2: frames = new short[]{ 154, 155, 157, 159, 158, 160, 161, 162 }; break; case 3: frames = new short[]{ 214, 215, 217, 218, 219, 220, 221, 222 }; break; }
                frame = frames[animStep];
                if (animStep < 2) moveBy(facingLeft ? -1 : 1, 5); else moveBy(facingLeft ? -6 : 6, 5);
                if (++animStep >= frames.length) animStep = 2;
                break;

            // Crouch holds one frame. onKey and checkInput handle leaving it.
            case 4:
                switch (lane) { case 0: frame = 7; break; case 1: frame = 7; break; case 2: frame = 150; break; case 3: frame = 210; break; }
                moveBy(0, 5);
                break;

            // Moves 12 px per tick for 7 ticks, 84 px in total, and adds an animation behind the
            // body on even steps. It ends standing if there is 40 px of headroom and crouched
            // otherwise.
            case 24:
                switch (lane) { case 0: frames = new short[]{ 8, 9, 9, 9, 9, 8, 7 }; break; case 1: frames = new short[]{ 83, 84, 84, 84, 84, 83, 7 }; break; case 2: frames = new short[]{ 151, 152, 152, 152, 152, 151, 150 }; break; case 3: frames = new short[]{ 211, 212, 212, 212, 212, 211, 210 }; break; }
                frame = frames[animStep];
                moveBy(facingLeft ? -12 : 12, 5);
                if (animStep % 2 == 0) GameScene.addAnimation(x + (facingLeft ? width : -20), y + 8, 4, 0);
                if (++animStep >= frames.length) {
                    if (game.camera.isFree(x, y - 40) && game.camera.isFree(x + width - 1, y - 40)) setState((byte) 9); else setState((byte) 4);
                }
                break;

            // Ladder climbing. Movement comes from climbSpeed, and moveBy's ladder branch decides
            // when the climb ends.
            case 20:
                switch (lane) { case 0: frames = new short[]{ 43, 44, 45, 46 }; break; case 1: frames = new short[]{ 125, 126, 275, 276 }; break; case 2: frames = new short[]{ 182, 183, 277, 278 }; break; case 3: frames = new short[]{ 249, 250, 251, 252 }; break; }
                frame = frames[animStep];
                moveBy(0, climbSpeed);
                // The animation advances only while moving. climbSpeed is set by the up and down
                // keys and cleared in stop.
                if (climbSpeed != 0) animStep++;
                if (animStep >= frames.length) animStep = 0;
                break;

            case 25:
                frames = new short[]{ 77, 76, 76, 76 };
                frame = frames[animStep];
                loadFrames(frame);
                // States 25, 26, 30, 19, 18, 40 and 41 move x and y from fixed tables
                // without moveBy, so no collision checks apply. Here the vertical steps sum to 0
                // and the horizontal steps to 20 px.
                y += new byte[]{ -20, 3, 7, 10 }[animStep];
                x += facingLeft ? -new byte[]{ 5, 5, 5, 5 }[animStep] : new byte[]{ 5, 5, 5, 5 }[animStep];
                if (++animStep >= frames.length) setState((byte) 9);
                break;

            // Hang, then pull-up. The body rises 41 px and moves 18 px forward over 5 ticks.
            case 26:
                switch (lane) { case 0: frames = new short[]{ 39, 40, 41, 38, 7 }; break; case 1: frames = new short[]{ 122, 123, 124, 121, 7 }; break; case 2: frames = new short[]{ 179, 180, 181, 178, 150 }; break; case 3: frames = new short[]{ 244, 245, 246, 243, 210 }; break; }
                frame = frames[animStep];
                loadFrames(frame);
                y += new byte[]{ 0, 0, -18, -23, 0 }[animStep];
                x += facingLeft ? -new byte[]{ 0, 0, 7, 11, 0 }[animStep] : new byte[]{ 0, 0, 7, 11, 0 }[animStep];
                if (++animStep >= frames.length) setState((byte) 9);
                break;

            // Entered through fallTo. The body rises 57 px over 4 ticks, then the player goes
            // idle.
            case 30:
                switch (lane) { case 0: frames = new short[]{ 43, 44, 45, 42 }; break; case 1: frames = new short[]{ 125, 126, 275, 42 }; break; case 2: frames = new short[]{ 182, 183, 277, 248 }; break; case 3: frames = new short[]{ 249, 250, 251, 247 }; break; }
                frame = frames[animStep];
                loadFrames(frame);
                y += new byte[]{ -14, -14, -14, -15 }[animStep];
                if (++animStep >= frames.length) setState((byte) 9);
                break;

            // Entered from crouch over a ladder. The body drops 58 px onto the ladder, and holding
            // down keeps climbing downward.
            case 19:
                switch (lane) { case 0: frames = new short[]{ 42, 43, 44, 45, 46 }; break; case 1: frames = new short[]{ 42, 125, 126, 275, 276 }; break; case 2: frames = new short[]{ 248, 182, 183, 277, 278 }; break; case 3: frames = new short[]{ 247, 249, 250, 251, 252 }; break; }
                frame = frames[animStep];
                loadFrames(frame);
                y += new byte[]{ 11, 11, 11, 11, 14 }[animStep];
                if (++animStep >= frames.length) {
                    setState((byte) 20);
                    if (GameView.isKeyDown(-2) || GameView.isKeyDown(Canvas.KEY_NUM8)) climbSpeed = 5;
                }
                break;

            // Started by climb(). The body rises 33 px and moves 18 px forward, then the player
            // goes idle.
            case 18:
                switch (lane) { case 0: frames = new short[]{ 36, 37, 38, 7 }; break; case 1: frames = new short[]{ 119, 120, 121, 7 }; break; case 2: frames = new short[]{ 176, 177, 178, 150 }; break; case 3: frames = new short[]{ 241, 242, 243, 210 }; break; }
                frame = frames[animStep];
                loadFrames(frame);
                y += new byte[]{ 0, -8, -25, 0 }[animStep];
                x += facingLeft ? -new byte[]{ 0, 0, 18, 0 }[animStep] : new byte[]{ 0, 0, 18, 0 }[animStep];
                if (++animStep >= frames.length) setState((byte) 9);
                break;

            case 40: case 41:
                switch (lane) { case 0: frames = new short[]{ 14, 15, 16, 17, 18, 19 }; break; case 1: frames = new short[]{ 89, 15, 90, 91, 92, 93 }; break; case 2: frames = new short[]{ 157, 159, 158, 160, 161, 162 }; break; case 3: frames = new short[]{ 217, 218, 219, 220, 221, 222 }; break; }
                frame = frames[animStep]; loadFrames(frame);
                // 6 frames of 3 px: 18 px up (40, then loop 42 drawn at depth 10) or down (41, then idle).
                y += state == 40 ? -3 : 3;
                if (++animStep >= frames.length) setState(state == 40 ? (byte) 42 : (byte) 9);
                break;

            case 42:
                switch (lane) { case 0: frames = new short[]{ 0, 1, 0, 2 }; break; case 1: frames = new short[]{ 78, 79, 78, 80 }; break; case 2: frames = new short[]{ 145, 146, 145, 147 }; break; case 3: frames = new short[]{ 205, 206, 205, 207 }; break; }
                frame = frames[animStep]; loadFrames(frame);
                if (++animStep >= frames.length) animStep = 0;
                depth = 10;
                break;
        }
        // Facing left uses offsetY as the mirrored horizontal offset. The sprite's bottom sits
        // offsetH + 8 below the feet.
        drawX = x + (facingLeft ? -offsetY : -offsetX);
        drawY = y + offsetH + 8;
    }

    /**
     * Puts the body against the ledge tile ahead, 3 px beyond its leading edge, and starts climb
     * state 18.
     */
    private void climb() {
        setState((byte) 18);
        y = (y - 30) / LevelMap.tileHeight * LevelMap.tileHeight + 32;
        if (facingLeft) x = (x - 3) / LevelMap.tileWidth * LevelMap.tileWidth + LevelMap.tileWidth + 1;
        else x = (x + width + 3) / LevelMap.tileWidth * LevelMap.tileWidth - width - 1;
    }

    /**
     * Centers the body on its tile column. E.g. tileWidth 16, width 18, x 37: center 46 gives
     * 32 + 8 - 9 = 31.
     */
    private void snapX() { x = (x + width / 2) / LevelMap.tileWidth * LevelMap.tileWidth + LevelMap.tileWidth / 2 - width / 2; }
    private void fallTo(int y) { y = y / LevelMap.tileWidth * LevelMap.tileWidth + LevelMap.tileWidth + height; setState((byte) 30); }

    /**
     * Handles single key presses, while held keys are read in checkInput. Each key acts only in
     * the states listed under it.
     */
    public final void onKey(int keyCode) {
        if (paused) return;
        switch (keyCode) {
            case -1: case Canvas.KEY_NUM2: // up
                switch (state) {
                    // From idle or walking, checkSpringBounce comes first. Failing that, a ladder
                    // above starts climbing, a ledge 3 px ahead and 30 px up starts a climb, and
                    // otherwise the player jumps.
                    case 9: case 21: if (!game.checkSpringBounce()) { if (game.camera.isClimbable(x + width / 2, y - height)) { snapX(); setState((byte) 20); climbSpeed = -5; } else if (game.camera.isSpecial(x + (facingLeft ? -3 : width + 3), y - 30)) climb(); else setState((byte) 5); } break;
                    // Standing up from a crouch needs 40 px of free space above both corners.
                    case 4: if (game.camera.isFree(x, y - 40) && game.camera.isFree(x + width - 1, y - 40)) setState((byte) 9); break;
                    // A ladder can be grabbed in mid-jump.
                    case 5: case 6: if (game.camera.isClimbable(x + width / 2, y - height)) { snapX(); setState((byte) 20); climbSpeed = -5; } break;
                    case 20: climbSpeed = -5; break;
                    case 38: setState((byte) 9); break;
                }
                break;
            case -2: case Canvas.KEY_NUM8: // down
                // From a crouch over a ladder, down climbs onto it, and otherwise starts a dash.
                // From idle or walking, down crouches. On the ladder, it sets a downward
                // climbSpeed.
                switch (state) { case 4: if (game.camera.isClimbable(x + width / 2, y + tileSize + 2)) { snapX(); setState((byte) 19); } else setState((byte) 24); break; case 9: case 21: setState((byte) 4); break; case 20: climbSpeed = 5; break; }
                break;
            case -3: case Canvas.KEY_NUM4: // left
                // A first press turns the player. A second press in the same direction dashes from
                // a crouch or jumps off the ladder. In state 38 the key only turns.
                switch (state) { case 4: if (facingLeft) setState((byte) 24); else facingLeft = true; break; case 20: if (facingLeft) setState((byte) 5); else facingLeft = true; break; case 38: facingLeft = true; break; }
                break;
            case -4: case Canvas.KEY_NUM6: // right
                // Mirrors the left-key handling.
                switch (state) { case 4: if (!facingLeft) setState((byte) 24); else facingLeft = false; break; case 20: if (!facingLeft) setState((byte) 5); else facingLeft = false; break; case 38: facingLeft = false; break; }
                break;
            case -5:
            case Canvas.KEY_NUM5: // fire
                // effectType is assigned even when pickUpThrowable returns -1, which starts nothing.
                switch (state) { case 9: switch (effectType = game.pickUpThrowable()) { case -1: break; default: startHit(); } break; case 38: setState((byte) 39); break; }
                break;
            // The star key cycles lanes through switchLane.
            case Canvas.KEY_STAR: switchLane(); break;
        }
    }

    /**
     * hit makes checkInput ignore the held fire key once, so the same press does not also run
     * chooseFireAction.
     */
    private void startHit() { setState((byte) 12); hit = true; }

    /**
     * Places the effect relative to the given point with per-type offsets. The flip flag picks the
     * offset for facing left.
     */
    private void setEffect(int x, int y, int type, boolean flip) {
        effectVisible = true; effectType = type; effectFlip = flip;
        switch (effectType) {
            case 0: effectX = x + (effectFlip ? -2 : -20); effectY = y + 21; break;
            case 1: effectX = x + (effectFlip ? -19 : -12); effectY = y + 20; break;
            case 2: effectX = x + (effectFlip ? -8 : -20); effectY = y + 11; break;
        }
    }

    /**
     * Uses frame 1 of each GameScene frame table. Types outside 0 to 2 draw nothing.
     */
    private void drawEffect(int depth) {
        if (!effectVisible) return;
        switch (effectType) {
            case 0: Renderer.drawSprite(71, effectX, effectY, GameScene.hitFrames[1], Graphics.BOTTOM | Graphics.LEFT, effectFlip ? (byte)1 : 0, depth); break;
            case 1: Renderer.drawSprite(92, effectX, effectY, GameScene.missileFrames[1], Graphics.BOTTOM | Graphics.LEFT, effectFlip ? (byte)1 : 0, depth); break;
            case 2: Renderer.drawSprite(93, effectX, effectY, GameScene.explosionFrames[1], Graphics.BOTTOM | Graphics.LEFT, effectFlip ? (byte)1 : 0, depth); break;
        }
    }

    public boolean hit;

    /**
     * Also cancels a walk that is only pending. Zeroing climbSpeed pauses the ladder animation in
     * state 20.
     */
    public final void stop() { if (state == 21 || nextState == 21) setState((byte) 9); climbSpeed = 0; }

    /**
     * Frames in the list use a 30 px body and all others a 40 px body. This changes every
     * collision probe in moveBy and the hit box used by chooseFireAction.
     */
    private void loadFrames(int frIdx) {
        switch (frIdx) {
            case 7: case 8: case 9: case 32: case 33: case 34: case 35: case 70: case 71: case 72: case 83: case 84:
            case 112: case 113: case 114: case 115: case 116: case 117: case 118: case 150: case 151: case 152:
            case 170: case 171: case 172: case 210: case 211: case 212: case 235: case 236: case 237: case 238:
            case 239: case 240: case 279: case 280: height = 30; break;
            default: height = 40; break;
        }
        offsetX = sizeData[frIdx][0]; offsetY = sizeData[frIdx][1]; offsetH = sizeData[frIdx][3];
    }

    /**
     * Draws one frame from its five-byte records. Flipping reads the mirrored x at index 3 instead
     * of 1 and toggles bit 0 of the flags. Part indices are read unsigned, so entries 128 to 255
     * of roleData are reachable.
     */
    private void drawFrames(int startX, int startY, int frIdx, boolean flip, int depth) {
        for (int i = 0; i < frameData[frIdx].length; i += 5) {
            int part = Renderer.unsigned(frameData[frIdx][i]);
            byte flags = (byte)(flip ? frameData[frIdx][i + 4] ^ 0x1 : frameData[frIdx][i + 4]);
            Renderer.drawSprite(23, startX + frameData[frIdx][i + (flip ? 3 : 1)], startY + frameData[frIdx][i + 2],
                Renderer.unsigned(roleData[part][0]), Renderer.unsigned(roleData[part][1]),
                Renderer.unsigned(roleData[part][2]), Renderer.unsigned(roleData[part][3]),
                Graphics.BOTTOM | Graphics.LEFT, flags, depth);
        }
    }

    /**
     * Only records the change, and update applies it at the start of the next tick. Resetting
     * counter and waiting restarts the idle timer.
     */
    public final void setState(byte newState) { animStep = 0; nextState = newState; counter = 0; waiting = false; }

    /**
     * Ignored while cooldown runs, and a hit starts a 15-tick cooldown. The hurt state 17 starts
     * only with 40 px of headroom and outside state 30, but the hit animation is added every time.
     */
    public final void takeDamage(int damage) { if (cooldown == 0) { health -= damage; cooldown = 15; if (!game.camera.isFree(x, y - 40) || !game.camera.isFree(x + width, y - 40) || state == 30) {} else setState((byte) 17); GameScene.addAnimation(x + width / 2 - 5, y - height / 2, 5, facingLeft ? 1 : 0); } }

    /**
     * Reads held keys only when no transition is pending. This lets a state set by onKey in the
     * same tick take precedence.
     */
    private void checkInput() {
        if (state == 9 && nextState == 9) {
            // A press that just started a throw through startHit is skipped once here.
            if (GameView.isKeyDown(Canvas.KEY_NUM5) || GameView.isKeyDown(-5)) { if (hit) { hit = false; } else chooseFireAction(); }
            else if (GameView.isKeyDown(Canvas.KEY_NUM4) || GameView.isKeyDown(-3)) { facingLeft = true; setState((byte) 21); }
            else if (GameView.isKeyDown(Canvas.KEY_NUM6) || GameView.isKeyDown(-4)) { facingLeft = false; setState((byte) 21); }
        } else if (state == 4 && nextState == 4) {
            // Crouched firing needs charges in the current lane.
            if ((GameView.isKeyDown(Canvas.KEY_NUM5) || GameView.isKeyDown(-5)) && laneCharges[lane] > 0) setState((byte) 33);
        } else if (state == 20 && nextState == 20) {
            if ((GameView.isKeyDown(Canvas.KEY_NUM5) || GameView.isKeyDown(-5)) && laneCharges[lane] > 0) setState((byte) 34);
        }
    }

    /**
     * Chooses an action in priority order. An enemy in a 20 by 30 box in front comes first, then
     * the boss bullet, turret, gate and platform checks, and finally a ranged shot. Facing right
     * with x 50 and width 18, the box spans x 68 to 87.
     */
    private void chooseFireAction() {
        if (game.enemies != null) {
            for (int i = 0; i < game.enemies.length; i++) {
                if (game.enemies[i].health > 0 && Renderer.intersects(x + (facingLeft ? -20 : width), y, 20, 30, game.enemies[i].x, game.enemies[i].y, game.enemies[i].width, game.enemies[i].height)) {
                    setState((byte) 28); return;
                }
            }
        }
        if (game.checkBossBulletHit()) { setState((byte) 28); return; }
        targetIndex = game.checkTurretHit();
        if (targetIndex != -1) { setState((byte) 38); return; }
        if (game.checkGateSwitch()) { setState((byte) 28); return; }
        if (game.checkPlatformSwitch()) { setState((byte) 28); return; }
        // With the lane empty, nothing starts.
        if (laneCharges[lane] > 0) setState((byte) 32);
    }
}
