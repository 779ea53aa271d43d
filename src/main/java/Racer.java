import javax.microedition.lcdui.Graphics;

// A car in the race: the player drives it from the keys, an opponent follows its lane by aiLevel.
// Speeds are world units << 10 per 90 ms frame (15 << 10 shows as 200 km/h).
public class Racer extends Car {
    int place;
    int lap;                              // 1 after the first crossing of the line at row 3
    int lapTime;                          // frames into this lap
    int speed;
    int speedLimit;
    int acceleration;
    int grip;                             // how well it holds the road in bends
    boolean drifting;
    byte[] anchors = new byte[21];        // [9..16] the four skid marks, [17..20] the exhausts
    boolean blinking;
    int blinkTimer;
    int powerUp;                          // 3: the nitro burst
    int powerTimer;
    int hitFlags;                         // 2: bumped or crashed this frame (shakes the camera)
    boolean airborne;
    int aiLevel;
    private int vehicle;
    private boolean fireHeld;
    private int shadowY;
    private int hopTime;                  // frames left of a jump on the jacks
    private int hopLength;

    Racer(Animation sprite, int vehicle) {
        this.sprite = sprite;
        this.vehicle = vehicle;
        int w = sprite.getWidth();
        int h = sprite.getHeight();
        size = w << 8;                    // at the player's depth 4 pixels are one unit
        mass = 1;
        // Skid marks sit at x = w/8 and 3w/4, rows h-6 and h-3; the exhausts sit at w/3 and 2w/3
        // on row h-3. For w=32, h=24 that is (4,18) (4,21) (24,18) (24,21), then (10,21) (21,21).
        // A byte keeps these positive only up to 127, so only for sprites under 170 pixels wide.
        byte[] at = {(byte) (w >> 3), (byte) (h - 6), (byte) (w >> 3), (byte) (h - 3),
                (byte) (w * 3 >> 2), (byte) (h - 6), (byte) (w * 3 >> 2), (byte) (h - 3),
                (byte) (w / 3), (byte) (h - 3), (byte) (w * 2 / 3), (byte) (h - 3)};
        // The 12 values fill slots 9..20; slots 0..8 are not set here.
        System.arraycopy(at, 0, anchors, 9, at.length);
        applyStats();
    }

    // vehicleStats: speed, jump jacks, handling, acceleration, 0..100
    private int stat(int k) {
        return GameData.vehicleStats[vehicle * 4 + k];
    }

    int getTopSpeed() {
        // 12 << 10 plus up to 4 << 10 by the speed bar: bar 40 gives 12288 + 1638 = 13926, bar 90
        // gives 15974.
        return (12 << 10) + stat(0) * (4 << 10) / 100;
    }

    private void applyStats() {
        speedLimit = getTopSpeed();
        if (this != race.player) {
            // Opponents run at 88% plus 6% a level: level 0 is 88%, level 2 matches the player's
            // top speed.
            speedLimit = speedLimit * (88 + 6 * aiLevel) / 100;
        }
        // 220..520 per frame; bar 50 gives 370.
        acceleration = 220 + 3 * stat(3);
        // At least 80, so the divisor in move's bend push is never zero.
        grip = 80 + stat(2);
        powerUp = 0;
        powerTimer = 0;
    }

    void setAiLevel(int level) {
        aiLevel = level;
        applyStats();
    }

    // back on the road at a row and lateral, stopped, with its own stats
    void respawn(int row, int side) {
        // applyStats also ends any nitro burst.
        applyStats();
        speed = 0;
        placeOnGrid(row, side);
    }

    void reset() {
        lap = 0;
        lapTime = 0;
        // Sized by lapTotal, so the race must set lapTotal before reset.
        lapTimes = new int[race.lapTotal];
        speed = 0;
        drifting = false;
        airborne = false;
        blinking = false;
        blinkTimer = 0;
        hitFlags = 0;
        fireHeld = false;
        hopTime = 0;
        jump = 0;
        applyStats();
        if (this == race.player) {
            for (int r = 0; r < race.trackItems.length; r++) {
                if (race.trackItems[r] != null) {
                    race.trackItems[r].state = 0;
                }
            }
        }
    }

    void update() {
        hitFlags = 0;
        if (race.raceState == 1) {
            speed = 0;                    // held on the grid through the countdown
        } else if (this == race.player) {
            drive();
        } else {
            follow();
        }
        move();
        // The clock runs from lap 1 through the last lap; after the final crossing lap passes the
        // length and it stops.
        if (race.raceState == 0 && lap >= 1 && lap <= lapTimes.length) {
            lapTime++;
        }
    }

    private void drive() {
        // No input while paused or out of the racing state, so the car coasts or brakes.
        int keys = race.paused || race.raceState != 0 ? 0 : Sprite.heldKeys;
        boolean left = (keys & 64) != 0;
        boolean right = (keys & 32) != 0;
        boolean throttle = (keys & 256) != 0;
        boolean brake = (keys & 128) != 0 || race.raceState == 2;
        boolean fire = (keys & 16) != 0;
        // fireHeld makes FIRE act once a press: it must be released before it triggers again.
        if (fire && !fireHeld && !airborne) {
            hopLength = 12 + stat(1) / 4; // up on the jump jacks: 1.1 to 3.3 s
            hopTime = hopLength;
        } else if (fire && !fireHeld && race.boostLevel > 0 && powerUp != 3) {
            race.boostLevel--;            // fire again in the air: nitro
            race.nitroStartTime = System.currentTimeMillis();
            powerUp = 3;
            powerTimer = 10;              // TrackRaceView's paint runs the burst at 5 and ends it at 4
            race.nitroFlame.setAnimation(0, 1);
        }
        fireHeld = fire || race.paused && fireHeld;   // a held key stays held through the burst frame
        if (powerUp == 3 && powerTimer <= 0) {
            powerUp = 0;
        }
        // A drift needs the brake key itself, not the brake forced after the race.
        boolean slide = (left || right) && (keys & 128) != 0 && speed > speedLimit / 2 && !airborne;
        if (slide != drifting) {
            drifting = slide;
            if (slide) {
                race.startDrift();
            } else {
                rel = 0;                  // grip again: the car lines up with the road
                race.endDrift();
            }
        }
        // A nonzero nitroStartTime counts as boosted even after powerUp clears.
        boolean boosted = powerUp == 3 || race.nitroStartTime != 0;
        // The cap rises by a third under boost, e.g. 15000 to 20000.
        int cap = boosted ? speedLimit * 4 / 3 : speedLimit;
        if (airborne) {
            // no grip in the air: the speed holds
        } else if (drifting) {
            speed -= speed > speedLimit * 3 / 4 ? speed >> 6 : 0;   // a drift bleeds speed down to 3/4 of the limit
        } else if (brake) {
            speed -= acceleration << 1;
        } else if (throttle) {
            // Throttle adds acceleration up to the cap; above the cap it holds the speed, and the
            // decay below trims it.
            speed = Math.min(Math.max(cap, speed), speed + (boosted ? acceleration << 1 : acceleration));
        } else {
            speed -= acceleration >> 2;
        }
        if (speed > cap) {
            // Above the cap the excess shrinks by an eighth plus one a frame: 800 over becomes 699
            // over.
            speed -= (speed - cap >> 3) + 1;
        }
        speed = Math.max(0, speed);
        // 2..4 a frame by the handling bar, doubled in a drift.
        int turn = (2 + stat(2) / 40) * (drifting ? 2 : 1);
        if (left) {
            // Positive rel steers left; it is clamped to ±35.
            rel = Math.min(35, rel + turn);
        } else if (right) {
            rel = Math.max(-35, rel - turn);
        } else {
            // With no steering, rel returns toward 0 by at most 2 a frame.
            rel -= rel > 0 ? Math.min(rel, 2) : Math.max(rel, -2);
        }
        exhaustVisible = throttle || !race.nitroFlame.done;
    }

    private void follow() {
        int limit = speedLimit;
        // Rows ahead of the player, counting whole laps; more than 8 either way scales the limit
        // by 5%.
        int ahead = (lap - race.player.lap) * rows() + segment - race.player.segment;
        if (ahead > 8) {
            limit = limit * 19 / 20;
        } else if (ahead < -8) {
            limit = limit * 21 / 20;
        }
        if (speed > limit) {
            speed -= (speed - limit >> 3) + 1;
        } else {
            speed = Math.min(limit, speed + acceleration);
        }
        // The opponent closes on its lane by at most 512 a frame.
        lateral += Math.max(-512, Math.min(512, lane - lateral));
        rel = 0;
        exhaustVisible = true;
    }

    private void move() {
        advance(speed * FixedMath.cos(rel) >> 10);
        int slip = -(speed * FixedMath.sin(rel) >> 10) / (drifting ? 10 : 1);   // a drift swings the car, it slides slowly
        if (this == race.player && !airborne) {
            // The push grows with speed and bend and shrinks with grip.
            slip += (speed >> 4) * bend() * 25 / grip;   // bends push the car outwards
        }
        lateral += slip;
        int edge = roadEdge();
        if (lateral > edge || lateral < -edge) {
            lateral = lateral > 0 ? edge : -edge;
            if (this == race.player && !airborne) {
                // A crash needs a hard sideways hit at over a third of the limit. While blinking,
                // walls only scrape.
                if (!blinking && Math.abs(slip) > speed / 6 && speed > speedLimit / 3) {
                    race.onCrash();       // into the wall
                    speed /= 3;
                    rel = 0;
                    blinking = true;
                    // 24 frames, about 2.2 s.
                    blinkTimer = 24;
                    hitFlags |= 2;
                    // Pulls the car back in from the wall so the next frame does not hit it again.
                    lateral = lateral * 3 / 4;
                } else {
                    speed -= speed >> 4;  // scraping along it
                }
            }
        }
        fly();
        locate();
    }

    // moves `distance` along the road, row by row
    private void advance(int distance) {
        segmentOffset -= distance;
        // One frame can cross several rows; only forward crossings call enterRow.
        while (segmentOffset <= 0) {
            segmentOffset += ROW;
            if (++segment >= rows()) {
                segment = 0;
            }
            enterRow();
        }
        // A backward push steps back without enterRow, so no lap or pick-up is counted.
        while (segmentOffset > ROW) {
            segmentOffset -= ROW;
            if (--segment < 0) {
                segment = rows() - 1;
            }
        }
    }

    private void enterRow() {
        // Row 3 is the line: the first crossing makes lap 1 and records nothing.
        if (segment == 3) {
            if (lap >= 1 && lap <= lapTimes.length) {
                lapTimes[lap - 1] = lapTime;
            }
            lap++;
            lapTime = 0;
        }
        TrackItem item = race.trackItems[segment];
        // Side 0 is taken only with lateral below 0, the other side only at 0 or above; a flying
        // car takes nothing.
        if (this == race.player && item != null && item.state == 0 && !airborne && (item.side == 0) == (lateral < 0)) {
            item.state = 1;
            race.onCoinCollected();
            Animation fx = item.sprite;
            // The effect restarts only once its last play has finished.
            if (fx != null && fx.done) {
                fx.x = screenX - (fx.getWidth() >> 1);
                fx.y = screenY - sprite.getHeight() - fx.getHeight();
                fx.autoRemove = true;
                fx.setAnimation(0, 1);
                race.addEffect(fx);
            }
        }
    }

    // a jump on the jacks, or over the rows of the ramp the view found (type 9 item, params[0] rows): an arc
    private void fly() {
        int rampRows = race.rampEnd - race.rampStart;
        int d = segment - race.rampStart;
        // The ramp may span the end of the track, so the distance wraps.
        if (d < 0) {
            d += rows();
        }
        // A rampStart below 0 means this track has no ramp.
        boolean ramp = race.rampStart >= 0 && d < rampRows;
        if (hopTime > 0) {
            hopTime--;
        }
        if (ramp) {
            speed = Math.max(speed, speedLimit * 3 / 4);   // the ramp throws it
            jump = arc(6 + stat(1) / 20, (d << 10) + along(), rampRows << 10);
        } else {
            // With hopTime 0, p equals hopLength, so the arc gives 0.
            jump = arc(4 + stat(1) / 25, hopLength - hopTime, hopLength);
        }
        boolean up = ramp || hopTime > 0;
        if (up != airborne) {
            airborne = up;
            if (this == race.player) {
                if (up) {
                    race.startBoost();
                } else {
                    race.endBoost();
                }
            }
        }
    }

    // height (<< 10) at p of a total on an arc `top` units high
    private static int arc(int top, int p, int total) {
        // A parabola peaking at top << 10 halfway: top 6, total 20, p 10 gives 6*4096*100/400 =
        // 6144. The long keeps p*(total-p) from overflowing when ramps use << 10 units.
        return total <= 0 ? 0 : (int) (top * 4096L * p * (total - p) / ((long) total * total));
    }

    void collide(Entity other, int contactX, int contactZ, int pushX, int pushZ) {
        // Turns the world push into along-road and across-road parts.
        int c = FixedMath.cos(road);
        int s = FixedMath.sin(road);
        advance(pushX * c - pushZ * s >> 10);
        lateral += pushX * s + pushZ * c >> 10;
        int edge = roadEdge();
        lateral = Math.max(-edge, Math.min(edge, lateral));
        // The contact lies further along the heading than the car's size, so the other car is
        // ahead.
        if ((contactX - worldX) * FixedMath.cos(angle) - (contactZ - worldZ) * FixedMath.sin(angle) >> 10 > size) {
            speed -= speed >> 2;          // ran into the one ahead
        } else {
            speed += speed >> 4;          // pushed from behind
        }
        hitFlags |= 2;
        locate();
    }

    void afterProject() {
        // The shadow stays on the road while the car lifts by jump.
        shadowY = screenY + (jump << 7) / depth;
    }

    // the shadow on the road under a flying car
    void drawEffects(Graphics g) {
        if (airborne) {
            int w = sprite.getWidth();
            g.setColor(0x202020);
            g.fillArc(screenX - (w >> 1), shadowY - 4, w, 8, 0, 360);
        }
    }
}
