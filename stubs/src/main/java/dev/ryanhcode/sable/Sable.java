// Stand-in for Sable's main class: the mod id and the companion helper.
package dev.ryanhcode.sable;

public final class Sable {
    public static final String MOD_ID = "sable";
    public static final ActiveSableCompanion HELPER = new ActiveSableCompanion();

    private Sable() {
    }
}
