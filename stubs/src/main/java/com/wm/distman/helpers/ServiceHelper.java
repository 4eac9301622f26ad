// Stand-in for the installer host: Windows services through sc.exe; off Windows there are none.
package com.wm.distman.helpers;

import com.wm.distman.install.DistManUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class ServiceHelper implements IServiceHelper, IServiceHelperFactory {

	@Override
	public IServiceHelper createServiceHelper() {
		return new ServiceHelper();
	}

	/** stdout of sc with the arguments; fails when sc fails (e.g. no such service). */
	private static String sc(String... args) throws ServiceHelperException {
		if (!DistManUtils.isAnyWindows()) {
			throw new ServiceHelperException("No service " + args[1] + ": there are no services off Windows");
		}
		String[] command = new String[args.length + 1];
		command[0] = "sc";
		System.arraycopy(args, 0, command, 1, args.length);
		try {
			Object[] result = DistManUtils.execCommand(command, null, true);
			if ((Integer) result[2] != 0) {
				throw new ServiceHelperException("sc " + String.join(" ", args) + " failed: " + result[0]);
			}
			return (String) result[0];
		} catch (IOException | InterruptedException e) {
			throw new ServiceHelperException("sc " + String.join(" ", args) + " failed: " + e.getMessage());
		}
	}

	@Override
	public String[] listServices() throws ServiceHelperException {
		List<String> names = new ArrayList<>();
		if (DistManUtils.isAnyWindows()) {
			for (String line : sc("query", "state=", "all").split("\\R")) {
				if (line.startsWith("SERVICE_NAME:")) names.add(line.substring(13).trim());
			}
		}
		return names.toArray(new String[0]);
	}

	@Override
	public boolean serviceExists(String name) {
		try {
			sc("query", name);
			return true;
		} catch (ServiceHelperException e) {
			return false;
		}
	}

	@Override
	public boolean serviceRunning(String name) throws ServiceHelperException {
		return sc("query", name).contains("RUNNING");
	}

	@Override
	public boolean serviceStopped(String name) throws ServiceHelperException {
		return sc("query", name).contains("STOPPED");
	}

	@Override
	public String serviceDisplayName(String name) throws ServiceHelperException {
		String out = sc("GetDisplayName", name);
		int at = out.indexOf("Name = ");
		return at < 0 ? name : out.substring(at + 7).trim();
	}

	@Override
	public boolean startService(String name, int attempts, int waitMsec) throws ServiceHelperException {
		sc("start", name);
		return await(name, "RUNNING", attempts, waitMsec);
	}

	@Override
	public boolean stopService(String name, int attempts, int waitMsec) throws ServiceHelperException {
		sc("stop", name);
		return await(name, "STOPPED", attempts, waitMsec);
	}

	private static boolean await(String name, String state, int attempts, int waitMsec) throws ServiceHelperException {
		for (int i = 0; i < attempts; i++) {
			if (sc("query", name).contains(state)) return true;
			try {
				Thread.sleep(waitMsec);
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
				return false;
			}
		}
		return false;
	}
}
