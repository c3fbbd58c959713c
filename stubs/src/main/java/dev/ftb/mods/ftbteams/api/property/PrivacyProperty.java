// Stand-in for FTB Teams' PrivacyProperty: a team setting whose value is a PrivacyMode.
package dev.ftb.mods.ftbteams.api.property;

public class PrivacyProperty extends TeamProperty<PrivacyMode> {
    public PrivacyProperty(String id, PrivacyMode defaultValue) {
        super(id, defaultValue);
    }
}
