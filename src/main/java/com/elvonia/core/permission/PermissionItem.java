/*
 * Holds one permission request: the permission strings asked for together, plus an optional title,
 * description and drawable id for an explanation dialog.
 */
package com.elvonia.core.permission;

public class PermissionItem {
    
    private String title;

    private String description;

    private String[] permissions;

    private int iconRes;

    public PermissionItem(String title,String description,int iconRes,String ...permissions)
    {
        this.title = title;
        this.permissions = permissions;
        this.description = description;
        this.iconRes = iconRes;
    }

    /**
     * Leaves description null and iconRes 0, which PermissionManager reads as a request without a
     * dialog.
     */
    public PermissionItem(String ...permissions)
    {
        this.permissions = permissions;
    }

    public String[] getPermissions()
    {
        return this.permissions;
    }

    public String getTitle()
    {
        return this.title;
    }

    public String getDescription()
    {
        return this.description;
    }

    public int getIconRes()
    {
        return this.iconRes;
    }
}
