/*
 * The "Neutron Badges" module: while enabled it announces this player to the badge service and
 * watches which other players announced themselves, and the game shows their badges. The service
 * is the "Service URL" setting, which follows the configured presence host while it holds the
 * default address; a URL that is no service endpoint leaves the module idle.
 */
package neutron.core.portable.features.n2s;

import java.net.URI;
import java.util.Map;
import java.util.Set;

import neutron.core.module.config.ServerEndpoints;
import neutron.core.net.HttpTransport;
import neutron.core.portable.badges.BadgeService;
import neutron.core.portable.badges.BadgeSession;
import neutron.core.portable.module.PortableModule;
import neutron.core.portable.module.PortableModuleDescriptor;
import neutron.spi.port.PlayerBadges;

final class NeutronBadges implements PortableModule {
    private static final PortableModuleDescriptor DESCRIPTOR =
            PortableModuleDescriptor.forModule("Neutron Badges", PlayerBadges.class);
    private final PlayerBadges badges;
    private String serviceUrl = ServerEndpoints.PRESENCE;
    private boolean enabled;
    private HttpTransport http;
    private Thread worker;
    private BadgeSession session;
    /** The set last handed to the game, compared by identity. */
    private Set<String> shown;

    NeutronBadges(PlayerBadges badges) {
        this.badges = badges;
    }

    @Override
    public PortableModuleDescriptor descriptor() {
        return DESCRIPTOR;
    }

    @Override
    public void configure(Map<String, Object> settings) {
        String url = settings.get("Service URL") instanceof String ? (String) settings.get("Service URL") : ServerEndpoints.PRESENCE;
        if (url.equals(serviceUrl)) return;
        serviceUrl = url;
        if (enabled) {
            disable();
            enable();
        }
    }

    @Override
    public void enable() {
        enabled = true;
        URI endpoint = BadgeService.endpoint(ServerEndpoints.presence(serviceUrl));
        if (endpoint == null) return;
        http = new HttpTransport();
        session = new BadgeSession(http.badges(), endpoint, badges.localPlayer(), System::currentTimeMillis);
        worker = new Thread(session::run, "Neutron badges");
        worker.setDaemon(true);
        worker.start();
    }

    @Override
    public void disable() {
        enabled = false;
        if (worker != null) {
            worker.interrupt();
            http.close();
        }
        worker = null;
        session = null;
        shown = null;
        badges.setBadged(null);
    }

    @Override
    public void tick() {
        Set<String> current = session == null ? null : session.badged();
        if (current != shown) badges.setBadged(shown = current);
    }
}
