/*
 * Mutable per-player record, created zeroed by HunterProgress.stats and changed in place. Both
 * maps are keyed by PortalRank enum name.
 */
package com.melrodex.solomining.progress;

import java.util.HashMap;
import java.util.Map;

/** Per-player Hunter rank points and dungeon statistics. */
public final class HunterStats {
    public int points;
    public int clears;          // cleared gates
    public int failures;
    public int deaths;
    public int flawlessBosses;  // clears recorded as flawless
    public Map<String, Integer> clearsByRank = new HashMap<>();
    public Map<String, Long> bestTicksByRank = new HashMap<>(); // fastest clear per gate rank
}
