/*
 * Declares to the shared GuardHooks registry which mixin handler methods guard which target
 * classes in this build. Each entry is tagged with the mod it belongs to and a short description
 * of what the handler protects. register() builds one immutable list of GuardHooks.named entries
 * and passes it to GuardHooks.register in a single call. The handler strings name the injector
 * methods declared in the mixin classes, for example shtreimel$guardDestroy in
 * BlockHelperGuardMixin and shtreimel$frameContraptionTick in AbstractContraptionEntityGuardMixin,
 * so renaming a handler means renaming its string here as well.
 */
package dev.renlarel.shtreimel.neoforge.guard;

import dev.renlarel.shtreimel.guard.GuardHooks;

import java.util.List;

/**
 * The ClaimGuard coverage map for the NeoForge build: which mixin handlers guard which targets.
 */
public final class NeoForgeGuardHooks {

    // Mod ids the hooks belong to.
    private static final String CREATE = "create";
    /**
     * Mod ids passed as the first argument of each entry; the neoforge id covers the capability
     * lookups, which target NeoForge's own classes rather than an add-on's.
     */
    private static final String SIMULATED = "simulated";
    private static final String OFFROAD = "offroad";
    private static final String NEOFORGE = "neoforge";

    /**
     * Static-only holder that is never instantiated.
     */
    private NeoForgeGuardHooks() {}

    /**
     * The entries reach GuardHooks only when this is invoked; nothing in this class calls it.
     */
    public static void register() {
        // There is one entry per handler and target pair. Contraption appears three times and
        // PhysicsAssemblerBlockEntity twice because several separate handlers hook each of them.
        // The name shtreimel$guardEndpoints appears twice because the merging-glue and spring
        // packets use the same handler name. List.of gives a fixed-size list that cannot be
        // changed afterwards.
        GuardHooks.register(List.of(
                // Capability lookups, direct and cached.
                GuardHooks.named(NEOFORGE, "net.neoforged.neoforge.capabilities.BlockCapability",
                        "cross-claim machine inventories", "shtreimel$guardCapability"),
                GuardHooks.named(NEOFORGE, "net.neoforged.neoforge.capabilities.BlockCapabilityCache",
                        "cross-claim cached inventories", "shtreimel$guardCachedCapability"),

                // Create block breaking.
                GuardHooks.named(CREATE, "com.simibubi.create.foundation.utility.BlockHelper",
                        "Create drills, saws, harvesters", "shtreimel$guardDestroy"),

                // Create contraption assembly, disassembly and attribution.
                GuardHooks.named(CREATE, "com.simibubi.create.content.contraptions.Contraption",
                        "Create contraption assembly", "shtreimel$guardCapture"),
                GuardHooks.named(CREATE, "com.simibubi.create.content.contraptions.Contraption",
                        "Create contraption disassembly", "shtreimel$protectedTargetsAreBedrock"),
                GuardHooks.named(CREATE, "com.simibubi.create.content.contraptions.Contraption",
                        "Create disassembly attribution", "shtreimel$frameDisassembly"),
                GuardHooks.named(CREATE, "com.simibubi.create.content.contraptions.AbstractContraptionEntity",
                        "Create contraption attribution", "shtreimel$frameContraptionTick"),

                // Simulated physics assembler.
                GuardHooks.named(SIMULATED, "dev.simulated_team.simulated.network.packets.AssemblePacket",
                        "physics assembler lever", "shtreimel$guardLever"),
                GuardHooks.named(SIMULATED, "dev.simulated_team.simulated.content.blocks.physics_assembler.PhysicsAssemblerBlockEntity",
                        "physics assembler attribution", "shtreimel$frameAssembly"),
                GuardHooks.named(SIMULATED, "dev.simulated_team.simulated.content.blocks.physics_assembler.PhysicsAssemblerBlockEntity",
                        "disassembly over claims", "shtreimel$guardDisassembly"),
                GuardHooks.named(SIMULATED, "dev.simulated_team.simulated.util.assembly.SimAssemblyContraption",
                        "physics assembly claim check", "shtreimel$guardMovement"),

                // Simulated physics staff.
                GuardHooks.named(SIMULATED, "dev.simulated_team.simulated.content.physics_staff.PhysicsStaffServerHandler",
                        "physics staff drag", "shtreimel$guardDrag"),
                GuardHooks.named(SIMULATED, "dev.simulated_team.simulated.network.packets.physics_staff.PhysicsStaffActionPacket",
                        "physics staff lock", "shtreimel$guardLock"),

                // Simulated glue and springs.
                GuardHooks.named(SIMULATED, "dev.simulated_team.simulated.content.entities.honey_glue.HoneyGlueEntity",
                        "honey glue resize", "shtreimel$guardResize"),
                GuardHooks.named(SIMULATED, "dev.simulated_team.simulated.network.packets.honey_glue.HoneyGlueSpawnPacket",
                        "honey glue placement", "shtreimel$guardGlueSpawn"),
                GuardHooks.named(SIMULATED, "dev.simulated_team.simulated.network.packets.PlaceMergingGluePacket",
                        "merging glue placement", "shtreimel$guardEndpoints"),
                GuardHooks.named(SIMULATED, "dev.simulated_team.simulated.network.packets.PlaceSpringPacket",
                        "spring placement", "shtreimel$guardEndpoints"),

                // Offroad borehead multi-mining.
                GuardHooks.named(OFFROAD, "dev.ryanhcode.offroad.handlers.server.MultiMiningServerManager",
                        "borehead mining", "shtreimel$guardQueue")
        ));
    }
}
