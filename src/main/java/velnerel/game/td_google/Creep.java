/*
 * Creep holds the state and shared logic for units that walk a route: stats read from the prefs
 * table, a piecewise-linear path built by initPath, time-based movement, status effects and
 * damage. Distance walked is baseDistance plus speed times the unpaused time since moveStart.
 * Every speed change rebases both values so that position stays continuous. Pauses for stuns,
 * freezes and attacks are removed from time by getElapsed through pausedTotal. Shooter and Soldier
 * call updateMovement from draw once per frame, and initPath fills the route fields that movement
 * reads.
 */
package velnerel.game.td_google;

import java.util.ArrayList;
import velnerel.lib.BitmapCanvas;
import velnerel.lib.Geometry;
import velnerel.lib.TextFile;
import velnerel.lib.anim.AnimationPlayer;
import velnerel.lib.anim.PathPoint;

public class Creep extends MovingActor {
    /**
     * Static counter that gives each constructed creep a distinct id, the first being 1.
     */
    public static int instanceCount = 0;
    BattleScreen stage;
    Tower parentTower;
    Creep leader;
    /**
     * Opponent this creep is engaged with; moveTo clears the other side's target as well as this
     * one.
     */
    Creep target;
    /**
     * Second argument to shapeStyle.select for most clips; loaded from column 0 of the stats row.
     */
    int weight;
    int kind;
    int bonusLevel;
    public int width;
    public int height;
    int hitCount;
    int carry;
    int damageType;
    /**
     * Route points with this creep's own offset applied, indexed as [point][0 for x, 1 for y].
     */
    int[][] waypoints;
    int[] spawnPos;
    /**
     * Angle of the current route segment, set in updateMovement; draw code treats values above 180
     * as facing left.
     */
    int heading;
    public boolean flagged;
    boolean attackReady;
    boolean facingLeft;
    /**
     * Required for startHold to enter phase 3.
     */
    boolean autoSpawn;
    /**
     * Phase saved by startHold so it can be restored after the hold.
     */
    int savedState;
    /**
     * GameClock time before which startHold does nothing.
     */
    long holdUntil;
    /**
     * If this creep dies while stunned, the attacker's target is cleared when the attacker is in
     * phase 1.
     */
    Attack attacker;
    boolean paused;
    long pauseStart;
    /**
     * Sum of finished paused spans; getElapsed also folds in the span that is still running.
     */
    long pausedTotal;
    public boolean stunned;
    public boolean frozen;
    double speedFactor;
    public boolean hasted;
    /**
     * Distance already covered when moveStart was last reset; movement adds speed times elapsed
     * time to it.
     */
    double baseDistance;
    public boolean slowed;
    public int slowAmount;
    /**
     * Extra damage added to each distract pulse.
     */
    int pulseBonus;
    public boolean distracted;
    public int shield;
    public int id;
    public int typeCode;
    /**
     * Animation id passed to the asset loader in createSprite.
     */
    int typeId;
    int routeIndex;
    int moveAngle;
    int moveDistance;
    long stateTime;
    double routeLength;
    /**
     * Cumulative route length at the end of each segment; it has one entry fewer than waypoints.
     */
    double[] segmentEnds;
    public int posX;
    public int posY;
    public double distance;
    /**
     * Unpaused-time origin for the current speed; walked distance is measured from here.
     */
    long moveStart;
    long snapshotTime;
    long stunEnd;
    long frozenEnd;
    long hasteEnd;
    long slowEnd;
    long distractEnd;
    long nextPulse;
    /**
     * GameClock time after which Soldier's death phase ends; set by applyDamage.
     */
    long removeTime;
    /**
     * Range value used by the damage rules: 100 to 999 for specialMode scaling, 100 and up for
     * armorShred, 200 and up for isBoss, and 777 for the Charger loot roll.
     */
    int tier;
    int rank;
    int maxHealth;
    int health;
    int minDamage;
    int maxDamage;
    int armor;
    int magicResist;
    int bounty;
    int critChance;
    int fireRate;
    int spawnDelay;
    int range;
    /**
     * Current rate in path units per second; baseSpeed below is the loaded rate that slow and
     * haste work from.
     */
    int speed;
    int baseSpeed;
    int savedSpeed;
    int hastedSpeedSave;
    int attackRange;

    public Creep() {
        this.stage = null;
        this.parentTower = null;
        this.leader = null;
        this.target = null;
        this.weight = 50;
        this.kind = 0;
        this.bonusLevel = 0;
        this.width = 20;
        this.height = 20;
        this.hitCount = 0;
        this.carry = 0;
        this.damageType = 0;
        this.waypoints = null;
        this.spawnPos = new int[2];
        this.heading = 0;
        this.flagged = false;
        this.attackReady = false;
        this.facingLeft = false;
        this.autoSpawn = false;
        this.savedState = 0;
        this.holdUntil = 0L;
        this.attacker = null;
        this.paused = false;
        this.pauseStart = 0L;
        this.pausedTotal = 0L;
        this.stunned = false;
        this.frozen = false;
        this.speedFactor = 0.0;
        this.hasted = false;
        this.baseDistance = 0.0;
        this.slowed = false;
        this.slowAmount = 0;
        this.pulseBonus = 0;
        this.distracted = false;
        this.shield = 0;
        this.typeCode = 100;
        this.width = 20;
        this.height = 20;
        this.baseSpeed = 100;
        id = ++Creep.instanceCount;
    }

    /**
     * Builds this creep's own copy of the route with cumulative segment lengths, then places it at
     * the first point in phase 0. Passing ref copies ref's already offset points, so the two walk
     * the same line. The route needs at least two points because segmentEnds[n - 2] is read.
     */
    final void initPath(BattleScreen stage, int routeIdx, Creep ref) {
        this.stage = stage;
        this.routeIndex = routeIdx;
        ArrayList<PathPoint> route = stage.stageMap.routes[this.routeIndex];
        int n = route.size();
        this.waypoints = new int[n][2];
        this.segmentEnds = new double[n - 1];
        if (ref == null) {
            // shift the whole route by a random offset so creeps don't overlap
            int angle = Component.gameScreen.randomInRange(0, 360);
            // The radius is 10 plus a random value from 0 to 20, and the same shift is applied to
            // every point.
            final int radius = Component.gameScreen.randomInRange(0, 20) + 10;
            for (int k = 0; k < n; ++k) {
                this.waypoints[k][0] = route.get(k).x + (int) (radius * Geometry.cosAngle(angle));
                this.waypoints[k][1] = route.get(k).y + (int) (radius * Geometry.sinAngle(angle));
            }
        }
        else {
            for (int j = 0; j < n; ++j) {
                this.waypoints[j][0] = ref.waypoints[j][0];
                this.waypoints[j][1] = ref.waypoints[j][1];
            }
        }
        // each entry holds the distance from the route start to the end of that segment
        for (int j = 0; j < n - 1; ++j) {
            final double length = Geometry.distance(this.waypoints[j][0], this.waypoints[j][1], this.waypoints[j + 1][0], this.waypoints[j + 1][1]);
            this.segmentEnds[j] += length;
            if (j > 0) {
                this.segmentEnds[j] += this.segmentEnds[j - 1];
            }
        }
        this.routeLength = this.segmentEnds[n - 2];
        this.posX = this.waypoints[0][0];
        this.posY = this.waypoints[0][1];
        this.distance = 0.0;
        // moveStart uses getElapsed, so paused time already counted is kept out.
        this.moveStart = this.getElapsed();
        this.phase = 0;
    }

    /**
     * Copies only type, phase, position and carry; stats, health, route and effects stay as dest
     * had them.
     */
    final void copyStateTo(final Creep dest) {
        dest.typeCode = this.typeCode;
        dest.phase = this.phase;
        dest.spawnPos[0] = this.spawnPos[0];
        dest.spawnPos[1] = this.spawnPos[1];
        dest.posX = this.posX;
        dest.moveFromX = this.moveFromX;
        dest.posY = this.posY;
        dest.moveFromY = this.moveFromY;
        dest.carry = this.carry;
    }

    /**
     * Replaces the animation player with one for typeId, starting on clip 0. Exceptions are caught
     * and ignored.
     */
    void createSprite() {
        try {
            if (this.shapeStyle != null) {
                this.shapeStyle = null;
            }
            (this.shapeStyle = new AnimationPlayer()).setAnimation(Component.assets.getAnimation(this.typeId));
            this.shapeStyle.select(0, this.weight);
            this.shapeStyle.target = this;
        }
        catch (Exception ex) {}
    }

    /**
     * Reads one stats row from Component.prefs. Columns 0 to 12 fill weight, health, speed, the
     * damage range, attackRange, armor, magicResist, bounty, critChance, fireRate, spawnDelay and
     * range.
     */
    void loadStats(final int index) {
        TextFile file = Component.prefs;
        final BattleScreen stage = this.stage;
        BattleScreen.loadGame(1000);
        file.seekEntry(index);
        this.weight = file.getValue(0);
        // health starts equal to maxHealth, and speed starts equal to baseSpeed.
        this.health = (this.maxHealth = file.getValue(1));
        this.baseSpeed = (this.speed = file.getValue(2));
        this.minDamage = file.getValue(3);
        this.maxDamage = file.getValue(4);
        this.attackRange = file.getValue(5);
        this.armor = file.getValue(6);
        this.magicResist = file.getValue(7);
        this.bounty = file.getValue(8);
        this.critChance = file.getValue(9);
        this.fireRate = file.getValue(10);
        this.spawnDelay = file.getValue(11);
        this.range = file.getValue(12);
        if (BattleScreen.godMode && index == 23) {
            this.fireRate = 100;
        }
        // Rows below 100 are scaled by upgradeLevels percentages; level 150 on a maxHealth of 200
        // gives 300. Damage is floored at 1 for min and 2 for max, so a 1–1 unit at 50% becomes
        // 1–2.
        if (BattleScreen.limitMode && index < 100) {
            this.maxHealth = BattleScreen.upgradeLevels[0] * this.maxHealth / 100;
            this.health = this.maxHealth;
            final int n = BattleScreen.upgradeLevels[1];
            this.minDamage = n * this.minDamage / 100;
            if (this.minDamage <= 0) {
                this.minDamage = 1;
            }
            this.maxDamage = n * this.maxDamage / 100;
            if (this.maxDamage <= 1) {
                this.maxDamage = 2;
            }
            this.armor = BattleScreen.upgradeLevels[2] * this.armor / 100;
            this.magicResist = BattleScreen.upgradeLevels[3] * this.magicResist / 100;
        }
        else if (BattleScreen.useStaticData && index < 100) {
            this.maxHealth = BattleScreen.upgradeLevels[0] * this.maxHealth / 100;
            this.health = this.maxHealth;
        }
    }

    void onStart() {
    }

    /**
     * Milliseconds to walk the whole route at the current speed: a routeLength of 150 at speed 100
     * gives 1500.
     */
    final double getRouteDuration() {
        return this.routeLength / (this.speed / 1000.0);
    }

    /**
     * Predicts the position time ms after the last recordSnapshot without changing any state,
     * writing x and y into destArray[0] and [1]. It returns false once the creep is in phase 9 or
     * later, has walked the whole route, or the prediction lies past the last segment. While
     * paused, the time offset is ignored and the running pause is subtracted.
     */
    final boolean computePosition(final long time, final int[] destArray) {
        if (this.routeLength > this.distance && this.phase < 9) {
            long next;
            if (!this.paused) {
                next = this.snapshotTime + time;
            }
            else {
                next = this.snapshotTime + 0L;
            }
            final long n = next - (this.moveStart + (this.paused ? (GameClock.getElapsedTime() - this.pauseStart) : 0L));
            final double n2 = this.baseDistance + n * this.speed / 1000L;
            int n3;
            // At speed 100 with baseDistance 0 and 1200 ms since moveStart, the point is 120 along
            // the route. With segmentEnds {100, 150} that is 20 into the second segment, 40% of
            // its length.
            for (n3 = 0; n3 < this.segmentEnds.length && n2 > this.segmentEnds[n3]; ++n3) {}
            if (n3 < this.segmentEnds.length) {
                double n4 = this.segmentEnds[n3];
                if (n3 > 0) {
                    n4 -= this.segmentEnds[n3 - 1];
                }
                double n5 = 0.0f;
                if (n3 > 0) {
                    n5 = n2 - this.segmentEnds[n3 - 1];
                }
                else {
                    n5 = n2;
                }
                final double n6 = this.waypoints[n3 + 1][0] - this.waypoints[n3][0];
                final double n7 = this.waypoints[n3 + 1][1] - this.waypoints[n3][1];
                destArray[0] = (int)(n6 * n5 / n4 + this.waypoints[n3][0]);
                destArray[1] = (int)(n7 * n5 / n4 + this.waypoints[n3][1]);
                return true;
            }
        }
        return false;
    }

    /**
     * Runs once per frame. It expires stun, freeze, slow and haste, fires distract pulses, and
     * then, in phase 0 while unpaused, recomputes distance, position and the current segment's
     * heading. Passing the route end sets phase 11.
     */
    void updateMovement() {
        final long elapsed = this.getElapsed();
        final long elapsedTime = GameClock.getElapsedTime();
        if (this.stunned && this.stunEnd < elapsedTime) {
            if (this.stunned) {
                this.stunned = false;
                this.shapeStyle.finished = false;
                if (this.phase == 0) {
                    this.endPause();
                }
            }
            // When a stun expires, a slow is applied whose duration is the sum of mastery scores
            // 1041 and 1051; slow ignores a total of 0.
            this.slow(Component.gameScreen.menuScreen.findMastery(1041).getScore() + Component.gameScreen.menuScreen.findMastery(1051).getScore(), 0);
        }
        // endPause runs here while frozen is still true, so it only folds the pause into
        // pausedTotal. Unpausing comes from a later endPause call, such as the one Shooter and
        // Soldier make in phase 0 without a target.
        if (this.frozen && this.frozenEnd < elapsedTime && this.frozen) {
            if (this.phase == 0) {
                this.endPause();
            }
            this.shapeStyle.finished = false;
            this.frozen = false;
        }
        if ((this.slowed && this.slowEnd < elapsed) || (this.hasted && this.hasteEnd < elapsed)) {
            if (this.slowed || this.hasted) {
                if (this.slowEnd < elapsed) {
                    this.slowed = false;
                }
                if (this.hasteEnd < elapsed) {
                    this.hasted = false;
                }
                // Rebasing on the current distance lets the new speed apply from here on, with no
                // jump backward or forward. The effect still running keeps its speed.
                this.baseDistance = this.distance;
                this.moveStart = this.getElapsed();
                if (this.slowed) {
                    // Speed is recomputed from baseSpeed. A slow that outlasts a haste gives half
                    // baseSpeed (at least 1), and the reverse gives double; slow takes precedence
                    // when both remain.
                    this.speed = Math.max(1, this.baseSpeed / 2);
                }
                else if (this.hasted) {
                    this.speed = this.baseSpeed * 2;
                }
                else {
                    this.speed = this.baseSpeed;
                }
            }
        }
        if (this.distracted) {
            // Pulses every 500 ms for pulseBonus + 10 damage. Damage type 0 means armor and
            // resist do not reduce it.
            if (this.nextPulse < elapsedTime) {
                this.nextPulse = 500L + elapsedTime;
                // Pulses damage only creeps in phase 4 or below, but pulse timing keeps running in
                // any phase.
                if (this.phase <= 4) {
                    this.takeDamage(0, this.pulseBonus + 10, false);
                }
            }
            if (this.distractEnd < elapsedTime && this.distracted) {
                this.distracted = false;
            }
        }
        // Movement reads getElapsed, so time spent paused is skipped rather than caught up
        // afterwards.
        if (this.waypoints != null && !this.paused && this.routeLength >= this.distance && this.phase == 0) {
            final long n = this.getElapsed() - this.moveStart;
            this.distance = n * this.speed / 1000L + this.baseDistance;
            int i;
            for (i = 0; i < this.segmentEnds.length && this.distance > this.segmentEnds[i]; ++i) {}
            if (i < this.segmentEnds.length) {
                double n2 = this.segmentEnds[i];
                if (i > 0) {
                    n2 -= this.segmentEnds[i - 1];
                }
                double n3 = this.distance;
                if (i > 0) {
                    n3 -= this.segmentEnds[i - 1];
                }
                final double n4 = this.waypoints[i + 1][0] - this.waypoints[i][0];
                final double n5 = this.waypoints[i + 1][1] - this.waypoints[i][1];
                this.posX = (int)(n4 * n3 / n2 + this.waypoints[i][0]);
                this.posY = (int)(n5 * n3 / n2 + this.waypoints[i][1]);
                this.heading = (int)Geometry.angle(this.waypoints[i][0], this.waypoints[i][1], this.waypoints[i + 1][0], this.waypoints[i + 1][1]);
            }
            else {
                this.phase = 11;
            }
        }
    }

    void onReachEnd() {
    }

    @Override
    void draw(final BitmapCanvas bitmapCanvas) {
    }

    /**
     * Enters phase 3 when autoSpawn is set, the creep is not stunned and holdUntil has passed,
     * saving the current phase for a subclass's onFinish. The next hold is spawnDelay seconds
     * ahead plus a random −2 to +2; spawnDelay 8 gives 6 to 10 s.
     */
    final boolean startHold() {
        if (this.autoSpawn && !this.stunned && this.holdUntil < GameClock.getElapsedTime()) {
            this.holdUntil = GameClock.getElapsedTime() + (this.spawnDelay + Component.gameScreen.randomInRange(-2, 2)) * 1000;
            this.savedState = this.phase;
            this.phase = 3;
            return true;
        }
        return false;
    }

    void onFinish() {
    }

    /**
     * Breaks off any engagement, clearing both links and resuming the old target's movement. It
     * then records a start point, angle, distance and new phase with the time they were set; the
     * route fields are left alone.
     */
    void moveTo(final int startX, final int startY, final int angle, final int distance, final int phase) {
        if (this.target != null) {
            this.target.target = null;
            this.target.endPause();
        }
        this.target = null;
        this.spawnPos[0] = startX;
        this.spawnPos[1] = startY;
        this.moveAngle = angle;
        this.moveDistance = distance;
        this.phase = phase;
        this.stateTime = GameClock.getElapsedTime();
    }

    /**
     * critChance works as a threshold on a 0–100 roll.
     */
    public final boolean rollCrit() {
        return Component.gameScreen.randomInRange(0, 100) <= this.critChance;
    }

    /**
     * Rolls the attacker's damage and crit and applies them through the normal defenses. A roll of
     * 500 or more from an attacker with typeCode 1000 or above also unlocks achievement 16.
     */
    public final boolean receiveHitFrom(final Creep creep) {
        int damageType = creep.damageType;
        final int randomInRange = Component.gameScreen.randomInRange(creep.minDamage, creep.maxDamage);
        final boolean crit = creep.rollCrit();
        if (creep.typeCode >= 1000 && randomInRange >= 500) {
            Component.game.unlockAchievement(16, true);
        }
        return this.takeDamage(damageType, randomInRange, crit);
    }

    public final boolean takeDamage(final int damageType, final int n, final boolean b) {
        return this.applyDamage(damageType, n, b, false);
    }

    /**
     * Order of steps: mode scaling, spawner reduction, defenses (unless ignoreDefenses), crit
     * doubling, floating number, shield, then health. It returns true only on the killing hit. A
     * creep already at 0 health gets no overlay and returns false.
     */
    public final boolean applyDamage(final int damageType, int n, final boolean crit, final boolean ignoreDefenses) {
        boolean killed = false;
        if (this.health <= 0) {
            return false;
        }
        if (BattleScreen.specialMode > 0) {
            switch (BattleScreen.specialMode) {
                case 1: {
                    if (this.tier >= 100 && this.tier < 1000) {
                        // specialMode 1 adds specialTimer percent and mode 9 removes it, for tiers
                        // 100 to 999; a timer of 20 turns 50 into 60 or 40.
                        n += BattleScreen.specialTimer * n / 100;
                        break;
                    }
                    break;
                }
                case 9: {
                    if (this.tier >= 100 && this.tier < 1000) {
                        n -= BattleScreen.specialTimer * n / 100;
                        break;
                    }
                    break;
                }
            }
        }
        // A typeCode of 1002 is cast to CreepSpawner, whose bonusCounter cuts damage by that many
        // percent.
        if (this.typeCode == 1002) {
            final CreepSpawner creepSpawner = (CreepSpawner)this;
            if (creepSpawner.bonusCounter > 0) {
                n -= creepSpawner.bonusCounter * n / 100;
            }
        }
        if (!ignoreDefenses) {
            int armorShred = 0;
            // armorShred lowers both defenses, down to a floor of 0, but only for tier 100 and
            // above.
            if (BattleScreen.armorShred > 0 && this.tier >= 100) {
                armorShred = BattleScreen.armorShred;
            }
            // bit 0: physical damage reduced by armor, bit 1: magic damage reduced by resist
            if ((damageType & 0x1) != 0x0) {
                int armor = this.armor;
                if (armorShred > 0) {
                    armor -= armorShred;
                    if (armor < 0) {
                        armor = 0;
                    }
                }
                n -= armor;
                // Each defense that applies leaves at least 1 damage.
                if (n <= 0) {
                    n = 1;
                }
            }
            if ((damageType & 0x2) != 0x0) {
                int magicResist = this.magicResist;
                if (armorShred > 0) {
                    magicResist -= armorShred;
                    if (magicResist < 0) {
                        magicResist = 0;
                    }
                }
                n -= magicResist;
                if (n <= 0) {
                    n = 1;
                }
            }
        }
        // A physical hit of 12 on armor 5 leaves 7, and a crit makes it 14. A shield of 10 then
        // absorbs 10, so health drops by 4.
        if (crit) {
            n *= 2;
        }
        // The floating number shows the amount after crit but before any shield absorbs part of
        // it.
        final MovingActor movingActor = new MovingActor();
        movingActor.history[0] = n;
        movingActor.overlayType = (crit ? 4 : 0);
        movingActor.setMove(this.posX - 10 + Component.gameScreen.randomInRange(0, 20), this.posY - this.height, 100, 300);
        this.stage.addOverlay(movingActor);
        if (this.shield > 0) {
            this.shield -= n;
            if (this.shield < 0) {
                n = Math.abs(this.shield);
                this.shield = 0;
            }
            else {
                n = 0;
            }
        }
        this.health -= n;
        if (this.health <= 0) {
            if (this.stunned && this.attacker != null && this.attacker.phase == 1) {
                this.attacker.target = null;
            }
            // When actorType is 2, no bounty is paid. parentTower must be set in that case.
            if (this.actorType == 2) {
                this.parentTower.nextFireTime = GameClock.getElapsedTime();
            }
            else if (this.phase <= 4) {
                this.stage.awardReward(this.bounty, 1, this.posX, this.posY - this.height);
                if (this.tier == 777) {
                    // Tier 777 must be a Charger. pendingLoot is randomBelow(10) + 1, and values
                    // above 6 make the death elite.
                    Charger charger = (Charger)this;
                    BattleScreen.pendingLoot = Component.gameScreen.randomBelow(10) + 1;
                    charger.elite = (BattleScreen.pendingLoot > 6);
                }
                // The last kill of the last wave with the path complete, unless tier is 121, sets
                // frameDivisor to 4, which also shortens removeTime below.
                if (BattleScreen.pathComplete && BattleScreen.livingEnemies == 1 && BattleScreen.currentWave == BattleScreen.lastWave && this.tier != 121) {
                    GameClock.frameDivisor = 4;
                }
            }
            this.health = 0;
            this.phase = 9;
            // Removal comes 5 s after death, or 2 s when frameDivisor is 4.
            this.removeTime = GameClock.getElapsedTime() + 5000L;
            if (GameClock.frameDivisor == 4) {
                this.removeTime -= 3000L;
            }
            killed = true;
        }
        return killed;
    }

    boolean isBoss() {
        return this.tier >= 200;
    }

    /**
     * Sets the base time that computePosition predicts from.
     */
    final void recordSnapshot() {
        this.snapshotTime = this.getElapsed();
    }

    // game time with paused intervals subtracted
    private long getElapsed() {
        // While paused, the running span is folded into pausedTotal and pauseStart is moved to
        // now, so repeated calls never count the same time twice and the result stays constant.
        if (this.paused) {
            this.pausedTotal += GameClock.getElapsedTime() - this.pauseStart;
            this.pauseStart = GameClock.getElapsedTime();
        }
        return GameClock.getElapsedTime() - this.pausedTotal;
    }

    final void beginPause() {
        // A second call while already paused keeps the first pauseStart.
        if (!this.paused) {
            this.pauseStart = GameClock.getElapsedTime();
            this.paused = true;
        }
    }

    /**
     * Adds the finished span to pausedTotal, but the creep stays paused while stunned or frozen;
     * the span then restarts from now so it is not counted again.
     */
    final void endPause() {
        if (this.paused) {
            this.pausedTotal += GameClock.getElapsedTime() - this.pauseStart;
            if (!this.stunned && !this.frozen) {
                this.paused = false;
            }
            else {
                this.pauseStart = GameClock.getElapsedTime();
            }
        }
    }

    /**
     * Sets this creep's starting distance n path units ahead of the leader's current distance
     * (behind if n is negative); moveStart is not reset here.
     */
    final void followLeader(final Creep creep, final long n) {
        this.baseDistance = creep.distance + n;
    }

    /**
     * Ignored if already stunned, so a new stun does not extend the old one, or if the phase is
     * past 4. updateMovement undoes the finished flag and the pause when stunEnd passes.
     */
    final void stun(final int n) {
        if (!this.stunned && this.phase <= 4) {
            this.shapeStyle.finished = true;
            this.stunned = true;
            this.stunEnd = GameClock.getElapsedTime() + n;
            this.beginPause();
        }
    }

    /**
     * Same rules as stun, timed by frozenEnd.
     */
    final void freeze(final int n) {
        if (!this.frozen && this.phase <= 4) {
            this.beginPause();
            this.shapeStyle.finished = true;
            this.frozen = true;
            this.frozenEnd = GameClock.getElapsedTime() + n;
        }
    }

    /**
     * A haste while already hasted only restarts its timer from now. A first haste doubles the
     * current speed, capped at twice baseSpeed, so a slowed creep at 50 of base 100 goes to 100.
     */
    final void haste(final int n) {
        if (n > 0 && this.phase <= 4) {
            if (this.hasted) {
                this.baseDistance = this.distance;
                this.moveStart = this.getElapsed();
                this.hasteEnd = this.moveStart + n;
            }
            else {
                this.hasted = true;
                this.baseDistance = this.distance;
                this.hastedSpeedSave = this.speed;
                this.speed *= 2;
                if (this.speed > this.baseSpeed * 2) {
                    this.speed = this.baseSpeed * 2;
                }
                this.moveStart = this.getElapsed();
                this.hasteEnd = this.moveStart + n;
            }
        }
    }

    /**
     * Heals n percent of maxHealth, capped at maxHealth, and only in phases up to 6; 25 on a
     * maxHealth of 400 adds 100.
     */
    final void heal(final int n) {
        if (this.phase <= 6) {
            int a = this.maxHealth * n / 100;
            if (a < 0) {
                a = 1;
            }
            this.health += a;
            if (this.health > this.maxHealth) {
                this.health = this.maxHealth;
            }
        }
    }

    /**
     * The first slow halves the current speed (at least 1); reapplying only updates slowAmount and
     * restarts the timer. Both branches rebase baseDistance and moveStart, so position stays
     * continuous.
     */
    final void slow(final int n, final int slowAmount) {
        if (n > 0 && this.phase <= 4) {
            if (this.slowed) {
                this.slowAmount = slowAmount;
                this.baseDistance = this.distance;
                this.moveStart = this.getElapsed();
                this.slowEnd = this.moveStart + n;
            }
            else {
                this.slowed = true;
                this.slowAmount = slowAmount;
                this.baseDistance = this.distance;
                this.savedSpeed = this.speed;
                this.speed /= 2;
                if (this.speed <= 0) {
                    this.speed = 1;
                }
                this.moveStart = this.getElapsed();
                this.slowEnd = this.moveStart + n;
            }
        }
    }

    /**
     * The first pulse fires on the next updateMovement because nextPulse is now. The effect lasts
     * n ms and cannot be reapplied while it is active.
     */
    final void distract(final int n, final int pulseBonus) {
        if (!this.distracted && this.phase <= 4) {
            this.pulseBonus = pulseBonus;
            this.distracted = true;
            this.nextPulse = GameClock.getElapsedTime();
            this.distractEnd = this.nextPulse + n;
        }
    }

    /**
     * Codes 0 to 3 give a 2 s slow, a 2 s freeze, a 2 s distract with no bonus, or a shield set to
     * 10 that replaces any current shield; other codes do nothing.
     */
    final void applyStatus(final int n) {
        switch (n) {
            case 0: {
                this.slow(2000, 1);
                break;
            }
            case 1: {
                this.freeze(2000);
                break;
            }
            case 2: {
                this.distract(2000, 0);
                break;
            }
            case 3: {
                this.shield = 10;
                break;
            }
        }
    }

    /**
     * Box of width by height centred on posX and posY, with exclusive edges; a 20×20 creep at
     * (50,50) contains x from 41 to 59.
     */
    final boolean containsPoint(final int n, final int n2) {
        final int n3 = this.posX - this.width / 2;
        final int n4 = this.posY - this.height / 2;
        return n > n3 && n < n3 + this.width && n2 > n4 && n2 < this.height + n4;
    }

    /**
     * The bar is width minus 10, but at least 20 wide, placed at posY − height − 10 over a backing
     * rect 2 px larger. The fill scales with health, so 30 of 60 health on a 40-wide bar fills 20.
     * Creeps in phase 9 or later get no bar.
     */
    final void drawHealthBar(final BitmapCanvas graphics, final int color) {
        if (this.phase < 9) {
            int n = this.width - 10;
            if (n < 20) {
                n = 20;
            }
            final int n2 = this.posX - n / 2;
            final int n3 = this.posY - this.height - 10;
            graphics.fillRoundRect(n2 - 1, n3 - 1, n + 2, 5, 2, 0);
            graphics.fillRoundRect(n2, n3, this.health * n / this.maxHealth, 3, 2, color);
        }
    }

    final void drawDefaultBar(final BitmapCanvas bitmapCanvas) {
        this.drawHealthBar(bitmapCanvas, 16711680);
    }
}
