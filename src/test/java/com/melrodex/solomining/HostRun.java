package com.melrodex.solomining;

import com.google.gson.Gson;
import com.melrodex.solomining.dungeon.DungeonInstance;
import com.melrodex.solomining.dungeon.SoloMiningState;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.minecraft.core.BlockPos;

/** Runs the host as the README starts it, in its own working folder, fed action lines on stdin. */
final class HostRun {
    /** A living monster in an "entities" listing: id, then x, y, z in groups 3 to 5. */
    static final Pattern MOB = Pattern.compile("#(\\d+) (?!minecraft:(player|villager|item))\\S+ \"[^\"]*\" at (\\S+) (\\S+) (\\S+), health (?!0\\.0/)");

    private HostRun() {
    }

    /** Feeds the lines (then stop) to a fresh host in dir and returns what it printed, then what it logged. */
    static String runWithMods(Path dir, String mods, String... lines) throws IOException, InterruptedException {
        Process process = start(dir, mods);
        process.getOutputStream().write((String.join("\n", lines) + "\nstop\n").getBytes(StandardCharsets.UTF_8));
        process.getOutputStream().close();
        byte[] out = process.getInputStream().readAllBytes();
        if (!process.waitFor(120, TimeUnit.SECONDS)) {
            process.destroyForcibly();
        }
        return new String(out, StandardCharsets.UTF_8) + Files.readString(dir.resolve("host.log"));
    }

    static String run(Path dir, String... lines) throws IOException, InterruptedException {
        return runWithMods(dir, null, lines);
    }

    /** Writes dir/run/config/solomining.json. */
    static void config(Path dir, String json) throws IOException {
        Files.createDirectories(dir.resolve("run/config"));
        Files.writeString(dir.resolve("run/config/solomining.json"), json);
    }

    private static Process start(Path dir, String mods) throws IOException {
        List<String> command = new ArrayList<>(List.of(
                System.getProperty("java.home") + File.separator + "bin" + File.separator + "java",
                "-cp", System.getProperty("java.class.path")));
        command.add("-Dsolomining.updateUrl=http://127.0.0.1:9/mc_mod_version.json");
        if (mods != null) {
            command.add("-Dhost.mods=" + mods);
        }
        command.add("net.minecraft.server.Main");
        return new ProcessBuilder(command).directory(dir.toFile())
                .redirectError(dir.resolve("host.log").toFile()).start();
    }

    /** One host kept open and driven a batch of actions at a time, so later actions can use what earlier ones printed. */
    static final class Live implements AutoCloseable {
        final Path home;
        final StringBuilder all = new StringBuilder();
        private final Process process;
        private final BufferedReader out;
        private final Writer in;

        /** Writes the config (unless null) and starts the host (with these mods, unless null) in home. */
        Live(Path home, String mods, String config) throws IOException {
            this.home = home;
            if (config != null) {
                config(home, config);
            }
            process = start(home, mods);
            out = new BufferedReader(new InputStreamReader(process.getInputStream(), StandardCharsets.UTF_8));
            in = new OutputStreamWriter(process.getOutputStream(), StandardCharsets.UTF_8);
        }

        /** Runs the lines and returns what they printed (a "tick 0" marks the end and is left out). */
        String act(String lines) throws IOException {
            in.write(lines + "\ntick 0\n");
            in.flush();
            StringBuilder text = new StringBuilder();
            for (String l = out.readLine(); l != null && !l.startsWith("> ticked 0 "); l = out.readLine()) {
                text.append(l.equals("$ tick 0") ? "" : l + "\n");
            }
            all.append(text);
            return text.toString();
        }

        /** Walks up to every living monster within 600 blocks and hits it until none is left (12 rounds at most); returns what the hits printed. */
        String killAll() throws IOException {
            StringBuilder text = new StringBuilder();
            for (int round = 0; round < 12; round++) {
                Matcher m = MOB.matcher(act("entities 600"));
                if (!m.find()) {
                    break;
                }
                text.append(act("tp " + m.group(3) + " " + m.group(4) + " " + m.group(5) + "\nattack " + m.group(1) + " 40\ntick 30"));
            }
            return text.toString();
        }

        /** The first dungeon as last saved (every 200 ticks), read back like the mod reads its state. */
        DungeonInstance saved() throws IOException {
            act("tick 201");
            return new Gson().fromJson(Files.readString(home.resolve("run/world/data/solomining-state.json")),
                    SoloMiningState.class).dungeons.get(0);
        }

        /** Uses (opens) the block and shows the player's info. */
        String open(BlockPos chest) throws IOException {
            return act("use " + chest.getX() + " " + chest.getY() + " " + chest.getZ() + "\ninfo");
        }

        @Override
        public void close() throws IOException, InterruptedException {
            in.write("stop\n");
            in.close();
            for (String l = out.readLine(); l != null; l = out.readLine()) {
                all.append(l).append('\n');
            }
            if (!process.waitFor(120, TimeUnit.SECONDS)) {
                process.destroyForcibly();
            }
        }
    }
}
