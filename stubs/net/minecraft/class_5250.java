package net.minecraft;

import java.util.ArrayList;
import java.util.List;
import java.util.function.UnaryOperator;

/** Stand-in for the game's mutable text: a string with a style and appended parts. */
public final class class_5250 implements class_2561 {
	private final String text;
	private final List<class_2561> parts = new ArrayList<>();
	private class_2583 style = new class_2583(null, null);

	class_5250(String text) {
		this.text = text;
	}

	public class_5250 method_10852(class_2561 part) {
		parts.add(part);
		return this;
	}

	public class_5250 method_27694(UnaryOperator<class_2583> change) {
		style = change.apply(style);
		return this;
	}

	@Override
	public String getString() {
		StringBuilder plain = new StringBuilder(text);
		parts.forEach(part -> plain.append(part.getString()));
		return plain.toString();
	}

	/** The first style with a click event in this text or its parts, or null. */
	public class_2583 clickStyle() {
		if (style.click() != null) return style;
		for (class_2561 part : parts) {
			class_2583 found = part instanceof class_5250 text ? text.clickStyle() : null;
			if (found != null) return found;
		}
		return null;
	}
}
