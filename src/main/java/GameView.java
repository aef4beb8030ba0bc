/*
 * A J2ME Canvas that drives the game's screen flow as a state machine keyed by the static byte
 * state. paint switches on state to draw boot logos, the title, the loading bar, menus, help,
 * credits, dialog text, curtain transitions or the running GameScene, and keyPressed switches on
 * the same state to move cursors and call setState. Draw helpers only queue commands with a depth
 * in Renderer, and each paint ends in flushSprites, which sorts that queue by depth and renders
 * it. The static selection serves as a menu cursor on menu screens and as a count of paint calls
 * on timed screens; setState resets it and records the previous state in lastState, which
 * settings, help and credits return to. hideNotify parks the game in state 50, and the next key
 * press restores the saved state.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameView extends Canvas {

    public static final Font font;

    static {
        // Small system font, set on the Graphics at the start of every paint.
        font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
        Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_LARGE);
    }

    /**
     * Current screen as paint and keyPressed read it: -3 and -1 are boot logos, 0 waits for a key,
     * 1 loads, 2 is the main menu, 3 the menu reached from play, 4 settings, 5 help, 6 credits, 7
     * play, 8 the menu after a death, 9 pause, 10 dialog, 14 and 15 curtains, 16 a scripted player
     * sequence, 18 game over, 19 the sound prompt, 20 and 21 TouchTitleScreen, and 50 an
     * interruption.
     */
    public static byte state = 0;
    /**
     * Written only by setState, so screens entered by assigning state directly leave it unchanged.
     */
    public static byte lastState = 0;
    /**
     * Menu cursor or per-paint frame count, depending on the screen; setState zeroes it.
     */
    public static int selection = 0;

    public GameScene session;
    /**
     * Assigned in the constructor before the GameScene is created, so it is already set while the
     * GameScene constructor runs.
     */
    public static GameView instance;

    /**
     * Indexed as dialogs[storyIndex][pageIndex]; each string is one entry that drawTypewriterText
     * reveals in screens of two 8-character lines.
     */
    public static String[][] dialogs = {
        {
            "По данным разведки, международные торговцы наркотиками где-то здесь на пляже. Я должен их поймать как можно скорее."
        }
    };

    public byte[][] byteTable;
    public static String dialogText;
    /**
     * Index of the first character on the dialog screen now shown; it moves forward a screen at a
     * time.
     */
    public static int pageStart;
    /**
     * Number of characters of dialogText revealed so far, counted from the start of the string
     * rather than from pageStart.
     */
    public static int shownLength;
    public static byte storyIndex;
    public static byte pageIndex;
    /**
     * Set by a key press in state 10 and consumed by the next paint, so each press advances the
     * dialog by at most one step.
     */
    public boolean advanceText;

    private static final String[] credits = {
        "Версия: V1.0",
        "Из Гуанчжоу в Китае",
        "перевёл Anonymous",
        "Power by Example Studio",
        "Телефон:",
        "000-00000000",
        "Электронная почта:",
        "help@studio.example"
    };

    /**
     * The single-space entries pad the list to 21 lines, which makes exactly three pages of seven:
     * (21 - 1) / 7 + 1 = 3.
     */
    public static final String[] helpLines = {
        "Клавиши управления:",
        "клавиша 4 влево",
        "клавиша 6 вправо",
        "клавиша 2 стрибок",
        "клавиша 8 присесть",
        "клавиша 5 атаковать",
        "клавиша * переключить оружие",
        "Левая софт-клавиша Меню",
        "Правая софт-клавиша Пауза",
        " ", " ", " ", " ", " ", " ", " ", " ", " ", " ", " ", " "
    };

    private static final int HELP_LINES_PER_PAGE = 7;

    /**
     * Computed in drawHelpPages and read by keyPressed state 5 to clamp page turns.
     */
    private int helpPageCount;
    public int keyCode;
    public boolean interrupted;
    public byte savedState;
    /**
     * One bit per key as assigned by keyToMask; set on press and cleared on release.
     */
    public static int keyMask;

    public GameView() {
        new SoundManager();
        byteTable = new byte[][] { new byte[1] };
        setFullScreenMode(true);
        
        instance = this;
        session = new GameScene();
    }
    
    /**
     * Stopping the sound when pause (9) is entered is why leaving pause in keyPressed plays track
     * 1 again. Zeroing selection makes every menu start on its first item and every timed screen
     * start counting from 0; callers that need another start value assign selection after this
     * call.
     */
    public static void setState(byte state) {
        if (state == 9) SoundManager.stop();
        selection = 0;
        lastState = GameView.state;
        GameView.state = state;
    }
    
    /**
     * The panel sprite is centred on the 240x320 view at (x + 120, y + 160), and the entries are
     * stacked 20 px apart starting 50 px above the centre.
     */
    private static void drawMenu(int x, int y, int z) {
        Renderer.drawSprite(19, x, y, Graphics.TOP | Graphics.LEFT, (byte) 0, z);
        
        x += 120;
        y += 160;
        
        Renderer.drawSprite(65, x, y, Graphics.HCENTER | Graphics.VCENTER, (byte) 0, z);
        
        // Each value selects a row in the entry strip images: the highlighted strip (sprite 64)
        // has 17 px rows and the normal strip (sprite 63) has 13 px rows. For example, position 3
        // holds 7, so it is cut from y = 119 or y = 91. Positions match the selection cases in
        // keyPressed state 2.
        byte[] menuItems = {0, 1, 2, 7, 3, 4, 6};
        
        for (int i = 0; i < menuItems.length; i++) {
            if (selection == i) {
                // Highlighted entry: 75x17 cut from sprite 64, top at y - 50 + 20 * i.
                Renderer.drawSprite(64, x, y - 50 + 20 * i, 0, 17 * menuItems[i], 75, 17, Graphics.TOP | Graphics.HCENTER, (byte) 0, z);
            } 
            else {
                // Normal entry: 60x13 from sprite 63, shifted down 2 px, which centres a 13 px row
                // where a 17 px one would sit, since (17 - 13) / 2 = 2.
                Renderer.drawSprite(63, x, y - 50 + 20 * i + 2, 0, 13 * menuItems[i], 60, 13, Graphics.TOP | Graphics.HCENTER, (byte) 0, z);
            }
        }
    }
    
    /**
     * Same layout as drawMenu over a full-view fill, with four entries starting 40 px above the
     * centre; the row order matches keyPressed state 3.
     */
    private static void drawOptionsMenu(int x, int y, int z) {
        Renderer.drawRect((byte) 1, x, y, 240, 320, true, Graphics.TOP | Graphics.LEFT, 0, z);
        
        x += 120;
        y += 160;
        
        Renderer.drawSprite(65, x, y, Graphics.HCENTER | Graphics.VCENTER, (byte) 0, z);
        
        byte[] menuItems = {1, 2, 3, 5};
        
        for (int i = 0; i < menuItems.length; i++) {
            if (selection == i) {
                Renderer.drawSprite(64, x, y - 40 + 20 * i, 0, 17 * menuItems[i], 75, 17, Graphics.TOP | Graphics.HCENTER, (byte) 0, z);
            } 
            else {
                Renderer.drawSprite(63, x, y - 40 + 20 * i + 2, 0, 13 * menuItems[i], 60, 13, Graphics.TOP | Graphics.HCENTER, (byte) 0, z);
            }
        }
    }
    
    private static void drawBackground(int color) {
        // Fills the 240x320 view at the camera position at depth 0, so anything queued with a
        // greater depth is drawn over it.
        Renderer.drawRect((byte) 1, LevelMap.scrollX, LevelMap.scrollY, 240, 320, true, Graphics.TOP | Graphics.LEFT, color, 0);
    }

    /**
     * selection counts frames. Because the increment comes first, the text is drawn at y = 5 on
     * the first frame and moves down 5 px per frame to y = 125 on frame 25; on frame 26 the game
     * returns to the main menu.
     */
    private static void drawGameOver() {
        ++selection;
        
        if (selection > 25) {
            setState((byte) 2);
        } 
        else {
            Renderer.drawText((byte) 4, "Игра окончена", 120, Math.min(selection * 5, 160), Graphics.HCENTER | Graphics.TOP, 0xFFFFFF, 0);
        }
    }
    
    /**
     * Both logo states count frames in selection, draw for frames 1 to 19, and then advance by
     * calling keyPressed, so a timeout and a real key press take the same route.
     */
    private void updateBootSequence(int bootState) {
        switch (bootState) {
        case -3:
            ++selection;
            
            if (selection < 20) {
                drawBackground(0xFFFFFF);
                
                Renderer.drawSprite(20, 32, 56, 0, 0, 176, 94, Graphics.TOP | Graphics.LEFT, (byte) 0, 20);
                
                if (selection > 1) {
                    // Second logo part, drawn from frame 2.
                    Renderer.drawSprite(20, 32, 150, 0, 94, 81, 114, Graphics.TOP | Graphics.LEFT, (byte) 0, 20);
                }
                
                // the last logo part slides in from the right edge
                if (selection > 2) {
                    // x is 240 on frame 3 and falls 19 px per frame: 126 on frame 9, then 107 on
                    // frame 10, which is clamped to 113.
                    Renderer.drawSprite(20, Math.max(113, 240 - 19 * (selection - 3)), 150, 81, 94, 95, 95, Graphics.TOP | Graphics.LEFT, (byte) 0, 20);
                }
            } 
            else {
                // keyPressed state -3 releases image 20 and moves to state -1.
                keyPressed(Canvas.KEY_NUM0);
            }
            
            break;
            
        case -1:
            ++selection;
            
            if (selection < 20) {
                drawBackground(0xFFFFFF);
                
                Renderer.drawSprite(60, 120, 160, Graphics.HCENTER | Graphics.VCENTER, (byte) 0, 20);
            }
            else {
                // keyPressed state -1 releases image 60, starts track 0 and moves to state 0.
                keyPressed(Canvas.KEY_NUM0);
            }
            
            break;
            
        default:
            break;
        }
    }
    
    private static void drawPressAnyKey(int x, int y) {
        Renderer.drawSprite(61, x, y, Graphics.TOP | Graphics.LEFT, (byte) 0, 0);
        
        // Vertical offsets of sprite 62's bottom edge, one per frame; offset 0 puts it fully above
        // y because of the BOTTOM anchor, so the sprite drops in and then settles around 204.
        short[] frames = {0, 50, 120, 215, 204, 195, 204, 214, 204, 200, 204};
        
        // Indexing is capped at the last entry, so the sprite stays at 204 once the table runs
        // out.
        Renderer.drawSprite(62, x + 7, y + frames[Math.min(selection, frames.length - 1)], Graphics.BOTTOM | Graphics.LEFT, (byte) 0, 1);
        
        selection++;
        
        // selection has already been incremented, so the prompt first appears on the 12th call.
        if (selection > frames.length) {
            // frameCounter % 4 / 2 is 0 for remainders 0 and 1, so the prompt shows for two frames
            // and hides for two.
            if (GameMIDlet.frameCounter % 4 / 2 == 0) {
                Renderer.drawText((byte) 4, "Нажмите любую клавишу", x + 120, y + 320 - 40, Graphics.TOP | Graphics.HCENTER, 0xFFFFFF, 1);
            }
        }
    }

    /**
     * Helpers queue draw commands rather than drawing at once; the switch only fills the queue,
     * and flushSprites renders it at the end.
     */
    public final void paint(Graphics g) {
        g.setFont(font);
        
        switch (GameView.state) {
        case -3:
            updateBootSequence(-3);
            break;
            
        case -1:
            updateBootSequence(-1);
            break;
            
        case 0:
            drawPressAnyKey(LevelMap.scrollX, LevelMap.scrollY);
            break;
            
        case 1:
            drawLoading(g);
            break;
            
        case 2:
            // Menu helpers add the camera offset to their coordinates, and this translate cancels
            // it, so the menus land at the view origin wherever the camera is. The translate stays
            // on g while flushSprites renders the queue.
            g.translate(-LevelMap.scrollX, -LevelMap.scrollY);
            
            drawMenu(LevelMap.scrollX, LevelMap.scrollY, 0);
            break;
            
        case 3:
            g.translate(-LevelMap.scrollX, -LevelMap.scrollY);
            
            drawOptionsMenu(LevelMap.scrollX, LevelMap.scrollY, 2000);
            break;
            
        case 4:
            g.translate(-LevelMap.scrollX, -LevelMap.scrollY);
            
            drawSettings(LevelMap.scrollX, LevelMap.scrollY);
            break;
            
        case 5:
            g.translate(-LevelMap.scrollX, -LevelMap.scrollY);
            
            drawHelpPages(LevelMap.scrollX, LevelMap.scrollY);
            break;
            
        case 6:
            g.translate(-LevelMap.scrollX, -LevelMap.scrollY);
            
            drawCredits(LevelMap.scrollX, LevelMap.scrollY);
            break;
            
        case 7:
            // Game logic advances only here, once per paint in state 7; dialog (10) and the
            // opening curtain (14) paint the scene without updating it.
            session.update();
            
            session.paint(g, true);
            break;
            
        case 8:
            g.translate(-LevelMap.scrollX, -LevelMap.scrollY);
            
            drawLevelMenu(LevelMap.scrollX, LevelMap.scrollY, 2000);
            break;
            
        case 9:
            g.setColor(0xFFFFFF);
            
            g.drawString("Пауза", 120, 160, Graphics.HCENTER | Graphics.TOP);
            break;
            
        case 10:
            session.paint(g, true);
            
            drawTypewriterText(LevelMap.scrollX, LevelMap.scrollY);
            break;
            
        case 14:
            session.paint(g, false);

            openCurtain();
            break;
            
        case 15:
            closeCurtain();
            break;
            
        case 16:
            drawGame(g);
            break;
            
        case 18:
            drawBackground(0);
            
            drawGameOver();
            break;
            
        case 19:
            drawSoundPrompt();
            break;
            
        case 20:
            TouchTitleScreen.drawScreen(g, false);
            break;
            
        case 21:
            TouchTitleScreen.drawScreen(g, true);
            break;
            
        case 50:
            g.translate(-LevelMap.scrollX, -LevelMap.scrollY);
            
            drawBackground(0);
            
            Renderer.drawText((byte) 4, "Игра приостановлена", LevelMap.scrollX + 120, LevelMap.scrollY + 160 - 10, Graphics.TOP | Graphics.HCENTER, 0xFFFFFF, 1);
            Renderer.drawText((byte) 4, "Жми что-нибудь", LevelMap.scrollX + 120, LevelMap.scrollY + 160 + 20, Graphics.TOP | Graphics.HCENTER, 0xFFFFFF, 1);
            break;
            
        default:
            break;
        }
        
        // Runs after every state, including the ones that queue nothing.
        flushSprites(g);
    }
    
    /**
     * Used by state 16. For stages 0 to 4 the player is taken out of control and held in player
     * state 21; once stateTime passes 25, stage 4 goes through enterStage(7), lower stages return
     * to play, and the player is set to state 9.
     */
    private void drawGame(Graphics g) {
        switch (this.session.stage) {
        case 0:
        case 1:
        case 2:
        case 3:
        case 4:
            this.session.player.controllable = false;
            // Setting the state only when it differs keeps setState from being called again on
            // each frame.
            if (this.session.player.state != 21) {
                this.session.player.setState((byte) 21);
            }
            if (this.session.player.stateTime > 25) {
                if (this.session.stage == 4) {
                    this.session.enterStage(7);
                } 
                else {
                    setState((byte) 7);
                }
                Player.paused = false;
                this.session.player.setState((byte) 9);
            }
            break;
            
        default:
            break;
        }
        // Runs for every stage in state 16, while the camera is pinned to x = 0 and keeps its
        // current y.
        this.session.player.update();
        LevelMap.setCamera(0, LevelMap.scrollY);
        this.session.paint(g, true);
    }
    
    /**
     * Menu shown after a death (state 8), with three entries wrapping as in keyPressed state 8: 0
     * reloads through state 1, 1 returns to the main menu, and 2 quits.
     */
    private static void drawLevelMenu(int x, int y, int z) {
        Renderer.drawRect((byte) 1, x, y, 240, 320, true, Graphics.TOP | Graphics.LEFT, 0, z);
        
        x += 120;
        y += 160;
        
        Renderer.drawSprite(65, x, y, Graphics.HCENTER | Graphics.VCENTER, (byte) 0, z);
        
        byte[] menuItems = {1, 5, 6};
        
        for (int i = 0; i < menuItems.length; i++) {
            if (selection == i) {
                Renderer.drawSprite(64, x, y - 40 + 20 * i, 0, 17 * menuItems[i], 75, 17, Graphics.TOP | Graphics.HCENTER, (byte) 0, z);
            } 
            else {
                Renderer.drawSprite(63, x, y - 40 + 20 * i + 2, 0, 13 * menuItems[i], 60, 13, Graphics.TOP | Graphics.HCENTER, (byte) 0, z);
            }
        }
    }
    
    private void drawLoading(Graphics g) {
        // the session is prepared in steps while the bar fills up
        switch (GameView.selection) {
        // Each preparation step runs on its own frame (4, 8 and 12), so the bar is redrawn between
        // steps.
        case 4:
            this.session.setState((byte) 0);
            break;
            
        case 8:
            this.session.setState((byte) 1);
            break;
            
        case 12:
            this.session.setState((byte) 2);
            break;
            
        // Returning skips both the bar and the increment; state 14 then starts with selection at 0
        // from setState.
        case 17:
            setState((byte) 14);
            
            SoundManager.play(1);
            return;
            
        default:
            break;
        }
        
        g.translate(-LevelMap.scrollX, -LevelMap.scrollY);
        
        drawBackground(0);
        
        // Centres a 102 px bar horizontally (120 - 51) and places it 30 px above the bottom edge.
        int barX = LevelMap.scrollX + 120 - 51;
        int barY = LevelMap.scrollY + 320 - 30;
        
        Renderer.drawRect((byte) 1, barX, barY, 102, 11, true, Graphics.TOP | Graphics.LEFT, 0xFFFFFF, 0);
        Renderer.drawRect((byte) 1, barX + 1, barY + 1, 99, 8, false, Graphics.TOP | Graphics.LEFT, 0, 0);
        // The fill width is 6 * selection: 0 px on frame 0 and 96 px on frame 16, inside the 99 px
        // interior.
        Renderer.drawSprite(17, barX + 3, barY + 3, 0, 0, 6 * selection, 5, Graphics.TOP | Graphics.LEFT, (byte) 0, 0);
        
        ++selection;
    }
    
    /**
     * State 10 draws whatever dialogText holds, so this chooses the entry and rewinds pageStart
     * and shownLength before that state is painted.
     */
    public static void loadText() {
        dialogText = dialogs[storyIndex][pageIndex];
        pageStart = 0;
        shownLength = 0;
    }
    
    /**
     * Reveals one character per frame up to a screen of 16 characters (two lines of 8). A key
     * press either finishes the screen, starts the next screen, moves to the next entry, or starts
     * play after the last entry.
     */
    private void drawTypewriterText(int x, int y) {
        int lineHeight = 20;
        int textX = x + 20;
        int textY = y + 320 - 50;
        int charsPerLine = 8;
        
        if (advanceText) {
            advanceText = false;
            int textLength = dialogText.length();
            
            // All text revealed. For a 40-character entry, 0 to 16 are typed, a press sets
            // pageStart to 16, typing reaches 32, another press moves to 32, typing stops at 40,
            // and the next press lands here.
            if (shownLength >= textLength) {
                if (pageIndex >= dialogs[storyIndex].length - 1) {
                    startPlay();
                    return;
                }
                
                ++pageIndex;
                loadText();
            } 
            else if (shownLength < pageStart + charsPerLine * 2) {
                // show the rest of the current page at once
                shownLength = Math.min(pageStart + charsPerLine * 2, textLength);
            } 
            else {
                // The screen is full and text remains, so the next screen starts where this one
                // ended.
                pageStart = shownLength;
            }
        }
        
        drawBlinkingIcon(x, y + 320, 30000);
        
        int startIndex = pageStart;
        int lineCount = 0;
        int endIndex;
        
        // The do-while draws at least one line, which is empty right after paging when shownLength
        // equals pageStart. Because shownLength never passes pageStart + 16, at most two lines of
        // 8 are drawn, 20 px apart.
        do {
            endIndex = Math.min(startIndex + charsPerLine, shownLength);
            Renderer.drawText((byte) 4, dialogText.substring(startIndex, endIndex), textX, textY + lineHeight * lineCount, Graphics.TOP | Graphics.LEFT, 0xFFFFFF, 30000);
            startIndex = endIndex;
            lineCount++;
        } while (endIndex < shownLength);
        
        // The increment comes after drawing, so a newly revealed character first appears on the
        // next frame.
        if (shownLength < Math.min(pageStart + charsPerLine * 2, dialogText.length())) {
            shownLength++;
        }
    }
    
    private void drawBlinkingIcon(int x, int y, int z) {
        Renderer.drawSprite(67, x, y, Graphics.BOTTOM | Graphics.LEFT, (byte) 0, z);
        // A 12x13 cut whose source x switches between 0 and 12 every two frames.
        Renderer.drawSprite(68, x + 219, y - 9, 12 * (GameMIDlet.frameCounter % 4 / 2), 0, 12, 13, Graphics.BOTTOM | Graphics.LEFT, (byte) 0, z);
    }

    private static void startPlay() {
        setState((byte) 7);
    }

    /**
     * Two black bars grow 5 px per frame from both sides; at frame 24 each is 120 px and they meet
     * in the middle. Frame 25 decides: no health goes to state 8, stage 7 to state 18, any other
     * stage is advanced, saved and loaded through state 1.
     */
    private void closeCurtain() {
        // The bars below use absolute coordinates with no camera offset, so the camera is reset to
        // the origin first.
        LevelMap.setCamera(0, 0);
        
        if (selection < 25) {
            // Left bar from x = 0 with width selection * 5; the right bar mirrors it from 240 -
            // width. On frame 10 each is 50 px.
            Renderer.drawRect((byte) 1, 0, 0, selection * 5, 320, true, Graphics.TOP | Graphics.LEFT, 0, 2000);
            Renderer.drawRect((byte) 1, 240 - selection * 5, 0, selection * 5, 320, true, Graphics.TOP | Graphics.LEFT, 0, 2000);
        } 
        else {
            if (this.session.player.health <= 0) {
                setState((byte) 8);
                return;
            }
            if (this.session.stage == 7) {
                setState((byte) 18);
            } 
            else {
                // The stage is advanced before saving, so the saved game resumes at the next
                // stage.
                this.session.stage++;
                this.session.saveGame();
                setState((byte) 1);
                // Set to -1 because of the ++selection below, which brings loading in state 1 to
                // frame 0.
                selection = -1;
            }
        }
        
        ++selection;
    }

    /**
     * Reverse of closeCurtain, drawn at the camera position: each bar is 120 - (selection - 1) * 5
     * wide. That is 125 on frame 0, overlapping the centre by 5 px, and 5 on frame 24. From frame
     * 25, stage 0 goes through enterStage(0) and any other stage returns to play.
     */
    private void openCurtain() {
        if (selection < 25) {
            Renderer.drawRect((byte) 1, LevelMap.scrollX, LevelMap.scrollY, 120 - (selection - 1) * 5, 320, true, Graphics.TOP | Graphics.LEFT, 0, 2000);
            Renderer.drawRect((byte) 1, LevelMap.scrollX + 120 + (selection - 1) * 5, LevelMap.scrollY, 120 - (selection - 1) * 5, 320, true, Graphics.TOP | Graphics.LEFT, 0, 2000);
        } 
        else {
            if (this.session.stage == 0) {
                this.session.enterStage(0);
            } 
            else {
                setState((byte) 7);
            }
        }
        
        ++selection;
    }
    
    private void drawCredits(int x, int y) {
        drawFrame(x, y, 1);
        
        Renderer.drawText((byte) 4, " ", x + 120, y + 20, Graphics.TOP | Graphics.HCENTER, 0xFFFFFF, 1);
        
        for (int i = 0; i < credits.length; i++) {
            Renderer.drawText((byte) 4, credits[i], x + 120, y + 50 + i * 30, Graphics.TOP | Graphics.HCENTER, 0xFFFFFF, 1);
        }
        
        // x + 240 with BOTTOM | RIGHT puts the label in the lower right corner.
        Renderer.drawText((byte) 4, "Назад", x + 480 / 2, y + 320, Graphics.BOTTOM | Graphics.RIGHT, 0xFFFFFF, 3000);
    }
    
    /**
     * Fills the view and places sprite 66 at each corner, anchored to that corner; the byte
     * argument runs from 0 to 3 across the four corners.
     */
    private static void drawFrame(int x, int y, int z) {
        Renderer.drawRect((byte) 1, x, y, 240, 320, true, Graphics.TOP | Graphics.LEFT, 0, z);
        
        Renderer.drawSprite(66, x, y, Graphics.TOP | Graphics.LEFT, (byte) 0, z);
        Renderer.drawSprite(66, x + 240, y, Graphics.TOP | Graphics.RIGHT, (byte) 1, z);
        Renderer.drawSprite(66, x, y + 320, Graphics.BOTTOM | Graphics.LEFT, (byte) 2, z);
        Renderer.drawSprite(66, x + 240, y + 320, Graphics.BOTTOM | Graphics.RIGHT, (byte) 3, z);
    }
    
    private void drawHelpPages(int x, int y) {
        drawFrame(x, y, 3000);
        
        helpPageCount = (helpLines.length - 1) / HELP_LINES_PER_PAGE + 1;
        
        // Wraps an out-of-range page into range: -1 becomes (-1 + 3) % 3 = 2, and 3 becomes 0.
        if (selection >= helpPageCount || selection < 0) {
            selection = (selection + helpPageCount) % helpPageCount;
        }
        
        int startLine = selection * HELP_LINES_PER_PAGE;
        
        Renderer.drawText((byte) 4, "Справка", x + (240 / 2 + 1), y + 30, Graphics.TOP | Graphics.HCENTER, 0xFFFFFF, 3000);
        
        // The second bound keeps the last page within the array when the line count is not a
        // multiple of seven.
        for (int i = 0; i < HELP_LINES_PER_PAGE && 
            startLine + i < helpLines.length; i++) {
            Renderer.drawText((byte) 4, helpLines[startLine + i], x + 120, y + 30 * 2 + i * 30, Graphics.TOP | Graphics.HCENTER, 0xFFFFFF, 3000);
        }
        
        // The arrows sit on either side of x + 120; the left one is hidden on the first page and
        // the right one on the last.
        if (selection != 0) {
            Renderer.drawText((byte) 4, "<<", x + 119, y + 280, Graphics.TOP | Graphics.RIGHT, 0xFFFFFF, 3000);
        }
        
        if (selection != helpPageCount - 1) {
            Renderer.drawText((byte) 4, ">>", x + 121, y + 280, Graphics.TOP | Graphics.LEFT, 0xFFFFFF, 3000);
        }
        
        Renderer.drawText((byte) 4, "Назад", x + 480 / 2, y + 320, Graphics.BOTTOM | Graphics.RIGHT, 0xFFFFFF, 3000);
    }
    
    private void drawSettings(int x, int y) {
        drawFrame(x, y, 3000);
        
        Renderer.drawText((byte) 4, "Настройки", x + (240 / 2 + 1), y + 10, Graphics.TOP | Graphics.HCENTER, 0xFFFFFF, 3000);
        Renderer.drawText((byte) 4, "Звук", x + 110, y + 40, Graphics.TOP | Graphics.RIGHT, 0xFFFFFF, 3000);
        // The value text is red and starts just right of centre, opposite the right-aligned label.
        Renderer.drawText((byte) 4, SoundManager.enabled ? "Вкл" : "Выкл", x + 240 / 2 + 10, y + 40, Graphics.TOP | Graphics.LEFT, 0xFF0000, 3000);
        Renderer.drawText((byte) 4, "Назад", x + 480 / 2, y + 320, Graphics.BOTTOM | Graphics.RIGHT, 0xFFFFFF, 3000);
    }
    
    private void resumeMusic() {
        // Playback restarts only when currentTrack holds a track other than -1.
        if (SoundManager.currentTrack != -1) {
            SoundManager.play(SoundManager.currentTrack);
        }
    }
    
    /**
     * The key is recorded in keyCode and keyMask before dispatch, so isKeyDown already sees it
     * while the state handlers run.
     */
    public final void keyPressed(int key) {
        keyCode = key;
        pressKey(keyCode);
        
        switch (state) {
        case -3:
            Renderer.releaseImage(20);
            setState((byte) -1);
            return;
            
        case -1:
            Renderer.releaseImage(60);
            SoundManager.play(0);
            setState((byte) 0);
            return;
            
        case 0:
            setState((byte) 2);
            SoundManager.play(0);
            return;
            
        case 2:
            // -1 shares a case with KEY_NUM2 and -2 with KEY_NUM8, so either key moves the cursor;
            // -6, -5 and KEY_NUM5 select.
            switch (key) {
            case -1:
            case Canvas.KEY_NUM2:
                // Moving back from the first of the seven entries wraps to the last (6); moving
                // forward from 6 wraps to 0.
                if (selection <= 0) {
                    selection = 6;
                    break;
                }
                selection--;
                
                break;
                
            case -2:
            case Canvas.KEY_NUM8:
                if (selection >= 6) {
                    selection = 0;
                    break;
                }
                selection++;
                
                break;
                
            case -6:
            case -5:
            case Canvas.KEY_NUM5:
                
                switch (selection) {
                case 0:
                    Renderer.releaseImage(19);
                    this.session.stage = 0;
                    setState((byte) 1);
                    break;
                    
                case 1:
                    Renderer.releaseImage(19);
                    this.session.loadGame();
                    setState((byte) 1);
                    break;
                    
                case 2:
                    setState((byte) 5);
                    break;
                    
                case 3:
                    // The game quits only when openLink returns true; otherwise the menu stays.
                    if (TouchTitleScreen.openLink()) {
                        GameMIDlet.quit();
                    }
                    break;
                    
                case 4:
                    setState((byte) 4);
                    break;
                    
                case 5:
                    setState((byte) 6);
                    break;
                    
                case 6:
                    // Assigned directly rather than through setState, so selection and lastState
                    // keep their values.
                    state = 20;
                    break;
                    
                default:
                    break;
                }
                
                break;
                
            default:
                break;
            }
            
            break;
            
        case 3:
            
            switch (key) {
            case -1:
            case Canvas.KEY_NUM2:
                // Four entries, wrapping between 0 and 3.
                if (selection <= 0) {
                    selection = 3;
                    break;
                }
                
                selection--;
                break;
                
            case -2:
            case Canvas.KEY_NUM8:
                if (selection >= 3) {
                    selection = 0;
                    break;
                }
                selection++;
                
                break;
                
            case -6:
            case -5:
            case Canvas.KEY_NUM5:
                switch (selection) {
                case 0:
                    setState((byte) 7);
                    break;
                    
                case 1:
                    setState((byte) 5);
                    break;
                    
                case 2:
                    setState((byte) 4);
                    break;
                    
                // Going back to the main menu also clears Renderer, resets the camera and restarts
                // track 0.
                case 3:
                    setState((byte) 2);
                    Renderer.clear();
                    LevelMap.setCamera(0, 0);
                    SoundManager.play(0);
                    break;
                    
                default:
                    break;
                }
                
                break;
                
            default:
                break;
            }
            
            break;
            
        case 4:
            switch (keyCode) {
            case -6:
            case -5:
            case Canvas.KEY_NUM5:
                // Turning sound on restarts track 0 if settings were opened from the main menu
                // (lastState 2) and track 1 otherwise.
                SoundManager.enabled = !SoundManager.enabled;
                if (SoundManager.enabled) {
                    if (lastState == 2) {
                        SoundManager.play(0);
                    } 
                    else {
                        SoundManager.play(1);
                    }
                } 
                else {
                    SoundManager.stop();
                }
                
                break;
                
            case -7:
                setState(lastState);
                
                break;
                
            default:
                break;
            }
            
            break;
            
        case 5:
            
            // Page turns are clamped rather than wrapped: the last page ignores the next-page keys
            // and page 0 ignores the previous-page keys.
            if (key == -4 || key == Canvas.KEY_NUM6) {
                if (selection < helpPageCount - 1) {
                    selection++;
                }
                break;
            }
            if (key == -3 || key == Canvas.KEY_NUM4) {
                if (selection > 0) {
                    selection--;
                }
                break;
            }
            
            if (key == -7 || key == -6 || key == -5) {
                selection = 0;
                setState(lastState);
            }
            
            break;
            
        case 6:
            switch (key) {
            case -7:
            case -6:
            case -5:
                setState(lastState);
                break;
                
            default:
                break;
            }
            break;
            
        case 7:
            // Every key goes to the player first, including the two that then open pause or the
            // menu.
            this.session.movePlayer(key);
            
            switch (key) {
            case -7:
                setState((byte) 9);
                break;
                
            case -6:
                setState((byte) 3);
                break;
                
            default:
                break;
            }
            
            break;
            
        case 8:
            
            switch (key) {
            case -1:
            case Canvas.KEY_NUM2:
                // Three entries: moving back from 0 wraps to 2, and moving forward from 2 wraps to
                // 0.
                if (selection - 1 <= -1) {
                    selection = 2;
                } 
                else {
                    selection--;
                }
                break;
                
            case -2:
            case Canvas.KEY_NUM8:
                if (selection + 1 >= 3) {
                    selection = 0;
                } 
                else {
                    selection++;
                }
                break;
                
            case -6:
            case -5:
            case Canvas.KEY_NUM5:
                switch (selection) {
                case 0:
                    setState((byte) 1);
                    break;
                    
                case 1:
                    setState((byte) 2);
                    SoundManager.play(0);
                    break;
                    
                case 2:
                    GameMIDlet.quit();
                    break;
                    
                default:
                    break;
                }
                break;
                
            default:
                break;
            }
            
            break;
            
        case 9:
            switch (key) {
            case -7:
                // setState already stopped the sound when pause was entered, so the music is
                // restarted here.
                setState((byte) 7);
                SoundManager.play(1);
                break;
                
            default:
                break;
            }
            
            break;
            
        case 10:
            // Only -5 and KEY_NUM5 advance the dialog; drawTypewriterText does the work on the
            // next paint.
            if (key == -5 || key == Canvas.KEY_NUM5) {
                advanceText = true;
            }
            break;
            
        case 19:
            switch (keyCode) {
            case -6:
            case -5:
            case Canvas.KEY_NUM5:
                // Either answer starts the boot logos at state -3; only the sound flag differs.
                SoundManager.enabled = true;
                setState((byte) -3);
                return;
                
            case -7:
                SoundManager.enabled = false;
                setState((byte) -3);
                break;
                
            default:
                break;
            }
            
            break;
            
        case 20:
            if (key == -6) setState((byte) 2);
            if (key == -7) {
                try {
                    // If createImage throws, the exception is ignored and logo keeps its previous
                    // value, but the screen still changes to 21.
                    TouchTitleScreen.logo = Image.createImage("/logo/last.png");
                } 
                catch (Exception e) {
                }
                
                state = 21;
                return;
            }
            break;
            
        case 21:
            if (key == -6) {
                if (TouchTitleScreen.openLink()) {
                    GameMIDlet.quit();
                }
            }
            if (key == -7) GameMIDlet.quit();
            break;
            
        case 50:
            // Returns straight to the saved state without setState, so selection keeps its value
            // and timed screens continue where they stopped.
            resumeMusic();
            state = savedState;
            interrupted = false;
            return;
            
        default:
            break;
        }
        
    }
    
    public final void keyReleased(int key) {
        releaseKey(key);
        
        // Releasing a key stops the player only during play.
        if (state == 7) {
            session.stopPlayer();
        }
    }
    
    private void flushSprites(Graphics g) {
        sortSprites();
        
        // Renderer.order holds command indices in depth order after the sort.
        for (int i = 0; i < Renderer.count; i++) {
            Renderer.render(g, Renderer.order[i]);
        }
        
        // Resetting the count empties the queue so the next frame starts fresh.
        Renderer.count = 0;
    }
    
    // insertion sort of the queued draw commands by depth
    private static void sortSprites() {
        // Comparisons are strict, so commands with equal depths keep their queue order. For
        // example, with depths 5 then 1, order [0, 1] becomes [1, 0].
        for (int i = 1; i < Renderer.count; i++) {
            if (Renderer.depths[Renderer.order[i]] < Renderer.depths[Renderer.order[i - 1]]) {
                int spriteIndex = Renderer.order[i];
                int j = i - 1;
                
                // The first shift is unconditional because the enclosing if has already found slot
                // i out of order.
                do {
                    Renderer.order[j + 1] = Renderer.order[j];
                } 
                while (--j >= 0 && Renderer.depths[spriteIndex] < Renderer.depths[Renderer.order[j]]);
                
                Renderer.order[j + 1] = spriteIndex;
            }
        }
    }
    
    public final void showNotify() {
        keyCode = 0;
        
        // Sound stays off here; keyPressed state 50 resumes it on the next key press.
        SoundManager.stop();
    }
    
    public final void hideNotify() {
        keyCode = 0;
        
        SoundManager.stop();
        
        // remember the state only on the first interruption
        if (!interrupted) {
            // Without this guard a second hide would overwrite savedState with 50 and lose the
            // screen to return to.
            savedState = state;
        }
        
        interrupted = true;
        // Assigned directly, so selection is kept for when the state is restored.
        state = 50;
    }
    
    /**
     * Game-action codes -1 to -7 map to bits 1 through 64 and digits 0 to 9 to bits 128 through
     * 65536, so each key has its own bit. Any other code returns 0, so it never changes keyMask
     * and isKeyDown reports it as up.
     */
    private static int keyToMask(int key) {
        switch (key) {
        case -4:
            return 8;
        case -3:
            return 4;
        case -2:
            return 2;
        case -1:
            return 1;
        case -5:
            return 64;
        case -6:
            return 16;
        case -7:
            return 32;
        case Canvas.KEY_NUM0:
            return 128;
        case Canvas.KEY_NUM1:
            return 256;
        case Canvas.KEY_NUM2:
            return 512;
        case Canvas.KEY_NUM3:
            return 1024;
        case Canvas.KEY_NUM4:
            return 2048;
        case Canvas.KEY_NUM5:
            return 4096;
        case Canvas.KEY_NUM6:
            return 8192;
        case Canvas.KEY_NUM7:
            return 16384;
        case Canvas.KEY_NUM8:
            return 32768;
        case Canvas.KEY_NUM9:
            return 65536;
        default:
            return 0;
        }
    }
    
    public static boolean isKeyDown(int key) {
        return (keyMask & keyToMask(key)) != 0;
    }
    
    private static void pressKey(int key) { keyMask |= keyToMask(key); }
    private static void releaseKey(int key) { keyMask &= ~keyToMask(key); }
    
    private void drawSoundPrompt() {
        drawBackground(0);
        
        // Sprite 69 sits above the question text; everything is queued at depth 10, over the
        // depth-0 fill.
        Renderer.drawSprite(69, 107, 233, Graphics.TOP | Graphics.LEFT, (byte) 0, 10);
        
        int z = 10;
        
        Renderer.drawText((byte) 4, "На звук?", 120, 269, Graphics.TOP | Graphics.HCENTER, 0xFFFFFF, z);
        // The labels sit in the bottom corners; keyPressed state 19 takes -6, -5 or KEY_NUM5 as
        // yes and -7 as no.
        Renderer.drawText((byte) 4, "Да", 10, 314, Graphics.BOTTOM | Graphics.LEFT, 0xFFFFFF, z);
        Renderer.drawText((byte) 4, "Нет", 240 - 10, 314, Graphics.BOTTOM | Graphics.RIGHT, 0xFFFFFF, z);
    }
}
