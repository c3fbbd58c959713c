// Stand-in for FTB Chunks' team properties: the privacy modes for claims and the explosion switch.
package dev.ftb.mods.ftbchunks.api;

import dev.ftb.mods.ftbteams.api.property.PrivacyMode;
import dev.ftb.mods.ftbteams.api.property.PrivacyProperty;
import dev.ftb.mods.ftbteams.api.property.TeamProperty;

public final class FTBChunksProperties {
    private FTBChunksProperties() {
    }

    public static final PrivacyProperty BLOCK_EDIT_MODE = new PrivacyProperty("ftbchunks:block_edit_mode", PrivacyMode.ALLIES);
    public static final PrivacyProperty BLOCK_INTERACT_MODE = new PrivacyProperty("ftbchunks:block_interact_mode", PrivacyMode.ALLIES);
    public static final PrivacyProperty BLOCK_EDIT_AND_INTERACT_MODE = new PrivacyProperty("ftbchunks:block_edit_and_interact_mode", PrivacyMode.ALLIES);
    public static final TeamProperty<Boolean> ALLOW_EXPLOSIONS = new TeamProperty<>("ftbchunks:allow_explosions", false);
}
