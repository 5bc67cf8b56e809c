package net.minecraft;

import java.util.UUID;

/** Stand-in for the game's villager. */
public final class class_1646 extends class_1297 {
	public class_1646(UUID uuid, String customName) {
		super(uuid, "Villager", customName);
	}
}
