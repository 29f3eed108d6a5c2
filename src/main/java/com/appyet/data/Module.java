/*
 * Stored module row with plain getters and setters and no logic. Its type and id decide what gets
 * synced, and its guid ties it to the bundled metadata.
 */
package com.appyet.data;

public class Module {
    /**
     * Matched with Feed.moduleId; SyncManager maps modules by this id, and syncModule filters
     * feeds by it.
     */
    private Long moduleId;
    /**
     * FeedCache finds a query module's metadata by comparing this with MetadataModule.Guid. A null
     * here matches no module, so getQueryItems returns null.
     */
    private String guid;
    /**
     * Compared case-sensitively; only the exact values "Feed" and "Media" bring a module's feeds
     * into a sync.
     */
    private String type;
    private String name;
    private String icon;
    private String statusLabel;
    private String jsonData;
    private String groupName;
    private String layout;
    private boolean isCreatedByUser;
    private boolean isStickyOnTop;
    private boolean isHomeLauncherVisible;
    private boolean isSubscribed;

    public Long getModuleId() { return moduleId; }
    public void setModuleId(Long moduleId) { this.moduleId = moduleId; }
    public String getGuid() { return guid; }
    public void setGuid(String guid) { this.guid = guid; }
    public String getType() { return type; }
    public void setType(String type) { this.type = type; }
    public String getName() { return name; }
    public void setName(String name) { this.name = name; }
    public String getIcon() { return icon; }
    public void setIcon(String icon) { this.icon = icon; }
    public String getStatusLabel() { return statusLabel; }
    public void setStatusLabel(String statusLabel) { this.statusLabel = statusLabel; }
    public String getJsonData() { return jsonData; }
    public void setJsonData(String jsonData) { this.jsonData = jsonData; }
    public String getGroupName() { return groupName; }
    public void setGroupName(String groupName) { this.groupName = groupName; }
    public String getLayout() { return layout; }
    public void setLayout(String layout) { this.layout = layout; }
    public boolean getIsCreatedByUser() { return isCreatedByUser; }
    public void setIsCreatedByUser(boolean isCreatedByUser) { this.isCreatedByUser = isCreatedByUser; }
    public boolean getIsStickyOnTop() { return isStickyOnTop; }
    public void setIsStickyOnTop(boolean isStickyOnTop) { this.isStickyOnTop = isStickyOnTop; }
    public boolean getIsHomeLauncherVisible() { return isHomeLauncherVisible; }
    public void setIsHomeLauncherVisible(boolean isHomeLauncherVisible) { this.isHomeLauncherVisible = isHomeLauncherVisible; }
    public boolean getIsSubscribed() { return isSubscribed; }
    public void setIsSubscribed(boolean isSubscribed) { this.isSubscribed = isSubscribed; }
}
