/* Stand-in for the render library's GlPipelineRecompiler: turns a pipeline shader into SPIR-V and back into GLSL text. */
package com.mojang.renderpearl.backend.opengl;

import com.mojang.renderpearl.api.pipeline.ShaderSource;
import com.mojang.renderpearl.backend.api.BackendRenderPipeline;
import com.mojang.renderpearl.backend.api.SpvModule;
import com.mojang.renderpearl.frontend.shaders.GlslCompiler;

import net.minecraft.client.renderer.ShaderDefines;

public class GlPipelineRecompiler {
    /** The shader compiled and turned back into text, under a header naming its stage and the threads that did the work. */
    public String decompileShader(BackendRenderPipeline.CreateInfo.Shader shader) {
        SpvModule spv = new GlslCompiler().compileToSpv("pipeline", shader.source(), shader.type(), ShaderDefines.EMPTY,
                new ShaderSource("pipeline"));
        return "// " + shader.type() + " shader, decompiled on " + Thread.currentThread().getName() + " (its compile on "
                + spv.compiledOnThread() + ")\n" + spv.source();
    }
}
