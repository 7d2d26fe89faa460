// Stand-in for FML's FMLClientSetupEvent (loader): only what Open Trade uses.
package net.neoforged.fml.event.lifecycle;

import net.neoforged.bus.api.Event;

/** Client setup on the mod bus, posted on the client only. */
public class FMLClientSetupEvent extends Event {
}
