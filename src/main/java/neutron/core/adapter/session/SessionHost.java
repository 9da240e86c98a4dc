/*
 * Implements Host by handing back the instrumentation, client class, class-defining function and
 * release identity it was built with. The constructor prepares the default config file through
 * ConfigPaths, and configDir exposes that file's parent. Log lines go to standard output, and
 * smoke-test lines are also appended to a file.
 */
package neutron.core.adapter.session;

import java.io.File;
import java.io.IOException;
import java.lang.instrument.Instrumentation;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.function.Function;

import neutron.core.adapter.identity.ReleaseIdentity;
import neutron.core.module.config.ConfigDiagnostics;
import neutron.core.module.config.ConfigPaths;
import neutron.spi.Host;

final class SessionHost implements Host {
    private final Instrumentation instrumentation;
    private final Class<?> client;
    private final Function<byte[], Class<?>> define;
    private final ReleaseIdentity identity;
    /**
     * Not final and visible to the package; configDir reads it on every call.
     */
    Path config;

    SessionHost(Instrumentation instrumentation, Class<?> client, Function<byte[], Class<?>> define,
            ReleaseIdentity identity, String path) throws IOException {
        this.instrumentation = instrumentation;
        this.client = client;
        this.define = define;
        this.identity = identity;
        config = configFile(path);
    }

    static Path configFile(String path) throws IOException {
        return ConfigPaths.prepareDefault(path);
    }

    @Override
    public String releaseId() {
        return identity.releaseId();
    }

    @Override
    public String namespace() {
        return identity.namespace();
    }

    @Override
    public String loader() {
        return identity.loader();
    }

    @Override
    public Class<?> clientClass() {
        return client;
    }

    @Override
    public Instrumentation instrumentation() {
        return instrumentation;
    }

    @Override
    public Class<?> defineGameClass(String name, byte[] bytes) {
        // The class name is not passed on; only the bytes reach the define function.
        return define.apply(bytes);
    }

    @Override
    public File configDir() {
        return config.getParent().toFile();
    }

    @Override
    public void log(String message) {
        String line = "[Neutron] " + message;
        System.out.println(line);
        // Only when the system property neutron.test.smoke is true and the message starts with
        // smoke is the line also appended to neutron.log under the default root, which is created
        // if missing; write failures go to standard error and never reach the caller.
        if (Boolean.getBoolean("neutron.test.smoke") && message.startsWith("smoke ")) {
            try {
                Path root = ConfigPaths.defaultRoot();
                Files.createDirectories(root);
                Files.write(root.resolve("neutron.log"), (line + "\n").getBytes(StandardCharsets.UTF_8),
                    StandardOpenOption.CREATE, StandardOpenOption.APPEND);
            } catch (IOException failure) {
                System.err.println("Could not write smoke diagnostic: " + failure);
            }
        }
    }

    @Override
    public void log(String message, Throwable failure) {
        // Records the error with ConfigDiagnostics first, then prints the prefixed message and
        // afterwards the stack trace to standard error.
        ConfigDiagnostics.recordError(message, failure);
        log(message);
        failure.printStackTrace(System.err);
    }
}
