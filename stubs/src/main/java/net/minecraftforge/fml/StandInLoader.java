// Stand-in for the host: the loader's part of Forge, shared by the stand-in server and the tests.
// It finds the mod by its META-INF/mods.toml, constructs the @Mod class, registers each class
// carrying @Mod.EventBusSubscriber on its bus, posts the mod bus setup events, makes the server and
// posts RegisterCommandsEvent; start and stop post the server lifecycle events.
package net.minecraftforge.fml;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.FileSystem;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.Map;
import java.util.stream.Stream;

import net.minecraft.server.MinecraftServer;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.RegisterCommandsEvent;
import net.minecraftforge.event.entity.SpawnPlacementRegisterEvent;
import net.minecraftforge.event.server.ServerStartedEvent;
import net.minecraftforge.event.server.ServerStoppingEvent;
import net.minecraftforge.eventbus.api.EventBus;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.event.lifecycle.FMLCommonSetupEvent;
import net.minecraftforge.fml.javafmlmod.FMLJavaModLoadingContext;
import net.minecraftforge.fml.loading.FMLPaths;
import net.minecraftforge.server.ServerLifecycleHooks;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public final class StandInLoader {
    private static final Logger LOGGER = LogManager.getLogger();
    private static final String MOD_DESC = "Lnet/minecraftforge/fml/common/Mod;";
    private static final String SUBSCRIBER_DESC = "Lnet/minecraftforge/fml/common/Mod$EventBusSubscriber;";

    private StandInLoader() {}

    /** Loads the mod with its config in gameDir/config and returns the server, not yet started. */
    public static MinecraftServer load(Path gameDir) throws Exception {
        FMLPaths.setGameDir(gameDir);
        Files.createDirectories(FMLPaths.CONFIGDIR.get());
        EventBus modBus = FMLJavaModLoadingContext.get().getModEventBus();
        MinecraftForge.EVENT_BUS.clear();
        modBus.clear();

        List<Class<?>> classes = findModClasses();
        for (Class<?> c : classes) {
            if (c.isAnnotationPresent(Mod.class)) {
                LOGGER.info("Constructing mod {}", c.getAnnotation(Mod.class).value());
                c.getDeclaredConstructor().newInstance();
            }
        }
        for (Class<?> c : classes) {
            Mod.EventBusSubscriber sub = c.getAnnotation(Mod.EventBusSubscriber.class);
            if (sub != null) {
                (sub.bus() == Mod.EventBusSubscriber.Bus.MOD ? modBus : MinecraftForge.EVENT_BUS).register(c);
            }
        }

        modBus.post(new SpawnPlacementRegisterEvent());
        modBus.post(new FMLCommonSetupEvent());
        MinecraftServer server = new MinecraftServer();
        MinecraftForge.EVENT_BUS.post(new RegisterCommandsEvent(server.getCommandDispatcher()));
        return server;
    }

    public static void start(MinecraftServer server) {
        ServerLifecycleHooks.setCurrentServer(server);
        MinecraftForge.EVENT_BUS.post(new ServerStartedEvent(server));
    }

    public static void stop(MinecraftServer server) {
        MinecraftForge.EVENT_BUS.post(new ServerStoppingEvent(server));
        ServerLifecycleHooks.setCurrentServer(null);
    }

    /** Classes in every class path root that holds META-INF/mods.toml and names a @Mod annotation. */
    private static List<Class<?>> findModClasses() throws Exception {
        ClassLoader loader = StandInLoader.class.getClassLoader();
        List<Class<?>> found = new ArrayList<>();
        Enumeration<URL> tomls = loader.getResources("META-INF/mods.toml");
        while (tomls.hasMoreElements()) {
            URL url = tomls.nextElement();
            FileSystem jar = null;
            Path root;
            if (url.getProtocol().equals("jar")) {
                String jarPath = url.getPath().substring("file:".length(), url.getPath().indexOf("!/"));
                jar = FileSystems.newFileSystem(Path.of(jarPath), Map.of());
                root = jar.getPath("/");
            } else {
                root = Path.of(url.toURI()).getParent().getParent();
            }
            try (Stream<Path> files = Files.walk(root)) {
                for (Path p : (Iterable<Path>) files.filter(f -> f.toString().endsWith(".class"))::iterator) {
                    String bytes = readLatin1(p);
                    // Classes are picked by searching their raw bytes for the annotation
                    // descriptor, read as Latin-1 so that each byte becomes one char, whereas
                    // Forge finds annotated classes by scanning the class files' annotations.
                    if (bytes.contains(MOD_DESC) || bytes.contains(SUBSCRIBER_DESC)) {
                        String name = root.relativize(p).toString().replace('/', '.').replace('\\', '.');
                        found.add(Class.forName(name.substring(0, name.length() - ".class".length()), false, loader));
                    }
                }
            } finally {
                if (jar != null) jar.close();
            }
        }
        return found;
    }

    private static String readLatin1(Path p) throws IOException {
        try (InputStream in = Files.newInputStream(p)) {
            return new String(in.readAllBytes(), StandardCharsets.ISO_8859_1);
        }
    }
}
