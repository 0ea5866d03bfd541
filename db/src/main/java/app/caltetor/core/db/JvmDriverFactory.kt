package app.caltetor.core.db

import app.cash.sqldelight.db.QueryResult
import app.cash.sqldelight.db.SqlDriver
import app.cash.sqldelight.db.SqlSchema
import app.cash.sqldelight.driver.jdbc.sqlite.JdbcSqliteDriver
import java.util.Properties

/**
 * Desktop JVM driver — jdbc-sqlite, backed by a file named [name] under [directory].
 *
 * When [directory] is null, [name] is ignored and an in-memory database is used instead
 * (a bare `jdbc:sqlite:` URL), so [directory] must be supplied when opening a database
 * that needs to persist between runs of the app.
 */
public class JvmDriverFactory(
    private val directory: String? = null,
) : DriverFactory {
    override fun createDriver(schema: SqlSchema<QueryResult.Value<Unit>>, name: String): SqlDriver {
        // A bare URL opens an in-memory database that is lost with the driver; otherwise directory
        // and name are joined with "/".
        val url = if (directory == null) "jdbc:sqlite:"
                  else "jdbc:sqlite:$directory/$name"
        // Passing the schema lets the driver create or migrate the tables when it opens.
        return JdbcSqliteDriver(url, Properties(), schema)
    }
}
