/* Stand-in for Minecraft's Registry: an in-memory id <-> value map in insertion order, with tags. */
package net.minecraft.core;

import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.tags.TagKey;

public class Registry<T> implements Iterable<T> {
    private final ResourceKey<? extends Registry<T>> key;
    private final Map<Identifier, Holder.Reference<T>> byId = new LinkedHashMap<>();
    private final Map<T, Holder.Reference<T>> byValue = new IdentityHashMap<>();
    private final Map<Identifier, Set<Identifier>> tags = new LinkedHashMap<>();

    public Registry(ResourceKey<? extends Registry<T>> key) {
        this.key = key;
    }

    public ResourceKey<? extends Registry<T>> key() {
        return key;
    }

    // ---- registering ----

    public static <V, T extends V> T register(Registry<V> registry, ResourceKey<V> key, T value) {
        registry.store(key.identifier(), value);
        return value;
    }

    public static <V, T extends V> T register(Registry<V> registry, Identifier id, T value) {
        registry.store(id, value);
        return value;
    }

    public static <T> Holder.Reference<T> registerForHolder(Registry<T> registry, Identifier id, T value) {
        return registry.store(id, value);
    }

    /**
     * Only a repeated id is rejected; this stub never freezes, so values can be registered at any
     * time, whereas Minecraft's built-in registries throw once they are frozen after bootstrap.
     */
    private Holder.Reference<T> store(Identifier id, T value) {
        if (byId.containsKey(id)) {
            throw new IllegalStateException("Duplicate registration of " + id + " in " + key.identifier());
        }
        Holder.Reference<T> ref = new Holder.Reference<>(this, ResourceKey.create(key, id), value);
        byId.put(id, ref);
        byValue.put(value, ref);
        return ref;
    }

    // ---- lookups ----

    /** The id of a registered value, or null. */
    public Identifier getKey(T value) {
        Holder.Reference<T> ref = byValue.get(value);
        return ref == null ? null : ref.key().identifier();
    }

    /** The value registered under the id, or null. */
    public T getValue(Identifier id) {
        Holder.Reference<T> ref = id == null ? null : byId.get(id);
        return ref == null ? null : ref.value();
    }

    public Optional<T> getOptional(Identifier id) {
        return Optional.ofNullable(getValue(id));
    }

    public Optional<Holder.Reference<T>> get(Identifier id) {
        return Optional.ofNullable(id == null ? null : byId.get(id));
    }

    public boolean containsKey(Identifier id) {
        return byId.containsKey(id);
    }

    public int size() {
        return byId.size();
    }

    @Override
    public Iterator<T> iterator() {
        List<T> values = new ArrayList<>();
        for (Holder.Reference<T> ref : byId.values()) {
            values.add(ref.value());
        }
        return values.iterator();
    }

    // ---- tags (filled by the host from data/<ns>/tags/... and by vanilla holders) ----

    /** Adds an id to a tag of this registry. */
    public void addToTag(TagKey<T> tag, Identifier id) {
        // Callers add tag members here one id at a time, and at any time; in Minecraft a
        // registry's tags are bound from data packs as a whole set.
        tags.computeIfAbsent(tag.location(), k -> new LinkedHashSet<>()).add(id);
    }

    public boolean isInTag(TagKey<T> tag, Identifier id) {
        Set<Identifier> members = tags.get(tag.location());
        return members != null && members.contains(id);
    }

    /** True when the registered value is in the tag. */
    public boolean isInTag(TagKey<T> tag, T value) {
        Identifier id = getKey(value);
        return id != null && isInTag(tag, id);
    }

    /** The registered holders in the tag, in tag order; empty for an unknown tag. */
    public Iterable<Holder<T>> getTagOrEmpty(TagKey<T> tag) {
        List<Holder<T>> out = new ArrayList<>();
        Set<Identifier> members = tags.get(tag.location());
        if (members != null) {
            for (Identifier id : members) {
                Holder.Reference<T> ref = byId.get(id);
                if (ref != null) {
                    out.add(ref);
                }
            }
        }
        return out;
    }

    @Override
    public String toString() {
        return "Registry[" + key.identifier() + "]";
    }
}
