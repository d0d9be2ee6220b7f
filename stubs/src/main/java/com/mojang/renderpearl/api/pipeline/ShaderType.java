/* Stand-in for the render library's ShaderType: the stage a shader runs in. */
package com.mojang.renderpearl.api.pipeline;

public enum ShaderType {
    VERTEX,
    FRAGMENT
}
