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
	static final byte[] HOUSE = new byte[3000];
	final ByteArrayOutputStream console = new ByteArrayOutputStream();
	final Location home = new Location(1, 64, 2);
	final Player player = new Player("Alex", home);
	final File schematics = new File(Reader.PATH);
	Server server;

	@BeforeAll
	static void startDepot() throws IOException {
		new Random(7).nextBytes(HOUSE);
		HttpServer depot = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		depot.createContext("/building/download/house/1", exchange -> {
			exchange.sendResponseHeaders(200, HOUSE.length);
			exchange.getResponseBody().write(HOUSE);
			exchange.close();
		});
		depot.start();
		System.setProperty("zalvetor.url", "http://127.0.0.1:" + depot.getAddress().getPort() + "/building/download/");
	}

	@BeforeEach
	void loadPlugin() throws Exception {
		System.setOut(new PrintStream(console, true, StandardCharsets.UTF_8));
		server = new Server();
		server.load(getClass().getResource("/plugin.yml"), getClass().getClassLoader());
	}

	String typed(String command) {
		console.reset();
		server.dispatchCommand(player, command);
		return console.toString(StandardCharsets.UTF_8);
	}

	@Test
	void helpAnswersInTheLanguageAsked() {
		for (String key : new String[] { "", " help", " -h", " -en" })
			assertTrue(typed("zalvetor" + key).startsWith("[to Alex] Enter -ua or -ru key"), key);
		assertTrue(typed("zalvetor -ua").startsWith("[to Alex] Введіть ключ -en чи -ru"));
		assertTrue(typed("zalvetor -ru").startsWith("[to Alex] Введите -ua или -en ключи"));
	}

	@Test
	void aliasReachesTheCommand() {
		assertTrue(typed("mcbuildd").contains("Enter -ua or -ru key"));
	}

	@Test
	void consoleIsToldOnlyAPlayerCanBuild() {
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
		new File(schematics, "tower.schematic").createNewFile();
		String loaded = typed("zalvetor tower");
		assertTrue(loaded.contains("[Broadcast] §8[zalvetor]§6§6Player §lAlex§3 loading schem..."));
		assertTrue(loaded.contains("Alex issued server command: /schem load tower"));
		player.teleport(new Location(40, 70, -3));
		for (int tick = 1; tick < 100; tick++)
			server.getScheduler().tick();
		assertFalse(console.toString().contains("paste"));
		server.getScheduler().tick();
		assertSame(home, player.getLocation());
		assertTrue(console.toString().contains("Building schem...\nAlex issued server command: //paste"));
	}

	@Test
	void downloadCreatesTheFolderAndWritesTheServedBytes() throws IOException {
		File[] old = schematics.listFiles();
		for (File file : old == null ? new File[0] : old)
			file.delete();
		schematics.delete();
		String said = typed("zalvetor house");
		assertTrue(said.contains("Scheme dir not exists, but now i try create it"));
		assertArrayEquals(HOUSE, Files.readAllBytes(new File(schematics, "house.schematic").toPath()));
		assertTrue(said.contains("§l100%§r§6 of 3000 bytes"));
		assertTrue(said.contains("was download and place in server library §6§l3000"));
	}

	@Test
	void unknownIdSendsTheErrorAndLeavesNoFile() {
		assertTrue(typed("zalvetor nosuch").contains("Error[1]. I have some problem."));
		assertFalse(new File(schematics, "nosuch.schematic").exists());
	}

	@Test
	void enablingAndDisablingAreLogged() {
		String enabled = console.toString();
		server.stop();
		assertEquals("[MainClass] Enabled\n", enabled);
		assertEquals("[MainClass] Enabled\n[MainClass] Disable\n", console.toString());
	}
}
