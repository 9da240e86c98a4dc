/*
 * Stand-in for an internet radio station (not a real one): an HTTP server on 127.0.0.1 that
 * streams each subfolder of its data folder as a station at /<folder>. A station plays the audio
 * files of its folder in name order, over and over, as one endless WAV stream paced in real time,
 * in the format of its first file (files Java Sound cannot convert to it are skipped). A listener
 * that sends "Icy-MetaData: 1" gets ICY metadata naming the song, the file name without its
 * extension, every 8000 bytes. Start it with `RadioStation PORT DATA_FOLDER` and set the Radio
 * module's Station to http://127.0.0.1:PORT/<folder>.
 */
package neutron.standin.radio;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.stream.Collectors;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.UnsupportedAudioFileException;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

public final class RadioStation implements AutoCloseable {
    static final int META_INTERVAL = 8000;
    private final HttpServer server;
    private final Path data;

    /** Starts the station server on the port (0 picks a free one) over the data folder. */
    public RadioStation(int port, Path data) throws IOException {
        this.data = data.toAbsolutePath().normalize();
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.setExecutor(Executors.newCachedThreadPool(task -> {
            Thread thread = new Thread(task, "radio stand-in");
            thread.setDaemon(true);
            return thread;
        }));
        server.createContext("/", this::listen);
        server.start();
    }

    /** The address of a station, such as http://127.0.0.1:8790/lofi. */
    public String station(String folder) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/" + folder;
    }

    @Override
    public void close() {
        server.stop(0);
    }

    private void listen(HttpExchange exchange) throws IOException {
        try (exchange) {
            String name = exchange.getRequestURI().getPath().substring(1);
            Path folder = data.resolve(name).normalize();
            List<Path> songs = name.isEmpty() || name.contains("/") || !folder.startsWith(data) || !Files.isDirectory(folder)
                ? List.of() : songs(folder);
            if (songs.isEmpty()) {
                exchange.sendResponseHeaders(404, -1);
                return;
            }
            AudioFormat format;
            try (AudioInputStream first = AudioSystem.getAudioInputStream(songs.get(0).toFile())) {
                format = first.getFormat();
            } catch (UnsupportedAudioFileException unplayable) {
                exchange.sendResponseHeaders(415, -1);
                return;
            }
            boolean metadata = "1".equals(exchange.getRequestHeaders().getFirst("Icy-MetaData"));
            exchange.getResponseHeaders().set("Content-Type", "audio/wav");
            exchange.getResponseHeaders().set("icy-name", name);
            if (metadata) exchange.getResponseHeaders().set("icy-metaint", String.valueOf(META_INTERVAL));
            exchange.sendResponseHeaders(200, 0);
            System.out.println("[radio] listener tuned in to " + name);
            Stream stream = new Stream(exchange.getResponseBody(), metadata);
            stream.write(header(format));
            int bytesPerSecond = (int) (format.getFrameRate() * format.getFrameSize());
            byte[] chunk = new byte[Math.max(format.getFrameSize(), bytesPerSecond / 10 / format.getFrameSize() * format.getFrameSize())];
            long start = System.nanoTime(), sent = 0;
            while (true) {
                for (Path song : songs) {
                    stream.title = song.getFileName().toString().replaceFirst("\\.[^.]*$", "");
                    try (AudioInputStream audio = AudioSystem.getAudioInputStream(format, AudioSystem.getAudioInputStream(song.toFile()))) {
                        for (int read; (read = audio.readNBytes(chunk, 0, chunk.length)) > 0; ) {
                            stream.write(chunk, read);
                            sent += read;
                            long due = start + sent * 1_000_000_000L / bytesPerSecond - System.nanoTime();
                            if (due > 0) Thread.sleep(due / 1_000_000);
                        }
                    } catch (UnsupportedAudioFileException | IllegalArgumentException unplayable) {
                        System.out.println("[radio] skipping " + song.getFileName() + ": " + unplayable.getMessage());
                    }
                }
            }
        } catch (IOException | InterruptedException gone) {
            System.out.println("[radio] listener left");
        }
    }

    private static List<Path> songs(Path folder) throws IOException {
        try (java.util.stream.Stream<Path> files = Files.list(folder)) {
            return files.filter(Files::isRegularFile).sorted().collect(Collectors.toList());
        }
    }

    /** A WAV header whose lengths say the data never ends. */
    private static byte[] header(AudioFormat format) {
        ByteBuffer header = ByteBuffer.allocate(44).order(ByteOrder.LITTLE_ENDIAN);
        header.put("RIFF".getBytes(StandardCharsets.US_ASCII)).putInt(-1).put("WAVEfmt ".getBytes(StandardCharsets.US_ASCII))
            .putInt(16).putShort((short) 1).putShort((short) format.getChannels()).putInt((int) format.getSampleRate())
            .putInt((int) (format.getFrameRate() * format.getFrameSize())).putShort((short) format.getFrameSize())
            .putShort((short) format.getSampleSizeInBits()).put("data".getBytes(StandardCharsets.US_ASCII)).putInt(-1);
        return header.array();
    }

    /** The response body, with an ICY metadata block after every META_INTERVAL audio bytes when asked for. */
    private static final class Stream {
        private final OutputStream out;
        private final boolean metadata;
        private int untilBlock = META_INTERVAL;
        String title;
        private String sentTitle;

        Stream(OutputStream out, boolean metadata) {
            this.out = out;
            this.metadata = metadata;
        }

        void write(byte[] bytes) throws IOException {
            write(bytes, bytes.length);
        }

        void write(byte[] bytes, int length) throws IOException {
            for (int offset = 0; offset < length; ) {
                int part = metadata ? Math.min(length - offset, untilBlock) : length - offset;
                out.write(bytes, offset, part);
                offset += part;
                if (metadata && (untilBlock -= part) == 0) {
                    block();
                    untilBlock = META_INTERVAL;
                }
            }
            out.flush();
        }

        private void block() throws IOException {
            if (title.equals(sentTitle)) {
                out.write(0);
                return;
            }
            byte[] text = ("StreamTitle='" + title + "';").getBytes(StandardCharsets.UTF_8);
            byte[] block = new byte[(text.length + 15) / 16 * 16];
            System.arraycopy(text, 0, block, 0, text.length);
            out.write(block.length / 16);
            out.write(block);
            sentTitle = title;
            System.out.println("[radio] now playing " + title);
        }
    }

    public static void main(String[] args) throws IOException {
        RadioStation station = new RadioStation(Integer.parseInt(args[0]), Paths.get(args[1]));
        System.out.println("[radio] serving " + args[1] + " at http://127.0.0.1:" + station.server.getAddress().getPort());
    }
}
