/*
 * The "Rewind" module. It works through the adapter's RewindAccess, which is null when the adapter
 * offers none; the descriptor then names the missing hook and the session does not register the
 * module. While enabled the game keeps the last "Seconds" of play, and the "Rewind Key" plays them
 * back in a world.
 */
package neutron.core.portable.features.n2s;

import java.util.Map;

import neutron.core.portable.module.PortableModule;
import neutron.core.portable.module.PortableModuleDescriptor;
import neutron.core.replay.rewind.RewindAccess;
import neutron.spi.GameState;

public final class Rewind implements PortableModule {
    private static final PortableModuleDescriptor DESCRIPTOR =
            PortableModuleDescriptor.forModule("Rewind", RewindAccess.class);
    private final GameState game;
    private final RewindAccess access;
    private int seconds = 15, rewindKey = 19;
    private boolean enabled;

    public Rewind(GameState game, RewindAccess access, String releaseId) {
        this.game = game;
        this.access = access;
    }

    @Override
    public PortableModuleDescriptor descriptor() {
        return DESCRIPTOR;
    }

    @Override
    public void configure(Map<String, Object> settings) {
        seconds = settings.get("Seconds") instanceof Number ? ((Number) settings.get("Seconds")).intValue() : 15;
        rewindKey = settings.get("Rewind Key") instanceof Number ? ((Number) settings.get("Rewind Key")).intValue() : 19;
        if (enabled) access.keep(seconds);
    }

    @Override
    public void enable() {
        enabled = true;
        access.keep(seconds);
    }

    @Override
    public void disable() {
        enabled = false;
        access.keep(0);
    }

    @Override
    public void key(int binding, boolean pressed, boolean repeat) {
        if (binding == rewindKey && pressed && !repeat && game.isInWorld()) access.rewind();
    }
}
