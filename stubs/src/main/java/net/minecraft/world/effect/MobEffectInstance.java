/* Stand-in for Minecraft's MobEffectInstance: one effect on an entity, with its remaining ticks and amplifier. */
package net.minecraft.world.effect;

import net.minecraft.core.Holder;

public class MobEffectInstance {
    /** Duration value meaning "never runs out". */
    public static final int INFINITE_DURATION = -1;

    private final Holder<MobEffect> effect;
    private int duration;
    private final int amplifier;

    public MobEffectInstance(Holder<MobEffect> effect, int duration, int amplifier) {
        this(effect, duration, amplifier, false, true, true);
    }

    public MobEffectInstance(Holder<MobEffect> effect, int duration, int amplifier, boolean ambient, boolean visible) {
        this(effect, duration, amplifier, ambient, visible, visible);
    }

    public MobEffectInstance(Holder<MobEffect> effect, int duration, int amplifier, boolean ambient, boolean visible,
                             boolean showIcon) {
        this.effect = effect;
        this.duration = duration;
        this.amplifier = amplifier;
    }

    public Holder<MobEffect> getEffect() {
        return effect;
    }

    public int getAmplifier() {
        return amplifier;
    }

    public boolean isInfiniteDuration() {
        return duration == INFINITE_DURATION;
    }

    /** Counts one tick down; false once the effect has run out. */
    public boolean tick() {
        if (isInfiniteDuration()) {
            return true;
        }
        if (duration > 0) {
            duration--;
        }
        return duration > 0;
    }

    /** True when this instance should replace the other one of the same effect. */
    public boolean isStrongerThan(MobEffectInstance other) {
        if (amplifier != other.amplifier) {
            return amplifier > other.amplifier;
        }
        if (other.isInfiniteDuration()) {
            return false;
        }
        return isInfiniteDuration() || duration > other.duration;
    }

    @Override
    public String toString() {
        String name = effect.unwrapKey().map(k -> k.identifier().getPath()).orElse("effect");
        return name + " x" + (amplifier + 1) + ", " + (isInfiniteDuration() ? "infinite" : duration + " ticks");
    }
}
