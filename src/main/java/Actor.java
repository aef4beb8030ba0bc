/**
 * What the player and the enemies share: a position whose y is the feet (the body reaches height
 * pixels up from it), a size, health, a facing and a queued state.
 */
public abstract class Actor {

    public static final byte HERO_COP = 0;
    public static final byte HERO_BIKER = 1;
    public static final byte HERO_ALIEN = 2;
    public static final byte HERO_ELECTRO = 3;
    public static final byte HERO_BEARD = 4;

    // Hero also uses the literal states 4, 6, 33, 36 and 37, so these keep clear of them.
    public static final byte STATE_STAND = 0;
    public static final byte STATE_WALK = 1;
    public static final byte STATE_FALL = 2;
    public static final byte STATE_DEAD = 3;
    public static final byte STATE_GET_HURT = 5;
    public static final byte STATE_SHOOTDOWN = 7;
    public static final byte STATE_SHOOTSTRAIGHT = 8;

    public int x, y;
    public int width, height;
    public boolean facingLeft;
    public byte state, nextState;
    public int health, maxHealth;
    public int cooldown;
    public int speed;
    public byte heroType;
    public int drawX, drawY;
    public int offsetX, offsetY, offsetH, offsetBottom;
    public int stateTimer;
    public int animStep;
    public int bounceTimer;
    public boolean controllable;
    public int stateTime;
}
