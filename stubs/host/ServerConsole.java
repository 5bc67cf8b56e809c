package host;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import daot.TitanPowerData;
import daot.TitanPowerType;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;

import net.fabricmc.api.ModInitializer;
import net.minecraft.class_1646;
import net.minecraft.class_2168;
import net.minecraft.class_2561;
import net.minecraft.class_2583;
import net.minecraft.class_5250;
import net.minecraft.server.MinecraftServer;

/** Stand-in for the Fabric loader's start and a server console: reads the lines that the README lists. */
public final class ServerConsole {
	private static boolean modsLoaded;

	public static void main(String[] args) throws Exception {
		loadMods();
		MinecraftServer server = new MinecraftServer(Path.of(args.length > 0 ? args[0] : "world"));
		class_2168 console = new class_2168(server, 4, ServerConsole::print);
		BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
		for (String line; (line = in.readLine()) != null; ) {
			String[] a = line.trim().split("\\s+");
			if (a[0].equals("stop")) break;
			try {
				switch (a[0]) {
					case "" -> { }
					case "join" -> server.join(a[1], number(a[2]), number(a[3]), number(a[4]), a.length > 5 ? a[5] : "minecraft:overworld");
					case "leave" -> server.leave(a[1]);
					case "villager" -> server.villager(a[1], number(a[2]), number(a[3]), number(a[4]), a.length > 5 ? a[5] : "minecraft:overworld");
					case "unload" -> server.villagers.get(a[1]).unload();
					case "power" -> {
						class_1646 villager = server.villagers.get(a[1]);
						TitanPowerData.get(server.method_30002()).grant(villager != null ? villager.method_5667() : MinecraftServer.offlineUuid(a[1]), TitanPowerType.valueOf(a[2]), villager != null);
					}
					case "tick" -> server.tick(a.length > 1 ? Integer.parseInt(a[1]) : 1);
					default -> {
						// "NAME> COMMAND" is chat from a player who is not an operator.
						boolean chat = a[0].endsWith(">");
						server.execute(chat ? line.substring(line.indexOf('>') + 1).trim() : line.trim(), chat ? new class_2168(server, 0, ServerConsole::print) : console);
					}
				}
			} catch (CommandSyntaxException | RuntimeException e) {
				System.out.println(e.getMessage());
			}
		}
		System.out.println("Stopping the server");
	}

	/** Creates and initializes each main entrypoint that fabric.mod.json names, once, as the loader does on a dedicated server. */
	public static synchronized void loadMods() throws Exception {
		if (modsLoaded) return;
		modsLoaded = true;
		try (Reader json = new InputStreamReader(ServerConsole.class.getResourceAsStream("/fabric.mod.json"), StandardCharsets.UTF_8)) {
			JsonObject mod = JsonParser.parseReader(json).getAsJsonObject();
			// Only main entrypoints are run and no mixin configs are applied, whereas the Fabric
			// loader on a dedicated server also runs server entrypoints and applies the listed
			// mixins.
			for (JsonElement entrypoint : mod.getAsJsonObject("entrypoints").getAsJsonArray("main")) {
				((ModInitializer) Class.forName(entrypoint.getAsString()).getDeclaredConstructor().newInstance()).onInitialize();
			}
		}
	}

	private static double number(String text) {
		return Double.parseDouble(text);
	}

	/** A feedback line as plain text, and under it the command that a click on it runs. */
	private static void print(class_2561 text) {
		System.out.println(text.getString());
		class_2583 style = text instanceof class_5250 styled ? styled.clickStyle() : null;
		if (style != null) System.out.println("    click runs: " + style.click().value());
	}
}
