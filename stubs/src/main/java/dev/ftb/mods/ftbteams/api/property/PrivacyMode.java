// Stand-in for FTB Teams' PrivacyMode: who a team's privacy setting lets in.
package dev.ftb.mods.ftbteams.api.property;

/**
 * This stub has no PRIVATE mode, unlike FTB Teams.
 */
public enum PrivacyMode {
    ALLIES,
    PUBLIC
}
