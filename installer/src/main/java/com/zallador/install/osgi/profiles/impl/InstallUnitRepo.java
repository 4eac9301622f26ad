/*
 * Gathers the install units for a product, runs them, and records in each unit's properties which
 * product it was installed into or removed from. getInstallUnitsFor resolves a prop name to a
 * canonical product ID and reads its numbered required-unit entries. Entries written as
 * 'prop/unit' are resolved against other products by collectRequiredInstallUnits, and the common
 * unit of each dependent product not already supplying units is added. The result is an
 * insertion-ordered map that executeInstallUnits walks. executeInstallUnitsForLocalProducts
 * instead runs given units against local products that depend on a parent product, and reports
 * every failure in one OSGiException. All lookups go through the shared InstallerProductProps, and
 * installerAccess.isInstaller() decides ordering and whether install records are added or removed.
 */
package com.zallador.install.osgi.profiles.impl;

import com.zallador.distman.utils.InstallerUtils;
import com.zallador.install.osgi.profiles.DefaultInstallUnit;
import com.zallador.install.osgi.profiles.IInstallUnit;
import com.zallador.install.osgi.profiles.IInstallUnitProperties;
import com.zallador.install.osgi.profiles.IInstallUnitRepo;
import com.zallador.install.osgi.profiles.IOSGiUtils;
import com.zallador.install.osgi.profiles.OSGiException;
import com.wm.distman.install.DebugLog;
import com.wm.distman.install.IInstallerAccess;
import com.wm.distman.install.InstallerProductFlags;
import com.wm.distman.install.InstallerProductProps;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Each instance is bound to one IInstallerAccess, from which the constructor takes the product
 * props and builds its own OSGiUtilsImpl; every method below reads through those shared
 * references.
 */
public class InstallUnitRepo implements IInstallUnitRepo
{
   /**
    * ID of the current class, that will be used for debug messages.
    */
   private static final String ID = InstallUnitRepo.class.getSimpleName();
   
   /**
    * Property key name for the obsolete install unit flag.
    */
   private static final String OBSOLETE_FLAG = "obsoleteInstallUnit";
   
   /**
    * Property key name for the provided install unit flag.
    */
   private static final String PROVIDED_FLAG = "providedInstallUnit";
   
   /**
    * Property key name for the required install unit flag.
    */
   private static final String REQUIRED_FLAG = "requiredInstallUnit";
   
   /**
    * Reference to the installerAccess object.
    */
   private IInstallerAccess installerAccess;
   
   /**
    * Reference to the InstallProductProps object.
    */
   private InstallerProductProps ipp;
   
   /**
    * Reference to the IOSGiUtils object.
    */
   private IOSGiUtils osgiUtils;
   
   /**
    * Writes information message to the debug log.
    * <p/>
    * @param message Debug message
    */
   private void printInfo(String message)
   {
      // Every log line is prefixed with the simple class name and '> ' so entries from this class
      // can be told apart; the four print helpers differ only in the level number passed to
      // DebugLog.
      DebugLog.debug(15, ID + "> " + message);
   }
   
   /**
    * Writes debug message to the debug log.
    * <p/>
    * @param message Debug message
    */
   private void printDebug(String message)
   {
      DebugLog.debug(16, ID + "> " + message);
   }
   
   /**
    * Writes warning message to the debug log.
    * <p/>
    * @param message Debug message
    */
   private void printWarning(String message)
   {
      DebugLog.debug(13, ID + "> " + message);
   }
   
   /**
    * Writes error message to the debug log.
    * <p/>
    * @param message Debug message
    */
   private void printError(String message)
   {
      DebugLog.debug(12, ID + "> " + message);
   }
   
   /**
    * Adds product ID to the list of other products ID's.
    * <p/>
    * @param productIDs Products ID's
    * @param productID Product ID that must be added
    * @return Products ID plus added product ID
    */
   private String[] addProductID(String[] productIDs, String productID)
   {
      // Copies into a list sized one larger so the new ID lands at the end, and returns a new
      // array. For {"a","b"} plus "c" the result is {"a","b","c"}.
      List<String> repos = new ArrayList<String>(productIDs.length + 1);
      repos.addAll(Arrays.asList(productIDs));
      repos.add(productID);
      return repos.toArray(new String[repos.size()]);
   }
   
   /**
    * Checks whether the install unit with ID <code>id</code> is amongst the installUnits.
    * <p/>
    * @param iuID Install unit ID
    * @param ius Install units
    * @return <code>Install unit<code>
    */
   private IInstallUnit getInstallUnitByID(String iuID, IInstallUnit[] ius)
   {
      // Linear scan that returns the first unit whose install unit ID equals iuID, or null when
      // none match; each element is read as a DefaultInstallUnit to get its ID.
      for (IInstallUnit iInstallUnit : ius)
      {
         if (iuID.equals(((DefaultInstallUnit) iInstallUnit).getInstallUnitID()))
         {
            return iInstallUnit;
         }
      }
      return null;
   }
   
   /**
    * Gets the common install units from an array of installUnits.
    * <p/>
    * @param ius Array of install units.
    */
   private List<IInstallUnit> getCommonInstallUnits(IInstallUnit[] ius)
   {
      // Input order is preserved in the returned list.
      List<IInstallUnit> result = new ArrayList<IInstallUnit>();
      for (IInstallUnit iInstallUnit : ius)
      {
         // A DefaultInstallUnit is kept only when it reports the common type, while any other
         // IInstallUnit implementation has no type to check and is always kept.
         if (iInstallUnit instanceof DefaultInstallUnit)
         {
            if (((DefaultInstallUnit) iInstallUnit).isCommonType())
            {
               result.add(iInstallUnit);
            }
         }
         else
         {
            result.add(iInstallUnit);
         }
      }
      
      return result;
   }
   
   /**
    * Gets the required install units IDs for a particular product.
    * <p/>
    * @param productID Product canonical ID
    * @return List of the required install units IDs
    */
   private List<String> getRequiredInstallUnits(String productID)
   {
      printDebug("getRquiredInstallUnits: ENTER");
      List<String> result = new ArrayList<String>();
      
      printDebug("ProductID: " + productID);
      
      // A null or empty product ID yields an empty list, which callers treat as having no required
      // units.
      if (productID == null || productID.isEmpty())
      {
         printWarning("Product canonical ID is null or empty.");
         return result;
      }
      
      // Reads requiredInstallUnit1, requiredInstallUnit2, and so on; the first missing number ends
      // the scan, so with entries 1, 2 and 4 only 1 and 2 are returned.
      int counter = 1;
      boolean hasMoreInstallUnits = true;
      
      while (hasMoreInstallUnits)
      {
         String instalUnitID = ipp.getProp(productID, REQUIRED_FLAG + counter);
         if (instalUnitID != null)
         {
            printDebug("Found required IU: " + instalUnitID);
            // During install the IDs keep property order; otherwise each is inserted at the front,
            // so entries 1, 2, 3 come back as 3, 2, 1.
            if (installerAccess.isInstaller())
            {
               result.add(instalUnitID);
            }
            else
            {
               // Priorities are reversed during uninstall
               result.add(0, instalUnitID);
            }
            counter++;
         }
         else
         {
            printDebug("No more required Install Unit IDs.");
            hasMoreInstallUnits = false;
         }
      }
      
      printDebug("getRquiredInstallUnits: EXIT");
      return result;
   }
   
   /**
    * Collects products. <br/>
    * Creates list with all remote and local products. Local products that also are remote products are excluded. 
    * <p/>
    * @return Array with product canonical ID's.
    */
   private String[] collectProducts()
   {
      // Local entries come first, then every enabled remote product; a null array from either
      // lookup counts as empty.
      printDebug("collectProducts: ENTER");
      
      List<String> list = new ArrayList<String>();
      String[] localProducts = ipp.getLocalProducts();
      String[] remoteProducts = ipp.getEnabledRemoteProducts();
      
      if (localProducts != null)
      {
         for (String localProduct : localProducts)
         {
            // Products are matched by the prop name that subPath(…, -1, -1) derives, so a local
            // and a remote product with different IDs but the same prop name count as one and only
            // the remote one is kept.
            String localProp = ipp.subPath(localProduct, -1, -1);
            boolean isLocalPropFound = false;
            
            if (remoteProducts != null)
            {
               for (String remoteProduct : remoteProducts)
               {
                  String remoteProp = ipp.subPath(remoteProduct, -1, -1);
                  if (localProp.equals(remoteProp))
                  {
                     isLocalPropFound = true;
                     break;
                  }
               }
            }
            
            if (!isLocalPropFound)
            {
               list.add(localProduct);
            }
         }
      }
      
      if (remoteProducts != null)
      {
         for (String remoteProduct : remoteProducts)
         {
            list.add(remoteProduct);
         }
      }
      
      String[] products = list.toArray(new String[list.size()]);
      
      StringBuilder listStr = new StringBuilder("Products list:\n");
      for (String product : products)
      {
         listStr.append(product).append('\n');
      }
      printDebug(listStr.toString());
      
      printDebug("collectProducts: EXIT");
      return products;
   }
   
   /**
    * Collects the required install units. 
    * <p/>
    * @param productID Product caninical ID
    * @param products Included products
    * @param installUnitIDs Install units IDs
    * @param propsWithProvidedIUs Products that provide install units (using providedInstallUnit flag)
    * @return List with install units
    */
   private LinkedHashMap<IInstallUnit, IInstallUnitProperties> collectRequiredInstallUnits(String productID, String[] products,
         List<String> installUnitIDs, List<String> propsWithProvidedIUs)
   {
      printDebug("collectRequiredInstallUnits: ENTER");
      // The LinkedHashMap keeps units in the order their IDs appear in installUnitIDs; putting a
      // unit already present keeps its first position.
      LinkedHashMap<IInstallUnit, IInstallUnitProperties> result = new LinkedHashMap<IInstallUnit, IInstallUnitProperties>();
      
      // Collect product properties.
      HashMap<String, InstallUnitProperties> iuPropStorage = new HashMap<String, InstallUnitProperties>();

      // These remember the last source that produced a unit, so consecutive IDs from the same
      // source reuse its properties without the dependency check. They change only after a
      // successful add, so a source whose first entry fails is looked up again on its next entry.
      String oldSourcePropName = null;
      String oldSourceProductID = null;
      InstallUnitProperties oldIUProperties = null;
      
      for (String iuID : installUnitIDs)
      {
         String sourcePropName = null;
         // Only IDs of the form 'prop/unit' with a non-empty prefix are processed; an ID with no
         // slash, or one starting with '/', is skipped entirely by this method.
         int index = iuID.indexOf('/');
         
         // Install Unit is from another product.
         if (index > 0)
         {
            sourcePropName = iuID.substring(0, index);
            
            // Each source prop is recorded once in the caller's list, even if its unit is later
            // rejected; getInstallUnitsFor uses that list to skip the product's common unit.
            if (!propsWithProvidedIUs.contains(sourcePropName))
            {
               propsWithProvidedIUs.add(sourcePropName);
            }
            
            // From here iuID is only the part after the first slash, e.g. 'src/u1' gives
            // sourcePropName 'src' and iuID 'u1'.
            iuID = iuID.substring(index + 1);
            
            // Repeated-source path: the provided and obsolete lookups use the remembered product
            // ID and the unit comes from the remembered properties.
            if (sourcePropName.equals(oldSourcePropName))
            {
               String replaceInstallUnitID = getReplaceIDInstallUnit(oldSourceProductID, iuID);
               
               printDebug("replaceInstallUnitID: " + replaceInstallUnitID);
               
               // A unit is accepted if it appears under a providedInstallUnitN key or is named by
               // a matching obsoleteInstallUnitN key; getReplaceIDInstallUnit returns null only
               // when no obsolete entry matches.
               if (!isProvidedInstallUnit(oldSourceProductID, iuID) && replaceInstallUnitID == null)
               {
                  printWarning("Product " + sourcePropName + " does not provide Install Unit " + iuID);
                  continue;
               }
               
               // An empty replacement ID is treated as no replacement, so the original ID is kept.
               if (replaceInstallUnitID != null && !replaceInstallUnitID.isEmpty())
               {
                  iuID = replaceInstallUnitID;
               }
               
               if (oldIUProperties != null)
               {
                  IInstallUnit installUnit = oldIUProperties.getInstallUnit(iuID);
                  printDebug("Adding Install Unit [" + iuID + "] from product: " + sourcePropName);
                  result.put(installUnit, oldIUProperties);
               }
               
               continue;
            }
            // Get source product properties
            String sourceProductID = getProductID(sourcePropName, products);
            // A source prop that matches none of the collected products is skipped without a
            // warning.
            if (sourceProductID != null)
            {
               InstallUnitProperties iuProperties = iuPropStorage.get(sourceProductID);
               
               // The dependency check runs only while the source is not cached, so a product that
               // is neither the current one nor among its dependents is skipped without loading
               // its properties.
               if (iuProperties == null && !isDependentProduct(productID, sourcePropName, products))
               {
                  continue;
               }
               
               if (iuProperties == null)
               {
                  // Cached per source product ID so later entries share one properties object; the
                  // map stores that shared object as each unit's value, and executeInstallUnits
                  // later writes install records into it.
                  iuProperties = new InstallUnitProperties(installerAccess, sourcePropName, true);
                  iuPropStorage.put(sourceProductID, iuProperties);
               }
               
               // When the source has no install unit properties nothing is added and the
               // remembered source stays as it was.
               if (iuProperties.exists())
               {
                  String replaceInstallUnitID = getReplaceIDInstallUnit(sourceProductID, iuID);
                  
                  printDebug("replaceInstallUnitID: " + replaceInstallUnitID);
   
                  if (!isProvidedInstallUnit(sourceProductID, iuID) && replaceInstallUnitID == null)
                  {
                     printWarning("Product " + sourcePropName + " does not provide Install Unit " + iuID);
                     continue;
                  }
                  
                  if (replaceInstallUnitID != null && !replaceInstallUnitID.isEmpty())
                  {
                     iuID = replaceInstallUnitID;
                  }
                  
                  // The unit is stored together with the properties it came from so the executor
                  // records the installation in the right place.
                  IInstallUnit installUnit = iuProperties.getInstallUnit(iuID);
                  printDebug("Adding Install Unit [" + iuID + "] from product: " + sourcePropName);
                  result.put(installUnit, iuProperties);
                  oldSourcePropName = sourcePropName;
                  oldSourceProductID = sourceProductID;
                  oldIUProperties = iuProperties;
               }
            }
         }
      }

      printDebug("collectRequiredInstallUnits: EXIT");
      
      return result;
   }
   
   /**
    * Gets the install units for a particular product.
    * <p/>
    * @param propName Name of the property file that corresponds to the product. e.g. "mwsc"
    * @return List with the collected install units.
    */
   private LinkedHashMap<IInstallUnit, IInstallUnitProperties> getInstallUnitsFor(String propName)
   {
      printDebug("getInstallUnitsFor: ENTER");
      
      // During install the required units are collected apart and appended after the common units;
      // during uninstall they go straight into result and so come first.
      LinkedHashMap<IInstallUnit, IInstallUnitProperties> requiredInstallUnits = null;
      LinkedHashMap<IInstallUnit, IInstallUnitProperties> result = null;
      
      String productID = null;
      
      // The installer looks up remote products first and falls back to local ones; uninstall looks
      // only at local products. If nothing matches, there is nothing to run.
      if (installerAccess.isInstaller())
      {
         // The installer searches remote products first and falls back to local ones only when
         // none are found.
         String[] products = InstallerUtils.findRemoteProducts(installerAccess, propName, true, false);
         if (products == null || products.length == 0)
         {
            products = InstallerUtils.findLocalProducts(installerAccess, propName, false, true);
         }
         if (products != null && products.length > 0)
         {
            // Only the first matching product ID is used.
            productID = products[0];
         }
      }
      else
      {
         String[] products = InstallerUtils.findLocalProducts(installerAccess, propName, true, false);
         if (products != null && products.length > 0)
         {
            productID = products[0];
         }
      }

      if (productID == null)
      {
         // Without a matching product an empty map is returned and nothing is executed.
         return new LinkedHashMap<IInstallUnit, IInstallUnitProperties>();
      }

      String[] products = collectProducts();
      
      // The IDs arrive already ordered for install or uninstall by getRequiredInstallUnits.
      List<String> installUnitIDs = getRequiredInstallUnits(productID);
      
      // Filled by collectRequiredInstallUnits with every source prop named in a 'prop/unit' entry.
      List<String> propsWithProvidedIUs = new ArrayList<String>();
      
      if (!installUnitIDs.isEmpty())
      {
         if (installerAccess.isInstaller())
         {
            requiredInstallUnits = collectRequiredInstallUnits(productID, products, installUnitIDs, propsWithProvidedIUs);
         }
         else
         {
            result = collectRequiredInstallUnits(productID, products, installUnitIDs, propsWithProvidedIUs);
         }
      }

      if (result == null)
      {
         result = new LinkedHashMap<IInstallUnit, IInstallUnitProperties>();
      }
      
      if (requiredInstallUnits == null)
      {
         requiredInstallUnits = new LinkedHashMap<IInstallUnit, IInstallUnitProperties>();
      }

      // Get install unit for each dependent product.
      String[] dependProducts = osgiUtils.getTargetDependProducts(products, productID);
      // The product itself is appended after its dependents, so its own common unit is the last
      // common unit added.
      dependProducts = addProductID(dependProducts, productID);
      
      if (dependProducts != null)
      {
         printDebug("Collecting common install units...");
         for (String dependProduct : dependProducts)
         {
            printDebug("Checking for common install unit in " + dependProduct);
            
            // Products are compared with propsWithProvidedIUs by their subPath prop name, not by
            // canonical ID.
            String depProdProp = ipp.subPath(dependProduct, -1, -1);
            
            // Discard dependent products that already provide install units using providedInstallUnit flag.
            // This way a single product can have configurable number of install units.
            if (!propsWithProvidedIUs.contains(depProdProp))
            {
               // A fresh properties object is created for each dependent product, separate from
               // the objects cached in collectRequiredInstallUnits.
               InstallUnitProperties iuProperties = new InstallUnitProperties(installerAccess, depProdProp, true);
               
               
               if (iuProperties.exists())
               {
                  // At most one common unit is taken per product, and a product whose properties
                  // do not exist contributes nothing and is not logged.
                  IInstallUnit commonInstallUnit = iuProperties.getCommonInstallUnit();
                  if (commonInstallUnit != null)
                  {
                     printDebug("Adding common Install Unit from product: " + dependProduct);
                     result.put(commonInstallUnit, iuProperties);
                  }
                  else
                  {
                     printInfo("There is no common Install Unit for product: " + dependProduct);
                  }
               }
            }
         }
      }

      // Add required install units at the end.
      if (installerAccess.isInstaller())
      {
         // A unit already present in result keeps its earlier position; only its properties value
         // is replaced.
         for(Map.Entry<IInstallUnit, IInstallUnitProperties> installUnit : requiredInstallUnits.entrySet())
         {
            result.put(installUnit.getKey(), installUnit.getValue());
         }
      }
      
      printDebug("getInstallUnitsFor: EXIT");
      return result;
   }
   
   /**
    * Checks whether product provide Install Unit (with <code>iuID</code>)  or not.
    * <p/>
    * @param productID Product ID
    * @param iuID Install Unit ID
    * @return boolean true or false.
    */
   private boolean isProvidedInstallUnit(String productID, String iuID)
   {
      // Scans providedInstallUnit1, 2, … until the first missing number, trimming each value
      // before comparing; iuID itself is not trimmed, so surrounding spaces in it prevent a match.
      int counter = 1;
      boolean hasMoreInstallUnits = true;
      
      while (hasMoreInstallUnits)
      {
         String installUnitID = ipp.getProp(productID, PROVIDED_FLAG + counter);
         
         if (installUnitID != null)
         {
            installUnitID = installUnitID.trim();
            
            if (installUnitID.equals(iuID))
            {
               return true;
            }
            
            counter++;
         }
         else
         {
            hasMoreInstallUnits = false;
         }
      }
      
      return false;
   }
   
   /**
    * Gets the new ID of an install unit if its ID is changed (provided install unit).
    * <p/>
    * @param productID Product canonical ID
    * @param iuID Install unit ID
    * @return ID of an install unit if its ID is changed (provided install unit); otherwise null.
    */
   private String getReplaceIDInstallUnit(String productID, String iuID)
   {
      // Walks providedInstallUnitN and obsoleteInstallUnitN together. When obsoleteInstallUnitN
      // equals iuID, the trimmed providedInstallUnitN is the new ID; with provided1=B and
      // obsolete1=A, 'A' maps to 'B'.
      printDebug("getReplaceIDInstallUnit: ENTER");
      printDebug("Search in product " + productID + " Install Unit ID " + iuID);
      String result = null;
      
      int counter = 1;
      boolean hasMoreInstallUnits = true;
      
      while (hasMoreInstallUnits)
      {
         String installUnitID = ipp.getProp(productID, PROVIDED_FLAG + counter);
         String obsInstallUnitID = ipp.getProp(productID, OBSOLETE_FLAG + counter);
         
         // The loop is bounded by the provided entries, so an obsolete entry without a provided
         // partner at the same number is never examined; the obsolete value is compared untrimmed.
         if (installUnitID != null)
         {
            if (iuID.equals(obsInstallUnitID))
            {
               result = installUnitID.trim();
               printDebug("productID: " + productID + " new Install Unit ID: " + result);
               break;
            }
            
            counter++;
         }
         else
         {
            hasMoreInstallUnits = false;
         }
      }
      
      printDebug("getReplaceIDInstallUnit: EXIT");
      return result;
   }
   
   /**
    * Checks whether the particular product is dependent product unsed by the source product.
    * <p/>
    * @param productID Product canonical ID
    * @param sourcePropName Source product property file name (e.g. <code>database_direct_v90</code>)
    * @param products Available products
    * @return <code>true</code> or <code>false</code>
    */
   private boolean isDependentProduct(String productID, String sourcePropName, String[] products)
   {
      printDebug("isDependentProduct: ENTER");
      // The product listing is only written when the debug level is exactly 16, so other levels
      // skip the loop.
      if (DebugLog.getDebugLevel() == 16)
      {
         for (String product : products)
         {
            printDebug("Available product: " + product);
         }
      }

      printDebug("Source prop file is " + sourcePropName);
      
      String productProp = ipp.subPath(productID, -1, -1);
      // A source that is the current product itself counts as dependent.
      if (productProp.equals(sourcePropName))
      {
         printDebug("Source is current product. Returning true.");
         return true;
      }
      
      printDebug("Get dependent products for " + productID);
      // Otherwise the source must appear, by prop name, among the target-dependency products
      // osgiUtils reports for productID within the given list; a null result means not dependent.
      String[] dependProducts = osgiUtils.getTargetDependProducts(products, productID);
      printDebug("Found dependent products: " + (dependProducts != null ? dependProducts.length : 0));
      
      // Check if the source product is among dependent products of the current product.
      if (dependProducts != null)
      {
         for (String depProduct : dependProducts)
         {
            String depProductProp = ipp.subPath(depProduct, -1, -1);
            if (sourcePropName.equals(depProductProp))
            {
               printDebug("isDependentProduct: EXIT:TRUE");
               return true;
            }
         }
      }

      printDebug("isDependentProduct: EXIT:FALSE");
      return false;
   }
   
   /**
    * Returns the canonical ID for a given property.
    * <p/>
    * @param sourcePropName Product property file name (e.g. <code>database_direct_v90</code>)
    * @param products Array of product canonical ID's
    * @return Product canonical ID that corresponds to <code>sourcePropName</code>
    */
   private String getProductID(String sourcePropName, String[] products)
   {
      // Returns the first product whose prop name equals sourcePropName, or null; with the list
      // from collectProducts, local entries are checked before remote ones.
      for (String productID : products)
      {
         String prodProp = ipp.subPath(productID, -1, -1);
         if (sourcePropName.equals(prodProp))
         {
            return productID;
         }
      }
      
      return null;
   }
   
   /**
    * Gets the local installed dependent (target) products.
    * <p/>
    * @param parentProp Product property file name (e.g. <code>wD</code>).
    * @return Dependent (target) products
    */
   private List<String> getDependentProducts(String parentProp)
   {
      printDebug("getDependentProducts: ENTER");
      List<String> list = new ArrayList<String>();
      
      String[] localProducts = ipp.getLocalProducts();
      String[] remoteProducts = ipp.getEnabledRemoteProducts();
      // The parent prop is resolved to its first remote product ID; when none exists the method
      // returns an empty list.
      String[] parentPropIDs = InstallerUtils.findRemoteProducts(installerAccess, parentProp, true, false);

      if (parentPropIDs == null || parentPropIDs.length == 0)
      {
         printDebug("List is empty.");
         printDebug("getDependentProducts: EXIT");
         return list;
      }
      
      String parentPropID = parentPropIDs[0];
      
      if (localProducts != null)
      {
         for (String localProduct : localProducts)
         {
            String localProp = ipp.subPath(localProduct, -1, -1);
            boolean isLocalPropFound = false;
            
            if (remoteProducts != null)
            {
               for (String remoteProduct : remoteProducts)
               {
                  String remoteProp = ipp.subPath(remoteProduct, -1, -1);
                  if (localProp.equals(remoteProp))
                  {
                     isLocalPropFound = true;
                     break;
                  }
               }
            }
            
            // Local products that are also known remotely, and the parent itself, are dropped from
            // the candidates.
            if (!isLocalPropFound && !parentProp.equals(localProp))
            {
               list.add(localProduct);
            }
         }
      }
      
      // The filtered locals are captured before remote products are appended, so only locals are
      // checked as dependents while the dependency lookup sees locals plus remotes.
      localProducts = list.toArray(new String[list.size()]);
      
      if (remoteProducts != null)
      {
         for (String remoteProduct : remoteProducts)
         {
            list.add(remoteProduct);
         }
      }
      
      String[] products = list.toArray(new String[list.size()]);

      // The same list is reused to collect the result.
      list.clear();
      
      // Discover local ProdID for each local product prop file.
      for (String localProdID : localProducts)
      {
         String[] dependProducts = osgiUtils.getTargetDependProducts(products, localProdID);
         
         if (dependProducts != null)
         {
            for (String depProdID : dependProducts)
            {
               // A local product qualifies when the parent's remote ID is among its target
               // dependencies; each matching occurrence adds the product once.
               if (depProdID.equals(parentPropID))
               {
                  // Check dependant product status
                  String localProd = ipp.subPath(localProdID, -1, -1);
                  
                  String profileName = osgiUtils.getProfileNameLocal(localProd, installerAccess.isInstaller());
                  
                  // Products without a non-blank local profile name are left out.
                  if (profileName != null && !profileName.trim().isEmpty())
                  {
                     printDebug("Adding product: " + localProdID);
                     list.add(localProdID);
                  }
               }
            }
         }
      }
      
      printDebug("getDependentProducts: EXIT");
      return list;
   }
   
   private void storeError(Map<String, List<String>> errors, String installUnitID, String prodPropID)
   {
      // Groups failed unit IDs by product ID, creating the product's list on its first failure;
      // repeated IDs are kept.
      List<String> iuErrors = errors.get(prodPropID);
      if (iuErrors == null)
      {
         iuErrors = new ArrayList<String>();
         errors.put(prodPropID, iuErrors);
      }
      
      iuErrors.add(installUnitID);
   }
   
   /**
    * Loads the properties of propName afresh, adds or removes the record for iuID depending on
    * install versus uninstall, and writes them back at once, so each successful unit is persisted
    * before the next one runs.
    */
   private void storeInstallUnitProperties(String iuID, String propName, String productProp)
   {
      // The unit is recorded against productProp in the properties of propName.
      IInstallUnitProperties installUnitProperties = new InstallUnitProperties(installerAccess, propName, true);
      
      if (installerAccess.isInstaller())
      {
         ((InstallUnitProperties) installUnitProperties).addInstalledIn(iuID, productProp);          
      }
      else
      {
         ((InstallUnitProperties) installUnitProperties).removeInstalledIn(iuID, productProp);
      }
      
      ((InstallUnitProperties) installUnitProperties).store();
   }

   public InstallUnitRepo(IInstallerAccess installerAccess)
   {
      // installerAccess is used right away, so it must not be null; the props and OSGi helper
      // obtained here are shared by every method.
      this.installerAccess = installerAccess;
      this.ipp = installerAccess.getInstallerProductProps();
      
      osgiUtils = new OSGiUtilsImpl(installerAccess);
   }
   
   /**
    * {@inheritDoc}
    */
   public boolean registerInstallUnit(String propName, IInstallUnitProperties iuProperties)
   {
      // Persists the given properties as they are and returns the store result; the argument must
      // be an InstallUnitProperties instance.
      InstallUnitProperties props = (InstallUnitProperties) iuProperties;
      
      return props.store();
   }
   
   /**
    * {@inheritDoc}
    */
   public void unregisterInstallUnit(String propName)
   {
      // Uses the two-argument InstallUnitProperties constructor, whereas the other methods in this
      // class use the three-argument one.
      InstallUnitProperties props = new InstallUnitProperties(installerAccess, propName);
      props.removeInstallUnits();
   }
   
   /**
    * {@inheritDoc}
    */
   public void removeInstallUnitByClass(String propName, String className)
   {
      // Load, remove, then store: the removal goes through the overload that works on a properties
      // object, and this propName-based variant is the one that writes the change back.
      InstallUnitProperties props = new InstallUnitProperties(installerAccess, propName, true);
      
      removeInstallUnitByClass(props, className);
      props.store();
   }
   
   /**
    * {@inheritDoc}
    */
   public void removeInstallUnitByClass(IInstallUnitProperties iuProperties, String className)
   {
      ((InstallUnitProperties) iuProperties).removeInstallUnitByClassName(className);
   }
   
   /**
    * {@inheritDoc}
    */
   public void removeInstallUnitByID(String propName, String installUnitID)
   {
      // Same load, remove and store sequence as the class-name variant, matching by unit ID
      // instead.
      InstallUnitProperties props = new InstallUnitProperties(installerAccess, propName, true);
      
      removeInstallUnitByID(props, installUnitID);
      props.store();
   }
   
   /**
    * {@inheritDoc}
    */
   public void removeInstallUnitByID(IInstallUnitProperties iuProperties, String installUnitID)
   {
      ((InstallUnitProperties) iuProperties).removeInstallUnitByID(installUnitID);
   }
   
   /**
    * {@inheritDoc}
    */
   public boolean executeInstallUnits(String propName)
   {
     // A null profile name is passed on to every unit.
     return executeInstallUnits(propName, null);
   }
   
   /**
    * {@inheritDoc}
    */
   public boolean executeInstallUnits(String propName, String profileName)
   {
      // Each unit runs in the order built by getInstallUnitsFor; a failure makes the method return
      // false but the remaining units still run.
      printInfo("executeInstallUnits: ENTER");
      
      boolean result = true;
      
      printDebug("Get InstallUnits for " + propName);
      
      for (Map.Entry<IInstallUnit, IInstallUnitProperties> installUnitEntry : getInstallUnitsFor(propName).entrySet())
      {
         IInstallUnit installUnit = installUnitEntry.getKey();
         
         // Null units in the map are skipped and do not affect the result.
         if (installUnit == null)
         {
            printWarning("installUnit is null!!!");
            continue;
         }
         
         printInfo("Executing install unit: " + installUnit.getClass().getName());
         
         // Every unit receives the same profile name before it runs.
         installUnit.setProfileName(profileName);
         
         // The install record is written only after a successful run, so a failed unit leaves its
         // properties untouched.
         if (installUnit.execute(installerAccess, propName))
         {
            // This leaves result unchanged; only a failure clears it.
            result &= true;
            
            IInstallUnitProperties installUnitProperties = installUnitEntry.getValue();
            
            String iuID = null;
            
            // Units that are not DefaultInstallUnit have no ID here, so their record is made with
            // a null ID.
            if (installUnit instanceof DefaultInstallUnit)
            {
               iuID = ((DefaultInstallUnit) installUnit).getInstallUnitID();
            }
            
            // On install the unit is marked as installed in propName, on uninstall the mark is
            // removed, and the properties are stored right away.
            if (installerAccess.isInstaller())
            {
               ((InstallUnitProperties) installUnitProperties).addInstalledIn(iuID, propName);          
            }
            else
            {
               ((InstallUnitProperties) installUnitProperties).removeInstalledIn(iuID, propName);
            }
            
            ((InstallUnitProperties) installUnitProperties).store();
         }
         else
         {
            result &= false;
         }
      }

      printInfo("executeInstallUnits: EXIT");
      return result;
   }
   
   /**
    * {@inheritDoc}
    */
   public IInstallUnit getInstallUnit(String propName)
   {
      return getCommonInstallUnit(propName);
   }
   
   /**
    * {@inheritDoc}
    */
   public IInstallUnit getCommonInstallUnit(String propName)
   {
      // Properties are loaded afresh on every call; nothing is cached between calls.
      return (new InstallUnitProperties(installerAccess, propName, true)).getCommonInstallUnit();
   }
   
   /**
    * {@inheritDoc}
    */
   public IInstallUnit getInstallUnit(String propName, String iuID)
   {
      InstallUnitProperties installUnitProperties = new InstallUnitProperties(installerAccess, propName, true);
      return installUnitProperties.getInstallUnit(iuID);
   }
   
   /**
    * {@inheritDoc}
    */
   public IInstallUnit[] getInstallUnits(String propName, String[] iuIDs)
   {
      InstallUnitProperties installUnitProperties = new InstallUnitProperties(installerAccess, propName, true);
      return installUnitProperties.getInstallUnits(iuIDs);
   }
   
   public IInstallUnit[] getInstallUnits(String propName)
   {
      // Returns every unit registered for propName; executeInstallUnitsForLocalProducts(String)
      // runs this whole set.
      return (new InstallUnitProperties(installerAccess, propName, true)).getRegisteredInstallUnits();
   }
   
   /**
    * {@inheritDoc}
    */
   public void executeInstallUnitForLocalProducts(String propName) throws OSGiException
   {
      // Runs only the common unit of propName across the dependent local products.
      executeInstallUnitForLocalProducts(getCommonInstallUnit(propName), propName);
   }
   
   /**
    * {@inheritDoc}
    */
   public void executeInstallUnitsForLocalProducts(String propName) throws OSGiException
   {
      executeInstallUnitsForLocalProducts(getInstallUnits(propName), propName);
   }
   
   /**
    * {@inheritDoc}
    */
   public void executeInstallUnitForLocalProducts(IInstallUnit iu, String propName) throws OSGiException
   {
      // The single unit is wrapped in a one-element array and handled like any other set.
      executeInstallUnitsForLocalProducts(new IInstallUnit[] { iu }, propName);
   }
   
   /**
    * {@inheritDoc}
    */
   public void executeInstallUnitsForLocalProducts(IInstallUnit[] ius, String propName) throws OSGiException
   {
      // Runs the given units against each local product that depends on propName; a failure does
      // not stop later units or products, and all failures are reported together at the end.
      printDebug("executeInstallUnitsForLocalProducts : ENTER");
      
      StringBuilder error = new StringBuilder("Could not executed following Install Units:\n");
      
      List<String> dependentProducts = getDependentProducts(propName);
      
      boolean hasError = false;
      
      // A HashMap, so the order of products in the final message is not defined.
      Map<String, List<String>> errors = new HashMap<String, List<String>>();
      
      for (String prodPropID : dependentProducts)
      {
         // Check if void productFlags like OverinstallType have value:true
         String prodProp = ipp.subPath(prodPropID, -1, -1);
         printDebug("Find remote product ID for " + prodProp);
         // Only products with a remote counterpart are checked for OverinstallType; a dependent
         // with no remote match skips the check and always runs.
         String[] remoteProducts = InstallerUtils.findRemoteProducts(installerAccess, prodProp, false, true);
         if (remoteProducts != null && remoteProducts.length > 0)
         {
            boolean hasOverinstallFlag = false;
            String productFlags = ipp.getProductFlags(remoteProducts[0]);
            printDebug("Product: " + remoteProducts[0] + " productFlags: " + productFlags);
            String value = InstallerProductFlags.getVal(productFlags, "OverinstallType");
            printDebug("productFlags value: " + value);
            
            // "OverinstallType;" means OverinstallType:true but it returns null
            if (value == null && productFlags.indexOf("OverinstallType") > -1)
            {
               hasOverinstallFlag = true;
               printInfo("Product " + remoteProducts[0] + " has flag 'OverinstallType' with no value. Defaults to 'true'.");
            }
            else
            {
               // Any value other than 'true' (case ignored), including a missing flag, makes this
               // product skip its units.
               hasOverinstallFlag = Boolean.parseBoolean(value);
            }
            
            if (!hasOverinstallFlag)
            {
               printInfo("Skiping Install Units for product " + prodPropID + " because it does not have overinstall flag.");
               continue;
            }
         }
         
         // Required entries are read from the dependent product's own props, keyed by its
         // canonical ID.
         List<String> iuIDs = getRequiredInstallUnits(prodPropID);
         
         // With no required entries, every common unit from ius runs; otherwise only the listed
         // IDs run.
         if (iuIDs.isEmpty())
         {
            List<IInstallUnit> commonIUs = getCommonInstallUnits(ius);
            for (IInstallUnit iu : commonIUs)
            {
               // Units execute with prodProp, the dependent product's prop name, while success is
               // recorded in the properties of propName.
               if (iu.execute(installerAccess, prodProp))
               {
                  if (iu instanceof DefaultInstallUnit)
                  {
                     storeInstallUnitProperties(((DefaultInstallUnit) iu).getInstallUnitID(), propName, prodProp);
                  }
               }
               else
               {
                  // Failures of units that are not DefaultInstallUnit are reported by class name.
                  String installUnitID = iu.getClass().getName();
                  if (iu instanceof DefaultInstallUnit)
                  {
                     installUnitID = ((DefaultInstallUnit) iu).getInstallUnitID();
                  }
                  printError("Could not executed Install Unit: " + installUnitID);
                  storeError(errors, installUnitID, prodPropID);
                  hasError = true;
               }
            }
            continue;
         }
         
         for (String iuID : iuIDs)
         {
            // The 'prop/' prefix is dropped, so required entries are matched against ius by bare
            // unit ID whichever product they name; IDs absent from ius are ignored.
            int index = iuID.indexOf('/');
            
            if (index > 0)
            {
               iuID = iuID.substring(index + 1);
            }
            
            IInstallUnit iu = getInstallUnitByID(iuID, ius);
            
            if (iu != null)
            {
               if (iu.execute(installerAccess, prodProp))
               {
                  storeInstallUnitProperties(iuID, propName, prodProp);
               }
               else
               {
                  String installUnitID = ((DefaultInstallUnit) iu).getInstallUnitID();
                  printError("Could not executed Install Unit: " + installUnitID);
                  storeError(errors, installUnitID, prodPropID);
                  hasError = true;
               }
            }
         }
      }

      if (hasError)
      {
         // Each product is followed by its failed unit IDs in the order they failed.
         for (Map.Entry<String, List<String>> errorEntry : errors.entrySet())
         {
            List<String> iuErrors = errorEntry.getValue();
            error.append("\tFor product: ").append(errorEntry.getKey()).append('\n');
            for (String iuError : iuErrors)
            {
               error.append("\t\tInstall Units ID: ").append(iuError).append('\n');
            }
         }
         
         printDebug("executeInstallUnitsForLocalProducts : EXIT");
         // Thrown only after every product was attempted, so units that succeeded stay recorded
         // even when the method throws.
         throw (new OSGiException(error.toString()));
      }
      
      printDebug("executeInstallUnitsForLocalProducts : EXIT");
   }
}
