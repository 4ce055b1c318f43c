/*
 * Contract for a credential holder: user id, password, realm name and an int status, with four
 * status codes 0 to 3 declared as constants.
 */
package com.ibm.osg.service.deviceagentif;

public interface Password{

    int PASSWORD_STATUS_NORMAL = 0;
    int PASSWORD_STATUS_INVALID = 1;
    int PASSWORD_STATUS_USERID = 2;
    int PASSWORD_STATUS_CANCELED = 3;

    String getUserid();

    String getPassword();

    int getStatus();

    void setUserid(String _userid);

    void setPassword(String _password);

    void setStatus(int _status);

    void setRealmName(String _realmName);

    String getRealmName();

}
