/*
 * The boot code that Core hands over to: builds the host for the game adapter, loads the server
 * endpoints and the bundled module catalog, composes and starts the session over the preference
 * file, and hands the session to the adapter as its event sink. The returned handle detaches:
 * it releases the adapter, then closes the session, which saves it.
 */
package neutron.core.adapter.session;

import java.io.IOException;
import java.io.InputStream;
import java.lang.instrument.Instrumentation;
import java.lang.invoke.MethodHandles;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import neutron.core.adapter.identity.ReleaseIdentity;
import neutron.core.module.config.Json;
import neutron.core.module.config.ServerEndpoints;
import neutron.core.module.config.SessionStorage;
import neutron.core.portable.accounts.GameAccounts;
import neutron.core.portable.session.PortableSession;
import neutron.spi.VersionAdapter;
import neutron.spi.port.AccountAccess;

public final class SessionBoot {
    private SessionBoot() {
    }

    /**
     * Starts a session for the adapter. The adapter's class stands for the game's client class: it
     * lives in the game's class loader, where new game classes are defined. A path names the config
     * file, as a launcher passes it; without one the default profiles file is prepared.
     */
    @SuppressWarnings("unchecked")
    public static AutoCloseable start(Instrumentation instrumentation, VersionAdapter adapter, String path)
            throws Exception {
        Class<?> client = adapter.getClass();
        MethodHandles.Lookup lookup = MethodHandles.privateLookupIn(client, MethodHandles.lookup());
        SessionHost host = new SessionHost(instrumentation, client, bytes -> {
            try {
                return lookup.defineClass(bytes);
            } catch (IllegalAccessException denied) {
                throw new IllegalStateException(denied);
            }
        }, ReleaseIdentity.of(client), path);
        boolean staged = path != null && !path.isEmpty();
        Path stagedConfig = host.config;
        if (staged) host.config = ProfileDestination.select(stagedConfig);
        // A staged session's server snapshot lies beside its own config.json, wherever the
        // launcher profile destination points.
        ServerEndpoints.load(stagedConfig, staged);
        List<Map<String, Object>> catalog = (List<Map<String, Object>>) Json.parse(resource("neutron/modules.json"));
        PortableSession session = PortableSession.compose(host, adapter, new SessionStorage(host.config), catalog);
        session.applyCatalogDefaults(catalog);
        session.enableProfiles(host.config);
        session.accounts(adapter.feature(AccountAccess.class).map(GameAccounts::new).orElse(null));
        session.start();
        adapter.bind(session);
        return () -> {
            adapter.bind(null);
            session.close();
        };
    }

    private static String resource(String name) throws IOException {
        try (InputStream in = SessionBoot.class.getClassLoader().getResourceAsStream(name)) {
            if (in == null) throw new IOException("Missing resource " + name);
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }
}
