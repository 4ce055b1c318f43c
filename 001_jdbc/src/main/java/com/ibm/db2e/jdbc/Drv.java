package com.ibm.db2e.jdbc;

/**
 * The driver's constants under the name the prepared statement reads them by.
 */
interface Drv extends DB2eConst
{
}
