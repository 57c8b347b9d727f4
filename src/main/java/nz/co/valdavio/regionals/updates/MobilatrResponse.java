/*
 * Holds the upgrade value and latest version string that VersionMgr parses from the update-check
 * JSON reply.
 */
package nz.co.valdavio.regionals.updates;

class MobilatrResponse
{
    /**
     * VersionMgr compares this with "suggest" and "force"; any other value means no upgrade.
     */
    private String myUpgrade;
    
    private String myLatestVersion;
    
    
    public MobilatrResponse (String upgrade, String latestVersion)
    {
        this.myUpgrade = upgrade;
        this.myLatestVersion = latestVersion;
    }
    
    public String getUpgrade ()
    {
        return this.myUpgrade;
    }
    
    public void setUpgrade (String upgrade)
    {
        this.myUpgrade = upgrade;
    }
    
    public String getLatestVersion ()
    {
        return this.myLatestVersion;
    }
    
    public void setLatestVersion (String latestVersion)
    {
        this.myLatestVersion = latestVersion;
    }
}
