/* Stand-in for the render library's SpvModule: a "compiled" shader, here its final text and the thread it was made on. */
package com.mojang.renderpearl.backend.api;

import com.mojang.renderpearl.api.pipeline.ShaderType;

public record SpvModule(String label, ShaderType type, String source, String compiledOnThread) {
}
