/*
 * Tests the installer end to end by launching Installer.main as a separate JVM whose working
 * directory is a prepared folder and whose home is a temporary folder, then checking the files it
 * leaves behind. Install tests start from a release folder built by releaseFolder, and update
 * tests start from a driver folder holding old and new jars. runValues reads the Run key, which is
 * kept as a plain file under home. Every run needs compiled classes in target/classes and a stubs
 * folder, both resolved against the test's current directory.
 */
package cmc.ecg.driverinstaller;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class InstallerTest {
	@Rule
	public TemporaryFolder temporaryFolder = new TemporaryFolder();

	// Runs Installer.main in its own java process, with home as the user's Documents folder and
	// the stand-ins first on PATH.
	private void runInstaller(Path workingDir, Path home, String... args) throws Exception {
		// Uses the test's own Java runtime. The classpath is made absolute because the child's
		// working directory is a different folder.
		List<String> command = new ArrayList<>(Arrays.asList(Paths.get(System.getProperty("java.home"), "bin", "java").toString(),
				"-Duser.home=" + home, "-cp", Paths.get("target", "classes").toAbsolutePath().toString(), Installer.class.getName()));
		command.addAll(Arrays.asList(args));
		// Merged output goes to a fresh temporary file, so the child never stalls on an unread
		// pipe.
		ProcessBuilder builder = new ProcessBuilder(command).directory(workingDir.toFile()).redirectErrorStream(true)
				.redirectOutput(temporaryFolder.newFile());
		builder.environment().put("HOME", home.toString());
		builder.environment().put("PATH", Paths.get("stubs").toAbsolutePath() + File.pathSeparator + System.getenv("PATH"));
		// A nonzero exit fails the test, so even the missing-driver case must end with status 0.
		assertEquals(0, builder.start().waitFor());
	}

	/**
	 * With withDriver false, smartecg.jar is left out; the failure test relies on this.
	 */
	private Path releaseFolder(boolean withDriver) throws Exception {
		Path release = temporaryFolder.newFolder("release").toPath();
		Files.copy(Paths.get("stubs", "installer", "smartecg-certificate.crt"), release.resolve("smartecg-certificate.crt"));
		if (withDriver)
			Files.write(release.resolve("smartecg.jar"), "driver".getBytes());
		Files.write(release.resolve("ecg-driver-installer.jar"), "installer".getBytes());
		Files.createDirectories(release.resolve("jre/bin"));
		Files.write(release.resolve("jre/bin/javaw.exe"), "runtime".getBytes());
		return release;
	}

	private static String runValues(Path home) throws Exception {
		Path runKey = home.resolve(".registry/HKCU/Software/Microsoft/Windows/CurrentVersion/Run");
		// Returns an empty string when the key file is absent, so "no run value" compares equal to
		// "".
		return Files.exists(runKey) ? new String(Files.readAllBytes(runKey), StandardCharsets.UTF_8) : "";
	}

	@Test
	public void installCopiesTheDriverWritesTheScriptsAndRegistersTheCertificateAndRunValue() throws Exception {
		Path release = releaseFolder(true);
		Path home = temporaryFolder.newFolder("home").toPath();
		runInstaller(release, home);

		Path driverDir = home.resolve("SmartECG");
		assertArrayEquals("driver".getBytes(), Files.readAllBytes(driverDir.resolve("smartecg.jar")));
		assertArrayEquals("installer".getBytes(), Files.readAllBytes(driverDir.resolve("ecg-driver-installer.jar")));
		assertArrayEquals("runtime".getBytes(), Files.readAllBytes(driverDir.resolve("jre/bin/javaw.exe")));
		// Both scripts begin with the first two characters of driverDir's path, for example "C:"
		// for "C:\Users\x\SmartECG", followed by a change to the script's own folder.
		String scriptStart = driverDir.toString().substring(0, 2) + System.lineSeparator() + "cd %~dp0" + System.lineSeparator();
		assertEquals(scriptStart + "start jre\\bin\\javaw.exe -jar smartecg.jar",
				new String(Files.readAllBytes(driverDir.resolve("run.bat")), StandardCharsets.UTF_8));
		assertEquals(scriptStart + "start jre\\bin\\javaw.exe -Dlogging.threshold=TRACE -jar smartecg.jar",
				new String(Files.readAllBytes(driverDir.resolve("rundbg.bat")), StandardCharsets.UTF_8));
		// Expects exactly one entry naming run.bat by its absolute path, ending with a bare "\n".
		assertEquals("SmartECG REG_SZ " + driverDir.resolve("run.bat") + "\n", runValues(home));
		assertArrayEquals(Files.readAllBytes(release.resolve("smartecg-certificate.crt")),
				Files.readAllBytes(home.resolve(".certstore/Root/smartecg-certificate.crt")));
	}

	@Test
	public void installWithoutTheDriverLogsTheErrorAndAddsNoRunValue() throws Exception {
		Path home = temporaryFolder.newFolder("home").toPath();
		runInstaller(releaseFolder(false), home);

		// The missing driver is detected only through the log in home containing a SEVERE entry.
		assertTrue(new String(Files.readAllBytes(home.resolve("ECGDriverInstaller.log")), StandardCharsets.UTF_8).contains("SEVERE"));
		assertEquals("", runValues(home));
	}

	/**
	 * The folder's parent serves as home, so the layout home/SmartECG matches what the installer
	 * expects.
	 */
	private Path driverDirWithNewDriver() throws Exception {
		Path home = temporaryFolder.newFolder("home").toPath();
		Path driverDir = Files.createDirectories(home.resolve("SmartECG"));
		Files.write(driverDir.resolve("smartecg.jar"), "old".getBytes());
		Files.write(driverDir.resolve("smartecg-new.jar"), "new".getBytes());
		return driverDir;
	}

	@Test
	public void updateSwapsTheDriverJars() throws Exception {
		Path driverDir = driverDirWithNewDriver();
		runInstaller(driverDir, driverDir.getParent(), "-update");

		assertArrayEquals("new".getBytes(), Files.readAllBytes(driverDir.resolve("smartecg.jar")));
		assertArrayEquals("old".getBytes(), Files.readAllBytes(driverDir.resolve("smartecg-old.jar")));
		assertFalse(Files.exists(driverDir.resolve("smartecg-new.jar")));
	}

	@Test
	public void otherArgumentLeavesTheDriverAlone() throws Exception {
		Path driverDir = driverDirWithNewDriver();
		// A near miss of "-update" must leave both jars untouched and create no smartecg-old.jar.
		runInstaller(driverDir, driverDir.getParent(), "-updat");

		assertArrayEquals("old".getBytes(), Files.readAllBytes(driverDir.resolve("smartecg.jar")));
		assertArrayEquals("new".getBytes(), Files.readAllBytes(driverDir.resolve("smartecg-new.jar")));
		assertFalse(Files.exists(driverDir.resolve("smartecg-old.jar")));
	}
}
