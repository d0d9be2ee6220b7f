/* Stand-in for the render library's ShaderSource: where a shader's text came from (a resource name). */
package com.mojang.renderpearl.api.pipeline;

public record ShaderSource(String name) {
}
