/*
 * Keeps, for each account and server, the set of collapsed category IDs in a private file whose
 * name is a digest of account and server. Every access runs inside files.locked and first checks
 * that the sign-in has not changed. It then reads and filters the stored IDs, optionally adds or
 * removes one and writes the set back, and returns it in insertion order.
 */
package neutron.core.net.senden;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.regex.Pattern;

/** Per-account, locally persisted set of collapsed categories for each server. */
public final class SendenCategoryStore {
    private static final Pattern ID = Pattern.compile("[A-Za-z0-9_-]{1,128}");
    private static final int MAX_CATEGORIES = 4096;

    private final SendenCredentials files;
    private final String account, login;

    SendenCategoryStore(SendenCredentials files, String account, String login) {
        this.files = files;
        this.account = account;
        this.login = login;
    }

    private Set<String> access(String server, String category, boolean collapse) throws IOException {
        if (!ID.matcher(server).matches() || category != null && !ID.matcher(category).matches()) {
            throw new IOException("Invalid category preference");
        }
        String name = "categories-" + SendenSearchStore.digest(account + '\n' + server);
        return files.locked(() -> {
            if (login != null && !login.equals(files.activeId())) throw new IOException("Senden sign-in changed");
            // 516 KiB fits exactly 4,096 IDs of 128 characters plus a newline each: 4,096 × 129 =
            // 528,384 bytes.
            byte[] data = files.readPrivate(name, 516 * 1024);
            Set<String> ids = new LinkedHashSet<>();
            // The split limit of 4,097 leaves any excess in one last element, which contains
            // newlines and so fails ID. Invalid, duplicate or surplus lines are dropped rather
            // than causing an error.
            if (data != null) for (String id : new String(data, StandardCharsets.US_ASCII).split("\n", MAX_CATEGORIES + 1)) {
                if (ID.matcher(id).matches() && ids.size() < MAX_CATEGORIES) ids.add(id);
            }
            if (category != null) {
                if (collapse) ids.add(category); else ids.remove(category);
                // Adding a 4,097th ID throws before anything is written.
                if (ids.size() > MAX_CATEGORIES) throw new IOException("Too many collapsed categories");
                files.writePrivate(name, ids.isEmpty() ? null : String.join("\n", ids).getBytes(StandardCharsets.US_ASCII));
            }
            return ids;
        });
    }

    public Set<String> load(String server) throws IOException {
        return access(server, null, false);
    }

    public Set<String> set(String server, String category, boolean collapse) throws IOException {
        return access(server, category, collapse);
    }
}
