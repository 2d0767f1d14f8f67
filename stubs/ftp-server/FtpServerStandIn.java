/*
 * FtpServerStandIn - stand-in for the server's FTP service (the real server cannot be had here):
 * Apache FtpServer (from Maven Central) on ssh_host, port 21, for one account. It logs in
 * ssh_user with ssh_password and starts it in the account's home (--home, default your home);
 * paths are this machine's own absolute paths, as on a server whose FTP shows its file system, so
 * a path from the client's file explorer names the same file over FTP. Read only.
 *
 * Settings come from the client's settings file, then --settings FILE; the options --home,
 * --user, --password override them (--listen, the pipeline server's, is ignored). Started by
 * stubs/start-servers as a single-file program on the ftpserver-core class path.
 */
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Path;
import java.util.List;
import java.util.Properties;

import org.apache.ftpserver.FtpServerFactory;
import org.apache.ftpserver.filesystem.nativefs.NativeFileSystemFactory;
import org.apache.ftpserver.ftplet.Authority;
import org.apache.ftpserver.ftplet.FileSystemView;
import org.apache.ftpserver.listener.ListenerFactory;
import org.apache.ftpserver.usermanager.impl.BaseUser;
import org.apache.ftpserver.usermanager.impl.ConcurrentLoginPermission;

public class FtpServerStandIn {

	public static void main(String[] args) throws Exception {
		Path stubs = Path.of(System.getProperty("stubs.dir", "."));
		Properties settings = new Properties();
		load(settings, stubs.resolve("../src/main/resources/calvetro.properties").toString());
		String home = System.getProperty("user.home");
		for (int i = 0; i + 1 < args.length; i += 2) {
			switch (args[i]) {
			case "--settings" -> load(settings, args[i + 1]);
			case "--home" -> home = args[i + 1];
			case "--user" -> settings.setProperty("ssh_user", args[i + 1]);
			case "--password" -> settings.setProperty("ssh_password", args[i + 1]);
			default -> { }
			}
		}
		final String homeDir = Path.of(home).toAbsolutePath().toString();

		BaseUser user = new BaseUser();
		user.setName(settings.getProperty("ssh_user"));
		user.setPassword(settings.getProperty("ssh_password"));
		user.setHomeDirectory("/");
		user.setAuthorities(List.<Authority>of(new ConcurrentLoginPermission(0, 0)));

		FtpServerFactory factory = new FtpServerFactory();
		factory.getUserManager().save(user);
		// the file system is "/", the session starts in the home
		factory.setFileSystem(u -> {
			FileSystemView view = new NativeFileSystemFactory().createFileSystemView(u);
			view.changeWorkingDirectory(homeDir);
			return view;
		});
		ListenerFactory listener = new ListenerFactory();
		listener.setServerAddress(settings.getProperty("ssh_host", "127.0.0.1"));
		listener.setPort(21);
		factory.addListener("default", listener.createListener());
		factory.createServer().start();
		System.out.println("FTP stand-in on " + listener.getServerAddress() + ":21 for "
				+ user.getName() + ", home " + homeDir);
	}

	private static void load(Properties settings, String file) throws IOException {
		try (InputStream in = new FileInputStream(file)) {
			settings.load(in);
		}
	}
}
