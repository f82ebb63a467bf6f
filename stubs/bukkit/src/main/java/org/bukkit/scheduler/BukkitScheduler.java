// Stand-in for the Bukkit API (not the real one): runs tasks after a delay in ticks, on the server's thread.
package org.bukkit.scheduler;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.bukkit.plugin.java.JavaPlugin;

public class BukkitScheduler {
	private final List<Map.Entry<Long, Runnable>> tasks = new ArrayList<>();
	private long now;

	public void scheduleSyncDelayedTask(JavaPlugin plugin, Runnable task, long delay) {
		tasks.add(Map.entry(now + delay, task));
	}

	/** Moves the clock on by one tick (1/20 s) and runs the tasks that are due. */
	public void tick() {
		now++;
		List<Map.Entry<Long, Runnable>> due = tasks.stream().filter(task -> task.getKey() <= now).toList();
		tasks.removeAll(due);
		due.forEach(task -> task.getValue().run());
	}
}
