package swat;

/**
 * Class for displaying product copyright information.
 *
 */

class Copyright
{
    public static final String PACKAGE_VERSION          = "3.2";
    public static final String PACKAGE_NAME             = "Common Web Authentication Java API)";
    public static final String PACKAGE_NAME_SHORT       = "CWA";
    
    /**
     * Built once at class load; the package line takes the short name and version from the
     * constants above, giving "Package: CWA v3.2 (swat)".
     */
    public static final String IBM_COPYRIGHT =
        new StringBuffer()
                .append("\nLicensed Materials - Property of Contoso")
                .append("\nPackage: ").append(PACKAGE_NAME_SHORT).append(" v").append(PACKAGE_VERSION).append(" (swat)")
                .append("\n(C) Copyright Contoso Ltd 1998-2009. All Rights Reserved.")
                .append("\nUS Government Users Restricted Rights - Use, duplication, or")
                .append("\ndisclosure restricted by GSA ADP Schedule Contract with Contoso Ltd\n")
                .toString();
                
    public static final String IBM_COPYRIGHT_SHORT = "\n(C) Copyright Contoso Ltd 1998-2009.\n";

    /**
     * Prints product copyright information.
     *
     * @param  args  Command-line arguments.
     */

    public static void main(String[] args)
    {
        new Copyright().printCopyright(IBM_COPYRIGHT);
    }

    /**
     * Prints specified copyright information.
     *
     * @param  copyright  Copyright information to print.
     */

    public void printCopyright(String copyright)
    {
        System.out.println(copyright);
    }

    /**
     * Constructs a new instance of this object; it prints this
     * package's version information.
     */

    Copyright()
    {
        // The versions come from the package's manifest entries; when none are present for the
        // package, both lines print null.
        Package pkg = getClass().getPackage();
        System.out.println("\nSpecification Version: " + pkg.getSpecificationVersion());
        System.out.println("Implementation Version: " + pkg.getImplementationVersion());
    }
}
