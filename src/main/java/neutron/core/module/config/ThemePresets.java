/*
 * Keeps named appearance presets for MenuStyle, two built-in and the rest stored as one JSON file
 * each in a presets directory. A selection loads a file onto the style's settings over its
 * declared base. Create, save, rename and delete run under a shared file lock. Save, rename and
 * delete first check that the file still matches the bytes last loaded or written, kept in
 * original, so a copy edited elsewhere is never overwritten. restore and remember move the current
 * choice into and out of the gui config map, and turn older style and module settings into a
 * preset once.
 */
package neutron.core.module.config;

import java.io.IOException;
import java.io.InputStream;
import java.math.BigDecimal;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.nio.charset.StandardCharsets;
import java.nio.file.DirectoryStream;
import java.nio.file.FileAlreadyExistsException;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import neutron.core.module.settings.BoolSetting;
import neutron.core.module.settings.ColorSetting;
import neutron.core.module.settings.ModeSetting;
import neutron.core.module.settings.NumberSetting;
import neutron.core.module.settings.Setting;
import neutron.core.module.settings.StringSetting;
import neutron.core.ui.theme.MenuStyle;
import neutron.core.ui.theme.Theme;

/** Built-in and user-saved presets of the Menu Style settings, stored as JSON files. */
public final class ThemePresets {
	public final StringSetting name = new StringSetting("Preset name", "", 48);
	public final MenuStyle style;
	private final Path directory;
	/**
	 * Name of the active preset, or the requested one while a load fails; it drives editable,
	 * reload and the cycling order in action.
	 */
	private String selected = "Modern";
	/**
	 * Exact bytes of the selected file as last read or written; null after a built-in selection or
	 * a failed read, which makes save, rename and delete refuse.
	 */
	private byte[] original;
	private String message = "";
	private Runnable applyEffects = () -> {
	};
	/**
	 * True only while select runs, so the change listeners registered in effects stay quiet until
	 * the single run in select's finally block.
	 */
	private boolean selecting;
	// Failed migration must not rewrite settings from the last valid selectable theme.
	private boolean migrationPending;

	/** Runs the listener now, after every selection, and on font or blur edits made outside a selection. */
	public void effects(final Runnable listener) {
		// Each edit lambda reads this field on every run, so a later call to effects replaces the
		// listener the older registrations call.
		applyEffects = listener;
		final Runnable edit = () -> {
			if (!selecting) applyEffects.run();
		};
		style.family.onChange(edit);
		style.blurEnabled.onChange(edit);
		for (final Setting<?> setting : style.blurSettings) setting.onChange(edit);
		applyEffects.run();
	}

	public ThemePresets(final Path preferences, final MenuStyle style) {
		directory = ConfigPaths.presets(preferences);
		this.style = style;
	}

	public static boolean builtIn(final String name) {
		return "Classic".equalsIgnoreCase(name) ||
				"Modern".equalsIgnoreCase(name);
	}

	/**
	 * Rejects surrounding spaces and reserved device names in any case, so " Dark" and "con" both
	 * fail while "Dark 2" passes.
	 */
	private static boolean valid(final String name) {
		return name != null && name.matches("[A-Za-z0-9 _-]{1,48}") &&
				name.equals(name.trim()) && !name.matches("(?i:CON|PRN|AUX|NUL|COM[1-9]|LPT[1-9])");
	}

	public String selected() {
		return selected;
	}

	public String message() {
		return message;
	}

	public boolean editable() {
		return !builtIn(selected);
	}

	/**
	 * Every path used for reading, writing or moving goes through here, so an invalid or built-in
	 * name becomes an IOException before any file is touched.
	 */
	private Path custom(final String name) throws IOException {
		if (!valid(name)) throw new IOException("Use 1–48 letters, digits, spaces, underscores or hyphens.");
		if (builtIn(name)) throw new IOException("Choose a name other than Classic or Modern.");
		return directory.resolve(name + ".json");
	}

	public List<String> names() throws IOException {
		final List<String> names = new ArrayList<>();
		if (Files.isDirectory(directory)) try (DirectoryStream<Path> stream = Files.newDirectoryStream(directory, "*.json")) {
			for (final Path path : stream) {
				final String file = path.getFileName().toString();
				// Drops the five characters of ".json" to recover the preset name.
				final String name = file.substring(0, file.length() - 5);
				if (valid(name) && !builtIn(name) && Files.isRegularFile(path, LinkOption.NOFOLLOW_LINKS)) names.add(name);
			}
		}
		Collections.sort(names, String.CASE_INSENSITIVE_ORDER);
		// Both inserts go to index 0, so the list always starts Modern, Classic, followed by the
		// sorted custom names.
		names.add(0, "Classic");
		names.add(0, "Modern");
		return names;
	}

	private static Map<?, ?> map(final Object value) {
		return value instanceof Map ? (Map<?, ?>) value : Collections.emptyMap();
	}

	public void restore(final Map<String, Object> gui, final Map<?, ?> modules) throws IOException {
		// A stored themePreset means migration has already happened, and the saved base becomes
		// the fallback if that file cannot be loaded.
		if (gui.get("themePreset") instanceof String) {
			select((String) gui.get("themePreset"), gui.get("themeBase"));
			return;
		}
		// Migrate the legacy style/module settings, then immediately save them as a preset.
		final Map<?, ?> legacy = map(gui.get("style"));
		final Map<?, ?> module = map(modules.get("Menu Style"));
		style.restorePreset(legacy.get("preset"), legacy.get("base"));
		for (final Setting<?> setting : style.settings) setting.fromJson(legacy.get(setting.getName()));
		final Object oldAccent = map(map(modules.get("HUD")).get("settings")).get("Accent");
		if (oldAccent != null) {
			style.accent.fromJson(oldAccent);
			// Snaps the migrated accent to the accent Theme gives for its rounded hue.
			style.accent.set(Theme.accentAt(Math.round(style.accent.hue())));
		}
		if (Boolean.TRUE.equals(map(modules.get("Font")).get("enabled"))) style.family.fromJson(map(map(modules.get("Font")).get("settings")).get("Font Family"));
		final Map<?, ?> blur = map(modules.get("Menu Blur"));
		style.blurEnabled.fromJson(blur.get("enabled"));
		for (final Setting<?> setting : style.blurSettings) setting.fromJson(map(blur.get("settings")).get(setting.getName()));
		final boolean styled = legacy.containsKey("preset") || style.settings.stream().anyMatch(s -> legacy.containsKey(s.getName()));
		// A preset is written only when some legacy data or a non-default accent or font exists;
		// otherwise the current selection is just remembered.
		if (!module.isEmpty() || styled || !blur.isEmpty() || style.accent.get().intValue() != style.accent.defaultValue().intValue() ||
				!style.family.get().equals(style.family.defaultValue())) {
			final boolean enabled = Boolean.TRUE.equals(module.get("enabled"));
			final Map<?, ?> options = map(module.get("settings"));
			for (final BoolSetting surface : style.surfaces) surface.set(enabled && !Boolean.FALSE.equals(options.get(surface.getName())));
			style.buttonWeight.set("Semibold");
			style.centered.set(false);
			style.splash.set(false);
			final Map<String, Object> snapshot = snapshot();
			final byte[] expected = encode(snapshot);
			try {
				locked(() -> {
					String candidate = "Migrated";
					// Tries "Migrated", "Migrated 2", "Migrated 3" and so on, stopping at a file
					// whose bytes equal this snapshot or at the first free name.
					for (int suffix = 2; Files.exists(custom(candidate), LinkOption.NOFOLLOW_LINKS); suffix++) {
						try {
							if (Arrays.equals(read(custom(candidate)), expected)) break;
						} catch (final IOException unreadable) {
							ConfigDiagnostics.failure("inspect existing migrated theme", custom(candidate), unreadable);
						}
						candidate = "Migrated " + suffix;
					}
					// A matching file found above is reused rather than written again.
					if (!Files.exists(custom(candidate))) publish(candidate, snapshot);
					selected = candidate;
					original = expected;
				});
			} catch (final IOException failure) {
				selected = "Migrated";
				// Keeps remember and reload from recording or replacing the unsaved migrated look
				// until a later selection clears the flag.
				migrationPending = true;
				message = "Could not save Migrated. Your previous appearance is active.";
				ConfigDiagnostics.failure("migrate theme", directory, failure);
			}
		}
		if ("Custom".equals(legacy.get("preset"))) style.markCustom();
		remember(gui);
	}

	public void remember(final Map<String, Object> gui) {
		// During a pending migration the gui map keeps its earlier entries.
		if (migrationPending) return;
		gui.put("themePreset", selected);
		gui.put("themeBase", style.base());
	}

	/**
	 * Returns true only when the selected file's bytes differ from original, or when the file has
	 * become unreadable after a successful load, and then reselects it.
	 */
	public boolean reload() {
		if (!editable() || migrationPending) return false;
		try {
			if (Arrays.equals(original, read(custom(selected)))) return false;
		} catch (final IOException missing) {
			if (original == null) return false;
		}
		select(selected);
		return true;
	}

	public void select(final String choice) {
		// Reselecting the current preset falls back to its present base if loading fails; any
		// other choice falls back to Modern.
		select(choice, choice.equals(selected) ? style.base() : "Modern");
	}

	private void select(final String choice, final Object fallback) {
		selecting = true;
		migrationPending = false;
		try {
			load(choice, fallback);
		} finally {
			selecting = false;
			applyEffects.run();
		}
	}

	private void load(final String choice, final Object fallback) {
		// Anything but the exact string "Classic" counts as Modern.
		String base = "Classic".equals(fallback) ? "Classic" : "Modern";
		original = null;
		message = "";
		if ("Classic".equals(choice) || "Modern".equals(choice)) {
			selected = choice;
			style.restorePreset(choice, null);
			return;
		}
		// Set before reading so a failure message names the requested preset when the name is
		// valid.
		selected = valid(choice) && !builtIn(choice) ? choice : base;
		try {
			original = read(custom(choice));
			// The strict UTF-8 decoder reports malformed bytes as a CharacterCodingException, an
			// IOException, which lands in the catch below.
			final Map<?, ?> root = map(Json.parse(StandardCharsets.UTF_8.newDecoder().decode(ByteBuffer.wrap(original)).toString(), true));
			final Object declared = root.get("base");
			if (!"Classic".equals(declared) && !"Modern".equals(declared)) throw new IOException("Invalid base");
			base = (String) declared;
			if (!(root.get("schemaVersion") instanceof BigDecimal) ||
					BigDecimal.ONE.compareTo((BigDecimal) root.get("schemaVersion")) != 0 ||
					!(root.get("settings") instanceof Map<?, ?>)) throw new IOException("Unsupported preset format");
			// Resets to the base first, so settings missing from the file keep the base's values.
			style.restorePreset(base, null);
			warnUnknown(root, Arrays.asList("base", "schemaVersion", "settings"));
			final Map<?, ?> values = map(root.get("settings"));
			final List<String> keys = new ArrayList<>();
			for (final Setting<?> setting : style.settings) {
				final String key = setting.getName();
				keys.add(key);
				// A single invalid value aborts the whole load, and the catch resets everything to
				// the base, undoing settings already applied.
				if (values.containsKey(key)) apply(setting, values.get(key));
			}
			warnUnknown(values, keys);
		} catch (final IOException | Json.ParseException | RuntimeException error) {
			// base holds the file's declared base if that was read, otherwise the fallback.
			original = null;
			style.restorePreset(base, null);
			message = "Could not load " + selected + ". Using " + base + ".";
			ConfigDiagnostics.failure("load theme preset", directory, error);
		}
	}

	private static void warnUnknown(final Map<?, ?> values, final List<String> known) {
		for (final Object key : values.keySet()) if (!known.contains(key)) ConfigDiagnostics.log("Ignoring unknown theme key " + key);
	}

	/**
	 * Clamps numbers into range, so 150 against a maximum of 100 stores 100; booleans, #RRGGBB
	 * colours and mode choices must match exactly, the font family accepts up to 100 non-control
	 * characters, and any other combination throws.
	 */
	private static void apply(final Setting<?> setting, Object value) throws IOException {
		boolean ok = false;
		if (setting instanceof NumberSetting && value instanceof BigDecimal) {
			final NumberSetting number = (NumberSetting) setting;
			value = ((BigDecimal) value).min(BigDecimal.valueOf(number.getMax())).max(BigDecimal.valueOf(number.getMin()));
			ok = true;
		} else if (setting instanceof BoolSetting) ok = value instanceof Boolean;
		else if (setting instanceof ColorSetting) ok = value instanceof String && ((String) value).matches("#[a-fA-F0-9]{6}");
		else if (setting instanceof ModeSetting && value instanceof String)
			ok = "Menu font family".equals(setting.getName()) ? ((String) value).matches("[^\\p{Cntrl}]{1,100}") :
					((ModeSetting) setting).choices().contains(value);
		if (!ok) throw new IOException("Invalid " + setting.getName());
		setting.fromJson(value);
	}

	private Map<String, Object> snapshot() {
		final Map<String, Object> root = new LinkedHashMap<>();
		final Map<String, Object> values = new LinkedHashMap<>();
		root.put("schemaVersion", 1);
		root.put("base", style.base());
		root.put("settings", values);
		for (final Setting<?> setting : style.settings)
			values.put(setting.getName(), setting instanceof ColorSetting ? String.format(Locale.ROOT, "#%06X", ((ColorSetting) setting).get().intValue() & 0xFFFFFF) : setting.toJson());
		return root;
	}

	private static byte[] read(final Path path) throws IOException {
		if (!Files.isRegularFile(path, LinkOption.NOFOLLOW_LINKS) || Files.size(path) > 64 * 1024)
			throw new IOException("Missing or oversized theme " + path.getFileName());
		try (InputStream input = Files.newInputStream(path, LinkOption.NOFOLLOW_LINKS)) {
			// One byte beyond the limit: filling the buffer completely proves the file exceeds 64
			// KiB.
			final byte[] data = new byte[64 * 1024 + 1];
			int n = 0;
			for (int count; n < data.length && (count = input.read(data, n, data.length - n)) != -1; n += count);
			if (n == data.length) throw new IOException("Theme exceeds 64 KiB");
			return Arrays.copyOf(data, n);
		}
	}

	private static byte[] encode(final Map<String, Object> value) {
		return Json.toJson(value).getBytes(StandardCharsets.UTF_8);
	}

	private interface Operation {
		void run() throws IOException;
	}

	/**
	 * All directory changes run while holding a FileLock on the guard file "themes", so these
	 * checks and writes do not interleave with another holder of that lock.
	 */
	private void locked(final Operation operation) throws IOException {
		DocumentFiles.ensureDirectory(directory);
		final Path guard = directory.resolve("themes");
		try (FileChannel channel = ConfigDocument.lockChannel(guard);
		     FileLock lock = DocumentFiles.acquireLock(channel, guard)) {
			operation.run();
		}
	}

	private void publish(final String name, final Map<String, Object> contents) throws IOException {
		DocumentWriter.publishNow(custom(name), contents);
	}

	private void available(final String name) throws IOException {
		final Path path = custom(name);
		// The comparison ignores case, so "dark" is refused when "Dark" exists; the existence
		// check also catches files that names() leaves out, such as links.
		for (final String existing : names()) if (existing.equalsIgnoreCase(name)) throw new FileAlreadyExistsException(name);
		if (Files.exists(path, LinkOption.NOFOLLOW_LINKS)) throw new FileAlreadyExistsException(name);
	}

	public void create(final String name) throws IOException {
		locked(() -> {
			available(name);
			final Map<String, Object> contents = snapshot();
			publish(name, contents);
			// Records the encoded snapshot as the bytes save and rename will compare against.
			original = encode(contents);
			migrationPending = false;
			selected = name;
		});
	}

	private Path unchanged() throws IOException {
		final Path path = custom(selected);
		// A null original never equals the file, so presets that failed to load cannot be changed
		// until they load again.
		if (!Arrays.equals(original, read(path)))
			throw new IOException("Theme changed on disk. Reload it first.");
		return path;
	}

	public void save() throws IOException {
		locked(() -> {
			unchanged();
			final Map<String, Object> contents = snapshot();
			publish(selected, contents);
			original = encode(contents);
		});
	}

	public void rename(final String name) throws IOException {
		locked(() -> {
			final Path source = unchanged();
			available(name);
			// The file bytes stay the same, so original still matches after the move.
			Files.move(source, custom(name), StandardCopyOption.ATOMIC_MOVE);
			DocumentFiles.forceDirectory(source);
			selected = name;
		});
	}

	public void delete() throws IOException {
		locked(() -> {
			final Path source = unchanged();
			Files.delete(source);
			DocumentFiles.forceDirectory(source);
			// Falls back to the built-in base the deleted preset was last loaded or edited on.
			select(style.base());
		});
	}

	public void action(final String action) {
		try {
			message = "";
			if ("Create from…".equals(action)) create(name.get());
			else if ("Rename".equals(action)) rename(name.get());
			else if ("Save".equals(action)) save();
			else if ("Delete".equals(action)) delete();
			else {
				final List<String> choices = names();
				// Cycles to the next name and wraps around; if selected is not listed, indexOf
				// gives -1 and the cycle starts again at Modern.
				select(choices.get((choices.indexOf(selected) + 1) % choices.size()));
			}
		} catch (final IOException error) {
			message = error instanceof FileAlreadyExistsException ? "Name already in use." : error.getMessage();
		}
	}
}
