// Stand-in for the Bukkit API (not the real one): runs tasks after a delay in ticks, on the server's thread,
// and async ones on threads of their own.
package org.bukkit.scheduler;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.bukkit.plugin.java.JavaPlugin;

public class BukkitScheduler {
	private final List<Map.Entry<Long, Runnable>> tasks = new ArrayList<>();
	private long now;

	public synchronized void scheduleSyncDelayedTask(JavaPlugin plugin, Runnable task, long delay) {
		tasks.add(Map.entry(now + delay, task));
	}

	public void runTaskAsynchronously(JavaPlugin plugin, Runnable task) {
		new Thread(task).start();
	}

	/** Moves the clock on by one tick (1/20 s) and runs the tasks that are due. */
	public synchronized void tick() {
		now++;
		List<Map.Entry<Long, Runnable>> due = tasks.stream().filter(task -> task.getKey() <= now).toList();
		tasks.removeAll(due);
		due.forEach(task -> task.getValue().run());
	}
}
