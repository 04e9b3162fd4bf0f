// Stand-in for NeoForge's FML: common setup, whose enqueued work the loader runs after posting it.
package net.neoforged.fml.event.lifecycle;

import net.neoforged.bus.api.Event;

import java.util.ArrayList;
import java.util.List;

public class FMLCommonSetupEvent extends Event {
    public final List<Runnable> work = new ArrayList<>();

    public void enqueueWork(Runnable runnable) {
        work.add(runnable);
    }
}
