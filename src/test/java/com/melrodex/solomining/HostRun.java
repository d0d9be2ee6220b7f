package com.melrodex.solomining;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

/** Runs the host as the README starts it, in its own working folder, fed action lines on stdin. */
final class HostRun {
    private HostRun() {
    }

    /** Feeds the lines (then stop) to a fresh host in dir and returns everything it printed. */
    static String runWithMods(Path dir, String mods, String... lines) throws IOException, InterruptedException {
        List<String> command = new ArrayList<>(List.of(
                System.getProperty("java.home") + File.separator + "bin" + File.separator + "java",
                "-cp", System.getProperty("java.class.path")));
        command.add("-Dsolomining.updateUrl=http://127.0.0.1:9/mc_mod_version.json");
        if (mods != null) {
            command.add("-Dhost.mods=" + mods);
        }
        command.add("net.minecraft.server.Main");
        Process process = new ProcessBuilder(command).directory(dir.toFile()).redirectErrorStream(true).start();
        process.getOutputStream().write((String.join("\n", lines) + "\nstop\n").getBytes(StandardCharsets.UTF_8));
        process.getOutputStream().close();
        byte[] out = process.getInputStream().readAllBytes();
        if (!process.waitFor(120, TimeUnit.SECONDS)) {
            process.destroyForcibly();
        }
        return new String(out, StandardCharsets.UTF_8);
    }

    static String run(Path dir, String... lines) throws IOException, InterruptedException {
        return runWithMods(dir, null, lines);
    }
}
