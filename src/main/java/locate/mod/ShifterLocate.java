/*
 * Keeps the last known block positions of players and villagers that hold titan powers in another
 * mod, read by reflection on daot.TitanPowerData, and lists them through a /shifters command with
 * clickable coordinates. LAST_KNOWN is the shared state: refreshLoaded updates it from loaded
 * entities every 20th server tick, putIfChanged marks it dirty, and the tick handler then writes
 * it to a JSON file. A power holder who disconnects has their position recorded and saved at once.
 * loadIfNeeded must run for a server before its map is read, because it clears the map and reloads
 * it from that server's file.
 */
package locate.mod;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;
import com.mojang.brigadier.CommandDispatcher;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.fabricmc.api.ModInitializer;
import net.fabricmc.fabric.api.command.v2.CommandRegistrationCallback;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.fabricmc.fabric.api.networking.v1.ServerPlayConnectionEvents;
import net.minecraft.class_1297;
import net.minecraft.class_1646;
import net.minecraft.class_2168;
import net.minecraft.class_2170;
import net.minecraft.class_2558;
import net.minecraft.class_2561;
import net.minecraft.class_2568;
import net.minecraft.class_2960;
import net.minecraft.class_3218;
import net.minecraft.class_3222;
import net.minecraft.class_5218;
import net.minecraft.class_5250;
import net.minecraft.server.MinecraftServer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class ShifterLocate implements ModInitializer {
	public static final String MOD_ID = "shifterlocate";
	private static final Logger LOGGER = LoggerFactory.getLogger(MOD_ID);
	private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();
	private static final String DATA_FILE = "shifterlocate_positions.json";
	/**
	 * Insertion-ordered, so the saved JSON keeps the order in which UUIDs were first stored.
	 * Players and villagers share the map, keyed by UUID.
	 */
	private static final Map<UUID, LocationRecord> LAST_KNOWN = new LinkedHashMap<>();

	/**
	 * The server instance whose file LAST_KNOWN was loaded from; tick resets the other flags when
	 * it changes.
	 */
	private static MinecraftServer server;
	private static int tickCounter;
	/**
	 * True once LAST_KNOWN reflects the file for server.
	 */
	private static boolean loaded;
	/**
	 * Set by putIfChanged and cleared only by a successful save.
	 */
	private static boolean dirty;
	private static boolean apiWarningLogged;

	/**
	 * Filled once in onInitialize. Only titanPowerDataGet is null-checked; the others are used
	 * only after getDannyData has returned data.
	 */
	private static Class<?> titanPowerDataClass;
	private static Class<?> titanPowerTypeClass;
	private static Method titanPowerDataGet;
	private static Method getPlayersWithPower;
	private static Method getPowerMap;
	private static Method getAllPoweredVillagers;
	private static Method titanPowerTypeValues;
	private static Method titanPowerTypeDisplayName;

	@Override
	public void onInitialize() {
		// Must run before any callback registered below can fire, since every one of them reaches
		// getDannyData.
		initializeDannyApiReflection();
		CommandRegistrationCallback.EVENT.register((dispatcher, registryAccess, environment) -> registerCommands(dispatcher));
		ServerPlayConnectionEvents.DISCONNECT.register((handler, server) -> {
			class_3222 player = handler.method_32311();
			// Only UUIDs listed as players with a power are checked here, so powered villagers are
			// never saved on this path.
			if (isDannyShifter(server, player.method_5667())) {
				remember(player);
				// Saves right away instead of waiting for the next 20-tick pass, so the position
				// captured at disconnect reaches the file.
				save(server);
			}
		});
		ServerTickEvents.END_SERVER_TICK.register(ShifterLocate::tick);
		LOGGER.info("AoT Shifter Locator initialized. Danny's AoT remains a separate required mod.");
	}

	// Danny's AoT API is looked up by reflection
	private static void initializeDannyApiReflection() {
		try {
			titanPowerDataClass = Class.forName("daot.TitanPowerData");
			titanPowerTypeClass = Class.forName("daot.TitanPowerType");
			titanPowerDataGet = titanPowerDataClass.getMethod("get", class_3218.class);
			getPlayersWithPower = titanPowerDataClass.getMethod("getPlayersWithPower", titanPowerTypeClass);
			getPowerMap = titanPowerDataClass.getMethod("getPowerMap");
			getAllPoweredVillagers = titanPowerDataClass.getMethod("getAllPoweredVillagers");
			titanPowerTypeValues = titanPowerTypeClass.getMethod("values");
			titanPowerTypeDisplayName = titanPowerTypeClass.getMethod("getDisplayName");
		} catch (ReflectiveOperationException e) {
			LOGGER.error("Danny's AoT API could not be initialized. Is Danny's AoT installed and compatible?", e);
			// A partial lookup leaves no handle in use: every caller then sees the data as absent.
			titanPowerDataGet = null;
		}
	}

	private static void registerCommands(CommandDispatcher<class_2168> dispatcher) {
		// Takes no arguments. The value returned by listShifters is the command's result: the
		// number of entries, or 0 when there are none.
		dispatcher.register(class_2170.method_9247("shifters")
				.requires(source -> source.method_9259(2))
				.executes(ctx -> listShifters(ctx.getSource())));
	}

	private static int listShifters(class_2168 source) {
		MinecraftServer current = source.method_9211();
		// Loading comes before refreshing so that fresh positions are merged into the stored map
		// rather than cleared by a later load.
		loadIfNeeded(current);
		refreshLoaded(current);
		List<ShifterEntry> entries = collectEntries(current);
		// Case-insensitive on both keys, so "armored" sorts before "Beast", and holders sharing a
		// power are ordered by name.
		entries.sort(Comparator.comparing(ShifterEntry::power, String.CASE_INSENSITIVE_ORDER)
				.thenComparing(ShifterEntry::name, String.CASE_INSENSITIVE_ORDER));

		if (entries.isEmpty()) {
			source.method_9226(() -> class_2561.method_43470("No Danny's AoT shifters are currently recorded."), false);
			return 0;
		}

		source.method_9226(() -> class_2561.method_43470("Danny's AoT shifters (" + entries.size() + ")"), false);
		for (ShifterEntry entry : entries) {
			// Offline or unloaded holders still get a line. Their location comes from LAST_KNOWN
			// and is null if they were never seen.
			class_5250 line = class_2561.method_43470(entry.name() + " — " + entry.power() + " — " + (entry.loaded() ? "Loaded" : "Offline/Unloaded"));
			if (entry.location() != null) {
				line.method_10852(class_2561.method_43470("  ")).method_10852(locationComponent(entry.location()));
			} else {
				line.method_10852(class_2561.method_43470("  Location: unknown"));
			}
			source.method_9226(() -> line, false);
		}
		return entries.size();
	}

	private static class_5250 locationComponent(LocationRecord location) {
		// With dimension d and x=10, y=64, z=-5, this shows "[10, 64, -5]" and builds "/execute in
		// d run tp @s 10 64 -5", which is attached to the coordinates' style along with a hover
		// text.
		String coords = "[" + location.x() + ", " + location.y() + ", " + location.z() + "]";
		String command = "/execute in " + location.dimension() + " run tp @s " + location.x() + " " + location.y() + " " + location.z();
		return class_2561.method_43470("Location: ")
				.method_10852(class_2561.method_43470(coords).method_27694(style -> style.method_10958(new class_2558(class_2558.class_2559.field_11750, command))
						.method_10949(new class_2568(class_2568.class_5247.field_24342, class_2561.method_43470("Teleport to this shifter")))));
	}

	private static List<ShifterEntry> collectEntries(MinecraftServer current) {
		List<ShifterEntry> entries = new ArrayList<>();
		// Power data is read from the single level that method_30002 returns, while entities are
		// looked up in every level.
		Object data = getDannyData(current.method_30002());
		if (data == null) return entries;

		try {
			// values() is static, so it is invoked with a null receiver.
			for (Object power : (Object[]) titanPowerTypeValues.invoke(null)) {
				String powerName = String.valueOf(titanPowerTypeDisplayName.invoke(power));
				@SuppressWarnings("unchecked")
				Iterable<UUID> ids = (Iterable<UUID>) getPlayersWithPower.invoke(data, power);
				for (UUID uuid : ids) {
					class_3222 player = current.method_3760().method_14602(uuid);
					// An online player gives a fresh location; an offline one falls back to the
					// stored record. The name falls back to the cached name, then to the UUID
					// string.
					LocationRecord location = player != null ? locationOf(player) : LAST_KNOWN.get(uuid);
					String name = player != null ? player.method_7334().getName() : cachedName(uuid);
					// A direct put does not set dirty, so this change reaches the file only with a
					// later save.
					if (player != null) LAST_KNOWN.put(uuid, location.withName(name));
					entries.add(new ShifterEntry(uuid, name, powerName, player != null, location));
				}
			}

			@SuppressWarnings("unchecked")
			Map<UUID, Object> poweredVillagers = (Map<UUID, Object>) getPowerMap.invoke(data);
			for (Map.Entry<UUID, Object> entry : poweredVillagers.entrySet()) {
				UUID uuid = entry.getKey();
				class_1297 entity = findEntity(current, uuid);
				LocationRecord location = entity != null ? locationOf(entity) : LAST_KNOWN.get(uuid);
				// Examples: a loaded villager uses its custom name, or else its default name. An
				// unseen UUID starting 123e4567 becomes "Powered Villager 123e4567".
				String name = entity instanceof class_1646 villager ? villagerDisplayName(villager)
						: location != null && location.name() != null ? location.name()
						: "Powered Villager " + shortUuid(uuid);
				String powerName = titanPowerTypeDisplayName.invoke(entry.getValue()) + " (Powered Villager)";
				if (entity != null) LAST_KNOWN.put(uuid, location.withName(name));
				entries.add(new ShifterEntry(uuid, name, powerName, entity != null, location));
			}
		} catch (ReflectiveOperationException | ClassCastException e) {
			// A failure stops both loops, but the entries gathered so far are still deduplicated
			// and returned.
			logApiWarning(e);
		}
		// Players and villagers can appear under several power types, so entries sharing a UUID
		// and power collapse into one, and the last one added wins while keeping the first one's
		// position in the list.
		return dedupe(entries);
	}

	private static List<ShifterEntry> dedupe(List<ShifterEntry> entries) {
		Map<String, ShifterEntry> unique = new LinkedHashMap<>();
		for (ShifterEntry entry : entries) {
			// The key joins UUID and power display name, so one UUID holding two different powers
			// keeps two entries.
			unique.put(entry.uuid() + "|" + entry.power(), entry);
		}
		return new ArrayList<>(unique.values());
	}

	private static boolean isDannyShifter(MinecraftServer current, UUID uuid) {
		Object data = getDannyData(current.method_30002());
		if (data == null) return false;
		try {
			for (Object power : (Object[]) titanPowerTypeValues.invoke(null)) {
				@SuppressWarnings("unchecked")
				Iterable<UUID> ids = (Iterable<UUID>) getPlayersWithPower.invoke(data, power);
				// Returns on the first match; a UUID found under no power type falls through to
				// false.
				for (UUID id : ids) if (uuid.equals(id)) return true;
			}
			return false;
		} catch (ReflectiveOperationException | ClassCastException e) {
			logApiWarning(e);
			return false;
		}
	}

	private static void tick(MinecraftServer current) {
		// Resets the state for the new instance and reloads from its file, so records from the
		// previous server are not written into the new one's file.
		if (server != current) {
			server = current;
			loaded = false;
			tickCounter = 0;
			dirty = false;
			loadIfNeeded(current);
		}
		// Refresh and save happen on every 20th call only.
		if (++tickCounter < 20) return;
		tickCounter = 0;
		refreshLoaded(current);
		if (dirty) save(current);
	}

	private static void refreshLoaded(MinecraftServer current) {
		Object data = getDannyData(current.method_30002());
		if (data == null) return;
		try {
			for (Object power : (Object[]) titanPowerTypeValues.invoke(null)) {
				@SuppressWarnings("unchecked")
				Iterable<UUID> ids = (Iterable<UUID>) getPlayersWithPower.invoke(data, power);
				for (UUID uuid : ids) {
					class_3222 player = current.method_3760().method_14602(uuid);
					if (player != null) {
						// Only online players are refreshed; offline ones keep their stored record
						// untouched.
						putIfChanged(uuid, locationOf(player).withName(player.method_7334().getName()));
					}
				}
			}
			@SuppressWarnings("unchecked")
			Iterable<UUID> villagers = (Iterable<UUID>) getAllPoweredVillagers.invoke(data);
			for (UUID uuid : villagers) {
				class_1297 entity = findEntity(current, uuid);
				if (entity != null) {
					String name = entity instanceof class_1646 villager ? villagerDisplayName(villager) : "Powered Villager " + shortUuid(uuid);
					putIfChanged(uuid, locationOf(entity).withName(name));
				}
			}
		} catch (ReflectiveOperationException | ClassCastException e) {
			logApiWarning(e);
		}
	}

	private static Object getDannyData(class_3218 level) {
		if (titanPowerDataGet == null) return null;
		// get is static. InvocationTargetException wraps anything thrown inside that method, and
		// it is logged once like the other API failures.
		try { return titanPowerDataGet.invoke(null, level); }
		catch (IllegalAccessException | InvocationTargetException e) { logApiWarning(e); return null; }
	}

	private static void putIfChanged(UUID uuid, LocationRecord record) {
		// A missing key yields null, which never equals a record, so a first sighting is always
		// stored. Record equality covers all five components, so a name change alone also marks
		// the map dirty.
		if (!record.equals(LAST_KNOWN.get(uuid))) {
			LAST_KNOWN.put(uuid, record);
			dirty = true;
		}
	}

	private static class_1297 findEntity(MinecraftServer current, UUID uuid) {
		// Returns the first match in the order the server lists its levels.
		for (class_3218 level : current.method_3738()) {
			class_1297 entity = level.method_14190(uuid);
			if (entity != null) return entity;
		}
		return null;
	}

	private static String cachedName(UUID uuid) {
		LocationRecord record = LAST_KNOWN.get(uuid);
		return record != null && record.name() != null ? record.name() : uuid.toString();
	}

	private static String shortUuid(UUID uuid) {
		// The first eight characters of the canonical UUID string, which is its first hex group.
		return uuid.toString().substring(0, 8);
	}

	private static String villagerDisplayName(class_1646 villager) {
		class_2561 custom = villager.method_5797();
		return custom != null ? custom.getString() : villager.method_5477().getString();
	}

	private static LocationRecord locationOf(class_1297 entity) {
		class_2960 dimension = entity.method_37908().method_27983().method_29177();
		// floor rather than a plain cast, so x = -0.5 gives -1, not 0. The name is left null;
		// callers add it with withName.
		return new LocationRecord(null, dimension.toString(), (int) Math.floor(entity.method_23317()), (int) Math.floor(entity.method_23318()), (int) Math.floor(entity.method_23321()));
	}

	private static void remember(class_3222 player) {
		putIfChanged(player.method_5667(), locationOf(player).withName(player.method_7334().getName()));
	}

	private static Path dataFile(MinecraftServer current) {
		return current.method_27050(class_5218.field_24188).resolve(DATA_FILE);
	}

	private static void loadIfNeeded(MinecraftServer current) {
		// Skips the reload only when the map is already loaded for this same instance.
		if (loaded && server == current) return;
		server = current;
		loaded = true;
		// The map is cleared before the existence check, so a missing file leaves it empty.
		LAST_KNOWN.clear();
		Path file = dataFile(current);
		if (!Files.exists(file)) return;
		try {
			String json = Files.readString(file, StandardCharsets.UTF_8);
			JsonObject root = GSON.fromJson(json, JsonObject.class);
			if (root == null || !root.has("positions")) return;
			root.getAsJsonObject("positions").entrySet().forEach(e -> {
				try {
					JsonObject o = e.getValue().getAsJsonObject();
					String name = o.has("name") ? o.get("name").getAsString() : null;
					// A bad UUID key, a non-object value, or a missing dimension, x, y or z throws
					// here. The catch skips only that entry.
					LAST_KNOWN.put(UUID.fromString(e.getKey()), new LocationRecord(name, o.get("dimension").getAsString(), o.get("x").getAsInt(), o.get("y").getAsInt(), o.get("z").getAsInt()));
				} catch (RuntimeException ignored) {}
			});
		} catch (IOException | RuntimeException e) {
			// Malformed JSON, or a "positions" value that is not an object, ends the load; entries
			// already added stay.
			LOGGER.warn("Could not load saved shifter locations", e);
		}
	}

	private static void save(MinecraftServer current) {
		JsonObject positions = new JsonObject();
		// The whole map is rewritten each time. The "name" key is left out when the name is null,
		// which the loader accepts.
		LAST_KNOWN.forEach((uuid, loc) -> {
			JsonObject o = new JsonObject();
			if (loc.name() != null) o.addProperty("name", loc.name());
			o.addProperty("dimension", loc.dimension());
			o.addProperty("x", loc.x());
			o.addProperty("y", loc.y());
			o.addProperty("z", loc.z());
			positions.add(uuid.toString(), o);
		});
		JsonObject root = new JsonObject();
		root.add("positions", positions);
		try {
			Files.writeString(dataFile(current), GSON.toJson(root), StandardCharsets.UTF_8);
			// After a failed write dirty stays set, so the next 20-tick pass tries again.
			dirty = false;
		} catch (IOException e) {
			LOGGER.warn("Could not save shifter locations", e);
		}
	}

	private static void logApiWarning(Throwable e) {
		// The flag is static and never reset, so only the first API failure is logged for the life
		// of the process.
		if (!apiWarningLogged) {
			apiWarningLogged = true;
			LOGGER.error("Unable to read Danny's AoT TitanPowerData API", e);
		}
	}

	private record LocationRecord(String name, String dimension, int x, int y, int z) {
		/**
		 * Records are immutable, so a copy carries the new name.
		 */
		private LocationRecord withName(String newName) {
			return new LocationRecord(newName, dimension, x, y, z);
		}
	}

	/**
	 * loaded is true when the player was online, or the villager was found in a level, at
	 * collection time.
	 */
	private record ShifterEntry(UUID uuid, String name, String power, boolean loaded, LocationRecord location) {}
}
