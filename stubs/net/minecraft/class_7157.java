package net.minecraft;

/** Stand-in for the game's registry access, handed to command callbacks. */
public final class class_7157 {
}
