package se.pelrabex.mt.tools;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.StringTokenizer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Basic immutable and comparable versioning class. The version has x parts,
 * i.e. 1.0.1.2 where each part is identified by index 0 to x. The
 * parts separator is ".".
 */
public class Version implements Comparable<Version>, Serializable {
    // The pattern that valid Strings must match to create a valid Version object.
    public static final Pattern VERSION_PATTERN = Pattern.compile("^(\\d+(?:\\.\\d+)*)(\\sLite)?(?:\\s((?:BETA|RC))\\s?(\\d+))?");
    
    private List<Integer> versionNumbers;
    private boolean lite = false;
    private boolean rc = false;
    private boolean beta = false;
    private int betaNumber;
    private int rcNumber;
    
    /**
     * Creates a new instance of the Version class.
     * @param major the major version number.
     * @param minor the minor version number.
     * @param tiny the tiny version number.
     * @param isBeta determines if this is a BETA version.
     * @param isRc determines if this is a RC version.
     * @param betaNumber the beta version number.
     * @param rcNumber the RC version number.
     * @param isLite determines if this is a lite version.
     */
    public Version(int major, int minor, int tiny, boolean isBeta, boolean isRc, int betaNumber, int rcNumber, boolean isLite) {
        versionNumbers = new ArrayList<>();
        versionNumbers.add(major);
        versionNumbers.add(minor);
        versionNumbers.add(tiny);
        
        this.lite = isLite;
        this.beta = isBeta;
        this.rc = isRc;
        this.betaNumber = betaNumber;
        this.rcNumber = rcNumber;
    }
    
    // Empty constructor.
    private Version() {}
    
    
    /**
     * Returns a Version object representatiopn of the given String. For example
     * the String "1.0.1.2" gives a Version object with the parts 1, 0, 1 and 2.
     * @param version the string that defines the Version.
     * @return an instance of the Version class, or null
     * if a version object cannot be created from the given string.
     */
    public static Version valueOf(String version) {
        // The whole string must fit the pattern. A null string throws NullPointerException instead
        // of returning null.
        Matcher matcher = VERSION_PATTERN.matcher(version);
        // Groups: 1 is the dotted numbers, 2 is " Lite", 3 is BETA or RC, and 4 is its number. For
        // example, "2.1 Lite BETA 3" gives parts [2, 1], lite set, and beta 3. "1.0 RC2" also
        // matches because the space before the number is optional.
        if (matcher.matches()) {
            Version ver = new Version();
            String versionGroup = matcher.group(1);
            ver.versionNumbers = createVersionNumbers(versionGroup);
            // Make sure lite, beta/rc is separated by spaces
            ver.lite = matcher.group(2) != null;
            String betaRcGroup = matcher.group(3);
            if (betaRcGroup != null) {
                // Group 4 is always present when group 3 is. A number too large for an int throws
                // NumberFormatException instead of returning null.
                int n = Integer.valueOf(matcher.group(4));
                switch (betaRcGroup) {
                    case "BETA" : ver.beta = true; ver.betaNumber = n; break;
                    case "RC" : ver.rc = true; ver.rcNumber = n; break;
                }
            }
            return ver;
        } else
            return null;
    }
    
    /**
     * Creates a list that contains the given version's parts. The parts
     * separator is ".".
     * @param version the system version.
     * @return a list that contains the given version's parts.
     */
    protected static List<Integer> createVersionNumbers(String version) {
        List<Integer> ret = new ArrayList<>();
        StringTokenizer st = new StringTokenizer(version, ".");
        while (st.hasMoreTokens()) {
            // Group 1 holds only digits and dots, so no token is empty. Any part beyond int range
            // throws NumberFormatException.
            ret.add(Integer.valueOf(st.nextToken()));
        }
        return ret;
    }
    
    /** 
     * Returns the major number of this version.
     * @return the major number of this version.
     */
    public int getMajor() {
        return getPart(0);
    }
    
    /** 
     * Returns the minor number of this version.
     * @return the minor number of this version.
     */
    public int getMinor() {
        return getPart(1);
    }
    
    /** 
     * Returns {@code true} if this is a lite version and {@code false} if not.
     * @return {code true} if this is a lite version and {@code false} if not.
     */
    public boolean isLite() {
        return lite;
    }
    
    /** 
     * Returns {@code true} if this is a RC version and {@code false} if not.
     * @return {@code true} if this is a RC version and {@code false} if not.
     */
    public boolean isRc() {
        return rc;
    }
    
    /** 
     * Returns {@code true} if this is a BETA version and {@code false} if not.
     * @return {@code true} if this is a BETA version and {@code false} if not.
     */
    public boolean isBeta() {
        return beta;
    }
    
    /**
     * Returns the beta version number of this version.
     * @return the beta version number of this version.
     */
    public int getBetaNumber() {
        return betaNumber;
    }
    
    /**
     * Returns the RC version number of this version.
     * @return the RC version number of this version.
     */
    public int getRcNumber() {
        return rcNumber;
    }
    
    /**
     * Returns the part at the given index or 0 if the given index exceeds the
     * number of parts.
     * @param part the requested part.
     * @return the requested part if the 'part' argument defines a part index
     * that actually exists or 0 if it doesn't exist.
     */
    public int getPart(int part) {
        // A missing part reads as 0, e.g. the minor part of "2" is 0.
        return part < versionNumbers.size() ? versionNumbers.get(part) : 0;
    }
    
    /**
     * Lite sorts before every non-lite version, whatever the numbers. Next, the shared parts are
     * compared from left to right. If those are all equal, the version with more parts is greater,
     * so 1.0 < 1.0.0. Only when the part counts match does the release kind decide: BETA < RC <
     * plain release, and the beta or RC number breaks ties within a kind.
     */
    @Override
    public int compareTo(Version o) {
        if (isLite() && !o.isLite())
            return -1;
        else if (!isLite() && o.isLite())
            return 1;
        int m = Math.min(versionNumbers.size(), o.versionNumbers.size());
        for (int i = 0; i < m; i++) {
            int ret = versionNumbers.get(i).compareTo(o.versionNumbers.get(i));
            if (ret != 0) {
                return ret;
            }
        }
        if (this.versionNumbers.size() != o.versionNumbers.size()) {
            if (this.versionNumbers.size() != m) {
                return 1;
            }
            return -1;
        }
        if (this.beta) {
            if (o.beta) {
                return Integer.compare(this.betaNumber, o.betaNumber);
            }
            return -1;
        } else if (this.rc) {
            if (o.rc) {
                return Integer.compare(this.rcNumber, o.rcNumber);
            }
            if (o.beta)
                return 1;
            return -1;
        } else {
            if (o.rc || o.beta) {
                return 1;
            }
        }
        return 0;
    }
    
    @Override
    public boolean equals(Object obj) {
        if (obj instanceof Version) {
            // Equality follows compareTo, so two versions are equal exactly when they compare as
            // 0.
            return this.compareTo((Version)obj) == 0;
        }
        return super.equals(obj);
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        versionNumbers.stream().forEach((integer) -> {
            if (sb.length() != 0) {
                sb.append(".");
            }
            sb.append(integer);
        });
        if (isLite()) {
            sb.append(" Lite");
        }
        if (beta) {
            sb.append(" BETA ").append(betaNumber);
        } else if (rc) {
            // No space before the RC number, e.g. "1.0 RC2". valueOf still accepts this form.
            sb.append(" RC").append(rcNumber);
        }
        return sb.toString();
    }

    @Override
    public int hashCode() {
        int hash = 3;
        // Only the numeric parts feed the hash, so versions that differ only in lite, beta or RC
        // share a hash.
        hash = 97 * hash + (this.versionNumbers != null ? this.versionNumbers.hashCode() : 0);
        return hash;
    }
}
