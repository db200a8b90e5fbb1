/*
 * Runs the catwalk levels. The cat walks along a scrolling perspective lane, and the player steers
 * it left and right to keep it near the centre. Items rise up the lane and bring health, points,
 * score multipliers, speed changes or swapped controls. initialize must run first: it sizes
 * everything from the images and enters state 100. After that, the host calls update and paint
 * once per frame; both branch on state. Encounters partway through a level lead to challenge
 * states 105 and 110 to 112, or to MiniGame in 113 to 117, and progress lives in the host's
 * progressData array.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class CatwalkScene {

    /**
     * Every image is stored by initialize. Sheets are cut up by clipping to one cell and drawing
     * the whole image shifted by that cell's position, so paint code computes offsets into sheets
     * rather than source rectangles. Anchor 20 is the MIDP TOP | LEFT anchor.
     */
    private Image backgroundImage;
    private Image catSheet;
    private Image catImage;
    private Image laneImage;
    private Image itemSheet;
    private Image hazardSheet;
    private Image digitFont;
    private Image bushImage;
    private Image ballImage;
    private Image progressBarImage;
    private Image healthBarImage;
    private Image multiplierImage;
    private Image miniGameImage;
    private Image splashImage;
    private Image iconImage;
    private Image miniGameExtraImage;
    private Image bonusImage;
    /**
     * Ten item slots kept in parallel arrays. itemType 0 marks a free slot, and 1 to 9 are the
     * kinds that updateItems applies on contact and paintItems draws. itemY is the item's top edge
     * in screen pixels and shrinks as the item scrolls up. itemOffsetY is the y of the size row to
     * show in the sheet.
     */
    private int itemX[];
    private int itemY[];
    private int itemOffsetY[];
    private int itemType[];
    /**
     * itemLength equals itemWidth and is also the height of one size row in both the item and
     * hazard sheets, which paintItems and the effect icons in paint rely on.
     */
    private int itemWidth;
    private int itemLength;
    /**
     * Frames left on the speed-up and slow-down effects started by item types 8 and 6. Starting
     * either one sets the other to 0, so they never run together, and updateItems counts down only
     * the one that runs.
     */
    private int fastTimer;
    private int slowTimer;
    /**
     * Counts down once per updateItems call, and spawnItem is tried once it goes negative. When
     * spawnItem finds no free slot or refuses to spawn, the timer stays negative and the next
     * frame tries again.
     */
    private int spawnTimer;
    /**
     * activeTimers counts running effects. Each icon row is that effect's stacking position under
     * the score: a new effect takes the row equal to the number already running, and decayTimers
     * moves rows up as effects end.
     */
    private int activeTimers;
    private int swapIconRow;
    private int fastIconRow;
    private int slowIconRow;
    /**
     * Four decorative sparkles: updateSparkles rerolls their places and kinds, and paintSparkles
     * draws them. Both are also used by the curtain and the level-complete screen.
     */
    private int sparkX[];
    private int sparkY[];
    private int sparkKind[];
    private int sparkTimer;
    /**
     * Frames left on the swapped controls started by item type 9. It is set to 200 and counted
     * down in update.
     */
    private int swapTimer;
    /**
     * Ten lane segments, paired per row: an even index is the left segment, and the next odd index
     * is the right one on the same y. laneOffsetY is the y of the lane-image strip a segment
     * shows, so it also encodes the row's depth. laneLimitY is indexed by strip and holds the y at
     * which a segment moves on to the next smaller strip.
     */
    private int laneBoundX[];
    private int laneY[];
    private int laneOffsetY[];
    private int laneLimitY[];
    /**
     * laneHeight is one strip of the lane image, whose height is split into laneCount equal
     * strips.
     */
    private int laneWidth;
    private int laneHeight;
    /**
     * scrollSpeed is the current movement per step of lanes, items and distance. speedLevel is the
     * value it is reset from: 3 normally, 2 under the slow effect and 4 under the fast one. Edge
     * contact sets scrollSpeed to 2 without touching speedLevel, and later assignments from
     * speedLevel restore it.
     */
    private int scrollSpeed;
    private int laneCount;
    /**
     * laneTick lets updateLanes move the rows only on every second call.
     */
    private int laneTick;
    /**
     * centerX is the lane's centre line, 2 pixels right of the screen middle. Items within half an
     * item width of it get no sideways perspective shift. baseY is the screen bottom plus
     * screenOffsetY.
     */
    private int centerX;
    private int baseY;
    /**
     * laneStep is the vertical gap between lane rows. A recycled row restarts laneStep below
     * baseY.
     */
    private int laneSpacing;
    private int laneStep;
    private int frameCounter;
    /**
     * Top-left corner of the cat frame when it is centred; catOffsetX moves it sideways.
     */
    private int catBaseX;
    private int catBaseY;
    /**
     * x of the current walk frame inside catSheet, always a multiple of catFrameWidth. Dividing it
     * by catFrameWidth gives the index into frameOffsetX and frameOffsetY.
     */
    private int frameOffset;
    /**
     * liftFrame is 0 or 1 and picks the row of catImage drawn under the cat. liftDelay is the
     * frameTick period at which update rerolls it.
     */
    private int liftFrame;
    private int liftDelay;
    /**
     * Walk-cycle position: 0 to 11 for the seven-frame sheet and 0 to 5 for the four-frame one.
     * Value 100 freezes the walk and scrolling until the cat is back inside the edge margins.
     */
    private int animState;
    /**
     * stepSize is the pixels moved per frame of steering. Half of it is the speed of the idle
     * drift.
     */
    private int stepDelay;
    private int stepSize;
    /**
     * Size of one walk frame of catSheet and of one row of catImage. catImage is drawn under the
     * cat first, offset per frame by frameOffsetX and frameOffsetY.
     */
    private int catFrameWidth;
    private int catFrameHeight;
    private int shadowWidth;
    private int shadowHeight;
    /**
     * After a steering press, turnCounter holds a signed number of frames during which the cat
     * keeps sliding by turnSpeed / 2 pixels per frame the same way. turnSpeed is level - 1, so
     * later levels slide further.
     */
    private int turnCounter;
    private int turnSpeed;
    /**
     * Health in percent. Type 1 pickups cap it at 100, and once update sees it at 0 or below it
     * enters state 102.
     */
    private int health;
    /**
     * Signed sideways offset from catBaseX. checkCatBounds keeps it within catBaseX - edgeMargin
     * either way.
     */
    private int catOffsetX;
    /**
     * Grace after a challenge dialog. While it is positive, the cat blinks, edges cost nothing,
     * and hazard types 7 to 9 are not picked up. paint counts it down, one step per painted frame.
     */
    private int blinkTimer;
    private int comboFlashTimer;
    /**
     * Largest distance from the centre, in pixels, that still counts as centred for combos and for
     * good recordHit calls.
     */
    private int centerTolerance;
    /**
     * multiplier scales every addScore call. Item types 3, 4 and 5 set it to 2, 4 or 6 with
     * multiplierTimer at 160. paint counts the timer down and puts the multiplier back to 1 when
     * it ends.
     */
    private int multiplierTimer;
    private int multiplier;
    /**
     * comboCount grows by one each comboStep of distance walked while centred. It is shown as
     * comboCount - 1, and maxCombo keeps its highest value for the level.
     */
    private int comboCount;
    /**
     * lastComboDistance stops a second combo check at the same distance. distance changes only
     * every 16th frame while the check runs every frame.
     */
    private int lastComboDistance;
    private boolean comboBonus;
    /**
     * comboStep is the distance between combo checks, and comboDistance counts down to the next
     * check from it.
     */
    private int comboStep;
    private int comboParts;
    private int distanceLeft;
    private int comboDistance;
    /**
     * driftStep is the signed pixels per frame of the idle drift, and driftTimer is the frames
     * until a new drift is chosen.
     */
    private int driftStep;
    private int driftTimer;
    /**
     * Height of one of the four frames stacked vertically in bushImage.
     */
    private int bushHeight;
    /**
     * Depth at which laneShift falls to zero; a larger value widens the perspective spread.
     */
    private int sideOffsetLimit;
    /**
     * messageTimer is the frames left on the praise or scold text messageId. messageCooldown
     * counts recordHit calls until another text may start.
     */
    private int messageTimer;
    private int messageId;
    private int messageCooldown;
    /**
     * levelScore is this level's share of score; both grow only through addScore.
     */
    private int levelScore;
    private int score;
    /**
     * Distance that completes the level, and the two distances where the encounters start.
     */
    private int levelLength;
    private int firstEncounterAt;
    private int secondEncounterAt;
    /**
     * Distance walked this level. It grows by scrollSpeed on every 16th frame while state is 100.
     */
    private int distance;
    private int speedLevel;
    /**
     * State code: 100 walking, 101 level complete, 102 out of health, 103 all levels done, 105
     * balance challenge, 110 to 112 item and following challenges, 113 to 117 mini-games. setState
     * maps 104, 106 and 107 back to 100 with different side effects.
     */
    public int state;
    private int level;
    /**
     * Level statistics shown on the level-complete panel and written by saveProgress.
     */
    private int hitCount;
    private int missCount;
    private int maxCombo;
    /**
     * introDone stays false while the level-start prompt waits for a key. showMessages lets paint
     * show the wrapped message lines.
     */
    private boolean introDone;
    private boolean showMessages;
    /**
     * screenOffsetY shifts layout made for a 320-pixel-high screen onto the real height.
     * horizonOffset widens the perspective shift of lanes and items.
     */
    private int screenOffsetY;
    private int horizonOffset;
    /**
     * Inset from the screen-wide limit at which checkCatBounds stops the cat; a larger margin
     * leaves less room to steer.
     */
    private int edgeMargin;
    /**
     * True when the cat sheet has four frames instead of seven. This switches update to the
     * six-step walk cycle and removes the lift pose.
     */
    private boolean fourFrameSheet;
    /**
     * Per-frame offsets of the shadow row relative to the cat frame, copied from one of the static
     * tables by initialize.
     */
    private int frameOffsetY[];
    private int frameOffsetX[];
    /**
     * Shadow offsets per walk frame for the default sheet. The Alt tables serve 134-pixel-high
     * frames and the Small tables serve 77-pixel-high ones.
     */
    private static int stepFrameX[] = {
        17, 16, 15, 14, 13, 12, 11
    };
    private static int stepFrameY[] = {
        -42, -43, -44, -45, -44, -43, -42
    };
    private static int stepFrameAltX[] = {
        11, 11, 10, 9, 8, 7, 7
    };
    private static int stepFrameAltY[] = {
        -29, -30, -31, -31, -31, -30, -29
    };
    public static final int stepFrameSmallX[] = {
        7, 6, 5, 5, 4, 4, 3
    };
    public static final int stepFrameSmallY[] = {
        -17, -18, -19, -19, -18, -18, -17
    };
    /**
     * Character codes of the ten decimal digits in order. They are used to index digitOffsets by
     * the chars of Integer.toString.
     */
    private static final int digitCodes[] = {
        48, 49, 50, 51, 52, 53, 54, 55, 56, 57
    };
    /**
     * Indexed by character code, it gives the y of that digit's glyph in the vertical digit strip.
     * 256 entries cover every code the table fills.
     */
    private short digitOffsets[];
    private short digitHeight;
    /**
     * Wrapped message lines that paintMessages draws at the bottom of the screen.
     */
    private String messages[];
    /**
     * In state 105, the marker's x within the balance bar. In state 111, the marker's screen x,
     * which the player moves.
     */
    private int markerX;
    /**
     * +1 or -1: the balance marker's movement per frame.
     */
    private int markerDirection;
    /**
     * Height of the balance bar, a quarter of the shadow height.
     */
    private int barHeight;
    /**
     * In state 105, the width of each red end zone of the balance bar.
     */
    private int safeMargin;
    /**
     * In state 111, the number of on-target frames needed, strictly exceeded, to pass.
     */
    private int passMark;
    /**
     * Frames left in a challenge. In state 105 it is instead the still period before the marker
     * starts moving.
     */
    private int countdown;
    private int countdownTotal;
    /**
     * Challenge tally. State 105 counts down from 100 frames inside the safe zone, state 111
     * counts frames on target, and states 110 and 112 win only while it stays 0.
     */
    private int successCount;
    /**
     * Balance challenges entered so far. Only the first three edge contacts in state 100 open the
     * explaining dialog.
     */
    private int balanceCount;
    /**
     * One MiniGame is created with the scene and set up again for each mini-game state.
     */
    private MiniGame miniGame;
    /**
     * Set by restartAtLevel. It stops saveProgress from saving and makes the level-complete screen
     * request screen 32 instead of the next level.
     */
    private boolean replaying;
    /**
     * Encounter progress in the level: 0 before the first encounter, 1 after it, 2 after the
     * second.
     */
    private int phase;
    /**
     * Frames left on the level-start curtain.
     */
    private int curtainTimer;
    private final GameScreen2 game;

    // ============================================================
    // CONSTRUTOR
    // ============================================================
    public CatwalkScene(GameScreen2 game) {
        // 256 entries let drawDigits index by any character code below 256.
        digitOffsets = new short[256];
        this.game = game;
        miniGame = new MiniGame(this.game);
    }

    public final void initialize(Image imgBg, Image imgLane, Image catSheetImg,
            Image imgCat, Image itemSheetImg, Image hazardSheetImg,
            Image imgDigit, Image bushImg, Image ballImg,
            Image progressImg, Image healthBarImg, Image multImg,
            Image miniGameImg, Image splashImg, Image iconImg,
            Image miniGameExtraImg, Image bonusImg) {
        miniGameImage = miniGameImg;
        multiplierImage = multImg;
        backgroundImage = imgBg;
        catSheet = catSheetImg;
        catImage = imgCat;
        laneImage = imgLane;
        itemSheet = itemSheetImg;
        hazardSheet = hazardSheetImg;
        digitFont = imgDigit;
        bushImage = bushImg;
        ballImage = ballImg;
        progressBarImage = progressImg;
        healthBarImage = healthBarImg;
        splashImage = splashImg;
        iconImage = iconImg;
        miniGameExtraImage = miniGameExtraImg;
        bonusImage = bonusImg;
        balanceCount = 0;
        edgeMargin = 0;
        phase = 0;
        replaying = false;
        sparkX = new int[4];
        sparkY = new int[4];
        sparkKind = new int[4];
        sparkTimer = 0;
        level = 1;
        score = 0;
        health = 100;
        introDone = false;
        showMessages = true;
        itemX = new int[10];
        itemY = new int[10];
        itemOffsetY = new int[10];
        itemType = new int[10];
        // The item sheet is six item columns wide, and item cells are treated as square.
        itemWidth = itemSheet.getWidth() / 6;
        itemLength = itemWidth;
        fastTimer = 0;
        slowTimer = 0;
        // The first spawn comes after a random delay bounded by 50 frames.
        spawnTimer = game.nextRandom(50);
        for (int i = 0; i < itemType.length; i++) {
            itemType[i] = 0;
            itemOffsetY[i] = 0;
        }

        if (bushImage != null) {
            // paintBushes picks one of four frames by multiplying bushHeight by a random 0 to 3.
            bushHeight = bushImage.getHeight() >> 2;
        }
        laneCount = 5;
        laneWidth = laneImage.getWidth();
        laneHeight = laneImage.getHeight() / laneCount;
        laneBoundX = new int[10];
        laneY = new int[10];
        laneOffsetY = new int[10];
        laneLimitY = new int[10];
        // Shift binds looser than minus, so this is (320 - screenHeight) >> 1: 40 on a 240-high
        // screen, 0 on a 320-high one.
        screenOffsetY = 320 - game.screenHeight >> 1;
        sideOffsetLimit = 100;
        int offsetY = 60;
        // Also evaluated as (110 - laneWidth) >> 1. A 52-pixel lane uses 130 instead, giving (130
        // - 52) >> 1 = 39.
        horizonOffset = 110 - laneWidth >> 1;

        if (laneWidth == 52) {
            horizonOffset = 130 - laneWidth >> 1;
        }
        if (game.screenHeight < 260) {
            offsetY = 80;
            sideOffsetLimit = 110;
        }
        // The default cat sheet holds seven frames side by side. catImage holds two rows, the
        // normal and the lifted shadow, so one row is half its height.
        catFrameWidth = catSheet.getWidth() / 7;
        catFrameHeight = catSheet.getHeight();
        shadowWidth = catImage.getWidth();
        shadowHeight = catImage.getHeight() / 2;
        fourFrameSheet = false;
        frameOffsetX = new int[stepFrameX.length];
        frameOffsetY = new int[stepFrameY.length];
        for (int i = 0; i < stepFrameX.length; i++) {
            frameOffsetX[i] = stepFrameX[i];
            frameOffsetY[i] = stepFrameY[i];
        }

        if (catFrameHeight == 134) {
            for (int i = 0; i < stepFrameAltX.length; i++) {
                frameOffsetX[i] = stepFrameAltX[i];
                frameOffsetY[i] = stepFrameAltY[i];
            }

            // Any frame width other than 56 is treated as the four-frame layout. fourFrameSheet
            // also switches update to the six-step cycle and removes the lift pose.
            if (catFrameWidth != 56) {
                // four-frame sheet: keep every second step
                fourFrameSheet = true;
                // A four-frame sheet gets a full-height shadow with no lift row. Entries 0 to 3 of
                // frameOffsetX take table entries 0, 2, 4 and 6.
                catFrameWidth = catSheet.getWidth() >> 2;
                shadowHeight = catImage.getHeight();
                frameOffsetX[0] = stepFrameAltX[0];
                frameOffsetX[1] = stepFrameAltX[2];
                frameOffsetX[2] = stepFrameAltX[4];
                frameOffsetX[3] = stepFrameAltX[6];
            }
            edgeMargin = catFrameWidth >> 2;
        } else if (catFrameHeight == 77) {
            for (int i = 0; i < stepFrameSmallX.length; i++) {
                frameOffsetX[i] = stepFrameSmallX[i];
                frameOffsetY[i] = stepFrameSmallY[i];
            }
            shadowHeight = catImage.getHeight();
            if (catFrameWidth != 32) {
                fourFrameSheet = true;
                catFrameWidth = catSheet.getWidth() >> 2;
                shadowHeight = catImage.getHeight();
                frameOffsetX[0] = stepFrameSmallX[0];
                frameOffsetX[1] = stepFrameSmallX[2];
                frameOffsetX[2] = stepFrameSmallX[4];
                frameOffsetX[3] = stepFrameSmallX[6];
            }
            offsetY = 90;
            // Small frames keep the cat half a frame further in from the screen edge. Very short
            // screens and screens wider than 176 pixels use a full frame.
            edgeMargin = catFrameWidth >> 1;
            if (game.screenHeight < 160) {
                offsetY = 110;
                edgeMargin = catFrameWidth >> 1;
                sideOffsetLimit = 130;
                if (game.screenHeight == 142) {
                    sideOffsetLimit = 110;
                }
                if (game.screenHeight < 120) {
                    edgeMargin = catFrameWidth;
                }
            }
            if (game.screenWidth > 176) {
                edgeMargin = catFrameWidth;
            }
        }
        // Centres the frame: a 240-wide screen with 56-pixel frames gives catBaseX 92.
        catBaseX = game.screenWidth - catFrameWidth >> 1;
        // Example: a 320-high screen with a 134-pixel frame and offsetY 60 gives catBaseY 320 -
        // 134 - 60 + 0 = 126.
        catBaseY = game.screenHeight - catFrameHeight - offsetY + screenOffsetY;
        centerX = (game.screenWidth >> 1) + 2;
        baseY = game.screenHeight + screenOffsetY;
        laneSpacing = ((game.screenWidth >> 1) - (laneWidth >> 2))
                / laneCount;
        // laneStep is 1.5 times sideOffsetLimit / laneCount: 100 / 5 = 20, plus 10, gives 30.
        laneStep = sideOffsetLimit / laneCount;
        laneStep += laneStep >> 1;
        int rise = 0;
        int seg = 0;
        // Each pass fills one row bottom-up: seg is the left segment and seg + 1 the right one, on
        // the same y. laneLimitY is filled in reverse, so laneLimitY[0] is the top row's y.
        // laneOffsetY picks the lane-image strip, strip laneCount - 1 on the bottom row down to 0
        // at the top.
        while (seg < laneBoundX.length) {
            // With baseY 320 and laneStep 30, the bottom row gets y 349 and limit 320, the next y
            // 319 and limit 290, up to the top row at y 229 with laneLimitY[0] = 200.
            laneY[seg] = baseY + (laneStep - 1) - rise;
            laneY[seg + 1] = laneY[seg];
            laneLimitY[laneCount - 1 - (seg >> 1)] = baseY - rise;
            int shift = laneShift(game.screenHeight - laneY[seg] + screenOffsetY);
            // The starting x puts each pair just off the left and right screen edges. updateLanes
            // recomputes it from centerX on its first move.
            laneBoundX[seg] = -shift - laneWidth;
            laneBoundX[seg + 1] = game.screenWidth + shift;
            laneOffsetY[seg] = laneHeight * (laneCount - 1 - (seg >> 1));
            laneOffsetY[seg + 1] = laneOffsetY[seg];
            rise += laneStep;
            seg += 2;
        }
        // Without a digit font, the text line height serves as the digit height.
        digitHeight = game.lineHeight;
        messages = game.wrapText(44, game.screenWidth - 16, 16);
        if (digitFont != null) {
            // The digit strip is split into 11 equal rows, and the ten digits take the first ten.
            // A 132-high strip gives 12-pixel glyphs, so '5' starts at y 60.
            digitHeight = (short) (digitFont.getHeight() / 11);
            for (int pos = 0, idx = 0; idx < digitCodes.length; idx++) {
                digitOffsets[digitCodes[idx]] = (short) pos;
                pos += digitHeight;
            }
        }
        // Entering state 100 runs resetLevel and starts the curtain.
        setState(100);
    }

    /**
     * Switches state and runs that state's entry work. tier is the difficulty tier, 2 above level
     * 5; it sets challenge length and mini-game reward.
     */
    public final void setState(int newState) {
        int tier = 1;
        if (level > 5) {
            tier = 2;
        }
        // 106 and 107 are the follow-ups of won and lost challenge dialogs. Both resume walking
        // without resetLevel, recentre the cat and grant 100 frames of blink grace; 107 also costs
        // 16 health.
        if (newState == 106) {
            game.screenId = 12;
            state = 100;
            blinkTimer = 100;
            catOffsetX = 0;
        } else if (newState == 107) {
            game.screenId = 12;
            state = 100;
            health -= 16;
            blinkTimer = 100;
            catOffsetX = 0;
        } else if (newState == 101) {
            game.selectClip(3);
            state = newState;
            introDone = false;
            showMessages = true;
            frameCounter = 0;
            // comboBonus is set once a combo exceeds 35. The bonus goes through addScore, so an
            // active multiplier scales it.
            if (comboBonus) {
                addScore(1000);
            }
        } else if (newState == 100) {
            resetLevel();
            game.selectClip(1);
            state = newState;
            curtainTimer = 32;
        } else if (newState == 102) {
            game.selectClip(2);
            showMessages = true;
            state = newState;
            // Clears the saved-run marker that saveProgress sets, and flushes it.
            game.progressData[3] = 0;
            game.flushSave();
        } else if (newState == 103) {
            introDone = true;
            showMessages = true;
            state = newState;
            game.progressData[3] = 0;
            game.flushSave();
        } else if (newState == 104) {
            // 104 is the second follow-up passed with encounter dialogs; it resumes walking with
            // no challenge.
            game.screenId = 12;
            state = 100;
        } else if (newState == 105) {
            balanceCount++;
            game.screenId = 12;
            state = 105;
            // Shadows under 25 pixels get a doubled bar. With shadowWidth 20, barWidth is 40, the
            // marker starts at 20 and safeMargin is 10, so only x 11 to 29 is safe.
            int barWidth = shadowWidth < 25 ? shadowWidth << 1 : shadowWidth;
            markerX = barWidth >> 1;
            barHeight = shadowHeight >> 2;
            if (game.nextRandom(100) < 50) {
                markerDirection = 1;
            } else {
                markerDirection = -1;
            }
            safeMargin = barWidth >> 2;
            successCount = 100;
            countdown = 40;
            // Resets the combo and its check point so time spent balancing does not count, and
            // undoes any edge slowdown through scrollSpeed.
            comboCount = 0;
            lastComboDistance = distance;
            comboDistance = comboStep;
            scrollSpeed = speedLevel;
            swapTimer = 0;
            messageTimer = 0;
            messageCooldown = 0;
        } else if (newState == 113) {
            // States 113 to 117 set up mini-games 1 to 5 with the same images and show texts 163
            // to 167 and 173 to 177. Only games 1 and 2 fill a reward amount into <V>.
            miniGame.setup(1, tier, splashImage, iconImage, backgroundImage,
                    digitFont, catImage, miniGameImage, miniGameExtraImage,
                    itemSheet, hazardSheet, catSheet);
            state = newState;
            game.screenId = 12;
            String title = game.stringAt(163) + "\\N" + "\\N";
            String text = title + game.stringAt(173);
            text = GameScreen2.replaceFirst(text, "<V>", Integer
                    .toString(MiniGame.rewardAmount(1, tier)));
            game.scroller.setText(text);
            messageTimer = 0;
            messageCooldown = 0;
        } else if (newState == 114) {
            miniGame.setup(2, tier, splashImage, iconImage, backgroundImage,
                    digitFont, catImage, miniGameImage, miniGameExtraImage,
                    itemSheet, hazardSheet, catSheet);
            state = newState;
            game.screenId = 12;
            String title = game.stringAt(164) + "\\N" + "\\N";
            String text = title + game.stringAt(174);
            text = GameScreen2.replaceFirst(text, "<V>", Integer
                    .toString(MiniGame.rewardAmount(2, tier)));
            game.scroller.setText(text);
            messageTimer = 0;
            messageCooldown = 0;
        } else if (newState == 115) {
            miniGame.setup(3, tier, splashImage, iconImage, backgroundImage,
                    digitFont, catImage, miniGameImage, miniGameExtraImage,
                    itemSheet, hazardSheet, catSheet);
            state = newState;
            game.screenId = 12;
            String title = game.stringAt(165) + "\\N" + "\\N";
            String text = title + game.stringAt(175);
            game.scroller.setText(text);
            messageTimer = 0;
            messageCooldown = 0;
        } else if (newState == 116) {
            miniGame.setup(4, tier, splashImage, iconImage, backgroundImage,
                    digitFont, catImage, miniGameImage, miniGameExtraImage,
                    itemSheet, hazardSheet, catSheet);
            state = newState;
            game.screenId = 12;
            String title = game.stringAt(166) + "\\N" + "\\N";
            String text = title + game.stringAt(176);
            game.scroller.setText(text);
            messageTimer = 0;
            messageCooldown = 0;
        } else if (newState == 117) {
            miniGame.setup(5, tier, splashImage, iconImage, backgroundImage,
                    digitFont, catImage, miniGameImage, miniGameExtraImage,
                    itemSheet, hazardSheet, catSheet);
            state = newState;
            game.screenId = 12;
            String title = game.stringAt(167) + "\\N" + "\\N";
            String text = title + game.stringAt(177);
            game.scroller.setText(text);
            messageTimer = 0;
            messageCooldown = 0;
        } else if (newState == 110) {
            System.out.println("catwalk->setState(): 110");
            game.screenId = 12;
            state = 110;
            // Item challenge 110: the lane is emptied and only hazards spawn. Any pickup fails it,
            // and surviving the countdown of 500 or 1200 frames wins it.
            if (tier == 1) {
                countdown = 500;
            } else {
                countdown = 1200;
            }
            successCount = 0;
            for (int i = 0; i < itemType.length; i++) {
                itemType[i] = 0;
            }
            String title = game.stringAt(160) + "\\N" + "\\N";
            String text = title + game.stringAt(170);
            game.scroller.setText(text);
            swapTimer = 0;
            messageTimer = 0;
            messageCooldown = 0;
        } else if (newState == 112) {
            System.out.println("catwalk->setState(): 112");
            game.screenId = 12;
            // Item challenge 112: one of the first seven kinds spawns, at most two at a time.
            // Letting one reach the top fails it.
            state = 112;
            if (tier == 1) {
                countdown = 500;
            } else {
                countdown = 1200;
            }
            successCount = 0;
            for (int i = 0; i < itemType.length; i++) {
                itemType[i] = 0;
            }
            String title = game.stringAt(162) + "\\N" + "\\N";
            String text = title + game.stringAt(172);
            game.scroller.setText(text);
            swapTimer = 0;
            messageTimer = 0;
            messageCooldown = 0;
        } else if (newState == 111) {
            System.out.println("catwalk->setState(): 111");
            game.screenId = 12;
            // Following challenge 111: the player moves a marker that must stay under the drifting
            // cat. Tier 1 needs more than 60 % of 500 frames (passMark 300); tier 2 needs more
            // than 75 % of 1000 (passMark 750).
            state = 111;
            if (tier == 1) {
                countdownTotal = 500;
            } else {
                countdownTotal = 1000;
            }
            countdown = countdownTotal;
            successCount = 0;
            safeMargin = 5;
            turnCounter = 0;
            messageTimer = 0;
            // The marker starts at the middle of the screen.
            markerX = game.screenWidth >> 1;
            if (tier == 1) {
                passMark = (countdown * 60) / 100;
            } else {
                passMark = (countdown * 75) / 100;
            }
            for (int i = 0; i < itemType.length; i++) {
                itemType[i] = 0;
            }
            String title = game.stringAt(161) + "\\N" + "\\N";
            String text = title + game.stringAt(171);
            game.scroller.setText(text);
            swapTimer = 0;
            messageTimer = 0;
            messageCooldown = 0;
        } else {
            state = newState;
        }
        System.out.println(">>>catwalk->setState(): " + newState);
    }

    public final int getState() {
        return state;
    }

    private void resetLevel() {
        // Normal walking speed is 3. Steering, frames, timers and counters are cleared here, but
        // health and score are left alone.
        speedLevel = 3;
        scrollSpeed = speedLevel;
        laneTick = 0;
        activeTimers = 0;
        swapIconRow = 0;
        fastIconRow = 0;
        slowIconRow = 0;
        fastTimer = 0;
        slowTimer = 0;
        comboBonus = false;
        distanceLeft = game.screenHeight;
        for (int i = 0; i < itemType.length; i++) {
            itemType[i] = 0;
            itemOffsetY[i] = 0;
        }
        catOffsetX = 0;
        stepSize = 2;
        stepDelay = 0;
        animState = 3;
        // The walk starts on frame 3 of the seven-frame sheet and frame 1 of the four-frame one,
        // with animState 3.
        frameOffset = catFrameWidth * (fourFrameSheet ? 1 : 3);
        liftFrame = 0;
        // Level 1 is 120 long and each level adds 40, so level 10 is 480.
        levelLength = 80 + level * 40;
        // firstEncounterAt is 10 % of the level plus a random share bounded by 40 %;
        // secondEncounterAt is 55 % plus a share bounded by 35 %.
        firstEncounterAt = game.nextRandom(levelLength * 40 / 100) + levelLength * 10 / 100;
        // Example at level 1: the first encounter falls at 12 plus a random share bounded by 48,
        // and the second at 66 plus one bounded by 42.
        secondEncounterAt = game.nextRandom(levelLength * 35 / 100) + levelLength * 55 / 100;
        distance = 0;
        phase = 0;
        // Shrinks with level: a 56-pixel frame gives 28 / 10 = 2, times 10 = 20 at level 1 and 2
        // at level 10. Screens 176 or narrower add 45 %, so 20 becomes 29.
        centerTolerance = (catFrameWidth >> 1) / 10 * (10 - level + 1);
        if (game.screenWidth <= 176) {
            centerTolerance += centerTolerance * 45 / 100;
        }
        driftTimer = 0;
        levelScore = 0;
        swapTimer = 0;
        liftDelay = 16;
        comboFlashTimer = 0;
        blinkTimer = 0;
        multiplier = 1;
        multiplierTimer = 0;
        comboParts = 50;
        // Level 1 gives 120 / 50 = 2, so a combo check comes every 2 distance units.
        comboStep = levelLength / comboParts;
        comboDistance = comboStep;
        comboCount = 0;
        lastComboDistance = 0;
        messageId = 0;
        messageTimer = 0;
        // The first praise or scold text waits until recordHit has been called 100 times.
        messageCooldown = 100;
        hitCount = 0;
        missCount = 0;
        maxCombo = 0;
        // The return value is mostly true. It is false on frames where the level-complete screen
        // or the intro is dismissed, an encounter dialog opens, health runs out or a following
        // challenge ends. In mini-game states it is miniGame.isRunning.
        turnSpeed = level - 1;
        state = 100;
    }

    // ============================================================
    // UPDATE
    // ============================================================
    public final boolean update(boolean firePressed, boolean leftPressed, boolean rightPressed, boolean selectPressed,
            boolean key4Pressed, boolean key5Pressed, boolean key6Pressed) {
        // Game over and all-levels-done screens do nothing here; paint draws their text.
        if (state == 103) {
            return true;
        }
        if (state == 102) {
            return true;
        }
        if (state == 105) {
            // Every liftDelay frames a new lift pose is chosen: the raised pose is held 4 frames
            // and the normal one 16. Narrow sheets and shadows under 25 pixels have no lift pose.
            if (game.frameTick % liftDelay == 0) {
                liftFrame = game.nextRandom(2);
                liftDelay = liftFrame != 1 ? 16 : 4;
                if (fourFrameSheet || shadowWidth < 25) {
                    liftFrame = 0;
                }
            }
            // For the first 40 frames the marker stands still in the middle. After that it moves
            // one pixel per frame and bounces between 0 and barWidth - 4.
            if (countdown <= 0) {
                int barWidth = shadowWidth < 25 ? shadowWidth << 1 : shadowWidth;
                markerX += markerDirection;
                if (markerX > barWidth - 4) {
                    markerX = barWidth - 4;
                    markerDirection = -markerDirection;
                } else if (markerX < 0) {
                    markerX = 0;
                    markerDirection = -markerDirection;
                }
                // A key only acts when it points against the marker's current direction, reversing
                // it. The non-short-circuit | and & give the same truth value as || and &&.
                if ((leftPressed | key4Pressed) & (markerDirection > 0)) {
                    game.playSound();
                    markerDirection = -markerDirection;
                } else if ((rightPressed | key6Pressed) & (markerDirection < 0)) {
                    game.playSound();
                    markerDirection = -markerDirection;
                }
                // Each frame strictly inside both margins counts successCount down from 100, so
                // 100 moving frames inside wins. A frame in an end zone opens the failure dialog,
                // whose follow-up 107 costs 16 health.
                if (markerX > safeMargin
                        && markerX < barWidth - safeMargin) {
                    successCount--;
                } else {
                    game.showMessage(game.stringAt(204), "", "", -1, -1, 107, -1);
                    recordHit(false);
                }
                if (successCount <= 0) {
                    String text = game.stringAt(193);
                    game.showMessage(text, "", "", -1, -1, 106, -1);
                    catOffsetX = 0;
                    recordHit(true);
                }
            } else {
                countdown--;
            }
            return true;
        }
        // Mini-game states. While screenId is 34 the outcome brings no dialog and no reward, and
        // paint writes WIN or LOSE instead. Otherwise result 2 leads to the 106 dialog and result
        // 4 to the 107 one.
        if (state >= 113) {
            if (game.screenId == 34) {
                if (miniGame.result == 2) {
                    return true;
                }
                if (miniGame.result == 4) {
                    return true;
                }
            }
            boolean running = miniGame.isRunning();
            if (game.screenId == 34) {
                return running;
            }
            if (miniGame.result == 2) {
                String text = game.stringAt(193);
                int slot;
                // Phase 1 means the first encounter of this level is running, so it uses the
                // level's even slot. Anything else uses the odd one.
                if (phase == 1) {
                    slot = (level - 1 << 1);
                } else {
                    slot = (level - 1 << 1) + 1;
                }
                // Bit 0x10000 of the slot records a won encounter. Only the first win sets it,
                // saves the run, adds the extra reward lines and passes the slot index to
                // showMessage. Later wins pass -1.
                if ((game.progressData[slot + 22] & 0x10000) == 0) {
                    game.progressData[slot + 22] |= 0x10000;
                    saveProgress();
                    text += "\\N\\N" + game.stringAt(212);
                    text += "\\N" + game.stringAt(slot + 120);
                    text += "\\N" + game.stringAt(194 + game.nextRandom(3));
                } else {
                    slot = -1;
                }
                game.showMessage(text, "", "", -1, -1, 106, slot);
                recordHit(true);
            }
            if (miniGame.result == 4) {
                String text = game.stringAt(204);
                game.showMessage(text, "", "", -1, -1, 107, -1);
                recordHit(false);
            }
            return running;
        }
        // Level-complete screen: it waits for fire, key 5 or select. It then moves to the next
        // level, or to state 103 after level 10; a replayed level asks the host for screen 32
        // instead.
        if (state == 101) {
            updateSparkles();
            frameCounter++;
            if (!firePressed && !key5Pressed && !selectPressed) {
                return true;
            }
            if (!replaying) {
                level++;
                if (level > 10) {
                    setState(103);
                } else {
                    setState(100);
                }
            } else {
                game.screenChangeRequested = true;
                game.setScreen(32);
            }
            return false;
        }
        // The curtain holds the frame still for 32 calls. Sparkles reroll only during the first
        // 16, while paint still draws them.
        if (curtainTimer > 0) {
            curtainTimer--;
            if (curtainTimer > 16) {
                updateSparkles();
            }
            return true;
        }
        // The level-start prompt waits for a key, and the press itself moves nothing.
        if (!introDone) {
            if (!selectPressed && !key5Pressed && !firePressed) {
                return true;
            }
            introDone = true;
            showMessages = false;
            return false;
        }

        if (state == 100) {
            if (phase == 0) {
                // Reaching firstEncounterAt starts the level's first encounter. The slot's low byte
                // kind selects texts 160 + kind and 170 + kind and passes state 110 + kind and 104
                // to the dialog; for 113 and 114 the reward amount is filled in.
                if (distance >= firstEncounterAt) {
                    phase = 1;
                    game.playSound();
                    // Each level owns two consecutive slots from 22: level 1 uses 22 and 23, level
                    // 3 uses 26 and 27. The first encounter reads the even one.
                    final int slotIndex = 22 + (level - 1 << 1);
                    final int kind = game.progressData[slotIndex] & 0xff;
                    String text = game.stringAt(kind + 160) + "\\N" + "\\N";
                    text += game.stringAt(kind + 170) + "\\N" + "\\N";
                    text += game.stringAt(192);
                    game.playSound();
                    if (kind + 110 == 113) {
                        int tier = 1;
                        if (level > 5) {
                            tier = 2;
                        }
                        text = GameScreen2.replaceFirst(text, "<V>", Integer
                                .toString(MiniGame.rewardAmount(1, tier)));
                    }
                    if (kind + 110 == 114) {
                        int tier = 1;
                        if (level > 5) {
                            tier = 2;
                        }
                        text = GameScreen2.replaceFirst(text, "<V>", Integer
                                .toString(MiniGame.rewardAmount(2, tier)));
                    }
                    // Passes the slot only if its encounter has not been won yet, so the dialog
                    // gets -1 after a win.
                    int slot = level - 1 << 1;
                    if ((game.progressData[slot + 22] & 0x10000) != 0) {
                        slot = -1;
                    }
                    game.showMessage(text, game.stringAt(1),
                            game.stringAt(2), kind + 110, 104, 0, slot);
                    return false;
                }
            } else if (phase == 1 && distance >= secondEncounterAt) {
                phase = 2;
                final int slotIndex = 22 + (level - 1 << 1) + 1;
                final int kind = game.progressData[slotIndex] & 0xff;
                String text = game.stringAt(kind + 160) + "\\N" + "\\N";
                text += game.stringAt(kind + 170) + "\\N" + "\\N";
                text += game.stringAt(192);
                game.playSound();
                if (kind + 110 == 113) {
                    int tier = 1;
                    if (level > 5) {
                        tier = 2;
                    }
                    text = GameScreen2.replaceFirst(text, "<V>", Integer
                            .toString(MiniGame.rewardAmount(1, tier)));
                }
                if (kind + 110 == 114) {
                    int tier = 1;
                    if (level > 5) {
                        tier = 2;
                    }
                    text = GameScreen2.replaceFirst(text, "<V>", Integer
                            .toString(MiniGame.rewardAmount(2, tier)));
                }
                int slot = (level - 1 << 1) + 1;
                if ((game.progressData[slot + 22] & 0x10000) != 0) {
                    slot = -1;
                }
                game.showMessage(text, game.stringAt(1),
                        game.stringAt(2), kind + 110, 104, 0, slot);
                return false;
            }
        }
        // While screenId is 34, a finished challenge freezes here so paint can keep showing its
        // WIN or LOSE result.
        if (game.screenId == 34 && (countdown <= 0)) {
            return true;
        }
        // Completing the level enters state 101, but the rest of this frame's walking code still
        // runs.
        if (distance >= levelLength) {
            setState(101);
        }
        if (health <= 0) {
            setState(102);
            return false;
        }
        // When the swap ends, decayTimers moves the other effect icons up one row.
        if (swapTimer > 0) {
            swapTimer--;
            if (swapTimer == 0) {
                decayTimers();
            }
            // controls are swapped while this timer runs
            if (!leftPressed && !key4Pressed) {
                if (rightPressed || key6Pressed) {
                    key6Pressed = rightPressed = false;
                    key4Pressed = leftPressed = true;
                }
            } else {
                key4Pressed = leftPressed = false;
                key6Pressed = rightPressed = true;
            }
        }
        // The cat cannot be steered in state 111: left and right move the marker 3 pixels per
        // frame instead. The right limit keeps the marker's bar, two frames wide for 32-pixel
        // frames, on screen.
        if (state == 111) {
            if (!leftPressed && !key4Pressed) {
                if (rightPressed || key6Pressed) {
                    markerX += 3;
                    if (catFrameWidth == 32) {
                        if (markerX > game.screenWidth - (catFrameWidth << 1)) {
                            markerX = game.screenWidth - (catFrameWidth << 1) - 1;
                        }
                    } else if (markerX > game.screenWidth - catFrameWidth) {
                        markerX = game.screenWidth - catFrameWidth;
                    }
                }
            } else {
                markerX -= 3;
                if (markerX < 0) {
                    markerX = 0;
                }
            }
            countdown--;
            if (countdown <= 0) {
                if (game.screenId == 34) {
                    return true;
                }
                if (successCount > passMark) {
                    String text = game.stringAt(193);
                    int slot;
                    if (phase == 1) {
                        slot = (level - 1 << 1);
                    } else {
                        slot = (level - 1 << 1) + 1;
                    }
                    if ((game.progressData[slot + 22] & 0x10000) == 0) {
                        game.progressData[slot + 22] |= 0x10000;
                        saveProgress();
                        text += "\\N\\N" + game.stringAt(212);
                        text += "\\N" + game.stringAt(slot + 120);
                        text += "\\N" + game.stringAt(194 + game.nextRandom(3));
                    } else {
                        slot = -1;
                    }
                    game.showMessage(text, "", "", -1, -1, 106, slot);
                    recordHit(true);
                    return false;
                }
                game.showMessage(game.stringAt(204), "", "", -1, -1, 107, -1);
                recordHit(false);
                return false;
            }
            // dx compares the marker's left edge with the cat's. For 32-pixel frames the bar is 64
            // wide and shifted by 16, and the marker counts as on target when within a third of
            // the bar width: 18 pixels for a 56 frame, 21 for a 32 frame.
            int dx = markerX - (catBaseX + catOffsetX);
            int range = catFrameWidth;
            if (catFrameWidth == 32) {
                dx += range >> 1;
                range = catFrameWidth << 1;
            }
            if (dx < 0) {
                dx = -dx;
            }
            if (dx < range / 3) {
                successCount++;
            }
        }
        // A press moves the cat by stepSize and sets turnCounter to twice a random value bounded
        // by turnSpeed, negative for left. After release, the cat keeps sliding for that many
        // frames.
        if (state != 111 && (leftPressed || key4Pressed)) {
            catOffsetX -= stepSize;
            turnCounter = -(game.nextRandom(turnSpeed) << 1);
        } else if (state != 111 && (rightPressed || key6Pressed)) {
            catOffsetX += stepSize;
            turnCounter = game.nextRandom(turnSpeed) << 1;
        } else if (animState != 100) {
            if (turnCounter > 0) {
                turnCounter--;
                catOffsetX += turnSpeed >> 1;
            }
            if (turnCounter < 0) {
                turnCounter++;
                catOffsetX -= turnSpeed >> 1;
            }
            // While a praise or scold text shows, the idle cat is also pushed right by stepSize
            // each frame.
            if (messageTimer > 0) {
                catOffsetX += stepSize;
            }
            // A new drift lasts a random number of frames bounded by catBaseX and moves stepSize /
            // 2 = 1 pixel per frame. An even duration drifts left and an odd one right. In state
            // 111 drifts are twice as fast and half as long.
            if (driftTimer-- <= 0) {
                driftTimer = game.nextRandom(catBaseX);
                driftStep = stepSize >> 1;
                if (driftTimer % 2 == 0) {
                    driftStep = -driftStep;
                }
                if (state == 111) {
                    driftTimer >>= 1;
                    driftStep <<= 1;
                }
            } else {
                catOffsetX += driftStep;
            }
            // In state 111 the cat bounces off the edge margins instead of being stopped by
            // checkCatBounds.
            if ((state == 111)
                    && ((catOffsetX >= catBaseX - edgeMargin)
                    || (catOffsetX <= -(catBaseX - edgeMargin)))) {
                driftStep = -driftStep;
                catOffsetX += driftStep;
                driftTimer = 0;
            }
        }
        // A frozen walk (animState 100) resumes once the cat is back strictly inside the margins,
        // with the normal speed.
        if ((animState == 100) && (catOffsetX > -(catBaseX - edgeMargin))
                && (catOffsetX < catBaseX - edgeMargin)) {
            animState = 0;
            scrollSpeed = speedLevel;
        }
        // Distance advances only when frameTick is a multiple of 16. At speed 3, level 1's 120
        // units take 40 such steps, about 640 frames.
        if ((state == 100) && ((game.frameTick & 0xf) < 1)) {
            distance += scrollSpeed;
            comboDistance -= scrollSpeed;
            distanceLeft -= scrollSpeed;
        }
        if (state != 111) {
            checkCatBounds(true);
            if (messageTimer > 0) {
                messageTimer--;
            }
            // Equivalent to |catOffsetX| <= centerTolerance.
            if (((catOffsetX >= 0) && (catOffsetX <= centerTolerance))
                    || ((catOffsetX <= 0) && (catOffsetX >= -centerTolerance))) {
                // A combo step needs the cat centred when comboDistance runs out, at a new
                // distance value. Level 10 has no combos.
                if ((comboDistance <= 0) && (distance != lastComboDistance)
                        && (level != 10)) {
                    comboCount++;
                    lastComboDistance = distance;
                    comboDistance = comboStep;
                    comboFlashTimer = 20;
                    // The first step only starts the chain. Steps 2, 3 and 4 give 10, 20 and 30
                    // points, and every later step gives 40, each scaled by the multiplier.
                    if (comboCount == 2) {
                        addScore(10);
                    } else if (comboCount == 3) {
                        addScore(20);
                    } else if (comboCount == 4) {
                        addScore(30);
                    } else if (comboCount > 4) {
                        addScore(40);
                    }
                    if (comboCount > maxCombo) {
                        maxCombo = comboCount;
                    }
                    if (comboCount > 35) {
                        comboBonus = true;
                    }
                }
                // Called every frame, so being centred or not keeps feeding the praise and scold
                // texts.
                recordHit(true);
            } else {
                // An off-centre combo check breaks the chain.
                if ((comboDistance <= 0) && (distance != lastComboDistance)) {
                    comboCount = 0;
                    lastComboDistance = distance;
                    comboDistance = comboStep;
                }
                recordHit(false);
            }
        } else {
            checkCatBounds(false);
        }
        updateSparkles();
        // stepDelay counts frames between walk steps. A value of 0 steps every second frame, 1
        // every third and 2 every fourth, so faster scrolling animates faster.
        if (stepDelay-- < 0) {
            // Four-frame sheet: the six-step cycle plays frames 0, 1, 2, 3, 2, 1.
            if (fourFrameSheet) {
                switch (animState) {
                    default:
                        break;

                    case 0:
                        frameOffset = 0;
                        break;

                    case 1:
                        frameOffset = catFrameWidth;
                        break;

                    case 2:
                        frameOffset = catFrameWidth << 1;
                        break;

                    case 3:
                        frameOffset = catFrameWidth * 3;
                        break;

                    case 4:
                        frameOffset = catFrameWidth << 1;
                        break;

                    case 5:
                        frameOffset = catFrameWidth;
                        break;

                    // The frozen pose stops scrolling and returns before lanes and items move.
                    case 100:
                        frameOffset = catFrameWidth;
                        scrollSpeed = 0;
                        return true;
                }
                animState++;
                animState = animState <= 5 ? animState : 0;
            } else {
                // Seven-frame sheet: the twelve-step cycle plays frames 0 to 6 and back down to 1.
                switch (animState) {
                    default:
                        break;

                    case 0:
                        frameOffset = 0;
                        break;

                    case 1:
                        frameOffset = catFrameWidth;
                        break;

                    case 2:
                        frameOffset = catFrameWidth << 1;
                        break;

                    case 3:
                        frameOffset = catFrameWidth * 3;
                        break;

                    case 4:
                        frameOffset = catFrameWidth << 2;
                        break;

                    case 5:
                        frameOffset = catFrameWidth * 5;
                        break;

                    case 6:
                        frameOffset = catFrameWidth * 6;
                        break;

                    case 7:
                        frameOffset = catFrameWidth * 5;
                        break;

                    case 8:
                        frameOffset = catFrameWidth << 2;
                        break;

                    case 9:
                        frameOffset = catFrameWidth * 3;
                        break;

                    case 10:
                        frameOffset = catFrameWidth << 1;
                        break;

                    case 11:
                        frameOffset = catFrameWidth;
                        break;

                    case 100:
                        frameOffset = catFrameWidth * 3;
                        scrollSpeed = 0;
                        return true;
                }
                animState++;
                animState = animState <= 11 ? animState : 0;
            }
            if (scrollSpeed > 3) {
                stepDelay = 0;
            } else if (scrollSpeed < 3) {
                stepDelay = 2;
            } else {
                stepDelay = 1;
            }
        }
        if (game.frameTick % liftDelay == 0) {
            liftFrame = game.nextRandom(2);
            liftDelay = liftFrame != 1 ? 16 : 4;
            if (fourFrameSheet || shadowWidth < 25) {
                liftFrame = 0;
            }
        }
        // Lanes move before items, and the item pass does both pickups and spawning.
        updateLanes();
        updateItems();
        return true;
    }

    // ============================================================
    // PAINT
    // ============================================================
    public final void paint(Graphics g) {
        // Each drawing step sets its own clip, because sheets are cut with clips and a leftover
        // clip would hide later drawing.
        g.setClip(0, 0, game.screenWidth, game.screenHeight);

        int screenW = game.screenWidth;
        g.drawImage(backgroundImage, 0, 0, 20);
        // With screenId 18, only the background is drawn.
        if (game.screenId == 18)
            return;

        int screenH = game.screenHeight;

        // Scales with width: 15 at 240 pixels. valueMargin is that many percent of the width, which
        // is 36 at 240.
        int columnPercent = 15 * screenW / 240;

        int valueMargin = screenW * columnPercent / 100;
        // labelMargin equals valueMargin, so labels and values sit symmetrically in the panel.
        int labelMargin = screenW * columnPercent / 100;
        if (state == 101) // level complete
        {
            // Panel margin as a percentage of the width, chosen by screen height. A 240x320 screen
            // gives marginPercent = 8 and a 19-pixel margin.
            int marginPercent;
            if (screenH <= 130) {
                marginPercent = 2;
            } else if (screenH <= 160) {
                marginPercent = 4 * screenW / 240;
            } else {
                marginPercent = 8 * screenW / 240;
            }
            int margin = marginPercent * screenW / 100;
            g.setClip(0, 0, screenW, screenH);
            // The clip limits the gradient to the panel before the outline is drawn with the full
            // screen clip.
            g.setClip(margin, margin << 1, screenW - (margin << 1) - 1,
                    screenH - (margin << 2) - 1);
            game.drawGradient(g, margin << 1,
                    screenH - (margin << 2) - 1, game.barColorA,
                    game.barColorB, true);
            g.setColor(game.outlineColor);
            g.setClip(0, 0, screenW, screenH);
            g.drawRect(margin, margin << 1, screenW - (margin << 1) - 1,
                    screenH - (margin << 2) - 1);
            String levelText = game.stringAt(20) + " "
                    + Integer.toString(level);
            String titleText = levelText + " "
                    + game.stringAt(38);
            int rowY = (margin << 1) + 4;
            // The title is centred on one line. If it would start left of the margin, it splits
            // into two centred lines with the level line above.
            int titleX = (screenW - game.measureWidth(titleText, 1)) >> 1;
            if (titleX < margin) {
                int levelX = (screenW - game.measureWidth(levelText,
                        1)) >> 1;
                game.drawText(g, levelText, levelX, rowY - game.lineHeight,
                        1, 16, 0, 0);
                int doneX = (screenW - game.measureWidth(game.stringAt(38),
                        1)) >> 1;
                game.drawText(g, game.stringAt(38), doneX, rowY, 1, 16, 0, 0);
            } else {
                game.drawText(g, titleText, titleX, rowY, 1, 16, 0, 0);
            }
            // Statistic rows are 12 pixels apart, with labels left-aligned and values
            // right-aligned at the same margin.
            rowY += screenH / 10 + 12;
            game.drawText(g, game.stringAt(22), labelMargin, rowY, 1, 16, 0, 0);
            game.drawText(g, Integer.toString(hitCount),
                    screenW - game.measureWidth(Integer.toString(hitCount), 1) - valueMargin, rowY, 1, 16, 0, 0);
            rowY += 12;
            game.drawText(g, game.stringAt(23), labelMargin, rowY, 1, 16, 0, 0);
            game.drawText(g, Integer.toString(missCount),
                    screenW - game.measureWidth(Integer.toString(missCount), 1) - valueMargin, rowY, 1, 16, 0, 0);
            rowY += 12;
            game.drawText(g, game.stringAt(24), labelMargin, rowY, 1, 16, 0, 0);
            game.drawText(g, Integer.toString(health) + "%",
                    screenW - game.measureWidth(Integer.toString(health) + "%", 1) - valueMargin, rowY,
                    1, 16, 0, 0);
            rowY += 12;
            game.drawText(g, game.stringAt(25), labelMargin, rowY, 1, 16, 0, 0);
            // Matches the in-game display of comboCount - 1, since the first combo step only
            // starts a chain.
            int bestCombo = maxCombo - 1;
            if (bestCombo < 0) {
                bestCombo = 0;
            }
            game.drawText(g, Integer.toString(bestCombo),
                    screenW - game.measureWidth(Integer.toString(bestCombo), 1) - valueMargin, rowY, 1, 16, 0, 0);
            if (comboBonus) {
                rowY += 12;
                game.drawText(g, game.stringAt(213), labelMargin, rowY, 1, 16, 0, 0);
                game.drawText(g, Integer.toString(1000),
                        screenW - game.measureWidth(Integer.toString(1000), 1) - valueMargin, rowY, 1, 16, 0, 0);
            }
            rowY += 12;
            game.drawText(g, game.stringAt(26), labelMargin, rowY, 1, 16, 0, 0);
            game.drawText(g, Integer.toString(levelScore),
                    screenW - game.measureWidth(Integer.toString(levelScore), 1) - valueMargin, rowY, 1, 16, 0, 0);
            // The total row sits 24 pixels below the level score row, or 18 when the bonus row
            // takes space.
            int totalY = rowY + (12 + (comboBonus ? 6 : 12));
            int totalX = margin << 1;
            game.drawText(g, game.stringAt(27), totalX, totalY, 1, 0, 0, 0);
            game.drawText(g, Integer.toString(score),
                    screenW - game.measureWidth(Integer.toString(score), 1) - totalX, totalY, 1, 0, 0, 0);
            paintSparkles(g);
            // The bonus image appears 20 frames after the screen opens. It goes under the total on
            // screens taller than 220 and in the top-right corner otherwise.
            if (bonusImage != null && comboBonus && frameCounter > 20) {
                g.setClip(0, 0, screenW, screenH);
                if (screenH > 220) {
                    g.drawImage(
                            bonusImage,
                            screenW - (margin << 1) - 1 - bonusImage.getWidth(),
                            totalY + 12 + 6, 20);
                } else {
                    g.drawImage(bonusImage, screenW - bonusImage.getWidth() - 2, 2, 20);
                }
            }
            if (showMessages && screenH >= 160) {
                paintMessages(g);
            }
            return;
        }
        if (state >= 113) {
            miniGame.paint(g);
            // Draws a small downward wedge in the bottom-right corner: lines of 8, 6, 4 and 2
            // pixels on successive rows starting 8 pixels above the bottom.
            int arrow = 7;
            int arrowX = screenW - 7 - 4;
            int arrowY = screenH - 7 - 1;
            g.setClip(0, 0, screenW, screenH);
            g.setColor(game.focusColor);
            while (arrow > 3) {
                g.drawLine(arrowX + 7 - arrow, arrowY, arrowX + arrow, arrowY);
                arrow--;
                arrowY++;
            }
            if (game.screenId == 34) {
                if (miniGame.result == 2) {
                    game.drawText(g, "WIN", 0, 0, 0, 0, 0, 0);
                    return;
                }
                if (miniGame.result == 4) {
                    game.drawText(g, "LOSE", 0, 0, 0, 0, 0, 0);
                }
            }
            return;
        }
        paintSparkles(g);
        // The marker is white while on target and red otherwise, using the same test as update.
        if ((state == 111) && (countdown > 0)) {
            g.setClip(0, 0, screenW, screenH);
            int dx = (markerX - (catBaseX + catOffsetX));
            int range = catFrameWidth;
            if (catFrameWidth == 32) {
                dx += range >> 1;
                range <<= 1;
            }
            if (dx < 0) {
                dx = -dx;
            }
            if (dx < range / 3) {
                g.setColor(0xffffff);
            } else {
                g.setColor(0xff0000);
            }
            // The marker sits at the cat's feet: half a frame high for 32-pixel frames and a
            // quarter frame otherwise.
            int markerY = catBaseY + catFrameHeight;
            if (catFrameWidth == 32) {
                markerY -= (catFrameWidth >> 1);
                g.fillRoundRect(markerX, markerY, range, (catFrameWidth >> 1),
                        60, 60);
            } else {
                markerY -= (catFrameWidth >> 2);
                g.fillRoundRect(markerX, markerY, catFrameWidth, (catFrameWidth >> 2),
                        60, 60);
            }
        }
        // Each segment is clipped to one strip, and the image is raised by laneOffsetY so that
        // strip shows through.
        for (int i = 0; i < laneBoundX.length; i++) {
            g.setClip(laneBoundX[i], laneY[i], laneWidth, laneHeight);
            g.drawImage(laneImage, laneBoundX[i], laneY[i]
                    - laneOffsetY[i], 20);
        }

        paintItems(g);

        // During grace the cat is hidden when frameTick & 7 is 5, 6 or 7.
        boolean mustDrawCat = true;
        if (blinkTimer > 0) {
            blinkTimer--;
            if ((game.frameTick & 0x7) > 4) {
                mustDrawCat = false;
            }
        }
        if (mustDrawCat) {
            // The shadow row goes down first, offset for the current walk frame; liftFrame 1
            // raises the image one row to show the lifted pose.
            int step = frameOffset / catFrameWidth;
            int drawX = catBaseX + catOffsetX;
            int drawY = catBaseY;
            drawX += frameOffsetX[step];
            drawY += frameOffsetY[step];
            g.setClip(drawX, drawY, shadowWidth, shadowHeight);
            g.drawImage(catImage, drawX, drawY - liftFrame
                    * shadowHeight, 20);
            drawX = catBaseX + catOffsetX;
            drawY = catBaseY;
            // The cat frame is drawn over its shadow, and shifting the sheet left by frameOffset
            // selects the walk frame.
            g.setClip(drawX, drawY, catFrameWidth, catFrameHeight);
            g.drawImage(catSheet, drawX - frameOffset, drawY, 20);
        }
        // The text shows on half the frames, centred near the bottom, with bushes scattered under
        // it. pad centres a line in a 20-pixel band.
        if (messageTimer > 0) {
            final int textWidth = game.measureWidth(game.stringAt(messageId), 1);
            final int pad = 20 - game.lineHeight >> 1;
            final int textX = (screenW - textWidth) >> 1;
            if ((game.frameTick & 0x7) > 3) {
                game.drawText(g, game.stringAt(messageId), textX,
                        screenH - 20 + pad, 1, 20, 0, 0);
            }
            paintBushes(g, textX - 32, screenH
                    - pad, textWidth + 64, pad);
        }
        // Tally bar under the marker: filled by successCount / countdownTotal, green once past
        // passMark, with a second outline marking passMark. With barW 56, total 500 and 250 frames
        // on target, 28 pixels are filled.
        if (state == 111) {
            g.setClip(0, 0, screenW, screenH);
            int markerY = catBaseY + catFrameHeight - (catFrameWidth >> 2);
            int barY = markerY + ((catFrameWidth >> 2) + 4);
            int barW = catFrameWidth;
            if (catFrameWidth == 32) {
                barY -= 3;
                barW = catFrameWidth << 1;
            }
            g.setColor(0);
            g.fillRect(markerX, barY, barW, 6);
            if (successCount > passMark) {
                g.setColor(0xff00);
            } else {
                g.setColor(0xff0000);
            }
            g.fillRect(markerX, barY, (barW * successCount)
                    / countdownTotal, 6);
            g.setColor(0xffffff);
            g.drawRect(markerX, barY, barW, 6);
            g.drawRect(markerX, barY,
                    (barW * passMark)
                    / countdownTotal, 6);
        }
        // Progress in percent. Example: distance 60 of 120 is 50 %, which fills 120 pixels on a
        // 240-wide screen.
        int progress = (distance * 100) / levelLength;
        int barX = 0;
        // The progress image holds the empty bar in its top half and the full bar in its bottom
        // half. It is tiled across the screen, and the full half is clipped to the progress width.
        if (progressBarImage != null) {
            final int halfHeight = progressBarImage.getHeight() >> 1;
            while (barX < screenW) {
                g.setClip(barX, 2, progressBarImage.getWidth(), halfHeight);
                g.drawImage(progressBarImage, barX, 2, 20);
                g.setClip(0, 2, (screenW * progress) / 100, halfHeight);
                g.drawImage(progressBarImage, barX, 2 - halfHeight, 20);
                barX += progressBarImage.getWidth();
            }
        } else {
            g.setClip(0, 2, screenW, 10);
            g.setColor(game.buttonColor);
            g.fillRect(0, 2, screenW, 10);
            g.setColor(game.borderColor);
            g.fillRect(0, 2, (screenW * progress) / 100, 10);
        }
        int healthY = 32;
        int healthW;
        int healthH;
        // The health image holds the full bar in its left half and the empty bar in its right
        // half. The empty half covers the missing share from the top: 80 pixels high at 75 %
        // health shows 20 pixels of it.
        if (healthBarImage != null) {
            if (screenH <= 176) {
                healthY = 20;
            }
            healthW = healthBarImage.getWidth() >> 1;
            healthH = healthBarImage.getHeight();
            g.setClip(8, healthY, healthW, healthH + 1);
            g.drawImage(healthBarImage, 8, healthY, 20);
            g.setClip(8, healthY, healthW, healthH
                    - ((healthH * health) / 100));
            g.drawImage(healthBarImage, 8 - healthW, healthY,
                    20);
        } else {
            // Without an image, the bar is 7 pixels wide and 120 / 320 of the screen high, halved
            // below 126 pixels. The shadow colour covers the missing share from the top.
            healthW = 7;
            healthH = (120 * screenH) / 320;
            if (screenH < 126) {
                healthH >>= 1;
            }
            g.setClip(8, 32, 7, healthH);
            g.setColor(game.accentColor);
            g.fillRect(8, 32, 7, healthH);
            g.setColor(game.shadowColor);
            g.fillRect(8, 32, 7, healthH
                    - ((healthH * health) / 100));
        }
        int comboY = healthY + healthH + 4;
        int healthLabelX;
        // The label is right-aligned with the bar's right edge but kept at least 1 pixel from the
        // screen edge.
        if ((healthLabelX = 8 + (healthW - game.measureWidth(game.stringAt(205), 1))) < 1) {
            healthLabelX = 1;
        }
        game.drawText(g, game.stringAt(205), healthLabelX, healthY - game.lineHeight - 1, 1, 16,
                0, 0);
        // multiplierY stays 15 in challenge states, which place the effect icons directly under
        // the timer.
        int multiplierY = 15;
        if ((state != 111) && (state != 110) && (state != 112)) {
            drawDigits(g, Integer.toString(score), screenW
                    - digitWidth(score) - 5, 15);
            // The combo count flashes for 20 painted frames after each step, with bushes drawn
            // under it.
            if (comboCount > 1) {
                int flash = 0;
                if (comboFlashTimer > 0) {
                    comboFlashTimer--;
                    if ((game.frameTick & 7) > 3) {
                        flash = 4;
                    }
                }
                int comboWidth = game.measureWidth(game.stringAt(28), 1);
                game.drawText(g, game.stringAt(28), 5, comboY, 1, flash + 16, 0, 0);
                game.drawText(
                        g,
                        Integer.toString(comboCount
                        - 1),
                        5 + ((comboWidth - game.measureWidth(Integer.toString(comboCount - 1), 1)) >> 1),
                        game.lineHeight + 2 + comboY, 1, flash + 16, 0, 0);
                paintBushes(g, 0, comboY + 15, comboWidth + 20, 32);
            }
            multiplierY = 15 + digitHeight + 2;
            if (multiplierTimer > 0) {
                multiplierTimer--;
                int style = 4;
                // The multiplier flashes during its first 60 of 160 frames. The image has one row
                // per multiplier: (multiplier >> 1) - 1 maps 2, 4 and 6 to rows 0, 1 and 2.
                if ((multiplierTimer > 100) && ((game.frameTick & 7) > 3)) {
                    style = 0;
                }
                if (multiplierImage == null) {
                    int textX = (screenW - 5)
                            - game.measureWidth("X" + Integer.toString(multiplier), 1);
                    game.drawText(g, "X" + Integer.toString(multiplier),
                            textX, multiplierY, 1, style, 0, 0);
                } else if (style == 4) {
                    int clipX = (screenW - 5)
                            - multiplierImage.getWidth();
                    final int rowH = multiplierImage.getHeight() / 3;
                    g.setClip(clipX, multiplierY, multiplierImage.getWidth(), rowH);
                    g.drawImage(multiplierImage, clipX, multiplierY - ((multiplier >> 1) - 1) * rowH, 20);
                }
                if (multiplierTimer == 0) {
                    multiplier = 1;
                }
            }
        } else {
            // Challenge states show countdown / 20 in place of the score, blinking, with the first
            // half of iconImage before it.
            int timerX = screenW
                    - digitWidth(countdown / 20) - 5;
            if (iconImage != null) {
                g.setClip(timerX - iconImage.getWidth(), 15,
                        iconImage.getWidth(), iconImage.getHeight() / 2);
                g.drawImage(iconImage, timerX - iconImage.getWidth(),
                        15, 20);
            }
            if ((game.frameTick & 15) < 7) {
                drawDigits(
                        g,
                        Integer.toString(countdown
                        / 20), timerX, 15);
            }
            // While screenId is 34, the finished challenge is reported as text. State 111 wins
            // above passMark, and states 110 and 112 win with successCount 0.
            if (game.screenId == 34) {
                if (countdown <= 0) {
                    if (state == 111) {
                        if (successCount > passMark) {
                            game.drawText(g, "WIN", 0, 0, 0, 0, 0, 0);
                            return;
                        }
                        game.drawText(g, "LOSE", 0, 0, 0, 0, 0, 0);
                        return;
                    }
                    if (successCount == 0) {
                        game.drawText(g, "WIN", 0, 0, 0, 0, 0, 0);
                        return;
                    }
                    game.drawText(g, "LOSE", 0, 0, 0, 0, 0, 0);
                }
                return;
            }
        }
        int lineHeight = game.lineHeight;
        int iconX = screenW - itemWidth - 5;
        int iconTop = multiplierY + lineHeight;
        // Icons for the three timed effects stack under the score by their index, with rows
        // overlapping by 3 pixels. The icon at index 0 flashes by switching to the next sprite
        // row. A single-row hazard sheet has no rows to switch and no overlap.
        int overlap = 3;
        int rowOffset = itemLength;
        // A one-row hazard sheet leaves the icons stacked with no overlap and no flashing.
        if (hazardSheet.getHeight() == itemLength) {
            overlap = rowOffset = 0;
        }
        // Swap icon: hazard sheet column 2, as item type 9 is drawn.
        if (swapTimer > 0) {
            int iconY = iconTop + swapIconRow
                    * (itemLength - overlap);
            int sheetY = rowOffset;
            if (swapIconRow == 0 && (game.frameTick & 7) > 3) {
                sheetY += rowOffset;
            }
            g.setClip(iconX, iconY, itemWidth, itemLength);
            g.drawImage(hazardSheet, iconX
                    - (itemWidth << 1), iconY - sheetY, 20);
        }
        // Speed-up icon: hazard sheet column 1, as item type 8.
        if (fastTimer > 0) {
            int iconY = iconTop + fastIconRow
                    * (itemLength - overlap);
            int sheetY = rowOffset;
            if (fastIconRow == 0 && (game.frameTick & 7) > 3) {
                sheetY += rowOffset;
            }
            g.setClip(iconX, iconY, itemWidth, itemLength);
            g.drawImage(hazardSheet, iconX - itemWidth, iconY - sheetY, 20);
        }
        // Slow-down icon: item sheet column 2, as item type 6.
        if (slowTimer > 0) {
            int iconY = iconTop + slowIconRow
                    * (itemLength - overlap);
            int sheetY = rowOffset;
            if (slowIconRow == 0 && (game.frameTick & 7) > 3) {
                sheetY += rowOffset;
            }
            g.setClip(iconX, iconY, itemWidth, itemLength);
            g.drawImage(itemSheet, iconX
                    - (itemWidth << 1), iconY - sheetY, 20);
        }
        // The intro overlay is a light band across the middle with a blinking prompt under the
        // level title.
        if (!introDone) {
            int style = 0;
            if ((game.frameTick & 7) > 3) {
                style = 4;
            }
            style += 16;
            int pressX = (screenW - game
                    .measureWidth(game.stringAt(40), 1)) >> 1;
            int top = (screenH - (game.lineHeight << 2)) >> 1;
            int middle = top + (top >> 1);
            g.setClip(0, 0, screenW, screenH);
            g.setColor(248, 224, 232);
            g.fillRect(0, middle - game.lineHeight - 3, screenW,
                    (game.lineHeight << 1) + 5);
            game.drawText(g, game.stringAt(40), pressX, middle, 1, style, 0, 0);
            String levelText = game.stringAt(20) + " "
                    + Integer.toString(level);
            int levelX = (screenW - game.measureWidth(levelText, 1)) >> 1;
            game.drawText(
                    g,
                    game.stringAt(20) + " "
                    + Integer.toString(level), levelX, middle
                    - game.lineHeight - 2, 1, 20, 0, 0);
            // Levels 4 to 6 show hint 45 and levels 7 to 9 show hint 50, right-aligned near the
            // bottom. On screens under 160 pixels it starts at the bottom edge.
            if (level >= 4 && level <= 9) {
                int hintId = 45;
                if (level > 6) {
                    hintId = 50;
                }
                int margin = screenW * 5 / 100;
                int hintRight = screenW - (margin << 1);
                int hintY = screenH
                        - (game.lineHeight << 2);
                if (screenH < 160) {
                    hintY = screenH;
                }
                int hintX = hintRight - game.measureWidth(game.stringAt(hintId), 1);
                game.drawText(g, game.stringAt(hintId), hintX, hintY + 2, 1, 20, 0,
                        0);
            }
        }
        if (showMessages && screenH >= 160) {
            paintMessages(g);
        }
        // Balance overlay: every second screen row is filled, then the shadow, the balance bar and
        // the cat are drawn on top.
        if (state == 105) {
            g.setClip(0, 0, screenW, screenH);
            g.setColor(game.textColor);
            for (int i = 0; i < screenH; i += 2) {
                g.fillRect(0, i, screenW, 1);
            }
            int step = frameOffset / catFrameWidth;
            int drawX = catBaseX + catOffsetX;
            int drawY = catBaseY;
            drawX += frameOffsetX[step];
            drawY += frameOffsetY[step];
            g.setClip(drawX, drawY, shadowWidth, shadowHeight);
            g.drawImage(catImage, drawX, drawY - liftFrame
                    * shadowHeight, 20);
            // The bar blinks during the still period and stays steady once the marker moves. It is
            // red across its width, green between the end zones, with the marker as a 4-pixel-wide
            // post at markerX.
            if (countdown <= 0 || (game.frameTick & 0xf) < 7) {
                int barW = shadowWidth;
                if (shadowWidth < 25) {
                    barW = shadowWidth << 1;
                    drawX -= shadowWidth >> 1;
                }
                g.setClip(0, 0, screenW, screenH);
                g.setColor(0xff0000);
                g.fillRect(drawX, drawY - barHeight, barW,
                        barHeight);
                g.setColor(0xff00);
                g.fillRect(drawX + safeMargin, drawY - barHeight,
                        (barW - (safeMargin << 1)), barHeight);
                g.setColor(0x5500);
                g.drawRect(drawX, drawY - barHeight, barW - 1,
                        barHeight - 1);
                g.setColor(0xfdc002);
                g.fillRect(drawX + markerX - 2, drawY
                        - barHeight - 2, 4, barHeight + 4);
                g.setColor(0xcccccc);
                g.drawRect(drawX + markerX - 2, drawY
                        - barHeight - 2, 3, (barHeight + 4) - 1);
            }
            drawX = catBaseX + catOffsetX;
            drawY = catBaseY;
            g.setClip(drawX, drawY, catFrameWidth, catFrameHeight);
            g.drawImage(catSheet, drawX - frameOffset, drawY, 20);

            int arrow = 7;
            int arrowX = screenW - 7 - 4;
            int arrowY = screenH - 7 - 1;
            g.setClip(0, 0, screenW, screenH);
            g.setColor(game.focusColor);
            while (arrow > 3) {
                g.drawLine(arrowX + 7 - arrow, arrowY,
                        arrowX + arrow, arrowY);
                arrow--;
                arrowY++;
            }
        } else if (state == 102) {
            if (showMessages) {
                paintMessages(g);
            }
            g.setClip(0, 0, screenW, screenH);
            int style = 0;
            if ((game.frameTick & 7) > 3) {
                style = 4;
            }
            style += 16;
            int textX = (screenW - game
                    .measureWidth(game.stringAt(29), 1)) >> 1;
            int textY = (screenH - game.lineHeight) >> 1;
            game.drawText(g, game.stringAt(29), textX, textY, 1, style, 0, 0);
        } else if (state == 103) {
            if (showMessages) {
                paintMessages(g);
            }
            g.setClip(0, 0, screenW, screenH);
            int style = 0;
            if ((game.frameTick & 7) > 3) {
                style = 4;
            }
            style += 16;
            int textX = (screenW - game
                    .measureWidth(game.stringAt(41), 1)) >> 1;
            int textY = (screenH - game.lineHeight) >> 1;
            game.drawText(g, game.stringAt(41), textX, textY, 1, style, 0, 0);
        } else {
            int arrow = 7;
            int arrowX = screenW - 7 - 4;
            int arrowY = screenH - 7 - 1;
            g.setClip(0, 0, screenW, screenH);
            g.setColor(game.focusColor);
            while (arrow > 3) {
                g.drawLine(arrowX + 7 - arrow, arrowY,
                        arrowX + arrow, arrowY);
                arrow--;
                arrowY++;
            }
        }
        // Fixed-point bands. opening starts at minus the width in 1/128 units and reaches plus the
        // width at curtainTimer 0. Each band adds width / 20, so lower bands open first. halfGap is
        // half the gap. At 240 wide and curtainTimer 16 the top band has no gap, and each later
        // band widens it by 6 pixels.
        if (curtainTimer > 0) {
            // curtain opening from the centre while the level starts
            g.setClip(0, 0, screenW, screenH);
            g.setColor(0);
            // Each band is a sixteenth of the screen. The loop runs one band past the bottom so
            // that rounding leaves no gap, and MIDP fillRect draws nothing when the width is not
            // positive.
            int bandHeight = screenH >> 4;
            int bandStep = (screenW << 7) / 20;
            int opening = -(screenW << 7) + 2 * (screenW << 7) * (32 - curtainTimer) / 32;
            for (int i = 0; i < screenH + bandHeight; i += bandHeight) {
                int halfGap = opening >> 8;
                if (halfGap < 0) {
                    halfGap = 0;
                }
                g.fillRect(0, i, screenW / 2 - halfGap, bandHeight);
                g.fillRect(screenW / 2 + halfGap, i, screenW / 2 - halfGap, bandHeight);
                opening += bandStep;
            }
            if (curtainTimer > 16) {
                paintSparkles(g);
            }
        }
    }

    public final void paintMessages(Graphics g) {
        int pos;
        g.setClip(0, 0, game.screenWidth, game.screenHeight);
        g.setColor(game.bgColor);

        // The block starts one or two line heights above the bottom. On the level-complete screen
        // it is tall enough for every line.
        if (messages.length == 1) {
            pos = game.screenHeight - game.lineHeight - game.lineHeight / 3;
        } else {
            pos = game.screenHeight - (game.lineHeight << 1) - game.lineHeight / 3;
        }
        if (state == 101) {
            pos = game.screenHeight - (game.lineHeight + 2) * messages.length;
        }
        g.fillRect(0, pos - 2, game.screenWidth,
                (game.lineHeight + 2) * messages.length + 2);
        for (int i = 0; i < messages.length; i++) {
            game.drawText(g, messages[i], 0, pos + (game.lineHeight + 2) * i,
                    1, 20, 1, game.screenWidth - game.measureWidth(messages[i], 1));
        }
    }

    /**
     * Runs when an effect ends and moves every icon above row 0 up one row. It does nothing once
     * no effect is counted.
     */
    private void decayTimers() {
        if (activeTimers == 0) {
            return;
        }
        swapIconRow = swapIconRow > 0 ? swapIconRow - 1 : swapIconRow;
        fastIconRow = fastIconRow > 0 ? fastIconRow - 1 : fastIconRow;
        slowIconRow = slowIconRow > 0 ? slowIconRow - 1 : slowIconRow;
        activeTimers--;
    }

    /**
     * Counts the running effects, so the next effect's icon takes the row under them.
     */
    private void countActiveTimers() {
        activeTimers = 0;
        if (swapTimer > 0) {
            activeTimers++;
        }
        if (fastTimer > 0) {
            activeTimers++;
        }
        if (slowTimer > 0) {
            activeTimers++;
        }
    }

    /**
     * Draws the digits left to right from the vertical strip, each glyph clipped to one row.
     * Neighbouring glyphs overlap by one pixel. Without a font, it falls back to text.
     */
    private void drawDigits(Graphics g, String digits, int x, int y) {
        int cnt = 0;
        int offset = 0;
        int step = 6;
        if (digitFont == null) {
            game.drawText(g, digits, x, 15, 1, 16, 0, 0);
            return;
        }
        // The '1' glyph is narrower by step pixels: 2 for a 9-wide font, 5 for a 12-wide one, 6
        // otherwise.
        if (digitFont.getWidth() == 9) {
            step = 2;
        } else if (digitFont.getWidth() == 12) {
            step = 5;
        }
        // the glyph for '1' is narrower than the others
        int charWidth = digitFont.getWidth() - step;
        // The start moves right by step for each '1', so the string ends near where digitWidth
        // predicted. Example: "10" in a 12-wide font starts at x + 5, and its '0' starts at x +
        // 11.
        for (int i = 0; i < digits.length(); i++) {
            offset += (digits.charAt(i) == '1') ? step : 0;
        }
        offset = x + offset;
        for (int i = 0; i < digits.length(); i++) {
            int xpos = offset + cnt;
            g.setClip(xpos, 15, (digits.charAt(i) == '1') ? charWidth
                    : digitFont.getWidth(), digitHeight);
            g.drawImage(digitFont, xpos, 15 - digitOffsets[digits.charAt(i)],
                    20);
            cnt += ((digits.charAt(i) == '1') ? charWidth : digitFont.getWidth()) - 1;
        }
    }

    /**
     * Predicted pixel width of a value: one glyph for a single digit, otherwise n digits of width
     * - 1 each. Values of 100000 or more give 0.
     */
    private int digitWidth(int score) {
        if (digitFont == null) {
            return game.measureWidth(Integer.toString(score), 1);
        }
        if (score < 10) {
            return digitFont.getWidth();
        }
        if (score < 100) {
            return ((digitFont.getWidth() - 1) << 1);
        }
        if (score < 1000) {
            return ((digitFont.getWidth() - 1) * 3);
        }
        if (score < 10000) {
            return ((digitFont.getWidth() - 1) << 2);
        }
        if (score < 100000) {
            return ((digitFont.getWidth() - 1) * 5);
        }
        return 0;
    }

    /**
     * Clamps the cat to catBaseX - edgeMargin on either side. With penalize set and no blink
     * running, touching an edge slows scrolling to 2 and shows the penalty pose. Every 15th frame
     * it costs more: in state 100 the first three times bring a dialog whose follow-up state is
     * 105, and after that the scene enters 105 directly. In other states each such frame takes 2
     * health.
     */
    private void checkCatBounds(boolean penalize) {
        // The position is clamped before any penalty check, so the cat is held at the edge even
        // during grace or when penalize is false.
        if (catOffsetX <= -(catBaseX - edgeMargin)) {
            catOffsetX = -(catBaseX - edgeMargin);
            if (blinkTimer > 0 || !penalize) {
                return;
            }
            scrollSpeed = 2;
            startPenalty();
            if (game.frameTick % 15 == 0) {
                if (state == 100) {
                    if (balanceCount < 3) {
                        String text = game.stringAt(190) + "\\N" + "\\N";
                        text += game.stringAt(191);
                        game.showMessage(text, "", "",
                                -1, -1, 105, -1);
                        return;
                    }
                    setState(105);
                    return;
                }
                health -= 2;
                return;
            }
        } else if (catOffsetX >= catBaseX - edgeMargin) {
            catOffsetX = catBaseX - edgeMargin;
            if (blinkTimer > 0 || !penalize) {
                return;
            }
            scrollSpeed = 2;
            startPenalty();
            if (game.frameTick % 15 == 0) {
                if (state == 100) {
                    if (balanceCount < 3) {
                        String text = game.stringAt(190) + "\\N" + "\\N";
                        text += game.stringAt(191);
                        game.showMessage(text, "", "",
                                -1, -1, 105, -1);
                        return;
                    }
                    setState(105);
                    return;
                }
                health -= 2;
            }
        }
    }

    /**
     * The timer is set to 4 and checked before each decrement, so places are rerolled on every
     * sixth call. Even sparkles land near the right edge and odd ones near the left, all in the
     * screen's second quarter by height.
     */
    public final void updateSparkles() {
        if (sparkTimer-- < 0) {
            int bandTop = game.screenHeight >> 2;
            int edgeBand = game.screenWidth >> 3;
            for (int i = 0; i < sparkKind.length; i++) {
                if (i % 2 == 0) {
                    sparkX[i] = game.screenWidth
                            - (game.nextRandom(edgeBand) << 1);
                } else {
                    sparkX[i] = game.nextRandom(edgeBand);
                }
                sparkY[i] = bandTop + game.nextRandom(bandTop);
                sparkKind[i] = game.nextRandom(3);
            }
            sparkTimer = 4;
        }
    }

    /**
     * Picks the highest free slot and counts the occupied ones. Items start at the bottom within
     * one item width of the screen centre.
     */
    private void spawnItem() {
        if (state == 111) {
            return;
        }
        int slot = -1;
        int activeCount = 0;
        for (int i = 0; i < itemType.length; i++) {
            if (itemType[i] == 0) {
                slot = i;
                continue;
            }
            activeCount++;
        }
        if (slot == -1) {
            return;
        }
        itemX[slot] = (game.screenWidth >> 1) - itemWidth
                + game.nextRandom(itemWidth << 1);
        itemY[slot] = game.screenHeight;
        // Item challenges allow two items at most. They start a further quarter screen below the
        // bottom, where paintItems shows the splash in state 110.
        if ((state == 110) || (state == 112)) {
            if (activeCount > 1) {
                return;
            }
            itemY[slot] += game.screenHeight >> 2;
        }
        itemOffsetY[slot] = itemLength << 1;
        // Walking draws from a range that grows by one per level, and values above 9 become
        // hazards. At level 5, 1 plus a random bounded by 13 gives 10 to 13 as extra hazard
        // results.
        if (state == 110) {
            itemType[slot] = 7 + game.nextRandom(3);
        } else if (state == 112) {
            itemType[slot] = game.nextRandom(7);
        } else {
            itemType[slot] = 1 + game.nextRandom(9 + (level - 1));
            if (itemType[slot] > 9) {
                itemType[slot] = 7 + game.nextRandom(3);
            }
        }
        // An effect item is rerolled into a lower range while another item of its type exists or
        // its effect is running. The checks run from type 9 down to 6, so a rerolled value is
        // tested again by the later checks.
        if (itemType[slot] == 9) {
            for (int i = 0; i < itemType.length; i++) {
                if ((slot != i) && ((itemType[i] == 9) || (swapTimer > 0))) {
                    itemType[slot] = 1 + game.nextRandom(8);
                }
            }
        }
        if (itemType[slot] == 8) {
            for (int i = 0; i < itemType.length; i++) {
                if ((slot != i) && ((itemType[i] == 8) || (fastTimer > 0))) {
                    itemType[slot] = 1 + game.nextRandom(7);
                }
            }
        }
        if (itemType[slot] == 6) {
            for (int i = 0; i < itemType.length; i++) {
                if ((slot != i) && ((itemType[i] == 6) || (slowTimer > 0))) {
                    itemType[slot] = 1 + game.nextRandom(6);
                }
            }
        }
        // The next spawn comes 60 frames plus a random share bounded by 125, or bounded by 25
        // during item challenges.
        spawnTimer = 60 + game.nextRandom(125);

        if ((state == 110) || (state == 112)) {
            spawnTimer = 60 + game.nextRandom(25);
        }
    }

    /**
     * One frame of items: challenge countdown, pickup of at most one item, movement, size choice
     * and removal at the top, then effect timers and spawning.
     */
    private void updateItems() {
        if ((state == 110) || (state == 112)) {
            countdown--;
            if (countdown <= 0) {
                if (game.screenId == 34) {
                    return;
                }
                // The countdown ran out with nothing picked up in 110 and nothing lost in 112, so
                // the challenge is won with the same reward logic as the mini-games.
                if (successCount == 0) {
                    String text = game.stringAt(193);
                    int slot;
                    if (phase == 1) {
                        slot = (level - 1 << 1);
                    } else {
                        slot = (level - 1 << 1) + 1;
                    }
                    if ((game.progressData[slot + 22] & 0x10000) == 0) {
                        game.progressData[slot + 22] |= 0x10000;
                        saveProgress();
                        text += "\\N\\N" + game.stringAt(212);
                        text += "\\N" + game.stringAt(slot + 120);
                        text += "\\N" + game.stringAt(194 + game.nextRandom(3));
                    } else {
                        slot = -1;
                    }
                    game.showMessage(text, "", "", -1, -1, 106, slot);
                    recordHit(true);
                    return;
                }
                String text = game.stringAt(204);
                game.showMessage(text, "", "", -1, -1, 107, -1);
                recordHit(false);
                return;
            }
        }
        // The pickup zone is the middle half of the cat's width on one line near its feet. A
        // 56-pixel frame spans 28 pixels starting 14 in.
        int hitLeft = catBaseX + catOffsetX + (catFrameWidth >> 2);
        int hitY = catBaseY + catFrameHeight - (itemLength >> 1);
        int hitRight = hitLeft + (catFrameWidth >> 1);
        int inset = itemWidth >> 2;
        int halfWidth = itemWidth >> 1;
        for (int i = 0; i < itemType.length; i++) {
            if (itemType[i] == 0) {
                continue;
            }
            int hit = 0;
            int drawX;
            // Same perspective shift as paintItems, so pickups match what is drawn.
            if ((itemX[i] > centerX - halfWidth) && (itemX[i] < centerX + halfWidth)) {
                drawX = itemX[i];
            } else {
                int x = itemX[i];
                int shift = laneShift(game.screenHeight - itemY[i] + screenOffsetY) + horizonOffset >> 1;
                drawX = x + ((x > centerX) ? (shift) : (-shift));
            }
            // An item counts when its upper half straddles hitY and either edge, inset by a
            // quarter width, lies inside the zone. With itemLength 24 and hitY 248, that means
            // itemY 237 to 247.
            if ((itemY[i] < hitY) && ((itemY[i] + (itemLength >> 1)) > hitY)) {
                if (((drawX + inset) > hitLeft) && ((drawX + inset) < hitRight)) {
                    hit = 1;
                } else if (((drawX + itemWidth - inset) > hitLeft)
                        && ((drawX + itemWidth - inset) < hitRight)) {
                    hit = 1;
                }
                // During grace, hazards 7 to 9 pass through, while good items are still collected.
                if (blinkTimer > 0
                        && ((itemType[i] == 8) || (itemType[i] == 9) || (itemType[i] == 7))) {
                    hit = 0;
                }
                if (hit != 0) {
                    // Types 1 to 5 heal 5 health (5 points instead when already full), give 100
                    // points, or set a 2, 4 or 6 multiplier. Types 6, 8 and 9 start effects. Type
                    // 7 costs 5 health. Types 7 to 9 count as misses and raise the lift pose.
                    switch (itemType[i]) {
                        default:
                            break;

                        case 1:
                            hitCount++;
                            health += 5;
                            if (health > 100) {
                                addScore(5);
                                health = 100;
                            }
                            recordHit(true);
                            break;

                        case 2:
                            hitCount++;
                            addScore(100);
                            recordHit(true);
                            break;

                        case 3:
                            hitCount++;
                            multiplier = 2;
                            multiplierTimer = 160;
                            recordHit(true);
                            break;

                        case 4:
                            hitCount++;
                            multiplier = 4;
                            multiplierTimer = 160;
                            recordHit(true);
                            break;

                        case 5:
                            hitCount++;
                            multiplier = 6;
                            multiplierTimer = 160;
                            recordHit(true);
                            break;

                        // Slow-down: speed 2 for 100 frames, cancelling any speed-up. Its icon
                        // takes the next free row.
                        case 6:
                            countActiveTimers();
                            slowIconRow = activeTimers;
                            speedLevel = 2;
                            scrollSpeed = speedLevel;
                            slowTimer = 100;
                            fastTimer = 0;
                            hitCount++;
                            recordHit(true);
                            break;

                        case 7:
                            missCount++;
                            health -= 5;
                            startPenalty();
                            recordHit(false);
                            break;

                        // Speed-up: speed 4 for 100 frames, cancelling any slow-down.
                        case 8:
                            countActiveTimers();
                            fastIconRow = activeTimers;
                            speedLevel = 4;
                            scrollSpeed = speedLevel;
                            fastTimer = 100;
                            slowTimer = 0;
                            missCount++;
                            startPenalty();
                            recordHit(false);
                            break;

                        // Swaps left and right for 200 frames, which update counts down.
                        case 9:
                            countActiveTimers();
                            swapIconRow = activeTimers;
                            missCount++;
                            swapTimer = 200;
                            startPenalty();
                            recordHit(false);
                            break;
                    }
                    // In state 110 any pickup fails the challenge; while screenId is 34 it instead
                    // ends the countdown with successCount 1, which reads as a loss.
                    if (state == 110) {
                        if (game.screenId == 34) {
                            countdown = 0;
                            successCount = 1;
                            return;
                        }
                        String text = game.stringAt(204);
                        game.showMessage(text, "", "", -1, -1, 107, -1);
                    }
                    // The picked item is freed and the pass stops, so at most one item is handled
                    // per frame and the rest wait a frame.
                    itemType[i] = 0;
                    return;
                }
            }
            // Items travel up at scroll speed. The sheet rows give four sizes by height, with
            // the lowest band using row 3.
            itemY[i] -= scrollSpeed;
            // The lane top is laneLimitY[0], moved 12 pixels higher on screens under 120 pixels.
            int topY = (game.screenHeight < 120) ? laneLimitY[0]
                    - 12 : laneLimitY[0];
            int band = (game.screenHeight - topY) >> 2;
            int sizeBand = band + (game.screenHeight >> 4);
            // Example with screenHeight 320 and topY 200: band 30, sizeBand 50. Below 270 uses row
            // 3, 245 to 270 row 2, 220 to 245 row 1, and above that row 0.
            if (itemY[i] > game.screenHeight - sizeBand) {
                itemOffsetY[i] = itemLength * 3;
            } else if (itemY[i] > game.screenHeight - sizeBand * 3 / 2) {
                itemOffsetY[i] = itemLength << 1;
            } else if (itemY[i] > game.screenHeight - (sizeBand << 1)) {
                itemOffsetY[i] = itemLength;
            } else {
                itemOffsetY[i] = 0;
            }
            // A one-row item sheet has only one size.
            if (itemSheet.getHeight() == itemLength) {
                itemOffsetY[i] = 0;
            }
            // Items that pass the lane top are freed. In state 112 that fails the challenge, or
            // ends it as a loss while screenId is 34.
            if (itemY[i] < topY) {
                itemType[i] = 0;
                if (state == 112) {
                    if (game.screenId == 34) {
                        countdown = 0;
                        successCount = 1;
                        return;
                    }
                    String text = game.stringAt(204);
                    game.showMessage(text, "", "", -1, -1, 107, -1);
                    return;
                }
            }
        }

        // Only the running effect counts down. When it ends, speed returns to normal and the icons
        // move up.
        if (fastTimer > 0) {
            fastTimer--;
            if (fastTimer == 0) {
                speedLevel = (slowTimer > 0) ? 2 : 3;
                scrollSpeed = speedLevel;
                decayTimers();
            }
        } else if (slowTimer > 0) {
            slowTimer--;
            if (slowTimer == 0) {
                speedLevel = (fastTimer > 0) ? 4 : 3;
                scrollSpeed = speedLevel;
                decayTimers();
            }
        }
        if (spawnTimer-- < 0) {
            spawnItem();
        }
    }

    /**
     * Each type shows one column of a sheet. Types 1 to 6 use the item sheet, columns 1, 0, 3, 4,
     * 5, 2; types 7 to 9 use the hazard sheet, columns 0, 1, 2. itemOffsetY picks the size row.
     */
    private void paintItems(Graphics g) {
        int halfWidth = itemWidth >> 1;
        for (int i = 0; i < itemType.length; i++) {
            int drawX;
            // Items outside the centre band shift away from centerX by (laneShift + horizonOffset)
            // >> 1, since shift binds looser than plus, so they follow the lane's spread.
            if ((itemX[i] > centerX - halfWidth) && (itemX[i] < centerX + halfWidth)) {
                drawX = itemX[i];
            } else {
                int x = itemX[i];
                int shift = laneShift(game.screenHeight - itemY[i] + screenOffsetY) + horizonOffset >> 1;
                drawX = x + ((x > centerX) ? (shift) : (-shift));
            }
            // In state 110 an item still below the screen shows only a blinking splash: the first
            // of five columns, at the bottom edge.
            if ((state == 110) && (itemY[i] > game.screenHeight)) {
                if (splashImage != null && (game.frameTick & 7) > 3) {
                    g.setClip(drawX, game.screenHeight - splashImage.getHeight(), splashImage.getWidth() / 5, splashImage.getHeight());
                    g.drawImage(splashImage, drawX, game.screenHeight - splashImage.getHeight(), 20);
                }
            } else {
                switch (itemType[i]) {
                    default:
                        break;

                    case 1:
                        g.setClip(drawX, itemY[i],
                                itemWidth, itemLength);
                        g.drawImage(itemSheet, drawX - itemWidth,
                                itemY[i] - itemOffsetY[i], 20);
                        break;

                    case 2:
                        g.setClip(drawX, itemY[i],
                                itemWidth, itemLength);
                        g.drawImage(itemSheet, drawX,
                                itemY[i] - itemOffsetY[i], 20);
                        break;

                    case 3:
                        g.setClip(drawX, itemY[i],
                                itemWidth, itemLength);
                        g.drawImage(itemSheet, drawX
                                - 3 * itemWidth, itemY[i] - itemOffsetY[i],
                                20);
                        break;

                    case 4:
                        g.setClip(drawX, itemY[i],
                                itemWidth, itemLength);
                        g.drawImage(itemSheet, drawX
                                - (itemWidth << 2), itemY[i] - itemOffsetY[i],
                                20);
                        break;

                    case 5:
                        g.setClip(drawX, itemY[i],
                                itemWidth, itemLength);
                        g.drawImage(itemSheet, drawX
                                - itemWidth * 5, itemY[i] - itemOffsetY[i],
                                20);
                        break;

                    case 6:
                        g.setClip(drawX, itemY[i],
                                itemWidth, itemLength);
                        g.drawImage(itemSheet, drawX
                                - (itemWidth << 1), itemY[i] - itemOffsetY[i],
                                20);
                        break;

                    case 7:
                        g.setClip(drawX, itemY[i],
                                itemWidth, itemLength);
                        g.drawImage(hazardSheet, drawX,
                                itemY[i] - itemOffsetY[i], 20);
                        break;

                    case 8:
                        g.setClip(drawX, itemY[i],
                                itemWidth, itemLength);
                        g.drawImage(hazardSheet, drawX
                                - itemWidth, itemY[i] - itemOffsetY[i],
                                20);
                        break;

                    case 9:
                        g.setClip(drawX, itemY[i],
                                itemWidth, itemLength);
                        g.drawImage(hazardSheet, drawX
                                - (itemWidth << 1), itemY[i] - itemOffsetY[i],
                                20);
                        break;
                }
            }
        }
    }

    /**
     * A sparkle's kind picks its region of ballImage by clip and shift. Kind 0 is the top-left
     * square one image-width wide. Kinds 1 and 2 are half-size cells one width down, at the left
     * and right.
     */
    public final void paintSparkles(Graphics g) {
        if (ballImage != null) {
            for (int i = 0; i < sparkKind.length; i++) {
                switch (sparkKind[i]) {
                    default:
                        break;

                    case 0:
                        g.setClip(sparkX[i], sparkY[i],
                                ballImage.getWidth(), ballImage.getWidth());
                        g.drawImage(ballImage, sparkX[i], sparkY[i], 20);
                        break;

                    case 1:
                        g.setClip(sparkX[i], sparkY[i],
                                ballImage.getWidth() >> 1, ballImage.getWidth() >> 1);
                        g.drawImage(ballImage, sparkX[i], sparkY[i] - ballImage.getWidth(), 20);
                        break;

                    case 2:
                        g.setClip(sparkX[i], sparkY[i],
                                ballImage.getWidth() >> 1, ballImage.getWidth() >> 1);
                        g.drawImage(ballImage, sparkX[i]
                                - (ballImage.getWidth() >> 1), sparkY[i]
                                - ballImage.getWidth(), 20);
                        break;
                }
            }
        }
    }

    /**
     * Scatters 1 + width / bush width bushes at random spots in the box, each a random one of four
     * frames; the positions change on every paint.
     */
    private void paintBushes(Graphics g, int x, int y, int width, int height) {
        if (bushImage == null) {
            return;
        }
        int count = 1 + width / bushImage.getWidth();
        for (int n = 0; n < count; n++) {
            int bushX = x + game.nextRandom(width - bushImage.getWidth());
            int bushY = y + game.nextRandom(height) - bushHeight;
            g.setClip(bushX, bushY, bushImage.getWidth(), bushHeight);
            g.drawImage(bushImage, bushX, bushY - game.nextRandom(4)
                    * bushHeight, 20);
        }
    }

    public final int getScore() {
        return score;
    }

    /**
     * Both totals get the same scaled points, so a 4 multiplier turns 100 into 400.
     */
    private void addScore(int points) {
        levelScore += points * multiplier;
        score += points * multiplier;
    }

    /**
     * Raises the lift pose where the sheet has one. liftDelay 21 holds it until the next frameTick
     * multiple of 21, when update rerolls it.
     */
    private void startPenalty() {
        liftFrame = 1;
        if (fourFrameSheet || shadowWidth < 25) {
            liftFrame = 0;
        }
        liftDelay = 21;
    }

    /**
     * Every second call, each row moves up by scrollSpeed, and its pair is recomputed from centerX
     * and the perspective shift for its new depth.
     */
    private void updateLanes() {
        laneTick++;
        if (laneTick < 2) {
            return;
        }
        laneTick = 0;
        for (int j = 0; j < laneBoundX.length; j += 2) {
            int strip = laneOffsetY[j] / laneHeight;
            laneY[j] -= scrollSpeed;
            laneY[j + 1] = laneY[j];
            int shift = laneShift(game.screenHeight - laneY[j] + screenOffsetY) + horizonOffset;
            laneBoundX[j] = centerX - shift - laneWidth;
            laneBoundX[j + 1] = centerX + shift;
            // Passing the limit for its strip moves a row to the next smaller strip. Past strip 0
            // it restarts laneStep below baseY on the largest strip, so five rows loop endlessly.
            // With the earlier example it restarts at 350.
            if (laneY[j] <= laneLimitY[strip]) {
                laneOffsetY[j] -= laneHeight;
                laneOffsetY[j + 1] = laneOffsetY[j];
                if (laneOffsetY[j] < 0) {
                    // lane segment leaves the top: recycle it at the bottom
                    laneY[j] = baseY + laneStep;
                    laneY[j + 1] = laneY[j];
                    int newShift = laneShift(game.screenHeight
                            - laneY[j] + screenOffsetY) + horizonOffset;
                    laneBoundX[j] = centerX - newShift - laneWidth;
                    laneBoundX[j + 1] = centerX + newShift;
                    laneOffsetY[j] = laneHeight * (laneCount - 1);
                    laneOffsetY[j + 1] = laneOffsetY[j];
                }
            }
        }
    }

    private int laneShift(int depth) {
        if (depth == 0) {
            return 0;
        } else {
            // Linear in sideOffsetLimit - depth, scaled by the sine of 54 degrees in 1/256 units
            // and then doubled; a depth of 0 gives 0 directly. Lanes and items both use it, so
            // they share one perspective.
            int shift = (sideOffsetLimit - depth) * GameScreen.sine(54) >> 8;
            return shift << 1;
        }
    }

    /**
     * Writes the run into progressData slots 3 to 14, with slot 3 set to 1 as the saved-run
     * marker. Skipped while replaying.
     */
    public final void saveProgress() {
        if (replaying) {
            return;
        }
        game.progressData[3] = 1;
        game.progressData[4] = level;
        game.progressData[5] = health;
        game.progressData[6] = distance;
        game.progressData[7] = score;
        game.progressData[8] = levelScore;
        game.progressData[9] = comboCount;
        game.progressData[10] = hitCount;
        game.progressData[11] = missCount;
        game.progressData[12] = maxCombo;
        game.progressData[13] = firstEncounterAt;
        game.progressData[14] = secondEncounterAt;

        game.flushSave();
    }

    /**
     * level must be set before resetLevel, which derives levelLength from it and rerolls the
     * encounter distances; the saved values then overwrite them. phase is not saved, so it is
     * rebuilt from distance.
     */
    public final void loadProgress() {
        level = game.progressData[4];
        resetLevel();
        health = game.progressData[5];
        distance = game.progressData[6];
        score = game.progressData[7];
        levelScore = game.progressData[8];
        comboCount = game.progressData[9];
        hitCount = game.progressData[10];
        missCount = game.progressData[11];
        maxCombo = game.progressData[12];
        firstEncounterAt = game.progressData[13];
        secondEncounterAt = game.progressData[14];

        replaying = false;
        if ((phase == 0) && (distance >= firstEncounterAt)) {
            phase = 1;
        }
        if ((phase == 1) && (distance >= secondEncounterAt)) {
            phase = 2;
        }
    }

    /**
     * Replays a level without saving. Health and score keep their current values because
     * resetLevel leaves them alone.
     */
    public final void restartAtLevel(int newLevel) {
        replaying = true;
        level = newLevel;
        resetLevel();
    }

    /**
     * The cooldown drops on every call. A text starts only when none is showing and the cooldown
     * has run out: 30 plus a random of three for good, 33 plus one for bad. It shows for 100
     * frames and is followed by a cooldown of 100 to 199 calls.
     */
    private void recordHit(boolean good) {
        messageCooldown--;
        if (messageTimer <= 0 && messageCooldown <= 0) {
            if (good) {
                messageId = 30 + game.nextRandom(3);
                messageTimer = 100;
                messageCooldown = 100 + game.nextRandom(100);
                return;
            }
            messageId = 33 + game.nextRandom(3);
            messageTimer = 100;
            messageCooldown = 100 + game.nextRandom(100);
        }
    }
}
