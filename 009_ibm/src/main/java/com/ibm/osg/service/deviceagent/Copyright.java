package com.ibm.osg.service.deviceagent;

public class Copyright {

  public static final String FULL_COPYRIGHT =
    "Licensed Materials - Property of Tivoli" + '\n' + "5698-PSM" + '\n'
      + "(C) Copyright Tivoli Systems Inc., an IBM Company 2000  All rights reserved."
      + " " + '\n' + "US Government Users Restricted Rights - " + '\n'
      + "Use, duplication or disclosure restricted " + '\n'
      + "by GSA ADP Schedule Contract with Tivoli Systems Inc." + '\n';

  public static final String COPYRIGHT =
    "(C) Copyright Tivoli Systems Inc., an IBM Company 2000";

}
