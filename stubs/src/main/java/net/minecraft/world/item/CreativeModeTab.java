/* Stand-in for Minecraft's CreativeModeTab: built by the mod and registered; the stand-in shows no creative screen. */
package net.minecraft.world.item;

import java.util.function.Supplier;

import net.minecraft.network.chat.Component;
import net.minecraft.world.level.ItemLike;

public final class CreativeModeTab {
    public enum Row { TOP }

    private CreativeModeTab(Builder builder) {
    }

    /** Row and column place the tab on the creative screen, which the stand-in does not show. */
    public static Builder builder(Row row, int column) {
        return new Builder();
    }

    /** What the generator is given besides the output; the stand-in carries nothing. */
    public static final class ItemDisplayParameters {
    }

    public interface Output {
        void accept(ItemLike item);
    }

    public interface DisplayItemsGenerator {
        void accept(ItemDisplayParameters parameters, Output output);
    }

    public static final class Builder {
        public Builder title(Component title) {
            return this;
        }

        public Builder icon(Supplier<ItemStack> icon) {
            return this;
        }

        public Builder displayItems(DisplayItemsGenerator generator) {
            return this;
        }

        public CreativeModeTab build() {
            return new CreativeModeTab(this);
        }
    }
}
