/*
 * Runs one catapult level as a state machine kept in the static field state. The title screen
 * swings a power meter and the next screen swings an angle meter, and startGame turns both
 * readings into a launch velocity for the shared Projectile. In flight (state 3), update moves the
 * projectile, adds forward motion to score, follows it with cameraX, scrolls clouds and sky layers
 * by the camera step, spins a three-reel slot row and tests the projectile against the one active
 * Player out of seven. A hit leads through timed states (slot match, landed note, character
 * animation, firing flash) back to flight, or on to the missed and final-score screens. update
 * returns 4 when the quit dialog is confirmed and 16 once the final score has timed out; loadStage
 * must have loaded the sprites before update or render runs.
 */
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * state, score, bgImage, debugView, labelShift and lastLabelX are static, so every instance shares
 * them; reset writes state and score but leaves the other static fields alone.
 */
public class CatapultLevel
{
    private Main main;
    private GameScreen gameScreen;
    private Font font;
    /**
     * Every flight frame copies this into bgColor, so after the firing sequence changes it the sky
     * view falls back to this color.
     */
    public int skyColor    = 8124415;
    private RoadBackground backdrop;
    private Sprite cloudSprite;
    /**
     * Ground-view clouds: x is in 1/16 pixel units, so a camera step applied in whole pixels
     * scrolls them at a sixteenth of the camera speed; cloudFlip is passed to draw as the frame
     * and alternates with the y row each time a cloud wraps.
     */
    private int[] cloudX;
    private int[] cloudY;
    private int[] cloudFlip;
    /**
     * Seven sky-view clouds drawn only above heightThreshold, with x and y both in 1/16 pixel
     * units; drawLayers shifts both right by 4.
     */
    private int[] layerX;
    private int[] layerY;
    private int[] layerFlip;
    private Sprite iconSprite;
    /**
     * Toggled by update in state 5 each time blinkTimer passes 80 units; drawSlot and drawMatch
     * read it to flash the matching reel and the bonus text.
     */
    public boolean blinkOn;
    public int blinkTimer;
    private Sprite lightningSprite;
    public Sprite monkeySprite;
    /**
     * Set by placeOnTarget when launching from character 5 and cleared by advanceTarget; monkeyX
     * is a world x, drawn minus cameraX.
     */
    public boolean monkeyShown;
    public int monkeyX;
    public int monkeyY;
    public Sprite chocSprite;
    public boolean chocShown;
    public int chocX;
    public int chocY;
    public Sprite waveSprite;
    public boolean waveShown;
    public int waveX;
    public int waveY;
    /**
     * Starts at the threshold the meter screens test, so the first frame with a positive
     * frameDelta plays sound 9 at once; after that it plays again every 65536 units.
     */
    private int animTimer = 65536;
    /**
     * Latch for the sky view: the first render above heightThreshold sets it, so the random sound
     * there is tried once per climb, and any ground-view render clears it.
     */
    private boolean flashed = false;
    /**
     * Return value of update: cleared at the start of each call, set to 4 by confirming the quit
     * dialog and to 16 by drawScore after its timeout.
     */
    private int result;
    /**
     * World x of the left screen edge; world positions are drawn at x - cameraX.
     */
    public int cameraX;
    /**
     * cameraX before the latest updateCamera call; the difference is the step that moveClouds and
     * moveLayers scroll by.
     */
    private int lastCameraX;
    private int skyHeight;
    private int bgColor;
    private Sprite catapultSprite;
    private Sprite catapultSprite2;
    private Sprite catapultSprite3;
    /**
     * 0 on the title screen, 1 after the first OK, 2 once startGame launches; drawCatapult picks
     * its sprite from it.
     */
    private int catapultFrame;
    /**
     * Loaded in stage 0 only while null, so the image is kept across instances.
     */
    public static Image bgImage;
    private Sprite angleMeterSprite;
    private Sprite angleLightSprite;
    /**
     * Number of angle lights lit, swinging between 1 and 8; startGame reads it as the launch
     * direction.
     */
    private int angleLevel;
    private int angleDir;
    private Sprite powerMeterSprite;
    private Sprite powerLightSprite;
    /**
     * Number of power lights lit: it climbs from 3 to 15, falls back to 2, then turns again;
     * startGame scales launch speed by it.
     */
    private int powerLevel;
    private int powerDir;
    /**
     * Shared current state read by update, render and handleInput: 0 title, 1 angle meter, 2
     * launch, 3 flight, 4 final score, 5 slot match, 6 landed note, 7 character animation, 8
     * firing flash, 9 missed, 11 round end, 12 timed wait ending in 4, 13 start prompt.
     */
    public static int state;
    public Projectile projectile;
    /**
     * One Player per target kind, indexed 0 to 6; only characters[currentIndex] is collided with,
     * drawn and moved by target recycling.
     */
    public Player[] characters;
    public int currentIndex;
    private int prevTarget;
    /**
     * Last value returned by nextRandomTarget, which rerolls rather than return it twice in a row;
     * reset does not clear it, so the rule also holds from one round to the next.
     */
    private int prevRandom;
    /**
     * Target queue: advanceTarget moves afterNextIndex into nextIndex and draws a new one; the HUD
     * shows icons for currentIndex and nextIndex.
     */
    public int nextIndex;
    public int afterNextIndex;
    /**
     * World x where the current target is placed: 300 after reset, then 600 pixels beyond the
     * right screen edge for each new target.
     */
    public int targetX;
    /**
     * Set in state 7 once the character's animation has finished, which blocks a second hit on the
     * same target; advanceTarget clears it for the next one.
     */
    private boolean turnDone;
    public Sprite starburstSprite2;
    /**
     * labelX and labelY are world coordinates for the starburst label; labelOffsetX and
     * labelOffsetY are already screen coordinates, used by drawLandedNote.
     */
    public int labelX;
    public int labelY;
    public int labelOffsetX;
    public int labelOffsetY;
    public Sprite starburstSprite;
    public boolean showLabel;
    public boolean showLightning;
    /**
     * True from the OK press in state 5 until the character animation in state 7 finishes; it
     * picks the launch variant in placeOnTarget, advance and applyHit, and on completion it
     * restarts all reels.
     */
    private boolean launching;
    /**
     * How many of the three reels show the matched character, minus one; the OK press in state 5
     * uses it to pick sound 5, 6 or 7.
     */
    public int hitCount;
    /**
     * Time accumulator shared by whichever state is active, summed from frameDelta and set back to
     * 0 at transitions; the thresholds 80, 256, 768, 1280, 4096, 5376 and 8192 are in these same
     * units.
     */
    private int stateTimer;
    public int frameDelta;
    /**
     * In state 7, set after a non-launch hit so that flight resumes only after a further 1280
     * units.
     */
    public boolean waiting;
    public Random random;
    public boolean paused;
    /**
     * Step of the firing sequence in state 8 (0, 1 or 2); fire sets it to 0.
     */
    public int phase;
    /**
     * Remaining uses of fire: 5 after reset, one spent per fire, and one added by a triple symbol
     * 7 on the reels only while fewer than 3 remain.
     */
    public int shots;
    public boolean showIntro;
    public String message;
    public boolean finished;
    /**
     * Screen y of the ground line, screenHeight - 10 after reset; the monkey and bonus sprites
     * stand on it.
     */
    public int groundY;
    /**
     * Heights above this switch render to the sky view and make OK start a dive instead of firing.
     */
    public int heightThreshold;
    /**
     * Distance in sixteenths: everything that shows or compares it divides by 16 first, so a raw
     * 8000 displays as 500.
     */
    public static long score;
    public boolean redraw;
    public boolean repaint;
    /**
     * Height in screen-height fifteenths, computed by render each frame and zeroed there before
     * launch.
     */
    public int heightMeter;
    public int bestHeight;
    public boolean loaded;
    private static boolean stagesLoaded = false;
    /**
     * Counts target changes once the displayed distance passes 5000; the 26th change brings
     * character 6 and starts the count again.
     */
    public int missCount;
    /**
     * Zero-padded HUD strings rebuilt by updateHud each render.
     */
    public String heightText;
    public String scoreText;
    /**
     * Pixel offsets from the angle meter's origin to each light; row i is drawn while angleLevel
     * is above i, so the eight rows cover angleLevel up to 8.
     */
    private int[][] angleOffsets = {
        { 38, 36 },
        { 36, 29 },
        { 33, 24 },
        { 30, 19 },
        { 25, 14 },
        { 19, 10 },
        { 13, 7 },
        { 7, 5 } };
    /**
     * Set by a cheat key; drawHud then resets shots to 3 on every draw.
     */
    public static boolean debugView;
    /**
     * Distance from the projectile's x to labelOffsetX, recorded at the end of placeOnTarget.
     */
    public static int labelShift;
    public static int lastLabelX;
    /**
     * Symbol showing on each reel: 0 to 5 or 7. matchSlot compares 0 to 5 with character indices,
     * while 7 only counts toward the triple that adds a shot.
     */
    public int[] slotCharacters;
    /**
     * Reels stop from left to right: fillSlot sets entry filledSlots before incrementing it and
     * emptySlot clears the last stopped one, so stopped reels are kept as a prefix of length
     * filledSlots.
     */
    public boolean[] slotFilled;
    /**
     * Time toward the next reel stop; advanceSlots stops one reel each time it passes 4096.
     */
    public int slotTimer;
    /**
     * Pixels the spinning reels have scrolled within the current icon, from 0 to just under the
     * icon height.
     */
    public int slotProgress;
    public int filledSlots;
    /**
     * While true the bonus runner moves and is drawn, the target collision test is skipped, the
     * current character is not drawn, and advanceTarget and tryBonus return at once.
     */
    public boolean bonusActive;
    public int bonusFacing;
    /**
     * Screen coordinates, unlike the world positions of other actors: drawBonus does not subtract
     * cameraX.
     */
    public int bonusX;
    public int bonusY;
    public int bonusFrame;
    public Sprite bonusSprite;
    /**
     * 0 runs in from the left, 1 wanders for 120 updates, 2 runs out to the left and ends the
     * bonus.
     */
    public int bonusPhase;
    public int bonusTimer;
    public final int stateMenu = 0;
    public final int stateHelp = 1;
    public final int stateCredits = 2;

    /**
     * All seven Player objects must exist before reset runs, because reset picks targets and
     * writes characters[currentIndex].posX.
     */
    public CatapultLevel(Main main) {
        this.waiting = false;
        this.prevTarget = -1;
        this.prevRandom = -1;
        this.groundY = 118;
        this.heightThreshold = 20;
        score = 0L;
        this.loaded = false;
        this.main = main;
        this.gameScreen = this.main.gameScreen;
        this.characters = new Player[7];
        this.characters[0] = new Player(main, this);
        this.characters[1] = new Player(main, this);
        this.characters[2] = new Player(main, this);
        this.characters[3] = new Player(main, this);
        this.characters[4] = new Player(main, this);
        this.characters[5] = new Player(main, this);
        this.characters[6] = new Player(main, this);
        reset();
    }

    /**
     * Returns the level to its start: a new random seed, state 0 or 13, meters at their starting
     * values, score and counters cleared, the projectile reset or created, new reels and a new
     * target queue, and five shots. Sprites loaded by loadStage are kept.
     */
    public void reset() {
        this.random = new Random(System.currentTimeMillis());
        this.font = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        this.main.graphics.setFont(this.font);

        this.catapultFrame = 0;

        // With startPaused the level opens on the start prompt (state 13), which waits for OK
        // before showing the title.
        if (this.main.startPaused) {
            state = 13;
        } else {
            state = 0;
        }
        this.powerLevel = 3;
        this.powerDir = 1;
        this.angleLevel = 1;
        this.angleDir = 1;
        this.stateTimer = 0;

        score = 0L;
        this.finished = false;
        this.heightMeter = 0;
        this.showIntro = false;

        this.groundY = (main.screenHeight - 10);

        // The first reset creates the projectile; later resets reuse it, so sprites it loaded in
        // loadStage stay attached.
        if (this.projectile == null)
            this.projectile = new Projectile(this.main, this);
        else {
            this.projectile.reset();
        }
        this.cameraX = 0;
        this.lastCameraX = 0;
        this.skyHeight = 0;
        this.groundY += this.skyHeight;
        this.missCount = 0;
        initSlots();
        this.currentIndex = -1;
        this.bgColor = this.skyColor;
        // pickTargets sets currentIndex, which the next lines index characters with; the -1
        // written above is never read in between.
        pickTargets();
        // The first target starts at world x 300, a fixed distance from the catapult rather than
        // relative to the camera.
        this.targetX = 300;
        this.characters[this.currentIndex].posX = this.targetX;
        this.turnDone = false;
        this.launching = false;
        this.paused = false;
        this.showLabel = false;

        // Five shots per round; fire spends them and a slot triple can only add one back while
        // fewer than 3 remain.
        this.shots = 5;
    }

    /**
     * Restores the in-play soft keys: the left one shows the sound toggle with its current state
     * and is hidden when sound is disabled, the right one shows the pause text. Called after
     * toggling sound, after unpausing, after the start prompt and in stage 17.
     */
    private void updateSoundMenu() {
        this.main.softKey1Shown = (!Main.soundDisabled);
        this.main.softKey2Shown = true;
        this.main.softKey1Label = ("Sound " + (Main.soundOn ? "On" : "Off"));
        this.main.softKey2Label = this.main.textPause;
    }

    /**
     * Loads one part per call. Stage 4 must run before 16, because initClouds and initLayers read
     * cloudSprite. Stage 15 sets iconSprite for the HUD and slots. After stage 17 has run, any
     * later call below 16 jumps to 16.
     */
    public void loadStage(int progress) {
        // stagesLoaded is static, so this skip also applies to calls on later instances.
        if ((stagesLoaded) && (progress < 16))
            progress = 16;
        if (progress == 0) {
            if (bgImage == null) {
                bgImage = ImageLoader.loadImage("/catapult.png");
            }

            this.skyHeight = 0;
            // The backdrop is built in stage 0; render's drawBackdrop call needs it.
            this.backdrop = new RoadBackground(this.gameScreen, this.main.resources, null, null);
        }
        else if (progress == 1) {
            // Each sprite path includes Main.spriteSize, so the same stage loads whichever size
            // folder the device uses.
            this.catapultSprite = this.main.resources.loadSprite("/res/spritesize/" + Main.spriteSize + "/ingame_catapult_1.png", 1, 1, 0);

            this.starburstSprite = this.main.resources.loadSprite("/res/spritesize/" + Main.spriteSize + "/ingame_starburst1.png", 1, 1, 0);
            this.starburstSprite2 = this.main.resources.loadSprite("/res/spritesize/" + Main.spriteSize + "/ingame_starburst2.png", 1, 1, 0);
            // The projectile loads its own sprites here, after reset has created it.
            this.projectile.loadSprites();

            this.angleMeterSprite = this.main.resources.loadSprite("/res/spritesize/" + Main.spriteSize + "/ingame_anglemeter.png", 1, 1, 0);
            this.angleLightSprite = this.main.resources.loadSprite("/res/spritesize/" + Main.spriteSize + "/ingame_anglelight.png", 1, 1, 0);
            this.catapultSprite2 = this.main.resources.loadSprite("/res/spritesize/" + Main.spriteSize + "/ingame_catapult_2.png", 1, 1, 0);
            this.catapultSprite3 = this.main.resources.loadSprite("/res/spritesize/" + Main.spriteSize + "/ingame_catapult_3.png", 1, 1, 0);
        } else if (progress == 2) {
            this.powerMeterSprite = this.main.resources.loadSprite("/res/spritesize/" + Main.spriteSize + "/ingame_powermeter.png", 1, 1, 0);
            this.powerLightSprite = this.main.resources.loadSprite("/res/spritesize/" + Main.spriteSize + "/ingame_powerlight.png", 1, 1, 0);
        }
        else if (progress == 3) {
            this.starburstSprite2 = this.main.resources.loadSprite("/res/spritesize/" + Main.spriteSize + "/ingame_starburst2.png", 1, 1, 0);
            this.starburstSprite = this.main.resources.loadSprite("/res/spritesize/" + Main.spriteSize + "/ingame_starburst1.png", 1, 1, 0);
        } else if (progress == 4) {
            this.cloudSprite = this.main.resources.loadSprite("/res/spritesize/" + Main.spriteSize + "/ingame_cloud.png", 2, 1, 0);
            this.lightningSprite = this.main.resources.loadSprite("/res/spritesize/" + Main.spriteSize + "/ingame_lightning.png", 1, 1, 0);
            // Player sprites load in this stage; the collision test, character drawing and target
            // recycling in update and render need them.
            loadCharacters();

            // Four frames in one row, matching bonusFrame cycling from 0 to 3 in updateBonus.
            this.bonusSprite = this.main.resources.loadSprite("/res/spritesize/" + Main.spriteSize + "/greasedupdeafguy.png", 4, 1, 1);
        } else if (progress == 5) {
            this.main.loadGroup(1);
            this.main.loadItem(0);
            this.main.loadItem(5);
        } else if (progress == 15) {
            this.monkeySprite = this.main.resources.loadSprite("/res/spritesize/" + Main.spriteSize + "/evil_monkey.png", 1, 1, 0);
            this.chocSprite = this.main.resources.loadSprite("/res/spritesize/" + Main.spriteSize + "/ingame_choc.png", 1, 1, 0);
            this.waveSprite = this.main.resources.loadSprite("/res/spritesize/" + Main.spriteSize + "/meg_waves.png", 1, 1, 0);
            // iconSprite is taken from main, not loaded here; drawHud, drawSlots and advanceSlots
            // read its size and frames.
            this.iconSprite = this.main.iconSprite;
        }
        else if (progress == 16) {
            // Both need cloudSprite's width from stage 4 and main's screen size.
            initClouds();
            initLayers();
        }
        else if (progress == 17) {
            stagesLoaded = true;
            updateSoundMenu();
        }
    }

    public void idle()
    {
    }

    /**
     * Runs one frame: input first, then the flight step (only in unpaused state 3), then the
     * per-state timers and transitions, then rendering, and last the target recycle. Each step
     * sits in its own try block that stores the exception with a short prefix in
     * GameScreen.lastPaintError, so one failing step does not skip the rest of the frame.
     */
    public int update(int delta)
    {
        // Stored for render and the draw methods, which advance their own timers from it during
        // this call.
        this.frameDelta = delta;
        this.result = 0;

        // Input is polled before handleInput so that its key queries see this frame's keys.
        this.main.pollInput();
        try {
            handleInput();
        } catch (Exception oops) {
            GameScreen.lastPaintError = new StringBuffer().append("pz3_").append(oops).toString();
        }

        try {
            if ((!this.paused) && (state == 3)) {
                // Resets the sky color every flight frame, which ends any color change left by the
                // firing sequence.
                this.bgColor = this.skyColor;
                this.redraw = true;
                try {
                    // moveClouds runs before updateCamera, so it uses the camera step from the
                    // previous frame; moveLayers below uses this frame's step.
                    moveClouds();
                } catch (Exception oops) {
                    GameScreen.lastPaintError = new StringBuffer().append("pm1_").append(oops).toString();
                }
                try {
                    this.projectile.update();
                } catch (Exception oops) {
                    GameScreen.lastPaintError = new StringBuffer().append("pm2_").append(oops).toString();
                }
                try {
                    // Only forward motion scores: prevX 1000 and x 1012 add 12 raw, 0.75
                    // displayed; a backward step adds nothing.
                    int dx = this.projectile.x - this.projectile.prevX;
                    if (dx >= 0)
                        score += dx;
                }
                catch (Exception oops) {
                    GameScreen.lastPaintError = new StringBuffer().append("pm3_").append(oops).toString();
                }
                try {
                    updateCamera();
                } catch (Exception oops) {
                    GameScreen.lastPaintError = new StringBuffer().append("pm4_").append(oops).toString();
                }
                try {
                    updateBonus();
                } catch (Exception oops) {
                    GameScreen.lastPaintError = new StringBuffer().append("pm5_").append(oops).toString();
                }
                try {
                    moveLayers();
                } catch (Exception oops) {
                    GameScreen.lastPaintError = new StringBuffer().append("pm6_").append(oops).toString();
                }
            }
        } catch (Exception oops) {
            GameScreen.lastPaintError = new StringBuffer().append("pz4_").append(oops).toString();
        }

        try {
            if ((!this.paused) && (state == 3))
            {
                // The reels spin and stop only during unpaused flight, so they freeze through
                // every hit, note and pause state.
                advanceSlots();
            }

            if ((state == 3) && (!this.turnDone)) {
                // The projectile's bottom edge must reach the character's posY before hits is
                // asked, and no bonus run may be active.
                if ((this.projectile.y + this.projectile.getHeight() >= this.characters[this.currentIndex].posY) && (!this.bonusActive) && (this.projectile.hits(this.characters[this.currentIndex], this.cameraX, false)))
                {
                    // Centers the projectile on the character's (posX, posY) point and moves the
                    // camera with it before the next state takes over.
                    this.projectile.setX(this.characters[this.currentIndex].posX - this.projectile.getWidth() / 2);
                    this.projectile.setY(this.characters[this.currentIndex].posY - this.projectile.getHeight() / 2);
                    updateCamera();
                    this.projectile.setDiving(false);

                    // A stopped reel showing this character wins and opens the match state 5;
                    // otherwise a hit on character 1 ends the run and any other starts the landed
                    // note.
                    if (matchSlot(this.currentIndex)) {
                        state = 5;
                    } else if (this.currentIndex == 1)
                    {
                        startMissed();
                    } else {
                        state = 6;
                        placeOnTarget(false);
                        this.redraw = true;
                        this.stateTimer = 0;
                    }
                }
            } else if (state == 6) {
                // The landed note lasts 5376 units, then the character animation starts; only a
                // launch from character 3 plays sound 14 at that moment.
                if (!this.paused) {
                    this.stateTimer += this.frameDelta;
                    if (this.stateTimer > 5376) {
                        state = 7;
                        this.redraw = true;
                        this.stateTimer = 0;
                        if ((this.launching) && (this.currentIndex == 3)) {
                            this.main.playSound(14);
                        }
                    }
                }
            } else if (state == 8) {
                if (!this.paused) {
                    this.stateTimer += this.frameDelta;
                    // Phase 0 (768 units): tracks the label to the projectile and holds its pose;
                    // the phase checks below run in sequence, so each new phase starts in the same
                    // call with stateTimer at 0.
                    if (this.phase == 0) {
                        this.bgColor = 16761615;
                        this.redraw = true;

                        this.labelX = (this.projectile.x - this.starburstSprite2.width / 2 + 10);
                        this.labelY = this.projectile.y;

                        this.projectile.pose = 1;
                        if (this.stateTimer > 768) {
                            this.phase += 1;
                            this.stateTimer = 0;
                        }
                    }
                    // Phase 1 (256 units) shows the lightning and the label over a changed
                    // background.
                    if (this.phase == 1) {
                        this.showLightning = true;
                        this.showLabel = true;
                        this.bgColor = 16777215;
                        this.redraw = true;
                        if (this.stateTimer > 256) {
                            this.phase += 1;
                            this.stateTimer = 0;
                        }
                    }
                    // Phase 2 lasts 1280 units and then hands back to flight through resumeFlight,
                    // hiding the label and lightning.
                    if (this.phase == 2) {
                        this.bgColor = 16761615;
                        if (this.stateTimer > 1280) {
                            state = 3;

                            this.projectile.resumeFlight();
                            this.showLabel = false;
                            this.showLightning = false;
                        }
                    }
                }
            } else if (state == 7) {
                if (!this.paused) {
                    this.stateTimer += this.frameDelta;
                    // After a non-launch hit, flight resumes only once a further 1280 units have
                    // passed.
                    if (this.waiting) {
                        if (this.stateTimer > 1280) {
                            state = 3;
                            this.waiting = false;
                            this.stateTimer = 0;
                            this.redraw = true;
                        }
                    }
                    else if (this.stateTimer > 256) {
                        this.stateTimer = 0;
                        if (this.characters[this.currentIndex].advance(this.launching, this.currentIndex)) {
                            // Flight resumes at once only for a launch from character 0, 2 or 3;
                            // any other case waits first.
                            if (((this.currentIndex != 2) && (this.currentIndex != 3) && (this.currentIndex != 0)) || (!this.launching))
                            {
                                this.waiting = true;
                            }
                            else {
                                state = 3;
                                this.waiting = false;
                                this.stateTimer = 0;
                                this.redraw = true;
                            }
                            // Character 6 finishes without the starburst label.
                            if (this.currentIndex != 6) {
                                this.showLabel = true;
                            }
                            this.turnDone = true;
                            this.projectile.applyHit(this.currentIndex, this.launching);
                            if (this.launching) {
                                // A launch restarts all three reels, so the match that caused it
                                // cannot be used again.
                                emptySlot(); emptySlot(); emptySlot();
                            }

                            if (this.launching) {
                                // Launch sounds are 11 + index for characters 0, 1, 2 and 4 (11,
                                // 12, 13, 15); launches from 3, 5 and 6 play none here.
                                if ((this.currentIndex < 6) && (this.currentIndex != 5) && (this.currentIndex != 3))
                                    this.main.playSound(11 + this.currentIndex);
                            }
                            else {
                                this.main.playSound(4);
                            }
                            this.launching = false;
                        }
                    }
                }
            } else if (state == 5) {
                if (!this.paused) {
                    this.stateTimer += this.frameDelta;
                    this.blinkTimer += this.frameDelta;
                    // Blink toggles each time more than 80 units have gathered.
                    if (this.blinkTimer > 80) {
                        this.blinkOn = (!this.blinkOn);
                        this.blinkTimer = 0;
                    }
                    // If no OK is pressed within 8192 units, the hit goes on as if no launch had
                    // been chosen: a miss on character 1, the landed note otherwise.
                    if (this.stateTimer > 8192) {
                        this.blinkOn = false;
                        if (this.currentIndex == 1) {
                            startMissed();
                        } else {
                            state = 6;
                            placeOnTarget(false);
                            this.redraw = true;
                            this.stateTimer = 0;
                        }
                    }
                }
            }
        }
        catch (Exception oops) {
            GameScreen.lastPaintError = new StringBuffer().append("pz5_").append(oops).toString();
        }

        try
        {
            // These screens are marked for redraw every frame whether or not anything moved.
            if ((state == 0) || (state == 1) || (state == 2) || (state == 13))
                this.redraw = true;
            if (!this.paused) {
                // render runs whenever repaint is set; it is set on every unpaused frame and
                // render sets it again at its end.
                this.repaint = true;
            }
            if (this.repaint) {
                render();
            }
            // The target is recycled only once its right edge has passed the left screen edge:
            // posX 500, width 30 and cameraX 531 give -1. advanceTarget refuses while the
            // projectile is attached, bouncing or riding, or while a bonus runs, so this check
            // repeats on the next frame.
            if ((this.characters[this.currentIndex].posX + this.characters[this.currentIndex].spriteWidth - this.cameraX < 0))
            {
                advanceTarget();
                // A bonus run can only start on a frame where the target was just recycled.
                tryBonus();
            }
        }
        catch (Exception oops)
        {
            GameScreen.lastPaintError = new StringBuffer().append("pz6_").append(oops).toString();
        }
        return this.result;
    }

    /**
     * Fills the three-deep target queue; the draws differ from one to the next because
     * nextRandomTarget rerolls its previous result.
     */
    public void pickTargets()
    {
        this.currentIndex = nextRandomTarget();
        this.nextIndex = nextRandomTarget();
        this.afterNextIndex = nextRandomTarget();
        this.characters[this.currentIndex].updateFrame();
    }

    /**
     * Maps a roll of 0 to 10 in pairs to characters 0, 2, 3, 5 and 4, and the single roll 10 to
     * character 1, so character 1 comes up half as often as each other one and character 6 never
     * does. With prevRandom 2, a roll of 3 gives 2 again and is rerolled; a following roll of 10
     * returns 1.
     */
    public int nextRandomTarget() {
        boolean found = false;
        int candidate = -1;
        do { int roll = Math.abs(this.random.nextInt()) % 11;
            if ((roll == 0) || (roll == 1)) {
                candidate = 0;
            } else if ((roll == 2) || (roll == 3)) {
                candidate = 2;
            } else if ((roll == 4) || (roll == 5)) {
                candidate = 3;
            } else if ((roll == 6) || (roll == 7)) {
                candidate = 5;
            } else if ((roll == 8) || (roll == 9)) {
                candidate = 4;
            } else if (roll == 10) {
                candidate = 1;
            }
            if (candidate != this.prevRandom) {
                found = true;
            }
        }
        while (!found);
        this.prevRandom = candidate;
        return candidate;
    }

    /**
     * Moves the target queue forward and places the new target 600 pixels past the right screen
     * edge: cameraX 4000 on a 176-pixel screen gives targetX 4776.
     */
    public void advanceTarget()
    {
        if ((this.projectile.attached) || (this.projectile.bouncing) || (this.projectile.riding) || (this.bonusActive))
            return;
        // Only distances above 5000 displayed (raw score above 80000) count toward the forced
        // character 6.
        if (score / 16L > 5000L) {
            this.missCount += 1;
        }
        this.prevTarget = this.currentIndex;
        if (this.missCount > 25) {
            // Character 6 replaces the queue head without using up nextIndex or afterNextIndex, so
            // the queued targets come after it.
            this.currentIndex = 6;
            this.missCount = 0;
        } else {
            this.currentIndex = this.nextIndex;
            this.nextIndex = this.afterNextIndex;
            this.afterNextIndex = nextRandomTarget();
        }
        // Objects tied to the previous target disappear with it.
        this.monkeyShown = false;
        this.waveShown = false;
        this.targetX = this.cameraX + this.main.screenWidth + 600;
        // The new target's frame is refreshed before it is positioned and its hit is re-enabled.
        this.characters[this.currentIndex].updateFrame();
        this.characters[this.currentIndex].posX = this.targetX;
        this.turnDone = false;
        this.showLabel = false;
    }

    /**
     * Loads each Player's sprites under the index that nextRandomTarget, placeOnTarget, the sound
     * numbers and the HUD icon mapping all use; characters[5] is loaded before characters[4],
     * which does not matter since each load is separate.
     */
    private void loadCharacters()
    {
        this.characters[0].load("brian", 1, 2, 1);
        this.characters[1].load("lois", 1, 1, 2);
        this.characters[2].load("quagmire", 0, 3, 2);
        this.characters[3].load("stewie", 0, 2, 2);
        this.characters[5].load("chris", 1, 2, 3);
        this.characters[4].load("meg", 1, 2, 1);
        this.characters[6].load("giantchicken", 1, 2, 0);
    }

    /**
     * Keeps the projectile 40 pixels from the left edge once it is launched; before launch the
     * camera does not move.
     */
    public void updateCamera() {
        if (!this.projectile.launched) {
            return;
        }
        this.lastCameraX = this.cameraX;
        this.cameraX = (this.projectile.x - 40);

        // shift the whole scene back to keep world coordinates small
        if (this.projectile.x >= 20000) {
            this.projectile.setX(this.projectile.x - 20000);
            // Only the current character moves with the projectile; cameraX and lastCameraX shift
            // by the same amount, so the step that scrolls clouds and layers stays the same.
            // Example: x 20010 becomes 10 and cameraX 19970 becomes -30.
            this.characters[this.currentIndex].posX = this.characters[this.currentIndex].posX - 20000;
            this.cameraX -= 20000;
            this.lastCameraX -= 20000;
        }
    }

    private void drawBackdrop() {
        // skyHeight is the vertical offset handed to the backdrop, the same value render uses for
        // the sky strip above it.
        this.backdrop.drawRoad(this.cameraX, this.skyHeight);
    }

    /**
     * Draws one frame into main.graphics. It first works out heightMeter and the HUD text, then
     * paints either the ground view or, above heightThreshold, the sky view with its layers and
     * drawInSky. In the ground view it then draws the ground objects, the state overlay, the HUD
     * and the monkey in that order, so later items cover earlier ones.
     */
    private void render()
    {
        Graphics g = this.main.graphics;
        g.setColor(0);

        int groundLevel = this.main.screenHeight;
        // Height is measured in fifteenths of the screen above the bottom edge: on a 128-pixel
        // screen the scale is 8, and a projectile bottom at y = -40 gives (128 + 40) / 8 = 21,
        // above the default threshold of 20.
        int altitudeScale = groundLevel / 15;
        this.heightMeter = (-(this.projectile.y + this.projectile.getHeight() - groundLevel) / altitudeScale);
        if (this.heightMeter > this.bestHeight) {
            this.bestHeight = this.heightMeter;
        }
        // updateHud runs before any drawing so both views show this frame's height and distance.
        updateHud();
        try
        {
            if (state == 8)
            {
                // During the firing sequence a launch from character 3 keeps the normal backdrop;
                // every other case covers the screen with the bgColor that update sets for each
                // phase.
                if ((this.currentIndex == 3) && (this.launching)) {
                    if (this.skyHeight > 0) {
                        g.setColor(this.skyColor);
                        g.fillRect(0, 0, this.main.screenWidth, this.skyHeight);
                    }

                    try {
                        drawBackdrop();
                    } catch (Exception oops) {
                    }
                }
                else
                {
                    g.setColor(this.bgColor);
                    g.fillRect(0, 0, this.main.screenWidth, this.main.screenHeight);
                    this.redraw = false;
                }
            }
            else if (this.heightMeter > this.heightThreshold) {
                if (!this.flashed) {
                    this.flashed = true;
                    // One chance in three of sound 9 on each climb into the sky view, guarded by
                    // the flashed latch.
                    if (Math.abs(this.random.nextInt()) % 3 == 1) {
                        this.main.playSound(9);
                    }
                }
                g.setColor(this.bgColor);
                g.fillRect(0, 0, this.main.screenWidth, this.main.screenHeight);
                // In the sky view the ground objects, the catapult and the state overlays below
                // are not drawn.
                drawLayers(g);
                drawHud(g);
                this.projectile.drawInSky(g);
            }
            else {
                this.flashed = false;
                if (this.skyHeight > 0) {
                    g.setColor(this.skyColor);
                    g.fillRect(0, 0, this.main.screenWidth, this.skyHeight);
                }
                drawBackdrop();
                drawClouds(g);
            }
        }
        catch (Exception oops) {
            GameScreen.lastPaintError = new StringBuffer().append("pk1_").append(oops).toString();
        }

        // Only the ground view draws the objects below; pause text is drawn for both views
        // afterwards.
        if (this.heightMeter <= this.heightThreshold)
        {
            try
            {
                try {
                    if ((this.showLightning) && (!this.paused)) {
                        this.lightningSprite.draw(g, this.projectile.x - this.cameraX - 23, this.projectile.y - 43, 0, 0, 0);
                    }
                }
                catch (Exception oops) {
                    GameScreen.lastPaintError = new StringBuffer().append("as1_").append(oops).toString();
                }

                try
                {
                    // The target is hidden before any target exists, during the firing sequence,
                    // while the projectile is attached and during a bonus run.
                    if ((this.currentIndex != -1) && (state != 8) && (!this.projectile.attached) && (!this.bonusActive))
                    {
                        this.characters[this.currentIndex].draw(g, this.cameraX);
                    }
                } catch (Exception oops) {
                    GameScreen.lastPaintError = new StringBuffer().append("as2_").append(oops).toString();
                }

                try { drawBonus(g); }
                catch (Exception oops) {
                    GameScreen.lastPaintError = new StringBuffer().append("as3_").append(oops).toString();
                }
            }
            catch (Exception oops) {
                GameScreen.lastPaintError = new StringBuffer().append("pk11_").append(oops).toString();
            }
            try {
                this.projectile.draw(g, this.cameraX);
            }
            catch (Exception oops) {
                GameScreen.lastPaintError = new StringBuffer().append("pk2_").append(oops).toString();
            }
            try {
                if (this.chocShown) {
                    this.chocSprite.draw(g, this.chocX - this.cameraX, this.chocY, 0, 0, 0);
                }
                if (this.waveShown) {
                    this.waveSprite.draw(g, this.waveX - this.cameraX, this.waveY, 0, 0, 0);
                }
                if ((this.showLabel) && (!this.paused)) {
                    this.starburstSprite2.draw(g, this.labelX - this.cameraX, this.labelY, 0, 0, 0);

                    // During the firing sequence the label shows the strike text at a fixed
                    // offset; otherwise message, if set, is centered on the starburst.
                    if (state == 8) {
                        this.main.drawString(this.main.textStrike, this.labelX - 20 - this.cameraX, this.labelY + 10, 0, false);
                    }
                    else if (this.message != null) {
                        this.main.drawString(this.message, this.labelX + this.starburstSprite2.width / 2 - this.main.stringWidth(this.message, 0) / 2 - this.cameraX, this.labelY + this.starburstSprite2.height / 2 - this.main.fontHeight(0) / 2, 0, false);
                    }
                }
            }
            catch (Exception oops) {
                GameScreen.lastPaintError = new StringBuffer().append("pk3_").append(oops).toString();
            }
            try {
                // The catapult scene is drawn only near the start of the course and not during the
                // firing sequence.
                if ((this.cameraX < 100) && (state != 8)) {
                    drawCatapult(g);
                }
            }
            catch (Exception oops) {
                GameScreen.lastPaintError = new StringBuffer().append("pk4_").append(oops).toString();
            }
            try {
                // State overlays; state 2 changes only here, because startGame is what moves it to
                // state 3.
                switch (state) {
                case 0:
                    drawTitle(g);
                    break;
                case 1:
                    drawAngleMeter(g);
                    break;
                case 2:
                    startGame();
                    break;
                case 3:
                    drawIntroNote();
                    break;
                case 4:
                    drawScore();
                    break;
                case 5:
                    drawMatch();
                    break;
                case 11:
                    drawRoundEnd();
                    break;
                case 12:
                    waitAfterRoll();
                    break;
                case 6:
                    drawLandedNote();
                    break;
                case 9:
                    drawMissedNote();
                    break;
                case 13:
                    pauseGame(g);
                    break;
                }
            } catch (Exception oops) {
                GameScreen.lastPaintError = new StringBuffer().append("pk5_").append(oops).toString();
            }

            try {
                // Until launch, height and score are forced to 0 so that the HUD shows zeros.
                if (!this.projectile.launched)
                {
                    this.heightMeter = 0;
                    score = 0L;
                }
            }
            catch (Exception oops) {
                GameScreen.lastPaintError = new StringBuffer().append("pk8_").append(oops).toString();
            }

            // The HUD is drawn after the overlays, so it stays on top of the notes.
            try { drawHud(g); }
            catch (Exception oops) {
                GameScreen.lastPaintError = new StringBuffer().append("pk6_").append(oops).toString();
            }
            try {
                if (this.monkeyShown) {
                    this.monkeySprite.draw(g, this.monkeyX - this.cameraX, this.monkeyY, 0, 0, 0);
                }
            }
            catch (Exception oops) {
                GameScreen.lastPaintError = new StringBuffer().append("pk7_").append(oops).toString();
            }
        }
        try
        {
            // The pause text is drawn over both the ground and sky views.
            drawPauseText();
            if (!this.paused)
            {
                this.repaint = true;
            }
        }
        catch (Exception oops)
        {
        }
    }

    /**
     * Draws the launch scene only while raw score is below 500 (distance 31 or less). bgImage sits
     * on the bottom edge and scrolls with the camera, and catapultFrame picks one of three
     * sprites, each placed 30 pixels above the bottom. A sprite that is still null is skipped.
     */
    private void drawCatapult(Graphics g)
    {
        if (score < 500L) {
            if (bgImage != null) {
                g.drawImage(bgImage, -this.cameraX, this.main.screenHeight - bgImage.getHeight(), 0);
            }
            if (this.catapultFrame == 0) {
                if (this.catapultSprite != null) {
                    this.catapultSprite.draw(g, -this.cameraX + 11, this.main.screenHeight - this.catapultSprite.height - 30, 0, 0, 0);
                }
            }
            else if (this.catapultFrame == 1) {
                if (this.catapultSprite2 != null) {
                    this.catapultSprite2.draw(g, -this.cameraX, this.main.screenHeight - this.catapultSprite2.height - 30, 0, 0, 0);
                }
            }
            else if ((this.catapultFrame == 2) &&
                (this.catapultSprite3 != null)) {
                this.catapultSprite3.draw(g, -this.cameraX + 26 + 43, this.main.screenHeight - this.catapultSprite3.height - 30, 0, 0, 0);
            }
        }
    }

    public void drawPauseText()
    {
        if (this.paused)
            this.main.drawString(this.main.textPaused, 20, this.main.screenHeight / 2 - this.main.fontHeight(0) / 2, 0, true);
    }

    /**
     * Shows the start prompt for state 13 on every frame: it marks the dialog open and shows only
     * the left soft key, labelled with the continue text; handleInput then waits for OK.
     */
    public void pauseGame(Graphics g)
    {
        Main.dialogOpen = true;
        this.main.softKey1Shown = true;
        this.main.softKey2Shown = false;
        this.main.softKey1Label = this.main.textContinue;
    }

    /**
     * Builds the zero-padded HUD strings: height to three digits and distance (score / 16) to six,
     * each ending in an apostrophe. Height 7 gives 007', and raw score 5000 gives distance 312,
     * shown as 000312'; distances of 100000 and more are shown as they are.
     */
    public void updateHud()
    {
        this.heightText = (this.heightMeter + "'");
        this.scoreText = (score / 16L + "'");
        String newHeight = "";
        String newScore = "";
        if (this.heightMeter == 0) {
            newHeight = "000'";
        } else if (this.heightMeter < 10) {
            newHeight = new StringBuffer().append("00").append(this.heightText).toString();
        } else if (this.heightMeter < 100) {
            newHeight = new StringBuffer().append("0").append(this.heightText).toString();
        } else if (this.heightMeter < 1000) {
            newHeight = this.heightText;
        }

        if (score / 16L == 0L) {
            newScore = "000000'";
        } else if ((score / 16L > 0L) && (score / 16L < 10L)) {
            newScore = new StringBuffer().append("00000").append(this.scoreText).toString();
        } else if ((score / 16L >= 10L) && (score / 16L < 100L)) {
            newScore = new StringBuffer().append("0000").append(this.scoreText).toString();
        } else if ((score / 16L >= 100L) && (score / 16L < 1000L)) {
            newScore = new StringBuffer().append("000").append(this.scoreText).toString();
        } else if ((score / 16L >= 1000L) && (score / 16L < 10000L)) {
            newScore = new StringBuffer().append("00").append(this.scoreText).toString();
        } else if ((score / 16L >= 10000L) && (score / 16L < 100000L)) {
            newScore = new StringBuffer().append("0").append(this.scoreText).toString();
        } else if (score / 16L >= 100000L) {
            newScore = this.scoreText;
        } else {
            newScore = this.scoreText;
        }

        this.heightText = newHeight;
        this.scoreText = newScore;
    }

    /**
     * Draws the top line of height and distance. Except in state 4 or while the projectile hides
     * the HUD, it also draws the shot counter, the slot reels and the icons for the current and
     * next target. Nothing is drawn on the title, angle and start-prompt screens.
     */
    public void drawHud(Graphics g)
    {
        if ((state == 0) || (state == 1) || (state == 13))
        {
            return;
        }
        g.setColor(16711680);
        this.main.drawString(this.main.textHeight, 2, 2, 5, false);
        // The score label starts where the widest value still fits, by measuring "000000'", so the
        // label does not shift as the digits change.
        int scoreXPos = this.main.screenWidth - 2 - this.main.stringWidth(this.main.textScore, 5) - this.main.stringWidth("000000'", 6);

        this.main.drawString(this.main.textScore, scoreXPos, 2, 5, false);
        this.main.drawString(this.heightText, this.main.stringWidth(this.main.textHeight, 5) + 2, 2, 6, false);
        this.main.drawString(this.scoreText, this.main.stringWidth(this.main.textScore, 5) + scoreXPos, 2, 6, false);
        if ((state == 4) || (this.projectile.hudHidden)) {
            return;
        }

        if (debugView) {
            this.shots = 3;
        }
        int y = 15;
        int amount = 7;
        int offset = 0;
        // Icon frame 4 shows while the same checks fire makes pass (height from 6 up to the
        // threshold, no dive, projectile inside the screen and not above it); otherwise frame 7.
        if ((this.heightMeter <= this.heightThreshold) && (this.heightMeter >= 6) && (!this.projectile.diving) && (this.projectile.x - this.cameraX >= 0) && (this.projectile.x + this.projectile.getWidth() - this.cameraX <= this.main.screenWidth) && (this.projectile.y >= 0))
        {
            amount = 4;
        }
        int bottomOffset = -13;
        // With no shots left the icon stays on frame 7 even where firing would otherwise be
        // allowed.
        if (this.shots == 0) {
            amount = 7;
        }
        // Each HUD step that fails adds its prefix to lastRunError, which is cleared here so that
        // it only lists failures from this draw.
        GameScreen.lastRunError = "";
        try {
            this.iconSprite.drawClipped(g, offset * (this.iconSprite.width - 3) - 2, y, amount, 0, -1, -1, 0, true, false);

            this.main.drawString(new StringBuffer().append("x").append(this.shots).toString(), offset * (this.iconSprite.width - 3) - 2 + this.iconSprite.width - 1, 19, 6, false);
        }
        catch (Exception oops)
        {
            GameScreen.lastRunError = new StringBuffer().append(GameScreen.lastRunError).append("p2_").toString();
            GameScreen.lastPaintError = new StringBuffer().append("p2_").append(oops).toString();
        }
        try {
            drawSlots(g, 1, 2 + this.main.fontHeight(5) + 1);
        }
        catch (Exception oops)
        {
            GameScreen.lastRunError = new StringBuffer().append(GameScreen.lastRunError).append("p3_").toString();
            GameScreen.lastPaintError = new StringBuffer().append("p3_").append(oops).toString();
        }
        // Character indices map to icon frames 0, 1, 2, 3, 5, 6 and 8: index 4 uses frame 5, 5
        // uses 6 and 6 uses 8.
        int index = this.currentIndex;
        if (index == 4)
            index = 5;
        else if (index == 5) {
            index = 6;
        } else if (index == 6) {
            index = 8;
        }
        try {
            if (index != -1)
                this.iconSprite.drawClipped(g, 1, this.main.screenHeight - this.iconSprite.height + bottomOffset, index, 0, -1, -1, 0, true, false);
        }
        catch (Exception oops) {
            GameScreen.lastRunError = new StringBuffer().append(GameScreen.lastRunError).append("p4_").toString();
            GameScreen.lastPaintError = new StringBuffer().append("p4_").append(oops).toString();
        }
        index = this.nextIndex;
        if (index == 4)
            index = 5;
        else if (index == 5) {
            index = 6;
        } else if (index == 6) {
            index = 8;
        }
        try {
            if (index != -1)
                this.iconSprite.drawClipped(g, 1 + this.iconSprite.width + 1, this.main.screenHeight - this.iconSprite.height + bottomOffset, index, 0, -1, -1, 0, true, false);
        }
        catch (Exception oops) {
            GameScreen.lastRunError = new StringBuffer().append(GameScreen.lastRunError).append("p5_").toString();
            GameScreen.lastPaintError = new StringBuffer().append("p5_").append(oops).toString();
        }
        g.setColor(15921659);
        // Centers the label over the two icons: icon width 20 and text width 18 give (2 + 40) / 2
        // - 9 = 12.
        int messageX = (2 + this.iconSprite.width * 2) / 2 - this.main.stringWidth(this.main.textNext, 5) / 2;

        g.fillRect(messageX - 1, this.main.screenHeight - this.iconSprite.height - 1 - this.main.fontHeight(5) - 1 + bottomOffset, this.main.stringWidth(this.main.textNext, 5) + 2, this.main.fontHeight(5) + 2);

        this.main.drawString(this.main.textNext, messageX, this.main.screenHeight - this.iconSprite.height - 1 - this.main.fontHeight(5) + bottomOffset, 5, false);
    }

    /**
     * Title screen: draws the power meter with powerLevel lights 5 pixels apart and, while not
     * paused, moves the level one step every 80 units, turning at the ends.
     */
    private void drawTitle(Graphics g)
    {
        int powerMeterX = this.main.screenWidth / 2 - this.powerMeterSprite.width / 2;
        int powerMeterY = this.powerMeterSprite.height - 10;

        this.powerMeterSprite.draw(g, powerMeterX, powerMeterY, 0, 0, 0);
        for (int i = 0; i < this.powerLevel; i++) {
            this.powerLightSprite.draw(g, powerMeterX + 7 + i * 5, powerMeterY + 12, 0, 0, 0);
        }
        if (!this.paused) {
            this.stateTimer += this.frameDelta;
            this.animTimer += this.frameDelta;

            // Repeats sound 9 on a long cycle; animTimer is shared with the angle screen, so the
            // cycle continues across the two screens.
            if (this.animTimer > 65536) {
                this.animTimer = 0;
                this.main.playSound(9);
            }
            if (this.stateTimer > 80) {
                this.stateTimer = 0;
                this.powerLevel += this.powerDir;
                // The test turns at 15 and below 3, so the sequence runs 3, 4, ..., 15, 14, ...,
                // 2, 3, and powerLevel stays between 2 and 15.
                if ((this.powerLevel >= 15) || (this.powerLevel < 3))
                    this.powerDir = (-this.powerDir);
            }
        }
    }

    /**
     * Angle screen: draws angleLevel lights at the positions in angleOffsets and moves the level
     * one step every 80 units while not paused.
     */
    private void drawAngleMeter(Graphics g)
    {
        int powerMeterX = this.main.screenWidth / 2 - this.angleMeterSprite.width / 2;
        int powerMeterY = 30;
        this.angleMeterSprite.draw(g, powerMeterX, powerMeterY, 0, 0, 0);
        for (int i = 0; i < this.angleLevel; i++) {
            int px = this.angleOffsets[i][0];
            int py = this.angleOffsets[i][1];
            this.angleLightSprite.draw(g, powerMeterX + px, powerMeterY + py, 0, 0, 0);
        }
        if (!this.paused) {
            this.stateTimer += this.frameDelta;
            this.animTimer += this.frameDelta;

            if (this.animTimer > 65536) {
                this.animTimer = 0;
                this.main.playSound(9);
            }
            if (this.stateTimer > 80) {
                this.stateTimer = 0;
                this.angleLevel += this.angleDir;
                // Turns at 8 and at 1, so the level runs 1 to 8 and back, never leaving the range
                // angleOffsets covers.
                if ((this.angleLevel >= 8) || (this.angleLevel <= 1))
                    this.angleDir = (-this.angleDir);
            }
        }
    }

    /**
     * Handles keys in priority order: the sound toggle, the pause menu and its quit dialog, the
     * pause key, then the keys of the current state. Only the first branch that matches acts in a
     * given frame.
     */
    private void handleInput() {
        if ((GameScreen.isSoftKeyLeftDown()) && (!this.paused) && (state != 13))
        {
            // With sound disabled the left soft key is ignored, and no other key is handled in
            // this frame.
            if (Main.soundDisabled) {
                return;
            }

            Main.soundOn = (!Main.soundOn);

            updateSoundMenu();
            Main.soundManager.refresh();
        }
        else if (this.paused) {
            if (Main.dialogOpen) {
                // OK in the open quit dialog makes update return 4.
                if (GameScreen.isOkKeyDown()) {
                    this.result = 4;

                    Main.dialogOpen = false;
                }
                else if (GameScreen.isSoftKeyRightDown())
                {
                    Main.dialogOpen = false;
                    this.main.softKey1Shown = true;
                    this.main.softKey2Shown = true;

                    this.main.softKey1Label = this.main.textQuit;
                    this.main.softKey2Label = this.main.textResume;
                }
            }
            else
            {
                // Resuming restores the in-play soft keys.
                if (GameScreen.isConfirmKeyDown()) {
                    this.paused = false;
                    updateSoundMenu();
                } else if (GameScreen.isSoftKeyLeftDown())
                {
                    // The left soft key in the pause menu opens the yes/no dialog instead of
                    // quitting at once.
                    Main.dialogOpen = true;
                    this.main.softKey1Shown = true;
                    this.main.softKey2Shown = true;

                    this.main.softKey1Label = this.main.textYes;
                    this.main.softKey2Label = this.main.textNo;
                }
            }
        }
        else if ((GameScreen.isSoftKeyRightDown()) && (this.main.softKey2Shown) && (state != 13))
        {
            this.paused = true;
            this.main.softKey1Shown = true;
            this.main.softKey2Shown = true;

            this.main.softKey1Label = this.main.textQuit;
            this.main.softKey2Label = this.main.textResume;
        }
        else
        {
            switch (state)
            {
            case 0:
                // OK locks the power level and switches the catapult to its second frame.
                if (GameScreen.isOkKeyDown()) {
                    state = 1;
                    this.stateTimer = 0;
                    this.catapultFrame = 1;
                }
                break;
            case 1:
                if (GameScreen.isOkKeyDown()) {
                    // OK locks the angle; render's state 2 branch then runs startGame.
                    state = 2;
                }
                break;
            case 3:
                if (GameScreen.isOkKeyDown()) {
                    // fire needs a height of at least 6 unless forced, so OK at heights 3 to 5
                    // does nothing; above the threshold OK starts a dive.
                    if ((this.heightMeter <= this.heightThreshold) && (this.heightMeter >= 3))
                    {
                        fire(false);
                    }
                    else if (this.heightMeter > this.heightThreshold) {
                        startDive();
                    }
                }

                // Key 0 restarts the reels once all three have stopped, and sets slotTimer back to
                // 0 so the first reel gets a full interval.
                if (GameScreen.lastKey == Canvas.KEY_NUM0 && filledSlots >= 3) {
                    slotTimer = 0;
                    emptySlot(); emptySlot(); emptySlot();
                }

                if (Main.cheatsEnabled) {
                    if (GameScreen.lastKey == Canvas.KEY_NUM6) {
                        debugView = true;
                    }

                    if (GameScreen.lastKey == Canvas.KEY_NUM3) { projectile.invincible = true; }
                    // Adds 16000 raw, 1000 displayed.
                    if (GameScreen.lastKey == Canvas.KEY_NUM9) { score += 16000; }
                }
                break;
            case 5:
                if (GameScreen.isOkKeyDown()) {
                    // A launch from character 1 first shows the round-end note (state 11), whose
                    // timeout then calls placeOnTarget(true); the other characters go straight to
                    // the landed note in launch form.
                    if (this.currentIndex == 1) {
                        state = 11;
                        this.stateTimer = 0;
                    } else {
                        state = 6;
                        placeOnTarget(true);
                        this.redraw = true;
                        this.stateTimer = 0;
                    }
                    this.launching = true;

                    // One, two or three matching reels give hitCount 0, 1 or 2 and pick sound 5, 6
                    // or 7.
                    if (this.hitCount == 0)
                        this.main.playSound(5);
                    else if (this.hitCount == 1)
                        this.main.playSound(6);
                    else if (this.hitCount == 2)
                        this.main.playSound(7);
                }
                break;
            case 13:
                // Leaving the start prompt opens the title screen and tells main that play has
                // resumed.
                if (GameScreen.isOkKeyDown()) {
                    Main.dialogOpen = false;
                    updateSoundMenu();
                    state = 0;
                    this.main.startPaused = false;
                    this.main.onResume();
                }
                break;
            }
        }
    }

    public void initClouds()
    {
        // cloud x positions are kept in 1/16 pixel units
        this.cloudX = new int[3];
        this.cloudY = new int[3];
        this.cloudFlip = new int[3];
        // Clouds start at the left edge half off screen, at the center and at the right edge, on
        // rows 30, 5 and 30. On a 128-pixel screen with 40-pixel clouds this gives -320, 704 and
        // 1728 units, that is -20, 44 and 108 pixels.
        this.cloudX[0] = (-(this.cloudSprite.width / 2) * 16);
        this.cloudY[0] = 30;
        this.cloudFlip[0] = 1;

        this.cloudX[1] = ((this.main.screenWidth / 2 - this.cloudSprite.width / 2) * 16);
        this.cloudY[1] = 5;
        this.cloudFlip[1] = 0;

        this.cloudX[2] = ((this.main.screenWidth - this.cloudSprite.width / 2) * 16);
        this.cloudY[2] = 30;
        this.cloudFlip[2] = 1;
    }

    /**
     * Subtracts the whole-pixel camera step from positions kept in 1/16 units, so a 16-pixel
     * camera move shifts a cloud by 1 pixel. A cloud fully past the left edge jumps ahead by 1.5
     * screen widths (3072 units, 192 pixels, on a 128-pixel screen) and takes the other flip and
     * row.
     */
    public void moveClouds() {
        for (int i = 0; i < 3; i++) {
            this.cloudX[i] -= this.cameraX - this.lastCameraX;
            if (this.cloudFlip[i] == 0) {
                // Unary minus binds before the shift, so this is -16 * width, the cloud width in
                // 1/16 units; the other branch tests the same bound.
                if (this.cloudX[i] < -this.cloudSprite.width << 4) {
                    this.cloudFlip[i] = 1;

                    this.cloudX[i] += ((this.main.screenWidth + (this.main.screenWidth >> 1)) << 4);

                    this.cloudY[i] = 30;
                }
            }
            else
                if (this.cloudX[i] < (-this.cloudSprite.width << 4)) {
                    this.cloudFlip[i] = 0;

                    this.cloudX[i] += ((this.main.screenWidth + (this.main.screenWidth >> 1)) << 4);
                    this.cloudY[i] = 5;
                }
        }
    }

    public void drawClouds(Graphics g)
    {
        for (int i = 0; i < 3; i++)
        {
            // Dividing by 16 turns the stored 1/16 units into pixels.
            this.cloudSprite.draw(g, this.cloudX[i] / 16, this.cloudY[i], this.cloudFlip[i], 0, 0);
        }
    }

    public void initLayers()
    {
        this.layerX = new int[7];
        this.layerY = new int[7];
        this.layerFlip = new int[7];

        this.layerX[0] = (42 * 16);
        this.layerY[0] = (5 * 16);
        this.layerFlip[0] = 0;

        this.layerX[1] = (96 * 16);
        this.layerY[1] = (60 * 16);
        this.layerFlip[1] = 1;

        this.layerX[2] = (14 * 16);
        this.layerY[2] = (52 * 16);
        this.layerFlip[2] = 1;

        this.layerX[3] = (76 * 16);
        this.layerY[3] = (76 * 16);
        this.layerFlip[3] = 0;

        this.layerX[4] = (16 * 16);
        this.layerY[4] = (101 * 16);
        this.layerFlip[4] = 0;

        this.layerX[5] = (150 * 16);
        this.layerY[5] = (101 * 16);
        this.layerFlip[5] = 1;

        this.layerX[6] = (160 * 16);
        this.layerY[6] = (40 * 16);
        this.layerFlip[6] = 1;

        // positions above are laid out for a 128x128 screen
        int hPos = ((this.main.screenWidth * 100) / 128);
        int vPos = ((this.main.screenHeight * 100) / 128);

        // Scales both axes from the 128-pixel layout: a 176-pixel width gives hPos 137, so layer 0
        // moves from 672 to 672 * 137 / 100 = 920 units, about 57 pixels.
        for (int i = 0; i < 7; i++) {
            this.layerX[i] *= hPos;
            this.layerX[i] /= 100;
            this.layerY[i] *= vPos;
            this.layerY[i] /= 100;
        }
    }

    /**
     * Scrolls the sky clouds by the camera step in 1/16 units, as moveClouds does. A layer past
     * the left edge restarts at the right screen edge on the same row. Above the threshold each
     * layer also moves opposite to the projectile's vertical step at 1/16 rate, so a 16-pixel
     * climb lowers a layer 1 pixel.
     */
    public void moveLayers() {
        for (int i = 0; i < 7; i++) {
            this.layerX[i] -= this.cameraX - this.lastCameraX;
            if (this.layerFlip[i] == 0) {
                // The sky layers use cloudSprite, so its width sets their wrap bound.
                if (this.layerX[i] < -this.cloudSprite.width << 4) {
                    this.layerX[i] = (this.main.screenWidth << 4);
                }
            }
            else
                if (this.layerX[i] < (-this.cloudSprite.width << 4)) {
                    this.layerX[i] = (this.main.screenWidth << 4);
                }

            if (heightMeter > heightThreshold) {
                this.layerY[i] -= (this.projectile.y - this.projectile.prevY);
            }
        }
    }

    public void drawLayers(Graphics g)
    {
        for (int i = 0; i < 7; i++)
        {
            this.cloudSprite.draw(g, this.layerX[i] >> 4, this.layerY[i] >> 4, this.layerFlip[i], 0, 0);
        }
    }

    /**
     * Starts the firing sequence (state 8) and spends one shot. Without forceFire it needs a shot
     * left, a height of at least 6 and the projectile inside the screen and not above it. A dive
     * in progress blocks it even when forced, and a forced fire at 0 shots leaves shots at 0.
     */
    public void fire(boolean forceFire)
    {
        if ((this.shots == 0) && (!forceFire)) {
            return;
        }
        if (this.projectile.diving) {
            return;
        }
        if ((this.projectile.x - this.cameraX < 0) || (this.projectile.x + this.projectile.getWidth() - this.cameraX > this.main.screenWidth) || ((this.projectile.y < 0) && (!forceFire)))
        {
            return;
        }
        if ((this.heightMeter < 6) && (!forceFire)) {
            return;
        }
        this.shots -= 1;
        if (this.shots < 0) {
            this.shots = 0;
        }
        state = 8;
        this.redraw = true;
        this.stateTimer = 0;
        this.bgColor = 16777215;
        this.phase = 0;
        this.projectile.pose = 1;
        this.projectile.setDiving(false);
        // During a launch the firing sound is left out.
        if (!this.launching) {
            this.main.playSound(3);
        }
    }

    /**
     * Sets the dive only if one is not already running, so repeated OK presses above the threshold
     * do nothing more.
     */
    public void startDive()
    {
        if (!this.projectile.diving)
            this.projectile.setDiving(true);
    }

    /**
     * Moves the projectile onto the current character and starts the character's exit animation
     * (forLaunch) or run animation, then records where the starburst label (labelX, labelY) and
     * the landed note (labelOffsetX, labelOffsetY) go. The offsets differ per character index.
     * Index 1 is handled only for a launch, because update sends a non-launch hit on it to
     * startMissed.
     */
    public void placeOnTarget(boolean forLaunch)
    {
        int offsetX = 0;
        int offsetY = 0;

        // labelX and labelY are world coordinates, drawn minus cameraX. labelOffsetX already has
        // cameraX subtracted here, and drawLandedNote draws it as it is. The previous
        // labelOffsetX is kept in lastLabelX before it is overwritten.
        lastLabelX = this.labelOffsetX;
        switch (this.currentIndex) {
        case 0:
            if (forLaunch) {
                this.characters[this.currentIndex].startExit();
                offsetX = this.characters[this.currentIndex].posX - 38;
                offsetY = this.characters[this.currentIndex].posY - 20;
                this.projectile.setX(offsetX);
                this.projectile.setY(offsetY);
                this.projectile.pose = 0;
                updateCamera();
                this.labelX = (this.projectile.x - this.starburstSprite2.width / 4);
                this.labelY = (this.projectile.y + this.projectile.getHeight() - this.starburstSprite2.height / 2 - 10);
                this.labelOffsetX = (this.characters[this.currentIndex].posX - this.cameraX + this.characters[this.currentIndex].spriteWidth / 2 - this.starburstSprite.width / 2 - 24);

                this.labelOffsetY = (this.projectile.y - 5);
            } else {
                this.characters[this.currentIndex].startRun();
                offsetX = this.characters[this.currentIndex].posX + 5 + 11;
                offsetY = this.characters[this.currentIndex].posY - 13;
                this.projectile.setX(offsetX);
                this.projectile.setY(offsetY);
                this.projectile.pose = 0;
                updateCamera();
                this.labelX = (this.projectile.x - this.starburstSprite2.width / 4);
                this.labelY = (this.projectile.y + this.projectile.getHeight() - this.starburstSprite2.height / 2 - 10);
                this.labelOffsetX = (this.characters[this.currentIndex].posX - this.cameraX + this.characters[this.currentIndex].spriteWidth / 2 - this.starburstSprite.width / 2);

                this.labelOffsetY = (this.projectile.y - 2);
            }
            break;
        case 1:
            if (forLaunch) {
                this.characters[this.currentIndex].startExit();
                offsetX = this.characters[this.currentIndex].posX + 28;
                offsetY = this.characters[this.currentIndex].posY - 20;
                this.projectile.setX(offsetX);
                this.projectile.setY(offsetY);
                this.projectile.pose = 0;
                updateCamera();
                this.labelX = (this.projectile.x - this.starburstSprite2.width / 4);
                this.labelY = (this.projectile.y + this.projectile.getHeight() - this.starburstSprite2.height / 2 - 10);
                this.labelOffsetX = (this.characters[this.currentIndex].posX - this.cameraX + this.characters[this.currentIndex].spriteWidth / 2 - this.starburstSprite.width / 2);

                this.labelOffsetY = (this.projectile.y - 2);
            }
            break;
        case 2:
            if (forLaunch) {
                this.characters[this.currentIndex].startExit();
                offsetX = this.characters[this.currentIndex].posX;
                offsetY = this.characters[this.currentIndex].posY + 6;
                this.projectile.setX(offsetX);
                this.projectile.setY(offsetY);
                this.projectile.pose = 0;
                updateCamera();
                this.labelX = (this.projectile.x - this.starburstSprite2.width / 4);
                this.labelY = (this.projectile.y + this.projectile.getHeight() - this.starburstSprite2.height / 2 - 10);
                this.labelOffsetX = (this.characters[this.currentIndex].posX - this.cameraX + this.characters[this.currentIndex].spriteWidth / 2 - this.starburstSprite.width / 2);

                this.labelOffsetY = (this.projectile.y - 2);
            }
            else {
                this.characters[this.currentIndex].startRun();
                offsetX = this.characters[this.currentIndex].posX + 5 + 15;
                offsetY = this.characters[this.currentIndex].posY - 20;
                this.projectile.setX(offsetX);
                this.projectile.setY(offsetY);
                updateCamera();
                this.projectile.pose = 0;
                this.labelX = (this.projectile.x - this.starburstSprite2.width / 4);
                this.labelY = (this.projectile.y + this.projectile.getHeight() - this.starburstSprite2.height / 2 - 10);
                this.labelOffsetX = (this.characters[this.currentIndex].posX - this.cameraX + this.characters[this.currentIndex].spriteWidth / 2 - this.starburstSprite.width / 2 + 10);

                this.labelOffsetY = (this.projectile.y - 2);
            }
            break;
        case 3:
            if (forLaunch) {
                this.characters[this.currentIndex].startExit();
                offsetX = this.characters[this.currentIndex].posX;
                offsetY = this.characters[this.currentIndex].posY - 15 + 5;
                this.projectile.setX(offsetX);
                this.projectile.setY(offsetY);
                updateCamera();
                this.projectile.pose = 0;
                this.labelX = (this.projectile.x - this.starburstSprite2.width / 4);
                this.labelY = (this.projectile.y + this.projectile.getHeight() - this.starburstSprite2.height / 2 - 5);
                this.labelOffsetX = (this.characters[this.currentIndex].posX - this.cameraX + this.characters[this.currentIndex].spriteWidth / 2 - this.starburstSprite.width / 2);

                this.labelOffsetY = (this.projectile.y - 2);
                // Riding blocks advanceTarget and tryBonus for as long as the projectile rides
                // this character.
                this.projectile.riding = true;
            } else {
                this.characters[this.currentIndex].startRun();
                offsetX = this.characters[this.currentIndex].posX + 5 + 15;
                offsetY = this.characters[this.currentIndex].posY - 20;
                this.projectile.setX(offsetX);
                this.projectile.setY(offsetY);
                updateCamera();
                this.projectile.pose = 0;
                this.labelX = (this.projectile.x - this.starburstSprite2.width / 4);
                this.labelY = (this.projectile.y + this.projectile.getHeight() - this.starburstSprite2.height / 2 - 5);
                this.labelOffsetX = (this.characters[this.currentIndex].posX - this.cameraX + this.characters[this.currentIndex].spriteWidth / 2 - this.starburstSprite.width / 2);

                this.labelOffsetY = (this.projectile.y - 2);
            }
            break;
        case 4:
            if (forLaunch)
                this.characters[this.currentIndex].startExit();
            else
                this.characters[this.currentIndex].startRun();
            offsetX = this.characters[this.currentIndex].posX + 5 + 11;
            offsetY = this.characters[this.currentIndex].posY - 25;
            this.projectile.setX(offsetX);
            this.projectile.setY(offsetY);
            updateCamera();

            this.projectile.pose = 0;

            this.labelX = (this.projectile.x - this.starburstSprite2.width / 4);
            this.labelY = (this.projectile.y + this.projectile.getHeight() - this.starburstSprite2.height / 2 - 10);

            this.labelOffsetX = (this.characters[this.currentIndex].posX - this.cameraX + this.characters[this.currentIndex].spriteWidth / 2 - this.starburstSprite.width / 2 + 10);

            this.labelOffsetY = (this.projectile.y - 6);

            break;
        case 5:
            if (forLaunch) {
                this.characters[this.currentIndex].startExit();
                offsetX = this.characters[this.currentIndex].posX + 30;
                offsetY = this.characters[this.currentIndex].posY - 13;
                this.projectile.setX(offsetX);
                this.projectile.setY(offsetY);
                this.projectile.pose = 0;
                this.labelX = (this.projectile.x - this.starburstSprite2.width / 4 - 10);
                this.labelY = (this.projectile.y + this.projectile.getHeight() - this.starburstSprite2.height / 2 - 10);
                this.labelOffsetX = (this.characters[this.currentIndex].posX - this.cameraX + this.characters[this.currentIndex].spriteWidth / 2 - this.starburstSprite.width / 2 + 14);

                this.labelOffsetY = (this.projectile.y - 2);
                this.monkeyShown = true;
                // The monkey appears just past the left screen edge, standing on groundY, in world
                // coordinates.
                this.monkeyX = (this.cameraX - this.monkeySprite.width);
                this.monkeyY = (this.groundY - this.monkeySprite.height);
            } else {
                this.characters[this.currentIndex].startRun();
                offsetX = this.characters[this.currentIndex].posX + 5 + 25;
                offsetY = this.characters[this.currentIndex].posY - 13;
                this.projectile.setX(offsetX);
                this.projectile.setY(offsetY);
                this.projectile.pose = 0;
                updateCamera();
                this.labelX = (this.projectile.x - this.starburstSprite2.width / 4 - 10);
                this.labelY = (this.projectile.y + this.projectile.getHeight() - this.starburstSprite2.height / 2 - 10);
                this.labelOffsetX = (this.characters[this.currentIndex].posX - this.cameraX + this.characters[this.currentIndex].spriteWidth / 2 - this.starburstSprite.width / 2 + 14);

                this.labelOffsetY = (this.projectile.y - 2);
            }
            break;
        case 6:
            this.characters[this.currentIndex].startRun();
            offsetX = this.characters[this.currentIndex].posX + 5 + 15;
            offsetY = this.characters[this.currentIndex].posY - 13;
            this.projectile.setX(offsetX);
            this.projectile.setY(offsetY);
            updateCamera();
            this.projectile.pose = 0;
            this.labelX = (this.projectile.x - this.starburstSprite2.width / 4);
            this.labelY = (this.projectile.y + this.projectile.getHeight() - this.starburstSprite2.height / 2);
            this.labelOffsetX = (this.characters[this.currentIndex].posX - this.cameraX + this.characters[this.currentIndex].spriteWidth / 2 - this.starburstSprite.width / 2);

            this.labelOffsetY = (this.projectile.y - 2);
        }

        // Taken after the switch, so it uses the projectile position this call has just set.
        labelShift = this.projectile.x - this.labelOffsetX;
    }

    /**
     * Ends the run after a non-launch hit on character 1: state 9 shows the missed note, which
     * moves on to state 4. The pause soft key is hidden, the character runs, the projectile is
     * placed at its position and sound 8 plays.
     */
    public void startMissed()
    {
        this.redraw = true;
        state = 9;
        this.main.softKey2Shown = false;
        this.stateTimer = 0;
        this.characters[this.currentIndex].startRun();
        this.projectile.setX(this.characters[this.currentIndex].posX);
        this.projectile.setY(this.characters[this.currentIndex].posY + 5);
        this.projectile.pose = 0;
        this.main.playSound(8);
        updateCamera();
    }

    /**
     * Any outside state change also restarts the state timer, so the new state's timeout counts
     * from zero.
     */
    public void setState(int stateToSet)
    {
        state = stateToSet;
        this.stateTimer = 0;
    }

    /**
     * Rolls all three reels to symbols 0 to 5 and clears the stops and timers; reset calls it for
     * each round.
     */
    public void initSlots()
    {
        this.slotCharacters = new int[3];
        this.slotFilled = new boolean[3];
        this.slotCharacters[0] = randomSlot();
        this.slotCharacters[1] = randomSlot();
        this.slotCharacters[2] = randomSlot();

        this.slotFilled[0] = false;
        this.slotFilled[1] = false;
        this.slotFilled[2] = false;
        this.filledSlots = 0;
        this.slotTimer = 0;
        this.slotProgress = 0;
    }

    public int randomSlot()
    {
        // Starting symbols are 0 to 5 only; symbol 7 first appears once the reels spin past 5.
        return Math.abs(this.random.nextInt()) % 6;
    }

    public void advanceSlots()
    {
        // Reels scroll 4 px per frame regardless of frameDelta, and each full icon height steps
        // every unfilled reel to the next symbol. Symbols run 0..5 and then 7, skipping 6, and 7
        // wraps back to 0.
        this.slotProgress += 4;
        // Stopping time does follow frameDelta: one reel stops each time slotTimer passes 4096.
        this.slotTimer += this.frameDelta;
        if (this.slotTimer > 4096)
        {
            this.slotTimer = 0;
            fillSlot();
        }
        if (this.slotProgress >= this.iconSprite.height) {
            this.slotProgress -= this.iconSprite.height;
            for (int i = 0; i < 3; i++) {
                if (!this.slotFilled[i]) {
                    this.slotCharacters[i] += 1;
                    if (this.slotCharacters[i] == 6) {
                        this.slotCharacters[i] += 1;
                    }
                    if (this.slotCharacters[i] > 7) {
                        this.slotCharacters[i] = 0;
                    }
                }
            }
        }
    }

    /**
     * Stops the leftmost spinning reel. Only when the third reel stops with all three showing 7 do
     * the reels restart and one shot get added, and that only while fewer than 3 shots remain: 2
     * becomes 3, while 3 or more stay as they are.
     */
    public void fillSlot()
    {
        if (this.filledSlots >= 3)
        {
            return;
        }
        this.slotFilled[this.filledSlots] = true;
        this.filledSlots += 1;

        for (int i = 0; i < 3; i++) {
            if (!this.slotFilled[i]) {
                return;
            }
            if (this.slotCharacters[i] != 7) {
                return;
            }
        }

        emptySlot(); emptySlot(); emptySlot();
        if (this.shots < 3)
            this.shots += 1;
    }

    /**
     * Restarts the rightmost stopped reel; three calls restart them all, and with none stopped it
     * does nothing.
     */
    public void emptySlot()
    {
        if (this.filledSlots <= 0)
        {
            return;
        }
        this.filledSlots -= 1;
        this.slotFilled[this.filledSlots] = false;
    }

    /**
     * Draws three boxes at the right of the HUD, each 4 pixels apart. Inside each spinning reel it
     * draws the current symbol and the next one lowerPosition pixels below it, with slotProgress
     * passed in so the pair scrolls as one. A stopped reel draws only its symbol at rest.
     */
    public void drawSlots(Graphics g, int x, int y)
    {
        drawSlot(this.main.screenWidth - x - this.iconSprite.width * 3 - 10, y, 0, g);
        drawSlot(this.main.screenWidth - x - this.iconSprite.width * 2 - 6, y, 1, g);
        drawSlot(this.main.screenWidth - x - this.iconSprite.width * 1 - 2, y, 2, g);

        for (int i = 0; i < 3; i++)
        {
            int upperPosition = this.slotProgress;
            int lowerPosition = this.iconSprite.height - this.slotProgress;
            // Offsets of 8, 4 and 0 px keep each icon 2 px inside the box that drawSlot draws at
            // offsets 10, 6 and 2. Boxes are 4 px wider than an icon.
            int iconOffset = 8 - 4 * i;
            if (this.slotFilled[i])
            {
                upperPosition = 0;
            }
            // Reel symbols map to icon frames 0, 1, 2, 3, 5, 6 and 4 (for 7), so a reel showing a
            // character index uses the same frame as that character's HUD icon.
            int frameIndex = this.slotCharacters[i];
            if (frameIndex == 7)
                frameIndex = 4;
            else if (frameIndex == 4) {
                frameIndex = 5;
            } else if (frameIndex == 5) {
                frameIndex = 6;
            }
            this.iconSprite.drawClipped(g,
                this.main.screenWidth -
                iconOffset -
                x -
                this.iconSprite.width * (3 - i),
                y + 2,
                frameIndex,
                0,
                -1,
                upperPosition,
                0,
                true,
                false);

            if (this.slotFilled[i])
                continue;
            // The next symbol follows the same rule as advanceSlots: 6 is skipped and anything
            // past 7 goes back to 0.
            frameIndex = this.slotCharacters[i] + 1;

            if (frameIndex == 6) { frameIndex = 7; }
            if (frameIndex > 7) { frameIndex = 0; }
            if (frameIndex == 7)
                frameIndex = 4;
            else if (frameIndex == 4) {
                frameIndex = 5;
            } else if (frameIndex == 5) {
                frameIndex = 6;
            }
            this.iconSprite.drawClipped(g,
                this.main.screenWidth -
                iconOffset -
                x -
                this.iconSprite.width * (3 - i),
                y + 2 + lowerPosition,
                frameIndex,
                0,
                -1,
                lowerPosition,
                0,
                true,
                true);
        }
    }

    /**
     * Draws one reel box 2 pixels larger than an icon on each side. A spinning reel gets color 0.
     * A stopped reel gets a fixed color, except that in state 5 on blink frames the reel whose
     * symbol equals currentIndex switches to a second color.
     */
    public void drawSlot(int x, int y, int index, Graphics g)
    {
        int w = this.iconSprite.width + 4;
        int h = this.iconSprite.height + 4;

        if (this.slotFilled[index])
        {
            if (state == 5) {
                if (this.blinkOn) {
                    if (this.slotCharacters[index] == this.currentIndex)
                    {
                        g.setColor(16777215);
                    } else g.setColor(16711680);
                }
                else
                {
                    g.setColor(16711680);
                }
            }
            else
            {
                g.setColor(16711680);
            }
        }
        else
        {
            g.setColor(0);
        }
        g.fillRect(x, y, w, h);
        g.setColor(-1);
        // The inner fill leaves a 2-pixel border in the color chosen above.
        g.fillRect(x + 2, y + 2, w - 4, h - 4);
    }

    /**
     * Returns true if any stopped reel shows the character. hitCount counts every reel showing it,
     * stopped or not, minus one: reels [2, 2, 5] with only the first stopped give true and
     * hitCount 1 for character 2. It also starts the blink from its on phase.
     */
    public boolean matchSlot(int character)
    {
        for (int i = 0; i < 3; i++) {
            if ((!this.slotFilled[i]) || (this.slotCharacters[i] != character))
                continue;

            this.blinkOn = true;
            this.blinkTimer = 0;

            this.hitCount = 0;
            if (this.slotCharacters[0] == character)
                this.hitCount += 1;
            if (this.slotCharacters[1] == character)
                this.hitCount += 1;
            if (this.slotCharacters[2] == character)
                this.hitCount += 1;
            this.hitCount -= 1;
            return true;
        }

        return false;
    }

    /**
     * Starts a bonus run only after a distance of 2000 (raw score 32000), on one chance in three
     * each time a target is recycled, and never while the projectile is held by a target or
     * another run is active.
     */
    public void tryBonus()
    {
        if ((this.projectile.attached) || (this.projectile.bouncing) || (this.projectile.riding) || (this.bonusActive))
        {
            return;
        }
        if (score / 16L < 2000L) {
            return;
        }

        int value = Math.abs(this.random.nextInt()) % 3;
        if (value != 1) {
            return;
        }

        this.bonusActive = true;
        this.bonusFacing = 1;
        // The runner starts fully off the left edge and stands on groundY.
        this.bonusX = (-this.bonusSprite.width);
        this.bonusY = (this.groundY - this.bonusSprite.height);
        this.bonusPhase = 0;
        this.bonusTimer = 0;
        this.showLabel = false;
    }

    /**
     * Moves the bonus runner 8 pixels per call, without frameDelta. It runs in until its x passes
     * its own width, then wanders and turns back at the screen edges for 120 calls, then runs off
     * to the left, which ends the run. The animation frame cycles 0 to 3 on every call.
     */
    public void updateBonus()
    {
        if (!this.bonusActive)
        {
            return;
        }

        this.showLabel = false;
        switch (this.bonusPhase)
        {
        case 0:
            this.bonusFacing = 1;
            this.bonusX += 8;
            if (this.bonusX > this.bonusSprite.width)
            {
                this.bonusPhase = 1;
            }

            break;
        case 1:
            // One chance in eleven per call of turning around while wandering.
            if (Math.abs(this.random.nextInt()) % 11 == 5) {
                if (this.bonusFacing == 1) {
                    this.bonusFacing = 0;
                }
                else {
                    this.bonusFacing = 1;
                }
            }
            if (this.bonusFacing == 1) {
                this.bonusX += 8;
            } else {
                this.bonusX -= 8;
            }
            // The edge checks run after the move and only set the facing, so the runner can step
            // up to 8 pixels past an edge before turning.
            if (this.bonusX + this.bonusSprite.width >= this.main.screenWidth)
            {
                this.bonusFacing = 0;
            }
            else if (this.bonusX <= 0)
            {
                this.bonusFacing = 1;
            }

            this.bonusTimer += 1;
            if (this.bonusTimer > 120) {
                this.bonusPhase = 2;
            }

            break;
        case 2:
            this.bonusFacing = 0;
            this.bonusX -= 8;
            // The run ends once the runner is fully off the left edge, which lets the target
            // collision test and target recycling work again.
            if (this.bonusX < -this.bonusSprite.width)
            {
                this.bonusActive = false;
            }

            break;
        }

        this.bonusFrame += 1;
        if (this.bonusFrame >= 4)
        {
            this.bonusFrame = 0;
        }
    }

    public void drawBonus(Graphics g)
    {
        if (!this.bonusActive)
        {
            return;
        }

        // Draws at screen coordinates with the current frame; bonusFacing is passed as the flip,
        // so the runner faces the way it moves.
        this.bonusSprite.draw(g, this.bonusX, this.bonusY, this.bonusFrame, this.bonusFacing, 0);
    }

    public void hideMessage()
    {
        // Hides both soft keys while the missed note gives way to the final score.
        this.main.softKey1Shown = false;
        this.main.softKey2Shown = false;
    }

    /**
     * Draws the missed note beside character 1 and, after 8192 unpaused units, moves to the final
     * score screen (state 4) with both soft keys hidden.
     */
    public void drawMissedNote()
    {
        Graphics g = this.main.graphics;
        if (this.paused) {
            return;
        }
        int x = this.characters[this.currentIndex].posX - this.cameraX + 4;
        int y = this.characters[this.currentIndex].posY - 12;

        this.starburstSprite2.draw(g, x, y, 0, 0, 0);
        this.main.drawString(this.main.textMissed, x + this.starburstSprite2.width / 2 - 24, y - 12, 0, false);

        this.stateTimer += this.frameDelta;
        if (this.stateTimer > 8192) {
            state = 4;
            hideMessage();
            this.stateTimer = 0;
            this.redraw = true;
        }
    }

    /**
     * Draws the match message centered on screen and, on blink frames only, a boxed bonus line
     * above it.
     */
    public void drawMatch()
    {
        Graphics g = this.main.graphics;
        if (this.paused) {
            return;
        }

        if (this.blinkOn)
        {
            // The box width is the bonus label plus a space plus one digit, so the box fits the
            // text exactly.
            int w = this.main.stringWidth(new StringBuffer().append(this.main.textBonus).append(" ").toString(), 5) + this.main.stringWidth("5", 5);

            int x = this.main.screenWidth / 2 - w / 2;
            g.setColor(15921659);
            g.fillRect(x - 1, this.main.screenHeight / 2 - this.main.fontHeight(0) / 2 - this.main.fontHeight(5) - 2 - 1, w + 2, this.main.fontHeight(5) + 2);

            this.main.drawString(new StringBuffer().append(this.main.textBonus).append(" ").toString(), x, this.main.screenHeight / 2 - this.main.fontHeight(0) / 2 - this.main.fontHeight(5) - 2, 5, false);

            this.main.drawString("5", x + this.main.stringWidth(new StringBuffer().append(this.main.textBonus).append(" ").toString(), 5), this.main.screenHeight / 2 - this.main.fontHeight(0) / 2 - this.main.fontHeight(5) - 2, 5, false);
        }

        this.main.drawString(this.main.textMatch, 0, this.main.screenHeight / 2 - this.main.fontHeight(0) / 2, 0, true);
    }

    public void drawIntroNote()
    {
        Graphics g = this.main.graphics;
        // showIntro is set by startGame and cleared only by reset; the note is placed at world x
        // 20, so it scrolls away as the camera follows the launch.
        if (this.showIntro) {
            int x = 20 - this.cameraX;
            int y = 20;
            this.starburstSprite.draw(g, x, y, 0, 0, 0);
            this.main.drawString(this.main.textIntro, x + this.starburstSprite.width / 2 - this.main.stringWidth(this.main.textIntro, 0) / 2, y + this.starburstSprite.height / 2 - this.main.fontHeight(0) / 2, 0, false);
        }
    }

    /**
     * Drawn only in state 6; labelOffsetX and labelOffsetY were set as screen positions by
     * placeOnTarget, so the camera is not subtracted here.
     */
    public void drawLandedNote()
    {
        Graphics g = this.main.graphics;
        if (this.paused) {
            return;
        }
        this.starburstSprite.draw(g, this.labelOffsetX, this.labelOffsetY, 0, 0, 0);
        this.main.drawString(this.main.textLanded, this.labelOffsetX + this.starburstSprite.width / 2 - this.main.stringWidth(this.main.textLanded, 0) / 2, this.labelOffsetY + this.starburstSprite.height / 2 - this.main.fontHeight(0) / 2, 0, false);
    }

    /**
     * Launches from (100, 30). angleLevel picks a pair of speeds summing to about 20 (20/0 at
     * level 1 up to 0/20 at level 8), and powerLevel scales them. Example: powerLevel 15 and
     * angleLevel 4 give velSide 20 and divisor 10, so velX = 11 * 10 / 10 * 10 = 110 and velY =
     * 80.
     */
    public void startGame()
    {
        this.catapultFrame = 2;
        this.projectile.launched = true;
        this.projectile.setX(100);
        this.projectile.setY(30);
        this.projectile.angle = 45;
        int velX = 0;
        int velY = 0;
        // Integer steps: powerLevel 2 gives 20 / 15 * 2 = 2, powerLevel 7 gives 4 * 2 = 8 and
        // powerLevel 15 gives 20, so several power levels share a speed.
        int velSide = this.powerLevel * 10 / 15 * 2;
        if (this.angleLevel == 1) {
            velX = 20;
            velY = 0;
        }
        if (this.angleLevel == 2) {
            velX = 17;
            velY = 2;
        }
        if (this.angleLevel == 3) {
            velX = 14;
            velY = 5;
        }
        if (this.angleLevel == 4) {
            velX = 11;
            velY = 8;
        }
        if (this.angleLevel == 5) {
            velX = 8;
            velY = 11;
        }
        if (this.angleLevel == 6) {
            velX = 5;
            velY = 14;
        }
        if (this.angleLevel == 7) {
            velX = 2;
            velY = 17;
        }
        if (this.angleLevel == 8) {
            velX = 0;
            velY = 20;
        }

        // A smaller velSide gives a larger divisor: velSide 2 gives 100, so even level 1's 20
        // becomes 200 / 100 = 2 before the final scaling by 10.
        int divisor = 200 / velSide;
        velX *= 10;
        velY *= 10;
        velX /= divisor;
        velY /= divisor;

        this.projectile.velocityX = velX * 10;
        this.projectile.velocityY = velY * 10;
        this.projectile.launch();
        state = 3;
        this.main.playSound(0);
        this.showIntro = true;
    }

    /**
     * Final screen: a title line, a second line and the boxed final distance, centered as a block
     * of three lines with 8 pixels of spacing. After 8192 unpaused units it copies distance and
     * best height into main and sets result to 16.
     */
    public void drawScore()
    {
        Graphics g = this.main.graphics;
        if (this.paused) {
            return;
        }
        int ny = this.main.screenHeight / 2 - (this.main.fontHeight(0) * 3 + 2 * 4) / 2;

        this.main.drawString(this.main.textGameOverTitle, 0, ny, 0, true);
        this.main.drawString(this.main.textGameOverLine, 0, ny + this.main.fontHeight(0) + 2, 0, true);
        int scoreWidth = this.main.stringWidth(new StringBuffer().append(this.main.textFinalScore).append(" 000000'").toString(), 5);

        int scoreX = this.main.screenWidth / 2 - scoreWidth / 2;
        g.setColor(15921659);
        g.fillRect(scoreX - 1, ny + this.main.fontHeight(0) * 2 + 10 - 1, scoreWidth + 2, this.main.fontHeight(5) + 2);

        this.main.drawString(new StringBuffer().append(this.main.textFinalScore).append(" ").toString(), scoreX, ny + this.main.fontHeight(0) * 2 + 10, 5, false);

        this.main.drawString(this.scoreText, scoreX + this.main.stringWidth(new StringBuffer().append(this.main.textFinalScore).append(" ").toString(), 5), ny + this.main.fontHeight(0) * 2 + 10, 6, false);

        this.stateTimer += this.frameDelta;
        // stateTimer is not reset here, so every later frame in this state sets result to 16
        // again.
        if (this.stateTimer > 8192) {
            this.main.lastScore = (score / 16L);
            this.main.lastHeight = this.bestHeight;
            result = 16;
        }
    }

    /**
     * State 12: waits 4096 unpaused units, then finishes the projectile and moves to the final
     * score screen.
     */
    public void waitAfterRoll()
    {
        if (this.paused)
        {
            return;
        }
        this.stateTimer += this.frameDelta;
        if (this.stateTimer > 4096)
        {
            state = 4;
            this.projectile.finish();
            this.stateTimer = 0;
        }
    }

    /**
     * Shows the round-end note over character 1 for 4096 units, then starts the launch from it
     * through placeOnTarget(true). The timer keeps running while paused.
     */
    public void drawRoundEnd()
    {
        Graphics g = this.main.graphics;

        int x = this.characters[1].posX + this.characters[1].spriteWidth / 2 - this.starburstSprite.width / 2 - this.cameraX;
        int y = this.characters[1].posY;

        this.starburstSprite.draw(g, x, y, 0, 0, 0);
        this.main.drawString(this.main.textRoundEnd, x + this.starburstSprite.width / 2 - this.main.stringWidth(this.main.textRoundEnd, 0) / 2, y + this.starburstSprite.height / 2 - this.main.fontHeight(0) / 2, 0, false);
        this.stateTimer += this.frameDelta;
        if (this.stateTimer > 4096) {
            state = 6;
            placeOnTarget(true);
            this.redraw = true;
            this.stateTimer = 0;
        }
    }

    /**
     * Edge-inclusive overlap test for two rectangles, with arguments interleaved as leftA, leftB,
     * rightA, rightB, topA, topB, bottomA, bottomB. Touching edges count: A spanning x 0 to 10 and
     * B spanning x 10 to 20, with overlapping y ranges, give true.
     */
    public static boolean rectsOverlap(int leftA, int leftB, int rightA, int rightB, int topA, int topB, int bottomA, int bottomB)
    {
        if (bottomA < topB)
            return false;
        if (topA > bottomB)
            return false;
        if (rightA < leftB)
            return false;
        if (leftA > rightB)
            return false;
        return true;
    }
}
