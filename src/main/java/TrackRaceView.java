/*
 * Runs a pseudo-3D track race on a 176x204 screen. loadStage builds the race in nine chunks chosen
 * by the static loadStep, update advances one frame of simulation, and paint draws that frame.
 * Each update moves the camera behind the player, raises track heights for an upcoming ramp, steps
 * effects and entities, then recomputes gears, places and collisions. It then projects every
 * entity within ten rows into per-row, depth-sorted buckets that paint reads while drawing the
 * road from far to near. Public callbacks such as endDrift, endBoost, onCoinCollected and onCrash
 * feed points, score and boost charge, which finishRace turns into a result and career unlocks.
 */
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;

public final class TrackRaceView extends GameScreen implements GameData {
    /**
     * Every entity that is updated and projected each frame. addRacer appends here, objectCount
     * marks the used prefix, and capacity is 200.
     */
    Entity[] objects = new Entity[200];
    int objectCount;
    /**
     * Buckets for the ten rows ahead of rowIndex. rowObjectCounts[i] says how many of the seven
     * slots in objectsByRow[i] are valid. update clears the counts and refills each bucket
     * far-to-near, and paint draws bucket i right after the road strip of row rowIndex + i.
     */
    private byte[] rowObjectCounts;
    private Entity[][] objectsByRow;
    Racer player;
    private int speed;
    boolean paused;
    Racer[] racers = new Racer[0];
    /**
     * Copy of racers taken at the last load step, in creation order with the player first.
     * resetRacers rebuilds racers and objects from it.
     */
    private Racer[] racersSnapshot;
    TrackItem[] trackItems;
    private TrackItem[][] trackItemsByRow;
    private int cameraX;
    private int viewY;
    private int cameraZ;
    private int cameraY;
    /**
     * Player angle normalised to 0..359 degrees. It is the rotation used to project rows and
     * objects, and the amount the backdrop tiles scroll.
     */
    private int heading;
    /**
     * Row just behind the player (player.segment - 1, wrapped). paint and update count the visible
     * rows ahead from here.
     */
    int rowIndex;
    /**
     * Pitch offset added to cameraY to give viewY. update keeps it between -8192 and 0, so it only
     * ever lowers the eye point.
     */
    private int tilt;
    int shakeTime;
    private int shakeX;
    boolean showCountdown;
    private int shakeY;
    int stateTimer;
    private int rowCount;
    boolean goVisible;
    /**
     * 1 during the countdown started by restartRace, 0 while racing, 2 once finishRace has run.
     */
    int raceState;
    int trackLength;
    int[][] trackPoints;
    short[] trackHeights;
    private short[] baseHeights;
    short[] trackWidths;
    private byte[] trackBends;
    private Animation[] effects;
    private int effectCount;
    int trackIndex;
    boolean unlockPending;
    /**
     * Value 1 turns on falling snow in paint and the fade to white in blendColor. It also indexes
     * ROAD_TEXTURES when the stage loads.
     */
    int weather;
    private int raceMode;
    /**
     * Laps to complete. The race ends when player.lap reaches lapTotal + 1.
     */
    int lapTotal = 2;
    private boolean lost;
    private boolean[] unlockedFlags;
    int vehicleIndex;
    private int maxSpeed;
    private int targetSpeed;
    private int currentSpeed;
    private int overtakes;
    private boolean rampActive;
    private int speedIndex;
    /**
     * Row range of the ramp found ahead by update. All three are -1 while no ramp is pending,
     * which makes the height-shaping loop in update do nothing.
     */
    int rampStart = -1;
    int rampEnd = -1;
    int rampMid = -1;
    private int rampStep = 2;
    private Sprite roadTexture;
    int colorIndex;
    /**
     * Bit 0 is set while the six-phase backdrop transition that begins at rampStart is running.
     * resetRaceState clears it.
     */
    int stateFlags;
    /**
     * One entry per transition phase. segmentSpeeds turns row progress into backdrop pixels with
     * 10 fractional bits, segmentDistances holds cumulative phase ends shifted left by 10, and
     * segmentActive marks the phase in progress.
     */
    private int[] segmentSpeeds = new int[6];
    private int[] segmentDistances = new int[6];
    boolean[] segmentActive = new boolean[6];
    private int segmentStart;
    private int phaseStartRow;
    Animation nitroFlame;
    Animation exhaust;
    private Animation countdownSprite;
    private Sprite finishText;
    private Sprite skidSprite;
    private Sprite winSprite;
    private Sprite loseSprite;
    private byte[] itemTypes;
    private byte[][] itemData;
    private Animation[] itemSprites;
    private int[][] itemFlags;
    private TrackItem[][] itemsByRow;
    private Animation[] opponentAnimations;
    private int finishDepth;
    private int finishBarHeight;
    private int finishY;
    private int finishLeftWorld;
    private int finishRightWorld;
    private int finishLeftScreen;
    private int finishRightScreen;
    int frame;
    static TrackRaceView instance;
    /**
     * Indexed by player.place, which counts from 1, so entry 0 is never selected during a race.
     */
    private String[] placeLabels = {"1", "1", "2", "3", "4", "5", "6"};
    /**
     * Static frame counter for the finish animation. The growing bar is drawn until the counter
     * passes finishFrameLimit.
     */
    private static int finishFrames;
    private static int finishFrameLimit = 5;
    private String placeText;
    String lapTime1;
    String lapTime2;
    private FontRenderer font;
    private FontRenderer smallFont;
    private FontRenderer timeFont;
    private Sprite gaugeBack;
    private Sprite speedBar;
    private Sprite boostBar;
    private Sprite[] boostFrames;
    private Sprite speedText;
    private Sprite gaugeMarker;
    private Sprite gaugeFill;
    private Sprite[] boostSprites;
    private Sprite[] driftSprites;
    private Sprite[] ratingSprites;
    private Sprite[] rankSprites;
    private Sprite[] nitroSprites;
    private Sprite[] overtakeSprites;
    private Sprite[] positionSprites;
    /**
     * Picks which chunk of loading the next loadStage call performs. Steps 0 to 8 are handled.
     */
    public static int loadStep;
    public long startTime;
    public long lapStartTime;
    /**
     * Frames since the last reset. The lap and countdown maths treats one tick as 90 ms.
     */
    private int raceTicks;
    /**
     * flakeCount says how many of the 100 preset flakes are drawn. flakeStep is +20 or -20 and is
     * added every 100 frames.
     */
    private int flakeCount;
    private int flakeStep;
    private int[] flakeX = new int[100];
    private int[] flakeY = new int[100];
    private int[] flakeDrift = new int[100];
    private byte[] flakeType = new byte[100];
    private boolean flakesReady;
    public int finishPlace;
    private int points;
    public int medalTier;
    private int score;
    private int ratingIndex;
    /**
     * boostCharge moves in steps of 400 and rolls over at 1600. boostLevel counts completed
     * charges, capped at 2.
     */
    private int boostCharge;
    public int boostLevel;
    /**
     * Start timestamps are non-zero only while a drift or boost is in progress. End timestamps
     * keep the result banner on screen until update clears them.
     */
    private long driftStartTime;
    private long driftEndTime;
    private long driftDuration;
    private long boostStartTime;
    private long boostEndTime;
    private long boostDuration;
    public long nitroStartTime;
    private long overtakeTime;
    /**
     * Banner slide positions. 176 puts a banner just past the right edge, and paint moves it 25 px
     * per frame down to 4.
     */
    private int drift1Offset;
    private int drift2Offset;
    private int boost1Offset;
    private int boost2Offset;
    private int nitroOffset;
    private int overtakeOffset;
    private int coins;
    private int bumps;
    private int crashes;
    private int firstPlaceTicks;

    /**
     * Clears the shared Sprite pixel buffers and prepares the FixedMath tables and random source
     * before any loading. It then publishes this view through the static instance and Entity.race
     * so other code can reach the running race.
     */
    public TrackRaceView() {
        Sprite.srcPixels = null;
        Sprite.dstPixels = null;
        FixedMath.initTables();
        FixedMath.initRandom();
        instance = this;
        Entity.race = this;
    }

    /**
     * Draws back to front: sky and ground fill, backdrop, road rows with walls, trackside items
     * and bucketed entities, free effects, snow, then the HUD. It relies on the projections and
     * buckets that the latest update produced.
     */
    public final void paint(Graphics canvas) {
        canvas.setClip(0, 0, 176, 204);
        canvas.setColor(GameData.SKY_COLORS[trackIndex]);
        canvas.fillRect(0, 0, 176, 51);
        canvas.setColor(GameData.GROUND_COLORS[trackIndex]);
        canvas.fillRect(0, 51, 176, 153);
        // paintStage is overwritten with a short marker at each drawing stage, so it holds the
        // last stage reached.
        Sprite.paintStage = "4";
        Sprite.paintStage = "5";
        
        // Draw the horizon backdrop
        if ((stateFlags & 1) == 1) {
            if (segmentActive[0]) {
                int rowDelta = ((player.segment - phaseStartRow + 1 << 6) - (player.segmentOffset >> 10)) * segmentSpeeds[0] >> 10;
                // Phase 0 fills sky colour from the top down to rowDelta and pushes the backdrop
                // texture down by the same amount.
                drawRoadBand(canvas, 2, rowDelta, rowDelta, true);
                drawRoadTiles(canvas, roadTexture, rowDelta, 176);
            } else if (segmentActive[1]) {
                int rowDelta = ((player.segment - phaseStartRow + 1 << 6) - (player.segmentOffset >> 10)) * segmentSpeeds[1] >> 10;
                // Phase 1 paints sky over the whole band, from the top to viewHeight.
                drawRoadBand(canvas, 2, rowDelta, rowDelta, true);
                drawRoadBand(canvas, 2, rowDelta, viewHeight - rowDelta, false);
            } else if (segmentActive[2]) {
                int rowDelta = ((player.segment - phaseStartRow + 1 << 6) - (player.segmentOffset >> 10)) * segmentSpeeds[2] >> 10;
                // Phase 2 fills sky below rowDelta and draws only the first rowDelta rows of the
                // texture at the top.
                drawRoadBand(canvas, 2, rowDelta, viewHeight - rowDelta, false);
                drawEdgeTiles(canvas, roadTexture, 0, rowDelta, 176);
            } else if (segmentActive[3]) {
                int rowDelta = ((player.segment - phaseStartRow + 1 << 6) - (player.segmentOffset >> 10)) * segmentSpeeds[3] >> 10;
                // Phases 3 to 5 repeat the pattern with ground colour (band type 1). The texture
                // is shown in full, then covered, then slid back in from above.
                drawRoadBand(canvas, 1, rowDelta, rowDelta, true);
                drawEdgeTiles(canvas, roadTexture, rowDelta, roadTexture.height, 176);
            } else if (segmentActive[4]) {
                int rowDelta = ((player.segment - phaseStartRow + 1 << 6) - (player.segmentOffset >> 10)) * segmentSpeeds[3] >> 10;
                drawRoadBand(canvas, 1, rowDelta, rowDelta, true);
                drawRoadBand(canvas, 1, rowDelta, viewHeight - rowDelta, false);
            } else if (segmentActive[5]) {
                int rowDelta = ((player.segment - phaseStartRow + 1 << 6) - (player.segmentOffset >> 10)) * segmentSpeeds[5] >> 10;
                drawRoadBand(canvas, 1, rowDelta, viewHeight - rowDelta, false);
                drawRoadTiles(canvas, roadTexture, 0 - (roadTexture.height - rowDelta), 176);
            }
        } else {
            // Outside the transition, the backdrop is a single row of tiles at the top that
            // scrolls with heading.
            drawRoadTiles(canvas, roadTexture, 0, 176);
        }
        Sprite.paintStage = "6";
        
        // Draw track segments
        int farRow = rowIndex + 10 - 2;
        int sinA = FixedMath.sin(heading);
        int cosA = FixedMath.cos(heading);
        if (player.segment < rampEnd) {
            farRow = rowIndex + 17 - 2;
        }
        int prevX1 = 0;
        int prevX2 = 0;
        int prevY = 0;
        int prevZ = 0;
        
        // Rows go from far to near so nearer strips overwrite farther ones. Each pass keeps the
        // previous row's screen edges to form a quad with the current row.
        for (int row = farRow; row >= rowIndex; row--) {
            int rIdx = row;
            // The index wraps by length - 1, while update wraps row lookups by the full length.
            if (row >= trackPoints.length - 1) {
                rIdx -= trackPoints.length - 1;
            }
            int relX = trackPoints[rIdx][0] - cameraX;
            int relZ = cameraZ - trackPoints[rIdx][1];
            int relY = viewY - (trackHeights[rIdx] << 10);
            // Rotates the camera-relative offset by heading. depth1 is the sideways offset and
            // depth2 the forward depth, both with 10 fractional bits.
            int depth1 = relX * sinA - relZ * cosA >> 10;
            int depth2 = relX * cosA + relZ * sinA >> 10;
            // Depth is clamped to 1.0 (1024) so rows at or behind the camera cannot divide by zero
            // or flip sides.
            if (depth2 < 1024) {
                depth2 = 1024;
            }
            // trackWidths is a whole-unit width. Shifting left 10 then right 1 gives half the
            // width in fixed point.
            int leftEdge = depth1 - (trackWidths[rIdx] << 10 >> 1);
            int rightEdge = depth1 + (trackWidths[rIdx] << 10 >> 1);
            // Screen position is offset*128/depth around the centre column 88 and horizon row 140,
            // plus the shake offset. Example: half width 20480 at depth 65536 gives
            // 20480*128/65536 = 40, so the road spans x 48..128.
            int screenX1 = (leftEdge << 7) / depth2 + 88 + shakeX;
            int screenX2 = (rightEdge << 7) / depth2 + 88 + shakeX;
            int screenY = (relY << 7) / depth2 + 140 + shakeY;
            
            // The farthest row only seeds the prev values. Every later row closes a strip against
            // the row drawn before it.
            if (row != farRow) {
                // The strip is drawn only when the farther row is above the bottom of the view and
                // this row is below the top edge.
                if (prevY < viewHeight && screenY > 0) {
                    // trackBends values above 2 fall back to road colour 0.
                    int color = trackBends[rIdx];
                    if (color > 2) {
                        color = 0;
                    }
                    // Colour fades with depth through blendColor. Example: depth2 65536 gives
                    // progress 640 - 64 = 576, so each channel keeps 576/640 (90%) of its value in
                    // clear weather.
                    canvas.setColor(blendColor(GameData.ROAD_COLORS[colorIndex][color], Math.min(640 - (depth2 >> 10), 640), 640));
                    canvas.fillRect(screenX1, Math.min(screenY, prevY), screenX2 - screenX1, Math.abs(screenY - prevY));
                    Sprite.paintStage = "7";
                    Sprite.paintStage = "77";
                    
                    for (int side = 0; side < 2; side++) {
                        try {
                            // A wall is drawn on a side only where this nearer row's edge lies
                            // further out than the farther row's edge. Each side gets its own try
                            // so a failure on one side still lets the other draw.
                            if (side == 0 && screenX1 < prevX1 || side == 1 && screenX2 > prevX2) {
                                drawSegment(canvas, side, 4, 15, screenX1, prevX1, screenX2, prevX2, screenY + 2, prevY + 2, depth2, prevZ);
                            }
                        } catch (Exception ex) {
                        }
                    }
                    
                    Sprite.paintStage = "8";
                    // Row 3 carries the finish gantry. Its posts stand 25 units outside each road
                    // edge and are 90 units tall. Example: at depth 65536 the posts are 180 px
                    // tall and the banner 3276800/65536 = 50 px.
                    if (rIdx == 3) {
                        finishDepth = 92160;
                        finishBarHeight = (finishDepth << 7) / depth2;
                        finishY = screenY - finishBarHeight;
                        finishLeftWorld = leftEdge - 25600;
                        finishRightWorld = rightEdge + 25600;
                        finishLeftScreen = (finishLeftWorld << 7) / depth2 + 88 + shakeX;
                        finishRightScreen = (finishRightWorld << 7) / depth2 + 88 + shakeX;
                        int barH = 3276800 / depth2;
                        canvas.setColor(16154957);
                        canvas.fillRect(finishLeftScreen, finishY, finishRightScreen - finishLeftScreen, barH);
                        canvas.setColor(2528502);
                        canvas.fillRect(finishLeftScreen, finishY, 1, finishBarHeight);
                        canvas.fillRect(finishRightScreen, finishY, 1, finishBarHeight);
                    } else if (itemsByRow != null && rIdx >= 0 && rIdx < itemsByRow.length) {
                        int count = itemsByRow[rIdx].length;
                        for (int itemIdx = 0; itemIdx < count; itemIdx++) {
                            try {
                                TrackItem item;
                                int anchorX = (item = itemsByRow[rIdx][itemIdx]).side == 0 ? screenX1 : screenX2;
                                // Type 1, and type 12 while its state is 0, draw frame 0 with both
                                // param offsets. Type 16 draws the frame that frameTable picks
                                // from its state and params[1], except in state 2, with no
                                // vertical offset.
                                if (item.type != 1 && (item.type != 12 || item.state != 0)) {
                                    if (item.type == 16 && item.state != 2) {
                                        int idx = item.state;
                                        byte frameIdx = item.params[1];
                                        drawEffect(canvas, item.side, item.sprite, item.sprite.frameTable[idx][frameIdx], anchorX, screenY, depth2, item.params[0], (byte) 0);
                                    }
                                } else {
                                    drawEffect(canvas, item.side, item.sprite, 0, anchorX, screenY, depth2, item.params[0], item.params[1]);
                                }
                            } catch (Exception ex) {
                            }
                        }
                    }
                }
                
                Sprite.paintStage = "88";
                // When the farther row already lies below viewHeight, the strip above was skipped,
                // but the walls are still drawn here so the sides reach the bottom of the view.
                if (prevY > viewHeight) {
                    for (int side = 0; side < 2; side++) {
                        try {
                            if (side == 0 && screenX1 < prevX1 || side == 1 && screenX2 > prevX2) {
                                drawSegment(canvas, side, 4, 15, screenX1, prevX1, screenX2, prevX2, screenY, prevY, depth2, prevZ);
                            }
                        } catch (Exception ex) {
                        }
                    }
                }
                
                // The bucket for this row offset is drawn after its road strip, so entities sit on
                // top of the road behind them.
                int rowObj = row - rowIndex;
                if (rowObj < rowObjectCounts.length) {
                    for (int o = 0; o < rowObjectCounts[rowObj]; o++) {
                        try {
                            Entity obj;
                            if ((obj = objectsByRow[rowObj][o]) == player) {
                                // The player sprite is anchored at its bottom centre. The anchors
                                // bytes give per-vehicle offsets from that corner: 9..16 for the
                                // four skid marks, and 17..20 for the exhaust pipes.
                                int objX = obj.screenX - (obj.sprite.getWidth() >> 1);
                                int objY = obj.screenY - obj.sprite.getHeight();
                                if (player.drifting) {
                                    byte[] layout = player.anchors;
                                    skidSprite.draw(canvas, objX + layout[9], objY + layout[10]);
                                    skidSprite.draw(canvas, objX + layout[11], objY + layout[12]);
                                    skidSprite.draw(canvas, objX + layout[13], objY + layout[14]);
                                    skidSprite.draw(canvas, objX + layout[15], objY + layout[16]);
                                }
                                // A blinking player is drawn on 2 of every 4 frames, and
                                // blinkTimer is counted down by each check. Power-up 3 also
                                // flickers, drawing only on even timer values above 5 or between 1
                                // and 3, and steadily once the timer reaches 0.
                                if ((!player.blinking || player.blinking && player.blinkTimer-- % 4 < 2)
                                        && (player.powerUp != 3 || player.powerUp == 3 && (player.powerTimer > 5 && player.powerTimer % 2 == 0
                                        || player.powerTimer < 4 && player.powerTimer > 0 && player.powerTimer % 2 == 0 || player.powerTimer <= 0))) {
                                    // Blinking stops once the counter goes negative.
                                    if (player.blinkTimer < 0) {
                                        player.blinking = false;
                                    }
                                    obj.draw(canvas, shakeX, shakeY);
                                    player.drawEffects(canvas);
                                }
                                // Nitro flame replaces plain exhaust until the flame animation is
                                // done. Vehicle 5 gets a second pipe from anchors 19 and 20.
                                if (((Car) obj).exhaustVisible) {
                                    if (!nitroFlame.done) {
                                        nitroFlame.x = objX + player.anchors[17] - (nitroFlame.getWidth() >> 1);
                                        nitroFlame.y = objY + player.anchors[18] - 2;
                                        nitroFlame.draw(canvas, shakeX, shakeY);
                                        if (vehicleIndex == 5) {
                                            nitroFlame.x = objX + player.anchors[19] - (nitroFlame.getWidth() >> 1);
                                            nitroFlame.y = objY + player.anchors[20] - 2;
                                            nitroFlame.draw(canvas, shakeX, shakeY);
                                        }
                                        // Animations advance only while Sprite.screenState is 101,
                                        // so a frame painted in another screen state freezes them.
                                        if (Sprite.screenState == 101) {
                                            nitroFlame.advance();
                                        }
                                    } else {
                                        exhaust.x = objX + player.anchors[17] - (exhaust.getWidth() >> 1);
                                        exhaust.y = objY + player.anchors[18] - 2;
                                        exhaust.draw(canvas, shakeX, shakeY);
                                        if (vehicleIndex == 5) {
                                            exhaust.x = objX + player.anchors[19] - (exhaust.getWidth() >> 1);
                                            exhaust.y = objY + player.anchors[20] - 2;
                                            exhaust.draw(canvas, shakeX, shakeY);
                                        }
                                        if (Sprite.screenState == 101) {
                                            exhaust.advance();
                                        }
                                    }
                                }
                                // Power-up 3 counts down here once per painted player frame. For
                                // the single frame between timer 5 and 4, speed limit and
                                // acceleration are multiplied by 6 and grip by 12 with paused set,
                                // then the same integer division undoes the multiply, leaving
                                // speed at the limit.
                                if (player.powerUp == 3 && player.powerTimer > 0) {
                                    player.powerTimer--;
                                    if (player.powerTimer == 5) {
                                        paused = true;
                                        player.speedLimit = player.speedLimit * 6;
                                        player.speed = player.speedLimit;
                                        player.acceleration = player.acceleration * 6;
                                        player.grip = player.grip * 12;
                                    } else if (player.powerTimer == 4) {
                                        paused = false;
                                        player.speedLimit = player.speedLimit / 6;
                                        player.speed = player.speedLimit;
                                        player.acceleration = player.acceleration / 6;
                                        player.grip = player.grip / 12;
                                    }
                                }
                            } else {
                                // Other entities scale relative to the player's fixed depth of
                                // 32768. Example: an entity at depth 65536 gets (32768<<10)/65536
                                // = 512, half size.
                                obj.drawScaled(canvas, shakeX, shakeY, (player.depth << 10) / obj.depth);
                            }
                        } catch (Exception ex) {
                        }
                    }
                }
            }
            
            Sprite.paintStage = "9";
            prevX1 = screenX1;
            prevX2 = screenX2;
            prevY = screenY;
            prevZ = depth2;
        }
        
        try {
            // Effects are drawn newest first, so the earliest added ends on top. Each draw has its
            // own try so one broken effect does not hide the rest.
            for (int n = effectCount - 1; n >= 0; n--) {
                Sprite.paintStage = "9-" + n;
                try {
                    effects[n].draw(canvas, 0, 0);
                } catch (Exception ex) {
                }
            }
        } catch (Exception ex) {
        }
        
        Sprite.paintStage = "10";
        
        // Draw falling snow
        if (weather == 1) {
            if (!flakesReady) {
                for (int s = 0; s < 100; s++) {
                    flakeX[s] = FixedMath.random(100) * 176 / 100;
                    flakeY[s] = FixedMath.random(100) * 204 / 100;
                    flakeDrift[s] = FixedMath.random(2);
                    flakeType[s] = (byte) FixedMath.random(2);
                }
                flakesReady = true;
                flakeStep = 20;
                flakeCount = 20;
            } else {
                canvas.setColor(255, 255, 255);
                for (int s = 0; s < flakeCount; s++) {
                    flakeX[s] += flakeDrift[s];
                    // Flakes fall (speed >> 4) + 2 px per frame and wrap around both screen edges.
                    // Adding the screen size before the modulo keeps negative positions in range.
                    flakeY[s] += (speed >> 4) + 2;
                    flakeY[s] = (flakeY[s] + 204) % 204;
                    flakeX[s] = (flakeX[s] + 176) % 176;
                    if (flakeType[s] != 0) {
                        canvas.drawLine(flakeX[s], flakeY[s], flakeX[s], flakeY[s]);
                    } else {
                        // Type 0 uses drawRect with size 1, which covers a 2x2 block. Other flakes
                        // are a single pixel.
                        canvas.drawRect(flakeX[s], flakeY[s], 1, 1);
                    }
                }
            }
            // Every 100 frames the visible count moves by 20 and reverses at the limits: 20, 40,
            // ... 100, 100, 80 ... 0, 0, 20. Each limit is held for two intervals.
            if (frame % 100 == 0) {
                flakeCount += flakeStep;
                if (flakeCount < 0) {
                    flakeCount = 0;
                    flakeStep = -flakeStep;
                } else if (flakeCount > 100) {
                    flakeCount = 100;
                    flakeStep = -flakeStep;
                }
            }
        }
        
        Sprite.paintStage = "11";
        
        try {
            // Draw UI elements
            int uiY = 5;
            gaugeBack.draw(canvas, 2, uiY);
            
            // Medal tier from points: under 1000 is 0, under 3000 is 1, under 6000 is 2, and 6000
            // or more is 3. finishRace reads the tier last computed here.
            if (points < 1000) {
                medalTier = 0;
            } else if (points < 3000) {
                medalTier = 1;
            } else if (points < 6000) {
                medalTier = 2;
            } else if (points >= 6000) {
                medalTier = 3;
            }
            
            int uiX = 2;
            uiY = uiY + gaugeBack.getHeight() + 6;
            rankSprites[medalTier].draw(canvas, uiX + (gaugeBack.getWidth() >> 1) - (rankSprites[medalTier].getWidth() >> 1), uiY, 20);
            
            int placeX = 174;
            int placeY = 18;
            // The place label is placed left of " / N", whose width is measured with font, so the
            // pair ends at x 174.
            placeText = " / " + racers.length;
            smallFont.drawString(canvas, placeLabels[player.place], placeX - font.stringWidth(placeText.toCharArray()), placeY, 0, 0, 176, 204, 24);
            font.drawString(canvas, placeText, placeX, placeY, 0, 0, 176, 204, 24);
            
            // The second position sprite is shown while the player is strictly inside the ramp
            // rows.
            int positionIdx = player.segment > rampStart && player.segment < rampEnd ? 1 : 0;
            int posX = 88;
            int posY = uiY + rankSprites[medalTier].height;
            positionSprites[positionIdx].draw(canvas, posX, posY, 33, 0);
            
            String timeStr = null;
            
            // Finished laps show their stored time, the current lap its running time, and later
            // laps zero, all at 90 ms per tick. Example: 1000 ticks is 90000 ms and shows as
            // 01:30:00, the last field being hundredths. Each lap uses two text lines.
            for (int lap = 1; lap <= lapTotal; lap++) {
                long lapTime;
                if (player.lap > lap) {
                    lapTime = player.lapTimes[lap - 1] * 90L;
                } else if (player.lap == lap) {
                    lapTime = player.lapTime * 90L;
                } else {
                    lapTime = 0L;
                }
                
                long minutes = lapTime / 60000L;
                long seconds = (lapTime - minutes * 60000L) / 1000L;
                long millis = (lapTime - minutes * 60000L - seconds * 1000L) / 10L;
                
                String mStr;
                if (minutes < 10L) {
                    mStr = "0" + minutes;
                } else {
                    mStr = Long.toString(minutes);
                }
                mStr = mStr + ":";
                
                String sStr;
                if (seconds < 10L) {
                    sStr = mStr + "0" + seconds;
                } else {
                    sStr = mStr + Long.toString(seconds);
                }
                sStr = sStr + ":";
                
                String msStr;
                if (millis < 10L) {
                    msStr = sStr + "0" + millis;
                } else {
                    msStr = sStr + Long.toString(millis);
                }
                
                timeStr = msStr;
                timeFont.drawString(canvas, Sprite.getLocalizedString(570360198) + lap, 174, 30 + ((Sprite.getLineHeight() + 2) * lap << 1), 0, 0, 176, 204, 10);
                timeFont.drawString(canvas, timeStr, 174, 30 + (Sprite.getLineHeight() + 2) * ((lap << 1) + 1), 0, 0, 176, 204, 10);
                
                // lapTime1 keeps lap 1's text, and lapTime2 ends holding the last lap from 2
                // upward.
                if (lap == 1) {
                    lapTime1 = timeStr;
                } else {
                    lapTime2 = timeStr;
                }
            }
            
            // 15 whole speed units display as 200. Example: player.speed 7680 gives
            // (7680>>10)*200/15 = 7*200/15 = 93.
            int displaySpeed = (player.speed >> 10) * 200 / 15;
            int speedX = 174 - speedText.getWidth() - 30;
            int speedY = 190;
            font.drawString(canvas, Integer.toString(displaySpeed), speedX, speedY, 0, 0, 176, 204, 40);
            speedX = 174 - speedText.width - 30;
            speedY = 190;
            speedText.draw(canvas, speedX, speedY, 36, 0);
            
            int gaugeX = 88 - speedText.width - 8;
            int gaugeW = gaugeX;
            int gaugeY = 192;
            // The bar fills in proportion to the displayed speed up to 200 and is full at 200 or
            // more.
            int filledW = displaySpeed >= 200 ? gaugeX - 1 : displaySpeed * (gaugeX - 1) / 200;
            
            canvas.setColor(16777215);
            canvas.fillRect(89, gaugeY + 1, gaugeW, 3);
            canvas.setColor(10356480);
            canvas.drawRect(88, gaugeY, gaugeW, 4);
            canvas.setColor(2547181);
            canvas.fillRect(89, gaugeY + 1, filledW, 3);
            
            gaugeMarker.draw(canvas, gaugeX + 88 + 2, gaugeY + 4 - gaugeMarker.height + 1);
            Sprite.saveClip(canvas);
            
            // Above 200 the gauge fill image is revealed through a clip, fully at 300. Example:
            // 250 shows half its width, and below 200 the clip width is 0.
            filledW = Math.max(0, displaySpeed >= 300 ? gaugeFill.width : (displaySpeed - 200) * gaugeFill.width / 100);
            canvas.setClip(gaugeX + 88 + 2, gaugeY + 4 - gaugeMarker.height + 1, filledW, gaugeFill.height);
            gaugeFill.draw(canvas, gaugeX + 88 + 2, gaugeY + 4 - gaugeMarker.height + 1);
            Sprite.restoreClip(canvas);
            
            uiY = 204 - speedBar.height - 7;
            speedBar.draw(canvas, 2, uiY);
            
            int boostW = boostBar.getWidth();
            int boostH = boostBar.getHeight();
            // The boost bar is revealed from the bottom in proportion to charge over 1600.
            // Example: charge 800 with an 80 px bar shows the lower 40 px.
            int fillH = (boostCharge * boostH << 8) / 1600 >> 8;
            Sprite.saveClip(canvas);
            canvas.setClip(2, uiY + boostH - fillH, boostW, fillH);
            boostBar.draw(canvas, 2, uiY);
            Sprite.restoreClip(canvas);
            
            Sprite.saveClip(canvas);
            // Boost levels 1 and 2 flash an overlay across different spans of the bar before the
            // clip is reset to the full screen.
            if (boostLevel == 1) {
                canvas.setClip(2, uiY + 62, boostW, uiY + 78);
                boostFrames[frame % 2].draw(canvas, 2, uiY);
            } else if (boostLevel == 2) {
                canvas.setClip(2, uiY + 47, boostW, uiY + 78);
                boostFrames[frame % 2].draw(canvas, 2, uiY);
            }
            
            canvas.setClip(0, 0, 176, 204);
            
            int effectIdx;
            // While a drift is in progress its banner offset slides 25 px per frame from 176 to 4,
            // reaching it on the seventh frame. After that the sprite alternates by frame parity.
            if (driftStartTime != 0L) {
                effectIdx = 0;
                if (drift1Offset > 4) {
                    drift1Offset -= 25;
                    if (drift1Offset < 4) {
                        drift1Offset = 4;
                    }
                } else {
                    effectIdx = frame % 2;
                }
                driftSprites[effectIdx].draw(canvas, 4, 90);
            }
            
            // After a drift ends, its banner stays and the rating sprite slides in to
            // drift2Offset.
            if (driftEndTime != 0L) {
                if (drift2Offset > 4) {
                    drift2Offset -= 25;
                    if (drift2Offset < 4) {
                        drift2Offset = 4;
                    }
                }
                driftSprites[0].draw(canvas, 4, 90);
                ratingSprites[ratingIndex].draw(canvas, drift2Offset, 102);
            }
            
            if (boostStartTime != 0L) {
                effectIdx = 0;
                if (boost1Offset > 4) {
                    boost1Offset -= 25;
                    if (boost1Offset < 4) {
                        boost1Offset = 4;
                    }
                } else {
                    effectIdx = frame % 2;
                }
                boostSprites[effectIdx].draw(canvas, 4, 60);
            }
            
            // endBoost does not set ratingIndex, so the boost result shows whichever rating the
            // last drift chose.
            if (boostEndTime != 0L) {
                if (boost2Offset > 4) {
                    boost2Offset -= 25;
                    if (boost2Offset < 4) {
                        boost2Offset = 4;
                    }
                }
                boostSprites[0].draw(canvas, 4, 60);
                ratingSprites[ratingIndex].draw(canvas, boost2Offset, 70);
            }
            
            if (nitroStartTime != 0L) {
                effectIdx = 0;
                if (nitroOffset > 4) {
                    nitroOffset -= 25;
                    if (nitroOffset < 4) {
                        nitroOffset = 4;
                    }
                } else {
                    effectIdx = frame % 2;
                }
                nitroSprites[effectIdx].draw(canvas, 172, 135, 24);
            }
            
            if (overtakeTime != 0L) {
                effectIdx = 0;
                if (overtakeOffset > 4) {
                    overtakeOffset -= 25;
                    if (overtakeOffset < 4) {
                        overtakeOffset = 4;
                    }
                } else {
                    effectIdx = frame % 2;
                }
                overtakeSprites[effectIdx].draw(canvas, 172, 115, 24);
            }
            
            // In menu mode 4 a countdown appears while the opponent is ahead, which update signals
            // by moving lapStartTime away from startTime. Example: raceTicks 50 leaves 10000 -
            // 4500 = 5500 ms, drawn as 5 50.
            if (Sprite.menuMode == 4 && raceState != 2 && lapStartTime != startTime) {
                long remain = 10000L - raceTicks * 90L;
                int remSec = 0;
                int remMs = 0;
                if (remain > 0L) {
                    remSec = (int)(remain / 1000L);
                    remMs = (int)(remain % 1000L / 10L);
                }
                String pad = remMs < 10 ? "0" : "";
                String time = remSec + " " + pad + remMs;
                smallFont.drawString(canvas, time, 88, 102, 0, 0, 176, 204, 3);
            }
            
            // The GO animation is centred on the screen by subtracting half its size from the
            // centre point.
            if (goVisible) {
                countdownSprite.x = 88;
                countdownSprite.y = 102;
                countdownSprite.x -= countdownSprite.getWidth() >> 1;
                countdownSprite.y -= countdownSprite.getHeight() >> 1;
                countdownSprite.draw(canvas, 0, 0);
                if (Sprite.screenState == 101) {
                    countdownSprite.advance();
                }
            }
            
            // For the first five finish frames a red and white bar grows from the centre. Example:
            // frame 2 gives a 176*2/5 = 70 px bar. After that the result text replaces it.
            if (raceState == 2) {
                finishFrames++;
                if (finishFrames > finishFrameLimit) {
                    // Modes 0 and 1 show the finish text with side stripes. Other modes show the
                    // lose or win sprite chosen by lost.
                    if (!(Sprite.menuMode != 0 && Sprite.menuMode != 1)) {
                        canvas.setColor(16711680);
                        canvas.fillRect(0, 102, (176 - finishText.getWidth()) / 2, 4);
                        canvas.fillRect((176 + finishText.getWidth()) / 2, 102, (176 + finishText.getWidth()) / 2, 4);
                        canvas.setColor(16777215);
                        canvas.fillRect(0, 103, (176 - finishText.getWidth()) / 2, 2);
                        canvas.fillRect((176 + finishText.getWidth()) / 2, 103, (176 + finishText.getWidth()) / 2, 2);
                        finishText.draw(canvas, 88, 102, 3);
                        return;
                    }
                    if (lost) {
                        loseSprite.draw(canvas, 88, 102, 3);
                        return;
                    }
                    winSprite.draw(canvas, 88, 102, 3);
                    return;
                }
                int barW = 176 * finishFrames / finishFrameLimit;
                canvas.setColor(16711680);
                canvas.fillRect((176 - barW) / 2, 102, (176 + barW) / 2 - (176 - barW) / 2, 4);
                canvas.setColor(16777215);
                canvas.fillRect((176 - barW) / 2, 103, (176 + barW) / 2 - (176 - barW) / 2, 2);
            }
        } catch (Exception ex) {
        }
    }

    /**
     * Advances one frame in a fixed order: music, shake, ramp heights, the backdrop transition,
     * effects, entity updates, gears, standings, collisions, camera, ramp look-ahead, projection
     * into buckets, then race-state timers. Entities must update before projection so buckets
     * match their new positions.
     */
    public final void update() {
        // Restarts the track's music when music is on but stopped, or when a different piece is
        // playing.
        if (Sprite.screenState == 101 && Sprite.musicOn) {
            if (!Sprite.musicPlaying || Sprite.musicId != GameData.TRACK_MUSIC[trackIndex]) {
                Sprite.playMusic(GameData.TRACK_MUSIC[trackIndex], true);
            }
        }
        
        frame++;
        raceTicks++;
        
        // Hit flag bit 1 restarts a 5-frame shake that flips the view 2 px sideways and 1 px
        // vertically every frame.
        if ((player.hitFlags & 2) != 0) {
            shakeTime = 5;
        }
        if (shakeTime-- > 0) {
            if (shakeX <= 0) {
                shakeX = 2;
            } else if (shakeX > 0) {
                shakeX = -2;
            }
            if (shakeY <= 0) {
                shakeY = 1;
            } else if (shakeY > 0) {
                shakeY = -1;
            }
        } else {
            shakeX = 0;
            shakeY = 0;
        }
        
        // Track height modification
        if (rowIndex == rampEnd) {
            rampMid = -1;
            rampStart = -1;
            rampEnd = -1;
        }
        
        // Shapes a rising ramp from startRow + 4 to rampEnd. Heights start at 10 and each row adds
        // a growing slope: rampStep per row within 8 rows of the camera, more further out.
        // Example: 10, 12, 16, 22.
        int endRow = rowIndex + 10;
        int startRow = rowIndex - rampStart >= 0 ? rowIndex : rampStart;
        short heightVal = 10;
        short slope = 0;
        
        if (player.segment < rampEnd) {
            endRow = rowIndex + 17 - 2;
        }
        
        for (int row = rowIndex; row < endRow; row++) {
            int rIdx = row;
            if (row >= trackPoints.length) {
                rIdx -= trackPoints.length;
            }
            if (rIdx >= startRow + 4 && rIdx <= rampEnd) {
                trackHeights[rIdx] = heightVal;
                if (rIdx - rowIndex < 8) {
                    slope += rampStep;
                } else {
                    slope += rampStep * (rIdx - startRow);
                }
                heightVal += slope;
            }
            // Rows past rampEnd keep their base height lifted by the ramp's accumulated height
            // less 10, so the road continues from the raised level.
            if (rowIndex <= rampEnd && rIdx > rampEnd) {
                trackHeights[rIdx] = (short)(baseHeights[rIdx] + heightVal - 10);
                heightVal += slope;
            }
        }
        
        // Road segment management
        if ((stateFlags & 1) != 1 && player.segment == rampStart) {
            int[] speeds = {20, 10, 20, 20, 10, 20};
            segmentStart = rampStart;
            phaseStartRow = rampStart;
            int totalDist = rampEnd - rampStart << 6;
            
            segmentSpeeds[0] = (roadTexture.height * 100 << 10) / (totalDist * speeds[0]);
            segmentSpeeds[1] = segmentSpeeds[0];
            segmentSpeeds[2] = (roadTexture.height * 100 << 10) / (totalDist * speeds[2]);
            segmentSpeeds[3] = (roadTexture.height * 100 << 10) / (totalDist * speeds[3]);
            segmentSpeeds[4] = segmentSpeeds[3];
            segmentSpeeds[5] = (roadTexture.height * 100 << 10) / (totalDist * speeds[5]);
            
            segmentDistances[0] = totalDist * speeds[0] / 100 << 10;
            for (int i = 1; i < 6; i++) {
                segmentDistances[i] = segmentDistances[i - 1] + (totalDist * speeds[i] / 100 << 10);
            }
            
            stateFlags |= 1;
            segmentActive[0] = true;
        }
        
        // Progress is measured from segmentStart. When it passes the active phase's end the next
        // phase starts and phaseStartRow resets rowDelta. Passing the sixth end clears the whole
        // transition.
        if ((stateFlags & 1) == 1) {
            for (int i = 0; i < 6; i++) {
                int dist = player.segment - segmentStart << 6;
                if (segmentActive[i] && dist >= segmentDistances[i] >> 10) {
                    if (i == 5) {
                        resetRaceState();
                        break;
                    }
                    segmentActive[i] = !segmentActive[i];
                    segmentActive[i + 1] = true;
                    phaseStartRow = player.segment;
                }
            }
        }
        
        // Clear row buckets and advance effects
        for (int i = 0; i < 10; i++) {
            rowObjectCounts[i] = 0;
        }
        
        // A finished auto-remove effect is dropped by shifting later entries down one slot, with
        // slot 59 cleared at the top. Walking backwards keeps the indices still to be visited
        // unchanged.
        if (Sprite.screenState == 101) {
            for (int n = effectCount - 1; n >= 0; n--) {
                Animation effect;
                (effect = effects[n]).advance();
                if (effect.done && effect.autoRemove) {
                    effects[n] = null;
                    for (int slot = n; slot < effectCount; slot++) {
                        if (slot == 59) {
                            effects[slot] = null;
                        } else {
                            effects[slot] = effects[slot + 1];
                        }
                    }
                    effectCount--;
                }
            }
        }
        
        // Update objects
        for (int o = 0; o < objectCount; o++) {
            objects[o].update();
        }
        
        // Speed calculation
        targetSpeed = player.speed * player.gearRatios[speedIndex];
        if (targetSpeed > maxSpeed + maxSpeed / 20) {
            if (speedIndex < player.gearRatios.length - 1) {
                speedIndex++;
                targetSpeed = player.speed * player.gearRatios[speedIndex];
            }
        } else if (speedIndex >= 1) {
            int prevSpeed = player.speed * player.gearRatios[speedIndex - 1];
            if (prevSpeed < maxSpeed) {
                targetSpeed = prevSpeed;
                speedIndex--;
            }
        }
        
        // During the countdown and the launch phase the target is pinned to maxSpeed, or jittered
        // just below it when the computed value already equals it. The launch phase ends once the
        // player moves and the computed target reaches 80% of maxSpeed.
        if (showCountdown || rampActive) {
            if (player.speed > 0 && targetSpeed >= maxSpeed * 80 / 100) {
                rampActive = false;
            }
            if (targetSpeed == maxSpeed) {
                targetSpeed = maxSpeed * (FixedMath.random(5) + 90) / 100;
            } else {
                targetSpeed = maxSpeed;
            }
        }
        
        // currentSpeed closes half the gap each frame, with a minimum step of 1. Example: 90
        // toward 100 goes 95, 97, 98, 99, 100, then keeps alternating between 99 and 100.
        int speedDelta = targetSpeed - currentSpeed >> 1;
        if (speedDelta == 0) {
            if (targetSpeed > currentSpeed) {
                speedDelta = 1;
            } else {
                speedDelta = -1;
            }
        }
        currentSpeed += speedDelta;
        
        // Race position update
        if (raceState == 0) {
            // bestIdx is the racer placed just ahead of the player before this frame's re-ranking.
            // It detects overtakes and the chase condition.
            int bestIdx = -1;
            for (int i = 0; i < racers.length; i++) {
                if (racers[i].place == player.place - 1) {
                    bestIdx = i;
                    break;
                }
            }
            
            // In mode 4, while the opponent (racers[1]) leads, lapStartTime is moved off
            // startTime. The race is lost once that lasts more than 10 s, about 112 ticks. Leading
            // resets the clock.
            if (Sprite.menuMode == 4) {
                if (bestIdx == 1) {
                    lapStartTime = System.currentTimeMillis();
                    if (raceTicks * 90L > 10000L) {
                        finishRace(true);
                    }
                } else {
                    raceTicks = 0;
                    startTime = System.currentTimeMillis();
                    lapStartTime = startTime;
                }
            }
            
            // Place is 1 plus the racers ahead: more laps, or the same lap and a higher shifted
            // row, or the same row with a smaller segmentOffset. Rows are shifted by (segment +
            // length - 4) % (length - 1). Example: with length 100, row 2 maps to 98 and row 3 to
            // 0, the lowest.
            for (int r = 0; r < racers.length; r++) {
                Racer current;
                (current = racers[r]).place = 1;
                for (int i = 0; i < racers.length; i++) {
                    Racer other;
                    if (r != i && ((other = racers[i]).lap > current.lap || other.lap == current.lap && ((other.segment + trackLength - 4) % (trackLength - 1) > (current.segment + trackLength - 4) % (trackLength - 1) || other.segment == current.segment && other.segmentOffset < current.segmentOffset))) {
                        current.place++;
                    }
                }
            }
            
            // If the racer that was just ahead now ranks behind, it counts as an overtake that
            // charges boost and shows the banner.
            if (bestIdx != -1 && racers[bestIdx].place > player.place) {
                overtakes++;
                addBoostCharge();
                overtakeTime = System.currentTimeMillis();
            }
            
            if (player.place == 1) {
                firstPlaceTicks++;
            }
        }
        
        // Collision detection
        for (int i = 0; i < racers.length; i++) {
            Entity self;
            if ((self = racers[i]).collidable) {
                for (int j = i + 1; j < racers.length; j++) {
                    Entity other;
                    if ((other = racers[j]).collidable) {
                        int dzVal;
                        if ((dzVal = Math.abs(self.segment - other.segment)) > 1 && dzVal < trackLength - 2) {
                            continue;
                        }
                        // Each racer's collision centre is pushed forward by its size along its
                        // facing angle.
                        int leftX = self.worldX + (self.size * FixedMath.cos(self.angle) >> 10);
                        int leftY = self.worldZ - (self.size * FixedMath.sin(self.angle) >> 10);
                        int rightX = other.worldX + (other.size * FixedMath.cos(other.angle) >> 10);
                        int rightY = other.worldZ - (other.size * FixedMath.sin(other.angle) >> 10);
                        int angle;
                        int dist;
                        // Distance is found by dividing the delta by cos or sin, whichever axis
                        // dominates the angle, so the divisor stays far from zero.
                        if ((angle = FixedMath.angleBetween(leftX, leftY, rightX, rightY)) < 45 || angle >= 135 && angle < 225 || angle >= 315) {
                            dist = (rightX - leftX << 10) / FixedMath.cos(angle);
                        } else {
                            dist = (leftY - rightY << 10) / FixedMath.sin(angle);
                        }
                        int overlap;
                        // A negative overlap is split by mass: self moves by the share given by
                        // the other's mass, and the other moves the remainder the opposite way.
                        // Example: push -6, masses 1 and 2 give self -4 and other 2.
                        if ((overlap = dist - ((self.size >> 1) + (other.size >> 1))) <= 0) {
                            int collisionX = leftX + (dist / 2 * FixedMath.cos(angle) >> 10);
                            int collisionY = leftY - (dist / 2 * FixedMath.sin(angle) >> 10);
                            int pushX = overlap * FixedMath.cos(angle) >> 10;
                            int pushY = -overlap * FixedMath.sin(angle) >> 10;
                            int adjX = pushX * other.mass / (self.mass + other.mass);
                            int adjY = pushY * other.mass / (self.mass + other.mass);
                            self.collide(other, collisionX, collisionY, adjX, adjY);
                            other.collide(self, collisionX, collisionY, -(pushX - adjX), -(pushY - adjY));
                            // Each player collision costs 20 score, floored at 0.
                            if (self == player) {
                                bumps++;
                                if (score - 20 >= 0) {
                                    score -= 20;
                                } else {
                                    score = 0;
                                }
                            }
                        }
                    }
                }
            }
        }
        
        // Camera update
        rowIndex = player.segment - 1;
        if (rowIndex < 0) {
            rowIndex += trackPoints.length - 1;
        }
        
        heading = (player.angle + 360) % 360;
        int targetCamX = player.worldX - 32 * FixedMath.cos(heading);
        int targetCamY = player.worldY + 13312;
        int targetCamZ = player.worldZ + 32 * FixedMath.sin(heading);
        
        // cameraY still holds last frame's height here. A rising road pitches the view down to
        // -2048 and a falling one returns it to 0. Inside a ramp or airborne it dips as far as
        // -8192, recovering after rampMid.
        if (!player.airborne) {
            if (rowIndex > rampStart && rowIndex < rampEnd) {
                if (rowIndex < rampMid) {
                    tilt -= 128;
                    if (tilt < -8192) {
                        tilt = -8192;
                    }
                } else {
                    tilt += 128;
                    if (tilt > 0) {
                        tilt = 0;
                    }
                }
            } else if (cameraY < targetCamY) {
                tilt -= 128;
                if (tilt < -2048) {
                    tilt = -2048;
                }
            } else if (cameraY > targetCamY) {
                tilt += 128;
                if (tilt > 0) {
                    tilt = 0;
                }
            } else if (tilt > 0) {
                tilt -= 128;
            } else if (tilt < 0) {
                tilt += 128;
            }
        } else {
            tilt -= 128;
            if (tilt < -8192) {
                tilt = -8192;
            }
        }
        
        cameraY = targetCamY;
        cameraX = targetCamX;
        cameraZ = targetCamZ;
        viewY = targetCamY + tilt;
        
        // Look ahead for a ramp item
        if (rampStart < 0) {
            int start = rowIndex + 10;
            for (int row = rowIndex; row < start; row++) {
                int rIdx = row;
                if (row >= trackPoints.length) {
                    rIdx -= trackPoints.length;
                }
                TrackItem item;
                if (itemsByRow != null && itemsByRow[rIdx].length > 0 && (item = itemsByRow[rIdx][0]).type == 9) {
                    int rampRows = item.params[0] & 255;
                    rampStart = rIdx;
                    rampEnd = rIdx + rampRows;
                    rampMid = rampStart + rampRows / 2;
                }
            }
        }
        
        // Object depth sorting
        for (int o = 0; o < objectCount; o++) {
            Entity obj;
            // Only entities within 10 rows ahead are projected, including those just past the wrap
            // point of the track.
            if ((obj = objects[o]).segment + (trackLength - 1 - rowIndex) < 10 || obj.segment < rowIndex + 10 && obj.segment >= rowIndex) {
                int relX = obj.worldX - cameraX;
                int relZ = cameraZ - obj.worldZ;
                int lateral = relX * FixedMath.sin(heading) - relZ * FixedMath.cos(heading) >> 10;
                // The player gets a fixed depth of 32 units, matching the camera distance, so its
                // sprite keeps a constant size.
                if (obj == player) {
                    obj.depth = 32768;
                } else {
                    obj.depth = relX * FixedMath.cos(heading) + relZ * FixedMath.sin(heading) >> 10;
                    if (obj.depth < 1024) {
                        obj.depth = 1024;
                    }
                }
                int relY = viewY - obj.worldY;
                obj.screenX = (lateral << 7) / obj.depth + 88;
                obj.screenY = (relY << 7) / obj.depth + 140;
                
                // Bucket index is the row offset ahead of rowIndex less one, wrapped and clamped
                // at 0. Example: a player at rowIndex + 1 lands in bucket 0.
                int idx;
                if ((idx = obj.segment - rowIndex) < 0) {
                    idx += trackLength - 1;
                }
                if (--idx < 0) {
                    idx = 0;
                }

                int count = rowObjectCounts[idx];
                int slot;
                
                // Insertion keeps each bucket sorted by decreasing depth, so paint draws farther
                // entities first. An entity nearer than all others is appended.
                for (slot = 0; slot < count; slot++) {
                    if (obj.depth <= objectsByRow[idx][slot].depth) {
                        continue;
                    }
                    System.arraycopy(objectsByRow[idx], slot, objectsByRow[idx], slot + 1, count - slot);
                    objectsByRow[idx][slot] = obj;
                    rowObjectCounts[idx] = (byte)(rowObjectCounts[idx] + 1);
                    break;
                }
                
                if (slot >= count) {
                    objectsByRow[idx][rowObjectCounts[idx]++] = obj;
                }
                obj.afterProject();
            }
        }
        
        // Race state updates
        if (goVisible && --stateTimer <= 0) {
            goVisible = false;
        }
        
        if (raceState == 1) {
            if (stateTimer == 5) {
                showCountdown = false;
                tilt = 0;
                stateTimer = 5;
                raceState = 0;
            }
        } else if (raceState == 2 && player.speed <= 0) {
            Sprite.setScreenState(44);
            return;
        }
        
        // speed uses the same scale as the HUD, 15360 giving 200. It drives the snowfall rate.
        speed = Math.abs((player.speed * 200) / 15360);
        
        if (raceState == 0) {
            // In mode 4, finishing the laps while not in first place counts as a loss.
            if (lapTotal > 0 && player.lap >= lapTotal + 1) {
                if (Sprite.menuMode == 4 && player.place > 1) {
                    finishRace(true);
                } else {
                    finishRace(false);
                }
            }
            
            long currentTime = System.currentTimeMillis();
            if (driftStartTime != 0L) {
                driftDuration = currentTime - driftStartTime;
            }
            if (boostStartTime != 0L) {
                boostDuration = currentTime - boostStartTime;
                boostDuration /= 100L;
            }
            
            // Result banners expire 3 s after they appear, or at once when a new drift or boost
            // starts. Nitro and overtake banners expire after 1 s.
            if (driftEndTime != 0L && (currentTime - driftEndTime > 3000L || driftStartTime != 0L)) {
                drift1Offset = 176;
                drift2Offset = 176;
                driftEndTime = 0L;
            }
            if (boostEndTime != 0L && (currentTime - boostEndTime > 3000L || boostStartTime != 0L)) {
                boost1Offset = 176;
                boost2Offset = 176;
                boostEndTime = 0L;
            }
            if (nitroStartTime != 0L && currentTime - nitroStartTime > 1000L) {
                nitroOffset = 176;
                nitroStartTime = 0L;
            }
            if (overtakeTime != 0L && currentTime - overtakeTime > 1000L) {
                overtakeOffset = 176;
                overtakeTime = 0L;
            }
        }
    }

    /**
     * Tiles the strip across the width, shifted by the heading's fraction of a full turn. Example:
     * 50 px tiles make a 200 px strip, and heading 90 gives -((204800/360)*90>>10) = -49, so
     * drawing starts 49 px left.
     */
    private void drawRoadTiles(Graphics canvas, Sprite tiles, int y, int unusedY) {
        int tilesPerLine = 176 / tiles.width;
        if (176 % tiles.width != 0) {
            tilesPerLine++;
        }
        int startX = -((tilesPerLine * tiles.width << 10) / 360 * heading >> 10);
        startX %= tiles.width;
        for (int x = startX; x < 176; x += tiles.width) {
            tiles.draw(canvas, x, y);
        }
    }

    /**
     * Band type 1 uses ground colour and 2 sky colour. With isTop the rectangle ends at offset,
     * otherwise it starts there.
     */
    private void drawRoadBand(Graphics canvas, int bandType, int offset, int height, boolean isTop) {
        if (bandType == 1) {
            canvas.setColor(GameData.GROUND_COLORS[trackIndex]);
        } else if (bandType == 2) {
            canvas.setColor(GameData.SKY_COLORS[trackIndex]);
        }
        if (isTop) {
            canvas.fillRect(0, offset - height, 176, height);
        } else {
            canvas.fillRect(0, offset, 176, height);
        }
    }

    /**
     * Uses the same heading scroll as drawRoadTiles, but draws only the top rows of each tile,
     * capped at the tile height.
     */
    private void drawEdgeTiles(Graphics canvas, Sprite tiles, int y, int rows, int unusedWidth) {
        int tilesPerLine = 176 / tiles.width;
        if (176 % tiles.width != 0) {
            tilesPerLine++;
        }
        int startX = -((tilesPerLine * tiles.width << 10) / 360 * heading >> 10);
        startX %= tiles.width;
        for (int x = startX; x < 176; x += tiles.width) {
            tiles.loadImage(null, 3);
            tiles.draw(canvas, 0, tiles.width, rows > tiles.height ? tiles.height : rows, 1, x, y, 0);
        }
    }

    /**
     * Performs one chunk per call, then forces garbage collection and pauses 200 ms, so loadStep
     * must step through 0 to 8 in order. Later steps use the player, racers and countdown sprite
     * made by earlier ones.
     */
    public final void loadStage() throws IOException {
        raceMode = Sprite.menuMode;
        int mode = raceMode;
        int step = loadStep;
        if (step == 0) {
            releaseResources();
        } else if (step == 1) {
            // The road texture comes from the weather slot. Buckets hold 10 rows of up to 7
            // entities each.
            roadTexture = new Sprite(Sprite.loadResource(GameData.ROAD_TEXTURES[weather]));
            rowObjectCounts = new byte[10];
            objectsByRow = new Entity[10][7];
        } else if (step == 2) {
            opponentAnimations = new Animation[10];
        } else if (step == 3) {
            StringBuffer builder = new StringBuffer();
            builder.append(0);
            builder.append(':');
            builder.append(0);
            builder.append(0);
            builder.append('.');
            builder.append(0);
            builder.append(0);
            builder.toString();
            new StringBuffer().append("").append(0).toString();
            unlockedFlags = new boolean[8];
            for (int j = 0; j < unlockedFlags.length; j++) {
                unlockedFlags[j] = false;
            }
            // The player is always created first, so it is racers[0]. restartRace relies on that
            // when it treats racers[1..] as opponents.
            player = createRacer(vehicleIndex, true);
            addRacer(player);
        } else if (step == 4) {
            // Modes 0 and 1 add five opponents and mode 3 adds two. They share one vehicle type
            // picked relative to the player's, with AI levels 0, 1, then 2 for the rest.
            if (mode == 0 || mode == 1 || mode == 3) {
                int count;
                if (mode == 3) {
                    count = 2;
                } else {
                    count = 5;
                }
                int carType;
                if ((carType = (vehicleIndex + FixedMath.random(5) + 1) % 5) == 0) {
                    carType = (vehicleIndex + 1) % 5;
                }
                for (int n = 0; n < count; n++) {
                    Racer rc = createRacer(carType, false);
                    addRacer(rc);
                    if (n == 0) {
                        rc.setAiLevel(0);
                    } else if (n == 1) {
                        rc.setAiLevel(1);
                    } else {
                        rc.setAiLevel(2);
                    }
                }
            }
            // Mode 4 adds one level-1 opponent whose random vehicle is moved to the next type if
            // it matches the player's.
            if (mode == 4) {
                int pick;
                Racer rc = createRacer((pick = FixedMath.random(5)) == vehicleIndex ? (vehicleIndex + 1) % 5 : pick, false);
                addRacer(rc);
                rc.setAiLevel(1);
            }
        } else if (step == 5) {
            // Opponents take the player's size so every racer collides with the same radius.
            for (int n = 0; n < racers.length; n++) {
                Entity opponent;
                if ((opponent = racers[n]) != player) {
                    opponent.size = player.size;
                }
            }
            nitroFlame = createAnimation(570818867, 0);
            exhaust = createAnimation(570818868, 0);
            exhaust.setAnimation(0, 0);
            skidSprite = new Sprite(Sprite.loadResource(570818866));
            countdownSprite = createAnimation(570818869, 1);
            countdownSprite.setAnimation(0, 1);
            if (Sprite.menuMode == 4 || Sprite.menuMode == 3) {
                winSprite = new Sprite(Sprite.loadResource(587137524));
                loseSprite = new Sprite(Sprite.loadResource(587137459));
            } else {
                finishText = new Sprite(Sprite.loadResource(587137486));
            }
        } else if (step == 6) {
            // Track file: a short point count, then per point two ints for x and z and three
            // unsigned bytes for width, height and bend, followed by the item tables. Base heights
            // are copied so ramp shaping can rebuild rows later.
            byte[] pathData = Sprite.loadResource(trackIndex + 587858180);
            DataInputStream trackStream = new DataInputStream(new ByteArrayInputStream(pathData));
            trackLength = trackStream.readShort();
            trackPoints = new int[trackLength][2];
            trackHeights = new short[trackLength];
            baseHeights = new short[trackLength];
            trackWidths = new short[trackLength];
            trackBends = new byte[trackLength];
            int pointCount = trackLength;
            for (int n = 0; n < pointCount; n++) {
                trackPoints[n][0] = trackStream.readInt();
                trackPoints[n][1] = trackStream.readInt();
                trackWidths[n] = (short) trackStream.read();
                trackHeights[n] = (short) trackStream.read();
                baseHeights[n] = trackHeights[n];
                trackBends[n] = (byte) trackStream.read();
            }
            readTrackData(trackStream);
            trackStream.close();
        } else if (step == 7) {
            // maxSpeed is the top speed in the highest gear ratio, the ceiling the gear logic in
            // update works against.
            maxSpeed = player.getTopSpeed() * player.gearRatios[player.gearRatios.length - 1];
            font = new FontRenderer(33554883, 50332113);
            smallFont = new FontRenderer(33554891, 50332139);
            timeFont = new FontRenderer(33554930, 50332095);
            positionSprites = new Sprite[2];
            positionSprites[0] = new Sprite(Sprite.loadImageData(570687952));
            positionSprites[1] = new Sprite(Sprite.loadImageData(570687951));
            speedBar = new Sprite(Sprite.loadResource(570687928));
            boostBar = new Sprite(Sprite.loadResource(570687981));
            new Sprite(Sprite.loadResource(570687984));
            boostFrames = new Sprite[2];
            boostFrames[0] = new Sprite(Sprite.loadImageData(570687972));
            boostFrames[1] = boostFrames[0];
            speedText = new Sprite(Sprite.loadImageData(570687982));
            gaugeMarker = new Sprite(Sprite.loadImageData(570687926));
            gaugeFill = new Sprite(Sprite.loadImageData(570687927));
            rankSprites = new Sprite[4];
            // The medal strip image is cut into four equal-width columns, one per tier.
            Sprite tile = new Sprite(Sprite.loadImageData(570687987));
            int tileW = tile.width / 4;
            int texH = tile.height;
            rankSprites[0] = new Sprite(tile, 0, 0, tileW, texH);
            rankSprites[1] = new Sprite(tile, tileW, 0, tileW, texH);
            rankSprites[2] = new Sprite(tile, tileW << 1, 0, tileW, texH);
            rankSprites[3] = new Sprite(tile, tileW * 3, 0, tileW, texH);
            gaugeBack = new Sprite(Sprite.loadResource(587137465));
            boostSprites = new Sprite[2];
            boostSprites[0] = new Sprite(Sprite.loadImageData(587137514));
            boostSprites[1] = boostSprites[0];
            driftSprites = new Sprite[2];
            driftSprites[0] = new Sprite(Sprite.loadResource(587137500));
            driftSprites[1] = driftSprites[0];
            ratingSprites = new Sprite[3];
            ratingSprites[0] = new Sprite(Sprite.loadImageData(587137533));
            ratingSprites[1] = new Sprite(Sprite.loadImageData(587137507));
            ratingSprites[2] = new Sprite(Sprite.loadImageData(587137461));
            nitroSprites = new Sprite[2];
            nitroSprites[0] = new Sprite(Sprite.loadImageData(587137494));
            nitroSprites[1] = nitroSprites[0];
            overtakeSprites = new Sprite[2];
            overtakeSprites[0] = new Sprite(Sprite.loadImageData(587137502));
            overtakeSprites[1] = overtakeSprites[0];
        } else if (step == 8) {
            // The roster is frozen here so resetRacers can rebuild it without loading again.
            racersSnapshot = new Racer[racers.length];
            System.arraycopy(racers, 0, racersSnapshot, 0, racers.length);
            restartRace();
        }
        try {
            System.gc();
            Thread.sleep(200L);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Rebuilds racers and objects from the snapshot in the same order, respawns the player with
     * respawn(180, 15), and reapplies each opponent's current AI level.
     */
    final void resetRacers() {
        racers = new Racer[0];
        for (int i = 0; i < objectCount; i++) {
            objects[i] = null;
        }
        objectCount = 0;
        for (int i = 0; i < racersSnapshot.length; i++) {
            addRacer(racersSnapshot[i]);
        }
        for (int i1 = 0; i1 < racers.length; i1++) {
            if (player == racers[i1]) {
                racers[i1].respawn(180, 15);
            } else {
                racers[i1].setAiLevel(racers[i1].aiLevel);
            }
        }
    }

    /**
     * Resets effects, counters, banners and scoring, places everyone on the grid, and starts the
     * 45-frame countdown. The closing update computes camera and buckets so the first paint has
     * data, and uses up one countdown frame.
     */
    public final void restartRace() {
        int i;
        shakeTime = 0;
        shakeX = 0;
        shakeY = 0;
        rampActive = true;
        targetSpeed = 0;
        speedIndex = 0;
        effectCount = 0;
        effects = new Animation[60];
        for (i = 0; i < objectCount; i++) {
            objects[i].reset();
        }
        stateTimer = 45;
        showCountdown = true;
        goVisible = true;
        paused = false;
        raceState = 1;
        countdownSprite.setAnimation(0, 1);
        speed = 0;
        overtakes = 0;
        startTime = 0;
        lapStartTime = 0;
        tilt = 0;
        // Opponents fill rows length-2 downward, alternating lateral -15 and +15, and the player
        // starts last behind them. Example: mode 0 puts opponents on rows length-2 to length-6 and
        // the player on length-7, in place 6.
        if (raceMode == 0 || raceMode == 1 || raceMode == 3) {
            if (raceMode == 3) {
                i = 2;
            } else {
                i = 5;
            }
            for (int j = 0; j < i; j++) {
                Car opponent = racers[j + 1];
                if ((j & 1) == 0) {
                    opponent.placeOnGrid(trackLength - (2 + j), -15);
                } else {
                    opponent.placeOnGrid(trackLength - (2 + j), 15);
                }
            }
            player.placeOnGrid(trackLength - (2 + i), 15);
            player.place = i + 1;
        }
        // In mode 4 the player starts in front at row length-2, with the opponent one row behind.
        if (raceMode == 4) {
            player.placeOnGrid(trackLength - 2, 15);
            racers[1].placeOnGrid(trackLength - (2 + 1), -15);
        }
        finishPlace = 0;
        score = 1000;
        points = 0;
        driftStartTime = 0;
        driftDuration = 0;
        boostDuration = 0;
        boostStartTime = 0;
        coins = 0;
        bumps = 0;
        crashes = 0;
        firstPlaceTicks = 0;
        boostCharge = 0;
        boostLevel = 0;
        nitroStartTime = 0;
        overtakeTime = 0;
        boostEndTime = 0;
        driftEndTime = 0;
        drift1Offset = 176;
        drift2Offset = 176;
        boost1Offset = 176;
        boost2Offset = 176;
        nitroOffset = 176;
        overtakeOffset = 176;
        resetRaceState();
        update();
    }

    /**
     * Does nothing when no track is loaded. Otherwise it drops the track, racers, buckets,
     * effects, fonts and HUD sprites, then runs the garbage collector.
     */
    public final void releaseResources() {
        if (trackPoints == null) {
            return;
        }
        trackPoints = null;
        trackHeights = null;
        trackWidths = null;
        trackBends = null;
        player = null;
        racers = new Racer[0];
        racersSnapshot = null;
        for (int n = 0; n < objectCount; n++) {
            objects[n] = null;
        }
        objectCount = 0;
        effects = null;
        effectCount = 0;
        roadTexture = null;
        rowObjectCounts = null;
        objectsByRow = null;
        effects = null;
        opponentAnimations = null;
        font = null;
        smallFont = null;
        timeFont = null;
        boostFrames = null;
        gaugeMarker = null;
        gaugeFill = null;
        ratingSprites = null;
        boostFrames = null;
        nitroSprites = null;
        overtakeSprites = null;
        gaugeBack = null;
        speedBar = null;
        boostBar = null;
        speedText = null;
        rankSprites = null;
        if (boostSprites != null) {
            for (int n = 0; n < boostSprites.length; n++) {
                boostSprites[n] = null;
            }
            boostSprites = null;
        }
        if (driftSprites != null) {
            for (int n = 0; n < driftSprites.length; n++) {
                driftSprites[n] = null;
            }
            driftSprites = null;
        }
        nitroFlame = null;
        exhaust = null;
        countdownSprite = null;
        finishText = null;
        skidSprite = null;
        itemsByRow = null;
        itemSprites = null;
        itemTypes = null;
        itemData = null;
        positionSprites = null;
        System.gc();
    }

    /**
     * Grows racers by one copied array and appends the racer to objects, so both lists keep
     * creation order.
     */
    private void addRacer(Racer rc) {
        Racer[] grown = new Racer[racers.length + 1];
        System.arraycopy(racers, 0, grown, 0, racers.length);
        grown[racers.length] = rc;
        racers = grown;
        objects[objectCount++] = rc;
    }

    /**
     * Effects beyond 60 are dropped without notice.
     */
    public final void addEffect(Animation effect) {
        if (effectCount < 60) {
            effects[effectCount++] = effect;
        }
    }

    /**
     * Finds dataId in SPRITE_IDS, searching from the end, and builds the animation from that index
     * as a decimal string. An id not found uses index 0. A non-zero shouldInit resets every frame,
     * and any exception returns null.
     */
    private static Animation createAnimation(int dataId, int shouldInit) {
        try {
            int index = 0;
            for (int n = GameData.SPRITE_IDS.length - 1; n >= 0; n--) {
                if (dataId == GameData.SPRITE_IDS[n]) {
                    index = n;
                    break;
                }
            }
            Animation animation = new Animation(Integer.toString(index));
            if (shouldInit != 0) {
                for (int n = 0; n < animation.frames.length; n++) {
                    animation.frames[n].reset();
                }
            }
            return animation;
        } catch (Exception ex) {
            return null;
        }
    }

    /**
     * Ends the backdrop transition: clears all six phases and bit 0 of stateFlags.
     */
    private void resetRaceState() {
        for (int i = 0; i < 6; i++) {
            segmentActive[i] = false;
            segmentDistances[i] = 0;
            segmentSpeeds[i] = 0;
        }
        segmentStart = -1;
        phaseStartRow = -1;
        stateFlags &= ~1;
    }

    /**
     * Item table: a type count, then per type its id, a sprite index string for types 1 and 12,
     * and a length-prefixed data block. Then per row an item count, and per item a type index, a
     * side and type-specific params.
     */
    private void readTrackData(DataInputStream stream) throws IOException {
        int pc = trackPoints.length;
        itemFlags = new int[pc][2];
        trackItems = new TrackItem[pc];
        trackItemsByRow = new TrackItem[pc][2];
        int typeCount = stream.read();
        String[] rowStrings = new String[typeCount];
        itemSprites = new Animation[typeCount];
        itemTypes = new byte[typeCount];
        itemData = new byte[typeCount][];
        for (int t = 0; t < typeCount; t++) {
            byte typeId = stream.readByte();
            itemTypes[t] = typeId;
            if (typeId != 1 && typeId != 12) {
                itemSprites[t] = null;
            } else {
                rowStrings[t] = stream.readUTF();
                int spriteIndex = Integer.parseInt(rowStrings[t]);
                itemSprites[t] = createAnimation(GameData.SPRITE_IDS[spriteIndex], 1);
            }
            byte dataLength = stream.readByte();
            itemData[t] = new byte[dataLength];
            // The data block is consumed with readFully so the stream stays aligned for the row
            // table that follows.
            stream.readFully(itemData[t]);
            itemData[t] = new byte[2];
        }
        itemsByRow = new TrackItem[pc][];
        for (int row = 0; row < pc; row++) {
            int itemCount = stream.read();
            itemsByRow[row] = new TrackItem[itemCount];
            for (int slot = 0; slot < itemCount; slot++) {
                // The type index is read as a signed byte, so only values below 128 select a type.
                byte typeIndex = (byte) stream.read();
                Animation sprite = itemSprites[typeIndex];
                byte itemType = itemTypes[typeIndex];
                int side = stream.read();
                TrackItem trackItem = new TrackItem(sprite, itemType, side);
                readItemParams(stream, trackItem);
                itemsByRow[row][slot] = trackItem;
                // Type 12 items are also indexed by row in trackItems, and type 10 items by row
                // and side in trackItemsByRow.
                if (itemType == 12) {
                    trackItems[row] = trackItem;
                } else if (itemType == 10) {
                    trackItemsByRow[row][side] = trackItem;
                }
                // Each row and side records a bitmask of the item types present, bit n for type n.
                // Example: a type 9 item sets 512. side indexes two-slot arrays, so only 0 and 1
                // fit.
                itemFlags[row][side] |= 1 << itemType;
            }
        }
    }

    /**
     * The player gets its own animation. Opponents of the same vehicle share one cached animation
     * whose first frame is loaded scaled only once.
     */
    private Racer createRacer(int vehicle, boolean isPlayer) {
        Animation animation;
        if (isPlayer) {
            animation = createAnimation(vehicle + 570556812, 0);
        } else {
            if (opponentAnimations[vehicle] == null) {
                opponentAnimations[vehicle] = createAnimation(vehicle + 571212188, 0);
                opponentAnimations[vehicle].frames[0].loadScaled(0, 4);
            }
            animation = opponentAnimations[vehicle];
        }
        return new Racer(animation, vehicle);
    }

    /**
     * Clear weather scales each channel by progress/640: 0 or less gives black, 640 or more the
     * base colour. Example: 0x808080 at 320 becomes 0x404040.
     */
    private int blendColor(int baseColor, int progress, int max) {
        // In snow, 200 is taken off progress, and the colour then blends toward white over the
        // next 320 steps. Example: channel 64 at progress 400 becomes 64 + 191*120/320 = 135. The
        // -1 result paints white, as setColor keeps only the low 24 bits.
        if (weather == 1) {
            progress -= 200;
            if (progress <= 0) {
                return -1;
            } else if (progress < 320) {
                int r = baseColor >> 16 & 255;
                r += (255 - r) * (320 - progress) / 320;

                int g = baseColor >> 8 & 255;
                g += (255 - g) * (320 - progress) / 320;

                int b = baseColor & 255;
                b += (255 - b) * (320 - progress) / 320;

                return -16777216 | (255 & r) << 16 | (255 & g) << 8 | 255 & b;
            } else {
                return baseColor;
            }
        } else if (progress <= 0) {
            return 0;
        } else if (progress >= 640) {
            return baseColor;
        } else {
            return (baseColor >> 16 & 255) * progress / 640 << 16 | (baseColor >> 8 & 255) * progress / 640 << 8
                    | (baseColor & 255) * progress / 640;
        }
    }

    /**
     * Draws an item frame unscaled, with its bottom on the road edge point. Param offsets are
     * scaled by 128/depth: xOffset 10 at depth 65536 becomes 20 px. Left-side items extend left of
     * the anchor and right-side items right. Frame indices past the end are skipped.
     */
    private static void drawEffect(Graphics canvas, int lane, Animation bundle, int effectId, int x,
                                   int y, int depth, byte xOffset, byte yOffset) {
        if (effectId >= bundle.frames.length) {
            return;
        }
        int scaledOffsetX = (xOffset << 7 << 10) / depth;
        int scaledOffsetY = (yOffset << 7 << 10) / depth;
        Sprite frame = bundle.frames[effectId];
        frame.scaledWidth = frame.width;
        frame.scaledHeight = frame.height;
        y -= frame.scaledHeight;
        y += scaledOffsetY;
        if (lane == 0) {
            frame.drawScaled(canvas, x - frame.scaledWidth - scaledOffsetX, y);
            return;
        }
        frame.drawScaled(canvas, x + scaledOffsetX, y);
    }

    /**
     * Draws one wall quad between two rows on the given side. The wall top is 15 units above the
     * road, projected at each row's depth; example: 30 px at depth 65536. Colour fades with the
     * first row's depth.
     */
    private void drawSegment(Graphics canvas, int side, int phase, int palette, int x1,
                             int x2, int x3, int x4, int y1, int y2, int depth1, int depth2) {
        int yBias1 = y1 - ((15360 << 7) / depth1);
        int yBias2 = y2 - ((15360 << 7) / depth2);
        int primaryX = side == 0 ? x1 : x3;
        int secondaryX = side == 0 ? x2 : x4;
        int baseY = y1;
        int altY = y2;
        int gradientDepth = depth1;
        int baseBias = yBias1;
        int altBias = yBias2;
        int baseX = primaryX;
        int endX = secondaryX;
        try {
            canvas.setColor(blendColor(GameData.WALL_COLORS[colorIndex],
                    Math.min(640 - (gradientDepth >> 10), 640), 640));
            // The ends are swapped so x runs left to right. Top and bottom are then swapped if
            // needed so the fills get positive heights.
            if (baseX > endX) {
                int tmp = baseX;
                baseX = endX;
                endX = tmp;
                tmp = baseBias;
                baseBias = altBias;
                altBias = tmp;
                tmp = baseY;
                baseY = altY;
                altY = tmp;
            }
            if (baseBias > baseY) {
                int tmp = baseBias;
                baseBias = baseY;
                baseY = tmp;
                tmp = altBias;
                altBias = altY;
                altY = tmp;
            }
            int topY = baseBias << 10;
            int stressTop = altBias << 10;
            int bottomY = baseY << 10;
            int stressBottom = altY << 10;
            // The quad is drawn as three quarter-width slices that step top and bottom linearly,
            // plus a final slice for the remainder. Example: 40 px wide gives slices at 0, 10 and
            // 20, then 10 more. Spans of 11 px or less use one rectangle.
            int stepX = endX - baseX >> 2;
            int stepTop = stressTop - topY >> 2;
            int stepBottom = stressBottom - bottomY >> 2;
            if (stepX > 2) {
                for (int i = 0; i < 3; ++i) {
                    canvas.fillRect(baseX, topY >> 10, stepX, bottomY - topY >> 10);
                    baseX += stepX;
                    topY += stepTop;
                    bottomY += stepBottom;
                }
            }
            canvas.fillRect(baseX, topY >> 10, endX - baseX, bottomY - topY >> 10);
        } catch (Exception e) {
        }
    }

    /**
     * Places 1 to 3 earn 2000, 1000 and 500, and the remaining score is added. Example: second
     * place with score 940 earns 1940, and the fastest-lap bonus makes it 3940.
     */
    public final void finishRace(boolean playerLost) {
        raceState = 2;
        paused = true;
        lost = playerLost;
        stateTimer = 30;
        finishPlace = player.place;
        if (finishPlace == 1) {
            points += 2000;
        } else if (finishPlace == 2) {
            points += 1000;
        } else if (finishPlace == 3) {
            points += 500;
        }
        points += score;
        // The best lap counts only positive times. With none, bestTime stays at MAX_VALUE, so any
        // rival lap beats it.
        int bestTime = Integer.MAX_VALUE;
        int index = 0;
        while (index < lapTotal) {
            if (player.lapTimes[index] > 0 && bestTime > player.lapTimes[index]) {
                bestTime = player.lapTimes[index];
            }
            ++index;
        }

        // The 2000 bonus is kept only if no rival has a positive lap faster than the player's
        // best.
        boolean fastestLap = true;
        index = 0;
        while (index < racers.length) {
            Car rival;
            if ((rival = racers[index]) != player) {
                for (int j = 0; j < lapTotal; ++j) {
                    if (rival.lapTimes[j] > 0 && bestTime > rival.lapTimes[j]) {
                        fastestLap = false;
                        break;
                    }
                }
                if (!fastestLap) {
                    break;
                }
            }
            ++index;
        }
        if (fastestLap) {
            points += 2000;
        }

        if (Sprite.menuMode == 0 || Sprite.menuMode == 1) {
            finishFrames = 0;
        }
        // Progress is saved outside demo modes 1 and 2. In mode 0, meeting the track's place goal
        // advances the career track modulo 7 and unlocks the next track and any reward vehicle (-1
        // means none); on the last track only unlockPending is set. Mode 1 records completion and
        // the medal tier.
        if (Sprite.demoMode != 1 && Sprite.demoMode != 2) {
            if (Sprite.menuMode == 0 && player.place <= GameData.trackGoals[trackIndex]) {
                Sprite.careerTrack = (Sprite.careerTrack + 1) % 7;
                if (trackIndex < 6 && Sprite.trackUnlocked[trackIndex + 1] != 1) {
                    unlockPending = true;
                    index = GameData.rewardVehicles[trackIndex];
                    if (index != -1) {
                        Sprite.vehicleUnlocked[index] = 1;
                    }
                    if (trackIndex < 6) {
                        Sprite.trackUnlocked[trackIndex + 1] = 1;
                    }
                } else if (trackIndex == 6) {
                    unlockPending = true;
                }
            }
            if (Sprite.menuMode == 1) {
                Sprite.trackCompleted[trackIndex] = 1;
                Sprite.trackMedals[trackIndex] = (byte) medalTier;
            }
            Sprite.saveProgress();
        }

    }

    /**
     * A second start while a drift is in progress keeps the original start time.
     */
    public final void startDrift() {
        if (driftStartTime != 0) {
            return;
        }
        driftStartTime = System.currentTimeMillis();
    }

    /**
     * Rates the drift in tenths of a second: 1.0 to 2.9 s earns 100, 3.0 to 4.9 s earns 300, and 5
     * s or more earns 800, each with a boost charge. Example: 3.4 s is 34 tenths, so rating 1.
     * Shorter drifts still start the result banner.
     */
    public final void endDrift() {
        if (driftStartTime == 0) {
            return;
        }
        long currentTime = System.currentTimeMillis();
        driftDuration = currentTime - driftStartTime;
        long durationInHundreds = driftDuration / 100L;
        driftStartTime = 0L;
        driftDuration = 0L;
        driftEndTime = currentTime;
        if (durationInHundreds >= 10L && durationInHundreds < 30L) {
            ratingIndex = 0;
            points += 100;
            addBoostCharge();
        } else if (durationInHundreds >= 30L && durationInHundreds < 50L) {
            ratingIndex = 1;
            points += 300;
            addBoostCharge();
        } else if (durationInHundreds >= 50L) {
            ratingIndex = 2;
            points += 800;
            addBoostCharge();
        }
    }

    /**
     * Four charges of 400 reach 1600, which resets the charge and raises the level. Example: 1200
     * + 400 rolls over to 0 with the level raised, capped at 2.
     */
    public final void addBoostCharge() {
        boostCharge += 400;
        if (boostCharge >= 1600) {
            boostCharge = 0;
            boostLevel++;
            if (boostLevel > 2) {
                boostLevel = 2;
            }
        }
    }

    public final void startBoost() {
        if (boostStartTime != 0) {
            return;
        }
        boostStartTime = System.currentTimeMillis();
    }

    /**
     * Uses the same tenth-of-a-second tiers as endDrift for points and boost charge, but leaves
     * ratingIndex unchanged.
     */
    public final void endBoost() {
        if (boostStartTime == 0) {
            return;
        }
        long currentTime = System.currentTimeMillis();
        boostDuration = currentTime - boostStartTime;
        boostDuration /= 100L;
        long duration = boostDuration;
        boostStartTime = 0L;
        boostDuration = 0L;
        boostEndTime = currentTime;
        if (duration >= 10L && duration < 30L) {
            points += 100;
            addBoostCharge();
        } else if (duration >= 30L && duration < 50L) {
            points += 300;
            addBoostCharge();
        } else if (duration >= 50L) {
            points += 800;
            addBoostCharge();
        }
    }

    /**
     * Each coin adds to the coin count and takes 10 from score, floored at 0.
     */
    public final void onCoinCollected() {
        coins++;
        if (score - 10 >= 0) {
            score -= 10;
        } else {
            score = 0;
        }
    }

    /**
     * Each crash takes 50 from score, floored at 0.
     */
    public final void onCrash() {
        crashes++;
        if (score - 50 >= 0) {
            score -= 50;
        } else {
            score = 0;
        }
    }

    /**
     * Reads the params each item type carries: two bytes for types 1, 10, 11 and 12, one for 9
     * (the ramp length), and one for 15 and 16 with params[1] set to 0. Other types read nothing,
     * and read exceptions are caught here.
     */
    private static void readItemParams(DataInputStream dataInputStream, TrackItem element) {
        try {
            switch (element.type) {
                case 1:
                case 10:
                case 11:
                case 12: {
                    element.params[0] = dataInputStream.readByte();
                    element.params[1] = dataInputStream.readByte();
                    break;
                }
                case 9: {
                    element.params[0] = dataInputStream.readByte();
                    break;
                }
                case 15:
                case 16: {
                    element.params[0] = dataInputStream.readByte();
                    element.params[1] = 0;
                    break;
                }
                default:
                    break;
            }
        } catch (Exception e) {
        }
    }

}
