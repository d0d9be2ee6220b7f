/* Stand-in for the render library's GlslCompiler: "compiles" GLSL by putting the defines in front of it; unbalanced braces are a compile error. */
package com.mojang.renderpearl.frontend.shaders;

import com.mojang.renderpearl.api.pipeline.ShaderSource;
import com.mojang.renderpearl.api.pipeline.ShaderType;
import com.mojang.renderpearl.backend.api.SpvModule;

import net.minecraft.client.renderer.ShaderDefines;

public class GlslCompiler {
    public SpvModule compileToSpv(String debugLabel, String source, ShaderType shaderType, ShaderDefines defines,
                                  ShaderSource shaderSource) {
        String label = debugLabel + " (" + shaderSource.name() + ")";
        if (source.chars().filter(c -> c == '{').count() != source.chars().filter(c -> c == '}').count()) {
            throw new IllegalArgumentException(label + ": unbalanced braces");
        }
        return new SpvModule(label, shaderType, defines.toSource() + source, Thread.currentThread().getName());
    }
}
