// Stand-in for FML's ModContainer (loader): only what Open Trade and the host use.
package net.neoforged.fml;

/** One loaded mod, handed to its constructor. */
public final class ModContainer {
}
