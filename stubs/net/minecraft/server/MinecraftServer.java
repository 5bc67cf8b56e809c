package net.minecraft.server;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.fabricmc.fabric.api.command.v2.CommandRegistrationCallback;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.fabricmc.fabric.api.networking.v1.ServerPlayConnectionEvents;
import net.minecraft.class_1646;
import net.minecraft.class_2168;
import net.minecraft.class_2170;
import net.minecraft.class_2960;
import net.minecraft.class_3218;
import net.minecraft.class_3222;
import net.minecraft.class_3244;
import net.minecraft.class_3324;
import net.minecraft.class_5218;
import net.minecraft.class_5321;
import net.minecraft.class_7157;

/** Stand-in for the game's dedicated server: its worlds, players and villagers, and the events it fires for mods. */
public class MinecraftServer {
	private final Path worldFolder;
	private final List<class_3218> worlds = List.of(world("overworld"), world("the_nether"), world("the_end"));
	private final class_3324 playerList = new class_3324();
	private final CommandDispatcher<class_2168> dispatcher = new CommandDispatcher<>();
	/** Villagers by custom name, loaded or not. */
	public final Map<String, class_1646> villagers = new HashMap<>();

	/** Starts the server on a world folder, made if new; mods register their commands now. */
	public MinecraftServer(Path worldFolder) throws IOException {
		this.worldFolder = Files.createDirectories(worldFolder);
		CommandRegistrationCallback.EVENT.invoker().register(dispatcher, new class_7157(), class_2170.class_5364.DEDICATED);
	}

	private static class_3218 world(String path) {
		return new class_3218(new class_5321<>(new class_2960("minecraft", path)));
	}

	/** The UUID that an offline-mode server gives a name, so it is the same after a restart. */
	public static UUID offlineUuid(String name) {
		return UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
	}

	public class_3218 method_30002() {
		return worlds.get(0);
	}

	public class_3324 method_3760() {
		return playerList;
	}

	public Iterable<class_3218> method_3738() {
		return worlds;
	}

	public Path method_27050(class_5218 path) {
		return worldFolder.resolve(path.relative()).normalize();
	}

	public void tick(int ticks) {
		// Only the end-of-tick event fires here; the game also ticks its worlds and entities.
		for (int i = 0; i < ticks; i++) ServerTickEvents.END_SERVER_TICK.invoker().onEndTick(this);
	}

	public int execute(String command, class_2168 source) throws CommandSyntaxException {
		return dispatcher.execute(command.startsWith("/") ? command.substring(1) : command, source);
	}

	/** A player connects at that place, or moves there if online. */
	public class_3222 join(String name, double x, double y, double z, String dimension) {
		class_3222 player = playerList.players.computeIfAbsent(offlineUuid(name), uuid -> new class_3222(uuid, name));
		player.moveTo(dimension(dimension), x, y, z);
		return player;
	}

	/** Mods see the player leave while still online; then the player is gone from the list and the world. */
	public void leave(String name) {
		class_3222 player = playerList.method_14602(offlineUuid(name));
		if (player == null) throw new IllegalArgumentException(name + " is not online");
		ServerPlayConnectionEvents.DISCONNECT.invoker().onPlayDisconnect(new class_3244(player), this);
		playerList.players.remove(player.method_5667());
		player.unload();
	}

	/** A villager with this custom name is spawned there, or moved there if it exists. */
	public class_1646 villager(String name, double x, double y, double z, String dimension) {
		class_1646 villager = villagers.computeIfAbsent(name, custom -> new class_1646(UUID.randomUUID(), custom));
		villager.moveTo(dimension(dimension), x, y, z);
		return villager;
	}

	private class_3218 dimension(String id) {
		for (class_3218 world : worlds) {
			if (world.method_27983().method_29177().toString().equals(id)) return world;
		}
		throw new IllegalArgumentException("Unknown dimension " + id);
	}
}
