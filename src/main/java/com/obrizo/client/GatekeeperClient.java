/*
 * Fabric client entry point whose initializer does nothing.
 */
package com.obrizo.client;

import net.fabricmc.api.ClientModInitializer;

public class GatekeeperClient implements ClientModInitializer {
    @Override
    public void onInitializeClient() {
    }
}
