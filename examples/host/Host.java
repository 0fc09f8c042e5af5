package host;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.ansca.corona.CoronaActivity;

import org.luaj.vm2.Globals;
import org.luaj.vm2.LuaError;
import org.luaj.vm2.LuaThread;
import org.luaj.vm2.LuaValue;
import org.luaj.vm2.Varargs;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import standin.DynamoDBServer;

/**
 * Does the engine's part for game code: starts the DynamoDB stand-in and points the plug-in's
 * settings at it, builds the CoronaActivity under Robolectric, and runs Lua code as a coroutine.
 * Each coroutine.yield() ends a frame; between frames the UI thread and the background tasks run.
 */
public class Host {
	static final int MAX_FRAMES = 3000;
	static final int FRAME_MILLIS = 10;

	public final DynamoDBServer server;
	public final ActivityController<CoronaActivity> controller;

	public static Host start() throws IOException {
		return new Host(new File(System.getProperty("ddb.data", "stubs/dynamodb-tables.json")));
	}

	public Host(File dataFile) throws IOException {
		ShadowLog.stream = System.out;
		System.setProperty("aws.java.v1.disableDeprecationAnnouncement", "true");
		server = DynamoDBServer.start(dataFile);
		System.setProperty("eggverse.ddb.endpoint", server.endpoint());
		System.setProperty("eggverse.tvm.address", server.endpoint());
		controller = Robolectric.buildActivity(CoronaActivity.class).setup();
	}

	public Varargs runFile(String path) throws IOException {
		String code = new String(Files.readAllBytes(new File(path).toPath()), StandardCharsets.UTF_8);
		return run(code, "@" + path);
	}

	/** Runs the chunk frame by frame to its end and returns what it returns. */
	public Varargs run(String code, String chunkName) {
		Globals globals = controller.get().getRuntime().getLuaState().getGlobals();
		LuaThread coroutine = new LuaThread(globals, globals.load(code, chunkName));
		for (int frame = 0; frame < MAX_FRAMES; frame++) {
			Varargs result = coroutine.resume(LuaValue.NONE);
			if (!result.arg1().toboolean()) {
				throw new LuaError(result.arg(2).tojstring());
			}
			if (coroutine.state.status == LuaThread.STATUS_DEAD) {
				return result.subargs(2);
			}
			shadowOf(Looper.getMainLooper()).idle();
			try {
				Thread.sleep(FRAME_MILLIS);
			} catch (InterruptedException e) {
				throw new IllegalStateException(e);
			}
		}
		throw new IllegalStateException(chunkName + " still runs after " + MAX_FRAMES + " frames");
	}

	public Varargs run(String code) {
		return run(code, "=test");
	}

	public void stop() {
		server.stop();
	}
}
