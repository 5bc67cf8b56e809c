package net.minecraft;

import java.util.UUID;

/** Stand-in for the game's entity. */
public class class_1297 {
	private final UUID uuid;
	private final String kindName;
	private final class_2561 customName;
	private class_3218 world;
	private double x, y, z;

	public class_1297(UUID uuid, String kindName, String customName) {
		this.uuid = uuid;
		this.kindName = kindName;
		this.customName = customName == null ? null : class_2561.method_43470(customName);
	}

	/** Places the entity in a world, out of the one it was in. */
	public void moveTo(class_3218 to, double x, double y, double z) {
		unload();
		world = to;
		this.x = x;
		this.y = y;
		this.z = z;
		to.entities.put(uuid, this);
	}

	/** The entity is no longer loaded in any world. */
	public void unload() {
		if (world != null) world.entities.remove(uuid);
		world = null;
	}

	public UUID method_5667() {
		return uuid;
	}

	public class_1937 method_37908() {
		return world;
	}

	public double method_23317() {
		return x;
	}

	public double method_23318() {
		return y;
	}

	public double method_23321() {
		return z;
	}

	public class_2561 method_5797() {
		return customName;
	}

	public class_2561 method_5477() {
		return customName != null ? customName : class_2561.method_43470(kindName);
	}
}
