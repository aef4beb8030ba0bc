/*
 * Drives a computer-controlled hero. loadCharacter sets stats for one type and loads three static
 * byte tables, once per type, that every hero of that type shares. update runs once per tick: it
 * commits the state queued by setState and checks for death. It then calls one react method, which
 * picks the next state from the player's position, and one animate method, which picks a frame,
 * moves through move with tile collision and advances stateTimer. setState only queues a state, so
 * a change takes effect on the next update; draw and advance use the drawX and drawY that come
 * from the hitbox offsets loaded by move.
 */
import javax.microedition.lcdui.Graphics;

public final class Hero extends Actor {

	/**
	 * Shared by all Hero instances. Only the first constructed Hero sets it, so later GameScene
	 * arguments are ignored while it is non-null.
	 */
	public static GameScene context;

	/**
	 * Pixel size of a map tile, used by move to snap x to tile columns and y to tile rows. The
	 * react methods snap with LevelMap.tileWidth instead.
	 */
	public int tileSize = 16;
	
	/**
	 * Indexed by hero type, so type must be 0 to 4. Each entry is loaded once from r<type>.dat and
	 * reused by every hero of that type. drawParts reads four bytes of a row as unsigned values
	 * for one part.
	 */
	public static byte[][][] regionData = new byte[5][][];
	
	/**
	 * Per frame, this holds a row of five-byte groups: image index, x offset, y offset, mirrored x
	 * offset and transform byte. drawParts steps through a row by 5, so its length must be a
	 * multiple of 5.
	 */
	public static byte[][][] partLayout = new byte[5][][];
	/**
	 * Per frame, columns 0 and 1 become offsetX and offsetY and column 3 becomes offsetBottom.
	 * updateHitbox does not read column 2.
	 */
	public static byte[][][] anchorData = new byte[5][][];
	
	/**
	 * imageId selects the sheet passed to Renderer.drawSprite. frame indexes both partLayout and
	 * anchorData for the current pose.
	 */
	public byte imageId, frame;
	/**
	 * Counts STAND ticks. The react methods switch to WALK once it exceeds 20, and setState zeroes
	 * it, so any state change restarts the wait.
	 */
	public int walkTicks = 0;
	
	/**
	 * Reassigned by each animate case and indexed by stateTimer, so every case must keep
	 * stateTimer below the length of its sequence.
	 */
	public byte[] frameSequence;
	
	/**
	 * blinkCounter rises once per dead tick and drives the flicker in draw. effectCounter is
	 * pre-incremented on each lightning draw, so 5 * (effectCounter % 3) steps through 5, 10, 0.
	 */
	public int blinkCounter, effectCounter;

	public Hero(GameScene context) {
		if (Hero.context == null) {
			Hero.context = context;
		}
	}

	public final void loadCharacter(int atX, int atY, int type) {
		x = atX;
		// Snaps the feet to one pixel above a tile boundary. For example, atY 50 gives (50/16)*16
		// - 1 = 47, the same row that move's landing alignment keeps.
		y = (atY / tileSize) * tileSize - 1;
		heroType = (byte) type;
		state = STATE_STAND;
		// nextState equals state, so the first update does not reset stateTimer.
		nextState = state;
		speed = 4;
		
		//load the hero's data
		if (regionData[type] == null) {
			// The tables are cached in the static arrays, so only the first hero of each type
			// reads the files.
			regionData[type] = context.loadByteTable("r" + type + ".dat");
		}
		if (partLayout[type] == null) {
			partLayout[type] = context.loadFrameData("f" + type + ".dat");
		}
		if (anchorData[type] == null) {
			anchorData[type] = context.loadByteTable("s" + type + ".dat");
		}
		//set any other info
		switch (type) {
		// A type outside these cases keeps its previous imageId, size and maxHealth, and health
		// below is reset from that maxHealth.
		case Actor.HERO_COP:
			imageId = 10;
			width = 20;
			height = 42;
			maxHealth = 3;
			break;
		case Actor.HERO_BIKER:
			imageId = 11;
			width = 20;
			height = 39;
			maxHealth = 3;
			break;
		case Actor.HERO_ALIEN:
			imageId = 12;
			width = 20;
			height = 43;
			maxHealth = 3;
			break;
		case Actor.HERO_ELECTRO:
			imageId = 73;
			width = 18;
			height = 44;
			maxHealth = 5;
			break;
		case Actor.HERO_BEARD:
			imageId = 74;
			width = 20;
			height = 47;
			maxHealth = 8;
			break;
		}
		health = maxHealth;
	}

	public final void setState(byte newState) {
		// sets a new state
		stateTimer = 0;
		nextState = newState;
		walkTicks = 0;
	}

	private void move(int offsetX, int offsetY)//offset x,y
	{
		// Moves horizontally first, then vertically, probing the map at the hitbox edges.
		// updateHitbox runs first so that height and the offsets match the current frame.
		LevelMap mp = context.camera;
		
		// move horizontally
		updateHitbox(frame);
		// aheadX picks the leading edge: x + offsetX when moving left, and x + offsetX + width - 1
		// otherwise. With no offset, the facing decides which edge is tested.
		int aheadX = offsetX + (offsetX < 0 ? 0 : offsetX == 0 ? facingLeft ? 0 : width - 1
				: width - 1);

		// The move needs both the feet level and the head level to be empty. For example, moving
		// right from x 32 with width 20 and offset 4 probes 55. If that is blocked, x becomes
		// (55/16)*16 - 20 = 28, putting the right edge at 47.
		if (mp.isEmpty(x + aheadX, y) && mp.isEmpty(x + aheadX, y - height)) {
			x += offsetX;
		} else {
			// Moving left from 32 by 4 probes 28. If that is blocked, x snaps to 16 + 16 = 32,
			// flush with that tile's right side.
			if (offsetX < 0 || (offsetX == 0 && facingLeft)) {
				x = (((x + aheadX) / tileSize) * tileSize) + tileSize;//align right
			} else {
				x = (((x + aheadX) / tileSize) * tileSize) - width;//align left
			}
		}

		// Every call in this class passes a downward offset of 5 or 10, so this branch applies
		// gravity each tick.
		if (offsetY >= 0) {

			// can we fall?
			if (mp.isOpenFor(x, y + offsetY)
					&& mp.isOpenFor(x + width - 1, y + offsetY)) {

				// Falling enters STATE_FALL unless the state is already STATE_FALL or 6. The
				// animate methods then pull the hero down by 10 per tick.
				y += offsetY;
				if (!(state == STATE_FALL || state == 6)) {
					setState(STATE_FALL);
				}
			}

			else {
				// cannot fall
				if (state == STATE_FALL) // landed after fall?
				{
					// Any landing from STATE_FALL sets health to 0 and queues STATE_DEAD.
					health = 0;
					setState(STATE_DEAD);
				}

				// align
				y = (((y + offsetY) / tileSize) * tileSize) - 1;
			}

		} else if (offsetY < 0) {
			

			// can we jump? jump only if there is space above the head
			if (mp.isFree(x, y + offsetY - height)	&& mp.isFree(x + width - 1, y + offsetY - height)) {

				y += offsetY;
			}

			else {

				// align bottom
				y = ((((y + offsetY - height) / tileSize) * tileSize)	+ tileSize) + height;
				setState(STATE_FALL);
			}

		} else {

			// springs
			if (mp.isBouncy(x + width / 2, y + 5)
					&& x + width / 2 > ((x + width / 2) / tileSize) * tileSize
							+ tileSize / 2) {
				// allign to right
				x = ((((x + width / 2) / tileSize) * tileSize) + tileSize);
				setState(STATE_FALL);
			}
		}

		// While GameView.state is 7, x is clamped between 0 and the map width (mapSize[0] tiles)
		// minus the hitbox width, and y is kept at 10 or more.
		if (GameView.state == 7) {

			x = Math.max(0, x);
			x = Math.min(x, mp.mapSize[0] * tileSize - width);
			y = Math.max(10, y);
		}
	}

	/**
	 * Copies the frame's anchor offsets. Only the cop changes height per frame: it drops to 30 for
	 * frames 2 and 6 to 8, which the cop's states 4 and 33 show.
	 */
	private void updateHitbox(int frame) {

		// offsets
		offsetX = anchorData[heroType][frame][0];
		offsetY = anchorData[heroType][frame][1];
		offsetBottom = anchorData[heroType][frame][3];

		// hero-specific hitbox size
		if (heroType == Actor.HERO_COP) {
			if (frame == 2 || frame == 6 || frame == 7 || frame == 8) {
				height = 30;
			} else {
				height = 42;
			}
		}

	}

	/**
	 * The hero reacts to the enemy by attacking it when close by, else
	 * walking around
	 * 
	 * @param enemy
	 *            the enemy
	 */
	private void reactToEnemy(Actor enemy) {

		// Compares horizontal centres. The hero attacks only when it is within 80 pixels
		// horizontally and 30 vertically and faces the enemy, as with xPos 100, exPos 60 and
		// facingLeft true.
		int xPos = x + width / 2;
		int exPos = enemy.x + enemy.width / 2;

		switch (state) {
		case STATE_GET_HURT:

			// Runs on the second update of the hurt state, once the animate method has raised
			// stateTimer to 1, and turns the hero toward the attacker.
			if (stateTimer == 1) {

				if (xPos < exPos) {
					facingLeft = false;
				} else {
					facingLeft = true;
				}
			}

			break;

		case STATE_STAND:

			// hero is close to its enemy - attack
			if (Math.abs(xPos - exPos) < 80
					&& Math.abs(y - enemy.y) < 30
					&& (xPos > exPos && facingLeft || xPos < exPos && !facingLeft)) {

				// attack
				setState(STATE_SHOOTSTRAIGHT);
				break;
			}

			// walk randomly
			if (walkTicks > 20) {

				// After more than 20 STAND ticks the hero walks off in the opposite direction, and
				// setState zeroes walkTicks.
				setState(STATE_WALK);
				facingLeft = !facingLeft;
			}

			break;

		case STATE_WALK:

			// hero close to its enemy - we have to attack
			if (Math.abs(xPos - exPos) < 80
					&& Math.abs(y - enemy.y) < 30
					&& (xPos > exPos && facingLeft || xPos < exPos && !facingLeft)) {

				// attack
				setState(STATE_SHOOTSTRAIGHT);
				break;
			}

			// check collision ahead
			int nextOff = facingLeft ? -speed : (speed + width - 1);

			// The hero stops when the ground just ahead at foot level plus 5 is open, when a
			// special tile lies 16 pixels past the leading edge, or when a wall blocks the feet or
			// head. It then switches to STATE_SHOOTDOWN and x snaps to the tile edge.
			if (context.camera.isOpenFor(x + nextOff, y + 5) || context.camera.isSpecial(x + (facingLeft ? -16 : 16 + width - 1) , y + 5)
					|| !context.camera.isEmpty(x + nextOff, y)
					|| !context.camera.isEmpty(x + nextOff, y - height)) {

				setState(STATE_SHOOTDOWN);

				if (facingLeft) {
					// collision from the right
					x = (((x + nextOff) / LevelMap.tileWidth) * LevelMap.tileWidth) + LevelMap.tileWidth;
				} else {
					x = (((x + nextOff) / LevelMap.tileWidth) * LevelMap.tileWidth) - width;
				}
			}

			break;
		}

	}

	/**
	 * The hero reacts to a close enemy by attacking it, else walking around
	 * 
	 * @param enemy
	 *            the closest enemy
	 */
	private void reactToCloseEnemy(Actor enemy) {

		// Uses the same rules as reactToEnemy, except that the horizontal attack range is 30
		// pixels instead of 80.
		int xPos = x + width / 2;
		int exPos = enemy.x + enemy.width / 2;

		switch (state) {
		case STATE_GET_HURT:

			if (stateTimer == 1) {

				if (xPos < exPos) {
					facingLeft = false;
				} else {
					facingLeft = true;
				}
			}

			break;

		case STATE_STAND:

			// hero is close to its enemy - attack
			if (Math.abs(xPos - exPos) < 30
					&& Math.abs(y - enemy.y) < 30
					&& (xPos > exPos && facingLeft || xPos < exPos && !facingLeft)) {

				// attack
				setState(STATE_SHOOTSTRAIGHT);
				break;
			}

			// walk randomly
			if (walkTicks > 20) {

				setState(STATE_WALK);
				facingLeft = !facingLeft;
			}

			break;

		case STATE_WALK:

			// hero close to its enemy - we have to attack
			if (Math.abs(xPos - exPos) < 30
					&& Math.abs(y - enemy.y) < 30
					&& (xPos > exPos && facingLeft || xPos < exPos && !facingLeft)) {

				// attack
				setState(STATE_SHOOTSTRAIGHT);
				break;
			}

			// check collision ahead
			int nextOff = facingLeft ? -speed : (speed + width - 1);

			if (context.camera.isOpenFor(x + nextOff, y + 5) || context.camera.isSpecial(x + (facingLeft ? -16 : 16 + width - 1) , y + 5)
					|| !context.camera.isEmpty(x + nextOff, y)
					|| !context.camera.isEmpty(x + nextOff, y - height)) {

				setState(STATE_SHOOTDOWN);

				if (facingLeft) {
					// collision from the right
					x = (((x + nextOff) / LevelMap.tileWidth) * LevelMap.tileWidth) + LevelMap.tileWidth;
				} else {
					x = (((x + nextOff) / LevelMap.tileWidth) * LevelMap.tileWidth) - width;
				}
			}

			break;
		}

	}

	/**
	 * The hero reacts to an enemy by attacking it when close by, changing
	 * direction when bumping into walls or edges
	 * 
	 * @param enemy
	 */
	private void reactAndTurn(Actor enemy) {

		// Attacks with STATE_SHOOTDOWN, which animateFourth plays as a 10-tick wind-up before
		// STATE_SHOOTSTRAIGHT. On an obstacle it snaps to the tile edge and keeps walking in the
		// reversed direction instead of stopping.
		int xPos = x + width / 2;
		int exPos = enemy.x + enemy.width / 2;

		switch (state) {
		case STATE_GET_HURT:

			if (stateTimer == 1) {

				if (xPos < exPos) {
					facingLeft = false;
				} else {
					facingLeft = true;
				}
			}

			break;

		case STATE_STAND:

			// hero is close to its enemy - attack
			if (Math.abs(xPos - exPos) < 80
					&& Math.abs(y - enemy.y) < 30
					&& (xPos > exPos && facingLeft || xPos < exPos && !facingLeft)) {

				// attack
				setState(STATE_SHOOTDOWN);
				break;
			}

			// walk randomly
			if (walkTicks > 20) {

				setState(STATE_WALK);
				facingLeft = !facingLeft;
			}

			break;

		case STATE_WALK:

			// hero close to its enemy - we have to attack
			if (Math.abs(xPos - exPos) < 80
					&& Math.abs(y - enemy.y) < 30
					&& (xPos > exPos && facingLeft || xPos < exPos && !facingLeft)) {

				// attack
				setState(STATE_SHOOTDOWN);
				break;
			}

			int nextOff = facingLeft ? -speed : (speed + width - 1);

			if (context.camera.isOpenFor(x + nextOff, y + 5) || context.camera.isSpecial(x + (facingLeft ? -16 : 16 + width - 1) , y + 5)
					|| !context.camera.isEmpty(x + nextOff, y)
					|| !context.camera.isEmpty(x + nextOff, y - height)) {

				// align
				if (facingLeft) {
					// collision from the right
					x = (((x + nextOff) / LevelMap.tileWidth) * LevelMap.tileWidth) + LevelMap.tileWidth;
				} else {
					x = (((x + nextOff) / LevelMap.tileWidth) * LevelMap.tileWidth) - width;
				}

				facingLeft = !facingLeft; // turn!
			}
			break;
		}

	}
	/**
	 * The hero reacts to an enemy by attacking it when close by, else walking
	 * around
	 * 
	 * @param enemy
	 */
	private void reactAtEdge(Actor enemy) {

		// Follows the same attack, wander and obstacle rules as reactToEnemy, with the 80-pixel
		// range.
		int xPos = x + width / 2;
		int exPos = enemy.x + enemy.width / 2;

		switch (state) {
		case STATE_GET_HURT:

			if (stateTimer == 1) {

				if (xPos < exPos) {
					facingLeft = false;
				} else {
					facingLeft = true;
				}
			}

			break;

		case STATE_STAND:

			// hero is close to its enemy - attack
			if (Math.abs(xPos - exPos) < 80
					&& Math.abs(y - enemy.y) < 30
					&& (xPos > exPos && facingLeft || xPos < exPos && !facingLeft)) {

				// attack
				setState(STATE_SHOOTSTRAIGHT);
				break;
			}

			// walk randomly
			if (walkTicks > 20) {

				setState(STATE_WALK);
				facingLeft = !facingLeft;
			}

			break;

		case STATE_WALK:

			// hero close to its enemy - we have to attack
			if (Math.abs(xPos - exPos) < 80
					&& Math.abs(y - enemy.y) < 30
					&& (xPos > exPos && facingLeft || xPos < exPos && !facingLeft)) {

				// attack
				setState(STATE_SHOOTSTRAIGHT);
				break;
			}

			// check collision ahead
			int nextOff = facingLeft ? -speed : (speed + width - 1);

			if (context.camera.isOpenFor(x + nextOff, y + 5) || context.camera.isSpecial(x + (facingLeft ? -16 : 16 + width - 1) , y + 5)
					|| !context.camera.isEmpty(x + nextOff, y)
					|| !context.camera.isEmpty(x + nextOff, y - height)) {

				setState(STATE_SHOOTDOWN);

				if (facingLeft) {
					// collision from the right
					x = (((x + nextOff) / LevelMap.tileWidth) * LevelMap.tileWidth) + LevelMap.tileWidth;
				} else {
					x = (((x + nextOff) / LevelMap.tileWidth) * LevelMap.tileWidth) - width;
				}

			}

			break;
		}

	}
	
	public final void update() {

		// update the hero's state
		if (nextState != state) {
			// Committing the queued state first means a state chosen during this update is acted
			// on next tick.
			stateTimer = 0;
			state = nextState;
		}

		// set draw position to 0
		drawX = drawY = 0;

		// manage hit cooldown
		if (cooldown > 0) {

			// takeDamage sets cooldown and accepts a hit only when it is 0; it counts down by one
			// per update.
			cooldown--;
		}

		// manage depth
		if (health <= 0
				|| y > (context.camera.mapSize[1] * tileSize) - 10) {
			// The death line sits 10 pixels above the map bottom; with 20 rows it is 20*16 - 10 =
			// 310. The state is queued only once, so the dead animation's stateTimer is not zeroed
			// every tick.
			health = 0;
			if (state != STATE_DEAD) {
				setState(STATE_DEAD);
			}
		}

		// heroes have their own AIs as they react to the enemy

		switch (heroType) {
		// context.player is the enemy each hero reacts to. react runs before animate, so a
		// stateTimer zeroed by setState is the index the animate case reads this tick.
		case Actor.HERO_COP:
			reactToEnemy(context.player);
			animateFirst();
			break;
		case Actor.HERO_BIKER:
			reactToCloseEnemy(context.player);
			animateSecond();
			break;
		case Actor.HERO_ALIEN:
			reactToEnemy(context.player);
			animateThird();
			break;
		case Actor.HERO_ELECTRO:
			reactAndTurn(context.player);
			animateFourth();
			break;
		case Actor.HERO_BEARD:
			reactAtEdge(context.player);
			animateFifth();
			break;
		}

		// update the draw position
		drawX = x + (facingLeft ? -offsetY : -offsetX);// repositioning
		drawY = y + offsetBottom + 8;
	}
	
	/**
	 * Each case sets frame, applies gravity through move and advances stateTimer, either looping
	 * it or queuing the next state at the end of the sequence.
	 */
	private void animateFirst() {
		
		//hero-specific animation method
		switch(state) {
		// Falling pulls the hero down 10 per tick; the state only changes when move detects a
		// landing.
		case STATE_FALL:
			
			frame = 21;
			move(0, 10);
			break;
		
		case STATE_GET_HURT:
			
			frame = 25;
			move(0, 5);
			
			if(++stateTimer >= 4) {
				setState(STATE_STAND);
			}
			
			break;
			
		case STATE_STAND:
			
			// The four-entry loop wraps stateTimer to 0. walkTicks grows only in the STAND cases,
			// feeding the react methods' wander timer.
			frameSequence = new byte[] { 0, 0, 1, 1 };
			frame = frameSequence[stateTimer];
			
			move(0, 5);
			
			walkTicks++;
			
			if(++stateTimer >= frameSequence.length) {				
				stateTimer = 0;
			}
			break;
			
		case STATE_WALK:
			
			frameSequence = new byte[] { 14, 15, 16, 17 };
			frame = frameSequence[stateTimer];
			
			move(facingLeft ? -speed : speed, 5);
			
			if(++stateTimer >= frameSequence.length) {				
				stateTimer = 0;
			}
			break;
			
			
		case STATE_SHOOTDOWN:
			
			frameSequence = new byte[]{0, 9, 9, 10, 12, 13, 11, 11, 10, 10, 11, 11, 10, 10, 11, 11, 10, 10, 11, 11, 10, 10};
			frame = frameSequence[stateTimer];
			
			move(0, 5);
			
			if(++stateTimer >= frameSequence.length) {
				setState(STATE_STAND);
			}
			break;
			

		case STATE_SHOOTSTRAIGHT:
			
			frameSequence = new byte[]{3, 3, 3, 3, 5, 4, 4, 4, 4};
			frame = frameSequence[stateTimer];
			
			move(0, 5);
			
			// Spawns the shot once, at index 4 where frame 5 shows, into GameScene.enemyShots. It
			// starts 14 pixels left of x, or 11 pixels past the right edge.
			if(stateTimer == 4) {
				
				//add shot
				GameScene.addShot(x + (facingLeft ? -14 : width + 11), y - 31, 44, facingLeft, facingLeft ? -10 : 10, 12, 3, 0 ,1, GameScene.enemyShots);
			}
			
			if(++stateTimer >= frameSequence.length) {
				// State 4 holds frame 2 until stateTimer exceeds 20, then queues STATE_STAND.
				setState((byte) 4);
			}
			break;
			
			
		case 33:
			
			frameSequence = new byte[]{6, 6, 6, 6, 8, 7,7,7,7};
			frame = frameSequence[stateTimer];
			
			if(stateTimer == 4) {
				
				//add shot
				GameScene.addShot(x + (facingLeft ? -14 : width + 11), y - 21, 44, facingLeft, facingLeft ? -10 : 10, 12, 3, 0 ,1, GameScene.enemyShots);
			}
			
			move(0, 5);
			
			if(++stateTimer >= frameSequence.length) {
				setState((byte) 4);
			}
			break;
			
		case 36:
			
			frameSequence = new byte[]{18, 19, 20, 19, 18, 19, 20, 19, 18, 19, 20, 19, 18, 19, 20, 19, 18, 19, 20, 19};
			frame = frameSequence[stateTimer];
			
			move(0, 5);
			
			if(++stateTimer >= frameSequence.length) {
				setState(STATE_STAND);
			}
			break;
			
		case 37:
			
			frameSequence = new byte[]{21, 22, 23, 24};
			frame = frameSequence[stateTimer];
			
			// Moves 12 pixels per tick for four ticks, then queues state 36.
			move(facingLeft ? -12 : 12, 5);
			
			if(++stateTimer >= frameSequence.length) {
				setState((byte) 36);
			}
			break;

		case 4:
			
			// pause after a shot
			frame = 2;
			move(0, 5);
			
			if(++stateTimer > 20) {
				setState(STATE_STAND);
			}
			break;
			
		case STATE_DEAD:
			
			// stateTimer stops at the last index, so frame 28 holds. The animation is added once,
			// at stateTimer 0, and blinkCounter rises every tick.
			frameSequence = new byte[] { 26, 27, 28, 28, 28, 28, 28};
			frame = frameSequence[stateTimer];
			
			move(0, 5);
			
			blinkCounter++;
			if(stateTimer == 0) {
				GameScene.addAnimation(x + width / 2 -11, y + 8 - height - 5, 0, 0);
			}
			
			if(stateTimer < frameSequence.length - 1) {				
				stateTimer++;
			}
			break;
		}
	}

	/**
	 * Same pattern for the second type. Its straight attack spawns no shot and plays frames 6 to 9
	 * before standing.
	 */
	private void animateSecond() {

		
		
		//hero-specific animation method
		switch(state) {
		case STATE_FALL:
			
			frame = 20;
			move(0, 10);
			break;
		
		case STATE_GET_HURT:
			
			frame = 20;
			move(0, 5);
			
			if(++stateTimer >= 4) {
				setState(STATE_STAND);
			}
			
			break;
			
		case STATE_STAND:
			
			frameSequence = new byte[] { 0, 0, 1, 1 };
			frame = frameSequence[stateTimer];
			
			move(0, 5);
			
			walkTicks++;
			
			if(++stateTimer >= frameSequence.length) {				
				stateTimer = 0;
			}
			break;
			
		case STATE_WALK:
			
			frameSequence = new byte[] { 3, 4, 5, 2};
			frame = frameSequence[stateTimer];
			
			move(facingLeft ? -speed : speed, 5);
			
			if(++stateTimer >= frameSequence.length) {				
				stateTimer = 0;
			}
			break;
			
			
		case STATE_SHOOTDOWN:
			
			frameSequence = new byte[]{10, 11, 12, 13, 14, 15, 16, 10, 11, 12, 13, 14, 15, 16, 10, 11, 12, 13, 14, 15, 16};
			frame = frameSequence[stateTimer];
			
			move(0, 5);
			
			if(++stateTimer >= frameSequence.length) {
				setState(STATE_STAND);
			}
			break;
			

		case STATE_SHOOTSTRAIGHT:
			
			frameSequence = new byte[]{6, 6, 7, 8, 9, 9,9,9};
			frame = frameSequence[stateTimer];
			
			move(0, 5);
			
			if(++stateTimer >= frameSequence.length) {
				setState(STATE_STAND);
			}
			break;
			
		case 37:
			
			frame = 20;
			move(facingLeft ? -12 : 12, 5);
			
			if(++stateTimer >= 4) {
				setState(STATE_STAND);
			}
			break;
			
		case STATE_DEAD:
			
			frameSequence = new byte[] { 20, 21, 22, 23, 23, 23, 23, 23};
			frame = frameSequence[stateTimer];
			
			move(0, 5);
			
			blinkCounter++;
			if(stateTimer == 0) {
				GameScene.addAnimation(x + width/2 -11, y + 8 - height - 5, 0, 0);
			}
			
			if(stateTimer < frameSequence.length - 1) {				
				stateTimer++;
			}
			break;
		}
		
	}

	/**
	 * The third type loops frames 11 to 14 while falling, where the other types show a single
	 * frame.
	 */
	private void animateThird() {

		
		
		//hero-specific animation method
		switch(state) {
		case STATE_FALL:
			
			frameSequence = new byte[]{11, 12, 13, 14};
			frame = frameSequence[stateTimer];
			
			if(++stateTimer >= frameSequence.length) {
				stateTimer = 0;
			}
			
			move(0, 10);
			break;
		
		case STATE_GET_HURT:
			
			frame = 11;
			move(0, 5);
			
			if(++stateTimer >= 4) {
				setState(STATE_STAND);
			}
			
			break;
			
		case STATE_STAND:
			
			frameSequence = new byte[] { 0, 0, 1, 1 };
			frame = frameSequence[stateTimer];
			
			move(0, 5);
			
			walkTicks++;
			
			if(++stateTimer >= frameSequence.length) {				
				stateTimer = 0;
			}
			break;
			
		case STATE_WALK:
			
			frameSequence = new byte[] { 3, 4, 5, 2};
			frame = frameSequence[stateTimer];
			
			move(facingLeft ? -speed : speed, 5);
			
			if(++stateTimer >= frameSequence.length) {				
				stateTimer = 0;
			}
			break;
			
			
		case STATE_SHOOTDOWN:
			
			frameSequence = new byte[]{ 9, 9, 10, 10, 9, 9, 10, 10, 9, 9, 10, 10, 9, 9, 10, 10, 9, 9, 10, 10};
			frame = frameSequence[stateTimer];
			
			move(0, 5);
			
			if(++stateTimer >= frameSequence.length) {
				setState(STATE_STAND);
			}
			break;
			

		case STATE_SHOOTSTRAIGHT:
			
			frameSequence = new byte[]{6, 6, 7, 8, 8, 8,8,8};
			frame = frameSequence[stateTimer];
			
			// Spawns the shot once, at index 2, 34 pixels above the feet.
			if(stateTimer == 2) {
				
				//add shot
				GameScene.addShot(x + (facingLeft ? -14 : width + 11), y - 34, 44, facingLeft, facingLeft ? -10 : 10, 12, 3, 0 ,1, GameScene.enemyShots);
			}
			
			move(0, 5);
			
			if(++stateTimer >= frameSequence.length) {
				setState(STATE_STAND);
			}
			break;
			
		case 37:
			
			frame = 12;
			move(facingLeft ? -12 : 12, 5);
			
			if(++stateTimer >= 4) {
				setState(STATE_STAND);
			}
			break;
			
		case STATE_DEAD:
			
			frameSequence = new byte[]{15, 16, 17, 18, 18, 18, 18, 18};
			frame = frameSequence[stateTimer];
			
			move(0, 5);
			
			blinkCounter++;
			if(stateTimer == 0) {
				GameScene.addAnimation(x + width/2 -11, y + 8 - height - 5, 0, 0);
			}
			
			if(stateTimer < frameSequence.length - 1) {				
				stateTimer++;
			}
			break;
		}
		
	}
	
	/**
	 * The fourth type's attack is split into a wind-up in STATE_SHOOTDOWN and a strike in
	 * STATE_SHOOTSTRAIGHT.
	 */
	private void animateFourth() {
		
		
		//hero-specific animation method
		switch(state) {
		case STATE_FALL:
			
			frame = 8;
			move(0, 10);
			break;
		
		case STATE_GET_HURT:
			
			frame = 8;
			move(0, 5);
			
			if(++stateTimer >= 4) {
				setState(STATE_STAND);
			}
			
			break;
			
		case STATE_STAND:
			
			frameSequence = new byte[] { 0, 0, 1, 1 };
			frame = frameSequence[stateTimer];
			
			move(0, 5);
			
			walkTicks++;
			
			if(++stateTimer >= frameSequence.length) {				
				stateTimer = 0;
			}
			break;
			
		case STATE_WALK:
			
			frameSequence = new byte[] { 4, 2, 5, 3};
			frame = frameSequence[stateTimer];
			
			move(facingLeft ? -speed : speed, 5);
			
			if(++stateTimer >= frameSequence.length) {				
				stateTimer = 0;
			}
			break;
			
			
		case STATE_SHOOTDOWN:
			
			frameSequence = new byte[] { 0, 0, 1, 1};
			// The 10-tick wind-up outlasts the four-entry sequence, so stateTimer % 4 keeps the
			// index in range. walkTicks also rises here.
			frame = frameSequence[stateTimer % 4];
			
			move(0, 5);
			
			walkTicks++;
			
			if(++stateTimer >= 10) {
				setState(STATE_SHOOTSTRAIGHT);
			}
			
			break;
			

		case STATE_SHOOTSTRAIGHT:
			
			// Frame 7, shown from index 2 onward, makes draw add the lightning strip.
			frameSequence = new byte[]{6, 6, 7, 7, 7, 7,7,7};
			frame = frameSequence[stateTimer];
			
			move(0, 5);
			
			if(++stateTimer >= frameSequence.length) {
				setState(STATE_STAND);
			}
			break;
			
		case 37:
			
			frame = 8;
			move(facingLeft ? -12 : 12, 5);
			
			if(++stateTimer >= 4) {
				setState(STATE_STAND);
			}
			break;
			
		case STATE_DEAD:
			
			frameSequence = new byte[]{8, 9, 10, 11, 11, 11, 11, 11};
			frame = frameSequence[stateTimer];
			
			move(0, 5);
			
			blinkCounter++;
			if(stateTimer == 0) {
				GameScene.addAnimation(x + width/2 -11, y + 8 - height - 5, 0, 0);
			}
			
			if(stateTimer < frameSequence.length - 1) {				
				stateTimer++;
			}
			break;
		}
		
	}
	
	/**
	 * The fifth type spawns its attack shot at a distance from its body rather than at its edge.
	 */
	private void animateFifth() {
		
		
		//hero-specific animation method
		switch(state) {
		case STATE_FALL:
			
			frame = 12;
			move(0, 10);
			break;
		
		case STATE_GET_HURT:
			
			frame = 12;
			move(0, 5);
			
			if(++stateTimer >= 4) {
				setState(STATE_STAND);
			}
			
			break;
			
		case STATE_STAND:
			
			frameSequence = new byte[] { 0, 0, 1, 1 };
			frame = frameSequence[stateTimer];
			
			move(0, 5);
			
			walkTicks++;
			
			if(++stateTimer >= frameSequence.length) {				
				stateTimer = 0;
			}
			break;
			
		case STATE_WALK:
			
			frameSequence = new byte[] { 2, 4, 3, 5};
			frame = frameSequence[stateTimer];
			
			move(facingLeft ? -speed : speed, 5);
			
			if(++stateTimer >= frameSequence.length) {				
				stateTimer = 0;
			}
			break;
			
			
		case STATE_SHOOTDOWN:
			
			frameSequence = new byte[]{10, 10, 11, 11, 10, 10, 11, 11,10, 10, 11, 11, 10, 10, 11, 11, 10, 10, 11, 11};
			frame = frameSequence[stateTimer];
			
			move(0, 5);
			
			if(++stateTimer >= frameSequence.length) {
				setState(STATE_STAND);
			}
			break;
			

		case STATE_SHOOTSTRAIGHT:
			
			frameSequence = new byte[]{0, 6, 7, 8, 8, 9, 9, 0, 0, 0, 0, 0, 0, 0, 0};
			frame = frameSequence[stateTimer];
			
			move(0, 5);
			
			// Spawned once at index 2, 89 pixels left of x when facing left, or width + 19 past x
			// when facing right.
			if(stateTimer == 2) {
				
				//add shot
				GameScene.addShot(x + (facingLeft ? (-89) : (width + 19)), y - 15, 44, facingLeft, 0, 70, 18, 0 ,2, GameScene.enemyShots);
			}
			
			if(++stateTimer >= frameSequence.length) {
				setState(STATE_STAND);
			}
			break;
			
		case 37:
			
			frame = 12;
			move(facingLeft ? -12 : 12, 5);
			
			if(++stateTimer >= 4) {
				setState(STATE_STAND);
			}
			break;
			
		case STATE_DEAD:
			
			frameSequence = new byte[]{12, 13, 14, 15, 15, 15, 15, 15};
			frame = frameSequence[stateTimer];
			
			move(0, 5);
			
			blinkCounter++;
			if(stateTimer == 0) {
				GameScene.addAnimation(x + width/2 -11, y + 8 - height - 5, 0, 0);
			}
			
			if(stateTimer < frameSequence.length - 1) {				
				stateTimer++;
			}
			break;
		}
		
	}

	/**
	 * Draw the hero on the screen
	 */
	public final void draw() {

		// makes the hero invisible or blink if needed
		if (blinkCounter > 10 || blinkCounter % 2 == 1) {

			// Hidden on odd blinkCounter values and for good once it passes 10. Since blinkCounter
			// rises only while dead, a dead hero flickers through ten ticks and then disappears.
			return;
		}

		// draw the hero
		drawParts(drawX, drawY, frame, facingLeft, 100);		
		
		//effects
		if(heroType == Actor.HERO_ELECTRO && frame == 7) {
			
			//lightning effect
			Renderer.drawSprite(75, (x + this.width / 2 ) + (facingLeft ? -165 : 35) , drawY - 20, 0, (5 * (++effectCounter %3)), 130, 5, Graphics.BOTTOM | Graphics.LEFT, facingLeft ? (byte) 1 : (byte) 0, 100);
		}
		
	}
	
	/**
	 * frame must be a valid row of partLayout for this type, and each region index read from it
	 * must be a valid row of regionData.
	 */
	private void drawParts(int baseX, int baseY, int frame, boolean flipped, int depth)	{
		for(int i = 0; i < partLayout[heroType][frame].length; i+=5) {
			
			int region = partLayout[heroType][frame][i];
			
			// Mirroring takes the x offset from i + 3 and toggles bit 0 of the transform byte, the
			// same argument the lightning sets from facing.
			byte transform = (byte)(flipped ? partLayout[heroType][frame][i + 4] ^ 1 : partLayout[heroType][frame][i + 4]);
	
			// Each group draws one part of sheet imageId at the base position plus its offset. The
			// four unsigned regionData bytes of that part are passed as the next four arguments.
			Renderer.drawSprite(imageId, baseX + partLayout[heroType][frame][flipped ? i + 3 : i + 1], baseY + partLayout[heroType][frame][i + 2], Renderer.unsigned(regionData [heroType] [region][0]), Renderer.unsigned(regionData [heroType] [region][1]), Renderer.unsigned(regionData [heroType] [region][2]), Renderer.unsigned(regionData [heroType] [region][3]), Graphics.BOTTOM | Graphics.LEFT, transform, depth );
		}
	}

	/**
	 * Hero reduces the hit points and gets hurt
	 * 
	 * @param damage
	 *            the damage level
	 */
	
	public final void takeDamage(int damage) {

		// check cooldown
		if (cooldown == 0) {

			// reduce health
			health -= damage;

			// update hero state
			cooldown = 2;
			// Hits are ignored until two updates have counted cooldown back to 0. Health may fall
			// to 0 or below here; update then queues STATE_DEAD.
			setState(STATE_GET_HURT);
			GameScene.addAnimation(x + width / 2 - 5, y - height / 2, 5,
					facingLeft ? 1 : 0);
		}
	}

	/**
	 * Moves the hero horizontally by the given offset
	 * 
	 * @param direction
	 *            the horizontal offset
	 */
	public final void advance(int direction) {

		// Pushes the hero horizontally with the usual 5-pixel gravity, then refreshes drawX and
		// drawY with the formula from update, so drawing matches the new x without waiting for the
		// next update.
		move(direction, 5);

		// update draw position
		drawX = x + (facingLeft ? -offsetY : -offsetX);
		drawY = y + offsetBottom + 8;
	}

}
