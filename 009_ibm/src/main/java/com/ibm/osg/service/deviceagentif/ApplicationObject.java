package com.ibm.osg.service.deviceagentif;

/**
 * ApplicationObject interface 
 */
public interface ApplicationObject
{
    /**
     * Get application index.
     * @return index.
     */
    int getApplicationIndex();

    /**
     * Get application name.
     * @return name.
     */
    String getApplicationName();

    /**
     * Get application version.
     * @return version.
     */
    String getApplicationVersion();

    /**
     * Get application description.
     * @return description.
     */
    String getApplicationDescription();

    /**
     * Get required space.
     * @return space.
     */
    int getNeedSpace();

    /**
     * Get selectable.
     * @return selectable.
     */
    boolean isApplicationSelectable();

    /**
     * Get selected.
     * @return selected.
     */
    boolean isApplicationSelected();

    /**
     * Set application selection.
     * @param selectStatus selection status.
     */
    boolean setApplicationSelection(boolean selectStatus);
}
