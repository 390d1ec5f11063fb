package com.dalnonix.nicojplayer;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.io.File;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.concurrent.Callable;

/**
 * Starts the stand-in web service (stubs/server) once for the test JVM and waits on the main looper.
 */
public final class TestSupport
{
	private static Process sServer;

	private TestSupport()
	{
	}

	/** Starts standin.StandInServer in its own process unless one already listens. */
	public static synchronized void startStandIn() throws Exception
	{
		if (listening())
		{
			return;
		}
		String java = System.getProperty("java.home") + File.separator + "bin" + File.separator + "java";
		ProcessBuilder builder = new ProcessBuilder(java, "-cp", new File("target/test-classes").getAbsolutePath(), "standin.StandInServer", "stubs/server/data");
		builder.redirectErrorStream(true);
		builder.redirectOutput(new File("target/standin.log"));
		final Process process = builder.start();
		sServer = process;
		Runtime.getRuntime().addShutdownHook(new Thread(process::destroy));
		long end = System.currentTimeMillis() + 20000;
		while (!listening())
		{
			if (System.currentTimeMillis() > end || !process.isAlive())
			{
				throw new IllegalStateException("stand-in server did not start, see target/standin.log");
			}
			Thread.sleep(100);
		}
	}

	private static boolean listening()
	{
		for (int port : new int[] { 80, 443, 8090 })
		{
			try (Socket socket = new Socket())
			{
				socket.connect(new InetSocketAddress("localhost", port), 500);
			}
			catch (Exception e)
			{
				return false;
			}
		}
		return true;
	}

	/** Runs the main looper until the condition holds, failing after the timeout. */
	public static void waitUntil(String what, long timeoutMillis, Callable<Boolean> condition) throws Exception
	{
		long end = System.currentTimeMillis() + timeoutMillis;
		while (true)
		{
			shadowOf(Looper.getMainLooper()).idle();
			if (Boolean.TRUE.equals(condition.call()))
			{
				return;
			}
			if (System.currentTimeMillis() > end)
			{
				throw new AssertionError("timed out waiting for " + what);
			}
			Thread.sleep(50);
		}
	}
}
