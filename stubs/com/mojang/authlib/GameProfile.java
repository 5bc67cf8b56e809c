package com.mojang.authlib;

/** Stand-in for authlib's player profile. */
public record GameProfile(String name) {
	public String getName() {
		return name;
	}
}
