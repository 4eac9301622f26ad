// Stand-in for the installer host: told when the user changes a panel widget.
package com.zallador.distman.utils;

public interface SimplifiedActionListener {

	/** event is the widget's new index; done is false while the panel is shown. */
	boolean actionPerformed(String id, Object event, boolean install, boolean done);
}
