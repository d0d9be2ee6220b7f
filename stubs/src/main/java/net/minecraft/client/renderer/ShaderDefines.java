/* Stand-in for Minecraft's ShaderDefines: the #define lines put in front of a shader's text. */
package net.minecraft.client.renderer;

import java.util.LinkedHashMap;
import java.util.Map;

public record ShaderDefines(Map<String, String> values) {
    public static final ShaderDefines EMPTY = new ShaderDefines(new LinkedHashMap<>());

    /** The defines as GLSL lines, one "#define NAME VALUE" each. */
    public String toSource() {
        StringBuilder out = new StringBuilder();
        values.forEach((name, value) -> out.append("#define ").append(name).append(' ').append(value).append('\n'));
        return out.toString();
    }
}
