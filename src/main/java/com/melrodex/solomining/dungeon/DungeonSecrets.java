/*
 * Adds hidden extras to a valley dungeon when it is built, and runs them while players are inside.
 * build seeds a Random from the dungeon id and, over the zones that are neither start nor boss,
 * carves caves first, then perhaps one sealed vault under a hatch, then buried brushable patches,
 * and finally picks a zone for the treasure thief. Every result is appended to dungeon.secrets and
 * is read later by tick, tryOpenHatch and tryWakeMimic. Spawned mimics, thieves and guardians are
 * recorded in dungeon.lootMobs and polled by tickLootMobs, which drops loot from loot plus the
 * configured extras. Each change to this persisted state is followed by DungeonManager.markDirty.
 */
package com.melrodex.solomining.dungeon;

import com.melrodex.solomining.config.SoloMiningConfig;
import com.melrodex.solomining.registry.ModItems;
import com.melrodex.solomining.util.Msg;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Random;
import java.util.Set;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.BlockTags;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.ChestBlock;
import net.minecraft.world.level.block.LadderBlock;
import net.minecraft.world.level.block.LanternBlock;
import net.minecraft.world.level.block.entity.ChestBlockEntity;
import net.minecraft.world.level.block.state.BlockState;

/**
 * Geheimnisse im Tal-Dungeon: verborgene Kammern unter einem Zugangsloch, vergrabene
 * Schatzstellen (Pinsel-Funde), versteckte Hoehlen mit Seitenraeumen und der Schatzdieb.
 */
public final class DungeonSecrets {
    /** Geheimnis-Typen fuer {@link DungeonSecret#kind}. */
    static final String VAULT = "VAULT";
    static final String DIG = "DIG";
    /**
     * Unlike VAULT, DIG and CAVE, the MIMIC, THIEF and GUARDIAN strings are stored in LootMob.kind
     * by track, and tickLootMobs and discardLootMobs pick the drop scale and the chat message from
     * them.
     */
    static final String MIMIC = "MIMIC";
    static final String THIEF = "THIEF";
    /** Versteckte Hoehlen mit Seitenraeumen. */
    static final String CAVE = "CAVE";
    /** Hoehlen-Waechter im Endraum einer Hoehle. */
    static final String GUARDIAN = "GUARDIAN";

    /**
     * Loot table given to every suspicious sand or gravel block placed here, in dig sites and in
     * cave dig spots alike; each block gets its own seed from the generation Random.
     */
    private static final net.minecraft.resources.ResourceKey<net.minecraft.world.level.storage.loot.LootTable>
            DIG_LOOT = net.minecraft.resources.ResourceKey.create(
                    net.minecraft.core.registries.Registries.LOOT_TABLE,
                    com.melrodex.solomining.SoloMiningMod.id("archaeology/gate_dig"));

    /**
     * The vault floor lies this many blocks below the dungeon base Y, and the tunnel is at least
     * this long (6 to 8 blocks).
     */
    private static final int TUNNEL_DEPTH = 6;
    /**
     * Half width of the vault chamber, so the chamber is 2 * 2 + 1 = 5 blocks square.
     */
    private static final int CHAMBER_HALF = 2;
    /**
     * Number of air layers in the chamber, from deep up to deep + 3.
     */
    private static final int CHAMBER_HEIGHT = 4;

    /**
     * Static helpers only; there are no instances.
     */
    private DungeonSecrets() {
    }

    /**
     * Builds all secrets for one dungeon. The state reset below runs before any early return, so a
     * dungeon rebuilt with secrets disabled keeps no stale secrets, loot mobs or thief zone from
     * an earlier build.
     */
    static void build(ServerLevel world, DungeonInstance dungeon) {
        dungeon.secrets = new ArrayList<>();
        dungeon.lootMobs = new ArrayList<>();
        dungeon.thiefZone = -1;
        dungeon.thiefSpawned = false;
        SoloMiningConfig cfg = SoloMiningConfig.INSTANCE;
        // Nothing is placed unless secrets and valley mode are both enabled and the dungeon has a
        // position; the lists stay empty but non-null.
        if (!cfg.dungeonSecrets || !cfg.valleyMode || dungeon.dungeonPos == null) {
            return;
        }
        // The seed is the high half of the dungeon UUID mixed with a fixed constant, so one id
        // always yields the same sequence of random choices; the outcome still depends on the
        // blocks found in the world.
        Random rng = new Random(dungeon.id.getMostSignificantBits() ^ 0x5EC2E75L);
        List<DungeonBuilder.ZoneArea> candidates = new ArrayList<>();
        for (DungeonBuilder.ZoneArea z : DungeonBuilder.zoneAreas(dungeon)) {
            // Start and boss zones are never used as anchors; caveCellsOk separately keeps cave
            // cells 8 blocks away from them.
            if (!z.start() && !z.boss()) {
                candidates.add(z);
            }
        }
        if (candidates.isEmpty()) {
            return;
        }
        // Hoehlen zuerst, danach Kammer und Grabstellen.
        buildCaves(world, dungeon, candidates, rng);
        // Runs after buildCaves, so cave voids already exist and make enclosedInRock reject vault
        // spots that would touch them. nextDouble is in [0, 1), so a chance of 0 never tries and 1
        // or more always tries; buildVault may still find no spot.
        if (rng.nextDouble() < cfg.secretVaultChance) {
            buildVault(world, dungeon, candidates, rng);
        }
        // Negative settings count as zero. With sites = 3, nextInt(3) gives 0 to 2, so 1 to 3 dig
        // sites are attempted; each attempt may place nothing after its 24 tries.
        int sites = Math.max(0, cfg.buriedTreasureSites);
        if (sites > 0) {
            int count = 1 + rng.nextInt(sites);
            for (int i = 0; i < count; i++) {
                buildDigSite(world, dungeon, candidates, rng);
            }
        }
        if (rng.nextDouble() < cfg.treasureThiefChance) {
            // Only the zone index is stored; maybeSpawnThief resolves it again through zoneAreas
            // and clears it when the index no longer exists.
            dungeon.thiefZone = candidates.get(rng.nextInt(candidates.size())).index();
        }
        // Counts each secret kind for the server log; the thief is reported as its zone index or
        // as none.
        com.melrodex.solomining.SoloMiningMod.LOGGER.info(
                "Solo Mining: Geheimnisse f\u00fcr {}: {} H\u00f6hle(n), {} Kammer(n), {} Grabstelle(n), Schatzdieb {}.",
                dungeon.id,
                dungeon.secrets.stream().filter(s -> CAVE.equals(s.kind)).count(),
                dungeon.secrets.stream().filter(s -> VAULT.equals(s.kind)).count(),
                dungeon.secrets.stream().filter(s -> DIG.equals(s.kind)).count(),
                dungeon.thiefZone >= 0 ? "in Zone " + dungeon.thiefZone : "keiner");
    }

    // --- Verborgene Tresorraeume --------------------------------------------

    private static void buildVault(ServerLevel world, DungeonInstance dungeon, List<DungeonBuilder.ZoneArea> zones,
                                   Random rng) {
        // Walks the candidate zones in shuffled order with up to 16 random hatch spots each and
        // carves the first spot that passes every check, so at most one vault is built per
        // dungeon. The hatch's ground height must lie within valleyGroundRoughness of floor, the
        // expected top of the ground at baseY - 1.
        int baseY = dungeon.dungeonPos.y;
        int floor = baseY - 1;
        int roughness = Math.max(0, SoloMiningConfig.INSTANCE.valleyGroundRoughness);
        List<DungeonBuilder.ZoneArea> shuffled = new ArrayList<>(zones);
        Collections.shuffle(shuffled, rng);
        // Only cardinal directions, so the tunnel and chamber are axis aligned and can be filled
        // block by block.
        Direction[] dirs = {Direction.NORTH, Direction.SOUTH, Direction.EAST, Direction.WEST};
        for (DungeonBuilder.ZoneArea zone : shuffled) {
            for (int attempt = 0; attempt < 16; attempt++) {
                Direction dir = dirs[rng.nextInt(dirs.length)];
                boolean xAxis = dir.getStepX() != 0;
                // half is the zone's half extent along the tunnel direction and lateralHalf the
                // one across it. out below puts the hatch 1 to 3 blocks inside the zone edge, but
                // never closer to the centre than CHAMBER_HALF: with halfX = 12 and EAST, out =
                // max(2, 11 - 0..2) = 9 to 11.
                int half = xAxis ? zone.halfX() : zone.halfZ();
                int lateralHalf = xAxis ? zone.halfZ() : zone.halfX();
                // Zugang nahe am Rand des Raums, seitlich versetzt.
                int out = Math.max(CHAMBER_HALF, half - 1 - rng.nextInt(3));
                // Sideways offset kept 3 blocks away from the zone's side edges: with lateralHalf
                // = 12, nextInt(19) gives 0 to 18, minus 9 gives -9 to 9. The max(1, ...) keeps
                // the bound positive for narrow zones, where the offset collapses to a single
                // value.
                int lateral = rng.nextInt(Math.max(1, lateralHalf * 2 - 5)) - (lateralHalf - 3);
                int x = zone.center().getX() + dir.getStepX() * out + (xAxis ? 0 : lateral);
                int z = zone.center().getZ() + dir.getStepZ() * out + (xAxis ? lateral : 0);
                int gy = DungeonBuilder.groundAt(world, x, z, baseY);
                if (Math.abs(gy - floor) > roughness) {
                    continue;
                }
                // The hatch is the solid surface block itself; it must have a non-solid block
                // above it so it lies open to the sky, and no hidden trap may be within 3 blocks
                // on either horizontal axis.
                BlockPos hatch = new BlockPos(x, gy, z);
                if (!world.getBlockState(hatch).isSolid() || world.getBlockState(hatch.above()).isSolid()
                        || nearTrap(dungeon, x, z, 3)) {
                    continue;
                }
                // deep is fixed relative to baseY, not to the local ground, so the shaft is gy -
                // deep blocks tall.
                int deep = baseY - TUNNEL_DEPTH;
                int len = TUNNEL_DEPTH + rng.nextInt(3);
                // The chamber centre lies len + CHAMBER_HALF + 1 blocks out, so the chamber spans
                // len + 1 to len + 5 along dir and its near wall directly follows the last tunnel
                // block at distance len.
                BlockPos chamberCenter = new BlockPos(
                        x + dir.getStepX() * (len + CHAMBER_HALF + 1), deep,
                        z + dir.getStepZ() * (len + CHAMBER_HALF + 1));
                // needed is the whole void: the shaft from deep up to gy - 1 (the hatch block
                // itself stays), a 1 by 3 tunnel from deep to deep + 2, and the 5 by 5 by 4
                // chamber. Being a set, cells shared by shaft and tunnel are counted once.
                Set<BlockPos> needed = new java.util.HashSet<>();
                for (int y = deep; y < gy; y++) {
                    needed.add(new BlockPos(x, y, z));
                }
                for (int i = 1; i <= len; i++) {
                    for (int y = deep; y <= deep + 2; y++) {
                        needed.add(new BlockPos(x + dir.getStepX() * i, y, z + dir.getStepZ() * i));
                    }
                }
                for (int dx = -CHAMBER_HALF; dx <= CHAMBER_HALF; dx++) {
                    for (int dz = -CHAMBER_HALF; dz <= CHAMBER_HALF; dz++) {
                        for (int y = deep; y < deep + CHAMBER_HEIGHT; y++) {
                            needed.add(new BlockPos(chamberCenter.getX() + dx, y, chamberCenter.getZ() + dz));
                        }
                    }
                }
                // Any air, fluid or open neighbour anywhere in or around the planned void rejects
                // the spot before a single block is changed.
                if (!enclosedInRock(world, needed)) {
                    continue;
                }
                // The first accepted spot ends the search; the log line below is reached only when
                // every zone and attempt failed.
                carveVault(world, dungeon, hatch, dir, needed, deep, chamberCenter, rng);
                return;
            }
        }
        com.melrodex.solomining.SoloMiningMod.LOGGER.info("Solo Mining: keine Stelle f\u00fcr eine verborgene Kammer in {} gefunden.", dungeon.id);
    }

    /** Jeder Block des Hohlraums und jeder angrenzende Block muss fest und frei von Fluessigkeit
     *  sein, damit der Gang nirgends ins Freie oder in Wasser muendet. */
    private static boolean enclosedInRock(ServerLevel world, Set<BlockPos> cavity) {
        // Returns false on the first cell that is not solid or holds fluid, or whose neighbour
        // outside the cavity is. Neighbours inside the cavity are skipped, so only the outer shell
        // matters; the hatch, lying just above the shaft top, is checked here as a shell block.
        for (BlockPos pos : cavity) {
            BlockState state = world.getBlockState(pos);
            if (!state.isSolid() || !state.getFluidState().isEmpty()) {
                return false;
            }
            for (Direction face : Direction.values()) {
                BlockPos neighbor = pos.relative(face);
                if (cavity.contains(neighbor)) {
                    continue;
                }
                BlockState near = world.getBlockState(neighbor);
                if (!near.isSolid() || !near.getFluidState().isEmpty()) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Turns the checked void into the vault and records it. Flag 3 on every setBlock sends
     * neighbour updates and syncs the change to clients.
     */
    private static void carveVault(ServerLevel world, DungeonInstance dungeon, BlockPos hatch, Direction dir,
                                   Set<BlockPos> needed, int deep, BlockPos chamberCenter, Random rng) {
        DungeonTheme theme = DungeonBuilder.theme(dungeon);
        BlockState air = Blocks.AIR.defaultBlockState();
        for (BlockPos pos : needed) {
            world.setBlock(pos, air, 3);
        }
        // Leiter vom Grund des Schachts zum Zugangsloch (an dir.getOpposite() haengen).
        BlockState ladder = Blocks.LADDER.defaultBlockState().setValue(LadderBlock.FACING, dir);
        // Every shaft block from the floor to just under the hatch becomes a ladder, so once the
        // hatch is opened the shaft is climbable all the way.
        for (int y = deep; y < hatch.getY(); y++) {
            world.setBlock(new BlockPos(hatch.getX(), y, hatch.getZ()), ladder, 3);
        }
        // Fels laengs Gang/Kammer vereinheitlichen (die Schachtspalte mit der Leiter bleibt aussen vor).
        java.util.Set<BlockPos> line = new java.util.LinkedHashSet<>(needed);
        // The shaft column is taken out of the set to be lined, so the rock the ladders hang on is
        // never replaced; the full needed set is still passed as the carved volume, so the walls
        // inside it count as open space.
        line.removeIf(p -> p.getX() == hatch.getX() && p.getZ() == hatch.getZ());
        // oreChance is false, so vault walls get only wall, alternate wall and ceiling light
        // blocks, never ores.
        lineWithStyle(world, dungeon, CaveStyle.forTheme(theme), line, needed, false, rng);
        BlockState hanging = Blocks.LANTERN.defaultBlockState().setValue(LanternBlock.HANGING, true);
        // ceiling is the top air layer of the chamber (deep + 3); two opposite corners get hanging
        // lanterns and the other two cobwebs.
        int ceiling = deep + CHAMBER_HEIGHT - 1;
        world.setBlock(new BlockPos(chamberCenter.getX() - CHAMBER_HALF, ceiling, chamberCenter.getZ() - CHAMBER_HALF),
                hanging, 3);
        world.setBlock(new BlockPos(chamberCenter.getX() + CHAMBER_HALF, ceiling, chamberCenter.getZ() + CHAMBER_HALF),
                hanging, 3);
        world.setBlock(new BlockPos(chamberCenter.getX() - CHAMBER_HALF, ceiling, chamberCenter.getZ() + CHAMBER_HALF),
                Blocks.COBWEB.defaultBlockState(), 3);
        world.setBlock(new BlockPos(chamberCenter.getX() + CHAMBER_HALF, ceiling, chamberCenter.getZ() - CHAMBER_HALF),
                Blocks.COBWEB.defaultBlockState(), 3);
        // Seelenlaterne an der Decke des Gangs.
        BlockPos ladderNear = hatch.offset(dir.getStepX() * 4, 0, dir.getStepZ() * 4);
        // The soul lantern hangs at the top tunnel layer (deep + 2), 4 blocks along dir from the
        // shaft; since len is at least 6 this cell is always inside the tunnel.
        world.setBlock(new BlockPos(ladderNear.getX(), deep + 2, ladderNear.getZ()),
                Blocks.SOUL_LANTERN.defaultBlockState().setValue(LanternBlock.HANGING, true),
                3);
        // Truhe am hinteren Ende der Kammer.
        BlockPos chestPos = new BlockPos(chamberCenter.getX() + dir.getStepX() * CHAMBER_HALF, deep,
                chamberCenter.getZ() + dir.getStepZ() * CHAMBER_HALF);
        // The chest sits on the chamber floor against the far wall (centre plus CHAMBER_HALF along
        // dir) and faces back toward the tunnel.
        world.setBlock(chestPos,
                Blocks.CHEST.defaultBlockState().setValue(ChestBlock.FACING, dir.getOpposite()),
                3);
        // A mimic chest is placed but left empty; its loot appears only when wakeMimic restores a
        // plain chest or when the mimic dies.
        boolean mimic = rng.nextDouble() < SoloMiningConfig.INSTANCE.mimicChance;
        if (!mimic) {
            fillChest(world, chestPos, dungeon, 1.5, rng);
        }
        // Zugang mit dem Zierblock des Themas verschliessen.
        BlockState trap = theme.trim;
        // The theme's trim block replaces the hatch only if it is solid and holds no fluid;
        // otherwise the hatch keeps the solid block it already had.
        if (trap.isSolid() && trap.getFluidState().isEmpty()) {
            world.setBlock(hatch, trap, 3);
        }

        // The direction is saved as its step components so openHatch can rebuild it without
        // storing a Direction.
        DungeonSecret secret = new DungeonSecret();
        secret.kind = VAULT;
        secret.pos = PosData.of(hatch);
        secret.chest = PosData.of(chestPos);
        secret.mimic = mimic;
        secret.dirX = dir.getStepX();
        secret.dirZ = dir.getStepZ();
        dungeon.secrets.add(secret);
    }

    /** Oeffnet ein verborgenes Loch: setzt die vorgesehene Leiter oder Luft und verraet sich. */
    static void openHatch(ServerLevel world, DungeonSecret secret) {
        // Marked opened first, so tryOpenHatch and the ash hints skip this vault from now on.
        // getApproximateNearest turns the stored steps back into the cardinal tunnel direction,
        // and support is the horizontal neighbour on the side opposite to dir at hatch height. When
        // that block is solid the hatch becomes a ladder with the same facing as the shaft
        // ladders, else plain air.
        secret.opened = true;
        BlockPos hatch = secret.pos.toBlockPos();
        Direction dir = Direction.getApproximateNearest(secret.dirX, 0f, secret.dirZ);
        BlockPos support = hatch.relative(dir.getOpposite());
        BlockState newState = world.getBlockState(support).isSolid()
                ? Blocks.LADDER.defaultBlockState().setValue(LadderBlock.FACING, dir)
                : Blocks.AIR.defaultBlockState();
        world.setBlock(hatch, newState, 3);
        world.playSound(null, hatch, SoundEvents.VAULT_OPEN_SHUTTER, SoundSource.BLOCKS, 1f, 0.7f);
        world.playSound(null, hatch, SoundEvents.GRAVEL_BREAK, SoundSource.BLOCKS, 1f, 0.8f);
        world.sendParticles(ParticleTypes.POOF, hatch.getX() + 0.5, hatch.getY() + 0.8, hatch.getZ() + 0.5,
                14, 0.4, 0.3, 0.4, 0.02);
    }

    /** Findet eine schlafende Mimik-Truhe an {@code pos} und weckt sie. */
    public static boolean tryWakeMimic(ServerPlayer player, ServerLevel world, BlockPos pos) {
        // Scans every dungeon and only sleeping mimic vaults whose chest coordinates equal pos
        // exactly; the first match is woken and true is returned, otherwise false.
        for (DungeonInstance dungeon : DungeonManager.state().dungeons) {
            if (dungeon.secrets == null) {
                continue;
            }
            for (DungeonSecret secret : dungeon.secrets) {
                if (!VAULT.equals(secret.kind) || !secret.mimic || secret.mimicAwake
                        || !matches(secret.chest, pos)) {
                    continue;
                }
                wakeMimic(world, dungeon, secret, player);
                return true;
            }
        }
        return false;
    }

    /**
     * Replaces the chest with a hostile mob aimed at the player. mimicAwake is set before any
     * failure path, so the same chest can never be woken twice.
     */
    private static void wakeMimic(ServerLevel world, DungeonInstance dungeon, DungeonSecret secret, ServerPlayer player) {
        secret.mimicAwake = true;
        BlockPos pos = secret.chest.toBlockPos();
        world.setBlock(pos, Blocks.AIR.defaultBlockState(), 3);
        world.playSound(null, pos, SoundEvents.CHEST_OPEN, SoundSource.HOSTILE, 1.2f, 0.5f);
        world.playSound(null, pos, SoundEvents.RAVAGER_ROAR, SoundSource.HOSTILE, 0.6f, 1.6f);
        world.sendParticles(ParticleTypes.LARGE_SMOKE, pos.getX() + 0.5, pos.getY() + 0.6, pos.getZ() + 0.5,
                16, 0.4, 0.4, 0.4, 0.02);
        // The mob comes from createSecretMonster with the arguments 3.0 and 1.4; a null result
        // means no monster could be made.
        net.minecraft.world.entity.Mob mimic = DungeonManager.createSecretMonster(world, dungeon, pos, 3.0, 1.4);
        if (mimic == null) {
            // Kein Monster moeglich: es bleibt eine normale, gefuellte Truhe.
            world.setBlock(pos, Blocks.CHEST.defaultBlockState(), 3);
            // The fallback chest is filled with a new unseeded Random, so its contents do not
            // follow the dungeon seed.
            fillChest(world, pos, dungeon, 1.5, new Random());
            DungeonManager.markDirty();
            return;
        }
        // Truhe als Kopfbedeckung, die nicht gedroppt wird.
        mimic.setItemSlot(EquipmentSlot.HEAD, new ItemStack(Items.CHEST));
        // Drop chance 0 keeps the chest item on the head from ever dropping; the mimic's reward
        // comes only from dropLoot.
        mimic.setDropChance(EquipmentSlot.HEAD, 0f);
        mimic.setCustomName(Component.translatable("solomining.entity.mimic").withStyle(ChatFormatting.GOLD));
        mimic.setCustomNameVisible(true);
        mimic.setTarget(player);
        // A rejected spawn falls back to the same filled chest as the null case.
        if (!world.addFreshEntity(mimic)) {
            world.setBlock(pos, Blocks.CHEST.defaultBlockState(), 3);
            fillChest(world, pos, dungeon, 1.5, new Random());
            DungeonManager.markDirty();
            return;
        }
        // Tracked with expiry 0: tickLootMobs runs expiry logic only for the thief, so a mimic
        // stays until it dies and then drops loot at scale 2.0.
        track(dungeon, mimic, MIMIC, 0);
        Msg.warn(player, Component.translatable("solomining.msg.mimic_awakes"));
        DungeonManager.markDirty();
    }

    // --- Vergrabene Schaetze (Pinsel) ---------------------------------------

    private static void buildDigSite(ServerLevel world, DungeonInstance dungeon, List<DungeonBuilder.ZoneArea> zones,
                                     Random rng) {
        // Makes up to 24 random tries and stops after the first patch built, so each call adds at
        // most one dig site.
        int baseY = dungeon.dungeonPos.y;
        int floor = baseY - 1;
        int roughness = Math.max(0, SoloMiningConfig.INSTANCE.valleyGroundRoughness);
        // Only the sand temple theme uses sand; every other theme gets gravel.
        boolean sand = DungeonBuilder.theme(dungeon) == DungeonTheme.SAND_TEMPLE;
        BlockState base = sand ? Blocks.SAND.defaultBlockState() : Blocks.GRAVEL.defaultBlockState();
        BlockState loot = sand ? Blocks.SUSPICIOUS_SAND.defaultBlockState() : Blocks.SUSPICIOUS_GRAVEL.defaultBlockState();
        for (int attempt = 0; attempt < 24; attempt++) {
            DungeonBuilder.ZoneArea zone = zones.get(rng.nextInt(zones.size()));
            // The patch centre stays 3 blocks inside the zone edges: halfX = 10 gives nextInt(15),
            // 0 to 14, minus 7, so -7 to 7 around the centre.
            int cx = zone.center().getX() + rng.nextInt(Math.max(1, zone.halfX() * 2 - 5)) - (zone.halfX() - 3);
            int cz = zone.center().getZ() + rng.nextInt(Math.max(1, zone.halfZ() * 2 - 5)) - (zone.halfZ() - 3);
            // Keeps 10 blocks per axis from any existing secret (caves, a vault, earlier digs) and
            // 3 from hidden traps.
            if (nearSecret(dungeon, cx, cz, 10) || nearTrap(dungeon, cx, cz, 3)) {
                continue;
            }
            int gy = DungeonBuilder.groundAt(world, cx, cz, baseY);
            if (Math.abs(gy - floor) > roughness) {
                continue;
            }
            // Radius 1 or 2 with a circle test allowing radius² + 1: radius 1 keeps all 9 cells of
            // the 3 by 3 square (corners have 2 <= 2), radius 2 drops the four (±2, ±2) corners (8
            // > 5) and keeps 21 cells.
            int radius = 1 + rng.nextInt(2);
            List<BlockPos> spots = new ArrayList<>();
            for (int x = cx - radius; x <= cx + radius; x++) {
                for (int z = cz - radius; z <= cz + radius; z++) {
                    if ((x - cx) * (x - cx) + (z - cz) * (z - cz) > radius * radius + 1) {
                        continue;
                    }
                    // Each cell uses its own ground height, but only cells within one block of the
                    // centre height count.
                    int y = DungeonBuilder.groundAt(world, x, z, baseY);
                    if (Math.abs(y - gy) > 1) {
                        continue;
                    }
                    BlockPos pos = new BlockPos(x, y, z);
                    BlockState st = world.getBlockState(pos);
                    // Only solid, dry ground with a solid block underneath qualifies, so the sand
                    // or gravel placed there has support.
                    if (st.isSolid() && st.getFluidState().isEmpty() && world.getBlockState(pos.below()).isSolid()) {
                        spots.add(pos);
                    }
                }
            }
            // Fewer than 4 usable cells rejects the patch and starts a new try.
            if (spots.size() < 4) {
                continue;
            }
            Collections.shuffle(spots, rng);
            // After shuffling, the first 1 or 2 cells become suspicious blocks and the rest plain
            // sand or gravel, so the loot blocks sit at random places in a uniform patch.
            int loots = 1 + rng.nextInt(2);
            for (int i = 0; i < spots.size(); i++) {
                BlockPos pos = spots.get(i);
                BlockPos up = pos.above();
                // Replaceable cover such as plants is removed above every cell so the patch lies
                // open; solid cover stays.
                if (!world.getBlockState(up).isAir() && world.getBlockState(up).canBeReplaced()) {
                    world.setBlock(up, Blocks.AIR.defaultBlockState(), 3);
                }
                if (i < loots) {
                    world.setBlock(pos, loot, 3);
                    if (world.getBlockEntity(pos) instanceof net.minecraft.world.level.block.entity.BrushableBlockEntity bb) {
                        bb.setLootTable(DIG_LOOT, rng.nextLong());
                    }
                } else {
                    world.setBlock(pos, base, 3);
                }
            }
            DungeonSecret secret = new DungeonSecret();
            secret.kind = DIG;
            // The recorded position is the patch centre at its ground height; nearSecret uses it
            // to space later sites.
            secret.pos = PosData.of(new BlockPos(cx, gy, cz));
            dungeon.secrets.add(secret);
            return;
        }
    }

    // --- Hoehlensysteme ------------------------------------------------------

    /**
     * Baut 1 bis {@code valleyCaves} Hoehlen (ab Rang B eine mehr): ein Stollen fuehrt von der Flanke
     * einer Kuppe hinein und endet in einem Raum, ab Rang B mit Seitengaengen. Gebaut wird erst, wenn
     * alles (Stollen, Raum, Seitengaenge) frei und sicher ist; dann wird in einem Zug ausgehoben
     * und ausgekleidet.
     */
    private static void buildCaves(ServerLevel world, DungeonInstance dungeon,
                                   List<DungeonBuilder.ZoneArea> zones, Random rng) {
        // Builds the caves; a configured count of 0 or less turns them off.
        int max = Math.max(0, SoloMiningConfig.INSTANCE.valleyCaves);
        if (max == 0) {
            return;
        }
        int score = dungeon.rank == null ? 0 : dungeon.rank.score;
        // ab Rang B eine Hoehle mehr
        int wanted = 1 + rng.nextInt(max) + (score >= PortalRank.B.score ? 1 : 0);
        // allZones still contains the start and boss zones so caveCellsOk can keep caves out of
        // them, while zones limits where a cave starts.
        List<DungeonBuilder.ZoneArea> allZones = DungeonBuilder.zoneAreas(dungeon);
        // One cache serves every attempt; heights already cached are not reread after a cave is
        // carved.
        SurfaceCache surface = new SurfaceCache(world, dungeon.dungeonPos.y);
        int built = 0;
        // At most 16 attempts per wanted cave, ending early once enough are built.
        for (int attempt = 0; attempt < wanted * 16 && built < wanted; attempt++) {
            if (tryCave(world, dungeon, zones, allZones, surface, rng)) {
                built++;
            }
        }
    }

    /** Gecachte Oberflaechenhoehe je Spalte (hoechster fester Block ohne Laub und Staemme). */
    private static final class SurfaceCache {
        /**
         * World and base height used for the column scan; baseY is the dungeon floor level.
         */
        private final ServerLevel world;
        private final int baseY;
        /**
         * Keyed by ChunkPos.pack of block coordinates, which here only packs x and z into one long
         * per column.
         */
        private final java.util.Map<Long, Integer> cols = new java.util.HashMap<>();

        SurfaceCache(ServerLevel world, int baseY) {
            this.world = world;
            this.baseY = baseY;
        }

        int at(int x, int z) {
            return cols.computeIfAbsent(ChunkPos.pack(x, z), key -> {
                BlockPos.MutableBlockPos p = new BlockPos.MutableBlockPos();
                // Scans from baseY + 60 down to baseY - 8 and returns the first solid block that
                // is not leaves or a log, so trees do not count as hills. A column with no such
                // block caches Integer.MIN_VALUE, which fails every at() >= threshold test in
                // tryCave.
                for (int y = baseY + 60; y >= baseY - 8; y--) {
                    BlockState st = world.getBlockState(p.set(x, y, z));
                    if (!st.isSolid() || st.is(BlockTags.LEAVES) || st.is(BlockTags.LOGS)) {
                        continue;
                    }
                    return y;
                }
                return Integer.MIN_VALUE;
            });
        }

        /** Ist die Spalte unterhalb des Hoehlenniveaus (baseY - 7) fest? */
        boolean founded(int x, int z) {
            // Tests one block at baseY - 7, below the lowest cave floor of baseY - 2.
            return world.getBlockState(new BlockPos(x, baseY - 7, z)).isSolid();
        }
    }

    /**
     * One attempt at a cave; returns true only when blocks were carved and a secret recorded. All
     * geometry is collected in sets and checked first, so every false return leaves the world
     * untouched.
     */
    private static boolean tryCave(ServerLevel world, DungeonInstance dungeon, List<DungeonBuilder.ZoneArea> zones,
                                   List<DungeonBuilder.ZoneArea> allZones, SurfaceCache surface, Random rng) {
        int baseY = dungeon.dungeonPos.y;
        int score = dungeon.rank == null ? 0 : dungeon.rank.score;
        // groessere Tore: Kavernen wachsen erst ab Rang B, Waechter sind ein S-Rang-Geheimnis
        boolean cavern = score >= PortalRank.B.score;
        // Guardians need rank S and a successful roll against caveGuardianChance; a failed end
        // room later drops the guardian again.
        boolean guardian = score >= PortalRank.S.score
                && rng.nextDouble() < SoloMiningConfig.INSTANCE.caveGuardianChance;
        DungeonBuilder.ZoneArea zone = zones.get(rng.nextInt(zones.size()));
        // A random heading in radians; dx and dz form its unit vector, used both for probing and
        // as the tunnel's start direction.
        double angle = rng.nextDouble() * Math.PI * 2;
        double dx = Math.cos(angle);
        double dz = Math.sin(angle);
        int cx = zone.center().getX();
        int cz = zone.center().getZ();
        // Mundloch dort, wo der Stollen in die Flanke einer Kuppe trifft.
        int mouthSample = -1;
        // Steps 4 to 69 blocks out from the zone centre and takes the first column whose surface
        // is at least 2 above baseY as the hill flank.
        for (int s = 4; s < 70; s++) {
            int x = (int) Math.floor(cx + dx * s);
            int z = (int) Math.floor(cz + dz * s);
            if (surface.at(x, z) >= baseY + 2) {
                mouthSample = s;
                break;
            }
        }
        if (mouthSample < 0) {
            return false; // keine Kuppe in Blickrichtung
        }
        // weiter innen muss die Kuppe hoch genug ueber dem Stollen stehen
        int inS = mouthSample + 6;
        // Two deeper probes make sure the hill rises over the tunnel: 6 blocks past the flank it
        // must reach baseY + 7 and 9 blocks past it baseY + 8. With the flank at step 20 these
        // sample steps 26 and 29.
        if (surface.at((int) Math.floor(cx + dx * inS), (int) Math.floor(cz + dz * inS)) < baseY + 7) {
            return false;
        }
        // und noch tiefer hinein ebenfalls
        int deepS = mouthSample + 9;
        if (surface.at((int) Math.floor(cx + dx * deepS), (int) Math.floor(cz + dz * deepS)) < baseY + 8) {
            return false;
        }
        // carved keeps insertion order and collects every cell to hollow out; mouth holds the
        // cells of the first 4 worm steps, which may cut the surface and are left unlined.
        Set<BlockPos> carved = new java.util.LinkedHashSet<>();
        Set<BlockPos> mouth = new java.util.HashSet<>();
        // Hauptstollen: beginnt kurz vor der Flanke
        double wx = cx + dx * (mouthSample - 2);
        // The worm starts 2 blocks before the flank so the entrance opens out of the slope.
        double wz = cz + dz * (mouthSample - 2);
        int floor = baseY;
        // The main tunnel runs 26 to 39 steps at rank B and above, else 18 to 31; the worm can
        // stop earlier.
        int length = cavern ? 26 + rng.nextInt(14) : 18 + rng.nextInt(14); // groessere Tore: laengere Hoehlen
        List<BlockPos> trail = worm(world, surface, carved, mouth, allZones, baseY,
                wx, wz, angle, floor, length, 4, rng);
        // A worm that stopped before 12 steps rejects the whole cave.
        if (trail.size() < 12) {
            return false;
        }
        BlockPos last = trail.get(trail.size() - 1);
        // Endraum als Scheibe, mit Waechter groesser
        Set<BlockPos> room = disc(last.getX() + 0.5, last.getZ() + 0.5, last.getY(), guardian ? 4.6 : 3.6, 5);
        // The end room is a disc of radius 4.6 (guardian) or 3.6 and height 5 on the last trail
        // point. If it fails the checks, the tunnel is still built without a room and the guardian
        // is dropped.
        if (caveCellsOk(world, surface, room, carved, false, baseY, allZones)) {
            carved.addAll(room);
        } else {
            guardian = false; // kein sicherer Platz fuer den Waechterraum
        }
        // Seitengaenge, die als Schatzkammern enden (mehr im hoeheren Rang)
        List<BlockPos> branchEnds = new ArrayList<>();
        // Branches need at least 14 trail points so the start index 5 + nextInt(size - 9) stays at
        // least 4 away from both ends; size 14 gives indices 5 to 9, and index - 1 is always
        // valid.
        if (cavern && trail.size() >= 14) {
            // Branch count: 3 at S_PLUS, 2 at rank A, otherwise 1 or 2; up to three tries per
            // wanted branch.
            int count = score >= PortalRank.S_PLUS.score ? 3
                    : score >= PortalRank.A.score ? 2 : 1 + rng.nextInt(2);
            for (int tries = 0; tries < count * 3 && branchEnds.size() < count; tries++) {
                int index = 5 + rng.nextInt(trail.size() - 9);
                BlockPos base = trail.get(index);
                BlockPos behind = trail.get(index - 1);
                // baseYaw is the direction of the trail step into the chosen point; side turns
                // left or right by 90 degrees plus up to 0.4 radians either way.
                double baseYaw = Math.atan2(base.getZ() - behind.getZ(), base.getX() - behind.getX());
                double side = (rng.nextBoolean() ? 1 : -1) * (Math.PI / 2 + (rng.nextDouble() - 0.5) * 0.8);
                // The branch grows on a copy with mouthSteps 0 and a throwaway mouth set, so it
                // may never cut the surface and a rejected branch leaves carved as it was.
                Set<BlockPos> copy = new java.util.LinkedHashSet<>(carved);
                List<BlockPos> branch = worm(world, surface, copy, new java.util.HashSet<>(), allZones, baseY,
                        base.getX() + 0.5, base.getZ() + 0.5, baseYaw + side, base.getY(),
                        6 + rng.nextInt(5), 0, rng);
                if (branch.size() < 5) {
                    continue;
                }
                BlockPos end = branch.get(branch.size() - 1);
                // Branch ends must keep a Manhattan distance of at least 14 (twice 7, counting
                // height) from the main room and from earlier branch ends.
                if (tooCloseToRoom(end, branchEnds, last, 7)) {
                    continue;
                }
                Set<BlockPos> branchRoom = disc(end.getX() + 0.5, end.getZ() + 0.5, end.getY(), 2.8, 4);
                if (!caveCellsOk(world, surface, branchRoom, copy, false,
                        baseY, allZones)) {
                    continue;
                }
                copy.addAll(branchRoom);
                // Only a fully accepted branch with its room replaces carved's contents.
                carved.clear();
                carved.addAll(copy);
                branchEnds.add(end);
            }
        }
        // in einem Zug ausheben, dann auskleiden (der Eingang bleibt unverkleidet)
        BlockState air = Blocks.AIR.defaultBlockState();
        // Air cells are skipped so only real blocks are set.
        for (BlockPos pos : carved) {
            if (!world.getBlockState(pos).isAir()) {
                world.setBlock(pos, air, 3);
            }
        }
        CaveStyle style = CaveStyle.forTheme(DungeonBuilder.theme(dungeon));
        // Lining skips the mouth cells, so the entrance keeps its natural look; ores may appear on
        // the walls.
        Set<BlockPos> surfaces = new java.util.LinkedHashSet<>(carved);
        surfaces.removeAll(mouth);
        lineWithStyle(world, dungeon, style, surfaces, carved, true, rng);
        DungeonSecret secret = new DungeonSecret();
        secret.kind = CAVE;
        // The first trail point is the entrance: tickCaves measures discovery from it and
        // nearSecret spaces later dig sites from it. opened is set because a cave has no hatch to
        // open.
        secret.pos = PosData.of(trail.get(0));
        secret.opened = true; // der Eingang ist von Anfang an offen
        secret.guardian = guardian;
        // Schaetze: jede Seitenkammer versteckt Truhe oder Pinselfund, das Ende bekommt den Hauptfund.
        for (BlockPos branchRoom : branchEnds) {
            // Each branch room gets a chest at scale 0.8 or a dig spot, 50 to 50, and is added to
            // rooms before the main room; populateCave relies on the main room being last.
            if (rng.nextBoolean()) {
                placeCaveChest(world, dungeon, branchRoom, rng, 0.8);
            } else {
                placeCaveDig(world, dungeon, branchRoom, rng);
            }
            secret.rooms.add(PosData.of(branchRoom));
        }
        // ohne Waechter kommt mit 45% Chance ein Pinselfund statt der Truhe.
        if (!guardian && rng.nextInt(100) >= 55) {
            // A dig spot leaves secret.chest null.
            placeCaveDig(world, dungeon, last, rng);
        } else {
            // Mit Waechter steht die Lohn-Truhe drei Bloecke weiter in Stollenrichtung, falls dort ausgehoben.
            BlockPos chestPos = guardian
                    ? last.offset(
                            (int) Math.signum(last.getX() - trail.get(trail.size() - 2).getX()) * 3,
                            0,
                            (int) Math.signum(last.getZ() - trail.get(trail.size() - 2).getZ()) * 3)
                    : last;
            // The guardian chest goes 3 blocks further along the final step (last step +1 on x
            // gives an offset of (3, 0, 0)); when that cell was not carved it falls back to the
            // end point itself.
            if (!carved.contains(chestPos)) {
                chestPos = last;
            }
            placeCaveChest(world, dungeon, chestPos, rng, guardian ? 2.0 : 1.2);
            secret.chest = PosData.of(chestPos);
        }
        // The main room is added last, after all branch rooms.
        secret.rooms.add(PosData.of(last));
        dungeon.secrets.add(secret);
        return true;
    }

    /** Wurmgang ab Fliesskommaposition/Richtung: runder Querschnitt (Radius 1,3 bis 2,1), driftet
     *  sanft im Bogen und bricht ab, sobald eine Scheibe die Pruefung nicht besteht. */
    private static List<BlockPos> worm(ServerLevel world, SurfaceCache surface, Set<BlockPos> carved,
                                       Set<BlockPos> mouth, List<DungeonBuilder.ZoneArea> allZones,
                                       int baseY, double wx, double wz, double yaw, int floor,
                                       int length, int mouthSteps, Random rng) {
        // Each step draws a radius from 1.3 to 2.1 (height 4 above 1.8, else 3), tests the disc
        // against the cells already in carved, adds it, records the floor centre and moves one
        // block along yaw. The heading drifts by up to 0.25 radians per step, and the first
        // failing disc ends the worm, so the trail can be shorter than length.
        List<BlockPos> trail = new ArrayList<>();
        for (int step = 0; step < length; step++) {
            double radius = 1.3 + rng.nextDouble() * 0.8;
            int height = radius > 1.8 ? 4 : 3;
            Set<BlockPos> disc = disc(wx, wz, floor, radius, height);
            // In den ersten Schritten darf der Gang die Oberflaeche anschneiden (Eingang).
            boolean atMouth = step < mouthSteps;
            if (!caveCellsOk(world, surface, disc, carved, atMouth, baseY, allZones)) {
                break;
            }
            // carved is the caller's set and is extended here, so later discs treat earlier ones
            // as open space rather than as rock.
            carved.addAll(disc);
            if (atMouth) {
                mouth.addAll(disc);
            }
            // Trail points are the floored disc centre at the lowest layer, which is why rooms and
            // chests use them as floor positions.
            trail.add(new BlockPos((int) Math.floor(wx), floor, (int) Math.floor(wz)));
            wx += Math.cos(yaw);
            wz += Math.sin(yaw);
            yaw += (rng.nextDouble() - 0.5) * 0.5;
            // The floor can change only after the mouth steps, on every fifth step with a one in
            // three chance, by one block, and stays within baseY - 2 to baseY + 2.
            if (step > mouthSteps && step % 5 == 0 && rng.nextInt(3) == 0) {
                floor = Math.max(baseY - 2, Math.min(baseY + 2, floor + (rng.nextBoolean() ? 1 : -1)));
            }
        }
        return trail;
    }

    /**
     * Manhattan distance including height, compared against twice minDist, to the main room first
     * and then to each accepted branch end.
     */
    private static boolean tooCloseToRoom(BlockPos end, List<BlockPos> others, BlockPos main, int minDist) {
        if (end.distManhattan(main) < minDist * 2) {
            return true;
        }
        for (BlockPos other : others) {
            if (end.distManhattan(other) < minDist * 2) {
                return true;
            }
        }
        return false;
    }

    /** Truhe mit zufaelliger Ausrichtung auf dem Hoehlengrund (Position bereits ausgehoben). */
    private static void placeCaveChest(ServerLevel world, DungeonInstance dungeon, BlockPos pos, Random rng,
                                       double scale) {
        // Facing comes from the world random, not the seeded rng; whatever stands at pos is
        // replaced.
        world.setBlock(pos, Blocks.CHEST.defaultBlockState()
                        .setValue(ChestBlock.FACING, Direction.Plane.HORIZONTAL.getRandomDirection(world.getRandom())),
                3);
        fillChest(world, pos, dungeon, scale, rng);
    }

    /** Pinselfund im Boden unter {@code pos}, nur ueber festem Untergrund. */
    private static void placeCaveDig(ServerLevel world, DungeonInstance dungeon, BlockPos pos, Random rng) {
        // spot is the floor block below pos; without a solid block under spot the method returns
        // without placing anything, and the room is left with neither chest nor dig block.
        boolean sand = DungeonBuilder.theme(dungeon) == DungeonTheme.SAND_TEMPLE;
        BlockPos spot = pos.below();
        if (!world.getBlockState(spot.below()).isSolid()) {
            return; // nur ueber festem Untergrund vergraben
        }
        // The room cell above the suspicious block is cleared so the block stays reachable.
        world.setBlock(pos, Blocks.AIR.defaultBlockState(), 3);
        world.setBlock(spot, (sand ? Blocks.SUSPICIOUS_SAND : Blocks.SUSPICIOUS_GRAVEL).defaultBlockState(),
                3);
        if (world.getBlockEntity(spot) instanceof net.minecraft.world.level.block.entity.BrushableBlockEntity bb) {
            bb.setLootTable(DIG_LOOT, rng.nextLong());
        }
    }

    /** Horizontale Scheibe (weicher Querschnitt mit gezackter Wand). */
    private static Set<BlockPos> disc(double cx, double cz, int floor, double radius, int height) {
        // Takes cells whose centre (x + 0.5, z + 0.5) lies within radius of (cx, cz), for height
        // layers from floor up. In the top layer only cells closer than radius - 0.8 stay: with
        // radius 1.3 and cx on a block centre, the lower layers hold the 5 cells of a plus shape
        // (diagonals at 1.41 fall out), the top layer only the centre column.
        Set<BlockPos> out = new java.util.LinkedHashSet<>();
        int r = (int) Math.ceil(radius);
        for (int x = (int) Math.floor(cx) - r; x <= (int) Math.floor(cx) + r; x++) {
            for (int z = (int) Math.floor(cz) - r; z <= (int) Math.floor(cz) + r; z++) {
                double dx = x + 0.5 - cx;
                double dz = z + 0.5 - cz;
                double d = Math.sqrt(dx * dx + dz * dz);
                if (d > radius) {
                    continue;
                }
                for (int y = 0; y < height; y++) {
                    // raue Ringwand in der obersten Lage
                    if (y == height - 1 && d > radius - 0.8) {
                        continue;
                    }
                    out.add(new BlockPos(x, floor + y, z));
                }
            }
        }
        return out;
    }

    /** Prueft Hoehlenzellen mit Spaltencache:
     *  - nicht in Start- oder Bossareal (samt Rand)
     *  - die Spalte muss bis unter das Hoehlenniveau fest sein
     *  - ohne Mund-Toleranz darf der Raum nirgends aus der Oberflaeche herausragen
     *  - keine Fluessigkeit, keine Staemme, kein Laub in oder an den Zellen
     *  - unter dem Volumen muss ein fester Block liegen. */
    private static boolean caveCellsOk(ServerLevel world, SurfaceCache surface, Set<BlockPos> disc,
                                       Set<BlockPos> carved, boolean mouthTolerance, int baseY,
                                       List<DungeonBuilder.ZoneArea> allZones) {
        // Returns false on the first failing cell. Neighbours already in disc or carved are
        // skipped, so inner faces of the growing cave never count, and vertical neighbours are
        // tested only for fluid. mouthTolerance lifts only the height limit.
        for (BlockPos pos : disc) {
            // Start- und Bossareal samt Rand bleiben unberuehrt.
            for (DungeonBuilder.ZoneArea za : allZones) {
                // ZoneArea.contains with margin 8 keeps the cell at least 8 blocks outside every
                // start or boss zone, whichever zone list the cave came from.
                if ((za.start() || za.boss()) && za.contains(pos.getX(), pos.getZ(), 8)) {
                    return false;
                }
            }
            if (!surface.founded(pos.getX(), pos.getZ())) {
                return false;
            }
            // A cell must lie at least 2 below the cached surface: with top = baseY + 7 the
            // highest allowed cell is baseY + 5.
            int top = surface.at(pos.getX(), pos.getZ());
            // Der Mund darf die Kuppe anschneiden, der Rest nicht.
            if (!mouthTolerance && pos.getY() > top - 2) {
                return false;
            }
            BlockState state = world.getBlockState(pos);
            if (!state.getFluidState().isEmpty() || state.is(BlockTags.LOGS) || state.is(BlockTags.LEAVES)) {
                return false;
            }
            // Nachbarn: keine Fluessigkeit, seitlich nur fundierte Spalten.
            for (Direction d : Direction.values()) {
                BlockPos neighbor = pos.relative(d);
                if (disc.contains(neighbor) || carved.contains(neighbor)) {
                    continue;
                }
                BlockState near = world.getBlockState(neighbor);
                if (!near.getFluidState().isEmpty()) {
                    return false;
                }
                if (d.getAxis() != Direction.Axis.Y && !surface.founded(neighbor.getX(), neighbor.getZ())) {
                    return false;
                }
            }
            // Boden: unter dem Volumen muss ein fester Block liegen.
            BlockPos below = pos.below();
            if (!disc.contains(below) && !carved.contains(below) && !world.getBlockState(below).isSolid()) {
                return false;
            }
        }
        return true;
    }

    /** Kleidet einen frischen Hohlraum aus: Wand, Boden, Licht, optional Erze und Deko je Stil. */
    private static void lineWithStyle(ServerLevel world, DungeonInstance dungeon, CaveStyle style,
                                      Set<BlockPos> disc, Set<BlockPos> carved, boolean oreChance, Random rng) {
        // Two passes over disc. The first restyles the six neighbours of each cell that lie
        // outside carved; only solid blocks that are not leaves, logs or block entities change, so
        // chests and similar blocks stay. A neighbour shared by several cells is rolled again each
        // time and the last roll wins.
        DungeonTheme theme = DungeonBuilder.theme(dungeon);
        BlockState oreA = theme.terrain().oreA();
        BlockState oreB = theme.terrain().oreB();
        for (BlockPos pos : disc) {
            for (Direction d : Direction.values()) {
                BlockPos near = pos.relative(d);
                if (carved.contains(near)) {
                    continue;
                }
                BlockState state = world.getBlockState(near);
                if (!state.isSolid() || state.is(BlockTags.LEAVES) || state.is(BlockTags.LOGS) || state.hasBlockEntity()) {
                    continue;
                }
                // Decken nur auskleiden, wenn darueber kein Luftblock ist.
                if (d == Direction.UP && world.getBlockState(near.above()).isAir()) {
                    // A ceiling block with air directly above it stays untouched.
                    continue;
                }
                // One roll from 0 to 999 picks the block. Walls with ores: 0 to 44 ore (70 to 30
                // oreA to oreB), then wall up to 599, alternate wall up to 779, and the rest
                // unchanged.
                int roll = rng.nextInt(1000);
                if (d == Direction.DOWN) {
                    // Boden: zu 75 % mit dem Bodenblock des Stils.
                    if (roll < 750) {
                        world.setBlock(near, style.floor(), 3);
                    }
                    continue;
                }
                // Ceilings: with ores, 45 to 64 (2 percent) become lights; without ores, 0 to 64
                // (6.5 percent).
                if (oreChance && roll < 45) {
                    world.setBlock(near, rng.nextInt(10) < 7 ? oreA : oreB, 3);
                } else if (d == Direction.UP && roll < 65) {
                    world.setBlock(near, style.light(), 3);
                } else if (roll < 600) {
                    world.setBlock(near, style.wall(), 3);
                } else if (roll < 780) {
                    world.setBlock(near, style.wallAlt(), 3);
                }
            }
        }
        // Im Raum: Haengendes unter der Decke, Deko auf dem Boden.
        for (BlockPos pos : disc) {
            // The second pass only fills empty cells. A hanging block needs solid rock above
            // outside carved and a carved cell below (6 percent); floor decor needs a solid floor
            // below outside carved and a carved cell above (4 percent). A style may leave either
            // one null.
            if (!world.getBlockState(pos).isAir()) {
                continue;
            }
            boolean ceiling = !carved.contains(pos.above()) && world.getBlockState(pos.above()).isSolid();
            boolean floor = !carved.contains(pos.below()) && world.getBlockState(pos.below()).isSolid();
            if (style.hanging() != null && ceiling && carved.contains(pos.below()) && rng.nextInt(100) < 6) {
                world.setBlock(pos, style.hanging(), 3);
            } else if (style.floorDecor() != null && floor && carved.contains(pos.above())
                    && rng.nextInt(100) < 4) {
                world.setBlock(pos, style.floorDecor(), 3);
            }
        }
    }

    // --- Laufzeit -------------------------------------------------------------

    private static boolean nearTrap(DungeonInstance dungeon, int x, int z, int margin) {
        // Square test on both horizontal axes with the given margin; a missing trap list or a trap
        // without position never blocks a spot.
        if (dungeon.hiddenTraps == null) {
            return false;
        }
        for (HiddenTrap trap : dungeon.hiddenTraps) {
            if (trap.pos == null) {
                continue;
            }
            if (Math.abs(trap.pos.x - x) <= margin && Math.abs(trap.pos.z - z) <= margin) {
                return true;
            }
        }
        return false;
    }

    /**
     * Same square test against every secret's pos; build has already created the list before any
     * dig site asks.
     */
    private static boolean nearSecret(DungeonInstance dungeon, int x, int z, int margin) {
        for (DungeonSecret secret : dungeon.secrets) {
            if (Math.abs(secret.pos.x - x) <= margin && Math.abs(secret.pos.z - z) <= margin) {
                return true;
            }
        }
        return false;
    }

    /** Oeffnet das verborgene Loch an {@code pos}, falls dort eines ist. */
    public static boolean tryOpenHatch(ServerPlayer player, ServerLevel world, BlockPos pos) {
        // Scans every dungeon and only unopened vaults whose hatch coordinates equal pos exactly;
        // the first match is opened, reported and saved, otherwise false.
        for (DungeonInstance dungeon : DungeonManager.state().dungeons) {
            if (dungeon.secrets == null) {
                continue;
            }
            for (DungeonSecret secret : dungeon.secrets) {
                if (!VAULT.equals(secret.kind) || secret.opened || !matches(secret.pos, pos)) {
                    continue;
                }
                openHatch(world, secret);
                Msg.success(player, Component.translatable("solomining.msg.secret_passage"));
                DungeonManager.markDirty();
                return true;
            }
        }
        return false;
    }

    /**
     * Tickt die Geheimnisse eines aktiven Tals: Hinweise an verborgenen Kammern, das Auftauchen
     * des Schatzdiebs, die verfolgten Schatz-Mobs und die Hoehlen.
     */
    static void tick(ServerLevel world, DungeonInstance dungeon, List<ServerPlayer> inside) {
        // Each part runs on its own tick interval: hints every 20 ticks, thief checks and caves
        // every 10, loot mobs every 5.
        long now = world.getGameTime();
        if (dungeon.secrets != null && now % 20 == 0) {
            hints(world, dungeon, inside, now);
        }
        if (dungeon.thiefZone >= 0 && !dungeon.thiefSpawned && now % 10 == 0) {
            maybeSpawnThief(world, dungeon, inside, now);
        }
        if (dungeon.lootMobs != null && !dungeon.lootMobs.isEmpty() && now % 5 == 0) {
            tickLootMobs(world, dungeon, inside, now);
        }
        if (dungeon.secrets != null && now % 10 == 0) {
            tickCaves(world, dungeon, inside);
        }
    }

    /** Asche ueber ungeoeffneten Zugaengen und leises Truhenklappern schlafender Mimiks. */
    private static void hints(ServerLevel world, DungeonInstance dungeon, List<ServerPlayer> inside, long now) {
        // Called only when the game time is a multiple of 20, so now / 20 rises by one per call.
        // The (now / 20 + i) % 2 test shows ash above each closed hatch every other second, with
        // neighbouring vaults offset by their index. A sleeping mimic clatters every sixth call
        // when a player is within 6 blocks.
        for (int i = 0; i < dungeon.secrets.size(); i++) {
            DungeonSecret secret = dungeon.secrets.get(i);
            if (!VAULT.equals(secret.kind)) {
                continue;
            }
            if (!secret.opened && (now / 20 + i) % 2 == 0 && anyoneWithin(inside, secret.pos, 12.0)) {
                world.sendParticles(ParticleTypes.WHITE_ASH, secret.pos.x + 0.5, secret.pos.y + 1.05,
                        secret.pos.z + 0.5, 3, 0.2, 0.1, 0.2, 0.01);
            }
            if (secret.mimic && !secret.mimicAwake && (now / 20 + i) % 6 == 0
                    && anyoneWithin(inside, secret.chest, 6.0)) {
                world.playSound(null, secret.chest.toBlockPos(), SoundEvents.CHEST_CLOSE, SoundSource.BLOCKS,
                        0.25f, 0.5f);
            }
        }
    }

    /**
     * Compares squared distances to the block centre; a null position never matches.
     */
    private static boolean anyoneWithin(List<ServerPlayer> inside, PosData pos, double dist) {
        if (pos == null) {
            return false;
        }
        for (ServerPlayer p : inside) {
            if (p.distanceToSqr(pos.x + 0.5, pos.y + 0.5, pos.z + 0.5) <= dist * dist) {
                return true;
            }
        }
        return false;
    }

    /**
     * The last matching zone and the last player within 24 blocks horizontally are kept; the thief
     * spawns at the zone centre, not at that player.
     */
    private static void maybeSpawnThief(ServerLevel world, DungeonInstance dungeon, List<ServerPlayer> inside, long now) {
        DungeonBuilder.ZoneArea zoneArea = null;
        for (DungeonBuilder.ZoneArea area : DungeonBuilder.zoneAreas(dungeon)) {
            if (area.index() == dungeon.thiefZone) {
                zoneArea = area;
            }
        }
        if (zoneArea == null) {
            // An index no longer present in zoneAreas switches the thief off for this dungeon.
            dungeon.thiefZone = -1;
            return;
        }
        ServerPlayer near = null;
        for (ServerPlayer p : inside) {
            double dx = p.getX() - zoneArea.center().getX();
            double dz = p.getZ() - zoneArea.center().getZ();
            if (dx * dx + dz * dz <= 24 * 24) {
                near = p;
            }
        }
        if (near == null) {
            return;
        }
        spawnThief(world, dungeon, zoneArea.center(), now);
    }

    /** Stellt den Schatzdieb in {@code dungeon} nahe {@code center} auf und meldet ihn allen Spielern im Dungeon. */
    static boolean spawnThief(ServerLevel world, DungeonInstance dungeon, BlockPos center, long now) {
        // thiefSpawned is set and saved before the entity is created, so a failed spawn is not
        // retried by maybeSpawnThief; the return value only reports whether the thief entered the
        // world.
        dungeon.thiefSpawned = true;
        DungeonManager.markDirty();
        com.melrodex.solomining.entity.TreasureGoblin thief = com.melrodex.solomining.entity.ModEntities.TREASURE_GOBLIN
                .create(world, net.minecraft.world.entity.EntitySpawnReason.TRIGGERED);
        if (thief == null) {
            return false;
        }
        int baseY = dungeon.dungeonPos == null ? center.getY() : dungeon.dungeonPos.y;
        // A random column within 4 blocks of the centre on each axis; the thief stands one block
        // above that column's ground.
        int x = center.getX() + world.getRandom().nextInt(9) - 4;
        int z = center.getZ() + world.getRandom().nextInt(9) - 4;
        int y = DungeonBuilder.groundAt(world, x, z, baseY) + 1;
        thief.snapTo(x + 0.5, y, z + 0.5, world.getRandom().nextFloat() * 360f, 0f);
        thief.setCustomName(Component.translatable("solomining.entity.treasure_thief").withStyle(ChatFormatting.GOLD));
        thief.setCustomNameVisible(true);
        thief.setPersistenceRequired();
        // Mehr Leben je nach Rang, und Tempo, damit er verfolgt werden muss.
        int score = dungeon.rank == null ? 0 : Math.max(0, dungeon.rank.score);
        AttributeInstance maxHealth = thief.getAttribute(Attributes.MAX_HEALTH);
        if (maxHealth != null) {
            // Health grows with rank: score 4 gives 8 + 12 = 20.
            maxHealth.setBaseValue(8.0 + score * 3.0);
        }
        thief.setHealth(thief.getMaxHealth());
        // At least 10 seconds. Speed lasts 5 seconds beyond the escape time: 60 seconds gives 1300
        // ticks at amplifier 1, while the expiry is set 1200 ticks ahead.
        int seconds = Math.max(10, SoloMiningConfig.INSTANCE.treasureThiefSeconds);
        thief.addEffect(new MobEffectInstance(MobEffects.SPEED, seconds * 20 + 100, 1));
        // Kurz leuchten, damit der Dieb auffaellt.
        thief.addEffect(new MobEffectInstance(MobEffects.GLOWING, 80, 0));
        if (!world.addFreshEntity(thief)) {
            return false;
        }
        track(dungeon, thief, THIEF, now + seconds * 20L);
        world.playSound(null, thief.blockPosition(), SoundEvents.WITCH_CELEBRATE, SoundSource.NEUTRAL, 1f, 1.7f);
        // The warning goes to every player DungeonManager reports inside, looked up through the
        // server rather than a passed list.
        for (ServerPlayer p : DungeonManager.playersInside(world.getServer(), dungeon)) {
            Msg.warn(p, Component.translatable("solomining.msg.thief_appears"));
        }
        return true;
    }

    /**
     * Creates the list if needed and stores the entity's UUID, kind, current block position and
     * expiry; expiry 0 means no time limit.
     */
    private static void track(DungeonInstance dungeon, Entity entity, String kind, long expires) {
        if (dungeon.lootMobs == null) {
            dungeon.lootMobs = new ArrayList<>();
        }
        LootMob mob = new LootMob();
        mob.entity = entity.getUUID();
        mob.kind = kind;
        mob.last = PosData.of(entity.blockPosition());
        mob.expiresGameTime = expires;
        dungeon.lootMobs.add(mob);
    }

    /** Fluchtphase des Diebs: startet einen Countdown von 2 Sekunden; Schaden waehrend des Countdowns
     *  unterbricht die Flucht, solange noch Unterbrechungen erlaubt sind.
     *  @return true, wenn der Dieb entkommt. */
    private static boolean escapeFinished(ServerLevel world, LootMob mob, LivingEntity entity,
                                          List<ServerPlayer> inside, long now) {
        // Runs once the thief's time is up, every 5 ticks while it lasts. With no interruptions
        // left it returns true at once. Otherwise the first call starts a 40 tick countdown and
        // remembers the current health, and any later call that sees lower health counts an
        // interruption, clears the countdown and grants 10 more seconds. Example with 2
        // interruptions: hit during the first countdown leaves 1, hit during the second leaves 0,
        // and the next expiry ends in escape right away.
        int interrupts = Math.max(0, SoloMiningConfig.INSTANCE.treasureThiefInterrupts);
        if (mob.escapesStopped >= interrupts) {
            return true; // keine Unterbrechungen mehr uebrig
        }
        // escapeEndGameTime of 0 or less means no countdown is running.
        if (mob.escapeEndGameTime <= 0) {
            mob.escapeEndGameTime = now + 40; // 2 Sekunden
            mob.escapeHealth = entity.getHealth();
            world.playSound(null, entity.blockPosition(), SoundEvents.EVOKER_PREPARE_SUMMON,
                    SoundSource.NEUTRAL, 1f, 1.6f);
            for (ServerPlayer player : inside) {
                Msg.warn(player, Component.translatable("solomining.msg.thief_escaping"));
            }
            DungeonManager.markDirty();
        }
        world.sendParticles(ParticleTypes.REVERSE_PORTAL, entity.getX(), entity.getY() + 0.6,
                entity.getZ(), 12, 0.4, 0.5, 0.4, 0.05);
        // Schaden seit Beginn der Flucht unterbricht sie.
        if (entity.getHealth() < mob.escapeHealth) {
            mob.escapesStopped++;
            mob.escapeEndGameTime = 0;
            mob.expiresGameTime = now + 200; // neuer Fluchtversuch: zehn Sekunden
            entity.removeEffect(MobEffects.SPEED);
            entity.addEffect(new MobEffectInstance(MobEffects.SLOWNESS, 60, 2));
            entity.addEffect(new MobEffectInstance(MobEffects.GLOWING, 200, 0));
            world.sendParticles(ParticleTypes.CRIT, entity.getX(), entity.getY() + 0.8,
                    entity.getZ(), 20, 0.3, 0.3, 0.3, 0.1);
            world.playSound(null, entity.blockPosition(), SoundEvents.ANVIL_LAND, SoundSource.NEUTRAL, 0.6f, 1.8f);
            int left = interrupts - mob.escapesStopped;
            for (ServerPlayer player : inside) {
                Msg.success(player, Component.translatable("solomining.msg.thief_stopped", left));
            }
            DungeonManager.markDirty();
            return false;
        }
        return now >= mob.escapeEndGameTime;
    }

    /**
     * Polls every tracked mob through the iterator so entries can be removed while looping.
     */
    private static void tickLootMobs(ServerLevel world, DungeonInstance dungeon, List<ServerPlayer> inside, long now) {
        Iterator<LootMob> it = dungeon.lootMobs.iterator();
        while (it.hasNext()) {
            LootMob mob = it.next();
            Entity entity = world.getEntity(mob.entity);
            boolean thief = THIEF.equals(mob.kind);
            if (entity == null || !entity.isAlive()) {
                // An entry is settled when the entity exists but is dead, or when it is missing
                // while entities at its last known chunk are loaded. Missing entities in unloaded
                // chunks keep their entry for a later tick.
                boolean gone = entity == null && mob.last != null
                        && world.areEntitiesLoaded(ChunkPos.pack(mob.last.toBlockPos()));
                if (entity != null || gone) {
                    if (mob.last != null) {
                        // Drops at the last recorded position: 2.5 for the thief, 3.0 for a
                        // guardian, 2.0 for a mimic.
                        dropLoot(world, dungeon, mob.last.toBlockPos(),
                                thief ? 2.5 : GUARDIAN.equals(mob.kind) ? 3.0 : 2.0);
                    }
                    it.remove();
                    if (thief) {
                        dungeon.thiefCaught = true;
                        for (ServerPlayer p : inside) {
                            Msg.success(p, Component.translatable("solomining.msg.thief_caught"));
                        }
                    } else if (GUARDIAN.equals(mob.kind)) {
                        for (ServerPlayer p : inside) {
                            Msg.success(p, Component.translatable("solomining.msg.guardian_defeated"));
                        }
                    }
                    DungeonManager.markDirty();
                }
                continue;
            }
            // The last position is refreshed every 5 ticks while the mob lives and serves as the
            // drop point once it is gone.
            mob.last = PosData.of(entity.blockPosition());
            if (thief) {
                // Spur, damit der Fluchtweg lesbar ist.
                world.sendParticles(ParticleTypes.WAX_OFF, entity.getX(), entity.getY() + 0.4,
                        entity.getZ(), 2, 0.2, 0.2, 0.2, 0.0);
                // Before the time is up this block is skipped. Once it is up, a running or
                // interrupted countdown continues via escapeFinished; only a finished escape falls
                // through to the removal below.
                if (mob.expiresGameTime > 0 && now >= mob.expiresGameTime && entity instanceof LivingEntity living
                        && !escapeFinished(world, mob, living, inside, now)) {
                    continue;
                }
                // Zeit abgelaufen und Flucht gelungen: der Dieb verschwindet samt Beute.
                if (mob.expiresGameTime > 0 && now >= mob.expiresGameTime) {
                    // An escaped thief is discarded without dropping loot and without setting
                    // thiefCaught.
                    world.sendParticles(ParticleTypes.POOF, entity.getX(), entity.getY() + 0.3,
                            entity.getZ(), 20, 0.3, 0.3, 0.3, 0.03);
                    world.playSound(null, entity.blockPosition(), SoundEvents.ENDERMAN_TELEPORT,
                            SoundSource.NEUTRAL, 0.8f, 1.6f);
                    entity.discard();
                    it.remove();
                    for (ServerPlayer p : inside) {
                        Msg.info(p, Component.translatable("solomining.msg.thief_escaped"));
                    }
                    DungeonManager.markDirty();
                }
            }
        }
    }

    /** Raeumt die Schatz-Mobs und optionalen Monster eines Dungeons beim Schliessen; lebende Waechter
     *  und Mimiks lassen ihre Beute fallen (vor {@code discard}), der Dieb nicht. */
    static void discardLootMobs(ServerLevel world, DungeonInstance dungeon) {
        // Clears the dungeon's tracked and optional mobs. Only entities that are loaded and alive
        // are discarded; the id lists are cleared either way, so mobs that were not loaded are no
        // longer tracked afterwards.
        if (dungeon.lootMobs == null) {
            return;
        }
        for (LootMob mob : dungeon.lootMobs) {
            Entity entity = world.getEntity(mob.entity);
            if (entity != null && entity.isAlive()) {
                if (GUARDIAN.equals(mob.kind)) {
                    dropLoot(world, dungeon, entity.blockPosition(), 3.0);
                }
                if (MIMIC.equals(mob.kind)) {
                    dropLoot(world, dungeon, entity.blockPosition(), 2.0);
                }
                entity.discard();
            }
        }
        dungeon.lootMobs.clear();
        if (dungeon.optionalEntities != null) {
            for (java.util.UUID id : dungeon.optionalEntities) {
                Entity entity = world.getEntity(id);
                if (entity != null && entity.isAlive()) {
                    entity.discard();
                }
            }
            dungeon.optionalEntities.clear();
        }
    }

    // --- Ticker der Hoehlen (optional + Waechter) ---------------------------

    /** Meldet entdeckte Hoehleneingaenge und bevoelkert eine Hoehle, sobald jemand einem ihrer
     *  Raeume nahe kommt. */
    private static void tickCaves(ServerLevel world, DungeonInstance dungeon, List<ServerPlayer> inside) {
        // A cave counts as discovered when a player comes within 4 blocks of its entrance; the
        // message goes only to players within 8 blocks (64 is 8 squared). Monsters appear once,
        // when caveMonsters is on, the rank is at least B and a player comes within 16 blocks of
        // any room.
        int score = dungeon.rank == null ? 0 : dungeon.rank.score;
        for (DungeonSecret secret : dungeon.secrets) {
            if (!CAVE.equals(secret.kind)) {
                continue;
            }
            if (!secret.discovered && anyoneWithin(inside, secret.pos, 4.0)) {
                secret.discovered = true;
                String cavern = CaveStyle.forTheme(DungeonBuilder.theme(dungeon)).key();
                Component name = Component.translatable("solomining.cave." + cavern);
                for (ServerPlayer p : inside) {
                    if (p.distanceToSqr(secret.pos.x + 0.5, secret.pos.y, secret.pos.z + 0.5) <= 64.0) {
                        Msg.info(p, Component.translatable("solomining.msg.cave_discovered", name));
                    }
                }
                DungeonManager.markDirty();
            }
            if (!secret.populated && SoloMiningConfig.INSTANCE.caveMonsters && score >= PortalRank.B.score) {
                boolean close = false;
                for (PosData room : secret.rooms) {
                    close |= anyoneWithin(inside, room, 16.0);
                }
                if (close) {
                    populateCave(world, dungeon, secret, score, inside);
                }
            }
        }
    }

    /** Setzt die Hoehlen-Bewohner je Raum (mehr im hoeheren Rang) als optionale Monster; im Endraum
     *  einer Waechterhoehle nur eines plus den Waechter. */
    private static void populateCave(ServerLevel world, DungeonInstance dungeon, DungeonSecret secret, int score,
                                     List<ServerPlayer> inside) {
        // populated is set first so a cave is filled only once, even when spawns fail. Rooms get 4
        // monsters at S_PLUS, 3 at rank A and 2 otherwise; the last room, the main one, gets a
        // single monster plus the guardian in a guardian cave.
        secret.populated = true;
        if (dungeon.optionalEntities == null) {
            dungeon.optionalEntities = new ArrayList<>();
        }
        int perRoom = score >= PortalRank.S_PLUS.score ? 4
                : score >= PortalRank.A.score ? 3 : 2;
        for (int r = 0; r < secret.rooms.size(); r++) {
            BlockPos room = secret.rooms.get(r).toBlockPos();
            boolean main = r == secret.rooms.size() - 1;
            int count = main && secret.guardian ? 1 : perRoom;
            for (int i = 0; i < count; i++) {
                // The monster index picks which offset freeSpot tries first, so monsters in one
                // room spread over different cells.
                BlockPos at = freeSpot(world, room, i);
                net.minecraft.world.entity.Mob mob = DungeonManager.createSecretMonster(
                        world, dungeon, at, 1.0, 1.0);
                if (mob == null) {
                    continue;
                }
                // The id is recorded before spawning and removed again when the world rejects the
                // entity.
                dungeon.optionalEntities.add(mob.getUUID());
                if (!world.addFreshEntity(mob)) {
                    dungeon.optionalEntities.remove(mob.getUUID());
                }
            }
            if (main && secret.guardian) {
                spawnGuardian(world, dungeon, room, inside);
            }
        }
        DungeonManager.markDirty();
    }

    /** Setzt den Hoehlenwaechter in den Endraum und warnt die Spieler. */
    private static void spawnGuardian(ServerLevel world, DungeonInstance dungeon, BlockPos room,
                                      List<ServerPlayer> inside) {
        // The guardian is listed both as an optional entity and, after a successful spawn, as a
        // tracked GUARDIAN loot mob, so its death drops loot at scale 3.0.
        Mob guardian = DungeonManager.createCaveGuardian(world, dungeon, room);
        if (guardian == null) {
            return;
        }
        guardian.setCustomName(Component.translatable("solomining.entity.cave_guardian")
                .withStyle(ChatFormatting.DARK_RED));
        guardian.setCustomNameVisible(true);
        dungeon.optionalEntities.add(guardian.getUUID());
        if (!world.addFreshEntity(guardian)) {
            dungeon.optionalEntities.remove(guardian.getUUID());
            return;
        }
        track(dungeon, guardian, GUARDIAN, 0);
        world.playSound(null, room, SoundEvents.WARDEN_EMERGE, SoundSource.HOSTILE, 1f, 1.2f);
        world.sendParticles(ParticleTypes.SCULK_SOUL, room.getX() + 0.5, room.getY() + 1.0, room.getZ() + 0.5,
                30, 1.5, 1.0, 1.5, 0.02);
        for (ServerPlayer p : inside) {
            Msg.warn(p, Component.translatable("solomining.msg.guardian_awakes"));
        }
    }

    /** Freie Luft neben dem Raumzentrum fuer den n-ten Bewohner. */
    private static BlockPos freeSpot(ServerLevel world, BlockPos room, int index) {
        // Tries six offsets around the room centre, starting at index modulo 6 and wrapping
        // around, and takes the first with two air blocks over solid ground: index 1 starts at (2,
        // 0). If none fits, the centre itself is returned.
        int[][] offsets = {{0, 0}, {2, 0}, {-2, 0}, {0, 2}, {0, -2}, {1, 1}};
        for (int i = 0; i < offsets.length; i++) {
            int[] o = offsets[(index + i) % offsets.length];
            BlockPos p = room.offset(o[0], 0, o[1]);
            if (world.getBlockState(p).isAir() && world.getBlockState(p.above()).isAir()
                    && world.getBlockState(p.below()).isSolid()) {
                return p;
            }
        }
        return room;
    }

    /**
     * Uses a new unseeded Random, so drops differ from the generation seed; each stack becomes an
     * item entity at the block centre with the default pickup delay.
     */
    static void dropLoot(ServerLevel world, DungeonInstance dungeon, BlockPos pos, double scale) {
        for (ItemStack drop : withConfigLoot(world, dungeon, loot(dungeon, scale, new Random()))) {
            net.minecraft.world.entity.item.ItemEntity item = new net.minecraft.world.entity.item.ItemEntity(
                    world, pos.getX() + 0.5, pos.getY() + 0.5, pos.getZ() + 0.5, drop);
            item.setDefaultPickUpDelay();
            world.addFreshEntity(item);
        }
        world.playSound(null, pos, SoundEvents.PLAYER_LEVELUP, SoundSource.PLAYERS, 0.6f, 1.4f);
    }

    /** Fuellt die Truhe an {@code pos} mit Geheimnis-Loot, je Rang skaliert. */
    static void fillChest(ServerLevel world, BlockPos pos, DungeonInstance dungeon, double scale, Random rng) {
        // Does nothing without a chest block entity at pos. Each stack starts at a random slot and
        // moves forward to the next empty one, wrapping around; once as many stacks as slots are
        // placed, the rest are left out.
        if (!(world.getBlockEntity(pos) instanceof ChestBlockEntity chest)) {
            return;
        }
        int filled = 0;
        for (ItemStack stack : withConfigLoot(world, dungeon, loot(dungeon, scale, rng))) {
            if (filled >= chest.getContainerSize()) {
                break;
            }
            int slot = rng.nextInt(chest.getContainerSize());
            // Naechsten freien Slot suchen, Truhe wird dadurch gleichmaessig und nicht als Liste gefuellt.
            for (int i = 0; i < chest.getContainerSize() && !chest.getItem(slot).isEmpty(); i++) {
                slot = (slot + 1) % chest.getContainerSize();
            }
            chest.setItem(slot, stack);
            filled++;
        }
    }

    /** Haengt die konfigurierten Zusatz-Drops fuer Geheimnisse an. */
    private static List<ItemStack> withConfigLoot(ServerLevel world, DungeonInstance dungeon,
                                                  List<ItemStack> loot) {
        // Copies the list before appending, so the caller's list is not changed; the extras come
        // from LootConfig under the key secret.
        List<ItemStack> result = new ArrayList<>(loot);
        result.addAll(com.melrodex.solomining.config.LootConfig.roll(world, dungeon, "secret"));
        return result;
    }

    /** Geheimnis-Loot, nach Rang und {@code scale} skaliert. */
    static List<ItemStack> loot(DungeonInstance dungeon, double scale, Random rng) {
        // The GOLD_RUSH affix raises scale by 30 percent, and a negative rank counts as 0.
        // Example, rank 2 and scale 1.5: 15 coins, 9 essence stones, 4.5 rounded to 5 mana
        // crystals and 4.2 rounded to 4 emeralds.
        if (com.melrodex.solomining.dungeon.GateAffix.has(dungeon, com.melrodex.solomining.dungeon.GateAffix.GOLD_RUSH)) {
            scale *= 1.3; // reiches Erz: Goldrausch
        }
        int rank = dungeon.rank == null ? 0 : Math.max(0, dungeon.rank.score);
        List<ItemStack> loot = new ArrayList<>();
        loot.add(stack(ModItems.HUNTER_COIN, (4 + rank * 3) * scale));
        loot.add(stack(ModItems.ESSENCE_STONE, (2 + rank * 2) * scale));
        loot.add(stack(ModItems.MANA_CRYSTAL, (1 + rank) * scale));
        loot.add(stack(Items.EMERALD, (2 + rank) * scale * 0.7));
        // Progressions-Material passend zum Thema.
        DungeonTheme.Loot tl = DungeonBuilder.theme(dungeon).loot();
        // The theme's progression item does not grow with scale: base plus rank divided (integer
        // division) by the theme's divisor, which is at least 1.
        loot.add(stack(tl.progression(), tl.progressionBase() + rank / Math.max(1, tl.progressionRankDivisor())));
        if (rng.nextDouble() < 0.35) {
            loot.add(new ItemStack(ModItems.GATE_FRAGMENT, 1));
        }
        if (rng.nextDouble() < 0.25) {
            loot.add(new ItemStack(ModItems.GATE_KEY_FRAGMENT, 1));
        }
        // Diamonds from rank A, a dungeon core with 30 percent chance from rank S; gate and key
        // fragments can appear at every rank.
        if (rank >= PortalRank.A.score) {
            loot.add(new ItemStack(Items.DIAMOND, 1 + rng.nextInt(2)));
        }
        if (rank >= PortalRank.S.score && rng.nextDouble() < 0.3) {
            loot.add(new ItemStack(ModItems.DUNGEON_CORE, 1));
        }
        // Drops empty stacks, such as those of an item that makes an empty stack.
        loot.removeIf(ItemStack::isEmpty);
        return loot;
    }

    private static ItemStack stack(net.minecraft.world.item.Item item, double count) {
        // Rounds to the nearest whole number, at least 1 and at most the item's default stack
        // size: 70.2 coins become 64 when the stack size is 64.
        int amount = (int) Math.max(1, Math.round(count));
        return new ItemStack(item, Math.min(amount, item.getDefaultMaxStackSize()));
    }

    /**
     * Exact coordinate match; a null position never matches.
     */
    private static boolean matches(PosData data, BlockPos pos) {
        return data != null && data.x == pos.getX() && data.y == pos.getY() && data.z == pos.getZ();
    }
}
