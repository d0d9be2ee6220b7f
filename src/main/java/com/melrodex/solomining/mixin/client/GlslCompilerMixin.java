/*
 * Wraps GlslCompiler.compileToSpv so each GLSL-to-SPIR-V compile goes through
 * ShaderCompileThread.run, the same entry point the other shader mixins use, and the compiled
 * module is returned as produced.
 */
package com.melrodex.solomining.mixin.client;

import com.llamalad7.mixinextras.injector.wrapmethod.WrapMethod;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.melrodex.solomining.client.ShaderCompileThread;
import com.mojang.renderpearl.api.pipeline.ShaderSource;
import com.mojang.renderpearl.api.pipeline.ShaderType;
import com.mojang.renderpearl.backend.api.SpvModule;
import com.mojang.renderpearl.frontend.shaders.GlslCompiler;

import net.minecraft.client.renderer.ShaderDefines;

import org.spongepowered.asm.mixin.Mixin;

@Mixin(GlslCompiler.class)
public abstract class GlslCompilerMixin {
    /**
     * All five arguments are forwarded in their original order; the solomining$ prefix keeps this
     * handler from clashing with members of the target class.
     */
    @WrapMethod(method = "compileToSpv")
    private SpvModule solomining$serialize(final String debugLabel,
                                           final String source,
                                           final ShaderType shaderType,
                                           final ShaderDefines defines,
                                           final ShaderSource shaderSource,
                                           final Operation<SpvModule> original) {
        return ShaderCompileThread.run(() -> original.call(debugLabel, source, shaderType, defines, shaderSource));
    }
}
