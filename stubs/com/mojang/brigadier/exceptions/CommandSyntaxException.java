package com.mojang.brigadier.exceptions;

/** Stand-in for Brigadier's error for a command that cannot run. */
public final class CommandSyntaxException extends Exception {
	public CommandSyntaxException(String message) {
		super(message);
	}
}
