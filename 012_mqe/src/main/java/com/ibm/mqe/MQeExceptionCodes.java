/*
 * Gives each failure condition a fixed int code, grouped into bands by tens and hundreds so that a
 * code's band shows which area it belongs to, and adds a four-element short array called version.
 * Because they sit in an interface, every field is implicitly public, static and final, so an
 * implementing class can use the names unqualified. The codes are only values: nothing here throws
 * or checks them.
 */
package com.ibm.mqe;

/**
 * Defines Exception Codes.
 */
public interface MQeExceptionCodes
{
    /**
     * Unlike the int codes, this array is not a compile-time constant, so readers fetch the four
     * shorts at run time instead of having them copied into their own class files.
     */
    public short version[] =
    {
        2, 0, 0, 6
    };

    // General Fundamatal Exceptions
    public static final int Except_UnCoded         = 0;
    /**
     * Every value in the document is distinct, so a caller can match on the number alone. Gaps
     * such as 1 and 5 are not taken by any constant here, so check the whole list before adding a
     * value.
     */
    public static final int Except_NotSupported    = 2;
    public static final int Except_Syntax          = 3;
    public static final int Except_Type            = 4;
    public static final int Except_NotFound        = 6;
    public static final int Except_Data            = 7;
    public static final int Except_BadRequest      = 8;
    public static final int Except_Stopped         = 9;
    public static final int Except_Closed          = 10;
    public static final int Except_Duplicate       = 11;
    public static final int Except_NotAllowed      = 12;
    public static final int Except_Rule            = 13;
    public static final int Except_TimeOut         = 14;
    public static final int Except_NotActive       = 15;
    public static final int Except_Active          = 16;

    // Channel Exceptions
    public static final int Except_Chnl_Attributes = 20;
    /**
     * The int codes are compile-time constants, so referencing classes hold the literal number.
     * Changing a value here means recompiling those classes, or they keep comparing against the
     * old one.
     */
    public static final int Except_Chnl_Limit    = 23;
    public static final int Except_Chnl_ID       = 24;
    public static final int Except_Chnl_Overrun  = 25;

    // Transport Exceptions
    public static final int Except_Trnsport_QMgr    = 40;
    /**
     * Transport codes occupy the 40s, between the channel band at 20 and the queue manager band at
     * 100.
     */
    public static final int Except_Trnsport_Request = 41;

    // Queue Manager Exceptions
    public static final int Except_QMgr_NotActive          = 100;
    public static final int Except_QMgr_InvalidQMgrName    = 101;
    public static final int Except_QMgr_Activated          = 102;
    public static final int Except_QMgr_AlreadyExists      = 103;
    public static final int Except_QMgr_InvalidQName       = 104;
    public static final int Except_QMgr_QExists             = 105;
    public static final int Except_QMgr_UnknownQMgr        = 106;
    public static final int Except_QMgr_QNotEmpty          = 107;
    public static final int Except_QMgr_QDoesNotExist      = 108;
    public static final int Except_QMgr_RegistryDataVersion = 109;

    /**
     * The queue manager band carries on past the blank line with 110 and 113, still below the
     * queue band that starts at 121.
     */
    public static final int Except_QMgr_WrongQType         = 110;
    public static final int Except_QMgr_NotConfigured      = 113;

    // Queue Exceptions
    public static final int Except_Q_NoMatchingMsg            = 121;
    /**
     * Queue codes stay within 121 to 130, below the 180 taken by the uncontactable code.
     */
    public static final int Except_Q_InvalidPriority          = 124;
    public static final int Except_Q_Full                     = 125;
    public static final int Except_Q_MsgTooLarge              = 126;
    public static final int Except_Q_InvalidName              = 129;
    public static final int Except_Q_TargetRegistryRequired   = 130;

    // Uncontactable Exception
    public static final int Except_Uncontactable_DontTransmit = 180;

    // Connection Exceptions
    public static final int Except_Connect_Failure     = 212;
    /**
     * Connection codes start at 212 and then jump to 230 through 233, all within the 200s.
     */
    public static final int Except_Con_AlreadyExists   = 230;
    public static final int Except_Con_AliasAlreadyExists = 231;
    public static final int Except_Con_AdapterRequired = 232;
    public static final int Except_Con_InvalidName     = 233;

    // Registry Exceptions
    public static final int Except_Reg_NullName            = 301;
    /**
     * Registry codes fill 301 to 321. The private, mini-certificate and public registry groups
     * below take the sub-bands starting at 350, 360 and 370.
     */
    public static final int Except_Reg_AlreadyExists       = 302;
    public static final int Except_Reg_DoesNotExist        = 303;
    public static final int Except_Reg_OpenFailed          = 304;
    public static final int Except_Reg_InvalidSession      = 305;
    public static final int Except_Reg_NotDefined          = 306;
    public static final int Except_Reg_AddFailed           = 309;
    public static final int Except_Reg_DeleteFailed        = 310;
    public static final int Except_Reg_ReadFailed          = 311;
    public static final int Except_Reg_UpdateFailed        = 312;
    public static final int Except_Reg_ListFailed          = 313;
    public static final int Except_Reg_SearchFailed        = 314;
    public static final int Except_Reg_RenameFailed        = 315;
    public static final int Except_Reg_ResetPINFailed      = 316;
    public static final int Except_Reg_CRTKeyDecFailed     = 317;
    public static final int Except_Reg_CRTKeySignFailed    = 318;
    public static final int Except_Reg_DeleteRegistryFailed = 319;
    public static final int Except_Reg_AlreadyOpen         = 320;
    public static final int Except_Reg_NotSecure           = 321;

    // Private Registry Exceptions
    public static final int Except_PrivateReg_BadPIN          = 350;
    public static final int Except_PrivateReg_ActivateFailed  = 351;
    public static final int Except_PrivateReg_NotOpen         = 352;

    // Mini-Certificate Registry Exceptions
    public static final int Except_MiniCertReg_BadPIN          = 360;
    /**
     * The private and mini-certificate registry groups use the same offsets, 0, 1 and 2, for the
     * PIN, activate and not-open cases, so 361 is 360 plus 1.
     */
    public static final int Except_MiniCertReg_ActivateFailed  = 361;
    public static final int Except_MiniCertReg_NotOpen         = 362;

    // Public Registry Exceptions
    public static final int Except_PublicReg_ActivateFailed   = 370;
    public static final int Except_PublicReg_InvalidRequest   = 371;

    // Administrator's API Exceptions
    public static final int Except_Admin_NotAdminMsg           = 400;
    public static final int Except_Admin_ActionNotSupported    = 401;
    public static final int Except_Admin_InvalidField          = 402;

    // Security Exceptions
    public static final int Except_Authenticate           = 500;
    /**
     * Security codes run from 500 to 510 with no gap. The first code lacks the S infix the others
     * carry, so search by value as well as by prefix.
     */
    public static final int Except_S_Cipher               = 501;
    public static final int Except_S_InvalidSignature     = 502;
    public static final int Except_S_CertificateExpired   = 503;
    public static final int Except_S_InvalidAttribute     = 504;
    public static final int Except_S_MiniCertNotAvailable = 505;
    public static final int Except_S_RegistryNotAvailable = 506;
    public static final int Except_S_BadIntegrity         = 507;
    public static final int Except_S_NoPresetKeyAvailable  = 508;
    public static final int Except_S_MissingSection   = 509;
    public static final int Except_S_BadSubject   = 510;

    // Remote Exception
    public static final int Except_RemoteException        = 600;

    // Adapter Exception
    public static final int Except_AdapterException                     = 700;
    /**
     * Adapter codes run unbroken from 700 to 704, while the remote exception code 600 stands alone
     * in its band.
     */
    public static final int Except_UdpipAdapterStateException           = 701;
    public static final int Except_UdpipAdapterTimeOut                  = 702;
    public static final int Except_AdapterMissingRemoteAddress          = 703;
    public static final int Except_UdpipAdapterUnableToConfirmSuccess   = 704;
}
