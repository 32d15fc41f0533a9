// Stand-in for androidx.sqlite:sqlite-bundled-jvm's driver, which is not served here: the same
// SQLiteDriver, handing every call on to SQLite through org.xerial:sqlite-jdbc.
package androidx.sqlite.driver.bundled

import androidx.sqlite.SQLiteConnection
import androidx.sqlite.SQLiteDriver
import androidx.sqlite.SQLiteException
import androidx.sqlite.SQLiteStatement
import java.sql.DriverManager
import java.sql.PreparedStatement
import java.sql.ResultSet
import java.sql.SQLException
import java.sql.Types

/**
 * Opens SQLite database files over JDBC. Column indexes of androidx start at 0 and JDBC's at 1;
 * bind indexes start at 1 in both.
 */
class BundledSQLiteDriver : SQLiteDriver {
    override fun open(fileName: String): SQLiteConnection = Connection(jdbc { DriverManager.getConnection("jdbc:sqlite:$fileName") })

    private class Connection(private val connection: java.sql.Connection) : SQLiteConnection {
        /** Set by the BEGIN, COMMIT, END and ROLLBACK statements that step() runs. */
        var inTransaction = false

        override fun inTransaction() = inTransaction
        override fun prepare(sql: String): SQLiteStatement = Statement(this, sql, jdbc { connection.prepareStatement(sql) })
        override fun close() = connection.close()
    }

    private class Statement(val connection: Connection, val sql: String, val statement: PreparedStatement) : SQLiteStatement {
        private var executed = false
        private var resultSet: ResultSet? = null

        /** Read once: Room asks before step(), and JDBC may not answer after a reset. */
        private val names by lazy { jdbc { statement.metaData?.run { List(columnCount) { getColumnName(it + 1) } }.orEmpty() } }

        override fun bindBlob(index: Int, value: ByteArray) = jdbc { statement.setBytes(index, value) }
        override fun bindDouble(index: Int, value: Double) = jdbc { statement.setDouble(index, value) }
        override fun bindLong(index: Int, value: Long) = jdbc { statement.setLong(index, value) }
        override fun bindText(index: Int, value: String) = jdbc { statement.setString(index, value) }
        override fun bindNull(index: Int) = jdbc { statement.setNull(index, Types.NULL) }
        override fun getBlob(index: Int): ByteArray = column(index) { getBytes(it) }
        override fun getDouble(index: Int): Double = column(index) { getDouble(it) }
        override fun getLong(index: Int): Long = column(index) { getLong(it) }
        override fun getText(index: Int): String = column(index) { getString(it) }
        override fun isNull(index: Int): Boolean = column(index) { getObject(it) == null }
        override fun getColumnCount(): Int = names.size
        override fun getColumnName(index: Int): String = names[index]

        /** SQLite's codes: 1 integer, 2 float, 3 text, 4 blob, 5 null. */
        override fun getColumnType(index: Int): Int =
            when (column(index) { getObject(it) }) { null -> 5; is Int, is Long -> 1; is Double -> 2; is ByteArray -> 4; else -> 3 }

        /** Runs the statement on its first call, then moves to the next row of its result. */
        override fun step(): Boolean = jdbc {
            if (!executed) {
                executed = true
                if (statement.execute()) resultSet = statement.resultSet
                val command = sql.trimStart().uppercase()
                // Only SQL beginning with BEGIN sets the flag here, unlike the real driver, whose
                // inTransaction() asks SQLite whether autocommit is off, so a SAVEPOINT issued
                // outside a transaction (which makes SQLite start one) leaves this flag false.
                if (command.startsWith("BEGIN")) connection.inTransaction = true
                if (command.startsWith("COMMIT") || command.startsWith("END") || command.startsWith("ROLLBACK") && " TO " !in command) {
                    connection.inTransaction = false
                }
            }
            resultSet?.next() ?: false
        }

        override fun reset() = jdbc {
            resultSet?.close()
            resultSet = null
            executed = false
        }

        override fun clearBindings() = jdbc { statement.clearParameters() }
        override fun close() = jdbc { statement.close() }

        private fun <T> column(index: Int, read: ResultSet.(Int) -> T): T =
            jdbc { (resultSet ?: throw SQLiteException("no row")).read(index + 1) }
    }

    private companion object {
        fun <T> jdbc(call: () -> T): T = try {
            call()
        } catch (e: SQLException) {
            throw SQLiteException(e.message ?: e.toString())
        }
    }
}
