package net.fabricmc.api;

/** Stand-in for the Fabric loader's side marker. */
public enum EnvType {
	CLIENT, SERVER
}
