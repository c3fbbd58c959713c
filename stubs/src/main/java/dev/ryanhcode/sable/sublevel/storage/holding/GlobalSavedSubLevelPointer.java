// Stand-in for Sable's GlobalSavedSubLevelPointer: where a sub-level was last saved (storage file and entry index).
package dev.ryanhcode.sable.sublevel.storage.holding;

public record GlobalSavedSubLevelPointer(String storageFile, int index) {
    @Override
    public String toString() {
        return storageFile + "#" + index;
    }
}
