/*
 * Keeps up to three short-lived world-position pings from the server and draws them each HUD frame
 * as pulsing diamonds with a name and distance label. add and clear change the shared static list,
 * and render reads and prunes it. SoloMiningClient calls all three on the client thread, so the
 * list is never locked. Each frame drops pings older than ten seconds and skips those in another
 * dimension. It projects the rest to screen space with a pinhole camera built from the player's
 * eye and look vector, and pins off-screen points to the screen edge.
 */
package com.melrodex.solomining.client;

import com.melrodex.solomining.network.PortalPingPayload;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.UUID;

import net.minecraft.client.DeltaTracker;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.network.chat.Component;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class PortalPingMarkers {
    /**
     * Age at which a marker is removed; the last quarter of this time is a fade-out.
     */
    private static final long DURATION_MS = 10_000L;
    private static final int MAX_VISIBLE = 3;
    private static final int EDGE_MARGIN = 14;
    private static final double FOV_DEGREES = 70.0;

    private static final int COLOR_CORE = 0xFFFFFFFF;
    private static final int COLOR_RING = 0xFF7FD4FF;
    private static final int COLOR_GLOW = 0xFF2A6FA8;
    private static final int COLOR_TEXT = 0xFFFFFFFF;
    private static final int COLOR_TEXT_SHADOW = 0xB0000000;
    private static final Logger LOGGER = LoggerFactory.getLogger("solomining-ping");

    /**
     * Ordered oldest first: add appends, and the size cap trims from index 0.
     */
    private static final List<Marker> MARKERS = new ArrayList<>();
    /**
     * Set by the first render exception and never reset, since clear does not touch it.
     */
    private static boolean renderFailed;

    private PortalPingMarkers() {
        // Utility class.
    }

    public static void add(PortalPingPayload payload) {
        if (payload == null) {
            return;
        }
        // A repeated marker id replaces the old entry and restarts its ten-second life, so the
        // same ping never shows twice.
        MARKERS.removeIf(marker -> marker.id.equals(payload.markerId()));
        MARKERS.add(new Marker(payload.markerId(), payload.label(), payload.x(), payload.y(), payload.z(),
                payload.dimension(), System.currentTimeMillis()));
        // When a fourth marker arrives, the oldest one is removed and the three newest remain.
        // Markers in other dimensions count toward this cap too.
        while (MARKERS.size() > MAX_VISIBLE) {
            MARKERS.remove(0);
        }
    }

    public static void clear() {
        MARKERS.clear();
    }

    public static void render(GuiGraphicsExtractor graphics, DeltaTracker deltaTracker) {
        if (renderFailed) {
            return;
        }
        // Any throwable, including errors, turns the overlay off so that it does not fail again on
        // every later HUD frame.
        try {
            renderMarkers(graphics);
        } catch (Throwable t) {
            renderFailed = true;
            LOGGER.error("Solo Mining portal ping markers disabled after a render error", t);
        }
    }

    private static void renderMarkers(GuiGraphicsExtractor graphics) {
        if (MARKERS.isEmpty()) {
            return;
        }
        long now = System.currentTimeMillis();
        // Expired markers are pruned here during drawing, so a marker only leaves the list when
        // the HUD is rendered.
        Iterator<Marker> iterator = MARKERS.iterator();
        while (iterator.hasNext()) {
            if (now - iterator.next().createdAtMs >= DURATION_MS) {
                iterator.remove();
            }
        }
        if (MARKERS.isEmpty()) {
            return;
        }

        Minecraft client = Minecraft.getInstance();
        if (client == null || client.player == null || client.level == null || client.font == null) {
            return;
        }
        // The pruning above still runs while the HUD is hidden.
        if (client.gui != null && client.gui.hud != null && client.gui.hud.isHidden()) {
            return;
        }

        LocalPlayer player = client.player;
        String dimension = client.level.dimension().toString();
        Vec3 eye = player.getEyePosition();
        Vec3 look = player.getLookAngle();
        int screenWidth = graphics.guiWidth();
        int screenHeight = graphics.guiHeight();
        Font font = client.font;

        for (Marker marker : MARKERS) {
            // The payload's dimension string must exactly equal the string form of the level's
            // dimension key.
            if (!marker.dimension.equals(dimension)) {
                continue;
            }
            Projected point = project(marker.x, marker.y, marker.z, eye, look, screenWidth, screenHeight);
            // Null means the point is behind the camera or less than 0.08 blocks in front of it.
            // Such markers are not drawn at all rather than pinned to an edge.
            if (point == null) {
                continue;
            }

            // Alpha stays full until 7.5 s, then fades linearly. At 9 s, life is 0.1, so alpha is
            // round(0.4 × 255) = 102.
            double life = 1.0 - (now - marker.createdAtMs) / (double) DURATION_MS;
            int alpha = (int) Math.round(Mth.clamp(life * 4.0, 0.0, 1.0) * 255.0);
            // Alpha reaches 8 or less only in about the final 83 ms, and drawing is skipped then.
            if (alpha <= 8) {
                continue;
            }
            // A one-second sine pulse scales the ring between 0.44 and 1.0 of alpha, so at alpha
            // 255 the ring swings between 112 and 255.
            int pulse = (int) Math.round(alpha * (0.72 + 0.28 * Math.sin(now % 1000L / 1000.0 * Math.PI * 2.0)));
            drawMarker(graphics, point.x, point.y, alpha, pulse, point.offScreen);
            drawLabel(graphics, font, marker, player, point, alpha);
        }
    }

    private static void drawMarker(GuiGraphicsExtractor graphics, int x, int y, int alpha, int pulse,
            boolean offScreen) {
        // The horizontal and vertical glow bars form a 15 × 3 cross, because fill's end
        // coordinates are exclusive. Their alpha is capped at 120.
        graphics.fill(x - 7, y - 1, x + 8, y + 2, withAlpha(COLOR_GLOW, Math.min(120, alpha)));
        graphics.fill(x - 1, y - 7, x + 2, y + 8, withAlpha(COLOR_GLOW, Math.min(120, alpha)));
        // Three concentric diamond outlines of radius 7, 5 and 2 are drawn; only the middle ring
        // pulses.
        drawDiamond(graphics, x, y, 7, withAlpha(COLOR_GLOW, Math.min(95, alpha)));
        drawDiamond(graphics, x, y, 5, withAlpha(COLOR_RING, pulse));
        drawDiamond(graphics, x, y, 2, withAlpha(COLOR_CORE, Math.min(225, alpha)));

        if (!offScreen) {
            return;
        }
        // Off-screen markers get four L-shaped corner brackets at ±10 px, showing that the point
        // was clamped.
        int corner = withAlpha(COLOR_RING, Math.min(200, alpha));
        graphics.fill(x - 10, y - 10, x - 8, y - 9, corner);
        graphics.fill(x - 10, y - 10, x - 9, y - 8, corner);
        graphics.fill(x + 8, y - 10, x + 10, y - 9, corner);
        graphics.fill(x + 9, y - 10, x + 10, y - 8, corner);
        graphics.fill(x - 10, y + 9, x - 8, y + 10, corner);
        graphics.fill(x - 10, y + 8, x - 9, y + 10, corner);
        graphics.fill(x + 8, y + 9, x + 10, y + 10, corner);
        graphics.fill(x + 9, y + 8, x + 10, y + 10, corner);
    }

    private static void drawLabel(GuiGraphicsExtractor graphics, Font font, Marker marker,
            LocalPlayer player, Projected point, int alpha) {
        // Distance is measured from the player's feet position, not from the eye used for
        // projection, and is rounded to whole blocks.
        int distance = (int) Math.round(Math.sqrt((marker.x - player.getX()) * (marker.x - player.getX())
                + (marker.y - player.getY()) * (marker.y - player.getY())
                + (marker.z - player.getZ()) * (marker.z - player.getZ())));
        Component name = marker.label;
        Component range = Component.translatable("solomining.ping.distance", distance);
        int nameWidth = font.width(name);
        int rangeWidth = font.width(range);
        int nameX = point.x - nameWidth / 2;
        int rangeX = point.x - rangeWidth / 2;
        // The name sits 24 px above the marker centre and the distance 13 px below it, both
        // centred horizontally on the marker.
        int nameY = point.y - 24;
        int rangeY = point.y + 13;

        // Each text is drawn twice: first a shadow one pixel down and to the right, then the
        // coloured text on top.
        graphics.text(font, name, nameX + 1, nameY + 1, withAlpha(COLOR_TEXT_SHADOW, alpha));
        graphics.text(font, name, nameX, nameY, withAlpha(COLOR_TEXT, alpha));
        graphics.text(font, range, rangeX + 1, rangeY + 1, withAlpha(COLOR_TEXT_SHADOW, alpha));
        graphics.text(font, range, rangeX, rangeY, withAlpha(COLOR_RING, alpha));
    }

    private static void drawDiamond(GuiGraphicsExtractor graphics, int centerX, int centerY, int size, int color) {
        // For each row dy, the two pixels where |dx| + |dy| = size are filled, giving a hollow
        // outline. In the top and bottom rows dx is 0, so both fills hit the same pixel.
        for (int dy = -size; dy <= size; dy++) {
            int dx = size - Math.abs(dy);
            graphics.fill(centerX - dx, centerY + dy, centerX - dx + 1, centerY + dy + 1, color);
            graphics.fill(centerX + dx, centerY + dy, centerX + dx + 1, centerY + dy + 1, color);
        }
    }

    /**
     * Returns the GUI-scaled screen position of a world point, or null when the point is not in
     * front of the eye.
     */
    private static Projected project(double x, double y, double z, Vec3 eye, Vec3 look,
            int screenWidth, int screenHeight) {
        double dx = x - eye.x;
        double dy = y - eye.y;
        double dz = z - eye.z;

        double length = Math.sqrt(look.x * look.x + look.y * look.y + look.z * look.z);
        if (length <= 0.0001) {
            return null;
        }
        double fx = look.x / length;
        double fy = look.y / length;
        double fz = look.z / length;

        // The right axis is the look vector turned a quarter turn about world Y and kept
        // horizontal. Looking along +z gives (-1, 0, 0).
        double rx = -fz;
        double ry = 0.0;
        double rz = fx;
        double rLength = Math.sqrt(rx * rx + rz * rz);
        // Looking straight up or down leaves no horizontal perpendicular, so world +x is used
        // instead.
        if (rLength <= 0.0001) {
            rx = 1.0;
            rz = 0.0;
            rLength = 1.0;
        }
        rx /= rLength;
        rz /= rLength;

        // The up axis is right × forward, which is perpendicular to both. For forward (0, 0, 1)
        // and right (-1, 0, 0) it is (0, 1, 0).
        double ux = ry * fz - rz * fy;
        double uy = rz * fx - rx * fz;
        double uz = rx * fy - ry * fx;
        double uLength = Math.sqrt(ux * ux + uy * uy + uz * uz);
        if (uLength <= 0.0001) {
            ux = 0.0;
            uy = 1.0;
            uz = 0.0;
        } else {
            ux /= uLength;
            uy /= uLength;
            uz /= uLength;
        }

        double depth = dx * fx + dy * fy + dz * fz;
        if (depth <= 0.08) {
            return null;
        }
        double right = dx * rx + dy * ry + dz * rz;
        double up = dx * ux + dy * uy + dz * uz;
        // Focal length in pixels comes from a fixed 70° vertical field of view. A 240-px-high
        // screen gives 120 / tan 35° ≈ 171, so a point 1 block right at depth 10 lands about 17 px
        // right of centre.
        double focal = (screenHeight * 0.5) / Math.tan(Math.toRadians(FOV_DEGREES) * 0.5);

        int rawX = (int) Math.round(screenWidth * 0.5 + right * focal / depth);
        int rawY = (int) Math.round(screenHeight * 0.5 - up * focal / depth);
        // Math.max keeps the clamp range valid on screens narrower than 28 px. Any coordinate that
        // was clamped marks the point as off-screen.
        int clampedX = Mth.clamp(rawX, EDGE_MARGIN, Math.max(EDGE_MARGIN, screenWidth - EDGE_MARGIN));
        int clampedY = Mth.clamp(rawY, EDGE_MARGIN, Math.max(EDGE_MARGIN, screenHeight - EDGE_MARGIN));
        return new Projected(clampedX, clampedY, clampedX != rawX || clampedY != rawY);
    }

    private static int withAlpha(int color, int alpha) {
        // Replaces the top byte with the clamped alpha, so withAlpha(COLOR_RING, 128) gives
        // 0x807FD4FF.
        return (Mth.clamp(alpha, 0, 255) << 24) | (color & 0x00FFFFFF);
    }

    private record Marker(UUID id, Component label, double x, double y, double z, String dimension,
            long createdAtMs) {
    }

    private record Projected(int x, int y, boolean offScreen) {
    }
}
