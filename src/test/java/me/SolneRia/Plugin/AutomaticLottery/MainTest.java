/*
 * Tests the lottery plug-in through the stub server: each test builds a new Server over a
 * temporary folder and, when asked, rewrites config.yml from the template before loading. It then
 * sends commands with dispatch and moves time with tick. Player messages and Vault deposits are
 * printed to System.out, which is captured so that output() hands back only the lines printed
 * since the previous call. Log messages of the "Minecraft" logger are gathered into log. capture
 * runs before each test and release restores both afterwards.
 */
package me.SolneRia.Plugin.AutomaticLottery;

import static java.util.Arrays.asList;
import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.logging.Logger;

import org.bukkit.Server;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

// Enables the plug-in on the stand-in server as its start does, and drives time by ticking.
public class MainTest {

	/**
	 * The path is relative, so the tests must run from the project root.
	 */
	static final String TEMPLATE = "src/main/resources/config_template.yml";
	/**
	 * The § colour codes are part of each message, so expected strings must match them exactly.
	 */
	static final String START = "§6[Lottery] §eA lottery has started! Guess a number from 0 to 100 with /lottery <number>.";
	static final String MESSAGE1 = "§6[Lottery] §eUse /lottery <number> to guess the number.";
	static final String MESSAGE4 = "§6[Lottery] §cThere is no open lottery.";

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();
	final ByteArrayOutputStream out = new ByteArrayOutputStream();
	final PrintStream stdout = System.out;
	final List<String> log = new ArrayList<>();
	Server server;
	Main main;
	Player alice;
	Player bob;

	@Before
	public void capture() {
		// Autoflush makes each println reach the buffer at once.
		System.setOut(new PrintStream(out, true));
		// List.add returns true, so each record is still published after its message is kept.
		Logger.getLogger("Minecraft").setFilter(record -> log.add(record.getMessage()));
	}

	@After
	public void release() {
		System.setOut(stdout);
		// Without this, the filter would keep adding to this test's list during later tests.
		Logger.getLogger("Minecraft").setFilter(null);
	}

	// Writes config.yml from the template with the given replacements, if any, then enables the plug-in.
	void enable(boolean vault, String... replacements) throws Exception {
		// A new Server also replaces the one that Bukkit's static methods reach, so a second
		// enable in one test starts from a fresh server.
		server = new Server(folder.getRoot(), vault);
		// With no replacements, no file is written here and the plug-in writes its own config; the
		// first test checks that it matches the template.
		if (replacements.length > 0) {
			String config = new String(Files.readAllBytes(Paths.get(TEMPLATE)), "UTF-8");
			// Arguments come in pairs, old text then new text, and replace changes every
			// occurrence; "Calls: 3", "Calls: 2" turns three calls into two.
			for (int i = 0; i < replacements.length; i += 2) config = config.replace(replacements[i], replacements[i + 1]);
			// The folder is named Lottery because the server gives the plug-in a data folder named
			// after plugin.yml's name.
			config().getParentFile().mkdirs();
			Files.write(config().toPath(), config.getBytes("UTF-8"));
		}
		// The test's class loader supplies plugin.yml and Main, so the classes under test are
		// loaded from the test classpath.
		main = (Main) server.load(getClass().getClassLoader());
		// alice is named first, so she is listed before bob when a message goes to every player;
		// as op she holds every permission.
		alice = server.getPlayer("alice");
		alice.setOp(true);
		bob = server.getPlayer("bob");
	}

	File config() {
		return new File(folder.getRoot(), "Lottery/config.yml");
	}

	void tick(int ticks) {
		for (int i = 0; i < ticks; i++) server.tick();
	}

	// The lines printed since the last call.
	List<String> output() throws Exception {
		String printed = out.toString("UTF-8");
		out.reset();
		// An empty buffer would split into one empty line, so it gives an empty list instead.
		return printed.isEmpty() ? asList() : asList(printed.split("\n"));
	}

	static List<String> toAll(String message) {
		// The order matches the order in which enable brings the players online.
		return asList("alice: " + message, "bob: " + message);
	}

	@Test
	public void enableCreatesConfigFromTemplateAndKeepsAnExistingOne() throws Exception {
		enable(true);
		assertArrayEquals(Files.readAllBytes(Paths.get(TEMPLATE)), Files.readAllBytes(config().toPath()));
		assertTrue(log.contains("[Lottery] Starting the plugin."));
		server.dispatch(bob, "/lottery 5");
		assertEquals(asList("bob: " + MESSAGE4), output());

		// The config written here already exists when the plug-in loads, so seeing "Kept." proves
		// it was not overwritten.
		enable(true, "There is no open lottery.", "Kept.");
		server.dispatch(bob, "/lottery 5");
		assertEquals(asList("bob: §6[Lottery] §cKept."), output());
	}

	@Test
	public void withoutVaultThePluginDisablesItselfAndRegistersNothing() throws Exception {
		enable(false);
		assertTrue(log.contains("[Lottery] Vault <Economy> not found!"));
		assertNull(server.getPlugin("Lottery"));
		assertFalse(config().exists());
		// The executor is never set, so dispatch answers "Unknown command." and returns false.
		assertFalse(server.dispatch(alice, "/lottery forcestart"));
		assertEquals(asList("alice: Unknown command."), output());
	}

	@Test
	public void timetableStartsALotteryAtAListedMinute() throws Exception {
		Calendar now = Calendar.getInstance();
		// The quotes match the quoted times in the template, which are replaced below.
		String first = String.format("'%tH:%<tM'", now);
		now.add(Calendar.MINUTE, 1);
		// The next minute too, so the test holds when the minute turns while it runs.
		enable(true, "'12:00'", first, "'20:00'", String.format("'%tH:%<tM'", now));
		// These checks show the timetable is first checked on tick 20, one second in.
		tick(19);
		assertEquals(asList(), output());
		tick(1);
		assertEquals(toAll(START), output());
		assertTrue(log.contains("[Lottery] Lottery started."));
	}

	@Test
	public void forcestartForAdminsOnce() throws Exception {
		enable(true);
		server.dispatch(bob, "/lottery forcestart");
		assertEquals(asList("bob: " + MESSAGE1), output());
		assertTrue(server.dispatch(alice, "/lottery forcestart"));
		assertEquals(toAll(START), output());
		server.dispatch(alice, "/lottery forcestart");
		assertEquals(asList("alice: [Lottery] There is already an open lottery!"), output());
	}

	@Test
	public void announcementsRepeatCallsTimesThenTheLotteryEnds() throws Exception {
		// forcestart announces at tick 0 and again at tick 200; with two calls, the end comes at
		// tick 400.
		enable(true, "Calls: 3", "Calls: 2");
		server.dispatch(alice, "/lottery forcestart");
		tick(199);
		assertEquals(toAll(START), output());
		tick(1);
		assertEquals(toAll(START), output());
		tick(199);
		assertEquals(asList(), output());
		tick(1);
		assertEquals(toAll("§6[Lottery] §eNobody guessed the number. The lottery is over."), output());
		server.dispatch(bob, "/lottery 5");
		tick(1000);
		assertEquals(asList("bob: " + MESSAGE4), output());
	}

	@Test
	public void rightGuessIsPaidOnceAfterTenSeconds() throws Exception {
		enable(true);
		server.dispatch(alice, "/lottery forcestart");
		output();
		// winningNumber is read directly, which works because the test shares Main's package.
		server.dispatch(bob, "/lottery " + main.winningNumber);
		assertEquals(toAll("§6[Lottery] §aSomeone guessed the number! The winner is announced in 10 seconds."), output());
		server.dispatch(alice, "/lottery " + main.winningNumber);
		// After a right guess, further guesses are refused as if no lottery were open.
		assertEquals(asList("alice: " + MESSAGE4), output());
		tick(199);
		assertEquals(asList(), output());
		tick(1);
		// The winner is announced 200 ticks later (10 seconds at 20 ticks each); the 1000.0 is the
		// prize from the template.
		assertEquals(asList("alice: §6[Lottery] §abob guessed the number and won the lottery!", "bob: §6[Lottery] §abob guessed the number and won the lottery!",
				"[Vault] Deposited 1000.0 to bob, balance 1000.0", "bob: §6[Lottery] §aYou won 1000.0!"), output());
		// The pending announcement was cancelled: no more Start or End.
		tick(1000);
		assertEquals(asList(), output());
	}

	@Test
	public void guessesAreCheckedAgainstTheRange() throws Exception {
		enable(true, "MaxNumber: 100", "MaxNumber: 1");
		server.dispatch(alice, "/lottery forcestart");
		output();
		// With MaxNumber 1 the drawn number is 0 or 1, and the other is in range but wrong.
		server.dispatch(bob, "/lottery " + (1 - main.winningNumber));
		server.dispatch(bob, "/lottery 2");
		server.dispatch(bob, "/lottery one");
		assertEquals(asList("bob: §6[Lottery] §cWrong number, try again.", "bob: §6[Lottery] §cThe number must be at most 1.",
				"bob: §6[Lottery] §cThat is not a number."), output());
	}

	@Test
	public void helpForAdminsMessage1ForMembersAndTheConsoleIsRefused() throws Exception {
		enable(true);
		server.dispatch(alice, "/lottery");
		server.dispatch(bob, "/lottery 1 2");
		assertEquals(asList("alice: §8Commands:", "alice: §4* §7/lottery <number> | Member", "alice: §4* §c/lottery forcestart | Admin",
				"bob: " + MESSAGE1), output());
		// A plain CommandSender is not a Player, so the plug-in refuses it and opens no lottery.
		assertFalse(server.dispatch(new CommandSender("CONSOLE"), "/lottery forcestart"));
		assertTrue(log.contains("[Lottery] Not and can use this command in console!"));
		assertFalse(main.open);
	}

	@Test
	public void numbersAreDigitsOnlyAndTimesTwoDigits() {
		assertTrue(Main.isNumber("0123"));
		assertFalse(Main.isNumber("-1"));
		Calendar now = Calendar.getInstance();
		assertEquals(String.format("%tH", now), Main.getTimer(1));
		assertEquals(String.format("%tM", now), Main.timer(2));
		// Any argument other than 1 or 2 gives "erro".
		assertEquals("erro", Main.timer(3));
	}
}
