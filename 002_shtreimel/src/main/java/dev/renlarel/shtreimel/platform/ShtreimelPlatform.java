package dev.renlarel.shtreimel.platform;

import com.mojang.authlib.GameProfile;

import dev.ryanhcode.sable.sublevel.SubLevel;
import dev.ryanhcode.sable.sublevel.storage.SubLevelRemovalReason;

import java.util.function.Supplier;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.Level;
import net.neoforged.neoforge.common.ModConfigSpec;

import org.jetbrains.annotations.Nullable;

/**
 * What the common code needs from its loader; implemented once for NeoForge and once for Fabric.
 */
public interface ShtreimelPlatform {

    String loaderName();

    String modVersion();

    String sableVersion();

    /** Node-based where the loader has a permission API, else the vanilla op level. */
    boolean hasPermission(CommandSourceStack source, String permission, int vanillaFallbackLevel);

    void registerConfig(ModConfigSpec spec);

    void registerCrashHeader(Supplier<String> renderer);

    void publishAdded(ResourceKey<Level> dimension, SubLevel subLevel);

    void publishRemoved(ResourceKey<Level> dimension, SubLevel subLevel, SubLevelRemovalReason reason);

    boolean isModLoaded(String modId);

    /** A fake player for claim checks on behalf of an offline owner; null when none can be made. */
    @Nullable
    ServerPlayer fakePlayer(ServerLevel level, GameProfile profile);
}
