package dev.renlarel.shtreimel.guard;

import dev.ryanhcode.sable.sublevel.ServerSubLevel;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.nbt.Tag;

import org.jetbrains.annotations.Nullable;

/**
 * The ownership record stored on a ship's own user-data.
 *
 * <p>A ship flies anywhere, so its owner and origins are written onto the ship itself and travel with
 * it.
 *
 * <h3>Where it lives</h3>
 * Sable's {@link ServerSubLevel#getUserDataTag()} / {@link ServerSubLevel#setUserDataTag(CompoundTag)},
 * under the single key {@link #KEY}; every other key in that tag is preserved.
 */
public final class ShipOwnership {

    /** The one key this mod writes into a sub-level's user-data tag. */
    public static final String KEY = "shtreimel";

    private static final String OWNER = "owner";
    private static final String OWNER_NAME = "ownerName";
    private static final String ORIGIN = "origin";
    private static final String SINCE = "since";
    private static final String HOW = "how";

    /**
     * Who a ship belongs to, and why we believe it.
     *
     * @param owner       uuid, or null when ownership could not be pinned to one player
     * @param ownerName   name of the owner as it was at the time
     * @param originKeys  plot keys the ship was built on
     * @param since       epoch millis the ship was given this record
     * @param how         how the record came about, e.g. {@code "split"}
     */
    public record Owner(
            @Nullable UUID owner,
            @Nullable String ownerName,
            List<String> originKeys,
            long since,
            String how
    ) {

        public Owner {
            originKeys = List.copyOf(originKeys);
        }

        /** A record with no owner and no origin says nothing. */
        public boolean isEmpty() {
            return owner == null && originKeys.isEmpty();
        }
    }

    private ShipOwnership() {
    }

    /** The record on {@code ship}, or null when it has none (or its tag cannot be read). */
    @Nullable
    public static Owner read(ServerSubLevel ship) {
        try {
            CompoundTag root = ship.getUserDataTag();
            // A missing key, or a key holding something other than a compound, reads as no record.
            if (root == null || !root.contains(KEY, Tag.TAG_COMPOUND)) {
                return null;
            }
            return decode(root.getCompound(KEY));
        } catch (Throwable ignored) {
            return null;
        }
    }

    /**
     * Stamps {@code owner} onto {@code ship}, preserving every other key Sable keeps in that tag.
     *
     * <p>A null record is a <em>removal</em>. Any cached verdict on the ship is dropped.
     */
    public static boolean write(ServerSubLevel ship, @Nullable Owner owner) {
        try {
            CompoundTag root = ship.getUserDataTag();
            // A ship with no user-data tag gets a fresh one holding only this mod's key.
            if (root == null) {
                root = new CompoundTag();
            }
            if (owner == null) {
                // Removal deletes only this key; the rest of the tag stays.
                root.remove(KEY);
            } else {
                root.put(KEY, encode(owner));
            }
            // The tag is written back in every case, so the change lands whether or not the getter
            // returned a copy.
            ship.setUserDataTag(root);
            // The cached verdict is dropped only after the write; if setting the tag throws, the
            // old verdict stays cached.
            ClaimGuard.forgetShip(ship.getUniqueId());
            return true;
        } catch (Throwable ignored) {
            // Failing to write reports false rather than taking the mod down with it.
            return false;
        }
    }

    /**
     * Carries a parent's owner onto a newly-split child, but only if the child has no owner of its own.
     * Re-running this must never overwrite an existing record.
     */
    public static void inherit(ServerSubLevel child, ServerSubLevel parent) {
        Owner existing = read(child);
        // An empty record counts as no record, so the child can still inherit.
        if (existing != null && !existing.isEmpty()) {
            return;
        }
        Owner fromParent = read(parent);
        if (fromParent == null || fromParent.isEmpty()) {
            return;
        }
        // Same owner, same plots as the parent.
        write(child, new Owner(fromParent.owner(), fromParent.ownerName(),
                fromParent.originKeys(), System.currentTimeMillis(), "split"));
    }

    /** Encodes {@code owner} as the compound stored under {@link #KEY}. */
    public static CompoundTag encode(Owner owner) {
        CompoundTag o = new CompoundTag();
        // Null fields are left out of the tag, and decode reads them back as null.
        if (owner.owner() != null) {
            o.putUUID(OWNER, owner.owner());
        }
        if (owner.ownerName() != null) {
            o.putString(OWNER_NAME, owner.ownerName());
        }
        ListTag origin = new ListTag();
        for (String key : owner.originKeys()) {
            origin.add(StringTag.valueOf(key));
        }
        o.put(ORIGIN, origin);
        o.putLong(SINCE, owner.since());
        o.putString(HOW, owner.how());
        return o;
    }

    @Nullable
    public static Owner decode(CompoundTag tag) {
        try {
            UUID uuid = tag.hasUUID(OWNER) ? tag.getUUID(OWNER) : null;
            String name = tag.contains(OWNER_NAME, Tag.TAG_STRING) ? tag.getString(OWNER_NAME) : null;
            List<String> origin = new ArrayList<>();
            if (tag.contains(ORIGIN, Tag.TAG_LIST)) {
                // A list whose elements are not strings comes back empty here, so it yields no
                // keys.
                ListTag list = tag.getList(ORIGIN, Tag.TAG_STRING);
                // At most the first 16 entries are read, and blank keys are dropped. Twenty keys
                // with two blanks among the first 16 yield 14.
                for (int i = 0; i < list.size() && i < 16; i++) {
                    String key = list.getString(i);
                    if (!key.isEmpty()) {
                        origin.add(key);
                    }
                }
            }
            // A missing "since" reads as 0, and a missing "how" reads as "unknown".
            return new Owner(uuid, name, origin, tag.getLong(SINCE),
                    tag.contains(HOW, Tag.TAG_STRING) ? tag.getString(HOW) : "unknown");
        } catch (Throwable ignored) {
            return null;
        }
    }
}
