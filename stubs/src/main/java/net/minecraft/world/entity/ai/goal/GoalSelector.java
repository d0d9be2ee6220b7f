/* Stand-in for Minecraft's GoalSelector: a mob's goals, run each tick in priority order (lower first). */
package net.minecraft.world.entity.ai.goal;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

public class GoalSelector {
    private static final class Entry {
        final int priority;
        final Goal goal;
        boolean running;

        Entry(int priority, Goal goal) {
            this.priority = priority;
            this.goal = goal;
        }
    }

    private final List<Entry> entries = new ArrayList<>();

    public void addGoal(int priority, Goal goal) {
        entries.add(new Entry(priority, goal));
        entries.sort(Comparator.comparingInt(e -> e.priority));
    }

    /** Stops goals that can no longer run, starts the ones that can, and ticks every running goal. */
    public void tick() {
        for (Entry entry : entries) {
            if (entry.running) {
                if (!entry.goal.canContinueToUse()) {
                    entry.running = false;
                    entry.goal.stop();
                    continue;
                }
            } else if (entry.goal.canUse()) {
                entry.running = true;
                entry.goal.start();
            } else {
                continue;
            }
            entry.goal.tick();
        }
    }
}
