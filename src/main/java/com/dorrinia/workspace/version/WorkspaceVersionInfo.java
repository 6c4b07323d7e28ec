/*
 * Supplies fixed product strings: the product and desktop client names, the client package prefix
 * and a site-relative logo path. ServicesModule binds it as the single ProductVersionInfo.
 */
package com.dorrinia.workspace.version;

import javax.inject.Singleton;

/**
 * The version information of this product.
 */
@Singleton
public class WorkspaceVersionInfo extends ProductVersionInfo {

    @Override
    public String getProductName() {
        return "Dorrinia Workspace";
    }

    @Override
    public String getSocialLogoUrl() {
        return "/assets/images/social-logo.png";
    }

    @Override
    public String getDesktopClientName() {
        return "Dorrinia Workspace Desktop";
    }

    @Override
    public String getDesktopClientPackagePrefix() {
        return "dorrinia-workspace-desktop";
    }
}
