package com.melrodex.solomining.mixin.client;

import com.llamalad7.mixinextras.injector.wrapmethod.WrapMethod;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.melrodex.solomining.client.ShaderCompileThread;
import com.mojang.renderpearl.backend.api.BackendRenderPipeline;
import com.mojang.renderpearl.backend.opengl.GlPipelineRecompiler;

import org.spongepowered.asm.mixin.Mixin;

@Mixin(GlPipelineRecompiler.class)
public abstract class GlPipelineRecompilerMixin {
    /**
     * WrapMethod covers the whole target method; original.call runs its body with the same shader
     * argument.
     */
    @WrapMethod(method = "decompileShader")
    private String solomining$serialize(final BackendRenderPipeline.CreateInfo.Shader shader, final Operation<String> original) {
        return ShaderCompileThread.run(() -> original.call(shader));
    }
}
