// Stand-in for Minecraft's EditBox (host API): only what Open Trade calls.
package net.minecraft.client.gui.components;

import java.util.function.Consumer;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.input.CharacterEvent;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.network.chat.Component;

import org.jetbrains.annotations.Nullable;

/** A one-line text field; the cursor stays at the end (typing appends, Backspace removes the last character). */
public class EditBox extends AbstractWidget {
    private final Font font;
    private String value = "";
    private int maxLength = 32;
    private boolean editable = true;
    @Nullable private Component hint;
    @Nullable private Consumer<String> responder;

    public EditBox(Font font, int x, int y, int width, int height, Component message) {
        super(x, y, width, height, message);
        this.font = font;
    }

    public String getValue() { return value; }

    public void setValue(String text) {
        value = text.length() > maxLength ? text.substring(0, maxLength) : text;
        changed();
    }

    public void setMaxLength(int length) {
        maxLength = length;
        if (value.length() > length) setValue(value);
    }

    public void setHint(Component hint) { this.hint = hint; }

    public void setResponder(Consumer<String> responder) { this.responder = responder; }

    public void setEditable(boolean editable) { this.editable = editable; }

    public boolean canConsumeInput() { return isActive() && isFocused() && editable; }

    @Override
    protected void onClick(MouseButtonEvent event, boolean doubleClick) {
        // Taking the click is enough: the screen focuses the widget that took it.
    }

    @Override
    public boolean keyPressed(KeyEvent event) {
        if (!canConsumeInput()) return false;
        // Only Backspace is handled; Minecraft's EditBox also handles Delete, the arrow keys,
        // Home, End, and copy, cut, paste and select all.
        if (event.key() == KeyEvent.BACKSPACE) {
            if (!value.isEmpty()) {
                value = value.substring(0, value.offsetByCodePoints(value.length(), -1));
                changed();
            }
            return true;
        }
        return false;
    }

    @Override
    public boolean charTyped(CharacterEvent event) {
        if (!canConsumeInput()) return false;
        int cp = event.codepoint();
        if (cp < 32 || cp == 127 || cp == '\u00a7') return false;
        String added = new String(Character.toChars(cp));
        if (value.length() + added.length() <= maxLength) {
            value = value + added;
            changed();
        }
        return true;
    }

    private void changed() {
        if (responder != null) responder.accept(value);
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
        // Only the value or hint text goes to the graphics; unlike Minecraft, no box, border or
        // cursor is drawn.
        if (!visible) return;
        if (!value.isEmpty()) graphics.text(font, Component.literal(value), getX() + 4, getY() + 4, 0xFFE0E0E0, true);
        else if (hint != null && !isFocused()) graphics.text(font, hint, getX() + 4, getY() + 4, 0xFF808080, false);
    }
}
