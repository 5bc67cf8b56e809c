package net.minecraft;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

/** Stand-in for the game's server world: the entities loaded in it, players included. */
public final class class_3218 extends class_1937 {
	final Map<UUID, class_1297> entities = new HashMap<>();

	public class_3218(class_5321<class_1937> key) {
		super(key);
	}

	public class_1297 method_14190(UUID uuid) {
		return entities.get(uuid);
	}
}
