/*
 * Stand-in for the native engine of the JDBC driver com.ibm.db2e.jdbc (libdb2ejdbc), which cannot
 * be had: every native method of the driver, written over SQLite's C API.
 *
 * Handles are ints that index a growing table and are never reused; the environment, connections
 * and statements keep their attributes and the diagnostics of their last error, which SQLGetDiagRec
 * hands back with SQLite's own message. The catalog the metadata code queries is offered as the
 * temporary views "DB2eSYSTABLES" and "DB2eSYSCOLUMNS" over SQLite's own catalog. Scrolling
 * re-reads a query from its start.
 */
#include <jni.h>
#include <sqlite3.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <pthread.h>
#include <ctype.h>

enum { ENV = 1, DBC = 2, STMT = 3 };

typedef struct {
	int type, parent;
	char state[6];
	char msg[512];
	int code;
	sqlite3 *db;          /* connection */
	int autocommit;
	int attrs[8];         /* 102, 103, 204, 205; statement -1, -2, 200..203 */
	sqlite3_stmt *st;     /* statement */
	int row;              /* current row: 0 before the first, -2 after the last */
	int rows;             /* rows changed by the last execution, or -1 */
} Handle;

static Handle **handles; /* slot h holds handle h until it is freed */
static int capacity, next_handle = 1;
static pthread_mutex_t lock = PTHREAD_MUTEX_INITIALIZER;

static Handle *get(int h, int type)
{
	pthread_mutex_lock(&lock);
	Handle *x = h > 0 && h < next_handle ? handles[h] : NULL;
	pthread_mutex_unlock(&lock);
	return x && x->type == type ? x : NULL;
}

/* Frees handle h; its number is never handed out again. */
static void release(int h)
{
	pthread_mutex_lock(&lock);
	free(handles[h]);
	handles[h] = NULL;
	pthread_mutex_unlock(&lock);
}

static int fail(Handle *h, const char *state, const char *msg, int code)
{
	snprintf(h->state, sizeof h->state, "%s", state);
	snprintf(h->msg, sizeof h->msg, "%s", msg);
	h->code = code;
	return -1;
}

/* SQLite has no SQLSTATE: the class follows its error code. */
static int sqlite_fail(Handle *h, sqlite3 *db)
{
	int code = sqlite3_extended_errcode(db);
	const char *state = (code & 0xff) == SQLITE_CONSTRAINT ? "23000"
		: (code & 0xff) == SQLITE_ERROR ? "42000" : "HY000";
	return fail(h, state, sqlite3_errmsg(db), code);
}

static sqlite3 *db_of(Handle *s)
{
	return get(s->parent, DBC)->db;
}

static int attr_index(int attr)
{
	switch (attr) {
	case 102: case -1: return 0;
	case 103: case -2: return 1;
	case 204: case 200: return 2;
	case 205: case 201: return 3;
	case 202: return 4;
	case 203: return 5;
	}
	return -1;
}

static void set_int(JNIEnv *env, jobject obj, const char *name, jint value)
{
	jfieldID f = (*env)->GetFieldID(env, (*env)->GetObjectClass(env, obj), name, "I");
	(*env)->SetIntField(env, obj, f, value);
}

static void set_short(JNIEnv *env, jobject obj, const char *name, jshort value)
{
	jfieldID f = (*env)->GetFieldID(env, (*env)->GetObjectClass(env, obj), name, "S");
	(*env)->SetShortField(env, obj, f, value);
}

static void set_string(JNIEnv *env, jobject obj, const char *name, jstring value)
{
	jfieldID f = (*env)->GetFieldID(env, (*env)->GetObjectClass(env, obj), name, "Ljava/lang/String;");
	(*env)->SetObjectField(env, obj, f, value);
}

static jstring utf8(JNIEnv *env, const char *s)
{
	jsize n = (jsize) strlen(s);
	jbyteArray bytes = (*env)->NewByteArray(env, n);
	(*env)->SetByteArrayRegion(env, bytes, 0, n, (const jbyte *) s);
	jclass cls = (*env)->FindClass(env, "java/lang/String");
	jmethodID init = (*env)->GetMethodID(env, cls, "<init>", "([BLjava/lang/String;)V");
	return (jstring) (*env)->NewObject(env, cls, init, bytes, (*env)->NewStringUTF(env, "UTF-8"));
}

/* The UTF-8 bytes of a Java string; free with free(). */
static char *chars(JNIEnv *env, jstring s)
{
	jclass cls = (*env)->FindClass(env, "java/lang/String");
	jmethodID get = (*env)->GetMethodID(env, cls, "getBytes", "(Ljava/lang/String;)[B");
	jbyteArray bytes = (jbyteArray) (*env)->CallObjectMethod(env, s, get, (*env)->NewStringUTF(env, "UTF-8"));
	jsize n = (*env)->GetArrayLength(env, bytes);
	char *out = malloc(n + 1);
	(*env)->GetByteArrayRegion(env, bytes, 0, n, (jbyte *) out);
	out[n] = 0;
	return out;
}

/* ---------------------------------------------------------------- DB2eDriver */

JNIEXPORT jint JNICALL Java_com_ibm_db2e_jdbc_DB2eDriver_SQLAllocHandle(JNIEnv *env, jobject self, jint type, jint input)
{
	Handle *p = type == DBC ? get(input, ENV) : type == STMT ? get(input, DBC) : NULL, *x = NULL;
	int h = 0;
	if (type == ENV || (type == DBC && p) || (type == STMT && p && p->db))
		x = calloc(1, sizeof(Handle));
	pthread_mutex_lock(&lock);
	if (x && next_handle >= capacity) {
		Handle **grown = realloc(handles, (capacity ? 2 * capacity : 1024) * sizeof *handles);
		if (grown) {
			handles = grown;
			capacity = capacity ? 2 * capacity : 1024;
		}
	}
	if (x && next_handle < capacity) {
		h = next_handle++;
		handles[h] = x;
		x->type = type;
		x->parent = input;
		x->autocommit = 1;
		x->rows = -1;
	} else {
		free(x);
	}
	pthread_mutex_unlock(&lock);
	set_int(env, self, "nError", h ? 0 : -2);
	return h;
}

JNIEXPORT jint JNICALL Java_com_ibm_db2e_jdbc_DB2eDriver_SQLFreeHandle(JNIEnv *env, jobject self, jint type, jint h)
{
	Handle *x = get(h, type);
	if (!x)
		return 0; /* already freed: the driver frees some handles twice */
	if (type == DBC) {
		for (int i = h + 1; i < next_handle; i++) {
			Handle *s = get(i, STMT);
			if (s && s->parent == h) {
				sqlite3_finalize(s->st);
				release(i);
			}
		}
		if (x->db) {
			if (!sqlite3_get_autocommit(x->db))
				sqlite3_exec(x->db, "ROLLBACK", 0, 0, 0);
			sqlite3_close_v2(x->db);
		}
	} else if (type == STMT) {
		sqlite3_finalize(x->st);
	}
	release(h);
	return 0;
}

/* ---------------------------------------------------------------- DB2eConnection */

static const char *CATALOG =
	"CREATE TEMP VIEW IF NOT EXISTS \"DB2eSYSTABLES\" AS SELECT name AS tname FROM sqlite_master "
	"WHERE type = 'table' AND name NOT LIKE 'sqlite_%';"
	"CREATE TEMP VIEW IF NOT EXISTS \"DB2eSYSCOLUMNS\" AS SELECT m.name AS tname, p.name AS cname, "
	"CASE WHEN upper(p.type) LIKE 'SMALLINT%' THEN 5 WHEN upper(p.type) LIKE 'BIGINT%' THEN -5 "
	"WHEN upper(p.type) LIKE 'INT%' THEN 4 WHEN upper(p.type) LIKE 'DEC%' OR upper(p.type) LIKE 'NUMERIC%' THEN 3 "
	"WHEN upper(p.type) LIKE 'VARCHAR%' THEN 12 WHEN upper(p.type) LIKE 'CHAR%' THEN 1 "
	"WHEN upper(p.type) LIKE 'TIMESTAMP%' THEN 93 WHEN upper(p.type) LIKE 'TIME%' THEN 92 "
	"WHEN upper(p.type) LIKE 'DATE%' THEN 91 WHEN upper(p.type) LIKE 'BLOB%' THEN 2004 "
	"WHEN upper(p.type) LIKE 'REAL%' OR upper(p.type) LIKE 'FLOAT%' OR upper(p.type) LIKE 'DOUBLE%' THEN 8 ELSE 12 END AS type, "
	"CASE WHEN instr(p.type, ',') > 0 THEN CAST(substr(p.type, instr(p.type, ',') + 1) AS INTEGER) ELSE 0 END AS scale, "
	"p.cid AS pos FROM sqlite_master m, pragma_table_info(m.name) p "
	"WHERE m.type = 'table' AND m.name NOT LIKE 'sqlite_%';";

JNIEXPORT jint JNICALL Java_com_ibm_db2e_jdbc_DB2eConnection_SQLConnect(JNIEnv *env, jobject self, jint h,
	jstring server, jstring user, jstring pwd, jstring enc)
{
	Handle *c = get(h, DBC);
	if (!c)
		return -2;
	if (server == NULL)
		return fail(c, "08001", "no database name", 0);
	char *name = chars(env, server);
	int rc = sqlite3_open_v2(name, &c->db, SQLITE_OPEN_READWRITE | SQLITE_OPEN_CREATE | SQLITE_OPEN_FULLMUTEX, NULL);
	free(name);
	if (rc != SQLITE_OK) {
		fail(c, "08001", c->db ? sqlite3_errmsg(c->db) : "cannot open the database", rc);
		sqlite3_close_v2(c->db);
		c->db = NULL;
		return -1;
	}
	sqlite3_exec(c->db, "PRAGMA foreign_keys = ON", 0, 0, 0);
	if (sqlite3_exec(c->db, CATALOG, 0, 0, 0) != SQLITE_OK)
		return sqlite_fail(c, c->db);
	c->attrs[0] = 1;
	return 0;
}

/* Starts the transaction that a connection without autocommit works in. */
static void begin(Handle *s)
{
	Handle *c = get(s->parent, DBC);
	if (!c->autocommit && sqlite3_get_autocommit(c->db))
		sqlite3_exec(c->db, "BEGIN", 0, 0, 0);
}

static int prepare(JNIEnv *env, Handle *s, jstring sql)
{
	sqlite3_finalize(s->st);
	s->st = NULL;
	s->row = 0;
	s->rows = -1;
	const jchar *text = (*env)->GetStringChars(env, sql, NULL);
	int rc = sqlite3_prepare16_v2(db_of(s), text, (*env)->GetStringLength(env, sql) * 2, &s->st, NULL);
	(*env)->ReleaseStringChars(env, sql, text);
	return rc == SQLITE_OK ? 0 : sqlite_fail(s, db_of(s));
}

JNIEXPORT jint JNICALL Java_com_ibm_db2e_jdbc_DB2eConnection_SQLPrepare(JNIEnv *env, jobject self, jint h, jstring sql, jstring enc)
{
	Handle *s = get(h, STMT);
	return s ? prepare(env, s, sql) : -2;
}

JNIEXPORT jint JNICALL Java_com_ibm_db2e_jdbc_DB2eConnection_SQLEndTran(JNIEnv *env, jobject self, jint h, jint type)
{
	Handle *c = get(h, DBC);
	if (!c)
		return -2;
	if (!sqlite3_get_autocommit(c->db)
			&& sqlite3_exec(c->db, type == 0 ? "COMMIT" : "ROLLBACK", 0, 0, 0) != SQLITE_OK)
		return sqlite_fail(c, c->db);
	return 0;
}

JNIEXPORT jint JNICALL Java_com_ibm_db2e_jdbc_DB2eConnection_SQLSetConnectAttr(JNIEnv *env, jobject self, jint h,
	jint attr, jint value, jint len)
{
	Handle *c = get(h, DBC);
	if (!c)
		return -2;
	if (attr != 102 && attr != 103 && attr != 204 && attr != 205)
		return fail(c, "HY092", "invalid connection attribute", attr);
	if (attr == 102) {
		/* switching autocommit on commits the open transaction */
		if (value && c->db && !sqlite3_get_autocommit(c->db))
			sqlite3_exec(c->db, "COMMIT", 0, 0, 0);
		c->autocommit = value;
	}
	c->attrs[attr_index(attr)] = value;
	return 0;
}

JNIEXPORT jint JNICALL Java_com_ibm_db2e_jdbc_DB2eConnection_getDefaultEncoding(JNIEnv *env, jobject self)
{
	return 1; /* UTF8 */
}

JNIEXPORT jint JNICALL Java_com_ibm_db2e_jdbc_DB2eConnection_SQLGetConnectAttr(JNIEnv *env, jobject self, jint h, jint attr)
{
	Handle *c = get(h, DBC);
	if (!c)
		return -2;
	if (attr_index(attr) < 0)
		return fail(c, "HY092", "invalid connection attribute", attr);
	set_int(env, self, "attrVal", attr == 102 ? c->autocommit : c->attrs[attr_index(attr)]);
	return 0;
}

/* ---------------------------------------------------------------- DB2eStatement */

/* Runs a prepared statement: a query waits for its fetches, anything else runs to its end. */
static int execute(JNIEnv *env, jobject self, Handle *s)
{
	sqlite3 *db = db_of(s);
	sqlite3_reset(s->st);
	s->row = 0;
	s->rows = -1;
	begin(s);
	int columns = sqlite3_column_count(s->st);
	set_int(env, self, "nCol", columns);
	if (columns > 0)
		return 0;
	int before = sqlite3_total_changes(db);
	int rc;
	while ((rc = sqlite3_step(s->st)) == SQLITE_ROW)
		;
	if (rc != SQLITE_DONE) {
		sqlite_fail(s, db);
		sqlite3_reset(s->st);
		return -1;
	}
	s->rows = sqlite3_total_changes(db) != before ? sqlite3_changes(db) : -1;
	return 0;
}

JNIEXPORT jint JNICALL Java_com_ibm_db2e_jdbc_DB2eStatement_SQLExecDirect(JNIEnv *env, jobject self, jint h, jstring sql, jstring enc)
{
	Handle *s = get(h, STMT);
	if (!s)
		return -2;
	if (prepare(env, s, sql) != 0)
		return -1;
	return execute(env, self, s);
}

JNIEXPORT jint JNICALL Java_com_ibm_db2e_jdbc_DB2eStatement_SQLFreeStmt(JNIEnv *env, jobject self, jint h)
{
	return Java_com_ibm_db2e_jdbc_DB2eDriver_SQLFreeHandle(env, self, STMT, h);
}

JNIEXPORT jint JNICALL Java_com_ibm_db2e_jdbc_DB2eStatement_SQLCloseStmt(JNIEnv *env, jobject self, jint h)
{
	Handle *s = get(h, STMT);
	if (!s)
		return 0;
	if (s->st)
		sqlite3_reset(s->st);
	s->row = 0;
	return 0;
}

JNIEXPORT jint JNICALL Java_com_ibm_db2e_jdbc_DB2eStatement_SQLGetStmtAttr(JNIEnv *env, jobject self, jint h, jint attr)
{
	Handle *s = get(h, STMT);
	if (!s)
		return -2;
	if (attr == 14) {
		set_int(env, self, "attrVal", s->row);
		return 0;
	}
	if (attr_index(attr) < 0 || attr == 102 || attr == 103)
		return fail(s, "HY092", "invalid statement attribute", attr);
	set_int(env, self, "attrVal", s->attrs[attr_index(attr)]);
	return 0;
}

JNIEXPORT jint JNICALL Java_com_ibm_db2e_jdbc_DB2eStatement_SQLSetStmtAttr(JNIEnv *env, jobject self, jint h, jint attr, jint value)
{
	Handle *s = get(h, STMT);
	if (!s)
		return -2;
	if (attr_index(attr) < 0 || attr == 102 || attr == 103)
		return fail(s, "HY092", "invalid statement attribute", attr);
	s->attrs[attr_index(attr)] = value;
	return 0;
}

JNIEXPORT jint JNICALL Java_com_ibm_db2e_jdbc_DB2eStatement_SQLRowCount(JNIEnv *env, jobject self, jint h)
{
	Handle *s = get(h, STMT);
	if (!s)
		return -2;
	set_int(env, self, "nRow", s->rows);
	return 0;
}

/* ---------------------------------------------------------------- DB2ePreparedStatement */

JNIEXPORT jint JNICALL Java_com_ibm_db2e_jdbc_DB2ePreparedStatement_SQLExecute(JNIEnv *env, jobject self, jint h)
{
	Handle *s = get(h, STMT);
	if (!s)
		return -2;
	if (!s->st)
		return fail(s, "HY010", "statement not prepared", 0);
	return execute(env, self, s);
}

/* Binding after a step needs the statement reset first; ind SQL_NULL_DATA binds NULL. */
static Handle *bindable(jint h, jint n, jint ind, int *rc)
{
	Handle *s = get(h, STMT);
	*rc = -2;
	if (!s || !s->st)
		return NULL;
	sqlite3_reset(s->st);
	s->row = 0;
	if (ind == -1) {
		*rc = sqlite3_bind_null(s->st, n) == SQLITE_OK ? 0 : sqlite_fail(s, db_of(s));
		return NULL;
	}
	return s;
}

static jint bound(Handle *s, int rc)
{
	return rc == SQLITE_OK ? 0 : sqlite_fail(s, db_of(s));
}

JNIEXPORT jint JNICALL Java_com_ibm_db2e_jdbc_DB2ePreparedStatement_SQLBindInteger(JNIEnv *env, jobject self, jint h, jint n,
	jint val, jintArray a, jintArray l, jintArray i, jint type, jint newType, jint ind)
{
	int rc;
	Handle *s = bindable(h, n, ind, &rc);
	return s ? bound(s, sqlite3_bind_int(s->st, n, val)) : rc;
}

JNIEXPORT jint JNICALL Java_com_ibm_db2e_jdbc_DB2ePreparedStatement_SQLBindSmallInt(JNIEnv *env, jobject self, jint h, jint n,
	jint val, jintArray a, jintArray l, jintArray i, jint type, jint newType, jint ind)
{
	int rc;
	Handle *s = bindable(h, n, ind, &rc);
	return s ? bound(s, sqlite3_bind_int(s->st, n, val)) : rc;
}

JNIEXPORT jint JNICALL Java_com_ibm_db2e_jdbc_DB2ePreparedStatement_SQLBindBigInt(JNIEnv *env, jobject self, jint h, jint n,
	jlong val, jintArray a, jintArray l, jintArray i, jint type, jint newType, jint ind)
{
	int rc;
	Handle *s = bindable(h, n, ind, &rc);
	return s ? bound(s, sqlite3_bind_int64(s->st, n, val)) : rc;
}

JNIEXPORT jint JNICALL Java_com_ibm_db2e_jdbc_DB2ePreparedStatement_SQLBindDouble(JNIEnv *env, jobject self, jint h, jint n,
	jdouble val, jintArray a, jintArray l, jintArray i, jint type, jint newType, jint ind)
{
	int rc;
	Handle *s = bindable(h, n, ind, &rc);
	return s ? bound(s, sqlite3_bind_double(s->st, n, val)) : rc;
}

JNIEXPORT jint JNICALL Java_com_ibm_db2e_jdbc_DB2ePreparedStatement_SQLBindString(JNIEnv *env, jobject self, jint h, jint n,
	jstring val, jintArray a, jintArray l, jintArray i, jint type, jint newType, jint ind, jstring enc)
{
	int rc;
	Handle *s = bindable(h, n, val == NULL ? -1 : ind, &rc);
	if (!s)
		return rc;
	const jchar *text = (*env)->GetStringChars(env, val, NULL);
	rc = sqlite3_bind_text16(s->st, n, text, (*env)->GetStringLength(env, val) * 2, SQLITE_TRANSIENT);
	(*env)->ReleaseStringChars(env, val, text);
	return bound(s, rc);
}

JNIEXPORT jint JNICALL Java_com_ibm_db2e_jdbc_DB2ePreparedStatement_SQLBindBytes(JNIEnv *env, jobject self, jint h, jint n,
	jbyteArray val, jintArray a, jintArray l, jintArray i, jint type, jint newType, jint ind)
{
	int rc;
	Handle *s = bindable(h, n, val == NULL ? -1 : ind, &rc);
	if (!s)
		return rc;
	jbyte *bytes = (*env)->GetByteArrayElements(env, val, NULL);
	rc = sqlite3_bind_blob(s->st, n, bytes, ind, SQLITE_TRANSIENT);
	(*env)->ReleaseByteArrayElements(env, val, bytes, JNI_ABORT);
	return bound(s, rc);
}

JNIEXPORT jint JNICALL Java_com_ibm_db2e_jdbc_DB2ePreparedStatement_SQLClear(JNIEnv *env, jobject self, jint count,
	jintArray a, jintArray l, jintArray i)
{
	jfieldID f = (*env)->GetFieldID(env, (*env)->GetObjectClass(env, self), "nStmt", "I");
	Handle *s = get((*env)->GetIntField(env, self, f), STMT);
	if (s && s->st) {
		sqlite3_reset(s->st);
		sqlite3_clear_bindings(s->st);
	}
	return 0;
}

/* ---------------------------------------------------------------- DB2eCol */

static jstring text16(JNIEnv *env, const void *text)
{
	const jchar *t = text;
	jsize n = 0;
	while (t[n])
		n++;
	return (*env)->NewString(env, t, n);
}

/* The type, size and scale of a declared column type. */
static void declared(const char *decl, int *type, int *size, int *scale)
{
	char up[64] = "";
	int p = 0, q = 0;
	for (int i = 0; decl && decl[i] && i < 63; i++)
		up[i] = (char) toupper((unsigned char) decl[i]);
	const char *paren = strchr(up, '(');
	if (paren)
		sscanf(paren, "(%d,%d", &p, &q);
	*scale = 0;
	if (!strncmp(up, "SMALLINT", 8)) { *type = 5; *size = 5; }
	else if (!strncmp(up, "BIGINT", 6)) { *type = -5; *size = 19; }
	else if (!strncmp(up, "INT", 3)) { *type = 4; *size = 10; }
	else if (!strncmp(up, "DEC", 3) || !strncmp(up, "NUMERIC", 7)) { *type = 3; *size = p ? p : 5; *scale = q; }
	else if (!strncmp(up, "VARCHAR", 7)) { *type = 12; *size = p; }
	else if (!strncmp(up, "CHAR", 4)) { *type = 1; *size = p ? p : 1; }
	else if (!strncmp(up, "TIMESTAMP", 9)) { *type = 93; *size = 26; }
	else if (!strncmp(up, "TIME", 4)) { *type = 92; *size = 8; }
	else if (!strncmp(up, "DATE", 4)) { *type = 91; *size = 10; }
	else if (!strncmp(up, "BLOB", 4)) { *type = -98; *size = p; }
	else if (!strncmp(up, "REAL", 4) || !strncmp(up, "FLOAT", 5) || !strncmp(up, "DOUBLE", 6)) { *type = 8; *size = 15; }
	else { *type = 12; *size = 254; }
}

JNIEXPORT jint JNICALL Java_com_ibm_db2e_jdbc_DB2eCol_SQLDescribeCol(JNIEnv *env, jobject self, jint h, jshort col, jstring enc)
{
	Handle *s = get(h, STMT);
	if (!s || !s->st)
		return -2;
	if (col < 1 || col > sqlite3_column_count(s->st))
		return fail(s, "07009", "invalid column number", col);
	int c = col - 1, type, size, scale, nullable = 2;
	const char *decl = sqlite3_column_decltype(s->st, c);
	if (decl) {
		declared(decl, &type, &size, &scale);
	} else {
		/* an expression: its value on the current row gives the type */
		int v = s->row > 0 ? sqlite3_column_type(s->st, c) : SQLITE_TEXT;
		type = v == SQLITE_INTEGER ? 4 : v == SQLITE_FLOAT ? 8 : v == SQLITE_BLOB ? -98 : 12;
		size = type == 4 ? 10 : 254;
		scale = 0;
	}
	const char *table = sqlite3_column_table_name(s->st, c), *origin = sqlite3_column_origin_name(s->st, c);
	int notnull = 0;
	if (table && origin && sqlite3_table_column_metadata(db_of(s), sqlite3_column_database_name(s->st, c), table,
			origin, NULL, NULL, &notnull, NULL, NULL) == SQLITE_OK)
		nullable = notnull ? 0 : 1;
	set_string(env, self, "colName", text16(env, sqlite3_column_name16(s->st, c)));
	set_short(env, self, "colType", (jshort) type);
	set_int(env, self, "colSize", size);
	set_short(env, self, "colDecimal", (jshort) scale);
	set_short(env, self, "colNullable", (jshort) nullable);
	return 0;
}

/* ---------------------------------------------------------------- DB2eDatabaseMetaData */

/* Prepares a catalog query with up to two text parameters on the statement handle. */
static int catalog(JNIEnv *env, jobject self, jint h, const char *sql, int columns, jstring p1, jstring p2)
{
	Handle *s = get(h, STMT);
	if (!s)
		return -2;
	sqlite3_finalize(s->st);
	s->st = NULL;
	s->row = 0;
	if (sqlite3_prepare_v2(db_of(s), sql, -1, &s->st, NULL) != SQLITE_OK)
		return sqlite_fail(s, db_of(s));
	jstring params[2] = {p1, p2};
	for (int i = 0, n = 1; i < 2; i++) {
		if (params[i]) {
			char *t = chars(env, params[i]);
			sqlite3_bind_text(s->st, n++, t, -1, SQLITE_TRANSIENT);
			free(t);
		}
	}
	set_int(env, self, "nCol", columns);
	return 0;
}

JNIEXPORT jint JNICALL Java_com_ibm_db2e_jdbc_DB2eDatabaseMetaData_SQLPrimaryKeys(JNIEnv *env, jobject self, jint h,
	jstring table, jint isNull, jstring enc)
{
	return catalog(env, self, h, isNull
		? "SELECT '', '', m.name, p.name, p.pk, '' FROM sqlite_master m, pragma_table_info(m.name) p "
		  "WHERE m.type = 'table' AND p.pk > 0 ORDER BY 3, 5"
		: "SELECT '', '', m.name, p.name, p.pk, '' FROM sqlite_master m, pragma_table_info(m.name) p "
		  "WHERE m.type = 'table' AND p.pk > 0 AND m.name = ? COLLATE NOCASE ORDER BY 3, 5",
		6, isNull ? NULL : table, NULL);
}

/* A foreign-key action as the rule numbers of DatabaseMetaData: cascade 0, restrict 1, set null 2,
 * no action 3, set default 4. */
#define RULE(action) "CASE " action " WHEN 'CASCADE' THEN 0 WHEN 'RESTRICT' THEN 1 WHEN 'SET NULL' THEN 2 " \
	"WHEN 'SET DEFAULT' THEN 4 ELSE 3 END"

JNIEXPORT jint JNICALL Java_com_ibm_db2e_jdbc_DB2eDatabaseMetaData_SQLForeignKeys(JNIEnv *env, jobject self, jint h,
	jstring pk, jstring fk, jint pkNull, jint fkNull, jstring enc)
{
	char sql[2048];
	snprintf(sql, sizeof sql,
		"SELECT '', '', f.\"table\", f.\"to\", '', '', m.name, f.\"from\", f.seq + 1, " RULE("f.on_update") ", "
		RULE("f.on_delete") ", '', '', 7 "
		"FROM sqlite_master m, pragma_foreign_key_list(m.name) f WHERE m.type = 'table'%s%s ORDER BY 7, 9",
		pkNull ? "" : " AND f.\"table\" = ? COLLATE NOCASE", fkNull ? "" : " AND m.name = ? COLLATE NOCASE");
	return catalog(env, self, h, sql, 14, pkNull ? NULL : pk, fkNull ? NULL : fk);
}

JNIEXPORT jint JNICALL Java_com_ibm_db2e_jdbc_DB2eDatabaseMetaData_SQLGetInfo(JNIEnv *env, jobject self, jint h,
	jshort info, jint wantInt, jstring enc)
{
	Handle *c = get(h, DBC);
	if (!c)
		return -2;
	if (wantInt) {
		int value;
		switch (info) {
		case 0: value = 0; break;           /* connections: no limit */
		case 1: value = 1; break;           /* concurrent activities */
		case 46: value = 2; break;          /* transactions: DML and DDL */
		/* names and literals stand in a statement, an index entry or a row in a value */
		case 30: case 35: case 107: case 105: case 108: case 112:
			value = sqlite3_limit(c->db, SQLITE_LIMIT_SQL_LENGTH, -1); break;
		case 97: case 98: case 99: case 100: value = sqlite3_limit(c->db, SQLITE_LIMIT_COLUMN, -1); break;
		case 102: case 104: value = sqlite3_limit(c->db, SQLITE_LIMIT_LENGTH, -1); break;
		case 106: value = 64; break;        /* tables in a join: fixed in SQLite, no run-time limit */
		default: return fail(c, "HY096", "information type out of range", info);
		}
		set_int(env, self, "infoIntVal", value);
		return 0;
	}
	char text[64];
	switch (info) {
	case 14: snprintf(text, sizeof text, "\\"); break;
	case 17: snprintf(text, sizeof text, "SQLite"); break;
	case 18: /* 16 characters of name, then the major and the minor version */
		snprintf(text, sizeof text, "%-16s%05d%02d", "SQLite", sqlite3_libversion_number() / 1000,
			sqlite3_libversion_number() % 1000);
		break;
	case 29: snprintf(text, sizeof text, "\""); break;
	default: return fail(c, "HY096", "information type out of range", info);
	}
	set_string(env, self, "infoStringVal", utf8(env, text));
	return 0;
}

/* ---------------------------------------------------------------- DB2eError */

JNIEXPORT jint JNICALL Java_com_ibm_db2e_jdbc_DB2eError_SQLGetDiagRec(JNIEnv *env, jobject self, jint type, jint h, jstring enc)
{
	Handle *x = get(h, type);
	if (!x || !x->state[0])
		return 100;
	set_string(env, self, "strSQLSTATE", utf8(env, x->state));
	set_string(env, self, "strSQLMSG", utf8(env, x->msg));
	set_int(env, self, "nSQLCODE", x->code);
	x->state[0] = 0;
	return 0;
}

/* ---------------------------------------------------------------- DB2eResultSet */

/* Moves to row target (1-based) by reading the query again from its start. */
static int move_to(Handle *s, int target)
{
	sqlite3_reset(s->st);
	s->row = 0;
	if (target < 1)
		return 100;
	for (int n = 1; ; n++) {
		int rc = sqlite3_step(s->st);
		if (rc == SQLITE_DONE) {
			s->row = -2;
			return 100;
		}
		if (rc != SQLITE_ROW)
			return sqlite_fail(s, db_of(s));
		if (n == target) {
			s->row = target;
			return 0;
		}
	}
}

static int count_rows(Handle *s)
{
	int n = 0;
	sqlite3_reset(s->st);
	while (sqlite3_step(s->st) == SQLITE_ROW)
		n++;
	sqlite3_reset(s->st);
	return n;
}

JNIEXPORT jint JNICALL Java_com_ibm_db2e_jdbc_DB2eResultSet_SQLFetchScroll(JNIEnv *env, jobject self, jint h, jint orientation, jint offset)
{
	Handle *s = get(h, STMT);
	if (!s || !s->st)
		return -2;
	if (sqlite3_column_count(s->st) == 0)
		return fail(s, "24000", "invalid cursor state: the statement has no result columns", 0);
	int rc, total;
	switch (orientation) {
	case 1: /* next */
		if (s->row == -2)
			return 100;
		rc = sqlite3_step(s->st);
		if (rc == SQLITE_ROW) {
			s->row++;
			return 0;
		}
		if (rc == SQLITE_DONE) {
			s->row = -2;
			return 100;
		}
		return sqlite_fail(s, db_of(s));
	case 2: return move_to(s, 1);
	case 3: return move_to(s, count_rows(s));
	case 4: /* prior */
		return move_to(s, s->row == -2 ? count_rows(s) : s->row - 1);
	case 5: /* absolute, from the end when negative */
		return move_to(s, offset >= 0 ? offset : count_rows(s) + offset + 1);
	case 6: /* relative */
		total = s->row == -2 ? count_rows(s) + 1 : s->row;
		return move_to(s, total + offset);
	case -1: /* before the first row */
		move_to(s, 0);
		return 100;
	case -2: /* after the last row */
		sqlite3_reset(s->st);
		s->row = -2;
		return 100;
	}
	return fail(s, "HY106", "fetch type out of range", orientation);
}

JNIEXPORT jint JNICALL Java_com_ibm_db2e_jdbc_DB2eResultSet_SQLGetData(JNIEnv *env, jobject self, jint h, jint col, jint cType, jstring enc)
{
	Handle *s = get(h, STMT);
	if (!s || !s->st)
		return -2;
	if (s->row <= 0)
		return fail(s, "24000", "no current row", 0);
	if (col < 1 || col > sqlite3_column_count(s->st))
		return fail(s, "07009", "invalid column number", col);
	int c = col - 1;
	if (sqlite3_column_type(s->st, c) == SQLITE_NULL) {
		set_int(env, self, "nIndicator", -1);
		return 0;
	}
	jclass cls = (*env)->GetObjectClass(env, self);
	switch (cType) {
	case 4: case 5:
		set_int(env, self, "intVal", sqlite3_column_int(s->st, c));
		break;
	case -5:
		(*env)->SetLongField(env, self, (*env)->GetFieldID(env, cls, "longVal", "J"), sqlite3_column_int64(s->st, c));
		break;
	case 8:
		(*env)->SetDoubleField(env, self, (*env)->GetFieldID(env, cls, "doubleVal", "D"), sqlite3_column_double(s->st, c));
		break;
	case -2: {
		const void *blob = sqlite3_column_blob(s->st, c);
		int n = sqlite3_column_bytes(s->st, c);
		jbyteArray bytes = (*env)->NewByteArray(env, n);
		(*env)->SetByteArrayRegion(env, bytes, 0, n, blob);
		(*env)->SetObjectField(env, self, (*env)->GetFieldID(env, cls, "bytesVal", "[B"), bytes);
		break;
	}
	default: {
		const void *text = sqlite3_column_text16(s->st, c);
		set_string(env, self, "strVal", (*env)->NewString(env, text, sqlite3_column_bytes16(s->st, c) / 2));
	}
	}
	set_int(env, self, "nIndicator", sqlite3_column_bytes(s->st, c));
	return 0;
}
