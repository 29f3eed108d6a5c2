/*
 * Id pairs with MetadataModuleFeedSql.ModuleId and Guid with Module's guid; Type is the value
 * ModuleManager searches by.
 */
package com.appyet.metadata;

public class MetadataModule {
    public long Id;
    public String Guid;
    public String Type;
    public String Name;
    public String Icon;
    public String Layout;
    public String GroupName;
    public String JsonData;
    public boolean IsExplorable;
    public boolean IsSubscribed;
    public boolean IsHomeLauncherVisible;
}
