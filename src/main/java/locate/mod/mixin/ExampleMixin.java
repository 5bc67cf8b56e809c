/*
 * Mixin targeting MinecraftServer with no members, so it alters no server behavior.
 */
package locate.mod.mixin;

import net.minecraft.server.MinecraftServer;

import org.spongepowered.asm.mixin.Mixin;

@Mixin(MinecraftServer.class)
public abstract class ExampleMixin {
}
