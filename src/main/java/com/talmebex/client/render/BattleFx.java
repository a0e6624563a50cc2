/*
 * Turns one-off event messages and successive snapshots into short-lived visuals and sounds on the
 * battle screen. onEvent switches on the first token of a split message to start projectiles,
 * bursts, particles, floating text, flashes and shakes. onSnapshot compares each entity and castle
 * with what the previous call recorded, which yields build dust, hit sparks, fall effects and
 * castle alarms. The before map stays until the next snapshot, so the REPAIR power also reads it
 * to find a side's buildings. update advances particles and turns landed projectiles into impacts,
 * while drawUnder and drawOver paint the layers beneath and above the units.
 */
package com.talmebex.client.render;

import com.talmebex.client.Catalog;
import com.talmebex.client.audio.Sound;
import com.talmebex.shared.Arena;
import com.talmebex.shared.EntityKind;
import com.talmebex.shared.EntityView;
import com.talmebex.shared.MovementType;
import com.talmebex.shared.PowerType;
import com.talmebex.shared.Side;
import com.talmebex.shared.Snapshot;
import com.talmebex.shared.TroopType;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics2D;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

/**
 * Everything that happens <i>between</i> snapshots: projectiles in flight,
 * particles, flashes, shakes, floating text, the LIGHTNING bolt,
 * tar puddles and the alarm. Fed by two streams: one-off events
 * (the moment things happen) and the snapshots themselves (changes in
 * state that need visuals — a unit lost hp, a tower appeared).
 *
 * <p>A building that is in the new snapshot but not the old one bursts out
 * of the ground in a cloud of dust. Units that simply appear or move never do.
 */
public final class BattleFx {

    private static final Color SPARK = new Color(0xFFE9A8);
    private static final Color COIN = new Color(0xFFD23F);
    private static final Color HEAL = new Color(0x7BE36A);
    private static final Color EMBER = new Color(0xFF8A2A);
    private static final Color TAR = new Color(38, 20, 52, 190);

    /**
     * The lightning polyline is drawn only while fewer than this many ms have passed since
     * boltStartMs.
     */
    private static final long BOLT_MS = 260L;
    /**
     * The "CASTLE UNDER ATTACK!" text and alarm sound repeat at most once per this gap, though the
     * red flash shows on every hit.
     */
    private static final long ALARM_GAP_MS = 5_000L;
    /**
     * With many units hit in one snapshot, only one hit sound plays, and the next must wait more
     * than this many ms.
     */
    private static final long HIT_SOUND_GAP_MS = 130L;

    private final Camera camera;
    private final Projectiles projectiles;
    private final Bursts bursts;
    private final Particles particles = new Particles();
    private final FloatingText texts = new FloatingText();
    private final ScreenFx screen = new ScreenFx();
    private final Random random = new Random();

    /**
     * End time of each side's tar puddle; entries are overwritten, never removed, and drawUnder
     * skips those already past.
     */
    private final Map<Side, Long> tarUntilMs = new EnumMap<>(Side.class);

    /**
     * Entity id to the state seen in the previous snapshot; onSnapshot replaces the whole map each
     * call.
     */
    private Map<Long, Seen> before = new HashMap<>();
    /**
     * Castle hp from the previous snapshot; -1 means none yet, so castleHit does nothing on the
     * first snapshot.
     */
    private int castleA = -1, castleB = -1;
    private double boltX;
    /**
     * Half of Long.MIN_VALUE keeps nowMs - boltStartMs large and free of overflow, so no bolt
     * shows before the first LIGHTNING.
     */
    private long boltStartMs = Long.MIN_VALUE / 2;
    private long lastAlarmMs = Long.MIN_VALUE / 2;
    /**
     * Zero marks "no frame yet", which makes the first update use a dt of 0.
     */
    private long lastUpdateMs;
    private long lastHitSoundMs;

    public BattleFx(Sprites sprites, Camera camera) {
        this.camera = camera;
        this.projectiles = new Projectiles(sprites);
        this.bursts = new Bursts(sprites);
    }

    public ScreenFx screen() { return screen; }
    public FloatingText texts() { return texts; }

    // -- events --------------------------------------------------------------

    public void onEvent(List<String> parts, Side mySide, long nowMs) {
        // parts.get(0) names the event and later parts are string fields parsed per case; unknown
        // names fall to the empty default, and bad numbers make parseDouble throw.
        switch (parts.get(0)) {
            // SHOT fields are the start and end world x, the shooter's type name and an air flag
            // that counts as true only for "1".
            case "SHOT" -> shot(Double.parseDouble(parts.get(1)), Double.parseDouble(parts.get(2)),
                    parts.get(3), parts.get(4).equals("1"), nowMs);
            // EXPLODE and SABOTAGE differ only in scale and shake; explode picks its sound by
            // whether the scale exceeds 1.0.
            case "EXPLODE" -> explode(camera.screenX(Double.parseDouble(parts.get(1))), 1.3, 9, nowMs);
            case "SABOTAGE" -> explode(camera.screenX(Double.parseDouble(parts.get(1))), 0.9, 4, nowMs);
            case "DROP" -> {
                double x = camera.screenX(Double.parseDouble(parts.get(1)));
                texts.add("+" + parts.get(2), x, ScreenLayout.LANE_Y - 40, Theme.GOLD, 18, nowMs);
                particles.burst(x, ScreenLayout.LANE_Y - 20, 8, COIN, 120, 0.7, 420);
                Sound.play("coin");
            }
            case "BONUS" -> bonus(parts.get(1), parts.get(2), mySide, nowMs);
            case "LIGHTNING" -> {
                // Stored already converted to screen pixels, so drawBolt needs no camera.
                boltX = camera.screenX(Double.parseDouble(parts.get(1)));
                boltStartMs = nowMs;
                screen.flash(new Color(255, 255, 255, 110), 180, nowMs);
                particles.burst(boltX, ScreenLayout.LANE_Y - 10, 14, SPARK, 200, 0.5, 300);
                Sound.play("lightning");
            }
            // valueOf throws IllegalArgumentException if either name is not a constant of its
            // enum.
            case "POWER_USED" -> power(Side.valueOf(parts.get(1)), PowerType.valueOf(parts.get(2)), nowMs);
            default -> { }
        }
    }

    private void shot(double fromWorld, double toWorld, String shooter, boolean air, long nowMs) {
        Projectiles.Style style = Projectiles.Style.of(shooter);
        // Only an ARCHER counts as a troop and fires from 22 px above the lane; any other shooter
        // starts 84 px above the building ground, at tower height.
        boolean fromTroop = shooter.equals(TroopType.ARCHER.name());
        double fromY = fromTroop ? ScreenLayout.LANE_Y - 22 : BuildingPainter.GROUND_Y - 84;
        // Air targets are aimed 70 px above the lane, ground targets 12 px above it.
        double toY = air ? ScreenLayout.LANE_Y - 70 : ScreenLayout.LANE_Y - 12;
        projectiles.fire(style, camera.screenX(fromWorld), fromY, camera.screenX(toWorld), toY, nowMs);
        Sound.play(switch (style) {
            case BOLT, BIG_ARROW -> "shot_heavy";
            case FIRE, SLIME, STONE -> "shot_fire";
            default -> "shot_arrow";
        });
    }

    private void explode(double x, double scale, double shake, long nowMs) {
        bursts.explosion(x, ScreenLayout.LANE_Y - 30, scale, nowMs);
        particles.burst(x, ScreenLayout.LANE_Y - 30, 22, EMBER, 260, 0.8, 380);
        screen.shake(shake, nowMs);
        Sound.play(scale > 1.0 ? "explosion" : "sabotage");
    }

    private void bonus(String kind, String amount, Side mySide, long nowMs) {
        // The event carries no side, so the text always sits at the viewer's castle, 70 px from
        // its centre in that side's direction.
        double x = BuildingPainter.castleCenterX(camera, mySide) + Arena.direction(mySide) * 70;
        // Any kind other than "GOLD" is shown as a free militia.
        String text = kind.equals("GOLD") ? "Bonus +" + amount : "Free Militia!";
        texts.add(text, x, ScreenLayout.LANE_Y - 110, Theme.GOLD, 20, nowMs);
        particles.burst(x, ScreenLayout.LANE_Y - 100, 14, COIN, 150, 0.8, 380);
        Sound.play(kind.equals("GOLD") ? "chest" : "recruit");
    }

    private void power(Side side, PowerType type, long nowMs) {
        // World x 250 or 750 is the middle of side A's or side B's half of the field.
        double centre = camera.screenX(side == Side.A ? 250 : 750);
        String word = Catalog.CONFIG.powers().get(type).name().toUpperCase() + "!";
        // Each power type's text is offset by ordinal × 24 px, so two different powers shown
        // together land on separate rows.
        texts.add(word, centre, ScreenLayout.BATTLE.y + 120 + type.ordinal() * 24,
                Theme.of(side), 28, nowMs);
        switch (type) {
            case RALLY -> {
                particles.burst(centre, ScreenLayout.LANE_Y, 30, COIN, 260, 0.9, -160);
                Sound.play("horn");
            }
            case VOLLEY -> {
                // Sixteen arrows land at random world x in [30, 470) for A or [530, 970) for B,
                // each starting 110 px behind its target along the side's direction, with start
                // times spaced 25 ms apart.
                for (int i = 0; i < 16; i++) {
                    double x = camera.screenX((side == Side.A ? 30 : 530) + random.nextInt(440));
                    projectiles.fire(Projectiles.Style.RAIN,
                            x - Arena.direction(side) * 110, ScreenLayout.BATTLE.y + random.nextInt(50),
                            x, ScreenLayout.LANE_Y, nowMs + i * 25L);
                }
                Sound.play("volley");
            }
            case REPAIR -> {
                // Uses the previous snapshot's buildings of the casting side, so a building that
                // first appears in the next snapshot gets no heal sparks.
                before.values().stream()
                        .filter(s -> s.building() && s.side() == side)
                        .forEach(s -> particles.burst(camera.screenX(s.x()), ScreenLayout.LANE_Y - 50,
                                12, HEAL, 90, 0.9, -140));
                Sound.play("repair");
            }
            case TAR -> {
                // The puddle's end time is now plus the TAR duration from the catalog; a second
                // cast simply replaces it.
                tarUntilMs.put(side, nowMs + Catalog.CONFIG.powers()
                        .get(PowerType.TAR).durationMs());
                Sound.play("tar");
            }
            case STREAK_SHIELD -> Sound.play("shield");
            default -> { }
        }
    }

    // -- snapshots -----------------------------------------------------------

    public void onSnapshot(Snapshot snapshot, Side mySide, long nowMs) {
        Map<Long, Seen> now = new HashMap<>();
        for (EntityView e : snapshot.entities()) {
            boolean building = e.kind() == EntityKind.BUILDING;
            // Only non-buildings are looked up as troops, so every non-building entity's type must
            // be a TroopType name or valueOf throws.
            boolean flying = !building && Catalog.CONFIG.troops()
                    .get(TroopType.valueOf(e.type())).movement() == MovementType.AIR;
            now.put(e.id(), new Seen(e.x(), e.hp(), e.side(), building, flying));

            Seen old = before.get(e.id());
            double x = camera.screenX(e.x());
            // Only a building new since the last snapshot gets dust and a build sound; new troops
            // appear silently.
            if (old == null && building) {
                bursts.dust(x, BuildingPainter.GROUND_Y - 10, 1.6, nowMs);
                Sound.play("build");
            } else if (old != null && e.hp() < old.hp()) {
                double y = building ? BuildingPainter.GROUND_Y - 50
                        : TroopPainter.chestY(e.id(), flying);
                particles.burst(x, y, 3, SPARK, 110, 0.3, 300);
                if (nowMs - lastHitSoundMs > HIT_SOUND_GAP_MS) {          // rate-limit the crowd
                    lastHitSoundMs = nowMs;
                    Sound.play("hit_" + (1 + random.nextInt(3)));
                }
            }
        }
        // things that left the world: deaths and demolitions both just vanish
        before.forEach((id, old) -> {
            if (!now.containsKey(id)) fell(old, id, nowMs);
        });
        before = now;

        // Must run before castleA and castleB are overwritten, because it compares the old value
        // with the new one.
        castleHit(Side.A, castleA, snapshot.castleAHp(), mySide, nowMs);
        castleHit(Side.B, castleB, snapshot.castleBHp(), mySide, nowMs);
        castleA = snapshot.castleAHp();
        castleB = snapshot.castleBHp();

        int mine = mySide == Side.A ? snapshot.castleAHp() : snapshot.castleBHp();
        int mineMax = mySide == Side.A ? snapshot.castleAMax() : snapshot.castleBMax();
        // Danger is on while the viewer's castle has hp above zero and below 30% of its maximum,
        // for example 1 to 299 of 1000, and turns off at 0.
        screen.danger(mine > 0 && mine < mineMax * 0.30);
    }

    /**
     * Keeps just enough of an entity between snapshots to draw its fall after it vanishes:
     * position, hp, side and its building and flying flags.
     */
    private record Seen(double x, int hp, Side side, boolean building, boolean flying) {}

    /**
     * A building falls with an explosion, a large dust cloud, a shake of 5 and an explosion sound;
     * a troop gets only dust 8 px below its chest and a death sound.
     */
    private void fell(Seen old, long id, long nowMs) {
        double x = camera.screenX(old.x());
        if (old.building()) {
            bursts.explosion(x, BuildingPainter.GROUND_Y - 40, 1.2, nowMs);
            bursts.dust(x, BuildingPainter.GROUND_Y - 10, 2.0, nowMs);
            screen.shake(5, nowMs);
            Sound.play("explosion");
        } else {
            bursts.dust(x, TroopPainter.chestY(id, old.flying()) + 8, 1.0, nowMs);
            Sound.play("death");
        }
    }

    private void castleHit(Side side, int was, int is, Side mySide, long nowMs) {
        if (was < 0 || is >= was) return;
        double x = BuildingPainter.castleCenterX(camera, side);
        particles.burst(x, ScreenLayout.LANE_Y - 60, 6, SPARK, 160, 0.5, 400);
        // Shake grows with the hp lost, 2 + loss/40, capped at 10; a loss of 120 gives 5, and any
        // loss of 320 or more gives 10.
        screen.shake(Math.min(10, 2 + (was - is) / 40.0), nowMs);
        Sound.play("castle_hit");
        if (side == mySide) {
            screen.flash(new Color(255, 40, 40, 70), 260, nowMs);
            if (nowMs - lastAlarmMs > ALARM_GAP_MS) {
                lastAlarmMs = nowMs;
                texts.add("CASTLE UNDER ATTACK!", ScreenLayout.BATTLE.x
                        + ScreenLayout.BATTLE.width / 2.0, ScreenLayout.BATTLE.y + 110,
                        Theme.DANGER, 26, nowMs);
                Sound.play("alarm");
            }
        }
    }

    // -- frame loop ------------------------------------------------------------

    public void update(long nowMs) {
        // dt is in seconds and capped at 0.1, so after a 400 ms stall particles advance only 0.1
        // s.
        double dt = lastUpdateMs == 0 ? 0 : Math.min(0.1, (nowMs - lastUpdateMs) / 1000.0);
        lastUpdateMs = nowMs;
        particles.update(dt);
        // land returns the projectiles that have arrived by nowMs; FIRE shots burst into a small
        // explosion, the rest give two sparks.
        for (Projectiles.Landed hit : projectiles.land(nowMs)) {
            if (hit.style() == Projectiles.Style.FIRE) {
                bursts.explosion(hit.x(), hit.y() - 10, 0.7, nowMs);
            } else {
                particles.burst(hit.x(), hit.y(), 2, SPARK, 70, 0.25, 200);
            }
        }
    }

    /** Ground-level effects, drawn beneath the units. */
    public void drawUnder(Graphics2D g, long nowMs) {
        tarUntilMs.forEach((side, until) -> {
            if (nowMs < until) {
                g.setColor(TAR);
                // Puddles start at world x 45 for A or 500 for B; twelve ovals 70 px wide sit 49
                // px apart, in three rows 8 px apart, bobbing up to 4 px.
                int left = (int) camera.screenX(side == Side.A ? 45 : 500);
                for (int i = 0; i < 12; i++) {
                    int wobble = (int) (4 * Math.sin(nowMs / 300.0 + i));
                    g.fillOval(left + i * 49, ScreenLayout.LANE_Y - 6 + (i % 3) * 8 + wobble, 70, 22);
                }
            }
        });
    }

    /** Air effects, drawn above the units. */
    public void drawOver(Graphics2D g, long nowMs) {
        // Later calls paint on top, so floating text always covers bursts, projectiles, particles
        // and the bolt.
        bursts.draw(g, nowMs);
        projectiles.draw(g, nowMs);
        particles.draw(g);
        if (nowMs - boltStartMs < BOLT_MS) drawBolt(g);
        texts.draw(g, nowMs);
    }

    private void drawBolt(Graphics2D g) {
        // Ten points run from the top of the battle area to 14 px above the lane; each except the
        // last is jittered by -18 to 18 px, and the random jitter is redrawn every frame.
        int steps = 9;
        int top = ScreenLayout.BATTLE.y;
        int[] xs = new int[steps + 1];
        int[] ys = new int[steps + 1];
        for (int i = 0; i <= steps; i++) {
            xs[i] = (int) boltX + (i == steps ? 0 : random.nextInt(37) - 18);
            ys[i] = top + (ScreenLayout.LANE_Y - 14 - top) * i / steps;
        }
        // The same path is drawn twice, a wide translucent blue glow and then a thin white core,
        // and the stroke is reset to 1 afterwards.
        g.setStroke(new BasicStroke(6));
        g.setColor(new Color(120, 180, 255, 150));
        g.drawPolyline(xs, ys, steps + 1);
        g.setStroke(new BasicStroke(2.5f));
        g.setColor(Color.WHITE);
        g.drawPolyline(xs, ys, steps + 1);
        g.setStroke(new BasicStroke(1));
    }
}
