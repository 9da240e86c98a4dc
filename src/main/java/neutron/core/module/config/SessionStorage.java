/*
 * The session's storage over its preference file: load reads the document through ConfigDocument
 * (an absent file is an empty document), save requests go to a DocumentWriter that publishes
 * them in the background, and save and flush wait for the write. The runtime defaults become the
 * baseline that a launcher-selected store merges local edits against.
 */
package neutron.core.module.config;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.Map;

import neutron.core.portable.session.SessionConfig;

public final class SessionStorage implements SessionConfig {
    private final Path file;
    private final DocumentWriter writer;

    public SessionStorage(Path file) {
        this.file = file;
        writer = new DocumentWriter(file, state -> DocumentWriter.publishNow(file, state));
    }

    @Override
    public Map<String, Object> load() throws IOException {
        return Files.exists(file) ? ConfigDocument.load(file) : new LinkedHashMap<>();
    }

    @Override
    public void rememberRuntimeDefaults(Map<String, Object> snapshot) {
        ConfigDocument.baseline(file, snapshot);
    }

    @Override
    public void save(Map<String, Object> state) throws IOException {
        writer.request(state, true);
        writer.flush();
    }

    @Override
    public void requestSave(Map<String, Object> state) {
        writer.request(state);
    }

    @Override
    public void flush() throws IOException {
        writer.flush();
    }

    /** The module catalog is bundled with the agent, so there is no copy to publish again. */
    @Override
    public void catalogChanged() {
    }
}
