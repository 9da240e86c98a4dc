/*
 * Storage behind a portable session. load gives the stored document once at start; the session
 * then keeps writing into that same map, so every map handed back to save, requestSave or
 * rememberRuntimeDefaults is the live document and must be copied by whatever keeps it.
 */
package neutron.core.portable.session;

import java.io.IOException;
import java.util.Map;

public interface SessionConfig {
    /** Returns a mutable document; the session adds missing sections to it. */
    Map<String, Object> load() throws IOException;

    /** Receives the snapshot taken after restore, before any user change. */
    void rememberRuntimeDefaults(Map<String, Object> snapshot);

    /** Writes the document now. */
    void save(Map<String, Object> document) throws IOException;

    /** Asks for the document to be written; storage may defer the write. */
    void requestSave(Map<String, Object> document) throws IOException;

    /** Completes every requested write, before a profile switch. */
    void flush() throws IOException;

    /** Publishes a changed module catalog after official packages were installed or removed. */
    void catalogChanged() throws IOException;
}
