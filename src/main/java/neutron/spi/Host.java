/*
 * The process-level services a session runs on: the release identity, the game's client class and
 * instrumentation, class definition in the game's loader, the config directory and logging.
 */
package neutron.spi;

import java.io.File;
import java.lang.instrument.Instrumentation;

/**
 * Host program identity and logger.
 */
public interface Host {
    /** One of the release ids in ModuleAvailability.RELEASES. */
    String releaseId();

    String namespace();

    String loader();

    /** The game's client class; its class loader serves code that loads game classes. */
    Class<?> clientClass();

    Instrumentation instrumentation();

    Class<?> defineGameClass(String name, byte[] bytes);

    File configDir();

    void log(String message);

    void log(String message, Throwable failure);
}
