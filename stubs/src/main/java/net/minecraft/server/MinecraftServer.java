// Stand-in for Minecraft's MinecraftServer: the world folder, the levels, the player list, the profile cache,
// the tick counter and the queue of tasks for the server thread.
package net.minecraft.server;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.Set;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.Executor;

import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.players.GameProfileCache;
import net.minecraft.server.players.PlayerList;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.storage.LevelResource;
import org.jetbrains.annotations.Nullable;

public class MinecraftServer implements Executor {
    private final Path worldDir;
    private final Map<ResourceKey<Level>, ServerLevel> levels = new LinkedHashMap<>();
    private final PlayerList playerList = new PlayerList(this);
    private final GameProfileCache profileCache = new GameProfileCache();
    private final Queue<Runnable> pendingTasks = new ConcurrentLinkedQueue<>();
    private volatile Thread runningThread = Thread.currentThread();
    private volatile int tickCount;

    public MinecraftServer(Path worldDir) { this.worldDir = worldDir; }

    public void addLevel(ServerLevel level) { levels.put(level.dimension(), level); }

    public @Nullable ServerLevel getLevel(ResourceKey<Level> key) { return levels.get(key); }

    public ServerLevel overworld() { return levels.get(Level.OVERWORLD); }

    public Iterable<ServerLevel> getAllLevels() { return List.copyOf(levels.values()); }

    public Set<ResourceKey<Level>> levelKeys() { return levels.keySet(); }

    public Path getWorldPath(LevelResource resource) { return worldDir.resolve(resource.getId()).normalize(); }

    public PlayerList getPlayerList() { return playerList; }

    public @Nullable GameProfileCache getProfileCache() { return profileCache; }

    public int getTickCount() { return tickCount; }

    public Thread getRunningThread() { return runningThread; }

    public void setRunningThread(Thread thread) { this.runningThread = thread; }

    /** Queues a task for the server thread; {@link #runPendingTasks()} runs the queue. */
    @Override
    public void execute(Runnable task) { pendingTasks.add(task); }

    /**
     * Tasks given to execute always wait here, even on the server thread, where Minecraft may run
     * them at once.
     */
    public void runPendingTasks() {
        for (Runnable task; (task = pendingTasks.poll()) != null; ) {
            task.run();
        }
    }

    /** One server tick: counts it, ticks every level (game time, entities), then runs pending tasks. */
    public void tickServer() {
        tickCount++;
        for (ServerLevel level : new ArrayList<>(levels.values())) {
            level.tick();
        }
        runPendingTasks();
    }
}
