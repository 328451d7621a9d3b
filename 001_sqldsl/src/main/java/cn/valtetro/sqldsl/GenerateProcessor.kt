/*
 * Runs as a KSP processor that builds a class name from each Kotlin source file and keeps the
 * classes whose direct supertype is Table. For each such class, the visitor collects its public
 * Column and PrimaryKey properties into FieldInfo values. Those values feed two generators, which
 * write a T-prefixed data class and a Dao object into the same package. The Dao converts between
 * database rows and that data class through Database.instance. processorClassNames lives as long
 * as the processor, so a class seen in one round is skipped in later rounds.
 */
package cn.valtetro.sqldsl

import cn.valtetro.sqldsl.column.Column
import cn.valtetro.sqldsl.database.Database
import cn.valtetro.sqldsl.sql.SQLExpression
import cn.valtetro.sqldsl.table.Table
import com.google.devtools.ksp.getClassDeclarationByName
import com.google.devtools.ksp.isPublic
import com.google.devtools.ksp.processing.CodeGenerator
import com.google.devtools.ksp.processing.Dependencies
import com.google.devtools.ksp.processing.Resolver
import com.google.devtools.ksp.processing.SymbolProcessor
import com.google.devtools.ksp.symbol.KSAnnotated
import com.google.devtools.ksp.symbol.KSClassDeclaration
import com.google.devtools.ksp.symbol.KSVisitorVoid
import com.google.devtools.ksp.symbol.Origin
import com.google.devtools.ksp.validate
import java.io.OutputStream
import kotlin.reflect.KMutableProperty1
import kotlin.reflect.jvm.jvmName

class GenerateProcessor(val codeGenerator: CodeGenerator) : SymbolProcessor {

    /**
     * Qualified names already tried in earlier rounds, so files for a class are generated at most
     * once per processor instance.
     */
    private val processorClassNames: MutableList<String> = ArrayList()

    override fun process(resolver: Resolver): List<KSAnnotated> {
        // Derives a class name from each Kotlin source file and processes the ones extending Table
        resolver.getAllFiles()
            .filter { it.origin == Origin.KOTLIN }
            .filter { it.validate() }
            .map {
                val packageName = it.packageName.asString()
                // The class is assumed to share its file's name: file User.kt in package a.b gives
                // a.b.User. A file whose class has another name resolves to null and is dropped by
                // mapNotNull.
                val simpleClassName = it.fileName.removeSuffix(".kt").removeSuffix(".java")
                "$packageName.$simpleClassName"
            }
            .filter { qualifiedName ->
                !processorClassNames.contains(qualifiedName)
            }
            .mapNotNull {qualifiedName ->
                processorClassNames.add(qualifiedName)
                // The name is recorded before the lookup, so a file with no matching class is also
                // skipped in later rounds.
                resolver.getClassDeclarationByName(qualifiedName)
            }
            .filter { symbol ->
                symbol.superTypes.any {
                    // Only direct supertypes are compared, by their rendered name, so a class
                    // extending a subclass of Table does not match. A supertype that fails to
                    // render gives null and never matches.
                    it.toTypeNameString() == Table::class.java.name
                }
            }
            .forEach {
                log("find sqldsl Table class: $it")
                it.accept(GenerateVisitor(), Unit)
            }

        // Returning an empty list defers no symbols to the next round.
        return listOf()
    }

    //字段过滤
    private val tableInnerFieldName = arrayOf(
        "columns",
        "primaryKey",
        "tableName",
        "autoIncColumn"
    )

    /**
     * Declared inner so it can read tableInnerFieldName and call the private generator methods of
     * the enclosing processor.
     */
    inner class GenerateVisitor: KSVisitorVoid() {

        override fun visitClassDeclaration(classDeclaration: KSClassDeclaration, data: Unit) {
            val packageName = classDeclaration.containingFile!!.packageName.asString()
            val className = classDeclaration.simpleName.asString()
            // getAllProperties also yields inherited properties, so they go through the same
            // filters.
            val fields = classDeclaration.getAllProperties()
                .filter { !tableInnerFieldName.contains(it.simpleName.asString()) }
                //字段是否可见
                .filter { it.isPublic() }
                .filter { it.type.toTypeNameString()?.startsWith("cn.valtetro.sqldsl.column.Column<") ?: false || it.type.toTypeNameString()?.startsWith("cn.valtetro.sqldsl.column.PrimaryKey<") ?: false }
                .map {
                    val fieldName = it.simpleName.asString()
                    // The first type argument becomes the property type in the data class, so
                    // Column<kotlin.Int> gives kotlin.Int. If nothing renders, the literal <ERROR>
                    // is written into the generated source.
                    val fieldTypeName = it.type.resolve().arguments.firstOrNull()?.toTypeNameString() ?: "<ERROR>"
                    // This is source text evaluated by the generated code, not a value. For class
                    // User and field name it reads User.name.defaultValueFun.invoke(), so each new
                    // TUser instance calls that column's default function.
                    val defaultValueFun = classDeclaration.simpleName.asString() + "." + fieldName + ".defaultValueFun.invoke()"
                    FieldInfo(fieldName, fieldTypeName, defaultValueFun)
                }
            // Both generators iterate the same fields in the same order, and the Dao relies on
            // that order because it builds data class instances with positional arguments.
            generatorTTable(classDeclaration, packageName, className, fields)
            generatorDao(classDeclaration, packageName, className, fields)
        }
    }

    /**
     * 生成 data class
     */
    private fun generatorTTable(classDeclaration: KSClassDeclaration, packageName: String, className: String, fields: Sequence<FieldInfo>) {
        // For class User the data class is named TUser.
        val tClassname = "T$className"
        val sourceFile = classDeclaration.containingFile!!
        // The output depends on this one source file and is declared aggregating.
        val file: OutputStream = codeGenerator
            .createNewFile(Dependencies(aggregating = true, sourceFile), packageName, tClassname)
        // The template is indented by sixteen spaces, and the replace removes each sixteen-space
        // run. A line indented by twenty spaces therefore keeps four, which leaves the generated
        // code at its own indentation.
        file.write("""
                package $packageName

                data class $tClassname (
                ${fields.joinToString(",\n") { (fieldName, fieldTypeName, defaultValueFun) -> "  " +
                "var $fieldName: $fieldTypeName = $defaultValueFun"
        } }
                )
                """.replace("                ", "").toByteArray())
        // Closing ends the write; the next generator opens its own file.
        file.close()
    }

    /**
     * 生成 Dao object
     */
    private fun generatorDao(classDeclaration: KSClassDeclaration, packageName: String, className: String, fields: Sequence<FieldInfo>) {
        // For class User the object is named UserDao.
        val daoClassname = "${className}Dao"
        val sourceFile = classDeclaration.containingFile!!
        // In the generated code, newRow copies every field except the primary key column into a
        // row. insertOrUpdate finds, by reflection, the entity member named after the primary
        // key's columnName, so that column name must equal the property name. If findOne returns a
        // row for that id, the row is updated where the primary key equals the id; otherwise it is
        // inserted. insertAndGetId writes the returned id back through a KMutableProperty1 cast to
        // Long.
        val file = codeGenerator
            .createNewFile(Dependencies(aggregating = true, sourceFile), packageName, daoClassname)
        // The third import strips the simple name from SQLExpression's qualified name, leaving its
        // package with a trailing dot, and appends a star. This gives a wildcard import of that
        // package. findOne and findPage read row values as it[User.field] in field order. update
        // copies only the columns listed in updateColumns.
        file.write("""
                package $packageName
                
                import ${Database::class.jvmName}
                import ${SQLExpression::class.jvmName}
                import ${SQLExpression::class.java.name.removeSuffix(SQLExpression::class.java.simpleName)}*
                import ${Table::class.jvmName}
                import ${Column::class.jvmName}
                import ${KMutableProperty1::class.jvmName}

                object $daoClassname {

                    private val db: Database
                        get() {
                            return Database.instance
                        }

                    fun findOne(
                        where: SQLExpression
                    ): T$className? {
                        return db.select($className, where)
                            .firstOrNull()
                            ?.let {
                               T$className(${fields.joinToString(",") { "it[$className.${it.fieldName}]" }})
                            }
                    }

                    fun findPage(
                        where: SQLExpression? = null
                    ): List<T$className> {
                        return db.select($className, where)
                            .map {
                               T$className(${fields.joinToString(",") { "it[$className.${it.fieldName}]" }})
                            }
                    }

                    fun count(
                        where: SQLExpression? = null
                    ): Long {
                        return db.count($className, where)
                    }
                    
                    private fun newRow(entity: T$className): Table.Row {
                        return $className.newRow {
                            ${fields.joinToString("\n") { "if ($className.primaryKey != $className.${it.fieldName}) it[$className.${it.fieldName}] = entity.${it.fieldName}" }}
                        }
                    }
                    
                    fun insertOrUpdate(
                        entity: T$className
                    ): Boolean {
                        val idName = $className.primaryKey?.columnName
                        val entityId = if (!idName.isNullOrEmpty()) {
                            T$className::class.members.find { it.name == idName }?.call(entity)
                        } else {
                            null
                        }
                        val oldEntity = entityId?.let { findOne($className.primaryKey!!.eq(entityId)) }
                        val row = newRow(entity)
                        if (oldEntity != null) {
                            db.update(row, $className.primaryKey!!.eq(entityId))
                        } else {
                            db.insert(row)
                        }
                        return true
                    }
                    
                    fun insert(
                        entity: T$className
                    ): Boolean {
                        val row = newRow(entity)
                        return db.insert(row) > 0
                    }
                    
                    fun insertAndGetId(
                        entity: T$className
                    ): Boolean {
                        val idName = $className.primaryKey?.columnName
                        val row = newRow(entity)
                        val insertId: Long = db.insertAndGetId(row)
                        if (!idName.isNullOrEmpty()) {
                            val field = T$className::class.members.find { it.name == idName } as KMutableProperty1<T$className, Long>
                            field.set(entity, insertId)
                        }
                        return true
                    }
                    
                    fun update(
                        entity: T$className,
                        where: SQLExpression,
                        updateColumns: Collection<Column<*>>
                    ): Int {
                        val row = $className.newRow {
                           ${fields.joinToString("\n") { "if (updateColumns.contains($className.${it.fieldName})) it[$className.${it.fieldName}] = entity.${it.fieldName}" }}
                        }
                        return db.update(row, where)
                    }

                    fun delete(
                        where: SQLExpression
                    ): Int {
                        return db.deleteWhere($className, where)
                    }

                }
                """.replace("                ", "").toByteArray())
        // Closing ends the Dao file for this class.
        file.close()
    }

}
