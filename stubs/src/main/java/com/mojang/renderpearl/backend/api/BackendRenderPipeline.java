/* Stand-in for the render library's BackendRenderPipeline: only its description of a pipeline's shaders. */
package com.mojang.renderpearl.backend.api;

import com.mojang.renderpearl.api.pipeline.ShaderType;

public interface BackendRenderPipeline {
    /** What a pipeline is created from. */
    final class CreateInfo {
        /** One shader of the pipeline: its stage and GLSL text. */
        public record Shader(ShaderType type, String source) {
        }
    }
}
