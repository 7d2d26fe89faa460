// Stand-in for Minecraft's Identifier (host API): a validated "namespace:path" id.
package net.minecraft.resources;

import com.mojang.serialization.Codec;

public final class Identifier {
    /**
     * A malformed string throws from parse here, while Minecraft's codec reports it as a
     * DataResult error.
     */
    public static final Codec<Identifier> CODEC = Codec.of(id -> Codec.STRING.encode(id.toString()),
            json -> parse(Codec.STRING.decode(json)));

    private final String namespace;
    private final String path;

    private Identifier(String namespace, String path) {
        this.namespace = namespace;
        this.path = path;
    }

    /** "ns:path", or "path" in the "minecraft" namespace; throws IllegalArgumentException when invalid. */
    public static Identifier parse(String text) {
        int colon = text.indexOf(':');
        if (colon < 0) return fromNamespaceAndPath("minecraft", text);
        String ns = text.substring(0, colon);
        return fromNamespaceAndPath(ns.isEmpty() ? "minecraft" : ns, text.substring(colon + 1));
    }

    public static Identifier fromNamespaceAndPath(String namespace, String path) {
        // Throws IllegalArgumentException, while Minecraft throws its own RuntimeException
        // subclass for a bad identifier.
        if (!valid(namespace, false)) throw new IllegalArgumentException("Non [a-z0-9_.-] character in namespace of location: " + namespace + ":" + path);
        if (!valid(path, true)) throw new IllegalArgumentException("Non [a-z0-9/._-] character in path of location: " + namespace + ":" + path);
        return new Identifier(namespace, path);
    }

    private static boolean valid(String s, boolean slashAllowed) {
        for (int k = 0; k < s.length(); k++) {
            char c = s.charAt(k);
            boolean ok = (c >= 'a' && c <= 'z') || (c >= '0' && c <= '9') || c == '_' || c == '.' || c == '-'
                    || (slashAllowed && c == '/');
            if (!ok) return false;
        }
        return true;
    }

    public String getNamespace() {
        return namespace;
    }

    public String getPath() {
        return path;
    }

    @Override public String toString() {
        return namespace + ":" + path;
    }

    @Override public boolean equals(Object o) {
        return o instanceof Identifier other && namespace.equals(other.namespace) && path.equals(other.path);
    }

    @Override public int hashCode() {
        return 31 * namespace.hashCode() + path.hashCode();
    }
}
