/* Stand-in for Minecraft's EnchantmentHelper: reads, edits and randomly rolls the enchantments on an item stack. */
package net.minecraft.world.item.enchantment;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import net.minecraft.core.Holder;
import net.minecraft.core.component.DataComponents;
import net.minecraft.util.RandomSource;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

public final class EnchantmentHelper {
    /** The stack's enchantments and levels (empty when it has none). */
    public static Map<Holder<Enchantment>, Integer> getEnchantments(ItemStack stack) {
        Map<Holder<Enchantment>, Integer> stored = stack.get(DataComponents.ENCHANTMENTS);
        return stored == null ? Map.of() : stored;
    }

    /** Lets the editor change a copy of the stack's enchantments, then stores the result on the stack. */
    public static void updateEnchantments(ItemStack stack, Consumer<Mutable> editor) {
        Mutable mutable = new Mutable(getEnchantments(stack));
        editor.accept(mutable);
        stack.set(DataComponents.ENCHANTMENTS,
                mutable.levels.isEmpty() ? null : Collections.unmodifiableMap(new LinkedHashMap<>(mutable.levels)));
    }

    /**
     * Enchants the stack with one to three of the candidates, more and higher for more levels; a book
     * becomes an enchanted book. Returns the enchanted stack (a new one for a book).
     */
    public static ItemStack enchantItem(RandomSource random, ItemStack stack, int levels,
                                        Stream<Holder<Enchantment>> candidates) {
        List<Holder<Enchantment>> pool = new ArrayList<>(candidates.collect(Collectors.toList()));
        if (pool.isEmpty() || stack.isEmpty()) return stack;
        ItemStack result = stack;
        if (stack.is(Items.BOOK)) {
            result = new ItemStack(Items.ENCHANTED_BOOK, stack.getCount());
        }
        int picks = Math.min(pool.size(), 1 + random.nextInt(Math.min(3, 1 + levels / 15)));
        Map<Holder<Enchantment>, Integer> chosen = new LinkedHashMap<>();
        for (int i = 0; i < picks; i++) {
            Holder<Enchantment> holder = pool.remove(random.nextInt(pool.size()));
            int max = holder.value().getMaxLevel();
            int level = Math.max(1, Math.min(max, 1 + random.nextInt(Math.max(1, levels / 8))));
            chosen.put(holder, level);
        }
        updateEnchantments(result, mutable -> chosen.forEach(mutable::set));
        return result;
    }

    /** An editable set of enchantment levels. */
    public static final class Mutable {
        private final Map<Holder<Enchantment>, Integer> levels;

        Mutable(Map<Holder<Enchantment>, Integer> levels) {
            this.levels = new LinkedHashMap<>(levels);
        }

        /** Sets the level; 0 or less removes the enchantment. */
        public void set(Holder<Enchantment> enchantment, int level) {
            if (level <= 0) {
                levels.remove(enchantment);
            } else {
                levels.put(enchantment, level);
            }
        }
    }
}
