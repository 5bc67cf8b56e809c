package net.minecraft;

/** Stand-in for the game's click event. */
public record class_2558(class_2559 action, String value) {
	public enum class_2559 {
		field_11750
	}
}
