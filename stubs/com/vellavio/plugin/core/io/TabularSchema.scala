// Stand-in for the platform's plug-in SDK: tabular schemas and datasets.
package com.vellavio.plugin.core.io

// name is a Spark SQL type name, e.g. "double"
case class ColumnType(name: String)

object ColumnType {
  val Double = ColumnType("double")
}

case class ColumnDef(columnName: String, columnType: ColumnType)

case class TabularSchema(getDefinedColumns: Seq[ColumnDef])

case class HdfsTabularDataset(path: String, tabularSchema: TabularSchema, addendum: Map[String, AnyRef])
