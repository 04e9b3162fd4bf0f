// Stand-in for Minecraft's dedicated server: online players, commands, and a server thread that
// runs queued tasks once a tick (50 ms) and measures how long each tick takes.
package net.minecraft.server;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.server.players.PlayerList;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ConcurrentLinkedQueue;

public class MinecraftServer {
    private final PlayerList playerList = new PlayerList(this);
    private final Commands commands = new Commands();
    private final ConcurrentLinkedQueue<Runnable> tasks = new ConcurrentLinkedQueue<>();
    private final Thread serverThread = new Thread(this::runServer, "Server thread");
    private volatile boolean running = true;
    private volatile float smoothedTickTime;
    /** Every line a player or the console received, "[receiver] text". */
    public final List<String> printed = Collections.synchronizedList(new ArrayList<>());

    public void start() {
        serverThread.start();
    }

    public void halt() {
        running = false;
    }

    private void runServer() {
        while (running) {
            long start = System.nanoTime();
            Runnable task;
            while ((task = tasks.poll()) != null) {
                try {
                    task.run();
                } catch (Exception e) {
                    print("Server", "§cError while running a task: " + e);
                }
            }
            float tickMs = (System.nanoTime() - start) / 1_000_000f;
            smoothedTickTime = smoothedTickTime * 0.8f + tickMs * 0.2f;
            try {
                Thread.sleep(Math.max(1, 50 - (long) tickMs));
            } catch (InterruptedException e) {
                return;
            }
        }
    }

    /** On the server thread the task runs at once, as in the game; elsewhere it waits for the next tick. */
    public void execute(Runnable task) {
        if (Thread.currentThread() == serverThread) task.run();
        else tasks.add(task);
    }

    public void print(String receiver, String text) {
        String line = "[" + receiver + "] " + text;
        printed.add(line);
        System.out.println(line);
    }

    public PlayerList getPlayerList() {
        return playerList;
    }

    public Commands getCommands() {
        return commands;
    }

    public CommandSourceStack createCommandSourceStack() {
        return new CommandSourceStack(this, null);
    }

    public int getMaxPlayers() {
        return 20;
    }

    public int getPlayerCount() {
        return playerList.getPlayers().size();
    }

    public float getCurrentSmoothedTickTime() {
        return smoothedTickTime;
    }
}
