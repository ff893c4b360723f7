// Stand-in for NBT-API's MinecraftVersion: only the ordered constants and isAtLeastVersion.
// The server version is parsed once from Bukkit.getBukkitVersion(), e.g. "1.20.4-R0.1-SNAPSHOT".
package me.meltalia.beastlib.lib.nbtapi.utils;

import org.bukkit.Bukkit;

public enum MinecraftVersion {
    // Each constant holds the first release it covers (minor, patch).
    MC1_7_R4(7, 10), MC1_8_R3(8, 4), MC1_9_R2(9, 4), MC1_10_R1(10, 0), MC1_11_R1(11, 0),
    MC1_12_R1(12, 0), MC1_13_R2(13, 1), MC1_14_R1(14, 0), MC1_15_R1(15, 0), MC1_16_R1(16, 1),
    MC1_17_R1(17, 0), MC1_18_R1(18, 0), MC1_19_R1(19, 0), MC1_20_R1(20, 0), MC1_21_R1(21, 0);

    private final int minor, patch;
    private static int[] server;

    MinecraftVersion(int minor, int patch) { this.minor = minor; this.patch = patch; }

    /** True when the running server is this version or newer. */
    public static boolean isAtLeastVersion(MinecraftVersion version) {
        int[] s = serverVersion();
        return s[0] != version.minor ? s[0] > version.minor : s[1] >= version.patch;
    }

    private static synchronized int[] serverVersion() {
        if (server == null) {
            String v = Bukkit.getBukkitVersion();
            String[] p = v.split("-", 2)[0].split("\\.");
            if (p.length < 2 || !p[0].equals("1")) throw new IllegalStateException("Unknown server version " + v);
            server = new int[]{Integer.parseInt(p[1]), p.length > 2 ? Integer.parseInt(p[2]) : 0};
        }
        return server;
    }
}
