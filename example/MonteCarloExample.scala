// Plays the platform's part: creates the Monte Carlo operator's classes and runs them on a CSV file.
import com.vellavio.finance.montecarlo._
import com.vellavio.plugin.core.{OperatorListener, OperatorSchemaManager}
import com.vellavio.plugin.core.datasource.OperatorDataSourceManager
import com.vellavio.plugin.core.dialog.OperatorDialog
import com.vellavio.plugin.core.io._
import com.vellavio.plugin.core.visualization._
import org.apache.spark.sql.SparkSession

object MonteCarloExample {
  // Arguments: the input CSV's path, then the user's choices as id=value.
  def main(args: Array[String]): Unit = {
    println(new MonteCarloSignature().getMetadata)

    val inputPath = args(0)
    val source = scala.io.Source.fromFile(inputPath)
    // Only the header line is read, and the source is closed even when the file is empty and
    // next() throws.
    val header = try source.getLines().next().split(",").map(_.trim).toSeq finally source.close()
    // Every column is declared Double whatever the file holds, so the Spark read later parses each
    // cell as a double.
    val inputSchema = TabularSchema(header.map(ColumnDef(_, ColumnType.Double)))

    val guiNode = new MonteCarloGUINode
    val dialog = new OperatorDialog
    guiNode.onPlacement(dialog, new OperatorDataSourceManager, new OperatorSchemaManager)
    try {
      for (arg <- args.tail) {
        val id = arg.takeWhile(_ != '=')
        // The value is everything after the first '='; an argument with no '=' becomes an id with
        // an empty value.
        val value = arg.drop(id.length + 1)
        // The current value, still the default, picks how the text is parsed: an Int default takes
        // an integer, and a pair default takes comma-separated column names turned into header
        // indices, e.g. "a,c" over header a,b,c gives (Seq(0, 2), Seq("a", "c")); anything else
        // stays a string.
        dialog.setValue(id, dialog.values.get(id) match {
          case Some(_: Int) => value.toInt
          case Some(_: (_, _)) =>
            val names = value.split(",").toSeq
            names.foreach(name => require(header.contains(name), "No column " + name + " in " + inputPath))
            (names.map(header.indexOf(_)), names)
          case _ => value
        })
      }
    } catch {
      // NumberFormatException from toInt is an IllegalArgumentException too, so bad numbers,
      // unknown columns, unknown ids and values the dialog rejects all end the program with status
      // 1.
      case e: IllegalArgumentException =>
        System.err.println(e.getMessage)
        sys.exit(1)
    }
    val params = dialog.toParameters
    println("Output schema: " + guiNode.defineOutputSchemaColumns(inputSchema, params).mkString(", "))

    val spark = SparkSession.builder.master("local[*]").getOrCreate()
    spark.sparkContext.setLogLevel("WARN")
    // The session is stopped even when the run or the printing fails.
    try {
      val input = HdfsTabularDataset(inputPath, inputSchema, Map.empty)
      val output = new MonteCarloRuntime().onExecution(spark, input, params, new OperatorListener)
      val visualModel = guiNode.onOutputVisualization(params, output, new VisualModelFactory)
      for ((name, model) <- visualModel.asInstanceOf[CompositeVisualModel].models) model match {
        case TabularDatasetVisualModel(dataset) =>
          println(name + ": " + dataset.path + ", columns " + dataset.tabularSchema.getDefinedColumns.mkString(", "))
        case HtmlVisualModel(html) => println(name + ": " + html)
      }
    } finally spark.stop()
  }
}
