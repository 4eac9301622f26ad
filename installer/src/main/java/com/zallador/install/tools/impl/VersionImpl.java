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
    private int aMajor, aMinor, aServicePack, aFix, aBuild, maxLength;

    private String productID;

    private int getMajor(){return aMajor;}
    private int getMinor(){return aMinor;}
    private int getServicePack(){return aServicePack;}
    private int getFix(){return aFix;}
    private int getBuild(){return aBuild;}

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

    private int getMaxLenght(){return maxLength;}

    private int getMaxLenght(int maxLenght, int part) {
        int partLenght = String.valueOf(part).length();
        if (partLenght > maxLenght) {
            maxLenght = partLenght;
        }
        return maxLenght;
    }

    /**
     * Builds a format such as "%03d" for width 3, so 7 becomes "007".
     */
    private String addPadingZero(int maxLength, int digit){
        return String.format(String.format("%%0%dd", maxLength), digit);
    }

    private String prepareVersion(int padding){
        return addPadingZero(padding, aMajor) + addPadingZero(padding , aMinor) +
                addPadingZero(padding , aServicePack) + addPadingZero(padding , aFix) +
                addPadingZero(padding , aBuild);
    }

    public VersionImpl(String ver){
        // StringTokenizer skips empty tokens, so "1..2" reads as major 1, minor 2.
        StringTokenizer tok = new StringTokenizer(ver, SEPARATOR);
        List<String> verParts = new ArrayList<>();
        while (tok.hasMoreTokens()){
            verParts.add(tok.nextToken());
        }
        int maxLenght = 0;
        if(!verParts.isEmpty()) {
            aMajor = getNumber(verParts.remove(0), "Major");
            maxLenght = getMaxLenght(maxLenght, aMajor);
        }
        if(!verParts.isEmpty()) {
            aMinor = getNumber(verParts.remove(0), "Minor");
            maxLenght = getMaxLenght(maxLenght, aMinor);
        }
        if(!verParts.isEmpty()) {
            aServicePack = getNumber(verParts.remove(0), "Service");
            maxLenght = getMaxLenght(maxLenght, aServicePack);
        }
        if(!verParts.isEmpty()) {
            aFix = getNumber(verParts.remove(0), "Fix");
            maxLenght = getMaxLenght(maxLenght, aFix);
        }
        if(!verParts.isEmpty()) {
            aBuild = getNumber(verParts.remove(0), "Build number");
            maxLenght = getMaxLenght(maxLenght, aBuild);
        }
        this.maxLength = maxLenght;
    }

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
        int length = other.getMaxLenght() >= this.getMaxLenght()?other.getMaxLenght():this.getMaxLenght();
        return this.prepareVersion(length).compareTo(other.prepareVersion(length)) > 0;
    }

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

    public String getShortVersion() {
        return new StringBuilder().append(this.getMajor()).append('.').append(this.getMinor()).toString();
    }

    public String getFullVersion() {
        return new StringBuilder().append(this.getMajor()).append('.').append(this.getMinor())
                .append('.').append(this.getServicePack()).append('.').append(this.getFix())
                .append('.').append(this.getBuild()).toString();
    }
}
