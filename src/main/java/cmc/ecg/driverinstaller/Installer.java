/*
 * Installs or updates a locally run driver on Windows. With no arguments it adds a certificate to
 * the user's Root store, copies the driver jar, the installer jar and a bundled JRE into a folder
 * under the user's default directory, writes two launch scripts, registers one in the per-user Run
 * key, starts it and opens its local web interface. With "-update" it replaces the current driver
 * jar with a new one, keeping the previous jar as a backup, then relaunches. The steps share the
 * static installerDir and driverDir set in main and log to a file, and the first exception stops
 * all later steps.
 */
package cmc.ecg.driverinstaller;

import java.awt.Desktop;
import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URI;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.logging.FileHandler;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.logging.SimpleFormatter;

import javax.swing.filechooser.FileSystemView;

public class Installer {
	private final static String logFileName = "ECGDriverInstaller.log";

	private final static String certificateFile = "smartecg-certificate.crt";
	private final static String driverDirName = "SmartECG";
	private final static String driverFile = "smartecg.jar";
	private final static String driverFileOld = "smartecg-old.jar";
	private final static String driverFileNew = "smartecg-new.jar";
	private final static String installerFile = "ecg-driver-installer.jar";
	private final static String launchDriverScriptFileName = "run.bat";
	private final static String launchDriverDebugScriptFileName = "rundbg.bat";
	private final static String bundledJreDir = "jre";
	private final static String driverWebInterfaceUrl = "https://localhost:20000";
	/**
	 * Set in main before any step runs; every install and update method builds its paths from it.
	 */
	private static String driverDir;
	private static String installerDir;
	/**
	 * Milliseconds that launchProcess keeps logging a process it does not wait for.
	 */
	private final static long driverStartTimeout = 5000;
	
	private static Logger logger;
	
	/**
	 * Must run before anything else, since launchProcess and main log through the logger it
	 * creates; the log file sits in the same default directory as the driver folder.
	 */
	private static void initializeLogger() throws Exception {
		FileHandler fileHandler = new FileHandler(Paths.get(FileSystemView.getFileSystemView().getDefaultDirectory().getPath(), logFileName).toString());
		fileHandler.setFormatter(new SimpleFormatter());
		fileHandler.setEncoding("UTF-8");
		logger = Logger.getLogger(Installer.class.getName());
		logger.addHandler(fileHandler);
	}
	
	/**
	 * When wait is true, output is logged until the process exits; when false, output is logged
	 * for driverStartTimeout (5000 ms) and the method returns with the process still running.
	 */
	private static void launchProcess(String[] command, String workingDir, boolean wait) throws Exception {
		ProcessBuilder builder = new ProcessBuilder(command);
		if (workingDir != null)
			builder.directory(new File(workingDir));
		builder.redirectErrorStream(true);
		Process process = builder.start();
		long startTime = System.currentTimeMillis();
		
		BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(process.getInputStream()));

		// Log the process output until it exits, or only for the start timeout when not waiting for it
		while (wait ? process.isAlive() : (System.currentTimeMillis() < startTime + driverStartTimeout)) {
			// readLine is only called when data is ready, so the loop keeps rechecking its exit
			// condition instead of blocking on a silent process.
			if (bufferedReader.ready()) {
				logger.info(bufferedReader.readLine());
			}
		}
	}
	
	private static void installCertificate() throws Exception {
		// The certificate path is relative, so it resolves against installerDir, which is passed
		// as the working directory.
		String[] certificateInstallCommand = new String[] {"certutil", "-user", "-addstore", "Root", certificateFile}; 
		launchProcess(certificateInstallCommand, installerDir, true);
	}
	
	private static void installDriver() throws Exception {
		Files.createDirectories(Paths.get(driverDir));
		Files.copy(Paths.get(installerDir, driverFile), Paths.get(driverDir, driverFile), StandardCopyOption.REPLACE_EXISTING);
		Files.copy(Paths.get(installerDir, installerFile), Paths.get(driverDir, installerFile), StandardCopyOption.REPLACE_EXISTING);

		// The scripts first switch to the drive of the installation directory
		String disk = driverDir.substring(0, 2) + System.lineSeparator();
		// %~dp0 expands to the script's own folder, so the relative jre\bin and jar paths on the
		// next lines resolve inside driverDir.
		String changeDir = "cd %~dp0" + System.lineSeparator();
		String launchDriver = "start jre\\bin\\javaw.exe -jar smartecg.jar";
		String launchDriverDebug = "start jre\\bin\\javaw.exe -Dlogging.threshold=TRACE -jar smartecg.jar";

		// The first write has no options, so it creates or truncates the script; the next two
		// append, and a reinstall rewrites the script instead of extending it.
		Files.write(Paths.get(driverDir, launchDriverScriptFileName), disk.getBytes());
		Files.write(Paths.get(driverDir, launchDriverScriptFileName), changeDir.getBytes(), StandardOpenOption.APPEND);
		Files.write(Paths.get(driverDir, launchDriverScriptFileName), launchDriver.getBytes(), StandardOpenOption.APPEND);

		Files.write(Paths.get(driverDir, launchDriverDebugScriptFileName), disk.getBytes());
		Files.write(Paths.get(driverDir, launchDriverDebugScriptFileName), changeDir.getBytes(), StandardOpenOption.APPEND);
		Files.write(Paths.get(driverDir, launchDriverDebugScriptFileName), launchDriverDebug.getBytes(), StandardOpenOption.APPEND);
		
		Path 
			bundledJreTargetPath = Paths.get(driverDir, bundledJreDir), 
			bundledJreSourcePath = Paths.get(installerDir, bundledJreDir);
		// preVisitDirectory creates each mirrored folder before its files are visited, so every
		// copy target's parent exists; installerDir\jre\bin\javaw.exe lands at
		// driverDir\jre\bin\javaw.exe.
		Files.walkFileTree(bundledJreSourcePath, new SimpleFileVisitor<Path>() {
			@Override
			public FileVisitResult preVisitDirectory(Path dir, BasicFileAttributes attrs) throws IOException {
				Files.createDirectories(bundledJreTargetPath.resolve(bundledJreSourcePath.relativize(dir)));
				return FileVisitResult.CONTINUE;
			}
			@Override
			public FileVisitResult visitFile(Path file, BasicFileAttributes attrs) throws IOException {
				Files.copy(file, bundledJreTargetPath.resolve(bundledJreSourcePath.relativize(file)), StandardCopyOption.REPLACE_EXISTING);
				return FileVisitResult.CONTINUE;
			}
		});
	}
	
	private static void addDriverToAutostart() throws Exception {
		String launchDriverCommand = Paths.get(driverDir, launchDriverScriptFileName).toString();
		// /f overwrites an existing SmartECG value without prompting, so repeated installs keep a
		// single entry.
		String[] addDriverToAutostartCommand = new String[] {"reg", "add", "HKCU\\Software\\Microsoft\\Windows\\CurrentVersion\\Run", "/v", "SmartECG", "/t", "REG_SZ", "/d", launchDriverCommand, "/f"};
		launchProcess(addDriverToAutostartCommand, null, true);
	}
	
	private static void launchDriver() throws Exception {
		String[] launchDriverCommand = new String[] {Paths.get(driverDir, launchDriverScriptFileName).toString()};
		// wait is false, so the installer moves on after the start timeout while the driver keeps
		// running.
		launchProcess(launchDriverCommand, null, false);
	}
	
	private static void updateDriver() throws Exception {
		// The current jar is moved aside before the new one takes its name, so the previous
		// version survives as smartecg-old.jar; smartecg-new.jar must already be in driverDir.
		Files.move(Paths.get(driverDir, driverFile), Paths.get(driverDir, driverFileOld), StandardCopyOption.REPLACE_EXISTING);
		Files.move(Paths.get(driverDir, driverFileNew), Paths.get(driverDir, driverFile), StandardCopyOption.REPLACE_EXISTING);
	}

	private static void openDriverWebInterface() throws Exception {
		// Where the desktop API is unsupported, the browser step is skipped without error.
		if (Desktop.isDesktopSupported()) {
			Desktop.getDesktop().browse(new URI(driverWebInterfaceUrl));
		}
	}
	
	public static void main(String[] args) {
		try {
			initializeLogger();
		} catch (Exception e) {
			// Without a logger no later step can report, so the installer stops here.
			e.printStackTrace();
			return;
		}

		try {
			// The working directory is taken as installerDir, so the installer has to be started
			// from the folder holding the jars, the certificate and the jre folder.
			installerDir = Paths.get("").toAbsolutePath().toString();
			driverDir = Paths.get(FileSystemView.getFileSystemView().getDefaultDirectory().getPath(), driverDirName).toString();

			logger.info("Current directory: " + installerDir);
			logger.info("Driver installation directory: " + driverDir);
			
			// Any argument other than "-update" only logs the two directories.
			if (args.length == 0) {
				logger.info("Installing certificate");
				installCertificate();
				logger.info("Installing driver");
				installDriver();
				logger.info("Adding driver to autostart");
				addDriverToAutostart();
				logger.info("Launching driver");
				launchDriver();
				logger.info("Opening driver web interface");
				openDriverWebInterface();
			} else if ("-update".equals(args[0])) {
				Thread.sleep(1000);
				logger.info("Updating driver");
				updateDriver();
				logger.info("Launching driver");
				launchDriver();
			}
		} catch (Exception e) {
			// Logs the failure; steps after the failing one are not attempted.
			logger.log(Level.SEVERE, "Exception", e);
		}
	}
}
