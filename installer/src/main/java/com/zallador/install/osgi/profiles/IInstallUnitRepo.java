/*
 * Product install units are registered under a product's prop name; the lookup, removal and
 * execution members then reach a product's units through that name.
 */
package com.zallador.install.osgi.profiles;

/**
 * Registers, finds and runs the install units of products.
 */
public interface IInstallUnitRepo {
	public boolean registerInstallUnit(String propName, IInstallUnitProperties iuProperties);
	public void unregisterInstallUnit(String propName);
	public void removeInstallUnitByClass(String propName, String className);
	/**
	 * This overload, like the removal by ID that takes a configuration, acts on the given
	 * configuration instead of one found by prop name.
	 */
	public void removeInstallUnitByClass(IInstallUnitProperties iuProperties, String className);
	public void removeInstallUnitByID(String propName, String installUnitID);
	public void removeInstallUnitByID(IInstallUnitProperties iuProperties, String installUnitID);
	public boolean executeInstallUnits(String propName);
	public boolean executeInstallUnits(String propName, String profileName);
	public IInstallUnit getInstallUnit(String propName);
	public IInstallUnit getCommonInstallUnit(String propName);
	public IInstallUnit getInstallUnit(String propName, String iuID);
	public IInstallUnit[] getInstallUnits(String propName, String[] iuIDs);
	/**
	 * These four are the only members that declare OSGiException; the others can report failure
	 * only through a boolean result, where they have one.
	 */
	public void executeInstallUnitForLocalProducts(String propName) throws OSGiException;
	public void executeInstallUnitsForLocalProducts(String propName) throws OSGiException;
	public void executeInstallUnitForLocalProducts(IInstallUnit iu, String propName) throws OSGiException;
	public void executeInstallUnitsForLocalProducts(IInstallUnit[] ius, String propName) throws OSGiException;
}
