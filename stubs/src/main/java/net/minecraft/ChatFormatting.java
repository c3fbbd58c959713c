// Stand-in for Minecraft's ChatFormatting: chat colours and text formats.
package net.minecraft;

public enum ChatFormatting {
    DARK_AQUA('3'), GOLD('6'), GRAY('7'), DARK_GRAY('8'), BLUE('9'), GREEN('a'), AQUA('b'), RED('c'),
    LIGHT_PURPLE('d'), YELLOW('e'), WHITE('f'), BOLD('l'), UNDERLINE('n'), ITALIC('o');

    private final char code;

    ChatFormatting(char code) { this.code = code; }

    public boolean isFormat() { return code >= 'k' && code <= 'o'; }

    @Override
    public String toString() { return "\u00a7" + code; }
}
