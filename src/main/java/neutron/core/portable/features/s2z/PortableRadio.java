/*
 * The "Radio" module; it is given the game's class loader. While enabled it streams the internet
 * radio station at the "Station" URL, decodes it with Java Sound, whose decoders are looked up
 * through the game's class loader, and plays the PCM through the game's RadioOutput at the
 * "Volume" setting. Stations that send ICY metadata name the song playing; the HUD row shows the
 * station and song, or why nothing plays. A dropped stream is tuned in again after five seconds.
 */
package neutron.core.portable.features.s2z;

import java.io.BufferedInputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.function.Supplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.UnsupportedAudioFileException;

import neutron.core.portable.features.hud.HudModule;
import neutron.core.portable.module.PortableModuleDescriptor;
import neutron.core.portable.ui.UiFont;
import neutron.core.ui.hud.HudText;
import neutron.core.ui.hud.HudWidth;
import neutron.spi.Canvas;
import neutron.spi.Frame;
import neutron.spi.VersionAdapter;
import neutron.spi.port.RadioOutput;

/**
 * The player thread and the callers of configure, enable, disable and hud share player, status,
 * title and connection, so those fields are volatile; only the thread stored in player may report
 * status or write to the output.
 */
public final class PortableRadio implements HudModule {
    private static final PortableModuleDescriptor DESCRIPTOR =
            PortableModuleDescriptor.forModule("Radio", RadioOutput.class);
    /**
     * The lazy group stops at the first "';", so "StreamTitle='Artist - Song';StreamUrl='';"
     * yields "Artist - Song".
     */
    private static final Pattern STREAM_TITLE = Pattern.compile("StreamTitle='(.*?)';");
    private final RadioOutput output;
    private final Supplier<ClassLoader> gameLoader;
    private String station = "";
    private int volume = 50, width = HudWidth.defaultValue("Radio"), accent = 0xFF5A8CFF;
    private boolean enabled;
    /**
     * Holds the one thread allowed to play; disable sets it to null and enable replaces it, which
     * makes any older thread stop at its next check.
     */
    private volatile Thread player;
    /** Set by the player thread, read by the HUD. */
    private volatile String status = "", title;
    private volatile HttpURLConnection connection;

    public PortableRadio(VersionAdapter adapter, Supplier<ClassLoader> gameLoader) {
        this.output = adapter.feature(RadioOutput.class).orElse(null);
        this.gameLoader = gameLoader;
    }

    @Override
    public PortableModuleDescriptor descriptor() {
        return DESCRIPTOR;
    }

    @Override
    public void configure(Map<String, Object> settings) {
        String url = settings.get("Station") instanceof String ? ((String) settings.get("Station")).trim() : "";
        volume = settings.get("Volume") instanceof Number ? ((Number) settings.get("Volume")).intValue() : 50;
        // Width is clamped between the module's minimum and HudText.MAX_WIDTH; a non-number falls
        // back to the default.
        width = settings.get(HudText.WIDTH_SETTING) instanceof Number
                ? Math.max(HudWidth.minimum("Radio"), Math.min(HudText.MAX_WIDTH, ((Number) settings.get(HudText.WIDTH_SETTING)).intValue()))
                : HudWidth.defaultValue("Radio");
        // A new volume applies at once without restarting the stream, e.g. 75 becomes 0.75.
        if (enabled) output.setVolume(volume / 100F);
        // Only a changed URL restarts playback; disable runs first, so the old thread stops being
        // current before the new one starts.
        if (url.equals(station)) return;
        station = url;
        if (enabled) {
            disable();
            enable();
        }
    }

    @Override
    public void setAccent(int accent) {
        this.accent = accent;
    }

    @Override
    public void enable() {
        enabled = true;
        output.setVolume(volume / 100F);
        // Clears the previous station's song so it is not shown while tuning in.
        title = null;
        if (station.isEmpty()) {
            status = "No station";
            return;
        }
        // A copy is passed so a later station change cannot redirect a thread that is already
        // running.
        String url = station;
        player = new Thread(() -> listen(url), "Neutron radio");
        player.setDaemon(true);
        // This must be set before start, since the thread's Java Sound lookups use it.
        player.setContextClassLoader(gameLoader.get());
        player.start();
    }

    @Override
    public void disable() {
        enabled = false;
        if (player == null) return;
        // An interrupt only wakes the five-second sleep; a read blocked on the socket is ended by
        // the disconnect below.
        player.interrupt();
        HttpURLConnection open = connection;
        if (open != null) open.disconnect();
        player = null;
    }

    private boolean current() {
        return player == Thread.currentThread();
    }

    /** A player thread replaced by a newer one no longer touches the output or the HUD row. */
    private boolean replaced() {
        // The volatile field is read once, so the null check and the comparison see the same
        // thread.
        Thread now = player;
        // After disable, player is null and this returns false, so a stopped thread still resets
        // the output and title; it leaves them alone only when a newer thread owns them.
        return now != null && now != Thread.currentThread();
    }

    private void report(String text) {
        if (current()) status = text;
    }

    private void listen(String url) {
        // Every pass, whether it ended normally or failed, waits five seconds before tuning in
        // again, until this thread is no longer current.
        while (current()) {
            try {
                report("Tuning in");
                play(url);
                report("Station ended");
            } catch (IOException | UnsupportedAudioFileException | IllegalArgumentException failure) {
                // IllegalArgumentException covers a stream that Java Sound cannot convert to PCM.
                report("Offline: " + failure.getMessage());
            } finally {
                if (!replaced()) {
                    output.open(null);
                    title = null;
                }
            }
            try {
                Thread.sleep(5000);
            } catch (InterruptedException stopped) {
                return;
            }
        }
    }

    private void play(String url) throws IOException, UnsupportedAudioFileException {
        // Non-HTTP schemes are refused; HTTPS connections pass, since they extend
        // HttpURLConnection.
        if (!(new URL(url).openConnection() instanceof HttpURLConnection http)) throw new IOException("not an http address");
        // Published so that disable, running on another thread, can disconnect it.
        connection = http;
        try {
            http.setConnectTimeout(5000);
            http.setReadTimeout(15000);
            // This asks the server to interleave metadata; the server then states the spacing in
            // the icy-metaint header.
            http.setRequestProperty("Icy-MetaData", "1");
            if (http.getResponseCode() != 200) throw new IOException("HTTP " + http.getResponseCode());
            // If disabled while waiting for the response, this returns before the output is
            // opened.
            if (!current()) return;
            String name = http.getHeaderField("icy-name");
            // When the header is absent or not a number, the value is 0 and the body is decoded
            // unfiltered.
            int interval = http.getHeaderFieldInt("icy-metaint", 0);
            InputStream body = interval > 0 ? new Metadata(http.getInputStream(), interval) : http.getInputStream();
            // The buffer supplies the mark and reset that format detection needs, because Metadata
            // refuses marks.
            AudioInputStream audio = AudioSystem.getAudioInputStream(new BufferedInputStream(body));
            AudioFormat format = audio.getFormat();
            if (format.getEncoding() != AudioFormat.Encoding.PCM_SIGNED && format.getEncoding() != AudioFormat.Encoding.PCM_UNSIGNED) {
                // Compressed audio is converted to signed 16-bit little-endian PCM with the same
                // rate and channels; a 44100 Hz stereo stream becomes 4-byte frames.
                format = new AudioFormat(format.getSampleRate(), 16, format.getChannels(), true, false);
                audio = AudioSystem.getAudioInputStream(format, audio);
            }
            output.open(format);
            report(name != null ? name : http.getURL().getHost());
            // The buffer is a whole number of frames, so each write holds complete frames, e.g. 4
            // × 2048 = 8192 bytes; an unspecified frame size of -1 counts as 1.
            byte[] buffer = new byte[Math.max(1, format.getFrameSize()) * 2048];
            for (int read; (read = audio.read(buffer)) > 0 && current(); )
                output.write(buffer, 0, read);
        } finally {
            connection = null;
            http.disconnect();
        }
    }

    @Override
    public void hud(Canvas canvas, Frame frame) {
        // GUI units are converted to frame pixels; a zero GUI width falls back to scale 1.
        float scale = frame.guiWidth() > 0 ? frame.pixelWidth() / (float) frame.guiWidth() : 1;
        String face = UiFont.LABEL.face, label = "Radio: ", song = title;
        float size = 9, height = 18, line = canvas.lineHeight(face, size), x = 4, y = frame.guiHeight() - 4 - height;
        String value = HudText.ellipsis(song == null ? status : status + " - " + song,
                run -> canvas.textWidth(face, size, run), width - 10 - canvas.textWidth(face, size, label));
        float top = HudText.centered(HudText.verticallyCenteredByDefault("Radio"), y, height, line, y + 2);
        canvas.pushTransform(0, 0, scale, scale, 0);
        try {
            canvas.rounded(x, y, width, height, 3, 0x90000000);
            canvas.text(face, size, label, x + 5, top, accent, accent);
            canvas.text(face, size, value, x + 5 + canvas.textWidth(face, size, label), top, 0xFFFFFFFF, 0xFFFFFFFF);
        } finally {
            canvas.popTransform();
        }
    }

    /** Takes the ICY metadata blocks out of the stream and keeps the song they name. */
    private final class Metadata extends FilterInputStream {
        private final int interval;
        /**
         * Audio bytes left before the next metadata block.
         */
        private int untilBlock;

        Metadata(InputStream in, int interval) {
            super(in);
            this.interval = untilBlock = interval;
        }

        @Override
        public int read() throws IOException {
            byte[] one = new byte[1];
            // A single byte goes through the bulk read so the block counting stays right.
            return read(one, 0, 1) < 0 ? -1 : one[0] & 0xFF;
        }

        @Override
        public int read(byte[] bytes, int offset, int length) throws IOException {
            // The length byte counts 16-byte units, so 2 means 32 bytes of text; 0 means no new
            // metadata and the title is unchanged.
            if (untilBlock == 0) {
                int blocks = in.read();
                if (blocks < 0) return -1;
                Matcher named = STREAM_TITLE.matcher(new String(in.readNBytes(blocks * 16), StandardCharsets.UTF_8));
                // An empty StreamTitle clears the song.
                if (named.find()) title = named.group(1).isEmpty() ? null : named.group(1);
                untilBlock = interval;
            }
            // Reads are capped at the block boundary so metadata never reaches the decoder, e.g.
            // 100 bytes left with 4096 asked gives at most 100.
            int read = in.read(bytes, offset, Math.min(length, untilBlock));
            if (read > 0) untilBlock -= read;
            return read;
        }

        @Override
        public long skip(long count) throws IOException {
            // Skipped bytes are read through the filter so the counting holds; at most 8192 go per
            // call, and the end of the stream returns 0.
            return Math.max(0, read(new byte[(int) Math.min(count, 8192)], 0, (int) Math.min(count, 8192)));
        }

        @Override
        public boolean markSupported() {
            return false;
        }
    }
}
