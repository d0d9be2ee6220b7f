/* Stand-in for Minecraft's PermissionCheck: passes when a source's permission level reaches a required level. */
package net.minecraft.server.permissions;

public final class PermissionCheck {
    private final int requiredLevel;

    public PermissionCheck(int requiredLevel) {
        this.requiredLevel = requiredLevel;
    }

    /** @param permissionLevel the level from CommandSourceStack.permissions() */
    public boolean check(int permissionLevel) {
        return permissionLevel >= requiredLevel;
    }
}
