/*
 * Exposes platform-specific details, here only the configuration directory path.
 */
package net.sysania.platform;

import java.nio.file.Path;

public interface PlatformServices {

    Path getConfigDir();
}
