/*
 * One armour piece of a gear line. Apart from knowing its GearSet, which GearSet.fullSet reads to
 * find a worn four-piece set, it is a plain armour item. Its tooltip shows the set's bonus text.
 */
package com.melrodex.solomining.item;

import java.util.function.Consumer;

import net.minecraft.network.chat.Component;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

public class GateArmorItem extends Item {
    /** The gear line this piece belongs to. */
    public final GearSet set;

    public GateArmorItem(Item.Properties properties, GearSet set) {
        super(properties);
        this.set = set;
    }

    @Override
    public void appendHoverText(ItemStack stack, Item.TooltipContext context, Consumer<Component> tooltip) {
        tooltip.accept(set.bonusText());
    }
}
