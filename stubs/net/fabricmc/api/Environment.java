package net.fabricmc.api;

/** Stand-in for the Fabric loader's annotation that keeps a class to one side. */
public @interface Environment {
	EnvType value();
}
