/*
 * Example: an entity class named SdkSimEntity, with no annotation or with an empty tableName, maps
 * to sdksimentity.
 */
package com.zalrobex.weplansdk

import com.j256.ormlite.table.DatabaseTable

/** The table an OrmLite entity maps to: its @DatabaseTable name, else its class name in lower case (as OrmLite does). */
object TableNames {
    fun <T> getTableName(clazz: Class<T>): String =
        clazz.getAnnotation(DatabaseTable::class.java)?.tableName?.takeIf { it.isNotEmpty() } ?: clazz.simpleName.lowercase()
}
