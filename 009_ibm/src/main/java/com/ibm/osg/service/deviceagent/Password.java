/*
 * Mutable holder for a user id, password, realm name and an int status, implementing the
 * deviceagentif Password contract through plain getters and setters.
 */
package com.ibm.osg.service.deviceagent;

public class Password implements com.ibm.osg.service.deviceagentif.Password {
    public static final int PASSWORD_STATUS_NORMAL = 0;
    public static final int PASSWORD_STATUS_INVALID = 1;
    public static final int PASSWORD_STATUS_USERID = 2;
    public static final int PASSWORD_STATUS_CANCELED = 3;
    /**
     * Starts at 0, the value of PASSWORD_STATUS_NORMAL; setStatus stores any int without checking
     * it against the constants.
     */
    int     status = 0;
    String  userid;
    String  password;
    String  realmName;
     

    public Password(){
        this(null,null,null);
    }
 
    Password(String _userid){
        this(_userid,null,null);
    }

    Password(String _userid, String _password){
        this(_userid,_password,null);
    }
 
    /**
     * Each shorter constructor delegates here, passing null for the fields it omits.
     */
    Password(String _userid, String _password, String _realmName){
        userid = _userid;
        password = _password;
        realmName = _realmName;
    }

    public String getUserid(){
        return userid;
    }

    public String getPassword(){
        return password;
    }

    public int getStatus(){
        return status;
    }

    public void setUserid(String _userid)
    {
        userid = _userid;
    }

    public void setPassword(String _password){ 
        password = _password;
    }

    public void setStatus(int _status){
        status = _status;
    }

    public void setRealmName(String _realmName){
        realmName = _realmName;
    }
    
    public String getRealmName(){
        return realmName;
    }
}
