/*
 * Logs a message when client setup runs, through a static handler NeoForge registers on the mod
 * event bus.
 */
package com.privelio;

import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;

/**
 * Dist.CLIENT skips registering this class on a dedicated server.
 */
@EventBusSubscriber(modid = NeoForgeBootstrap.MODID, bus = EventBusSubscriber.Bus.MOD, value = Dist.CLIENT)
public class PriveLioClient {

    @SubscribeEvent
    public static void onClientSetup(net.neoforged.fml.event.lifecycle.FMLClientSetupEvent event) {
        PriveLio.LOGGER.info("PriveLio client setup complete");
    }
}
