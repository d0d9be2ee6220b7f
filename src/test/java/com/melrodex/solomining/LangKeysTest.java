/*
 * Collects every translation key the main sources use and checks that en_us.json defines each one.
 * It scans each .java file under src/main/java for quoted literals starting with "solomining.",
 * adds the keys the code builds at run time from enum constants, then removes every key the
 * language file has. Whatever remains fails the assertion as a sorted list. The paths are
 * relative, so the test must run with the project root as its working directory.
 */
package com.melrodex.solomining;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.melrodex.solomining.dungeon.BossAbility;
import com.melrodex.solomining.dungeon.BossPhase;
import com.melrodex.solomining.dungeon.CaveStyle;
import com.melrodex.solomining.dungeon.DeathMode;
import com.melrodex.solomining.dungeon.DungeonGateType;
import com.melrodex.solomining.dungeon.DungeonTheme;
import com.melrodex.solomining.dungeon.GateAffix;
import com.melrodex.solomining.dungeon.Landscape;
import com.melrodex.solomining.item.GearSet;
import com.melrodex.solomining.shop.GearTier;
import com.melrodex.solomining.shop.ShopPage;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Locale;
import java.util.Set;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;
import org.junit.jupiter.api.Test;

/** Every translation key the code uses, literal or built from an enum, is in en_us.json. */
class LangKeysTest {
    /**
     * The capture excludes the quotes, and the closing quote must follow the allowed characters
     * directly, so a literal with an uppercase letter, a space or a format placeholder after the
     * prefix is not matched at all.
     */
    private static final Pattern LITERAL = Pattern.compile("\"(solomining\\.[a-z0-9_.]+)\"");

    @Test
    void everyKeyIsTranslated() throws IOException {
        // A TreeSet drops duplicates, so a key used in many files is checked once, and it keeps
        // keys in alphabetical order.
        Set<String> keys = new TreeSet<>();
        // try-with-resources closes the walk's stream, which holds directory handles open while it
        // is read.
        try (Stream<Path> files = Files.walk(Path.of("src/main/java"))) {
            for (Path file : files.filter(p -> p.toString().endsWith(".java")).toList()) {
                Matcher m = LITERAL.matcher(Files.readString(file));
                // Each find resumes after the previous match, so every literal in the file is
                // collected, not only the first.
                while (m.find()) {
                    String key = m.group(1);
                    // Prefixes of built keys end in '.'; file names are not keys.
                    if (!key.endsWith(".") && !key.endsWith(".json")) keys.add(key);
                }
            }
        }
        // Enum-built keys never appear as whole literals, so they are added here. Two themes that
        // share a cave style add the same cave key only once.
        for (DungeonGateType t : DungeonGateType.values()) keys.add(t.translationKey());
        for (DungeonTheme t : DungeonTheme.values()) {
            keys.add(t.translationKey());
            keys.add("solomining.cave." + CaveStyle.forTheme(t).key());
        }
        // low lowercases the constant's name, so a constant named ABC_DEF adds
        // "solomining.landscape.abc_def".
        for (Landscape l : Landscape.values()) keys.add("solomining.landscape." + low(l));
        for (GateAffix a : GateAffix.values()) keys.add("solomining.affix." + low(a));
        for (BossPhase p : BossPhase.values()) addTitleMessage(keys, "solomining.phase." + low(p));
        for (BossAbility a : BossAbility.values()) addTitleMessage(keys, "solomining.ability." + low(a));
        // Each death mode needs its name key and a second key made by appending ".description" to
        // it.
        for (DeathMode d : DeathMode.values()) {
            keys.add(d.translationKey());
            keys.add(d.translationKey() + ".description");
        }
        for (ShopPage p : ShopPage.values()) keys.add("solomining.shop.page." + low(p));
        for (GearTier t : GearTier.values()) keys.add("solomining.shop.tier." + low(t));
        // Gear set keys use the set's id field, not the lowercased constant name.
        for (GearSet s : GearSet.values()) keys.add("solomining.gear.bonus." + s.id);

        // getAsJsonObject throws if the file's top level is not an object, which also fails the
        // test.
        JsonObject lang = JsonParser.parseString(Files.readString(
                Path.of("src/main/resources/assets/solomining/lang/en_us.json"))).getAsJsonObject();
        Set<String> missing = new TreeSet<>(keys);
        // has checks the object's top-level members only, so a key counts as present only if the
        // file has it as a flat dotted name.
        missing.removeIf(lang::has);
        assertTrue(missing.isEmpty(), "keys missing from en_us.json: " + missing);
    }

    /**
     * Boss phases and abilities each need a pair of keys: base plus ".title" and base plus
     * ".message".
     */
    private static void addTitleMessage(Set<String> keys, String base) {
        keys.add(base + ".title");
        keys.add(base + ".message");
    }

    /**
     * Locale.ROOT keeps the result independent of the machine's default locale; under a Turkish
     * locale, for example, 'I' would otherwise lowercase to a dotless i.
     */
    private static String low(Enum<?> e) {
        return e.name().toLowerCase(Locale.ROOT);
    }
}
