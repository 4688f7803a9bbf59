// Stand-in for Forge 47's loader (not served by any registry here): finds mods through META-INF/mods.toml, as Forge does.
package net.minecraftforge.fml;

import java.io.InputStreamReader;
import java.io.Reader;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import com.electronwill.nightconfig.core.Config;
import com.electronwill.nightconfig.toml.TomlParser;

import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.fml.common.Mod;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class ModLoader {
    private static final Logger LOGGER = LogManager.getLogger("ModLoader");
    private static boolean loaded;

    /**
     * Once per run, as Forge: for each mods.toml on the class path, scans the classes beside it,
     * constructs each @Mod class whose id the file names and registers its @Mod.EventBusSubscriber
     * classes on the Forge bus.
     */
    public static synchronized void loadMods() throws Exception {
        if (loaded) return;
        loaded = true;
        ClassLoader loader = Thread.currentThread().getContextClassLoader();
        for (URL url : Collections.list(loader.getResources("META-INF/mods.toml"))) {
            Config toml;
            try (Reader reader = new InputStreamReader(url.openStream(), StandardCharsets.UTF_8)) {
                toml = new TomlParser().parse(reader);
            }
            List<Config> mods = toml.get("mods");
            Set<String> ids = mods.stream().map(m -> m.<String>get("modId")).collect(Collectors.toSet());
            Path root = Path.of(url.toURI()).getParent().getParent();
            List<Class<?>> classes = new ArrayList<>();
            try (Stream<Path> files = Files.walk(root)) {
                for (Path file : (Iterable<Path>) files.filter(f -> f.toString().endsWith(".class"))::iterator) {
                    String name = root.relativize(file).toString().replace(file.getFileSystem().getSeparator(), ".");
                    classes.add(Class.forName(name.substring(0, name.length() - ".class".length()), false, loader));
                }
            }
            for (Class<?> c : classes) {
                Mod mod = c.getAnnotation(Mod.class);
                if (mod == null || !ids.contains(mod.value())) continue;
                LOGGER.info("Loading mod {} from {}", mod.value(), url);
                // Mods are built one at a time in the order their class files are walked, with no
                // lifecycle events, while Forge orders them by dependencies and then posts its
                // setup events.
                c.getDeclaredConstructor().newInstance();
            }
            for (Class<?> c : classes) {
                Mod.EventBusSubscriber subscriber = c.getAnnotation(Mod.EventBusSubscriber.class);
                // Only Forge-bus subscribers are registered and their Dist sides are ignored,
                // unlike Forge, which also registers Mod-bus subscribers on the mod's own bus.
                if (subscriber != null && ids.contains(subscriber.modid()) && subscriber.bus() == Mod.EventBusSubscriber.Bus.FORGE) {
                    MinecraftForge.EVENT_BUS.register(c);
                }
            }
        }
    }
}
