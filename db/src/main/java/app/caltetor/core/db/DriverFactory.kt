package app.caltetor.core.db

import app.cash.sqldelight.db.QueryResult
import app.cash.sqldelight.db.SqlDriver
import app.cash.sqldelight.db.SqlSchema

/**
 * Platform seam between the SQLDelight-generated schema and the actual database driver.
 * Each target supplies its own implementation, so the rest of the app is driver-agnostic.
 */
public interface DriverFactory {
    /**
     * @param schema the generated schema the driver is opened with.
     * @param name the database name.
     */
    public fun createDriver(schema: SqlSchema<QueryResult.Value<Unit>>, name: String): SqlDriver
}
