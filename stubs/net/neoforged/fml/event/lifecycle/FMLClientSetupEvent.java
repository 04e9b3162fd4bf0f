// Stand-in for NeoForge's FML: client setup, posted only when the loader runs as a client.
package net.neoforged.fml.event.lifecycle;

import net.neoforged.bus.api.Event;

public class FMLClientSetupEvent extends Event {
}
