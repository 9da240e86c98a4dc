/*
 * The "Quickplay" module: each entry binds a key to a chat command, such as joining a game mode
 * on a server. It claims the gameplay keys of its filled-in entries, so the game leaves them to
 * it, and a press sends the entry's command to the game.
 */
package neutron.core.portable.features.n2s;

import java.util.Map;

import neutron.core.portable.module.PortableModule;
import neutron.core.portable.module.PortableModuleDescriptor;
import neutron.spi.port.GameCommands;

final class Quickplay implements PortableModule {
    private static final PortableModuleDescriptor DESCRIPTOR =
            PortableModuleDescriptor.forModule("Quickplay", GameCommands.class);
    static final int ENTRIES = 3;
    private final GameCommands commands;
    private final String[] command = new String[ENTRIES];
    private final int[] key = new int[ENTRIES];

    Quickplay(GameCommands commands) {
        this.commands = commands;
    }

    @Override
    public PortableModuleDescriptor descriptor() {
        return DESCRIPTOR;
    }

    @Override
    public void configure(Map<String, Object> settings) {
        for (int i = 0; i < ENTRIES; i++) {
            Object text = settings.get("Command " + (i + 1)), code = settings.get("Key " + (i + 1));
            command[i] = text instanceof String ? ((String) text).trim().replaceFirst("^/", "") : "";
            key[i] = code instanceof Number ? ((Number) code).intValue() : 0;
        }
    }

    private int entry(int binding) {
        for (int i = 0; i < ENTRIES; i++)
            if (binding != 0 && key[i] == binding && !command[i].isEmpty()) return i;
        return -1;
    }

    @Override
    public boolean claimsGameplayKey(int binding) {
        return entry(binding) >= 0;
    }

    @Override
    public void key(int binding, boolean pressed, boolean repeat) {
        int entry = entry(binding);
        if (entry >= 0 && pressed && !repeat) commands.send(command[entry]);
    }
}
