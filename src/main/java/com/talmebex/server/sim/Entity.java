package com.talmebex.server.sim;

import com.talmebex.shared.Side;

/** Anything on the field with a position and hit points. Combat needs this and nothing more. */
public abstract class Entity {

    private final long id;
    private final Side side;
    private double x;
    private int hp;
    private int maxHp;

    protected Entity(long id, Side side, double x, int maxHp) {
        this.id = id;
        this.side = side;
        this.x = x;
        this.maxHp = maxHp;
        this.hp = maxHp;
    }

    public long id() { return id; }
    public Side side() { return side; }
    public double x() { return x; }
    public int hp() { return hp; }
    public int maxHp() { return maxHp; }
    public boolean isDead() { return hp <= 0; }

    void moveTo(double newX) { this.x = newX; }

    /** @return {@code true} if this killed it */
    boolean damage(int amount) {
        // A dead target or a non-positive amount changes nothing, so a kill is reported at most
        // once.
        if (hp <= 0 || amount <= 0) return false;
        hp = Math.max(0, hp - amount);
        return hp == 0;
    }

    void heal(int amount) {
        // Negative amounts count as zero, and hp never exceeds maxHp.
        hp = Math.min(maxHp, hp + Math.max(0, amount));
    }

    void raiseMaxHp(int amount) {
        // Current hp rises by the same amount, so the missing hp stays the same.
        maxHp += amount;
        hp += amount;
    }
}
