/*
 * The "Emotes" module: plays emotes on the local player through LocalEmotes and offers the emote
 * wheel, which is shown on the click-GUI screen. Each playback goes to the presence consumer.
 */
package neutron.core.portable.emotes;

import java.util.function.BooleanSupplier;
import java.util.function.Consumer;
import java.util.function.LongSupplier;

import neutron.core.portable.module.PortableModule;
import neutron.core.portable.module.PortableModuleDescriptor;
import neutron.core.portable.session.SessionScreen;
import neutron.spi.ScreenFactory;
import neutron.spi.port.LocalEmotes;

public final class PortableEmotes implements PortableModule {
    public PortableEmotes(LocalEmotes pose, ScreenFactory screens, BooleanSupplier screenOpen,
            BooleanSupplier moduleOwnsCamera, LongSupplier nanoTime, Consumer<EmotePlayback> presence) {
        // not yet: modules
    }

    @Override
    public PortableModuleDescriptor descriptor() {
        return PortableModuleDescriptor.forModule("Emotes");
    }

    /** The wheel while it is open, else null. */
    public SessionScreen wheel() {
        return null; // not yet: modules
    }

    public void closed() {
        // not yet: modules
    }
}
