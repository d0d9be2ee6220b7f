/* Stand-in for Minecraft's PlayerAdvancements: the advancement criteria one player has been awarded. */
package net.minecraft.server;

import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import net.minecraft.advancements.AdvancementHolder;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerPlayer;

public class PlayerAdvancements {
    private final ServerPlayer player;
    private final Map<Identifier, Set<String>> awarded = new HashMap<>();
    private final Set<Identifier> done = new LinkedHashSet<>();

    public PlayerAdvancements(ServerPlayer player) {
        this.player = player;
    }

    /** Awards one criterion; true when it was new. Completing the advancement prints it like a toast. */
    public boolean award(AdvancementHolder advancement, String criterion) {
        Set<String> criteria = awarded.computeIfAbsent(advancement.id(), id -> new HashSet<>());
        if (!criteria.add(criterion)) {
            return false;
        }
        boolean complete = advancement.criteria() == null || advancement.criteria().isEmpty()
                || criteria.containsAll(advancement.criteria());
        if (complete && done.add(advancement.id())) {
            String title = advancement.title() == null ? advancement.id().toString() : advancement.title().getString();
            System.out.println("[advancement " + player.getGameProfile().name() + "] " + title);
        }
        return true;
    }
}
