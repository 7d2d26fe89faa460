// Stand-in for FML's FMLCommonSetupEvent (loader): only what Open Trade calls.
package net.neoforged.fml.event.lifecycle;

import java.util.ArrayList;
import java.util.List;

import net.neoforged.bus.api.Event;

/** Common setup on the mod bus; enqueued work runs after every listener has seen the event. */
public class FMLCommonSetupEvent extends Event {
    private final List<Runnable> work = new ArrayList<>();

    /**
     * Returns nothing here, while FML's enqueueWork returns a CompletableFuture.
     */
    public void enqueueWork(Runnable runnable) {
        work.add(runnable);
    }

    /** Loader: runs the enqueued work in order, once. */
    public void runEnqueuedWork() {
        List<Runnable> todo = List.copyOf(work);
        work.clear();
        todo.forEach(Runnable::run);
    }
}
