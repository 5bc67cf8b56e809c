/*
 * Tests the mod on a simulated dedicated server. startLoader runs the main entrypoints once,
 * before any server exists, because a server registers commands only in its constructor and the
 * events holding the mod's listeners are static. Each test then builds a new server on its own
 * temporary world folder and grants powers through the overworld's TitanPowerData. It checks
 * either the /shifters feedback, which shifters clears and lines reads back, or the positions file
 * written on ticks and disconnects.
 */
package locate.mod;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import daot.TitanPowerData;
import daot.TitanPowerType;

import host.ServerConsole;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import locate.mod.client.ShifterLocateClient;
import locate.mod.client.mixin.ExampleClientMixin;
import locate.mod.mixin.ExampleMixin;
import net.minecraft.class_2168;
import net.minecraft.class_2558;
import net.minecraft.class_2561;
import net.minecraft.class_5250;
import net.minecraft.server.MinecraftServer;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

final class ShifterLocateTest {
	private static final String OVERWORLD = "minecraft:overworld";
	private static final String NETHER = "minecraft:the_nether";

	/**
	 * A new empty folder for each test, so a missing positions file means that test's server wrote
	 * nothing.
	 */
	@TempDir
	Path world;
	private final List<class_2561> feedback = new ArrayList<>();

	@BeforeAll
	static void startLoader() throws Exception {
		ServerConsole.loadMods();
	}

	@Test
	void loaderFindsEntrypointsAndMixins() throws Exception {
		JsonObject mod = resource("fabric.mod.json");
		JsonObject entrypoints = mod.getAsJsonObject("entrypoints");
		assertEquals(ShifterLocate.class, Class.forName(entrypoints.getAsJsonArray("main").get(0).getAsString()));
		assertEquals(ShifterLocateClient.class, Class.forName(entrypoints.getAsJsonArray("client").get(0).getAsString()));
		assertEquals("[\"shifterlocate.mixins.json\",\"shifterlocate.client.mixins.json\"]", mod.get("mixins").toString());
		assertEquals(ExampleMixin.class, mixin(resource("shifterlocate.mixins.json"), "mixins"));
		assertEquals(ExampleClientMixin.class, mixin(resource("shifterlocate.client.mixins.json"), "client"));
	}

	/**
	 * Joins the config's package with the first class name listed under side, such as "mixins" or
	 * "client".
	 */
	private static Class<?> mixin(JsonObject config, String side) throws ClassNotFoundException {
		return Class.forName(config.get("package").getAsString() + "." + config.getAsJsonArray(side).get(0).getAsString());
	}

	@Test
	void shiftersListsSortedWithTeleportForOperatorsOnly() throws Exception {
		MinecraftServer server = new MinecraftServer(world);
		assertEquals(0, shifters(server));
		assertEquals(List.of("No Danny's AoT shifters are currently recorded."), lines());

		grant(server, server.join("Grisha", 1, 2, 3, OVERWORLD).method_5667(), TitanPowerType.ATTACK, false);
		// Coordinates are shown floored, not truncated: 10.5, 64, -3.2 becomes [10, 64, -4].
		grant(server, server.join("eren", 10.5, 64, -3.2, OVERWORLD).method_5667(), TitanPowerType.ATTACK, false);
		// Ymir never joins, so there is no entity and no saved place; the expected line shows the
		// UUID in place of a name and an unknown location.
		grant(server, MinecraftServer.offlineUuid("Ymir"), TitanPowerType.FOUNDING, false);
		grant(server, server.villager("Armin", 0, 0, 0, OVERWORLD).method_5667(), TitanPowerType.COLOSSAL, true);
		// A second villager of the same name and power is listed too.
		server.villagers.remove("Armin");
		grant(server, server.villager("Armin", -7.5, 70, 12, NETHER).method_5667(), TitanPowerType.COLOSSAL, true);

		assertEquals(5, shifters(server));
		// Expected order: loaded players by name regardless of case (eren before Grisha), then the
		// powered villagers, then the entry with no known place; -7.5 floors to -8.
		assertEquals(List.of("Danny's AoT shifters (5)",
				"eren — Attack Titan — Loaded  Location: [10, 64, -4]",
				"Grisha — Attack Titan — Loaded  Location: [1, 2, 3]",
				"Armin — Colossal Titan (Powered Villager) — Loaded  Location: [0, 0, 0]",
				"Armin — Colossal Titan (Powered Villager) — Loaded  Location: [-8, 70, 12]",
				MinecraftServer.offlineUuid("Ymir") + " — Founding Titan — Offline/Unloaded  Location: unknown"), lines());
		// Index 4 is the second Armin line, since index 0 is the header; clickStyle finds the
		// style with a click event in the line or its parts.
		var teleport = ((class_5250) feedback.get(4)).clickStyle();
		assertEquals(new class_2558(class_2558.class_2559.field_11750, "/execute in minecraft:the_nether run tp @s -8 70 12"), teleport.click());
		assertEquals("Teleport to this shifter", ((class_2561) teleport.hover().value()).getString());

		// A level-0 source fails the command's permission requirement, which the dispatcher
		// reports as an unknown command; execute strips a leading slash only if present.
		assertThrows(CommandSyntaxException.class, () -> server.execute("shifters", new class_2168(server, 0, feedback::add)));
	}

	@Test
	void loadedShiftersAreSavedEvery20TicksWhenMoved() throws Exception {
		MinecraftServer server = new MinecraftServer(world);
		UUID reiner = server.join("Reiner", -0.5, 64, 0.5, OVERWORLD).method_5667();
		UUID annie = server.villager("Annie", 3.9, 65, -7.1, NETHER).method_5667();
		grant(server, reiner, TitanPowerType.ARMORED, false);
		grant(server, annie, TitanPowerType.FEMALE, true);

		server.tick(19);
		assertFalse(Files.exists(positionsFile()));
		server.tick(1);
		JsonObject positions = positions();
		// Gson's parseString is lenient, so unquoted names and single quotes parse; -0.5 and 0.5
		// floor to -1 and 0, and 3.9 and -7.1 to 3 and -8.
		assertEquals(JsonParser.parseString("{name: 'Reiner', dimension: 'minecraft:overworld', x: -1, y: 64, z: 0}"), positions.get(reiner.toString()));
		assertEquals(JsonParser.parseString("{name: 'Annie', dimension: 'minecraft:the_nether', x: 3, y: 65, z: -8}"), positions.get(annie.toString()));

		// Nobody moves between tick 20 and tick 40, so the next save is skipped and the deleted
		// file stays absent.
		Files.delete(positionsFile());
		server.tick(20);
		assertFalse(Files.exists(positionsFile()));
	}

	@Test
	void aShifterIsSavedAsSoonAsItLeaves() throws Exception {
		MinecraftServer server = new MinecraftServer(world);
		server.tick(1);
		UUID bertholdt = server.join("Bertholdt", 5, 70, 5, OVERWORLD).method_5667();
		grant(server, bertholdt, TitanPowerType.COLOSSAL, false);
		server.join("Sasha", 0, 64, 0, OVERWORLD);

		server.leave("Sasha");
		assertFalse(Files.exists(positionsFile()));
		server.leave("Bertholdt");
		// Only one tick has passed, so this file comes from Bertholdt's disconnect, not the
		// 20-tick save; Sasha holds no power and is not saved.
		assertEquals(Set.of(bertholdt.toString()), positions().keySet());
	}

	@Test
	void aRestartedServerListsSavedPlacesAndSkipsMalformedEntries() throws Exception {
		UUID eren = MinecraftServer.offlineUuid("Eren");
		UUID ymir = MinecraftServer.offlineUuid("Ymir");
		Files.writeString(positionsFile(), "{positions: {'" + ymir + "': {name: 'Ymir', dimension: 'minecraft:overworld', y: 1, z: 1},"
				+ "'" + eren + "': {name: 'Eren', dimension: 'minecraft:the_end', x: 1, y: 2, z: -3}}}");
		MinecraftServer server = new MinecraftServer(world);
		grant(server, eren, TitanPowerType.ATTACK, false);
		grant(server, ymir, TitanPowerType.FOUNDING, false);

		assertEquals(2, shifters(server));
		// Eren's saved name and place are used though he never joins; Ymir's entry, lacking x, is
		// skipped whole, so his line falls back to the UUID.
		assertEquals(List.of("Danny's AoT shifters (2)",
				"Eren — Attack Titan — Offline/Unloaded  Location: [1, 2, -3]",
				ymir + " — Founding Titan — Offline/Unloaded  Location: unknown"), lines());
	}

	private int shifters(MinecraftServer server) throws CommandSyntaxException {
		feedback.clear();
		return server.execute("/shifters", new class_2168(server, 4, feedback::add));
	}

	private List<String> lines() {
		return feedback.stream().map(class_2561::getString).toList();
	}

	private static void grant(MinecraftServer server, UUID id, TitanPowerType power, boolean villager) {
		// Powers always go to the overworld's record, which is kept per world object, so each new
		// server starts with none.
		TitanPowerData.get(server.method_30002()).grant(id, power, villager);
	}

	private Path positionsFile() {
		return world.resolve("shifterlocate_positions.json");
	}

	private JsonObject positions() throws Exception {
		return JsonParser.parseString(Files.readString(positionsFile())).getAsJsonObject().getAsJsonObject("positions");
	}

	private static JsonObject resource(String name) throws Exception {
		return JsonParser.parseString(Files.readString(Path.of(ShifterLocateTest.class.getResource("/" + name).toURI()))).getAsJsonObject();
	}
}
