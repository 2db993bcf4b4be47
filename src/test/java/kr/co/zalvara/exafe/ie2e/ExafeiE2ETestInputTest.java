/*
 * Runs ExafeiE2ETest.main in a separate JVM, started in the test's folder, and returns its exit
 * code with stdout and stderr merged. The tests here check exit code 1 and the printed message for
 * a wrong argument count, a missing key, certificate or input file, and an empty input file. The
 * decryption tests reuse run.
 */
package kr.co.zalvara.exafe.ie2e;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The paths of ExafeiE2ETest.main that end before the native library loads, each run as a user
 * runs the program: a child java process in a folder of its own.
 */
class ExafeiE2ETestInputTest
{
	record Run(int exit, String out) {}

	@TempDir
	File dir;

	static Run run(File dir, String... args) throws Exception
	{
		// Uses the same java binary and library path as the test JVM. target/classes is resolved
		// against the test JVM's working directory before the child's directory is set.
		List<String> command = new ArrayList<>(List.of(System.getProperty("java.home") + "/bin/java",
			"-Djava.library.path=" + System.getProperty("java.library.path"),
			"-cp", new File("target/classes").getAbsolutePath(), ExafeiE2ETest.class.getName()));
		command.addAll(List.of(args));
		Process process = new ProcessBuilder(command).directory(dir).redirectErrorStream(true).start();
		// Read to end of stream before waitFor, decoded with the platform default charset.
		String out = new String(process.getInputStream().readAllBytes());

		return new Run(process.waitFor(), out);
	}

	@Test
	void wrongArgumentCountPrintsUsage() throws Exception
	{
		// Gives two of the five arguments the usage line expects.
		Run run = run(dir, "key.pem", "cert.pem");

		assertEquals(1, run.exit());
		assertTrue(run.out().contains("Inupt Args Error\n"), run.out());
		assertTrue(run.out().contains("{Key file} {Cert file} {Key Code} {Input file} {Loop Count}"), run.out());
	}

	@Test
	void missingKeyCertOrInputIsNamed() throws Exception
	{
		String existing = Files.writeString(dir.toPath().resolve("some.pem"), "x").toString();
		String missing = new File(dir, "missing.pem").getPath();

		// Slots 0, 1 and 3 hold key, certificate and input. Slot 2 is the code and slot 4 the loop
		// count, so they are not files.
		for (int index : new int[] { 0, 1, 3 })
		{
			// One existing file fills every file slot, so each run fails only on the slot set to
			// missing.
			String[] args = { existing, existing, "1234", existing, "1" };
			args[index] = missing;
			Run run = run(dir, args);

			assertEquals(1, run.exit());
			assertTrue(run.out().startsWith("Not Exist file : " + missing + "\nInupt File Error\n"), run.out());
		}
	}

	@Test
	void emptyInputIsDataError() throws Exception
	{
		String existing = Files.writeString(dir.toPath().resolve("some.pem"), "x").toString();
		String empty = Files.writeString(dir.toPath().resolve("input.txt"), "").toString();
		Run run = run(dir, existing, existing, "1234", empty, "1");

		assertEquals(1, run.exit());
		assertTrue(run.out().contains("Inupt Data Error\n"), run.out());
	}
}
