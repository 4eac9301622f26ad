// Stand-in for the installer host: what both simplified panel kinds share; a console rendering.
package com.zallador.distman.utils;

import com.wm.distman.install.DebugLog;
import com.wm.distman.install.DistManUtils;
import com.wm.distman.install.IInstallerAccess;
import com.wm.distman.install.IInstallerPanel;

import java.io.BufferedReader;
import java.io.Console;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.ResourceBundle;

/**
 * The widgets a panel adds, kept by id in adding order, each with its message key and
 * arguments. A check box holds the options added with addIndex; its index is the checked option,
 * -1 for none. show prints the texts and asks for the inputs on the console.
 */
abstract class SimplifiedPanel implements IInstallerPanel {

	private static final BufferedReader STDIN = new BufferedReader(new InputStreamReader(System.in));

	private static class Widget {
		final String kind;
		String key;
		String[] args;
		final List<String> options = new ArrayList<>();
		int index = -1;
		String text;
		boolean hidden;
		boolean enabled = true;
		final Map<String, String> display = new HashMap<>();
		SimplifiedActionListener listener;

		Widget(String kind, String key, String[] args) {
			this.kind = kind;
			this.key = key;
			this.args = args;
		}
	}

	protected IInstallerAccess installerAccess;
	private ResourceBundle bundle;
	private final Map<String, Widget> widgets = new LinkedHashMap<>();

	@Override
	public void setInstallerAccess(IInstallerAccess access) {
		installerAccess = access;
	}

	public IInstallerAccess getInstallerAccess() {
		return installerAccess;
	}

	/** The host sets the bundle the product declares for the panel. */
	public void setResourceBundle(ResourceBundle bundle) {
		this.bundle = bundle;
	}

	public String msg(String key) {
		return DistManUtils.msg(bundle, key);
	}

	public String msg(String key, String arg) {
		return DistManUtils.msg(bundle, key, arg);
	}

	public String msg(String key, String[] args) {
		return DistManUtils.msg(bundle, key, args);
	}

	/** Global variables are the installer variables of the access. */
	public Object getGlobalVar(String name) {
		try {
			return installerAccess.getInstallVar(name);
		} catch (IllegalAccessException e) {
			DebugLog.debug(12, "Cannot read global variable " + name + ": " + e.getMessage());
			return null;
		}
	}

	public void setGlobalVar(String name, Object value) {
		try {
			installerAccess.setInstallVar(name, value);
		} catch (IllegalAccessException e) {
			DebugLog.debug(12, "Cannot set global variable " + name + ": " + e.getMessage());
		}
	}

	private Widget widget(String id) {
		Widget widget = widgets.get(id);
		if (widget == null) throw new IllegalArgumentException("No widget " + id);
		return widget;
	}

	/** A null key shows the arguments as they are. */
	private String text(String key, String[] args) {
		return key != null ? msg(key, args) : args == null ? "" : String.join(" ", args);
	}

	public void addTextBlock(String id, String key, String[] args) {
		widgets.put(id, new Widget("text", key, args));
	}

	/** Changes a text block and shows the new text. */
	public void setText(String id, String key, String[] args) {
		Widget widget = widget(id);
		widget.key = key;
		widget.args = args;
		System.out.println(text(key, args));
	}

	/** Display hints (e.g. bold) are kept; the console does not render them. */
	public void setDisplayProp(String id, String prop, String value) {
		widget(id).display.put(prop, value);
	}

	public void addCheckBox(String id, String key, String[] args) {
		widgets.put(id, new Widget("checkbox", key, args));
	}

	/** Adds an option to the widget; the console has no tool tips. */
	public void addIndex(String id, String key, String[] args, String tooltipKey, String[] tooltipArgs) {
		widget(id).options.add(text(key, args));
	}

	/** Checks (selected) or unchecks option index of the widget. */
	public void setIndex(String id, int index, boolean selected) {
		Widget widget = widget(id);
		if (selected) widget.index = index;
		else if (widget.index == index) widget.index = -1;
	}

	public int getIndex(String id) {
		return widget(id).index;
	}

	public void addSimplifiedActionListener(String id, SimplifiedActionListener listener) {
		widget(id).listener = listener;
	}

	/** A text field labelled by key; hidden input for passwords. The console has no tool tips. */
	public void addTextField(String id, int columns, boolean hidden, String key, String[] args, String tooltipKey,
			String[] tooltipArgs) {
		Widget widget = new Widget("field", key, args);
		widget.hidden = hidden;
		widgets.put(id, widget);
	}

	/** The text entered, null when nothing was entered. */
	public String getText(String id) {
		return widget(id).text;
	}

	public void setEnabled(String id, boolean enabled) {
		widget(id).enabled = enabled;
	}

	/**
	 * Prints the texts and asks for each enabled input in adding order; an empty answer keeps
	 * the current value. Returns false when standard input has ended.
	 */
	public boolean show(boolean install) {
		boolean more = true;
		for (Map.Entry<String, Widget> entry : widgets.entrySet()) {
			Widget widget = entry.getValue();
			if (widget.kind.equals("text")) {
				System.out.println(text(widget.key, widget.args));
			} else if (widget.kind.equals("checkbox") && more) {
				for (int i = 0; i < widget.options.size(); i++) {
					String answer = read("[" + (widget.index == i ? "x" : " ") + "] " + widget.options.get(i) + " (y/n): ", false);
					more = answer != null;
					if (answer == null || answer.trim().isEmpty()) continue;
					int old = widget.index;
					setIndex(entry.getKey(), i, answer.trim().toLowerCase().startsWith("y"));
					if (widget.listener != null && old != widget.index) {
						widget.listener.actionPerformed(entry.getKey(), widget.index, install, false);
					}
				}
			} else if (widget.kind.equals("field") && widget.enabled && more) {
				String answer = read(text(widget.key, widget.args) + " ", widget.hidden);
				more = answer != null;
				if (answer != null && !answer.isEmpty()) widget.text = answer;
			}
		}
		return more;
	}

	private static String read(String prompt, boolean hidden) {
		Console console = System.console();
		if (console != null) {
			if (!hidden) return console.readLine("%s", prompt);
			char[] secret = console.readPassword("%s", prompt);
			return secret == null ? null : new String(secret);
		}
		System.out.print(prompt);
		System.out.flush();
		try {
			String line = STDIN.readLine();
			System.out.println();
			return line;
		} catch (IOException e) {
			return null;
		}
	}
}
