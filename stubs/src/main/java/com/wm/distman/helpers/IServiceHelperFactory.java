// Stand-in for the installer host: makes service helpers.
package com.wm.distman.helpers;

public interface IServiceHelperFactory {

	IServiceHelper createServiceHelper();
}
