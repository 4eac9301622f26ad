/*
 * Parses a dotted version string into five integer parts and records the widest part's digit
 * count. Ordering zero-pads every part to a width shared by both versions and compares the padded
 * strings. Equality compares the five integers directly. The optional product ID is carried along
 * and is not used in either comparison.
 */
package com.zallador.install.tools.impl;

import com.zallador.install.tools.IVersion;
import com.wm.distman.install.DebugLog;

import java.util.ArrayList;
import java.util.List;
import java.util.StringTokenizer;

/**
 * Simple implementation for versions management.
 */
public class VersionImpl implements IVersion {
    /**
     * Reads up to five dot-separated parts. Missing parts are 0, parts beyond the fifth are
     * ignored, and non-numeric parts become 0.
     */
    private static String SEPARATOR = ".";
    /**
     * maxLength is the number of digits in the widest parsed part, and it sets the padding width
     * used by isGreaterThan; for "1.10.3" it is 2.
     */
    private int aMajor, aMinor, aServicePack, aFix, aBuild, maxLength;

    private String productID;

    private int getMajor(){return aMajor;}
    private int getMinor(){return aMinor;}
    private int getServicePack(){return aServicePack;}
    private int getFix(){return aFix;}
    private int getBuild(){return aBuild;}

    /**
     * A null part gives 0 without logging, while a non-numeric part such as "1a" logs at level 13
     * and gives 0; the part argument only names the field in that message.
     */
    private int getNumber(String verPart, String part){
        int result = 0;
        if(verPart != null) {
            try {
                result = Integer.parseInt(verPart);
            } catch (NumberFormatException e) {
                DebugLog.debug(13, part + " part is not a digit. 0 will be used instead.");
                result = 0;
            }
        }
        return result;
    }

    private int getMaxLength(){return maxLength;}

    /**
     * Returns the larger of the current width and the digit count of part, so a part of 123 with a
     * current width of 2 gives 3.
     */
    private int getMaxLength(int maxLength, int part) {
        int partLength = String.valueOf(part).length();
        if (partLength > maxLength) {
            maxLength = partLength;
        }
        return maxLength;
    }

    /**
     * Builds a format such as "%03d" for width 3, so 7 becomes "007".
     */
    private String addPaddingZero(int maxLength, int digit){
        return String.format(String.format("%%0%dd", maxLength), digit);
    }

    /**
     * Joins the five parts, each padded to the given width, so 1.2.3 with padding 1 gives "12300".
     */
    private String prepareVersion(int padding){
        return addPaddingZero(padding, aMajor) + addPaddingZero(padding , aMinor) +
                addPaddingZero(padding , aServicePack) + addPaddingZero(padding , aFix) +
                addPaddingZero(padding , aBuild);
    }

    public VersionImpl(String ver){
        // StringTokenizer skips empty tokens, so "1..2" reads as major 1, minor 2.
        StringTokenizer tok = new StringTokenizer(ver, SEPARATOR);
        List<String> verParts = new ArrayList<>();
        while (tok.hasMoreTokens()){
            verParts.add(tok.nextToken());
        }
        int maxLength = 0;
        // Each block takes the head of the list, so the parts fill major, minor, service pack, fix
        // and build in order; parts that are absent keep the int default of 0.
        if(!verParts.isEmpty()) {
            aMajor = getNumber(verParts.remove(0), "Major");
            maxLength = getMaxLength(maxLength, aMajor);
        }
        if(!verParts.isEmpty()) {
            aMinor = getNumber(verParts.remove(0), "Minor");
            maxLength = getMaxLength(maxLength, aMinor);
        }
        if(!verParts.isEmpty()) {
            aServicePack = getNumber(verParts.remove(0), "Service");
            maxLength = getMaxLength(maxLength, aServicePack);
        }
        if(!verParts.isEmpty()) {
            aFix = getNumber(verParts.remove(0), "Fix");
            maxLength = getMaxLength(maxLength, aFix);
        }
        if(!verParts.isEmpty()) {
            aBuild = getNumber(verParts.remove(0), "Build number");
            maxLength = getMaxLength(maxLength, aBuild);
        }
        this.maxLength = maxLength;
    }

    /**
     * Without this constructor, productID stays null.
     */
    public VersionImpl(String productID, String ver) {
        this(ver);
        this.productID = productID;
    }

    public boolean isGreaterOrEqualTo(IVersion ver){
        return isEqualsTo(ver) || isGreaterThan(ver);
    }

    /**
     * Zero-pads all five parts to the widest part of either version and compares the strings. For
     * 10.5 against 9.12 the width is 2, giving "1005000000" against "0912000000", so 10.5 is
     * greater. The argument must be a VersionImpl because of the cast.
     */
    @Override
    public boolean isGreaterThan(IVersion ver){
        VersionImpl other = (VersionImpl)ver;
        // Using the larger width gives both strings the same length of five times the width, so
        // for non-negative parts the string order matches the numeric order, part by part.
        int length = other.getMaxLength() >= this.getMaxLength()?other.getMaxLength():this.getMaxLength();
        return this.prepareVersion(length).compareTo(other.prepareVersion(length)) > 0;
    }

    /**
     * The comparison is numeric, so "1.0" equals "1.0.0.0.0" and "01.2" equals "1.2"; the argument
     * must be a VersionImpl because of the cast.
     */
    public boolean isEqualsTo(IVersion other){
        VersionImpl local = (VersionImpl)other;
        if(this.aMajor != local.getMajor()) return false;
        if(this.aMinor != local.getMinor()) return false;
        if(this.aServicePack != local.getServicePack()) return false;
        if(this.aFix != local.getFix()) return false;
        if(this.aBuild != local.getBuild()) return false;

        return true;
    }

    @Override
    public String getProductID() {
        return productID;
    }

    /**
     * Only major and minor are kept, so "1.2.3" gives "1.2".
     */
    public String getShortVersion() {
        return new StringBuilder().append(this.getMajor()).append('.').append(this.getMinor()).toString();
    }

    /**
     * All five parts always appear, so "10.5" gives "10.5.0.0.0".
     */
    public String getFullVersion() {
        return new StringBuilder().append(this.getMajor()).append('.').append(this.getMinor())
                .append('.').append(this.getServicePack()).append('.').append(this.getFix())
                .append('.').append(this.getBuild()).toString();
    }
}
