package daot;

import java.util.EnumMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.WeakHashMap;

import net.minecraft.class_3218;

/** Stand-in for the titan-power mod's record, one a world, of the players and villagers that hold a power. */
public final class TitanPowerData {
	private static final Map<class_3218, TitanPowerData> BY_WORLD = new WeakHashMap<>();
	private final Map<TitanPowerType, Set<UUID>> players = new EnumMap<>(TitanPowerType.class);
	private final Map<UUID, TitanPowerType> villagers = new LinkedHashMap<>();

	public static TitanPowerData get(class_3218 world) {
		return BY_WORLD.computeIfAbsent(world, w -> new TitanPowerData());
	}

	public Iterable<UUID> getPlayersWithPower(TitanPowerType power) {
		return players.getOrDefault(power, Set.of());
	}

	public Map<UUID, TitanPowerType> getPowerMap() {
		return villagers;
	}

	public Iterable<UUID> getAllPoweredVillagers() {
		return villagers.keySet();
	}

	/** Grants a power as play would: a player may hold several, a villager one. */
	public void grant(UUID id, TitanPowerType power, boolean villager) {
		if (villager) villagers.put(id, power);
		else players.computeIfAbsent(power, p -> new LinkedHashSet<>()).add(id);
	}
}
