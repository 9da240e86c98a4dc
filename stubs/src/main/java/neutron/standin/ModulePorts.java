/*
 * Stand-ins for the emote, rewind, replay, radio, quickplay, badge and waypoint ports of the game
 * (not the real game): each keeps what the core installs and prints one line when it changes.
 * The stand-in game also gets two controls of its own, P to open the replay screen and N to
 * travel between its two worlds, and a world renderer that asks the session for the waypoints
 * of the current world and prints them when they change.
 */
package neutron.standin;

import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import javax.sound.sampled.AudioFormat;
import javax.swing.Timer;

import neutron.core.features.waypoints.Waypoint;
import neutron.core.portable.session.PortableSession;
import neutron.core.replay.rewind.RewindAccess;
import neutron.spi.ScreenKind;
import neutron.spi.port.GameCommands;
import neutron.spi.port.LocalEmotes;
import neutron.spi.port.PlayerBadges;
import neutron.spi.port.RadioOutput;
import neutron.spi.port.ReplayPlayback;
import neutron.spi.port.WaypointAccess;

final class ModulePorts {
    private static final StandInGame GAME = StandInGame.GAME;

    private ModulePorts() {}

    static void install(Map<Class<?>, Object> ports) {
        ports.put(LocalEmotes.class, new Emotes());
        ports.put(RewindAccess.class, new Rewind());
        ports.put(ReplayPlayback.class, (ReplayPlayback) (Path replay) ->
            System.out.println("[game] replay playback of " + replay.getFileName()));
        ports.put(RadioOutput.class, new Radio());
        ports.put(GameCommands.class, (GameCommands) command -> System.out.println("[game] command /" + command));
        ports.put(PlayerBadges.class, new Badges());
        Worlds worlds = new Worlds();
        ports.put(WaypointAccess.class, worlds);
        GAME.controls.add(new StandInGame.Control("Replays", () -> 25, () -> {
            GAME.screen = ScreenKind.REPLAY;
            System.out.println("[game] replay screen open");
        }));
        GAME.controls.add(new StandInGame.Control("Travel", () -> 49, worlds::travel));
        new Timer(500, e -> worlds.render()).start();
    }

    static final class Emotes implements LocalEmotes {
        String emote;

        @Override
        public void setEmote(String emote) {
            if (Objects.equals(this.emote, emote)) return;
            this.emote = emote;
            System.out.println(emote == null ? "[game] local player stands up" : "[game] local player emote " + emote);
        }
    }

    static final class Rewind implements RewindAccess {
        int seconds;

        @Override
        public void keep(int seconds) {
            if (this.seconds == seconds) return;
            this.seconds = seconds;
            System.out.println("[game] rewind keeps the last " + seconds + " s");
        }

        @Override
        public void rewind() {
            System.out.println("[game] rewinding the last " + seconds + " s");
        }
    }

    static final class Radio implements RadioOutput {
        AudioFormat format;
        float volume = -1;
        long bytes;

        @Override
        public synchronized void open(AudioFormat format) {
            if (Objects.equals(this.format, format)) return;
            if (this.format != null)
                System.out.printf("[game] radio output closed after %.1f s of audio%n", bytes / (double) (this.format.getFrameRate() * this.format.getFrameSize()));
            this.format = format;
            bytes = 0;
            if (format != null) System.out.println("[game] radio output open for " + format);
        }

        @Override
        public synchronized void write(byte[] pcm, int offset, int length) {
            // Only the byte count is kept, to report the seconds of audio when the output closes;
            // the samples are never played, while the game's own output would sound them.
            if (format != null) bytes += length;
        }

        @Override
        public void setVolume(float volume) {
            if (this.volume == volume) return;
            this.volume = volume;
            System.out.println("[game] radio volume " + Math.round(volume * 100) + "%");
        }
    }

    static final class Badges implements PlayerBadges {
        Set<String> players;

        @Override
        public String localPlayer() {
            // Always the name Player, whichever account MenuPorts has active, while the game
            // reports the name of the player actually signed in.
            return "Player";
        }

        @Override
        public void setBadged(Set<String> players) {
            if (Objects.equals(this.players, players)) return;
            this.players = players;
            System.out.println("[game] Neutron badges shown for " + (players == null || players.isEmpty() ? "nobody" : players));
        }
    }

    /** The stand-in's two worlds; the player stands at one spot in each. */
    static final class Worlds implements WaypointAccess {
        String world = "overworld";
        String drawn = "";

        @Override
        public Object world() {
            return GAME.inWorld ? world : null;
        }

        @Override
        public String worldKey(Object world) {
            return "Stand-in world/" + world;
        }

        @Override
        public int[] position() {
            // Each world has one fixed spot, so the position never changes while the player stays
            // in a world, unlike in the game, where it follows the player.
            return world.equals("overworld") ? new int[] {12, 64, -30} : new int[] {1, 70, -4};
        }

        void travel() {
            world = world.equals("overworld") ? "the_nether" : "overworld";
            System.out.println("[game] travelled to " + world);
        }

        void render() {
            if (!GAME.inWorld || !(GAME.sink instanceof PortableSession)) return;
            List<Waypoint> visible = ((PortableSession) GAME.sink).visibleWaypoints(world);
            String now = world + ": " + (visible.isEmpty() ? "none" : visible.stream()
                .map(point -> point.name + " at " + point.x + " " + point.y + " " + point.z).collect(Collectors.joining(", ")));
            if (now.equals(drawn)) return;
            drawn = now;
            System.out.println("[game] world renderer draws waypoints in " + now);
        }
    }
}
