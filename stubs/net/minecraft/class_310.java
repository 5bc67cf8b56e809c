package net.minecraft;

/** Stand-in for the game client; this server-side mod only names it as a mixin target. */
public final class class_310 {
}
