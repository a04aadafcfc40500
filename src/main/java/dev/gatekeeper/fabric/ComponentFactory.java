/*
 * Turns a list of formatted text spans into one chat component: each span becomes a literal child
 * of an empty root, styled with its colour and any of the five style flags it sets.
 */
package dev.gatekeeper.fabric;

import dev.gatekeeper.text.TextFormatter;

import java.util.List;

import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.network.chat.Style;
import net.minecraft.network.chat.TextColor;

final class ComponentFactory {
    private ComponentFactory() {}

    static Component toComponent(List<TextFormatter.Span> spans) {
        MutableComponent root = Component.empty();
        for (TextFormatter.Span s : spans) {
            // Each span starts from an empty style, so flags never carry over from the previous
            // span, and a span with no flags set renders plain.
            Style style = Style.EMPTY;
            if (s.hasColor()) style = style.withColor(TextColor.fromRgb(s.rgb()));
            if (s.bold()) style = style.withBold(true);
            if (s.italic()) style = style.withItalic(true);
            if (s.underline()) style = style.withUnderlined(true);
            if (s.strike()) style = style.withStrikethrough(true);
            if (s.obfuscated()) style = style.withObfuscated(true);
            root.append(Component.literal(s.text()).withStyle(style));
        }
        return root;
    }
}
