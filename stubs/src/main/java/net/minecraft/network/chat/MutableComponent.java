/* Stand-in for Minecraft's MutableComponent: a text node (literal or translatable with args), its style and siblings. */
package net.minecraft.network.chat;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.EnumSet;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import net.minecraft.ChatFormatting;

public final class MutableComponent implements Component {
    final boolean translatable;
    /** The literal text, or the translation key. */
    final String text;
    final Object[] args;
    /** The colour (one of the colour codes) or null. */
    ChatFormatting color;
    /** The format flags (bold, italic, ...). */
    final Set<ChatFormatting> formats = EnumSet.noneOf(ChatFormatting.class);
    final List<Component> siblings = new ArrayList<>();

    MutableComponent(boolean translatable, String text, Object[] args) {
        this.translatable = translatable;
        this.text = text == null ? "" : text;
        this.args = args;
    }

    /** Applies the codes in order: a colour replaces the colour, a flag is added, RESET clears. */
    public MutableComponent withStyle(ChatFormatting... formatting) {
        for (ChatFormatting f : formatting) {
            if (f == null) {
                continue;
            }
            if (f == ChatFormatting.RESET) {
                color = null;
                formats.clear();
            } else if (f.isColor()) {
                color = f;
            } else {
                formats.add(f);
            }
        }
        return this;
    }

    public MutableComponent append(Component sibling) {
        siblings.add(sibling);
        return this;
    }

    public MutableComponent append(String literal) {
        return append(Component.literal(literal));
    }

    @Override
    public MutableComponent copy() {
        MutableComponent c = new MutableComponent(translatable, text, args.clone());
        c.color = color;
        c.formats.addAll(formats);
        c.siblings.addAll(siblings);
        return c;
    }

    @Override
    public String getString() {
        StringBuilder sb = new StringBuilder();
        appendOwnText(sb);
        for (Component s : siblings) {
            sb.append(s.getString());
        }
        return sb.toString();
    }

    private void appendOwnText(StringBuilder sb) {
        if (!translatable) {
            sb.append(text);
            return;
        }
        // Keys are looked up only in the en_us files that Lang gathers from every namespace on the
        // class path, with no other language and no resource pack; the game's client uses the
        // selected language and its packs.
        String pattern = Lang.get(text);
        if (pattern == null) {
            sb.append(text);
            return;
        }
        Matcher m = ARG.matcher(pattern);
        int last = 0;
        int next = 0;
        while (m.find()) {
            sb.append(pattern, last, m.start());
            last = m.end();
            if ("%".equals(m.group(2))) {
                sb.append('%');
                continue;
            }
            // Here any letter after the percent sign takes an argument, not only s; the game's
            // translatable text accepts only %s and %% and treats any other letter as a format
            // error.
            int index = m.group(1) != null ? Integer.parseInt(m.group(1)) - 1 : next++;
            sb.append(index >= 0 && index < args.length ? argString(args[index]) : "");
        }
        sb.append(pattern.substring(last));
    }

    private static final Pattern ARG = Pattern.compile("%(?:(\\d+)\\$)?([A-Za-z%])");

    private static String argString(Object arg) {
        if (arg instanceof Component) {
            return ((Component) arg).getString();
        }
        return String.valueOf(arg);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof MutableComponent)) {
            return false;
        }
        MutableComponent c = (MutableComponent) o;
        return translatable == c.translatable && text.equals(c.text) && Arrays.equals(args, c.args)
                && color == c.color && formats.equals(c.formats) && siblings.equals(c.siblings);
    }

    @Override
    public int hashCode() {
        return Objects.hash(translatable, text, Arrays.hashCode(args), color, formats, siblings);
    }

    @Override
    public String toString() {
        return (translatable ? "translation{key='" + text + "', args=" + Arrays.toString(args) + "}"
                : "literal{" + text + "}")
                + (color != null || !formats.isEmpty() ? ", style=" + color + formats : "")
                + (siblings.isEmpty() ? "" : ", siblings=" + siblings);
    }

    /** The en_us translations of every assets/NAMESPACE/lang/en_us.json on the class path, loaded once. */
    static final class Lang {
        private static Map<String, String> table;

        static synchronized String get(String key) {
            if (table == null) {
                table = load();
            }
            return table.get(key);
        }

        private static Map<String, String> load() {
            Map<String, String> out = new HashMap<>();
            String cp = System.getProperty("java.class.path", "");
            for (String entry : cp.split(java.io.File.pathSeparator)) {
                if (entry.isEmpty()) {
                    continue;
                }
                Path p = Paths.get(entry);
                try {
                    if (Files.isDirectory(p)) {
                        Path assets = p.resolve("assets");
                        if (Files.isDirectory(assets)) {
                            try (DirectoryStream<Path> dirs = Files.newDirectoryStream(assets)) {
                                for (Path ns : dirs) {
                                    Path lang = ns.resolve("lang").resolve("en_us.json");
                                    if (Files.isRegularFile(lang)) {
                                        try (InputStream in = Files.newInputStream(lang)) {
                                            read(in, out);
                                        }
                                    }
                                }
                            }
                        }
                    } else if (Files.isRegularFile(p) && entry.endsWith(".jar")) {
                        try (ZipFile zip = new ZipFile(p.toFile())) {
                            Enumeration<? extends ZipEntry> entries = zip.entries();
                            while (entries.hasMoreElements()) {
                                ZipEntry e = entries.nextElement();
                                String n = e.getName();
                                if (n.startsWith("assets/") && n.endsWith("/lang/en_us.json")
                                        && n.split("/").length == 4) {
                                    try (InputStream in = zip.getInputStream(e)) {
                                        read(in, out);
                                    }
                                }
                            }
                        }
                    }
                } catch (Exception e) {
                    System.err.println("[lang] could not read " + entry + ": " + e);
                }
            }
            return out;
        }

        private static void read(InputStream in, Map<String, String> out) {
            try (Reader r = new InputStreamReader(in, StandardCharsets.UTF_8)) {
                JsonObject obj = JsonParser.parseReader(r).getAsJsonObject();
                for (Map.Entry<String, JsonElement> e : obj.entrySet()) {
                    if (e.getValue().isJsonPrimitive()) {
                        out.put(e.getKey(), e.getValue().getAsString());
                    }
                }
            } catch (Exception e) {
                System.err.println("[lang] bad lang file: " + e);
            }
        }
    }
}
