package net.minecraft;

import com.mojang.authlib.GameProfile;

import java.util.UUID;

/** Stand-in for the game's player on the server. */
public final class class_3222 extends class_1297 {
	private final GameProfile profile;

	public class_3222(UUID uuid, String name) {
		super(uuid, name, null);
		profile = new GameProfile(name);
	}

	public GameProfile method_7334() {
		return profile;
	}
}
