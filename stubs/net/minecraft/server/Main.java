// Stand-in for Minecraft 1.20.1's dedicated server start (not served by any registry here): starts the server on a
// world folder, runs 20 ticks a second and the console lines typed between them, until "stop".
package net.minecraft.server;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.file.Path;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import net.minecraft.server.dedicated.DedicatedServer;

import org.apache.logging.log4j.core.config.Configurator;

public class Main {
    public static void main(String[] args) throws Exception {
        Configurator.setRootLevel(org.apache.logging.log4j.Level.INFO);
        DedicatedServer server = new DedicatedServer(Path.of(args.length > 0 ? args[0] : "world"), System.out::println);
        server.start();

        BlockingQueue<String> lines = new LinkedBlockingQueue<>();
        Thread console = new Thread(() -> {
            try (BufferedReader in = new BufferedReader(new InputStreamReader(System.in))) {
                for (String line; (line = in.readLine()) != null; ) lines.add(line);
            } catch (IOException ignored) {
                // the console is gone: stop as at its end
            }
            lines.add("stop");
        }, "Server console handler");
        console.setDaemon(true);
        console.start();

        for (boolean running = true; running; ) {
            long start = System.currentTimeMillis();
            server.tick();
            for (String line; running && (line = lines.poll()) != null; ) running = server.runLine(line);
            Thread.sleep(Math.max(0, 50 - (System.currentTimeMillis() - start)));
        }
    }
}
