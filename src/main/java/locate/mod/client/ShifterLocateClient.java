/*
 * Client-only entry point whose initialization hook has an empty body, so loading it adds no
 * client behavior.
 */
package locate.mod.client;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;

@Environment(EnvType.CLIENT)
public final class ShifterLocateClient implements ClientModInitializer {

  @Override
  public void onInitializeClient() {
  }
}
