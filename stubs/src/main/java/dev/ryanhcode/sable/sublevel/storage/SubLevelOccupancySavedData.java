// Stand-in for Sable's SubLevelOccupancySavedData: only its saved-data file id, which the project reads reflectively.
package dev.ryanhcode.sable.sublevel.storage;

public final class SubLevelOccupancySavedData {
    public static final String FILE_ID = "sable_sub_level_occupancy";

    private SubLevelOccupancySavedData() {
    }
}
