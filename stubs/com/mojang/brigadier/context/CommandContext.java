package com.mojang.brigadier.context;

/** Stand-in for Brigadier's context: who runs the command. */
public record CommandContext<S>(S source) {
	public S getSource() {
		return source;
	}
}
