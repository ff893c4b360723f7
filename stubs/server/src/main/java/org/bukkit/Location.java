// Stand-in for the Bukkit API: a position in a world.
package org.bukkit;

public class Location implements Cloneable {
    private World world;
    /**
     * No yaw or pitch is kept, unlike Bukkit's Location, whose toString also prints them.
     */
    private double x, y, z;

    public Location(World world, double x, double y, double z) { this.world = world; this.x = x; this.y = y; this.z = z; }
    public World getWorld() { return world; }
    public double getX() { return x; }
    public double getY() { return y; }
    public double getZ() { return z; }
    @Override public Location clone() {
        try { return (Location) super.clone(); } catch (CloneNotSupportedException e) { throw new AssertionError(e); }
    }
    @Override public String toString() {
        return "Location{world=" + (world == null ? null : world.getName()) + ",x=" + x + ",y=" + y + ",z=" + z + "}";
    }
}
