/*
 * Drives a host process through HostRun with scripted action lines and checks what it prints for
 * the client side: toast and chat messages, the "[draw]" lines each "render" action emits for the
 * dungeon info box and ping markers, renderer and animation listings, and what leaving clears.
 * Each host test writes an optional config into a fresh folder, runs the whole script in one
 * process, and then slices the combined output at the echoed "$ render" markers with the render
 * helper. The last two tests need no host: they round-trip network payloads through their stream
 * codecs and call DungeonInfoBox directly on an off-screen graphics target.
 */
package com.melrodex.solomining;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.melrodex.solomining.client.DungeonInfoBox;
import com.melrodex.solomining.network.DungeonHudPayload;
import com.melrodex.solomining.network.PortalPingPayload;
import com.melrodex.solomining.network.SoloMiningToastPayload;

import java.nio.file.Path;
import java.util.List;
import java.util.UUID;
import java.util.regex.Pattern;

import net.minecraft.ChatFormatting;
import net.minecraft.client.DeltaTracker;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.network.codec.StreamCodec;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Issue 11: toasts, the dungeon info box, ping markers, creature renderers and animations, disconnect. */
class ClientTest {
    /**
     * JUnit gives each test a fresh folder. A test that calls run twice reuses the same folder and
     * its files, and the second config is written over the first.
     */
    @TempDir
    Path dir;

    /** Walks into the gate at 0 65 20, readies up and waits for the run to start (lines are joined by newlines). */
    private static final String INTO_RUN = "tp 0.5 66 20.5\ntick 100\n/solomining ready\ntick 400";

    /**
     * A null config leaves any config already in dir as it is, so a later call can keep the
     * settings of an earlier one.
     */
    private String run(String config, String... lines) throws Exception {
        if (config != null) {
            HostRun.config(dir, config);
        }
        return HostRun.run(dir, lines);
    }

    /** The draw lines the n-th (0-based) "render" printed. */
    private static String render(String out, int n) {
        // Splitting on the echoed "$ render" markers leaves the text before the first render in
        // piece 0, so the n-th render is piece n + 1; for example, n = 1 takes the text after the
        // second render. The piece is cut at "> rendered", and only lines starting with "[draw]"
        // are kept, each ending in a newline. The result is "" when nothing was drawn, which the
        // tests use to assert that something is hidden.
        String after = out.split("\\$ render\n")[n + 1];
        return after.substring(0, after.indexOf("> rendered")).lines().filter(l -> l.startsWith("[draw]"))
                .reduce("", (a, b) -> a + b + "\n");
    }

    @Test
    void j30everyKindIsAToastAndChatTakesOverWhenToastsAreOff() throws Exception {
        // Each command sets off one kind of message: a ping with no gate gives a warning, spawnat
        // gives a summon notice, "test zz" gives an unknown-rank error, and INTO_RUN gives the
        // ready count and the quest line.
        String out = run(null, "join Steve", "/solomining ping", "/solomining spawnat 0 65 20", "/solomining test zz",
                INTO_RUN);
        for (String toast : List.of("⚠ Solo Mining — There is no gate in this dimension.", "Solo Mining — A gate was summoned:",
                "✖ Solo Mining — Unknown rank zz.", "✓ Solo Mining — You are ready (1/1).", "» QUEST: Normal Gate — ")) {
            assertTrue(out.contains("[toast] " + toast), toast + "\n" + out);
        }
        // In the second run, with toasts switched off, the same ping message must reach the
        // player's chat with the "[Solo Mining]" prefix, and no toast may be printed.
        out = run("{\"useToastMessages\": false}", "join Steve", "/solomining ping");
        assertTrue(out.contains("[chat Steve] [Solo Mining] There is no gate in this dimension."), out);
        assertFalse(out.contains("[toast]"), out);
    }

    @Test
    void j31theInfoBoxShowsTheRunAndHidesOnExit() throws Exception {
        // The first render happens during the run and the second after the exit, so render(out, 1)
        // checks that the box is gone.
        String out = run(null, "join Steve", "/solomining spawnat 0 65 20", INTO_RUN, "render", "/solomining exit",
                "render");
        String box = render(out, 0);
        // The title, monster count, remaining time and the translucent #66000000 background fill
        // must appear in this order; [\s\S]* lets the gaps span newlines. The time starts with
        // "19:" because only a few hundred ticks have passed.
        assertTrue(Pattern.compile("text \"Rank . · Normal Gate\"[\\s\\S]*text \"Monsters left: \\d+\"[\\s\\S]*"
                + "text \"Time left: 19:\\d\\d\"[\\s\\S]*fill [\\d,]+ #66000000").matcher(box).find(), out);
        assertEquals("", render(out, 1), out);
    }

    @Test
    void j32aPingMarksTheGateForTenSeconds() throws Exception {
        // The renders come at 0, 190 and 200 ticks after the ping. At 20 ticks per second, the
        // marker must still be drawn at 190 ticks and gone at 200 ticks, which is ten seconds.
        String out = run(null, "join Steve", "/solomining spawnat 0 65 20", "/solomining ping", "render",
                "tick 190", "render", "tick 10", "render");
        assertTrue(render(out, 0).contains("text \"Normal Gate (Rank E)\" at 154,96"), out);
        assertTrue(render(out, 0).contains("text \"20 blocks\""), out);
        assertTrue(render(out, 1).contains("text \"20 blocks\""), out);
        assertEquals("", render(out, 2), out);
    }

    @Test
    void j33renderersAreMadeOnceAndTriggeredAnimationsAreKept() throws Exception {
        // A gate that lives one minute lets a creature out at half its life.
        String out = run("{\"portalExpireMinutes\": 1}", "join Steve", "give solomining:void_blade",
                "/solomining spawnat 0 65 20", "tick 605", "attack nearest 20", "entities 30");
        // The listing groups renderers by description: 41 creature types share one
        // CreatureRenderer template and one type uses ThrownItemRenderer, which totals 42. This
        // matches the 41 geckolib models read.
        assertTrue(out.contains("> client renderers: 42 created for 42 entity types of mods: {CreatureRenderer[model="
                + "solomining:entity/<type>, texture=solomining:textures/entity/<type>.png, layers=[AutoGlowingGeoLayer"
                + "(CreatureRenderer)], deathRotation=0.0]=41, ThrownItemRenderer=1}"), out);
        assertTrue(out.contains("geckolib read 41 models and 41 animation files"), out);
        // The gate's emerge trigger, then the death pose of the "move" controller once it is killed.
        assertTrue(Pattern.compile("  #\\d+ solomining:\\w+ .* playing \\{move=death}, anims \\{emerge=emerge[^}]*} \\(dead\\)")
                .matcher(out).find(), out);
    }

    @Test
    void j34aDisconnectClearsMarkersAndTheBox() throws Exception {
        // The ping is made before leave and rejoin, so the empty first render shows that
        // disconnecting drops markers. The second render is inside the run, and the last render,
        // after leaving again, must be empty.
        String out = run(null, "join Steve", "/solomining spawnat 0 65 20", "/solomining ping", "leave Steve",
                "join Steve", "render", INTO_RUN, "render", "leave Steve", "render");
        assertEquals("", render(out, 0), out);
        assertTrue(render(out, 1).contains("Normal Gate\""), out);
        assertEquals("", render(out, 2), out);
    }

    @Test
    void noToastNoChatWithBothSwitchesOff() throws Exception {
        // With both switches off, the ping message must appear neither as a toast nor in chat.
        String out = run("{\"useToastMessages\": false, \"fallbackToastMessagesToChat\": false}",
                "join Steve", "/solomining ping");
        assertFalse(out.contains("[toast]") || out.contains("[chat Steve]"), out);
    }

    @Test
    void markersKeepTheThreeNewestAndOnlyTheirDimension() throws Exception {
        // Four gates are spawned at z 20, 40, 60 and 80, and each ping is made from a different
        // spot. After this, the first render is in the overworld and the second is in the dungeon
        // dimension, where no overworld marker may be drawn.
        String out = run(null, "join Steve", "/solomining spawnat 0 65 20", "/solomining spawnat 0 65 40",
                "/solomining spawnat 0 65 60", "/solomining ping", "tp 0.5 65 35", "/solomining ping",
                "tp 0.5 65 55", "/solomining ping", "/solomining spawnat 0 65 80", "tp 0.5 65 75", "/solomining ping",
                "tp 0.5 65 0.5", "render", "tp 0.5 65 0.5 solomining:dungeon", "render");
        String drawn = render(out, 0);
        // The split length minus one counts how often the marker colour occurs. This works because
        // every draw line ends in a newline, so text always follows the last occurrence. Three
        // markers are expected for four pings.
        assertEquals(3, drawn.split("#FF7FD4FF shadow").length - 1, out);
        // The first ping's gate is the one 20 blocks from 0.5 65 0.5; it is the oldest marker, so
        // it must be the one that was dropped.
        assertFalse(drawn.contains("\"20 blocks\""), out);
        assertEquals("", render(out, 1), out);
    }

    /**
     * Encodes into a fresh buffer and decodes from that same buffer. The payload's equals must
     * then hold for the result, so every encoded field has to be read back in the same order.
     */
    private static <T> T roundTrip(StreamCodec<RegistryFriendlyByteBuf, T> codec, T payload) {
        RegistryFriendlyByteBuf buf = new RegistryFriendlyByteBuf();
        codec.encode(buf, payload);
        return codec.decode(buf);
    }

    @Test
    void payloadsComeBackFromTheirCodecs() {
        Component label = Component.translatable("solomining.hud.rank", "E").withStyle(ChatFormatting.GREEN);
        SoloMiningToastPayload toast = new SoloMiningToastPayload(label, Component.literal("m"), 3);
        DungeonHudPayload hud = new DungeonHudPayload(true, label, Component.literal("a"), Component.empty(),
                Component.literal("c"), 0.25f, 0xFF112233, Component.literal("Boss"), 0.5f, 0xFF445566);
        PortalPingPayload ping = new PortalPingPayload(UUID.randomUUID(), label, 1.5, 66.5, -3.25, "dim");
        assertEquals(toast, roundTrip(SoloMiningToastPayload.CODEC, toast));
        assertEquals(hud, roundTrip(DungeonHudPayload.CODEC, hud));
        assertEquals(ping, roundTrip(PortalPingPayload.CODEC, ping));
    }

    /**
     * Updates the box with the payload and then renders it on a 427 by 240 target; the texts it
     * drew are returned in drawing order.
     */
    private static List<String> boxTexts(DungeonHudPayload payload) {
        DungeonInfoBox.update(payload);
        GuiGraphicsExtractor graphics = new GuiGraphicsExtractor(427, 240, false);
        DungeonInfoBox.render(graphics, new DeltaTracker());
        return graphics.texts();
    }

    /**
     * Fixes the title "T" and one line "L1", with two empty lines, so that only visibility, boss
     * name and health vary between cases.
     */
    private static DungeonHudPayload box(boolean visible, String boss, float health) {
        return new DungeonHudPayload(visible, Component.literal("T"), Component.literal("L1"), Component.empty(),
                Component.empty(), 0.5f, 0xFFFFFFFF, Component.literal(boss), health, 0xFFFF0000);
    }

    @Test
    void theBoxHidesAndShowsTheBossOnlyWithANameAndHealth() {
        // A health of 0.0 still shows the boss, but a negative health, an empty name, an invisible
        // payload or null hide it. The two empty components are never drawn, which is why only T
        // and L1 remain.
        assertEquals(List.of("T", "L1", "Wyrm"), boxTexts(box(true, "Wyrm", 0.0f)));
        assertEquals(List.of("T", "L1"), boxTexts(box(true, "Wyrm", -1.0f)));
        assertEquals(List.of("T", "L1"), boxTexts(box(true, "", 0.5f)));
        assertEquals(List.of(), boxTexts(box(false, "Wyrm", 0.5f)));
        assertEquals(List.of(), boxTexts(null));
    }
}
