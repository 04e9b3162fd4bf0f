// Stand-in for Minecraft: a named living entity.
package net.minecraft.world.entity;

import net.minecraft.network.chat.Component;
import net.minecraft.world.damagesource.CombatTracker;

public class LivingEntity {
    private final String name;

    public LivingEntity(String name) {
        this.name = name;
    }

    public Component getName() {
        return Component.literal(name);
    }

    public void sendSystemMessage(Component message) {
    }

    public CombatTracker getCombatTracker() {
        // New each call; Minecraft keeps one tracker per entity.
        return new CombatTracker(this);
    }
}
