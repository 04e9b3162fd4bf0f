// Stand-in for Minecraft: a player entity.
package net.minecraft.world.entity.player;

import net.minecraft.world.entity.LivingEntity;

public class Player extends LivingEntity {
    public Player(String name) {
        super(name);
    }
}
