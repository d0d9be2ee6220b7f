/*
 * Sends both SPIR-V reflection and module closing through ShaderCompileThread.run, the same entry
 * point that shader compilation uses.
 */
package com.melrodex.solomining.mixin.client;

import com.llamalad7.mixinextras.injector.wrapmethod.WrapMethod;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.melrodex.solomining.client.ShaderCompileThread;
import com.mojang.renderpearl.frontend.shaders.SPIRVModule;

import org.spongepowered.asm.mixin.Mixin;

@Mixin(SPIRVModule.class)
public abstract class SpirvModuleMixin {
    @WrapMethod(method = "doReflection")
    private void solomining$serializeReflection(final Operation<Void> original) {
        ShaderCompileThread.run(() -> original.call());
    }

    /**
     * original.call yields null for these void methods, and the result is dropped.
     */
    @WrapMethod(method = "close")
    private void solomining$serializeClose(final Operation<Void> original) {
        ShaderCompileThread.run(() -> original.call());
    }
}
