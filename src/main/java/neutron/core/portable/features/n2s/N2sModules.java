/*
 * Registers the portable modules "Neutron Badges" and "Quickplay", and installs the replay editor
 * as the session's replay screen. The replay screen needs the game's REPLAY screen and its replay
 * playback; its library is the "replays" folder in the launcher's config directory.
 */
package neutron.core.portable.features.n2s;

import neutron.core.module.config.NamedProfiles;
import neutron.core.portable.session.PortableSession;
import neutron.core.replay.modern.ReplayEditor;
import neutron.spi.ScreenKind;
import neutron.spi.VersionAdapter;
import neutron.spi.port.GameCommands;
import neutron.spi.port.PlayerBadges;
import neutron.spi.port.ReplayPlayback;

public final class N2sModules {
    private N2sModules() {
    }

    public static void register(PortableSession session, VersionAdapter adapter) {
        session.register(new NeutronBadges(adapter.feature(PlayerBadges.class).orElse(null)));
        session.register(new Quickplay(adapter.feature(GameCommands.class).orElse(null)));
        ReplayPlayback playback = adapter.feature(ReplayPlayback.class).orElse(null);
        if (playback != null && adapter.screens().supports(ScreenKind.REPLAY))
            session.replayScreen(new ReplayEditor(adapter.screens(), playback,
                    NamedProfiles.launcherRoot().resolve("replays")));
    }
}
