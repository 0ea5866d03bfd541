/*
 * Checks that JvmDriverFactory opens a file database under a given directory that keeps rows
 * between drivers, and an in-memory one when no directory is given. A one-table schema at version
 * 1 is created on first open; each driver is closed with use before the next opens.
 */
package app.caltetor.core.db

import app.cash.sqldelight.db.AfterVersion
import app.cash.sqldelight.db.QueryResult
import app.cash.sqldelight.db.SqlDriver
import app.cash.sqldelight.db.SqlSchema
import java.nio.file.Files
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertNull

class JvmDriverFactoryTest {

    /**
     * migrate does nothing, since both tests open at the version the schema was created with.
     */
    private object Schema : SqlSchema<QueryResult.Value<Unit>> {
        override val version = 1L
        override fun create(driver: SqlDriver) = driver.execute(null, "CREATE TABLE boat(name TEXT NOT NULL)", 0)
            .let { QueryResult.Unit }
        override fun migrate(driver: SqlDriver, oldVersion: Long, newVersion: Long, vararg callbacks: AfterVersion) =
            QueryResult.Unit
    }

    /**
     * Collects every name in the boat table in cursor order; the !! holds because the column is
     * NOT NULL.
     */
    private fun SqlDriver.names(): List<String> =
        executeQuery(null, "SELECT name FROM boat", { c ->
            QueryResult.Value(buildList { while (c.next().value) add(c.getString(0)!!) })
        }, 0).value

    @Test
    fun fileDatabaseKeepsRowsBetweenOpens() {
        val dir = Files.createTempDirectory("db").toString()
        JvmDriverFactory(dir).createDriver(Schema, "club.db").use { driver ->
            driver.execute(null, "INSERT INTO boat(name) VALUES (?)", 1) { bindString(0, "Eight") }
        }
        JvmDriverFactory(dir).createDriver(Schema, "club.db").use { assertEquals(listOf("Eight"), it.names()) }
    }

    @Test
    fun withoutDirectoryTheDatabaseIsInMemory() {
        // Each in-memory driver is a new database, so the second one sees no rows and the file
        // name is not used.
        JvmDriverFactory().createDriver(Schema, "ignored.db").use { it.execute(null, "INSERT INTO boat VALUES ('Four')", 0) }
        JvmDriverFactory().createDriver(Schema, "ignored.db").use {
            assertNull(it.names().firstOrNull())
        }
    }
}
