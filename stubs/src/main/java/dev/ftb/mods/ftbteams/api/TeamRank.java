// Stand-in for FTB Teams' TeamRank: a player's standing in a team, weakest first.
package dev.ftb.mods.ftbteams.api;

/**
 * Only four ranks here; FTB Teams also has ENEMY, INVITED and OFFICER.
 */
public enum TeamRank {
    NONE,
    ALLY,
    MEMBER,
    OWNER;

    public boolean isAllyOrBetter() {
        return compareTo(ALLY) >= 0;
    }

    public boolean isMemberOrBetter() {
        return compareTo(MEMBER) >= 0;
    }
}
