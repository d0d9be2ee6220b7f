/* Stand-in for Minecraft's RenderPipelines: names of the pipelines GUI drawing calls pass along. */
package net.minecraft.client.renderer;

public final class RenderPipelines {
    public static final String GUI_TEXTURED = "gui_textured";
}
