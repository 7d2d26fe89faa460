// Stand-in for Minecraft's MutableComponent (host API): plain text that can be appended to.
package net.minecraft.network.chat;

public class MutableComponent implements Component {
    private final StringBuilder text;

    MutableComponent(String text) { this.text = new StringBuilder(text); }

    public MutableComponent append(String more) { text.append(more); return this; }

    public MutableComponent append(Component more) { text.append(more.getString()); return this; }

    @Override public String getString() { return text.toString(); }
    @Override public String toString() { return getString(); }
    /**
     * Compares the plain text only; Minecraft's equals also compares style and siblings.
     */
    @Override public boolean equals(Object o) { return o instanceof Component c && c.getString().equals(getString()); }
    @Override public int hashCode() { return getString().hashCode(); }
}
