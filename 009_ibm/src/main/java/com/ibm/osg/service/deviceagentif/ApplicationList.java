package com.ibm.osg.service.deviceagentif;

/**
 * ApplicationList interface 
 */
public interface ApplicationList
{
    /**
     * The values look like bit flags: Y=1, D adds 2, R adds 4, so YDR is 7.
     */
    int PACKAGE_SELECTION_N  = 0;
    int PACKAGE_SELECTION_Y  = 1;
    int PACKAGE_SELECTION_YD = 3;  // Y/D
    int PACKAGE_SELECTION_YR = 5;  // Y/R
    int PACKAGE_SELECTION_YDR= 7;  // Y/D/R
    /**
     * REJECT is 1 and DELAY is 2, which is not the order of the names.
     */
    int PACKAGE_SELECTION_RESULT_INSTALL = 0;
    int PACKAGE_SELECTION_RESULT_DELAY   = 2;
    int PACKAGE_SELECTION_RESULT_REJECT  = 1;
    int PACKAGE_SELECTION_RESULT_TIMEOUT = 3;
    
    int PROGRESS_INDICATOR_NOTSTART = 1;
    int PROGRESS_INDICATOR_ING = 2;
    int PROGRESS_INDICATOR_DONE = 3;

    /**
     * Get selection.
     * @return The selection mode of Application List.
     */
    int getPackageSelection();

    /**
     * Get package name.
     * @return The package name.
     */
    String getPackageName();

    /**
     * Get version.
     * @return The package version.
     */
    String getPackageVersion();

    /**
     * Get description.
     * @return The package description.
     */
    String getPackageDescription();

    /**
     * Get number of applications.
     * @return The number of applications.
     */
    int getApplicationNumber();

    /**
     * Get the ApplicationObject for the corresponding application index.
     * @param appIndex Application index.
     * @return The application object.
     */
    ApplicationObject getApplicationObject(int appIndex);

    /**
     * Set selection result.
     * @param option The selection result of Application List.
     */
    void setPackageSelectionResult(int option);

    /**
     * Get progress.
     * @return The progress of package
     */
    int getProgress();

    /**
     * Get reboot required.
     * @return Reboot or not.
     */
    boolean getRebootRequired();

    /**
     * Set selection for an application object.
     * @param selectStatus Selection status of individual application object.
     * @param appIndex Application index.
     */
    boolean setApplicationSelection(boolean selectStatus, int appIndex);
}
