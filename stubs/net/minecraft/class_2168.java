package net.minecraft;

import java.util.function.Consumer;
import java.util.function.Supplier;

import net.minecraft.server.MinecraftServer;

/** Stand-in for the game's command source: its permission level, and where feedback goes. */
public record class_2168(MinecraftServer server, int level, Consumer<class_2561> feedback) {
	public boolean method_9259(int required) {
		return level >= required;
	}

	public MinecraftServer method_9211() {
		return server;
	}

	/**
	 * broadcastToOps is ignored here; the game can also send the message to other operators.
	 */
	public void method_9226(Supplier<class_2561> message, boolean broadcastToOps) {
		feedback.accept(message.get());
	}
}
