// Stand-in for Minecraft: gives an entity's death message.
package net.minecraft.world.damagesource;

import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.LivingEntity;

public class CombatTracker {
    private final LivingEntity entity;

    public CombatTracker(LivingEntity entity) {
        this.entity = entity;
    }

    public Component getDeathMessage() {
        // Always "NAME died"; Minecraft's wording follows the cause.
        return Component.literal(entity.getName().getString() + " died");
    }
}
