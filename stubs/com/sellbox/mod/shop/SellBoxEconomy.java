// Stand-in for the SellBox economy mod: player balances in memory, each change printed.
package com.sellbox.mod.shop;

import net.minecraft.server.level.ServerPlayer;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class SellBoxEconomy {
    private static final Map<String, Integer> balances = new ConcurrentHashMap<>();

    public static synchronized void addBalance(ServerPlayer player, int amount) {
        String name = player.getName().getString();
        int balance = balances.merge(name, amount, Integer::sum);
        System.out.println("[SellBox] " + name + " +" + amount + " = " + balance);
    }

    public static synchronized boolean deductBalance(ServerPlayer player, int amount) {
        String name = player.getName().getString();
        int balance = balances.getOrDefault(name, 0);
        if (balance < amount) return false;
        balances.put(name, balance - amount);
        System.out.println("[SellBox] " + name + " -" + amount + " = " + (balance - amount));
        return true;
    }
}
