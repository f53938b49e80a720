// Stand-in for the platform's plug-in SDK: the data source manager, handed to the operator only.
package com.vellavio.plugin.core.datasource

class OperatorDataSourceManager
