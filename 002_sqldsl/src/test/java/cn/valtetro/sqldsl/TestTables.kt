/*
 * Shared fixtures for the sqldsl tests: the Every table that most tests query, and openDatabase,
 * which builds H2 in-memory connection properties and returns an H2Database that runs the given
 * create and upgrade callbacks.
 */
package cn.valtetro.sqldsl

import cn.valtetro.sqldsl.column.VarCharColumnType
import cn.valtetro.sqldsl.database.h2.H2Database
import cn.valtetro.sqldsl.table.Table
import java.util.Properties

enum class Color { Red, Green }

/** One column of every type the DSL offers. */
object Every : Table("every") {
    val id = long("id").primaryKey().autoIncrement()
    val b = byte("b")
    val s = short("s")
    val i = integer("i")
    val l = long("l")
    val f = float("f")
    val d = double("d")
    val dec = decimal("dec", 10, 2)
    val ch = character("ch")
    val c = char("c", 3)
    val v = varchar("v", 5)
    val t = text("t")
    val j = json<Map<String, String>>("j", 100)
    /**
     * cu stores a list as comma-joined varchar(50): split(",") reads it, joinToString writes it,
     * and ["none"] is the default.
     */
    val cu = custom("cu", VarCharColumnType(50), { split(",") }, { joinToString(",") }, listOf("none"))
    val bl = blob("bl")
    val bo = bool("bo")
    val e = enumeration("e", Color::class, Color.Red)
    val da = date("da")
    val dt = datetime("dt")
    val n = varchar("n", 10).nullable()
    val nn = integer("nn").notNull(42)
}

/**
 * Incremented for each default name, so every call without a name gets a distinct in-memory
 * database.
 */
private var databaseCount = 0

/** Opens a fresh in-memory database, or the named one again. */
fun openDatabase(
    version: Int = 1,
    name: String = "db${++databaseCount}",
    onUpgrade: ((cn.valtetro.sqldsl.database.Database, Int, Int) -> Unit)? = null,
    onCreate: (cn.valtetro.sqldsl.database.Database) -> Unit = { it.createTable(Every) }
): H2Database {
    val config = Properties()
    config["spring.datasource.driverClassName"] = "org.h2.Driver"
    // DB_CLOSE_DELAY=-1 keeps the in-memory database alive after its connections close, so
    // reopening by name sees the stored schema version.
    config["spring.datasource.url"] = "jdbc:h2:mem:$name;DB_CLOSE_DELAY=-1"
    config["spring.datasource.username"] = "sa"
    config["spring.datasource.password"] = ""
    return H2Database(config, version, onCreate, onUpgrade)
}
