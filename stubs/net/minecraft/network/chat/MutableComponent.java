// Stand-in for Minecraft's MutableComponent: keeps its text, its style and its appended siblings.
package net.minecraft.network.chat;

import java.util.ArrayList;
import java.util.List;

public class MutableComponent implements Component {
    private final String text;
    private Style style = Style.EMPTY;
    private final List<Component> siblings = new ArrayList<>();

    MutableComponent(String text) {
        this.text = text;
    }

    public MutableComponent append(Component sibling) {
        siblings.add(sibling);
        return this;
    }

    public MutableComponent withStyle(Style style) {
        // Replaces the whole style, where Minecraft's withStyle merges the given style over the
        // current one.
        this.style = style;
        return this;
    }

    public Style getStyle() { return style; }

    public List<Component> getSiblings() { return siblings; }

    @Override
    public String getString() {
        StringBuilder sb = new StringBuilder(text);
        for (Component c : siblings) sb.append(c.getString());
        return sb.toString();
    }
}
