/*
 * Tests the MainClass plug-in by loading it into the stub server through plugin.yml, sending its
 * standard output to a buffer and checking the lines printed there. A loopback HTTP server,
 * started once for all tests, serves the fixed HOUSE bytes under house/1 and breaks off under
 * cut/1; its base URL reaches the plug-in through the zalvetor.url system property. typed runs one
 * command and returns only that command's output. awaited ticks the scheduler until an
 * asynchronous result shows up.
 */
package zalveTor;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Random;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import org.bukkit.Location;
import org.bukkit.Server;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.sun.net.httpserver.HttpServer;

// Runs MainClass as the stand-in server loads it from plugin.yml; a JDK HTTP server on loopback is the depot.
class MainClassTest {
	/**
	 * Filled from Random(7), so every run serves the same 3000 bytes and the saved file can be
	 * compared byte for byte.
	 */
	static final byte[] HOUSE = new byte[3000];
	/**
	 * Static and completed only once, so after the download test releases it, later house requests
	 * are no longer held back.
	 */
	static final CompletableFuture<Object> released = new CompletableFuture<>();
	final ByteArrayOutputStream console = new ByteArrayOutputStream();
	final Location home = new Location(1, 64, 2);
	final Player player = new Player("Alex", home);
	final File schematics = new File(Reader.PATH);
	Server server;

	@BeforeAll
	static void startDepot() throws IOException {
		new Random(7).nextBytes(HOUSE);
		// Port 0 lets the system pick a free port; the real port is read back when the property is
		// set.
		HttpServer depot = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		depot.createContext("/building/download/house/1", exchange -> {
			exchange.sendResponseHeaders(200, HOUSE.length);
			// Headers promising 3000 bytes go out first, and the body waits here until released
			// completes. completeOnTimeout ends the wait after 5 s, so the handler never hangs.
			released.completeOnTimeout(null, 5, TimeUnit.SECONDS).join();
			exchange.getResponseBody().write(HOUSE);
			exchange.close();
		});
		depot.createContext("/building/download/cut/1", exchange -> {
			exchange.sendResponseHeaders(200, HOUSE.length);
			exchange.getResponseBody().write(HOUSE, 0, 1000);
			// Throws after 1000 of the 3000 declared bytes, so the client's stream ends short.
			throw new IOException("connection lost");
		});
		depot.start();
		System.setProperty("zalvetor.url", "http://127.0.0.1:" + depot.getAddress().getPort() + "/building/download/");
	}

	@BeforeEach
	void loadPlugin() throws Exception {
		// Autoflush keeps each println in the buffer right away, so polling sees output from other
		// threads.
		System.setOut(new PrintStream(console, true, StandardCharsets.UTF_8));
		// A fresh server for each test, so commands and scheduled tasks from earlier tests are
		// gone.
		server = new Server();
		server.load(getClass().getResource("/plugin.yml"), getClass().getClassLoader());
	}

	String typed(String command) {
		console.reset();
		server.dispatchCommand(player, command);
		return console.toString(StandardCharsets.UTF_8);
	}

	/**
	 * Tries at most 100 times, 50 ms apart, which is about 5 s. Each tick runs the sync tasks that
	 * the download thread scheduled.
	 */
	String awaited(String text) throws InterruptedException {
		for (int tick = 0; tick < 100 && !console.toString().contains(text); tick++) {
			Thread.sleep(50);
			server.getScheduler().tick();
		}
		assertTrue(console.toString().contains(text), text);
		return console.toString(StandardCharsets.UTF_8);
	}

	@Test
	void helpAnswersInTheLanguageAskedAlsoUnderTheAlias() {
		for (String asked : new String[] { "zalvetor", "mcbuildd -h" })
			assertTrue(typed(asked).startsWith("[to Alex] Enter -ua or -ru key"), asked);
		assertTrue(typed("zalvetor -ua").startsWith("[to Alex] Введіть ключ -en чи -ru"));
		assertTrue(typed("zalvetor -ru").startsWith("[to Alex] Введите -ua или -en ключи"));
	}

	@Test
	void consoleIsToldOnlyAPlayerCanBuild() {
		// A sender that is not a Player, so the plug-in takes its console branch.
		server.dispatchCommand(new CommandSender() {
			public void sendMessage(String message) {
				System.out.println(message);
			}
			public String getName() {
				return "CONSOLE";
			}
		}, "zalvetor house");
		assertTrue(console.toString().contains("Only a player can build a schem."));
	}

	@Test
	void buildLoadsThenTeleportsBackAndPastesAfter100Ticks() throws IOException {
		schematics.mkdirs();
		// An empty file is enough for the command to load it at once, with no download, as the
		// next assertions show.
		new File(schematics, "tower.schematic").createNewFile();
		String loaded = typed("zalvetor tower");
		assertTrue(loaded.contains("[Broadcast] §8[zalvetor]§6§6Player §lAlex§3 loading schem..."));
		assertTrue(loaded.contains("Alex issued server command: /schem load tower"));
		// Moved after the command, so tick 100 can show the player is put back where they stood
		// when it ran.
		player.teleport(new Location(40, 70, -3));
		// Ticks 1 to 99 must not paste; the single tick on the next check makes it 100.
		for (int tick = 1; tick < 100; tick++)
			server.getScheduler().tick();
		assertFalse(console.toString().contains("paste"));
		server.getScheduler().tick();
		assertSame(home, player.getLocation());
		assertTrue(console.toString().contains("Building schem...\nAlex issued server command: //paste"));
	}

	@Test
	void downloadCreatesTheFolderWritesTheServedBytesThenBuilds() throws Exception {
		// mkdirs first, so listFiles is not null, then the folder is emptied and removed, so the
		// plug-in has to create it.
		schematics.mkdirs();
		for (File file : schematics.listFiles())
			file.delete();
		schematics.delete();
		// The depot is still holding the body here, so no 100% progress can have been printed.
		assertFalse(typed("zalvetor house").contains("100%"));
		released.complete(null);
		String said = awaited("Alex issued server command: /schem load house");
		assertTrue(said.contains("Scheme dir not exists, but now i try create it"));
		assertArrayEquals(HOUSE, Files.readAllBytes(new File(schematics, "house.schematic").toPath()));
		assertTrue(said.contains("§l100%§r§6 of 3000 bytes"));
		assertTrue(said.contains("was download and place in server library §6§l3000"));
	}

	@Test
	void unknownIdOrCutDownloadSendsTheErrorAndLeavesNoFile() throws InterruptedException {
		// nosuch has no handler on the depot and cut breaks off midway; both must end in the same
		// error with no file left behind.
		for (String id : new String[] { "nosuch", "cut" }) {
			typed("zalvetor " + id);
			awaited("Error[1]. I have some problem.");
			assertFalse(new File(schematics, id + ".schematic").exists(), id);
		}
	}

	@Test
	void enablingAndDisablingAreLogged() {
		server.stop();
		// No reset since loadPlugin, so the Enabled line printed on load comes before Disable.
		assertEquals("[MainClass] Enabled\n[MainClass] Disable\n", console.toString());
	}
}
