package host;

import org.junit.Test;
import org.junit.runner.RunWith;

/**
 * The example: runs a game script, examples/main.lua or the file named with -Dscript=..., to its
 * end. Started with: mvn -q test -Dtest=ExampleHost [-Dscript=path/to/game.lua]
 */
@RunWith(HostRunner.class)
public class ExampleHost {
	@Test
	public void run() throws Exception {
		Host host = Host.start();
		try {
			host.runFile(System.getProperty("script"));
		} finally {
			host.stop();
		}
	}
}
