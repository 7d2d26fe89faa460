// Stand-in for FML's mod loading (loader): what the host calls to load a @Mod class the way FML does.
package net.neoforged.fml;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.BusBuilder;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.common.Mod;
import net.neoforged.fml.event.lifecycle.FMLClientSetupEvent;
import net.neoforged.fml.event.lifecycle.FMLCommonSetupEvent;
import net.neoforged.fml.loading.FMLEnvironment;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.registries.RegisterEvent;

/** Loads one mod: its own bus, its constructor, then the mod-bus events in the loader's order. */
public final class ModLoader {
    private ModLoader() {}

    public static ModContainer load(Class<?> modClass) {
        Mod mod = modClass.getAnnotation(Mod.class);
        if (mod == null) throw new IllegalArgumentException(modClass + " has no @Mod annotation");
        IEventBus bus = BusBuilder.builder().build();
        ModContainer container = new ModContainer();
        construct(modClass, bus, container);

        // Only these four registries get a RegisterEvent here, while the real loader posts one for
        // every registry.
        bus.post(new RegisterEvent(Registries.BLOCK, BuiltInRegistries.BLOCK));
        bus.post(new RegisterEvent(Registries.ITEM, BuiltInRegistries.ITEM));
        bus.post(new RegisterEvent(Registries.BLOCK_ENTITY_TYPE, BuiltInRegistries.BLOCK_ENTITY_TYPE));
        bus.post(new RegisterEvent(Registries.MENU, BuiltInRegistries.MENU));
        bus.post(new FMLCommonSetupEvent()).runEnqueuedWork();
        bus.post(new RegisterPayloadHandlersEvent());
        if (FMLEnvironment.getDist().isClient()) bus.post(new FMLClientSetupEvent());
        return container;
    }

    /** The constructor may take the mod bus, the container and the dist, in any order. */
    private static void construct(Class<?> modClass, IEventBus bus, ModContainer container) {
        for (Constructor<?> c : modClass.getConstructors()) {
            Class<?>[] types = c.getParameterTypes();
            Object[] args = new Object[types.length];
            boolean fits = true;
            for (int i = 0; i < types.length; i++) {
                if (types[i] == IEventBus.class) args[i] = bus;
                else if (types[i] == ModContainer.class) args[i] = container;
                else if (types[i] == Dist.class) args[i] = FMLEnvironment.getDist();
                else fits = false;
            }
            if (!fits) continue;
            try {
                c.newInstance(args);
                return;
            } catch (InvocationTargetException e) {
                // Failures are rethrown at once instead of being gathered into the real loader's
                // loading error report.
                if (e.getCause() instanceof RuntimeException re) throw re;
                if (e.getCause() instanceof Error err) throw err;
                throw new IllegalStateException("Constructing " + modClass.getName() + " failed", e.getCause());
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException("Cannot construct " + modClass.getName(), e);
            }
        }
        throw new IllegalStateException(modClass.getName() + " has no public constructor taking (IEventBus, ModContainer, Dist)");
    }
}
