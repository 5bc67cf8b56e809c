package net.minecraft;

/** Stand-in for the game's text style: what a click runs and what hovering shows. */
public record class_2583(class_2558 click, class_2568 hover) {
	public class_2583 method_10958(class_2558 click) {
		return new class_2583(click, hover);
	}

	public class_2583 method_10949(class_2568 hover) {
		return new class_2583(click, hover);
	}
}
