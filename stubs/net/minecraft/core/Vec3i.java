// Stand-in for Minecraft 1.20.1 (not served by any registry here): integer coordinates.
package net.minecraft.core;

public class Vec3i {
    // SRG field names: Gson writes positions by these names into ledger.json, as on a real server.
    private final int f_123285_;
    private final int f_123286_;
    private final int f_123289_;

    public Vec3i(int x, int y, int z) {
        this.f_123285_ = x;
        this.f_123286_ = y;
        this.f_123289_ = z;
    }

    public int m_123341_() { return f_123285_; }
    public int m_123342_() { return f_123286_; }
    public int m_123343_() { return f_123289_; }

    /** Squared distance to another position. */
    public double m_123331_(Vec3i other) {
        double dx = f_123285_ - other.f_123285_, dy = f_123286_ - other.f_123286_, dz = f_123289_ - other.f_123289_;
        return dx * dx + dy * dy + dz * dz;
    }

    /** Short text "x, y, z". */
    public String m_123344_() { return f_123285_ + ", " + f_123286_ + ", " + f_123289_; }

    @Override
    public boolean equals(Object o) {
        return o instanceof Vec3i v && v.f_123285_ == f_123285_ && v.f_123286_ == f_123286_ && v.f_123289_ == f_123289_;
    }

    @Override
    public int hashCode() { return (f_123286_ + f_123289_ * 31) * 31 + f_123285_; }

    @Override
    public String toString() { return getClass().getSimpleName() + "{x=" + f_123285_ + ", y=" + f_123286_ + ", z=" + f_123289_ + "}"; }
}
