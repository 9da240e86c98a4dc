/*
 * Resolves which server base URLs the launcher uses for stable and dev packages, presence and
 * cosmetics, and derives the ordered download candidate lists for assets and voice blobs from
 * them. load builds a fresh instance by layering validated maps (a staged snapshot, or files plus
 * environment variables) and then publishes it in one step. Every static query after that reads
 * the published instance. Because layering always works on a new object, a failed load leaves the
 * previous configuration in effect.
 */
package neutron.core.module.config;

import java.io.IOException;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import neutron.core.net.HttpTransport;
import neutron.core.portable.badges.BadgeService;

public final class ServerEndpoints {
  public static final String PRESENCE = "https://status.launcher.example";
  static final String LEGACY_PRESENCE = "https://legacy.launcher.example";
  private static final String DEPOT = "https://files.launcher.example";
  /**
   * Volatile and replaced whole at the end of load, so readers see either the old configuration or
   * the complete new one, never a half-layered one.
   */
  private static volatile ServerEndpoints active = new ServerEndpoints();

  private String stable = DEPOT;
  private String dev = DEPOT;
  private String presence = PRESENCE;
  private String cosmetics = PRESENCE;
  private String discoveryKey;
  private DepotDiscovery discovery;
  /**
   * Set when cosmetics or base was given explicitly; assetSources then puts the direct origin URL
   * ahead of discovery routes.
   */
  private boolean explicitCosmetics;

  private ServerEndpoints() {}

  public static void load(Path config, boolean staged) throws IOException {
    ServerEndpoints next = new ServerEndpoints();
    // A staged load reads only the sibling snapshot and ignores servers.json, the environment and
    // servers-ui.json.
    Path snapshot = config.resolveSibling("session-servers.json");
    Map<?, ?> verified = null;
    if (staged && Files.exists(snapshot)) {
      Map<?, ?> values = read(snapshot);
      Object overrides = values.get("explicit");
      boolean explicitCosmetics =
          overrides instanceof List && ((List<?>) overrides).contains("cosmetics");
      // When both hosts are the legacy presence host and cosmetics was never listed as explicit,
      // cosmetics is dropped so that it follows presence, which layer maps to PRESENCE.
      if (!explicitCosmetics
          && isLegacyPresence(values.get("presence"))
          && isLegacyPresence(values.get("cosmetics"))) {
        values.remove("cosmetics");
      }
      next.layer(values);
      // Overwrites whatever layer inferred from the snapshot keys; only the snapshot's explicit
      // list counts.
      next.explicitCosmetics = explicitCosmetics;
      if (values.get("discovery") instanceof Map) {
        verified = (Map<?, ?>) values.get("discovery");
      }
    } else {
      // Later layers win: servers.json, then NEUTRON_*_URL variables, then servers-ui.json.
      Path root = NamedProfiles.launcherRoot();
      next.layer(read(root.resolve("servers.json")));
      Map<String, String> env = new HashMap<>();
      for (String key : new String[] {"base", "stable", "dev", "presence", "cosmetics"}) {
        String value = System.getenv("NEUTRON_" + key.toUpperCase(Locale.ROOT) + "_URL");
        if (value != null && !value.isEmpty()) env.put(key, value);
      }
      // May store null; layer skips a null discovery_key, so an unset variable keeps the key from
      // servers.json.
      env.put("discovery_key", System.getenv("NEUTRON_DISCOVERY_KEY"));
      next.layer(env);
      next.layer(read(root.resolve("servers-ui.json")));
    }
    if ((next.presence.startsWith("http://") || next.cosmetics.startsWith("http://"))
        || (next.stable.startsWith("http://") || next.dev.startsWith("http://"))) {
      System.err.println("[Neutron] Server preferences use unencrypted HTTP.");
    }
    next.discovery =
        new DepotDiscovery(
            next.presence,
            next.discoveryKey,
            verified,
            NamedProfiles.launcherRoot().resolve("discovery"));
    active = next;
  }

  private static Map<?, ?> read(Path path) throws IOException {
    if (Files.notExists(path)) return Collections.emptyMap();
    // Files over 64 KiB are rejected before reading, so a large file is never loaded into memory.
    if (Files.size(path) > 64 * 1024) throw new IOException("Server preferences are too large");
    try {
      Object value = Json.parse(new String(Files.readAllBytes(path), StandardCharsets.UTF_8));
      if (value instanceof Map<?, ?>) return (Map<?, ?>) value;
    } catch (Json.ParseException e) {
      throw new IOException("Invalid server preferences", e);
    }
    throw new IOException("Expected a server preferences object");
  }

  static String url(Map<?, ?> values, String name, String fallback) throws IOException {
    Object raw = values.get(name);
    if (raw == null) return fallback;
    if (!(raw instanceof String)) throw new IOException("Invalid server URL for " + name);
    String text = (String) raw;
    URI uri = BadgeService.endpoint(text);
    if (uri == null
        || text.length() > 2048
        || !text.equals(text.trim())
        || !text.matches("https?://[A-Za-z0-9.\\[\\]:-]+(/[A-Za-z0-9._~/-]*)?")
        || text.substring(text.indexOf("://") + 3).contains("//")
        || text.matches(".*/\\.{1,2}(/.*)?")) {
      throw new IOException("Invalid server URL for " + name);
    }
    // Drop the trailing slash of the normalized endpoint.
    String normalized = uri.toASCIIString();
    return normalized.substring(0, normalized.length() - 1);
  }

  private static boolean isLegacyPresence(Object value) {
    return LEGACY_PRESENCE.equals(value) || (LEGACY_PRESENCE + "/").equals(value);
  }

  public static String migratePresence(String value) {
    return isLegacyPresence(value) ? PRESENCE : value;
  }

  /**
   * Order matters: base first sets all four URLs (presence and cosmetics become base plus
   * /presence), then stable and dev may override theirs, presence overrides both presence and
   * cosmetics, and cosmetics overrides last. The key must be 04 followed by 128 hex digits, 130
   * characters in all.
   */
  private void layer(Map<?, ?> values) throws IOException {
    if (values.get("discovery_key") != null) {
      String key = String.valueOf(values.get("discovery_key"));
      if (!key.matches("04[A-Fa-f0-9]{128}")) {
        throw new IOException("Invalid discovery public key");
      }
      discoveryKey = key;
    }
    if (values.get("base") != null || values.get("cosmetics") != null) explicitCosmetics = true;
    String base = url(values, "base", null);
    if (base != null) {
      dev = base;
      stable = base;
      presence = cosmetics = base + "/presence";
    }
    stable = url(values, "stable", stable);
    dev = url(values, "dev", dev);
    if (values.get("presence") != null) {
      // A legacy presence value is replaced by PRESENCE before validation, so it never reaches
      // url.
      cosmetics = presence = isLegacyPresence(values.get("presence")) ? PRESENCE : url(values, "presence", presence);
    }
    cosmetics = url(values, "cosmetics", cosmetics);
  }

  /** The configured presence host when the setting is the default or legacy one, otherwise the setting. */
  public static String presence(String gameSetting) {
    return PRESENCE.equals(migratePresence(gameSetting)) ? active.presence : gameSetting;
  }

  /**
   * A null or empty setting is returned unchanged. When cosmetics shares the presence host the
   * answer follows presence(), otherwise the configured cosmetics host wins over the game setting.
   */
  public static String cosmetics(String gameSetting) {
    if (gameSetting == null || gameSetting.isEmpty()) return gameSetting;
    return active.cosmetics.equals(active.presence) ? presence(gameSetting) : active.cosmetics;
  }

  /**
   * The LinkedHashSet keeps the first position of each URI and drops repeats. The direct origin
   * URL goes first only for explicit cosmetics, otherwise after the discovery routes. The default
   * PRESENCE mirror is appended last when routes exist or cosmetics points elsewhere; if direct
   * already equals it, it is not added twice.
   */
  public static List<URI> assetSources(URI origin, String digest) {
    LinkedHashSet<URI> out = new LinkedHashSet<>();
    URI direct = origin.resolve("v1/assets/" + digest);
    if (active.explicitCosmetics) out.add(direct);
    DepotDiscovery.Routes routes = active.discovery == null ? null : active.discovery.get();
    if (routes != null) out.addAll(routes.blobs("assets", digest));
    out.add(direct);
    if (routes != null || !PRESENCE.equals(active.cosmetics)) {
      out.add(URI.create(PRESENCE + "/v1/assets/" + digest));
    }
    return new ArrayList<>(out);
  }

  public static byte[] catalog(URI origin, HttpTransport http) throws IOException {
    // Passes 1 << 20 (1,048,576) as the second argument; any status other than 200 fails the whole
    // call.
    HttpTransport.Response reply = http.asset(origin.resolve("v1/cosmetics/catalog"), 1 << 20);
    if (reply.status != 200) throw new IOException("Catalog unavailable");
    return reply.body;
  }

  /**
   * The helper URL is tried first only when it differs from pinned. A helper on the DEPOT host is
   * swapped for the digest-addressed blobs path, and pinned always comes last.
   */
  public static List<URI> voiceSources(URI pinned, String digest) {
    LinkedHashSet<URI> out = new LinkedHashSet<>();
    URI selected = voiceHelper(pinned);
    if (DEPOT.equals(selected.getScheme() + "://" + selected.getAuthority())) {
      selected = URI.create(DEPOT + "/blobs/" + digest);
    }
    if (!selected.equals(pinned)) out.add(selected);
    DepotDiscovery.Routes routes = active.discovery == null ? null : active.discovery.get();
    if (routes != null) out.addAll(routes.blobs("releases", digest));
    out.add(selected);
    out.add(pinned);
    return new ArrayList<>(out);
  }

  /**
   * Package paths under /api/packages/ go to the dev base, all others to stable. Only the raw path
   * is kept, so percent escapes survive and any query of pinned is dropped.
   */
  public static URI voiceHelper(URI pinned) {
    String base =
        pinned.getPath().startsWith("/api/packages/")
            ? active.dev
            : active.stable;
    return URI.create(base + pinned.getRawPath());
  }
}
