/*
 * Stand-in for the render library's SPIRVModule: a loaded module. Reflection counts the uniform
 * declarations of its text; both steps remember the thread they ran on.
 */
package com.mojang.renderpearl.frontend.shaders;

import com.mojang.renderpearl.backend.api.SpvModule;

public class SPIRVModule implements AutoCloseable {
    private final SpvModule module;
    private int uniformCount = -1;
    private String reflectedOnThread;
    private String closedOnThread;

    public SPIRVModule(SpvModule module) {
        this.module = module;
    }

    public void doReflection() {
        int count = 0;
        for (String line : module.source().split("\n")) {
            if (line.trim().startsWith("uniform ")) {
                count++;
            }
        }
        uniformCount = count;
        reflectedOnThread = Thread.currentThread().getName();
    }

    @Override
    public void close() {
        closedOnThread = Thread.currentThread().getName();
    }

    @Override
    public String toString() {
        return "SPIRVModule[" + module.label() + ", uniforms=" + uniformCount + ", reflected on " + reflectedOnThread
                + ", closed on " + closedOnThread + "]";
    }
}
