// Stand-in for the host: the dedicated server. Arguments: the game directory (default: the working
// directory) and any players as name@x,y,z in the overworld. It loads the mod through the stand-in
// loader, starts, ticks 20 times a second, runs each console line as an operator command, and on
// "stop" or the end of input posts ServerStoppingEvent and exits.
package net.minecraft.server.dedicated;

import com.mojang.brigadier.exceptions.CommandSyntaxException;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.file.Path;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.server.MinecraftServer;
import net.minecraftforge.fml.StandInLoader;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class StandInServer {
    private static final Logger LOGGER = LogManager.getLogger();
    private static final long TICK_NANOS = 50_000_000L;

    public static void main(String[] args) throws Exception {
        Thread.currentThread().setName("Server thread");
        Path gameDir = Path.of(".");
        for (String arg : args) {
            if (!arg.contains("@")) gameDir = Path.of(arg);
        }
        MinecraftServer server = StandInLoader.load(gameDir);
        for (String arg : args) {
            if (!arg.contains("@")) continue;
            String name = arg.substring(0, arg.indexOf('@'));
            String[] pos = arg.substring(arg.indexOf('@') + 1).split(",");
            server.addPlayer(name, server.overworld(), Double.parseDouble(pos[0]), Double.parseDouble(pos[1]), Double.parseDouble(pos[2]));
            LOGGER.info("{} joined the game at {}, {}, {}", name, pos[0], pos[1], pos[2]);
        }
        StandInLoader.start(server);
        LOGGER.info("Done! Stand-in server in {}; type a command, or stop", gameDir.toAbsolutePath().normalize());

        BlockingQueue<String> lines = new LinkedBlockingQueue<>();
        Thread console = new Thread(() -> {
            try (BufferedReader in = new BufferedReader(new InputStreamReader(System.in))) {
                for (String line; (line = in.readLine()) != null; ) lines.add(line);
            } catch (Exception e) {
                LOGGER.error("Console read failed: {}", e.getMessage());
            }
            lines.add("stop");
        }, "Server console handler");
        console.setDaemon(true);
        console.start();

        CommandSourceStack operator = new CommandSourceStack("Server", 4, System.out::println);
        long next = System.nanoTime();
        while (true) {
            for (String line; (line = lines.poll()) != null; ) {
                line = line.trim();
                if (line.isEmpty()) continue;
                // Stop is caught here before the dispatcher, where the game runs it as a
                // registered command, so a mod's own stop command is never reached from this
                // console.
                if (line.equals("stop") || line.equals("/stop")) {
                    LOGGER.info("Stopping the server");
                    StandInLoader.stop(server);
                    System.exit(0);
                }
                try {
                    server.getCommandDispatcher().execute(line, operator);
                } catch (CommandSyntaxException e) {
                    System.out.println(e.getMessage());
                }
            }
            server.tick();
            next += TICK_NANOS;
            long wait = next - System.nanoTime();
            if (wait > 0) {
                Thread.sleep(wait / 1_000_000L, (int) (wait % 1_000_000L));
            } else {
                // A late tick resets the schedule, so lost time is never made up, whereas the game
                // runs missed ticks back to back unless it is over two seconds behind.
                next = System.nanoTime();
            }
        }
    }
}
