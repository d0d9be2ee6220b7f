/* Stand-in for the render library's GlPipelineRecompiler: turns a pipeline shader back into GLSL text. */
package com.mojang.renderpearl.backend.opengl;

import com.mojang.renderpearl.backend.api.BackendRenderPipeline;

public class GlPipelineRecompiler {
    /** The shader's GLSL text under a header naming its stage and the thread that did the work. */
    public String decompileShader(BackendRenderPipeline.CreateInfo.Shader shader) {
        return "// " + shader.type() + " shader, decompiled on " + Thread.currentThread().getName() + "\n"
                + shader.source();
    }
}
