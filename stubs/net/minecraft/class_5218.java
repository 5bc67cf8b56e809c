package net.minecraft;

/** Stand-in for the game's save paths, relative to the world folder. */
public record class_5218(String relative) {
	public static final class_5218 field_24188 = new class_5218(".");
}
