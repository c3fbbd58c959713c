// Stand-in for Minecraft's InteractionHand: which hand is used.
package net.minecraft.world;

/**
 * Only MAIN_HAND here; Minecraft also has OFF_HAND.
 */
public enum InteractionHand { MAIN_HAND }
